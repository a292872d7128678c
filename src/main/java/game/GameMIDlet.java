/*
 * Runs the game as a MIDlet: it shows a GameScreen canvas, collects two leads' names and birth
 * dates through a two-step form, and plays seven MIDI tracks. It also supplies static helpers that
 * read little-endian numbers and UTF-16 text from streams and open entries of packed resource
 * files. The form, its fields and its commands exist only while entry is under way; resetForms
 * clears them, and startApp checks whether form is null to pick the screen to restore. Sound state
 * is static and shared: playingTrack marks the player last started, and currentTrack is the track
 * that replayCurrentSound loops.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet implements CommandListener, PlayerListener {
  
  GameScreen canvas = new GameScreen(this);
  Display display = Display.getDisplay(this);
  
  /**
   * Seeded in the constructor, so randomInt works only after an instance has been built.
   */
  static Random random;
  /**
   * Scratch buffers shared by every read helper; each read overwrites them, so a value must be
   * taken out before the next read.
   */
  static byte[] oneByte = new byte[1];
  static byte[] twoBytes = new byte[2];
  static byte[] fourBytes = new byte[4];

  Command okCommand;
  Command backCommand;
  TextField nameField;
  TextField monthField;
  TextField dayField;
  Form form;
  Alert alert;
  
  String heroName;
  byte heroMonth;
  byte heroDay;
  
  static int currentTrack = 0;
  /**
   * -1 means no player has been started yet, which stopSound and playSound test before touching
   * players.
   */
  static int playingTrack = -1;
  /**
   * Slot i holds entry i of sound.bin; a slot stays null if loading stopped before it.
   */
  static Player[] players = new Player[7];

  public GameMIDlet() {
    random = new Random();
    random.setSeed(System.currentTimeMillis());
  }

  protected final void pauseApp() {
    this.canvas.hideNotify();
  }

  protected final void startApp() throws MIDletStateChangeException {
    // A non-null form means lead entry was in progress when the app paused, so resuming returns to
    // it rather than to the canvas.
    if (this.form == null) {
      this.display.setCurrent(this.canvas);
      this.canvas.showNotify();
    } else {
      this.display.setCurrent(this.form);
    }
  }

  protected final void destroyApp(boolean unconditional) {
    this.display.setCurrent(null);
    this.canvas.stop();
    this.notifyDestroyed();
  }

  public static final int randomInt(int bound) {
    int i;
    // Negative values are flipped before the modulo, so for example nextInt -7 with bound 5 gives
    // 7 % 5 = 2.
    if ((i = random.nextInt()) < 0) {
      i = -i;
    }

    return i % bound;
  }

  /**
   * Reads little-endian UTF-16 text; some characters are placeholders
   * replaced with game-dependent text.
   */
  public static final String readString(InputStream is, int length) throws IOException {
    byte[] buf = new byte[length];
    is.read(buf);

    StringBuffer sb = new StringBuffer("");
    // Each character takes two bytes, so an odd trailing byte is ignored; length 7 yields 3
    // characters.
    for (int i = 0; i < length / 2; ++i) {
      char c;
      // bytesToInt sign-extends the high byte, and the char cast keeps only the low 16 bits; bytes
      // 0x2B,0x00 give '+', which becomes the male lead's name.
      switch (c = (char)bytesToInt(buf, i * 2, 2)) {
        case '+':
          sb.append(DateTable.maleLeadName());
          break;
        default:
          sb.append(c);
          break;
        case '&':
          sb.append(DialogScene.placeName());
          break;
        case '$':
          sb.append(DialogScene.jobName());
          break;
        case '-':
          sb.append(DateTable.femaleLeadName());
          break;
        case '/':
          sb.append(DialogScene.currentItemName());
      }
    }

    return sb.toString();
  }

  public static final byte readByte(InputStream is) throws IOException {
    is.read(oneByte);

    return oneByte[0];
  }

  public static final short readShort(InputStream is) throws IOException {
    is.read(twoBytes);
    // The low byte is masked and the high byte keeps its sign, so bytes 0xFE,0xFF give -2.
    return (short)((twoBytes[1] << 8) | twoBytes[0] & 0xFF);
  }

  public static final int readInt(InputStream is) throws IOException {
    is.read(fourBytes);

    return bytesToInt(fourBytes, 0, 4);
  }

  /** Little-endian; the most significant byte keeps its sign. */
  public static final int bytesToInt(byte[] buf, int start, int leng) {
    int i = 0;
    // Walks from the last byte down, shifting earlier bytes in below it; bytes {0x34,0x12} with
    // leng 2 give 0x12 and then 0x1234.
    for (int j = leng - 1; j >= 0; --j) {
      int k = i << 8;
      if (j == leng - 1) {
        i = k | buf[j + start];
      } else {
        i = k | buf[j + start] & 0xFF;
      }

    }

    return i;
  }

  /**
   * Constraint 0 is ANY and 2 is NUMERIC; names allow 3 characters, and month and day allow 2
   * each. Command types 4 and 2 are OK and BACK.
   */
  public final void showMaleInfoForm() {
    this.form = new Form("男主角信息");

    this.okCommand = new Command("确定", 4, 1);
    this.backCommand = new Command("返回", 2, 2);
    this.nameField = new TextField("请输入男主角姓名", "", 3, 0);
    this.monthField = new TextField("请输入男主角生月", "", 2, 2);
    this.dayField = new TextField("请输入男主角生日", "", 2, 2);

    this.form.append(this.nameField);
    this.form.append(this.monthField);
    this.form.append(this.dayField);

    this.form.addCommand(this.okCommand);
    this.form.addCommand(this.backCommand);
    this.form.setCommandListener(this);

    this.display.setCurrent(this.form);
  }

  public final void commandAction(Command cmd, Displayable disp) {
    if (cmd == this.okCommand) {
      String name = this.nameField.getString();
      String month = this.monthField.getString();
      String day = this.dayField.getString();

      if (validateInput(name, month, day)) {
        // The title tells the first step (male lead) from the second (female lead).
        if (this.form.getTitle() == "男主角信息") {
          this.heroName = name;
          this.heroMonth = Integer.valueOf(month).byteValue();
          this.heroDay = Integer.valueOf(day).byteValue();
          // Deletes from the highest index down so the lower indices stay valid.
          this.form.delete(2);
          this.form.delete(1);
          this.form.delete(0);
          this.form.setTitle("女主角信息");
          this.nameField = new TextField("请输入女主角姓名", "", 3, 0);
          this.monthField = new TextField("请输入女主角生月", "", 2, 2);
          this.dayField = new TextField("请输入女主角生日", "", 2, 2);
          this.form.append(this.nameField);
          this.form.append(this.monthField);
          this.form.append(this.dayField);
        } else {
          // On the second step, the stored male values are passed together with the female values
          // currently in the fields.
          DateTable.setLeadInfo(this.heroName, this.heroMonth, this.heroDay, name, Integer.valueOf(month).byteValue(), Integer.valueOf(day).byteValue());

          resetForms();
          this.canvas.clearKeyAction();
          this.display.setCurrent(this.canvas);
        }
      }
    } else if (cmd == this.backCommand) {
      // Back abandons entry at either step and reopens the menu with -1.
      resetForms();
      this.canvas.clearKeyAction();
      this.canvas.openMenu(-1);
      this.display.setCurrent(this.canvas);
    }
  }

  private void resetForms() {
    // Nulling form makes the next startApp show the canvas.
    this.form = (this.alert = null);
    this.nameField = (this.monthField = this.dayField = null);
    this.okCommand = (this.backCommand = null);
  }

  public final boolean validateInput(String name, String month, String day) {
    if (name.length() <= 0) {
      this.alert = new Alert("输入姓名错误", "姓名不能为空", null, AlertType.ALARM);
      // The alert is shown and then returns to the form, so the user can correct the input.
      this.display.setCurrent(this.alert, this.form);
      return false;
    }

    int m;
    // m is assigned only when month is non-empty, thanks to short-circuiting; "13" or "0" fails
    // here.
    if ((month.length() <= 0) || (((m = fieldNumber(month)) <= 0) || (m > 12))) {
      this.alert = new Alert("输入生月错误", "生月要在1-12之间", null, AlertType.ALARM);
      this.display.setCurrent(this.alert, this.form);
      return false;
    }

    int d;
    // The upper limit comes from DateTable.monthDays, indexed by the month 1-12 validated above.
    if ((day.length() <= 0) || (((d = fieldNumber(day)) <= 0) || (d > DateTable.monthDays[m]))) {
      this.alert = new Alert("输入生日错误", "生日错误", null, AlertType.ALARM);
      this.display.setCurrent(this.alert, this.form);
      return false;
    }
    return true;
  }

  /** The number in a numeric field; a lone minus sign, which the field lets through, gives 0. */
  private static int fieldNumber(String text) {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Loads an image whose bytes may be patched with one of several
   * alternative data blocks before decoding.
   */
  public static final Image loadFrameImage(String resName, int resIndex, int frameIndex) {
    InputStream is = openResourceStream(resName, resIndex);
    int offset = 0; int dataSize = 0;
    byte[] specialFrame = null;
    try
    {
      // Header: a flag byte, followed by one extra byte when the flag is positive, then a count of
      // alternative blocks that share one offset and size.
      if (readByte(is) > 0) {
        readByte(is);
      }

      int count;
      if ((count = readByte(is)) > 0) {
        offset = readInt(is);
        dataSize = readInt(is);

        // A negative frameIndex reads no block, so the image decodes unpatched.
        if (frameIndex >= 0) {
          specialFrame = new byte[dataSize];
        }
        for (int cur = 0; cur < count; ++cur) {
          if (frameIndex == cur) {
            // readFully is used because a single read may return fewer bytes than asked for.
            new DataInputStream(is).readFully(specialFrame);
          } else {
            is.skip(dataSize);
          }
        }
      }

      int leng = readInt(is);
      byte[] buf = new byte[leng];
      new DataInputStream(is).readFully(buf);
      if (specialFrame != null) {
        // Overwrites the base image bytes before decoding; with offset 40 and dataSize 16, bytes
        // 40 to 55 are replaced by the chosen block.
        System.arraycopy(specialFrame, 0, buf, offset, dataSize);
      }

      Image img = Image.createImage(buf, 0, leng);

      is.close();
      return img;
    } catch (Exception e) {
    }
    return null;
  }

  public static final Image loadImage(String resName, int resIndex) {
    byte[] buffer = GameMIDlet.readResourceBytes(resName, resIndex);
    return Image.createImage(buffer, 0, buffer.length);
  }

  public static final byte[] toUtf16Bytes(String s) {
    int leng;
    // Low byte first, matching bytesToString; "AB" becomes {0x41,0,0x42,0}.
    byte[] buf = new byte[(leng = s.length()) * 2];
    int pos = 0;
    for (int i = 0; i < leng; ++i) {
      char c = s.charAt(i);
      buf[(pos++)] = ((byte)c);
      buf[(pos++)] = ((byte)(c >> 8));
    }

    return buf;
  }

  public final void playerUpdate(Player player, String event, Object data) {
    // Only player 6 registers this listener, so when that track ends, playback moves on to loop
    // currentTrack.
    if (event == "endOfMedia")
      replayCurrentSound();
  }

  public final void loadSounds() {
    // An exception stops the loop, leaving later slots null, which playSound checks for.
    try { for (int i = 0; i < 7; ++i) {
        InputStream is = openResourceStream("/res/sound.bin", i);
        players[i] = Manager.createPlayer(is, "audio/midi");
        players[i].realize();
        players[i].prefetch();
        if (i == 6)
          players[i].addPlayerListener(this);
        VolumeControl vc;
        // Volume is raised to the maximum level only where the player offers a VolumeControl.
        if ((vc = (VolumeControl)((Controllable)players[i]).getControl("VolumeControl")) != null)
          vc.setLevel(100);
      }
    }
    catch (Exception e) {
    }
  }

  static final void stopSound() {
    try {
      if ((playingTrack >= 0) && (players[playingTrack] != null))
        players[playingTrack].stop();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * times is the loop count, where -1 loops without end; with sound disabled nothing starts and
   * playingTrack keeps its value.
   */
  public static final void playSound(int track, int times) {
    try {
      if (players[track] == null)
        return;
      if (GameScreen.soundEnabled) {
        if (playingTrack >= 0) {
          // 400 is Player.STARTED
          if ((playingTrack == track) && (players[playingTrack].getState() == 400)) {
            return;
          }
          // Only one track plays at a time: the previous player is stopped before the new one
          // starts.
          players[playingTrack].stop();
        }
        playingTrack = track;
        players[playingTrack].setLoopCount(times);
        players[playingTrack].start();
      }
    } catch (Exception ex) {
    }
  }

  static final void replayCurrentSound() {
    playSound(currentTrack, -1);
  }

  /**
   * Switching tracks restarts the new one looping right away.
   */
  static final void setCurrentSound(int index) {
    currentTrack = index;
    replayCurrentSound();
  }

  public static final String bytesToString(byte[] data, int start, int leng)
  {
    // Copies the slice and decodes it in pairs, with no placeholder substitution, unlike
    // readString.
    byte[] buf = new byte[leng];
    System.arraycopy(data, start, buf, 0, leng);

    StringBuffer sb = new StringBuffer("");
    for (int i = 0; i < leng / 2; ++i) {
      sb.append((char)bytesToInt(buf, i * 2, 2));
    }

    return sb.toString();
  }

  /**
   * Resource packs start with an entry count and one offset per entry;
   * the returned stream is positioned at the requested entry.
   */
  static final InputStream openResourceStream(String resName, int resIndex) {
    try {
      // The paths used here begin with '/', so the lookup is absolute and does not depend on the
      // String class used to call it.
      InputStream is = resName.getClass().getResourceAsStream(resName);
      int offset = 0;
      int count = 0;

      is.read(fourBytes);
      count = bytesToInt(fourBytes, 0, 4);
      // Every offset is read, so the stream ends up past the header and the offset counts from
      // there; with 3 entries the header is 16 bytes and offset 100 lands at byte 116.
      for (int i = 0; i < count; ++i) {
        is.read(fourBytes);
        if (i == resIndex) {
          offset = bytesToInt(fourBytes, 0, 4);
        }
      }
      is.skip(offset);

      return is;
    } catch (Exception e) {
    }
    return null;
  }

  /** Entry length is taken from the next entry's offset. */
  static final byte[] readResourceBytes(String resName, int resIndex) {
    try {
      InputStream is = resName.getClass().getResourceAsStream(resName);
      int offset = 0;
      int length = 0;
      byte[] buf = null;
      int count = 0;

      is.read(fourBytes);
      count = bytesToInt(fourBytes, 0, 4);
      for (int i = 0; i < count; ++i) {
        is.read(fourBytes);
        if (i == resIndex) {
          offset = bytesToInt(fourBytes, 0, 4);
        }
        else if (i == resIndex + 1) {
          // An entry's length is the following offset minus its own offset, so the table must list
          // entries in ascending order.
          length = bytesToInt(fourBytes, 0, 4) - offset;
        }
      }

      is.skip(offset);
      buf = new byte[length];
      // readFully fills the whole buffer, and an early end of the stream falls into the catch.
      new DataInputStream(is).readFully(buf);

      is.close();
      return buf;
    }
    catch (Exception e) {
    }
    return null;
  }
}
