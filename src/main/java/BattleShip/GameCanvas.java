package BattleShip;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The screen of the game: an off-screen buffer of the logical screen size that MainPRG draws into
 * through graphics, the keys, the texts, pictures, settings store and music.
 */
public class GameCanvas extends Canvas {

	/**
	 * Logical screen size; paint centres the buffer on the real screen, so getWidth() may differ
	 * from width.
	 */
	public int width, height, centerX, centerY;
	public Graphics graphics;
	Image buffer;

	/* Bar transition: state 0 idle, 1 close, 2 open; MainPRG's updateTransition moves the bars */
	public int transitionState, topBarY, bottomBarY;
	public boolean transitioning, boardVisible = true, overlayMode, shown = true, pauseRequested;

	/* Load progress: number of steps and steps done */
	public int loadSteps, stepsDone;

	/**
	 * Captions, at most 50; loadCaption stops reading captions at that count.
	 */
	public String[] texts = new String[50];
	public String messageData;
	public int language, captionCount;
	public boolean plainText, endOfText;

	public Image[] images = new Image[128];
	public int[] imageHeights = new int[128];
	public int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
	public int anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
	public int anchorTopCenter = Graphics.HCENTER | Graphics.TOP;

	public int recordId, soundVolume;

	Font font = Font.getDefaultFont();
	Random random = new Random();

	/* Key state by raw key code: held down, pressed since the last frame, seen by the game */
	boolean[] held = new boolean[256], latched = new boolean[256], polled = new boolean[256];

	Reader reader;
	int nextChar;
	String storeName;
	RecordStore store;
	/**
	 * Slot 1 holds the music that beginPause and endPause stop and restart.
	 */
	Player[] players = new Player[2];
	boolean musicOn = true, musicPaused;
	String[] pages = new String[0];

	/**
	 * Call before any drawing: it makes a new buffer, and graphics from an older buffer no longer
	 * reaches the screen.
	 */
	public void setScreenSize(int w, int h) {
		width = w;
		height = h;
		centerX = w / 2;
		centerY = h / 2;
		// The bars start fully open: the top bar at 0 and the bottom bar at the full height.
		topBarY = 0;
		bottomBarY = h;
		buffer = Image.createImage(w, h);
		graphics = buffer.getGraphics();
		graphics.setFont(font);
	}

	public void startDisplay() {
		clearBuffer();
		flushScreen();
	}

	/** The soft keys are read as raw key codes, so nothing held while starting may act on the menu. */
	public void setupCommands() {
		clearKeys();
	}

	public void configure(int sounds, boolean music, boolean vibration) {
		// Slots 0 to sounds; this drops every loaded player, so call it before loadSound.
		players = new Player[sounds + 1];
		musicOn = music;
	}

	protected void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The buffer is centred and the rest is black, e.g. a 176x208 buffer on a 240x320 screen
		// is drawn at 32, 56.
		g.drawImage(buffer, (getWidth() - width) / 2, (getHeight() - height) / 2, Graphics.TOP | Graphics.LEFT);
	}

	public void flushScreen() {
		// A tap is cleared only once the game has polled it, so a tap not yet read lives on to the
		// next frame.
		for (int i = 0; i < 256; i++) {
			if (polled[i]) {
				latched[i] = polled[i] = false;
			}
		}
		repaint();
		// Waits until the frame is painted, so the next frame is not drawn into the buffer while
		// it is shown.
		serviceRepaints();
	}

	int savedColor, savedX, savedY, savedW, savedH;
	Font savedFont;

	/**
	 * Saves colour, clip and font for endPause; calls do not nest, since a second beginPaint
	 * overwrites the saved values.
	 */
	public void beginPaint() {
		savedColor = graphics.getColor();
		savedX = graphics.getClipX();
		savedY = graphics.getClipY();
		savedW = graphics.getClipWidth();
		savedH = graphics.getClipHeight();
		savedFont = font;
	}

	public void endPaint() {
		graphics.setColor(savedColor);
		graphics.setClip(savedX, savedY, savedW, savedH);
		font = savedFont;
		graphics.setFont(font);
	}

	public void clearBuffer() {
		beginPaint();
		// Resets the clip so a clip narrowed by the caller cannot leave part of the screen
		// uncleared.
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, width, height);
		endPaint();
	}

	/** Dims the picture with black lines on every other row, under the hint boxes. */
	public void drawOverlay() {
		int color = graphics.getColor();
		graphics.setColor(0, 0, 0);
		for (int y = 0; y < height; y += 2) {
			graphics.drawLine(0, y, width, y);
		}
		graphics.setColor(color);
	}

	/** Fades the whole screen to the colour r, g, b in steps of the given size, then fills it. */
	public void fadeTo(int step, int r, int g, int b) {
		graphics.setClip(0, 0, width, height);
		int[] shade = new int[width * height];
		// Each layer blends over the last, so the screen darkens step by step: step 1 gives layers
		// at alpha 0x40, 0x80 and 0xC0, then the fill; step 4 or more fills at once.
		for (int alpha = 0x40 * step; alpha < 0x100; alpha += 0x40 * step) {
			for (int i = 0; i < shade.length; i++) {
				shade[i] = (alpha << 24) | (r << 16) | (g << 8) | b;
			}
			graphics.drawRGB(shade, 0, width, 0, 0, width, height, true);
			flushScreen();
			delay(60);
		}
		graphics.setColor(r, g, b);
		graphics.fillRect(0, 0, width, height);
		flushScreen();
	}

	/** Keeps the music of the slot playing at soundVolume, or stops it. */
	public void playMusic(int slot, boolean on) {
		Player player = players[slot];
		if (player == null) {
			return;
		}
		try {
			// Music plays only when asked for, enabled and at a volume above 0.
			if (on & musicOn & soundVolume > 0) {
				if (player.getState() != Player.STARTED) {
					player.start();
				}
				VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
				// The level is set only when it differs from soundVolume.
				if (volume != null && volume.getLevel() != soundVolume) {
					volume.setLevel(soundVolume);
				}
			} else if (player.getState() == Player.STARTED) {
				player.stop();
			}
		} catch (Exception e) {
			// A player that fails is dropped, and later calls for the slot return at once.
			players[slot] = null;
		}
	}

	public void loadSound(int slot, String name, String type) {
		try {
			// A missing resource or unsupported type fails here; the slot is left empty, and
			// playMusic then skips it.
			Player player = Manager.createPlayer(getClass().getResourceAsStream(name), type);
			player.realize();
			player.prefetch();
			// -1 loops the sound indefinitely.
			player.setLoopCount(-1);
			players[slot] = player;
		} catch (Throwable e) {
			players[slot] = null;
		}
	}

	protected void keyPressed(int code) {
		// Codes are folded to 0..255, so soft keys fit: -1 becomes 255 and -5 becomes 251.
		held[code & 255] = true;
		latched[code & 255] = true;
	}

	protected void keyReleased(int code) {
		held[code & 255] = false;
	}

	/** True while the key is held, and for a tap until the frame that saw it has been shown. */
	public boolean isKeyPressed(int code) {
		// Marks a tap as seen, so flushScreen clears it after this frame is shown.
		polled[code & 255] |= latched[code & 255];
		return held[code & 255] | latched[code & 255];
	}

	public void releaseKey(int code) {
		// Clears a key still physically held, so one press counts for only one action.
		held[code & 255] = false;
		latched[code & 255] = false;
	}

	public void clearKeys() {
		for (int i = 0; i < 256; i++) {
			held[i] = latched[i] = polled[i] = false;
		}
	}

	public void beginPause() {
		// Remembers whether the music was playing, so endPause restarts it only in that case.
		musicPaused = players[1] != null && players[1].getState() == Player.STARTED;
		playMusic(1, false);
		clearKeys();
	}

	public void endPause() {
		playMusic(1, musicPaused);
	}

	/** Counts one loading step and shows the progress as a bar, dy pixels off the middle. */
	public void loadStep(int dy) {
		// Capped so the bar never grows past its full width.
		if (stepsDone < loadSteps) {
			stepsDone++;
		}
		beginPaint();
		graphics.setClip(0, 0, width, height);
		graphics.setColor(80, 80, 80);
		graphics.fillRect(10, centerY + dy, width - 20, 4);
		graphics.setColor(255, 174, 0);
		// Math.max prevents a division by zero when no steps were set. With width 176 and 3 of 12
		// steps done, the bar is 156 * 3 / 12 = 39 pixels.
		graphics.fillRect(10, centerY + dy, (width - 20) * stepsDone / Math.max(loadSteps, 1), 4);
		endPaint();
		flushScreen();
	}

	public void setFont(int face, int style, int size) {
		font = Font.getFont(face, style, size);
		graphics.setFont(font);
	}

	public int fontHeight() {
		return font.getHeight();
	}

	public int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/**
	 * align: 0 top centre, 1 top left, -1 top right, 2 bottom left, -2 bottom right, 3 bottom
	 * centre; any other value is a Graphics anchor.
	 */
	public void drawText(int mode, int x, int y, String s, int align) {
		if (s == null) {
			return;
		}
		int anchor;
		switch (align) {
			case 0: anchor = Graphics.TOP | Graphics.HCENTER; break;
			case 1: anchor = Graphics.TOP | Graphics.LEFT; break;
			case -1: anchor = Graphics.TOP | Graphics.RIGHT; break;
			case 2: anchor = Graphics.BOTTOM | Graphics.LEFT; break;
			case -2: anchor = Graphics.BOTTOM | Graphics.RIGHT; break;
			case 3: anchor = Graphics.BOTTOM | Graphics.HCENTER; break;
			default: anchor = align; break;
		}
		graphics.drawString(s, x, y, anchor);
	}

	/** The longest start of s that fits w pixels, cut after a space where there is one. */
	public String fitLine(String s, int w) {
		// Always keeps at least one character, even one wider than w, so wrapping always moves on.
		int end = 1;
		while (end < s.length() && font.stringWidth(s.substring(0, end + 1)) <= w) {
			end++;
		}
		// A space at index 0 is not used as a cut. For "ab cd" where "ab c" fits, end is 4 and the
		// result is "ab ", space included.
		int space = s.lastIndexOf(' ', end - 1);
		return space > 0 ? s.substring(0, space + 1) : s.substring(0, end);
	}

	public void openText(String name) {
		closeText();
		try {
			// A missing resource throws here and is caught, so the text counts as empty.
			reader = new InputStreamReader(getClass().getResourceAsStream(name), "UTF-8");
			// One character is read ahead, so endOfText is known before the next readLine.
			nextChar = reader.read();
		} catch (Exception e) {
			nextChar = -1;
		}
		endOfText = nextChar == -1;
	}

	/** The next line without its line end; "" once the text is over. */
	public String readLine() {
		StringBuffer line = new StringBuffer();
		try {
			while (nextChar != -1 && nextChar != '\n') {
				// CR is dropped, so CRLF and LF files read the same.
				if (nextChar != '\r') {
					line.append((char) nextChar);
				}
				nextChar = reader.read();
			}
			// Consumes the line end, so the next line starts after it.
			if (nextChar == '\n') {
				nextChar = reader.read();
			}
		} catch (Exception e) {
			nextChar = -1;
		}
		// A last line with no line end is still returned, with endOfText already set.
		endOfText = nextChar == -1;
		return line.toString();
	}

	public void closeText() {
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (Exception e) {
		}
		reader = null;
	}

	/** Reads a text from line first on, wrapped to the screen if wrap is set, for showText. */
	public void loadText(String name, int first, boolean wrap, boolean append) {
		Vector lines = new Vector();
		// The same font as showText, so wrapped widths match what is drawn.
		setFont(0, 0, 8);
		// With append, the earlier pages stay in front of the new lines.
		for (int i = 0; append && i < pages.length; i++) {
			lines.addElement(pages[i]);
		}
		openText(name);
		for (int n = 0; !endOfText; n++) {
			String line = readLine();
			while (n >= first) {
				// width - 4 leaves the 2-pixel margin on each side that showText draws with.
				String part = wrap && stringWidth(line) > width - 4 ? fitLine(line, width - 4) : line;
				lines.addElement(part);
				// The whole rest fitted, so the line is done.
				if (part.length() == line.length()) {
					break;
				}
				line = line.substring(part.length());
			}
		}
		closeText();
		pages = new String[lines.size()];
		lines.copyInto(pages);
	}

	/**
	 * Shows the loaded text a page at a time from page first; up and down turn the pages, fire,
	 * 5, 0 or a soft key close it. With keepScreen the text is drawn over the screen as it is.
	 */
	public void showText(int first, boolean keepScreen) {
		clearKeys();
		setFont(0, 0, 8);
		// One line is kept for the page counter. With height 208 and 13-pixel lines: 204 / 13 - 1
		// = 14 lines.
		int perPage = (height - 4) / fontHeight() - 1;
		// Page numbers count from 1 for the caller, from 0 here.
		int page = first - 1;
		boolean open = true;
		while (open) {
			beginPaint();
			graphics.setClip(0, 0, width, height);
			if (!keepScreen) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, width, height);
			}
			graphics.setColor(255, 255, 255);
			for (int i = 0; i < perPage && page * perPage + i < pages.length; i++) {
				drawText(0, 2, 2 + i * fontHeight(), pages[page * perPage + i], 1);
			}
			graphics.setColor(255, 174, 0);
			// The page count rounds up: 30 lines at 14 a page make 3 pages.
			drawText(0, centerX, height - 1, (page + 1) + "/" + ((pages.length + perPage - 1) / perPage), 3);
			endPaint();
			// Non-short-circuit &, so isKeyPressed always runs and marks the tap as seen.
			if (isKeyPressed(-1) & page > 0) {
				page--;
			}
			if (isKeyPressed(-2) & (page + 1) * perPage < pages.length) {
				page++;
			}
			// | evaluates every key, so each tap is marked as seen in the same frame.
			open = !(isKeyPressed(-5) | isKeyPressed(53) | isKeyPressed(48) | isKeyPressed(-6) | isKeyPressed(-7));
			// Clears the arrows so one press turns one page.
			releaseKey(-1);
			releaseKey(-2);
			flushScreen();
			delay(130);
		}
		// The closing key must not act on the screen shown next.
		clearKeys();
	}

	/** Reads the captions, one a line, and after them the line of messages. */
	public void loadCaption(String name) {
		openText(name);
		captionCount = 0;
		// The line after the last caption is the message line, or "" if the text has ended.
		while (!endOfText & captionCount < texts.length) {
			texts[captionCount++] = readLine();
		}
		// The text stays open; closeCaption closes it.
		messageData = readLine();
	}

	public int readCount() {
		return captionCount;
	}

	public void closeCaption() {
		closeText();
	}

	/** Entry n of data: from the n-th sep, which it keeps, to the next one or the end. */
	public String getEntry(String data, int n, char sep) {
		// n counts from 1, and the n-th sep must be there. For "|a|b" and n 2, the result is "|b".
		int start = -1;
		for (int i = 0; i < n; i++) {
			start = data.indexOf(sep, start + 1);
		}
		int end = data.indexOf(sep, start + 1);
		return end < 0 ? data.substring(start) : data.substring(start, end);
	}

	public void loadImage(int id, String name) {
		try {
			// ".png" is added here. On failure the slot is null, which drawImage and the size
			// getters treat as no picture.
			images[id] = Image.createImage(name + ".png");
			imageHeights[id] = images[id].getHeight();
		} catch (Exception e) {
			images[id] = null;
		}
	}

	public void drawImage(int id, int x, int y, int anchor) {
		if (images[id] != null) {
			graphics.drawImage(images[id], x, y, anchor);
		}
	}

	public int imageWidth(int id) {
		return images[id] == null ? 0 : images[id].getWidth();
	}

	public int imageHeight(int id) {
		return images[id] == null ? 0 : images[id].getHeight();
	}

	/** The resource pack holds nothing the pictures need: only check that it is there. */
	public void loadResource(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
		}
	}

	/** 255 * sine of the angle in degrees. */
	public int sin(int degrees) {
		// Rounds half up: 45 degrees gives 180 and -90 gives -255.
		return (int) Math.floor(255 * Math.sin(Math.toRadians(degrees)) + 0.5);
	}

	public int abs(int v) {
		return Math.abs(v);
	}

	public int randomInt(int n) {
		// n must be positive.
		return random.nextInt(n);
	}

	public void delay(int ms) {
		try {
			// An interrupt ends the wait early.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/* The record store "TBSett": records 1..14 hold the settings and the saved campaign */

	public void openStore(String name) {
		storeName = name;
		try {
			// Creates the store if it is not there. On failure store stays as it was, and later
			// calls catch the error.
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
		}
	}

	/** Records in the open store; only one store is open at a time, so the id is always 0. */
	public int recordCount(int id) {
		try {
			return store.getNumRecords();
		} catch (Exception e) {
			return 0;
		}
	}

	/** Record n as text; "-1" for a record that is not there. */
	public String readField(int n) {
		try {
			byte[] data = store.getRecord(n);
			// Record ids start at 1. An empty record reads as "".
			return data == null ? "" : new String(data);
		} catch (Exception e) {
			return "-1";
		}
	}

	/** Sets record n, opening the last store again for the call if it was closed. */
	public void writeField(String v, int n) {
		// Only writeField reopens a closed store; writeEntry does not.
		boolean closed = store == null;
		if (closed) {
			openStore(storeName);
		}
		try {
			// setRecord fails for a record not yet added, and that failure is ignored, so records
			// must first be created in order with writeEntry.
			store.setRecord(n, v.getBytes(), 0, v.getBytes().length);
		} catch (Exception e) {
		}
		if (closed) {
			closeStore();
		}
	}

	public void writeEntry(String v) {
		try {
			store.addRecord(v.getBytes(), 0, v.getBytes().length);
		} catch (Exception e) {
		}
	}

	public void closeStore() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
		// Always null after closing, so writeField can tell the store is closed.
		store = null;
	}
}
