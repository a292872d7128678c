/*
 * Loads animation tables for three slots from resource a.bin and caches one FrameSet per slot,
 * along with the Resources image set whose id the file names. A frame value packs a 16-bit frame
 * id with two flip bits. draw maps the frame id and step to a list of image parts, mirrors each
 * part offset for every flip bit that is set, and passes the bits on to Resources.draw. get
 * returns a slot only after load has filled it.
 */
package obnoto;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * FrameSet holds frame data loaded from a resource file; each frame is made of
 * offset image parts.
 *
 */
public final class FrameSet {

    /**
     * One entry per slot id 0 to 2; load fills an entry and get only reads it.
     */
    private static FrameSet[] cache = new FrameSet[3];
    private static int[] lastIds = new int[3];
    private short id;
    private Resources images;
    private short frameCount;
    private short[] partCount;
    private short[][] partIds;
    private byte[][] partDx;
    private byte[][] partDy;
    private short pieceCount;
    private short[] pieceSizes;
    private short[][] frames;

    private FrameSet() {
    }

    public final void draw(Graphics graphics, int x, int y, int frame, int frameIndex, int clipMode, int anchor) {
        // Bit 31 requests a horizontal flip and bit 30 a vertical one, and the low 16 bits select
        // the frame row; for example 0x80000005 draws row 5 mirrored left to right.
        int flipH = frame & Integer.MIN_VALUE;
        int flipV = frame & 1073741824;
        int frameId = frame & 65535;

        // Each row of frames is a sequence of part-list indices, and frameIndex picks the step
        // within that sequence.
        int set = frames[frameId][frameIndex];
        int count = partCount[set];

        for (int p = 0; p < count; p++) {
            int partId = partIds[set][p] & 16777215;
            int dx = partDx[set][p];
            if (flipH != 0) {
                // Negating the offset mirrors the part's position about (x, y); the image itself
                // is flipped through the flag bits passed to images.draw.
                dx = -dx;
            }
            int dy = partDy[set][p];
            if (flipV != 0) {
                dy = -dy;
            }
            images.draw(graphics, x + dx, y + dy, partId | flipH | flipV, clipMode, anchor);
        }
    }

    public static final FrameSet get(int index) {
        return cache[index];
    }

    /**
     * Loads frames info. Returns the cached instance if it is already loaded.
     *
     * @param id frame index.
     * @return a FrameSet instance, or null if loading fails.
     */
    public static final FrameSet load(int id) {
        if (cache[id] != null) {
            lastIds[id] = cache[id].id;
            return cache[id];
        }
        FrameSet instance = new FrameSet();
        try {
            // The slot id selects the entry inside a.bin; the first byte of the entry is skipped.
            InputStream stream = GameMIDlet.openResource("/res/a.bin", id);
            GameMIDlet.readByte(stream);

            // Resource set id, used below to load the part images.
            instance.id = (short) GameMIDlet.readByte(stream);
            lastIds[id] = instance.id;

            instance.frameCount = GameMIDlet.readShort(stream);
            instance.partCount = new short[instance.frameCount];
            instance.partIds = new short[instance.frameCount][];
            instance.partDx = new byte[instance.frameCount][];
            instance.partDy = new byte[instance.frameCount][];

            for (int i = 0; i < instance.frameCount; i++) {
                instance.partCount[i] = GameMIDlet.readShort(stream);
                instance.partIds[i] = new short[instance.partCount[i]];
                instance.partDx[i] = new byte[instance.partCount[i]];
                instance.partDy[i] = new byte[instance.partCount[i]];
                for (int j = 0; j < instance.partCount[i]; j++) {
                    // Part ids are stored as unsigned bytes, so a read of -56 becomes 200, which
                    // gives a range of 0 to 255.
                    instance.partIds[i][j] = (short) GameMIDlet.readByte(stream);
                    if (instance.partIds[i][j] < 0) {
                        instance.partIds[i][j] += 256;
                    }
                    // Offsets stay signed, from -128 to 127 pixels.
                    instance.partDx[i][j] = GameMIDlet.readByte(stream);
                    instance.partDy[i][j] = GameMIDlet.readByte(stream);
                }
            }
            instance.pieceCount = GameMIDlet.readShort(stream);
            instance.pieceSizes = new short[instance.pieceCount];
            instance.frames = new short[instance.pieceCount][];
            // Each frame row is a length followed by one unsigned byte per step, and each step
            // indexes the part lists read above.
            for (int i = 0; i < instance.pieceCount; i++) {
                instance.pieceSizes[i] = GameMIDlet.readShort(stream);
                instance.frames[i] = new short[instance.pieceSizes[i]];
                for (int j = 0; j < instance.pieceSizes[i]; j++) {
                    instance.frames[i][j] = (short) GameMIDlet.readByte(stream);
                    if (instance.frames[i][j] < 0) {
                        instance.frames[i][j] += 256;
                    }
                }
            }

            // Four trailing shorts are read and discarded.
            GameMIDlet.readShort(stream);
            GameMIDlet.readShort(stream);
            GameMIDlet.readShort(stream);
            GameMIDlet.readShort(stream);

            // The slot is cached only after the whole table has been read, so an exception before
            // this point leaves it empty and load returns null.
            cache[id] = instance;

            stream.close();
            instance.images = Resources.load(instance.id);
            lastIds[id] = instance.id;
            return instance;
        } catch (Exception unused) {
            return null;
        }
    }
}
