import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the Wattpad MIDlet in headless MicroEmulator, with the story server stand-in from
 * stubs/ on a free loopback port as the phone's HTTP proxy, and presses the phone's keys.
 * One MIDlet a JVM: surefire gives each test class its own.
 */
class Phone {

	/** ReaderCanvas's screen states. */
	static final int HOME = 1, LIBRARY = 2, BROWSE = 3, CATEGORIES = 4, LIST = 6, STORY_BY_ID = 7, STORY_PAGE = 8,
		READER = 10, STORY_MENU = 11, GO_TO = 12, CONFIRM_DELETE = 14, CONFIRM_LIBRARY_DELETE = 15, SETTINGS = 16,
		CLEAR_LIBRARY = 18, INFO = 19, MESSAGE = 20, LOADING = 21, AD = 22;

	/**
	 * These are number-pad keys: 2, 8, 4 and 6 move, 5 fires, 0 is the option key and star goes
	 * back.
	 */
	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
		FIRE = Canvas.KEY_NUM5, OPTION = Canvas.KEY_NUM0, BACK = Canvas.KEY_STAR;

	/** What the MIDlet asked the phone's browser to open (platformRequest). */
	static final List<String> requests = new Vector<String>();

	/** Starts the stand-in and the MIDlet with the suite's properties in the JAD resource, on one of MicroEmulator's default devices. */
	static void start(String jad, String device) throws Exception {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.add(text);
			}
		});
		// Port 0 lets the system pick a free port, so test JVMs that run side by side don't clash.
		int port = StoryServer.start(0, new File("stubs/server")).getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// All of the MIDlet's HTTP goes through this proxy. Tests point http.proxyPort elsewhere
		// to make connections fail, then set it back.
		System.setProperty("http.proxyPort", String.valueOf(port));
		// Memory record stores start empty in each JVM. The system class loader lets tests read
		// and set the MIDlet's static fields directly.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "org/microemu/device/default/" + device,
			"Wattpad", "--propertiesjad", new File("src/test/resources/" + jad).getAbsolutePath()});
	}

	/** Waits until the given screen is up and has taken its first frame. */
	static void waitFor(int screen) {
		long end = System.currentTimeMillis() + 15000;
		// A screen counts as up only after two ticks; before that its menu and text may not be set
		// yet.
		while ((ReaderCanvas.screenState != screen) || (ReaderCanvas.stateTicks < 2)) {
			if (System.currentTimeMillis() > end)
				fail("screen " + screen + " expected, screen " + ReaderCanvas.screenState + " shown: " + ReaderCanvas.messageBody);
			pause(20);
		}
	}

	/** Waits for a message screen and returns its text. */
	static String message() {
		waitFor(MESSAGE);
		return ReaderCanvas.messageBody;
	}

	/** Presses a key and waits until the canvas has taken it. */
	static void press(int key) {
		Wattpad.canvas.keyPressed(key);
		taken();
	}

	/** Waits until the canvas has taken the key or touch. */
	static void taken() {
		long end = System.currentTimeMillis() + 5000;
		// The canvas sets keyAction back to 0 once it has taken the key; the 150 ms after that
		// give the resulting screen change time.
		while (ReaderCanvas.keyAction != 0) {
			assertTrue("key not taken on screen " + ReaderCanvas.screenState, System.currentTimeMillis() < end);
			pause(10);
		}
		pause(150);
	}

	/** Goes back to the home menu the way a user does. */
	static void home() {
		// Takes at most 12 steps. A message is dismissed with FIRE, other screens with BACK, and a
		// loading screen is waited out.
		for (int i = 0; (i < 12) && !((ReaderCanvas.screenState == HOME) && (ReaderCanvas.stateTicks > 1)); i++) {
			if (ReaderCanvas.screenState == LOADING) pause(300);
			else press(ReaderCanvas.screenState == MESSAGE ? FIRE : BACK);
		}
		waitFor(HOME);
	}

	/** Opens a story of the library in the reader and waits for its page. */
	static Story open(String title) {
		home();
		choose("Library");
		waitFor(LIBRARY);
		choose(title);
		return reader();
	}

	/** Waits until the reader shows the page at the story's position. */
	static Story reader() {
		long end = System.currentTimeMillis() + 15000;
		do {
			waitFor(READER);
			pause(20);
			assertTrue("page not loaded", System.currentTimeMillis() < end);
		} while (ReaderCanvas.pageStart != ReaderCanvas.selectedStory.currentPos);
		return ReaderCanvas.selectedStory;
	}

	static String pageText() {
		// Blank trailing lines don't count, because the joined text is trimmed.
		return String.join(" ", ReaderCanvas.pageTexts).trim();
	}

	static String screenText() {
		// Runs of spaces collapse to one, so layout padding doesn't affect comparisons.
		return String.join(" ", ReaderCanvas.textLines).replaceAll(" +", " ");
	}

	static List<String> menu() {
		return Arrays.asList(ReaderCanvas.menuItems);
	}

	static List<String> titles() {
		List<String> titles = new java.util.ArrayList<String>();
		for (Story s : ReaderCanvas.stories) titles.add(s.title);
		return titles;
	}

	/** A text file of the project, such as a story's text in the stand-in's data. */
	static String file(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/** Moves the menu selection to the first item that starts with the text, and selects it. */
	static void choose(String item) {
		moveTo(item);
		press(FIRE);
	}

	/** Moves the menu selection to the first item that starts with the text. */
	static void moveTo(String item) {
		int target = -1;
		long end = System.currentTimeMillis() + 5000;
		// Right after a screen change the menu may be null or stale, so it is polled for up to 5
		// seconds.
		while (target == -1) {
			String[] items = ReaderCanvas.menuItems;
			for (int i = 0; (items != null) && (i < items.length) && (target == -1); i++)
				if (items[i].startsWith(item)) target = i;
			if ((target == -1) && (System.currentTimeMillis() > end))
				fail(item + " not in the menu " + (items == null ? null : Arrays.asList(items)));
			pause(20);
		}
		while (ReaderCanvas.selectedIndex != target) press(ReaderCanvas.selectedIndex < target ? DOWN : UP);
	}

	/** Answers the text prompt that is up, as its OK command does. */
	static void answer(String text) {
		long end = System.currentTimeMillis() + 5000;
		while (!(Display.getDisplay(Wattpad.app).getCurrent() instanceof TextBox)) {
			assertTrue("no prompt", System.currentTimeMillis() < end);
			pause(20);
		}
		// Sets the answer as the prompt's OK command would; the 300 ms pause lets the MIDlet read
		// it.
		StoryUtils.textInput = text;
		pause(300);
	}

	/** A loopback port that nothing listens on. */
	static String closedPort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		// The port was just free and now nothing listens on it, so connections to it are refused.
		socket.close();
		return String.valueOf(socket.getLocalPort());
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Rethrown unchecked so the helpers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
