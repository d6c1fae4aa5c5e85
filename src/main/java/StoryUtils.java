/*
 * Static helpers shared by the reader: word wrapping for a display Font, string splitting and URL
 * encoding, reading bundled resources, and HTTP fetching. fetch routes every request through
 * fetchWithRetry and httpGet. Before each request it may first run an update check or an ad
 * refresh that changes global settings. fetchCached keeps the last three responses by URL. A line
 * reader works over one static byte buffer filled by loadText, and promptText blocks its caller
 * until a modal text box returns input.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

/**
 * A class that provides various convenient static utility methods.
 */
public final class StoryUtils
{

    /**
     * Wraps each input line to width pixels. Starting at startLine, whole break-delimited pieces
     * are added while the trimmed segment fits. A segment is then emitted, and the next line
     * begins where it ended. A piece too wide for an empty line is split between characters
     * instead.
     */
    public static String[] wrapText(String lines[], int width, Font font, String whitespaces, String intelliBreaks, String whiteSpaceChars)
    {
        Vector drawLines = new Vector(lines.length);

        for (int curLineNum = 0; curLineNum < lines.length; curLineNum++) {
            String curLine = lines[curLineNum];
            int startLine = 0;
            int finishLine = 0;

            // Empty source lines are kept as blank output lines.
            if (curLine.length() == 0) {
                drawLines.addElement(curLine);
            } else {
                for (startLine = 0; startLine < curLine.length(); startLine = finishLine) {
                    finishLine = startLine;
                    while (finishLine < curLine.length()) {
                        int newFinishLine = findBreak(curLine, finishLine, whitespaces, intelliBreaks);
                        // Ensures each step advances at least one character.
                        if (newFinishLine == finishLine) {
                            newFinishLine++;
                        }

                        if (font.stringWidth(trimSegment(curLine, startLine, newFinishLine, whiteSpaceChars)) <= width) {
                            finishLine = newFinishLine;
                            continue;
                        }
                        // A segment already holds some text, so it ends here and the wide piece
                        // opens the next output line.
                        if (finishLine != startLine) break;

                        // a single word is wider than the line: break it between characters
                        while (font.stringWidth(trimSegment(curLine, startLine, finishLine++, whiteSpaceChars)) <= width) {}

                        // The loop leaves finishLine two past the last end that fitted, hence the
                        // minus two. The lower bound keeps at least one character per line even
                        // when a single character is wider than width.
                        finishLine = Math.max(finishLine - 2, startLine + 1);
                    }
                    drawLines.addElement(trimSegment(curLine, startLine, finishLine, whiteSpaceChars));
                }
            }
        }
        String[] result = new String[drawLines.size()];
        for (int i = 0; i < result.length; i++) result[i] = (String)drawLines.elementAt(i);
        return result;
    }

    /**
     * Drops one trailing whitespace character before measuring or emitting, unless the segment is
     * a single character.
     */
    private static String trimSegment(String line, int startIndex, int endIndex, String whiteSpaceChars) {
        if ((endIndex - startIndex > 1) && (whiteSpaceChars.indexOf(line.charAt(endIndex - 1)) >= 0))
            endIndex--;
        return line.substring(startIndex, endIndex);
    }

    /**
     * Returns the index just before the next whitespace character, except at startIndex itself, or
     * just after the first intelliBreaks character. For "ab cd" from 0 it returns 2. From 2 it
     * skips the leading space and returns 5.
     */
    private static int findBreak(String line, int startIndex, String whitespaces, String intelliBreaks) {
        int index = startIndex;
        while (index < line.length()) {
            char c = line.charAt(index);
            if ((index > startIndex) && (whitespaces.indexOf(c) >= 0))
                break;
            if (intelliBreaks.indexOf(c) >= 0) {
                index++;
                break;
            }
            index++;
        }

        return index;
    }

    /**
     * Keeps empty fields. split("a,,b", ",") gives ["a", "", "b"], a trailing delimiter yields a
     * final "", and input without the delimiter gives a single element.
     */
    public static String[] split(String str, String delim)
    {
        String tmp = str;
        Vector v = new Vector();
        for (int idx = tmp.indexOf(delim); idx >= 0; idx = tmp.indexOf(delim)) {
            v.addElement(tmp.substring(0, idx));
            tmp = tmp.substring(idx + delim.length());
        }
        v.addElement(tmp);

        String[] parts = new String[v.size()];
        if (v.size() > 0) { for (int i = 0; i < v.size(); i++) parts[i] = ((String)v.elementAt(i));
        }
        return parts;
    }

    /**
     * Written by promptText's command listener and polled by promptText; volatile so the polling
     * thread sees the update.
     */
    public static volatile String textInput = null;

    /**
     * Percent-encodes every UTF-8 byte except ASCII letters and digits. A space becomes %20 and a
     * newline %0a; digits come from Integer.toHexString, so they are lowercase. Null input returns
     * null.
     */
    public static String urlEncode(String url) {
        if (url != null) {
            StringBuffer sbuf = new StringBuffer();
            try {
                byte[] bytes = url.getBytes("UTF-8");
                int len = bytes.length;
                int i = 0;
                while (i < len) {
                    char ch = (char)(bytes[i++] & 0xFF);
                    if (((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z')))
                    {
                        sbuf.append(ch);
                    }
                    else
                    {
                        sbuf.append("%");
                        // Pads bytes below 16 to two hex digits.
                        if (ch <= 15)
                            sbuf.append("0");
                        sbuf.append(Integer.toHexString(ch));
                    }
                }
            } catch (Exception ignored) {}
            return sbuf.toString();
        }
        return null;
    }

    /**
     * Reads the whole resource byte by byte. It returns null when the resource is absent, and only
     * the bytes read so far if reading fails.
     */
    private static byte[] readResource(String resource) {
        InputStream input = null;
        try {
            input = Wattpad.app.getClass().getResourceAsStream(resource);
        }
        catch (Exception ignored) {}

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        if (input == null) return null;
        try
        {
            int ch = input.read();
            while (ch >= 0) {
                outputStream.write(ch);
                ch = input.read();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try { input.close(); } catch (Exception ignored) {}
        return outputStream.toByteArray();
    }

    /**
     * Reads up to charNum characters from startPos in a bundled resource. It first looks for split
     * pieces named resource + "-" + offset, starting at startPos's 5000-boundary and stepping down
     * by 5000 to 0. Without pieces it reads the plain resource. It returns null when nothing is
     * found and "" when no characters remain.
     */
    public static String readChunk(String resource, int startPos, int charNum)
    {
        InputStream input = null;
        InputStreamReader reader = null;
        char[] buf = new char[charNum];

        // For startPos 12000, the names tried end in -10000, -5000 and -0.
        int startBlock = startPos - startPos % 5000;
        int curBlock = startBlock;
        // the text may be bundled as several resources named "<resource>-<offset>"
        while (curBlock >= 0)
        {
            try { input = Wattpad.app.getClass().getResourceAsStream(resource + "-" + curBlock);
            }
            catch (Exception ignored)
            {
                input = null;
            }

            if (input != null)
            {
                try
                { input.close();
                } catch (Exception ignored) {}
                // Reads from the first piece found, at the offset relative to that piece: 2000
                // inside "-10000" for startPos 12000.
                String block = readChunk(resource + "-" + curBlock, startPos - curBlock, charNum);

                String block2 = null;

                // A short read that ends exactly on a 5000 boundary continues in the next piece
                // for the remaining characters.
                if ((block.length() < charNum) && ((startPos + block.length()) % 5000 == 0))
                    block2 = readChunk(resource, startPos + block.length(), charNum - block.length());
                if (block2 != null) return block + block2;
                return block;
            }
            curBlock -= 5000;
        }
        try { input = Wattpad.app.getClass().getResourceAsStream(resource);
        }
        catch (Exception ignored)
        {
            input = null;
        }

        if (input == null) { return null;
        }
        try { reader = new InputStreamReader(input, "UTF-8");
        } catch (UnsupportedEncodingException uex) {
            reader = new InputStreamReader(input);
        }
        try
        {
            // skip counts decoded characters, not bytes, so startPos is a character offset.
            reader.skip(startPos);
            int amt;
            int bufPos = 0;

            // read may return fewer characters than asked, so reading repeats until the buffer is
            // full or the stream ends.
            while ((amt = reader.read(buf, bufPos, buf.length - bufPos)) > 0) {
                bufPos += amt;
            }
            try { reader.close(); } catch (Exception ignored) {}
            try { input.close(); } catch (Exception ignored) {}
            if (bufPos == 0) return "";

            return new String(buf, 0, bufPos);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static boolean resourceExists(String resource) {
        InputStream input = null;
        try {
            input = Wattpad.app.getClass().getResourceAsStream(resource);
        } catch (Exception ignored) {}
        if (input == null) return false;
        try { input.close(); } catch (Exception ignored) {}

        return true;
    }

    /**
     * State for readLine: the bytes of the last loadText resource and the index of the next unread
     * byte.
     */
    public static byte[] buffer = null;
    public static int readOffset = 0;

    public static void loadText(String resource) {
        setBuffer(readResource(resource));
    }

    private static void setBuffer(byte[] bytes) {
        buffer = bytes;
        readOffset = 0;
    }

    public static void clearBuffer() {
        buffer = null;
    }

    /** Reads the next CR LF terminated line from the loaded text. */
    public static String readLine() {
        if (buffer == null) return null;
        byte[] lineBytes = null;
        int startOffset = readOffset;
        // A line ends at a CR, and the byte after it, taken to be LF, is skipped as well. A last
        // line without CR ends at the buffer's end. null is returned once readOffset passes the
        // buffer or no resource was loaded.
        for (int i = readOffset; i < buffer.length; i++) {
            if (i == buffer.length - 1) {
                lineBytes = new byte[i - startOffset + 1];
                System.arraycopy(buffer, startOffset, lineBytes, 0, lineBytes.length);
                readOffset = i + 1;
                break;
            }
            if (buffer[i] == 13) {
                lineBytes = new byte[i - startOffset];
                System.arraycopy(buffer, startOffset, lineBytes, 0, lineBytes.length);
                readOffset = i + 2;
                break;
            }
        }
        if (lineBytes == null) return null;
        try {
            return new String(lineBytes, "UTF-8");
        } catch (UnsupportedEncodingException uex) {
        }
        return new String(lineBytes);
    }

    /**
     * Shows a modal text box and blocks the calling thread until OK or Cancel fires. OK returns
     * the entered text. Cancel returns "", which is the same as confirming an empty box.
     */
    public static String promptText(String title, String prompt, int maxLength, int constraints)
    {
        // Cleared first so that the wait loop only ends on this prompt's command.
        textInput = null;
        final TextBox box = new TextBox(title, prompt, maxLength, constraints);
        final Command okCommand = new Command(Strings.okLabel, Command.OK, 1);
        final Command cancelCommand = new Command(Strings.labelCancel, Command.BACK, 1);
        box.addCommand(okCommand);
        box.addCommand(cancelCommand);
        box.setCommandListener(new CommandListener() {
            public final void commandAction(Command c, Displayable d)
            {
                if (c == okCommand) StoryUtils.textInput = box.getString(); else {
                    if (c == cancelCommand) StoryUtils.textInput = "";
                }
            }
        });
        // The current screen is saved here and restored once input arrives.
        Displayable oldScreen = Display.getDisplay(Wattpad.app).getCurrent();
        Display.getDisplay(Wattpad.app).setCurrent(box);
        // block until one of the commands sets the input
        while (textInput == null) {
            try {
                Thread.sleep(100L);
                Wattpad.flashLights();
                System.gc();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        Display.getDisplay(Wattpad.app).setCurrent(oldScreen);
        return textInput;
    }

    /**
     * Three-entry response cache by URL. Index 2 holds the newest entry, and hits do not reorder
     * entries.
     */
    public static String[] cacheKeys = null;
    public static byte[][] cacheValues = null;

    public static byte[] fetchCached(String url) throws IOException {
        if (cacheKeys == null) {
            cacheKeys = new String[3];
            cacheValues = new byte[3][];
            for (int i = 0; i < 3; i++) {
                cacheKeys[i] = null;
                cacheValues[i] = null;
            }
        }
        byte[] result = null;
        for (int i = 0; i < 3; i++) {
            if (url.equals(cacheKeys[i])) {
                result = cacheValues[i];
            }
        }
        if (result != null) {
            if (ReaderCanvas.showDetails) System.out.println("hit:" + url);
            return result;
        }
        if (ReaderCanvas.showDetails) System.out.println("miss:" + url);
        result = fetch(url);
        // On a miss, every entry shifts down one place, so index 0, the oldest, is dropped before
        // the new response goes into index 2.
        for (int i = 0; i < 2; i++) {
            cacheKeys[i] = cacheKeys[i + 1];
            cacheValues[i] = cacheValues[i + 1];
        }
        cacheKeys[2] = url;
        cacheValues[2] = result;
        return result;
    }

    /**
     * Before each request it does one of two side tasks. While checkForUpdate is set it compares
     * versions. Otherwise, once adCount reaches 3, it refreshes the ad text. Errors in either task
     * are ignored, and the requested URL is fetched afterwards in every case.
     */
    public static byte[] fetch(String url) throws IOException {
        if (Wattpad.checkForUpdate) {
            try {
                byte[] versionResponse = fetchWithRetry(Wattpad.verUrl + Wattpad.sessionId);
                String versionString = new String(versionResponse);
                String[] newVer = split(versionString, ".");
                String[] curVer = split(Wattpad.version, ".");
                // Compares dotted major.minor.patch numbers field by field. A server value of
                // "2.1.0" against a current "2.0.5" sets updateAvailable through the minor field.
                if (newVer.length == 3) {
                    if (Integer.parseInt(newVer[0]) > Integer.parseInt(curVer[0])) {
                        Wattpad.updateAvailable = true;
                    }
                    else if ((Integer.parseInt(newVer[0]) == Integer.parseInt(curVer[0])) && (Integer.parseInt(newVer[1]) > Integer.parseInt(curVer[1])))
                    {
                        Wattpad.updateAvailable = true;
                    }
                    else if ((Integer.parseInt(newVer[0]) == Integer.parseInt(curVer[0])) && (Integer.parseInt(newVer[1]) == Integer.parseInt(curVer[1])) && (Integer.parseInt(newVer[2]) > Integer.parseInt(curVer[2])))
                    {
                        Wattpad.updateAvailable = true;
                    }
                }
                // Reached only if the check did not throw, so a failed check repeats on the next
                // fetch.
                Wattpad.checkForUpdate = false;
            } catch (Exception ignored) {}
        } else if (Wattpad.adCount >= 3) {
            try {
                byte[] adResponse = fetchWithRetry(Wattpad.adUrl);
                String adString;
                try {
                    adString = new String(adResponse, "UTF-8");
                } catch (Exception ignored) {
                    adString = new String(adResponse);
                }
                String[] adParts = split(adString, "\n");
                // Only a two-line reply of text and link resets adCount and is saved to settings.
                if (adParts.length == 2) {
                    Wattpad.adCount = 0;
                    Wattpad.adText = adParts[0];
                    Wattpad.adLink = adParts[1];
                    Wattpad.saveSettings();
                }
            } catch (Exception ignored) {} }
        return fetchWithRetry(url);
    }

    /**
     * Tries exactly twice. The first failure is discarded, and the second one propagates.
     */
    static byte[] fetchWithRetry(String url) throws IOException
    {
        try {
            return httpGet(url);
        } catch (Exception ignored) {}
        return httpGet(url);
    }

    private static byte[] httpGet(String url) throws IOException {
        if (ReaderCanvas.showDetails) {
            // keep passwords out of the log
            int secretStart = url.indexOf("&password=");
            System.out.println("get:" + (secretStart >= 0 ? url.substring(0, secretStart) : url));
        }
        HttpConnection conn = null;
        InputStream stream = null;
        try {
            conn = (HttpConnection)Connector.open(url);
            int code = conn.getResponseCode();
            // Any status other than 200 is reported as a connection error that includes the code.
            if (code != 200)
                throw new IOException(Strings.connectionError + " (" + code + ")");
            stream = conn.openInputStream();
            int length = (int)conn.getLength();
            // The body length must be known and positive, because it sizes the buffer.
            if (length <= 0) throw new IOException(Strings.connectionError + " (604)");
            byte[] data = new byte[length];
            int received = 0;
            int count = 0;
            // Reads repeatedly, because read may deliver fewer bytes than requested, until the
            // buffer is full or the stream ends early.
            while ((received != length) && (count != -1)) {
                count = stream.read(data, received, length - received);
                received += count;
            }
            if (received != length) throw new IOException(Strings.connectionError);
            return data;
        } catch (SecurityException sx) {
            sx.printStackTrace();
            // Rethrown with a user-facing message; the exception class and detail are added only
            // when showDetails is on.
            throw new SecurityException(Strings.securityError + (ReaderCanvas.showDetails ? " (" + sx.getClass().getName() + ": " + sx.getMessage() + ")" : ""));
        } catch (IOException iex) {
            iex.printStackTrace();
            throw new IOException(Strings.connectionError + (ReaderCanvas.showDetails ? " (" + iex.getClass().getName() + ": " + iex.getMessage() + ")" : ""));
        }
        finally
        {
            if (stream != null) stream.close();
            if (conn != null) conn.close();
        }
    }

    /**
     * Recognises two server error codes by the first nine characters of the reply and throws a
     * matching exception type. Shorter or other replies pass silently.
     */
    public static void checkError(String data) throws Exception {
        if (data.length() < 9) return;
        if (data.substring(0, 9).equals("ERROR:110"))
            throw new Error110Exception();
        if (data.substring(0, 9).equals("ERROR:105")) {
            throw new Error105Exception();
        }
    }

    /**
     * This helper and the two after it return a new array one longer than the old one, which stays
     * unchanged.
     */
    public static String[] appendString(String[] array, String element)
    {
        String[] result = new String[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[result.length - 1] = element;
        return result;
    }

    public static String[] prependString(String element, String[] array)
    {
        String[] result = new String[array.length + 1];
        System.arraycopy(array, 0, result, 1, array.length);
        result[0] = element;
        return result;
    }

    public static int[] appendInt(int[] array, int element) {
        int[] result = new int[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[result.length - 1] = element;
        return result;
    }
}
