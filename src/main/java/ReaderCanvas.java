/*
 * Runs a story reader on a phone as one full-screen canvas driven by a single loop thread. run()
 * loads the theme, strings, images and saved state, then about 15 times a second calls
 * updateState() to act on the one pending keyAction for the current screenState, and repaint() to
 * draw that screen. Each screen is an updateX/drawX pair sharing static fields for menus, story
 * lists, text pages and the library; setScreenState() resets the per-screen fields, and each
 * updateX builds its menu when stateTicks is 1. Key and pointer callbacks only turn input into
 * keyAction, which the loop consumes and clears. Network work runs on short-lived threads that
 * enter SCREEN_LOADING through startLoading() and clear loading when done, so the loop moves on to
 * nextState; failures become message screens.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

public final class ReaderCanvas extends Canvas implements Runnable {
	public final void showNotify() {}
	/**
	 * Runs when the canvas leaves the display. It saves state, stops auto-scroll so the reader
	 * does not keep advancing when shown again, and drops any pending key so it is not acted on
	 * later.
	 */
	public final void hideNotify() {
		Wattpad.saveState();
		autoScroll = false;
		clearKeyInput();
	}

	/**
	 * Body of the thread that drives the canvas. Setup order matters: initLayout sets screenWidth
	 * before loadImages picks a logo size from it, and the home screen is set before the saved
	 * library is loaded. The loop runs until SCREEN_EXIT clears running, and the app exits after
	 * it.
	 */
	public final void run() {
		// initialize
		initLayout();
		Strings.load();
		// Falls back to the bundled ad text and link when either stored value is the empty
		// literal.
		if ((Wattpad.adText == "") || (Wattpad.adLink == "")) {
			Wattpad.adText = Strings.defaultAdText;
			Wattpad.adLink = Strings.defaultAdLink;
		}
		// Needs screenWidth from initLayout to choose between the two logo images.
		loadImages();
		// stateTicks becomes 0 here, so the first loop tick builds the home menu.
		setScreenState(SCREEN_HOME);
		Wattpad.loadState();
		Wattpad.loadEntries();
		Wattpad.loadSettings();
		// Single-story mode is on when the library has exactly one entry and a resource named
		// after its id is bundled; setScreenState then opens that story in place of the library.
		if ((stories.length == 1) && (StoryUtils.resourceExists("/" + stories[0].storyId)))
			Wattpad.singleStory = true;

		// run main loop
		while (running) {
			Wattpad.flashLights();
			try {
				// throttle to 15 fps
				long elapsed = System.currentTimeMillis() - lastFrameTime;
				// Keeps each pass near 66 ms. If the last pass took 20 ms the thread sleeps 46 ms;
				// if it took 66 ms or more it still sleeps 10 ms, so other threads such as the
				// loading workers get time to run.
				if (elapsed < 66)
					Thread.sleep(66 - elapsed);
				else
					Thread.sleep(10);
				lastFrameTime = System.currentTimeMillis();

				// serviceRepaints waits for the pending paint to finish, so each tick draws the
				// state its update just produced before the next update runs.
				updateState();
				repaint();
				serviceRepaints();

				// At about 15 ticks a second this forces a collection roughly every 1.3 seconds.
				if (stateTicks % 20 == 0)
					System.gc();
			}
			catch (Exception caught) { caught.printStackTrace(); }
		}
		Wattpad.app.exit();
	}

	/**
	 * Recomputes screen metrics and every theme-derived size. It runs once at start and again from
	 * sizeChanged.
	 */
	private void initLayout() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		// On the platform isNokiaPlatform detects, a reported width of 176 forces the height to
		// 208 in place of getHeight().
		if (isNokiaPlatform() && (screenWidth == 176)) screenHeight = 208;
		centerX = screenWidth / 2;
		loadTheme();
	}
	/**
	 * Returns false when the microedition.platform property is absent, and true only when its
	 * value starts with the vendor prefix.
	 */
	private static boolean isNokiaPlatform() {
		return (System.getProperty("microedition.platform") != null) && (System.getProperty("microedition.platform").startsWith("Nokia"));
	}
	/**
	 * True on that vendor platform when it reports CLDC-1.0 with MIDP-2.0, or on any device with
	 * pointer events. It hides the orientation setting and picks the help text.
	 */
	private boolean isPointerPlatform() {
		return (
			(isNokiaPlatform() && System.getProperty("microedition.configuration").equals("CLDC-1.0") && System.getProperty("microedition.profiles").equals("MIDP-2.0")) ||
			hasPointerEvents()
			);
	}
	/**
	 * Reads the theme resource one line per field, in a fixed order, so inserting or removing a
	 * line shifts every later value. Each line's first six characters are parsed as hex: a line
	 * starting "00ff00" gives 0x00FF00. The two font lines also pass through Font.getFont, so they
	 * must hold valid Font size constants. A line shorter than six characters throws.
	 */
	private void loadTheme() {
		StoryUtils.loadText("/scn");
		colorPanel      = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		colorFrame      = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		margin          = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		colorFooter     = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		footerFont      = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue());
		footerGap       = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		bodyFont        = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue());
		colorBody       = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		lineSpacing     = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		colorDim        = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		colorItem       = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		colorItemSelected = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		colorAccent     = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		colorHighlight  = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		bodyGap         = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		scrollbarWidth  = Integer.valueOf(StoryUtils.readLine().substring(0, 6), 16).intValue();
		// Line heights come from the fonts just read and are used by all text layout.
		lineHeight      = bodyFont.getHeight();
		footerHeight    = footerFont.getHeight();
		// Touch devices get no footer bar because the back button is drawn over the content.
		// bodyGap is quadrupled to give larger touch targets, so a gap of 2 becomes 8 and each
		// menu row grows by 12 pixels. The body font is forced to large.
		if (hasPointerEvents()) {
			bottomBarHeight = 0;
			bodyGap *= 4;
			bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			lineHeight = bodyFont.getHeight();
		}
		else
			bottomBarHeight = footerHeight + (footerGap * 2);
		// The content panel is the screen minus a margin on every side and minus the footer bar.
		// For example, 240x320 with margin 4 and bar 20 gives 232x292.
		contentWidth    = screenWidth - (2 * margin);
		contentHeight   = screenHeight - (2 * margin) - bottomBarHeight;
		StoryUtils.clearBuffer();
	}

	/**
	 * Loads the larger logo only on screens wider than 128 pixels. Button images are loaded only
	 * on touch devices. On an IOException the remaining images stay null, and paint draws nothing
	 * while logoImage is null.
	 */
	private void loadImages() {
		try {
			logoImage = ((screenWidth > 128) ? Image.createImage("/lm") : Image.createImage("/ls"));
			patternImage = Image.createImage("/f");
			if (hasPointerEvents()) {
				buttonImage = Image.createImage("/bk");
				buttonImageSelected = Image.createImage("/bks");
			}
		}
		catch (IOException caught) { caught.printStackTrace(); }
	}

	/**
	 * The only path for changing screens apart from the reader's loading hop. In single-story
	 * mode, a request for the library made from home opens stories[0] directly; made from anywhere
	 * else, it returns home, so the library screen is never shown.
	 */
	private void setScreenState(int state) {
		// open the single bundled story instead of the library
		if ((state == SCREEN_LIBRARY) && (Wattpad.singleStory)) {
			if (screenState == SCREEN_HOME) { openStory(stories[0]); return; }
			state = SCREEN_HOME;
		}

		// clear input, menu, and animation
		clearKeyInput();
		menuItems = null;
		textLines = null;
		// stateTicks is incremented before the next update, so the new screen sees 1 and runs its
		// setup. needsRedraw stays false until that setup sets it.
		stateTicks = 0;
		needsRedraw = false;
		screenState = state;
		loading = (state == SCREEN_LOADING);
		System.gc();
	}



	/**
	 * Increments stateTicks before dispatching, which is what makes each screen's first update see
	 * 1 after setScreenState.
	 */
	private void updateState() {
		try {
			stateTicks++;

			switch (screenState) {
				case SCREEN_HOME            :  updateHome(); break;
				case SCREEN_LIBRARY         :  updateLibrary(); break;
				case SCREEN_BROWSE          :  updateBrowse(); break;
				// The literal states 4, 5, 12 and 18 are the categories, language, chapter
				// navigation and clear-library screens.
				case 4                      :  updateCategories(); break;
				case 5                      :  updateLanguage(); break;
				case SCREEN_LIST            :  updateStoryListing(); break;
				case SCREEN_STORY_IMPORT    :
				case SCREEN_STORY_SEARCH    :  updateStoryPage(); break;
				// The reader returns early because updateReader clears input itself, partway
				// through, before it starts any page load.
				case SCREEN_READER          :  updateReader(); return;
				case SCREEN_CHAPTER_OPTIONS :  updateChapterMenu(); break;
				case 12                     :  updateChapterNav(); break;
				case SCREEN_CHAPTER_CONFIRM_DELETE:
				case SCREEN_CONFIRM_DELETE  :  updateConfirm(); break;
				case SCREEN_SETTINGS        :
				case SCREEN_CHAPTER_SETTINGS:  updateSettings(); break;
				case 18                     :  updateClearLibrary(); break;
				case SCREEN_INFO            :  updateInfo(); break;
				case SCREEN_MESSAGE         :  updateMessage(); break;
				case SCREEN_LOADING         :  updateLoading(); break;
				case SCREEN_AD              :  updateAds(); break;
				case SCREEN_LOGIN           :  updateLogin(); break;
				// Exit saves the settings, moves to SCREEN_NONE so nothing more is updated, and
				// ends the loop, after which run() calls exit.
				case SCREEN_EXIT            : Wattpad.saveSettings(); setScreenState(SCREEN_NONE); running = false; break;
			}

			// Drops any action the screen did not consume, so it cannot carry over to the next
			// tick.
			clearKeyInput();
		}
		catch (Exception caught) { caught.printStackTrace(); }
	}
	/**
	 * Draws the current screen, but only after images are loaded, while the canvas is shown, and
	 * once the screen has set needsRedraw.
	 */
	public final void paint(Graphics g) {
		try {
			// draw background
			g.setClip(0, 0, screenWidth, screenHeight);
			if (logoImage == null) return;
			if (!isShown()) return;
			// Loading, exit and reader screens draw every frame. For menu screens needsRedraw
			// stays true after setup until the next setScreenState, so their slide-in and
			// scrolling text also redraw each frame.
			if (!needsRedraw && (screenState != SCREEN_LOADING) && (screenState != SCREEN_EXIT) && (screenState != SCREEN_READER)) return;

			// draw screen
			switch (screenState) {
				case SCREEN_HOME            :  drawHome(g); break;
				case SCREEN_LIBRARY         :  drawLibrary(g); break;
				case SCREEN_BROWSE          :  drawBrowse(g); break;
				case 4                      :  drawCategories(g); break;
				case 5                      :  drawLanguage(g); break;
				case SCREEN_LIST            :  drawStoryListing(g); break;
				case SCREEN_STORY_IMPORT    :
				case SCREEN_STORY_SEARCH    :  drawStoryPage(g); break;
				case SCREEN_READER          :  drawReader(g); break;
				case SCREEN_CHAPTER_OPTIONS :  drawChapterMenu(g); break;
				case 12                     :  drawChapterNav(g); break;
				case SCREEN_CHAPTER_CONFIRM_DELETE:
				case SCREEN_CONFIRM_DELETE  :  drawConfirm(g); break;
				case SCREEN_SETTINGS        :
				case SCREEN_CHAPTER_SETTINGS:  drawSettings(g); break;
				case 18                     :  drawClearLibrary(g); break;
				case SCREEN_INFO            :  drawInfo(g); break;
				case SCREEN_MESSAGE         :  drawMessage(g); break;
				case SCREEN_LOADING         :
				case SCREEN_EXIT            :  drawLoading(g); break;
				case SCREEN_AD              :  drawAd(g); break;
				case SCREEN_LOGIN           :  drawLogin(g); break;
			}
		}
		catch (Exception caught) { caught.printStackTrace(); }
	}


	/**
	 * Ignored before the first screen is set. Otherwise the layout is recomputed; the reader is
	 * reopened so it recomputes linesPerPage and the wrap width, and any other screen has
	 * stateTicks reset so its next tick rebuilds the menu at the new size.
	 */
	public final void sizeChanged(int w, int h) {
		if (screenState != SCREEN_NONE) {
			initLayout();
			if (screenState == SCREEN_READER)
				openStory(selectedStory);
			else
				stateTicks = 0;
		}
		super.sizeChanged(w, h);
	}
	/**
	 * Maps a raw key to one of the KEY_ actions. keyAction is not cleared first, so a key that
	 * matches nothing leaves any earlier pending action in place.
	 */
	public final void keyPressed(int keyCode) {
		// check for soft keys and special keys
		switch (keyCode) {
			// These raw codes, and the pound key, act as select.
			case -57346: case -22: case -20: case -10: case -7: case -5: case 20: case 22: case KEY_POUND: case 57346:
				keyAction = KEY_SELECT; break;
			// These raw codes, and the star key, act as cancel, matching the "*" and "#" prefixes
			// drawn by drawFooterLabels.
			case -57345: case -21: case -6: case 21: case KEY_STAR: case 57345:
				keyAction = KEY_CANCEL; break;
		}

		// exit immediately if Nokia platform already detected something
		if (isNokiaPlatform() && (keyAction != KEY_NONE)) return;

		// check for game key events
		switch (getGameAction(keyCode)) {
			// On platforms other than the one isNokiaPlatform detects, a game action overrides the
			// soft-key mapping above.
			case Canvas.UP    :  keyAction = KEY_SCROLL_UP; break;
			case Canvas.LEFT  :  keyAction = KEY_LEFT; break;
			case Canvas.RIGHT :  keyAction = KEY_RIGHT; break;
			case Canvas.DOWN  :  keyAction = KEY_SCROLL_DOWN; break;
			case Canvas.FIRE  :  keyAction = KEY_SELECT; break;
		}

		// check for keypad events
		switch (keyCode) {
			// Digit keys are checked last and override any game action, so 2, 4, 5, 6 and 8 work
			// as a direction pad and 0 opens options.
			case KEY_NUM0: keyAction = KEY_OPTION; break;
			case KEY_NUM2: keyAction = KEY_SCROLL_UP; return;
			case KEY_NUM4: keyAction = KEY_LEFT; return;
			case KEY_NUM5: keyAction = KEY_SELECT; return;
			case KEY_NUM6: keyAction = KEY_RIGHT; return;
			case KEY_NUM8: keyAction = KEY_SCROLL_DOWN; return;
		}
	}
	public final void keyReleased(int keyCode) {
	}
	/**
	 * Only up and down repeat while a key is held, so holding select or cancel does not fire again
	 * and again.
	 */
	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);

		// limit repeated events to up/down
		if ((keyAction != KEY_SCROLL_UP) && (keyAction != KEY_SCROLL_DOWN))
			keyAction = KEY_NONE;
	}
	/**
	 * Marks the single pending action as consumed.
	 */
	public static void clearKeyInput() {
		keyAction = KEY_NONE;
	}

	/**
	 * Pointer positions at press and at the last drag event. Both are reset to -1 on release.
	 */
	private int pointerDownX;
	private int pointerDownY;
	private int pointerLastX;
	private int pointerLastY;
	/**
	 * Gesture state: -1 means no swipe yet, 0 up, 1 right, 2 down, 3 left, and -2 a drag that
	 * changed direction after a swipe was recognised.
	 */
	private int swipeDirection = -1;
	/**
	 * Computed once when the canvas is built. On a 240-pixel-wide screen a swipe needs 80 pixels
	 * of travel.
	 */
	private final int swipeThreshold = (getWidth() / 3);
	private long pressTime;
	private boolean touchPressed;
	/**
	 * In the reader the press may be on the back button, and reader and message screens also time
	 * the press for long-press detection. Menus hit-test against itemBounds as drawn last frame.
	 */
	public final void pointerPressed(int pointerX, int pointerY) {
		// check for reader buttons
		if (screenState == SCREEN_READER) touchPressed = isInButtonArea(pointerX, pointerY);

		// store time to check for long presses
		if ((screenState == SCREEN_READER) || (screenState == SCREEN_MESSAGE)) pressTime = System.currentTimeMillis();

		// store selected item
		if ((menuItems != null) && (menuItems.length > 0)) {
			// A press that misses every item leaves nothing selected.
			selectedIndex = -1;
			for (int i = 0; i < itemBounds.length; i++) if ((itemBounds[i] != null) && (pointerX >= itemBounds[i][0]) && (pointerX <= itemBounds[i][2]) && (pointerY >= itemBounds[i][1]) && (pointerY <= itemBounds[i][3])) {
				selectedIndex = i;
				break;
			}
		}

		// initialize gestures
		pointerDownX = pointerX;
		pointerDownY = pointerY;
		pointerLastX = pointerX;
		pointerLastY = pointerY;
		swipeDirection = -1;
	}
	/**
	 * Classifies each move by its dominant axis relative to the last position, then scrolls touch
	 * menus by the vertical movement.
	 */
	public final void pointerDragged(int pointerX, int pointerY) {
		// check for reader buttons
		if (screenState == SCREEN_READER) touchPressed = isInButtonArea(pointerX, pointerY);

		// check for gestures
		int deltaX = pointerX - pointerLastX;
		int deltaY = pointerY - pointerLastY;
		// A direction is fixed only once net travel from the press reaches swipeThreshold. With a
		// threshold of 80, dragging right from x=10 stays -1 at x=50 and becomes 1 at x=95. A
		// later move in another dominant direction sets -2, so the gesture no longer counts as a
		// swipe.
		if ((deltaX > 0) && (deltaX > Math.abs(deltaY))) {
			if ((swipeDirection == -1) && ((pointerX - pointerDownX) >= swipeThreshold))
				swipeDirection = 1;
			else
				if ((swipeDirection != -1) && (swipeDirection != 1)) swipeDirection = -2;
		}
		else if ((deltaX < 0) && (Math.abs(deltaX) > Math.abs(deltaY))) {
			if ((swipeDirection == -1) && ((pointerDownX - pointerX) >= swipeThreshold))
				swipeDirection = 3;
			else
				if ((swipeDirection != -1) && (swipeDirection != 3)) swipeDirection = -2;
		}
		else if ((deltaY < 0) && (Math.abs(deltaY) > Math.abs(deltaX))) {
			if ((swipeDirection == -1) && ((pointerDownY - pointerY) >= swipeThreshold))
				swipeDirection = 0;
			else
				if ((swipeDirection != -1) && (swipeDirection != 0)) swipeDirection = -2;
		}
		else if ((deltaY > 0) && (deltaY > Math.abs(deltaX))) {
			if ((swipeDirection == -1) && ((pointerY - pointerDownY) >= swipeThreshold))
				swipeDirection = 2;
			else
				if ((swipeDirection != -1) && (swipeDirection != 2)) swipeDirection = -2;
		}

		// drag menu items
		if ((menuItems != null) && (menuItems.length > 0)) {
			// check for deselect
			if ((selectedIndex != -1) && ((itemBounds[selectedIndex] == null) || (pointerX < itemBounds[selectedIndex][0]) || (pointerX > itemBounds[selectedIndex][2]) || (pointerY < itemBounds[selectedIndex][1]) || (pointerY > itemBounds[selectedIndex][3]))) selectedIndex = -1;

			// move items
			dragOffset += (pointerY - pointerLastY);
			// The scroll offset is clamped to the range from -maxDragOffset to 0 and stays 0 when
			// the list fits. With maxDragOffset 60, an offset of -50 dragged up 20 more pixels
			// stops at -60.
			if (dragOffset > 0 || maxDragOffset <= 0)
				dragOffset = 0;
			else
				if (dragOffset < -maxDragOffset) dragOffset = -maxDragOffset;
		}

		// Updated after both the gesture and scroll checks, so both measure from the previous
		// event.
		pointerLastX = pointerX;
		pointerLastY = pointerY;
	}
	/**
	 * Turns the finished gesture into one keyAction. The back button area wins over everything
	 * else.
	 */
	public final void pointerReleased(int pointerX, int pointerY) {
		// hilight touched button
		touchPressed = isInButtonArea(pointerX, pointerY);

		if (touchPressed) { keyAction = KEY_CANCEL; return; }

		// swipes
		if ((screenState == SCREEN_READER) || (screenState == SCREEN_MESSAGE)) {
			// On reader and message screens, a swipe up or right pages forward and a swipe down or
			// left pages back. A -2 gesture sets nothing.
			switch (swipeDirection) {
				case 0: case 1: keyAction = KEY_SCROLL_DOWN; break;
				case 2: case 3: keyAction = KEY_SCROLL_UP; break;
				// With no swipe, a hold longer than 500 ms acts as options and a shorter tap as
				// select.
				case -1:
					long heldFor = System.currentTimeMillis() - pressTime;
					if (heldFor > 500)
						keyAction = KEY_OPTION;
					else
						keyAction = KEY_SELECT;
					break;
			}
		}
		// On menus a left swipe goes back. A tap selects only when it is released on the same item
		// it pressed, so a drag that ends on another row selects nothing.
		if ((menuItems != null) && (menuItems.length > 0)) {
			// check for swipe
			if (swipeDirection == 3) keyAction = KEY_CANCEL;

			// check where user released
			else if (swipeDirection == -1) for (int i = 0; i < itemBounds.length; i++) if ((itemBounds[i] != null) && (pointerX >= itemBounds[i][0]) && (pointerX <= itemBounds[i][2]) && (pointerY >= itemBounds[i][1]) && (pointerY <= itemBounds[i][3]) && (selectedIndex == i)) {
				keyAction = KEY_SELECT;
				break;
			}
		}

		// reset gesture variables
		pointerDownX = -1;
		// Reset so the next drag cannot measure from a stale point.
		pointerDownY = -1;
		pointerLastX = -1;
		pointerLastY = -1;
		swipeDirection = -1;
	}
	/**
	 * The button area is twice the button image in each direction. In the landscape reader it sits
	 * at the top-left, because the page is rotated before display; everywhere else it sits at the
	 * bottom-left. It reads buttonImage, which loadImages sets only on touch devices.
	 */
	private static boolean isInButtonArea(int pointerX, int pointerY) {
		if (screenState == SCREEN_READER) {
			if (landscape) {
				if ((pointerX >= 0) && (pointerX <= (buttonImage.getWidth() * 2)) && (pointerY >= 0) && (pointerY <= (buttonImage.getHeight() * 2)))
					return true;
			} else if ((pointerX >= 0) && (pointerX <= (buttonImage.getWidth() * 2)) && (pointerY >= (screenHeight - (buttonImage.getHeight() * 2))) && (pointerY <= screenHeight))
				return true;
			return false;
		}
		else if ((pointerX >= 0) && (pointerX <= (buttonImage.getWidth() * 2)) && (pointerY >= (screenHeight - (buttonImage.getHeight() * 2))) && (pointerY <= screenHeight))
			return true;
		else
			return false;
	}









// miscellaneous drawing
	private static void drawBackground(Graphics g, boolean decorate, boolean drawLogo) {
		// draw background
		if (decorate) {
			// Decorated mode fills the whole screen with the frame colour, fills the content
			// panel, and outlines it with the accent colour one pixel outside the panel.
			g.setColor(colorFrame);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(colorPanel);
			g.fillRect(margin, margin, contentWidth, contentHeight);

			g.setColor(colorAccent);
			g.drawRect(margin - 1, margin - 1, contentWidth + 1, contentHeight + 1);

			// Tiles the pattern image along the bottom edge of the panel, clipped to the panel.
			// Message screens skip it so it cannot sit under their text.
			if ((screenState != SCREEN_MESSAGE) && (patternImage != null)) {
				g.setClip(margin, margin, contentWidth, contentHeight);
				for (int i = margin; i < (screenWidth - (2 * margin)); i += patternImage.getWidth())
					g.drawImage(patternImage, i, screenHeight - bottomBarHeight - margin, Graphics.BOTTOM | Graphics.LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			// All four corners are drawn when cornerTopLeft is set; the bottom pair sits above the
			// footer bar.
			if (cornerTopLeft != null) {
				g.drawImage(cornerTopLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(cornerTopRight, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
				g.drawImage(cornerBottomLeft, 0, screenHeight - bottomBarHeight, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(cornerBottomRight, screenWidth, screenHeight - bottomBarHeight, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		else {
			// Plain mode, used by the reader, fills the screen with the panel colour.
			g.setColor(colorPanel);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// Also fills the strip from x=screenHeight rightwards when the surface is wider than
			// it is tall.
			if (screenWidth > screenHeight) g.fillRect(screenHeight, 0, screenWidth - screenHeight, screenWidth);
		}

		// draw logo
		if (drawLogo) {
			// While animateText is on, the logo slides down from above the panel at 3 pixels a
			// tick until it rests at y=0. With a 40-pixel logo and margin 4 it starts at -36 and
			// arrives at tick 12.
			int logoY = 0;
			if (animateText) {
				logoY -= logoImage.getHeight();
				logoY += margin;
				logoY += (stateTicks * LOGO_ANIMATE_MOVE_SPEED);
				if (logoY > 0) logoY = 0;
			}
			// The clip starts at the margin so the part of the logo still above the panel stays
			// hidden.
			g.setClip(0, margin, screenWidth, screenHeight);
			g.drawImage(logoImage, screenWidth - margin, logoY + margin, Graphics.TOP | Graphics.RIGHT);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}
	/**
	 * Reveals the title from the centre outward. It returns the y where content below may start,
	 * using menuItemHeight and menuFont from the last setMenuItems call.
	 */
	private static int drawTitle(Graphics g, String title) {
		// get slide-in offset
		int slideOffset = 0;
		// Each side stays hidden by half the unrevealed width. With contentWidth 160, tick 5 gives
		// an offset of 60 and a 40-pixel visible band; from tick 20 the whole title shows.
		if (animateText && ((stateTicks * TITLE_ANIMATE_RISE_SPEED) < contentWidth))
			slideOffset = (contentWidth - (stateTicks * TITLE_ANIMATE_RISE_SPEED)) / 2;

		// draw title
		g.setClip(margin + slideOffset, margin, contentWidth - (slideOffset * 2), contentHeight);
		g.setColor(colorBody);
		g.setFont(menuFont);
		g.drawString(title, centerX, margin + menuPadding, Graphics.TOP | Graphics.HCENTER);
		g.setClip(0, 0, screenWidth, screenHeight);
		return (margin + menuItemHeight + bodyGap);
	}
	/**
	 * Draws a one-line title that scrolls sideways when too wide.
	 */
	private int drawTitleLine(Graphics g, String title) {
		// draw scrolling title
		return drawScrollingText(g, title, margin + menuPadding);
	}
	/**
	 * Draws text as a marquee when it is wider than the panel. It shares scrollOffset,
	 * scrollDirection and scrollPause with the highlighted menu item, so both advance from the
	 * same counters.
	 */
	private int drawScrollingText(Graphics g, String text, int y) {
		g.setClip(margin, margin, contentWidth, contentHeight);
		g.setColor(colorBody);
		g.setFont(menuFont);
		int x = margin + menuPadding;
		// Text 200 pixels wide in 150 pixels of room pauses 15 ticks, moves one pixel a tick until
		// the offset passes 50, pauses again, then moves back.
		if (menuFont.stringWidth(text) > (contentWidth - (2 * menuPadding))) {
			// left justify title if too long;
			x = margin + menuPadding;

			// when text is at either end, pause before scrolling
			if (scrollPause < 0) {
				// At either end the direction flips and a 15-tick pause starts.
				if (scrollOffset <= 0) {
					scrollDirection = 1;
					scrollPause = 15;
				}
				if (scrollOffset > (menuFont.stringWidth(text) - (contentWidth - (2 * menuPadding)))) {
					scrollDirection = -1;
					scrollPause = 15;
				}
			}
			// The pause counts down every frame; scrolling resumes once it goes negative.
			scrollPause--;

			// scroll if not paused
			if (scrollPause < 0) scrollOffset += scrollDirection;

			g.drawString(text, x - scrollOffset, y, Graphics.TOP | Graphics.LEFT);
		}
		else {
			// text fits, draw it in place
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// Returns a fixed y below the title line, whatever y was passed in.
		return (margin + menuPadding + menuItemHeight);
	}
	/**
	 * Touch devices draw the back button image, and in the reader its image changes with
	 * touchPressed; other screens show it only when they have a menu. Key devices draw text
	 * labels.
	 */
	private void drawFooterLabels(Graphics g, String leftLabel, String rightLabel) {
		// draw footer
		if (hasPointerEvents()) {
			// draw buttons
			if (screenState == SCREEN_READER)
				if (touchPressed)
					g.drawImage(buttonImage, footerGap, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				else
					g.drawImage(buttonImageSelected, footerGap, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			else if ((screenState != SCREEN_HOME) && (menuItems != null) && (menuItems.length > 0))
				g.drawImage(buttonImage, footerGap, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
		else {
			// Labels get the "*" and "#" prefixes of the keys that trigger them, so "Back" is
			// drawn as "*Back". An empty label draws nothing.
			g.setColor(colorFooter);
			g.setFont(footerFont);
			g.drawString((leftLabel == "") ? "" : ("*" + leftLabel), footerGap, screenHeight - footerGap, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString((rightLabel == "") ? "" : ("#" + rightLabel), screenWidth - footerGap, screenHeight - footerGap, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	/**
	 * Draws a 7-pixel-wide, 4-pixel-tall upward triangle with its top-left corner at (x, y).
	 */
	private static void drawArrowUp(Graphics g, int c, int x, int y) {
		g.setColor(c);
		g.drawLine(x + 3, y + 0, x + 3, y + 0);
		g.drawLine(x + 2, y + 1, x + 4, y + 1);
		g.drawLine(x + 1, y + 2, x + 5, y + 2);
		g.drawLine(x + 0, y + 3, x + 6, y + 3);
	}
	/**
	 * Mirror of drawArrowUp, pointing down.
	 */
	private static void drawArrowDown(Graphics g, int c, int x, int y) {
		g.setColor(c);
		g.drawLine(x + 3, y + 3, x + 3, y + 3);
		g.drawLine(x + 2, y + 2, x + 4, y + 2);
		g.drawLine(x + 1, y + 1, x + 5, y + 1);
		g.drawLine(x + 0, y + 0, x + 6, y + 0);
	}

// menu functions
	private void setMenuItems(String[] items) {
		// initialize menu
		menuFont = bodyFont;
		// Menus use the body font, so the font-size setting also resizes menus. Row padding comes
		// from bodyGap, which is larger on touch devices.
		menuItemHeight = menuFont.getHeight();
		menuPadding = bodyGap;
		menuItems = items;
		// The width starts at half the content width, grows to the widest item plus padding, and
		// is capped to leave 16 pixels plus padding for the rounded end cap. For example, centerX
		// 120 and margin 4 start at 116; a 150-pixel item gives 158; contentWidth 232 with padding
		// 4 caps at 212.
		menuWidth = centerX - margin;
		selectedIndex = 0;
		lastSelectedItem = -1;

		// initialize scrolling
		scrollOffset = 0;
		scrollDirection = 1;
		scrollPause = 15;

		// calculate menu width
		itemWidths = new int[menuItems.length];
		// Item widths are cached so the marquee check does not remeasure each frame.
		for (int i = 0; i < menuItems.length; i++) {
			if (menuFont.stringWidth(menuItems[i]) > menuWidth) menuWidth = menuFont.stringWidth(menuItems[i]);
			itemWidths[i] = menuFont.stringWidth(menuItems[i]);
		}
		menuWidth += (2 * menuPadding);
		// A label wider than the capped width is scrolled by the marquee in drawMenuItems.
		if (menuWidth > (contentWidth - 16 - (menuPadding))) menuWidth = (contentWidth - 16 - (menuPadding));

		// Touch menus start with nothing selected and no scroll offset.
		if (hasPointerEvents()) {
			selectedIndex = -1;
			dragOffset = 0;
		}
	}
	/**
	 * Fills the menu down to the bottom of the content panel.
	 */
	private void drawMenuFromTop(Graphics g, int myStartY) {
		drawMenuItems(g, myStartY, screenHeight - bottomBarHeight - margin);
	}
	/**
	 * Draws the rows between two y positions. In key mode the window follows the selection and
	 * arrows mark hidden rows; in touch mode every row is offset by dragOffset and its bounds are
	 * recorded for hit tests.
	 */
	private void drawMenuItems(Graphics g, int myStartY, int myEndY) {
		// exit if no items
		if ((menuItems == null) || (menuItems.length == 0)) return;

		// calculate display position
		int startY = myStartY;
		int itemY = startY;
		int itemStartIndex = 0;
		int startOverflow = 0;
		int endOverflow = 0;
		// Row capacity uses a pitch of height plus three paddings. With 200 pixels, height 16 and
		// padding 2 this is 200/22 = 9 rows.
		int maxDisplayItems = (myEndY - myStartY) / (menuItemHeight + (3 * menuPadding));
		// In key mode the window scrolls so the selection is the last visible row: selected 12
		// with 9 rows starts at item 4, and an up arrow is drawn.
		if (selectedIndex >= maxDisplayItems) { itemStartIndex = selectedIndex - maxDisplayItems + 1; startOverflow = 1; }
		// Touch mode always lays out from item 0. itemBounds is rebuilt every draw, and
		// maxDragOffset is the total row height minus the area, which is zero or less when
		// everything fits.
		if (hasPointerEvents()) {
			itemStartIndex = 0;
			itemBounds = new int[menuItems.length][4];
			maxDragOffset = ((menuItems.length * (menuItemHeight + (3 * menuPadding))) - (myEndY - myStartY));
			itemY += dragOffset;
		}

		g.setClip(margin, startY, contentWidth, myEndY - startY);
		g.setFont(menuFont);
		// The maxDisplayItems check also keeps the division in the slide-in offset below from ever
		// dividing by zero.
		for (int i = itemStartIndex; (i < menuItems.length) && (itemY <= screenHeight) && (maxDisplayItems != 0); i++) {
			// determine menu item x
			int itemX = margin;

			// slide menu items in from left
			int slideOffset = (stateTicks * ITEM_ANIMATE_RISE_SPEED);
			// Staggered slide-in: item i starts menuWidth plus a share of menuWidth further left
			// and moves 48 pixels a tick, so later rows arrive later.
			int actualOffset = (menuWidth + ((i * menuWidth) / maxDisplayItems));
			if (animateText && (slideOffset < actualOffset)) itemX = itemX - actualOffset + slideOffset;

			// fill item background
			int removeRoundCorner = (i == selectedIndex) ? 4 : 0;
			g.setColor(menuItemColor(i, selectedIndex));
			if (hasPointerEvents()) {
				itemBounds[i][0] = (itemX);
				itemBounds[i][1] = (itemY);
				itemBounds[i][2] = (itemX + menuWidth + removeRoundCorner);
				itemBounds[i][3] = (itemY + menuItemHeight + (2 * menuPadding));
			}
			g.fillRect(itemX, itemY, menuWidth + removeRoundCorner, menuItemHeight + (2 * menuPadding));
			// A 16-pixel round rectangle centred on the right edge gives each row a rounded end.
			g.fillRoundRect((itemX + menuWidth + removeRoundCorner - 8), itemY, 16, menuItemHeight + (2 * menuPadding), 8, 8);

			// fill item text
			itemX += menuPadding;
			itemY += menuPadding;
			g.setColor((i == selectedIndex) ? colorHighlight : colorDim);
			// clipRect intersects with the menu clip, so the label is clipped to its own row
			// width.
			g.clipRect(itemX, startY, menuWidth + removeRoundCorner, myEndY - startY);

			// scroll highlight text
			if (lastSelectedItem != selectedIndex) {
				scrollOffset = 0;
				scrollDirection = 1;
				scrollPause = 15;
				lastSelectedItem = selectedIndex;
			}
			// Only the selected item scrolls, and only when its cached width exceeds the room
			// inside the padding.
			if ((i == selectedIndex) && (itemWidths[i] > menuWidth - (2 * menuPadding))) {
				// when text is at either end, pause before scrolling
				if ((scrollPause < 0) && (i == selectedIndex)) {
					if (scrollOffset <= 0) {
						scrollDirection = 1;
						scrollPause = 15;
					}
					if (scrollOffset > (itemWidths[i] - (menuWidth - (2 * menuPadding)))) {
						scrollDirection = -1;
						scrollPause = 15;
					}
				}
				scrollPause--;

				// scroll if not paused
				if (scrollPause < 0) scrollOffset += scrollDirection;
				g.drawString(menuItems[i], itemX - scrollOffset, itemY, Graphics.TOP | Graphics.LEFT);
			}
			else {
				g.drawString(menuItems[i], itemX, itemY, Graphics.TOP | Graphics.LEFT);
			}

			// check for scrolling
			g.setClip(margin, startY, contentWidth, myEndY - startY);
			// Stops when the next row would cross the bottom edge minus padding, and draws a down
			// arrow.
			if ((itemY + (menuItemHeight) + (3 * menuPadding)) > (myEndY - (menuPadding))) {
				endOverflow = 1;
				break;
			}
			itemY += (menuItemHeight + (2 * menuPadding));
		}
		g.setClip(0, 0, screenWidth, screenHeight);

		// draw scroll arrows
		lastSelectedIndex = selectedIndex;
		if (startOverflow != 0) drawArrowUp(g, colorFooter, centerX - 7, (screenHeight - bottomBarHeight + 1));
		if (endOverflow != 0) drawArrowDown(g, colorFooter, centerX, screenHeight - bottomBarHeight + 1);
	}
	/**
	 * Selected rows use the accent colour. While animating, the row that was selected on the
	 * previous frame gets colorItemSelected, so a just-left item differs for one frame.
	 */
	private static int menuItemColor(int itemIndex, int selectedItem) {
		return (itemIndex == selectedItem) ? colorAccent : ((itemIndex == lastSelectedIndex) && animateText) ? colorItemSelected : colorItem;
	}
	/**
	 * Moves the selection on up or down, wrapping at both ends.
	 */
	private static void moveMenuSelection() {
		// process keypress
		switch (keyAction) {
			case KEY_SCROLL_UP:
				selectedIndex--;
				// From -1, as touch menus start, up gives -2 and wraps to the last item while down
				// gives 0.
				if (selectedIndex < 0) selectedIndex = menuItems.length - 1;
				break;
			case KEY_SCROLL_DOWN:
				selectedIndex++;
				// On an empty menu, up leaves -1 and down wraps to 0.
				if (selectedIndex >= menuItems.length) { selectedIndex = 0; return; }
				break;
		}
	}

// text scrolling functions
	private static void paginateText(String text) {
		// wrap text into lines
		textTopLine = 0;
		// '|' marks forced line breaks. Lines are wrapped to the content width minus spacing on
		// both sides, and the view restarts at the first line.
		textLines = StoryUtils.wrapText(StoryUtils.split(text, "|"), contentWidth - (2 * lineSpacing), bodyFont, "", " .,-!?:;", " ");
	}
	/**
	 * Draws wrapped lines from textTopLine until the panel bottom, sets the page arrows, and
	 * returns the y after the last line so callers can place a menu below.
	 */
	private int drawBodyText(Graphics g, int drawY) {
		// draw lines of text
		if (textLines == null) return drawY;
		g.setFont(bodyFont);
		g.setColor(colorBody);
		// Recomputed on every draw, and shared with the reader. With height 320, drawY 60, bar 20,
		// margin 4, spacing 2 and line height 14: (320-60-20-4+2)/16 = 14 lines.
		linesPerPage = (screenHeight - drawY - bottomBarHeight - margin + lineSpacing) / (lineHeight + lineSpacing);
		hasPrevPage = false;
		hasNextPage = false;
		// Only the first page lacks an up arrow; a down arrow appears when a line did not fit.
		if (textTopLine != 0) hasPrevPage = true;
		for (int i = textTopLine; i < textLines.length; i++) {
			if ((drawY + lineHeight) > (screenHeight - bottomBarHeight - margin)) {
				hasNextPage = true;
				break;
			}
			g.drawString(textLines[i], margin + lineSpacing, drawY, Graphics.TOP | Graphics.LEFT);
			drawY += (lineHeight + lineSpacing);
		}

		// draw scroll arrows
		if (hasPrevPage) drawArrowUp(g, colorFooter, centerX - 7, (screenHeight - bottomBarHeight + 1));
		if (hasNextPage) drawArrowDown(g, colorFooter, centerX, screenHeight - bottomBarHeight + 1);
		// Callers pass this on as the menu's starting y.
		return drawY;
	}
	/**
	 * Pages message text by whole pages. With 14 lines per page, down moves the top from 0 to 14
	 * to 28.
	 */
	private static void scrollBodyText() {
		// process keypress
		switch (keyAction) {
			case KEY_SCROLL_UP:
				if (textTopLine - linesPerPage >= 0) textTopLine -= linesPerPage;
				break;
			case KEY_SCROLL_DOWN:
				if (textTopLine + linesPerPage < textLines.length) textTopLine += linesPerPage;
				break;
		}
	}

// loading functions
	public final void startLoading(int loadingState) {
		// Cancelling returns to previousState; clearing loading moves on to nextState.
		previousState = screenState;
		nextState = loadingState;
		setScreenState(SCREEN_LOADING);
		loading = true;
	}
	/**
	 * When a worker thread clears loading, the next tick switches to nextState. A cancel returns
	 * to the previous screen, while the worker still finishes in the background.
	 */
	private void updateLoading() {
		// if loading sequence ended, move to next state
		if (!loading) setScreenState(nextState);

		// process keypress
		switch (keyAction) {
			// Workers check that screenState is still SCREEN_LOADING before showing an error, so a
			// cancelled load shows nothing.
			case KEY_CANCEL:
				setScreenState(previousState);
				loading = false;
				break;
		}
	}
	/**
	 * Draws nothing once loading has cleared, so a load that ends quickly never shows the
	 * animation.
	 */
	private void drawLoading(Graphics g) {
		if (!loading) return;

		drawBackground(g, true, false);

		int startX = centerX;
		int startY = (screenHeight - bottomBarHeight) / 2;
		g.drawImage(logoImage, startX, startY, Graphics.VCENTER | Graphics.HCENTER);
		startX = centerX;
		startX -= 36;
		startY += (logoImage.getHeight() / 2) + 8;
		// Five 8-pixel squares, 16 pixels apart, span 36 pixels either side of centre. Square i is
		// lit while the tick count mod 20, divided by 4, is at least i, so tick 9 lights three
		// squares.
		int dotOffset = stateTicks % (20);
		for (int i = 0; i < 5; i++) {
			g.setColor((dotOffset / 4 >= i) ? colorAccent : colorItem);
			g.fillRect(startX, startY, 8, 8);
			startX += 16;
		}

		drawFooterLabels(g, Strings.labelCancel, "");
	}

// home screen functions
	private void updateHome() {
		// initialize
		if (stateTicks == 1) {
			// Indices 4 and 5 are web addresses that open in the browser.
			setMenuItems(new String[] {
				(Wattpad.singleStory ? Strings.menuStartReading : Strings.menuLibrary),
				Strings.menuSettings,
				Strings.menuInfo,
				Strings.menuExit, "www.storyhub.example", "m.storyhub.example"
				});
				needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_RIGHT:
			case KEY_SELECT:
				// Items are chosen by index, so the order above and this chain must change
				// together.
				if (selectedIndex == 0)
					setScreenState(SCREEN_LIBRARY);
				else if (selectedIndex == 1)
					setScreenState(SCREEN_SETTINGS);
				else if (selectedIndex == 2)
					setScreenState(SCREEN_INFO);
				else if (selectedIndex == 3) {
					// save and leave through the ad screen
					Wattpad.saveState();
					// Exit saves first, then leaves through the ad screen, after an update notice
					// when one is available. Opening one of the addresses passes true, so it also
					// exits.
					Wattpad.saveEntries();
					if (Wattpad.updateAvailable)
						showMessage(Strings.updateTitle, Strings.updateText, SCREEN_AD);
					else
						setScreenState(SCREEN_AD);
				} else if ((selectedIndex == 4) || (selectedIndex == 5))
					openUrl("http://" + menuItems[selectedIndex], true);
				break;
		}
	}
	/**
	 * In single-story mode the story title scrolls between the logo and the menu.
	 */
	private void drawHome(Graphics g) {
		drawBackground(g, true, true);
		// Content starts below the logo's resting position.
		int startY = logoImage.getHeight() + bodyGap + margin;
		if (Wattpad.singleStory) {
			drawScrollingText(g, stories[0].title, startY);
			startY += menuFont.getHeight() + bodyGap;
		}
		drawMenuFromTop(g, startY);
		drawFooterLabels(g, "", Strings.labelSelect);
	}

// libary functions
	private void updateLibrary() {
		// initialize
		if (stateTicks == 1) {
			// Browse is always row 0; the ad takes row 1 when text and link are both set. Story
			// rows start after these extra rows, so every story index subtracts extraItemCount.
			extraItemCount = 1;
			if ((Wattpad.adText.length() != 0) && (Wattpad.adLink.length() != 0)) extraItemCount++;
			String[] storyNames = new String[stories.length + extraItemCount];
			if (extraItemCount > 0) storyNames[0] = Strings.menuBrowse;
			// Each build of the library menu counts one ad showing.
			if (extraItemCount > 1) { storyNames[1] = Wattpad.adText + Strings.adSuffix; Wattpad.adCount++; }
			for (int i = extraItemCount; i < storyNames.length; i++) {
				// Titles are loaded on demand. A failure leaves the library and shows the error,
				// returning home.
				if (stories[i - extraItemCount].title == null)
					try { stories[i - extraItemCount].loadInfo(); } catch (Exception caught) { showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_HOME); return; }
				storyNames[i] = stories[i - extraItemCount].title;
			}
			setMenuItems(storyNames);
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_CANCEL:
				setScreenState(SCREEN_HOME); break;
			case KEY_RIGHT:
			case KEY_SELECT:
			case KEY_OPTION:
				// The option key on a story row asks to delete it, but only when the story is
				// deletable.
				if ((extraItemCount > 0) && (selectedIndex == 0)) {
					setScreenState(SCREEN_BROWSE);
				}
				else if ((extraItemCount > 1) && (selectedIndex == 1)) {
					openUrl(Wattpad.adLink, false);
				}
				else {
					// Option on a story row never opens it, even when nothing is deleted.
					if (keyAction == KEY_OPTION) {
						selectedStory = stories[selectedIndex - extraItemCount];
						if (selectedStory.deletable)
							setScreenState(SCREEN_CONFIRM_DELETE);
						break;
					}

					// totalLength 0 means the story's info is not loaded yet. It is fetched on a
					// worker before the story opens; otherwise the story opens at once.
					if (stories[selectedIndex - extraItemCount].totalLength == 0) {
						new Thread() { public final void run() {
						// load story info from server
						startLoading(SCREEN_LOADING);
						try {
							stories[selectedIndex - extraItemCount].loadInfo();
							loading = false;
							openStory(stories[selectedIndex - extraItemCount]);
						} catch (Exception caught) {
							if (screenState == SCREEN_LOADING) showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_LIBRARY);
						}
						}}.start();
					} else {
						openStory(stories[selectedIndex - extraItemCount]);
					}
				}
				break;
		}
	}
	private void drawLibrary(Graphics g) {
		drawBackground(g, true, false);
		int startY = drawTitle(g, Strings.menuLibrary);
		drawMenuFromTop(g, startY);
		drawFooterLabels(g, Strings.labelReturn, Strings.labelSelect);
	}

// browse functions
	private void updateBrowse() {
		// initialize
		if (stateTicks == 1) {
			// Items are chosen by index, so this order and the selection chain below must match.
			setMenuItems(new String[] {
				Strings.menuPopular,
				Strings.menuNew,
				Strings.menuFeatured,
				Strings.menuCategories,
				Strings.menuLanguage + ": " + currentLanguageName(),
				Strings.menuSearch,
				Strings.menuStoryId
			});
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_CANCEL:
				setScreenState(SCREEN_LIBRARY); break;
			case KEY_RIGHT:
			case KEY_SELECT:
				// Popular and new lists are filtered by authorTag.
				if (selectedIndex == 0)
					loadList(SEARCH_POPULAR, authorTag);
				else if (selectedIndex == 1)
					loadList(SEARCH_NEW, authorTag);
				else if (selectedIndex == 2)
					loadFeatured();
				else if (selectedIndex == 3) {
					// The category list is fetched once and cached. The loading screen then moves
					// on to the categories screen, and later visits reuse the cache.
					if (categories == null) {
						new Thread() { public final void run() {
						// fetch category list from server
						startLoading(4);
						try {
							// The response is one category per line.
							byte[] results = StoryUtils.fetch("http://www.storyhub.example/api/cat");
							String results_str;
							// Decodes as UTF-8 and falls back to the platform default encoding
							// when UTF-8 is unsupported.
							try { results_str = new String(results, "UTF-8"); } catch (Exception uex) { results_str = new String(results); }
							categories = StoryUtils.split(results_str, "\n");
							loading = false;
						} catch (Exception caught) {
							if (screenState == SCREEN_LOADING) showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_BROWSE);
						}
						}}.start();
					} else
						setScreenState(4);
				}
				else if (selectedIndex == 4)
					setScreenState(5);
				else if (selectedIndex == 5) {
					// State is saved before the text prompt takes over the display.
					Wattpad.saveState();
					String newSearch = StoryUtils.promptText(Strings.menuSearch, searchText, 30, TextField.ANY);
					// An empty entry cancels the search.
					if (!newSearch.equals("")) {
						searchText = newSearch;
						loadList(SEARCH_SEARCH, searchText);
					}
				}
				else if (selectedIndex == 6) {
					// Story ids are entered as numeric text of at most 10 characters.
					final String storyId = StoryUtils.promptText(Strings.promptStoryId, "", 10, TextField.NUMERIC);
					if (!storyId.equals("")) {
						// A story already in the library is reported by title, and nothing is
						// fetched.
						for (int i = 0; i < stories.length; i++) if (stories[i].storyId.equals(storyId)) { showMessage("", Strings.alreadyInLibrary + stories[i].title, SCREEN_BROWSE); return; }
						new Thread() { public final void run() {
						// load story ID from server
						startLoading(SCREEN_STORY_IMPORT);
						currentStory = new Story(storyId);
						try {
							currentStory.loadInfo();
							loading = false;
						} catch (Exception caught) {
							if (screenState == SCREEN_LOADING) showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_BROWSE);
						}
						}}.start();
					}
				}
				break;
		}
	}


	private void drawBrowse(Graphics g) {
		drawBackground(g, true, false);
		int startY = drawTitle(g, Strings.menuBrowse);
		drawMenuFromTop(g, startY);
		drawFooterLabels(g, Strings.labelBack, Strings.labelSelect);
	}

	/**
	 * Shared worker for the popular, new and search lists. On success the loading screen moves on
	 * to the list screen.
	 */
	private void loadList(final int listType, final String search) {
		new Thread() { public final void run() {
		// fetch story list from server
		startLoading(SCREEN_LIST);
		try {
			fetchStoryList(listType, search, 0);
			loading = false;
		} catch (Error110Exception caught) {
			// Error110Exception carries a server message, which is shown without the error title.
			if (screenState == SCREEN_LOADING) showMessage("", caught.getMessage(), SCREEN_BROWSE);
		} catch (Exception caught) {
			if (screenState == SCREEN_LOADING) showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_BROWSE);
		}
		}}.start();
	}
	/**
	 * Lists the cached categories; choosing one loads its popular stories.
	 */
	private void updateCategories() {
		// initialize
		if (stateTicks == 1) {
			setMenuItems(categories);
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_CANCEL:
				setScreenState(SCREEN_BROWSE); break;
			case KEY_RIGHT:
			case KEY_SELECT:
				// Switching to browse first makes startLoading record browse as the screen to
				// return to if the load is cancelled or fails.
				setScreenState(SCREEN_BROWSE);
				loadList(SEARCH_POPULAR, categories[selectedIndex]);
				break;
		}
	}
	private void drawCategories(Graphics g) {
		drawBackground(g, true, false);
		int startY = drawTitle(g, Strings.menuCategories);
		drawMenuFromTop(g, startY);
		drawFooterLabels(g, Strings.labelBack, Strings.labelSelect);
	}

	/**
	 * Lets the user pick the language code used for server lists.
	 */
	private void updateLanguage() {
		// initialize
		if (stateTicks == 1) {
			setMenuItems(Strings.languageNames);
			// Starts with the current language selected; languageCodes is parallel to
			// languageNames.
			for (int i = 0; i < menuItems.length; i++) if (languageCode == Strings.languageCodes[i]) selectedIndex = i;
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_CANCEL:
				setScreenState(SCREEN_BROWSE); break;
			case KEY_RIGHT:
			case KEY_SELECT:
				// The browse menu shows the new name because it rebuilds on entry.
				languageCode = Strings.languageCodes[selectedIndex];
				setScreenState(SCREEN_BROWSE);
				break;
		}
	}
	private void drawLanguage(Graphics g) {
		drawBackground(g, true, false);
		int startY = drawTitle(g, Strings.menuLanguage);
		drawMenuFromTop(g, startY);
		drawFooterLabels(g, Strings.labelBack, Strings.labelSelect);
	}
	/**
	 * Returns an empty name when languageCode matches no entry.
	 */
	private static String currentLanguageName() {
		for (int i = 0; i < Strings.languageNames.length; i++) if (languageCode == Strings.languageCodes[i])
			return Strings.languageNames[i];
		return "";
	}

// list functions
	private void updateStoryListing() {
		// Builds the list screen from the list arrays the last fetch filled. listMode picks the
		// title.
		if (stateTicks == 1) {
			if (listMode == SEARCH_POPULAR)
				listTitle = Strings.menuPopular;
			else if (listMode == SEARCH_NEW)
				listTitle = Strings.menuNew;
			else if (listMode == SEARCH_FEATURED)
				listTitle = Strings.menuFeatured;
			else if (listMode == SEARCH_RECOMMENDED)
				listTitle = Strings.menuRecommended;
			else
				listTitle = Strings.titleSearchResults;

			// A full page of 10 results gets an extra "More" row whose id is empty, so 10 results
			// show 11 rows.
			if (listTitles.length == 10) {
				listTitles = StoryUtils.appendString(listTitles, Strings.menuMore);
				listIds = StoryUtils.appendString(listIds, "");
			}
			// When an ad is set it is prepended as row 0, which shifts every list index by one.
			if ((Wattpad.adText.length() != 0) && (Wattpad.adLink.length() != 0)) {
				setMenuItems(StoryUtils.prependString(Wattpad.adText + Strings.adSuffix, listTitles));
				Wattpad.adCount++;
			}
			else {
				setMenuItems(listTitles);
			}
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_CANCEL:
				// Recommendations were opened from the chapter menu, so back returns there.
				if (listMode == SEARCH_RECOMMENDED)
					setScreenState(SCREEN_CHAPTER_OPTIONS);
				else
					setScreenState(SCREEN_BROWSE);
				break;
			case KEY_RIGHT:
			case KEY_SELECT:
				String selectedId;
				// With the ad row, row 0 opens the ad and row i maps to listIds[i-1].
				if ((Wattpad.adText.length() != 0) && (Wattpad.adLink.length() != 0)) {
					if (selectedIndex == 0) {
						openUrl(Wattpad.adLink, false);
						return;
					}
					// The "More" row keeps its index; any other row is shifted down to its list
					// index.
					if (listIds[selectedIndex - 1].equals(""))
						selectedId = "";
					else {
						selectedIndex--;
						selectedId = listIds[selectedIndex];
					}
				}
				else
					selectedId = listIds[selectedIndex];
				// The empty id marks the "More" row: the next page is fetched with the same mode
				// and search and replaces the current list.
				if (selectedId.equals("")) {
					new Thread() { public final void run() {
					// load next page of story list
					startLoading(SCREEN_LIST);
					try {
						fetchStoryList(listMode, listSearch, listPage + 1);
						loading = false;
					} catch (Error110Exception caught) {
						if (screenState == SCREEN_LOADING) showMessage(listTitle, caught.getMessage(), SCREEN_LIST);
					} catch (Exception caught) {
						if (screenState == SCREEN_LOADING) showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_LIST);
					}
					}}.start();
				}
				else {
					// check if story already imported
					for (int i = 0; i < stories.length; i++) if (stories[i].storyId.equals(selectedId)) { showMessage("", Strings.alreadyInLibrary + stories[i].title, SCREEN_LIST); return; }

					// load selected story from server
					currentStory = new Story(selectedId);
					// Info is loaded on a worker; success moves to SCREEN_STORY_SEARCH, whose page
					// returns to this list.
					new Thread() { public final void run() {
					startLoading(SCREEN_STORY_SEARCH);
					try {
						currentStory.loadInfo();
						loading = false;
					} catch (Error110Exception caught) {
						if (screenState == SCREEN_LOADING) showMessage(listTitle, caught.getMessage(), SCREEN_LIST);
					} catch (Exception caught) {
						if (screenState == SCREEN_LOADING) showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_LIST);
					}
					}}.start();
				}
				break;
		}
	}
	private void drawStoryListing(Graphics g) {
		drawBackground(g, true, false);
		int startY = drawTitle(g, listTitle);
		drawMenuFromTop(g, startY);
		drawFooterLabels(g, Strings.labelBack, Strings.labelSelect);
	}

	/**
	 * Fetches one page of a story list and fills the shared list arrays. Each story takes four
	 * lines: id, title, author and a count.
	 */
	public static void fetchStoryList(int mode, String search, int myListPage) throws Exception {
		// fetch story list from server
		byte[] results = StoryUtils.fetch("http://www.storyhub.example/api/list?mode=" + mode + "&page=" + myListPage + "&language=" + languageCode + "&groups=1" + "&search=" + StoryUtils.urlEncode(search));
		String results_str;
		try { results_str = new String(results, "UTF-8"); } catch (Exception uex) { results_str = new String(results); }

		// check for server error
		StoryUtils.checkError(results_str);

		// split page lines into individual items
		String[] lines = StoryUtils.split(results_str, "\n");
		// A line count that is not a multiple of four is rejected before anything is stored.
		if (lines.length % 4 != 0) throw new Exception(Strings.errorBadList);

		// If the user cancelled, the screen is no longer loading and the current list is left
		// unchanged.
		if (screenState != SCREEN_LOADING) return;

		// build story list
		listIds = new String[lines.length / 4];
		listTitles = new String[listIds.length];
		listAuthors = new String[listIds.length];
		listCounts = new int[listIds.length];
		for (int i = 0; i < listIds.length; i++) {
			// The list's mode, search and page are set inside the loop, so an empty result keeps
			// the previous values.
			listMode = mode;
			listSearch = search;
			listPage = myListPage;
			listIds[i] = lines[(i * 4) + 0];
			listTitles[i] = lines[(i * 4) + 1];
			listAuthors[i] = lines[(i * 4) + 2];
			listCounts[i] = Integer.parseInt(lines[(i * 4) + 3]);
		}
	}

// story page functions
	private void updateStoryPage() {
		// initialize
		if (stateTicks == 1) {
			// Shows a story's details before adding it to the library, with a choice to add and
			// read or only add.
			int pages = pageCount(currentStory.totalLength);
			// Shows the part count when the story has parts, and the estimated page count
			// otherwise.
			paginateText(Strings.infoPrefix + " " + currentStory.author + ", " + currentStory.category + ", " + ((currentStory.parts > 0) ? (currentStory.parts + " " + Strings.infoParts) : (pages + " " + Strings.infoPages)) + ", " + currentStory.reads + " " + Strings.infoReads + ", " + currentStory.votes + " " + Strings.infoVotes);
			setMenuItems(new String[] {Strings.menuAddAndRead, Strings.menuAdd});
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_CANCEL:
				// Back skips the add and falls through to return to the screen the story was found
				// on.
				break;
			case KEY_RIGHT:
			case KEY_SELECT:
				if ((selectedIndex != 0) && (selectedIndex != 1)) {
					openUrl("http://m.storyhub.example/go.php?id=" + currentStory.storyId, false);
					break;
				}

				// add story to library
				Story[] newStories = new Story[stories.length + 1];
				System.arraycopy(stories, 0, newStories, 0, stories.length);
				newStories[newStories.length - 1] = currentStory;
				stories = newStories;
				Wattpad.saveState();
				// Add-and-read opens the reader directly and skips the return below.
				if (selectedIndex == 0) {
					openStory(currentStory);
					currentStory = null;
					return;
				}
				break;
			// Other actions keep the screen open.
			default:
				return;
		}

		// return to the screen the story was found on
		if (screenState == SCREEN_STORY_IMPORT)
			setScreenState(SCREEN_BROWSE);
		else if (screenState == SCREEN_STORY_SEARCH)
			setScreenState(SCREEN_LIST);
	}
	private void drawStoryPage(Graphics g) {
		drawBackground(g, true, false);
		int startY = drawTitleLine(g, currentStory.title);
		drawMenuFromTop(g, drawBodyText(g, startY));
		drawFooterLabels(g, Strings.labelBack, Strings.labelSelect);
	}
	/**
	 * Estimates pages as length / 6 / 250, plus 1. For a length of 3000: 500, then 2, giving 3
	 * pages.
	 */
	private static int pageCount(int totalLength) {
		int totalPages = (totalLength / 6);
		totalPages = totalPages / (1000 / 4);
		return (totalPages + 1);
	}

// reader functions
	public final void openStory(Story storyToOpen) {
		// initialize
		selectedStory = storyToOpen;
		// Dropping the line cache makes loadPageText decode the page from scratch.
		pageTexts = null;
		pageOffsets = null;
		pageStart = -1;
		pageSavedStart = -1;
		// pageEnd equal to currentPos means the page end is not known yet; paging back then
		// assumes a 200-position page.
		pageEnd = selectedStory.currentPos;
		pageNext = -1;
		autoScroll = false;
		scrollY = 1;
		// In landscape the page is laid out on the rotated surface. With 240x320 portrait, margin
		// 4, spacing 2 and line height 14, portrait fits (320-8+2)/16 = 19 lines and landscape
		// (240-8+2)/16 = 14 lines.
		if (landscape) {
			linesPerPage = (screenWidth - margin - margin + lineSpacing) / (lineHeight + lineSpacing);
			textWrapWidth = screenHeight - (2 * margin) - (2 * lineSpacing) - scrollbarWidth;
		} else {
			linesPerPage = (screenHeight - margin - margin + lineSpacing) / (lineHeight + lineSpacing);
			textWrapWidth = screenWidth - (2 * margin) - (2 * lineSpacing) - scrollbarWidth;
		}
		// Entering the reader with pageStart at -1 makes its first update load the page.
		setScreenState(SCREEN_READER);
	}
	/**
	 * Handles keys, runs auto-scroll, and starts a page load whenever currentPos differs from the
	 * loaded pageStart.
	 */
	private void updateReader() {
		// process keypress
		switch (keyAction) {
			case KEY_SCROLL_UP:
			case KEY_RIGHT:
				// While auto-scrolling, up slows and down speeds up, in pixels per tick. With a
				// 16-pixel line pitch, up goes 16 to 8, then 7 and down to 0; down goes from 7 to
				// 8, then jumps to 16. Speed 0 moves one pixel every third tick.
				if (autoScroll) {
					if (scrollSpeed == (lineHeight + lineSpacing))
						scrollSpeed = (lineHeight + lineSpacing) / 2;
					else
						if (scrollSpeed > 0) scrollSpeed--;
				}
				else if (hasPrevPage) {
					// After a page-forward the exact saved start is restored. Otherwise the
					// previous start is estimated from the last page length: at 1000 with pageEnd
					// 1180 it becomes 820, or 800 when the end is unknown. It is clamped at 0.
					if (pageSavedStart != -1) {
						selectedStory.currentPos = pageSavedStart;
						pageSavedStart = -1;
					}
					else {
						if (pageEnd == selectedStory.currentPos) pageEnd = (selectedStory.currentPos + (1000 / 5));
						int newPos = selectedStory.currentPos - (pageEnd - selectedStory.currentPos);
						selectedStory.currentPos = Math.max(0, newPos);
					}

					// Resets the partial-line scroll for the new page.
					scrollY = 0;
				}
				break;
			case KEY_SCROLL_DOWN:
			case KEY_LEFT:
				if (autoScroll) {
					if (scrollSpeed < (lineHeight + lineSpacing) / 2)
						scrollSpeed++;
					else
						scrollSpeed = lineHeight + lineSpacing;
				}
				else if (hasNextPage) {
					// Saves the current start so the next up returns exactly here.
					pageSavedStart = selectedStory.currentPos;
					selectedStory.currentPos = pageEnd;
					scrollY = 0;
				}
				break;
			case KEY_SELECT:
				// Auto-scroll can only be started when more text follows.
				if (hasNextPage)
					autoScroll = !autoScroll;
				break;
			// Clearing pageStart forces a reload when the reader is reopened.
			case KEY_CANCEL:
				pageStart = -1;
				Wattpad.saveState();
				setScreenState(SCREEN_CHAPTER_OPTIONS);
				return;
			case KEY_OPTION:
				// Rotation is offered only on non-pointer devices. Reopening recomputes the lines
				// per page and the wrap width.
				if (!isPointerPlatform()) {
					landscape = !landscape;
					openStory(selectedStory);
				}
				break;
		}

		// scroll text
		clearKeyInput();
		// Moves the page up by pixels. Once a whole line has scrolled, the position advances to
		// the second line's start and the page reloads in place, shifting the cached lines by one.
		// With a 16-pixel pitch and speed 5, scrollY goes 5, 10, 15, 20, then wraps to 4 and the
		// position advances.
		if (autoScroll) {
			pageSavedStart = -1;
			if ((scrollSpeed == 0) && (stateTicks % 3) == 0)
				scrollY++;
			else
				scrollY += scrollSpeed;
			// The remainder is kept so scrolling stays smooth across line boundaries.
			if (scrollY >= (lineHeight + lineSpacing)) {
				scrollY -= (lineHeight + lineSpacing);
				selectedStory.currentPos = pageNext;
				loadPageText();
				return;
			}
		}

		// Any other position change reloads the page on a worker behind the loading screen.
		if (pageStart != selectedStory.currentPos) {
			// load page of chapter
			screenState = SCREEN_LIBRARY;
			// screenState is set to library just before, so the loading screen records library as
			// the place to return on cancel.
			startLoading(SCREEN_READER);
			new Thread() { public final void run() {
				loadPageText();
				loading = false;
			}}.start();
			// Holds the loop thread for 250 ms. A load that ends within it clears loading, so the
			// loading screen draws nothing before the reader returns.
			try { Thread.sleep(250); } catch (InterruptedException caught) { caught.printStackTrace(); }
		}
	}
	/**
	 * Decodes the page starting at currentPos into pageTexts and pageOffsets, then sets pageEnd,
	 * pageNext and the page arrows.
	 */
	private void loadPageText() {
		// determine start position of working page
		pageStart = selectedStory.currentPos;

		// load chapter text
		String storyText;
		try {
			// Reads up to 1250 positions from pageStart, enough text for the lines of a page.
			storyText = selectedStory.readText(pageStart, 5 * (1000 / 4));
		} catch (Error105Exception caught) {
			showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_CONFIRM_DELETE);
			return;
		} catch (StringIndexOutOfBoundsException caught) {
			// Reading past the end yields no text rather than an error.
			storyText = "";
		} catch (Exception caught) {
			showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_CHAPTER_OPTIONS);
			return;
		}
		// With no text the position steps back 200, so a position of 5000 past the end becomes
		// 4800 and the next tick loads again.
		if (storyText.length() == 0) { selectedStory.currentPos = pageStart - (1000 / 5); return; }

		// create working page
		int pageIndex = 0;
		int lastPageIndex;
		// Holds linesPerPage+2 lines: one partly visible while scrolling and one preloaded.
		// pageOffsets holds each line's start plus the end of the last. When the new start equals
		// the cached second line's start, as after an auto-scroll step, the cache shifts by one
		// line.
		if ((pageOffsets == null) || (pageOffsets[1] != pageStart)) {
			// decode all lines on page from scratch
			pageTexts = new String[linesPerPage + 2];
			// The first line starts at pageStart; each decoded line records where the next begins.
			pageOffsets = new int[linesPerPage + 2 + 1];
			pageOffsets[0] = pageStart;
		}
		else {
			// move preloaded line into first position of page
			for (int i = 0; i < pageTexts.length - 1; i++) {
				// Shifting moves every line and offset up by one slot.
				pageTexts[i] = pageTexts[i + 1];
				pageOffsets[i] = pageOffsets[i + 1];
			}
			// The last end offset becomes the start of the slot decoded next.
			pageOffsets[pageOffsets.length - 2] = pageOffsets[pageOffsets.length - 1];
			pageNext = pageOffsets[1];
			// The next page starts at the last visible line, so one line repeats when paging
			// forward. With 19 lines that is pageOffsets[18].
			pageEnd = pageOffsets[pageTexts.length - 3];
			pageSavedStart = -1;
			// Only the final slot needs decoding after a shift.
			pageIndex = pageTexts.length - 1;
		}

		// decode story text
		lastPageIndex = 0;
		// Offsets are absolute; subtracting pageStart indexes into the text just read.
		for (int i = pageIndex; i < pageTexts.length; i++) {
			// Returns the end of the line, or -1 when the start is already at the end of the text.
			lastPageIndex = findLineBreak(storyText, pageOffsets[i] - pageStart, textWrapWidth);
			if (lastPageIndex != -1) {
				// decode line from starting position to soft return position
				pageTexts[i] = storyText.substring(pageOffsets[i] - pageStart, lastPageIndex).trim();
				// The next line starts where this one ended.
				if (i < pageOffsets.length) pageOffsets[i + 1] = pageStart + lastPageIndex;
			} else {
				// leave remaining lines on page empty
				pageTexts[i] = "";
				if (i < pageOffsets.length - 1) pageOffsets[i + 1] = pageOffsets[i];
			}
			// pageNext, the start of the second line, is where auto-scroll advances to.
			if (i == 1) pageNext = pageOffsets[i];
		}
		// Auto-scroll reached the end when the last visible line starts where the next would,
		// meaning nothing is left to show. Scrolling stops and the page is pinned, so no next page
		// is offered.
		if ((autoScroll) && (pageOffsets[pageTexts.length - 3] == pageOffsets[pageTexts.length - 2])) {
			autoScroll = false;
			// Up from here goes back one page length.
			pageSavedStart = Math.max(0, pageStart - (pageEnd - pageStart));
			pageNext = pageStart;
			pageEnd = pageStart;
		}
		else {
			// pageEnd moves only when the last slot still held text.
			if (lastPageIndex != -1) pageEnd = pageOffsets[pageTexts.length - 3];
		}

		// decode page offsets and arrows
		hasNextPage = false;
		hasPrevPage = false;
		// Back is offered anywhere past position 0; forward while the page has an end beyond its
		// start.
		if (selectedStory.currentPos != pageEnd)
			hasNextPage = true;
		if (selectedStory.currentPos > 0)
			hasPrevPage = true;
	}
	/**
	 * Greedy word wrap measured with bodyFont: whole words are added while the line still fits. It
	 * returns the index just past the break, or -1 when strStart is at or past the end.
	 */
	private static int findLineBreak(String lineToCheck, int strStart, int maxWidth) {
		// locate soft return within line
		int strEnd = strStart;
		int softBreak = strStart;
		int testWidth;
		int length = lineToCheck.length();
		// A start at or beyond the end of the text has no line to return.
		if (strStart >= length) return -1;
		while (true) {
			testWidth = bodyFont.stringWidth(lineToCheck.substring(strStart, strEnd));
			// Extends over one word, meaning characters above space, while the measured width
			// still fits.
			while ((testWidth <= maxWidth) && (strEnd < length) && (lineToCheck.charAt(strEnd) > ' ')) {
				strEnd++;
				testWidth = bodyFont.stringWidth(lineToCheck.substring(strStart, strEnd));
			}
			// A first word wider than the line is split. strEnd is one character past the fit, so
			// the break returned, after the increment below, is strEnd-1 and keeps only the
			// characters that fit.
			if ((strStart == softBreak) && (testWidth > maxWidth)) {
				softBreak = strEnd - 2;
				break;
			}
			if (testWidth <= maxWidth) softBreak = strEnd;
			// Stops on overflow, at the end of the text, or at a newline, which ends the line
			// early.
			if ((testWidth > maxWidth) || (strEnd >= length) || (lineToCheck.charAt(strEnd) == '\n')) break;
			strEnd++;
		}
		// used because of "while" loop
		if (softBreak < length) softBreak++;
		// The returned break lies one past the last accepted position and skips the separating
		// space or newline; callers trim what remains.
		return softBreak;
	}
	/**
	 * In landscape, draws into an offscreen image with its width and height swapped, rotates it 90
	 * degrees onto the display, and then restores the sizes. If the image cannot be created the
	 * page is drawn unrotated.
	 */
	private void drawReader(Graphics g) {
		if ((landscape) && (pageTexts != null)) {
			try {
				// The image is recreated every frame; any Throwable, such as running out of
				// memory, leaves it null.
				offscreenImage = null;
				offscreenImage = Image.createImage(screenHeight, screenWidth);
			}
			catch (Throwable tootall) {}
			// Swapping screenWidth and screenHeight makes all the drawing code below lay out for
			// the rotated page.
			if (offscreenImage != null) {
				mainGraphics = g;
				g = offscreenImage.getGraphics();
				screenWidth = offscreenImage.getWidth();
				screenHeight = offscreenImage.getHeight();
			}
		}
		// Nothing is drawn until the first page has loaded.
		if (pageTexts == null) return;
		drawBackground(g, false, false);
		g.setFont(bodyFont);
		g.setColor(colorBody);

		// draw text
		int writeY = lineSpacing - scrollY;
		// Lines are drawn scrollY pixels higher, and the extra lines fill in from below while
		// auto-scrolling.
		for (int i = 0; i < pageTexts.length; i++) {
			g.drawString(pageTexts[i], margin + lineSpacing, writeY, Graphics.TOP | Graphics.LEFT);
			writeY += (lineHeight + lineSpacing);
		}

		if (hasPrevPage || hasNextPage) {
		// draw scrollbar
		g.setColor(colorItem);
		g.fillRect(screenWidth - scrollbarWidth, 0, scrollbarWidth, screenHeight);
		// The track starts 5 pixels down and leaves 5 pixels at the bottom for the arrows.
		int writeBarX = 5;
		int writeBarY = screenHeight - (writeBarX * 2);
		// Thumb position is proportional to currentPos over totalLength, which must be non-zero
		// here. With a 310-pixel track, 2500 of 10000 gives (308*2500)/10000 = 77.
		int barHeight = ((writeBarY - 2) * selectedStory.currentPos) / selectedStory.totalLength;
		// The thumb stands for 200 positions, with a minimum of 8 pixels; 308*200/10000 = 6 is
		// raised to 8.
		int barSize = ((writeBarY - 2) * 200) / selectedStory.totalLength;
		if (barSize < 8) barSize = 8;
		// At the end of the story, or when the thumb would overrun the track, it is pinned to the
		// bottom.
		if (!hasNextPage || (barHeight + 1 + barSize) >= writeBarY) barHeight = (writeBarY - barSize - 2);
		g.setColor(colorDim);
		g.fillRect(screenWidth - scrollbarWidth, writeBarX, scrollbarWidth, writeBarY);
		g.setColor(colorItem);
		g.fillRect(screenWidth - scrollbarWidth + 1, writeBarX + 1 + barHeight, scrollbarWidth - 2, barSize);

		// draw scroll arrows
		if (hasPrevPage) drawArrowUp(g, colorDim, screenWidth - 7, 0);
		if (hasNextPage) drawArrowDown(g, colorDim, screenWidth - 7, screenHeight - 4);
		}

		// draw buttons
		if (hasPointerEvents()) drawFooterLabels(g, "", "");

		// The sizes are swapped back before the rotated image is copied to the real display.
		if ((landscape) && (offscreenImage != null)) {
			// rotate the offscreen page onto the display
			screenWidth = offscreenImage.getHeight();
			screenHeight = offscreenImage.getWidth();
			mainGraphics.drawRegion(offscreenImage, 0, 0, offscreenImage.getWidth(), offscreenImage.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

// chapter menu functions
	private void updateChapterMenu() {
		// initialize
		if (stateTicks == 1) {
			// Progress is 100% at the end, otherwise a percentage with one decimal: 2345 of 10000
			// gives 23 and 2345000/10000 = 234, whose last digit 4 makes 23.4.
			if (pageEnd == selectedStory.currentPos)
				paginateText("100" + Strings.percentSuffix);
			else
				paginateText((((selectedStory.currentPos * 100) / selectedStory.totalLength)) + "." + ((((selectedStory.currentPos * 1000) / selectedStory.totalLength)) % 10) + Strings.percentSuffix);

			// Items vary by story, so actions below are matched by label text rather than by
			// index.
			String[] tempItems = new String[] {Strings.menuRead, Strings.menuGoTo};
			tempItems = StoryUtils.appendString(tempItems, Strings.menuLogin);
			if (selectedStory.canVote) tempItems = StoryUtils.appendString(tempItems, Strings.menuVote);
			tempItems = StoryUtils.appendString(tempItems, Strings.menuSettings);
			tempItems = StoryUtils.appendString(tempItems, Strings.menuHelp);
			// Recommendations are offered unless in single-story mode or for story id "0".
			if (!Wattpad.singleStory && !("0".equals(selectedStory.storyId))) tempItems = StoryUtils.appendString(tempItems, Strings.menuRecommended);
			if (selectedStory.deletable) tempItems = StoryUtils.appendString(tempItems, Strings.menuDelete);
			tempItems = StoryUtils.appendString(tempItems, Strings.menuClose);
			setMenuItems(tempItems);
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		// Back falls through with the close item to the close at the end.
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_CANCEL:
				break;
			case KEY_RIGHT:
			case KEY_SELECT:
				if (menuItems[selectedIndex].equals(Strings.menuRead)) {
					openStory(selectedStory); return;
				}
				else if (menuItems[selectedIndex].equals(Strings.menuSms)) {
					phoneNumber = StoryUtils.promptText(Strings.promptPhone, phoneNumber, 32, TextField.PHONENUMBER);
					if (!phoneNumber.equals("")) {
						new Thread() { public final void run() {
						startLoading(SCREEN_CHAPTER_OPTIONS);

						try {
							String results = sendSmsRequest(selectedStory.storyId, phoneNumber);
							showMessage("", results, SCREEN_CHAPTER_OPTIONS);
							loading = false;
						} catch (Exception caught) {
							if (screenState == SCREEN_LOADING) showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_CHAPTER_OPTIONS);
						}
						}}.start();
					}
					return;
				}
				else if (menuItems[selectedIndex].equals(Strings.menuLogin)) {
					setScreenState(SCREEN_LOGIN); return;
				}
				else if (menuItems[selectedIndex].equals(Strings.menuVote)) {
					// vote for story
					new Thread() { public final void run() {
					// Votes on a worker. Success returns to this menu through a message instead of
					// clearing loading.
					startLoading(SCREEN_LOADING);
					try {
						selectedStory.vote();
						if (screenState == SCREEN_LOADING) showMessage(Strings.menuVote, Strings.voteDone, SCREEN_CHAPTER_OPTIONS);
					} catch (Exception caught) {
						if (screenState == SCREEN_LOADING) showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_CHAPTER_OPTIONS);
					}
					}}.start();
					return;
				}
				else if (menuItems[selectedIndex].equals(Strings.menuGoTo)) {
					setScreenState(12); return;
				}
				else if (menuItems[selectedIndex].equals(Strings.menuSettings)) {
					setScreenState(SCREEN_CHAPTER_SETTINGS); return;
				}
				else if (menuItems[selectedIndex].equals(Strings.menuWebsite)) {
					openUrl("http://m.storyhub.example/go.php?id=" + selectedStory.storyId, false); return;
				}
				else if (menuItems[selectedIndex].equals(Strings.menuDelete)) {
					setScreenState(SCREEN_CHAPTER_CONFIRM_DELETE); return;
				}
				else if (menuItems[selectedIndex].equals(Strings.menuHelp)) {
					showMessage(Strings.menuHelp, Strings.helpKeys1 + Strings.helpKeys2 + Strings.helpKeys3, SCREEN_CHAPTER_OPTIONS);
					return;
				}
				else if (menuItems[selectedIndex].equals(Strings.menuRecommended)) {
					startRecommendations(); return;
				}
				else if (!menuItems[selectedIndex].equals(Strings.menuClose))
					return;
				break;
			default:
				return;
		}

		// close story and return to library
		selectedStory.trimCache(Story.MODE_CONSERVATIVE);
		// Closing trims the story's cache and returns to the library.
		setScreenState(SCREEN_LIBRARY);
	}
	private void drawChapterMenu(Graphics g) {
		drawBackground(g, true, false);
		int startY = drawTitleLine(g, selectedStory.title);
		drawMenuFromTop(g, drawBodyText(g, startY));
		drawFooterLabels(g, Strings.labelReturn, Strings.labelSelect);
	}
	/**
	 * Sends the story id and the URL-encoded phone number with fetchWithRetry, and returns the
	 * decoded response text.
	 */
	public static String sendSmsRequest(String storyId, String phoneNum) throws Exception {
		byte[] results = StoryUtils.fetchWithRetry("http://www.storyhub.example/api/sms?id=" + storyId + "&num=" + StoryUtils.urlEncode(phoneNum));
		String results_str;
		try { results_str = new String(results, "UTF-8"); } catch (Exception uex) { results_str = new String(results); }
		return results_str;
	}

	/**
	 * Fetches stories recommended for the open story into the shared list arrays, in the same
	 * four-lines-per-story format as fetchStoryList, and shows them on the list screen.
	 */
	private void startRecommendations() {
		new Thread() { public final void run() {
		// fetch recommended stories from server
		startLoading(SCREEN_LIST);
		// Setting the mode lets the list screen title the list and send back to the chapter menu.
		listMode = SEARCH_RECOMMENDED;
		try {
			byte[] results = StoryUtils.fetch("http://www.storyhub.example/api/rec?id=" + selectedStory.storyId);
			String results_str;
			try { results_str = new String(results, "UTF-8"); } catch (Exception uex) { results_str = new String(results); }
			StoryUtils.checkError(results_str);
			String[] lines = StoryUtils.split(results_str, "\n");
			if (lines.length % 4 != 0) throw new Exception(Strings.errorBadList);
			// The list is replaced only while the load has not been cancelled.
			if (screenState == SCREEN_LOADING) {
				listIds = new String[lines.length / 4];
				listTitles = new String[listIds.length];
				listAuthors = new String[listIds.length];
				listCounts = new int[listIds.length];
				for (int i = 0; i < listIds.length; i++) {
					listIds[i] = lines[(i * 4) + 0];
					listTitles[i] = lines[(i * 4) + 1];
					listAuthors[i] = lines[(i * 4) + 2];
					listCounts[i] = Integer.parseInt(lines[(i * 4) + 3]);
				}
			}
			loading = false;
		} catch (Error110Exception caught) {
			if (screenState == SCREEN_LOADING) showMessage("", caught.getMessage(), SCREEN_CHAPTER_OPTIONS);
		} catch (Exception caught) {
			if (screenState == SCREEN_LOADING) showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_CHAPTER_OPTIONS);
		}
		}}.start();
	}
	/**
	 * Same flow as startRecommendations, for the featured list filtered by language and authorTag;
	 * errors return to browse.
	 */
	private void loadFeatured() {
		new Thread() { public final void run() {
		// fetch featured stories from server
		startLoading(SCREEN_LIST);
		listMode = SEARCH_FEATURED;
		try {
			byte[] results = StoryUtils.fetch("http://www.storyhub.example/api/feature?language=" + languageCode + "&search=" + authorTag);
			String results_str;
			try { results_str = new String(results, "UTF-8"); } catch (Exception uex) { results_str = new String(results); }
			StoryUtils.checkError(results_str);
			String[] lines = StoryUtils.split(results_str, "\n");
			if (lines.length % 4 != 0) throw new Exception(Strings.errorBadList);
			if (screenState == SCREEN_LOADING) {
				listIds = new String[lines.length / 4];
				listTitles = new String[listIds.length];
				listAuthors = new String[listIds.length];
				listCounts = new int[listIds.length];
				for (int i = 0; i < listIds.length; i++) {
					listIds[i] = lines[(i * 4) + 0];
					listTitles[i] = lines[(i * 4) + 1];
					listAuthors[i] = lines[(i * 4) + 2];
					listCounts[i] = Integer.parseInt(lines[(i * 4) + 3]);
				}
			}
			loading = false;
		} catch (Error110Exception caught) {
			if (screenState == SCREEN_LOADING) showMessage("", caught.getMessage(), SCREEN_BROWSE);
		} catch (Exception caught) {
			if (screenState == SCREEN_LOADING) showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_BROWSE);
		}
		}}.start();
	}

// login functions
	private void updateLogin() {
		// initialize
		if (stateTicks == 1) {
			// The password is shown as asterisks once one has been entered.
			String passwordDisplay = "";
			if (password != "") passwordDisplay = "****";
			String[] tempItems = new String[] {
				Strings.labelUsername + ": " + username,
				Strings.labelPassword + ": " + passwordDisplay,
				};
			// Submit is offered only when both a username and a password are set.
			if ((username != "") && (passwordDisplay != "")) tempItems = StoryUtils.appendString(tempItems, Strings.menuSubmit);
			setMenuItems(tempItems);
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_CANCEL:
				setScreenState(SCREEN_CHAPTER_OPTIONS); break;
			case KEY_RIGHT:
			case KEY_SELECT:
				if (selectedIndex == 0) {
					username = StoryUtils.promptText(Strings.labelUsername, username, 32, TextField.ANY);
					// Resetting stateTicks rebuilds the menu next tick, showing the new value.
					stateTicks = 0;
					return;
				}
				else if (selectedIndex == 1) {
					// The password prompt always starts empty.
					password = StoryUtils.promptText(Strings.labelPassword, "", 32, TextField.ANY);
					stateTicks = 0;
					return;
				}
				else if (selectedIndex == 2) {
					new Thread() { public final void run() {
					startLoading(SCREEN_LOADING);
					try {
						// Submits the credentials through the story's shareTwitter call on a
						// worker.
						selectedStory.shareTwitter(username, password);
						if (screenState == SCREEN_LOADING) showMessage(Strings.menuLogin, Strings.loginDone, SCREEN_CHAPTER_OPTIONS);
					} catch (Error110Exception caught) {
						// Error110Exception is shown as a login failure; any error returns to the
						// login screen.
						showMessage(Strings.errorTitle, Strings.loginFailed, SCREEN_LOGIN);
					} catch (Exception caught) {
						showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_LOGIN);
					}
					}}.start();
					return;
				}
				break;
		}
	}
	private void drawLogin(Graphics g) {
		drawBackground(g, true, false);
		int startY = drawTitle(g, Strings.menuLogin);
		drawMenuFromTop(g, startY);
		drawFooterLabels(g, Strings.labelBack, Strings.labelSelect);
	}

// chapter navigation functions
	private void updateChapterNav() {
		// build menu
		String[] tempItems;
		// Rebuilt on every tick because the part actions below compare against the array, though
		// it is installed only on the first tick. Next and previous part appear only when their
		// ids are set.
		if (selectedStory.prevId != null)
			if (selectedStory.nextId != null)
				tempItems = new String[] {Strings.menuBeginning, Strings.menuEnd, Strings.menuPercent, Strings.menuNextPart, Strings.menuPreviousPart};
			else
				tempItems = new String[] {Strings.menuBeginning, Strings.menuEnd, Strings.menuPercent, Strings.menuPreviousPart};
		else
			if (selectedStory.nextId != null)
				tempItems = new String[] {Strings.menuBeginning, Strings.menuEnd, Strings.menuPercent, Strings.menuNextPart};
			else
				tempItems = new String[] {Strings.menuBeginning, Strings.menuEnd, Strings.menuPercent};
		// Installing only on the first tick keeps the selection from being reset each tick.
		if (stateTicks == 1) {
			setMenuItems(tempItems);
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_CANCEL:
				setScreenState(SCREEN_CHAPTER_OPTIONS); break;
			case KEY_RIGHT:
			case KEY_SELECT:
				if (selectedIndex == 0) {
					// play story from beginning
					selectedStory.currentPos = 0;
					openStory(selectedStory);
					return;
				}
				else if (selectedIndex == 1) {
					// play story from end
					selectedStory.currentPos = selectedStory.totalLength - (1000 / 5);
					// The end item starts 200 positions before the total length.
					openStory(selectedStory);
					return;
				}
				else if (selectedIndex == 2) {
					// jump to percentage of story
					String newPercentage = StoryUtils.promptText(Strings.menuPercent, "", 3, TextField.NUMERIC);
					// An empty or out-of-range entry does nothing; 37 percent of 10000 opens at
					// 3700.
					if (newPercentage.equals("")) return;
					int percentage = Integer.parseInt(newPercentage);
					if ((percentage < 0) || (percentage > 100)) return;
					selectedStory.currentPos = (selectedStory.totalLength * percentage) / 100;
					openStory(selectedStory);
					return;
				}
				else if (tempItems[selectedIndex] == Strings.menuNextPart) {
					try {
						Story part = new Story(selectedStory.nextId);
						int myIndex = -1;
						for (int i = 0; i < stories.length; i++)
							if (selectedStory.storyId == stories[i].storyId) {
								myIndex = i;
								break;
							}
						// Parsing "g" throws NumberFormatException when the current story is not
						// in the library, sending control to the error message below.
						if (myIndex == -1) Integer.parseInt("g");
						part.loadInfo();
						selectedStory = part;
						// The loaded part replaces the current story in the same library slot.
						stories[myIndex] = selectedStory;
						openStory(selectedStory);
					} catch (Exception caught) {
						showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_CHAPTER_OPTIONS);
					}
					return;
				} else if (tempItems[selectedIndex] == Strings.menuPreviousPart) {
					try {
						Story part = new Story(selectedStory.prevId);
						int myIndex = -1;
						for (int i = 0; i < stories.length; i++)
							if (selectedStory.storyId == stories[i].storyId) {
								myIndex = i;
								break;
							}
						if (myIndex == -1) Integer.parseInt("g");
						part.loadInfo();
						selectedStory = part;
						stories[myIndex] = selectedStory;
						openStory(selectedStory);
					} catch (Exception caught) {
						showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_CHAPTER_OPTIONS);
					}
					return;
				}
				break;
		}
	}
	private void drawChapterNav(Graphics g) {
		drawBackground(g, true, false);
		int startY = drawTitle(g, Strings.menuGoTo);
		drawMenuFromTop(g, startY);
		drawFooterLabels(g, Strings.labelBack, Strings.labelSelect);
	}

// confirm library-delete functions
	private void updateConfirm() {
		// initialize
		if (stateTicks == 1) {
			// Shared by library and chapter deletion; screenState decides where No and Back
			// return.
			paginateText(Strings.confirmDelete);
			setMenuItems(new String[] {
				Strings.labelNo, Strings.labelYes
			});
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_CANCEL:
				// Library deletion returns to the library; chapter deletion returns to the chapter
				// menu.
				if (screenState == SCREEN_CONFIRM_DELETE) { setScreenState(SCREEN_LIBRARY); return; }
				setScreenState(SCREEN_CHAPTER_OPTIONS); break;
			case KEY_RIGHT:
			case KEY_SELECT:
				if (selectedIndex == 0) {
					if (screenState == SCREEN_CONFIRM_DELETE) { setScreenState(SCREEN_LIBRARY); return; }
					setScreenState(SCREEN_CHAPTER_OPTIONS); return;
				}
				if (selectedIndex == 1) {
					// delete story
					removeStory(selectedStory.storyId);
					Wattpad.saveState();
					setScreenState(SCREEN_LIBRARY);
					return;
				}
				break;
		}
	}
	private void drawConfirm(Graphics g) {
		drawBackground(g, true, false);
		int startY = drawTitleLine(g, selectedStory.title);
		drawMenuFromTop(g, drawBodyText(g, startY));
		drawFooterLabels(g, Strings.labelBack, Strings.labelSelect);
	}
	/**
	 * Removes the story with the given id by copying the entries before and after it into an array
	 * one shorter.
	 */
	private static void removeStory(String storyId) {
		Story[] newStories = new Story[stories.length - 1];
		int myIndex = 0;
		// If several stories match, the last one is removed.
		for (int i = 0; i < stories.length; i++) if (stories[i].storyId.equals(storyId)) myIndex = i;
		System.arraycopy(stories, 0, newStories, 0, myIndex);
		System.arraycopy(stories, myIndex + 1, newStories, myIndex, stories.length - myIndex - 1);
		stories = newStories;
	}

// settings functions
	private void updateSettings() {
		// initialize
		if (stateTicks == 1) {
			// Settings take effect at once; each change is applied directly to the theme fields.
			paginateText(Strings.settingsInfo);
			buildSettingsMenu();
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_RIGHT:
			case KEY_SELECT:
				if (menuItems[selectedIndex].equals(Strings.menuBackground)) {
					// cycle background color, never matching the text color
					do {
						// Left steps backward through the colour list, other keys forward. The
						// loop skips any colour equal to the text colour.
						if (keyAction == KEY_LEFT)
							colorPanel = previousInCycle(colorPanel, themeColorsAlt);
						else
							colorPanel = nextInCycle(colorPanel, themeColorsAlt);
					} while (colorBody == colorPanel);
					return;
				}
				if (menuItems[selectedIndex].equals(Strings.menuTextColor)) {
					// cycle text color, never matching the background color
					do {
						if (keyAction == KEY_LEFT)
							colorBody = previousInCycle(colorBody, themeColors);
						else
							colorBody = nextInCycle(colorBody, themeColors);
					} while (colorBody == colorPanel);
					return;
				}
				// Steps the body font through fontSizes, wrapping at both ends, and clamps the
				// auto-scroll speed to the new line pitch.
				if (menuItems[selectedIndex].equals(Strings.menuFontSize)) {
					for (int i = 0; i < fontSizes.length; i++) {
						if (bodyFont.getSize() != fontSizes[i]) continue;
						if (keyAction == KEY_LEFT) {
							if (i == 0)
								bodyFont = Font.getFont(bodyFont.getFace(), bodyFont.getStyle(), fontSizes[fontSizes.length - 1]);
							else
								bodyFont = Font.getFont(bodyFont.getFace(), bodyFont.getStyle(), fontSizes[i - 1]);
						}
						else if (i == fontSizes.length - 1)
							bodyFont = Font.getFont(bodyFont.getFace(), bodyFont.getStyle(), fontSizes[0]);
						else
							bodyFont = Font.getFont(bodyFont.getFace(), bodyFont.getStyle(), fontSizes[i + 1]);
						lineHeight = bodyFont.getHeight();
						if (scrollSpeed > lineHeight + lineSpacing) scrollSpeed = lineHeight + lineSpacing;
						break;
					}
					// The info text is rewrapped for the new font.
					paginateText(Strings.settingsInfo);
					return;
				}
				// Cycles the interface language and rebuilds the menu with the same item still
				// selected.
				if (menuItems[selectedIndex].indexOf(Strings.menuInterfaceLanguage) != -1) {
					languageIndex++;
					if (languageIndex >= Strings.interfaceLanguages.length) languageIndex = 0;
					int index = selectedIndex;
					buildSettingsMenu();
					selectedIndex = index;
					return;
				}
				if (menuItems[selectedIndex].indexOf(Strings.menuOrientation) != -1) {
					// Landscape needs an offscreen image, so one is created first; if that fails,
					// an error is shown and the orientation stays.
					if (offscreenImage == null) {
						try {
							offscreenImage = Image.createImage(screenHeight, screenWidth);
						} catch (Throwable caught) {
							showMessage(Strings.errorTitle, caught.getMessage(), SCREEN_SETTINGS);
						}
					}
					if (offscreenImage != null) {
						landscape = !landscape;
						int index = selectedIndex;
						buildSettingsMenu();
						selectedIndex = index;
						return;
					}
					break;
				}
				// Left does not open the clear-library prompt, so it cannot be entered by
				// accident.
				if (menuItems[selectedIndex].equals(Strings.menuClearLibrary) && (keyAction != KEY_LEFT)) {
					setScreenState(18);
					return;
				}
				break;
			case KEY_CANCEL:
				Wattpad.saveState();
				// Settings opened from the chapter menu return there; otherwise home.
				if (screenState == SCREEN_CHAPTER_SETTINGS) { setScreenState(SCREEN_CHAPTER_OPTIONS); return; }
				setScreenState(SCREEN_HOME);
				return;
			case KEY_OPTION:
				// The details flag shows a "*" in the title and adds session and platform details
				// to the About text.
				showDetails = !showDetails;
				break;
		}
	}
	private void buildSettingsMenu() {
		// Items are found by label text, so their order here can vary.
		String[] tempItems = new String[] {Strings.menuBackground, Strings.menuTextColor};

		// offer font sizes only if the device has more than one
		for (int i = 0; i < fontSizes.length; i++)
			if (Font.getFont(bodyFont.getFace(), bodyFont.getStyle(), fontSizes[0]).getHeight() != Font.getFont(bodyFont.getFace(), bodyFont.getStyle(), fontSizes[i]).getHeight()) {
				// The font-size item is offered only when at least two sizes give different
				// heights on this device.
				tempItems = StoryUtils.appendString(tempItems, Strings.menuFontSize);
				break;
			}
		tempItems = StoryUtils.appendString(tempItems, Strings.menuInterfaceLanguage + ": " + Strings.interfaceLanguages[languageIndex]);
		// Orientation is offered only on non-pointer devices, and clearing the library only from
		// the main settings outside single-story mode.
		if (!isPointerPlatform()) tempItems = StoryUtils.appendString(tempItems, Strings.menuOrientation + ": " + Strings.orientationNames[landscape ? 1 : 0]);
		if ((screenState == SCREEN_SETTINGS) && !Wattpad.singleStory) tempItems = StoryUtils.appendString(tempItems, Strings.menuClearLibrary);
		setMenuItems(tempItems);
	}
	/**
	 * Returns the entry after value, wrapping from last to first; with {a, b, c}, c gives a. A
	 * value not in the list comes back unchanged.
	 */
	private static int nextInCycle(int value, int[] values) {
		for (int i = 0; i < values.length; i++) {
			if (value != values[i]) continue;
			if (i == values.length - 1)
				value = values[0];
			else
				value = values[i + 1];
			break;
		}
		return value;
	}
	/**
	 * Returns the entry before value, wrapping from first to last; a value not in the list comes
	 * back unchanged.
	 */
	private static int previousInCycle(int value, int[] values) {
		for (int i = 0; i < values.length; i++) {
			if (value != values[i]) continue;
			if (i == 0)
				value = values[values.length - 1];
			else
				value = values[i - 1];
			break;
		}
		return value;
	}
	private void drawSettings(Graphics g) {
		drawBackground(g, true, false);
		int startY = drawTitle(g, Strings.menuSettings + (showDetails ? "*" : ""));
		drawMenuFromTop(g, drawBodyText(g, startY));
		drawFooterLabels(g, Strings.labelBack, Strings.labelChange);
	}

// clear library functions
	private void updateClearLibrary() {
		// initialize
		if (stateTicks == 1) {
			// The confirmation text comes first, with No as the first item.
			paginateText(Strings.confirmClear);
			setMenuItems(new String[] {Strings.labelNo, Strings.labelYes});
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_CANCEL:
				break;
			case KEY_RIGHT:
			case KEY_SELECT:
				// No, left and back all return to settings.
				if (selectedIndex == 0) break;
				if (selectedIndex == 1) {
					// empty the library
					stories = new Story[0];
					// Yes empties the library, saves, and confirms with a message that returns to
					// settings.
					Wattpad.saveState();
					showMessage("", Strings.libraryCleared, SCREEN_SETTINGS);
				}
				return;
			default:
				return;
		}
		// Other actions stay on the prompt through the returns above.
		setScreenState(SCREEN_SETTINGS);
	}
	private void drawClearLibrary(Graphics g) {
		drawBackground(g, true, false);
		// No title; the text starts at the top of the panel.
		drawMenuFromTop(g, drawBodyText(g, margin + lineSpacing));
		drawFooterLabels(g, Strings.labelBack, Strings.labelSelect);
	}

// info screen functions
	private void updateInfo() {
		// initialize
		if (stateTicks == 1) {
			// The tips item is dropped when the only story is the bundled one.
			if ((stories.length == 1) && (StoryUtils.resourceExists("/" + stories[0].storyId)))
				setMenuItems(new String[] {Strings.menuHelp, Strings.menuCredits, Strings.menuAbout});
			else
				setMenuItems(new String[] {Strings.menuHelp, Strings.menuTips, Strings.menuCredits, Strings.menuAbout});
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_CANCEL:
				setScreenState(SCREEN_HOME); break;
			case KEY_RIGHT:
			case KEY_SELECT:
				if (menuItems[selectedIndex].equals(Strings.menuHelp)) {
					if (hasPointerEvents())
						showMessage(Strings.menuHelp, Strings.helpTouch1 + (isPointerPlatform() ? "" : Strings.helpTouch2) + Strings.helpTouch3, SCREEN_INFO);
					else
						showMessage(Strings.menuHelp, Strings.helpKeys1 + (isPointerPlatform() ? "" : Strings.helpKeys2) + Strings.helpKeys3, SCREEN_INFO);
					return;
				}
				if (menuItems[selectedIndex].equals(Strings.menuTips)) {
					showMessage(Strings.menuTips, Strings.tipsText, SCREEN_INFO);
					return;
				}
				if (menuItems[selectedIndex].equals(Strings.menuCredits)) {
					showMessage(Strings.menuCredits, Strings.creditsText, SCREEN_INFO);
					return;
				}
				if (menuItems[selectedIndex].equals(Strings.menuAbout)) {
					// With details on, About also shows the session id and the platform,
					// configuration and profile properties.
					showMessage(Strings.menuAbout, Strings.aboutText + "||" + Strings.aboutVersion + Wattpad.version + "|" + Strings.aboutFooter
						+ (showDetails ? ("||" + Wattpad.sessionId + "|" + System.getProperty("microedition.platform") + "|" + System.getProperty("microedition.configuration") + "|" + System.getProperty("microedition.profiles")) : ""), SCREEN_INFO);
					return;
				}
				break;
		}
	}
	private void drawInfo(Graphics g) {
		drawBackground(g, true, false);
		int startY = drawTitle(g, Strings.menuInfo);
		drawMenuFromTop(g, startY);
		drawFooterLabels(g, Strings.labelBack, Strings.labelSelect);
	}

// ad functions
	private void updateAds() {
		// initialize
		if (stateTicks == 1) {
			// Shows a bundled ad image if present. If not, a text fallback with the ad text is
			// shown and counted as one showing.
			try { adImage = Image.createImage("/ad"); }
				catch (IOException caught) {
				caught.printStackTrace();
				paginateText(Strings.adFallback + "|" + Wattpad.adText);
				Wattpad.adCount++;
			}
			// Yes is first, so select with no movement opens the ad link.
			setMenuItems(new String[] {Strings.labelYes, Strings.labelNo});
			needsRedraw = true;
		}

		// process keypress
		moveMenuSelection();
		switch (keyAction) {
			case KEY_RIGHT:
			case KEY_SELECT:
				// Yes opens the link and exits.
				if (selectedIndex == 0) { openUrl(Wattpad.adLink, true); return; }
			// No falls through from select to exit along with left and back.
			case KEY_LEFT:
			case KEY_CANCEL:
				setScreenState(SCREEN_EXIT); break;
		}
	}
	private void drawAd(Graphics g) {
		drawBackground(g, true, false);
		// Without an image the fallback text and menu are drawn. An image is placed by half the
		// leftover content width and height, with the exit and continue labels.
		if (adImage == null) {
			drawMenuFromTop(g, drawBodyText(g, margin + bodyGap));
			drawFooterLabels(g, "", Strings.labelSelect);
			return;
		} else
			g.drawImage(adImage, (contentWidth - adImage.getWidth()) / 2, (contentHeight - adImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		drawFooterLabels(g, Strings.menuExit, Strings.labelContinue);
	}

// message functions
	private void openUrl(String url, boolean removeAds) {
		launchUrl(url, removeAds);
	}
	/**
	 * platformRequest returns true when the application must exit for the request to be handled,
	 * so the app exits then, and always when removeAds is set.
	 */
	private void launchUrl(String url, boolean removeAds) {
		// Sets the ad counter to 3 whenever a link is opened.
		Wattpad.adCount = 3;
		boolean launched = false;
		try {
			// A failed request shows an error on the current screen, but the finally block still
			// exits if removeAds is true.
			launched = Wattpad.app.platformRequest(url);
		} catch (Exception caught) { showMessage(Strings.errorTitle, caught.getMessage(), screenState);	}
		finally { if (launched || removeAds) setScreenState(SCREEN_EXIT); }
	}
	/**
	 * Shows a message screen that moves on to newNextScreen when dismissed. It shares nextState
	 * with loading, so a message shown during a load takes over that flow.
	 */
	public final void showMessage(String title, String text, int newNextScreen) {
		messageTitle = title;
		messageBody = text;
		// Workers can call this from their own thread; the loop picks up the new screen on its
		// next tick.
		nextState = newNextScreen;
		setScreenState(SCREEN_MESSAGE);
	}
	private void updateMessage() {
		// initialize
		if (stateTicks == 1) {
			// Long messages are paged with up and down.
			paginateText(messageBody);
			needsRedraw = true;
		}

		// process keypress
		scrollBodyText();
		// Any other action dismisses the message.
		switch (keyAction) {
			case KEY_LEFT:
			case KEY_RIGHT:
			case KEY_SELECT:
			case KEY_CANCEL:
				setScreenState(nextState); break;
		}
	}
	private void drawMessage(Graphics g) {
		drawBackground(g, true, false);
		// Without a title the body starts at the top of the panel.
		int startY;
		if ((messageTitle == null || messageTitle.equals("")))
			startY = margin + lineSpacing;
		else
			startY = drawTitle(g, messageTitle);
		drawBodyText(g, startY);
		drawFooterLabels(g, "", Strings.labelContinue);
	}

// constants
	private final static int SCREEN_NONE = -1, SCREEN_HOME = 1, SCREEN_LIBRARY = 2,
	SCREEN_BROWSE = 3, SCREEN_LIST = 6, SCREEN_STORY_IMPORT = 7,
	SCREEN_STORY_SEARCH = 8, SCREEN_READER = 10,
	SCREEN_CHAPTER_OPTIONS = 11, SCREEN_CHAPTER_CONFIRM_DELETE = 14, SCREEN_CONFIRM_DELETE = 15,
	SCREEN_SETTINGS = 16, SCREEN_CHAPTER_SETTINGS = 17, SCREEN_INFO = 19, SCREEN_MESSAGE = 20,
	SCREEN_LOADING = 21, SCREEN_AD = 22, SCREEN_LOGIN = 23, SCREEN_EXIT = 999;

	/**
	 * Pixels per tick for the logo, menu-item and title slide-in animations.
	 */
	private final static int LOGO_ANIMATE_MOVE_SPEED = 3;
	private final static int ITEM_ANIMATE_RISE_SPEED = 48;
	private final static int TITLE_ANIMATE_RISE_SPEED = 8;
	/**
	 * KEY_ values are the actions stored in the single keyAction slot.
	 */
	private final static int KEY_NONE = 0, KEY_SCROLL_UP = 1, KEY_SCROLL_DOWN = 2,
	KEY_LEFT = 3, KEY_RIGHT = 4, KEY_SELECT = 5, KEY_CANCEL = 6, KEY_OPTION = 7;
	/**
	 * The mode number is sent to the server for popular, new and search lists; the featured and
	 * recommended values only pick the title and back target locally.
	 */
	private final static int SEARCH_POPULAR = 1, SEARCH_NEW = 2, SEARCH_RECOMMENDED = 99, SEARCH_FEATURED = 98, SEARCH_SEARCH = 3;

	/**
	 * Order matters: the font-size setting steps through this array and wraps at each end.
	 */
	public static final int[] fontSizes = new int[] {
		Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

	/**
	 * Text colour cycles through the first list and background through the second; the two must
	 * share values for the no-match loop in settings to end.
	 */
	public static final int[] themeColors = new int[] {
		0x000000, 0x666666, 0xc7b299, 0x336699, 0x99ff99, 0xffffff
	}, themeColorsAlt = new int[] {
		0x000000, 0x666666, 0xc7b299, 0x336699, 0x99ff99, 0xffffff
	};

// static class variables
	// display and bitmaps
	public static int screenWidth, screenHeight, centerX, bottomBarHeight;
	/**
	 * The button images are loaded only on touch devices.
	 */
	public static Image logoImage, patternImage, cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight, buttonImage, buttonImageSelected;
	public static long lastFrameTime = 0;

	// menu
	public static String[] menuItems;
	/**
	 * Menu layout values set by setMenuItems and read by the drawing and title code.
	 */
	public static int menuWidth = 0, menuPadding, menuItemHeight;
	public static Font menuFont;
	public static int[] itemWidths;
	/**
	 * Marquee state shared by scrolling titles and the highlighted menu item.
	 */
	public int lastSelectedItem = -1;
	public int scrollOffset = 0;
	public int scrollDirection = 1;
	public int scrollPause = 0;
	/**
	 * The selection as drawn on the previous frame.
	 */
	public static int lastSelectedIndex;

	// text pages
	public static String textLines[];
	/**
	 * linesPerPage is written both by drawBodyText and by openStory, so whichever ran last
	 * applies.
	 */
	public static int textTopLine = 0, linesPerPage = 0, textWrapWidth = 0, lineHeight;
	public Image adImage;
	/**
	 * Offscreen surface for landscape reading, and the real display graphics saved while drawing
	 * into it.
	 */
	public static Image offscreenImage = null;
	public static Graphics mainGraphics = null;
	/**
	 * Pixel offset of the reader page within the current line pitch.
	 */
	public static int scrollY = 0;

	// library
	public static Story[] stories = new Story[1];
	/**
	 * Story from a list or import, shown on the story page before it is added.
	 */
	public static Story currentStory;
	public static Story selectedStory;
	public static int selectedIndex = 0;
	public static Font footerFont, bodyFont;

	// theme
	public static int colorPanel;
	public static int colorFrame;
	public static int margin;
	public static int colorFooter;
	public static int footerGap;
	public static int colorBody;
	public static int lineSpacing;
	public static int colorDim;
	public static int colorItem;
	public static int colorItemSelected;
	public static int colorAccent;
	public static int colorHighlight;
	public static int bodyGap;
	public static int footerHeight, contentWidth, contentHeight;
	public static int scrollbarWidth;
	/**
	 * One slot: input arriving before the loop consumes it overwrites the earlier action.
	 */
	public static int keyAction = KEY_NONE;
	public static boolean running = true;
	/**
	 * Current screen; written both by the loop and by worker threads through startLoading and
	 * showMessage.
	 */
	public static int screenState = SCREEN_NONE;
	/**
	 * Ticks since the last screen change; 1 means the screen's first update.
	 */
	public static int stateTicks = 0;
	/**
	 * Set by each screen's setup and cleared by setScreenState; paint skips menu screens while it
	 * is false.
	 */
	public static boolean needsRedraw = false;
	public static int languageIndex = 1;
	public static boolean showDetails = false;
	/**
	 * Turns on the slide-in and marquee animations used throughout the drawing code.
	 */
	public static boolean animateText = true;

	// story lists
	public static int languageCode = 1;
	/**
	 * Parallel arrays, one entry per list row, filled by the list fetches.
	 */
	public static String[] listIds, listTitles, listAuthors;
	public static String listSearch = "";
	/**
	 * Touch menu scroll offset, never above 0 or below -maxDragOffset.
	 */
	private int dragOffset = 0;
	/**
	 * Touch hit rectangles (left, top, right, bottom) per menu item, rebuilt by each
	 * drawMenuItems.
	 */
	private int[][] itemBounds;
	/**
	 * How far a touch menu can scroll; zero or less when every item fits.
	 */
	private int maxDragOffset;
	public static int[] listCounts;
	public static int listMode, listPage = 0;
	public static String listTitle;
	/**
	 * Category names fetched once and reused.
	 */
	public String[] categories = null;
	public String authorTag = "";
	/**
	 * Count of fixed rows (browse and ad) before the story rows in the library menu.
	 */
	public static int extraItemCount = 1;
	public static String searchText = "";

	// reader
	public static int[] pageOffsets;
	/**
	 * Line text and line start offsets for the reader page; pageOffsets has one more entry than
	 * pageTexts.
	 */
	public static String[] pageTexts;
	public static boolean autoScroll = false;
	public static boolean landscape = false;
	/**
	 * -1 marks unset: pageStart forces a reload and pageSavedStart means no exact back position.
	 */
	public static int pageStart = -1, pageSavedStart = -1, pageEnd = -1, pageNext = -1;
	/**
	 * Auto-scroll speed in pixels per tick, from 0 up to one line pitch.
	 */
	public static int scrollSpeed = 1;
	public static boolean hasPrevPage = false, hasNextPage = false;

	// loading and messages
	public static boolean loading = false;
	/**
	 * Login and SMS entries kept between prompts so they are prefilled.
	 */
	public static String username = "", password = "", phoneNumber = "";
	public static String messageTitle, messageBody;
	/**
	 * Screens to return to on cancel and to move to when loading ends or a message is dismissed.
	 */
	public static int previousState, nextState;
}
