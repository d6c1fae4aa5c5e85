/*
 * Runs the reader on MicroEmulator's touch-screen default device and drives it only through
 * touch(). It checks page turns, auto-scroll, orientation and the story menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The reader on MicroEmulator's default phone, which has touch. */
public class TouchTest extends Phone {

	@Test
	public void swipesTurnPagesATapScrollsAHoldKeepsPortraitAndTheButtonOpensTheStoryMenu() throws Exception {
		start("wattpad.jad", "device.xml");
		message();
		touch(88, 100, 88, 100, 0);
		waitFor(HOME);
		Story story = open("The Long Road North");
		assertEquals(ReaderCanvas.bodyFont.getHeight(), ReaderCanvas.lineHeight);
		// A 70-pixel upward drag turns forward, and the matching downward drag turns back to
		// position 0.
		touch(88, 150, 88, 80, 0);
		reader();
		assertTrue(story.currentPos > 0);
		touch(88, 80, 88, 150, 0);
		reader();
		assertEquals(0, story.currentPos);
		touch(88, 100, 88, 100, 0);
		assertTrue(ReaderCanvas.autoScroll);
		touch(88, 100, 88, 100, 0);
		assertFalse(ReaderCanvas.autoScroll);
		// The same tap, held 700 ms before release, must leave portrait on.
		touch(88, 100, 88, 100, 700);
		assertFalse(ReaderCanvas.landscape);
		touch(10, 210, 10, 210, 0);
		waitFor(STORY_MENU);
	}

	/** Touches the screen, drags in two steps to the end point, holds and lets go. */
	static void touch(int x, int y, int toX, int toY, long hold) {
		Wattpad.canvas.pointerPressed(x, y);
		// The drag goes through the midpoint first; for example, 88,115 comes between 88,150 and
		// 88,80.
		Wattpad.canvas.pointerDragged((x + toX) / 2, (y + toY) / 2);
		Wattpad.canvas.pointerDragged(toX, toY);
		pause(hold);
		Wattpad.canvas.pointerReleased(toX, toY);
		taken();
	}
}
