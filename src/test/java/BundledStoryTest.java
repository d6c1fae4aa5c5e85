/*
 * Starts the suite described by bundled.jad and then points the proxy at a closed port, so the
 * story must open without the network. The reader's first page must come from the bundled
 * resource. The story menu has no Recommended entry, and the Info menu has no Tips entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A suite that bundles one story (Codes: 2001, resources /2001, /2001.t, /2001.l) opens it from the home menu. */
public class BundledStoryTest extends Phone {

	@Test
	public void startReadingOpensTheBundledStoryFromItsResourceWithNoNetwork() throws Exception {
		start("bundled.jad", "keypad.xml");
		System.setProperty("http.proxyPort", closedPort());
		waitFor(HOME);
		assertEquals("Start reading", menu().get(0));
		choose("Start reading");
		Story story = reader();
		assertEquals("The Lantern Maker", story.title);
		assertTrue(file("src/test/resources/2001").startsWith(ReaderCanvas.pageTexts[0]));
		assertTrue(pageText().startsWith("In the town of Wick"));
		press(BACK);
		waitFor(STORY_MENU);
		assertFalse(menu().contains("Recommended"));
		choose("Close");
		waitFor(HOME);
		choose("Info");
		assertEquals(Arrays.asList("Help", "Credits", "About"), menu());
	}
}
