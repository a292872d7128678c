/*
 * Runs the game's front end on a full-screen canvas. A background thread requests a repaint about
 * every 100 ms, and each paint both draws and advances the screen selected by the static
 * screenState. Key presses are turned into the static keyAction code, which the per-state handlers
 * read inside paint and then clear, so each press acts once. The flow is splash (0), sound prompt
 * (7), title slide-in (14), menu slide-in (15) and main menu (2); from the menu, the save-slot
 * list (5) and confirm dialog (6) lead to the loading screen (3) and then the GameScreen2 scene
 * (4). stateTimer is shared by all states as a step counter, page offset or animation tick, and
 * most transitions reset it.
 */
package obnoto.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the splash, menu, save-slot and text screens, chosen by screenState; in state 4
 * it passes painting to the GameScreen2 scene.
 */
public final class GameScreen extends Canvas implements Runnable {

  /**
   * Indices 0 to 6 match the menuCursor values handled in updateMainMenu; index 7 is drawn in
   * place of index 3 while soundOn is false.
   */
  static final String[] menuLabels = {
      "返回游戏", "新游戏", "载入进度", "声音 开", "帮助", "关于", "退出", "声音 关"
  };

  /**
   * Per-state counter: the splash step, the loading-screen frame flag, the first line of the help
   * page, or the slide-in tick.
   */
  int stateTimer;
  /**
   * Last mapped key code, set by keyPressed; keyReleased and every handler that consumes it set it
   * back to 0.
   */
  static int keyAction;
  volatile boolean running;
  /**
   * True for the whole of paint(); run() issues no repaint while it is set or while running is
   * false.
   */
  volatile boolean painting;
  static boolean soundOn;

  // save slot data, 3 slots
  boolean[] slotUsed = new boolean[3];
  /**
   * Per slot: [0] is the date text, [1] the weekday text and [2] the name decoded from the record.
   */
  String[][] slotTitles = new String[3][3];
  /**
   * Read from record byte 20 and drawn as that many heart sprites in the slot panel.
   */
  int[] slotHearts = new int[3];
  /**
   * Season computed by GameState.getSeason from the saved month and day; it is used as a theme
   * index for colours.
   */
  byte[] slotSeasons = new byte[3];
  /**
   * Highlighted save slot, always kept in 0..2 by wrapping in updateSlotList.
   */
  int slotIndex;
  /**
   * 0 selects yes and 1 selects no; toggled with XOR.
   */
  int confirmCursor;
  static int savedSlot;
  /**
   * Colour theme for panels and text; drawSaveSlots sets it from the highlighted slot only when
   * that slot is used.
   */
  byte theme;
  /**
   * True when the slot list was opened from the load item; it blocks choosing empty slots, picks
   * the dialog text and is passed to initGame.
   */
  boolean loadingGame;
  static int screenState;
  static int frameCounter;
  /**
   * menuCursor moves within menuFirst..menuLast; a menuFirst of 0 includes the resume item, and 1
   * hides it.
   */
  int menuCursor;
  int menuFirst;
  int menuLast;
  Thread thread;
  GameMIDlet midlet;
  Image titleImage;
  Image footerImage;
  Image logoImage;
  Image logoImage2;
  GameScreen2 scene;
  /**
   * Help or about text and its layout values, all filled by loadText from the resource header.
   */
  String pageText;
  int textWrapWidth;
  int textOriginX;
  int textOriginY;
  int textLineGap;
  /**
   * Time of the last splash draw; the wait steps measure from it.
   */
  long lastTickMillis;

  /**
   * Index 0 is for an empty slot in new-game mode, 1 for loading and 2 for overwriting a used
   * slot; drawConfirmDialog chooses between them.
   */
  static final String[] dialogTexts =
      new String[] {"是否创建新记录？", "要读取这个文档吗？", "要覆盖这个文档吗？"};
  /**
   * One colour per border row: row i of the dialog frame's top and bottom edges uses palette[i].
   */
  static final int[] palette = new int[] {
      0xFF9A4F, 0xFFFAD7, 0xFFD07D, 0xFFB383, 0xFF9A4F, 0xFFB383
  };

  /**
   * Starts the repaint thread and sets screenState to 0, so the first paint begins the splash
   * sequence at step 0.
   */
  public GameScreen(GameMIDlet midlet) {
    this.midlet = midlet;
    this.setFullScreenMode(true);
    this.thread = new Thread(this);
    this.thread.start();
    this.running = true;
    this.painting = false;
    screenState = 0;
  }

  /**
   * Up and down codes (keypad 2 and 8, or directions 18 and 24) toggle the cursor; select codes
   * (5, fire 21, soft key 1) act on it. "No" returns to the slot list. "Yes" records savedSlot and
   * enters state 3 with stateTimer 0, so the loading screen starts on its white frame; a new game
   * also calls midlet.showMaleForm().
   */
  public final void updateConfirmDialog() {
    switch (keyAction) {
      case 2:
      case 8:
      case 18:
      case 24:
        confirmCursor ^= 1;
        break;
      case 5:
      case 21:
      case 0x40000:
        if (confirmCursor == 1) {
          screenState = 5;
          clearKeyAction();
          return;
        } else {
          // confirmed (cursor at position 0)
          savedSlot = slotIndex;
          if (loadingGame) {
            screenState = 3;
            stateTimer = 0;
          } else {
            screenState = 3;
            stateTimer = 0;
            midlet.showMaleForm();
          }
        }
        break;
    }
    // Consumes the key so that the same press does not act again on the next frame.
    clearKeyAction();
  }

  /**
   * A cursor of -1 keeps the previous cursor and range, as when backing out with soft key 2. A
   * cursor of 0 adds the resume item, and 1 starts the list at new game.
   */
  public final void openMenu(int cursor) {
    if (cursor != -1) {
      this.menuCursor = cursor;
      this.menuFirst = cursor;
    }
    // Item 6 (quit) is always the last selectable row.
    this.menuLast = 6;
    screenState = 2;
    this.stateTimer = 0;
    clearKeyAction();
  }

  /**
   * Runs once per frame in state 8. Because it decrements before testing, a stateTimer of 0 or 1
   * opens the menu on this same frame, and a stateTimer of 30 lasts 30 frames.
   */
  public final void tickCountdown() {
    if (--this.stateTimer <= 0) {
      openMenu(1);
    }
  }

  /**
   * Up wraps 0 to 2 and down wraps 2 to 0. Select opens the confirm dialog unless loading was
   * chosen and the slot is empty; in new-game mode any slot may be chosen.
   */
  public final void updateSlotList() {
    switch (keyAction) {
      case 2:
      case 18:
        if (--slotIndex < 0) {
          slotIndex = 2;
        }
        break;
      case 5:
      case 21:
      case 0x40000:
        if (loadingGame && !slotUsed[slotIndex]) {
          break;
        }
        screenState = 6;
        confirmCursor = 0;
        break;
      case 8:
      case 24:
        if (++slotIndex > 2) {
          slotIndex = 0;
        }
        break;
    }
    clearKeyAction();
  }

  /**
   * Moving past either end wraps around. For example, with menuFirst 1 and the cursor on 1,
   * pressing up moves it to 6. Select acts on the current item.
   */
  public final void updateMainMenu() {
    if (keyAction == 2 || keyAction == 18) {
      if (--menuCursor < this.menuFirst) {
        menuCursor = this.menuLast;
      }
    } else if (keyAction == 8 || keyAction == 24) {
      if (++menuCursor > this.menuLast) {
        menuCursor = this.menuFirst;
      }
    } else if (keyAction == 5 || keyAction == 0x40000 || keyAction == 21) {
      switch (menuCursor) {
        // Resume can only be reached when menuFirst is 0, which means the menu was opened from
        // within the game.
        case 0:
          screenState = 4;
          scene.requestRedraw();
          break;
        case 1:
          loadingGame = false;
          // Slot data is refreshed from the record store before the list is shown.
          loadSaveRecords();
          slotIndex = 0;
          screenState = 5;
          break;
        case 2:
          loadingGame = true;
          loadSaveRecords();
          slotIndex = 0;
          screenState = 5;
          break;
        case 3: // toggle sound
          // drawMainMenu reads soundOn on every frame, so the label changes on the next paint.
          soundOn = !soundOn;
          if (soundOn) {
            applySoundSetting();
          } else {
            GameMIDlet.stopSound();
          }
          break;
        case 4: // help
          // Clears the old text before loading the new one; stateTimer 0 makes drawTextPage start
          // at the first line.
          pageText = null;
          pageText = loadText("/res/text.bin", 0);
          screenState = 9;
          this.stateTimer = 0;
          Background.buildBuffer((byte) 0);
          break;
        case 5: // about
          pageText = null;
          pageText = loadText("/res/text.bin", 1);
          screenState = 10;
          this.stateTimer = 0;
          Background.buildBuffer((byte) 0);
          break;
        case 6: // quit
          this.midlet.destroyApp(false);
          break;
      }
    }
  }

  public final void paint(Graphics g) {
    frameCounter++;
    // Keeps run() from requesting another repaint until this frame finishes.
    this.painting = true;

    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(f);

    switch (screenState) {
      case 0:
        drawSplash(g);
        break;
      // Takes two frames: the first paints white, and the second builds the game scene, so the
      // white screen is on display while initGame runs.
      case 3:
        // loading screen before the game scene starts
        if (stateTimer == 0) {
          fillScreen(g, 0xFFFFFF); // solid white
          stateTimer++;
        } else {
          // load the animations, create the scene, init game
          initAnimations();
          // Drops the old scene before building the new one, so both are never held at the same
          // time.
          scene = null;
          scene = new GameScreen2(this);
          scene.initGame(loadingGame);
          screenState = 4;
        }
        break;
      case 15:
        drawMenuSlideIn(g);
        break;
      case 4:
        // Game logic advances once for each frame that is drawn.
        scene.updateScreen();
        scene.render(g);
        break;
      case 14:
        drawTitleSlideIn(g);
        break;
      case 7:
        drawSoundPrompt(g);
        break;
      case 2:
        drawMainMenu(g);
        updateMainMenu();
        // updateMainMenu does not clear the key itself, so it is cleared here.
        clearKeyAction();
        break;
      case 5: // save slot screen
        drawSaveSlots(g);
        updateSlotList();
        break;
      case 6: // confirm dialog
        // The dialog is drawn over the slot list, which stays visible behind it.
        drawSaveSlots(g);
        drawConfirmDialog(g);
        updateConfirmDialog();
        break;
      case 9: // paged text display (help screen)
        drawTextPage(g);
        break;
      case 8: // title screen countdown
        drawTitleScreen(g);
        tickCountdown();
        break;
      case 10: // about page
        drawAboutPage(g);
        break;
      default:
        break;
    }
    this.painting = false;
  }

  public final void drawTextPage(Graphics g) {
    Background.paintBufferShifted(g);
    GameScreen2.drawPanel(g, 0, 10, 240, 300, 2, 0);
    g.setColor(0);

    // Paged text display: show lines from stateTimer to stateTimer + textWrapWidth
    boolean isLastPage = drawPagedText(
        g, this.pageText, this.stateTimer, this.textWrapWidth, this.textOriginX, this.textOriginY, this.textLineGap,
        Graphics.TOP | Graphics.LEFT);

    SpriteBank.get(8).drawFrame(g, 3, 309, 6, GameScreen2.lightFrames[0], 0);
    SpriteBank.get(8).drawFrame(g, 229, 309, 7, GameScreen2.lightFrames[0], 0);
    // Resets the clip, because the sprite draws can leave it narrowed.
    g.setClip(0, 0, 240, 320);

    if (keyAction == 0x40000) {
      if (isLastPage) {
        stateTimer = 0;
      } else {
        stateTimer += this.textWrapWidth;
      }
      clearKeyAction();
    }
  }

  /**
   * A single page with no paging; leaving it is handled by soft key 2 in keyPressed.
   */
  public final void drawAboutPage(Graphics g) {
    Background.paintBufferShifted(g);
    GameScreen2.drawPanel(g, 0, 10, 240, 300, 2, 0);
    g.setColor(0);
    drawWrappedText(g, this.pageText, this.textOriginX, this.textOriginY, this.textLineGap);
    SpriteBank sprite = SpriteBank.get(8);
    sprite.drawFrame(g, 229, 309, 7, GameScreen2.lightFrames[0], 0);
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Soft key 1 turns sound on and starts the music, and soft key 2 turns it off. Both move on to
   * the title slide-in (14) with stateTimer 0. Any other key is discarded.
   */
  public final void drawSoundPrompt(Graphics g) {
    Background.paintBufferShifted(g);
    GameScreen2.drawPanel(g, 0, 10, 240, 300, 2, 0);
    g.setColor(0);
    g.drawString("是 否 使 用 声 音", 120, 0x77, Graphics.TOP | Graphics.HCENTER);
    g.drawString("是", 20, 0x10A, Graphics.TOP | Graphics.LEFT);
    g.drawString("否", 205, 0x10A, Graphics.TOP | Graphics.LEFT);
    if (keyAction == 0x40000) {
      soundOn = true;
      screenState = 14;
      this.stateTimer = 0;
      applySoundSetting();
    } else if (keyAction == 0x80000) {
      soundOn = false;
      screenState = 14;
      this.stateTimer = 0;
    }
    clearKeyAction();
  }

  public final void drawTitleScreen(Graphics g) {
    fillScreen(g, 0xA2E7FB);
    g.drawImage(this.titleImage, 120, (320 - this.titleImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    g.drawImage(this.footerImage, (240 - this.footerImage.getWidth()) / 2, 0xD5, Graphics.TOP | Graphics.LEFT);
    // Passes stateTimer to the scene as its animation value for the side bars.
    this.scene.fillSideBars(g, 0, this.stateTimer);
  }

  public final void drawMainMenu(Graphics g) {
    fillScreen(g, 0xA2E7FB);
    g.drawImage(this.titleImage, 120, (320 - this.titleImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    g.drawImage(this.footerImage, (240 - this.footerImage.getWidth()) / 2, 0xD5, Graphics.TOP | Graphics.LEFT);
    // 0xD8 (216) is 0xC0 (192) plus one 24-pixel row, for the extra resume item when menuFirst is
    // 0.
    int boxHeight = (this.menuFirst == 0) ? 0xD8 : 0xC0;
    drawDialogFrame(g, 115, 40, 120, boxHeight);

    int itemIndex = 0;
    for (int i = this.menuFirst; i <= this.menuLast; i++) {
      g.setColor((menuCursor == i) ? GameScreen2.highlightColors[2] : GameScreen2.textColors[2]);
      int displayIndex = (i == 3 && !soundOn) ? 7 : i;
      g.drawString(menuLabels[displayIndex], 175, 57 + (i - this.menuFirst) * 24, Graphics.TOP | Graphics.HCENTER);
    }

    // Rows start at y 57 and are 24 px apart; the cursor sits 2 px lower than its row.
    int cursorY = 59 + (menuCursor - this.menuFirst) * 24;
    GameScreen2.drawCursor(g, 130, cursorY, false);
  }

  /**
   * Takes one step per frame. Loading steps come between the draw steps, and each wait compares
   * against the time taken at the preceding draw. The logo is shown for more than 1500 ms, and the
   * next two screens for more than 1200 ms each. Step 9 releases the image and moves to the sound
   * prompt with the background buffer built.
   */
  public final void drawSplash(Graphics g) {
    g.setClip(0, 0, 240, 320);
    switch (stateTimer) {
      case 0:
        // Also loads the menu images, sprite banks and sounds, and creates the save records.
        loadAssets();
        stateTimer = 1;
        break;
      case 1:
        g.drawImage(this.logoImage, 120, (320 - this.logoImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        this.lastTickMillis = System.currentTimeMillis();
        stateTimer = 2;
        break;
      case 2:
        // Releases the shown image before the next one is loaded, to limit how many images are
        // held at once.
        this.logoImage = null;
        this.logoImage = GameMIDlet.loadImageEntry("/res/logo.bin", 1);
        this.logoImage2 = GameMIDlet.loadImageEntry("/res/logo.bin", 2);
        stateTimer = 3;
        break;
      case 3:
        if (System.currentTimeMillis() - this.lastTickMillis > 1500L) {
          stateTimer = 4;
        }
        break;
      case 4:
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.logoImage, 12, 15, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.logoImage2, 120, 0x7B, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x9BA6AD);
        g.drawString("示例网络代理发行", 62, 0xD1, Graphics.TOP | Graphics.LEFT);
        this.lastTickMillis = System.currentTimeMillis();
        stateTimer = 5;
        break;
      case 5:
        this.logoImage = null;
        this.logoImage2 = null;
        this.logoImage = GameMIDlet.loadImageEntry("/res/logo.bin", 3);
        stateTimer = 6;
        break;
      case 6:
        if (System.currentTimeMillis() - this.lastTickMillis > 1200L) {
          stateTimer = 7;
        }
        break;
      case 7:
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(
            this.logoImage, (240 - this.logoImage.getWidth()) / 2, (320 - this.logoImage.getHeight()) / 2,
            Graphics.TOP | Graphics.LEFT);
        this.lastTickMillis = System.currentTimeMillis();
        stateTimer = 8;
        break;
      case 8:
        if (System.currentTimeMillis() - this.lastTickMillis > 1200L) {
          stateTimer = 9;
        }
        break;
      case 9:
        this.logoImage = null;
        screenState = 7;
        this.stateTimer = 0;
        Background.buildBuffer((byte) 0);
        break;
    }
  }

  /**
   * The box grows 4 px per frame from 50 px. At stateTimer 36 it reaches 194, is clamped to 192
   * and the menu opens with cursor 1, while this frame still draws. The clip stops 8 px short of
   * the box edge, so labels appear only once the box has reached them.
   */
  public final void drawMenuSlideIn(Graphics g) {
    g.setClip(0, 0, 240, 320);
    fillScreen(g, 0xA2E7FB);
    g.drawImage(this.titleImage, 120, (320 - this.titleImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    g.drawImage(this.footerImage, (240 - this.footerImage.getWidth()) / 2, 0xD5, Graphics.TOP | Graphics.LEFT);

    int boxHeight = 50 + stateTimer * 4;
    if (boxHeight >= 0xC0) {
      boxHeight = 0xC0;
      openMenu(1);
    } else {
      stateTimer++;
    }

    drawDialogFrame(g, 115, 40, 120, boxHeight);
    g.setClip(115, 40, 120, boxHeight - 8);

    for (int i = 1; i <= 6; i++) {
      g.setColor(GameScreen2.textColors[2]);
      int displayIndex = (i == 3 && !soundOn) ? 7 : i;
      g.drawString(menuLabels[displayIndex], 175, 57 + (i - 1) * 24, Graphics.TOP | Graphics.HCENTER);
    }
    g.setClip(0, 0, 240, 320);
  }

  /**
   * The footer enters from off-screen left at 10 px per frame until it passes its centred x, then
   * is clamped there and the menu slide-in starts. For example, with a width of 200 the centred x
   * is 20; the footer starts at -200 and stops on tick 23, when it would reach 30.
   */
  public final void drawTitleSlideIn(Graphics g) {
    g.setClip(0, 0, 240, 320);
    fillScreen(g, 0xA2E7FB);
    g.drawImage(this.titleImage, 120, (320 - this.titleImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

    int slideX = stateTimer * 10 - this.footerImage.getWidth();
    stateTimer++;

    int maxX = (240 - this.footerImage.getWidth()) / 2;
    if (slideX > maxX) {
      slideX = maxX;
      stateTimer = 0;
      screenState = 15;
    }

    g.drawImage(this.footerImage, slideX, 0xD5, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * The background is rebuilt every frame with the current theme. Slot panels are 80 px tall, 88
   * px apart and start at y 43; the cursor follows the same 88-px step. The cursor's last argument
   * is true while the dialog is open.
   */
  public final void drawSaveSlots(Graphics g) {
    if (slotUsed[slotIndex]) {
      theme = slotSeasons[slotIndex];
    }

    Background.buildBuffer(theme);
    Background.paintBufferShifted(g);

    SpriteBank sprite = SpriteBank.get(6);
    GameScreen2.drawPanel(g, 0x43, 5, 0x6A, 0x24, 2, theme);
    g.setColor(GameScreen2.textColors[theme]);
    g.drawString("请选择存档", 120, 0x0D, Graphics.TOP | Graphics.HCENTER);

    for (int i = 0; i <= 2; i++) {
      // An empty slot's text uses theme 0; a used slot's text uses its own season.
      byte savedTheme = 0;
      if (slotUsed[i]) {
        savedTheme = slotSeasons[i];
      }

      GameScreen2.drawPanel(g, 0, 0x2B + 0x58 * i, 240, 80, 2, theme);
      g.setColor(GameScreen2.textColors[savedTheme]);

      if (slotUsed[i]) {
        g.drawString("存档" + (i + 1), 20, 0x3B + i * 0x58, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.slotTitles[i][0], 80, 0x3B + i * 0x58, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.slotTitles[i][1], 142, 0x3B + i * 0x58, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.slotTitles[i][2], 25, 0x54 + i * 0x58, Graphics.TOP | Graphics.LEFT);

        for (int j = 0; j < this.slotHearts[i]; j++) {
          // Hearts are laid out 16 px apart on the name row.
          sprite.drawFrame(g, 0x5A + j * 0x10, 0x54 + i * 0x58 + 4, 8, 0, 0);
        }
        g.setClip(0, 0, 240, 320);
      } else {
        g.drawString("无存档", 20, 0x3B + i * 0x58, Graphics.TOP | Graphics.LEFT);
      }
    }

    SpriteBank.get(8).drawFrame(g, 3, 309, 6, GameScreen2.lightFrames[0], 0);
    SpriteBank.get(8).drawFrame(g, 229, 309, 7, GameScreen2.lightFrames[0], 0);
    GameScreen2.drawCursor(g, 10, 77 + slotIndex * 88, screenState == 6);
  }

  public final void drawConfirmDialog(Graphics g) {
    GameScreen2.drawPanel(g, 40, 60, 160, 80, 2, theme);
    g.setColor(GameScreen2.textColors[theme]);

    if (loadingGame) {
      g.drawString(dialogTexts[1], 120, 78, Graphics.TOP | Graphics.HCENTER);
    } else if (slotUsed[slotIndex]) {
      g.drawString(dialogTexts[2], 120, 78, Graphics.TOP | Graphics.HCENTER);
    } else {
      g.drawString(dialogTexts[0], 120, 78, Graphics.TOP | Graphics.HCENTER);
    }

    g.drawString("是", 120, 96, Graphics.TOP | Graphics.HCENTER);
    g.drawString("否", 120, 114, Graphics.TOP | Graphics.HCENTER);

    // Puts the cursor on the yes row (96) when confirmCursor is 0 and on the no row (114) when it
    // is 1.
    int cursorY = 96 + confirmCursor * 18;
    GameScreen2.drawCursor(g, 85, cursorY, false);
  }

  /**
   * Record id n fills slot n-1. A zero in byte 0 marks an empty slot. Otherwise byte 0 is the
   * month, byte 1 the day, byte 2 a 1-based weekday index, byte 20 the hearts, byte 260 the name
   * length, and the name starts at byte 261. Any exception ends the scan, leaving the slots not
   * yet read with their old values; the records are closed in finally.
   */
  public final void loadSaveRecords() {
    RecordStore rs = null;
    RecordEnumeration re = null;
    try {
      rs = RecordStore.openRecordStore("ObnoTo", true);
      re = rs.enumerateRecords(null, null, false);

      while (re.hasNextElement()) {
        int recordId = re.nextRecordId();
        byte[] record = rs.getRecord(recordId);
        int slotIdx = recordId - 1;

        if (record[0] == 0) {
          slotUsed[slotIdx] = false;
        } else {
          slotUsed[slotIdx] = true;
          byte month = record[0];
          byte day = record[1];
          StringBuffer date = new StringBuffer("");
          // A byte is appended as its decimal number, so month 3 and day 14 give "3月14日".
          date.append(month);
          date.append("月");
          date.append(day);
          date.append("日");

          slotSeasons[slotIdx] = GameState.getSeason(month, day);
          slotTitles[slotIdx][0] = date.toString();

          StringBuffer week = new StringBuffer("星期");
          // The weekday byte is 1-based, so a value of 1 reads weekdayNames[0].
          week.append(GameState.weekdayNames[record[2] - 1]);
          slotTitles[slotIdx][1] = week.toString();

          byte nameLen = record[260];
          slotTitles[slotIdx][2] = GameMIDlet.bytesToString(record, 261, nameLen);
          slotHearts[slotIdx] = record[20];
        }
      }
    } catch (Exception e) {
    } finally {
      GameState.closeRecords(re, rs);
    }
  }

  /**
   * Header byte 2 gives the lines per page, bytes 3 to 5 the x, y and line gap, and bytes 6 to 7
   * the text length in bytes. Characters follow from byte 8, two bytes each, so a length of 40
   * yields 20 characters. A missing resource returns null and leaves the layout fields unchanged.
   */
  public final String loadText(String resource, int index) {
    String result = null;
    byte[] data = GameMIDlet.readResourceBytes(resource, index);
    if (data != null) {
      this.textWrapWidth = GameMIDlet.bytesToInt(data, 2, 1);
      this.textOriginX = GameMIDlet.bytesToInt(data, 3, 1);
      this.textOriginY = GameMIDlet.bytesToInt(data, 4, 1);
      this.textLineGap = GameMIDlet.bytesToInt(data, 5, 1);
      int charCount = GameMIDlet.bytesToInt(data, 6, 2) / 2;
      char[] chars = new char[charCount];
      for (int i = 0; i < charCount; i++) {
        chars[i] = (char) GameMIDlet.bytesToInt(data, i * 2 + 8, 2);
      }
      result = new String(chars);
    }
    return result;
  }

  /**
   * Splits at character 13 and resumes two characters later, so each break takes two characters.
   * Each line is drawn lineHeight below the one before. The loop ends after drawing the tail that
   * follows the last break.
   */
  public final void drawWrappedText(Graphics g, String text, int x, int y, int lineHeight) {
    int lastIdx = 0;
    int idx = 0;
    do {
      idx = text.indexOf(13, lastIdx);
      if (idx == -1) {
        g.drawString(text.substring(lastIdx), x, y, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawString(text.substring(lastIdx, idx), x, y, Graphics.TOP | Graphics.LEFT);
      }
      y += lineHeight;
      lastIdx = idx + 2;
    } while (idx >= 0);
  }

  public final boolean drawPagedText(Graphics g, String text, int skipLines, int maxLines, int x, int y, int lineHeight, int anchor) {
    int lastIdx = 0;
    int idx = 0;
    do {
      idx = text.indexOf(13, lastIdx);
      skipLines--;
      if (skipLines < 0) {
        maxLines--;
        if (idx == -1) {
          g.drawString(text.substring(lastIdx), x, y, anchor);
        } else {
          g.drawString(text.substring(lastIdx, idx), x, y, anchor);
        }
        y += lineHeight;
      }
      lastIdx = idx + 2;
    } while (idx >= 0 && maxLines > 0);
    return idx < 0;
  }

  /**
   * Only when the store has no records, it adds three zero-filled 290-byte records. These get
   * record ids 1 to 3, matching slots 0 to 2, and each reads as empty because byte 0 is zero.
   */
  public final void ensureSaveRecords() {
    RecordStore rs = null;
    RecordEnumeration re = null;
    try {
      rs = RecordStore.openRecordStore("ObnoTo", true);
      re = rs.enumerateRecords(null, null, false);
      if (!re.hasNextElement()) {
        byte[] empty = new byte[290];
        for (int i = 0; i <= 2; i++) {
          rs.addRecord(empty, 0, empty.length);
        }
      }
    } catch (Exception e) {
    } finally {
      GameState.closeRecords(re, rs);
    }
  }

  public final void loadAssets() {
    this.logoImage = GameMIDlet.loadImageEntry("/res/logo.bin", 0);
    this.titleImage = GameMIDlet.loadImageEntry("/res/logo.bin", 4);
    this.footerImage = GameMIDlet.loadImageEntry("/res/logo.bin", 5);
    SpriteBank.load(6);
    SpriteBank.load(7);
    SpriteBank.load(8);
    SpriteBank.load(9);
    this.midlet.loadSounds();
    this.ensureSaveRecords();
  }

  public final void initAnimations() {
    AnimPlayer.initPool();
  }

  public final void drawDialogFrame(Graphics g, int x, int y, int width, int height) {
    for (int i = 0; i < 6; i++) {
      g.setColor(palette[i]);
      g.drawLine(x + 7, y + i, x + width - 7, y + i);
      g.drawLine(x + 7, y + height - i, x + width - 7, y + height - i);
    }
    g.setColor(0xFF9A4F);
    g.drawLine(x + 4, y + 6, x + 4, y + height - 6);
    g.drawLine(x + width - 4, y + 6, x + width - 4, y + height - 6);
    g.setColor(0xFFFAD7);
    g.fillRect(x + 5, y + 6, width - 9, height - 11);

    SpriteBank corners = SpriteBank.get(6);
    corners.drawFrame(g, x, y, 25, 0, 0); // top-left corner
    corners.drawFrame(g, x + width + 1, y, 0x80000019, 0, 0); // top-right (h-mirrored)
    corners.drawFrame(g, x, y + height + 1, 0x40000019, 0, 0); // bottom-left (v-mirrored)
    corners.drawFrame(g, x + width + 1, y + height + 1, 0xC0000019, 0, 0); // bottom-right (both)

    corners.drawFrame(g, x + (width - 50) / 2, y - 13, 0, 0, 0); // top centre piece
    // Resets the clip, because the sprite draws can leave it narrowed.
    g.setClip(0, 0, 240, 320);
  }

  public final void fillScreen(Graphics g, int color) {
    g.setColor(color);
    g.fillRect(0, 0, 240, 320);
  }

  /**
   * Paces repaints to about 100 ms. When less time has passed, it sleeps four fifths of the
   * remainder; for example, 30 ms elapsed gives a 56 ms sleep. The loop ends when stopThread nulls
   * thread or an exception is thrown.
   */
  public final void run() {
    try {
      long lastTime = System.currentTimeMillis();
      while (this.thread != null) {
        if (!this.running || this.painting) {
          continue;
        }
        long delta = System.currentTimeMillis() - lastTime;
        if (delta < 100L) {
          Thread.sleep((100L - delta) * 4L / 5L);
        }
        this.repaint();
        lastTime = System.currentTimeMillis();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Keypad digits map to 1 to 9, with 0 mapping to 11, star to 10 and pound to 12. Directions and
   * fire, by game-action constant or by raw codes -1 to -5, map to 18, 24, 20, 22 and 21. The soft
   * keys map to 0x40000 and 0x80000, and any other key to 0. Because the handlers accept both 2
   * and 18, or 8 and 24, keypad 2 and 8 move cursors just as the direction keys do.
   */
  private final int mapKeyCode(int keyCode) {
    int action = 0;
    switch (keyCode) {
      case Canvas.KEY_NUM1:
        action = 1;
        break;
      case Canvas.KEY_NUM2:
        action = 2;
        break;
      case Canvas.KEY_NUM3:
        action = 3;
        break;
      case Canvas.KEY_NUM4:
        action = 4;
        break;
      case Canvas.KEY_NUM5:
        action = 5;
        break;
      case Canvas.KEY_NUM6:
        action = 6;
        break;
      case Canvas.KEY_NUM7:
        action = 7;
        break;
      case Canvas.KEY_NUM8:
        action = 8;
        break;
      case Canvas.KEY_NUM9:
        action = 9;
        break;
      case Canvas.KEY_NUM0:
        action = 11;
        break;
      case Canvas.KEY_STAR:
        action = 10;
        break;
      case Canvas.KEY_POUND:
        action = 12;
        break;
      case Canvas.UP:
      case -1:
        action = 18; // UP
        break;
      case Canvas.LEFT:
      case -3:
        action = 20; // LEFT
        break;
      case Canvas.RIGHT:
      case -4:
        action = 22; // RIGHT
        break;
      case Canvas.DOWN:
      case -2:
        action = 24; // DOWN
        break;
      case Canvas.FIRE:
      case -5:
        action = 21; // FIRE
        break;
      case -6: // SOFT1
        action = 0x40000;
        break;
      case -7: // SOFT2
        action = 0x80000;
        break;
    }
    return action;
  }

  public final void applySoundSetting() {
    GameMIDlet.playBgm();
  }

  /**
   * In play, soft key 1 opens the menu with resume only when scene.canPause() allows it. In the
   * slot list, help or about screen, soft key 2 returns to the menu with the cursor kept. Any
   * other press is stored as its mapped action.
   */
  public final void keyPressed(int keyCode) {
    if (keyCode == -6) { // SOFT1
      // Soft key 1 during play opens the menu with the resume item, only when the scene is not
      // showing one of its lists or panels.
      if (screenState == 4 && scene.canPause()) {
        openMenu(0);
        clearKeyAction();
        return;
      }
    } else if (keyCode == -7) { // SOFT2
      if (screenState == 5 || screenState == 9 || screenState == 10) {
        this.pageText = null;
        openMenu(-1);
        clearKeyAction();
        return;
      }
    }
    keyAction = mapKeyCode(keyCode);
  }

  public final void keyReleased(int keyCode) {
    // A key pressed and released between two paints is never seen by the per-state handlers.
    keyAction = 0;
  }

  public final int getKeyAction() {
    return keyAction;
  }

  public static final void clearKeyAction() {
    keyAction = 0;
  }

  /**
   * Hiding the canvas during play opens the menu with resume and stops the sound; in other states
   * nothing changes.
   */
  public final void hideNotify() {
    if (screenState == 4) {
      openMenu(0);
      GameMIDlet.stopSound();
      return;
    }
  }

  public final void stopThread() {
    // With thread set to null, run() leaves its loop at the next check.
    this.running = false;
    this.thread = null;
  }
}
