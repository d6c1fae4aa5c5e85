/*
 * Chooses the library's ad entry and then the home menu's site link, and waits for the canvas to
 * stop running. It then checks that both links reached the emulator's message listener, which
 * Phone.start records as platform requests.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The links that the phone's browser opens. */
public class SiteLinkTest extends Phone {

	@Test
	public void theAdInTheLibraryAndTheSiteLinksOpenInThePhonesBrowser() throws Exception {
		start("wattpad.jad", "keypad.xml");
		message();
		press(FIRE);
		choose("Library");
		choose(Wattpad.adText);
		waitFor(LIBRARY);
		home();
		choose("www.storyhub.example");
		while (ReaderCanvas.running) pause(20);
		pause(500);
		assertTrue(requests.toString(), requests.contains("MIDlet requests that the device handle the following URL: http://m.storyhub.example"));
		assertTrue(requests.toString(), requests.contains("MIDlet requests that the device handle the following URL: http://www.storyhub.example"));
	}
}
