/*
 * Checks StoryUtils and ResponseDecoder helpers directly with fixed inputs. Only the wrapping
 * test, which measures with an lcdui Font, starts the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The text rules the screens and the server's answers rest on. */
public class StoryUtilsTest extends Phone {

	@Test
	public void serverErrorCodesBecomeTheirExceptions() throws Exception {
		try {
			StoryUtils.checkError("ERROR:105");
			fail();
		} catch (Error105Exception expected) {
		}
		try {
			StoryUtils.checkError("ERROR:110 nothing found");
			fail();
		} catch (Error110Exception expected) {
		}
		// An unknown code, and an ERROR:105 that is not at the start of the answer, both return
		// without throwing.
		StoryUtils.checkError("ERROR:1");
		StoryUtils.checkError("1001\nERROR:105");
	}

	@Test
	public void splitKeepsEmptyPartsAndTheTextWithoutADelimiter() {
		// Each delimiter ends a part, so a trailing one yields a final empty string, unlike
		// String.split, which drops trailing empties.
		assertArrayEquals(new String[] {"a", "", "b", ""}, StoryUtils.split("a||b|", "|"));
		assertArrayEquals(new String[] {"abc"}, StoryUtils.split("abc", "\n"));
	}

	@Test
	public void readLineReturnsEachCrLfLineThenNull() {
		// readLine reads the shared static buffer from readOffset, so both are set first; lines
		// come back without their CRLF.
		StoryUtils.buffer = "Library\r\nSettings\r\n".getBytes();
		StoryUtils.readOffset = 0;
		assertEquals("Library", StoryUtils.readLine());
		assertEquals("Settings", StoryUtils.readLine());
		assertEquals(null, StoryUtils.readLine());
	}

	@Test
	public void base64AnswersDecodeIgnoringLineBreaksAndPadding() throws Exception {
		assertEquals("Hello, world!", new String(ResponseDecoder.decode("SGVsbG8s\r\nIHdvcmxkIQ==".getBytes("UTF-8")), "UTF-8"));
		assertEquals("Lucía Mora", new String(ResponseDecoder.decode("THVjw61hIE1vcmE=".getBytes("UTF-8")), "UTF-8"));
		assertEquals(0, ResponseDecoder.decode(new byte[0]).length);
	}

	@Test
	public void wrapTextBreaksAfterSpacesAndPunctuationAndSplitsWordsWiderThanTheLine() throws Exception {
		start("wattpad.jad", "keypad.xml");
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// The width is exactly that of the first three words, so the first line must break after
		// brown. The empty paragraph stays an empty line, and the long word is cut into at least
		// two pieces that join back to it.
		int width = font.stringWidth("The quick brown");
		String[] lines = StoryUtils.wrapText(new String[] {"The quick brown fox, jumps", "", "Supercalifragilisticexpialidocious"}, width, font, "", " .,-!?:;", " ");
		assertEquals("The quick brown", lines[0]);
		assertEquals("fox, jumps", lines[1]);
		assertEquals("", lines[2]);
		assertTrue(lines.length > 4);
		StringBuffer word = new StringBuffer();
		for (int i = 3; i < lines.length; i++) word.append(lines[i]);
		assertEquals("Supercalifragilisticexpialidocious", word.toString());
	}
}
