/*
 * Runs the play screens of a dating and life simulation. Each frame, updateScreen and render both
 * switch on the shared static state byte. Message and option overlays draw on top of every state
 * and take input before it. Dialog scripts are read from resources into parallel per-line arrays
 * and typed out page by page, and flags on each line start actions that open menus, the city map,
 * shops, lists, letters, fades or other dialogs. Pages are drawn into the shared off-screen buffer
 * and slide in and out through scrollX. The constructor and then initGame must run before
 * updateScreen or render, because initGame creates player and background.
 */
package obnoto.game;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class GameScreen2 {

    /**
     * Id of the dialog now loaded. handleAction action 12 checks it, so the opening dialog 99 goes
     * on to dialog 168 instead of the home menu.
     */
    int dialogId;
    /**
     * Theme colours indexed by player.getCurrentSeason() (0-3), as are highlightColors, bgColors,
     * borderColors and lightFrames.
     */
    static final int[] textColors = {9967373, 1929234, 8990977, 82854};
    /**
     * Colour for the selected menu row or option. The other rows use textColors for the same
     * season.
     */
    static final int[] highlightColors = {16733554, 3969078, 16743936, 5991156};
    /**
     * Number of records read from the dialog file, and the length of every per-line array.
     */
    int lineCount;
    /**
     * Index in the current line where the visible page starts. updateTypewriter moves it to
     * lineEnd + 1 to show the next page.
     */
    int charPos;
    /**
     * Last character index on the current page, inclusive. beginLine sets it, capped at the end of
     * the line.
     */
    int lineEnd;
    /**
     * Next character drawTypewriterText will draw. It runs from charPos up to lineEnd.
     */
    int charIndex;
    /**
     * Set when a panel has to be painted again in full. drawTypewriterBox, drawMessage and
     * drawChoiceBox clear it after painting, and updateTypewriter uses it to replay the characters
     * already typed.
     */
    boolean needsRedraw;
    /**
     * Characters drawn per paint: 1 while typing, 39 (a full page) after a confirm key, or the
     * count to replay after a redraw.
     */
    int charsPerFrame;
    /**
     * True when the current page reaches the end of the line, so confirm moves to the next line
     * instead of the next page.
     */
    boolean lastPage;
    /**
     * Set when a new line or page should start. The next drawTypewriterBox call then runs
     * beginLine.
     */
    boolean textDone;
    /**
     * True once the page is fully typed. The blinking cursor icon then shows, and confirm moves
     * on.
     */
    boolean lineDone;
    /**
     * Index into messages, set by showPrompt. Ids 15, 23 and 27 draw the composed message field
     * instead, and updateMessage picks the next state from this value.
     */
    int messageId;
    /**
     * Static so that isClippedLayout can read it. While true, updateScreen sends all input to
     * updateMessage.
     */
    static boolean showingMessage;
    /**
     * Indexed by the id passed to showPrompt.
     */
    static final String[] messages = {
        "好累，好好睡一觉吧。", "她不在这里", "已经拥有此画", "",
        "没体力了，休息吧。", "没体力了，回家休息吧。", "购买成功。",
        "你已拥有该物品。", "你的金额不足。", "你没有此类物品。",
        "还是两人看的好，回去吧。", "没什么兴趣唱歌。", "还是不要进去了。",
        "你需要购买更高级的技能书才能继续锻炼。", "一天打扮一次就够了。",
        "", "", "你还不满足应聘条件。", "再得到反馈前不能连续应聘工作。",
        "求职信已经发出去了，等通知吧。", "开始努力啦！", "我现在就是这个职业！", "因为迟到被扣工资了。如果迟到次数太多会被解雇，得小心点了。",
        "", "进行了一天繁忙的工作。", "终于完成了！", "糟糕！时间不够，今天没法交稿了。",
        "", "下次要早点开始工作了。", "绘画中。", "没什么礼物可以送。",
        "好感度上升！", "好感度下降！", "亲密度上升！", "能力已为最大值！"
    };
    /**
     * Row of optionLabels shown by the two-choice popup. confirmOption branches on it.
     */
    int optionSet;
    /**
     * Checked before showingMessage in updateScreen and render, so the popup gets input and draws
     * when both are set.
     */
    static boolean showingPopup;
    /**
     * Each row holds a question, the option for optionCursor 0 and the option for optionCursor 1.
     * Row 0 has an empty question, and drawOptionBox takes that text from confirmTexts.
     */
    static final String[][] optionLabels = {
        {"", "马上", "以后吧"},
        {"是否开始工作？", "工作", "取消"},
        {"是否申请此工作？", "申请", "换一个吧"},
        {"你收到了一封信，要看吗？", "阅读", "删除"},
        {"是否接受新工作？", "是", "放弃吧"},
        {"现在休息吗？", "是", "等等"},
        {"你收到了解雇信，要看吗？", "阅读", "删除"},
        {"要画这副作品吗？", "是的", "不想画"},
        {"要送这个给她吗？", "送给她", "换一个吧"},
        {"和她聊天吗？", "聊聊", "算了"},
        {"确定要买这件物品？", "买", "不买"},
        {"是否记录？", "是", "否"}
    };
    /**
     * Map locations 0-14. The same index selects the row in locationLinks and locationCoords and
     * the frame of the marker sprite.
     */
    static final String[] locationNames = {
        "时装店", "中餐厅", "书店", "机场", "家", "电影院", "KTV",
        "公园", "商业街", "西餐厅", "公司", "学校", "酒吧", "剧院", "健身中心"
    };
    /**
     * For each location, the neighbour reached in each of four key directions, with -1 where the
     * marker cannot move. updateMap reads column step / 2 - 1, where step is key % 16. For
     * example, from location 4, key 8 reads column 3 and moves the marker to 8.
     */
    static final int[][] locationLinks = {
        {-1, 12, 6, 4},
        {12, -1, 8, 2},
        {1, -1, 5, -1},
        {-1, 6, -1, 7},
        {0, 12, 6, 8},
        {8, 2, 10, -1},
        {-1, 4, 3, 9},
        {3, 9, -1, 13},
        {4, 1, 9, 5},
        {6, 8, 7, 10},
        {9, 8, 13, 14},
        {13, 14, -1, -1},
        {-1, -1, 4, 1},
        {7, 10, -1, 11},
        {10, 5, 11, -1}
    };
    /**
     * Marker position on the full map image. The x value is compared with the background scroll to
     * decide whether the map must scroll.
     */
    static final int[][] locationCoords = {
        {44, 0},
        {12, 101},
        {14, 142},
        {204, 0},
        {49, 33},
        {97, 142},
        {147, 39},
        {208, 60},
        {92, 65},
        {176, 57},
        {169, 104},
        {227, 154},
        {5, 51},
        {223, 117},
        {185, 167}
    };
    /**
     * Current screen mode, shared by updateScreen, render and the input handlers. It is static so
     * that the static isAtHome and isClippedLayout can read it.
     */
    static byte state;
    /**
     * Saved by changeBackground before the bars close. renderPreviousState uses it to pre-render
     * the scene, and state 22 restores it.
     */
    byte prevState;
    /**
     * Where the player is: 0-14 are map locations, 15 and 16 are rooms of the home, and 17 is the
     * map itself.
     */
    static byte selectedTarget;
    /**
     * Location under the map cursor while browsing the city map.
     */
    byte markerPlace;
    /**
     * Labels of the open submenu. drawSubmenu compares the reference with dateMenu to show the
     * date hint.
     */
    String[] menuItems;
    /**
     * Visible submenu row to menuItems index. Five slots hold the longest menus, roomMenu and
     * statusMenu.
     */
    int[] menuOrder = new int[5];
    /**
     * The index of each label is the choice number that chooseSubmenuEntry tests for its menu.
     */
    static final String[] trainPaintMenu = {"练习绘画", "开始工作", "自己作画", "放弃操作"};
    static final String[] trainWriteMenu = {"练习写作", "开始工作", "放弃操作"};
    static final String[] trainComputerMenu = {"练习电脑", "申请工作", "放弃操作"};
    /**
     * buildRoomMenu leaves out the entry whose target equals selectedTarget, so the room the
     * player is already in is not offered.
     */
    static final byte[] roomTargets = {4, 15, 16, 17};
    static final String[] roomMenu = {"进入客厅", "进入卧室", "进入厨房", "城市地图", "放弃操作"};
    static final String[] dateMenu = {"星期 六", "星期 日", "放弃操作"};
    static final String[] statusMenu = {"查看属性", "看技能书", "查看物品", "工作状态", "放弃操作"};
    /**
     * Animation drawn and stepped by drawAnimation. A null value draws nothing.
     */
    AnimPlayer animation;
    /**
     * Current line of the loaded dialog. It is -1 between loading and the first advanceLine.
     */
    int lineIndex;
    /**
     * Frame counter for the bar fades. It usually runs between 0 and 17 and doubles as the width
     * passed to fillSideBars.
     */
    int animCounter;
    /**
     * Role index for the name plate, or -1 for no plate.
     */
    byte speaker;
    /**
     * Set when the player enters place 2, and cleared when the map opens through dialog action 5.
     */
    boolean hideHeader;
    GameState player;
    GameScreen screen;
    Background background;
    /**
     * Both sprite banks load once, when the class is initialised, and every instance shares them.
     */
    static SpriteBank iconSprite = SpriteBank.load(6);
    static SpriteBank frameSprites = SpriteBank.load(8);
    /**
     * Text of each dialog line. The arrays after it are parallel and indexed by lineIndex.
     */
    String[] lines;
    boolean[][] lineFlags;
    byte[] lineActions;
    byte[] lineJumps;
    byte[] lineTargets;
    byte[] lineUnused;
    byte[] lineAffection;
    byte[] lineHours;
    byte[][] lineAnimations;
    byte[] lineSpeakers;
    /**
     * 0 or 1, toggled with XOR in the option popup and in the dialog choice.
     */
    int optionCursor;
    /**
     * Static, because currentWeekdayName reads it. In the date menu it keeps the chosen weekday
     * row until bookDate.
     */
    static int menuCursor;
    /**
     * Last valid submenu row, so a menu of n rows has menuMax n - 1.
     */
    int menuMax;
    /**
     * Cursor and last index of the painting list. listMax is painting level minus one, so each
     * level unlocks one more painting.
     */
    int listCursor;
    int listMax;
    /**
     * Location under the date-map cursor. updateDateMap moves it with the same link table as the
     * main map.
     */
    static int datePlace;
    /**
     * Which of the three offered jobs the job page shows. turnPage cycles it 0, 1, 2, 0.
     */
    int tabCursor;
    /**
     * Skill being trained, 0-7, matching skillNames and skillDialogs.
     */
    int skillIndex;
    static final String[] skillNames = {"文学", "绘画", "音乐", "电脑", "厨艺", "健身", "容姿", "交际", "其他任意能力"};
    /**
     * Dialog loaded after training when advanceSkill returns true and isSheHome holds, indexed by
     * skillIndex.
     */
    static final int[] skillDialogs = {213, 208, 214, 209, 212, 210, 215, 211};
    /**
     * Shared 240x320 off-screen image. List, letter and status pages are drawn into it and then
     * slid in, and renderPreviousState pre-renders the scene into it during background loads.
     */
    static final Image buffer = Image.createImage(240, 320);
    Graphics bufferGraphics = buffer.getGraphics();
    /**
     * Categories 0-4 are priced by itemPrices and categories 6-10 by position. Category 5 holds
     * the painting names used by the painting list and messages.
     */
    static final String[] itemCategories = {"服装", "鞋", "首饰", "音像", "其它", "作品", "文学书", "绘画书", "音乐书", "计算机书", "烹饪书"};
    /**
     * One row per category 0-4, seven prices each, read in parallel with itemNames.
     */
    static final int[][] itemPrices = {
        {198, 288, 408, 500, 589, 688, 1215},
        {212, 288, 416, 518, 625, 716, 1168},
        {208, 308, 412, 502, 614, 702, 1108},
        {188, 286, 390, 501, 616, 688, 1258},
        {196, 295, 411, 520, 616, 740, 1305}
    };
    static final String[][] itemNames = {
        {"漂亮的七分裤", "仿纱吊带", "羊羔毛背心", "户外运动服", "真丝睡袍", "法国晚礼服", "宫廷式旗袍"},
        {"塑料凉鞋", "白色网球鞋", "水晶拖鞋", "虎头小布鞋", "女式马靴", "鹿皮的休闲鞋", "镶金边的舞鞋"},
        {"镀金的手镯", "水晶耳环", "玛瑙串珠", "纯银手链", "檀香扇", "翡翠戒指", "紫宝石项链"},
        {"超级女声珍藏版", "周润发作品集", "西区科克作品选", "NIRVANA精品集", "甲克虫珍藏集", "邓丽君十年合集", "乱世佳人原版碟"},
        {"荧光手链", "皮挎包", "护肤品", "飞扬娃娃", "化妆品套餐", "音乐手机", "数码相机"},
        {"素描肖像画", "精致的肖像画", "景物水彩画", "唯美的花鸟画", "景物油画", "写意的山水画", "人物的油画"},
        {"《微型小说选》", "《唐诗三百首》", "《西方文学简史》", "《神曲》", "《柳河东集》", "《莎士比亚诗集》", "《红学探微》"},
        {"《素描概要》", "《计算机制图》", "《丹青之旅》", "《壁画中的圣母》", "《唐宋百家画册》", "《文艺复兴名作经典》", "《毕加索素描集》"},
        {"《五线谱入门》", "《声乐与器乐》", "《蓝色狂想曲》", "《楼兰的胡笳》", "《夏日最后的玫瑰》", "《广陵散补遗》", "《贝多芬的乐谱》"},
        {"《计算机基础》", "《计算机硬件维护》", "《网页设计与制作》", "《汇编语言基础》", "《C语言》", "《数据库原理》", "《人工智能》"},
        {"《巧做小甜点》", "《川湘菜入门》", "《无米之炊》", "《淮扬菜》", "《如何烹制法国大餐》", "《粤港菜技法》", "《满汉全席》"}
    };
    /**
     * Static category cursor shared by the shop, gift and owned lists. currentItemName reads it
     * too.
     */
    static int categoryIndex;
    /**
     * Inclusive range of categories that page turns cycle through in the open shop.
     */
    int categoryMax;
    int categoryMin;
    /**
     * Slide motion of the buffered page. An acceleration of 0 means the page has settled, and
     * updateScreen only passes input to the page handlers then.
     */
    int scrollVelocity;
    int scrollAccel;
    static int itemIndex;
    int itemMax;
    /**
     * Left x of the sliding page. It is -220 off screen at the start of a slide-in and 0 when
     * settled.
     */
    int scrollX;
    /**
     * Both tables are indexed by menuMax - 1. For example, a five-row menu has menuMax 4 and gets
     * the panel from y 70 to 190.
     */
    static final int[] panelTops = {70, 70, 70, 70};
    static final int[] panelBottoms = {130, 150, 170, 190};
    /**
     * panelY is the top of the submenu panel and panelPos its moving bottom edge. The edge runs
     * between panelStart and panelEnd at panelSpeed pixels per frame.
     */
    int panelY;
    int panelEnd;
    int panelStart;
    int panelPos;
    int panelSpeed;
    /**
     * Top y of the two-option box drawn by drawChoiceBox.
     */
    static final int panelBaseY = panelTops[0];
    /**
     * Option box geometry from layoutBox. A boxWidth of 0 makes drawChoiceBox lay the box out
     * again.
     */
    int boxX;
    int boxWidth;
    int boxHeight;
    /**
     * Index of the first wrapped row of the second option. Rows from here use the colour of
     * optionCursor 1, and the cursor is drawn here.
     */
    int splitLine;
    /**
     * Ten slots for the wrapped rows of both options, 12 characters per row.
     */
    String[] wrappedLines = new String[10];
    int wrappedCount;
    /**
     * Indexed by currentAction - 1 for the training confirmation in drawOptionBox.
     */
    static final String[] confirmTexts = {
        "要提高文学修养吗？", "要提高绘画修养吗？", "要提高音乐修养吗？",
        "进行计算机练习吗？", "", "需要练习烹饪吗？",
        "需要锻炼身体吗？", "需要整理仪容吗？"
    };
    /**
     * Queue of up to two letter kinds built by queueLetters. letterIndex reads it forward and
     * letterCount counts down.
     */
    byte[] letters = new byte[2];
    byte letterCount;
    byte letter;
    byte letterIndex;
    /**
     * With arrowOffsets, indexed by the arrow argument of drawPanel. 1 and 2 pick a sprite frame
     * and an offset, and 0 draws none.
     */
    static final int[] arrowIds = {2, 3, 4};
    /**
     * Panel fill per season. borderColors gives the three ring colours inside it.
     */
    static final int[] bgColors = {16765904, 14677688, 16768644, 11856383};
    static final int[][] borderColors = {
        {16760744, 16733554, 16760744}, {11861802, 3969078, 11861802},
        {16766976, 16743936, 16766976}, {1896959, 5991156, 1896959}
    };
    static final byte[][] arrowOffsets = {{0, 47}, {0, 1}, {1, 2}};
    static final byte[] borderInset = {2, 2, 1};
    /**
     * Job and location shown on the job page, taken from the player's offers.
     */
    int jobIndex;
    int locationIndex;
    /**
     * 27 jobs. jobAnimations, jobSalary, jobPlaces and jobRequirements all use the same index.
     */
    static final String[] jobNames = {
        "自由撰稿人", "报纸专栏作家", "美工", "插画家", "业余歌手", "歌星", "DJ",
        "程序员", "项目经理", "厨师", "厨师长", "健身教练", "销售助理", "业务经理",
        "教师", "洗碗工", "餐厅服务生", "送货员", "临时司仪", "面包师", "酒吧歌手",
        "打字员", "健身助理", "快递员", "抄录员", "街头艺人", "酒吧录音"
    };
    static final int[] jobAnimations = {0, 0, 1, 1, 2, 2, 10, 3, 3, 4, 4, 5, 6, 6, 7, 8, 11, 9, 6, 4, 2, 3, 5, 9, 0, 1, 10};
    static final int[] jobSalary = {62, 104, 46, 110, 80, 145, 82, 80, 105, 72, 105, 106, 73, 102, 139, 35, 35, 35, 35, 49, 51, 49, 53, 48, 45, 49, 46};
    static final byte[][] jobPlaces = {
        {4}, {4}, {4}, {4},
        {13, 12}, {13, 12}, {13, 12},
        {10}, {10}, {1, 9}, {1, 9},
        {14}, {10, 8}, {10, 8}, {11},
        {1, 12, 9, 6}, {1, 12, 9, 6}, {8, 0}, {1, 9, 8}, {9, 6},
        {12}, {10}, {14}, {8, 0, 1}, {10}, {8}, {12}
    };
    // pairs of (skill index, minimum level); a single entry means no requirement
    static final byte[][] jobRequirements = {
        {0, 6, 3, 3}, {0, 7, 3, 3}, {1, 6, 3, 4},
        {0, 5, 1, 7, 3, 4}, {2, 6, 6, 5}, {2, 7, 6, 7},
        {2, 5, 3, 5, 7, 4}, {3, 7}, {3, 7, 7, 6},
        {4, 6, 5, 4}, {4, 7, 5, 5, 7, 5}, {5, 7, 6, 6},
        {7, 6, 6, 4}, {7, 7, 6, 5, 3, 4}, {7, 6, 6, 4},
        {9}, {9}, {9}, {6, 1},
        {4, 2, 5, 1}, {2, 3, 7, 1, 6, 1}, {3, 2, 5, 2},
        {5, 3, 7, 1, 6, 1},{5, 3}, {0, 1, 5, 2}, {1, 3, 7, 2},
        {2, 2, 7, 2}
    };
    /**
     * Seven positions for intimacy icons on the status page, one drawn per intimacy point.
     */
    static final int[][] affectionCoords = {
        {162, 55}, {153, 44}, {156, 29}, {173, 33}, {189, 29}, {193, 44}, {184, 55}
    };
    /**
     * Action numbers (1-12) shown in the action menu, in the order openActionMenu adds them.
     */
    int[] availableActions = new int[12];
    int actionCount;
    int actionCursor;
    /**
     * Both indexed by action number - 1: the icon drawn in the cell and the frame drawn at its
     * corner.
     */
    static final int[] actionIcons = {19, 21, 16, 20, 17, 14, 15, 10, 13, 11, 18, 12};
    static final int[] actionFrames = {13, 14, 15, 16, 17, 18, 19, 20, 21, 23, 12, 22};
    /**
     * Width of the energy bar, 0 to 168 (0xa8), moved one pixel per frame toward the energy ratio.
     */
    int barWidth;
    /**
     * Palette frame of frameSprites for each season, as passed to every drawFrame on a themed
     * sprite.
     */
    static final int[] lightFrames = {2, 3, 0, 1};
    static final String[] weekdays = {"周六", "周日"};
    /**
     * Row texts for the buffered list pages, filled by prepareMessage and counted by rowCount.
     */
    String[] leftLabels = new String[10];
    String[] rightValues = new String[10];
    /**
     * Text composed by prepareMessage for letters, the dialog choice question and prompts 15, 23
     * and 27.
     */
    String message;
    int rowCount;
    /**
     * Action number whose submenu or training confirmation is open. confirmTexts, train and
     * chooseSubmenuEntry read it.
     */
    int currentAction;
    /**
     * Background phase per season away from home.
     */
    public final byte[] seasonPhases = {42, 28, 35, 21};

    /**
     * Keeps the owning screen for key input, fillScreen and the hand-over in advanceEnding.
     */
    public GameScreen2(GameScreen gameScreen) {
        screen = gameScreen;
    }

    /**
     * Both overlays are cleared first, because they are static and may still be set from an
     * earlier session.
     */
    public final void initGame(boolean loadSave) {
        showingMessage = false;
        showingPopup = false;
        barWidth = 0xa8;
        player = new GameState();
        player.initialize(loadSave);
        background = new Background(player);
        background.selectType(loadSave);
        // A loaded game starts at home and checks letters and events. A new game plays dialog 99
        // in state 35, where black bands replace the scene.
        if (loadSave) {
            selectedTarget = 0x4;
            checkLettersAndEvents();
        } else {
            loadDialog(0x63);
            state = 35;
        }
    }

    /**
     * Effects run before the file is read, and each dialog is marked seen as it starts, not when
     * it finishes.
     */
    public final void loadDialog(int id) {
        applyDialogEffects(id);
        state = 0;
        // Every dialog is marked as played: isDialogSeen(n) checks elsewhere are paired with
        // loadDialog(n) for one-time scenes and menu entries.
        player.markDialogSeen(id);
        lineIndex = -1;
        dialogId = id;
        speaker = -1;
        charsPerFrame = 1;
        // Drops the previous dialog's arrays before the new ones are allocated.
        unloadDialog();
        try {
            // Ten dialogs share one resource file, and the entry number picks one. For example,
            // dialog 163 is entry 3 of dialog_17.bin. Any exception while reading is caught and
            // ignored, so advanceLine is not called and the first line is never set up.
            InputStream inputStream = GameMIDlet.openResource(new StringBuffer("/res/dialog_").append(id / 10 + 1).append(".bin").toString(), id % 10);
            lineCount = GameMIDlet.readByte(inputStream);
            lineFlags = new boolean[lineCount][8];
            lines = new String[lineCount];
            lineActions = new byte[lineCount];
            lineJumps = new byte[lineCount];
            lineTargets = new byte[lineCount];
            lineUnused = new byte[lineCount];
            lineAffection = new byte[lineCount];
            lineHours = new byte[lineCount];
            lineAnimations = new byte[lineCount][2];
            lineSpeakers = new byte[lineCount];
            // each record: a skipped byte, the text, then eight flags each followed by its argument when set
            for (int index = 0; index < lineCount; index++) {
                GameMIDlet.readByte(inputStream);
                short textLength = GameMIDlet.readShort(inputStream);
                lines[index] = GameMIDlet.readString(inputStream, textLength);
                lineFlags[index][0] = GameMIDlet.readByte(inputStream) > 0;
                if (lineFlags[index][0]) {
                    lineActions[index] = GameMIDlet.readByte(inputStream);
                }
                lineFlags[index][1] = GameMIDlet.readByte(inputStream) > 0;
                if (lineFlags[index][1]) {
                    lineJumps[index] = GameMIDlet.readByte(inputStream);
                }
                lineFlags[index][2] = GameMIDlet.readByte(inputStream) > 0;
                if (lineFlags[index][2]) {
                    lineTargets[index] = GameMIDlet.readByte(inputStream);
                }
                lineFlags[index][3] = GameMIDlet.readByte(inputStream) > 0;
                if (lineFlags[index][3]) {
                    lineUnused[index] = GameMIDlet.readByte(inputStream);
                }
                lineFlags[index][4] = GameMIDlet.readByte(inputStream) > 0;
                if (lineFlags[index][4]) {
                    lineAffection[index] = GameMIDlet.readByte(inputStream);
                }
                lineFlags[index][5] = GameMIDlet.readByte(inputStream) > 0;
                if (lineFlags[index][5]) {
                    lineHours[index] = GameMIDlet.readByte(inputStream);
                }
                lineFlags[index][6] = GameMIDlet.readByte(inputStream) > 0;
                if (lineFlags[index][6]) {
                    lineAnimations[index][0] = GameMIDlet.readByte(inputStream);
                    lineAnimations[index][1] = GameMIDlet.readByte(inputStream);
                }
                lineFlags[index][7] = GameMIDlet.readByte(inputStream) > 0;
                if (lineFlags[index][7]) {
                    lineSpeakers[index] = GameMIDlet.readByte(inputStream);
                }
            }
            inputStream.close();
            advanceLine();
        } catch (Exception ex) {
        }
    }

    /**
     * Only drops references. Every dialog array must be filled again by loadDialog before
     * advanceLine or the drawing code use it.
     */
    public final void unloadDialog() {
        lineFlags = null;
        lines = null;
        lineActions = null;
        lineJumps = null;
        lineTargets = null;
        lineUnused = null;
        lineAffection = null;
        lineHours = null;
        lineAnimations = null;
        lineSpeakers = null;
    }

    public final void applyDialogEffects(int id) {
        // Dialogs up to 70 set her place to 101. Dialogs 161-165 and 172-176 give book 0 or 6 of
        // categories 6-10 respectively; for example, 163 gives book 0 of category 8.
        if (id <= 70) {
            player.setHerPlace((byte) 0x65);
            return;
        }
        switch (id) {
            case 0xa1:
            case 0xa2:
            case 0xa3:
            case 0xa4:
            case 0xa5:
                player.markOwned(0x6 + (id - 0xa1), 0);
                return;
            case 0xac:
            case 0xad:
            case 0xae:
            case 0xaf:
            case 0xb0:
                player.markOwned(0x6 + (id - 0xac), 6);
                return;
            // After dialog 207 her place is 15, so room choice 1 in chooseSubmenuEntry loads dialog 203
            // instead of 207. A dialog numbered 70 or below sets it back to 101.
            case 0xcf:
                player.setHerPlace((byte) 0xf);
                break;
                
        }
    }

    /**
     * Draws bars from both edges, each steps * 8 pixels wide. For example, steps 5 gives two 40 px
     * bars. The cap of 17 gives 136 px each, which overlap to cover the 240 px screen, so any
     * count from 17 up means fully covered.
     */
    public final void fillSideBars(Graphics graphics, int color, int steps) {
        graphics.setColor(color);
        int width = Math.min(steps, 17);
        graphics.fillRect(0, 0, width * 8, 320);
        graphics.fillRect(240 - (width * 8), 0, width * 8, 320);
    }

    /**
     * Returns true only for targets 4, 15 and 16, and never on the map-talk screen (state 3).
     * Targets 0-14 are locationNames indices. 4, 15 and 16 are roomMenu's three rooms (via
     * roomTargets), and 17 is the map.
     */
    public static final boolean isAtHome() {
        if (state == 3) {
            return false;
        }
        if (selectedTarget != 4 && selectedTarget !=15 && selectedTarget != 16) {
            return false;
        }
        return true;
    }

    /**
     * Runs the current line's pending effects before moving on, in a fixed order: flag 4
     * (affection, which shows a prompt and stops here), flag 5 (time), flag 0 (action), then flag
     * 1 (jump) or the next line. Each flag is cleared as it fires, so the call made after the
     * prompt resumes with the remaining effects. A line reached again by a jump does not repeat
     * them until the dialog is reloaded.
     */
    public final void advanceLine() {
        if (lineIndex >= 0) {
            if (lineFlags[lineIndex][4]) {
                lineFlags[lineIndex][4] = false;
                showPrompt(player.addAffection(lineAffection[lineIndex]));
                return;
            }
            if (lineFlags[lineIndex][5]) {
                lineFlags[lineIndex][5] = false;
                // A value of 100 or more means an absolute hour. For example, 109 at hour 7
                // advances time by 109 - 100 - 7 = 2. Smaller values are added as they are.
                player.advanceTime(lineHours[lineIndex] >= 100 ? lineHours[lineIndex] - 100 - player.getHour() : lineHours[lineIndex]);
            }
            if (lineFlags[lineIndex][0]) {
                lineFlags[lineIndex][0] = false;
                // A true result means the action has taken over (a new dialog, menu or screen), so
                // the line pointer stays where it is.
                if (handleAction(lineActions[lineIndex])) {
                    return;
                }
            }
            if (lineFlags[lineIndex][1]) {
                // The jump value is an absolute line index in the same dialog.
                lineIndex = lineJumps[lineIndex];
            } else {
                lineIndex++;
            }
        } else {
            lineIndex = 0;
        }
        // The target argument moves the player and starts a background change before the line
        // shows. Values above 17 are ignored.
        if (lineFlags[lineIndex][2] && lineTargets[lineIndex] <= 17) {
            setCurrentTarget(lineTargets[lineIndex]);
            changeBackground(lineTargets[lineIndex]);
            GameScreen.clearKeyAction();
        }
        if (lineFlags[lineIndex][6]) {
            // A first argument of -1 keeps whatever animation is already showing.
            if (lineAnimations[lineIndex][0] != -1) {
                int phase;
                // Animation 0 with an argument of 100 or more is relative to the place's phase.
                // For example, phase 7 at home with argument 102 gives 9.
                if (lineAnimations[lineIndex][0] == 0 && lineAnimations[lineIndex][1] >= 100) {
                    phase = getBackgroundPhase() + (lineAnimations[lineIndex][1] - 100);
                } else {
                    phase = lineAnimations[lineIndex][1];
                }
                animation = AnimPlayer.acquire(lineAnimations[lineIndex][0], phase, 120, 208);
            }
        } else {
            clearAnimation();
        }
        if (lineFlags[lineIndex][7]) {
            speaker = lineSpeakers[lineIndex];
        } else {
            speaker = -1;
        }
        // Resets the page, so the next drawTypewriterBox call begins the new line from its first
        // character.
        lineEnd = 0;
        charPos = 0;
        charIndex = 0;
        textDone = true;
    }

    /**
     * Returns true when the action has taken over the screen, so advanceLine stops. False lets
     * advanceLine go on to the next line.
     */
    public final boolean handleAction(byte action) {
        switch (action) {
            case 0:
                state = 0;
                return false;
            case 1:
                // Dialog 171 plays first while it is unseen and the player is at home owning
                // anything. Otherwise the player is moved home if away, and the action menu opens.
                if (needsGlobalPrompt()) {
                    loadDialog(0xab);
                    return true;
                }
                if (!isAtHome()) {
                    selectedTarget = 4;
                }
                openActionMenu();
                changeBackground(selectedTarget);
                break;
            case 4:
                // This is the choice state. The question is the rest of this line
                // (prepareMessage(10)). Returning false advances to the next line, so the two
                // options are that line and the one after it, and updateChoice adds
                // optionCursor to pick one.
                state = 4;
                optionCursor = 0;
                boxWidth = 0;
                prepareMessage(10);
                return false;
            case 5:
                // Opens the city map with its marker placed from the current position. The map
                // background is target 17.
                state = 3;
                placeMapMarker();
                changeBackground((byte) 17);
                hideHeader = false;
                break;
            case 6: {
                state = 6;
                int category;
                // Gifts come from the first owned category found by findOwnedCategory(-1, 2). A
                // result of -1 means there is nothing to give, which shows message 30 over state 17.
                if ((category = player.findOwnedCategory(-1, 2)) == -1) {
                    state = 17;
                    showPrompt((byte) 30);
                    break;
                }
                categoryIndex = category;
                itemMax = player.getLastOwnedIndex(categoryIndex);
                prepareMessage(9);
                drawOwnedList();
                startSlideIn();
                break;
            }
            case 11:
                // Shop stock depends on where the player is. prepareMessage(8) must fill the rows
                // before drawItemList copies them into the buffer.
                openShop(selectedTarget);
                prepareMessage(8);
                drawItemList();
                break;
            case 0xc:
                // During the opening dialog 99 this action goes on to dialog 168 instead of
                // opening the home menu.
                if (dialogId == 0x63) {
                    loadDialog(0xa8);
                    break;
                }
                selectedTarget = 4;
                openActionMenu();
                changeBackground(selectedTarget);
                break;
            case 0x13:
                // The place saved by bookDate is read, then the booking is cleared before the date
                // dialog loads, so it fires once.
                selectedTarget = player.getDatePlace();
                player.markDatePlaceUsed();
                player.clearDate();
                loadDialog(player.chooseEvent((byte) 1));
                changeBackground(selectedTarget);
                break;
            case 0x14:
                // The energy cost is paid before either outcome. The date ends with dialog 83 when
                // canTriggerEvent allows it, otherwise in state 20, which loads dialog 194 on the
                // next update.
                player.spendEnergy(60);
                if (canTriggerEvent()) {
                    loadDialog(83);
                    break;
                }
                state = 20;
                selectedTarget = 4;
                changeBackground(selectedTarget);
                break;
            // Moves on by one plus randomInt(48) lines. The page fields are reset here, because
            // returning true skips advanceLine's setup of the new line.
            case 0x1e:
                state = 0;
                lineEnd = 0;
                charPos = 0;
                textDone = true;
                speaker = -1;
                lineIndex = lineIndex + 1 + GameMIDlet.randomInt(48);
                break;
            case 0x20:
                // Starts closing the bars (state 32). This is skipped during the black opening
                // screen, state 35.
                if (state != 35) {
                    state = 0x20;
                    animCounter = 0;
                }
                break;
            case 0x22:
                // From the black opening screen the bars close in state 43, otherwise in state 34.
                // Both then reopen through state 36.
                state = state == 35 ? (byte) 43 : (byte) 34;
                animCounter = 0;
                break;
            case 0x24:
                // Starts with the bars fully closed, and decrementFade opens them. Returning false
                // sets up the next line underneath during the first frame.
                state = 36;
                animCounter = 0x11;
                return false;
            case 0x26:
                state = 0;
                // Gives the chosen gift. The prompt id comes from takeItem.
                showPrompt(player.takeItem(categoryIndex, itemIndex));
                break;
            case 0x28:
                // A social practice. It trains skill 7, costs 5 energy and one hour, and shows the
                // skill-up text at once.
                state = 40;
                skillIndex = 7;
                prepareMessage(5);
                player.spendEnergy(5);
                player.advanceTime(1);
                showPrompt((byte) 15);
                break;
            case 0x29:
            case 0x2a:
                // States 41 and 42 both run advanceEnding, which hands over to GameScreen
                // after 17 frames.
                state = action;
                animCounter = 0;
            default:
                break;
        }
        return true;
    }

    public final boolean canTriggerEvent() {
        // Dialog 83 plays only while it is still unseen and only from the date (5, 1) onward.
        // loadDialog passes every dialog id to markDialogSeen, so it stays unseen only until it has
        // played once.
        if (!player.isDialogSeen(83) && player.isOnOrAfterDate((byte) 5, (byte) 1)) {
            return true;
        }
        return false;
    }

    /**
     * From a settled page, the slide runs 0, -48, -93, -135, -174, -210, -243. It passes -230 on
     * the sixth frame, where animateSlide calls handleBack.
     */
    public final void startSlideBack() {
        scrollVelocity = -48;
        scrollAccel = 3;
    }

    public final void startPageTurn() {
        scrollVelocity = -48;
        scrollAccel = 4;
    }

    /**
     * itemIndex goes back to 0, so every page that slides in starts with its cursor on the first
     * row.
     */
    public final void startSlideIn() {
        scrollVelocity = 48;
        scrollAccel = -4;
        scrollX = -220;
        itemIndex = 0;
    }

    /**
     * Place 0 sells categories 0-1 and place 2 sells book categories 6-10 (six items each). Every
     * other place sells categories 2-4. itemMax is the last item index of each page.
     */
    public final void openShop(int place) {
        state = 0xb;
        startSlideIn();
        if (place == 0) {
            categoryIndex = 0;
            categoryMin = 0;
            categoryMax = 1;
            itemMax = 6;
            return;
        }
        if (place == 2) {
            categoryIndex = 6;
            categoryMin = 6;
            categoryMax = 10;
            itemMax = 5;
            return;
        }
        categoryIndex = 2;
        categoryMin = 2;
        categoryMax = 4;
        itemMax = 6;
    }

    public final void clearAnimation() {
        animation = null;
    }

    /**
     * The energy bar moves every frame, even while an overlay is showing. The option popup is
     * checked before the message, and the state switch runs only when neither is up.
     */
    public final void updateScreen() {
        updateEnergyBar();
        if (showingPopup) {
            updateOptions();
            return;
        }
        if (showingMessage) {
            updateMessage();
            return;
        }
        switch (state) {
            case 0:
            case 35:
                updateTypewriter();
                return;
            case 1:
                updateActionMenu();
                return;
            case 2:
                updateTraining();
                return;
            case 3:
                updateMap();
                return;
            case 4:
                updateChoice();
                return;
            case 6:
                // Sliding pages ignore input until scrollAccel is 0. While it is not 0, each frame
                // only moves the page.
                if (scrollAccel == 0) {
                    updateGiftList();
                    return;
                } else {
                    animateSlide();
                    return;
                }
            case 7:
                revealActions();
                return;
            case 8:
                countdownThenPoll();
                return;
            case 9:
                finishSleep();
                return;
            case 10:
                if (scrollAccel == 0) {
                    updateStatusPage();
                    return;
                } else {
                    animateSlide();
                    return;
                }
            case 11:
                if (scrollAccel == 0) {
                    updateShop();
                    return;
                } else {
                    animateSlide();
                    return;
                }
            case 13:
                closeForBackground();
                return;
            case 14:
                openAfterBackground();
                return;
            case 15:
                // States 15 and 16 scroll the map one way or the other. updateMap and
                // updateDateMap pass the state to return to, to setStateAfterScroll, before
                // entering them.
                background.scroll(1);
                return;
            case 16:
                background.scroll(-1);
                return;
            case 18:
                updateDateMap();
                return;
            case 20:
                // Loads the day-end dialog 194. handleAction action 20 sets this state.
                loadDialog(0xc2);
                return;
            case 21:
                // Waits for the background to finish loading. It then pre-renders the earlier
                // state into buffer so the bars can open onto it.
                if (!background.isLoading()) {
                    renderPreviousState();
                    state = 14;
                    return;
                }
                break;
            case 22:
                state = prevState;
                return;
            case 23:
            case 0x27:
                if (scrollAccel == 0) {
                    updateLetter();
                    return;
                } else {
                    animateSlide();
                    return;
                }
            case 24:
                if (scrollAccel == 0) {
                    updateJobOffer();
                    return;
                } else {
                    animateSlide();
                    return;
                }
            case 25:
                if (panelSpeed != 0) {
                    animatePanel();
                    return;
                } else {
                    updateSubmenu();
                    return;
                }
            case 26:
                if (scrollAccel == 0) {
                    updateOwnedList();
                    return;
                } else {
                    animateSlide();
                    return;
                }
            case 27:
                workFullDay();
                return;
            case 28:
                updateHomeWork();
                return;
            case 29:
                updatePainting();
                return;
            case 31:
                if (scrollAccel == 0) {
                    updateWorkStatus();
                    return;
                } else {
                    animateSlide();
                    return;
                }

            case 0x20: 
                advanceFadeOut();
                return;
            case 33:
                if (scrollAccel == 0) {
                    updateListSelect();
                    return;
                } else {
                    animateSlide();
                    return;
                }
            case 0x22:
            case 43:
                advanceFadeIn();
                return;
            case 36:
                decrementFade();
                return;
            case 41:
            case 42:
                advanceEnding();
                break;
                
        }
    }

    /**
     * Skipped while the bars close or open for a background change. Otherwise it moves toward
     * energy * 168 / max. For example, 50 of 100 energy gives a target of 84, reached one pixel
     * per frame.
     */
    public final void updateEnergyBar() {
        if (state == 13 || state == 14) {
            return;
        }
        int target = (player.getEnergy() * 0xa8) / player.getMaxEnergy();
        if (barWidth != target) {
            barWidth += (target > barWidth) ? 1 : -1;
        }
    }

    /**
     * Shows one more action icon per frame, because drawActionIcons draws only the first
     * actionCursor entries. Input starts in state 1 once all are shown.
     */
    public final void revealActions() {
        if (++actionCursor >= actionCount) {
            actionCursor = actionCount;
            state = 1;
        }
    }

    /**
     * The cursor wraps at both ends. A confirm needs 60 energy. It then offers to start a painting
     * not yet owned, or shows message 2 for one already owned.
     */
    public final void updateListSelect() {
        int key = screen.getKeyAction();
        GameScreen.clearKeyAction();
        switch (key) {
            case 2:
            case 18:
                if (--listCursor < 0) {
                    listCursor = listMax;
                    return;
                }
                break;
            case 5:
            case 21:
                if (!player.hasEnergy(60)) {
                    showNoEnergy();
                    return;
                } else if (!player.ownsPainting(listCursor)) {
                    showOptions((byte) 7);
                    return;
                } else {
                    showPrompt((byte) 2);
                    return;
                }
            case 8:
            case 24:
                if (++listCursor > listMax) {
                    listCursor = 0;
                    return;
                }
                break;
            case 524288:
                startSlideBack();
                break;
                
        }
        return;
    }
    
    /**
     * Only the confirm keys react. On a dismissal letter (kind 0) the page slides away. On a job
     * reply (kind 1) option set 4 asks whether to take the job.
     */
    public final void updateLetter() {
        int key = screen.getKeyAction();
        GameScreen.clearKeyAction();
        if (key != 5 && key != 21) {
            return;
        }
        switch (letter) {
            case 0:
                state = 23;
                startSlideBack();
                return;
            case 1:
                showOptions((byte) 4);
                break;
        }
    }

    /**
     * Draws into buffer the look of prevState, so the bars can open onto it in state 14. The
     * action-menu states 1, 7 and 20 are drawn without animation or speaker, and the map states
     * show only the map.
     */
    public final void renderPreviousState() {
        bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (prevState) {
            case 1:
            case 7:
            case 0x14:
                drawPattern(bufferGraphics);
                drawBackground(bufferGraphics);
                drawPanel(bufferGraphics, 0, 208, 240, 97, 0, player.getCurrentSeason());
                drawBottomBar(bufferGraphics);
                drawHeader(bufferGraphics);
                return;
            case 3:
            case 18:
                drawBackground(bufferGraphics);
                return;
        }
        drawPattern(bufferGraphics);
        drawBackground(bufferGraphics);
        drawPanel(bufferGraphics, 0, 208, 240, 97, 0, player.getCurrentSeason());
        drawBottomBar(bufferGraphics);
        drawAnimation(bufferGraphics);
        drawSpeakerName(bufferGraphics);
        drawHeader(bufferGraphics);
    }

    /**
     * Called by animateSlide when a page has slid out, just before the next page slides in. It
     * fills and draws the next page into buffer.
     */
    public final void turnPage() {
        switch (state) {
            case 6:
            case 26: {
                int category;
                // For gift and owned lists, findOwnedCategory looks for another owned category
                // from categoryIndex. A result of -1 keeps the current one.
                if ((category = player.findOwnedCategory(categoryIndex, menuCursor)) != -1) {
                    categoryIndex = category;
                    itemMax = player.getLastOwnedIndex(categoryIndex);
                }
                prepareMessage(9);
                drawOwnedList();
                return;
            }
            case 0xb:
                // The shop cycles categoryMin to categoryMax. For example, at place 2 it goes 6,
                // 7, 8, 9, 10, then back to 6.
                if (++categoryIndex > categoryMax) {
                    categoryIndex = categoryMin;
                }
                prepareMessage(8);
                drawItemList();
                break;
            case 0x18:
                if (++tabCursor > 2) {
                    tabCursor = 0;
                }
                jobIndex = player.getOfferedJob(tabCursor);
                locationIndex = player.getOfferedPlace(tabCursor);
                prepareMessage(4);
                drawJobOffer();
                return;
        }
    }

    /**
     * Runs once a page has slid out through startSlideBack, and decides where input goes next for
     * each page state.
     */
    public final void handleBack() {
        switch (state) {
            case 6:
            // Leaving the gift list or the shop resumes the dialog that opened it, at the next
            // line.
            case 11:
                state = 0;
                advanceLine();
                return;
            case 10:
            case 24:
                state = 25;
                return;
            case 23:
                nextLetterOrEvent();
                return;
            case 26:
            case 31:
                state = 25;
                return;
            case 33:
                // Leaving the painting list with a painting in progress starts painting at once.
                // This is how a painting picked with option set 7 begins.
                if (player.getPaintingProgress((byte) 0) != -1) {
                    continuePainting();
                    return;
                } else {
                    state = 25;
                    return;
                }
            case 39:
                // State 39 is the accepted-job letter. Dialog 167 plays the first time, and
                // afterwards the action menu opens.
                if (!player.isDialogSeen(167)) {
                    loadDialog(0xa7);
                    return;
                } else {
                    openActionMenu();
                    return;
                }
        }
    }

    /**
     * scrollAccel picks the motion. With -4 the panel slides in from -220 and settles at 0 after 6
     * frames (-172, -128, -88, -52, -20, then 8 clamped). With 4 it slides out, and past -230 (7
     * frames, ending -228, -252) it turns the page and slides the next one in. Any other value, 3
     * from startSlideBack, slides out and ends in handleBack.
     */
    public final void animateSlide() {
        scrollX += scrollVelocity;
        scrollVelocity += scrollAccel;
        // Keys pressed during the motion are discarded, not held until the page settles.
        GameScreen.clearKeyAction();
        switch (scrollAccel) {
            case -4:
                if (scrollX >= 0) {
                    scrollX = 0;
                    scrollAccel = 0;
                    return;
                }
                break;
            case 4:
                if (scrollX <= -230) {
                    turnPage();
                    startSlideIn();
                    return;
                }
                break;
            default:
                if (scrollX <= -230) {
                    handleBack();
                }
                break;
        }
    }
    
    /**
     * A positive speed opens the menu panel to panelEnd and stops there. A negative speed (from
     * closeSubmenu) runs down to panelStart and then returns to the action menu, state 1.
     */
    public final void animatePanel() {
        panelPos += panelSpeed;
        if (panelSpeed > 0) {
            if (panelPos >= panelEnd) {
                panelPos = panelEnd;
                panelSpeed = 0;
                GameScreen.clearKeyAction();
                return;
            }
        } else if (panelPos <= panelStart) {
            state = 1;
            GameScreen.clearKeyAction();
            return;
        }
    }

    /**
     * Each state paints its layers back to front from a full-screen pattern. The option popup or
     * message is drawn last, over everything.
     */
    public final void render(Graphics graphics) {
        switch (state) {
            case 0:
                drawPattern(graphics);
                drawBackground(graphics);
                drawAnimation(graphics);
                drawTypewriterBox(graphics);
                drawSpeakerName(graphics);
                drawHeader(graphics);
                drawCorners(graphics);
                break;
            case 1:
            case 7:
                drawPattern(graphics);
                drawBackground(graphics);
                drawBackdrop(graphics);
                drawAnimation(graphics);
                drawActionIcons(graphics);
                drawHeader(graphics);
                drawCorners(graphics);
                break;
            case 2:
                drawPattern(graphics);
                drawBackground(graphics);
                drawBackdrop(graphics);
                drawAnimation(graphics);
                drawHeader(graphics);
                drawCorners(graphics);
                break;
            case 3:
            case 18:
                drawPattern(graphics);
                drawBackground(graphics);
                drawBackdrop(graphics);
                drawMapMarker(graphics);
                drawCorners(graphics);
                break;
            case 4:
                drawPattern(graphics);
                drawBackground(graphics);
                drawAnimation(graphics);
                drawSpeakerName(graphics);
                drawHeader(graphics);
                drawDialogText(graphics);
                drawCorners(graphics);
                break;
            case 5:
                drawPattern(graphics);
                drawBackground(graphics);
                drawBackdrop(graphics);
                drawHeader(graphics);
                drawCorners(graphics);
                break;
            case 6:
                drawPattern(graphics);
                drawBackground(graphics);
                drawBackdrop(graphics);
                drawHeader(graphics);
                if (scrollAccel != 0) {
                    drawAnimation(graphics);
                }
                drawSlidingPanel(graphics);
                break;
            case 8:
                drawPattern(graphics);
                drawBackground(graphics);
                drawBackdrop(graphics);
                drawHeader(graphics);
                drawCorners(graphics);
                fillSideBars(graphics, 0, animCounter);
                break;
            case 9:
                drawPattern(graphics);
                drawBackground(graphics);
                drawBackdrop(graphics);
                drawAnimation(graphics);
                drawActionIcons(graphics);
                drawHeader(graphics);
                drawCorners(graphics);
                fillSideBars(graphics, 0, animCounter);
                break;
            case 10:
            case 24:
            case 26:
            case 31:
                drawPattern(graphics);
                drawBackground(graphics);
                drawBackdrop(graphics);
                drawHeader(graphics);
                if (scrollAccel != 0) {
                    drawAnimation(graphics);
                    drawActionIcons(graphics);
                    drawSubmenu(graphics);
                }
                drawSlidingBackdrop(graphics);
                break;
            case 11:
                drawPattern(graphics);
                drawBackground(graphics);
                drawHeader(graphics);
                if (scrollAccel != 0) {
                    drawAnimation(graphics);
                    drawShopHint(graphics);
                } else {
                    drawBackdrop(graphics);
                }
                drawSlidingPanel(graphics);
                break;
            case 13:
                // Only the bars are drawn over the frame already on screen, so the scene appears
                // covered gradually.
                drawFade(graphics);
                break;
            case 14:
                // Shows the scene pre-rendered by renderPreviousState while the bars open from it.
                drawFadeWithImage(graphics);
                break;
            case 15:
            case 16:
                drawPattern(graphics);
                drawBackground(graphics);
                drawBackdrop(graphics);
                drawMapMarker(graphics);
                drawCorners(graphics);
                break;
            case 17:
                drawPattern(graphics);
                drawBackground(graphics);
                drawAnimation(graphics);
                drawHeader(graphics);
                break;
            case 21:
                screen.fillScreen(graphics, 0);
                break;
            case 23:
            case 0x27:
                drawPattern(graphics);
                drawBackground(graphics);
                drawBackdrop(graphics);
                drawHeader(graphics);
                drawSlidingBackdrop(graphics);
                drawCorners(graphics);
                break;
            case 25:
                drawPattern(graphics);
                drawBackground(graphics);
                drawAnimation(graphics);
                drawBackdrop(graphics);
                drawActionIcons(graphics);
                drawHeader(graphics);
                drawSubmenu(graphics);
                drawCorners(graphics);
                break;
            case 27:
                drawPattern(graphics);
                drawBackground(graphics);
                drawAnimation(graphics);
                drawBackdrop(graphics);
                drawCorners(graphics);
                break;
            case 28:
            case 29:
                drawPattern(graphics);
                drawBackground(graphics);
                drawBackdrop(graphics);
                drawHeader(graphics);
                drawAnimation(graphics);
                drawCorners(graphics);
                break;
            case 0x20:
            case 0x22:
            case 36:
            case 42:
                drawPattern(graphics);
                drawBackground(graphics);
                drawAnimation(graphics);
                drawBackdrop(graphics);
                drawSpeakerName(graphics);
                drawHeader(graphics);
                drawCorners(graphics);
                fillSideBars(graphics, 0, animCounter);
                break;
            case 33:
                drawPattern(graphics);
                drawBackground(graphics);
                drawBackdrop(graphics);
                drawHeader(graphics);
                if (scrollAccel != 0) {
                    drawAnimation(graphics);
                    drawActionIcons(graphics);
                    drawSubmenu(graphics);
                }
                drawSlidingImage(graphics);
                drawCorners(graphics);
                break;
            case 35:
                drawBlackBands(graphics);
                drawTypewriterBox(graphics);
                drawSpeakerName(graphics);
                drawCorners(graphics);
                break;
            case 37:
                drawBlackBands(graphics);
                break;
            case 41:
            case 43:
                drawBlackBands(graphics);
                drawBackdrop(graphics);
                drawSpeakerName(graphics);
                drawCorners(graphics);
                fillSideBars(graphics, 0, animCounter);
                break;
            case 44:
                drawPattern(graphics);
                drawBackground(graphics);
                drawBackdrop(graphics);
                drawHeader(graphics);
                drawCorners(graphics);
                break;
        }
        // The popup has priority. A message under an open popup is not drawn until the popup
        // closes.
        if (showingPopup) {
            drawOptionBox(graphics);
        } else if (showingMessage) {
            drawMessage(graphics);
        }
    }

    /**
     * The two options are the line after the choice line and the line after that, so a choice line
     * must be followed by two more lines.
     */
    public final void drawDialogText(Graphics graphics) {
        drawChoiceBox(graphics, message, lines[lineIndex], lines[lineIndex + 1]);
    }

    /**
     * The bottom panel is skipped while an overlay is up, because drawMessage and drawChoiceBox
     * paint their own panel in the same place.
     */
    public final void drawShopHint(Graphics graphics) {
        if (!showingMessage && !showingPopup) {
            drawPanel(graphics, 0, 208, 240, 97, 0, player.getCurrentSeason());
            drawBottomBar(graphics);
            drawWrappedText(graphics, "请慢慢挑选", 16, 224, 13, 16);
        }
    }

    public final void drawBackdrop(Graphics graphics) {
        if (!showingMessage && !showingPopup) {
            drawPanel(graphics, 0, 208, 240, 97, 0, player.getCurrentSeason());
            drawBottomBar(graphics);
        }
    }

    /**
     * Bars close over 17 frames, then the next line is set up behind them, and state 36 opens them
     * again.
     */
    public final void advanceFadeIn() {
        if (++animCounter >= 0x11) {
            state = 36;
            advanceLine();
        }
    }

    /**
     * Bars close over 17 frames, then the dialog goes on in the black-band state 35 with the next
     * line.
     */
    public final void advanceFadeOut() {
        if (++animCounter >= 0x11) {
            state = 35;
            advanceLine();
        }
    }

    /**
     * Counts the bars back open from full cover, then returns to normal dialog typing.
     */
    public final void decrementFade() {
        if (--animCounter <= 0) {
            state = 0;
        }
    }

    /**
     * Passes the counter (17 by now) as stateTimer, so the next screen starts with the bars still
     * covering the screen.
     */
    public final void advanceEnding() {
        if (++animCounter >= 0x11) {
            GameScreen.screenState = 8;
            screen.stateTimer = animCounter;
        }
    }

    /**
     * Once the bars cover the screen, -1 is passed to both spendEnergy and advanceTime. The screen
     * turns black in state 37, and option set 11 asks whether to save.
     */
    public final void finishSleep() {
        if (++animCounter >= 0x11) {
            player.spendEnergy(-1);
            player.advanceTime(-1);
            state = 37;
            showOptions((byte) 11);
        }
    }

    public final void drawOptionBox(Graphics graphics) {
        // optionSet 0 is the training confirmation, worded per subject through
        // confirmTexts[currentAction - 1].
        drawChoiceBox(graphics, optionSet == 0 ? confirmTexts[currentAction - 1] : optionLabels[optionSet][0], optionLabels[optionSet][1], optionLabels[optionSet][2]);
    }

    /**
     * Queues up to two letters in order: letter 0 (optionSet 6, the dismissal letter) before letter
     * 1 (optionSet 3, the reply to an application). Letter 0 also clears the job straight away.
     */
    public final void queueLetters() {
        letterIndex = 0;
        letterCount = 0;
        if (player.isLateTooOften()) {
            letters[letterCount++] = 0;
            player.clearJob();
            player.clearAttendance();
        }
        if (player.isReplyDue()) {
            letters[letterCount++] = 1;
        }
    }

    /**
     * State 44 shows a plain framed scene behind the question box.
     */
    public final void openLetter(byte kind) {
        state = 44;
        letter = kind;
        switch (kind) {
            case 0:
                showOptions((byte) 6);
                return;
            case 1:
                showOptions((byte) 3);
                break;
        }
    }

    public final void nextLetterOrEvent() {
        // Each call handles one queued letter. When the queue is empty, an event is chosen or the
        // action menu opens. letterCount ends at -1, and queueLetters resets it.
        if (letterCount-- > 0) {
            openLetter(letters[letterIndex++]);
            return;
        }
        int result;
        if ((result = player.chooseEvent((byte) 0)) == -1) {
            openActionMenu();
            return;
        }
        loadDialog(result);
    }

    /**
     * Called when a saved game loads and after sleep. Each call rebuilds the letter queue before
     * reading it.
     */
    public final void checkLettersAndEvents() {
        queueLetters();
        nextLetterOrEvent();
    }

    /**
     * In state 8 the bars reopen from 17 over the home scene. Letters and events are checked when
     * they are fully open.
     */
    public final void countdownThenPoll() {
        if (--animCounter <= 0) {
            checkLettersAndEvents();
        }
    }

    /**
     * Fills the box and draws three border rings, each one pixel further inside the last. For
     * example, a 240x97 panel at y 208 has its outer ring at x 4 to 236 and y 212 to 301. colorIdx
     * must be a season, 0-3.
     */
    public static final void drawPanel(Graphics graphics, int x, int y, int width, int height, int arrow, int colorIdx) {
        int left = x + 4;
        int top = y + 4;
        int innerWidth = width - 8;
        int innerHeight = height - 8;
        graphics.setColor(bgColors[colorIdx]);
        graphics.fillRect(x, y, width, height);
        int ring = 0;
        // three border rings, each one pixel further inside the last
        while (ring < 3) {
            graphics.setColor(borderColors[colorIdx][ring]);
            graphics.drawLine(left + borderInset[ring], top, left + innerWidth - borderInset[ring], top);
            graphics.drawLine(left + borderInset[ring], top + innerHeight, left + innerWidth - borderInset[ring], top + innerHeight);
            graphics.drawLine(left, top + borderInset[ring], left, top + innerHeight - borderInset[ring]);
            graphics.drawLine(left + innerWidth, top + borderInset[ring], left + innerWidth, top + innerHeight - borderInset[ring]);
            // These one-pixel dots, and the short diagonals drawn on the first ring, round the
            // inner corners.
            graphics.drawLine(left + 1, top + 1, left + 1, top + 1);
            graphics.drawLine(left + innerWidth - 1, top + 1, left + innerWidth - 1, top + 1);
            graphics.drawLine(left + 1, top + innerHeight - 1, left + 1, top + innerHeight - 1);
            graphics.drawLine(left + innerWidth - 1, top + innerHeight - 1, left + innerWidth - 1, top + innerHeight - 1);
            if (ring == 0) {
                graphics.drawLine(left + 1, top + 2, left + 2, top + 1);
                graphics.drawLine(left + innerWidth - 1, top + 2, left + innerWidth - 2, top + 1);
                graphics.drawLine(left + 1, top + innerHeight - 2, left + 2, top + innerHeight - 1);
                graphics.drawLine(left + innerWidth - 1, top + innerHeight - 2, left + innerWidth - 2, top + innerHeight - 1);
            }
            ring++;
            left++;
            top++;
            innerWidth -= 2;
            innerHeight -= 2;
        }
        if (arrow != 0) {
            // The clip is reset to the full screen after sprite drawing, as after every drawFrame
            // in this class.
            frameSprites.drawFrame(graphics, x + arrowOffsets[arrow][0], y + arrowOffsets[arrow][1], arrowIds[arrow], lightFrames[colorIdx], 0);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    public final void drawBottomBar(Graphics graphics) {
        frameSprites.drawFrame(graphics, 0, 293, 2, lightFrames[player.getCurrentSeason()], 0);
        graphics.setClip(0, 0, 240, 320);
    }

    public final void drawCorners(Graphics graphics) {
        byte colorIdx = player.getCurrentSeason();
        frameSprites.drawFrame(graphics, 3, 309, 6, lightFrames[colorIdx], 0);
        frameSprites.drawFrame(graphics, 229, 309, 7, lightFrames[colorIdx], 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Pausing is refused on the sliding page and list states (6, 10, 11, 23, 24, 26, 31, 33 and
     * 39). Every other state may pause.
     */
    public final boolean canPause() {
        if (state != 0xb && state != 0x1a && state != 0x18 && state != 6
                && state != 10 && state != 23 && state != 39 && state != 33 && state != 31) {
            return true;
        }
        return false;
    }

    public final void drawBlackBands(Graphics graphics) {
        background.clearBands(graphics);
    }

    /**
     * With an overlay up, drawing is clipped above y 208 so the menu cannot cover the overlay's
     * panel. The rows are clipped to just above the moving bottom edge, so they appear as the
     * panel opens.
     */
    public final void drawSubmenu(Graphics graphics) {
        if (!showingMessage && !showingPopup) {
            graphics.setClip(0, 0, 240, 320);
        } else {
            graphics.setClip(0, 0, 240, 208);
        }
        byte colorIdx = player.getCurrentSeason();
        drawPanel(graphics, 70, panelY, 100, panelPos - panelY, 2, colorIdx);
        int textY = panelY + 10;
        if (!showingMessage && !showingPopup) {
            graphics.setClip(0, 0, 240, panelPos - 4);
        } else {
            graphics.setClip(0, 0, 240, 208);
        }
        for (int row = 0; row <= menuMax; row++) {
            graphics.setColor(row == menuCursor ? highlightColors[colorIdx] : textColors[colorIdx]);
            // Rows are 21 px apart and centred on x 120. menuOrder maps visible rows to menuItems
            // entries.
            graphics.drawString(menuItems[menuOrder[row]], 120, textY + row * 21, Graphics.TOP | Graphics.HCENTER);
        }
        int cursorY;
        // The cursor shows only once the panel stops. With an overlay up it is also hidden if its
        // row would sit below y 193.
        if (panelSpeed == 0 && ((cursorY = textY + 21 * menuCursor) <= 193 || !showingMessage && !showingPopup)) {
            drawCursor(graphics, 80, cursorY, showingMessage || showingPopup);
        }
        graphics.setClip(0, 0, 240, 320);
        if (menuItems == dateMenu) {
            drawWrappedText(graphics, "请选择约会时间和地点", 16, 224, 13, 16);
        }
    }

    /**
     * Draws the shop page into buffer from the rows prepareMessage(8) filled. Rows start at y 38
     * and are 18 px apart, the same spacing drawSlidingPanel uses for the cursor.
     */
    public final void drawItemList() {
        drawPanel(bufferGraphics, 0, 6, 220, 250, 1, player.getCurrentSeason());
        bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        bufferGraphics.setColor(textColors[player.getCurrentSeason()]);
        bufferGraphics.drawString("翻页", 10, 228, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString("返回", 0xaf, 228, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString(itemCategories[categoryIndex], 0x16, 20, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString("价格", 0xab, 20, Graphics.TOP | Graphics.LEFT);
        int rowY = 38;
        for (int row = 0; row < rowCount; row++) {
            bufferGraphics.drawString(leftLabels[row], 10, rowY, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawString(rightValues[row], 0xae, rowY, Graphics.TOP | Graphics.LEFT);
            rowY += 18;
        }
    }

    /**
     * Copies the buffered painting list at scrollX. Under an overlay it is clipped to y 6-208, and
     * the cursor follows listCursor.
     */
    public final void drawSlidingImage(Graphics graphics) {
        if (!showingMessage && !showingPopup) {
            graphics.setClip(scrollX, 6, 220, 250);
        } else {
            graphics.setClip(scrollX, 6, 220, 202);
        }
        graphics.drawImage(buffer, scrollX, 0, Graphics.TOP | Graphics.LEFT);
        drawCursor(graphics, scrollX + 10, 38 + (listCursor * 18), showingMessage || showingPopup);
    }

    /**
     * Night runs from hour 23 through hour 6. For example, hour 22 is day and hour 23 is night.
     */
    public final boolean isNight() {
        byte hour;
        if ((hour = player.getHour()) >= 7 && hour < 23) {
            return false;
        }
        return true;
    }

    public final void drawSlidingPanel(Graphics graphics) {
        if (!showingMessage && !showingPopup) {
            graphics.setClip(scrollX, 6, 220, 250);
        } else {
            graphics.setClip(scrollX, 6, 220, 202);
        }
        graphics.drawImage(buffer, scrollX, 0, Graphics.TOP | Graphics.LEFT);
        drawCursor(graphics, scrollX + 10, 38 + (itemIndex * 18), showingMessage || showingPopup);
    }

    public final void drawSlidingBackdrop(Graphics graphics) {
        if (!showingMessage && !showingPopup) {
            graphics.setClip(scrollX, 6, 220, 250);
        } else {
            graphics.setClip(scrollX, 6, 220, 202);
        }
        graphics.drawImage(buffer, scrollX, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
    }

    static final void drawCursor(Graphics graphics, int x, int y, boolean dimmed) {
        // the cursor wobbles by one pixel unless an option box or message is in front
        iconSprite.drawFrame(graphics, x + (!dimmed && GameScreen.frameCounter % 4 >= 2 ? 1 : -1) - 12, y, 22, 0, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the painting list into buffer at nine characters per row. Row values use a 10 px
     * character cell.
     */
    public final void drawPaintingList() {
        int rowY = 38;
        drawPanel(bufferGraphics, 0, 6, 220, 250, 1, player.getCurrentSeason());
        bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        bufferGraphics.setColor(textColors[player.getCurrentSeason()]);
        drawWrappedText(bufferGraphics, "返回", 0xaf, 228, 9, 0x10);
        drawWrappedText(bufferGraphics, "名称", 0x16, 20, 9, 0x10);
        drawWrappedText(bufferGraphics, "次数", 0xab, 20, 9, 0x10);
        for (int row = 0; row < rowCount; row++) {
            drawWrappedText(bufferGraphics, leftLabels[row], 10, rowY, 9, 16);
            drawWrappedText(bufferGraphics, rightValues[row], 0xae, rowY, 9, 10);
            rowY += 18;
        }
    }
    
    /**
     * Each job line moves y down by 18 px times the rows drawWrappedText reports. For example, 12
     * characters at nine per row report 12 / 10 + 1 = 2 rows, so y moves 36 px.
     */
    public final void drawJobOffer() {
        int y = 24;
        drawPanel(bufferGraphics, 0, 6, 220, 250, 1, player.getCurrentSeason());
        bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        bufferGraphics.setColor(textColors[player.getCurrentSeason()]);
        drawWrappedText(bufferGraphics, "翻页", 10, 228, 9, 16);
        drawWrappedText(bufferGraphics, "返回", 0xaf, 228, 9, 16);
        for (int row = 0; row < rowCount; row++) {
            y += 18 * drawWrappedText(bufferGraphics, leftLabels[row], 15, y, 9, 16);
        }
    }

    public final void drawWorkStatus() {
        int y = 24;
        drawPanel(bufferGraphics, 0, 6, 220, 250, 1, player.getCurrentSeason());
        bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        bufferGraphics.setColor(textColors[player.getCurrentSeason()]);
        drawWrappedText(bufferGraphics, "返回", 0xaf, 228, 9, 0x10);
        for (int row = 0; row < rowCount; row++) {
            y += 18 * drawWrappedText(bufferGraphics, leftLabels[row], 15, y, 9, 16);
        }
    }

    /**
     * The letter body is the message composed by prepareMessage(2) or (3), nine characters per
     * row.
     */
    public final void drawLetter() {
        drawPanel(bufferGraphics, 0, 6, 220, 250, 2, player.getCurrentSeason());
        bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        bufferGraphics.setColor(textColors[player.getCurrentSeason()]);
        drawWrappedText(bufferGraphics, message, 0x26, 20, 9, 16);
    }

    /**
     * Lists only owned items, with their level (position + 1) in the right column. The rows come
     * from prepareMessage(9).
     */
    public final void drawOwnedList() {
        int rowY = 38;
        drawPanel(bufferGraphics, 0, 6, 220, 250, 1, player.getCurrentSeason());
        bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        bufferGraphics.setColor(textColors[player.getCurrentSeason()]);
        bufferGraphics.drawString("翻页", 10, 228, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString("返回", 0xaf, 228, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString(itemCategories[categoryIndex], 0x16, 20, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString("等级", 0xab, 20, Graphics.TOP | Graphics.LEFT);
        for (int row = 0; row < rowCount; row++) {
            bufferGraphics.drawString(leftLabels[row], 10, rowY, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawString(rightValues[row], 0xae, rowY, Graphics.TOP | Graphics.LEFT);
            rowY += 18;
        }
    }

    /**
     * Requirements are checked in pairs, and any shortfall fails. For example, job 0 ({0, 6, 3,
     * 3}) needs skill 0 at level 6 or more and skill 3 at level 3 or more.
     */
    public final boolean hasRequiredSkills() {
        int length;
        if ((length = jobRequirements[jobIndex].length) == 1) {
            return true;
        }
        int i = 0;
        while (i < length) {
            if (player.getSkillLevel(jobRequirements[jobIndex][i]) < jobRequirements[jobIndex][i + 1]) {
                return false;
            }
            i += 2;
        }
        return true;
    }

    /**
     * Draws the relationship and skill summary into buffer. Skills 0-7 sit in two columns at x 10
     * and 112, with rows 16 px apart from y 86. For example, skill 5 is at (112, 118).
     */
    public final void drawStatusPage() {
        byte colorIdx = player.getCurrentSeason();
        byte intimacy = player.getIntimacy();
        int affection = player.getAffectionPercent();
        drawPanel(bufferGraphics, 0, 6, 220, 250, 2, colorIdx);
        bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        bufferGraphics.setColor(textColors[colorIdx]);
        bufferGraphics.drawString("返回", 0xaf, 228, Graphics.TOP | Graphics.LEFT);
        StringBuffer relation = new StringBuffer("你和");
        relation.append(GameState.getFemaleName());
        relation.append("的关系:");
        bufferGraphics.drawString(relation.toString(), 10, 20, Graphics.TOP | Graphics.LEFT);
        StringBuffer intimacyText = new StringBuffer("亲密度:");
        intimacyText.append(intimacy);
        bufferGraphics.drawString(intimacyText.toString(), 10, 36, Graphics.TOP | Graphics.LEFT);
        StringBuffer affectionText = new StringBuffer("好感度:");
        affectionText.append(affection);
        affectionText.append('%');
        bufferGraphics.drawString(affectionText.toString(), 10, 52, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString("你的个人能力:", 10, 70, Graphics.TOP | Graphics.LEFT);
        int skill = 0;
        while (skill < 8) {
            StringBuffer skillText = new StringBuffer(skillNames[skill]);
            skillText.append(":");
            skillText.append(player.getSkillPercent(skill));
            skillText.append("%/");
            skillText.append(String.valueOf(player.getSkillLevel(skill)));
            int x = skill % 2 == 0 ? 10 : 112;
            bufferGraphics.drawString(skillText.toString(), x, 86 + ((skill / 2) * 16), Graphics.TOP | Graphics.LEFT);
            skill++;
        }
        bufferGraphics.drawString(":", 96, 155, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString(String.valueOf(player.getMoney()), 100, 155, Graphics.TOP | Graphics.LEFT);
        iconSprite.drawFrame(bufferGraphics, 80, 159, 24, 0, 0);
        iconSprite.drawFrame(bufferGraphics, 150, 25, 1, 0, 0);
        // One heart per intimacy point at the affectionCoords positions, so intimacy is read as
        // 0-7.
        for (int index = 0; index < intimacy; index++) {
            iconSprite.drawFrame(bufferGraphics, affectionCoords[index][0], affectionCoords[index][1], 9, 0, 0);
        }
        // The affection meter is scaled to 24 px, and the last drawFrame argument is 24 minus that
        // height. For example, at 50% the height is 12 and 12 is passed.
        int barHeight = (affection * 24) / 100;
        iconSprite.drawFrame(bufferGraphics, 162, 37, 7, 0, 24 - barHeight);
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    public final void drawPattern(Graphics graphics) {
        background.paintScrollingBuffer(graphics);
    }

    /**
     * Rebuilds the list of available actions, then reveals them in state 7. drawActionIcons places
     * each icon by its action number, so the order of adding only changes the order in which icons
     * appear.
     */
    public final void openActionMenu() {
        state = 7;
        clearAnimation();
        actionCount = 0;
        actionCursor = 0;
        availableActions[actionCount++] = 5;
        if (player.isDialogSeen(170)) {
            availableActions[actionCount++] = 0xc;
        }
        // When she is at the current place, her animation shows. The date action (10) is added
        // once dialog 169 has been seen, on a weekday and with no date booked.
        if (selectedTarget == player.getHerPlace()) {
            animation = AnimPlayer.acquire(0, getBackgroundPhase(), 120, 208);
            if (player.isDialogSeen(169) && player.isNotWeekend() && !player.hasDateBooked()) {
                availableActions[actionCount++] = 0xa;
            }
        }
        // Home-only actions unlock as their introduction dialogs are seen. Action 4 also unlocks
        // with dialog 182.
        if (selectedTarget == 4) {
            if (player.isDialogSeen(161)) {
                availableActions[actionCount++] = 1;
            }
            if (player.isDialogSeen(162)) {
                availableActions[actionCount++] = 2;
            }
            if (player.isDialogSeen(163)) {
                availableActions[actionCount++] = 3;
            }
            if (player.isDialogSeen(164) || player.isDialogSeen(182)) {
                availableActions[actionCount++] = 4;
            }
            if (player.isDialogSeen(167)) {
                availableActions[actionCount++] = 8;
            }
            if (player.isDialogSeen(166)) {
                availableActions[actionCount++] = 7;
            }
        }
        if (selectedTarget == 0x10 && player.isDialogSeen(165)) {
            availableActions[actionCount++] = 6;
        }
        availableActions[actionCount++] = 0xb;
        if (player.isDialogSeen(166)) {
            availableActions[actionCount++] = 9;
        }
    }

    public final void drawActionIcons(Graphics graphics) {
        byte colorIdx = player.getCurrentSeason();
        for (int i = 0; i < actionCursor; i++) {
            // Action numbers 1-12 sit on a 3-column grid of 28x25 cells. For example, action 5 is
            // at (38, 77). actionIcons and actionFrames are indexed by action - 1.
            int actionIdx = availableActions[i] - 1;
            int x = 10 + ((actionIdx % 3) * 28);
            int y = 52 + ((actionIdx / 3) * 25);
            frameSprites.drawFrame(graphics, x, y, 8, lightFrames[colorIdx], 0);
            // The icon is centred in its 24x24 cell. For example, a 16 px wide frame is offset by
            // 4.
            iconSprite.drawFrame(graphics, x + ((24 - iconSprite.getFrameWidth(actionIcons[actionIdx])) / 2), y + ((24 - iconSprite.getFrameHeight(actionIcons[actionIdx])) / 2), actionIcons[actionIdx], 0, 0);
            frameSprites.drawFrame(graphics, x + 12, y + 14, 9, lightFrames[colorIdx], 0);
            frameSprites.drawFrame(graphics, x + 15, y + 16, actionFrames[actionIdx], lightFrames[colorIdx], 0);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the season icon, date, clock and energy bar unless hideHeader is set.
     */
    public final void drawHeader(Graphics graphics) {
        if (hideHeader) {
            return;
        }
        byte colorIdx = player.getCurrentSeason();
        frameSprites.drawFrame(graphics, 0, 0, 0, lightFrames[colorIdx], 0);
        for (int i = 0; i < 6; i++) {
            frameSprites.drawFrame(graphics, 58 + (i * 16), 0, 24, lightFrames[colorIdx], 0);
        }
        frameSprites.drawFrame(graphics, 151, 0, 1, lightFrames[colorIdx], 0);
        iconSprite.drawFrame(graphics, 3, 9, 3 + colorIdx, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(textColors[colorIdx]);
        graphics.drawString(player.getDateText(), 50, 16, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(player.getTimeText(0), 203, 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(player.getTimeText(1), 223, 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(":", 219, 0, Graphics.TOP | Graphics.LEFT);
        // Fills the empty part of the 168 px bar, from x 50 + barWidth to 218. For example, a
        // barWidth of 100 fills 68 px from x 150. At zero energy a dot at the left end is drawn as
        // well.
        if (barWidth != 0xa8) {
            graphics.setColor(9502746);
            graphics.fillRect(50 + barWidth, 38, 0xa8 - barWidth, 5);
            if (barWidth == 0) {
                graphics.fillArc(42, 36, 9, 9, 0, 360);
            }
        }
    }

    public final void drawMapMarker(Graphics graphics) {
        if (!showingMessage && !showingPopup) {
            int offset = background.getScroll();
            // On the date screen (state 18) the marker follows datePlace, otherwise
            // markerPlace. The sprite frame number equals the location index.
            int index = state == 0x12 ? datePlace : markerPlace;
            SpriteBank marker = SpriteBank.load(9);
            // The marker's x is shifted by the map scroll, so it stays over its place as the map
            // moves.
            marker.drawFrame(graphics, locationCoords[index][0] - offset, locationCoords[index][1], index, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(textColors[player.getCurrentSeason()]);
            graphics.drawString(locationNames[index], 120, 238, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Closes the bars for 18 frames before waiting on the load in state 21. fillSideBars caps the
     * width at 17, so the last frame is already fully covered.
     */
    public final void closeForBackground() {
        if (++animCounter > 17) {
            state = 21;
        }
    }

    /**
     * Opens the bars from the pre-rendered buffer, then restores the saved state in state 22.
     */
    public final void openAfterBackground() {
        if (--animCounter < 0) {
            state = 22;
        }
    }

    public final void drawFade(Graphics graphics) {
        fillSideBars(graphics, 0, animCounter);
    }

    public final void drawFadeWithImage(Graphics graphics) {
        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        fillSideBars(graphics, 0, animCounter);
    }

    public final void updateMap() {
        int key;
        if ((key = screen.getKeyAction()) == 0) {
            return;
        }
        GameScreen.clearKeyAction();
        switch (key) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 18:
            case 20:
            case 22:
            case 24: {
                // key % 16 folds keys 18-24 onto 2-8, and step / 2 - 1 then gives columns 0-3. For
                // example, key 22 gives step 6 and column 2.
                int step = key % 16;
                byte next;
                if ((next = (byte) locationLinks[markerPlace][step / 2 - 1]) != -1) {
                    markerPlace = next;
                }
                int scroll = background.getScroll();
                // A marker left of the view scrolls the map one way (state 16). A marker within 30
                // px of the right edge scrolls it the other way (state 15). The current state is
                // passed to background.setStateAfterScroll before switching.
                if (locationCoords[markerPlace][0] < scroll) {
                    background.setStateAfterScroll(state);
                    state = 16;
                    return;
                }
                if (scroll + 240 - locationCoords[markerPlace][0] < 30) {
                    background.setStateAfterScroll(state);
                    state = 15;
                    return;
                }
                break;
            }
            case 5:
            case 21:
                // At night, only home (location 4) can be entered. Elsewhere the no-energy message
                // shows instead.
                if (isNight()) {
                    if (markerPlace != 4) {
                        showNoEnergy();
                        return;
                    }
                }
                // Location 4 skips the worksAt check.
                if (markerPlace != 4 && player.worksAt(markerPlace)) {
                    // At the player's workplace, option set 1 asks whether to work before the
                    // place is entered.
                    showOptions((byte) 1);
                    return;
                }
                enterPlace(markerPlace);
                break;
        }
    }

    public final void drawBackground(Graphics graphics) {
        background.paint(graphics);
    }

    /**
     * The name plate is hidden while a message is showing and when speaker is -1.
     */
    public final void drawSpeakerName(Graphics graphics) {
        if (showingMessage) {
            return;
        }
        byte colorIdx = player.getCurrentSeason();
        if (speaker != -1) {
            frameSprites.drawFrame(graphics, 167, 192, 5, lightFrames[colorIdx], 0);
            graphics.setColor(textColors[colorIdx]);
            graphics.drawString(player.getRoleName(speaker), 202, 196, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Each character is centred in a charWidth cell. After every perLine characters the row wraps
     * down 23 px. The return value is length / (perLine + 1) + 1; for example, 20 characters at
     * nine per row give 3.
     */
    public final int drawWrappedText(Graphics graphics, String text, int startX, int startY, int perLine, int charWidth) {
        int x = startX;
        int y = startY;
        int length = text.length();
        for (int index = 0; index < length; index++) {
            char ch = text.charAt(index);
            drawOutlinedChar(graphics, x + ((charWidth - graphics.getFont().charWidth(ch)) / 2), y, ch);
            if ((index + 1) % perLine == 0) {
                x = startX;
                y += 23;
            } else {
                x += charWidth;
            }
        }
        return (length / (perLine + 1)) + 1;
    }

    /**
     * Eight copies offset by one pixel in the season colour form an outline, and a white copy is
     * drawn on top.
     */
    public final void drawOutlinedChar(Graphics graphics, int x, int y, char ch) {
        graphics.setColor(textColors[player.getCurrentSeason()]);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawChar(ch, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawChar(ch, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawChar(ch, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawChar(ch, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xffffff);
        graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Characters are placed by their offset from the page start: 13 per row, 16 px wide and 23 px
     * apart. For example, offset 14 lands at (32, 247). Reaching lineEnd clamps charIndex and
     * marks the page done.
     */
    public final void drawTypewriterText(Graphics graphics) {
        String text = lines[lineIndex];
        for (int step = 0; step < charsPerFrame; step++) {
            int x = 16 + ((((charIndex - charPos) % 13)) * 16);
            int y = 224 + (((charIndex - charPos) / 13) * 23);
            char ch = text.charAt(charIndex);
            drawOutlinedChar(graphics, x + ((16 - graphics.getFont().charWidth(ch)) / 2), y, ch);
            if (++charIndex > lineEnd) {
                charIndex = lineEnd;
                lineDone = true;
                GameScreen.clearKeyAction();
                return;
            }
        }
    }

    public static final String currentItemName() {
        return itemNames[categoryIndex][itemIndex];
    }

    public static final String currentWeekdayName() {
        return weekdays[menuCursor];
    }

    public static final String datePlaceName() {
        return locationNames[datePlace];
    }

    /**
     * Example: a 50-character line at charPos 0 gets lineEnd 38 and more pages. At charPos 39,
     * lineEnd would be 77, so it is capped to 49 and lastPage is set.
     */
    public final void beginLine() {
        String text = lines[lineIndex];
        // a page holds three rows of 13 characters
        lineEnd = 39 + charPos - 1;
        if (lineEnd >= text.length() - 1) {
            lineEnd = text.length() - 1;
            lastPage = true;
        } else {
            lastPage = false;
        }
        charIndex = charPos;
        lineDone = false;
        textDone = false;
        needsRedraw = true;
    }

    /**
     * Each render call both draws and steps the animation, so it advances once per painted frame.
     */
    public final void drawAnimation(Graphics graphics) {
        if (animation != null) {
            animation.render(graphics);
            animation.update();
        }
    }

    /**
     * The panel and text are painted only when needsRedraw is set, while the bottom bar and
     * blinking cursor are drawn every frame. Message 15 is centred above the panel at y 160. For
     * example, a 6-character text starts at x 72.
     */
    public final void drawMessage(Graphics graphics) {
        if (needsRedraw) {
            drawPanel(graphics, 0, 0xd0, 240, 97, 0, player.getCurrentSeason());
            switch (messageId) {
                case 0xf: {
                    int x = (240 - (message.length() * 16)) / 2;
                    drawWrappedText(graphics, message, x, 160, 13, 16);
                    break;
                }
                case 0x17:
                case 0x1b:
                    drawWrappedText(graphics, message, 16, 224, 13, 16);
                    break;
                default:
                    drawWrappedText(graphics, messages[messageId], 16, 224, 13, 16);
                    break;
            }
            needsRedraw = false;
        }
        drawBottomBar(graphics);
        drawCursorIcon(graphics);
    }

    /**
     * beginLine sets needsRedraw, so every new page repaints the panel before typing starts. After
     * a redraw, the characters already typed are drawn again in one pass.
     */
    public final void drawTypewriterBox(Graphics graphics) {
        if (showingMessage) {
            return;
        }
        if (textDone) {
            beginLine();
        }
        if (needsRedraw) {
            drawPanel(graphics, 0, 208, 240, 97, 0, player.getCurrentSeason());
        }
        drawBottomBar(graphics);
        if (!lineDone || needsRedraw) {
            drawTypewriterText(graphics);
        }
        if (lineDone) {
            drawCursorIcon(graphics);
        }
        needsRedraw = false;
    }

    /**
     * The cursor area is cleared with the panel colour before the sprite is drawn, so its
     * two-pixel bob leaves no trail.
     */
    public final void drawCursorIcon(Graphics graphics) {
        byte colorIdx = player.getCurrentSeason();
        graphics.setColor(bgColors[colorIdx]);
        graphics.fillRect(225, 285, 9, 10);
        frameSprites.drawFrame(graphics, 225, 285 + (GameScreen.frameCounter % 4 < 2 ? 2 : 0), 11, lightFrames[player.getCurrentSeason()], 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Width fits the longer option, up to 12 characters: 17 px per character plus 24. For example,
     * options of 3 and 5 characters give width 109 at x 65. Height allows 16 px per wrapped row.
     */
    public final void layoutBox(String first, String second) {
        int firstLength = first.length();
        int secondLength = second.length();
        int maxLen;
        if (firstLength <= 12 && secondLength <= 12) {
            maxLen = Math.max(firstLength, secondLength);
        }
        else {
            maxLen = 12;
        }
        boxWidth = (maxLen * 17) + 21 + 3;
        boxX = (240 - boxWidth) / 2;
        wrappedCount = 0;
        wrapText(first, 12);
        wrapText(second, 12);
        boxHeight = (wrappedCount * 16) + 24 - 2;
        // The second option starts after length / 13 + 1 rows of the first. This counts 13 per row
        // while wrapText splits at 12.
        splitLine = (first.length() / 13) + 1;
    }

    /**
     * Appends at least one row even for empty text. Rows are filled from wrappedCount, which
     * layoutBox resets before both calls.
     */
    public final void wrapText(String text, int perLine) {
        int length = text.length();
        int start = 0;
        int end;
        do {
            if ((end = start + perLine) < length) {
                wrappedLines[wrappedCount++] = text.substring(start, end);
            } else {
                wrappedLines[wrappedCount++] = text.substring(start);
            }
            start = end;
        } while (end < length);
    }

    /**
     * The question panel is painted once per redraw. The option box is drawn every frame, with
     * each option coloured by whether optionCursor selects it.
     */
    public final void drawChoiceBox(Graphics graphics, String question, String first, String second) {
        byte colorIdx = player.getCurrentSeason();
        if (needsRedraw) {
            drawPanel(graphics, 0, 208, 240, 97, 0, colorIdx);
            drawWrappedText(graphics, question, 16, 224, 13, 16);
            needsRedraw = false;
        }
        drawBottomBar(graphics);
        if (boxWidth == 0) {
            layoutBox(first, second);
        }
        drawPanel(graphics, boxX, panelBaseY, boxWidth, boxHeight, 2, colorIdx);
        int textX = boxX + 12;
        int textY = panelBaseY + 12;
        graphics.setColor(optionCursor == 0 ? highlightColors[colorIdx] : textColors[colorIdx]);
        for (int row = 0; row < wrappedCount; row++) {
            if (row == splitLine) {
                graphics.setColor(optionCursor == 1 ? highlightColors[colorIdx] : textColors[colorIdx]);
            }
            graphics.drawString(wrappedLines[row], textX, textY + (row * 16), Graphics.TOP | Graphics.LEFT);
        }
        // The cursor sits on the first row of the chosen option: the top row for option 0, and row
        // splitLine for option 1.
        drawCursor(graphics, boxX, textY + (16 * optionCursor * splitLine), false);
    }

    public final void updateTypewriter() {
        // After a redraw request, typing restarts from the page start and replays all shown
        // characters in one frame. For example, charPos 0 and charIndex 10 give charsPerFrame 11.
        if (needsRedraw) {
            charsPerFrame = charIndex - charPos + 1;
            charIndex = charPos;
        } else {
            int key = screen.getKeyAction();
            charsPerFrame = 1;
            if (key == 5 || key == 21) {
                if (lineDone) {
                    if (lastPage) {
                        advanceLine();
                    } else {
                        charPos = lineEnd + 1;
                        textDone = true;
                    }
                    GameScreen.clearKeyAction();
                    return;
                }
                // A confirm on a page still being typed draws the rest of the page on the next
                // paint. drawTypewriterText stops at lineEnd whatever the count.
                charsPerFrame = 39;
            }
        }
    }

    /**
     * Input waits until the training animation ends. Confirm then shows message 15, whose text
     * startSkillTraining composed.
     */
    public final void updateTraining() {
        if (animation.isFinished()) {
            int key = screen.getKeyAction();
            GameScreen.clearKeyAction();
            if (key == 5 || key == 21) {
                showPrompt((byte) 15);
            }
        }
    }

    /**
     * Targets 17 and above are ignored. Otherwise selectedTarget ends up as the current line's
     * target argument.
     */
    public final void setCurrentTarget(byte target) {
        if (target >= 17) {
            return;
        }
        if (target == 4 || target == 15 || target == 16) {
            selectedTarget = 4;
        }
        selectedTarget = lineTargets[lineIndex];
    }

    /**
     * Composes text for later drawing. Kinds 0, 1, 2, 3, 5 and 10 set message; kinds 4 and 6-9
     * fill leftLabels and rightValues and set rowCount. The drawing code must be called after
     * this.
     */
    public final void prepareMessage(int kind) {
        switch (kind) {
            case 0: {
                StringBuffer text = new StringBuffer("终于完成了");
                // Reads the painting in progress, so it must run before clearPainting, as
                // updatePainting does.
                text.append(itemNames[5][player.getPaintingProgress((byte) 0)]);
                message = text.toString();
                return;
            }
            case 2: {
                StringBuffer text = new StringBuffer("恭喜你，你已通过应聘，得到");
                text.append(jobNames[player.getApplication(0)]);
                text.append("的职务，工作地点在");
                text.append(locationNames[player.getApplication(1)]);
                text.append("，请自明天开始每周一到五早九点前准时上班。");
                message = text.toString();
                return;
            }
            case 3:
                message = "因为迟到次数太多，你被解雇了。";
                return;
            case 4: {
                rowCount = 0;
                // For example, job 3 ({0, 5, 1, 7, 3, 4}) gives its name, the heading, three
                // requirement rows, the salary and the place: seven rows.
                leftLabels[rowCount++] = jobNames[jobIndex];
                int length;
                if ((length = jobRequirements[jobIndex].length) != 1) {
                    leftLabels[rowCount++] = "任职资格:";
                    for (int i = 0; i < length; i += 2) {
                        StringBuffer text = new StringBuffer(skillNames[jobRequirements[jobIndex][i]]);
                        text.append(":");
                        text.append(jobRequirements[jobIndex][i + 1]);
                        leftLabels[rowCount++] = text.toString();
                    }
                } else {
                    leftLabels[rowCount++] = "任职资格:无";
                }
                StringBuffer text = new StringBuffer("日薪:");
                leftLabels[rowCount++] = text.append(jobSalary[jobIndex]).toString();
                StringBuffer placeText = new StringBuffer("工作地点:");
                leftLabels[rowCount++] = placeText.append(locationNames[locationIndex]).toString();
                return;
            }
            case 5: {
                StringBuffer text = new StringBuffer(skillNames[skillIndex]);
                text.append("能力提高");
                message = text.toString();
                return;
            }
            case 6: {
                rowCount = 0;
                int job;
                if ((job = player.getJob(0)) != -1) {
                    leftLabels[rowCount++] = "工作状况:";
                    StringBuffer text = new StringBuffer("职位:");
                    leftLabels[rowCount++] = text.append(jobNames[job]).toString();
                    StringBuffer placeText = new StringBuffer("工作地点:");
                    leftLabels[rowCount++] = placeText.append(locationNames[player.getJob(1)]).toString();
                    StringBuffer salaryText = new StringBuffer("日薪:");
                    leftLabels[rowCount++] = salaryText.append(jobSalary[job]).toString();
                    StringBuffer latenessText = new StringBuffer("迟到:");
                    // A lateness count below zero is shown as 0.
                    latenessText.append(Math.max(player.getAttendance(1), 0));
                    leftLabels[rowCount++] = latenessText.append("次").toString();
                } else {
                    leftLabels[rowCount++] = "工作状况:无工作";
                }
                int painting;
                if ((painting = player.getPaintingProgress((byte) 0)) != -1) {
                    StringBuffer text = new StringBuffer("正在绘制");
                    text.append(itemNames[5][painting]);
                    text.append("，剩余时间");
                    text.append(player.getRemainingSteps());
                    leftLabels[rowCount++] = text.append("次").toString();
                    return;
                }
                break;
            }
            case 7: {
                rowCount = 0;
                for (int i = 0; i <= listMax; i++) {
                    rightValues[rowCount] = String.valueOf(player.getPaintingLength(i));
                    leftLabels[rowCount++] = itemNames[5][i];
                }
                return;
            }
            case 8: {
                rowCount = 0;
                for (int i = 0; i <= itemMax; i++) {
                    int price;
                    // Prices for categories 0-4 come from itemPrices. Other categories cost 100
                    // per position, so item 3 costs 400. confirmOption and buyItem use the same
                    // rule and must stay in step.
                    if (categoryIndex >= 0 && categoryIndex <= 4) {
                        price = itemPrices[categoryIndex][i];
                    } else {
                        price = (i + 1) * 100;
                    }
                    rightValues[rowCount] = String.valueOf(price);
                    leftLabels[rowCount++] = itemNames[categoryIndex][i];
                }
                return;
            }
            case 9: {
                rowCount = 0;
                byte[] owned = player.getOwnedRow(categoryIndex);
                // Only owned items are listed, so there are at most seven rows. The right column
                // shows position + 1 as the level.
                for (int i = 0; i <= 6; i++) {
                    if (owned[i] != 0) {
                        rightValues[rowCount] = String.valueOf(i + 1);
                        leftLabels[rowCount++] = itemNames[categoryIndex][i];
                    }
                }
                return;
            }
            case 10: {
                // The question shown in a choice is the part of the line from the current page
                // start onward.
                message = lines[lineIndex].substring(charPos);
                return;
            }
            default: {
                StringBuffer text = new StringBuffer("还差");
                text.append(player.getRemainingSteps());
                text.append("次就完成了！");
                message = text.toString();
                break;
            }
        }
    }

    public final void updateOptions() {
        int key = screen.getKeyAction();
        GameScreen.clearKeyAction();
        // Any of the four vertical keys toggles between the two options.
        switch (key) {
            case 2:
            case 8:
            case 18:
            case 24:
                optionCursor ^= 1;
                return;
            case 5:
            case 21:
                // The popup is hidden before confirmOption runs, so a confirmed choice can open
                // another popup or a message.
                showingPopup = false;
                confirmOption();
                break;
        }
    }

    /**
     * Acts on the answer to the popup named by optionSet. A branch that only breaks simply closes
     * the popup and leaves state as it was.
     */
    public final void confirmOption() {
        switch (optionSet) {
            case 0:
                if (optionCursor == 0) {
                    train();
                    return;
                }
                break;
            case 1:
                if (optionCursor == 0) {
                    // If clocking in reports being late, message 22 shows first. Its dismissal
                    // then starts the work screen, state 27, just as the direct path does.
                    if (player.clockInLate()) {
                        showPrompt((byte) 22);
                        return;
                    }
                    enterScreen((byte) 0x1b);
                    return;
                } else {
                    // Declining work at the workplace enters it normally.
                    enterPlace(markerPlace);
                    return;
                }
            case 2:
                if (optionCursor == 0) {
                    player.applyForJob(jobIndex, locationIndex);
                    showPrompt((byte) 19);
                    return;
                }
                break;
            case 3:
                if (optionCursor == 0) {
                    state = 23;
                    startSlideIn();
                    prepareMessage(2);
                    drawLetter();
                    return;
                } else {
                    // Deleting the reply letter drops the application and moves on to the next
                    // letter or event.
                    player.clearApplication();
                    nextLetterOrEvent();
                    return;
                }
            case 4:
                if (optionCursor == 0) {
                    state = 0x27;
                    player.takeAppliedJob();
                    player.clearAttendance();
                    showPrompt((byte) 20);
                } else {
                    state = 23;
                    startSlideBack();
                }
                // The application is cleared whichever answer is given.
                player.clearApplication();
                return;
            case 5:
                if (optionCursor == 0) {
                    // Agreeing to rest shows message 0. Its dismissal starts the sleep sequence in
                    // state 9.
                    showPrompt((byte) 0);
                    return;
                }
                break;
            case 6:
                if (optionCursor == 0) {
                    state = 23;
                    startSlideIn();
                    prepareMessage(3);
                    drawLetter();
                    return;
                } else {
                    nextLetterOrEvent();
                    return;
                }
            case 7:
                if (optionCursor == 0) {
                    // State 33 (0x21) stays the painting list while it slides out. handleBack then
                    // finds the chosen painting in progress and begins painting.
                    state = 0x21;
                    player.choosePainting(listCursor);
                    startSlideBack();
                    return;
                }
                break;
            case 8:
                if (optionCursor == 0) {
                    startSlideBack();
                    return;
                }
                break;
            case 9:
                if (optionCursor == 0) {
                    loadDialog(player.chooseEvent((byte) 2));
                    return;
                }
                break;
            case 0xa:
                if (optionCursor == 0) {
                    int price;
                    // Same price rule as prepareMessage(8) and buyItem, so the charge matches the
                    // listed price.
                    if (categoryIndex >= 0 && categoryIndex <= 4) {
                        price = itemPrices[categoryIndex][itemIndex];
                    } else {
                        price = (itemIndex + 1) * 100;
                    }
                    player.spendMoneyAndMark(categoryIndex, itemIndex, price);
                    showPrompt((byte) 6);
                } else {
                    break;
                }
                break;
            case 0xb:
                if (optionCursor == 0) {
                    // A save happens only on the first option. Either way the day moves on in
                    // state 8 at home. changeBackground switches the background at once there,
                    // because the screen is covered.
                    player.accessRecordStore(1);
                }
                state = 8;
                selectedTarget = 4;
                changeBackground(selectedTarget);
                return;
                
        }
    }

    public final void updateChoice() {
        int key = screen.getKeyAction();
        GameScreen.clearKeyAction();
        switch (key) {
            case 2:
            case 8:
            case 18:
            case 24:
                optionCursor ^= 1;
                return;
            case 5:
            case 21:
                lineIndex += optionCursor;
                state = 0;
                advanceLine();
        }
    }

    /**
     * Only the key 524288 reacts; it slides the status page away.
     */
    public final void updateStatusPage() {
        if (screen.getKeyAction() == 524288) {
            startSlideBack();
            GameScreen.clearKeyAction();
        }
    }

    /**
     * Runs for one frame in state 27. It shows message 24, whose dismissal returns to the map,
     * then passes 100 to advanceTime and spends 60 energy.
     */
    public final void workFullDay() {
        showPrompt((byte) 0x18);
        player.advanceTime(100);
        player.spendEnergy(60);
        GameScreen.clearKeyAction();
    }

    /**
     * The message shown depends on workFromHome. 60 energy is spent after the call, whatever it
     * returns.
     */
    public final void updateHomeWork() {
        int key;
        if ((key = screen.getKeyAction()) == 5 || key == 21) {
            showPrompt(player.workFromHome());
            player.spendEnergy(60);
        }
    }

    /**
     * Moves datePlace with the same link and scroll rules as updateMap. Confirm is refused at
     * locations 2, 3, 4, 10 and 11. Otherwise it books the weekday in menuCursor and plays 191 if
     * the place is free, or plays 192.
     */
    public final void updateDateMap() {
        int key = screen.getKeyAction();
        GameScreen.clearKeyAction();
        switch (key) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 18:
            case 20:
            case 22:
            case 24: {
                int step = key % 16;
                byte next;
                if ((next = (byte) locationLinks[datePlace][step / 2 - 1]) != -1) {
                    datePlace = next;
                }
                int scroll = background.getScroll();
                if (locationCoords[datePlace][0] < scroll) {
                    background.setStateAfterScroll(state);
                    state = 16;
                    return;
                }
                if (scroll + 240 - locationCoords[datePlace][0] < 30) {
                    background.setStateAfterScroll(state);
                    state = 15;
                    return;
                }
                break;
            }
            case 5:
            case 21:
                if (datePlace != 4 && datePlace != 11 && datePlace != 2 && datePlace != 10 && datePlace != 3) {
                    if (player.isPlaceUndated(datePlace)) {
                        player.bookDate(menuCursor, datePlace);
                        loadDialog(191);
                    } else {
                        loadDialog(192);
                    }
                    changeBackground(selectedTarget);
                    break;
                } else {
                    return;
                }
        }
        return;
    }

    /**
     * True in the dialog text and choice states and whenever an overlay is up.
     */
    public static final boolean isClippedLayout() {
        if (state == 0 || state == 4 || showingMessage || showingPopup) {
            return true;
        }
        return false;
    }

    /**
     * Locations 0, 1, 2, 4, 5, 8 and 12 sit in the left part of the map (x 97 or less), so the
     * view starts at scroll 0. The rest are at x 147 or more, so it starts at 60.
     */
    public final void placeMapMarker() {
        markerPlace = getMapStartPlace();
        if (markerPlace == 0 || markerPlace == 1 || markerPlace == 2 || markerPlace == 4 || markerPlace == 5 || markerPlace == 8 || markerPlace == 12) {
            background.setScroll(0);
        } else {
            background.setScroll(60);
        }
    }

    /**
     * The row cursor wraps at both ends. Confirm acts on the row, and key 524288 closes the menu.
     */
    public final void updateSubmenu() {
        int key = screen.getKeyAction();
        GameScreen.clearKeyAction();
        switch (key) {
            case 2:
            case 18:
                if (--menuCursor < 0) {
                    menuCursor = menuMax;
                    return;
                }
                break;
            case 5:
            case 21:
                chooseSubmenuEntry();
                return;
            case 8:
            case 24:
                if (++menuCursor > menuMax) {
                    menuCursor = 0;
                    return;
                }
                break;
            case 524288:
                closeSubmenu();
                break;
        }
    }

    public final void chooseSubmenuEntry() {
        // Choices come from menuOrder, so rows hidden by buildRoomMenu or buildPaintMenu do not
        // change what each choice means.
        int choice = menuOrder[menuCursor];
        switch (currentAction) {
            case 1:
                if (choice == 0) {
                    askToTrain(currentAction);
                    return;
                } else if (choice == 1) {
                    enterScreen((byte) 28);
                    return;
                } else {
                    closeSubmenu();
                    return;
                }
            case 2:
                if (choice == 0) {
                    askToTrain(currentAction);
                    return;
                }
                if (choice == 1) {
                    enterScreen((byte) 28);
                    return;
                }
                if (choice == 2) {
                    if (!player.hasEnergy(60)) {
                        showNoEnergy();
                        return;
                    } else if (player.getPaintingProgress((byte) 0) == -1) {
                        openPaintingList();
                        return;
                    }
                    continuePainting();
                    return;
                }
                closeSubmenu();
                return;
            case 4:
                if (choice == 0) {
                    askToTrain(currentAction);
                    return;
                } else if (choice == 1) {
                    state = 24;
                    startSlideIn();
                    jobIndex = player.getOfferedJob(tabCursor);
                    locationIndex = player.getOfferedPlace(tabCursor);
                    prepareMessage(4);
                    drawJobOffer();
                    return;
                } else {
                    closeSubmenu();
                    return;
                }
            case 10:
                if (choice == 2) {
                    closeSubmenu();
                    return;
                }
                // Weekday rows 0 and 1 open the date map at home with the view reset. menuCursor
                // keeps the weekday until updateDateMap books it.
                state = 18;
                changeBackground((byte) 17);
                datePlace = 4;
                background.setScroll(0);
                return;
            case 11:
                if (choice == 4) {
                    closeSubmenu();
                    return;
                }
                if (choice == 1) {
                    byte herPlace;
                    if ((herPlace = player.getHerPlace()) == 15) {
                        loadDialog(0xcb);
                        return;
                    } else {
                        if (herPlace == 101) {
                            loadDialog(0xcf);
                            return;
                        }
                        loadDialog(204);
                        return;
                    }
                }
                if (choice == 3) {
                    // The map choice first plays dialog 164 once while she is home. Then, if
                    // canOpenFirstScene allows it, it plays 216 or 217 at random. Otherwise it
                    // opens the city map.
                    if (!player.isDialogSeen(164) && player.isSheHome()) {
                        loadDialog(164);
                        return;
                    }
                    if (player.canOpenFirstScene()) {
                        loadDialog(GameMIDlet.randomInt(2) == 0 ? 0xd8 : 0xd9);
                        return;
                    }
                    state = 3;
                    placeMapMarker();
                    changeBackground((byte) 17);
                    return;
                }
                // roomMenu entries 0-2 map to targets 4, 15 and 16 through roomTargets.
                selectedTarget = roomTargets[choice];
                // In another room, dialog 171, an event or nothing may play before the action menu
                // opens. Mode 1 skips the home event check.
                if (!tryInterrupt(1)) {
                    openActionMenu();
                }
                changeBackground(selectedTarget);
                return;
            case 12: {
                if (choice == 4) {
                    closeSubmenu();
                    return;
                } else if (choice == 0) {
                    startSlideIn();
                    drawStatusPage();
                    state = 10;
                    return;
                } else if (choice == 3) {
                    openWorkStatus();
                    return;
                }
                int category;
                // The stock rows 1 and 2 reach here, and menuCursor equals the row because the
                // status menu uses initIndexList. If nothing is owned, message 9 shows.
                if ((category = player.findOwnedCategory(-1, menuCursor)) == -1) {
                    showPrompt((byte) 9);
                    return;
                }
                state = 26;
                categoryIndex = category;
                prepareMessage(9);
                drawOwnedList();
                startSlideIn();
                break;
            }
        }
    }

    /**
     * Only the key 524288 reacts; it slides the work status page away.
     */
    public final void updateWorkStatus() {
        if (screen.getKeyAction() == 524288) {
            GameScreen.clearKeyAction();
            startSlideBack();
        }

    }

    public final void openWorkStatus() {
        state = 31;
        prepareMessage(6);
        drawWorkStatus();
        startSlideIn();
    }

    /**
     * The key value is compared directly with action numbers, so only keys matching a shown action
     * do anything.
     */
    public final void updateActionMenu() {
        int key;
        if ((key = screen.getKeyAction()) == 0) {
            return;
        }
        GameScreen.clearKeyAction();
        if (!containsAction(key)) {
            return;
        }
        // At night only actions 12 and 9 work. Any other shows the no-energy message.
        if (isNight()) {
            if (key != 0xc && key != 9) {
                showNoEnergy();
                return;
            }
        }
        switch (key) {
            case 1:
                if (player.canWorkAtHome(0)) {
                    openSubMenu(key);
                    return;
                }
                askToTrain(key);
                return;
            case 2:
                // buildPaintMenu returns its last index. 1 means only practice and cancel are
                // listed, so practice is asked about directly with no menu.
                menuMax = buildPaintMenu();
                if (menuMax > 1) {
                    openSubMenu(key);
                    return;
                }
                askToTrain(key);
                return;
            case 3:
            case 6:
            case 7:
            case 8:
                askToTrain(key);
                return;
            case 4:
                if (player.isDialogSeen(182)) {
                    openSubMenu(key);
                    return;
                }
                askToTrain(key);
                return;
            case 5:
                // Talking needs her at this place and 5 energy. Without energy, message 0 offers
                // rest.
                if (selectedTarget == player.getHerPlace()) {
                    if (player.hasEnergy(5)) {
                        showOptions((byte) 9);
                        return;
                    }
                    showPrompt((byte) 0);
                    return;
                }
                showPrompt((byte) 1);
                return;
            case 9:
                showOptions((byte) 5);
                return;
            case 10:
                openSubMenu(key);
                break;
            case 11:
            case 12:
                openSubMenu(key);
                return;
        }
    }

    /**
     * Resets the cursor and box layout, so every popup starts on its first option and is laid out
     * again.
     */
    public final void showOptions(byte set) {
        optionCursor = 0;
        boxWidth = 0;
        optionSet = set;
        showingPopup = true;
        needsRedraw = true;
    }

    public final void showPrompt(byte id) {
        GameScreen.clearKeyAction();
        showingMessage = true;
        messageId = id;
        needsRedraw = true;
        // These ids also play a sound.
        if (id == 15 || id == 6 || id == 31 || id == 0x21 || id == 0x17 || id == 0x14) {
            GameMIDlet.playSound(2, 1);
        }
    }

    /**
     * Only a confirm key closes the message. The switch then picks the follow-up for each id, and
     * ids not listed return to the action menu in state 1.
     */
    public final void updateMessage() {
        int key;
        if ((key = screen.getKeyAction()) == 5 || key == 21) {
            GameScreen.clearKeyAction();
            showingMessage = false;
            switch (messageId) {
                case 0:
                    state = 9;
                    animCounter = 0;
                    return;
                // These ids close without changing state, so the screen underneath carries on.
                case 2:
                    return;
                case 4:
                case 0x22:
                    return;
                case 5:
                case 10:
                case 11:
                case 12:
                    state = 3;
                    return;
                // After a purchase or a refused one, the shop page takes input again.
                case 6:
                case 7:
                case 8:
                    state = 11;
                    return;
                case 9:
                    state = 25;
                    return;
                case 15:
                    // After training, if the progress step returns true and isSheHome holds, the
                    // dialog listed in skillDialogs for that skill loads. Otherwise dialog 170
                    // plays the first time, before the menu opens.
                    if (player.advanceSkill(skillIndex) && player.isSheHome()) {
                        loadDialog(skillDialogs[skillIndex]);
                        return;
                    }
                    if (!player.isDialogSeen(170)) {
                        loadDialog(170);
                        return;
                    }
                    openActionMenu();
                    return;
                case 0x11:
                case 0x12:
                case 0x13:
                case 0x15:
                    state = 24;
                    return;
                case 0x14:
                    startSlideBack();
                    return;
                case 0x16:
                    enterScreen((byte) 27);
                    return;
                case 0x17:
                case 0x19:
                case 0x1b:
                case 0x1c:
                    openActionMenu();
                    return;
                case 0x18:
                    state = 3;
                    return;
                case 0x1a:
                    showPrompt((byte) 28);
                    return;
                // Message 29 starts painting. Its dismissal spends 60 energy and advances 8 hours,
                // and state stays 29 for updatePainting.
                case 0x1d:
                    player.spendEnergy(60);
                    player.advanceTime(8);
                    return;
                // Moves past the line that follows, then resumes the dialog.
                case 0x1e:
                    state = 0;
                    lineIndex += 1;
                    advanceLine();
                    return;
                case 0x1f:
                case 32:
                case 0x21:
                    advanceLine();
                    return;
                default:
                    break;
            }
            state = 1;
        }
    }

    public final void enterScreen(byte workState) {
        state = workState;
        // The work animation is chosen by the active job's jobAnimations entry.
        animation = AnimPlayer.acquire(5, jobAnimations[player.getJob(0)], 120, 208);
    }

    /**
     * Keys 2/18 and 8/24 move the item cursor with wrap-around, confirm tries a purchase, 262144
     * turns the page, and 524288 leaves the shop.
     */
    public final void updateShop() {
        int key = screen.getKeyAction();
        GameScreen.clearKeyAction();
        switch (key) {
            case 2:
            case 18:
                if (--itemIndex < 0) {
                    itemIndex = itemMax;
                    return;
                }
                return;
            case 5:
            case 21:
                buyItem();
                return;
            case 8:
            case 24:
                if (++itemIndex > itemMax) {
                    itemIndex = 0;
                    return;
                }
                return;
            case 262144:
                startPageTurn();
                return;
            case 524288:
                startSlideBack();
                return;
        }
    }

    /**
     * Money is checked before ownership, so an unaffordable owned item shows message 8, not 7.
     */
    public final void buyItem() {
        int price;
        if (categoryIndex >= 0 && categoryIndex <= 4) {
            price = itemPrices[categoryIndex][itemIndex];
        } else {
            price = (itemIndex + 1) * 100;
        }
        if (player.getMoney() < price) {
            showPrompt((byte) 8);
            return;
        }
        if (player.isOwned(categoryIndex, itemIndex)) {
            showPrompt((byte) 7);
            return;
        }
        showOptions((byte) 10);
    }

    /**
     * Rooms 15 and 16 and home all start the map cursor at location 4, because locationCoords
     * covers only 0-14.
     */
    public final byte getMapStartPlace() {
        if (isAtHome()) {
            return 4;
        }
        return selectedTarget;
    }

    /**
     * The message must be composed before clearPainting runs, because prepareMessage(0) reads the
     * painting in progress.
     */
    public final void updatePainting() {
        int key;
        if ((key = screen.getKeyAction()) == 5 || key == 21) {
            GameScreen.clearKeyAction();
            if (player.advancePainting()) {
                prepareMessage(0);
                showPrompt((byte) 23);
                player.clearPainting();
                return;
            }
            prepareMessage(1);
            showPrompt((byte) 27);
        }
    }

    public final void updateGiftList() {
        int key = screen.getKeyAction();
        GameScreen.clearKeyAction();
        switch (key) {
            case 2:
            case 18:
                if (--itemIndex < 0) {
                    itemIndex = itemMax;
                    return;
                }
                return;
            case 5:
            case 21:
                showOptions((byte) 8);
                return;
            case 8:
            case 24:
                if (++itemIndex > itemMax) {
                    itemIndex = 0;
                    return;
                }
                return;
            case 262144:
                startPageTurn();
                return;
            case 524288:
                // Going back without a gift moves one line further than after giving one, because
                // handleBack's advanceLine then steps on again.
                lineIndex += 1;
                startSlideBack();
                return;
        }
    }

    public final void updateOwnedList() {
        int key = screen.getKeyAction();
        GameScreen.clearKeyAction();
        switch (key) {
            case 262144:
                startPageTurn();
                return;
            case 524288:
                startSlideBack();
                return;
        }
    }

    /**
     * The typing and choice states repaint their panels. A background change in progress skips
     * straight to its load or restore step.
     */
    public final void requestRedraw() {
        switch (state) {
            case 0:
            case 4:
            case 0x20:
            case 35:
                needsRedraw = true;
                break;
            case 13:
                state = 21;
                break;
            case 14:
                state = 22;
                break;
        }
        if (showingMessage || showingPopup) {
            needsRedraw = true;
        }
    }

    /**
     * The panel shrinks from its open edge at 20 px per frame. For example, a panel from 150 to 90
     * returns to the action menu after 3 frames.
     */
    public final void closeSubmenu() {
        panelPos = panelEnd;
        panelSpeed = -20;
    }

    /**
     * Subjects 1-4 and 6 need hasSkillBook for their skill, otherwise message 13 shows.
     * Subject 7 always trains. Subject 8 works only when tryDressUp allows and costs 10 energy
     * and no time.
     */
    public final void train() {
        switch (currentAction) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (player.hasSkillBook(currentAction - 1)) {
                    startSkillTraining(currentAction - 1, (byte) 25, (byte) 4);
                    return;
                }
                showPrompt((byte) 13);
                return;
            case 6:
                if (player.hasSkillBook(currentAction - 2)) {
                    startSkillTraining(currentAction - 2, (byte) 25, (byte) 4);
                    return;
                }
                showPrompt((byte) 13);
                return;
            case 7:
                startSkillTraining(currentAction - 2, (byte) 25, (byte) 4);
                return;
            case 8:
                if (player.tryDressUp()) {
                    startSkillTraining(currentAction - 2, (byte) 10, (byte) 0);
                    return;
                }
                showPrompt((byte) 14);
                break;
        }
    }

    /**
     * One painting per painting level. For example, level 3 lists paintings 0-2.
     */
    public final void openPaintingList() {
        state = 33;
        listCursor = 0;
        listMax = player.getSkillLevel(1) - 1;
        startSlideIn();
        prepareMessage(7);
        drawPaintingList();
    }

    /**
     * Painting uses animation 5 with phase 1 and shows message 29 first.
     */
    public final void continuePainting() {
        state = 29;
        animation = AnimPlayer.acquire(5, 1, 120, 208);
        showPrompt((byte) 29);
    }

    /**
     * Subjects 1-4 train skills 0-3, and other subjects train subject - 2. For example, subject 7
     * trains skill 5. A skill at its maximum shows message 34 instead of asking.
     */
    public final void askToTrain(int subject) {
        int index;
        if (subject != 1 && subject != 2 && subject != 3 && subject != 4) {
            index = subject - 2;
        } else {
            index = subject - 1;
        }
        if (player.isSkillAtMax(index)) {
            showPrompt((byte) 34);
            return;
        }
        currentAction = subject;
        showOptions((byte) 0);
    }

    /**
     * Shows all count entries in their own order, so row n is entry n.
     */
    public final void initIndexList(int count) {
        for (int index = 0; index < count; index++) {
            menuOrder[index] = index;
        }
        menuMax = count - 1;
    }

    /**
     * menuMax must be 1-4 by now, because openSubmenuPanel indexes panelTops and panelBottoms with
     * menuMax - 1.
     */
    public final void openSubMenu(int subject) {
        switch (subject) {
            case 1:
                menuItems = trainWriteMenu;
                initIndexList(trainWriteMenu.length);
                break;
            case 2:
                // buildPaintMenu has already filled menuOrder and menuMax, so initIndexList is
                // not called here.
                menuItems = trainPaintMenu;
                break;
            case 4:
                menuItems = trainComputerMenu;
                initIndexList(trainComputerMenu.length);
                break;
            case 10:
                menuItems = dateMenu;
                initIndexList(dateMenu.length);
                break;
            case 11:
                menuItems = roomMenu;
                menuMax = buildRoomMenu();
                break;
            case 12:
                menuItems = statusMenu;
                initIndexList(statusMenu.length);
                break;
        }
        openSubmenuPanel(menuMax);
        currentAction = subject;
        state = 25;
        menuCursor = 0;
    }

    /**
     * Receives menuMax, so count - 1 here is the number of rows minus two. For example, a
     * three-row menu gets the panel from 70 to 150, opening from 90.
     */
    public final void openSubmenuPanel(int count) {
        panelY = panelTops[count - 1];
        panelEnd = panelBottoms[count - 1];
        panelStart = panelY + 20;
        panelPos = panelStart;
        panelSpeed = 20;
    }

    /**
     * At home the other two rooms, the map and cancel are listed (returns 3). In room 15 only
     * home, room 16 and cancel are listed (returns 2).
     */
    public final int buildRoomMenu() {
        int count = 0;
        int index = 0;
        while (index < 3) {
            if (roomTargets[index] != selectedTarget) {
                menuOrder[count++] = index;
            }
            index++;
        }
        if (selectedTarget == 4) {
            menuOrder[count++] = 3;
        }
        menuOrder[count] = 4;
        return count;
    }

    /**
     * Adds practice always, start work if a painting job can be worked at home, own painting if
     * painting level is above 0, then cancel, and returns the last index.
     */
    public final int buildPaintMenu() {
        int count = 0;
        menuOrder[count++] = 0;
        if (player.canWorkAtHome(1)) {
            menuOrder[count++] = 1;
        }
        if (player.getSkillLevel(1) > 0) {
            menuOrder[count++] = 2;
        }
        menuOrder[count] = 3;
        return count;
    }

    /**
     * At target 4 or its rooms, the phase is 14 when getDaytimeIndex() is 1, else 7. Elsewhere it
     * comes from seasonPhases by season.
     */
    public final byte getBackgroundPhase() {
        if (isAtHome()) {
            if (player.getDaytimeIndex() == 1) {
                return 0xe;
            }
            return 7;
        }
        return seasonPhases[player.getCurrentSeason()];
    }

    /**
     * Linear search over the shown actions.
     */
    public final boolean containsAction(int action) {
        int index = 0;
        while (index < actionCount) {
            if (availableActions[index] == action) {
                return true;
            }
            index++;
        }
        return false;
    }

    /**
     * Entering most places costs 10 energy and one hour. Place 2 keeps the current background and
     * hides the header. Home costs an hour only when coming from elsewhere. Places 5, 6, 10, 11,
     * 13 and 14 only show a message.
     */
    public final void enterPlace(byte place) {
        switch (place) {
            case 0:
            case 8:
                if (player.hasEnergy(10)) {
                    player.spendEnergy(10);
                    player.advanceTime(1);
                    selectedTarget = markerPlace;
                    loadDialog(190);
                    changeBackground(selectedTarget);
                    return;
                }
                showNoEnergy();
                return;
            case 2:
                if (player.hasEnergy(10)) {
                    player.spendEnergy(10);
                    player.advanceTime(1);
                    selectedTarget = markerPlace;
                    loadDialog(190);
                    hideHeader = true;
                    return;
                }
                showNoEnergy();
                return;
            case 4:
                if (selectedTarget != 4) {
                    player.advanceTime(1);
                }
                // Dialog 163 plays the first time home is entered while she is there, before
                // selectedTarget is updated.
                if (!player.isDialogSeen(163) && player.isSheHome()) {
                    loadDialog(163);
                    return;
                }
                selectedTarget = markerPlace;
                if (!tryInterrupt(0)) {
                    openActionMenu();
                }
                changeBackground(selectedTarget);
                return;
            case 5:
            case 13:
                showPrompt((byte) 10);
                return;
            case 6:
                showPrompt((byte) 11);
                return;
            case 10:
            case 11:
            case 14:
                showPrompt((byte) 12);
                return;
        }
        // Any other place plays the event chosen for it by chooseEvent.
        if (player.hasEnergy(10)) {
            player.spendEnergy(10);
            player.advanceTime(1);
            selectedTarget = markerPlace;
            loadDialog(player.chooseEvent((byte) 0));
            changeBackground(selectedTarget);
            GameScreen.clearKeyAction();
            return;
        }
        showNoEnergy();
    }

    /**
     * True only until dialog 171 has played, and only at home when the player owns something.
     */
    public final boolean needsGlobalPrompt() {
        if (player.isDialogSeen(171)) {
            return false;
        }
        if (isAtHome() && player.ownsAnything()) {
            return true;
        }
        return false;
    }

    /**
     * Checks in order: dialog 171, any event from chooseEvent, and in mode 0 a due home event,
     * which plays 218 or 219 at random. It returns true when a dialog was loaded.
     */
    public final boolean tryInterrupt(int mode) {
        if (needsGlobalPrompt()) {
            loadDialog(171);
            return true;
        }
        int eventId;
        if ((eventId = player.chooseEvent((byte) 0)) != -1) {
            loadDialog(eventId);
            return true;
        }
        if (mode == 0 && player.isHomeEventDue()) {
            loadDialog(GameMIDlet.randomInt(2) == 0 ? 218 : 219);
            return true;
        }
        return false;
    }

    /**
     * In states 8 and 36 the screen is already covered, so the background switches at once. Otherwise,
     * if startLoad accepts, the screen closes with bars (13), waits for the load (21), pre-renders
     * into buffer, opens again (14) and restores prevState (22). If startLoad returns false,
     * nothing changes.
     */
    public final void changeBackground(byte target) {
        if (state == 8 || state == 0x24) {
            background.setType(target);
            return;
        }
        if (background.startLoad(target)) {
            prevState = state;
            state = 13;
            animCounter = 0;
            return;
        }
    }

    /**
     * Away from home this shows message 5. At home, dialog 166 plays the first time, and message 4
     * after that.
     */
    public final void showNoEnergy() {
        if (!isAtHome()) {
            showPrompt((byte) 5);
            return;
        }
        if (!player.isDialogSeen(166)) {
            loadDialog(166);
            return;
        }
        showPrompt((byte) 4);
    }

    /**
     * True when the page's job and location both match the current job.
     */
    public final boolean isCurrentJob() {
        if (jobIndex == player.getJob(0)) {
            if (locationIndex == player.getJob(1)) {
                return true;
            }
		}
        return false;
    }

    public final void updateJobOffer() {
        int key = screen.getKeyAction();
        GameScreen.clearKeyAction();
        switch (key) {
            case 5:
            case 21:
                // Checks run in order: same job and place (message 21), an application already sent
                // (message 18), requirements met (option box 2), else message 17.
                if (isCurrentJob()) {
                    showPrompt((byte) 21);
                    return;
                }
                if (player.hasApplied()) {
                    showPrompt((byte) 18);
                    return;
                }
                if (hasRequiredSkills()) {
                    showOptions((byte) 2);
                    return;
                }
                showPrompt((byte) 17);
                return;
            case 262144:
                startPageTurn();
                return;
            case 524288:
                startSlideBack();
		}
    }

    /**
     * Always checks for 10 energy, whatever the cost, before spending it and time. The skill-up
     * text is composed now for the message 15 shown after the animation.
     */
    public final void startSkillTraining(int skill, byte energy, byte hours) {
        if (!player.hasEnergy(10)) {
            showNoEnergy();
            return;
        }
        player.spendEnergy(energy);
        player.advanceTime(hours);
        state = 2;
        animation = AnimPlayer.acquire(5, skill, 120, 208);
        skillIndex = skill;
        prepareMessage(5);
    }

}
