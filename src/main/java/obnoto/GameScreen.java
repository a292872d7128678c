/*
 * Runs the game screen as a state machine: its own thread calls repaint about every 100 ms, and
 * paint dispatches on state to a draw method that also reads the pending key and may move to
 * another state. The start-up path goes through the title logos, a sound prompt, a title slide-in
 * and an unfolding menu. The menu leads to save-slot selection and a confirm dialog that builds a
 * GameScene, or to the help and about text pages. keyPressed stores a translated action in
 * keyAction, the handlers consume it and call clearKey, and keyReleased clears it as well. Save
 * slots are two records in the record store "ObnoTo", and a record whose first byte is 0 counts as
 * empty.
 */
package obnoto;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 基于Canvas类的游戏画板类。游戏的初始化、菜单制作以及游戏页面切换和总体逻辑控制都在该类完成。
 *
 */

public final class GameScreen extends Canvas implements Runnable {

    /**
     * These are the values of state; paint switches on the same numbers written as literals, so a
     * new state needs a matching case there.
     */
    private static final int STATE_TITLE = 0;
    private static final int STATE_MAIN_MENU = 2;
    private static final int STATE_PLAYING_NEW_GAME = 3;
    private static final int STATE_PLAYING = 4;
    private static final int STATE_SELECT_MENU = 5;
    private static final int STATE_OVERWRITE_MENU = 6;
    private static final int STATE_SOUND_PROMPT = 7;
    private static final int STATE_TRANSITION = 8;
    private static final int STATE_HELP_PAGE = 9;
    private static final int STATE_ABOUT_PAGE = 10;
    private static final int STATE_SLIDE_IN = 14;
    private static final int STATE_SLIDE_MENU = 15;
    /**
     * Indexed by menu row 0 to 6; entry 7 is shown in place of entry 3 when soundOn is false.
     */
    static final String[] menuLabels = new String[]{
            "\u8FD4\u56DE\u6E38\u620F",
            "\u65B0\u6E38\u620F",
            "\u8F7D\u5165\u8FDB\u5EA6",
            "\u58F0\u97F3 \u5F00",
            "\u5E2E\u52A9",
            "\u5173\u4E8E",
            "\u9000\u51FA",
            "\u58F0\u97F3 \u5173"};
    /**
     * Backdrop colours selected by colorIndex or by a slot's stored colour; the same index also
     * selects GameScene.textColors.
     */
    static final int[] bgColors = {
            16747433,
            6608987,
            16556868,
            7515646};
    /**
     * drawConfirmDialog shows entry 1 in load mode, entry 2 for an occupied slot, and entry 0
     * otherwise.
     */
    static final String[] dialogTexts = {
            "\u662F\u5426\u521B\u5EFA\u65B0\u8BB0\u5F55\uFF1F",
            "\u8BFB\u53D6\u8FD9\u4E2A\u6587\u6863\u5417\uFF1F",
            "\u8986\u76D6\u8FD9\u4E2A\u6587\u6863\u5417\uFF1F"};
    /**
     * Eight colours, drawn by drawStripes as 8-pixel columns mirrored about the centre.
     */
    static final int[] stripeColors = {
            6588671, 6595583, 6734079, 7985407, 10350847, 12255230, 14024703, 15728639};
    static boolean soundOn;
    /**
     * Incremented once per paint call.
     */
    static int frames = 0;
    /**
     * Set to the selected slot when the dialog is confirmed, before state 3 creates the GameScene.
     */
    static int lastSlot = 0;
    /**
     * The slot arrays are filled by loadSaves, where index 0 and index 1 come from records 1 and
     * 2.
     */
    int[] slotIntimacy = new int[2];
    boolean running;
    boolean loadMode;
    boolean[] slotUsed = new boolean[2];
    String[][] slotInfo = {new String[3], new String[3]};
    byte[] slotColor = new byte[2];
    /**
     * True while paint runs; the timer thread does not request another repaint during that time.
     */
    boolean painting;
    GameMIDlet midlet;
    Image titleImage;
    Image logoImage;
    Image brandImage;
    GameScene play;
    String text;
    int textLines;
    int textX;
    int textY;
    int textLineGap;
    int state;
    Thread thread;
    int menuIndex;
    int menuLast;
    long timestamp;
    /**
     * Meaning depends on state: title step, slide position, first line of the text page, or
     * transition countdown.
     */
    int stepCount;
    /**
     * Save slot under the cursor, 0 or 1.
     */
    int selected;
    /**
     * Confirm dialog row: 0 for the first option, 1 for the second.
     */
    int choice;
    /**
     * Slot page colour; it keeps the last occupied slot's colour while an empty slot is selected.
     */
    byte colorIndex;
    /**
     * Last action from mapKey, or 0 when nothing is pending.
     */
    int keyAction;
    /**
     * First menu row shown: 0 includes the return-to-game row, 1 leaves it out.
     */
    int menuFirst;

    public GameScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        thread = new Thread(this);
        // The thread starts before running is set, so until the next line runs its loop only
        // spins, with no repaint.
        thread.start();
        running = true;
        painting = false;
        state = STATE_TITLE;
    }

    /**
     * 绘制提示框，判断是否选择音效开启。
     *
     * @param graphics 画刷
     */
    public final void drawPrompt(Graphics graphics) {
        drawBackground(graphics, 0);
        GameScene.drawWindow(graphics, 0, 5, 128, 135, 2, 0);
        graphics.setColor(0);
        graphics.drawString("\u662F \u5426 \u4F7F \u7528 \u58F0 \u97F3", 64, 55, 17);
        graphics.drawString("\u5426", 112, 120, 20);
        graphics.drawString("\u662F", 7, 120, 20);
        // 262144 and 524288 are the left and right soft-key actions from mapKey.
        if (keyAction == 262144) { // 按下左软键，选择了“是”。
            soundOn = true;
            state = STATE_SLIDE_IN; // 切换到“标题飞入”状态
            stepCount = 0;
            startMusic();
        } else if (keyAction == 524288) { // 按下右软键，选择了“否”
            soundOn = false;
            state = STATE_SLIDE_IN; // 切换到“标题飞入”状态
            stepCount = 0;
        }
        clearKey(); // 消除键盘事件记录
    }

    /**
     * 处理确认对话框中“是”或“否”的选择。
     */
    public final void confirmChoice() {
        // Actions come from mapKey: 2 and 8 are the digit keys 2 and 8, and 18 and 24 are the up
        // and down keys.
        switch (keyAction) {
            case 2:
            case 8:
            case 18:
            case 24: // 上下键切换“是”/“否”
                // XOR flips choice between 0 and 1.
                choice ^= 1;
                break;
            case 5:
            case 21:
            case 262144: // 确认当前选项
                if (choice == 1) { // 如果选择为“否”
                    state = STATE_SELECT_MENU; // 返回存档选择页面
                    clearKey();
                    return;
                }
                // Both paths record the slot and enter state 3, which creates the GameScene on a
                // later frame.
                lastSlot = selected;
                if (loadMode) { // 如果是读取存档页面，则进入游戏页面状态。
                    state = STATE_PLAYING_NEW_GAME;
                    stepCount = 0;
                } else { // 如果是新建存档页面，则通知MIDlet，并进入游戏页面状态。
                    state = STATE_PLAYING_NEW_GAME;
                    stepCount = 0;
                    // Only a new game calls prepareNewGame; paint later passes loadMode to
                    // play.start.
                    midlet.prepareNewGame();
                }
                break;
            default:
                break;
        }
        clearKey();
    }

    /**
     * 绘制过场动画，从一副画面过场到下一幅画面。
     *
     * @param graphics 画刷
     */
    public final void drawTransition(Graphics graphics) {
        drawStripes(graphics);
        graphics.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, 80, 20);
        // countdown lowers stepCount each frame, and that value is passed to play.fillPattern.
        play.fillPattern(graphics, 0, stepCount);
    }

    /**
     * 绘制文本页面。<br>
     * 该页面分别为：帮助、关于等游戏文档页。 <br>
     *
     * @param graphics 画刷
     */
    public final void drawTextPage(Graphics graphics) {
        drawBackground(graphics, 0);
        GameScene.drawWindow(graphics, 0, 5, 128, 135, 2, 0);
        graphics.setColor(0);
        // stepCount holds the number of lines already paged past, and textLines lines fit on one
        // page.
        boolean finished = drawWrappedText(graphics, text, stepCount, textLines, textX, textY, textLineGap, 20); // 绘制帮助文本
        Resources.get(4).draw(graphics, 3, 150, 21, GameScene.palette[0], 0);
        Resources.get(4).draw(graphics, 115, 150, 22, GameScene.palette[0], 0);
        if (keyAction == 262144) { // 如果按下左软键
            if (finished) { // 如果绘制完成
                stepCount = 0; // 重置行数
            } else {
                stepCount += textLines; // 记录下一页绘制行数
            }
            clearKey();
        }
    }

    /**
     * 绘制存档选择页面。<br />
     * 该页面实际是登记存档和选择存档以及覆盖存档的窗口。<br />

     *
     * @param graphics 画刷
     */
    public final void drawSaveSlots(Graphics graphics) {
        if (slotUsed[selected]) { // 如果所选存档被使用
            colorIndex = slotColor[selected]; // 从该存档中获取背景色
        }
        // bgColors has four entries, so slot colours must be 0 to 3.
        drawBackground(graphics, colorIndex);
        GameScene.drawWindow(graphics, 11, 3, 106, 30, 2, colorIndex);
        graphics.setColor(GameScene.textColors[colorIndex]);
        graphics.drawString("\u8BF7\u9009\u62E9\u6E38\u620F\u5B58\u6863", 64, 13, 17);
        // Slot i's window sits at y 38 + 54i (38 and 92), with text rows at 49 + 54i and 66 + 54i.
        for (int i = 0; i <= 1; i++) { // 绘制两个存档窗口
            byte color = 0;
            if (slotUsed[i]) { // 如果所选存档被使用
                color = slotColor[i]; // 获取该存档背景色
            }
            GameScene.drawWindow(graphics, 0, 38 + 54 * i, 128, 50, 2, colorIndex);
            // Text colour follows each slot's own stored colour (0 for an empty slot), while the
            // windows use colorIndex.
            graphics.setColor(GameScene.textColors[color]);
            if (slotUsed[i]) { // 如果存档被使用，并读取该存档的部分信息
                graphics.drawString(slotInfo[i][0], 10, 49 + i * 54, 20);
                graphics.drawString(slotInfo[i][1], 65, 49 + i * 54, 20);
                graphics.drawString(slotInfo[i][2], 10, 66 + i * 54, 20);
                graphics.drawString("\u4EB2\u5BC6\u5EA6:" + slotIntimacy[i], 65, 66 + i * 54, 20);
            } else { // 如果存档没有被使用，则提示。
                graphics.drawString("\u65E0\u5B58\u6863", 10, 49 + i * 54, 20);
            }
        }
        Resources.get(4).draw(graphics, 3, 150, 21, GameScene.palette[0], 0);
        Resources.get(4).draw(graphics, 115, 150, 22, GameScene.palette[0], 0);
        // The cursor sits at y 54 + 54 * selected; the last argument is true while the confirm
        // dialog (state 6) is open.
        GameScene.drawCursor(graphics, 0, 54 + selected * 54, this.state == 6); // 绘制选择光标
    }

    /**
     * 用指定序号的背景色填充屏幕。
     *
     * @param graphics 画刷
     * @param index    背景色序号
     */
    public final void drawBackground(Graphics graphics, int index) {
        fillScreen(graphics, bgColors[index]);
    }

    /**
     * 绘制弹出覆盖存档确认的小窗口和内部选项。
     *
     * @param graphics 画刷
     */
    public final void drawConfirmDialog(Graphics graphics) {
        GameScene.drawWindow(graphics, 9, 35, 110, 66, 2, colorIndex);
        graphics.setColor(GameScene.textColors[colorIndex]);
        // Load mode takes priority over the occupied check, so a loaded slot always shows entry 1.
        if (loadMode) {
            graphics.drawString(dialogTexts[1], 64, 50, 17);
        } else if (slotUsed[selected]) {
            graphics.drawString(dialogTexts[2], 64, 50, 17);
        } else {
            graphics.drawString(dialogTexts[0], 64, 50, 17);
        }
        graphics.drawString("\u662F", 64, 65, 17);
        graphics.drawString("\u5426", 64, 80, 17);
        // The cursor moves 15 px per option: y 65 for choice 0 and y 80 for choice 1.
        GameScene.drawCursor(graphics, 45, 65 + choice * 15, false);
    }

    /**
     * 绘制开头的LOGO画面。
     *
     * @param graphics 画刷
     */
    public final void drawTitle(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        // One step runs per paint. Each image load comes in the frame after a logo is drawn, so
        // the wait in the following step, measured from the draw, includes the load time.
        switch (stepCount) {
            case 0:
                loadAssets(); // 加载资源。
                stepCount = 1;
                break;
            case 1:
                graphics.drawImage(this.logoImage, 64, (160 - this.logoImage.getHeight()) / 2, 17);
                this.timestamp = System.currentTimeMillis();
                stepCount = 2;
                break;
            case 2:
                logoImage = null; // 释放旧图片后加载下一组LOGO
                logoImage = GameMIDlet.loadImage("/res/logo.bin", 1);
                brandImage = GameMIDlet.loadImage("/res/logo.bin", 2);
                stepCount = 3;
                break;
            case 3:
                // 2200 ms counted from the draw in step 1.
                if (System.currentTimeMillis() - this.timestamp > 2200L) {
                    stepCount = 4;
                }
                break;
            case 4:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(this.logoImage, 3, 10, 20);
                graphics.drawImage(this.brandImage, 6, 80, 20);
                graphics.setColor(155, 166, 173);
                graphics.drawString("\u65B0\u6D6A\u65E0\u7EBF\u4EE3\u7406\u53D1\u884C", 25, 125, 20);
                this.timestamp = System.currentTimeMillis();
                stepCount = 5;
                break;
            case 5:
                this.logoImage = null; // 释放旧图片后加载下一段LOGO
                this.brandImage = null;
                this.logoImage = GameMIDlet.loadImage("/res/logo.bin", 3);
                stepCount = 6;
                break;
            case 6:
                if (System.currentTimeMillis() - this.timestamp > 1700L) {
                    stepCount = 7;
                }
                break;
            case 7:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(this.logoImage, (128 - this.logoImage.getWidth()) / 2, (160 - this.logoImage.getHeight()) / 2, 20);
                this.timestamp = System.currentTimeMillis();
                stepCount = 8;
                break;
            case 8:
                if (System.currentTimeMillis() - this.timestamp > 1700L) {
                    stepCount = 9;
                }
                break;
            case 9:
                this.logoImage = null;
                // Hands over to the sound prompt.
                state = STATE_SOUND_PROMPT;
                stepCount = 0;
        }
    }

    /**
     * 绘制左右对称的渐变竖条作为背景。
     *
     * @param graphics 画刷
     */
    public final void drawStripes(Graphics graphics) {
        // With i = 0, columns fill x 0 and 120; with i = 7, they fill x 56 and 64. The sixteen
        // 8-pixel columns cover all 128 pixels.
        for (int i = 0; i < 8; i++) {
            graphics.setColor(stripeColors[i]);
            graphics.fillRect(i * 8, 0, 8, 160);
            graphics.fillRect(128 - (i + 1) * 8, 0, 8, 160);
        }
    }

    /**
     * 绘制带有“开始新游戏”、“读取进度”、“声音开/关”、“帮助”、“关于”、“退出”功能按键的页面。
     *
     * @param graphics 画刷
     */
    public final void drawMenu(Graphics graphics) {
        drawStripes(graphics);
        graphics.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, 80, 20);
        // Height 113 fits seven rows (rows 0 to 6 at y 36 to 126); height 98 fits the six rows
        // from 1.
        fillPanel(graphics, 30, 30, 68, menuFirst == 0 ? 113 : 98);
        for (int i = menuFirst; i <= menuLast; i++) {
            graphics.setColor(menuIndex == i ? GameScene.highlightColors[2] : GameScene.textColors[2]);
            // Row 3 shows the label for the current sound setting.
            int index = i == 3 && !soundOn ? 7 : i;
            graphics.drawString(menuLabels[index], 64, 36 + (i - menuFirst) * 15, 17);
        }
        // The cursor uses the same row formula as the labels.
        GameScene.drawCursor(graphics, 32, 36 + 15 * (menuIndex - menuFirst), false);
    }

    /**
     * 绘制主菜单面板逐步展开的动画，展开完成后进入主菜单。
     *
     * @param graphics 画刷
     */
    public final void drawSlideMenu(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        drawStripes(graphics);
        graphics.drawImage(this.titleImage, (128 - this.titleImage.getWidth()) / 2, 80, 20);
        // The panel grows 4 px per frame from 40: stepCount 14 gives 96, and stepCount 15 gives
        // 100, which is clamped to 98. That equals drawMenu's height for menuFirst 1, and the menu
        // then takes over.
        int y = 40 + stepCount * 4;
        if (y >= 98) {
            y = 98;
            enterMenu(1);
        } else {
            stepCount += 1;
        }
        fillPanel(graphics, 30, 30, 68, y);
        // The clip ends 8 px above the panel bottom, so labels appear only as the panel grows past
        // them.
        graphics.setClip(30, 30, 68, y - 8);
        graphics.setColor(GameScene.textColors[2]);
        for (int i = 1; i <= 6; i++) {
            int index = i == 3 && !soundOn ? 7 : i;
            graphics.drawString(menuLabels[index], 64, 36 + (i - 1) * 15, 17);
        }
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * 绘制标题图片从左侧飞入的效果。
     *
     * @param graphics 画刷
     */
    public final void drawSlideIn(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        drawStripes(graphics);
        // The title moves 10 px per frame from fully off the left edge; with width 100 it goes
        // -100, -90 and so on, until at stepCount 12 x is 20, above the centre 14, so it is
        // clamped and the state changes.
        int x = stepCount++ * 10 - titleImage.getWidth();
        if (x > (128 - titleImage.getWidth()) / 2) {
            x = (128 - titleImage.getWidth()) / 2;
            stepCount = 0;
            state = STATE_SLIDE_MENU;
        }
        graphics.drawImage(titleImage, x, 80, 20);
    }

    /**
     * 从RecordStore中加载所有存档并对其进行分析，包括存档背景色、存档星期以及存档中的文字信息。
     */
    public final void loadSaves() {
        try {
            // Opening with true creates the store if it is absent; ensureSaveFile has normally
            // already added the two records.
            RecordStore store = RecordStore.openRecordStore("ObnoTo", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] valueBuffer = store.getRecord(id);
                // Record ids 1 and 2 map to slots 0 and 1.
                int index = id - 1;
                // Byte 0 holds the month, and 0 marks the slot as empty.
                if (valueBuffer[0] == 0) {
                    slotUsed[index] = false;
                } else {
                    slotUsed[index] = true;
                    byte month = valueBuffer[0];
                    byte day = valueBuffer[1];
                    StringBuffer dateBuffer = new StringBuffer("");
                    dateBuffer.append(month);
                    dateBuffer.append("\u6708");
                    dateBuffer.append(day);
                    dateBuffer.append("\u65E5");
                    slotColor[index] = Calendar.colorOf(month, day);
                    slotInfo[index][0] = dateBuffer.toString();
                    StringBuffer weekBuffer = new StringBuffer("\u661F\u671F");
                    // Byte 2 holds the weekday counted from 1.
                    weekBuffer.append(Calendar.weekdayNames[valueBuffer[2] - 1]);
                    slotInfo[index][1] = weekBuffer.toString();
                    // The memo length is at byte 260 and its text starts at 261; byte 20 holds the
                    // intimacy value.
                    byte memoLen = valueBuffer[260];
                    slotInfo[index][2] = GameMIDlet.readString(valueBuffer, 261, memoLen);
                    slotIntimacy[index] = valueBuffer[20];
                }
            }
            // Any exception skips the rest, leaving the slot arrays with whatever they held
            // before.
            records.destroy();
            store.closeRecordStore();
        } catch (Exception ignored) {

        }
    }

    /**
     * 从二进制文件中读取帮助、关于等文本数据及其显示参数。
     *
     * @param path 文件路径
     * @param id   文本id
     * @return 文本内容
     */
    public final String loadText(String path, int id) {
        String result = null;
        byte[] data = GameMIDlet.loadData(path, id);
        if (data != null) {
            // Header layout: byte 2 lines per page, byte 3 x, byte 4 y, byte 5 line gap, and bytes
            // 6 to 7 the text length in bytes.
            textLines = GameMIDlet.readInt(data, 2, 1);
            textX = GameMIDlet.readInt(data, 3, 1);
            textY = GameMIDlet.readInt(data, 4, 1);
            textLineGap = GameMIDlet.readInt(data, 5, 1);
            // A length of 20 gives 10 characters, read two bytes each from bytes 8 to 27.
            int strLen = GameMIDlet.readInt(data, 6, 2) / 2;
            char[] buffer = new char[strLen];
            for (int i = 0; i < strLen; i++) {
                buffer[i] = (char) GameMIDlet.readInt(data, 8 + i * 2, 2);
            }
            result = new String(buffer);
        }
        // Null when the resource could not be loaded.
        return result;
    }

    /**
     * 绘制带有换行功能的文本。
     *
     * @param graphics  画刷对象
     * @param text      文本内容。
     * @param skipLines 跳过行数。
     * @param maxLines  每次绘制最多可取行数。
     * @param x         起始坐标x
     * @param y         起始坐标y
     * @param lineGap   行间距
     * @param anchor    绘制锚。
     * @return 绘制是否完成
     */
    public final boolean drawWrappedText(Graphics graphics, String text, int skipLines, int maxLines, int x, int y, int lineGap, int anchor) {
        // Lines are separated by "\r\n": the first skipLines lines are passed over, then up to
        // maxLines lines are drawn lineGap apart.
        int newLine = 0;
        int start = 0;
        do {
            newLine = text.indexOf('\r', start);
            if (--skipLines < 0) {
                maxLines--;
                if (newLine == -1) {
                    graphics.drawString(text.substring(start), x, y, anchor);
                } else {
                    graphics.drawString(text.substring(start, newLine), x, y, anchor);
                }
                y += lineGap;
            }
            start = newLine + 2; // 跳过"\r\n"
        } while (newLine >= 0 && maxLines > 0);
        // For "A\r\nB\r\nC" with skip 0 and max 2, A and B are drawn and the result is false; with
        // skip 2 only C is drawn and the result is true.
        if (newLine < 0) {
            return true;
        }
        return false;
    }

    /**
     * 确保存储中已有两条空存档记录。
     */
    public final void ensureSaveFile() {
        try {
            RecordStore store = RecordStore.openRecordStore("ObnoTo", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            // Only a store with no records gets two 290-byte records with every byte 0.
            // RecordStore numbers them 1 and 2, and loadSaves reads both as empty.
            if (!enumeration.hasNextElement()) {
                byte[] data = new byte[290];
                for (int i = 0; i <= 1; i++) {
                    store.addRecord(data, 0, data.length);
                }
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception ignored) {

        }
    }

    /**
     * 加载资源，包括LOGO、主菜单的标题图片、存档记录以及界面图片资源。
     */
    public final void loadAssets() {
        // Logo image 0 is shown in title step 1; image 4 is the title used from the slide-in
        // onward.
        this.logoImage = GameMIDlet.loadImage("/res/logo.bin", 0);
        titleImage = GameMIDlet.loadImage("/res/logo.bin", 4);
        midlet.loadResources();
        ensureSaveFile();
        // Resource set 4 supplies the corner icons drawn on the text and slot pages.
        Resources.load(3);
        Resources.load(4);
    }

    /**
     * 加载所有精灵资源。
     */
    public final void loadSprites() {
        Sprite.loadAll();
    }

    /**
     * 填充面板。
     *
     * @param graphics 画笔
     * @param x        矩形区域左上角坐标X
     * @param y        矩形区域左上角坐标Y
     * @param width    矩形区域宽度
     * @param height   矩形区域高度
     */
    public final void fillPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16775895);
        graphics.fillRect(x, y, width, height); // 矩形填充坐标
    }

    /**
     * 用纯色填充屏幕区域。
     *
     * @param graphics 画笔。
     * @param color    颜色。
     */
    public final void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 160);
    }

    public final void run() {
        try {
            long previous = System.currentTimeMillis();
            // The loop ends once stopThread clears thread.
            while (this.thread != null) {
                // While paused or painting, the loop skips this pass without sleeping or
                // repainting.
                if (!this.running || this.painting) {
                    continue;
                }
                long elapsed = System.currentTimeMillis() - previous;
                if (elapsed < 100L) {
                    // Sleeps four fifths of the remaining time: after 30 ms elapsed it sleeps 56
                    // ms, aiming at about one repaint per 100 ms.
                    Thread.sleep((100L - elapsed) * 4L / 5L);
                }
                repaint();
                previous = System.currentTimeMillis();
            }
        } catch (Exception ignored) {

        }
    }

    public final void paint(Graphics graphics) {
        frames += 1;
        this.painting = true;
        // Small plain system font (FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL) for all text.
        graphics.setFont(Font.getFont(0, 0, 8));
        switch (state) {
            case 0:
                drawTitle(graphics);
                break;
            case 14:
                drawSlideIn(graphics);
                break;
            case 15:
                drawSlideMenu(graphics);
                break;
            case 2:
                drawMenu(graphics);
                // The key is handled after drawing, so a cursor move shows on the next frame.
                activateOrMove();
                clearKey();
                break;
            case 3:
                // The first frame paints white, and the next does the slow sprite loading and
                // GameScene creation, so the white screen stays up meanwhile.
                if (stepCount == 0) {
                    fillScreen(graphics, 16777215);
                    stepCount += 1;
                } else {
                    loadSprites();
                    play = null;
                    play = new GameScene(this);
                    play.start(loadMode);
                    state = STATE_PLAYING;
                }
                break;
            case 4:
                // The scene is updated before it is rendered on each frame.
                play.updateScene();
                play.render(graphics);
                break;
            case 5:
                drawSaveSlots(graphics);
                selectSlot();
                break;
            case 6:
                drawSaveSlots(graphics);
                drawConfirmDialog(graphics);
                // The dialog is drawn over the slot page, then the key is applied to it.
                confirmChoice();
                break;
            case 7:
                drawPrompt(graphics);
                break;
            case 8:
                drawTransition(graphics);
                countdown();
                break;
            case 9:
            case 10:
                drawTextPage(graphics);
                break;
            default:
                break;
        }
        painting = false;

    }

    /**
     * -1 keeps the current menuIndex and menuFirst, so returning from a page restores the old
     * cursor; 0 shows the return-to-game row and 1 hides it. menuLast is set to 6 on every call.
     */
    public final void enterMenu(int index) {
        if (index != -1) {
            menuIndex = index;
            menuFirst = index;
        }
        menuLast = 6;
        state = STATE_MAIN_MENU; // 切换为“主菜单”状态。
        stepCount = 0;
        clearKey();
    }

    /**
     * 判断是否退出倒数
     */
    public final void countdown() {
        // Counts down from the stepCount held on entering state 8; at 0 or below, the menu opens
        // at row 1.
        if (--stepCount <= 0) { // 过场步数归零，
            enterMenu(1); // 进入主菜单页面
        }
    }

    /**
     * 处理存档选择页面的按键：上下切换存档，确认时弹出确认对话框。
     */
    public final void selectSlot() {
        switch (keyAction) {
            case 2:
            case 18:
                // Wraps around, so up from slot 0 goes to slot 1.
                if (--selected < 0) {
                    selected = 1;
                }
                break;
            case 5:
            case 21:
            case 262144:
                // In load mode an empty slot cannot be chosen; the key is dropped and the page
                // stays.
                if (loadMode && !slotUsed[selected]) { // 读取模式下不能选择空存档
                    clearKey();
                    return;
                }
                state = STATE_OVERWRITE_MENU; // 弹出确认对话框
                choice = 0;
                break;
            case 8:
            case 24:
                // Wraps around, so down from slot 1 goes to slot 0.
                if (++selected > 1) {
                    selected = 0;
                }
                break;
            default:
                break;
        }
        clearKey();
    }

    /**
     * 处理主菜单的按键：上下移动光标，确认时执行所选菜单项。
     */
    public final void activateOrMove() {
        // The cursor wraps within menuFirst..menuLast; with menuFirst 1, up from row 1 goes to row
        // 6.
        if (keyAction == 2 || keyAction == 18) { // 接收上方向键或2键指令
            menuIndex--; // 选择上一项功能
            if (menuIndex < menuFirst) {
                menuIndex = menuLast;
            }
        } else if (keyAction == 8 || keyAction == 24) { // 接收下方向键或8键指令
            menuIndex++; // 选择下一项功能
            if (menuIndex > menuLast) {
                menuIndex = menuFirst;
            }
        } else if (keyAction == 21 || keyAction == 5 || keyAction == 262144) { // 接收确认键、5键或左软键指令
            switch (menuIndex) {
                case 0: // 返回游戏
                    state = STATE_PLAYING; // 切换到“游戏主体页面”状态
                    // Row 0 exists only after enterMenu(0), which keyPressed and hideNotify call
                    // while playing, so play has been created.
                    play.updateState();
                    break;
                case 1: // 切换到“开始新游戏”页面
                    loadMode = false;
                    // Slot data is reread before each visit to the slot page.
                    loadSaves();
                    selected = 0;
                    state = STATE_SELECT_MENU; // 切换到“存档选择页面”状态
                    break;
                case 2: // 切换到“读取进度”页面
                    loadMode = true;
                    loadSaves();
                    selected = 0;
                    state = STATE_SELECT_MENU; // 切换到“存档选择页面”状态
                    break;
                case 3: // 切换当前的音效开关
                    soundOn = !soundOn;
                    if (soundOn) {
                        startMusic(); // 操作音效开启时，开始播放该音乐。
                        break;
                    }
                    GameMIDlet.stopMusic(); // 否则停止该音乐的播放。
                    break;
                case 4:// 切换到“帮助”页面。
                    text = null;
                    text = loadText("/res/text.bin", 0);
                    state = STATE_HELP_PAGE; // 切换到“帮助文本页面”状态
                    stepCount = 0;
                    break;
                case 5: // 切换到“关于”页面。
                    text = null;
                    text = loadText("/res/text.bin", 1);
                    state = STATE_ABOUT_PAGE; // 切换到“关于文本页面”状态
                    stepCount = 0;
                    break;
                case 6:
                    midlet.destroyApp(false); // 退出程序
                    break;
                default:
                    break;
            }
        }
    }

    public final void keyPressed(int key) {
        // Codes -11 and -7 act as a back key here; when not used as back they map to the right
        // soft action 524288.
        if (key == -11 || key == -7) {
            if (state == STATE_PLAYING) { // 处在游戏主体页面状态
                // If play.canAct() is false, the key falls through and is stored as the right soft
                // action.
                if (play.canAct()) {
                    enterMenu(0); // 进入主菜单页面，按首个选项“返回游戏”切换回正在游戏页面
                    clearKey();
                    return;
                }
            } else if (state == 5 || state == 9 || state == 10) { // 在“存档选择页面”、“帮助文本页面”或“关于文本页面”状态
                text = null;
                enterMenu(-1); // -1表示不指定初始选项
                clearKey();
                return;
            }
        }
        keyAction = mapKey(key); // 调用键转换映射方法
    }

    /**
     * Releasing any key clears the pending action, so an action that no paint consumed before the
     * release is lost.
     */
    public final void keyReleased(int key) {
        keyAction = 0;
    }

    public final int getKeyAction() {
        return keyAction;
    }

    public final void clearKey() {
        keyAction = 0;
    }

    /**
     * Digit keys 49 to 57 (Canvas KEY_NUM1 to KEY_NUM9) become actions 1 to 9, so handlers test,
     * for example, 2 or 18 for up. Codes 1, 2, 5, 6 and 8, the values of Canvas UP, LEFT, RIGHT,
     * DOWN and FIRE, are grouped with negative device codes. Unlisted codes give 0.
     */
    private final int mapKey(int keyCode) {
        int action = 0;
        switch (keyCode) {
            case -11:
            case -7:
                action = 524288; // 右软键
                break;
            case -6:
                action = 262144; // 左软键
                break;
            case -5:
            case 8:
                action = 21; // 确认键
                break;
            case -4:
            case 5:
                action = 22; // 右
                break;
            case -3:
            case 2:
                action = 20; // 左
                break;
            case -2:
            case 6:
                action = 24; // 下
                break;
            case -1:
            case 1:
                action = 18; // 上
                break;
            case 35: // #
                action = 12;
                break;
            case 42: // *
                action = 10;
                break;
            case 48: // 0
                action = 11;
                break;
            case 49: // 1
                action = 1;
                break;
            case 50: // 2
                action = 2;
                break;
            case 51: // 3
                action = 3;
                break;
            case 52: // 4
                action = 4;
                break;
            case 53: // 5
                action = 5;
                break;
            case 54: // 6
                action = 6;
                break;
            case 55: // 7
                action = 7;
                break;
            case 56: // 8
                action = 8;
                break;
            case 57: // 9
                action = 9;
                break;
            default:
                break;
        }
        return action;
    }

    public final void hideNotify() {
        if (state == STATE_PLAYING) { // 如果处在游戏主体页面状态，则
            // Only an active game reacts: music stops and the menu opens with its return-to-game
            // row.
            GameMIDlet.stopMusic(); // 停止音乐播放。
            enterMenu(0); // 进入主菜单页面，按首个选项“返回游戏”切换回正在游戏页面
        }
    }

    public final void startMusic() {
        GameMIDlet.playMusic();
    }

    public final void stopThread() {
        // Clearing running stops repaints, and clearing thread ends the run loop.
        running = false;
        thread = null;
    }
}
