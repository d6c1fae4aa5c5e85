/*
 * Runs the keypad scenarios on one MIDlet started once for the class. firstRun captures the
 * start-up results before any key is pressed, and each test begins from the home menu. All tests
 * share the MIDlet's static state, so library changes carry over between tests. The settings test
 * restores what it changes, and tests that redirect the proxy port restore it in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The jobs of a keypad phone, on a first run against the story server stand-in. */
public class WattpadTest extends Phone {

	/**
	 * Captured in firstRun before FIRE leaves the intro, since tests later change the library.
	 */
	static String intro;
	static List<String> firstLibrary;
	static boolean newerVersionSeen;

	@BeforeClass
	public static void firstRun() throws Exception {
		start("wattpad.jad", "keypad.xml");
		intro = message();
		firstLibrary = titles();
		newerVersionSeen = Wattpad.updateAvailable;
		press(FIRE);
		waitFor(HOME);
	}

	@Before
	public void fromHome() {
		// home() presses FIRE on a message and BACK elsewhere until the home menu shows, so each
		// test starts there whatever screen the last one left.
		home();
	}

	@Test
	public void startShowsTheIntroAndBuildsTheLibraryFromTheSampleFeed() {
		assertEquals(Strings.introTitle + Strings.introText, intro);
		assertEquals(Arrays.asList("Welcome to Wattpad!", "The Lighthouse Keeper, Part 1", "The Long Road North", "Letters in the Rain"), firstLibrary);
		assertTrue("version check", newerVersionSeen);
		assertEquals(Arrays.asList("Library", "Settings", "Info", "Exit", "www.storyhub.example", "m.storyhub.example"), menu());
	}

	@Test
	public void libraryFetchesTheInfoOfAStoryItKnowsOnlyByIdAndOpensIt() throws Exception {
		// 1006 is appended with only its id, so the title used by open() must come from info
		// fetched by the library.
		ReaderCanvas.stories = append(ReaderCanvas.stories, new Story("1006"));
		open("The Missing Clock");
		assertTrue(pageText().startsWith("At midnight the town clock struck twelve"));
	}

	@Test
	public void readerPagesThroughBothBlocksScrollsTurnsAndKeepsThePosition() throws Exception {
		Story story = open("The Long Road North");
		String text = file("stubs/server/text/1003");
		assertTrue(pageText().startsWith("Chapter One: The Harbour"));
		// Pages forward until past offset 5000, and each press must move the position. The first
		// line then shown must match the file's text from currentPos, with leading whitespace
		// trimmed.
		while (story.currentPos < 5000) {
			int before = story.currentPos;
			press(DOWN);
			reader();
			assertTrue(story.currentPos > before);
		}
		assertTrue(ReaderCanvas.pageTexts[0].length() > 0);
		assertTrue(text.substring(story.currentPos).trim().startsWith(ReaderCanvas.pageTexts[0]));
		int last = story.currentPos;
		press(UP);
		reader();
		assertTrue(story.currentPos < last);

		// FIRE starts auto-scroll, and after DOWN the speed is 2. Two seconds of scrolling must
		// advance the position before FIRE stops it.
		press(FIRE);
		assertTrue(ReaderCanvas.autoScroll);
		press(DOWN);
		assertEquals(2, ReaderCanvas.scrollSpeed);
		int scrolledFrom = story.currentPos;
		pause(2000);
		press(FIRE);
		assertFalse(ReaderCanvas.autoScroll);
		assertTrue(story.currentPos > scrolledFrom);

		// Each OPTION flips landscape; reader() then waits until the page is drawn again at the
		// kept position.
		press(OPTION);
		assertTrue(ReaderCanvas.landscape);
		reader();
		press(OPTION);
		assertFalse(ReaderCanvas.landscape);
		reader();

		int kept = story.currentPos;
		press(BACK);
		waitFor(STORY_MENU);
		home();
		open("The Long Road North");
		assertEquals(kept, story.currentPos);
	}

	@Test
	public void goToReachesEndPercentBeginningAndIgnoresAPercentOver100() {
		Story story = open("The Long Road North");
		press(BACK);
		choose("Go to");
		choose("End");
		reader();
		// End puts the position 200 characters before totalLength.
		assertEquals(story.totalLength - 200, story.currentPos);
		press(BACK);
		choose("Go to");
		choose("Percent");
		// 150 is refused: the Go to menu stays up and the position stays at the End value.
		answer("150");
		waitFor(GO_TO);
		assertEquals(story.totalLength - 200, story.currentPos);
		choose("Percent");
		answer("50");
		reader();
		// The half is integer division, so a length of 5701 would give 2850.
		assertEquals(story.totalLength / 2, story.currentPos);
		press(BACK);
		choose("Go to");
		choose("Beginning");
		reader();
		assertEquals(0, story.currentPos);
	}

	@Test
	public void goToMovesBetweenThePartsOfAStory() throws Exception {
		choose("Library");
		choose("Browse");
		// The id typed at the prompt opens a story page that must report 1002's two parts.
		choose("Story ID");
		answer("1002");
		waitFor(STORY_BY_ID);
		assertTrue(screenText().contains("2 parts"));
		choose("Add and read");
		reader();
		press(BACK);
		choose("Go to");
		// 1002 has a previous part but no next one, so only Previous part is offered.
		assertEquals(Arrays.asList("Beginning", "End", "Percent", "Previous part"), menu());
		choose("Previous part");
		assertEquals("1001", reader().storyId);
		assertTrue(pageText().startsWith("Elias had kept the light"));
		press(BACK);
		choose("Go to");
		choose("Next part");
		assertEquals("1002", reader().storyId);
		assertTrue(pageText().startsWith("The ferry crossed the bay"));
		String port = System.getProperty("http.proxyPort");
		try {
			// With the proxy closed, the part change ends in a connection error. After FIRE, the
			// story menu still holds 1002 with its length.
			System.setProperty("http.proxyPort", closedPort());
			press(BACK);
			choose("Go to");
			choose("Previous part");
			assertTrue(message().startsWith(Strings.connectionError));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		press(FIRE);
		waitFor(STORY_MENU);
		assertEquals("1002", ReaderCanvas.selectedStory.storyId);
		assertTrue(ReaderCanvas.selectedStory.totalLength > 0);
	}

	@Test
	public void browseListsPopularWithMorePagesNewAndFeatured() {
		choose("Library");
		choose("Browse");
		choose("Popular");
		waitFor(LIST);
		// Stories start at index 1: ten of them, the server's PAGE_SIZE, then More... at index 11.
		assertEquals(12, menu().size());
		assertEquals("The Long Road North", menu().get(1));
		assertEquals("More...", menu().get(11));
		choose("More...");
		waitFor(LIST);
		assertEquals(Arrays.asList("Footprints in the Snow", "The Bookshop on Elm Street"), menu().subList(1, 3));
		press(BACK);
		choose("New");
		waitFor(LIST);
		assertEquals("The Bookshop on Elm Street", menu().get(1));
		press(BACK);
		choose("Featured");
		waitFor(LIST);
		assertEquals(Arrays.asList("The Long Road North", "The Lighthouse Keeper, Part 1", "Island of Kites"), menu().subList(1, 4));
	}

	@Test
	public void browseNarrowsByCategoryStoryLanguageAndSearch() {
		choose("Library");
		choose("Browse");
		choose("Categories");
		waitFor(CATEGORIES);
		assertEquals(Arrays.asList("Mystery", "Adventure", "Romance"), menu());
		choose("Romance");
		waitFor(LIST);
		assertEquals(Arrays.asList("Summer at the Orchard", "Letters in the Rain", "Two Tickets to Nowhere", "The Bookshop on Elm Street"), menu().subList(1, 5));
		press(BACK);
		choose("Language");
		choose("Spanish");
		waitFor(BROWSE);
		assertEquals("Language: Spanish", menu().get(4));
		choose("Popular");
		waitFor(LIST);
		assertEquals(Arrays.asList("Cartas de verano", "La casa del faro", "El mapa perdido"), menu().subList(1, 4));
		press(BACK);
		choose("Search");
		answer("Lucía");
		waitFor(LIST);
		assertEquals(Arrays.asList("Cartas de verano"), menu().subList(1, 2));
		press(BACK);
		choose("Language");
		choose("English");
		choose("Search");
		// An empty search goes back to the browse menu with no list.
		answer("");
		waitFor(BROWSE);
		choose("Search");
		// Lower-case kites still finds Island of Kites, because matching ignores case.
		answer("kites");
		waitFor(LIST);
		assertEquals(Arrays.asList("Island of Kites"), menu().subList(1, 2));
	}

	@Test
	public void storyPageShowsTheStoryAndAddsItOnce() {
		choose("Library");
		choose("Browse");
		choose("Search");
		answer("orchard");
		waitFor(LIST);
		choose("Summer at the Orchard");
		waitFor(STORY_PAGE);
		assertEquals("By Ana Bell, Romance, 1 pages, 7600 reads, 150 votes", screenText());
		choose("Add to library");
		waitFor(LIST);
		assertTrue(titles().contains("Summer at the Orchard"));
		// Choosing a story already added shows alreadyInLibrary with its title instead of its
		// page.
		choose("Summer at the Orchard");
		assertEquals(Strings.alreadyInLibrary + "Summer at the Orchard", message());
	}

	@Test
	public void recommendedListsStoriesLikeTheOpenOne() {
		open("The Long Road North");
		press(BACK);
		choose("Recommended");
		waitFor(LIST);
		assertEquals(Arrays.asList("Island of Kites", "The Cartographer's Son", "River of Lanterns"), menu().subList(1, 4));
		press(BACK);
		waitFor(STORY_MENU);
	}

	@Test
	public void voteAddsOneToTheStorysVotesOnce() throws Exception {
		// Votes are read from the server itself before and after, not from the screens.
		Story before = new Story("1003");
		before.loadInfo();
		open("The Long Road North");
		press(BACK);
		choose("Vote");
		assertEquals(Strings.voteDone, message());
		press(FIRE);
		waitFor(STORY_MENU);
		assertFalse(menu().contains("Vote"));
		Story after = new Story("1003");
		after.loadInfo();
		assertEquals(before.votes + 1, after.votes);
	}

	@Test
	public void loginSharesWithTheAccountAndRefusesAWrongPassword() {
		open("The Long Road North");
		press(BACK);
		choose("Login and share");
		choose("Username");
		answer("reader");
		choose("Password");
		answer("wrong");
		choose("Submit");
		// After the refusal only the password is typed again, so the username answered before must
		// be kept.
		assertEquals(Strings.loginFailed, message());
		press(FIRE);
		choose("Password");
		answer("open sesame");
		choose("Submit");
		assertEquals(Strings.loginDone, message());
	}

	@Test
	public void deleteAsksFirstFromTheLibraryAndFromTheStoryMenu() {
		ReaderCanvas.stories = append(ReaderCanvas.stories, new Story("1010"));
		choose("Library");
		waitFor(LIBRARY);
		moveTo("Letters in the Rain");
		// OPTION on the selected library entry asks first; No keeps the story, and Yes removes it.
		press(OPTION);
		waitFor(CONFIRM_LIBRARY_DELETE);
		choose("No");
		waitFor(LIBRARY);
		assertTrue(titles().contains("Letters in the Rain"));
		moveTo("Letters in the Rain");
		press(OPTION);
		choose("Yes");
		waitFor(LIBRARY);
		assertFalse(titles().contains("Letters in the Rain"));

		open("Footprints in the Snow");
		press(BACK);
		// Delete in the story menu also confirms first, then returns to the library.
		choose("Delete");
		waitFor(CONFIRM_DELETE);
		choose("Yes");
		waitFor(LIBRARY);
		assertFalse(titles().contains("Footprints in the Snow"));
	}

	@Test
	public void settingsChangeColoursThatNeverMatchFontLanguageOrientationDetailsAndClearTheLibrary() {
		Story[] library = ReaderCanvas.stories;
		int panel = ReaderCanvas.colorPanel, body = ReaderCanvas.colorBody;
		choose("Settings");
		waitFor(SETTINGS);
		// The panel starts white and the text black. RIGHT moves the panel colour past the value
		// equal to the text, to 0x666666. RIGHT on Text color then moves the text colour past the
		// panel's new value, to 0xc7b299.
		ReaderCanvas.colorPanel = 0xffffff;
		ReaderCanvas.colorBody = 0x000000;
		press(RIGHT);
		assertEquals("black text skipped", 0x666666, ReaderCanvas.colorPanel);
		moveTo("Text color");
		press(RIGHT);
		assertEquals("grey background skipped", 0xc7b299, ReaderCanvas.colorBody);
		moveTo("Font size");
		int size = ReaderCanvas.bodyFont.getSize();
		press(RIGHT);
		assertTrue(size != ReaderCanvas.bodyFont.getSize());
		press(LEFT);
		assertEquals(size, ReaderCanvas.bodyFont.getSize());
		moveTo("Interface");
		assertEquals("Interface: English", menu().get(ReaderCanvas.selectedIndex));
		press(RIGHT);
		assertEquals("Interface: Español", menu().get(ReaderCanvas.selectedIndex));
		press(RIGHT);
		moveTo("Orientation");
		press(RIGHT);
		assertEquals("Orientation: Landscape", menu().get(ReaderCanvas.selectedIndex));
		press(RIGHT);
		assertFalse(ReaderCanvas.landscape);
		boolean details = ReaderCanvas.showDetails;
		press(OPTION);
		assertTrue(details != ReaderCanvas.showDetails);
		// The second OPTION puts the details setting back as it was.
		press(OPTION);
		choose("Clear library");
		waitFor(CLEAR_LIBRARY);
		choose("Yes");
		assertEquals(Strings.libraryCleared, message());
		assertEquals(0, ReaderCanvas.stories.length);
		// Put back by hand, since every other test runs on this same MIDlet.
		ReaderCanvas.stories = library;
		ReaderCanvas.colorPanel = panel;
		ReaderCanvas.colorBody = body;
	}

	@Test
	public void infoShowsHelpTipsCreditsAndAboutWithTheVersion() {
		choose("Info");
		waitFor(INFO);
		assertEquals(Arrays.asList("Help", "Tips", "Credits", "About"), menu());
		choose("Help");
		assertEquals(Strings.helpKeys1 + Strings.helpKeys2 + Strings.helpKeys3, message());
		press(FIRE);
		choose("Tips");
		assertEquals(Strings.tipsText, message());
		press(FIRE);
		choose("Credits");
		assertEquals(Strings.creditsText, message());
		press(FIRE);
		choose("About");
		// The version must stand as its own |-delimited field in the About text.
		assertTrue(message().contains("||Version 2.1.0|"));
	}

	@Test
	public void errorsFromTheServerAndTheConnectionAreShownAsMessages() throws Exception {
		choose("Library");
		choose("Browse");
		String port = System.getProperty("http.proxyPort");
		// cutOff is a one-element array so the handler can see the value the test sets later; at 0
		// the body is complete and gives errorBadList.
		final int[] cutOff = {0};
		HttpServer badList = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		badList.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "1001\nThe Lighthouse Keeper, Part 1".getBytes("UTF-8");
				// announces cutOff more bytes than it sends, as a connection that closes too soon
				exchange.sendResponseHeaders(200, body.length + cutOff[0]);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		badList.start();
		try {
			System.setProperty("http.proxyPort", String.valueOf(badList.getAddress().getPort()));
			choose("Popular");
			assertEquals(Strings.errorBadList, message());
			press(FIRE);
			// A body short of its announced length is reported as a connection error, not a bad
			// list, as is the stopped server below.
			cutOff[0] = 20;
			choose("Popular");
			assertTrue(message().startsWith(Strings.connectionError));
			press(FIRE);
			badList.stop(0);
			choose("Popular");
			assertTrue(message().startsWith(Strings.connectionError));
			press(FIRE);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		choose("Search");
		answer("no such story");
		// A search with no match and the unknown id 999 show error110Message and error105Message.
		assertEquals(Strings.error110Message, message());
		press(FIRE);
		choose("Story ID");
		answer("999");
		assertEquals(Strings.error105Message, message());
	}

	@Test
	public void aStoryTheServerNoLongerHasIsOfferedForDeletion() {
		// 999 gets a local title and length, so it is listed in the library though the server
		// lacks it. After the 105 message, FIRE leads straight to the delete prompt.
		Story lost = new Story("999");
		lost.title = "Lost story";
		lost.totalLength = 500;
		ReaderCanvas.stories = append(ReaderCanvas.stories, lost);
		choose("Library");
		choose("Lost story");
		assertEquals(Strings.error105Message, message());
		press(FIRE);
		waitFor(CONFIRM_LIBRARY_DELETE);
		choose("Yes");
		waitFor(LIBRARY);
		assertFalse(titles().contains("Lost story"));
	}

	/**
	 * Copies into a new array one longer, with the story last, leaving the given array as it was.
	 */
	static Story[] append(Story[] stories, Story story) {
		Story[] more = new Story[stories.length + 1];
		System.arraycopy(stories, 0, more, 0, stories.length);
		more[stories.length] = story;
		return more;
	}
}
