/*
 * Runs the front end as a state machine: screen selects what paint draws, and step tracks progress
 * within that screen. A background thread calls repaint about every 100 ms while running is set
 * and no paint is under way. keyPressed stores a mapped action in keyAction, and for most screens
 * the handler that paint calls reads it and then clears it. Startup goes splash (0), sound prompt
 * (7), footer slide (14), menu entrance (15) and main menu (2). The menu leads to save slots (5),
 * confirm (6), game start (3) and play (4), or to help (9) and about (10).
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {
    static final String[] menuLabels = {"返回游戏", "新游戏", "载入进度", "声音 开",
            "帮助", "关于", "退出", "声音 关"};
    /**
     * Per-screen progress counter: the splash phase, an animation frame count, the first visible
     * text line on screen 9, or a countdown on screen 8.
     */
    int step;
    /**
     * Last mapped key action from keyPressed; 0 means none, and handlers reset it after acting so
     * one press acts once.
     */
    int keyAction;
    boolean running;
    /**
     * Set for the length of paint so the repaint thread does not request another frame meanwhile.
     */
    boolean painting;
    static boolean soundEnabled;
    /**
     * Per-slot data that loadSlots fills for the three record slots: filled flag, date, weekday
     * and name strings, icon count and theme code.
     */
    boolean[] slotFilled = new boolean[3];
    String[][] slotInfo = new String[3][3];
    int[] slotCounts = new int[3];
    byte[] slotCodes = new byte[3];
    int cursor;
    /**
     * 0 selects yes and 1 selects no in the confirm box.
     */
    int confirmIndex;
    static int lastSlot;
    byte theme;
    /**
     * True when the slot list was opened to load a save, false for a new game.
     */
    boolean loadMode;
    int screen;
    static int frameCount;
    /**
     * Highlighted menu item, moving within menuTop..menuBottom; menuTop 0 adds the return-to-game
     * item.
     */
    int menuIndex;
    int menuTop;
    int menuBottom;
    Thread thread;
    GameMIDlet midlet;
    Image background;
    Image footer;
    Image logo;
    Image logo2;
    DialogScene scene;
    String pageText;
    /**
     * Layout values that loadText reads from the text resource header; scrollStep is also the
     * number of lines per page on screen 9.
     */
    int scrollStep;
    int textX;
    int textY;
    int lineSpacing;
    long startTime;
    static final String[] confirmTexts = {
        "是否创建新记录？", "要读取这个文档吗？", "要覆盖这个文档吗？"
    };
    /**
     * Six colours for the frame's top and bottom edges, one per pixel row from the outside in.
     */
    static final int[] borderColors = {
        16751183, 16775895, 16765053, 16757635, 16751183, 16757635
    };

    public GameScreen(GameMIDlet midlet) {
        super();
        this.midlet = midlet;
        thread = new Thread(this);
        thread.start();
        // The repaint thread starts before running is set; its loop only repaints once running is
        // true.
        running = true;
        painting = false;
        screen = 0;
    }

    public final void onSelect() {
        switch (keyAction) {
            case 2:
            case 8:
            case 18:
            case 24:
                // Up and down actions flip confirmIndex between 0 and 1.
                confirmIndex ^= 1;
                break;
            case 5:
            case 21:
            case 262144:
                // Choosing no returns to the slot list without touching lastSlot.
                if (confirmIndex == 1) {
                    screen = 5;
                    clearKeyAction();
                    return;
                }
                // Yes remembers the slot and goes to screen 3, which builds the scene over its
                // next two frames; a new game also shows the midlet's info form.
                lastSlot = cursor;
                if (loadMode) {
                    screen = 3;
                    step = 0;
                    break;
                }
                screen = 3;
                step = 0;
                midlet.showMaleInfoForm();
                break;
        }
        clearKeyAction();
    }

    public final void openMenu(int index) {
        // -1 keeps the previous highlight and top item, used when returning from slots or text; 0
        // shows the return-to-game item; 1 starts at new game.
        if (index != -1) {
            menuIndex = index;
            menuTop = index;
        }
        menuBottom = 6;
        screen = 2;
        step = 0;
        clearKeyAction();
    }

    public final void tickWait() {
        // Counts step down once per frame on screen 8 and opens the menu when it reaches 0.
        if (--step <= 0) {
            openMenu(1);
        }
    }

    public final void moveSelection() {
        switch (keyAction) {
            case 2:
            case 18:
                // The cursor wraps over the three slots: up from 0 goes to 2, and down from 2 goes
                // to 0.
                if (--cursor < 0) {
                    cursor = 2;
                }
                break;
            case 5:
            case 21:
            case 262144:
                // In load mode an empty slot ignores selection; otherwise the confirm box opens
                // with yes highlighted.
                if (loadMode && !slotFilled[cursor]) {
                    clearKeyAction();
                    return;
                }
                screen = 6;
                confirmIndex = 0;
                break;
            case 8:
            case 24:
                if (++cursor > 2) {
                    cursor = 0;
                }
                break;
        }
        clearKeyAction();
    }

    public final void activateMenuItem() {
        switch (keyAction) {
            case 2:
            case 18:
                // Navigation wraps within menuTop..menuBottom. Example: with menuTop 1 and
                // menuIndex 1, up gives 0, which is below the top, so the highlight goes to 6.
                if (--menuIndex < menuTop) {
                    menuIndex = menuBottom;
                }
                break;
            case 8:
            case 24:
                if (++menuIndex > menuBottom) {
                    menuIndex = menuTop;
                }
                break;
            case 5:
            case 21:
            case 262144:
                // The action is left set here; paint clears it after this call returns.
                switch (menuIndex) {
                    case 0:
                        screen = 4;
                        scene.resumeGame();
                        break;
                    case 1:
                        loadMode = false;
                        loadSlots();
                        cursor = 0;
                        screen = 5;
                        break;
                    case 2:
                        loadMode = true;
                        loadSlots();
                        cursor = 0;
                        screen = 5;
                        break;
                    case 3:
                        // Turning sound on replays the current sound through showNotify; turning
                        // it off stops playback.
                        soundEnabled = !soundEnabled;
                        if (soundEnabled) {
                            showNotify();
                        } else {
                            GameMIDlet.stopSound();
                        }
                        break;
                    case 4:
                        // Help and about both read a page from text.bin, which also sets the
                        // layout fields, and reset the tile pattern to type 0 for their backdrop.
                        pageText = null;
                        pageText = loadText("/res/text.bin", 0);
                        screen = 9;
                        step = 0;
                        Background.buildTile((byte) 0);
                        break;
                    case 5:
                        pageText = null;
                        pageText = loadText("/res/text.bin", 1);
                        screen = 10;
                        step = 0;
                        Background.buildTile((byte) 0);
                        break;
                    case 6:
                        midlet.destroyApp(false);
                        break;
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        frameCount++;
        painting = true;
        // Font.getFont(0, 0, 8) is the small plain system font.
        g.setFont(Font.getFont(0, 0, 8));
        // Input for the menu, slot list, confirm box, countdown and text screens is handled inside
        // paint after drawing, so each frame reacts to the latest key only.
        switch (screen) {
            case 0:
                paintSplash(g);
                break;
            case 2:
                paintMainMenu(g);
                activateMenuItem();
                clearKeyAction();
                break;
            case 3:
                // Screen 3 takes two frames: the first paints white, and the second releases the
                // popup cache, builds a fresh DialogScene for the chosen mode and switches to
                // play.
                if (step == 0) {
                    fillBackground(g, 16777215);
                    step++;
                } else {
                    releaseCache();
                    scene = null;
                    scene = new DialogScene(this);
                    scene.init(this.loadMode);
                    screen = 4;
                }
                break;
            case 4:
                scene.update();
                scene.drawScreen(g);
                break;
            case 5:
                paintSaveSlots(g);
                moveSelection();
                break;
            case 6:
                paintSaveSlots(g);
                paintConfirmDialog(g);
                onSelect();
                break;
            case 7:
                paintSoundPrompt(g);
                break;
            case 8:
                paintGameView(g);
                tickWait();
                break;
            case 9:
                paintScrollText(g);
                break;
            case 10:
                paintStaticText(g);
                break;
            case 14:
                paintTitleSlide(g);
                break;
            case 15:
                paintMenuEntrance(g);
                break;
        }
        painting = false;
    }

    public final void paintScrollText(Graphics g) {
        Background.paintTileCycle(g);
        DialogScene.drawBox(g, 0, 10, 176, 188, 2, 0);
        g.setColor(0);
        boolean finished = drawScrollingText(g, pageText, step, scrollStep, textX, textY, lineSpacing, 20);
        SpriteBank.get(8)
                .draw(g, 3, 197, 4, DialogScene.colorIndex[0], 0);
        SpriteBank.get(8)
                .draw(g, 165, 197, 5, DialogScene.colorIndex[0], 0);
        if (keyAction == 262144) {
            if (finished) {
                step = 0;
            } else {
                step += scrollStep;
            }
            clearKeyAction();
        }
    }

    public final void paintStaticText(Graphics g) {
        Background.paintTileCycle(g);
        DialogScene.drawBox(g, 0, 10, 176, 188, 2, 0);
        g.setColor(0);
        drawTextLines(g, pageText, textX, textY, lineSpacing);
        SpriteBank.get(8)
                .draw(g, 165, 197, 5, DialogScene.colorIndex[0], 0);
    }

    public final void paintSoundPrompt(Graphics g) {
        Background.paintTileCycle(g);
        DialogScene.drawBox(g, 0, 10, 176, 188, 2, 0);
        g.setColor(0);
        g.drawString("是 否 使 用 声 音", 88, 82, 17);
        g.drawString("是", 15, 168, 20);
        g.drawString("否", 150, 168, 20);
        // 262144 (key -6) turns sound on and replays it, while 524288 (keys -7 and -11) leaves it
        // off; both go on to the footer slide.
        if (keyAction == 262144) {
            soundEnabled = true;
            screen = 14;
            step = 0;
            showNotify();
        } else if (keyAction == 524288) {
            soundEnabled = false;
            screen = 14;
            step = 0;
        }
        clearKeyAction();
    }

    public final void paintGameView(Graphics g) {
        clearScreen(g);
        g.drawImage(background, 0, 0, 20);
        g.drawImage(footer, (176 - footer.getWidth()) / 2, 138, 20);
        // step, which tickWait counts down, is passed to the scene.
        scene.fillScreen(g, 0, step);
    }

    public final void paintMainMenu(Graphics g) {
        clearScreen(g);
        g.drawImage(background, 0, 0, 20);
        g.drawImage(footer, (176 - footer.getWidth()) / 2, 138, 20);
        // The frame is 164 pixels tall for seven items from menuTop 0 and 146 for six, one
        // 18-pixel row less.
        drawFrame(g, 60, 20, 110, menuTop == 0 ? 164 : 146);
        int symbolIndex = 0;
        for (int i = menuTop; i <= menuBottom; i++) {
            g.setColor(menuIndex == i ? DialogScene.lightColors[2] : DialogScene.darkColors[2]);
            // Item 3 shows label 7 while sound is off.
            int labelIndex = (i == 3 && !soundEnabled) ? 7 : i;
            g.drawString(menuLabels[labelIndex], 115, 35 + (i - menuTop) * 18, 17);
        }
        DialogScene.drawArrow(g, 70, 35 + 18 * (menuIndex - menuTop), false);
    }

    public final void paintSplash(Graphics g) {
        // Each call performs one phase and returns, so loading and drawing are spread over frames.
        // Phases 3, 6 and 8 wait 1500, 1200 and 1200 ms after the time stamped by the drawing
        // phase before them.
        switch (step) {
            case 0:
                // Step 0 loads the shared images, sounds, sprite banks and save records before
                // anything is drawn.
                loadAssets();
                step++;
                return;
            case 1:
                g.drawImage(logo, 88, (208 - logo.getHeight()) / 2, 17);
                startTime = System.currentTimeMillis();
                step++;
                return;
            case 2:
                // The next logos are loaded only after the first one has been shown.
                logo = null;
                logo = GameMIDlet.loadImage("/res/logo.bin", 1);
                logo2 = GameMIDlet.loadImage("/res/logo.bin", 2);
                step++;
                return;
            case 3:
                if (System.currentTimeMillis() - startTime > 1500) {
                    step++;
                    return;
                }
                break;
            case 4:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(logo, 12, 15, 20);
                g.drawImage(logo2, 22, 103, 20);
                g.setColor(155, 166, 173);
                g.drawString("示例无线代理发行", 40, 149, 20);
                startTime = System.currentTimeMillis();
                step++;
                return;
            case 5:
                logo = null;
                logo2 = null;
                logo = GameMIDlet.loadImage("/res/logo.bin", 3);
                step++;
                return;
            case 6:
                if (System.currentTimeMillis() - startTime > 1200) {
                    step++;
                    return;
                }
                break;
            case 7:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(logo, (176 - logo.getWidth()) / 2, (208 - logo.getHeight()) / 2, 20);
                startTime = System.currentTimeMillis();
                step++;
                return;
            case 8:
                if (System.currentTimeMillis() - startTime > 1200) {
                    step++;
                    return;
                }
                break;
            case 9:
                logo = null;
                // After the last logo the sound prompt follows, with tile type 0 prepared for its
                // backdrop.
                screen = 7;
                step = 0;
                Background.buildTile((byte) 0);
                return;
            default:
                return;
        }
    }

    public final void paintMenuEntrance(Graphics g) {
        clearScreen(g);
        g.drawImage(background, 0, 0, 20);
        g.drawImage(footer, (176 - footer.getWidth()) / 2, 138, 20);
        // The frame grows 4 pixels a frame from 50; step 24 reaches 146, the six-item menu height,
        // and opens the menu at new game.
        int h = 50 + step * 4;
        if (h >= 146) {
            h = 146;
            openMenu(1);
        } else {
            step++;
        }
        drawFrame(g, 60, 20, 110, h);
        // Clipping 8 pixels inside the frame keeps labels hidden until the frame has grown past
        // them.
        g.setClip(60, 20, 110, h - 8);
        for (int i = 1; i <= 6; i++) {
            g.setColor(DialogScene.darkColors[2]);
            int labelIndex = (i == 3 && !soundEnabled) ? 7 : i;
            g.drawString(menuLabels[labelIndex], 115, 35 + (i - 1) * 18, 17);
        }
        g.setClip(0, 0, 176, 208);
    }

    private final void clearScreen(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(10676219);
        g.fillRect(0, 0, 176, 208);
    }

    public final void paintTitleSlide(Graphics g) {
        clearScreen(g);
        g.drawImage(background, 0, 0, 20);
        // The footer slides in from the left edge at 10 pixels a frame until it passes its centred
        // x, where it is clamped and the menu entrance starts. Example: width 100 centres at 38;
        // step 14 gives 40, which is clamped to 38.
        int pos = step * 10 - footer.getWidth();
        step++;
        if (pos > (176 - footer.getWidth()) / 2) {
            pos = (176 - footer.getWidth()) / 2;
            step = 0;
            screen = 15;
        }
        g.drawImage(footer, pos, 138, 20);
    }

    public final void paintSaveSlots(Graphics g) {
        // A filled slot under the cursor sets the theme; an empty one keeps the previous theme.
        if (slotFilled[cursor]) {
            theme = slotCodes[cursor];
        }
        Background.buildTile(theme);
        Background.paintTileCycle(g);
        SpriteBank bank = SpriteBank.get(6);
        DialogScene.drawBox(g, 37, 2, 102, 32, 2, theme);
        g.setColor(DialogScene.darkColors[theme]);
        g.drawString("选择存档", 88, 10, 17);
        for (int i = 0; i <= 2; i++) {
            byte codeColor = 0;
            if (slotFilled[i]) {
                codeColor = slotCodes[i];
            }
            // Slots are 54-pixel rows from y 35; the text colour follows each slot's own code, 0
            // for empty ones.
            DialogScene.drawBox(g, 0, 35 + 54 * i, 176, 53, 2, theme);
            g.setColor(DialogScene.darkColors[codeColor]);
            if (slotFilled[i]) {
                g.drawString("存档" + (i + 1), 20, 44 + i * 54, 20);
                g.drawString(slotInfo[i][0], 66, 44 + i * 54, 20);
                g.drawString(slotInfo[i][1], 117, 44 + i * 54, 20);
                g.drawString(slotInfo[i][2], 25, 62 + i * 54, 20);
                // One icon per counted item, 14 pixels apart.
                for (int j = 0; j < slotCounts[i]; j++) {
                    bank.draw(g, 70 + j * 14, 65 + i * 54, 8, 0, 0);
                }
            } else {
                g.drawString("无存档", 20, 44 + i * 54, 20);
            }
        }
        SpriteBank.get(8)
                .draw(g, 3, 197, 4, DialogScene.colorIndex[0], 0);
        SpriteBank.get(8)
                .draw(g, 165, 197, 5, DialogScene.colorIndex[0], 0);
        // The arrow tracks the cursor row; its last argument is true while the confirm box is
        // open.
        DialogScene.drawArrow(g, 10, 51 + cursor * 54, screen == 6);
    }

    public final void paintConfirmDialog(Graphics g) {
        DialogScene.drawBox(g, 11, 60, 154, 70, 2, theme);
        Object text = null;
        g.setColor(DialogScene.darkColors[theme]);
        // Loading asks to read the slot; a new game asks to overwrite a filled slot or to create a
        // record in an empty one.
        if (loadMode) {
            g.drawString(confirmTexts[1], 88, 69, 17);
        } else {
            if (slotFilled[cursor]) {
                g.drawString(confirmTexts[2], 88, 69, 17);
            } else {
                g.drawString(confirmTexts[0], 88, 69, 17);
            }
        }
        g.drawString("是", 88, 86, 17);
        g.drawString("否", 88, 103, 17);
        // The arrow sits on yes at y 86 or on no at y 103.
        DialogScene.drawArrow(g, 65, 86 + confirmIndex * 17, false);
    }

    public final void loadSlots() {
        // Any exception ends the scan, and slots already read keep their values.
        try {
            // Record ids map to slots as id - 1, so in a fresh store the three records that
            // createSlots adds fill slots 0 to 2.
            RecordStore store = RecordStore.openRecordStore("ObnoTo", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                byte[] data = store.getRecord(id);
                int slot = id - 1;
                // A zero first byte marks an empty slot; its old strings stay in slotInfo but are
                // not drawn.
                if (data[0] == 0) {
                    slotFilled[slot] = false;
                    continue;
                }
                slotFilled[slot] = true;
                // Record layout read here: byte 0 is the month, byte 1 the day, byte 2 the weekday
                // counted from 1, byte 20 the icon count, byte 260 the name length, and the name
                // starts at byte 261.
                byte month = data[0];
                byte day = data[1];
                StringBuffer dateBuf = new StringBuffer("");
                dateBuf.append(month);
                dateBuf.append("月");
                dateBuf.append(day);
                dateBuf.append("日");
                slotCodes[slot] = DateTable.themeForDate(month, day);
                slotInfo[slot][0] = dateBuf.toString();
                StringBuffer wdBuf = new StringBuffer("星期");
                wdBuf.append(DateTable.weekdayNames[data[2] - 1]);
                slotInfo[slot][1] = wdBuf.toString();
                int offset = 0;
                byte nameLen = data[260];
                slotInfo[slot][2] = GameMIDlet.bytesToString(data, 261, nameLen);
                slotCounts[slot] = data[20];
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final String loadText(String resPackage, int index) {
        String text = null;
        byte[] data;
        // Returns null when the resource cannot be read. Header bytes 2 to 5 hold the scroll step,
        // x, y and line spacing; bytes 6 and 7 hold the text length in bytes, and each character
        // takes two bytes from offset 8. Example: length 10 gives five characters at offsets 8,
        // 10, 12, 14 and 16.
        if ((data = GameMIDlet.readResourceBytes(resPackage, index)) != null) {
            this.scrollStep = GameMIDlet.bytesToInt(data, 2, 1);
            this.textX = GameMIDlet.bytesToInt(data, 3, 1);
            this.textY = GameMIDlet.bytesToInt(data, 4, 1);
            this.lineSpacing = GameMIDlet.bytesToInt(data, 5, 1);
            int charLen = GameMIDlet.bytesToInt(data, 6, 2);
            char[] chars = new char[charLen / 2];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) GameMIDlet.bytesToInt(data, 8 + i * 2, 2);
            }
            return new String(chars);
        }
        return text;
    }

    // Lines are separated by "\r\n"
    public final void drawTextLines(Graphics g, String text, int x, int y, int lineSpacing) {
        int start = 0;
        int end = 0;
        do {
            if ((end = text.indexOf('\r', start)) == -1) {
                g.drawString(text.substring(start), x, y, 20);
            } else {
                g.drawString(text.substring(start, end), x, y, 20);
            }
            y += lineSpacing;
            // Adding 2 skips the \r\n pair; the loop ends after the line with no \r, so text
            // without breaks draws as one line.
            start = end + 2;
        }
        while (end >= 0);
    }

    // Skips the first offset lines, draws at most lines lines; returns true once the text end was reached
    public final boolean drawScrollingText(Graphics g, String text, int offset, int lines, int x, int y, int lineSpacing, int anchor) {
        int start = 0;
        int count = 0;
        int end = 0;
        do {
            end = text.indexOf('\r', start);
            offset--;
            if (offset < 0) {
                lines--;
                if (end == -1) {
                    g.drawString(text.substring(start), x, y, anchor);
                } else {
                    g.drawString(text.substring(start, end), x, y, anchor);
                }
                y += lineSpacing;
            }
            start = end + 2;
        }
        while (end >= 0 && lines > 0);
        return end < 0;
    }

    public final void createSlots() {
        try {
            RecordStore store = RecordStore.openRecordStore("ObnoTo", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            // Only an empty store is seeded, with three zeroed 290-byte records whose zero first
            // byte loadSlots reads as empty.
            if (!enumeration.hasNextElement()) {
                byte[] empty = new byte[290];
                for (int i = 0; i <= 2; i++) {
                    store.addRecord(empty, 0, empty.length);
                }
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Called from splash step 0; sprite banks 6 to 9 are loaded here before any screen draws with
     * them.
     */
    public final void loadAssets() {
        this.logo = GameMIDlet.loadImage("/res/logo.bin", 0);
        this.background = GameMIDlet.loadImage("/res/logo.bin", 4);
        this.footer = GameMIDlet.loadImage("/res/logo.bin", 5);
        this.midlet.loadSounds();
        createSlots();
        SpriteBank.load(6);
        SpriteBank.load(7);
        SpriteBank.load(8);
        SpriteBank.load(9);
    }

    public final void releaseCache() {
        Popup.clear();
    }

    public final void drawFrame(Graphics g, int x, int y, int w, int h) {
        // Row i of the border uses borderColors[i] on both the top and bottom edges, inset 7
        // pixels at each end for the corner sprites.
        for (int i = 0; i < 6; i++) {
            g.setColor(borderColors[i]);
            g.drawLine(x + 7, y + i, x + w - 7, y + i);
            g.drawLine(x + 7, y + h - i, x + w - 7, y + h - i);
        }
        g.setColor(16751183);
        g.drawLine(x + 4, y + 6, x + 4, y + h - 6);
        g.drawLine(x + w - 4, y + 6, x + w - 4, y + h - 6);
        g.setColor(16775895);
        g.fillRect(x + 5, y + 6, w - 9, h - 11);
        SpriteBank sprites = SpriteBank.get(6);
        // Corner sprites and a top-centre sprite from bank 6 finish the frame; the top sprite sits
        // 13 pixels above the frame, centred for a 50-pixel width.
        sprites.draw(g, x, y, 25, 0, 0);
        sprites.draw(g, x + w + 1, y, -2147483623, 0, 0);
        sprites.draw(g, x, y + h + 1, 1073741849, 0, 0);
        sprites.draw(g, x + w + 1, y + h + 1, -1073741799, 0, 0);
        sprites.draw(g, x + (w - 50) / 2, y - 13, 0, 0, 0);
    }

    public final void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
    }

    public final void run() {
        try {
            long prevTime = System.currentTimeMillis();
            // Loops until stop clears thread; any exception ends the loop.
            while (thread != null) {
                if (running && !painting) {
                    long curTime = System.currentTimeMillis();
                    // Keeps frames about 100 ms apart: a frame that took less sleeps 4/5 of the
                    // remainder. Example: 30 ms elapsed gives 400 * 70 / 500 = 56 ms of sleep.
                    if ((curTime - prevTime) < 100L) {
                        Thread.sleep(400L * (100L - (curTime - prevTime)) / 500L);
                    }
                    repaint();
                    prevTime = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
        }
    }

    // Maps device key codes to game actions
    private final int mapKeyCode(int keyCode) {
        int action = 0;
        // Digit keys '1' to '9' give 1 to 9, '*' gives 10, '0' gives 11 and '#' gives 12. Negative
        // codes and a few small codes share the other actions, and anything else gives 0, meaning
        // no action. Menus treat 18 as up, 24 as down, and 5, 21 and 262144 as select.
        switch (keyCode) {
            case -11:
            case -7:
                action = 524288;
                break;
            case -6:
                action = 0x40000;
                break;
            case -5:
            case 8:
                action = 21;
                break;
            case -4:
            case 5:
                action = 22;
                break;
            case -3:
            case 2:
                action = 20;
                break;
            case -2:
            case 6:
                action = 24;
                break;
            case -1:
            case 1:
                action = 18;
                break;
            case 35:
                action = 12;
                break;
            case 42:
                action = 10;
                break;
            case 48:
                action = 11;
                break;
            case 49:
                action = 1;
                break;
            case 50:
                action = 2;
                break;
            case 51:
                action = 3;
                break;
            case 52:
                action = 4;
                break;
            case 53:
                action = 5;
                break;
            case 54:
                action = 6;
                break;
            case 55:
                action = 7;
                break;
            case 56:
                action = 8;
                break;
            case 57:
                action = 9;
                break;
        }
        return action;
    }

    public final void showNotify() {
        GameMIDlet.replayCurrentSound();
    }

    public final void keyPressed(int keyCode) {
        // Keys -7 and -11 act as back. During play they open the menu with its return item only
        // when scene.canMove() allows; otherwise they pass through as action 524288. On slot and
        // text screens they drop the page text and return to the menu where it was left.
        if (keyCode == -7 || keyCode == -11) {
            if (screen == 4) {
                if (scene.canMove()) {
                    openMenu(0);
                    clearKeyAction();
                    return;
                }
            } else if (screen == 5 || screen == 9 || screen == 10) {
                pageText = null;
                openMenu(-1);
                clearKeyAction();
                return;
            }
        }
        keyAction = mapKeyCode(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Releasing any key clears the action, so a press must be read before the key is released.
        keyAction = 0;
    }

    public final int getKeyAction() {
        return keyAction;
    }

    public final void clearKeyAction() {
        keyAction = 0;
    }

    public final void hideNotify() {
        // Losing visibility during play stops sound and opens the menu with its return-to-game
        // item.
        if (this.screen == 4) {
            GameMIDlet.stopSound();
            openMenu(0);
        }
    }

    public final void stop() {
        // Clearing thread ends the repaint loop after its current pass.
        running = false;
        this.thread = null;
    }
}
