/*
 * Keeps the reader's settings, story list, cached story text and ad settings in three record
 * stores and starts the reading canvas and its thread on first launch. pauseApp writes the main
 * store and saveState reuses it, so every save also stops auto-scroll and clears key input.
 * loadState must read fields in exactly the order pauseApp writes them. When no saved state can be
 * read, it builds the list from the Codes property or a fetched sample and saves it at once.
 * loadEntries needs the story list in place, because it attaches cached text blocks to stories by
 * id.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Wattpad extends MIDlet {

	public static Wattpad app;
	public static ReaderCanvas canvas;

	public static String mainStoreName = "mtb";
	public static String entryStoreName = "mtb2";
	public static String settingsStoreName = "mtb3";
	public static String adUrl = "http://www.storyreader.example/api/sa";
	public static String verUrl = "http://www.storyreader.example/api/ver";

	public static String version;
	public static String codes = "0";
	public static int sessionId;

	public static boolean checkForUpdate = true;
	public static boolean updateAvailable = false;
	public static boolean singleStory = false;

	public static int adCount = 3;
	public static String adText = "";
	public static String adLink = "";

	public Wattpad() {
		app = this;
	}

	/**
	 * Runs on every start and resume, so the lights are flashed each time, while setup runs only
	 * once because canvas stays set afterwards.
	 */
	public void startApp() throws MIDletStateChangeException {

		flashLights();

		// First start: set up the canvas and its thread
		if (canvas == null) {
			// version must be read before buildUrls, which appends it to verUrl.
			version = getAppProperty("MIDlet-Version");

			codes = getAppProperty("Codes");
			if (codes != null) {
				codes = codes.trim();
			}

			String text = getAppProperty("AdText");
			String link = getAppProperty("AdLink");
			// Ad values from the properties replace the defaults only when both are present and
			// non-empty.
			if ((text != null) && (link != null) && (!text.equals("")) && (!link.equals(""))) {
				adText = text;
				adLink = link;
			}

			buildUrls();

			canvas = new ReaderCanvas();
			enterFullScreen();
			Display display = Display.getDisplay(this);
			display.setCurrent(canvas);

			// The canvas is made current before its thread starts, so the thread runs against a
			// displayed canvas.
			Thread canvasThread = new Thread(canvas);
			canvasThread.start();

		}

	}

	/**
	 * Deletes and recreates the main store so it holds one record, which loadState then reads as
	 * record 1. On the first save the delete throws because no store exists, and the exception is
	 * only printed.
	 */
	public void pauseApp() {
		// Saves the settings and the story list
		try {
			RecordStore.deleteRecordStore(mainStoreName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(mainStoreName, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream das = new DataOutputStream(bas);

			// The write order here is the record layout, and loadState reads it back in the same
			// order.
			das.writeUTF(version);

			das.writeInt(ReaderCanvas.bodyFont.getSize());
			das.writeInt(ReaderCanvas.colorBody);
			das.writeInt(ReaderCanvas.colorPanel);
			das.writeInt(ReaderCanvas.scrollSpeed);
			das.writeInt(ReaderCanvas.languageCode);
			das.writeInt(ReaderCanvas.languageIndex);
			das.writeInt(sessionId);

			das.writeBoolean(ReaderCanvas.landscape);
			das.writeBoolean(ReaderCanvas.showDetails);
			// unused values kept for the record format
			das.writeBoolean(false);
			das.writeInt(0);
			das.writeInt(0);
			das.writeInt(0);

			das.writeInt(ReaderCanvas.stories.length);
			for (int i = 0; i < ReaderCanvas.stories.length; i++) {
				das.writeUTF(ReaderCanvas.stories[i].storyId);
				das.writeUTF(ReaderCanvas.stories[i].title);
				das.writeInt(ReaderCanvas.stories[i].totalLength);
				das.writeInt(ReaderCanvas.stories[i].currentPos);
				das.writeBoolean(ReaderCanvas.stories[i].deletable);

				das.writeUTF(ReaderCanvas.stories[i].partName);
				das.writeInt(ReaderCanvas.stories[i].partIndex);
				das.writeInt(ReaderCanvas.stories[i].partOffset);
				das.writeInt(ReaderCanvas.stories[i].parts);
				int[] pIds = ReaderCanvas.stories[i].partIds;
				das.writeInt(pIds.length);
				for (int j = 0; j < pIds.length; j++) {
					das.writeInt(pIds[j]);
				}
			}

			byte[] data = bas.toByteArray();
			recordStore.addRecord(data, 0, data.length);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Also runs on saveState calls, so any save stops auto-scroll and drops pending key input.
		if (canvas != null) {
			ReaderCanvas.autoScroll = false;
			ReaderCanvas.clearKeyInput();
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public final void exit() {
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Any exception, including a missing store or a short record, sends control to the fallback in
	 * the catch block.
	 */
	public static void loadState() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(mainStoreName, false);
			byte[] data = rs.getRecord(1);
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(data));

			String savedVersion = dis.readUTF();

			// Keeps the current face and style and applies only the saved size, then line height
			// is taken from the rebuilt font.
			ReaderCanvas.bodyFont = Font.getFont(
					ReaderCanvas.bodyFont.getFace(),
					ReaderCanvas.bodyFont.getStyle(), dis.readInt());
			ReaderCanvas.lineHeight = ReaderCanvas.bodyFont.getHeight();
			ReaderCanvas.colorBody = dis.readInt();
			ReaderCanvas.colorPanel = dis.readInt();
			ReaderCanvas.scrollSpeed = dis.readInt();
			ReaderCanvas.languageCode = dis.readInt();
			ReaderCanvas.languageIndex = dis.readInt();
			// Replaces the random session id made in buildUrls with the saved one.
			sessionId = dis.readInt();

			// Records whose version starts with "1.0" hold no landscape, details or padding
			// fields, so these reads are skipped for them.
			if (!savedVersion.substring(0, 3).equals("1.0")) {
				ReaderCanvas.landscape = dis.readBoolean();
				ReaderCanvas.showDetails = dis.readBoolean();
				// unused values kept for the record format
				dis.readBoolean();
				dis.readInt();
				dis.readInt();
				dis.readInt();
			}

			ReaderCanvas.stories = new Story[dis.readInt()];
			for (int i = 0; i < ReaderCanvas.stories.length; i++) {

				String storyId = dis.readUTF();
				String title = dis.readUTF();
				int length = dis.readInt();
				int position = dis.readInt();
				boolean deletable = dis.readBoolean();
				ReaderCanvas.stories[i] = new Story(storyId);
				ReaderCanvas.stories[i].title = title;
				ReaderCanvas.stories[i].totalLength = length;
				ReaderCanvas.stories[i].currentPos = position;
				ReaderCanvas.stories[i].deletable = deletable;

				ReaderCanvas.stories[i].partName = dis.readUTF();
				ReaderCanvas.stories[i].partIndex = dis.readInt();
				ReaderCanvas.stories[i].partOffset = dis.readInt();
				ReaderCanvas.stories[i].parts = dis.readInt();
				int[] pIds = new int[0];
				int count = dis.readInt();
				for (int j = 0; j < count; j++) {
					// Builds the part id array one value at a time, so a count of 0 leaves it
					// empty.
					pIds = StoryUtils.appendInt(pIds, dis.readInt());
				}
				ReaderCanvas.stories[i].setPartIds(pIds);

				// A bundled resource named after the story id means the text ships with the app
				// and needs no download.
				if (StoryUtils.resourceExists("/" + storyId)) {
					ReaderCanvas.stories[i].needsDownload = false;
				}
				// The intro story's text is not in the record, so it is put back as block 0 on
				// each load.
				if (storyId.equals("0")) {
					ReaderCanvas.stories[i].putBlock(0,Strings.introTitle+ Strings.introText+Strings.introFooter);
				}

				if (ReaderCanvas.showDetails) {
					System.out.println(storyId + "," + title + "," + length + "," + position);
				}
			}
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// No saved state: build the list from the bundled codes or the sample feed
			if ((codes != null) && (!codes.equals("")) && (!codes.equals("0"))) {
				String[] ids = StoryUtils.split(codes, ",");
				ReaderCanvas.stories = new Story[ids.length];
				for (int i = 0; i < ids.length; i++) {
					if (ids[i].equals("0")) {
						ReaderCanvas.stories[i] = defaultEntry();
						canvas.showMessage("", Strings.introTitle+Strings.introText, 1);
					} else {
						ReaderCanvas.stories[i] = new Story(ids[i]);
						if (StoryUtils.resourceExists("/" + ids[i] + ".t")) {
							// The title comes from the ".t" resource, and the length is only
							// looked for when that title resource exists.
							ReaderCanvas.stories[i].title = StoryUtils.readChunk("/" + ids[i] + ".t", 0, 100);
							if (StoryUtils.resourceExists("/" + ids[i] + ".l")) {
								ReaderCanvas.stories[i].totalLength = Integer.parseInt(StoryUtils.readChunk(
										"/" + ids[i] + ".l", 0, 100));
							}
							if (StoryUtils.resourceExists("/" + ids[i])) {
								ReaderCanvas.stories[i].needsDownload = false;
							}
						}
					}
				}
			} else {
				try {
					Story[] sStories = fetchSample();
					if (sStories != null) {
						ReaderCanvas.stories = sStories;
					}
				} catch (Exception ex) {
					ReaderCanvas.stories = new Story[1];
					ReaderCanvas.stories[0] = defaultEntry();
					canvas.showMessage("", Strings.introTitle+Strings.introText, 1);
				}
			}
			// Writes the new list so the next start finds saved state.
			saveState();
		}
	}

	public static void saveState() {
		if (app != null) {
			app.pauseApp();
		}
	}

	/**
	 * Returns null when no data comes back, and parse errors are thrown to the caller.
	 */
	private static Story[] fetchSample() throws Exception {
		byte[] data = StoryUtils.fetch("http://www.storyreader.example/api/sample?language="+ ReaderCanvas.languageCode);
		if (data == null) {
			return null;
		}
		String raw;
		try {
			raw = new String(data, "UTF-8");
		} catch (Exception e) {
			raw = new String(data);
		}
		// Four lines per story: id, title, description, length
		String[] lines = StoryUtils.split(raw, "\n");
		Story[] foundStories = new Story[(lines.length / 4) + 1];
		foundStories[0] = defaultEntry();
		canvas.showMessage("", Strings.introTitle+Strings.introText, 1);
		for (int i = 1; i < foundStories.length; i++) {
			foundStories[i] = new Story(lines[(i - 1) * 4]);
			foundStories[i].title = lines[((i - 1) * 4) + 1];
			foundStories[i].description = lines[((i - 1) * 4) + 2];
			foundStories[i].totalLength = Integer.parseInt(lines[((i - 1) * 4) + 3]);
		}
		return foundStories;
	}

	/**
	 * Gives the intro story id "0" and holds its whole text as block 0, with totalLength equal to
	 * that text's length. It is not deletable.
	 */
	private static Story defaultEntry() {
		Story s = new Story("0");
		s.title = Strings.introTitle;
		s.totalLength = (Strings.introTitle+Strings.introText+Strings.introFooter).length();

		s.putBlock(0, Strings.introTitle+Strings.introText+Strings.introFooter);
		s.deletable = false;
		return s;
	}

	/**
	 * The single record holds id, start offset and text triples back to back. The loop stops when
	 * reading past the end throws, and that exception is printed. Blocks whose id matches no story
	 * are dropped.
	 */
	public static void loadEntries() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(entryStoreName, false);
			byte[] data = rs.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					data));

			// Reads blocks until the end of the record throws
			while (true) {
				String storyId = dis.readUTF();
				int startPos = dis.readInt();
				String text = dis.readUTF();

				for (int i = 0; i < ReaderCanvas.stories.length; i++) {
					if (storyId.equals(ReaderCanvas.stories[i].storyId)) {
						ReaderCanvas.stories[i].putBlock(startPos, text);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Whatever Story.save writes must follow the id, offset and text layout that loadEntries reads
	 * back.
	 */
	public static void saveEntries() {
		try {
			RecordStore.deleteRecordStore(entryStoreName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(entryStoreName, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream das = new DataOutputStream(bas);


			// The selected story is written first.
			if (ReaderCanvas.selectedStory!= null) {
				ReaderCanvas.selectedStory.save(das);
			}

			for (int i = 0; i < ReaderCanvas.stories.length; i++) {
				// Compares by reference so the selected story is not written a second time.
				if (ReaderCanvas.stories[i]!= ReaderCanvas.selectedStory) {
					ReaderCanvas.stories[i].save(das);
				}
			}

			byte[] data = bas.toByteArray();
			rs.addRecord(data, 0, data.length);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * On failure the fields keep their values, and a partial read can update adCount without the
	 * two strings.
	 */
	public static void loadSettings() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(settingsStoreName, false);
			byte[] data = rs.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					data));

			adCount = dis.readInt();
			adText = dis.readUTF();
			adLink = dis.readUTF();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void saveSettings() {
		try {
			RecordStore.deleteRecordStore(settingsStoreName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(settingsStoreName, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream das = new DataOutputStream(bas);

			das.writeInt(adCount);
			das.writeUTF(adText);
			das.writeUTF(adLink);

			byte[] data = bas.toByteArray();
			rs.addRecord(data, 0, data.length);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends "?M2" and then the version with dots turned to 'x', so version 1.2.3 adds "v1x2x3s".
	 * Each call appends again. It also draws a non-negative session id from a time-seeded Random.
	 */
	public static void buildUrls() {
		verUrl += "?M2";

		verUrl += "v" + version.replace('.', 'x') + "s";

		Random r = new Random(System.currentTimeMillis());
		sessionId = r.nextInt();
		sessionId = Math.abs(sessionId);

	}

	public static void enterFullScreen() {

		canvas.setFullScreenMode(true);
	}

	/**
	 * The branch is picked by languageIndex. Values other than 0 and 1 do nothing.
	 */
	public static void flashLights() {
		if (ReaderCanvas.languageIndex == 0) {
			// Flash the backlight only when the Motorola light API is missing
			try {
				// Class.forName throws when the class is absent, and the empty catch then lets the
				// backlight flash below run.
				if (Class.forName("com.motorola.funlight.FunLight") != null) {
					return;
				}
			} catch (Exception e) {
			}
			Display.getDisplay(app).flashBacklight(256);
		} else if (ReaderCanvas.languageIndex == 1) {
			try {
				// When the class is missing the call throws, the empty catch swallows it, and the
				// lights are left alone.
				if (Class.forName("com.nokia.mid.ui.DeviceControl") != null) {
					DeviceControl.setLights(0, 100);
				}
			} catch (Exception e) {
			}
		}
	}
	
	
}
