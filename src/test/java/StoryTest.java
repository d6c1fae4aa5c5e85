/*
 * Calls Story directly after one MIDlet start for the class. It checks loadInfo for the second of
 * two parts, then checks that readText fetches text, serves it from its cache, clips it at the end
 * and fails after trimCache.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** Story: its info, and its text fetched block by block and kept in its cache. */
public class StoryTest extends Phone {

	@BeforeClass
	public static void phone() throws Exception {
		start("wattpad.jad", "keypad.xml");
		message();
	}

	@Test
	public void infoGivesThePartsAroundTheStoryAndItsCategory() throws Exception {
		Story story = new Story("1002");
		story.loadInfo();
		assertEquals(2, story.parts);
		assertEquals("1001", story.prevId);
		assertNull(story.nextId);
		assertEquals("Mystery", story.category);
		assertEquals(file("stubs/server/text/1002").length(), story.totalLength);
	}

	@Test
	public void textIsReadAcrossABlockBoundaryThenFromTheCacheAndTrimmedToTheCurrentBlock() throws Exception {
		String text = file("stubs/server/text/1003");
		Story story = new Story("1003");
		story.loadInfo();
		assertEquals(text.substring(0, 100), story.readText(0, 100));
		assertEquals(text.substring(4900, 5100), story.readText(4900, 200));
		String port = System.getProperty("http.proxyPort");
		// From here no connection can succeed, so each read below comes from the blocks cached by
		// the two reads above.
		System.setProperty("http.proxyPort", closedPort());
		try {
			assertEquals(text.substring(10, 20), story.readText(10, 10));
			assertEquals("clipped at the end", text.substring(5600), story.readText(5600, 200));
			assertEquals("", story.readText(text.length(), 10));
			// At position 5100, MODE_TRIM keeps offset 5001 readable but drops offset 10, which
			// then needs the closed network and throws.
			story.currentPos = 5100;
			story.trimCache(Story.MODE_TRIM);
			assertEquals(text.substring(5001, 5002), story.readText(5001, 1));
			try {
				story.readText(10, 10);
				fail("the first block was trimmed");
			} catch (Exception expected) {
			}
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
