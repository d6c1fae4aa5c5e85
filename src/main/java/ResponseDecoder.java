import java.io.ByteArrayOutputStream;

/**
 * Decodes the Base64 answers of the story server. CLDC has no decoder of its own.
 */
public final class ResponseDecoder
{
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** Returns the bytes that the Base64 text stands for; '=', line breaks and other characters are skipped. */
    public static byte[] decode(byte[] data)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 / 4);
        int bits = 0;
        int bitCount = 0;
        for (int i = 0; i < data.length; i++) {
            int value = ALPHABET.indexOf((char)data[i]);
            if (value < 0) continue;
            bits = (bits << 6) | value;
            bitCount += 6;
            if (bitCount >= 8) {
                bitCount -= 8;
                out.write((bits >> bitCount) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
