package obnoto.game;

import javax.microedition.lcdui.Graphics;

public final class AnimPlayer {

	static AnimPlayer[] pool = new AnimPlayer[6];
	int group;
	boolean finished;
	int tick;
	short groupSize;
	int posX;
	int posY;
	int clipRows;
	int paletteIndex;
	boolean looping;
	SpriteSheet sheet;

	public AnimPlayer(SpriteSheet sheet) {
		this.sheet = sheet;
	}

	/**
	 * Every start forces looping on, so a one-shot animation needs looping cleared after this
	 * call.
	 */
	protected final void startAt(int group, int x, int y) {
		this.setGroup(group);
		this.looping = true;
		this.posX = x;
		this.posY = y;
	}

	public final void setGroup(int group) {
		this.group = group;
		// Only the low 16 bits select the group; the top bits mirror it.
		this.groupSize = this.sheet.getGroupSize(group & 0xFFFF);
		this.tick = 0;
		this.finished = false;
	}

	/**
	 * Returns the shared instance for slot 0 to 5, so callers of the same slot share state.
	 * initPool must have run first.
	 */
	public static final AnimPlayer acquire(int slot, int group, int x, int y) {
		AnimPlayer player = pool[slot];
		player.startAt(group, x, y);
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
	 * With a group of 3 frames a one-shot player ticks 1, 2, then holds at 2. A looping player wraps to 0.
	 * Both set finished.
	 */
	public final void advance() {
		++this.tick;
		if (this.tick >= this.groupSize) {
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
		this.sheet.drawFrame(g, this.posX, this.posY, this.group, this.tick, this.paletteIndex, this.clipRows);
		// Restores the full 240x320 clip for later drawing.
		g.setClip(0, 0, 240, 320);
	}


}
