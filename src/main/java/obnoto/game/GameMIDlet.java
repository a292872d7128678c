/*
 * Runs the game's MIDlet: it shows the game screen or a pending entry form, reads numbers and
 * two-byte strings from packed resource files, and drives three MIDI players. Resource packs start
 * with an int count and a table of int offsets. openResource and readResourceBytes walk that
 * table, and loadImage and loadSounds build on openResource. Numbers are little-endian, read
 * through the static byte buffers, which readInt and openResource share, so each value is taken
 * out before the next read. Entering the leads' data is a two-step form: the first confirm stores
 * the male lead, and the second passes both leads to GameState.initSession.
 */
package obnoto.game;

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

public class GameMIDlet extends MIDlet implements CommandListener,PlayerListener {

	/**
	 * Built with this MIDlet before the constructor body runs; the lifecycle methods forward pause
	 * and destroy to it.
	 */
	GameScreen gameView = new GameScreen(this);
	Display display = Display.getDisplay(this);
	
	static final int INT_SIZE = 4;
	static final int SHORT_SIZE = 2;
	static final int BYTE_SIZE = 1;

	/** 随机数 */
	static Random random;
	/**
	 * Reused by every read, so a returned value must be copied out before the next call overwrites
	 * the buffer.
	 */
	static byte[] byteBuf = new byte[BYTE_SIZE];
	static byte[] shortBuf = new byte[SHORT_SIZE];
	static byte[] intBuf = new byte[INT_SIZE];

	/** 确定命令组件 */
	Command confirmCommand;
	/** 返回命令组件 */
	Command backCommand;
	/** 姓名输入组件 */
	TextField nameField;
	/** 生月输入组件 */
	TextField monthField;
	/** 生日输入组件 */
	TextField dayField;
	/** 用户输入信息界面 */
	Form form;
	/** 弹出框 */
	Alert alert;
	/**
	 * Holds the male lead's validated input from the first form step until the second confirm
	 * hands both leads to GameState.
	 */
	String maleName;
	byte maleMonth;
	byte maleDay;

	/**
	 * Index into players of the last sound started; -1 until any sound has played.
	 */
	static int currentSound = -1;

	static Player players[] = new Player[3];

    public GameMIDlet() {
        // Seeded here, so randomInt works only after the MIDlet has been constructed.
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }
    
	protected final void pauseApp() {
		gameView.hideNotify();
	}

	protected final void startApp() throws MIDletStateChangeException {
    	// A form left open when the app was paused is shown again; otherwise the game screen comes
    	// back and reapplies its sound setting.
    	if(form == null){
	        display.setCurrent(gameView);
	        gameView.applySoundSetting();
    	}else {
    		display.setCurrent(form);
    	}
	}

	protected final void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		// The game thread is stopped before notifyDestroyed tells the platform the MIDlet is
		// finished.
		gameView.stopThread();
		notifyDestroyed();
	}

	/**
	 * 随机函数
	 * @param x 范围为[0,x-1]
	 */
	public static final int randomInt(int x) {
		// The sign is dropped before the modulo so the result lands in 0..x-1; x must be positive,
		// since x = 0 divides by zero.
		int r = random.nextInt();
		if (r < 0) {
			r = -r;
		}
		return r % x;
	}

	/**
	 * 读取双字节字符串，特殊字符替换为对应的动态文本
	 */
	public static final String readString(InputStream dis, int i) throws IOException {
		byte data[] = new byte[i];
		dis.read(data);

		StringBuffer sb = new StringBuffer("");
		// Each character is two bytes, so i bytes give i/2 characters and an odd last byte is
		// dropped; the marker characters are replaced by text from the game state.
		for (int j = 0; j < i / 2; j++) {
			char c;
			switch ((c = (char) bytesToInt(data, j * 2, 2))) {
			case '$':
				sb.append(GameScreen2.currentWeekdayName());
				break;

			case '+':
				sb.append(GameState.getMaleName());
				break;

			case '-':
				sb.append(GameState.getFemaleName());
				break;

			case '&':
				sb.append(GameScreen2.datePlaceName());
				break;

			case '/':
				sb.append(GameScreen2.currentItemName());
				break;

			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * 当音乐播放结束后，继续循环播放背景音乐
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		// Only player 2 has this listener, so background music resumes when that sound ends.
		if (event == PlayerListener.END_OF_MEDIA){
			playBgm();
		}
	}

	public static final byte readByte(InputStream dis) throws IOException {
		dis.read(byteBuf);
		return byteBuf[0];
	}

	public static final short readShort(InputStream dis) throws IOException {
		dis.read(shortBuf);
		short hi = shortBuf[1];
		hi <<= 8;
		// Little-endian: bytes {0x34, 0x12} give 0x1234, and the high byte keeps its sign.
		return (short) (hi | (shortBuf[0] & 0xff));
	}

	public static final int readInt(InputStream dis) throws IOException {
		dis.read(intBuf);
		return bytesToInt(intBuf, 0, INT_SIZE);
	}

	public static final int bytesToInt(byte data[], int offset, int len) {
		int i = 0;
		// Walks from the last byte to the first, so data is little-endian; only the top byte is
		// sign-extended, e.g. {0x34, 0x12} gives 0x1234 while {0x00, 0xFF} gives -256.
		for (int j = len - 1; j >= 0; j--) {
			i <<= 8;
			if (j == len - 1) {
				i |= data[j + offset];
			}else{
				i |= data[j + offset] & 0xff;
			}
		}
		return i;
	}

    /**
     * 显示用户输入信息界面
     */
    public final void showMaleForm() {
        form = new Form("男主角信息");
        confirmCommand = new Command("确定",Command.OK, 1);
    	backCommand = new Command("返回",Command.BACK, 2);
        // The name is limited to 3 chars and month and day to 2 digits. The numeric constraint
        // lets only digits and a minus sign through; validateInput refuses what is no number.
        nameField = new TextField("请输入男主角姓名", "", 3,TextField.ANY);
        monthField = new TextField("请输入男主角生月", "", 2,TextField.NUMERIC);
        dayField = new TextField("请输入男主角生日", "", 2,TextField.NUMERIC);
        form.append(nameField);
        form.append(monthField);
        form.append(dayField);
        form.addCommand(confirmCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
		display.setCurrent(form);
    }

    /**
     * 处理用户的输入
     */
	public final void commandAction(Command c,Displayable d) {
		if (c == confirmCommand) {
            String name = nameField.getString();
            String month = monthField.getString();
            String day = dayField.getString();

            if (validateInput(name,month,day)) {
                // The title tells the two steps apart: under the male title the input is stored
                // and the form is rebuilt for the female lead.
                if (form.getTitle() == "男主角信息") {
                    maleName = name;
                    // validateInput has already held month to 1..12 and day to the month's length,
                    // so byteValue loses nothing.
                    maleMonth =(Integer.valueOf(month)).byteValue();
                    maleDay =(Integer.valueOf(day)).byteValue();
            		// Items are removed from the highest index down so each delete leaves the
            		// remaining indexes unchanged.
            		form.delete(2);
            		form.delete(1);
            		form.delete(0);
            		form.setTitle("女主角信息");
            		nameField = new TextField("请输入女主角姓名", "", 3,TextField.ANY);
                	monthField = new TextField("请输入女主角生月", "", 2,TextField.NUMERIC);
                	dayField = new TextField("请输入女主角生日", "", 2,TextField.NUMERIC);
                	form.append(nameField);
                	form.append(monthField);
                	form.append(dayField);
                    return;
                }else{
        			GameState.initSession(
                			maleName,maleMonth,maleDay,name,(Integer.valueOf(month)).byteValue(),(Integer.valueOf(day)).byteValue());
        			// Dropping form makes startApp show the game screen after a pause instead of
        			// the finished form.
        			resetFields();
        			GameScreen.clearKeyAction();
        			display.setCurrent(gameView);
        			return;
                }
     		}
		}else if(c == backCommand){
			resetFields();
			GameScreen.clearKeyAction();
			gameView.openMenu(-1);
			display.setCurrent(gameView);
		}
	}

	/**
	 * Clears every form component, including form itself, which startApp checks to choose the
	 * screen.
	 */
	private void resetFields() {
		backCommand = null;
		confirmCommand = null;
		dayField = null;
		monthField = null;
		nameField = null;
		form = null;
		alert =null;
	}


	/**
     * 验证输入信息是否有效
     * @param name 姓名
     * @param month 生月
     * @param day 生日
     * @return 验证结果
     */
	public final boolean validateInput(String name,String month,String day) {
        if (name.length() <= 0) {
			alert=new Alert("输入姓名错误","姓名不能为空",null,AlertType.ALARM);
			display.setCurrent(alert,form);
            return false;
        }
        int nMonth;
        int nDay;
        // The month must lie in 1..12 before it is used to index GameState.daysInMonth in the day
        // check below.
        if (month.length() <= 0 || (nMonth = fieldNumber(month))<= 0 || nMonth > 12) {
			alert = new Alert("输入生月错误","生月要在1-12之间",null,AlertType.ALARM);
			display.setCurrent(alert,form);
            return false;
        }
        // The day must lie between 1 and the table entry for that month, looked up by the month
        // number itself.
        if (day.length() <= 0 || (nDay = fieldNumber(day))<= 0 || nDay > GameState.daysInMonth[nMonth]) {
			alert = new Alert("输入生日错误","生日错误",null,AlertType.ALARM);
			display.setCurrent(alert,form);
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

    /** 加载图片 */
	public static final Image loadImage(String name, int id, int imgId) {

		Image img;
		InputStream dis = openResource(name, id);
		int bytesLength = 0;
		int offset = 0;
		int length = 0;
		byte[] bytes = null;
		try {
			// Layout after the entry offset: a flag byte, then one more byte if the flag is
			// positive, then a sub-image count with one shared offset and length, the sub-images,
			// and finally the base image's length and bytes.
			boolean hasSubImg = (readByte(dis) > 0);
			if (hasSubImg) {
				readByte(dis);
			}
			int numSubImgs = readByte(dis);
			if (numSubImgs > 0) {
				offset = readInt(dis);
				length = readInt(dis);
				// A negative imgId skips every sub-image and leaves the base image unpatched.
				if (imgId >= 0) {
					bytes = new byte[length];
				}
				// Each sub-image has the same length: with 3 of length 16 and imgId 1, the loop
				// skips 16, reads 16, then skips 16.
				for (int i = 0; i < numSubImgs; i++) {
					if (imgId == i) {
						new DataInputStream(dis).readFully(bytes);
					} else {
						dis.skip(length);
					}
				}
			}
			bytesLength = readInt(dis);
			byte imgData[] = new byte[bytesLength];
			new DataInputStream(dis).readFully(imgData);

			// The chosen sub-image overwrites the base data at offset before decoding, e.g. offset
			// 40 and length 16 replace bytes 40 to 55.
			if (bytes != null) {
				System.arraycopy(bytes, 0, imgData, offset, length);
			}
			img = Image.createImage(imgData, 0, imgData.length);
			dis.close();
		} catch (Throwable t) {
			return null;
		}
		return img;
	}

	/**
	 * Decodes one whole pack entry as an image, with its length taken from readResourceBytes.
	 */
	public static final Image loadImageEntry(String filePath, int entry) {
		byte[] data = readResourceBytes(filePath, entry);
		return Image.createImage(data, 0, data.length);
	}

	public static final byte[] stringToBytes(String str) {
		int len = str.length();
		byte data[] = new byte[len * 2];
		// Low byte first, then high byte, the same order bytesToString and readString read back;
		// 'A' becomes {0x41, 0x00}.
		for (int i = 0, index = 0; i < len; i++) {
			char c = str.charAt(i);
			data[index++] = (byte) c;
			data[index++] = (byte) (c >> 8);
		}
		return data;
	}

	public static final String bytesToString(byte temp[], int offset, int len) {
		byte data[] = new byte[len];
		System.arraycopy(temp, offset, data, 0, len);
		StringBuffer sb = new StringBuffer("");
		for (int j = 0; j < len / 2; j++) {
			char c;
			c = (char) bytesToInt(data, j * 2, 2);
			sb.append(c);
		}
		return sb.toString();
	}

	public final void loadSounds() {
		try {
			// Entries 0 to 2 of the sound pack become MIDI players; realize and prefetch are done
			// here so a later start has less to do.
			for (int i = 0; i < 3; i++) {
				InputStream soundStream = openResource("/res/sound.bin", i);
				players[i] = Manager.createPlayer(soundStream,"audio/midi");
				players[i].realize();
				players[i].prefetch();
				if(i == 2)
					players[i].addPlayerListener(this);
				// The level is set only when the player offers a volume control.
				VolumeControl control = (VolumeControl) ((Controllable) players[i]).getControl("VolumeControl");
				if(control != null){
					control.setLevel(100);
				}
				soundStream.close();
			}
		} catch (Exception e) {
			// A failure stops loading, and any players not yet built stay null, which playSound
			// checks for.
			return;
		}
	}

	static final void stopSound() {
		// Stops only the current player; currentSound keeps its index.
		if (currentSound >= 0 && players[currentSound] != null)
			try {
				players[currentSound].stop();
			} catch (Exception exception) {
			}
	}

	public static final void playSound(int idx, int repeat){
		try{
			if (players[idx] == null || !GameScreen.soundOn)
				return;
			if (currentSound >= 0){
				// A request for the sound that is already playing returns without restarting it;
				// any other case stops the current player first.
				if (currentSound != idx || players[currentSound].getState() != Player.STARTED){
					players[currentSound].stop();
				}else{
					return;
				}
			}
			currentSound = idx;
			// The loop count applies from this start; playBgm passes Integer.MAX_VALUE so the
			// music keeps repeating.
			players[currentSound].setLoopCount(repeat);
			players[currentSound].start();
			return;
		} catch (Exception exception) {
		}
	}
	
	static final void playBgm() {
		// Player 0 holds the background music loaded by loadSounds.
		playSound(0,Integer.MAX_VALUE);
	}
	
	/** 打开流，并跳到资源包中指定条目的位置 */
	static final InputStream openResource(String name, int id) {
		int offset = 0;
		try {
			// The path is looked up through the String class, so the names passed here begin with
			// a slash to be found from the archive root.
			InputStream is = name.getClass().getResourceAsStream(name);
			is.read(intBuf);
			int lengthsCount = bytesToInt(intBuf, 0, INT_SIZE);
			// The whole offset table is read, so the skip below measures from the end of the
			// table; an id outside the table leaves offset 0, the first entry.
			for (int i = 0; i < lengthsCount; i++) {
				is.read(intBuf);
				if (i == id) {
					offset = bytesToInt(intBuf, 0, INT_SIZE);
				}
			}
			is.skip(offset);
			return is;
		} catch (Exception e) {
		}
		// Any failure gives null; otherwise the caller owns the open stream and closes it.
		return null;
	}

	/** 读取资源包中指定条目的数据，长度由下一条目的偏移量算出 */
	static final byte[] readResourceBytes(String filePath, int entry) {
		try {
			int offset = 0;
			int length = 0;
			byte bytes[] = null;
			InputStream dis = filePath.getClass().getResourceAsStream(filePath);
			dis.read(intBuf);
			int lengthCount = bytesToInt(intBuf, 0, INT_SIZE);
			for (int i = 0; i < lengthCount; i++) {
				dis.read(intBuf);
				if (i == entry) {
					offset = bytesToInt(intBuf, 0, INT_SIZE);
				}else if(i == entry + 1){
					// An entry's length is the next offset minus its own, so the requested entry
					// needs a following table entry to get a nonzero length.
					length = bytesToInt(intBuf, 0, INT_SIZE) - offset;
				}
			}
			dis.skip(offset);
			bytes = new byte[length];
			new DataInputStream(dis).readFully(bytes);
			dis.close();
			return bytes;
		} catch (Exception e) {
		}
		return null;
	}
}
