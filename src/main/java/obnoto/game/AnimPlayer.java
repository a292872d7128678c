package obnoto.game;

import javax.microedition.lcdui.Graphics;

public final class AnimPlayer {

	static AnimPlayer[] pool = new AnimPlayer[6];
	int frameIndex;
	boolean finished;
	int tick;
	short frameDuration;
	int posX;
	int posY;
	int flipMode;
	int paletteIndex;
	boolean looping;
	SpriteSheet frames;

	public AnimPlayer(SpriteSheet frames) {
		this.frames = frames;
	}

	/**
	 * Every start forces looping on, so a one-shot animation needs looping cleared after this
	 * call.
	 */
	protected final void startAt(int frame, int x, int y) {
		this.setFrame(frame);
		this.looping = true;
		this.posX = x;
		this.posY = y;
	}

	public final void setFrame(int frame) {
		this.frameIndex = frame;
		// Only the low 16 bits of the frame number select the group.
		this.frameDuration = this.frames.getGroupSize(frame & '\uffff');
		this.tick = 0;
		this.finished = false;
	}

	/**
	 * Returns the shared instance for slot 0 to 5, so callers of the same slot share state.
	 * initPool must have run first.
	 */
	public static final AnimPlayer acquire(int slot, int frame, int x, int y) {
		AnimPlayer player = pool[slot];
		player.startAt(frame, x, y);
		return player;
	}

	public static final void initPool() {
		for (int slot = 0; slot < 6; ++slot) {
			SpriteSheet.load(slot);
			if (pool[slot] == null) {
				pool[slot] = new AnimPlayer(SpriteSheet.get(slot));
			}
		}

	}

	/**
	 * With duration 3 a one-shot player ticks 1, 2, then holds at 2. A looping player wraps to 0.
	 * Both set finished.
	 */
	public final void advance() {
		++this.tick;
		if (this.tick >= this.frameDuration) {
			if (this.looping) {
				this.tick = 0;
			} else {
				--this.tick;
			}

			this.finished = true;
		}

	}

	public final boolean isFinished() {
		return this.finished;
	}

	public final void update() {
		this.advance();
	}

	public final void render(Graphics g) {
		this.frames.drawFrame(g, this.posX, this.posY, this.frameIndex, this.tick, this.paletteIndex, this.flipMode);
		// Restores the full 240x320 clip for later drawing.
		g.setClip(0, 0, 240, 320);
	}


}
