/*
 * Holds one background image, chosen by a byte index, and loads it either at once (setIndex,
 * setNightMode) or on a new thread (requestIndex starts run(), which clears the loading flag when
 * done). The index picks both the resource file and the image inside it. Index 17 is drawn from
 * the top edge, either full or clipped to the top 83 rows, while any other index is drawn 24
 * pixels down.
 */
package obnoto;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The background class includes a method which makes it switch images visually.
 *
 */
public final class Background implements Runnable {

    Image background;
    /**
     * -1 matches no index that setNightMode passes, so the first call to setNightMode always loads
     * an image.
     */
    byte index = -1;
    boolean loading;

    public Background(Calendar calendar) {

    }

    public final void setNightMode(boolean night_mode) {
        byte newIndex = (byte) (night_mode ? 4 : 15);
        if (index != newIndex) {
            index = newIndex;
            loadImage(index);
        }
    }

    public final void drawBackground(Graphics graphics) {
        if (index == 17) {
            // While GameScene.canInteract() is true, only the upper 83 rows are drawn.
            if (GameScene.canInteract()) {
                drawTopHalf(graphics);
                return;
            } else {
                graphics.drawImage(background, 0, 0, 20);
                return;
            }
        }
        graphics.drawImage(background, 0, 24, 20);
    }

    /**
     * 只绘制背景图的上半部分。
     *
     * @param graphics 所要绘制的画笔
     */
    public final void drawTopHalf(Graphics graphics) {
        graphics.setClip(0, 0, 128, 83);
        graphics.drawImage(background, 0, 0, 20);
        // Restores the full 128x160 screen clip so that later drawing is not cut off.
        graphics.setClip(0, 0, 128, 160);
    }

    public final void clearTopHalf(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 83);
    }

    public final void setIndex(byte index) {
        if (this.index != index) {
            this.index = index;
            loadImage(this.index);
        }
    }

    public final void run() {
        loadImage(index);
        loading = false;
    }

    /**
     * Loads image of the corresponding index.
     * @param index image index.
     */
    public final void loadImage(byte index) {
        // Dropping the old image first lets it be reclaimed before the new one is decoded.
        background = null;
        // Each file holds three images: index 4 reads image 1 of bkPng_2.bin, index 15 reads image
        // 0 of bkPng_6.bin, and index 17 reads image 2 of bkPng_6.bin.
        background = GameMIDlet.loadImage("/res/bkPng_"
                + (index / 3 + 1) + ".bin", index % 3);
    }

    public final boolean isLoading() {
        return loading;
    }

    /**
     * Returns true only when a new index starts a load on its own thread; loading stays true until
     * run() has finished loadImage.
     */
    public final boolean requestIndex(byte index) {
        if (this.index != index) {
            this.index = index;
            loading = true;
            new Thread(this).start();
            return true;
        }
        return false;
    }
}
