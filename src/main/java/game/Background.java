/*
 * Paints a theme's background image and an animated tiled fill. mode picks the resource that
 * loadImage reads. The load runs on the caller's thread through setDaytime and setTheme, or on a
 * worker thread through startLoading, with loading set until run finishes. buildTile renders the
 * shared tile image once per type, and paintTileCycle and paintTileClipped draw it shifted by
 * animTick so the pattern drifts diagonally.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Background implements Runnable {
    DateTable provider;
    byte mode = -1;
    Image image;
    byte returnTarget;
    /**
     * Horizontal scroll position in pixels, kept in 0..124 by scroll; images are drawn at -offset.
     */
    int offset;
    boolean loading;
    static int animTick;
    /**
     * 18 pixels larger than the 176x208 screen each way, so it still covers the screen at every
     * shift paintTileCycle uses.
     */
    static Image tileImage = Image.createImage(194, 226);
    static byte currentTile = -1;
    /**
     * Fill colours indexed by tile type, so buildTile accepts types 0 to 3.
     */
    static final int[] tileColors = { 16747433, 6608987, 16556868, 7515646 };

    public Background(DateTable provider) {
        this.provider = provider;
    }

    public final void setDaytime(boolean daytime) {
        int newMode = daytime ? 4 : 15;
        if (this.mode != (byte) newMode) {
            this.mode = (byte) newMode;
            loadImage(this.mode);
        }
    }

    public final void setOffset(int value) {
        offset = value;
    }

    public final void setReturnTarget(byte value) {
        returnTarget = value;
    }

    public final void scroll(int amount) {
        // Moves 10 pixels per unit; at either limit it clamps and sets DialogScene.gameMode to
        // returnTarget. Example: offset 120 and amount 1 give 130, clamped to 124. Offset 0 also
        // counts as the end.
        offset += 10 * amount;
        if (offset >= 124) {
            offset = 124;
            DialogScene.gameMode = returnTarget;
        }
        if (offset <= 0) {
            offset = 0;
            DialogScene.gameMode = returnTarget;
        }
    }

    public final int getOffset() {
        return offset;
    }

    public final void paintBackground(Graphics g) {
        if (mode == 17) {
            if (DialogScene.canAct()) {
                paintScrolling(g);
                return;
            }
            g.drawImage(image, -offset, 0, 20);
            return;
        }
        g.drawImage(image, 0, 37, 20);
    }

    public final void paintScrolling(Graphics g) {
        // Draws the image through two clips, the top 137 rows and the bottom 12 rows, leaving the
        // rows between untouched, then restores the full-screen clip.
        g.setClip(0, 0, 176, 137);
        g.drawImage(image, -offset, 0, 20);
        g.setClip(0, 196, 176, 12);
        g.drawImage(image, -offset, 0, 20);
        g.setClip(0, 0, 176, 208);
    }

    public final void clearBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 137);
        g.fillRect(0, 196, 176, 12);
    }

    // Renders the staggered tile pattern for the given theme into the shared tile image
    public static final void buildTile(byte type) {
        if (currentTile == type)
            return;
        currentTile = type;
        int yOffset = 0;
        int row = 0;
        Graphics gfx = tileImage.getGraphics();
        gfx.setColor(tileColors[type]);
        gfx.fillRect(0, 0, 194, 226);
        SpriteBank bank = SpriteBank.get(7);
        // Rows are 18 pixels apart and sprites 36 apart, with odd rows starting at -18, so the
        // pattern repeats under a shift of 18 right and 18 down.
        while (yOffset < 226) {
            int col;
            if (row % 2 == 0) {
                for (col = 0; col < 194; col += 36) {
                    bank.draw(gfx, col, yOffset, type, 0, 0);
                }
            } else {
                for (col = -18; col < 194; col += 36) {
                    bank.draw(gfx, col, yOffset, type, 0, 0);
                }
            }
            yOffset += 18;
            row++;
        }
    }

    public static final void paintTileCycle(Graphics g) {
        // shift runs 0 to 16 in steps of 2, placing the image between -18 and -2, one step short
        // of the 18-pixel repeat, so the loop is seamless. Example: animTick 13 gives 13 % 9 = 4,
        // shift 8, drawn at (-10, -10).
        int shift = animTick % 9 * 2;
        g.drawImage(tileImage, shift - 18, shift - 18, 20);
        animTick++;
    }

    public final void paintTileClipped(Graphics g) {
        if (mode >= 17) {
            return;
        }
        int shift = animTick % 9 * 2;
        g.setClip(16, 0, 160, 30);
        g.drawImage(tileImage, shift - 18, shift - 18, 20);
        g.setClip(0, 196, 176, 12);
        g.drawImage(tileImage, shift - 18, shift - 18, 20);
        animTick++;
        g.setClip(0, 0, 176, 208);
    }

    public final void setTheme(byte theme) {
        if (mode != theme) {
            mode = theme;
            loadImage(mode);
        }
    }

    /**
     * Synchronized with startLoading, so a new request waits for this load to finish; loading
     * clears only after image is set.
     */
    public final synchronized void run() {
        loadImage(mode);
        loading = false;
    }

    public final void loadImage(byte type) {
        image = null;
        // The file number is type / 3 + 1 and the index is type % 3, so type 7 reads bkPng_3.bin
        // at index 1. These four types also pass the provider's current frame.
        if (type == 7 || type == 3 || type == 8 || type == 17) {
            image = GameMIDlet.loadFrameImage(new StringBuffer().append("/res/bkPng_").append(type / 3 + 1).append(".bin").toString(), type % 3, provider.getFrame());
            return;
        }
        image = GameMIDlet.loadImage(new StringBuffer().append("/res/bkPng_").append(type / 3 + 1).append(".bin").toString(), type % 3);
    }

    public final boolean isLoading() {
        return loading;
    }

    /**
     * Returns true only when a load thread was started; isLoading() stays true until that thread
     * has replaced image. A load still running ends first, so an older theme never wins.
     */
    public final synchronized boolean startLoading(byte theme) {
        if (mode != theme) {
            mode = theme;
            loading = true;
            new Thread(this).start();
            return true;
        }
        return false;
    }
}
