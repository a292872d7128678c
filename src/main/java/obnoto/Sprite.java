/*
 * Keeps three shared Sprite objects, one per FrameSet slot, which loadAll creates after loading
 * each slot. obtainAt repositions a shared instance and resets it to the first step of the chosen
 * frame, and render draws it through FrameSet.draw; obtainAt relies on loadAll having run first.
 */
package obnoto;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite draws a frame of a FrameSet at a position.
 *
 */
public final class Sprite {

    static Sprite[] instances = new Sprite[3];
    FrameSet frameSet;
    int spriteId;
    int frameIndex;
    int x;
    int y;
    int anchor;
    int clipMode;

    public Sprite(FrameSet frameSet) {
        this.frameSet = frameSet;
    }

    protected final void setPlacement(int index, int x, int y) {
        setFrame(index);
        this.x = x;
        this.y = y;
    }

    public final void setFrame(int spriteId) {
        this.spriteId = spriteId;
        frameIndex = 0;
    }

    public static final Sprite obtainAt(int index, int spriteId, int x, int y) {
        Sprite instance = instances[index];
        // The instance is shared, so any earlier holder of this slot's sprite sees the new frame
        // and position as well.
        instance.setPlacement(spriteId, x, y);
        return instance;
    }

    public static final void loadAll() {
        for (int i = 0; i < 3; i++) {
            FrameSet.load(i);
            // Existing Sprite objects are kept across calls, while FrameSet.load returns a slot
            // already cached.
            if (instances[i] == null) {
                instances[i] = new Sprite(FrameSet.get(i));
            }
        }
    }

    public final void render(Graphics graphics) {
        // spriteId is passed as the packed frame value, so its flip bits take effect.
        frameSet.draw(graphics, x, y, spriteId, frameIndex, clipMode, anchor);
    }

}
