package obnoto.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image bank: frames cut from one image, loaded once per bank id from /res/sprite.bin. Entry
 * 2 * id holds the frame count as a short, then x, y, width and height as shorts for each frame;
 * entry 2 * id + 1 holds the image in GameMIDlet.loadImage's format, whose palette blocks give the
 * colour variants.
 */
public final class SpriteBank {

  private static SpriteBank[] banks = new SpriteBank[128];
  private int id;
  private short[][] frames;
  private Image[] images = new Image[4];

  private SpriteBank() {}

  /**
   * Returns the cached bank, reading it on the first call. A bank that cannot be read gives null.
   */
  public static final SpriteBank load(int id) {
    if (banks[id] != null) {
      return banks[id];
    }
    SpriteBank bank = new SpriteBank();
    bank.id = id;
    try {
      InputStream is = GameMIDlet.openResource("/res/sprite.bin", id * 2);
      bank.frames = new short[GameMIDlet.readShort(is)][4];
      for (int f = 0; f < bank.frames.length; f++) {
        for (int k = 0; k < 4; k++) {
          bank.frames[f][k] = GameMIDlet.readShort(is);
        }
      }
      is.close();
    } catch (Exception e) {
      return null;
    }
    banks[id] = bank;
    return bank;
  }

  public static final SpriteBank get(int id) {
    return banks[id];
  }

  public final int getFrameWidth(int frame) {
    return this.frames[frame][2];
  }

  public final int getFrameHeight(int frame) {
    return this.frames[frame][3];
  }

  /**
   * Bit 31 of frame mirrors horizontally and bit 30 vertically; a mirrored frame ends at x (or y)
   * instead of starting there. palette picks the colour variant, and the first clip rows of the
   * frame are left undrawn.
   */
  public final void drawFrame(Graphics g, int x, int y, int frame, int palette, int clip) {
    short[] f = this.frames[frame & 0x3FFFFFFF];
    if (this.images[palette] == null) {
      this.images[palette] = GameMIDlet.loadImage("/res/sprite.bin", this.id * 2 + 1, palette);
    }
    int transform = Sprite.TRANS_NONE;
    if ((frame & 0x80000000) != 0) {
      x -= f[2];
      transform = Sprite.TRANS_MIRROR;
    }
    if ((frame & 0x40000000) != 0) {
      y -= f[3];
      transform = transform == Sprite.TRANS_MIRROR ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
    }
    if (clip < f[3]) {
      g.drawRegion(this.images[palette], f[0], f[1] + clip, f[2], f[3] - clip, transform, x, y + clip,
          Graphics.TOP | Graphics.LEFT);
    }
  }
}
