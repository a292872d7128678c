/*
 * Checks, through Phone's reflective helpers, how GameMIDlet decodes little-endian numbers,
 * expands placeholder characters in text using values set in GameState and GameScreen2, and opens
 * entries inside resource packs. boot runs before each test, and GameMIDlet's class is then looked
 * up into m.
 */
package obnoto.game;

import static obnoto.game.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** GameMIDlet's readers of numbers, text and resource packs. */
class ReadersTest {
  Class<?> m;

  @BeforeEach
  void midlet() {
    boot();
    m = cls("GameMIDlet");
  }

  /**
   * Narrows each int to a byte, so 0xFF becomes -1 and the decoder must still read it as 255
   * unless it is the last byte.
   */
  int bytesToInt(int... b) {
    byte[] data = new byte[b.length];
    for (int i = 0; i < b.length; i++) {
      data[i] = (byte) b[i];
    }
    return (Integer) call(m, "bytesToInt", data, 0, data.length);
  }

  @Test
  void numbersAreLittleEndianWithTheSignInTheLastByte() throws Exception {
    assertEquals(0x1234, bytesToInt(0x34, 0x12));
    assertEquals(255, bytesToInt(0xFF, 0x00));
    assertEquals(-1, bytesToInt(0xFF, 0xFF));
    // A lone byte is its own sign byte, so 0x80 gives -128.
    assertEquals(-128, bytesToInt(0x80));
    assertEquals(Integer.MIN_VALUE, bytesToInt(0, 0, 0, 0x80));
    // One stream feeds three reads in order: two bytes for the short, four for the int, one for
    // the byte.
    InputStream in = new ByteArrayInputStream(new byte[] {0x00, (byte) 0x80, 0x78, 0x56, 0x34, 0x12, (byte) 0xFE});
    assertEquals((short) -32768, call(m, "readShort", in));
    assertEquals(0x12345678, call(m, "readInt", in));
    assertEquals((byte) -2, call(m, "readByte", in));
  }

  @Test
  void textSwapsItsPlaceholdersForTheGamesNames() throws Exception {
    call(cls("GameState"), "initSession", "王", 5, 20, "李", 2, 14);
    Class<?> scene = cls("GameScreen2");
    set(scene, "menuCursor", 1);
    set(scene, "datePlace", 7);
    set(scene, "categoryIndex", 0);
    set(scene, "itemIndex", 1);
    byte[] text = (byte[]) call(m, "stringToBytes", "$+-&/好!");
    // Adds one trailing byte past the encoded text and passes the padded length, which the
    // expected result shows adds no character.
    byte[] odd = new byte[text.length + 1];
    System.arraycopy(text, 0, odd, 0, text.length);
    // The five placeholders expand to text drawn from the state set above, while 好! passes through
    // unchanged.
    assertEquals("周日王李公园仿纱吊带好!", call(m, "readString", new ByteArrayInputStream(odd), odd.length));
    // bytesToString decodes without expanding placeholders.
    assertEquals("$+-&/好!", call(m, "bytesToString", text, 0, text.length));
  }

  @Test
  void packsOpenAtTheirEntries() throws Exception {
    InputStream about = (InputStream) call(m, "openResource", "/res/text.bin", 1);
    byte[] head = new byte[8];
    assertEquals(8, about.read(head));
    // The whole entry read at once must start with the same eight bytes the stream gave.
    byte[] entry = (byte[]) call(m, "readResourceBytes", "/res/text.bin", 1);
    assertEquals(8 + 4, entry.length); // its header and "关于", up to the next offset
    assertArrayEquals(head, java.util.Arrays.copyOf(entry, 8));
    InputStream outside = (InputStream) call(m, "openResource", "/res/sound.bin", 9);
    byte[] midi = new byte[4];
    outside.read(midi);
    assertEquals("MThd", new String(midi, "US-ASCII")); // an id outside the table gives entry 0
    // A pack that cannot be found gives null rather than an exception.
    assertNull(call(m, "openResource", "/res/none.bin", 0));
  }
}
