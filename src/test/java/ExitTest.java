/*
 * Exits from the home menu after paging once in a library story, checking the update notice and
 * then the ad screen, whose Yes must ask the phone to open the ad's link while the canvas stops.
 * It then empties the in-memory library and calls loadState and loadEntries, checking that the
 * third story returns with its position and text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit, and the start after it. */
public class ExitTest extends Phone {

	@Test
	public void exitSavesTextAndStateShowsTheUpdateNoticeAndTheAdAndTheNextStartRestoresThem() throws Exception {
		start("wattpad.jad", "keypad.xml");
		message();
		press(FIRE);
		Story story = open("The Long Road North");
		press(DOWN);
		reader();
		int position = story.currentPos;
		home();
		choose("Exit");
		assertEquals("the stand-in's 2.2.0 is newer", Strings.updateText, message());
		press(FIRE);
		waitFor(AD);
		assertEquals(Strings.adFallback + " Free stories every day on the web", screenText());
		choose("Yes");
		while (ReaderCanvas.running || !requests.contains("MIDlet requests that the device handle the following URL: http://m.storyhub.example/daily"))
			pause(20);

		// the next start reads the library, the position and the text back from the record stores
		ReaderCanvas.stories = new Story[0];
		// The proxy is closed, so the restored text can't be fetched again.
		System.setProperty("http.proxyPort", closedPort());
		Wattpad.loadState();
		Wattpad.loadEntries();
		assertEquals(titles().toString(), "1003", ReaderCanvas.stories[2].storyId);
		assertEquals(position, ReaderCanvas.stories[2].currentPos);
		assertEquals(file("stubs/server/text/1003").substring(position, position + 100), ReaderCanvas.stories[2].readText(position, 100));
	}
}
