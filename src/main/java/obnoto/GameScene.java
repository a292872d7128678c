/*
 * Runs the in-town game screen as a state machine: updateScene dispatches each frame on the static
 * sceneState, and draw paints the layers for that state, with an open choice bubble or popup
 * painted last and given input first. loadDialog reads a scripted event into per-line arrays, and
 * advanceDialog walks those lines, running each line's optional codes. List screens are rendered
 * once into the shared off-screen image and slid in and out by slideBack, which ends in nextPage
 * or closeList. setStateCode routes scene changes through a dissolve-and-reveal transition before
 * prevState is restored.
 */
package obnoto;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    /**
     * Event id of the dialog last passed to loadDialog; handleAction checks it for 99 to choose
     * what follows that opening event.
     */
    int dialogId;
    /** Text colour for each palette. */
    static final int[] textColors = {9967373, 1929234, 8990977, 82854};
    /** Highlighted text colour for each palette. */
    static final int[] highlightColors = {16733554, 3969078, 16743936, 5991156};
    /**
     * Number of lines in the loaded dialog; every per-line array below is allocated with this
     * length.
     */
    int dialogCount;
    /**
     * The current page of dialogLines[dialogIndex] runs from charIndex to lineEndChar inclusive,
     * and drawCharIndex is the next character to type. drawChoiceText lays out the offset from
     * charIndex as 9 columns by 4 rows, so one page holds at most 36 characters.
     */
    int charIndex;
    int lineEndChar;
    int drawCharIndex;
    /**
     * Set when the lower text window must be repainted in full, for example after a popup closes
     * or a choice opens; the draw methods clear it once they have repainted.
     */
    boolean needsRedraw;
    /**
     * Characters typed per frame by drawChoiceText: 1 normally, 36 after a confirm key so the page
     * finishes at once, or the typed count plus one while updateChoice rebuilds a page after a
     * full redraw.
     */
    int speedDiv;
    /**
     * True when the current page reaches the end of the line, so the next confirm calls
     * advanceDialog instead of turning to the following 36 characters.
     */
    boolean pageLast;
    /**
     * Tells drawDialogText to run startRecording, which recomputes the page bounds before any
     * typing happens.
     */
    boolean textDirty;
    boolean textDone;
    /**
     * Indexes popupMessages, except kinds 15, 23 and 27, which show message; popupScroll is the
     * character offset of the part on screen and grows by 36 for each confirm until popupDone.
     */
    int popupKind;
    /**
     * Static so that canInteract, which is static, can read it; while true, updateScene sends
     * input only to updatePopup.
     */
    static boolean popupOpen;
    boolean popupDone;
    int popupScroll;
    /**
     * Texts indexed by popupKind. Entries 15, 23 and 27 are empty because drawPopup shows message
     * for those kinds; each entry is shown 36 characters at a time.
     */
    static final String[] popupMessages = {"\u597d\u7d2f\uff0c\u597d\u597d\u7761\u4e00\u89c9\u5427\u3002",
            "\u5979\u4e0d\u5728\u8fd9\u91cc", "\u5df2\u7ecf\u62e5\u6709\u6b64\u753b", "",
            "\u6ca1\u4f53\u529b\u4e86\uff0c\u4f11\u606f\u5427\u3002",
            "\u6ca1\u4f53\u529b\u4e86\uff0c\u56de\u5bb6\u4f11\u606f\u5427\u3002", "\u8d2d\u4e70\u6210\u529f\u3002",
            "\u4f60\u5df2\u62e5\u6709\u8be5\u7269\u54c1\u3002", "\u4f60\u7684\u91d1\u989d\u4e0d\u8db3\u3002",
            "\u4f60\u6ca1\u6709\u6b64\u7c7b\u7269\u54c1\u3002",
            "\u8fd8\u662f\u4e24\u4eba\u770b\u7684\u597d\uff0c\u56de\u53bb\u5427\u3002",
            "\u6ca1\u4ec0\u4e48\u5174\u8da3\u5531\u6b4c\u3002", "\u8fd8\u662f\u4e0d\u8981\u8fdb\u53bb\u4e86\u3002",
            "\u4f60\u9700\u8981\u8d2d\u4e70\u66f4\u9ad8\u7ea7\u7684\u6280\u80fd\u4e66\u624d\u80fd\u7ee7\u7eed\u953b\u70bc\u3002",
            "\u4e00\u5929\u6253\u626e\u4e00\u6b21\u5c31\u591f\u4e86\u3002", "", "",
            "\u4f60\u8fd8\u4e0d\u6ee1\u8db3\u5e94\u8058\u6761\u4ef6\u3002",
            "\u518d\u5f97\u5230\u53cd\u9988\u524d\u4e0d\u80fd\u8fde\u7eed\u5e94\u8058\u5de5\u4f5c\u3002",
            "\u6c42\u804c\u4fe1\u5df2\u7ecf\u53d1\u51fa\u53bb\u4e86\uff0c\u7b49\u901a\u77e5\u5427\u3002",
            "\u5f00\u59cb\u52aa\u529b\u5566\uff01", "\u6211\u73b0\u5728\u5c31\u662f\u8fd9\u4e2a\u804c\u4e1a\uff01",
            "\u56e0\u4e3a\u8fdf\u5230\u88ab\u6263\u5de5\u8d44\u4e86\u3002\u5982\u679c\u8fdf\u5230\u6b21\u6570\u592a\u591a\u4f1a\u88ab\u89e3\u96c7\uff0c\u5f97\u5c0f\u5fc3\u70b9\u4e86\u3002",
            "", "\u8fdb\u884c\u4e86\u4e00\u5929\u7e41\u5fd9\u7684\u5de5\u4f5c\u3002",
            "\u7ec8\u4e8e\u5b8c\u6210\u4e86\uff01",
            "\u7cdf\u7cd5\uff01\u65f6\u95f4\u4e0d\u591f\uff0c\u4eca\u5929\u6ca1\u6cd5\u4ea4\u7a3f\u4e86\u3002", "",
            "\u4e0b\u6b21\u8981\u65e9\u70b9\u5f00\u59cb\u5de5\u4f5c\u4e86\u3002", "\u7ed8\u753b\u4e2d\u3002",
            "\u6ca1\u4ec0\u4e48\u793c\u7269\u53ef\u4ee5\u9001\u3002", "\u597d\u611f\u5ea6\u4e0a\u5347\uff01",
            "\u597d\u611f\u5ea6\u4e0b\u964d\uff01", "\u4eb2\u5bc6\u5ea6\u4e0a\u5347\uff01",
            "\u80fd\u529b\u5df2\u4e3a\u6700\u5927\u503c\uff01"};
    /**
     * Indexes choicePrompts; kind 0 takes its question from practicePrompts[menuSource - 1]
     * instead of the table. choiceOpen takes precedence over popupOpen in both updateScene and
     * draw.
     */
    int choiceKind;
    static boolean choiceOpen;
    /**
     * Each row holds the question, then the first option (cursor 0), then the second option
     * (cursor 1), as read by drawChoice.
     */
    static final String[][] choicePrompts = {{"", "\u9a6c\u4e0a", "\u4ee5\u540e\u5427"},
            {"\u662f\u5426\u5f00\u59cb\u5de5\u4f5c\uff1f", "\u5de5\u4f5c", "\u53d6\u6d88"},
            {"\u662f\u5426\u7533\u8bf7\u6b64\u5de5\u4f5c\uff1f", "\u7533\u8bf7", "\u6362\u4e00\u4e2a\u770b\u770b\u5427"},
            {"\u4f60\u6536\u5230\u4e86\u4e00\u5c01\u4fe1\uff0c\u8981\u770b\u5417\uff1f", "\u9605\u8bfb", "\u5220\u9664"},
            {"\u662f\u5426\u63a5\u53d7\u65b0\u5de5\u4f5c\uff1f", "\u662f", "\u8fd8\u662f\u653e\u5f03\u5427"},
            {"\u73b0\u5728\u4f11\u606f\u5417\uff1f", "\u662f", "\u7b49\u7b49\uff0c\u8fd8\u6709\u4e8b\u60c5\u8981\u505a"},
            {"\u4f60\u6536\u5230\u4e86\u89e3\u96c7\u4fe1\uff0c\u8981\u770b\u5417\uff1f", "\u9605\u8bfb", "\u5220\u9664"},
            {"\u8981\u753b\u8fd9\u526f\u4f5c\u54c1\u5417\uff1f", "\u662f\u7684", "\u4e0d\u60f3\u753b"},
            {"\u8981\u9001\u8fd9\u4e2a\u7ed9\u5979\u5417\uff1f", "\u9001\u7ed9\u5979", "\u6362\u4e00\u4e2a\u5427"},
            {"\u548c\u5979\u804a\u5929\u5417\uff1f", "\u804a\u804a", "\u7b97\u4e86"},
            {"\u786e\u5b9a\u8981\u4e70\u8fd9\u4ef6\u7269\u54c1\uff1f", "\u4e70", "\u4e0d\u4e70"},
            {"\u662f\u5426\u8bb0\u5f55\uff1f", "\u662f", "\u5426"}};
    /**
     * Place names indexed by the place number that mapLinks, mapPositions, timeSlot, pendingState
     * and currentLocation all use; the valid numbers are 0 to 14.
     */
    static final String[] locationNames = {"\u65f6\u88c5\u5e97", "\u4e2d\u9910\u5385", "\u4e66\u5e97", "\u673a\u573a", "\u5bb6",
            "\u7535\u5f71\u9662", "KTV", "\u516c\u56ed", "\u5546\u4e1a\u8857", "\u897f\u9910\u5385", "\u516c\u53f8",
            "\u5b66\u6821", "\u9152\u5427", "\u5267\u9662", "\u5065\u8eab\u4e2d\u5fc3"};
    /** Neighbouring location for each map direction, -1 if there is none. */
    static final int[][] mapLinks = {{-1, 12, 3, 4}, {12, -1, 8, 2}, {1, -1, 5, -1}, {-1, 0, -1, 7}, {0, 12, 6, 8},
            {8, 2, 10, -1}, {0, 4, 7, 9}, {3, 6, -1, 13}, {4, 1, 10, 5}, {6, 8, 7, 10}, {9, 8, 13, 14},
            {13, 14, -1, -1}, {0, -1, 4, 1}, {7, 10, -1, 11}, {10, 5, 11, -1}};
    /**
     * Screen x and y of the map cursor for each place; drawMap puts the name box at the bottom
     * when y is at most 80 and at the top otherwise, so the box does not cover the cursor.
     */
    static final int[][] mapPositions = {{25, 10}, {0, 90}, {0, 120}, {88, 10}, {22, 33}, {34, 116}, {58, 33}, {98, 52}, {43, 70},
            {70, 58}, {64, 91}, {96, 135}, {0, 55}, {92, 102}, {70, 138}};
    /**
     * Current state of the screen, read by updateScene, draw, isBusy and canInteract; prevState
     * holds the state to return to after a scene transition.
     */
    static byte sceneState;
    byte prevState;
    /**
     * Holds the place number of the current scene; it is compared with the partner's place, used
     * by openLocation to pick the shop, and passed to setStateCode.
     */
    static byte timeSlot;
    /**
     * Place under the cursor while the city map (state 3) is open, and the place that
     * executeChoice moves to.
     */
    byte pendingState;
    /**
     * One of the static menu arrays; menuIndices lists which of its labels the panel shows, in row
     * order, and maxMenuIndex is the last valid row.
     */
    String[] menuLabels;
    int[] menuIndices = new int[5];
    static final String[] drawingMenu = {"\u7ec3\u4e60\u7ed8\u753b", "\u5f00\u59cb\u5de5\u4f5c", "\u81ea\u5df1\u4f5c\u753b",
            "\u653e\u5f03\u64cd\u4f5c"};
    static final String[] writingMenu = {"\u7ec3\u4e60\u5199\u4f5c", "\u5f00\u59cb\u5de5\u4f5c", "\u653e\u5f03\u64cd\u4f5c"};
    static final String[] computerMenu = {"\u7ec3\u4e60\u7535\u8111", "\u7533\u8bf7\u5de5\u4f5c", "\u653e\u5f03\u64cd\u4f5c"};
    /**
     * Place numbers for home menu rows 0 to 2, with 17 at index 3; setStateCode(17) shows the map
     * scenery, and buildHomeMenu hides the room whose code equals timeSlot.
     */
    static final byte[] stateCodes = {4, 15, 16, 17};
    static final String[] homeMenu = {"\u8fdb\u5165\u5ba2\u5385", "\u8fdb\u5165\u5367\u5ba4", "\u8fdb\u5165\u53a8\u623f",
            "\u57ce\u5e02\u5730\u56fe", "\u653e\u5f03\u64cd\u4f5c"};
    static final String[] dateMenu = {"\u661f\u671f \u516d", "\u661f\u671f \u65e5", "\u653e\u5f03\u64cd\u4f5c"};
    static final String[] statusMenu = {"\u67e5\u770b\u5c5e\u6027", "\u770b\u6280\u80fd\u4e66", "\u67e5\u770b\u7269\u54c1",
            "\u5de5\u4f5c\u72b6\u6001", "\u653e\u5f03\u64cd\u4f5c"};
    /**
     * Portrait drawn by drawPortrait; null means no portrait is shown, and clearPortrait sets it
     * so.
     */
    Portrait portrait;
    int dialogIndex;
    int counter;
    /**
     * Hint index passed to player.hintText by drawHint, or -1 for no hint; it is set from a line's
     * eighth optional code.
     */
    byte hintId;
    /**
     * When true, drawHud draws nothing; executeChoice sets it for place 2 and handleAction action
     * 5 clears it.
     */
    boolean hidden;
    /**
     * Frames counted by updateFadeStart and updateFadeEnd; each transition phase lasts 16 updates.
     */
    int waitFrames;
    Player player;
    GameScreen screen;
    Background background;
    /**
     * Both sprite sheets are fetched once when the class is initialised; frameSheet frames take a
     * palette from palette[], while iconSheet frames use palette 0.
     */
    static Resources iconSheet = Resources.get(3);
    static Resources frameSheet = Resources.get(4);
    /**
     * Text of each dialog line; the arrays after it hold one optional code per line, each valid
     * only where the matching dialogFlags slot is true.
     */
    String[] dialogLines;
    /**
     * dialogFlags[i][k] tells whether code k of line i was present in the file. In order: 0 flagA
     * action, 1 jumpTarget, 2 flagB place, 3 flagC, 4 flagD popup, 5 flagE time, 6 flagPair
     * portrait, 7 flagF hint. advanceDialog clears slots 0, 4 and 5 once it has used them.
     */
    boolean[][] dialogFlags;
    byte[] flagA;
    byte[] jumpTarget;
    byte[] flagB;
    byte[] flagC;
    byte[] flagD;
    byte[] flagE;
    byte[][] flagPair;
    byte[] flagF;
    /**
     * Selected option, 0 or 1, in a two-option bubble or a state-4 branch; toggled with XOR and
     * reset by queueTextAt and handleAction action 4.
     */
    int cursor;
    /**
     * Row selected in the slide-down panel; static because getWeekendName reads it to name the
     * chosen date day.
     */
    static int menuSelected;
    int maxMenuIndex;
    /**
     * Row selected in the work list of state 33; it wraps between 0 and currentContentSize.
     */
    int subIndex;
    /**
     * Index of the last work in the list, one less than the player's skill 1 level;
     * currentContentSize is the last row shown on the current page.
     */
    int lastWorkIndex;
    int currentContentSize;
    /**
     * Place under the cursor on the date map (state 18); static so that getDateLocationName can
     * read it.
     */
    static int currentLocation;
    /**
     * Which of the offered jobs, 0 to 2, the application list shows; nextPage cycles it past the
     * last page.
     */
    int jobSlot;
    /**
     * Index into skillNames and skillEvents for the skill just practised.
     */
    int skillIndex;
    static final String[] skillNames = {"\u6587\u5b66", "\u7ed8\u753b", "\u97f3\u4e50", "\u7535\u8111", "\u53a8\u827a",
            "\u5065\u8eab", "\u5bb9\u59ff", "\u4ea4\u9645", "\u4efb\u610f\u80fd\u529b"};
    /**
     * Dialog event loaded after practising skill 0 to 7 once player.skillReady reports it.
     */
    static final int[] skillEvents = {213, 208, 214, 209, 212, 210, 215, 211};
    /**
     * One strip of 128 by 20 pixels in 4444 ARGB form; fillPattern draws it eight times to cover
     * the 160-pixel screen.
     */
    static final short[] screenPixels = new short[2560];
    /**
     * Full-screen buffer shared by the list renderers, which draw pages into it through gfx, and
     * by captureScreen, which drawReveal copies back block by block.
     */
    static final Image offscreenImage = Image.createImage(128, 160);
    Graphics gfx = GameScene.offscreenImage.getGraphics();
    /**
     * Names per item category: 0 to 4 have priced goods in prices, 5 holds paintings, and 6 to 10
     * hold books priced at 100 times the item's position plus one.
     */
    static final String[] categoryNames = {"\u670d\u88c5", "\u978b", "\u9996\u9970", "\u97f3\u50cf", "\u5176\u5b83",
            "\u4f5c\u54c1", "\u6587\u5b66\u4e66", "\u7ed8\u753b\u4e66", "\u97f3\u4e50\u4e66",
            "\u8ba1\u7b97\u673a\u4e66", "\u70f9\u996a\u4e66"};
    /**
     * Prices per item for categories 0 to 4, seven per category, indexed by the item's position in
     * itemNames.
     */
    static final int[][] prices = {{198, 288, 408, 500, 589, 688, 1215}, {212, 288, 416, 518, 625, 716, 1168},
            {208, 308, 412, 502, 614, 702, 1108}, {188, 286, 390, 501, 616, 688, 1258},
            {196, 295, 411, 520, 616, 740, 1305}};
    /**
     * Item names per category, seven each; a list position is pageIndex * 7 + row.
     */
    static final String[][] itemNames = {{"\u6f02\u4eae\u7684\u4e03\u5206\u88e4", "\u4eff\u7eb1\u540a\u5e26",
            "\u7f8a\u7f94\u6bdb\u80cc\u5fc3", "\u6237\u5916\u8fd0\u52a8\u670d", "\u771f\u4e1d\u7761\u888d",
            "\u6cd5\u56fd\u665a\u793c\u670d", "\u5bab\u5ef7\u5f0f\u65d7\u888d"},
            {"\u5851\u6599\u51c9\u978b", "\u767d\u8272\u7f51\u7403\u978b", "\u6c34\u6676\u62d6\u978b",
            "\u864e\u5934\u5c0f\u5e03\u978b", "\u5973\u5f0f\u9a6c\u9774", "\u9e82\u76ae\u7684\u4f11\u95f2\u978b",
            "\u9576\u91d1\u8fb9\u7684\u821e\u978b"},
            {"\u9540\u91d1\u7684\u624b\u956f", "\u6c34\u6676\u8033\u73af", "\u739b\u7459\u4e32\u73e0",
            "\u7eaf\u94f6\u624b\u94fe", "\u6a80\u9999\u6247", "\u7fe1\u7fe0\u6212\u6307",
            "\u7d2b\u5b9d\u77f3\u9879\u94fe"},
            {"\u8d85\u7ea7\u5973\u58f0\u73cd\u85cf\u7248", "\u5468\u6da6\u53d1\u4f5c\u54c1\u96c6",
            "\u897f\u533a\u79d1\u514b\u4f5c\u54c1\u9009", "NIRVANA\u7cbe\u54c1\u96c6",
            "\u7532\u514b\u866b\u73cd\u85cf\u96c6", "\u9093\u4e3d\u541b\u5341\u5e74\u5408\u96c6",
            "\u4e71\u4e16\u4f73\u4eba\u539f\u7248\u789f"},
            {"\u8367\u5149\u624b\u94fe", "\u76ae\u630e\u5305", "\u62a4\u80a4\u54c1", "\u98de\u626c\u5a03\u5a03",
            "\u5316\u5986\u54c1\u5957\u9910", "\u97f3\u4e50\u624b\u673a", "\u6570\u7801\u76f8\u673a"},
            {"\u7d20\u63cf\u8096\u50cf\u753b", "\u7cbe\u81f4\u7684\u8096\u50cf\u753b", "\u666f\u7269\u6c34\u5f69\u753b",
            "\u552f\u7f8e\u7684\u82b1\u9e1f\u753b", "\u666f\u7269\u6cb9\u753b", "\u5199\u610f\u7684\u5c71\u6c34\u753b",
            "\u4eba\u7269\u7684\u6cb9\u753b"},
            {"\u5fae\u578b\u5c0f\u8bf4\u9009", "\u5510\u8bd7\u4e09\u767e\u9996", "\u897f\u65b9\u6587\u5b66\u7b80\u53f2",
            "\u795e\u66f2", "\u67f3\u6cb3\u4e1c\u96c6", "\u838e\u58eb\u6bd4\u4e9a\u8bd7\u96c6",
            "\u7ea2\u5b66\u63a2\u5fae"},
            {"\u7d20\u63cf\u6982\u8981", "\u8ba1\u7b97\u673a\u5236\u56fe", "\u4e39\u9752\u4e4b\u65c5",
            "\u58c1\u753b\u4e2d\u7684\u5723\u6bcd", "\u5510\u5b8b\u767e\u5bb6\u753b\u518c",
            "\u6587\u827a\u590d\u5174\u540d\u4f5c\u7ecf\u5178", "\u6bd5\u52a0\u7d22\u7d20\u63cf\u96c6"},
            {"\u4e94\u7ebf\u8c31\u5165\u95e8", "\u58f0\u4e50\u4e0e\u5668\u4e50", "\u84dd\u8272\u72c2\u60f3\u66f2",
            "\u697c\u5170\u7684\u80e1\u7b33", "\u590f\u65e5\u6700\u540e\u7684\u73ab\u7470",
            "\u5e7f\u9675\u6563\u8865\u9057", "\u8d1d\u591a\u82ac\u7684\u4e50\u8c31"},
            {"\u8ba1\u7b97\u673a\u57fa\u7840", "\u8ba1\u7b97\u673a\u786c\u4ef6\u7ef4\u62a4",
            "\u7f51\u9875\u8bbe\u8ba1\u4e0e\u5236\u4f5c", "\u6c47\u7f16\u8bed\u8a00\u57fa\u7840", "C\u8bed\u8a00",
            "\u6570\u636e\u5e93\u539f\u7406", "\u4eba\u5de5\u667a\u80fd"},
            {"\u5de7\u505a\u5c0f\u751c\u70b9", "\u5ddd\u6e58\u83dc\u5165\u95e8", "\u65e0\u7c73\u4e4b\u708a",
            "\u6dee\u626c\u83dc", "\u5982\u4f55\u70f9\u5236\u6cd5\u56fd\u5927\u9910", "\u7ca4\u6e2f\u83dc\u6280\u6cd5",
            "\u6ee1\u6c49\u5168\u5e2d"}};
    /**
     * Category shown in the shop or owned-item list; static for getSelectedItemName. The shop
     * cycles it between minCategory and maxCategory.
     */
    static int selectedCategory;
    int maxCategory;
    int minCategory;
    /**
     * Page of 7 rows shown by list screens; lastPage is set by the renderers when the page reaches
     * the end of the list, and hasMore when the list has more than 7 rows.
     */
    int pageIndex;
    boolean lastPage;
    boolean hasMore;
    /**
     * Slide motion of the list image: each frame slideX moves by slideOffset, which then changes
     * by slideSpeed. slideSpeed also picks the outcome in slideBack: -4 slides in, 4 turns the
     * page, 3 closes the list, and 0 means the list is at rest.
     */
    int slideOffset;
    int slideSpeed;
    /**
     * Row selected in the shop or owned-item list; lastItem is the last row on the page. Static
     * for getSelectedItemName.
     */
    static int selectedItem;
    int lastItem;
    int totalItems;
    int slideX;
    /**
     * Panel top and full bottom y for menus whose last row index is 1 to 4; setPanelRange reads
     * entry maxMenuIndex - 1.
     */
    static final int[] panelOffsets = {30, 30, 30, 30};
    static final int[] panelTargets = {80, 100, 120, 140};
    int panelStart;
    int panelEnd;
    int panelMin;
    int panelY;
    int panelSpeed;
    /**
     * Top y of the choice bubble, 30.
     */
    static final int bubbleY = GameScene.panelOffsets[0];
    int bubbleX;
    int bubbleWidth;
    int bubbleHeight;
    /**
     * Index in bubbleLines where the second option begins; it switches the colour and places the
     * cursor for option 1.
     */
    int secondOptionLine;
    /**
     * Lines of the two bubble options, 11 characters each, filled by splitBubbleLines; holds at
     * most 10.
     */
    String[] bubbleLines = new String[10];
    int bubbleLineCount;
    /**
     * Maps a line's first portrait code to a Portrait type; -1 means that code shows no portrait.
     */
    static final int[] portraitTypes = {0, 1, -1, -1, 2, -1};
    /**
     * Question for practice choice kind 0, indexed by menuSource - 1, so source 6 reads entry 5.
     */
    static final String[] practicePrompts = {"\u8981\u63d0\u9ad8\u6587\u5b66\u4fee\u517b\u5417\uff1f",
            "\u8981\u63d0\u9ad8\u7ed8\u753b\u4fee\u517b\u5417\uff1f",
            "\u8981\u63d0\u9ad8\u97f3\u4e50\u4fee\u517b\u5417\uff1f",
            "\u8fdb\u884c\u8ba1\u7b97\u673a\u7ec3\u4e60\u5417\uff1f", "",
            "\u9700\u8981\u7ec3\u4e60\u70f9\u996a\u5417\uff1f", "\u9700\u8981\u953b\u70bc\u8eab\u4f53\u5417\uff1f",
            "\u9700\u8981\u6574\u7406\u4eea\u5bb9\u5417\uff1f"};
    /**
     * Letters waiting at the start of a day: 0 for the dismissal letter, 1 for the other letter;
     * pendingLetterCount counts those left and letterIndex points at the next one.
     */
    byte[] pendingLetters = new byte[2];
    byte pendingLetterCount;
    /**
     * Letter code being shown, copied by setStateRequest; updateDialogChoice uses it to choose
     * between closing the letter and asking choice 4.
     */
    byte pendingAction;
    byte letterIndex;
    /**
     * Sprite frames drawn on a window corner for corner types 1 and 2, placed at cornerOffsets;
     * type 0 draws none.
     */
    static final int[] cornerFrames = {1, 19, 20};
    /**
     * Window fill colour per palette; frameColors holds the three border ring colours per palette.
     */
    static final int[] panelColors = {16765904, 14677688, 16768644, 11856383};
    static final int[][] frameColors = {{16760744, 16733554, 16760744}, {11861802, 3969078, 11861802},
            {16766976, 16743936, 16766976}, {1896959, 5991156, 1896959}};
    static final byte[][] cornerOffsets = {{0, 47}, {0, 0}, {1, 1}};
    /**
     * How many pixels each of the three border rings is shortened at both ends, which rounds the
     * window corners.
     */
    static final byte[] frameInsets = {2, 2, 1};
    /**
     * Job and place shown on the application page; they are read from player.offerJob and
     * offerPlace for jobSlot.
     */
    int jobIndex;
    int locationIndex;
    static final String[] jobNames = {"\u81ea\u7531\u64b0\u7a3f\u4eba", "\u62a5\u7eb8\u4e13\u680f\u4f5c\u5bb6",
            "\u7f8e\u5de5", "\u63d2\u753b\u5bb6", "\u4e1a\u4f59\u6b4c\u624b", "\u6b4c\u661f", "DJ",
            "\u7a0b\u5e8f\u5458", "\u9879\u76ee\u7ecf\u7406", "\u53a8\u5e08", "\u53a8\u5e08\u957f",
            "\u5065\u8eab\u6559\u7ec3", "\u9500\u552e\u52a9\u7406", "\u4e1a\u52a1\u7ecf\u7406", "\u6559\u5e08",
            "\u6d17\u7897\u5de5", "\u9910\u5385\u670d\u52a1\u751f", "\u9001\u8d27\u5458", "\u4e34\u65f6\u53f8\u4eea",
            "\u9762\u5305\u5e08", "\u9152\u5427\u6b4c\u624b", "\u6253\u5b57\u5458", "\u5065\u8eab\u52a9\u7406",
            "\u5feb\u9012\u5458", "\u6284\u5f55\u5458", "\u8857\u5934\u827a\u4eba", "\u9152\u5427\u5f55\u97f3"};
    /**
     * Daily wage, places and requirements per job, parallel to jobNames with 27 entries each.
     */
    static final int[] jobWages;
    static final byte[][] jobPlaces;
    /** Per job: pairs of (skill, required level); a single entry means no requirement. */
    static final byte[][] jobRequirements;
    /**
     * Action ids of the icon grid, built by buildMenu; actionPos counts the icons revealed so far,
     * one more each frame in state 7.
     */
    int[] actionList = new int[12];
    int actionCount;
    int actionPos;
    /**
     * Icon sprite and corner frame per action, indexed by action id minus one.
     */
    static final int[] iconIds;
    static final int[] iconFrames;
    /**
     * Width in pixels, 0 to 82, of the energy bar currently shown; updateEnergyBar moves it one
     * pixel per frame toward the real level.
     */
    int barLevel;
    /**
     * Converts player.getPalette() into the palette number passed to frameSheet.drawFrame.
     */
    static final int[] palette;
    static final String[] weekendNames;
    /**
     * Rows of the list being shown, with room for 30; listValues holds the right-hand column where
     * a list has one, and listCount is the row count.
     */
    String[] listNames = new String[30];
    String[] listValues = new String[30];
    /**
     * Text built by loadMenuContent for popups 15, 23 and 27, the branch question and letters.
     */
    String message;
    int listCount;
    /**
     * Which menu action opened the panel or practice prompt: 1 to 4 and 6 to 8 are practice
     * sources, 10 the date menu, 11 home, 12 status.
     */
    int menuSource;
    /**
     * portraitFrame returns the entry for the player's palette as a portrait frame when the scene
     * is not busy.
     */
    public final byte[] energyCosts = {42, 28, 35, 21};

    static {
        int[] jobCategories = {0, 0, 1, 1, 2, 2, 10, 3, 3, 4, 4, 5, 6, 6, 7, 8, 11, 9, 6, 4, 2, 3, 5, 9, 0, 1, 10};
        // Daily wage per job, shown by loadMenuContent in the job and work-status lists.
        jobWages = new int[]{62, 104, 46, 110, 80, 145, 82, 80, 105, 72, 105, 106, 73, 102, 139, 35, 35, 35, 35, 49, 51, 49,
                53, 48, 45, 49, 46};
        jobPlaces = new byte[][]{{4}, {4}, {4}, {4}, {13, 12}, {13, 12}, {13, 12}, {10}, {10}, {1, 9}, {1, 9}, {14}, {10, 8},
                {10, 8}, {11}, {1, 12, 9, 6}, {1, 12, 9, 6}, {8, 0}, {1, 9, 8}, {9, 6}, {12}, {10}, {14}, {8, 0, 1},
                {10}, {8}, {12}};
        // Job 0, {0, 6, 3, 3}, needs skill 0 at level 6 or more and skill 3 at level 3 or more;
        // one-entry rows such as {9} have no requirement.
        jobRequirements = new byte[][]{{0, 6, 3, 3}, {0, 7, 3, 3}, {1, 6, 3, 4}, {0, 5, 1, 7, 3, 4}, {2, 6, 6, 5}, {2, 7, 6, 7},
                {2, 5, 3, 5, 7, 4}, {3, 7}, {3, 7, 7, 6}, {4, 6, 5, 4}, {4, 7, 5, 5, 7, 5}, {5, 7, 6, 6}, {7, 6, 6, 4},
                {7, 7, 6, 5, 3, 4}, {7, 6, 6, 4}, {9}, {9}, {9}, {6, 1}, {4, 2, 5, 1}, {2, 3, 7, 1, 6, 1}, {3, 2, 5, 2},
                {5, 3, 7, 1, 6, 1}, {5, 3}, {0, 1, 5, 2}, {1, 3, 7, 2}, {2, 2, 7, 2}};
        // Entry n belongs to action n + 1; drawItemGrid centres icon iconIds[n] in an 18-pixel
        // cell and draws frame iconFrames[n] in its corner.
        iconIds = new int[]{13, 15, 10, 14, 11, 8, 9, 4, 7, 5, 12, 6};
        iconFrames = new int[]{5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 4, 9};
        palette = new int[]{2, 3, 0, 1};
        weekendNames = new String[]{"\u5468\u516d", "\u5468\u65e5"};
    }

    /**
     * Only stores the screen; setup must run before any other method, because it creates the
     * player and background that nearly every method uses.
     */
    public GameScene(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Resets the overlays, creates the player and background, and starts play. A loaded game
     * resumes at home (place 4) through startNext, which handles letters and pending events; a new
     * game opens event 99 as a cutscene.
     */
    public final void setup(boolean loaded) {
        popupOpen = false;
        choiceOpen = false;
        barLevel = 82;
        player = new Player();
        player.init(loaded);
        background = new Background(player);
        background.init(loaded);
        if (loaded) {
            timeSlot = 4;
            startNext();
            return;
        }
        // loadDialog sets sceneState to 0, so the cutscene state 35 must be assigned after it, not
        // before.
        loadDialog(99);
        sceneState = 35;
    }

    /**
     * Reads the dialog of an event.
     * @param eventId event id
     */
    public final void loadDialog(int eventId) {
        // Runs before the state resets below, so a partner place or slot set here holds while the
        // dialog is read.
        applyLocationEvent(eventId);
        sceneState = 0;
        // The event is marked before reading, so a dialog that fails to load still counts as seen
        // by player.hasSeen.
        player.markEvent(eventId);
        dialogId = eventId;
        dialogIndex = -1;
        hintId = -1;
        this.speedDiv = 1;
        clearDialogData();
        try {
            // Ten events share one file: event 171 opens dialog_18.bin with 1 as the second
            // argument. Any exception while reading is caught below, leaving the arrays as far as
            // they were filled and advanceDialog not called.
            InputStream in = GameMIDlet.openResource("/res/dialog_" + (eventId / 10 + 1) + ".bin", eventId % 10);
            dialogCount = GameMIDlet.readByte(in);
            dialogFlags = new boolean[dialogCount][8];
            dialogLines = new String[dialogCount];
            flagA = new byte[dialogCount];
            jumpTarget = new byte[dialogCount];
            flagB = new byte[dialogCount];
            flagC = new byte[dialogCount];
            flagD = new byte[dialogCount];
            flagE = new byte[dialogCount];
            flagPair = new byte[dialogCount][2];
            flagF = new byte[dialogCount];
            // each line: one skipped byte, the text, then eight optional codes each preceded by a presence byte
            for (int i = 0; i < dialogCount; i++) {
                // Each flag byte is followed by its value only when the byte is positive, so the
                // values must be read in exactly this order to stay in step with the file.
                GameMIDlet.readByte(in);
                short size = GameMIDlet.readShort(in);
                dialogLines[i] = GameMIDlet.readString(in, size);
                dialogFlags[i][0] = GameMIDlet.readByte(in) > 0;
                if (dialogFlags[i][0]) {
                    flagA[i] = GameMIDlet.readByte(in);
                }
                dialogFlags[i][1] = GameMIDlet.readByte(in) > 0;
                if (dialogFlags[i][1]) {
                    jumpTarget[i] = GameMIDlet.readByte(in);
                }
                dialogFlags[i][2] = GameMIDlet.readByte(in) > 0;
                if (dialogFlags[i][2]) {
                    flagB[i] = GameMIDlet.readByte(in);
                }
                dialogFlags[i][3] = GameMIDlet.readByte(in) > 0;
                if (dialogFlags[i][3]) {
                    flagC[i] = GameMIDlet.readByte(in);
                }
                dialogFlags[i][4] = GameMIDlet.readByte(in) > 0;
                if (dialogFlags[i][4]) {
                    flagD[i] = GameMIDlet.readByte(in);
                }
                dialogFlags[i][5] = GameMIDlet.readByte(in) > 0;
                if (dialogFlags[i][5]) {
                    flagE[i] = GameMIDlet.readByte(in);
                }
                dialogFlags[i][6] = GameMIDlet.readByte(in) > 0;
                if (dialogFlags[i][6]) {
                    flagPair[i][0] = GameMIDlet.readByte(in);
                    flagPair[i][1] = GameMIDlet.readByte(in);
                }
                dialogFlags[i][7] = GameMIDlet.readByte(in) > 0;
                if (dialogFlags[i][7]) {
                    flagF[i] = GameMIDlet.readByte(in);
                }
            }
            in.close();
            advanceDialog();
        } catch (Exception e) {
        }
    }

    public final void clearDialogData() {
        dialogFlags = null;
        dialogLines = null;
        flagA = null;
        jumpTarget = null;
        flagB = null;
        flagC = null;
        flagD = null;
        flagE = null;
        flagPair = null;
        flagF = null;
    }

    /**
     * Events up to 70 set the partner's place to 101, and event 207 to 15; executePanelAction
     * later picks events 203, 207 or 204 by that place. Events 161 to 165 call setSlot(6 to 10, 0)
     * and 172 to 176 call setSlot(6 to 10, 6), for example 163 gives setSlot(8, 0).
     */
    public final void applyLocationEvent(int eventId) {
        if (eventId <= 70) {
            player.setPartnerPlace((byte) 101);
            return;
        }
        switch (eventId) {
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
                player.setSlot(6 + eventId - 161, 0);
                return;
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
                player.setSlot(6 + eventId - 172, 6);
                return;
            case 207:
                player.setPartnerPlace((byte) 15);
                break;
            default:
                break;
        }
    }

    /**
     * Covers the whole screen with one colour at a given alpha, used for fades with counter as
     * alpha. The 4444 format keeps alpha in the top four bits, so alpha 15 with colour 0 gives
     * 0xF000, opaque black, and alpha 0 is fully transparent.
     */
    public final void fillPattern(Graphics g, int color, int alpha) {
        int pixel = (alpha << 12) | color;
        for (int i = 0; i < screenPixels.length; i++) {
            screenPixels[i] = (short) pixel;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int y = 0; y < 160; y += 20) {
            // screenPixels holds only 20 rows, so the same strip is drawn at y = 0, 20, ... 140 to
            // fill the 160 rows.
            dg.drawPixels(screenPixels, true, 0, 128, 0, y, 128, 20, 0, 4444);
        }
    }

    /**
     * True when the current place is 4, 15 or 16, unless the city map (state 3) is open;
     * needsPayment, portraitFrame, failSound and currentStateValue all branch on it.
     */
    public static final boolean isBusy() {
        if (sceneState == 3) {
            return false;
        }
        if (timeSlot != 4 && timeSlot != 15 && timeSlot != 16) {
            return false;
        }
        return true;
    }

    /**
     * Finishes the current line's codes, moves to the next line and prepares it. A popup code
     * stops the call; once the popup closes, popup kinds 30 to 33 call advanceDialog again and the
     * cleared flag lets the line continue. When handleAction returns true, the action now owns the
     * state and the line is left as it is.
     */
    public final void advanceDialog() {
        if (dialogIndex >= 0) {
            if (dialogFlags[dialogIndex][4]) {
                dialogFlags[dialogIndex][4] = false;
                openPopup(player.popupFor(flagD[dialogIndex]));
                return;
            }
            if (dialogFlags[dialogIndex][5]) {
                dialogFlags[dialogIndex][5] = false;
                // Codes of 100 or more give a target hour: code 107 at hour 4 advances 107 - 100 -
                // 4 = 3 hours. Smaller codes are a number of hours to advance.
                player.advanceTime(flagE[dialogIndex] >= 100 ? flagE[dialogIndex] - 100 - player.getHour() : (int) flagE[dialogIndex]);
            }
            if (dialogFlags[dialogIndex][0]) {
                dialogFlags[dialogIndex][0] = false;
                if (handleAction(flagA[dialogIndex])) {
                    return;
                }
            }
            // A jump goes to the line given by jumpTarget; without one, the next line follows.
            if (dialogFlags[dialogIndex][1]) {
                dialogIndex = jumpTarget[dialogIndex];
            } else {
                dialogIndex++;
            }
        } else {
            dialogIndex = 0;
        }
        // Place codes up to 17 change the scene; the pending key is cleared so the key that ended
        // the last line does not act in the new scene.
        if (dialogFlags[dialogIndex][2] && flagB[dialogIndex] <= 17) {
            applyTimeSlot(flagB[dialogIndex]);
            setStateCode(flagB[dialogIndex]);
            screen.clearKey();
        }
        // Portrait type 0 with a second code of 100 or more offsets from portraitFrame: code 102
        // gives portraitFrame() + 2. Other types use frame 0, and lines without a portrait clear
        // it.
        if (dialogFlags[dialogIndex][6] && portraitTypes[flagPair[dialogIndex][0]] != -1) {
            int frame;
            if (portraitTypes[flagPair[dialogIndex][0]] == 0 && flagPair[dialogIndex][1] >= 100) {
                frame = portraitFrame() + flagPair[dialogIndex][1] - 100;
            } else {
                frame = 0;
            }
            portrait = Portrait.obtainAt(portraitTypes[flagPair[dialogIndex][0]], frame, 64, 83);
        } else {
            clearPortrait();
        }
        if (dialogFlags[dialogIndex][7]) {
            hintId = flagF[dialogIndex];
        } else {
            hintId = -1;
        }
        // Resetting the text cursors and setting textDirty makes drawDialogText start the new line
        // at its first page.
        lineEndChar = 0;
        charIndex = 0;
        drawCharIndex = 0;
        textDirty = true;
    }

    /**
     * Runs a line's action code. It returns false when dialog should go on to the next line
     * (actions 0, 4 and 36) and true when the action has taken over, for example by opening a
     * menu, list, map or other dialog.
     */
    public final boolean handleAction(byte action) {
        switch (action) {
            case 0:
                sceneState = 0;
                return false;
            case 1:
                // Action 1 returns to the scene menu, loading event 171 first when needsPayment
                // holds; a place other than 4, 15 or 16 is replaced by home.
                if (needsPayment()) {
                    loadDialog(171);
                    return true;
                }
                if (!isBusy()) {
                    timeSlot = 4;
                }
                buildMenu();
                setStateCode(timeSlot);
                break;
            // Action 4 shows a two-option branch in state 4: message gets the rest of the current
            // line, and the two following lines are the options.
            case 4:
                sceneState = 4;
                cursor = 0;
                bubbleWidth = 0;
                loadMenuContent(10);
                return false;
            case 5:
                sceneState = 3;
                // Opens the city map with the cursor on the current place, or home while busy, and
                // shows the map scenery through setStateCode(17).
                pendingState = currentStateValue();
                setStateCode((byte) 17);
                hidden = false;
                break;
            case 6: {
                sceneState = 6;
                int category;
                // Opens the owned-item list for gift giving at the first category that
                // player.nextOwnedCategory(-1, 2) returns; with none it shows popup 30 over state
                // 17.
                if ((category = player.nextOwnedCategory(-1, 2)) == -1) {
                    sceneState = 17;
                    openPopup((byte) 30);
                    break;
                }
                resetSelection();
                selectedCategory = category;
                totalItems = player.lastOwnedIndex(selectedCategory);
                loadMenuContent(9);
                updateItemPage();
                renderOwnedItems();
                resetSlide();
                break;
            }
            case 11:
                // Opens the shop that matches the current place: place 0 sells categories 0 to 1,
                // place 2 categories 6 to 10, any other place categories 2 to 4.
                openLocation((int) timeSlot);
                loadMenuContent(8);
                renderShopList();
                break;
            case 12:
                if (dialogId == 99) {
                    loadDialog(168);
                    break;
                }
                timeSlot = 4;
                buildMenu();
                setStateCode(timeSlot);
                break;
            case 19:
                // Action 19 goes back to the place stored by player.getReturnPlace and loads the
                // player's pending event of type 1.
                timeSlot = player.getReturnPlace();
                player.resetDate();
                player.updateDate();
                loadDialog(player.pendingEvent((byte) 1));
                setStateCode(timeSlot);
                break;
            case 20:
                player.useEnergy(60);
                // After spending energy, event 83 is loaded if it is unread; otherwise state 20
                // loads event 194 on the next update.
                if (hasUnread()) {
                    loadDialog(83);
                    break;
                }
                sceneState = 20;
                timeSlot = 4;
                setStateCode(timeSlot);
                break;
            case 30:
                sceneState = 0;
                lineEndChar = 0;
                charIndex = 0;
                textDirty = true;
                hintId = -1;
                // Skips ahead a random number of lines and restarts the text in state 0 without
                // processing the skipped lines' codes.
                dialogIndex = dialogIndex + 1 + GameMIDlet.random(48);
                break;
            case 32:
                if (sceneState != 35) {
                    sceneState = 32;
                    counter = 0;
                }
                break;
            case 34:
                // Action 34 starts a fade to black, kept as state 43 in a cutscene so the cutscene
                // backdrop stays drawn during the fade.
                sceneState = sceneState == 35 ? (byte) 43 : (byte) 34;
                counter = 0;
                break;
            case 36:
                sceneState = 36;
                counter = 15;
                return false;
            case 38:
                sceneState = 0;
                // The gift is the item at pageIndex * 7 + selectedItem in selectedCategory, and
                // player.giftReaction picks the popup kind.
                openPopup(player.giftReaction(selectedCategory, pageIndex * 7 + selectedItem));
                break;
            case 40:
                sceneState = 40;
                // Action 40 raises skill 7: one hour and 5 energy, then popup 15 shows message
                // from loadMenuContent(5).
                skillIndex = 7;
                loadMenuContent(5);
                player.useEnergy(5);
                player.advanceTime(1);
                openPopup((byte) 15);
                break;
            case 41:
            case 42:
                sceneState = action;
                counter = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * True when event 83 has not been seen and player.hasRecord(5, 1) holds.
     */
    public final boolean hasUnread() {
        if (!player.hasSeen(83) && player.hasRecord((byte) 5, (byte) 1)) {
            return true;
        }
        return false;
    }

    /**
     * Slides the list off to the left and closes it: from slideX 0 it moves to -40, -77, -111 and
     * -142, and at -130 or less slideBack calls closeList.
     */
    public final void slideOut() {
        slideOffset = -40;
        slideSpeed = 3;
    }

    /**
     * Last selectable row on the page: with totalItems 6 on page 0 this gives 6, and with
     * totalItems 9 on page 1 it gives min(2, 6) = 2. totalItems is the last list index, not the
     * count.
     */
    public final void updateItemPage() {
        lastItem = Math.min(totalItems - pageIndex * 7, 6);
    }

    public final void resetSelection() {
        pageIndex = 0;
        lastPage = false;
    }

    /**
     * Slides the page out to the left: -40, -76, -108, -136, and at -130 or less slideBack calls
     * nextPage and then resetSlide slides the new page in.
     */
    public final void slideIn() {
        slideOffset = -40;
        slideSpeed = 4;
    }

    /**
     * Starts a slide in from the left at -128: -88, -52, -20, then 8, which is clamped to 0 and
     * stops. It also resets the row selections.
     */
    public final void resetSlide() {
        slideOffset = 40;
        slideSpeed = -4;
        slideX = -128;
        selectedItem = 0;
        subIndex = 0;
    }

    /**
     * Sets the category range and the last item index for the shop at a place; place 2 has six
     * items per category (last index 5), the others seven.
     */
    public final void openLocation(int place) {
        sceneState = 11;
        resetSelection();
        resetSlide();
        if (place == 0) {
            selectedCategory = 0;
            minCategory = 0;
            maxCategory = 1;
            totalItems = 6;
        } else if (place == 2) {
            selectedCategory = 6;
            minCategory = 6;
            maxCategory = 10;
            totalItems = 5;
        } else {
            selectedCategory = 2;
            minCategory = 2;
            maxCategory = 4;
            totalItems = 6;
        }
        updateItemPage();
    }

    public final void clearPortrait() {
        portrait = null;
    }

    /**
     * The energy bar moves first in every frame; then an open choice or popup takes input before
     * anything else. List states wait for their slide to finish (slideSpeed 0) before reading
     * keys, and state 25 waits for its panel to stop.
     */
    public final void updateScene() {
        updateEnergyBar();
        if (choiceOpen) {
            updateChoiceDialog();
            return;
        }
        if (popupOpen) {
            updatePopup();
            return;
        }
        switch (sceneState) {
            case 0:
            case 35:
                updateChoice();
                return;
            case 1:
                updateFirstMenu();
                return;
            case 2:
                openOption();
                return;
            case 3:
                updateSelectionAlt();
                return;
            case 4:
                updateBranch();
                return;
            case 6:
                if (slideSpeed == 0) {
                    updateOwnedItems();
                    return;
                }
                slideBack();
                return;
            case 7:
                updateScroll();
                return;
            case 8:
                updateDressUp();
                return;
            case 9:
                updateSleep();
                return;
            case 10:
                if (slideSpeed == 0) {
                    updateListPaging();
                    return;
                }
                slideBack();
                return;
            case 11:
                if (slideSpeed == 0) {
                    updateMenuChoice();
                    return;
                }
                slideBack();
                return;
            case 13:
                updateFadeStart();
                return;
            case 14:
                updateFadeEnd();
                return;
            case 18:
                updateDateMap();
                return;
            case 20:
                loadDialog(194);
                return;
            case 21:
                // State 21 holds a white screen until the background finishes loading, then
                // captures the new scene and starts the reveal in state 14.
                if (!background.isLoading()) {
                    captureScreen();
                    waitFrames = 0;
                    sceneState = 14;
                    return;
                }
                break;
            case 22:
                // Returns to the state saved by setStateCode once the reveal is done.
                sceneState = prevState;
                return;
            case 23:
            case 39:
                if (slideSpeed == 0) {
                    updateDialogChoice();
                    return;
                }
                slideBack();
                return;
            case 24:
                if (slideSpeed == 0) {
                    updateApply();
                    return;
                }
                slideBack();
                return;
            case 25:
                if (panelSpeed == 0) {
                    updateSubMenu();
                    return;
                }
                updatePanel();
                return;
            case 26:
                if (slideSpeed == 0) {
                    updateMenuAlt();
                    return;
                }
                slideBack();
                return;
            case 27:
                startRest();
                return;
            case 28:
                endRest();
                return;
            case 29:
                finishWork();
                return;
            case 31:
                if (slideSpeed == 0) {
                    updateBack();
                    return;
                }
                slideBack();
                return;
            case 32:
                updateFadeToCutscene();
                return;
            case 33:
                if (slideSpeed == 0) {
                    updateSelection();
                    return;
                }
                slideBack();
                return;
            case 34:
            case 43:
                updateFadeToScene();
                return;
            case 36:
                updateFadeFromScene();
                return;
            case 41:
            case 42:
                updateEnding();
                break;
            default:
                break;
        }
    }

    /**
     * Eases the bar one pixel per frame toward energy * 82 / maxEnergy: energy 50 of 100 gives 41,
     * reached from 82 after 41 frames. It is held during the transition states 13 and 14, whose
     * captured image already shows the bar.
     */
    public final void updateEnergyBar() {
        if (sceneState != 13 && sceneState != 14) {
            int level = player.getEnergy() * 82 / player.getMaxEnergy();
            if (barLevel != level) {
                barLevel += level > barLevel ? 1 : -1;
            }
        }
    }

    /**
     * Reveals one more icon of the action grid per frame, then switches to state 1, where
     * updateFirstMenu reads keys.
     */
    public final void updateScroll() {
        if (++actionPos >= actionCount) {
            actionPos = actionCount;
            sceneState = 1;
        }
    }

    /**
     * Input for the painting list: keys 2 or 18 and 8 or 24 move the row with wrap-around, 5 or 21
     * act on the row, 262144 turns the page only when hasMore, and 524288 closes the list.
     */
    public final void updateSelection() {
        int key = screen.getKeyAction();
        screen.clearKey();
        switch (key) {
            case 2:
            case 18:
                if (--subIndex < 0) {
                    subIndex = currentContentSize;
                    return;
                }
                break;
            case 5:
            case 21:
                // Needs 60 energy; the row picks the work at pageIndex * 7 + subIndex, and choice
                // 7 is asked when player.ownsPainting is false for it, otherwise popup 2.
                if (!player.hasEnergy(60)) {
                    failSound();
                    return;
                }
                if (!player.ownsPainting(pageIndex * 7 + subIndex)) {
                    queueTextAt((byte) 7);
                    return;
                }
                openPopup((byte) 2);
                return;
            case 8:
            case 24:
                if (++subIndex > currentContentSize) {
                    subIndex = 0;
                    return;
                }
                break;
            // 262144: next page, 524288: back
            case 262144:
                if (!hasMore) {
                    return;
                }
                slideIn();
                return;
            case 524288:
                slideOut();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a two-option bubble of the given kind with the first option selected; bubbleWidth 0
     * makes drawBubbleBox lay out the bubble again.
     */
    public final void queueTextAt(byte kind) {
        cursor = 0;
        bubbleWidth = 0;
        this.choiceKind = kind;
        choiceOpen = true;
        needsRedraw = true;
    }

    /**
     * Input for a letter in state 23 or 39: key 262144 turns the page when there is more. On 5 or
     * 21, letter 0 slides closed and letter 1 asks choice 4.
     */
    public final void updateDialogChoice() {
        int key = screen.getKeyAction();
        screen.clearKey();
        if (hasMore && key == 262144) {
            slideIn();
            return;
        }
        if (key == 5 || key == 21) {
            switch (pendingAction) {
                case 0:
                    sceneState = 23;
                    slideOut();
                    return;
                case 1:
                    queueTextAt((byte) 4);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ignores codes 17 and above and ends by copying the current line's flagB into timeSlot, so
     * callers pass that same value.
     */
    public final void applyTimeSlot(byte place) {
        if (place >= 17) {
            return;
        }
        if (place == 4 || place == 15 || place == 16) {
            timeSlot = 4;
        }
        timeSlot = flagB[dialogIndex];
    }

    /** Draws the current screen into the off-screen image for the transition effect. */
    public final void captureScreen() {
        // The layers chosen here match what draw paints for the state being left, so the reveal
        // does not jump between the old and new image.
        gfx.setFont(Font.getFont(0, 0, 8));
        switch (prevState) {
            case 1:
            case 7:
            case 20:
                drawBackdrop(gfx);
                drawWindow(gfx, 0, 83, 128, 77, 0, player.getPalette());
                drawHud(gfx);
                return;
            case 3:
            case 18:
                drawBackdrop(gfx);
                return;
            default:
                drawBackdrop(gfx);
                drawWindow(gfx, 0, 83, 128, 77, 0, player.getPalette());
                drawHint(gfx);
                drawHud(gfx);
                drawPortrait(gfx);
                return;
        }
    }

    /**
     * Runs when a page slide finishes; on the last page each list wraps to its start, and the
     * shop, owned-item and job lists also move on to the next category or offered job. The page is
     * re-rendered into the off-screen image before resetSlide slides it back in.
     */
    public final void nextPage() {
        switch (sceneState) {
            case 6:
            case 26:
                // On the last page the owned-item list moves to the next category that has items;
                // if player.nextOwnedCategory returns -1, the same category is kept and restarts
                // at page 0.
                if (lastPage) {
                    int category;
                    if ((category = player.nextOwnedCategory(selectedCategory, menuSelected)) != -1) {
                        selectedCategory = category;
                        totalItems = player.lastOwnedIndex(selectedCategory);
                    }
                    resetSelection();
                    loadMenuContent(9);
                } else {
                    pageIndex++;
                }
                updateItemPage();
                renderOwnedItems();
                return;
            case 10:
                if (lastPage) {
                    resetSelection();
                } else {
                    pageIndex++;
                }
                renderStatus();
                return;
            case 11:
                if (lastPage) {
                    if (++selectedCategory > maxCategory) {
                        selectedCategory = minCategory;
                    }
                    resetSelection();
                    loadMenuContent(8);
                } else {
                    pageIndex++;
                }
                updateItemPage();
                renderShopList();
                return;
            case 23:
            case 39:
                if (lastPage) {
                    resetSelection();
                } else {
                    pageIndex++;
                }
                renderLetter();
                return;
            case 24:
                if (lastPage) {
                    if (++jobSlot > 2) {
                        jobSlot = 0;
                    }
                    jobIndex = player.offerJob(jobSlot);
                    locationIndex = player.offerPlace(jobSlot);
                    resetSelection();
                    loadMenuContent(4);
                } else {
                    pageIndex++;
                }
                renderJobInfo();
                return;
            case 31:
                if (lastPage) {
                    resetSelection();
                } else {
                    pageIndex++;
                }
                drawStudyMenu();
                break;
            case 33:
                if (lastPage) {
                    resetSelection();
                } else {
                    pageIndex++;
                }
                updateSubPage();
                renderWorkList();
                return;
            default:
                break;
        }
    }

    /**
     * Runs when a closing slide finishes and chooses the state that follows each list: shop and
     * gift lists resume dialog, status lists return to the panel (state 25), letters go to the
     * next letter, and the painting list either returns to the panel or starts painting.
     */
    public final void closeList() {
        switch (sceneState) {
            case 6:
            case 11:
                sceneState = 0;
                advanceDialog();
                return;
            case 10:
            case 24:
                sceneState = 25;
                return;
            case 23:
                nextLetter();
                return;
            case 26:
            case 31:
                sceneState = 25;
                return;
            case 33:
                if (player.currentWork((byte) 0) == -1) {
                    sceneState = 25;
                    return;
                }
                startPainting();
                break;
            case 39:
                // Closing the job-accepted letter shows event 167 the first time and the scene
                // menu afterwards.
                if (!player.hasSeen(167)) {
                    loadDialog(167);
                    return;
                }
                buildMenu();
                return;
            default:
                break;
        }
    }

    /**
     * Advances one frame of the slide; the key is cleared on every frame so presses made during
     * the motion are dropped. See slideIn, slideOut and resetSlide for the frame-by-frame
     * positions.
     */
    public final void slideBack() {
        slideX += slideOffset;
        slideOffset += slideSpeed;
        screen.clearKey();
        switch (slideSpeed) {
            case -4:
                if (slideX >= 0) {
                    slideX = 0;
                    slideSpeed = 0;
                    return;
                }
                break;
            case 4:
                if (slideX <= -130) {
                    nextPage();
                    resetSlide();
                    return;
                }
                break;
            default:
                if (slideX <= -130) {
                    closeList();
                }
                break;
        }
    }

    /**
     * Grows the panel 20 pixels per frame down to panelEnd, or shrinks it back; once it reaches
     * panelMin while closing, control returns to the icon menu in state 1.
     */
    public final void updatePanel() {
        panelY += panelSpeed;
        if (panelSpeed > 0) {
            if (panelY >= panelEnd) {
                panelY = panelEnd;
                panelSpeed = 0;
                screen.clearKey();
                return;
            }
        } else if (panelY <= panelMin) {
            sceneState = 1;
            screen.clearKey();
        }
    }

    /**
     * Paints the layers for each state back to front; list states paint the portrait, icons and
     * panel only while their list is sliding, because the list covers them when it is at rest.
     */
    public final void draw(Graphics g) {
        switch (sceneState) {
            case 0:
                drawBackdrop(g);
                drawDialogText(g);
                drawHint(g);
                drawHud(g);
                drawPortrait(g);
                break;
            case 1:
            case 7:
                drawBackdrop(g);
                drawNotice(g);
                drawPortrait(g);
                drawItemGrid(g);
                drawHud(g);
                break;
            case 2:
                drawBackdrop(g);
                drawNotice(g);
                drawHud(g);
                break;
            case 3:
            case 18:
                drawBackdrop(g);
                drawMap(g);
                break;
            case 4:
                drawBackdrop(g);
                drawHint(g);
                drawHud(g);
                drawPortrait(g);
                drawLineText(g);
                break;
            case 5:
                drawBackdrop(g);
                drawNotice(g);
                drawHud(g);
                break;
            case 6:
                drawBackdrop(g);
                drawNotice(g);
                drawHud(g);
                if (slideSpeed != 0) {
                    drawPortrait(g);
                }
                drawPanelSprite(g);
                break;
            case 8:
                drawBackdrop(g);
                drawNotice(g);
                drawHud(g);
                fillPattern(g, 0, counter);
                break;
            case 9:
                drawBackdrop(g);
                drawNotice(g);
                drawPortrait(g);
                drawItemGrid(g);
                drawHud(g);
                fillPattern(g, 0, counter);
                break;
            case 10:
            case 24:
            case 26:
            case 31:
                drawBackdrop(g);
                drawNotice(g);
                if (slideSpeed != 0) {
                    drawPortrait(g);
                    drawItemGrid(g);
                }
                drawHud(g);
                if (slideSpeed != 0) {
                    drawStatusPanel(g);
                }
                drawListImage(g);
                break;
            case 11:
                drawBackdrop(g);
                drawHud(g);
                if (slideSpeed != 0) {
                    drawPortrait(g);
                    drawMessage(g);
                } else {
                    drawNotice(g);
                }
                drawPanelSprite(g);
                break;
            case 13:
                drawDissolve(g);
                break;
            case 14:
                drawReveal(g);
                break;
            case 17:
                drawBackdrop(g);
                drawPortrait(g);
                drawHud(g);
                break;
            case 21:
                screen.fillScreen(g, 16777215);
                break;
            case 23:
            case 39:
                drawBackdrop(g);
                drawNotice(g);
                drawHud(g);
                drawListImage(g);
                break;
            case 25:
                drawBackdrop(g);
                drawPortrait(g);
                drawNotice(g);
                drawItemGrid(g);
                drawHud(g);
                drawStatusPanel(g);
                break;
            case 27:
                drawBackdrop(g);
                drawNotice(g);
                break;
            case 28:
            case 29:
                drawBackdrop(g);
                drawNotice(g);
                drawHud(g);
                break;
            case 32:
            case 34:
            case 36:
            case 42:
                drawBackdrop(g);
                drawNotice(g);
                drawHint(g);
                drawHud(g);
                drawPortrait(g);
                fillPattern(g, 0, counter);
                break;
            case 33:
                drawBackdrop(g);
                drawNotice(g);
                drawHud(g);
                if (slideSpeed != 0) {
                    drawPortrait(g);
                    drawItemGrid(g);
                    drawStatusPanel(g);
                }
                drawItemSprite(g);
                break;
            case 35:
                drawCutscene(g);
                drawDialogText(g);
                drawHint(g);
                break;
            case 37:
                drawCutscene(g);
                break;
            case 41:
            case 43:
                drawCutscene(g);
                drawNotice(g);
                drawHint(g);
                fillPattern(g, 0, counter);
                break;
            case 44:
                drawBackdrop(g);
                drawNotice(g);
                drawHud(g);
                break;
            default:
                break;
        }
        // A choice takes precedence over a popup, matching the input order in updateScene.
        if (choiceOpen) {
            drawChoice(g);
            return;
        }
        if (popupOpen) {
            drawPopup(g);
        }
    }

    /**
     * The question comes from message and the options are the two lines after the current one;
     * updateBranch adds the cursor to dialogIndex before advanceDialog, so the second option moves
     * one line further.
     */
    public final void drawLineText(Graphics g) {
        drawBubbleBox(g, message, dialogLines[dialogIndex], dialogLines[dialogIndex + 1]);
    }

    public final void drawMessage(Graphics g) {
        if (!popupOpen && !choiceOpen) {
            drawWindow(g, 0, 83, 128, 77, 0, player.getPalette());
            // Fixed prompt shown in the text window while a shop list slides in or out.
            drawTextLine(g, "\u8bf7\u6162\u6162\u6311\u9009", 10, 94);
        }
    }

    /**
     * Empty text window with its corner buttons, skipped while a popup or choice paints its own
     * window in the same area.
     */
    public final void drawNotice(Graphics g) {
        if (!popupOpen && !choiceOpen) {
            drawWindow(g, 0, 83, 128, 77, 0, player.getPalette());
            drawBottomBar(g);
        }
    }

    /**
     * Fade to black over 15 frames (counter is the fade alpha), then advances the dialog and fades
     * back in through state 36.
     */
    public final void updateFadeToScene() {
        if (++counter >= 15) {
            sceneState = 36;
            advanceDialog();
        }
    }

    public final void updateFadeToCutscene() {
        if (++counter >= 15) {
            sceneState = 35;
            advanceDialog();
        }
    }

    /**
     * Fades in from black by counting the alpha down to 0, then returns to plain dialog.
     */
    public final void updateFadeFromScene() {
        if (--counter <= 0) {
            sceneState = 0;
        }
    }

    /**
     * After a 15-frame fade, hands control back to the screen by setting its state to 8 with the
     * counter as its timer.
     */
    public final void updateEnding() {
        if (++counter >= 15) {
            screen.state = 8;
            screen.stateTimer = counter;
        }
    }

    /**
     * After the fade, player.useEnergy(-1) and player.advanceTime(-1) run, and choice 11 opens;
     * confirmChoice case 11 then fades back in through state 8.
     */
    public final void updateSleep() {
        if (++counter >= 15) {
            player.useEnergy(-1);
            player.advanceTime(-1);
            sceneState = 37;
            queueTextAt((byte) 11);
        }
    }

    public final void drawChoice(Graphics g) {
        drawBubbleBox(g, choiceKind == 0 ? practicePrompts[menuSource - 1] : choicePrompts[choiceKind][0],
                choicePrompts[choiceKind][1], choicePrompts[choiceKind][2]);
    }

    /**
     * Queues up to two letters. A dismissal comes first and already ends the job and resets the
     * late count before it is read; the other letter follows when player.hasLetter holds.
     */
    public final void collectLetters() {
        letterIndex = 0;
        pendingLetterCount = 0;
        if (player.isFired()) {
            pendingLetters[pendingLetterCount++] = 0;
            player.quitJob();
            player.resetLateCount();
        }
        if (player.hasLetter()) {
            pendingLetters[pendingLetterCount++] = 1;
        }
    }

    /**
     * Shows the question for a letter in state 44: letter 0 asks choice 6 and letter 1 asks choice
     * 3.
     */
    public final void setStateRequest(byte letter) {
        sceneState = 44;
        this.pendingAction = letter;
        switch (letter) {
            case 0:
                queueTextAt((byte) 6);
                return;
            case 1:
                queueTextAt((byte) 3);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the next queued letter; when none are left, the player's pending event of type 0 is
     * loaded, or the scene menu when there is none (-1). The count drops below 0 after the last
     * letter, so collectLetters must run before the next use.
     */
    public final void nextLetter() {
        if (pendingLetterCount-- > 0) {
            setStateRequest(pendingLetters[letterIndex++]);
            return;
        }
        int event;
        if ((event = player.pendingEvent((byte) 0)) == -1) {
            buildMenu();
            return;
        }
        loadDialog(event);
    }

    /**
     * Starts a new day or resumed game: queue letters, then show the first one or move on.
     */
    public final void startNext() {
        collectLetters();
        nextLetter();
    }

    /**
     * Counts the fade alpha down from 15 after sleeping, then starts the next day.
     */
    public final void updateDressUp() {
        if (--counter <= 0) {
            startNext();
        }
    }

    /**
     * Fills a rectangle and draws three border rings, each one pixel further in and two pixels
     * smaller. For the text window (0, 83, 128, 77) ring 0 runs from x 4 + 2 to 4 + 120 - 2 along
     * y 87. Ring 0 also adds diagonal corner strokes, and corner types 1 and 2 add a sprite.
     */
    public static final void drawWindow(Graphics g, int x, int y, int width, int height, int corner, int pal) {
        int left = x + 4;
        int top = y + 4;
        int w = width - 8;
        int h = height - 8;
        g.setColor(panelColors[pal]);
        g.fillRect(x, y, width, height);
        int ring = 0;
        while (ring < 3) {
            g.setColor(frameColors[pal][ring]);
            g.drawLine(left + frameInsets[ring], top, left + w - frameInsets[ring], top);
            g.drawLine(left + frameInsets[ring], top + h, left + w - frameInsets[ring], top + h);
            g.drawLine(left, top + frameInsets[ring], left, top + h - frameInsets[ring]);
            g.drawLine(left + w, top + frameInsets[ring], left + w, top + h - frameInsets[ring]);
            g.drawLine(left + 1, top + 1, left + 1, top + 1);
            g.drawLine(left + w - 1, top + 1, left + w - 1, top + 1);
            g.drawLine(left + 1, top + h - 1, left + 1, top + h - 1);
            g.drawLine(left + w - 1, top + h - 1, left + w - 1, top + h - 1);
            if (ring == 0) {
                g.drawLine(left + 1, top + 2, left + 2, top + 1);
                g.drawLine(left + w - 1, top + 2, left + w - 2, top + 1);
                g.drawLine(left + 1, top + h - 2, left + 2, top + h - 1);
                g.drawLine(left + w - 1, top + h - 2, left + w - 2, top + h - 1);
            }
            ring++;
            left++;
            top++;
            w -= 2;
            h -= 2;
        }
        if (corner != 0) {
            frameSheet.drawFrame(g, x + cornerOffsets[corner][0], y + cornerOffsets[corner][1], cornerFrames[corner], palette[pal], 0);
        }
    }

    /**
     * Draws the two corner button frames at the bottom of the text window.
     */
    public final void drawBottomBar(Graphics g) {
        byte palIdx = player.getPalette();
        frameSheet.drawFrame(g, 3, 150, 21, palette[palIdx], 0);
        frameSheet.drawFrame(g, 115, 150, 22, palette[palIdx], 0);
    }

    /**
     * True unless one of the list states is active (6, 10, 11, 23, 24, 26, 31, 33 or 39).
     */
    public final boolean isMenuFree() {
        if (sceneState != 11 && sceneState != 26 && sceneState != 24 && sceneState != 26 && sceneState != 6
                && sceneState != 10 && sceneState != 23 && sceneState != 39 && sceneState != 33 && sceneState != 31) {
            return true;
        }
        return false;
    }

    public final void drawCutscene(Graphics g) {
        background.drawCutscene(g);
    }

    /**
     * Draws the slide-down menu. While a popup or choice is open, drawing is clipped to the top 83
     * rows, which that window does not cover; otherwise rows are clipped at panelY - 4 so they
     * appear only as the panel grows.
     */
    public final void drawStatusPanel(Graphics g) {
        if (popupOpen || choiceOpen) {
            g.setClip(0, 0, 128, 83);
        }
        byte palIdx = player.getPalette();
        drawWindow(g, 24, panelStart, 80, panelY - panelStart, 2, palIdx);
        int top = panelStart + 11;
        if (!popupOpen && !choiceOpen) {
            g.setClip(0, 0, 128, panelY - 4);
        } else {
            g.setClip(0, 0, 128, 83);
        }
        // Rows are centred at x 64 (anchor 17 is top centre) and spaced 18 pixels apart from
        // panelStart + 11.
        for (int i = 0; i <= maxMenuIndex; i++) {
            g.setColor(i == menuSelected ? highlightColors[palIdx] : textColors[palIdx]);
            g.drawString(menuLabels[menuIndices[i]], 64, top + i * 18, 17);
        }
        int y;
        // The cursor is drawn only once the panel has stopped, and under a popup only for rows
        // above y 71.
        if (panelSpeed == 0 && ((y = top + 18 * menuSelected) <= 70 || !popupOpen && !choiceOpen)) {
            drawCursor(g, 28, y, popupOpen || choiceOpen);
        }
        g.setClip(0, 0, 128, 160);
        if (menuLabels == dateMenu) {
            drawWrappedLabel(g, "\u8bf7\u9009\u62e9\u7ea6\u4f1a\u65f6\u95f4\u548c\u5730\u70b9", 10, 114, 9, 4);
        }
    }

    /**
     * Renders one 7-row page of names and prices into the off-screen image; lastPage is true when
     * the loop ran past the end of the list. Anchor 20 is top left.
     */
    public final void renderShopList() {
        drawWindow(gfx, 0, 6, 128, 150, 1, player.getPalette());
        gfx.setFont(Font.getFont(0, 0, 8));
        gfx.setColor(textColors[player.getPalette()]);
        gfx.drawString("\u7ffb\u9875", 10, 136, 20);
        gfx.drawString("\u8fd4\u56de", 98, 136, 20);
        gfx.drawString(categoryNames[selectedCategory], 22, 16, 20);
        gfx.drawString("\u4ef7\u683c", 95, 16, 20);
        int y = 30;
        int index = pageIndex * 7;
        int row = 0;
        for (; index < listCount && row < 7; index++, row++) {
            gfx.drawString(listNames[index], 10, y, 20);
            gfx.drawString(listValues[index], 98, y, 20);
            y += 14;
        }
        lastPage = index >= listCount;
    }

    /**
     * Shows the off-screen list at slideX with the cursor on subIndex; rows start at y 30 and are
     * 14 pixels apart.
     */
    public final void drawItemSprite(Graphics g) {
        if (!popupOpen && !choiceOpen) {
            g.setClip(slideX, 6, 128, 150);
        } else {
            g.setClip(slideX, 6, 128, 77);
        }
        g.drawImage(offscreenImage, slideX, 0, 20);
        drawCursor(g, slideX + 0, 30 + subIndex * 14, popupOpen || choiceOpen);
        g.setClip(0, 0, 128, 160);
    }

    public final void drawPanelSprite(Graphics g) {
        if (!popupOpen && !choiceOpen) {
            g.setClip(slideX, 6, 128, 150);
        } else {
            g.setClip(slideX, 6, 128, 77);
        }
        g.drawImage(offscreenImage, slideX, 0, 20);
        drawCursor(g, slideX + 0, 30 + selectedItem * 14, popupOpen || choiceOpen);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * The cursor bobs between x - 5 and x - 7 in step with GameScreen.frameCount; a still cursor
     * stays at x - 7.
     */
    static final void drawCursor(Graphics g, int x, int y, boolean still) {
        iconSheet.drawFrame(g, x + (!still && GameScreen.frameCount % 4 >= 2 ? 1 : -1) - 6, y, 16, 0, 0);
    }

    /**
     * Shows the off-screen list at slideX with no cursor, clipped to the top half while a popup or
     * choice is open.
     */
    public final void drawListImage(Graphics g) {
        if (!popupOpen && !choiceOpen) {
            g.setClip(slideX, 6, 128, 150);
        } else {
            g.setClip(slideX, 6, 128, 77);
        }
        g.drawImage(offscreenImage, slideX, 0, 20);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Renders the painting list with a count column; the page-turn label appears only when the
     * list is longer than one page.
     */
    public final void renderWorkList() {
        int unusedA = 0;
        int unusedB = 0;
        int y = 30;
        drawWindow(gfx, 0, 6, 128, 150, 1, player.getPalette());
        gfx.setFont(Font.getFont(0, 0, 8));
        gfx.setColor(textColors[player.getPalette()]);
        if (hasMore) {
            gfx.drawString("\u7ffb\u9875", 10, 136, 20);
        }
        gfx.drawString("\u8fd4\u56de", 98, 136, 20);
        gfx.drawString("\u540d\u79f0", 22, 16, 20);
        gfx.drawString("\u6b21\u6570", 95, 16, 20);
        int index = pageIndex * 7;
        int row = 0;
        for (; index < listCount && row < 7; index++, row++) {
            gfx.drawString(listNames[index], 10, y, 20);
            gfx.drawString(listValues[index], 101, y, 20);
            y += 14;
        }
        lastPage = index >= listCount;
    }

    /**
     * Renders the job page from listNames, starting at y 18 because it has no column headers.
     */
    public final void renderJobInfo() {
        int unused = 0;
        int y = 18;
        drawWindow(gfx, 0, 6, 128, 150, 1, player.getPalette());
        gfx.setFont(Font.getFont(0, 0, 8));
        gfx.setColor(textColors[player.getPalette()]);
        gfx.drawString("\u7ffb\u9875", 10, 136, 20);
        gfx.drawString("\u8fd4\u56de", 98, 136, 20);
        int index = pageIndex * 7;
        int row = 0;
        for (; index < listCount && row < 7; index++, row++) {
            gfx.drawString(listNames[index], 12, y, 20);
            y += 14;
        }
        lastPage = index >= listCount;
    }

    /**
     * Renders the work-status page built by loadMenuContent(6).
     */
    public final void drawStudyMenu() {
        int unused = 0;
        int y = 18;
        drawWindow(gfx, 0, 6, 128, 150, 1, player.getPalette());
        gfx.setFont(Font.getFont(0, 0, 8));
        gfx.setColor(textColors[player.getPalette()]);
        if (hasMore) {
            gfx.drawString("\u7ffb\u9875", 10, 136, 20);
        }
        gfx.drawString("\u8fd4\u56de", 98, 136, 20);
        int index = pageIndex * 7;
        int row = 0;
        for (; index < listCount && row < 7; index++, row++) {
            gfx.drawString(listNames[index], 12, y, 20);
            y += 14;
        }
        lastPage = index >= listCount;
    }

    /**
     * Renders a letter with drawTextLine, so each character takes a 12-pixel cell like the dialog
     * text.
     */
    public final void renderLetter() {
        drawWindow(gfx, 0, 6, 128, 150, 2, player.getPalette());
        gfx.setFont(Font.getFont(0, 0, 8));
        gfx.setColor(textColors[player.getPalette()]);
        if (hasMore) {
            gfx.drawString("\u7ffb\u9875", 10, 136, 20);
        }
        int index = pageIndex * 7;
        int row = 0;
        int y = 18;
        for (; index < listCount && row < 7; index++, row++) {
            drawTextLine(gfx, listNames[index], 16, y);
            y += 14;
        }
        lastPage = index >= listCount;
    }

    public final void renderOwnedItems() {
        int unusedA = 0;
        int unusedB = 0;
        int y = 30;
        drawWindow(gfx, 0, 6, 128, 150, 1, player.getPalette());
        gfx.setFont(Font.getFont(0, 0, 8));
        gfx.setColor(textColors[player.getPalette()]);
        gfx.drawString("\u7ffb\u9875", 10, 136, 20);
        gfx.drawString("\u8fd4\u56de", 98, 136, 20);
        gfx.drawString(categoryNames[selectedCategory], 22, 16, 20);
        gfx.drawString("\u7b49\u7ea7", 95, 16, 20);
        int index = pageIndex * 7;
        int row = 0;
        for (; index < listCount && row < 7; index++, row++) {
            gfx.drawString(listNames[index], 10, y, 20);
            gfx.drawString(listValues[index], 101, y, 20);
            y += 14;
        }
        lastPage = index >= listCount;
    }

    /**
     * Checks each (skill, level) pair of the job in turn and fails at the first skill below its
     * level; a one-entry row passes.
     */
    public final boolean checkRequirements() {
        int length;
        if ((length = jobRequirements[jobIndex].length) == 1) {
            return true;
        }
        for (int i = 0; i < length; i += 2) {
            if (player.getSkill(jobRequirements[jobIndex][i]) < jobRequirements[jobIndex][i + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Renders a page of the status list with the player's money and coin icon below the rows.
     */
    public final void renderStatus() {
        byte palIdx = player.getPalette();
        drawWindow(gfx, 0, 6, 128, 150, 2, palIdx);
        gfx.setFont(Font.getFont(0, 0, 8));
        gfx.setColor(textColors[palIdx]);
        gfx.drawString("\u7ffb\u9875", 10, 136, 20);
        gfx.drawString("\u8fd4\u56de", 98, 136, 20);
        int index = pageIndex * 7;
        int row = 0;
        int y = 18;
        for (; index < listCount && row < 7; index++, row++) {
            gfx.drawString(listNames[index], 10, y, 20);
            y += 14;
        }
        lastPage = index >= listCount;
        gfx.drawString(":", 26, 122, 20);
        gfx.drawString(String.valueOf(player.getMoney()), 28, 122, 20);
        iconSheet.drawFrame(gfx, 10, 122, 17, 0, 0);
        gfx.setClip(0, 0, 128, 160);
    }

    /**
     * Rebuilds the icon menu for the current place in state 7, where the icons appear one per
     * frame. Action 5 is added on every call and action 11 on every call after it; home (place 4)
     * adds actions 1 to 4, 7 and 8 as their events have been seen.
     */
    public final void buildMenu() {
        sceneState = 7;
        clearPortrait();
        actionCount = 0;
        actionPos = 0;
        actionList[actionCount++] = 5;
        if (player.hasSeen(170)) {
            actionList[actionCount++] = 12;
        }
        // The partner's portrait appears when she is at this place, and action 10 needs event 169
        // seen, player.canDate true and no date made yet.
        if (timeSlot == player.getPartnerPlace()) {
            portrait = Portrait.obtainAt(0, portraitFrame(), 64, 83);
            if (player.hasSeen(169) && player.canDate() && !player.hasDated()) {
                actionList[actionCount++] = 10;
            }
        }
        if (timeSlot == 4) {
            if (player.hasSeen(161)) {
                actionList[actionCount++] = 1;
            }
            if (player.hasSeen(162)) {
                actionList[actionCount++] = 2;
            }
            if (player.hasSeen(163)) {
                actionList[actionCount++] = 3;
            }
            if (player.hasSeen(164)) {
                actionList[actionCount++] = 4;
            }
            if (player.hasSeen(167)) {
                actionList[actionCount++] = 8;
            }
            if (player.hasSeen(166)) {
                actionList[actionCount++] = 7;
            }
        }
        if (timeSlot == 16 && player.hasSeen(165)) {
            actionList[actionCount++] = 6;
        }
        actionList[actionCount++] = 11;
        if (player.hasSeen(166)) {
            actionList[actionCount++] = 9;
        }
    }

    /**
     * Places icon n (action n + 1) in a three-column grid: action 5 gives n = 4, x = 4 + 1 * 21 =
     * 25, y = 28 + 1 * 19 = 47. Only the first actionPos icons are drawn.
     */
    public final void drawItemGrid(Graphics g) {
        if (popupOpen || choiceOpen || sceneState == 25 && menuLabels == dateMenu) {
            g.setClip(0, 0, 128, 83);
        }
        byte palIdx = player.getPalette();
        for (int i = 0; i < actionPos; i++) {
            int icon = actionList[i] - 1;
            int x = 4 + icon % 3 * 21;
            int y = 28 + icon / 3 * 19;
            frameSheet.drawFrame(g, x, y, 16, palette[palIdx], 0);
            iconSheet.drawFrame(g, x + (18 - iconSheet.frameWidth(iconIds[icon])) / 2,
                    y + (18 - iconSheet.frameHeight(iconIds[icon])) / 2, iconIds[icon], 0, 0);
            frameSheet.drawFrame(g, x + 11, y + 12, 17, palette[palIdx], 0);
            frameSheet.drawFrame(g, x + 12, y + 13, iconFrames[icon], palette[palIdx], 0);
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Draws the top bar, date and time, and the lost part of the energy bar: at barLevel 41 a
     * 41-pixel strip is filled from x 76, and at 0 a round mark is also drawn.
     */
    public final void drawHud(Graphics g) {
        if (hidden) {
            return;
        }
        byte palIdx = player.getPalette();
        frameSheet.drawFrame(g, 0, 0, 0, palette[palIdx], 0);
        for (int x = 38; x < 116; x += 7) {
            frameSheet.drawFrame(g, x, 0, 1, palette[palIdx], 0);
        }
        frameSheet.drawFrame(g, 116, 0, 2, palette[palIdx], 0);
        iconSheet.drawFrame(g, 1, 2, palIdx, 0, 0);
        g.setColor(textColors[palIdx]);
        g.drawString(player.getDateText(), 38, 5, 20);
        frameSheet.drawFrame(g, 89, 30, 3, palette[palIdx], 0);
        g.drawString(player.timeText(0), 98, 29, 20);
        g.drawString(player.timeText(1), 115, 29, 20);
        g.drawString(":", 112, 28, 20);
        if (barLevel != 82) {
            g.setColor(9502746);
            g.fillRect(35 + barLevel, 20, 82 - barLevel, 3);
            if (barLevel == 0) {
                g.fillArc(29, 17, 6, 8, 0, 360);
            }
        }
    }

    /**
     * Shows the cursor and a name box for the place under the cursor: the date map (state 18) uses
     * currentLocation, the city map pendingState. A two-character name is centred at x (128 - 24)
     * / 2 = 52.
     */
    public final void drawMap(Graphics g) {
        int place = sceneState == 18 ? currentLocation : (int) pendingState;
        if (!popupOpen && !choiceOpen) {
            drawCursor(g, mapPositions[place][0], mapPositions[place][1], false);
            int boxY = mapPositions[place][1] <= 80 ? 125 : 5;
            drawWindow(g, 29, boxY, 70, 26, 2, player.getPalette());
            int textX = (128 - locationNames[place].length() * 12) / 2;
            drawTextLine(g, locationNames[place], textX, boxY + 7);
            return;
        }
        drawCursor(g, mapPositions[place][0], mapPositions[place][1], true);
    }

    /**
     * Runs the dissolve to white for 16 frames, then waits in state 21 for the new scene.
     */
    public final void updateFadeStart() {
        if (++waitFrames > 15) {
            sceneState = 21;
        }
    }

    public final void updateFadeEnd() {
        if (++waitFrames > 15) {
            sceneState = 22;
        }
    }

    /**
     * Paints five white 8-by-8 squares in random columns on each of the 20 block rows, so the
     * screen whitens over successive frames.
     */
    public final void drawDissolve(Graphics g) {
        g.setColor(16777215);
        for (int y = 0; y < 160; y += 8) {
            for (int n = 0; n < 5; n++) {
                g.fillRect(GameMIDlet.random(16) * 8, y, 8, 8);
            }
        }
    }

    /**
     * Copies five random 8-by-8 blocks per block row from the captured image, so the new scene
     * shows through over successive frames.
     */
    public final void drawReveal(Graphics g) {
        for (int y = 0; y < 160; y += 8) {
            for (int n = 0; n < 5; n++) {
                g.setClip(GameMIDlet.random(16) * 8, y, 8, 8);
                g.drawImage(offscreenImage, 0, 0, 20);
            }
        }
        g.setClip(0, 0, 128, 160);
    }

    public final void drawBackdrop(Graphics g) {
        background.draw(g);
    }

    /**
     * Draws a tab at the right edge of the text window with the hint text centred at x 108;
     * nothing is drawn while a popup is open or hintId is -1.
     */
    public final void drawHint(Graphics g) {
        if (popupOpen) {
            return;
        }
        byte palIdx = player.getPalette();
        if (hintId != -1) {
            for (int i = 0; i < 3; i++) {
                g.setColor(frameColors[palIdx][i]);
                g.drawLine(94, 67 + i, 128, 67 + i);
                g.drawLine(94, 87 - i, 128, 87 - i);
                g.drawLine(88 + i, 73, 88 + i, 81);
            }
            g.setColor(panelColors[palIdx]);
            g.fillRect(94, 70, 34, 14);
            g.fillRect(91, 73, 37, 9);
            frameSheet.drawFrame(g, 88, 67, 18, palette[palIdx], 0);
            frameSheet.drawFrame(g, 88, 88, 1073741842, palette[palIdx], 0);
            g.setColor(textColors[palIdx]);
            g.drawString(player.hintText(hintId), 108, 71, 17);
        }
    }

    /**
     * Draws each character centred in its own 12-pixel cell, so mixed-width characters line up in
     * a fixed grid.
     */
    public final void drawTextLine(Graphics g, String text, int x, int y) {
        int charX = x;
        int charY = y;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            drawChar(g, charX + (12 - g.getFont().charWidth(ch)) / 2, charY, ch);
            charX += 12;
        }
    }

    /** Draws text in lines of the given width; returns true when all of it fit. */
    public final boolean drawWrappedLabel(Graphics g, String text, int x, int y, int perLine, int maxLines) {
        int start = 0;
        int length = text.length();
        int end;
        do {
            // Example: 20 characters at 9 per line draw 0-9, 9-18 and 18-20 and return true; 40
            // characters with 4 lines stop at 36 and return false.
            end = Math.min(length, start + perLine);
            drawTextLine(g, text.substring(start, end), x, y);
            maxLines--;
            y += 14;
            start = end;
        } while (maxLines > 0 && end != length);
        if (end == length) {
            return true;
        }
        return false;
    }

    /**
     * Sets the palette's text colour and the small system font before each character, since other
     * drawing may have changed them.
     */
    public final void drawChar(Graphics g, int x, int y, char ch) {
        g.setColor(textColors[player.getPalette()]);
        g.setFont(Font.getFont(0, 0, 8));
        g.drawChar(ch, x, y, 20);
    }

    /**
     * Types speedDiv characters of the current page; the offset from charIndex picks the cell,
     * e.g. offset 10 gives column 1, row 1, at x 22 and y 108. Reaching lineEndChar marks the page
     * done and clears the key, so the press that sped up typing does not also turn the page.
     */
    public final void drawChoiceText(Graphics g) {
        String line = dialogLines[dialogIndex];
        for (int n = 0; n < this.speedDiv; n++) {
            int x = 10 + (drawCharIndex - charIndex) % 9 * 12;
            int y = 94 + (drawCharIndex - charIndex) / 9 * 14;
            char ch = line.charAt(drawCharIndex);
            drawChar(g, x + (12 - g.getFont().charWidth(ch)) / 2, y, ch);
            if (++drawCharIndex > lineEndChar) {
                drawCharIndex = lineEndChar;
                textDone = true;
                screen.clearKey();
                return;
            }
        }
    }

    /**
     * Static accessors read the static selections; they are valid only after the shop or list,
     * weekend menu or date map has set them.
     */
    public static final String getSelectedItemName() {
        return itemNames[selectedCategory][selectedItem];
    }

    public static final String getWeekendName() {
        return weekendNames[menuSelected];
    }

    public static final String getDateLocationName() {
        return locationNames[currentLocation];
    }

    /**
     * True when the hour is before 7 or 23 or later; updateFirstMenu and updateSelectionAlt refuse
     * most actions then.
     */
    public final boolean isLowEnergy() {
        byte hour;
        if ((hour = player.getHour()) >= 7 && hour < 23) {
            return false;
        }
        return true;
    }

    /**
     * Sets the page to 36 characters from charIndex: a 50-character line gives page 0 to 35, then
     * page 36 to 49 with pageLast true.
     */
    public final void startRecording() {
        String line = dialogLines[dialogIndex];
        lineEndChar = 36 + charIndex - 1;
        if (lineEndChar >= line.length() - 1) {
            lineEndChar = line.length() - 1;
            pageLast = true;
        } else {
            pageLast = false;
        }
        drawCharIndex = charIndex;
        textDone = false;
        textDirty = false;
        needsRedraw = true;
    }

    public final void drawPortrait(Graphics g) {
        if (portrait != null) {
            portrait.draw(g);
        }
    }

    /**
     * Repaints the popup window only when needsRedraw is set, so the text stays on screen without
     * redrawing each frame. popupDone records whether the shown part reaches the end of the text.
     */
    public final void drawPopup(Graphics g) {
        if (needsRedraw) {
            drawWindow(g, 0, 83, 128, 77, 0, player.getPalette());
            drawBottomBar(g);
            switch (popupKind) {
                case 15: {
                    // Centres the text using its full length at 12 pixels per character: 6
                    // characters give x = (128 - 72) / 2 = 28.
                    int x = (128 - message.length() * 12) / 2;
                    popupDone = drawWrappedLabel(g, message.substring(popupScroll), x, 114, 9, 4);
                    break;
                }
                case 23:
                case 27:
                    popupDone = drawWrappedLabel(g, message.substring(popupScroll), 10, 94, 9, 4);
                    break;
                default:
                    popupDone = drawWrappedLabel(g, popupMessages[popupKind].substring(popupScroll), 10, 94, 9, 4);
                    break;
            }
            needsRedraw = false;
        }
    }

    /**
     * Repaints the window when needed and then types more characters while the page is unfinished;
     * after a full repaint, updateChoice has rewound drawCharIndex so the typed part is drawn
     * again.
     */
    public final void drawDialogText(Graphics g) {
        if (popupOpen) {
            return;
        }
        if (textDirty) {
            startRecording();
        }
        if (needsRedraw) {
            drawWindow(g, 0, 83, 128, 77, 0, player.getPalette());
            drawBottomBar(g);
        }
        if (!textDone || needsRedraw) {
            drawChoiceText(g);
        }
        needsRedraw = false;
    }

    /**
     * Sizes the bubble to the longer option, up to 11 columns: options of 2 and 4 characters give
     * width 4 * 12 + 22 = 70 at x 29. Height is 14 per line plus 14, e.g. two lines give 42.
     */
    public final void layoutBubble(String first, String second) {
        int firstLength = first.length();
        int secondLength = second.length();
        int columns;
        if (firstLength <= 11 && secondLength <= 11) {
            columns = Math.max(firstLength, secondLength);
        } else {
            columns = 11;
        }
        bubbleWidth = columns * 12 + 22;
        bubbleX = (128 - bubbleWidth) / 2;
        bubbleLineCount = 0;
        splitBubbleLines(first, 11);
        splitBubbleLines(second, 11);
        bubbleHeight = bubbleLineCount * 14 + 16 - 2;
        secondOptionLine = first.length() / 12 + 1;
    }

    /**
     * Cuts text into chunks of perLine characters and appends them to bubbleLines; an empty text
     * still adds one empty line.
     */
    public final void splitBubbleLines(String text, int perLine) {
        int length = text.length();
        int start = 0;
        int end;
        do {
            if ((end = start + perLine) < length) {
                bubbleLines[bubbleLineCount++] = text.substring(start, end);
            } else {
                bubbleLines[bubbleLineCount++] = text.substring(start);
            }
            start = end;
        } while (end < length);
    }

    /**
     * Repaints the question window only on needsRedraw, but redraws the bubble every frame so the
     * highlight and cursor follow the selection. The first option is highlighted when cursor is 0,
     * and the colour switches at secondOptionLine.
     */
    public final void drawBubbleBox(Graphics g, String prompt, String first, String second) {
        byte palIdx = player.getPalette();
        if (needsRedraw) {
            drawWindow(g, 0, 83, 128, 77, 0, palIdx);
            drawBottomBar(g);
            drawWrappedLabel(g, prompt, 10, 94, 9, 100);
            needsRedraw = false;
        }
        if (bubbleWidth == 0) {
            layoutBubble(first, second);
        }
        drawWindow(g, bubbleX, bubbleY, bubbleWidth, bubbleHeight, 2, palIdx);
        int x = bubbleX + 11;
        int y = bubbleY + 8;
        g.setColor(cursor == 0 ? highlightColors[palIdx] : textColors[palIdx]);
        for (int i = 0; i < bubbleLineCount; i++) {
            if (i == secondOptionLine) {
                g.setColor(cursor == 1 ? highlightColors[palIdx] : textColors[palIdx]);
            }
            g.drawString(bubbleLines[i], x, y + i * 14, 20);
        }
        drawCursor(g, bubbleX, y + 14 * cursor * secondOptionLine, false);
    }

    /**
     * After a full repaint, sets speedDiv so the next draw retypes everything typed so far in one
     * frame. On confirm, a finished page turns or ends the line; an unfinished page is finished at
     * once by typing 36 characters.
     */
    public final void updateChoice() {
        if (needsRedraw) {
            this.speedDiv = drawCharIndex - charIndex + 1;
            drawCharIndex = charIndex;
            return;
        }
        int key = screen.getKeyAction();
        this.speedDiv = 1;
        if (key == 5 || key == 21) {
            if (textDone) {
                if (this.pageLast) {
                    advanceDialog();
                } else {
                    charIndex = lineEndChar + 1;
                    textDirty = true;
                }
                screen.clearKey();
                return;
            }
            this.speedDiv = 36;
        }
    }

    public final void openOption() {
        openPopup((byte) 15);
    }

    /**
     * Opens a popup at its first part and clears the key so the press that opened it does not
     * close it; kinds 6, 15, 20, 23, 31 and 33 also play sound 6.
     */
    public final void openPopup(byte kind) {
        screen.clearKey();
        popupOpen = true;
        this.popupKind = kind;
        needsRedraw = true;
        popupScroll = 0;
        popupDone = false;
        if (kind == 15 || kind == 6 || kind == 31 || kind == 33 || kind == 23 || kind == 20) {
            GameMIDlet.playSound(6, 1);
        }
    }

    /**
     * On confirm, a popup with more text scrolls 36 characters; otherwise it closes and its kind
     * decides the next state. Kinds not listed return to the icon menu (state 1).
     */
    public final void updatePopup() {
        int key;
        if ((key = screen.getKeyAction()) == 5 || key == 21) {
            screen.clearKey();
            if (!popupDone) {
                popupScroll += 36;
                needsRedraw = true;
                return;
            }
            popupOpen = false;
            switch (popupKind) {
                case 0:
                    sceneState = 9;
                    counter = 0;
                    return;
                case 2:
                    return;
                case 4:
                case 34:
                    return;
                case 5:
                case 10:
                case 11:
                case 12:
                    sceneState = 3;
                    return;
                case 6:
                case 7:
                case 8:
                    sceneState = 11;
                    return;
                case 9:
                    sceneState = 25;
                    return;
                case 15:
                    // After practice, the skill's event runs when player.skillReady and
                    // canTriggerEvent hold; otherwise event 170 on first use, then the icon menu.
                    if (player.skillReady(skillIndex) && player.canTriggerEvent()) {
                        loadDialog(skillEvents[skillIndex]);
                        return;
                    }
                    if (!player.hasSeen(170)) {
                        loadDialog(170);
                        return;
                    }
                    buildMenu();
                    return;
                case 17:
                case 18:
                case 19:
                case 21:
                    sceneState = 24;
                    return;
                case 20:
                    slideOut();
                    return;
                case 22:
                    setState((byte) 27);
                    return;
                case 23:
                case 25:
                case 27:
                case 28:
                    buildMenu();
                    return;
                case 24:
                    sceneState = 3;
                    return;
                case 26:
                    openPopup((byte) 28);
                    return;
                // Popup 29 is shown by startPainting while in state 29; closing it spends 60
                // energy and 8 hours, and state 29 then calls finishWork.
                case 29:
                    player.useEnergy(60);
                    player.advanceTime(8);
                    return;
                case 30:
                    sceneState = 0;
                    dialogIndex++;
                    advanceDialog();
                    return;
                case 31:
                case 32:
                case 33:
                    advanceDialog();
                    return;
                default:
                    sceneState = 1;
                    break;
            }
        }
    }

    /**
     * Changes state and removes the portrait, for states whose backdrop shows none.
     */
    public final void setState(byte state) {
        sceneState = state;
        clearPortrait();
    }

    /**
     * Shop input: rows wrap between 0 and lastItem, 262144 pages through categories, 524288 closes
     * the shop.
     */
    public final void updateMenuChoice() {
        int key = screen.getKeyAction();
        screen.clearKey();
        switch (key) {
            case 2:
            case 18:
                if (--selectedItem < 0) {
                    selectedItem = lastItem;
                    return;
                }
                break;
            case 5:
            case 21:
                updateMenuChoiceAction();
                break;
            case 8:
            case 24:
                if (++selectedItem > lastItem) {
                    selectedItem = 0;
                    return;
                }
                break;
            case 262144:
                slideIn();
                return;
            case 524288:
                slideOut();
                return;
            default:
                break;
        }
    }

    /**
     * Checks money first, then ownership, before asking choice 10; confirmChoice recomputes the
     * same price from pageIndex and selectedItem when buying.
     */
    public final void updateMenuChoiceAction() {
        int itemPos = pageIndex * 7 + selectedItem;
        // Categories 0 to 4 take the table price; others cost 100 per position, so book position 2
        // costs 300.
        int price = selectedCategory >= 0 && selectedCategory <= 4 ? prices[selectedCategory][itemPos] : (itemPos + 1) * 100;
        if (player.getMoney() < price) {
            openPopup((byte) 8);
            return;
        }
        if (player.ownsItem(selectedCategory, itemPos)) {
            openPopup((byte) 7);
            return;
        }
        queueTextAt((byte) 10);
    }

    /**
     * Place used as the map starting point: home (4) while busy, otherwise the current place.
     */
    public final byte currentStateValue() {
        if (isBusy()) {
            return 4;
        }
        return timeSlot;
    }

    /**
     * Called in state 29 after the painting popup closes: a finished work shows popup 23 naming it
     * and is completed; otherwise popup 27 shows the sessions left.
     */
    public final void finishWork() {
        if (player.isWorkDone()) {
            loadMenuContent(0);
            openPopup((byte) 23);
            player.completeWork();
            return;
        }
        loadMenuContent(1);
        openPopup((byte) 27);
    }

    /**
     * Builds the text or rows a screen will show; hasMore is then true when the rows exceed one
     * 7-row page.
     */
    public final void loadMenuContent(int type) {
        switch (type) {
            case 0:
                // Must run before player.completeWork so the work is still the current one when
                // its name is read.
                message = "\u7ec8\u4e8e\u5b8c\u6210\u4e86" + itemNames[5][player.currentWork((byte) 0)];
                break;
            case 2:
                listCount = 0;
                message = "\u606d\u559c\u4f60\uff0c\u4f60\u5df2\u901a\u8fc7\u5e94\u8058\uff0c\u5f97\u5230"
                        + jobNames[player.newJob(0)]
                        + "\u7684\u804c\u52a1\uff0c\u5de5\u4f5c\u5730\u70b9\u5728"
                        + locationNames[player.newJob(1)]
                        + "\uff0c\u8bf7\u81ea\u660e\u5929\u5f00\u59cb\u6bcf\u5468\u4e00\u5230\u4e94\u65e9\u4e5d\u70b9\u524d\u51c6\u65f6\u4e0a\u73ed\u3002";
                // Long letters are cut into rows of 8 characters for renderLetter.
                splitListLines(message, 8);
                break;
            case 3:
                listCount = 0;
                message = "\u56e0\u4e3a\u8fdf\u5230\u6b21\u6570\u592a\u591a\uff0c\u4f60\u88ab\u89e3\u96c7\u4e86\u3002";
                splitListLines(message, 8);
                break;
            case 4: {
                listCount = 0;
                listNames[listCount++] = jobNames[jobIndex];
                int length;
                // Requirement rows list each pair as name and level, e.g. skill 3 with 7 gives
                // skillNames[3] + ":7"; one-entry rows show the no-requirement text.
                if ((length = jobRequirements[jobIndex].length) != 1) {
                    listNames[listCount++] = "\u4efb\u804c\u8d44\u683c:";
                    for (int i = 0; i < length; i += 2) {
                        listNames[listCount++] = skillNames[jobRequirements[jobIndex][i]] + ":" + jobRequirements[jobIndex][i + 1];
                    }
                } else {
                    listNames[listCount++] = "\u4efb\u804c\u8d44\u683c:\u65e0";
                }
                listNames[listCount++] = "\u65e5\u85aa:" + jobWages[jobIndex];
                listNames[listCount++] = "\u5de5\u4f5c\u5730\u70b9:" + locationNames[locationIndex];
                break;
            }
            case 5:
                message = skillNames[skillIndex] + "\u80fd\u529b\u63d0\u9ad8";
                break;
            case 6: {
                listCount = 0;
                int job;
                if ((job = player.currentJob(0)) != -1) {
                    listNames[listCount++] = "\u5de5\u4f5c\u72b6\u51b5:";
                    listNames[listCount++] = "\u804c\u4f4d:" + jobNames[job];
                    listNames[listCount++] = "\u5de5\u4f5c\u5730\u70b9:" + locationNames[player.currentJob(1)];
                    listNames[listCount++] = "\u65e5\u85aa:" + jobWages[job];
                    // Late count is shown as at least 0.
                    listNames[listCount++] = "\u8fdf\u5230:" + Math.max(player.jobStat(1), 0) + "\u6b21";
                } else {
                    listNames[listCount++] = "\u5de5\u4f5c\u72b6\u51b5:\u65e0\u5de5\u4f5c";
                }
                int work;
                if ((work = player.currentWork((byte) 0)) != -1) {
                    message = "\u6b63\u5728\u7ed8\u5236" + itemNames[5][work] + "\uff0c\u5269\u4f59\u65f6\u95f4"
                            + player.remainingSessions() + "\u6b21";
                    splitListLines(message, 8);
                }
                break;
            }
            case 7:
                listCount = 0;
                // Lists works 0 to lastWorkIndex with the count from player.workCount for each.
                for (int i = 0; i <= lastWorkIndex; i++) {
                    listValues[listCount] = String.valueOf(player.workCount(i));
                    listNames[listCount++] = itemNames[5][i];
                }
                break;
            case 8:
                listCount = 0;
                for (int i = 0; i <= totalItems; i++) {
                    int price = selectedCategory >= 0 && selectedCategory <= 4 ? prices[selectedCategory][i] : (i + 1) * 100;
                    listValues[listCount] = String.valueOf(price);
                    listNames[listCount++] = itemNames[selectedCategory][i];
                }
                break;
            case 9: {
                listCount = 0;
                byte[] owned = player.ownedItems(selectedCategory);
                // Lists only owned items of the category, with the item's position plus one in the
                // value column.
                for (int i = 0; i <= 6; i++) {
                    if (owned[i] != 0) {
                        listValues[listCount] = String.valueOf(i + 1);
                        listNames[listCount++] = itemNames[selectedCategory][i];
                    }
                }
                break;
            }
            case 10:
                message = dialogLines[dialogIndex].substring(charIndex);
                break;
            case 11: {
                listCount = 0;
                listNames[listCount++] = "\u4f60\u548c" + Player.partnerName() + "\u7684\u5173\u7cfb:";
                listNames[listCount++] = "\u4eb2\u5bc6\u5ea6:" + player.getIntimacy();
                listNames[listCount++] = "\u597d\u611f\u5ea6:" + player.getAffection() + '%';
                listNames[listCount++] = "\u4f60\u7684\u4e2a\u4eba\u80fd\u529b:";
                // Rows 4 to 11 show progress and level for skills 0 to 7, giving 12 rows, so this
                // list always has a second page.
                for (int i = 0; i < 8; i++) {
                    listNames[listCount++] = skillNames[i] + ":" + player.skillProgress(i) + "%/"
                            + String.valueOf(player.getSkill(i));
                }
                break;
            }
            default:
                message = "\u8fd8\u5dee" + player.remainingSessions() + "\u6b21\u5c31\u5b8c\u6210\u4e86\uff01";
                break;
        }
        hasMore = listCount > 7;
    }

    /**
     * Same chunking as splitBubbleLines but appends to listNames and listCount.
     */
    public final void splitListLines(String text, int perLine) {
        int length = text.length();
        int start = 0;
        int end;
        do {
            if ((end = start + perLine) < length) {
                listNames[listCount++] = text.substring(start, end);
            } else {
                listNames[listCount++] = text.substring(start);
            }
            start = end;
        } while (end < length);
    }

    /**
     * Any of the four movement keys flips between the two options; 5 or 21 closes the bubble
     * before confirmChoice, so the handler may open a new one.
     */
    public final void updateChoiceDialog() {
        int key = screen.getKeyAction();
        screen.clearKey();
        switch (key) {
            case 2:
            case 8:
            case 18:
            case 24:
                cursor ^= 1;
                return;
            case 5:
            case 21:
                choiceOpen = false;
                confirmChoice();
                break;
            default:
                break;
        }
    }

    /**
     * Acts on the option picked for choiceKind; cursor 0 is the first option. Kinds with no case
     * for the second option close with no further action.
     */
    public final void confirmChoice() {
        switch (choiceKind) {
            case 0:
                if (cursor == 0) {
                    startPractice();
                    return;
                }
                break;
            case 1:
                if (cursor == 0) {
                    // Starting work while player.isLate is true shows popup 22 first, which leads
                    // to state 27 when closed.
                    if (player.isLate()) {
                        openPopup((byte) 22);
                        return;
                    }
                    setState((byte) 27);
                    return;
                }
                // Declining work still goes to the selected place as an ordinary visit.
                executeChoice(pendingState);
                return;
            case 2:
                if (cursor == 0) {
                    player.applyJob(jobIndex, locationIndex);
                    openPopup((byte) 19);
                    return;
                }
                break;
            case 3:
                if (cursor == 0) {
                    sceneState = 23;
                    resetSelection();
                    resetSlide();
                    loadMenuContent(2);
                    renderLetter();
                    return;
                }
                player.clearLetter();
                nextLetter();
                return;
            case 4:
                if (cursor == 0) {
                    // Accepting the new job moves to state 39, so closing the letter runs event
                    // 167 the first time; either answer clears the letter.
                    sceneState = 39;
                    player.acceptJob();
                    player.resetLateCount();
                    openPopup((byte) 20);
                } else {
                    sceneState = 23;
                    slideOut();
                }
                player.clearLetter();
                return;
            case 5:
                if (cursor == 0) {
                    openPopup((byte) 0);
                    return;
                }
                break;
            case 6:
                if (cursor == 0) {
                    sceneState = 23;
                    resetSelection();
                    resetSlide();
                    loadMenuContent(3);
                    renderLetter();
                    return;
                }
                nextLetter();
                return;
            case 7:
                if (cursor == 0) {
                    sceneState = 33;
                    // The work at pageIndex * 7 + subIndex starts; slideOut then closes the list
                    // in state 33, which calls startPainting.
                    player.startWork(pageIndex * 7 + subIndex);
                    slideOut();
                    return;
                }
                break;
            case 8:
                if (cursor == 0) {
                    slideOut();
                    return;
                }
                break;
            case 9:
                if (cursor == 0) {
                    // Chatting loads the player's pending event of type 2.
                    loadDialog(player.pendingEvent((byte) 2));
                    return;
                }
                break;
            case 10:
                if (cursor == 0) {
                    int itemPos = pageIndex * 7 + selectedItem;
                    int price = selectedCategory >= 0 && selectedCategory <= 4 ? prices[selectedCategory][itemPos] : (itemPos + 1) * 100;
                    player.buyItem(selectedCategory, itemPos, price);
                    openPopup((byte) 6);
                }
                break;
            case 11:
                if (cursor == 0) {
                    // Only the first option saves; both options fade back in through state 8 at
                    // home.
                    player.save(1);
                }
                sceneState = 8;
                timeSlot = 4;
                setStateCode(timeSlot);
                return;
            default:
                break;
        }
    }

    /**
     * Branch input in state 4: any movement key flips the option, and confirm adds it to
     * dialogIndex before advancing.
     */
    public final void updateBranch() {
        int key = screen.getKeyAction();
        screen.clearKey();
        switch (key) {
            case 2:
            case 8:
            case 18:
            case 24:
                cursor ^= 1;
                return;
            case 5:
            case 21:
                dialogIndex += cursor;
                sceneState = 0;
                advanceDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Read-only list input: 524288 closes and 262144 turns the page.
     */
    public final void updateListPaging() {
        int key = screen.getKeyAction();
        screen.clearKey();
        if (key == 524288) {
            slideOut();
            return;
        }
        if (key == 262144) {
            slideIn();
        }
    }

    /**
     * Popup 24 is shown while time and energy are applied; closing it returns to the city map.
     */
    public final void startRest() {
        openPopup((byte) 24);
        player.advanceTime(100);
        player.useEnergy(60);
        screen.clearKey();
    }

    /**
     * Popup kind comes from player.restMessage.
     */
    public final void endRest() {
        openPopup(player.restMessage());
        player.useEnergy(60);
    }

    /**
     * Date map input. Keys 2, 4, 6, 8 and 18, 20, 22, 24 reduce mod 16 to 2, 4, 6 or 8, and
     * direction / 2 - 1 picks mapLinks column 0 to 3: key 20 gives 4, column 1.
     */
    public final void updateDateMap() {
        int key = screen.getKeyAction();
        screen.clearKey();
        switch (key) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 18:
            case 20:
            case 22:
            case 24: {
                int direction = key % 16;
                byte next;
                if ((next = (byte) mapLinks[currentLocation][direction / 2 - 1]) != -1) {
                    currentLocation = next;
                    return;
                }
                break;
            }
            case 5:
            case 21:
                // Places 2, 3, 4, 10 and 11 cannot be picked for a date, so confirm does nothing
                // there.
                if (currentLocation != 4 && currentLocation != 11 && currentLocation != 2 && currentLocation != 10
                        && currentLocation != 3) {
                    if (player.canDateAt(currentLocation)) {
                        // The date is stored with menuSelected, the weekend day chosen in the date
                        // menu.
                        player.setDate(menuSelected, currentLocation);
                        loadDialog(191);
                    } else {
                        loadDialog(192);
                    }
                    setStateCode(timeSlot);
                    break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * True while dialog text or a branch is on screen, or while any popup or choice is open.
     */
    public static final boolean canInteract() {
        if (sceneState != 0 && sceneState != 4 && !popupOpen && !choiceOpen) {
            return false;
        }
        return true;
    }

    /**
     * Panel input: rows wrap between 0 and maxMenuIndex, 5 or 21 runs the row, and 262144 closes
     * the panel.
     */
    public final void updateSubMenu() {
        int key = screen.getKeyAction();
        screen.clearKey();
        switch (key) {
            case 2:
            case 18:
                if (--menuSelected < 0) {
                    menuSelected = maxMenuIndex;
                    return;
                }
                break;
            case 5:
            case 21:
                executePanelAction();
                return;
            case 8:
            case 24:
                if (++menuSelected > maxMenuIndex) {
                    menuSelected = 0;
                    return;
                }
                break;
            case 262144:
                slideBackPanel();
                break;
            default:
                break;
        }
    }

    /**
     * node is the label index of the selected row, so the same row label acts the same wherever it
     * appears in the panel. Each menuSource treats its last label as close.
     */
    public final void executePanelAction() {
        int node = menuIndices[menuSelected];
        switch (menuSource) {
            case 1:
                if (node == 0) {
                    askPractice(menuSource);
                    return;
                }
                if (node == 1) {
                    setState((byte) 28);
                    return;
                }
                slideBackPanel();
                return;
            case 2:
                if (node == 0) {
                    askPractice(menuSource);
                    return;
                }
                if (node == 1) {
                    setState((byte) 28);
                    return;
                }
                if (node == 2) {
                    if (!player.hasEnergy(60)) {
                        failSound();
                        return;
                    }
                    if (player.currentWork((byte) 0) == -1) {
                        openWorkList();
                        return;
                    }
                    startPainting();
                    return;
                }
                slideBackPanel();
                return;
            case 4:
                if (node == 0) {
                    askPractice(menuSource);
                    return;
                }
                if (node == 1) {
                    resetSelection();
                    sceneState = 24;
                    resetSlide();
                    jobIndex = player.offerJob(jobSlot);
                    locationIndex = player.offerPlace(jobSlot);
                    loadMenuContent(4);
                    renderJobInfo();
                    return;
                }
                slideBackPanel();
                return;
            case 10:
                if (node == 2) {
                    slideBackPanel();
                    return;
                }
                sceneState = 18;
                setStateCode((byte) 17);
                currentLocation = 4;
                return;
            case 11:
                if (node == 4) {
                    slideBackPanel();
                    return;
                }
                if (node == 1) {
                    byte place;
                    // The partner's place picks the event: 15 gives 203, 101 gives 207, any other
                    // gives 204.
                    if ((place = player.getPartnerPlace()) == 15) {
                        loadDialog(203);
                        return;
                    }
                    if (place == 101) {
                        loadDialog(207);
                        return;
                    }
                    loadDialog(204);
                    return;
                }
                if (node == 3) {
                    // Opening the map first runs event 164 once, then may roll a random event 216
                    // or 217; otherwise the city map opens at home or the current place.
                    if (!player.hasSeen(164) && player.canTriggerEvent()) {
                        loadDialog(164);
                        return;
                    }
                    if (player.rollMapEvent()) {
                        loadDialog(GameMIDlet.random(2) == 0 ? 216 : 217);
                        return;
                    }
                    sceneState = 3;
                    pendingState = currentStateValue();
                    setStateCode((byte) 17);
                    return;
                }
                // Rows 0 and 2 move to a home room by stateCodes; checkRequirementsAt(1) may load
                // an event first, and only when it does not is the menu rebuilt.
                timeSlot = stateCodes[node];
                if (!checkRequirementsAt(1)) {
                    buildMenu();
                }
                setStateCode(timeSlot);
                return;
            case 12: {
                if (node == 4) {
                    slideBackPanel();
                    return;
                }
                if (node == 0) {
                    resetSelection();
                    resetSlide();
                    loadMenuContent(11);
                    renderStatus();
                    sceneState = 10;
                    return;
                }
                if (node == 3) {
                    openStudyMenu();
                    return;
                }
                // Rows 1 and 2 open owned items for the first category that
                // player.nextOwnedCategory(-1, menuSelected) returns; none gives popup 9.
                int category;
                if ((category = player.nextOwnedCategory(-1, menuSelected)) == -1) {
                    openPopup((byte) 9);
                    return;
                }
                sceneState = 26;
                selectedCategory = category;
                resetSelection();
                loadMenuContent(9);
                renderOwnedItems();
                resetSlide();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Input for the work-status list: 262144 turns the page only when hasMore, 524288 closes it.
     */
    public final void updateBack() {
        int key = screen.getKeyAction();
        screen.clearKey();
        switch (key) {
            case 262144:
                if (hasMore) {
                    slideIn();
                }
                break;
            case 524288:
                slideOut();
                return;
            default:
                break;
        }
    }

    public final void openStudyMenu() {
        sceneState = 31;
        resetSelection();
        loadMenuContent(6);
        drawStudyMenu();
        resetSlide();
    }

    /**
     * City map input; moves the cursor as in updateDateMap. Confirm refuses places other than home
     * at late hours, asks choice 1 at the player's work place, and otherwise goes there.
     */
    public final void updateSelectionAlt() {
        int key;
        if ((key = screen.getKeyAction()) == 0) {
            return;
        }
        screen.clearKey();
        switch (key) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 18:
            case 20:
            case 22:
            case 24: {
                int direction = key % 16;
                byte next;
                if ((next = (byte) mapLinks[pendingState][direction / 2 - 1]) != -1) {
                    pendingState = next;
                    return;
                }
                break;
            }
            case 5:
            case 21:
                if (isLowEnergy() && pendingState != 4) {
                    failSound();
                    return;
                }
                if (pendingState != 4 && player.isWorkPlace(pendingState)) {
                    queueTextAt((byte) 1);
                    return;
                }
                executeChoice(pendingState);
                break;
            default:
                break;
        }
    }

    /**
     * Goes to a place. Places 0, 2 and 8 and the default cost 10 energy and one hour; 5, 6, 10,
     * 11, 13 and 14 only show a popup. Home costs no energy and only advances time when arriving
     * from elsewhere.
     */
    public final void executeChoice(byte place) {
        switch (place) {
            case 0:
            case 8:
                if (player.hasEnergy(10)) {
                    player.useEnergy(10);
                    player.advanceTime(1);
                    timeSlot = pendingState;
                    loadDialog(190);
                    setStateCode(timeSlot);
                    return;
                }
                failSound();
                return;
            case 2:
                if (player.hasEnergy(10)) {
                    player.useEnergy(10);
                    player.advanceTime(1);
                    timeSlot = pendingState;
                    loadDialog(190);
                    // Place 2 does not change scenery here and hides the HUD instead; handleAction
                    // action 5 shows it again.
                    hidden = true;
                    return;
                }
                failSound();
                return;
            case 4:
                if (timeSlot != 4) {
                    player.advanceTime(1);
                }
                // Arriving home runs event 163 once before anything else.
                if (!player.hasSeen(163) && player.canTriggerEvent()) {
                    loadDialog(163);
                    return;
                }
                timeSlot = pendingState;
                if (!checkRequirementsAt(0)) {
                    buildMenu();
                }
                setStateCode(timeSlot);
                return;
            case 5:
            case 13:
                openPopup((byte) 10);
                return;
            case 6:
                openPopup((byte) 11);
                return;
            case 10:
            case 11:
            case 14:
                openPopup((byte) 12);
                return;
            default:
                if (player.hasEnergy(10)) {
                    player.useEnergy(10);
                    player.advanceTime(1);
                    timeSlot = pendingState;
                    loadDialog(player.pendingEvent((byte) 0));
                    setStateCode(timeSlot);
                    screen.clearKey();
                    return;
                }
                failSound();
                return;
        }
    }

    /**
     * True when event 171 has not been seen and the player is busy on a day where
     * player.isSpecialDay holds.
     */
    public final boolean needsPayment() {
        if (player.hasSeen(171)) {
            return false;
        }
        if (isBusy() && player.isSpecialDay()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when it has loaded a dialog, so callers rebuild the menu only when it returns
     * false. The home roll for events 218 or 219 happens only in mode 0.
     */
    public final boolean checkRequirementsAt(int mode) {
        if (needsPayment()) {
            loadDialog(171);
            return true;
        }
        int event;
        if ((event = player.pendingEvent((byte) 0)) != -1) {
            loadDialog(event);
            return true;
        }
        if (mode == 0 && player.rollHomeEvent()) {
            loadDialog(GameMIDlet.random(2) == 0 ? 218 : 219);
            return true;
        }
        return false;
    }

    /**
     * Outside the fade states 8 and 36 a scene change runs the full transition when
     * background.prepareScene reports one is needed; during those fades the scenery is swapped at
     * once, as the screen is already dark.
     */
    public final void setStateCode(byte place) {
        if (sceneState != 8 && sceneState != 36) {
            if (background.prepareScene(place)) {
                prevState = sceneState;
                sceneState = 13;
                waitFrames = 0;
            }
            return;
        }
        background.setScene(place);
    }

    /**
     * Refusal for too little energy or a late hour: outside home it shows popup 5; at home it runs
     * event 166 once, then shows popup 4.
     */
    public final void failSound() {
        if (!isBusy()) {
            openPopup((byte) 5);
            return;
        }
        if (!player.hasSeen(166)) {
            loadDialog(166);
            return;
        }
        openPopup((byte) 4);
    }

    /**
     * True when the offered job and place equal the player's current ones.
     */
    public final boolean isSameJob() {
        if (jobIndex == player.currentJob(0) && locationIndex == player.currentJob(1)) {
            return true;
        }
        return false;
    }

    /**
     * Application input: confirm checks in order the same job (popup 21), an application already
     * pending (18) and the requirements, then asks choice 2 or shows popup 17.
     */
    public final void updateApply() {
        int key = screen.getKeyAction();
        screen.clearKey();
        switch (key) {
            case 5:
            case 21:
                if (isSameJob()) {
                    openPopup((byte) 21);
                    return;
                }
                if (player.hasPendingApplication()) {
                    openPopup((byte) 18);
                    return;
                }
                if (checkRequirements()) {
                    queueTextAt((byte) 2);
                    return;
                }
                openPopup((byte) 17);
                return;
            case 262144:
                slideIn();
                return;
            case 524288:
                slideOut();
                break;
            default:
                break;
        }
    }

    /**
     * Gift list input: rows wrap, 5 or 21 asks choice 8, 262144 pages through owned categories.
     * Closing with 524288 also moves dialogIndex one line on before slideOut, so the closing
     * advanceDialog runs the next line's codes.
     */
    public final void updateOwnedItems() {
        int key = screen.getKeyAction();
        screen.clearKey();
        switch (key) {
            case 2:
            case 18:
                if (--selectedItem < 0) {
                    selectedItem = lastItem;
                    return;
                }
                break;
            case 5:
            case 21:
                queueTextAt((byte) 8);
                return;
            case 8:
            case 24:
                if (++selectedItem > lastItem) {
                    selectedItem = 0;
                    return;
                }
                break;
            case 262144:
                slideIn();
                return;
            case 524288:
                dialogIndex++;
                slideOut();
                break;
            default:
                break;
        }
    }

    /**
     * Owned-item list from the status menu is view only: it pages or closes.
     */
    public final void updateMenuAlt() {
        int key = screen.getKeyAction();
        screen.clearKey();
        switch (key) {
            case 262144:
                slideIn();
                return;
            case 524288:
                slideOut();
                break;
            default:
                break;
        }
    }

    /**
     * Forces a full repaint of text states and open overlays, and moves a transition in progress
     * on to its waiting phase (13 to 21, 14 to 22).
     */
    public final void updateState() {
        switch (sceneState) {
            case 0:
            case 4:
            case 32:
            case 35:
                needsRedraw = true;
                break;
            case 13:
                sceneState = 21;
                break;
            case 14:
                sceneState = 22;
                break;
            default:
                break;
        }
        if (popupOpen || choiceOpen) {
            needsRedraw = true;
        }
    }

    /**
     * Refuses below 10 energy; otherwise spends the energy and hours, and state 2 then opens popup
     * 15 with the skill text from loadMenuContent(5).
     */
    public final void startEvent(int skill, byte energy, byte hours) {
        if (!player.hasEnergy(10)) {
            failSound();
            return;
        }
        player.useEnergy(energy);
        player.advanceTime(hours);
        sceneState = 2;
        clearPortrait();
        this.skillIndex = skill;
        loadMenuContent(5);
    }

    /**
     * Sets the panel for a menu whose last row index is 1 to 4: index 2 gives top 30, end 100 and
     * a start at 50, then 70, 90, and 110 clamped to 100 by updatePanel.
     */
    public final void setPanelRange(int index) {
        panelStart = panelOffsets[index - 1];
        panelEnd = panelTargets[index - 1];
        panelMin = panelStart + 20;
        panelY = panelMin;
        panelSpeed = 20;
    }

    /**
     * Starts closing from full height: 100, 80, 60, 40, and at 50 or less updatePanel returns to
     * state 1.
     */
    public final void slideBackPanel() {
        panelY = panelEnd;
        panelSpeed = -20;
    }

    /**
     * Practice sources 1 to 4 and 6 need a skill book, 7 needs none, and 8 needs
     * player.canDressUp; sources map to skills 0 to 3 and 4 to 6. Dressing up costs 10 energy and
     * no hours; the others cost 25 energy and 4 hours.
     */
    public final void startPractice() {
        switch (menuSource) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (player.hasSkillBook(menuSource - 1)) {
                    startEvent(menuSource - 1, (byte) 25, (byte) 4);
                    return;
                }
                openPopup((byte) 13);
                return;
            case 6:
                if (player.hasSkillBook(menuSource - 2)) {
                    startEvent(menuSource - 2, (byte) 25, (byte) 4);
                    return;
                }
                openPopup((byte) 13);
                return;
            case 7:
                startEvent(menuSource - 2, (byte) 25, (byte) 4);
                return;
            case 8:
                if (player.canDressUp()) {
                    startEvent(menuSource - 2, (byte) 10, (byte) 0);
                    return;
                }
                openPopup((byte) 14);
                break;
            default:
                break;
        }
    }

    public final void openWorkList() {
        sceneState = 33;
        // One work per level of skill 1: level 3 lists works 0 to 2.
        lastWorkIndex = player.getSkill(1) - 1;
        resetSelection();
        updateSubPage();
        resetSlide();
        loadMenuContent(7);
        renderWorkList();
    }

    /**
     * Last row on the page: lastWorkIndex 9 on page 1 gives min(2, 6) = 2.
     */
    public final void updateSubPage() {
        currentContentSize = Math.min(lastWorkIndex - pageIndex * 7, 6);
    }

    /**
     * Opens popup 29 in state 29; closing it applies the painting's cost, and finishWork then
     * reports the result.
     */
    public final void startPainting() {
        sceneState = 29;
        clearPortrait();
        openPopup((byte) 29);
    }

    /**
     * Shows popup 34 when the skill is at its maximum, otherwise asks practice choice 0 with this
     * source's prompt.
     */
    public final void askPractice(int source) {
        int unused = 0;
        int skill;
        if (source != 1 && source != 2 && source != 3 && source != 4) {
            skill = source - 2;
        } else {
            skill = source - 1;
        }
        if (player.isSkillMaxed(skill)) {
            openPopup((byte) 34);
            return;
        }
        this.menuSource = source;
        queueTextAt((byte) 0);
    }

    /**
     * Shows every label in order: count 3 gives rows 0, 1, 2 and maxMenuIndex 2.
     */
    public final void fillMenuIndices(int count) {
        for (int i = 0; i < count; i++) {
            menuIndices[i] = i;
        }
        maxMenuIndex = count - 1;
    }

    /**
     * Picks the labels for a menu source and opens its panel with the first row selected. The
     * drawing menu (source 2) relies on buildDrawMenu having filled menuIndices and maxMenuIndex
     * just before.
     */
    public final void openSubScene(int source) {
        switch (source) {
            case 1:
                menuLabels = writingMenu;
                fillMenuIndices(writingMenu.length);
                break;
            case 2:
                menuLabels = drawingMenu;
                break;
            case 4:
                menuLabels = computerMenu;
                fillMenuIndices(computerMenu.length);
                break;
            case 10:
                menuLabels = dateMenu;
                fillMenuIndices(dateMenu.length);
                break;
            case 11:
                menuLabels = homeMenu;
                maxMenuIndex = buildHomeMenu();
                break;
            case 12:
                menuLabels = statusMenu;
                fillMenuIndices(statusMenu.length);
                break;
            default:
                break;
        }
        setPanelRange(maxMenuIndex);
        this.menuSource = source;
        sceneState = 25;
        menuSelected = 0;
    }

    /**
     * Lists the home rooms other than the current one, the map at home only, and close last. At
     * place 4 this gives rows 1, 2, 3, 4 and returns 3; at place 15 rows 0, 2, 4 and returns 2.
     */
    public final int buildHomeMenu() {
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (stateCodes[i] != timeSlot) {
                menuIndices[count++] = i;
            }
        }
        if (timeSlot == 4) {
            menuIndices[count++] = 3;
        }
        menuIndices[count] = 4;
        return count;
    }

    /**
     * Row 0 is listed on every call, then row 1 with a drawing job and row 2 once skill 1 is above
     * 0, and close last; it returns the last row index.
     */
    public final int buildDrawMenu() {
        int count = 0;
        menuIndices[count++] = 0;
        if (player.hasJobOfType(1)) {
            menuIndices[count++] = 1;
        }
        if (player.getSkill(1) > 0) {
            menuIndices[count++] = 2;
        }
        menuIndices[count] = 3;
        return count;
    }

    /**
     * While busy the portrait frame depends on the outfit (14 for outfit 1, else 7); elsewhere it
     * is chosen by palette.
     */
    public final byte portraitFrame() {
        if (isBusy()) {
            if (player.getOutfit() == 1) {
                return 14;
            }
            return 7;
        }
        return energyCosts[player.getPalette()];
    }

    /**
     * True when the action id is in the current icon list.
     */
    public final boolean hasAction(int action) {
        for (int i = 0; i < actionCount; i++) {
            if (actionList[i] == action) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key codes are used directly as action ids, so only keys matching a listed action act. At
     * late hours only actions 9 and 12 work. Several actions open a panel once the player has the
     * matching job or event, and otherwise go straight to a practice prompt.
     */
    public final void updateFirstMenu() {
        int key;
        if ((key = screen.getKeyAction()) == 0) {
            return;
        }
        screen.clearKey();
        if (!hasAction(key)) {
            return;
        }
        if (isLowEnergy() && key != 12 && key != 9) {
            failSound();
            return;
        }
        switch (key) {
            case 1:
                if (player.hasJobOfType(0)) {
                    openSubScene(key);
                    return;
                }
                askPractice(key);
                return;
            case 2:
                maxMenuIndex = buildDrawMenu();
                // A panel with only practice and close (last index 1) is skipped in favour of the
                // practice prompt.
                if (maxMenuIndex > 1) {
                    openSubScene(key);
                    return;
                }
                askPractice(key);
                return;
            case 3:
            case 6:
            case 7:
            case 8:
                askPractice(key);
                return;
            case 4:
                if (player.hasSeen(182)) {
                    openSubScene(key);
                    return;
                }
                askPractice(key);
                return;
            case 5:
                // Chatting needs the partner at this place and 5 energy; without the energy popup
                // 0 offers rest instead.
                if (timeSlot == player.getPartnerPlace()) {
                    if (player.hasEnergy(5)) {
                        queueTextAt((byte) 9);
                        return;
                    }
                    openPopup((byte) 0);
                    return;
                }
                openPopup((byte) 1);
                return;
            case 9:
                queueTextAt((byte) 5);
                return;
            case 10:
                openSubScene(key);
                break;
            case 11:
            case 12:
                openSubScene(key);
                return;
            default:
                break;
        }
    }
}
