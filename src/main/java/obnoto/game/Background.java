/*
 * Loads and paints a background image chosen by a type byte, either on the calling thread through
 * setType and selectType or on a new thread through startLoad, which calls run. Type 17 is drawn
 * shifted left by scroll, and scroll moves it within 0..60 and then sets GameScreen2.state.
 * Separately, a static tiled buffer is redrawn only when its colour changes and painted with a
 * drift driven by the shared frameCounter.
 */
package obnoto.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Background implements Runnable {

	/**
	 * 258x338 is the 240x320 screen plus 18 on each axis, so any drawn offset from -18 to -2 still
	 * covers the whole screen.
	 */
	static Image bufferImage = Image.createImage(258, 338);
	GameState state;
	byte type;
	Image image;
	byte stateAfterScroll;
	int scroll;
	boolean loading;
	static int frameCounter;
	/**
	 * -1 matches none of the indices 0..3, so the first buildBuffer call with any of them always
	 * draws.
	 */
	static byte bufferColorIndex = -1;
	static final int[] BUFFER_COLORS = {16747433, 6608987, 16556868, 7515646};

	public Background(GameState state) {
		this.type = -1;
		this.state = state;
	}

	public final void selectType(boolean loadSave) {
		// A save load picks type 4 and anything else picks type 15.
		int newType = loadSave ? 4 : 15;
		if (this.type != newType) {
			this.type = (byte) newType;
			this.loadImage(this.type);
		}

	}

	public final void setScroll(int value) {
		this.scroll = value;
	}

	public final void setStateAfterScroll(byte value) {
		this.stateAfterScroll = value;
	}

	/**
	 * Each step moves 10 pixels and the result is clamped to 0..60, so 50 plus 2 steps gives 60.
	 * Reaching either end sets GameScreen2.state to stateAfterScroll.
	 */
	public final void scroll(int steps) {
		this.scroll += steps * 10;
		if (this.scroll >= 60) {
			this.scroll = 60;
			GameScreen2.state = this.stateAfterScroll;
		}

		if (this.scroll <= 0) {
			this.scroll = 0;
			GameScreen2.state = this.stateAfterScroll;
		}

	}

	public final int getScroll() {
		return this.scroll;
	}

	public final void paint(Graphics g) {
		// Read once: a load thread may clear the field between the check and the draw.
		Image image = this.image;
		if (image == null) {
			return;
		}

		if (this.type == 17) {
			if (GameScreen2.isClippedLayout()) {
				this.paintScrolling(g, image);
			} else {
				g.drawImage(image, -this.scroll, 0, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			// Types other than 17 are drawn at a fixed 32,108 and ignore scroll.
			g.drawImage(image, 32, 108, Graphics.TOP | Graphics.LEFT);
		}

	}

	public final void paintScrolling(Graphics g, Image image) {
		g.setClip(0, 0, 240, 208);
		g.drawImage(image, -this.scroll, 0, Graphics.TOP | Graphics.LEFT);
		// The clipped layout paints only the top 208 rows and the bottom 15 rows, the same two
		// bands clearBands fills black.
		g.setClip(0, 305, 240, 15);
		g.drawImage(image, -this.scroll, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
	}

	public final void clearBands(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 208);
		g.fillRect(0, 305, 240, 15);
	}

	// Fills the shared buffer with a colour and tiles sprite 7 over it in offset rows.
	public static final void buildBuffer(byte colorIndex) {
		if (bufferColorIndex == colorIndex) {
			return;
		}

		bufferColorIndex = colorIndex;
		Graphics g = bufferImage.getGraphics();
		g.setColor(BUFFER_COLORS[colorIndex]);
		g.fillRect(0, 0, 258, 338);
		SpriteBank tile = SpriteBank.get(7);
		int row = 0;

		for (int y = 0; y < 338; y += 18) {
			// Odd rows start 18 pixels left, half the 36-pixel step, so the tiles stagger.
			int startX = row % 2 == 0 ? 0 : -18;

			for (int x = startX; x < 258; x += 36) {
				tile.drawFrame(g, x, y, colorIndex, 0, 0);
			}

			++row;
		}

	}

	public static final void paintBufferShifted(Graphics g) {
		// Offset runs 0, 2 … 16 and repeats, so frame 10 gives 2 and draws at -16,-16.
		int offset = frameCounter % 9 * 2;
		g.drawImage(bufferImage, offset - 18, offset - 18, Graphics.TOP | Graphics.LEFT);
		++frameCounter;
	}

	public final void paintScrollingBuffer(Graphics g) {
		int offset = frameCounter % 9 * 2;
		g.setClip(0, 0, 240, 208);
		g.drawImage(bufferImage, offset - 18, offset - 18, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 305, 240, 15);
		g.drawImage(bufferImage, offset - 18, offset - 18, Graphics.TOP | Graphics.LEFT);
		++frameCounter;
		g.setClip(0, 0, 240, 320);
	}

	public final void setType(byte newType) {
		if (this.type != newType) {
			this.type = newType;
			this.loadImage(this.type);
		}

	}

	public final synchronized void run() {
		this.loadImage(this.type);
		// Cleared only after loadImage returns, so isLoading stays true until image is set.
		this.loading = false;
	}

	public final void loadImage(byte imageType) {
		this.image = null;
		// Types 3, 7, 8 and 17 also pass the daytime index. Type 17 reads entry 2 of bkPng_6.bin.
		if (imageType != 7 && imageType != 3 && imageType != 8 && imageType != 17) {
			this.image = GameMIDlet.loadImageEntry("/res/bkPng_" + (imageType / 3 + 1) + ".bin", imageType % 3);
		} else {
			this.image = GameMIDlet.loadImage("/res/bkPng_" + (imageType / 3 + 1) + ".bin", imageType % 3, this.state.getDaytimeIndex());
		}

	}

	public final boolean isLoading() {
		return this.loading;
	}

	/**
	 * Returns false without starting a thread when the type is unchanged. loading stays true until
	 * run finishes. A load still running ends first, so an older type never wins.
	 */
	public final synchronized boolean startLoad(byte newType) {
		if (this.type != newType) {
			this.type = newType;
			this.loading = true;
			(new Thread(this)).start();
			return true;
		}
		return false;
	}

	
}
