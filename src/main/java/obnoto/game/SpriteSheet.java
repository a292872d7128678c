/*
 * Loads composite sprite frames from entries of /res/a.bin and draws each one as a set of parts
 * taken from an underlying SpriteBank. A sheet holds frames, each a list of part ids with signed x
 * and y offsets, and groups, each a sequence of frame indices. drawFrame picks a group, then a
 * frame within it, and draws every part at its offset. Sheets are cached per slot in a static
 * six-entry array, so load returns the cached sheet on later calls.
 */
package obnoto.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {

  private short frameCount;
  private short[] partCounts;
  private short[][] partIds;
  private byte[][] partOffsetX;
  private byte[][] partOffsetY;
  private short groupCount;
  private short[] groupSizes;
  private short[][] groupFrames;
  private static SpriteSheet[] cache = new SpriteSheet[6];
  private short bankId;
  /**
   * Bank id of the sheet in each slot, refreshed on every load call.
   */
  private static int[] loadedIds = new int[6];
  private SpriteBank imageBank;

  private SpriteSheet() {}

  public final short getGroupSize(int index) {
    return this.groupSizes[index];
  }

  /**
   * The low 16 bits of packed select the group, bit 31 flips horizontally and bit 30 flips
   * vertically. A flip negates each part's offset and passes the same bits to the bank, so the
   * parts mirror too. For example, a part at dx 5 is drawn at x - 5 when flipped horizontally.
   */
  public final void drawFrame(
      Graphics g, int x, int y, int packed, int index, int palette, int clip) {
    int flipH = packed & 0x80000000;
    int flipV = packed & 0x40000000;
    int groupIdx = packed & 0xFFFF;
    short frame = this.groupFrames[groupIdx][index];
    short partCount = this.partCounts[frame];
    for (int i = 0; i < partCount; i++) {
      int partId = this.partIds[frame][i] & 0xFFFFFF;
      int dx = this.partOffsetX[frame][i];
      if (flipH != 0) {
        dx = -dx;
      }
      int dy = this.partOffsetY[frame][i];
      if (flipV != 0) {
        dy = -dy;
      }
      this.imageBank.drawFrame(g, x + dx, y + dy, partId | flipH | flipV, palette, clip);
    }
  }

  public static final SpriteSheet get(int slot) {
    return cache[slot];
  }

  public static final SpriteSheet load(int slot) {
    if (cache[slot] != null) {
      loadedIds[slot] = cache[slot].bankId;
      return cache[slot];
    }
    SpriteSheet sheet = new SpriteSheet();
    try {
      InputStream is = GameMIDlet.openResource("/res/a.bin", slot);
      // first byte is skipped
      GameMIDlet.readByte(is);
      sheet.bankId = GameMIDlet.readByte(is);
      loadedIds[slot] = sheet.bankId;
      sheet.frameCount = GameMIDlet.readShort(is);
      sheet.partCounts = new short[sheet.frameCount];
      sheet.partIds = new short[sheet.frameCount][];
      sheet.partOffsetX = new byte[sheet.frameCount][];
      sheet.partOffsetY = new byte[sheet.frameCount][];
      for (int f = 0; f < sheet.frameCount; f++) {
        sheet.partCounts[f] = GameMIDlet.readShort(is);
        sheet.partIds[f] = new short[sheet.partCounts[f]];
        sheet.partOffsetX[f] = new byte[sheet.partCounts[f]];
        sheet.partOffsetY[f] = new byte[sheet.partCounts[f]];
        for (int p = 0; p < sheet.partCounts[f]; p++) {
          // readByte values are signed, so part ids and group frame numbers have 256 added to
          // bring them into 0..255; the offsets stay signed, from -128 to 127.
          sheet.partIds[f][p] = GameMIDlet.readByte(is);
          if (sheet.partIds[f][p] < 0) {
            sheet.partIds[f][p] += 256;
          }
          sheet.partOffsetX[f][p] = GameMIDlet.readByte(is);
          sheet.partOffsetY[f][p] = GameMIDlet.readByte(is);
        }
      }
      sheet.groupCount = GameMIDlet.readShort(is);
      sheet.groupSizes = new short[sheet.groupCount];
      sheet.groupFrames = new short[sheet.groupCount][];
      for (int g = 0; g < sheet.groupCount; g++) {
        sheet.groupSizes[g] = GameMIDlet.readShort(is);
        sheet.groupFrames[g] = new short[sheet.groupSizes[g]];
        for (int q = 0; q < sheet.groupSizes[g]; q++) {
          sheet.groupFrames[g][q] = GameMIDlet.readByte(is);
          if (sheet.groupFrames[g][q] < 0) {
            sheet.groupFrames[g][q] += 256;
          }
        }
      }
      // Four trailing shorts are read and discarded.
      GameMIDlet.readShort(is);
      GameMIDlet.readShort(is);
      GameMIDlet.readShort(is);
      GameMIDlet.readShort(is);
      cache[slot] = sheet;
      is.close();
      // The image bank named by the sheet's header is loaded after the sheet is parsed and cached.
      sheet.imageBank = SpriteBank.load(sheet.bankId);
      loadedIds[slot] = sheet.bankId;
      return sheet;
    } catch (Exception e) {
      return null;
    }
  }
}
