/*
 * Runs a scripted dialog and menu screen as a state machine keyed on the static gameMode byte.
 * update() sends each tick to an input or animation handler for the current mode, and drawScreen()
 * picks the layers to paint for that same mode. Dialog scripts are read from binary resources into
 * parallel per-line arrays. nextDialogLine() then applies each line's flagged effects (messages,
 * clock changes, state actions, jumps, scene changes, popups, speaker tags) before the text is
 * typed out nine characters per row. Two modal layers sit above every mode and are checked first:
 * a two-option choice box while blocking is set, and a paged message box while dialogBoxOpen is
 * set. Slide-in pages are rendered once into a shared off-screen image and drawn at a moving x
 * offset, while game values live in the DateTable built by init().
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogScene {

    int dialogId;
    /**
     * Text colours per theme, indexed by data.getTheme() from 0 to 3. Normal text and unselected
     * entries use this set; the highlighted menu entry or option uses lightColors.
     */
    static final int darkColors[] = { 9967373, 1929234, 8990977, 82854 };
    static final int lightColors[] = { 16733554, 3969078, 16743936, 5991156 };
    /**
     * Number of lines in the loaded script; loadDialog sizes every per-line array to it.
     */
    int lineCount;
    /**
     * First character index of the page being typed from the current script line. A page holds up
     * to 18 characters, which is two rows of nine.
     */
    int textStart;
    /**
     * Last character index of that page, inclusive; prepareText clamps it to the end of the line.
     */
    int textEnd;
    /**
     * Next character typeText draws. It runs from textStart up to textEnd and is rewound to
     * textStart when a repaint must replay the page.
     */
    int charPos;
    boolean needRedraw;
    /**
     * Characters typeText draws in one call. It is 1 for the one-per-frame effect and 18 to
     * complete a page after confirm. After needRedraw it holds the count already typed, so that
     * many are replayed at once.
     */
    int visibleLines;
    /**
     * True when the current page ends at the line's last character. The next confirm then enters a
     * new script line rather than a new page.
     */
    boolean lastLine;
    /**
     * Set when the next frame must lay out a fresh page; drawMessageBox then calls prepareText
     * before typing.
     */
    boolean textDone;
    /**
     * Set once typing reaches textEnd. From then on the marker blinks, and confirm turns the page
     * instead of finishing it.
     */
    boolean pageDone;
    /**
     * Message-box kind. For fixed texts it indexes dialogTexts; kinds 15, 23 and 27 show message
     * instead. updateBox also switches on it to choose what follows when the box closes.
     */
    int boxType;
    /**
     * Static so canAct can read it. While set, update sends input to updateBox and drawScreen
     * paints the message box over the current mode.
     */
    static boolean dialogBoxOpen;
    /**
     * Result of the last drawWrapped in drawPopup: true once the shown part reached the end of the
     * text, so the next confirm closes the box instead of scrolling it.
     */
    boolean boxFinished;
    /**
     * Character offset into the box text. Each confirm adds 18, which is exactly the two rows of
     * nine that drawPopup shows.
     */
    int boxScroll;
    /**
     * Fixed message texts indexed by boxType. Entries 15, 23 and 27 stay empty because drawPopup
     * shows the built message string for those kinds.
     */
    static final String dialogTexts[] = { "\u597d\u7d2f\uff0c\u597d\u597d\u7761\u4e00\u89c9\u5427\u3002",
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
            "\u80fd\u529b\u5df2\u4e3a\u6700\u5927\u503c\uff01" };
    /**
     * Row of choiceLabels that drawChoice shows, and the branch confirmChoice takes. For row 0 the
     * prompt comes from trainingPrompts[activeTab - 1] instead of the row's empty first cell.
     */
    int choiceIndex;
    /**
     * While set, the choice box owns input through updateChoice and is painted last, ahead of the
     * message box.
     */
    static boolean blocking;
    /**
     * Each row holds a prompt and two option labels; selectedOption 0 picks the second cell and 1
     * picks the third.
     */
    static final String choiceLabels[][] = { { "", "\u9a6c\u4e0a", "\u4ee5\u540e\u5427" },
            { "\u662f\u5426\u5f00\u59cb\u5de5\u4f5c\uff1f", "\u5de5\u4f5c", "\u53d6\u6d88" },
            { "\u662f\u5426\u7533\u8bf7\u6b64\u5de5\u4f5c\uff1f", "\u7533\u8bf7", "\u6362\u4e00\u4e2a\u5427" },
            { "\u4f60\u6536\u5230\u4e86\u4e00\u5c01\u4fe1\uff0c\u8981\u770b\u5417\uff1f", "\u9605\u8bfb", "\u5220\u9664" },
            { "\u662f\u5426\u63a5\u53d7\u65b0\u5de5\u4f5c\uff1f", "\u662f", "\u8fd8\u662f\u653e\u5f03\u5427" },
            { "\u73b0\u5728\u4f11\u606f\u5417\uff1f", "\u662f", "\u7b49\u7b49" },
            { "\u4f60\u6536\u5230\u4e86\u89e3\u96c7\u4fe1\uff0c\u8981\u770b\u5417\uff1f", "\u9605\u8bfb", "\u5220\u9664" },
            { "\u8981\u753b\u8fd9\u526f\u4f5c\u54c1\u5417\uff1f", "\u662f\u7684", "\u4e0d\u60f3\u753b" },
            { "\u8981\u9001\u8fd9\u4e2a\u7ed9\u5979\u5417\uff1f", "\u9001\u7ed9\u5979", "\u6362\u4e00\u4e2a\u5427" },
            { "\u548c\u5979\u804a\u5929\u5417\uff1f", "\u804a\u804a", "\u7b97\u4e86" },
            { "\u786e\u5b9a\u8981\u4e70\u8fd9\u4ef6\u7269\u54c1\uff1f", "\u4e70", "\u4e0d\u4e70" },
            { "\u662f\u5426\u8bb0\u5f55\uff1f", "\u662f", "\u5426" } };
    /**
     * Fifteen place names indexed by place number. The same numbering is used by location, job,
     * placeIndex, placeLinks and mapPositions.
     */
    static final String placeNames[] = { "\u65f6\u88c5\u5e97", "\u4e2d\u9910\u5385", "\u4e66\u5e97", "\u673a\u573a", "\u5bb6",
            "\u7535\u5f71\u9662", "KTV", "\u516c\u56ed", "\u5546\u4e1a\u8857", "\u897f\u9910\u5385", "\u516c\u53f8",
            "\u5b66\u6821", "\u9152\u5427", "\u5267\u9662", "\u5065\u8eab\u4e2d\u5fc3" };
    /**
     * Neighbour place for each of four direction codes, or -1 where there is none. updateTask and
     * updateDrive pick column (code % 16) / 2 - 1, so codes 2, 4, 6, 8 and 18, 20, 22, 24 map to
     * columns 0 to 3. For example, from place 4, code 6 gives column 2 and moves to place 6.
     */
    static final int placeLinks[][] = { { -1, 12, 6, 4 }, { 12, -1, 8, 2 }, { 1, -1, 5, -1 }, { -1, 6, -1, 7 },
            { 0, 12, 6, 8 }, { 8, 2, 10, -1 }, { -1, 4, 3, 9 }, { 3, 9, -1, 13 }, { 4, 1, 9, 5 }, { 6, 8, 7, 10 },
            { 9, 8, 13, 14 }, { 13, 14, -1, -1 }, { -1, -1, 4, 1 }, { 7, 10, -1, 11 }, { 10, 5, 11, -1 } };
    /**
     * Map sprite position per place. Its x is compared with the background offset to decide when
     * the map must scroll.
     */
    static final int mapPositions[][] = { { 44, 0 }, { 12, 101 }, { 14, 142 }, { 204, 0 }, { 49, 33 }, { 97, 142 },
            { 147, 39 }, { 208, 60 }, { 92, 65 }, { 176, 57 }, { 169, 104 }, { 227, 154 }, { 5, 51 }, { 223, 117 },
            { 185, 167 } };
    /**
     * Current screen state, static so canAct and isMenuAllowed can read it; update and drawScreen
     * both switch on it.
     */
    static byte gameMode;
    /**
     * Mode that setState saves when a background load transition starts; mode 22 restores it when
     * the transition ends. drawTitle also reads it to render the target screen.
     */
    byte savedMode;
    static byte location; // 当前所在位置：0-时装店，1-中餐厅，2-书店，3-机场，4-家，5-电影院，6-KTV，7-公园，8-商业街，9-西餐厅，10-公司，11-学校，12-酒吧，13-剧院，14-健身中心
    /**
     * Place index of the map cursor in mode 3. selectJob seeds it and updateTask moves it;
     * handleAction switches on it, and drawPriceInfo draws its sprite and name.
     */
    byte job;
    /**
     * Labels of the list drawn by drawMenuList. The array reference also tells which list is open,
     * as the dayNames check there shows.
     */
    String menuItems[];
    /**
     * Maps each visible row to an index into menuItems, so countOptions and countWorkOptions can
     * hide entries. Its five slots match the longest list.
     */
    int menuOrder[] = new int[5];
    static final String paintOptions[] = { "\u7ec3\u4e60\u7ed8\u753b", "\u5f00\u59cb\u5de5\u4f5c", "\u81ea\u5df1\u4f5c\u753b",
            "\u653e\u5f03\u64cd\u4f5c" };
    static final String writeOptions[] = { "\u7ec3\u4e60\u5199\u4f5c", "\u5f00\u59cb\u5de5\u4f5c", "\u653e\u5f03\u64cd\u4f5c" };
    static final String computerOptions[] = { "\u7ec3\u4e60\u7535\u8111", "\u7533\u8bf7\u5de5\u4f5c", "\u653e\u5f03\u64cd\u4f5c" };
    /**
     * Place numbers for the visit options. countOptions hides an option whose place equals the
     * current location, and selectListItem moves to jobCodes[code] for the plain visit rows.
     */
    static final byte jobCodes[] = { 4, 15, 16, 17 };
    static final String visitOptions[] = { "\u8fdb\u5165\u5ba2\u5385", "\u8fdb\u5165\u5367\u5ba4", "\u8fdb\u5165\u53a8\u623f",
            "\u57ce\u5e02\u5730\u56fe", "\u653e\u5f03\u64cd\u4f5c" };
    /**
     * Option list for tab 10; drawMenuList recognises it by reference and adds a prompt under the
     * list.
     */
    static final String dayNames[] = { "\u661f\u671f \u516d", "\u661f\u671f \u65e5", "\u653e\u5f03\u64cd\u4f5c" };
    static final String viewOptions[] = { "\u67e5\u770b\u5c5e\u6027", "\u770b\u6280\u80fd\u4e66", "\u67e5\u770b\u7269\u54c1",
            "\u5de5\u4f5c\u72b6\u6001", "\u653e\u5f03\u64cd\u4f5c" };
    Popup popup;
    int dialogIndex;
    /**
     * Shared tick counter for fades and waits. As the alpha passed to fillScreen it runs from 0 to
     * 15, where 15 is a fully opaque overlay.
     */
    int timer;
    /**
     * Speaker index for the name tag drawn by drawIcon, or -1 for none; it is set from script
     * effect 7.
     */
    byte icon;
    /**
     * Hides the top info bar while set. handleAction sets it for place 2, and handleState state 5
     * clears it.
     */
    boolean skipDraw;
    /**
     * Ticks spent in transition modes 13 and 14; each mode ends after 16 ticks.
     */
    int pressCount;
    DateTable data;
    GameScreen gameScreen;
    Background background;
    /**
     * Sprite banks loaded once when the class initialises and shared by all instances. Drawing
     * code passes a palette from colorIndex.
     */
    static SpriteBank smallSprites = SpriteBank.load(6);
    static SpriteBank bigSprites = SpriteBank.load(8);
    /**
     * Parallel per-line script data: lineFlags[line][k] tells whether effect k is present, and the
     * matching array holds its value. lineJump is effect 1, and lineEffect6 keeps two bytes per
     * line.
     */
    String dialogLines[];
    boolean lineFlags[][];
    byte lineEffect0[];
    byte lineJump[];
    byte lineEffect2[];
    byte lineEffect3[];
    byte lineEffect4[];
    byte lineEffect5[];
    byte lineEffect6[][];
    byte lineEffect7[];
    /**
     * Highlighted option of the two-option boxes, 0 or 1. It is toggled with XOR, so either
     * direction key flips it.
     */
    int selectedOption;
    /**
     * Cursor in the slide-down list. It is static, is read by jobName, and is also passed to
     * data.setDate and data.findOwnedCategory.
     */
    static int menuIndex;
    int menuMax;
    /**
     * Cursor and last index of the painting list in mode 33; updateMenuInput wraps both ways
     * around them.
     */
    int listIndex;
    int listMax;
    /**
     * Map cursor while choosing a date place in mode 18; static so placeName can return its name.
     */
    static int placeIndex;
    /**
     * Listing page from 0 to 2 shown in the job listing; handleNext cycles it.
     */
    int pageIndex;
    /**
     * Ability index whose training just ran. setMessage(5) names it, and updateBox uses it to look
     * up abilityCodes.
     */
    int skillIndex;
    /**
     * Eight ability names used by index, followed by one more label.
     */
    static final String abilityNames[] = { "\u6587\u5b66", "\u7ed8\u753b", "\u97f3\u4e50", "\u7535\u8111", "\u53a8\u827a",
            "\u5065\u8eab", "\u5bb9\u59ff", "\u4ea4\u9645", "\u5176\u4ed6\u4efb\u610f\u80fd\u529b" };
    /**
     * Script ids loaded when an ability's event is reached, one for each ability 0 to 7 indexed by
     * skillIndex.
     */
    static final int abilityCodes[] = { 0xd5, 0xd0, 0xd6, 0xd1, 0xd4, 0xd2, 0xd7, 0xd3 };
    /**
     * One 176 × 20 strip of 4444 pixels (176 × 20 = 3520). fillScreen reuses it for every strip of
     * the screen.
     */
    static final short pixelBuffer[] = new short[3520];
    /**
     * Off-screen page. Slide panels and transitions are rendered into it once, then blitted at
     * slideX every frame.
     */
    static final Image offscreen = Image.createImage(176, 208);
    Graphics offGraphics = offscreen.getGraphics();
    static final String itemNames[] = { "\u670d\u88c5", "\u978b", "\u9996\u9970", "\u97f3\u50cf", "\u5176\u5b83",
            "\u4f5c\u54c1", "\u6587\u5b66\u4e66", "\u7ed8\u753b\u4e66", "\u97f3\u4e50\u4e66",
            "\u8ba1\u7b97\u673a\u4e66", "\u70f9\u996a\u4e66" };
    /**
     * Prices for the first five item categories, seven items each. Other categories cost (item +
     * 1) × 100, as tryBuyItem and setMessage(8) compute it.
     */
    static final int itemPrices[][] = { { 198, 288, 408, 500, 589, 688, 1215 }, { 212, 288, 416, 518, 625, 716, 1168 },
            { 208, 308, 412, 502, 614, 702, 1108 }, { 188, 286, 390, 501, 616, 688, 1258 },
            { 196, 295, 411, 520, 616, 740, 1305 } };
    /**
     * Item names per category, with rows matching itemNames. Row 5 also names the paintings used
     * by the painting list and the work status text.
     */
    static final String itemLists[][] = { { "\u6f02\u4eae\u7684\u4e03\u5206\u88e4", "\u4eff\u7eb1\u540a\u5e26",
            "\u7f8a\u7f94\u6bdb\u80cc\u5fc3", "\u6237\u5916\u8fd0\u52a8\u670d", "\u771f\u4e1d\u7761\u888d",
            "\u6cd5\u56fd\u665a\u793c\u670d", "\u5bab\u5ef7\u5f0f\u65d7\u888d" },
            { "\u5851\u6599\u51c9\u978b", "\u767d\u8272\u7f51\u7403\u978b", "\u6c34\u6676\u62d6\u978b",
            "\u864e\u5934\u5c0f\u5e03\u978b", "\u5973\u5f0f\u9a6c\u9774", "\u9e82\u76ae\u7684\u4f11\u95f2\u978b",
            "\u9576\u91d1\u8fb9\u7684\u821e\u978b" },
            { "\u9540\u91d1\u7684\u624b\u956f", "\u6c34\u6676\u8033\u73af", "\u739b\u7459\u4e32\u73e0",
            "\u7eaf\u94f6\u624b\u94fe", "\u6a80\u9999\u6247", "\u7fe1\u7fe0\u6212\u6307",
            "\u7d2b\u5b9d\u77f3\u9879\u94fe" },
            { "\u8d85\u7ea7\u5973\u58f0\u73cd\u85cf\u7248", "\u5468\u6da6\u53d1\u4f5c\u54c1\u96c6",
            "\u897f\u533a\u79d1\u514b\u4f5c\u54c1\u9009", "NIRVANA\u7cbe\u54c1\u96c6",
            "\u7532\u514b\u866b\u73cd\u85cf\u96c6", "\u9093\u4e3d\u541b\u5341\u5e74\u5408\u96c6",
            "\u4e71\u4e16\u4f73\u4eba\u539f\u7248\u789f" },
            { "\u8367\u5149\u624b\u94fe", "\u76ae\u630e\u5305", "\u62a4\u80a4\u54c1", "\u98de\u626c\u5a03\u5a03",
            "\u5316\u5986\u54c1\u5957\u9910", "\u97f3\u4e50\u624b\u673a", "\u6570\u7801\u76f8\u673a" },
            { "\u7d20\u63cf\u8096\u50cf\u753b", "\u7cbe\u81f4\u7684\u8096\u50cf\u753b", "\u666f\u7269\u6c34\u5f69\u753b",
            "\u552f\u7f8e\u7684\u82b1\u9e1f\u753b", "\u666f\u7269\u6cb9\u753b", "\u5199\u610f\u7684\u5c71\u6c34\u753b",
            "\u4eba\u7269\u7684\u6cb9\u753b" },
            { "\u300a\u5fae\u578b\u5c0f\u8bf4\u9009\u300b", "\u300a\u5510\u8bd7\u4e09\u767e\u9996\u300b",
            "\u300a\u897f\u65b9\u6587\u5b66\u7b80\u53f2\u300b", "\u300a\u795e\u66f2\u300b",
            "\u300a\u67f3\u6cb3\u4e1c\u96c6\u300b", "\u300a\u838e\u58eb\u6bd4\u4e9a\u8bd7\u96c6\u300b",
            "\u300a\u7ea2\u5b66\u63a2\u5fae\u300b" },
            { "\u300a\u7d20\u63cf\u6982\u8981\u300b", "\u300a\u8ba1\u7b97\u673a\u5236\u56fe\u300b",
            "\u300a\u4e39\u9752\u4e4b\u65c5\u300b", "\u300a\u58c1\u753b\u4e2d\u7684\u5723\u6bcd\u300b",
            "\u300a\u5510\u5b8b\u767e\u5bb6\u753b\u518c\u300b",
            "\u300a\u6587\u827a\u590d\u5174\u540d\u4f5c\u7ecf\u5178\u300b",
            "\u300a\u6bd5\u52a0\u7d22\u7d20\u63cf\u96c6\u300b" },
            { "\u300a\u4e94\u7ebf\u8c31\u5165\u95e8\u300b", "\u300a\u58f0\u4e50\u4e0e\u5668\u4e50\u300b",
            "\u300a\u84dd\u8272\u72c2\u60f3\u66f2\u300b", "\u300a\u697c\u5170\u7684\u80e1\u7b33\u300b",
            "\u300a\u590f\u65e5\u6700\u540e\u7684\u73ab\u7470\u300b", "\u300a\u5e7f\u9675\u6563\u8865\u9057\u300b",
            "\u300a\u8d1d\u591a\u82ac\u7684\u4e50\u8c31\u300b" },
            { "\u300a\u8ba1\u7b97\u673a\u57fa\u7840\u300b", "\u300a\u8ba1\u7b97\u673a\u786c\u4ef6\u7ef4\u62a4\u300b",
            "\u300a\u7f51\u9875\u8bbe\u8ba1\u4e0e\u5236\u4f5c\u300b",
            "\u300a\u6c47\u7f16\u8bed\u8a00\u57fa\u7840\u300b", "\u300aC\u8bed\u8a00\u300b",
            "\u300a\u6570\u636e\u5e93\u539f\u7406\u300b", "\u300a\u4eba\u5de5\u667a\u80fd\u300b" },
            { "\u300a\u5de7\u505a\u5c0f\u751c\u70b9\u300b", "\u300a\u5ddd\u6e58\u83dc\u5165\u95e8\u300b",
            "\u300a\u65e0\u7c73\u4e4b\u708a\u300b", "\u300a\u6dee\u626c\u83dc\u300b",
            "\u300a\u5982\u4f55\u70f9\u5236\u6cd5\u56fd\u5927\u9910\u300b",
            "\u300a\u7ca4\u6e2f\u83dc\u6280\u6cd5\u300b", "\u300a\u6ee1\u6c49\u5168\u5e2d\u300b" } };
    /**
     * Current item category, used as the row into itemLists and itemPrices; static so
     * currentItemName can read it.
     */
    static int categoryIndex;
    /**
     * Last and first category that handleNext cycles in buy mode 11; setupPanel sets them.
     */
    int scrollTarget;
    int scrollStart;
    /**
     * Slide velocity and its change per tick. slideStep reads the change to know which slide is
     * running: -4 slides a page in, 4 slides out to the next page, and other values (3) slide out
     * and go back.
     */
    int scrollStep;
    int scrollSpeed;
    /**
     * Highlighted row in the buy and item lists; static so currentItemName can read it.
     */
    static int listCursor;
    int maxCursor;
    /**
     * Horizontal offset of the off-screen page; -176 is fully off to the left and 0 is in place.
     */
    int slideX;
    /**
     * Panel geometry indexed by menuMax - 1. The panel starts at y 40 and grows down to the end
     * value, which is 20 px more for each extra row.
     */
    static final int panelStartY[] = { 40, 40, 40, 40 };
    static final int panelEndY[] = { 108, 128, 148, 168 };
    /**
     * Growing-panel state used by scrollPanel: top edge, full-height bottom, collapsed bottom,
     * current bottom and the change per tick.
     */
    int panelY;
    int panelTarget;
    int panelTop;
    int panelCur;
    int panelVel;
    /**
     * Top of the option box drawn by drawOptionBox.
     */
    static final int panelBaseY = panelStartY[0];
    /**
     * Option box geometry computed by layoutBox. boxWidth 0 marks it for recomputation on the next
     * draw.
     */
    int boxX;
    int boxWidth;
    int boxHeight;
    /**
     * Row count of the first option; the highlight colour switches to the second option at this
     * row.
     */
    int boxLines;
    /**
     * Wrapped rows of both options, in order, with ten slots.
     */
    String wrappedLines[] = new String[10];
    int wrapCount;
    /**
     * Prompts for choice 0, indexed by activeTab - 1; for example tab 6 shows entry 5. Entry 4 is
     * empty.
     */
    static final String trainingPrompts[] = { "\u8981\u63d0\u9ad8\u6587\u5b66\u4fee\u517b\u5417\uff1f",
            "\u8981\u63d0\u9ad8\u7ed8\u753b\u4fee\u517b\u5417\uff1f",
            "\u8981\u63d0\u9ad8\u97f3\u4e50\u4fee\u517b\u5417\uff1f",
            "\u8fdb\u884c\u8ba1\u7b97\u673a\u7ec3\u4e60\u5417\uff1f", "",
            "\u9700\u8981\u7ec3\u4e60\u70f9\u996a\u5417\uff1f", "\u9700\u8981\u953b\u70bc\u8eab\u4f53\u5417\uff1f",
            "\u9700\u8981\u6574\u7406\u4eea\u5bb9\u5417\uff1f" };
    /**
     * Queue of pending mail events filled by collectActions: 0 for a dismissal, 1 for a letter.
     * actionPos reads from the front, and actionCount counts what remains.
     */
    byte actions[] = new byte[2];
    byte actionCount;
    byte pendingAction;
    byte actionPos;
    /**
     * Decoration sprite drawn by drawBox for each iconType. Type 0 draws no sprite, so the first
     * entries here and in iconOffsets are not used.
     */
    static final int iconIds[] = { 1, 20, 21 };
    /**
     * Box fill colour per theme. borderColors gives three ring colours per theme, from outer to
     * inner.
     */
    static final int bgColors[] = { 16765904, 14677688, 16768644, 11856383 };
    static final int borderColors[][] = { { 16760744, 16733554, 16760744 }, { 11861802, 3969078, 11861802 },
            { 16766976, 16743936, 16766976 }, { 1896959, 5991156, 1896959 } };
    static final byte iconOffsets[][] = { { 0, 47 }, { 0, 1 }, { 1, 2 } };
    /**
     * How far the straight edges of each border ring stop short of the corners.
     */
    static final byte borderOffsets[] = { 2, 2, 1 };
    /**
     * Job and place of the listing shown in mode 24, taken from the DateTable listing for
     * pageIndex.
     */
    int jobIndex;
    int cityIndex;
    /**
     * Twenty-seven job names. jobToPlace, jobSalary, jobSkills and jobAbilityReq are indexed by
     * the same job number.
     */
    static final String jobNames[] = { "\u81ea\u7531\u64b0\u7a3f\u4eba", "\u62a5\u7eb8\u4e13\u680f\u4f5c\u5bb6",
            "\u7f8e\u5de5", "\u63d2\u753b\u5bb6", "\u4e1a\u4f59\u6b4c\u624b", "\u6b4c\u661f", "DJ",
            "\u7a0b\u5e8f\u5458", "\u9879\u76ee\u7ecf\u7406", "\u53a8\u5e08", "\u53a8\u5e08\u957f",
            "\u5065\u8eab\u6559\u7ec3", "\u9500\u552e\u52a9\u7406", "\u4e1a\u52a1\u7ecf\u7406", "\u6559\u5e08",
            "\u6d17\u7897\u5de5", "\u9910\u5385\u670d\u52a1\u751f", "\u9001\u8d27\u5458", "\u4e34\u65f6\u53f8\u4eea",
            "\u9762\u5305\u5e08", "\u9152\u5427\u6b4c\u624b", "\u6253\u5b57\u5458", "\u5065\u8eab\u52a9\u7406",
            "\u5feb\u9012\u5458", "\u6284\u5f55\u5458", "\u8857\u5934\u827a\u4eba", "\u9152\u5427\u5f55\u97f3" };
    /**
     * Place where each job is worked; openLocation uses it for the current job's popup.
     */
    static final int jobToPlace[] = { 0, 0, 1, 1, 2, 2, 10, 3, 3, 4, 4, 5, 6, 6, 7, 8, 11, 9, 6, 4, 2, 3, 5, 9, 0, 1, 10 };
    /**
     * Daily pay per job, shown in the listing and in the work status.
     */
    static final int jobSalary[] = { 62, 104, 46, 110, 80, 145, 82, 80, 105, 72, 105, 106, 73, 102, 139, 35, 35, 35, 35, 49, 51,
            49, 53, 48, 45, 49, 46 };
    static final byte jobSkills[][] = { { 4 }, { 4 }, { 4 }, { 4 }, { 13, 12 }, { 13, 12 }, { 13, 12 }, { 10 }, { 10 },
            { 1, 9 }, { 1, 9 }, { 14 }, { 10, 8 }, { 10, 8 }, { 11 }, { 1, 12, 9, 6 }, { 1, 12, 9, 6 }, { 8, 0 },
            { 1, 9, 8 }, { 9, 6 }, { 12 }, { 10 }, { 14 }, { 8, 0, 1 }, { 10 }, { 8 }, { 12 } };
    /**
     * Pairs of (ability index, minimum level); a one-element row means no requirement. For
     * example, job 7's row {3, 7} needs ability 3 at level 7 or more. canGetJob checks these pairs
     * and setMessage(4) lists them.
     */
    static final byte jobAbilityReq[][] = { { 0, 6, 3, 3 }, { 0, 7, 3, 3 }, { 1, 6, 3, 4 }, { 0, 5, 1, 7, 3, 4 },
            { 2, 6, 6, 5 }, { 2, 7, 6, 7 }, { 2, 5, 3, 5, 7, 4 }, { 3, 7 }, { 3, 7, 7, 6 }, { 4, 6, 5, 4 },
            { 4, 7, 5, 5, 7, 5 }, { 5, 7, 6, 6 }, { 7, 6, 6, 4 }, { 7, 7, 6, 5, 3, 4 }, { 7, 6, 6, 4 }, { 9 }, { 9 },
            { 9 }, { 6, 1 }, { 4, 2, 5, 1 }, { 2, 3, 7, 1, 6, 1 }, { 3, 2, 5, 2 }, { 5, 3, 7, 1, 6, 1 }, { 5, 3 },
            { 0, 1, 5, 2 }, { 1, 3, 7, 2 }, { 2, 2, 7, 2 } };
    /**
     * Positions of the intimacy markers; drawStatsScreen draws one marker per intimacy point.
     */
    static final int slotPositions[][] = { { 118, 55 }, { 109, 44 }, { 112, 29 }, { 129, 33 }, { 145, 29 }, { 149, 44 },
            { 140, 55 } };
    /**
     * Action codes from 1 to 12 offered in the action grid, in the order openMenu adds them;
     * availableCount is how many there are.
     */
    int availableActions[] = new int[12];
    int availableCount;
    /**
     * Number of action icons revealed so far; advanceTimer adds one per tick in mode 7.
     */
    int actionPos2;
    /**
     * Sprites for each action code, indexed by code - 1.
     */
    static final int actionIconIds[] = { 19, 21, 16, 20, 17, 14, 15, 10, 13, 11, 18, 12 };
    static final int actionIconIds2[] = { 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 8, 18 };
    /**
     * Length of the stamina bar, 0 to 123, eased one pixel per tick toward the current stamina.
     */
    int moneyBar;
    /**
     * Sprite palette per theme.
     */
    static final int colorIndex[] = { 2, 3, 0, 1 };
    static final String weekdayNames[] = { "\u5468\u516d", "\u5468\u65e5" };
    /**
     * Text rows that setMessage(int) builds for the off-screen pages, with ten slots.
     */
    String listNames[] = new String[10];
    String listValues[] = new String[10];
    /**
     * Text that setMessage(int) builds for pages and for message boxes of kinds 15, 23 and 27.
     */
    String message;
    int listCount;
    /**
     * Option tab opened by openCategory or enterPlace. It chooses the prompt, the training target
     * and the selectListItem branch.
     */
    int activeTab;
    /**
     * Popup value per theme; getTimeLimit returns it away from home.
     */
    public final byte levelThresholds[] = { 42, 28, 35, 21 };

    public DialogScene(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
    }

    /**
     * Resets the shared flags and the bar, then builds a fresh DateTable and Background. A
     * restored game resumes at location 4 through updateAll, which handles pending mail, a pending
     * script or the action grid. A new game starts script 99 instead.
     */
    public final void init(boolean restored) {
        dialogBoxOpen = false;
        blocking = false;
        moneyBar = 123;
        data = null;
        data = new DateTable();
        data.init(restored);
        background = new Background(data);
        background.setDaytime(restored);
        if (restored) {
            location = 4;
            updateAll();
            return;
        }
        // loadDialog sets mode 0, so mode 35 has to be set afterwards for the opening script to
        // draw over the full background.
        loadDialog(99);
        gameMode = 35;
    }

    /**
     * Loads and starts script id. The resource is /res/dialog_(id / 10 + 1).bin, entry id % 10;
     * for example, id 171 reads entry 1 of dialog_18.bin. prepareScreen's side effects run first,
     * the script is marked seen, and the first line is entered through nextDialogLine. Any
     * exception while reading returns quietly: the arrays are left as far as they were filled, and
     * no line is entered.
     */
    public final void loadDialog(int id) {
        prepareScreen(id);
        gameMode = 0;
        data.markDialogSeen(id);
        dialogId = id;
        dialogIndex = -1;
        icon = -1;
        visibleLines = 1;
        // Drops the previous script's arrays before the new ones are allocated.
        clearDialog();
        try {
            InputStream stream = GameMIDlet.openResourceStream((new StringBuffer()).append("/res/dialog_").append(id / 10 + 1).append(".bin").toString(), id % 10);
            // Layout: a line-count byte, then for each line an ignored byte, a short length, the
            // text, and eight flag bytes. Each flag byte is followed by its value byte only when
            // it is positive, and effect 6 has two value bytes. The reads below must keep exactly
            // this order.
            lineCount = GameMIDlet.readByte(stream);
            lineFlags = new boolean[lineCount][8];
            dialogLines = new String[lineCount];
            lineEffect0 = new byte[lineCount];
            lineJump = new byte[lineCount];
            lineEffect2 = new byte[lineCount];
            lineEffect3 = new byte[lineCount];
            lineEffect4 = new byte[lineCount];
            lineEffect5 = new byte[lineCount];
            lineEffect6 = new byte[lineCount][2];
            lineEffect7 = new byte[lineCount];
            for (int line = 0; line < lineCount; line++) {
                GameMIDlet.readByte(stream);
                short length = GameMIDlet.readShort(stream);
                dialogLines[line] = GameMIDlet.readString(stream, length);
                lineFlags[line][0] = GameMIDlet.readByte(stream) > 0;
                if (lineFlags[line][0]) {
                    lineEffect0[line] = GameMIDlet.readByte(stream);
                }
                lineFlags[line][1] = GameMIDlet.readByte(stream) > 0;
                if (lineFlags[line][1]) {
                    lineJump[line] = GameMIDlet.readByte(stream);
                }
                lineFlags[line][2] = GameMIDlet.readByte(stream) > 0;
                if (lineFlags[line][2]) {
                    lineEffect2[line] = GameMIDlet.readByte(stream);
                }
                lineFlags[line][3] = GameMIDlet.readByte(stream) > 0;
                if (lineFlags[line][3]) {
                    lineEffect3[line] = GameMIDlet.readByte(stream);
                }
                lineFlags[line][4] = GameMIDlet.readByte(stream) > 0;
                if (lineFlags[line][4]) {
                    lineEffect4[line] = GameMIDlet.readByte(stream);
                }
                lineFlags[line][5] = GameMIDlet.readByte(stream) > 0;
                if (lineFlags[line][5]) {
                    lineEffect5[line] = GameMIDlet.readByte(stream);
                }
                lineFlags[line][6] = GameMIDlet.readByte(stream) > 0;
                if (lineFlags[line][6]) {
                    lineEffect6[line][0] = GameMIDlet.readByte(stream);
                    lineEffect6[line][1] = GameMIDlet.readByte(stream);
                }
                lineFlags[line][7] = GameMIDlet.readByte(stream) > 0;
                if (lineFlags[line][7]) {
                    lineEffect7[line] = GameMIDlet.readByte(stream);
                }
            }
            stream.close();
            nextDialogLine();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Applies DateTable changes tied to particular script ids before they play. Ids up to 70 call
     * setHerLocation(101). Ids 161 to 165 and 172 to 176 set stage flags 6 to 10 with 0 and with 6
     * respectively. Id 207 calls setHerLocation(15), and other ids change nothing.
     */
    public final void prepareScreen(int id) {
        if (id <= 70) {
            data.setHerLocation((byte) 101);
            return;
        }
        switch (id) {
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
                data.setStageFlag(6 + id - 161, 0);
                break;
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
                data.setStageFlag(6 + id - 172, 6);
                break;
            case 207:
                data.setHerLocation((byte) 15);
                break;
        }
    }

    public final void clearDialog() {
        lineFlags = null;
        dialogLines = null;
        lineEffect0 = null;
        lineJump = null;
        lineEffect2 = null;
        lineEffect3 = null;
        lineEffect4 = null;
        lineEffect5 = null;
        lineEffect6 = null;
        lineEffect7 = null;
    }

    /**
     * Covers the whole 176 × 208 screen with one translucent colour through the DirectGraphics
     * 4444 format. The alpha from 0 to 15, shifted left 12, fills the top nibble and the colour
     * occupies the low 12 bits; for example alpha 15 with colour 0 gives 0xF000, opaque black. The
     * strip is drawn at y 0, 20, … 200, and the last one is clipped at the screen edge.
     */
    public final void fillScreen(Graphics graphics, int color, int alpha) {
        int shifted;
        int value = (shifted = alpha << 12) | color;
        for (int index = 0; index < pixelBuffer.length; index++) {
            pixelBuffer[index] = (short) value;
        }

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        for (int index = 0; index < 208; index += 20) {
            directGraphics.drawPixels(pixelBuffer, true, 0, 176, 0, index, 176, 20, 0, 4444);
        }
    }

    /**
     * True only outside map mode 3 and at location 4, 15 or 16. The class uses it as the home test
     * for menus, popups, messages and the time limit.
     */
    public static final boolean isMenuAllowed() {
        if (gameMode == 3) {
            return false;
        }
        if (location != 4 && location != 15 && location != 16) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Leaves the current line and enters the next. Exit effects run in a fixed order, and each
     * flag is cleared when used, so a later call resumes where this one stopped. Effect 4 opens a
     * message box from data.getValue and returns at once; effect 5 moves the clock; effect 0 runs
     * handleState, which may take over. Then effect 1 jumps to lineJump, otherwise the index moves
     * on by one. The new line's entry effects follow: 2 changes place and scene, 6 sets or clears
     * the popup, 7 sets the speaker tag. Typing is then reset.
     */
    public final void nextDialogLine() {
        if (dialogIndex >= 0) {
            if (lineFlags[dialogIndex][4]) {
                lineFlags[dialogIndex][4] = false;
                setMessage(data.getValue(lineEffect4[dialogIndex]));
                return;
            }
            if (lineFlags[dialogIndex][5]) {
                lineFlags[dialogIndex][5] = false;
                // Values of 100 and above name an absolute hour: 108 at hour 6 advances 2 hours.
                // Smaller values are added as relative hours.
                data.advanceHours(lineEffect5[dialogIndex] >= 100 ? (lineEffect5[dialogIndex] - 100) - data.getHour() : lineEffect5[dialogIndex]);
            }
            if (lineFlags[dialogIndex][0]) {
                lineFlags[dialogIndex][0] = false;
                // A true result means the state already switched screens or loaded another script,
                // so the line must not advance here.
                if (handleState(lineEffect0[dialogIndex])) {
                    return;
                }
            }
            if (lineFlags[dialogIndex][1]) {
                dialogIndex = lineJump[dialogIndex];
            } else {
                dialogIndex++;
            }
        } else {
            dialogIndex = 0;
        }
        // Values above 17 are not places, so they leave the scene unchanged.
        if (lineFlags[dialogIndex][2] && lineEffect2[dialogIndex] <= 17) {
            setLocation(lineEffect2[dialogIndex]);
            setState(lineEffect2[dialogIndex]);
            gameScreen.clearKeyAction();
        }
        if (lineFlags[dialogIndex][6]) {
            // A popup type of -1 keeps whatever popup is showing; a line without effect 6 clears
            // it.
            if (lineEffect6[dialogIndex][0] != -1) {
                int index;
                // For type 0, values of 100 and above are offsets from getTimeLimit(): 102 with a
                // limit of 14 gives 16.
                if (lineEffect6[dialogIndex][0] == 0 && lineEffect6[dialogIndex][1] >= 100) {
                    index = getTimeLimit() + (lineEffect6[dialogIndex][1] - 100);
                } else {
                    index = lineEffect6[dialogIndex][1];
                }
                popup = Popup.create(lineEffect6[dialogIndex][0], index, 88, 137);
            }
        } else {
            clearPopup();
        }
        if (lineFlags[dialogIndex][7]) {
            icon = lineEffect7[dialogIndex];
        } else {
            icon = -1;
        }
        // Zeroed page bounds plus textDone make drawMessageBox lay out the first page of the new
        // line.
        textEnd = 0;
        textStart = 0;
        charPos = 0;
        textDone = true;
    }

    /**
     * Runs a script state action. Returning false lets nextDialogLine advance as usual. True,
     * which unknown states also return, tells it the action has already moved the game elsewhere.
     */
    public final boolean handleState(byte state) {
        switch (state) {
            case 0:
                gameMode = 0;
                return false;

            case 1:
                // Script 171 takes precedence over returning to the action grid while its event is
                // due.
                if (isSpecialEventDue()) {
                    loadDialog(171);
                    return true;
                }
                // Away from home, the grid reopens at location 4.
                if (!isMenuAllowed()) {
                    location = 4;
                }
                openMenu();
                setState(location);
                break;

            case 4:
                gameMode = 4;
                selectedOption = 0;
                boxWidth = 0;
                setMessage(10);
                return false;

            // Opens the place map in mode 3; the sound plays only at home.
            case 5:
                if (isMenuAllowed()) {
                    playSound(1);
                }
                gameMode = 3;
                selectJob();
                setState((byte) 17);
                skipDraw = false;
                break;

            // Opens the owned-items page, which slides in (mode 6). When
            // data.findOwnedCategory(-1, 2) finds nothing, message 30 is shown in mode 17 instead.
            case 6: {
                gameMode = 6;
                int slot;
                if ((slot = data.findOwnedCategory(-1, 2)) == -1) {
                    gameMode = 17;
                    setMessage((byte) 30);
                    break;
                }
                categoryIndex = slot;
                maxCursor = data.getLastItem(categoryIndex);
                setMessage(9);
                drawCategoryPage();
                resetSlide();
                break;
            }

            case 11:
                setupPanel(location);
                setMessage(8);
                drawStatusList();
                break;

            case 12:
                // Script 99 is the new-game opening, so it chains to script 168 instead of the
                // home grid.
                if (dialogId == 99) {
                    loadDialog(168);
                    break;
                }
                location = 4;
                openMenu();
                setState(location);
                break;

            // Starts a new day: wake location, day reset, the morning script from pickDialog(1),
            // scene change and sound.
            case 19:
                location = data.getWakeLocation();
                data.startNewDay();
                data.refreshDay();
                loadDialog(data.pickDialog((byte) 1));
                setState(location);
                playSound(2);
                break;

            case 20:
                // canRecord may divert to script 83. Otherwise mode 20 loads script 194 on the
                // next update.
                data.useStamina(60);
                if (canRecord()) {
                    loadDialog(83);
                    break;
                }
                gameMode = 20;
                location = 4;
                setState(location);
                playSound(0);
                break;

            case 30:
                gameMode = 0;
                textEnd = 0;
                textStart = 0;
                textDone = true;
                icon = -1;
                // Skips ahead by one plus GameMIDlet.randomInt(48) lines and resets typing.
                // Returning true stops nextDialogLine, so the landed line's entry effects are not
                // applied.
                dialogIndex = dialogIndex + 1 + GameMIDlet.randomInt(48);
                break;

            // Fades out over 15 ticks, after which advancePage enters the next line in mode 35.
            // The fade is skipped when already in mode 35.
            case 32:
                if (gameMode != 35) {
                    gameMode = 32;
                    timer = 0;
                }
                break;

            case 34:
                // The same fade, but from mode 35 it runs as mode 43, which keeps the full
                // background while fading.
                gameMode = gameMode == 35 ? (byte) 43 : (byte) 34;
                timer = 0;
                break;

            case 36:
                // Starts at a full overlay, and retreat fades back to mode 0. Returning false
                // enters the next line beneath the fade.
                gameMode = 36;
                timer = 15;
                return false;

            case 38:
                gameMode = 0;
                // giveItem's result is used as the message-box kind.
                setMessage(data.giveItem(categoryIndex, listCursor));
                break;

            case 40:
                // Each setMessage overload does one part here. The int one builds the
                // ability-raised text for skillIndex 7, and the byte one opens box 15 to show it.
                gameMode = 40;
                skillIndex = 7;
                setMessage(5);
                data.useStamina(5);
                data.advanceHours(1);
                setMessage((byte) 15);
                break;

            // Fade to GameScreen state 8, driven by finishChoice.
            case 41:
            case 42:
                gameMode = state;
                timer = 0;
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * True while script 83 is unseen and data.matchesTime(5, 1) holds.
     */
    public final boolean canRecord() {
        if (!data.isDialogSeen(83) && data.matchesTime((byte) 5, (byte) 1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Slide out and go back. The steps are -48, -45, -42 and so on, so slideX passes -186 after
     * five ticks (-48, -93, -135, -174, -210), and then slideStep calls handleBack.
     */
    public final void setSlideUp() {
        scrollStep = -48;
        scrollSpeed = 3;
    }

    /**
     * Slide out to the next page. The step grows by 4 per tick, so slideX reaches -200 after five
     * ticks. handleNext then rebuilds the page and resetSlide brings it in.
     */
    public final void setSlideDown() {
        scrollStep = -48;
        scrollSpeed = 4;
    }

    /**
     * Slide in from -176 with steps 48, 44, 40, 36, 32, giving -128, -84, -44, -8 and then +24.
     * That last value is clamped to 0 and the slide stops. The list cursor is also reset to the
     * top.
     */
    public final void resetSlide() {
        scrollStep = 48;
        scrollSpeed = -4;
        slideX = -176;
        listCursor = 0;
    }

    /**
     * Opens the buy panel (mode 11) for a place. Place 0 cycles categories 0 and 1, and place 2
     * cycles 6 to 10 showing rows 0 to 5. Any other place cycles 2 to 4. The caller builds the
     * page content.
     */
    public final void setupPanel(int type) {
        gameMode = 11;
        resetSlide();
        if (type == 0) {
            categoryIndex = 0;
            scrollStart = 0;
            scrollTarget = 1;
            maxCursor = 6;
        } else if (type == 2) {
            categoryIndex = 6;
            scrollStart = 6;
            scrollTarget = 10;
            maxCursor = 5;
        } else {
            categoryIndex = 2;
            scrollStart = 2;
            scrollTarget = 4;
            maxCursor = 6;
        }
    }

    public final void clearPopup() {
        popup = null;
    }

    /**
     * Per-tick logic: the choice box, then the message box, take input before any mode. In slide
     * modes, input is read only once scrollSpeed is 0, meaning the page has settled; mode 25
     * likewise waits for panelVel to reach 0.
     */
    public final void update() {
        updateBar();
        if (blocking) {
            updateChoice();
            return;
        }
        if (dialogBoxOpen) {
            updateBox();
            return;
        }
        switch (gameMode) {
            case 0:
            case 35:
                updateDialogBox();
                return;

            case 1:
                updateOptions();
                return;

            case 2:
                updatePopup();
                return;

            case 3:
                updateTask();
                return;

            case 4:
                updateAction();
                return;

            case 6:
                if (scrollSpeed == 0) {
                    updateShop();
                    return;
                }
                slideStep();
                return;

            case 7:
                advanceTimer();
                return;

            case 8:
                tickWait();
                return;

            case 9:
                timeout();
                return;

            case 10:
                if (scrollSpeed == 0) {
                    updateStop();
                    return;
                }
                slideStep();
                return;

            case 11:
                if (scrollSpeed == 0) {
                    updateMenuInput2();
                    return;
                }
                slideStep();
                return;

            case 13:
                countPress();
                return;

            case 14:
                countPress2();
                return;

            case 15:
                background.scroll(1);
                return;

            case 16:
                background.scroll(-1);
                return;

            case 18:
                updateDrive();
                return;

            case 20:
                loadDialog(194);
                return;

            case 21:
                if (!background.isLoading()) {
                    drawTitle();
                    pressCount = 0;
                    gameMode = 14;
                    return;
                }
                break;

            case 22:
                gameMode = savedMode;
                return;

            case 23:
            case 39:
                if (scrollSpeed == 0) {
                    handleChoice();
                    return;
                }
                slideStep();
                return;

            case 24:
                if (scrollSpeed == 0) {
                    updateWait();
                    return;
                }
                slideStep();
                return;

            case 25:
                if (panelVel == 0) {
                    updateList();
                    return;
                }
                scrollPanel();
                return;

            case 26:
                if (scrollSpeed == 0) {
                    updateMap();
                    return;
                }
                slideStep();
                return;

            case 27:
                startTimerA();
                return;

            case 28:
                updateLevel();
                return;

            case 29:
                updateJobAsk();
                return;

            case 31:
                if (scrollSpeed == 0) {
                    updateCity();
                    return;
                }
                slideStep();
                return;

            case 32:
                advancePage();
                return;

            case 33:
                if (scrollSpeed == 0) {
                    updateMenuInput();
                    return;
                }
                slideStep();
                return;

            case 34:
            case 43:
                advanceLine();
                return;

            case 36:
                retreat();
                return;

            case 41:
            case 42:
                finishChoice();
                break;

            default:
                break;
        }
    }

    /**
     * Eases the bar one pixel per tick toward stamina × 123 / max stamina; for example, 30 of 60
     * gives 61. The bar is frozen during transitions 13 and 14.
     */
    public final void updateBar() {
        if (gameMode == 13 || gameMode == 14) {
            return;
        }
        int target = (data.getStamina() * 123) / data.getMaxStamina();
        if (moneyBar != target) {
            moneyBar += target <= moneyBar ? -1 : 1;
        }
    }

    /**
     * Reveals one more action icon per tick; once all are shown, mode 1 takes input.
     */
    public final void advanceTimer() {
        if (++actionPos2 >= availableCount) {
            actionPos2 = availableCount;
            gameMode = 1;
        }
    }

    /**
     * Painting-list input in mode 33. Up and down wrap around 0 to listMax. Confirm needs 60
     * stamina, then asks choice 7 for a painting not yet owned or shows message 2. Code 524288
     * slides the page out.
     */
    public final void updateMenuInput() {
        int code = gameScreen.getKeyAction();
        gameScreen.clearKeyAction();
        switch (code) {
            case 2:
            case 18:
                if (--listIndex < 0) {
                    listIndex = listMax;
                }
                return;

            case 5:
            case 21:
                if (!data.hasStamina(60)) {
                    showNoMoney();
                    return;
                }
                if (!data.ownsPainting(listIndex)) {
                    startChoice((byte) 7);
                } else {
                    setMessage((byte) 2);
                }
                return;

            case 8:
            case 24:
                if (++listIndex > listMax) {
                    listIndex = 0;
                }
                break;

            case 524288:
                setSlideUp();
                break;
        }
    }

    /**
     * Opens a choice box. boxWidth 0 makes drawOptionBox recompute the layout for the new labels,
     * and needRedraw repaints the prompt.
     */
    public final void startChoice(byte choice) {
        selectedOption = 0;
        boxWidth = 0;
        choiceIndex = choice;
        blocking = true;
        needRedraw = true;
    }

    /**
     * Mail page input in modes 23 and 39, where only confirm acts. After a dismissal page the page
     * slides out; after a letter page the job-offer choice 4 follows.
     */
    public final void handleChoice() {
        int code = gameScreen.getKeyAction();
        gameScreen.clearKeyAction();
        if (code != 5 && code != 21) {
            return;
        }

        switch (pendingAction) {
            case 0:
                gameMode = 23;
                setSlideUp();
                break;

            case 1:
                startChoice((byte) 4);
                break;
        }
    }

    /**
     * Moves to a script-chosen place below 17. location ends as lineEffect2[dialogIndex], the same
     * value nextDialogLine passes in.
     */
    public final void setLocation(byte value) {
        if (value >= 17) {
            return;
        }
        if (value == 4 || value == 15 || value == 16) {
            location = 4;
        }
        location = lineEffect2[dialogIndex];
    }

    /**
     * Renders the screen for savedMode into the off-screen image so drawNoise can reveal it in
     * mode 14. The map modes draw only the scrolling background.
     */
    public final void drawTitle() {
        offGraphics.setFont(Font.getFont(0, 0, 8));
        switch (savedMode) {
            case 1:
            case 7:
            case 20:
                drawTop(offGraphics);
                drawStatus(offGraphics);
                drawBox(offGraphics, 0, 137, 176, 59, 0, data.getTheme());
                drawFooter(offGraphics);
                drawInfoBar(offGraphics);
                return;

            case 3:
            case 18:
                drawStatus(offGraphics);
                return;
        }
        drawTop(offGraphics);
        drawStatus(offGraphics);
        drawBox(offGraphics, 0, 137, 176, 59, 0, data.getTheme());
        drawFooter(offGraphics);
        drawPopupIfAny(offGraphics);
        drawIcon(offGraphics);
        drawInfoBar(offGraphics);
    }

    /**
     * Runs when a slide-out with change 4 ends, before resetSlide, and rebuilds the off-screen
     * page for what comes next. That is the next owned category, or the next buy category wrapping
     * from scrollTarget to scrollStart. In mode 24 it is the next listing page from 0 to 2.
     */
    public final void handleNext() {
        switch (gameMode) {
            case 6:
            case 26: {
                int slot;
                if ((slot = data.findOwnedCategory(categoryIndex, menuIndex)) != -1) {
                    categoryIndex = slot;
                    maxCursor = data.getLastItem(categoryIndex);
                }
                setMessage(9);
                drawCategoryPage();
                return;
            }

            case 11:
                if (++categoryIndex > scrollTarget) {
                    categoryIndex = scrollStart;
                }
                setMessage(8);
                drawStatusList();
                break;

            case 24:
                if (++pageIndex > 2) {
                    pageIndex = 0;
                }
                jobIndex = data.getListedJob(pageIndex);
                cityIndex = data.getListedPlace(pageIndex);
                setMessage(4);
                drawJobPanel();
                return;
        }
    }

    /**
     * Runs when a slide-out-and-back ends. It returns to the script, the options list (mode 25) or
     * the mail queue. From the painting list it goes to mode 25, or to openCity when a painting is
     * in progress.
     */
    public final void handleBack() {
        switch (gameMode) {
            case 6:
            case 11:
                gameMode = 0;
                nextDialogLine();
                return;

            case 10:
            case 24:
                gameMode = 25;
                return;

            case 23:
                nextAction();
                return;

            case 26:
            case 31:
                gameMode = 25;
                return;

            case 33:
                if (data.getPainting((byte) 0) == -1) {
                    gameMode = 25;
                    return;
                }
                openCity();
                break;

            case 39:
                // Closing the mode 39 page plays script 167 the first time and shows the action
                // grid afterwards.
                if (!data.isDialogSeen(167)) {
                    loadDialog(167);
                    return;
                }
                openMenu();
                return;
        }
    }

    /**
     * Moves the page one tick and discards key input while moving. The value of scrollSpeed
     * decides how the slide ends, as described at the fields.
     */
    public final void slideStep() {
        slideX += scrollStep;
        scrollStep += scrollSpeed;
        gameScreen.clearKeyAction();

        switch (scrollSpeed) {
            case -4:
                if (slideX >= 0) {
                    slideX = 0;
                    scrollSpeed = 0;
                }
                return;

            case 4:
                if (slideX <= -186) {
                    handleNext();
                    resetSlide();
                }
                return;

            default:
                if (slideX <= -186) {
                    handleBack();
                }
                return;
        }
    }

    /**
     * Grows the list panel by panelVel until panelTarget, or shrinks it to panelTop and returns to
     * the grid. Example with menuMax 3: the bottom goes 60, 80, 100, 120, 140, and then 160 is
     * clamped to 148.
     */
    public final void scrollPanel() {
        panelCur += panelVel;
        if (panelVel > 0) {
            if (panelCur >= panelTarget) {
                panelCur = panelTarget;
                panelVel = 0;
                gameScreen.clearKeyAction();
            }
        } else if (panelCur <= panelTop) {
            gameMode = 1;
            gameScreen.clearKeyAction();
        }
    }

    /**
     * True for hours before 7 and from 23 on; updateOptions and updateTask refuse most actions
     * then.
     */
    public final boolean isBusy() {
        byte state;
        if ((state = data.getHour()) >= 7 && state < 23) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Paints the layers for the current mode from back to front, then the choice box or else the
     * message box on top. Modes not listed paint nothing in the switch.
     */
    public final void drawScreen(Graphics graphics) {
        switch (gameMode) {
            case 0:
                drawTop(graphics);
                drawStatus(graphics);
                drawPopupIfAny(graphics);
                drawMessageBox(graphics);
                drawIcon(graphics);
                drawInfoBar(graphics);
                drawFooterIcons(graphics);
                break;

            case 1:
            case 7:
                drawTop(graphics);
                drawStatus(graphics);
                drawBackground(graphics);
                drawPopupIfAny(graphics);
                drawActions(graphics);
                drawInfoBar(graphics);
                drawFooterIcons(graphics);
                break;

            case 2:
                drawTop(graphics);
                drawStatus(graphics);
                drawBackground(graphics);
                drawPopupIfAny(graphics);
                drawInfoBar(graphics);
                drawFooterIcons(graphics);
                break;

            case 3:
            case 18:
                drawStatus(graphics);
                drawPriceInfo(graphics);
                drawFooterIcons(graphics);
                break;

            case 4:
                drawTop(graphics);
                drawStatus(graphics);
                drawPopupIfAny(graphics);
                drawIcon(graphics);
                drawInfoBar(graphics);
                drawDialogLine(graphics);
                drawFooterIcons(graphics);
                break;

            case 5:
                drawTop(graphics);
                drawStatus(graphics);
                drawBackground(graphics);
                drawInfoBar(graphics);
                drawFooterIcons(graphics);
                break;

            case 6:
                drawTop(graphics);
                drawStatus(graphics);
                drawBackground(graphics);
                drawInfoBar(graphics);
                if (scrollSpeed != 0) {
                    drawPopupIfAny(graphics);
                }
                drawSlide(graphics);
                break;

            case 8:
                drawTop(graphics);
                drawStatus(graphics);
                drawBackground(graphics);
                drawInfoBar(graphics);
                drawFooterIcons(graphics);
                fillScreen(graphics, 0, timer);
                break;

            case 9:
                drawTop(graphics);
                drawStatus(graphics);
                drawBackground(graphics);
                drawPopupIfAny(graphics);
                drawActions(graphics);
                drawInfoBar(graphics);
                drawFooterIcons(graphics);
                fillScreen(graphics, 0, timer);
                break;

            case 10:
            case 24:
            case 26:
            case 31:
                drawTop(graphics);
                drawStatus(graphics);
                drawBackground(graphics);
                drawInfoBar(graphics);
                if (scrollSpeed != 0) {
                    drawPopupIfAny(graphics);
                    drawActions(graphics);
                    drawMenuList(graphics);
                }
                drawSlideBg(graphics);
                break;

            case 11:
                drawTop(graphics);
                drawStatus(graphics);
                drawInfoBar(graphics);
                if (scrollSpeed != 0) {
                    drawPopupIfAny(graphics);
                    drawHint(graphics);
                } else {
                    drawBackground(graphics);
                }
                drawSlide(graphics);
                break;

            case 13:
                fillStatic(graphics);
                break;

            case 14:
                drawNoise(graphics);
                break;

            case 15:
            case 16:
                drawStatus(graphics);
                break;

            case 17:
                drawTop(graphics);
                drawStatus(graphics);
                drawPopupIfAny(graphics);
                drawInfoBar(graphics);
                break;

            case 21:
                gameScreen.fillBackground(graphics, 0xffffff);
                break;

            case 23:
            case 39:
                drawTop(graphics);
                drawStatus(graphics);
                drawBackground(graphics);
                drawInfoBar(graphics);
                drawSlideBg(graphics);
                drawFooterIcons(graphics);
                break;

            case 25:
                drawTop(graphics);
                drawStatus(graphics);
                drawPopupIfAny(graphics);
                drawBackground(graphics);
                drawActions(graphics);
                drawInfoBar(graphics);
                drawMenuList(graphics);
                drawFooterIcons(graphics);
                break;

            case 27:
                drawStatus(graphics);
                drawPopupIfAny(graphics);
                drawBackground(graphics);
                drawFooterIcons(graphics);
                break;

            case 28:
            case 29:
                drawTop(graphics);
                drawStatus(graphics);
                drawBackground(graphics);
                drawInfoBar(graphics);
                drawPopupIfAny(graphics);
                drawFooterIcons(graphics);
                break;

            case 32:
            case 34:
            case 36:
            case 42:
                drawTop(graphics);
                drawStatus(graphics);
                drawPopupIfAny(graphics);
                drawBackground(graphics);
                drawIcon(graphics);
                drawInfoBar(graphics);
                drawFooterIcons(graphics);
                fillScreen(graphics, 0, timer);
                break;

            case 33:
                drawTop(graphics);
                drawStatus(graphics);
                drawBackground(graphics);
                drawInfoBar(graphics);
                if (scrollSpeed != 0) {
                    drawPopupIfAny(graphics);
                    drawActions(graphics);
                    drawMenuList(graphics);
                }
                drawJobPanel(graphics);
                drawFooterIcons(graphics);
                break;

            case 35:
                drawFullBackground(graphics);
                drawMessageBox(graphics);
                drawIcon(graphics);
                drawFooterIcons(graphics);
                break;

            case 37:
                drawFullBackground(graphics);
                break;

            case 41:
            case 43:
                drawFullBackground(graphics);
                drawBackground(graphics);
                drawIcon(graphics);
                drawFooterIcons(graphics);
                fillScreen(graphics, 0, timer);
                break;

            case 44:
                drawTop(graphics);
                drawStatus(graphics);
                drawBackground(graphics);
                drawInfoBar(graphics);
                drawFooterIcons(graphics);
                break;
        }
        // Only one modal layer is drawn; the choice box wins when both flags are set.
        if (blocking) {
            drawChoice(graphics);
            return;
        }
        if (dialogBoxOpen) {
            drawPopup(graphics);
        }
    }

    /**
     * Mode 4: the prompt built from the rest of the line, with the current and the next script
     * line as the two options.
     */
    public final void drawDialogLine(Graphics graphics) {
        drawOptionBox(graphics, message, dialogLines[dialogIndex], dialogLines[dialogIndex + 1]);
    }

    public final void drawHint(Graphics graphics) {
        if (dialogBoxOpen || blocking) {
            return;
        } else {
            drawBox(graphics, 0, 137, 176, 59, 0, data.getTheme());
            drawFooter(graphics);
            drawText(graphics, "\u8bf7\u6162\u6162\u6311\u9009", 16, 146);
            return;
        }
    }

    public final void drawBackground(Graphics graphics) {
        if (dialogBoxOpen || blocking) {
            return;
        } else {
            drawBox(graphics, 0, 137, 176, 59, 0, data.getTheme());
            drawFooter(graphics);
            return;
        }
    }

    /**
     * Fades the overlay up over 15 ticks, then enters the next line in mode 36, which fades it
     * back down.
     */
    public final void advanceLine() {
        if (++timer >= 15) {
            gameMode = 36;
            nextDialogLine();
        }
    }

    /**
     * The same fade, ending in mode 35 with the next line entered.
     */
    public final void advancePage() {
        if (++timer >= 15) {
            gameMode = 35;
            nextDialogLine();
        }
    }

    /**
     * Fades the overlay down; at 0 the script resumes in mode 0.
     */
    public final void retreat() {
        if (--timer <= 0) {
            gameMode = 0;
        }
    }

    /**
     * At full fade, hands over to GameScreen state 8 with the fade level reached.
     */
    public final void finishChoice() {
        if (++timer >= 15) {
            gameScreen.nextState = 8;
            gameScreen.fadeLevel = timer;
        }
    }

    /**
     * Runs after message 0 closes. It fades up over 15 ticks, calls useStamina(-1) and
     * advanceHours(-1), switches to mode 37 and asks choice 11. That answer leads to mode 8, which
     * fades from 15 back down.
     */
    public final void timeout() {
        if (++timer >= 15) {
            data.useStamina(-1);
            data.advanceHours(-1);
            gameMode = 37;
            startChoice((byte) 11);
        }
    }

    public final void drawChoice(Graphics graphics) {
        drawOptionBox(graphics, choiceIndex == 0 ? trainingPrompts[activeTab - 1] : choiceLabels[choiceIndex][0], choiceLabels[choiceIndex][1], choiceLabels[choiceIndex][2]);
    }

    /**
     * Queues pending mail: a dismissal first, which already removes the job and clears the late
     * count when queued, then a letter.
     */
    public final void collectActions() {
        actionPos = 0;
        actionCount = 0;
        if (data.hasDismissal()) {
            actions[actionCount++] = 0;
            data.removeJob();
            data.resetLateCount();
        }
        if (data.hasLetter()) {
            actions[actionCount++] = 1;
        }
    }

    /**
     * Shows the question for a queued event in mode 44. pendingAction remembers which event
     * handleChoice must follow up.
     */
    public final void startAction(byte action) {
        gameMode = 44;
        pendingAction = action;
        switch (action) {
            case 0:
                startChoice((byte) 6);
                return;

            case 1:
                startChoice((byte) 3);
                break;
        }
    }

    /**
     * Takes the next queued event. With none left, it plays the script from pickDialog(0), or
     * opens the action grid when that returns -1.
     */
    public final void nextAction() {
        if (actionCount-- > 0) {
            startAction(actions[actionPos++]);
            return;
        }
        int dialog;
        if ((dialog = data.pickDialog((byte) 0)) == -1) {
            openMenu();
            return;
        }
        loadDialog(dialog);
    }

    public final void updateAll() {
        collectActions();
        nextAction();
    }

    /**
     * Counts the fade down in mode 8, then checks mail and scripts again through updateAll.
     */
    public final void tickWait() {
        if (--timer <= 0) {
            updateAll();
        }
    }

    /**
     * Fills a box and draws three nested border rings, each one pixel further in, with
     * single-pixel corner dots and diagonal corners on the outer ring. For example, the bottom box
     * at (0, 137, 176, 59) gets its outer ring at x 4 to 172 and y 141 to 192. iconType 1 or 2
     * adds a themed decoration sprite.
     */
    public static final void drawBox(Graphics graphics, int x, int y, int width, int height, int iconType, int theme) {
        int left = x + 4;
        int top = y + 4;
        int innerWidth = width - 8;
        int innerHeight = height - 8;
        graphics.setColor(bgColors[theme]);
        graphics.fillRect(x, y, width, height);
        int ring = 0;
        while (ring < 3) {
            graphics.setColor(borderColors[theme][ring]);
            graphics.drawLine(left + borderOffsets[ring], top, left + innerWidth - borderOffsets[ring], top);
            graphics.drawLine(left + borderOffsets[ring], top + innerHeight, left + innerWidth - borderOffsets[ring], top + innerHeight);
            graphics.drawLine(left, top + borderOffsets[ring], left, top + innerHeight - borderOffsets[ring]);
            graphics.drawLine(left + innerWidth, top + borderOffsets[ring], left + innerWidth, top + innerHeight - borderOffsets[ring]);
            graphics.drawLine(left + 1, top + 1, left + 1, top + 1);
            graphics.drawLine(left + innerWidth - 1, top + 1, left + innerWidth - 1, top + 1);
            graphics.drawLine(left + 1, top + innerHeight - 1, left + 1, top + innerHeight - 1);
            graphics.drawLine(left + innerWidth - 1, top + innerHeight - 1, left + innerWidth - 1, top + innerHeight - 1);
            if (ring == 0) {
                // rounded corners on the outermost ring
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
        if (iconType != 0) {
            bigSprites.draw(graphics, x + iconOffsets[iconType][0], y + iconOffsets[iconType][1], iconIds[iconType], colorIndex[theme], 0);
        }
    }

    public final void drawFooter(Graphics graphics) {
        bigSprites.draw(graphics, 0, 184, 1, colorIndex[data.getTheme()], 0);
    }

    /**
     * Draws the cursor sprite at x - 9 or x - 11, switching every two frames; when still is true
     * it stays at x - 11.
     */
    static final void drawArrow(Graphics graphics, int x, int y, boolean still) {
        smallSprites.draw(graphics, x + (!still && GameScreen.frameCount % 4 >= 2 ? 1 : -1) - 10, y, 22, 0, 0);
    }

    /**
     * Draws the two themed corner sprites under the bottom box.
     */
    public final void drawFooterIcons(Graphics graphics) {
        byte theme = data.getTheme();
        bigSprites.draw(graphics, 3, 197, 4, colorIndex[theme], 0);
        bigSprites.draw(graphics, 165, 197, 5, colorIndex[theme], 0);
    }

    /**
     * False in the slide-panel modes and true elsewhere.
     */
    public final boolean isOutsidePanel() {
        if (gameMode != 11 && gameMode != 26 && gameMode != 24 && gameMode != 26 && gameMode != 6 && gameMode != 10 && gameMode != 23 && gameMode != 39 && gameMode != 33 && gameMode != 31) {
            return true;
        }
        return false;
    }

    public final void drawFullBackground(Graphics graphics) {
        background.paintFull(graphics);
    }

    /**
     * While a modal box is open the list is clipped above the bottom box. Otherwise text is
     * clipped to panelCur - 4, so rows appear as the panel grows. Rows sit 21 px apart starting 14
     * px below the panel top. The arrow is hidden while the panel moves, or when a modal box would
     * cover it below y 122.
     */
    public final void drawMenuList(Graphics graphics) {
        if (dialogBoxOpen || blocking) {
            graphics.setClip(0, 0, 176, 137);
        } else {
            graphics.setClip(0, 0, 176, 208);
        }
        byte theme = data.getTheme();
        drawBox(graphics, 38, panelY, 100, panelCur - panelY, 2, theme);
        int textY = panelY + 14;
        if (dialogBoxOpen || blocking) {
            graphics.setClip(0, 0, 176, 137);
        } else {
            graphics.setClip(0, 0, 176, panelCur - 4);
        }
        for (int index = 0; index <= menuMax; index++) {
            graphics.setColor(index == menuIndex ? lightColors[theme] : darkColors[theme]);
            graphics.drawString(menuItems[menuOrder[index]], 88, textY + index * 21, Graphics.TOP | Graphics.HCENTER);
        }
        int arrowY;
        if (panelVel == 0 && ((arrowY = textY + 21 * menuIndex) <= 122 || !dialogBoxOpen && !blocking)) {
            drawArrow(graphics, 46, arrowY, dialogBoxOpen || blocking);
        }
        graphics.setClip(0, 0, 176, 208);
        if (menuItems == dayNames) {
            drawWrapped(graphics, "\u8bf7\u9009\u62e9\u7ea6\u4f1a\u65f6\u95f4\u548c\u5730\u70b9", 16, 146, 9, 2);
        }
    }

    /**
     * Buy page in the off-screen image: category name and price columns, with rows 18 px apart
     * from y 38.
     */
    public final void drawStatusList() {
        drawBox(offGraphics, 0, 6, 176, 194, 1, data.getTheme());
        offGraphics.setFont(Font.getFont(0, 0, 8));
        offGraphics.setColor(darkColors[data.getTheme()]);
        offGraphics.drawString("\u7ffb\u9875", 10, 172, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawString("\u8fd4\u56de", 138, 172, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawString(itemNames[categoryIndex], 22, 20, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawString("\u4ef7\u683c", 137, 20, Graphics.TOP | Graphics.LEFT);
        int y = 38;
        for (int index = 0; index < listCount; index++) {
            offGraphics.drawString(listNames[index], 8, y, Graphics.TOP | Graphics.LEFT);
            offGraphics.drawString(listValues[index], 141, y, Graphics.TOP | Graphics.LEFT);
            y += 18;
        }
    }

    /**
     * Shows the prepared page at slideX with the arrow on painting row listIndex. It is clipped
     * above the bottom box while a modal layer is up.
     */
    public final void drawJobPanel(Graphics graphics) {
        if (dialogBoxOpen || blocking) {
            graphics.setClip(slideX, 6, 176, 131);
        } else {
            graphics.setClip(slideX, 6, 176, 194);
        }
        graphics.drawImage(offscreen, slideX, 0, Graphics.TOP | Graphics.LEFT);
        drawArrow(graphics, slideX - 2, 38 + listIndex * 18, dialogBoxOpen || blocking);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * The same as the painting-list view, with the arrow on listCursor.
     */
    public final void drawSlide(Graphics graphics) {
        if (dialogBoxOpen || blocking) {
            graphics.setClip(slideX, 6, 176, 131);
        } else {
            graphics.setClip(slideX, 6, 176, 194);
        }
        graphics.drawImage(offscreen, slideX, 0, Graphics.TOP | Graphics.LEFT);
        drawArrow(graphics, slideX - 2, 38 + listCursor * 18, dialogBoxOpen || blocking);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * The same page with no arrow, for pages without a cursor.
     */
    public final void drawSlideBg(Graphics graphics) {
        if (dialogBoxOpen || blocking) {
            graphics.setClip(slideX, 6, 176, 131);
        } else {
            graphics.setClip(slideX, 6, 176, 194);
        }
        graphics.drawImage(offscreen, slideX, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Painting list in the off-screen image: name and count columns, rows 18 px apart.
     */
    public final void drawPanelNames() {
        int y = 0;
        int x = 0;
        int rowY = 38;
        drawBox(offGraphics, 0, 6, 176, 194, 1, data.getTheme());
        offGraphics.setFont(Font.getFont(0, 0, 8));
        offGraphics.setColor(darkColors[data.getTheme()]);
        drawText(offGraphics, "\u8fd4\u56de", 138, 172);
        drawText(offGraphics, "\u540d\u79f0", 22, 20);
        drawText(offGraphics, "\u6b21\u6570", 137, 20);
        for (int index = 0; index < listCount; index++) {
            drawText(offGraphics, listNames[index], 8, rowY);
            drawText(offGraphics, listValues[index], 141, rowY);
            rowY += 18;
        }
    }

    /**
     * Job listing page. Each row is wrapped at eight characters and moves y down 18 × (length / 9
     * + 1); for example, a 12-character row takes 36 px.
     */
    public final void drawJobPanel() {
        int x = 0;
        int y = 24;
        drawBox(offGraphics, 0, 6, 176, 194, 1, data.getTheme());
        offGraphics.setFont(Font.getFont(0, 0, 8));
        offGraphics.setColor(darkColors[data.getTheme()]);
        drawText(offGraphics, "\u7ffb\u9875", 10, 172);
        drawText(offGraphics, "\u8fd4\u56de", 138, 172);
        for (int index = 0; index < listCount; index++) {
            drawWrapped(offGraphics, listNames[index], 15, y, 8, 100);
            y += 18 * (listNames[index].length() / 9 + 1);
        }
    }

    /**
     * The same text page without the page-turn label, used for the work status.
     */
    public final void drawReturn() {
        int x = 0;
        int y = 24;
        drawBox(offGraphics, 0, 6, 176, 194, 1, data.getTheme());
        offGraphics.setFont(Font.getFont(0, 0, 8));
        offGraphics.setColor(darkColors[data.getTheme()]);
        drawText(offGraphics, "\u8fd4\u56de", 138, 172);
        for (int index = 0; index < listCount; index++) {
            drawWrapped(offGraphics, listNames[index], 15, y, 8, 100);
            y += 18 * (listNames[index].length() / 9 + 1);
        }
    }

    /**
     * Letter page showing message, wrapped at eight characters.
     */
    public final void drawMessage() {
        drawBox(offGraphics, 0, 6, 176, 194, 2, data.getTheme());
        offGraphics.setFont(Font.getFont(0, 0, 8));
        offGraphics.setColor(darkColors[data.getTheme()]);
        drawWrapped(offGraphics, message, 24, 20, 8, 100);
    }

    /**
     * Owned-items page: item names with a level column.
     */
    public final void drawCategoryPage() {
        int x = 0;
        int y = 0;
        int rowY = 38;
        drawBox(offGraphics, 0, 6, 176, 194, 1, data.getTheme());
        offGraphics.setFont(Font.getFont(0, 0, 8));
        offGraphics.setColor(darkColors[data.getTheme()]);
        offGraphics.drawString("\u7ffb\u9875", 10, 172, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawString("\u8fd4\u56de", 138, 172, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawString(itemNames[categoryIndex], 22, 20, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawString("\u7b49\u7ea7", 137, 20, Graphics.TOP | Graphics.LEFT);
        for (int index = 0; index < listCount; index++) {
            offGraphics.drawString(listNames[index], 8, rowY, Graphics.TOP | Graphics.LEFT);
            offGraphics.drawString(listValues[index], 141, rowY, Graphics.TOP | Graphics.LEFT);
            rowY += 18;
        }
    }

    /**
     * True when the job has no requirement (a one-element row) or when every (ability, minimum)
     * pair is met; it stops at the first shortfall.
     */
    public final boolean canGetJob() {
        int length;
        if ((length = jobAbilityReq[jobIndex].length) == 1) {
            return true;
        }
        for (int index = 0; index < length; index += 2) {
            if (data.getAbility(jobAbilityReq[jobIndex][index]) < jobAbilityReq[jobIndex][index + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Status page. It shows relationship values and the eight abilities in two columns at x 10 or
     * 98, y 86 + (index / 2) × 16, so index 5 lands at (98, 118). It also shows money and one
     * marker per intimacy point. The gauge's last sprite argument is 24 - mood × 24 / 100, which
     * is 12 for mood 50.
     */
    public final void drawStatsScreen() {
        byte theme = data.getTheme();
        byte affection = data.getIntimacy();
        int mood = data.getAffection();
        offGraphics.setClip(0, 0, 176, 208);
        drawBox(offGraphics, 0, 6, 176, 194, 2, theme);
        offGraphics.setFont(Font.getFont(0, 0, 8));
        offGraphics.setColor(darkColors[theme]);
        offGraphics.drawString("\u8fd4\u56de", 138, 172, Graphics.TOP | Graphics.LEFT);
        StringBuffer sb = new StringBuffer("\u5173\u7cfb:");
        offGraphics.drawString(sb.toString(), 10, 20, Graphics.TOP | Graphics.LEFT);
        StringBuffer sb1;
        (sb1 = new StringBuffer("\u4eb2\u5bc6\u5ea6:")).append(affection);
        offGraphics.drawString(sb1.toString(), 10, 36, Graphics.TOP | Graphics.LEFT);
        StringBuffer sb3;
        (sb3 = new StringBuffer("\u597d\u611f\u5ea6:")).append(mood);
        sb3.append('%');
        offGraphics.drawString(sb3.toString(), 10, 52, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawString("\u4f60\u7684\u4e2a\u4eba\u80fd\u529b:", 10, 70, Graphics.TOP | Graphics.LEFT);
        for (int index = 0; index < 8; index++) {
            StringBuffer sb6;
            (sb6 = new StringBuffer(abilityNames[index])).append(":");
            sb6.append(data.getAbilityProgress(index));
            sb6.append("%");
            sb6.append(String.valueOf(data.getAbility(index)));
            offGraphics.drawString(sb6.toString(), index % 2 == 0 ? 10 : 98, 86 + (index / 2) * 16, Graphics.TOP | Graphics.LEFT);
        }

        offGraphics.drawString(":", 66, 155, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawString(String.valueOf(data.getMoney()), 70, 155, Graphics.TOP | Graphics.LEFT);
        smallSprites.draw(offGraphics, 50, 158, 24, 0, 0);
        smallSprites.draw(offGraphics, 106, 25, 1, 0, 0);
        for (int index = 0; index < affection; index++) {
            smallSprites.draw(offGraphics, slotPositions[index][0], slotPositions[index][1], 9, 0, 0);
        }

        int fill = (mood * 24) / 100;
        smallSprites.draw(offGraphics, 118, 37, 7, 0, 24 - fill);
    }

    public final void drawTop(Graphics graphics) {
        background.paintBackground(graphics);
    }

    /**
     * Builds the action grid for the current place in mode 7, so advanceTimer reveals it. Actions
     * 5 and 11 are added unconditionally, and the others depend on seen scripts, the place, and
     * whether location equals getHerLocation(). In that last case a popup is also shown. At most
     * 12 codes can be added, which matches the array size.
     */
    public final void openMenu() {
        gameMode = 7;
        clearPopup();
        availableCount = 0;
        actionPos2 = 0;
        availableActions[availableCount++] = 5;
        if (data.isDialogSeen(170)) {
            availableActions[availableCount++] = 12;
        }
        if (location == data.getHerLocation()) {
            popup = Popup.create(0, getTimeLimit(), 88, 137);
            if (data.isDialogSeen(169) && data.canAskDate() && !data.hasDate()) {
                availableActions[availableCount++] = 10;
            }
        }
        if (location == 4) {
            if (data.isDialogSeen(161)) {
                availableActions[availableCount++] = 1;
            }
            if (data.isDialogSeen(162)) {
                availableActions[availableCount++] = 2;
            }
            if (data.isDialogSeen(163)) {
                availableActions[availableCount++] = 3;
            }
            if (data.isDialogSeen(164) || data.isDialogSeen(182)) {
                availableActions[availableCount++] = 4;
            }
            if (data.isDialogSeen(167)) {
                availableActions[availableCount++] = 8;
            }
            if (data.isDialogSeen(166)) {
                availableActions[availableCount++] = 7;
            }
        }
        if (location == 16 && data.isDialogSeen(165)) {
            availableActions[availableCount++] = 6;
        }
        availableActions[availableCount++] = 11;
        if (data.isDialogSeen(166)) {
            availableActions[availableCount++] = 9;
        }
    }

    /**
     * Draws revealed actions on a three-column grid by code, not by list position. Code c sits at
     * x 4 + ((c - 1) % 3) × 28, y 39 + ((c - 1) / 3) × 25; for example, code 5 sits at (32, 64).
     */
    public final void drawActions(Graphics graphics) {
        byte theme = data.getTheme();
        for (int index = 0; index < actionPos2; index++) {
            int slot = availableActions[index] - 1;
            int x = 4 + (slot % 3) * 28;
            int y = 39 + (slot / 3) * 25;
            bigSprites.draw(graphics, x, y, 6, colorIndex[theme], 0);
            smallSprites.draw(graphics, x + (24 - smallSprites.getWidth(actionIconIds[slot])) / 2, y + (24 - smallSprites.getHeight(actionIconIds[slot])) / 2, actionIconIds[slot], 0, 0);
            bigSprites.draw(graphics, x + 12, y + 14, 7, colorIndex[theme], 0);
            bigSprites.draw(graphics, x + 15, y + 16, actionIconIds2[slot], colorIndex[theme], 0);
        }
    }

    /**
     * Top bar with the date, the time in two parts and the stamina bar. The missing part is a red
     * strip from 39 + moneyBar to 162, so a value of 100 gives 23 px at x 139. A red dot is added
     * when the bar is empty.
     */
    public final void drawInfoBar(Graphics graphics) {
        if (skipDraw) {
            return;
        }
        byte theme = data.getTheme();
        bigSprites.draw(graphics, 0, 0, 0, colorIndex[theme], 0);
        smallSprites.draw(graphics, 3, 9, 3 + theme, 0, 0);
        graphics.setColor(darkColors[theme]);
        graphics.drawString(data.getDateText(), 36, 14, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(data.getTimeText(0), 141, 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(data.getTimeText(1), 160, 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(":", 157, 0, Graphics.TOP | Graphics.LEFT);
        if (moneyBar != 123) {
            graphics.setColor(0x91001a);
            graphics.fillRect(39 + moneyBar, 32, 123 - moneyBar, 3);
            if (moneyBar == 0) {
                graphics.fillArc(32, 29, 7, 8, 0, 360);
            }
        }
    }

    /**
     * Map view: the cursor place's sprite, shifted by the background offset, and its name in a
     * small box. Mode 18 uses placeIndex and the other modes use job.
     */
    public final void drawPriceInfo(Graphics graphics) {
        if (dialogBoxOpen || blocking) {
            return;
        }
        int offset = background.getOffset();
        int index = gameMode == 18 ? placeIndex : job;
        SpriteBank spriteBank;
        (spriteBank = SpriteBank.load(9)).draw(graphics, mapPositions[index][0] - offset, mapPositions[index][1], index, 0, 0);
        drawBox(graphics, 48, 175, 80, 29, 2, data.getTheme());
        graphics.setColor(darkColors[data.getTheme()]);
        graphics.drawString(placeNames[index], 88, 181, 0x11);
    }

    /**
     * Transition counter: after 16 ticks mode 13 moves on to mode 21.
     */
    public final void countPress() {
        if (++pressCount > 15) {
            gameMode = 21;
        }
    }

    /**
     * After 16 ticks mode 14 moves on to mode 22, which restores savedMode.
     */
    public final void countPress2() {
        if (++pressCount > 15) {
            gameMode = 22;
        }
    }

    /**
     * White-out effect. Each tick turns five 8 × 8 cells white on every 8 px row, at x =
     * GameMIDlet.randomInt(22) × 8.
     */
    public final void fillStatic(Graphics graphics) {
        graphics.setColor(0xffffff);
        for (int y = 0; y < 208; y += 8) {
            for (int column = 0; column < 5; column++) {
                graphics.fillRect(GameMIDlet.randomInt(22) * 8, y, 8, 8);
            }
        }
    }

    /**
     * Reveal effect: the same kind of random cells show the off-screen image prepared by
     * drawTitle.
     */
    public final void drawNoise(Graphics graphics) {
        for (int y = 0; y < 208; y += 8) {
            for (int column = 0; column < 5; column++) {
                graphics.setClip(GameMIDlet.randomInt(22) * 8, y, 8, 8);
                graphics.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.setClip(0, 0, 176, 208);
    }

    public final void drawStatus(Graphics graphics) {
        background.paintScrolling(graphics);
    }

    /**
     * Speaker tag above the bottom box; it is hidden while a message box covers it.
     */
    public final void drawIcon(Graphics graphics) {
        if (dialogBoxOpen) {
            return;
        }
        byte theme = data.getTheme();
        if (icon != -1) {
            bigSprites.draw(graphics, 103, 121, 3, colorIndex[theme], 0);
            graphics.setColor(darkColors[theme]);
            graphics.drawString(data.getSpeakerName(icon), 138, 125, 0x11);
        }
    }

    /**
     * Lays text out in fixed 16 px cells with each character centred, so a 10 px glyph starts 3 px
     * into its cell.
     */
    public final void drawText(Graphics graphics, String text, int x, int y) {
        int cursorX = x;
        int cursorY = y;
        int length = text.length();
        for (int index = 0; index < length; index++) {
            char c = text.charAt(index);
            drawOutlinedChar(graphics, cursorX + (16 - graphics.getFont().charWidth(c)) / 2, cursorY, c);
            cursorX += 16;
        }
    }

    /**
     * Draws rows of maxChars characters, 21 px apart and at most maxLines of them, and reports
     * whether the end was reached. Example: 20 characters at 9 per row and 2 rows draws 0–8 and
     * 9–17 and returns false. The message box then scrolls by 18 and shows 18–19 next. At least
     * one row is drawn, even for empty text.
     */
    public final boolean drawWrapped(Graphics graphics, String text, int x, int y, int maxChars, int maxLines) {
        int start = 0;
        int textLength = text.length();
        int end;
        do {
            end = Math.min(textLength, start + maxChars);
            drawText(graphics, text.substring(start, end), x, y);
            maxLines--;
            y += 21;
            start = end;
        } while (maxLines > 0 && end != textLength);
        if (end == textLength) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the glyph in the theme's dark colour at all eight neighbouring offsets, then in white
     * on top, giving a one-pixel outline.
     */
    public final void drawOutlinedChar(Graphics graphics, int x, int y, char ch) {
        graphics.setColor(darkColors[data.getTheme()]);
        graphics.setFont(Font.getFont(0, 0, 8));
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
     * Draws up to visibleLines characters from charPos in cell (offset % 9, offset / 9) of the
     * box, where offset = charPos - textStart. For example, offset 9 goes to x 16, y 167. Reaching
     * textEnd marks the page done and drops the pending key, so that press does not also turn the
     * page.
     */
    public final void typeText(Graphics graphics) {
        String text = dialogLines[dialogIndex];
        for (int index = 0; index < visibleLines; index++) {
            int x = 16 + ((charPos - textStart) % 9) * 16;
            int y = 146 + ((charPos - textStart) / 9) * 21;
            char ch = text.charAt(charPos);
            drawOutlinedChar(graphics, x + (16 - graphics.getFont().charWidth(ch)) / 2, y, ch);
            if (++charPos > textEnd) {
                charPos = textEnd;
                pageDone = true;
                gameScreen.clearKeyAction();
                break;
            }
        }
    }

    /**
     * Name of the item at categoryIndex and listCursor.
     */
    public static final String currentItemName() {
        return itemLists[categoryIndex][listCursor];
    }

    /**
     * Returns weekdayNames[menuIndex], the entry chosen in the tab 10 list.
     */
    public static final String jobName() {
        return weekdayNames[menuIndex];
    }

    public static final String placeName() {
        return placeNames[placeIndex];
    }

    /**
     * Lays out the next page of up to 18 characters. Example for a 25-character line: page one
     * ends at 17 with lastLine false; page two starts at 18, its end is clamped from 35 to 24, and
     * lastLine becomes true.
     */
    public final void prepareText() {
        String text = dialogLines[dialogIndex];
        textEnd = textStart + 18 - 1;
        if (textEnd >= text.length() - 1) {
            textEnd = text.length() - 1;
            lastLine = true;
        } else {
            lastLine = false;
        }
        charPos = textStart;
        pageDone = false;
        textDone = false;
        needRedraw = true;
    }

    /**
     * Paints the popup and advances its animation, so the popup progresses only on frames that
     * draw it.
     */
    public final void drawPopupIfAny(Graphics graphics) {
        if (popup != null) {
            popup.paint(graphics);
            popup.update();
        }
    }

    /**
     * Message box. The text is repainted only on needRedraw. Kind 15 centres it using the whole
     * message length, so 6 characters start at x 40; the other kinds start at x 16. The footer and
     * the blinking marker are drawn every frame.
     */
    public final void drawPopup(Graphics graphics) {
        if (needRedraw) {
            drawBox(graphics, 0, 137, 176, 59, 0, data.getTheme());
            switch (boxType) {
                case 15: {
                    int x = (176 - message.length() * 16) / 2;
                    boxFinished = drawWrapped(graphics, message.substring(boxScroll), x, 159, 9, 2);
                    break;
                }

                case 23:
                case 27:
                    boxFinished = drawWrapped(graphics, message.substring(boxScroll), 16, 146, 9, 2);
                    break;

                default:
                    boxFinished = drawWrapped(graphics, dialogTexts[boxType].substring(boxScroll), 16, 146, 9, 2);
                    break;
            }

            needRedraw = false;
        }
        drawFooter(graphics);
        drawMarker(graphics);
    }

    /**
     * Typewriter box for script text, skipped while a message box covers it. A pending page is
     * laid out first, and the box is repainted only when needRedraw is set. Typing continues each
     * frame until the page is done.
     */
    public final void drawMessageBox(Graphics graphics) {
        if (dialogBoxOpen) {
            return;
        }
        if (textDone) {
            prepareText();
        }
        if (needRedraw) {
            drawBox(graphics, 0, 137, 176, 59, 0, data.getTheme());
        }
        drawFooter(graphics);
        if (!pageDone || needRedraw) {
            typeText(graphics);
        }
        if (pageDone) {
            drawMarker(graphics);
        }
        needRedraw = false;
    }

    /**
     * Blinking marker: clears its 9 × 10 cell, then draws the marker 0 or 2 px lower, switching
     * every two frames.
     */
    public final void drawMarker(Graphics graphics) {
        byte theme = data.getTheme();
        graphics.setColor(bgColors[theme]);
        graphics.fillRect(161, 176, 9, 10);
        bigSprites.draw(graphics, 161, 176 + (GameScreen.frameCount % 4 >= 2 ? 0 : 2), 22, colorIndex[data.getTheme()], 0);
    }

    /**
     * Sizes the option box from the longer option, capped at 8 characters. Options of 3 and 5
     * characters give width 5 × 14 + 22 = 92 and x 42. Both options are wrapped at 8 into
     * wrappedLines, and the height is rows × 16 + 14. boxLines, computed as length / 9 + 1 of the
     * first option, marks the row where the second option begins.
     */
    public final void layoutBox(String left, String right) {
        int leftLength = left.length();
        int rightLength = right.length();
        int maxLength;
        if (leftLength > 8 || rightLength > 8) {
            maxLength = 8;
        } else {
            maxLength = Math.max(leftLength, rightLength);
        }
        boxWidth = maxLength * 14 + 22;
        boxX = (176 - boxWidth) / 2;
        wrapCount = 0;
        wrapText(left, 8);
        wrapText(right, 8);
        boxHeight = wrapCount * 16 + 16 - 2;
        boxLines = left.length() / 9 + 1;
    }

    /**
     * Appends width-sized pieces of text to wrappedLines. The do-while adds one empty row for an
     * empty string.
     */
    public final void wrapText(String text, int width) {
        int length = text.length();
        int start = 0;
        int end;
        do {
            if ((end = start + width) < length) {
                wrappedLines[wrapCount++] = text.substring(start, end);
            } else {
                wrappedLines[wrapCount++] = text.substring(start);
            }
            start = end;
        } while (end < length);
    }

    /**
     * The prompt is repainted on redraw and the option box every frame. The first option's rows
     * use the highlight colour when it is selected, and the second option's rows from boxLines on
     * when it is. The arrow goes to row 0 or row boxLines.
     */
    public final void drawOptionBox(Graphics graphics, String title, String optionA, String optionB) {
        byte theme = data.getTheme();
        if (needRedraw) {
            drawBox(graphics, 0, 137, 176, 59, 0, theme);
            drawWrapped(graphics, title, 16, 146, 9, 100);
            needRedraw = false;
        }
        drawFooter(graphics);
        int x;
        int y;
        if (boxWidth == 0) {
            layoutBox(optionA, optionB);
        }
        drawBox(graphics, boxX, panelBaseY, boxWidth, boxHeight, 2, theme);

        int index;
        x = boxX + 11;
        y = panelBaseY + 8;
        graphics.setColor(selectedOption == 0 ? lightColors[theme] : darkColors[theme]);
        for (index = 0; index < wrapCount; index++) {
            if (index == boxLines) {
                graphics.setColor(selectedOption == 1 ? lightColors[theme] : darkColors[theme]);
            }
            graphics.drawString(wrappedLines[index], x, y + index * 16, Graphics.TOP | Graphics.LEFT);
        }
        drawArrow(graphics, boxX, y + 16 * (selectedOption * boxLines), false);
    }

    /**
     * Typing input. After a repaint, the count already typed becomes visibleLines and charPos
     * rewinds, so the next frame redraws those characters at once. Confirm on a finished page
     * turns to the next page, or to the next line if lastLine is set. Confirm mid-page draws the
     * rest of the page (18) next frame; the key stays pending until typeText clears it at the page
     * end.
     */
    public final void updateDialogBox() {
        if (needRedraw) {
            visibleLines = charPos - textStart + 1;
            charPos = textStart;
            return;
        }
        int code = gameScreen.getKeyAction();
        visibleLines = 1;
        if (code == 5 || code == 21) {
            if (pageDone) {
                if (lastLine) {
                    nextDialogLine();
                } else {
                    textStart = textEnd + 1;
                    textDone = true;
                }
                gameScreen.clearKeyAction();
            } else {
                visibleLines = 18;
            }
        }
    }

    /**
     * Mode 2 waits for the popup animation to finish, then confirm opens message 15.
     */
    public final void updatePopup() {
        if (popup.isFinished()) {
            int code = gameScreen.getKeyAction();
            gameScreen.clearKeyAction();
            if (code == 5 || code == 21) {
                setMessage((byte) 15);
            }
        }
    }

    public final void playSound(int id) {
        GameMIDlet.setCurrentSound(id);
    }

    /**
     * Opens the message box of the given kind from its first character and plays a sound for some
     * kinds. The key is consumed so the press that opened the box is not read again.
     */
    public final void setMessage(byte kind) {
        gameScreen.clearKeyAction();
        dialogBoxOpen = true;
        boxType = kind;
        needRedraw = true;
        boxScroll = 0;
        boxFinished = false;
        if (kind == 15 || kind == 6 || kind == 31 || kind == 33 || kind == 23 || kind == 20) {
            GameMIDlet.playSound(6, 1);
        }
    }

    /**
     * Message-box input. Confirm shows the next part of the text, or closes the box and continues
     * according to boxType.
     */
    public final void updateBox() {
        int code;
        if ((code = gameScreen.getKeyAction()) == 5 || code == 21) {
            gameScreen.clearKeyAction();
            if (!boxFinished) {
                // Text not fully shown yet: move on two rows of nine.
                boxScroll += 18;
                needRedraw = true;
                return;
            }
            // Kinds 2, 4 and 34 just close; kinds not listed fall back to the action grid input
            // (mode 1).
            dialogBoxOpen = false;
            switch (boxType) {
                case 0:
                    gameMode = 9;
                    timer = 0;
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
                    gameMode = 3;
                    return;

                case 6:
                case 7:
                case 8:
                    gameMode = 11;
                    return;

                case 9:
                    gameMode = 25;
                    return;

                case 15:
                    // After training, the ability's event script plays if due, then script 170 the
                    // first time, and otherwise the grid opens.
                    if (data.reachedAbilityEvent(skillIndex) && data.canTriggerEvent()) {
                        loadDialog(abilityCodes[skillIndex]);
                        return;
                    }
                    if (!data.isDialogSeen(170)) {
                        loadDialog(170);
                        return;
                    }
                    openMenu();
                    return;

                case 17:
                case 18:
                case 19:
                case 21:
                    gameMode = 24;
                    return;

                case 20:
                    setSlideUp();
                    return;

                case 22:
                    openLocation((byte) 27);
                    return;

                case 23:
                case 25:
                case 27:
                case 28:
                    openMenu();
                    return;

                case 24:
                    gameMode = 3;
                    return;

                case 26:
                    setMessage((byte) 28);
                    return;

                // Spends 60 stamina and 8 hours, staying in the current mode.
                case 29:
                    data.useStamina(60);
                    data.advanceHours(8);
                    return;

                case 30:
                    gameMode = 0;
                    dialogIndex++;
                    nextDialogLine();
                    return;

                case 31:
                case 32:
                case 33:
                    nextDialogLine();
                    return;

                default:
                    gameMode = 1;
                    break;
            }
        }
    }

    /**
     * Enters the given mode with a type 5 popup for the place of the current job.
     */
    public final void openLocation(byte state) {
        gameMode = state;
        popup = Popup.create(5, jobToPlace[data.getJob(0)], 88, 137);
    }

    /**
     * Buy-list input in mode 11. Up and down wrap over 0 to maxCursor, and confirm tries to buy.
     * 262144 turns to the next category and 524288 leaves.
     */
    public final void updateMenuInput2() {
        int code = gameScreen.getKeyAction();
        gameScreen.clearKeyAction();
        switch (code) {
            case 2:
            case 18:
                if (--listCursor < 0) {
                    listCursor = maxCursor;
                    return;
                }
                break;

            case 5:
            case 21:
                tryBuyItem();
                break;

            case 8:
            case 24:
                if (++listCursor > maxCursor) {
                    listCursor = 0;
                    return;
                }
                break;

            case 262144:
                setSlideDown();
                return;

            case 524288:
                setSlideUp();
                return;

            default:
                break;
        }
    }

    /**
     * Checks money, then ownership, then asks choice 10. Example prices: category 1 item 2 costs
     * 416; in categories above 4, cursor 3 costs 400.
     */
    public final void tryBuyItem() {
        int price = categoryIndex >= 0 && categoryIndex <= 4 ? itemPrices[categoryIndex][listCursor] : (listCursor + 1) * 100;
        if (data.getMoney() < price) {
            setMessage((byte) 8);
            return;
        }
        if (data.ownsItem(categoryIndex, listCursor)) {
            setMessage((byte) 7);
            return;
        }
        startChoice((byte) 10);
    }

    /**
     * Returns 4 whenever isMenuAllowed() holds, otherwise the stored location.
     */
    public final byte getLocation() {
        if (isMenuAllowed()) {
            return 4;
        }
        return location;
    }

    /**
     * Painting progress in mode 29: confirm advances the painting. On completion the message names
     * the painting before finishPainting clears it, so that order matters; otherwise the remaining
     * count is shown.
     */
    public final void updateJobAsk() {
        int code;
        if ((code = gameScreen.getKeyAction()) == 5 || code == 21) {
            gameScreen.clearKeyAction();
            if (data.advancePainting()) {
                setMessage(0);
                setMessage((byte) 23);
                data.finishPainting();
            } else {
                setMessage(1);
                setMessage((byte) 27);
            }
        }
    }

    /**
     * Builds text without opening a box. Codes 0, 2, 3, 5, 10 and the default build message, while
     * codes 4, 6, 7, 8 and 9 fill listNames and listValues for the pages.
     */
    public final void setMessage(int code) {
        switch (code) {
            case 0: {
                StringBuffer sb;
                (sb = new StringBuffer("\u7ec8\u4e8e\u5b8c\u6210\u4e86")).append(itemLists[5][data.getPainting((byte) 0)]);
                message = sb.toString();
                return;
            }

            case 2: {
                StringBuffer sb;
                (sb = new StringBuffer("\u606d\u559c\u4f60\uff0c\u4f60\u5df2\u901a\u8fc7\u5e94\u8058\uff0c\u5f97\u5230"))
                        .append(jobNames[data.getValue(0)]);
                sb.append("\u7684\u804c\u52a1\uff0c\u5de5\u4f5c\u5730\u70b9\u5728");
                sb.append(placeNames[data.getValue(1)]);
                sb.append("\uff0c\u8bf7\u81ea\u660e\u5929\u5f00\u59cb\u6bcf\u5468\u4e00\u5230\u4e94\u65e9\u4e5d\u70b9\u524d\u51c6\u65f6\u4e0a\u73ed\u3002");
                message = sb.toString();
                return;
            }

            case 3:
                message = (new StringBuffer("\u56e0\u4e3a\u8fdf\u5230\u6b21\u6570\u592a\u591a\uff0c\u4f60\u88ab\u89e3\u96c7\u4e86\u3002")).toString();
                return;

            // Job listing rows: name, a requirement header with one row per pair (or none), pay
            // and place. For example, {0, 6, 3, 3} gives six rows.
            case 4: {
                listCount = 0;
                listNames[listCount++] = jobNames[jobIndex];
                int length;
                if ((length = jobAbilityReq[jobIndex].length) != 1) {
                    listNames[listCount++] = "\u4efb\u804c\u8d44\u683c:";
                    for (int index = 0; index < length; index += 2) {
                        StringBuffer sb;
                        (sb = new StringBuffer(abilityNames[jobAbilityReq[jobIndex][index]])).append(":");
                        sb.append(jobAbilityReq[jobIndex][index + 1]);
                        listNames[listCount++] = sb.toString();
                    }
                } else {
                    listNames[listCount++] = "\u4efb\u804c\u8d44\u683c:\u65e0";
                }
                StringBuffer sb = new StringBuffer("\u65e5\u85aa:");
                listNames[listCount++] = sb.append(jobSalary[jobIndex]).toString();
                StringBuffer sb1 = new StringBuffer("\u5de5\u4f5c\u5730\u70b9:");
                listNames[listCount++] = sb1.append(placeNames[cityIndex]).toString();
                return;
            }

            case 5:
                message = (new StringBuffer(abilityNames[skillIndex])).append("\u80fd\u529b\u63d0\u9ad8").toString();
                return;

            case 6: {
                listCount = 0;
                int jobCode;
                if ((jobCode = data.getJob(0)) != -1) {
                    listNames[listCount++] = "\u5de5\u4f5c\u72b6\u51b5:";
                    StringBuffer sb = new StringBuffer("\u804c\u4f4d:");
                    listNames[listCount++] = sb.append(jobNames[jobCode]).toString();
                    StringBuffer sb1 = new StringBuffer("\u5de5\u4f5c\u5730\u70b9:");
                    listNames[listCount++] = sb1.append(placeNames[data.getJob(1)]).toString();
                    StringBuffer sb2 = new StringBuffer("\u65e5\u85aa:");
                    listNames[listCount++] = sb2.append(jobSalary[jobCode]).toString();
                    // A negative late count is shown as 0.
                    StringBuffer sb3;
                    (sb3 = new StringBuffer("\u8fdf\u5230:")).append(Math.max(data.getJobStat(1), 0));
                    listNames[listCount++] = sb3.append("\u6b21").toString();
                } else {
                    listNames[listCount++] = "\u5de5\u4f5c\u72b6\u51b5:\u65e0\u5de5\u4f5c";
                }
                int paintingIndex;
                if ((paintingIndex = data.getPainting((byte) 0)) != -1) {
                    StringBuffer sb;
                    (sb = new StringBuffer("\u6b63\u5728\u7ed8\u5236")).append(itemLists[5][paintingIndex]);
                    sb.append("\uff0c\u5269\u4f59\u65f6\u95f4");
                    sb.append(data.getPaintingRemaining());
                    listNames[listCount++] = sb.append("\u6b21").toString();
                    return;
                }
                break;
            }

            case 7:
                listCount = 0;
                for (int index = 0; index <= listMax; index++) {
                    listValues[listCount] = String.valueOf(data.getPaintingCount(index));
                    listNames[listCount++] = itemLists[5][index];
                }
                return;

            case 8:
                listCount = 0;
                for (int index = 0; index <= maxCursor; index++) {
                    int price = categoryIndex >= 0 && categoryIndex <= 4 ? itemPrices[categoryIndex][index] : (index + 1) * 100;
                    listValues[listCount] = String.valueOf(price);
                    listNames[listCount++] = itemLists[categoryIndex][index];
                }
                return;

            // Lists only owned items, with the level column set to item index + 1.
            case 9: {
                listCount = 0;
                byte flags[] = data.getOwnedItems(categoryIndex);
                for (int index = 0; index <= 6; index++) {
                    if (flags[index] != 0) {
                        listValues[listCount] = String.valueOf(index + 1);
                        listNames[listCount++] = itemLists[categoryIndex][index];
                    }
                }
                return;
            }

            case 10:
                // Rest of the current script line from the current page start, used as the mode 4
                // prompt.
                message = dialogLines[dialogIndex].substring(textStart);
                return;

            default: {
                StringBuffer sb;
                (sb = new StringBuffer("\u8fd8\u5dee")).append(data.getPaintingRemaining());
                sb.append("\u6b21\u5c31\u5b8c\u6210\u4e86\uff01");
                message = sb.toString();
                break;
            }
        }
    }

    /**
     * Either up or down flips the option. Confirm clears blocking before confirmChoice, so a
     * branch may open another choice or box.
     */
    public final void updateChoice() {
        int code = gameScreen.getKeyAction();
        gameScreen.clearKeyAction();
        switch (code) {
            case 2:
            case 8:
            case 18:
            case 24:
                selectedOption ^= 1;
                return;

            case 5:
            case 21:
                blocking = false;
                confirmChoice();
                break;

            default:
                break;
        }
    }

    /**
     * Applies the answered choice, where selectedOption 0 is the first option. Branches that fall
     * through on the second option just close the box and leave the mode as it was.
     */
    public final void confirmChoice() {
        switch (choiceIndex) {
            case 0:
                if (selectedOption == 0) {
                    openRecord();
                    return;
                }
                break;

            case 1:
                // Working needs not being late; otherwise message 22 shows first, and closing it
                // opens the same work popup. The second option treats the place like any other
                // through handleAction.
                if (selectedOption == 0) {
                    if (data.isLate()) {
                        setMessage((byte) 22);
                        return;
                    }
                    openLocation((byte) 27);
                    return;
                }
                handleAction(job);
                return;

            case 2:
                if (selectedOption == 0) {
                    data.applyJob(jobIndex, cityIndex);
                    setMessage((byte) 19);
                    return;
                }
                break;

            // Letter: read it on a slide-in page, or discard it and continue with the queue.
            case 3:
                if (selectedOption == 0) {
                    gameMode = 23;
                    resetSlide();
                    setMessage(2);
                    drawMessage();
                    return;
                }
                data.clearLetter();
                nextAction();
                return;

            // Accepting takes the offered job and resets lateness; in both cases the letter is
            // cleared.
            case 4:
                if (selectedOption == 0) {
                    gameMode = 39;
                    data.takeOfferedJob();
                    data.resetLateCount();
                    setMessage((byte) 20);
                } else {
                    gameMode = 23;
                    setSlideUp();
                }
                data.clearLetter();
                return;

            case 5:
                if (selectedOption == 0) {
                    setMessage((byte) 0);
                    return;
                }
                break;

            case 6:
                if (selectedOption == 0) {
                    gameMode = 23;
                    resetSlide();
                    setMessage(3);
                    drawMessage();
                    return;
                }
                nextAction();
                return;

            case 7:
                if (selectedOption == 0) {
                    gameMode = 33;
                    data.startPainting(listIndex);
                    setSlideUp();
                    return;
                }
                break;

            case 8:
                if (selectedOption == 0) {
                    setSlideUp();
                    return;
                }
                break;

            case 9:
                if (selectedOption == 0) {
                    loadDialog(data.pickDialog((byte) 2));
                    return;
                }
                break;

            case 10:
                if (selectedOption == 0) {
                    int price = categoryIndex >= 0 && categoryIndex <= 4 ? itemPrices[categoryIndex][listCursor] : (listCursor + 1) * 100;
                    data.buyItem(categoryIndex, listCursor, price);
                    setMessage((byte) 6);
                }
                break;

            case 11:
                // Saves only on the first option; both options continue to mode 8 at location 4.
                if (selectedOption == 0) {
                    data.saveGame(1);
                }
                gameMode = 8;
                location = 4;
                setState(location);
                return;

            default:
                break;
        }
    }

    /**
     * Mode 4 input. Confirm adds selectedOption to dialogIndex, then nextDialogLine moves past the
     * chosen option line.
     */
    public final void updateAction() {
        int code = gameScreen.getKeyAction();
        gameScreen.clearKeyAction();
        switch (code) {
            case 2:
            case 8:
            case 18:
            case 24:
                selectedOption ^= 1;
                return;

            case 5:
            case 21:
                dialogIndex += selectedOption;
                gameMode = 0;
                nextDialogLine();
                break;

            default:
                break;
        }
    }

    /**
     * The stats page only responds to 524288, which slides it out.
     */
    public final void updateStop() {
        if (gameScreen.getKeyAction() == 524288) {
            setSlideUp();
            gameScreen.clearKeyAction();
        }
    }

    /**
     * Runs once: the box it opens takes priority in update from the next tick. Closing kind 24
     * returns to map mode 3.
     */
    public final void startTimerA() {
        setMessage((byte) 24);
        data.advanceHours(100);
        data.useStamina(60);
        gameScreen.clearKeyAction();
    }

    /**
     * Mode 28: confirm shows the kind returned by data.doWork and spends 60 stamina.
     */
    public final void updateLevel() {
        int code;
        if ((code = gameScreen.getKeyAction()) == 5 || code == 21) {
            setMessage(data.doWork());
            data.useStamina(60);
        }
    }

    /**
     * Date place picking on the map (mode 18), with directions taken from placeLinks. If the
     * cursor place is left of the view or within 30 px of its right edge, the background scrolls
     * (mode 16 or 15) and then returns here. Example: offset 0 and x 204 give 176 - 204 = -28 <
     * 30, so mode 15. Confirm does nothing on places 2, 3, 4, 10 and 11; elsewhere canDateAt picks
     * script 191, storing the date, or script 192.
     */
    public final void updateDrive() {
        int code = gameScreen.getKeyAction();
        gameScreen.clearKeyAction();
        switch (code) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 18:
            case 20:
            case 22:
            case 24: {
                // 2/4/6/8 and 18/20/22/24 both map to the four link directions
                int offset = code % 16;
                byte next;
                if ((next = (byte) placeLinks[placeIndex][offset / 2 - 1]) != -1) {
                    placeIndex = next;
                }
                int offsetX = background.getOffset();
                if (mapPositions[placeIndex][0] < offsetX) {
                    background.setReturnTarget(gameMode);
                    gameMode = 16;
                    return;
                }
                if ((offsetX + 176) - mapPositions[placeIndex][0] < 30) {
                    background.setReturnTarget(gameMode);
                    gameMode = 15;
                    return;
                }
                break;
            }

            case 5:
            case 21:
                if (placeIndex != 4 && placeIndex != 11 && placeIndex != 2 && placeIndex != 10 && placeIndex != 3) {
                    if (data.canDateAt(placeIndex)) {
                        data.setDate(menuIndex, placeIndex);
                        loadDialog(191);
                    } else {
                        loadDialog(192);
                    }
                    setState(location);
                    break;
                }
                return;

            default:
                break;
        }
    }

    /**
     * True in script modes 0 and 4, or while a modal box is open.
     */
    public static final boolean canAct() {
        if (gameMode == 0 || gameMode == 4 || dialogBoxOpen || blocking) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the map cursor at the current place (4 at home). The map scrolls to 0 for places 0,
     * 1, 2, 4, 5, 8 and 12, and to 124 otherwise.
     */
    public final void selectJob() {
        job = getLocation();
        if (job == 0 || job == 1 || job == 2 || job == 4 || job == 5 || job == 8 || job == 12) {
            background.setOffset(0);
            return;
        } else {
            background.setOffset(124);
            return;
        }
    }

    /**
     * Mode 25 input: a wrap-around cursor; confirm picks the row, and 262144 collapses the panel.
     */
    public final void updateList() {
        int code = gameScreen.getKeyAction();
        gameScreen.clearKeyAction();
        switch (code) {
            case 5:
            case 21:
                selectListItem();
                return;

            case 2:
            case 18:
                if (--menuIndex < 0) {
                    menuIndex = menuMax;
                }
                return;

            case 8:
            case 24:
                if (++menuIndex > menuMax) {
                    menuIndex = 0;
                }
                return;

            case 262144:
                stopPanel();
                return;
        }
    }

    /**
     * Acts on the picked row, translated through menuOrder, according to the open tab.
     */
    public final void selectListItem() {
        int code = menuOrder[menuIndex];
        switch (activeTab) {
            case 1:
                if (code == 0) {
                    enterPlace(activeTab);
                    return;
                }
                if (code == 1) {
                    openLocation((byte) 28);
                    return;
                }
                stopPanel();
                return;

            case 2:
                if (code == 0) {
                    enterPlace(activeTab);
                    return;
                }
                if (code == 1) {
                    openLocation((byte) 28);
                    return;
                }
                if (code == 2) {
                    if (!data.hasStamina(60)) {
                        showNoMoney();
                        return;
                    }
                    if (data.getPainting((byte) 0) == -1) {
                        openStatsScreen();
                        return;
                    }
                    openCity();
                    return;
                }
                stopPanel();
                return;

            case 4:
                if (code == 0) {
                    enterPlace(activeTab);
                    return;
                }
                if (code == 1) {
                    gameMode = 24;
                    resetSlide();
                    jobIndex = data.getListedJob(pageIndex);
                    cityIndex = data.getListedPlace(pageIndex);
                    setMessage(4);
                    drawJobPanel();
                    return;
                }
                stopPanel();
                return;

            case 10:
                if (code == 2) {
                    stopPanel();
                    return;
                }
                // Tab 10 rows 0 and 1 open the date map at place 4 with the map scrolled to 0.
                gameMode = 18;
                setState((byte) 17);
                placeIndex = 4;
                background.setOffset(0);
                return;

            case 11:
                if (code == 4) {
                    stopPanel();
                    return;
                }
                if (code == 1) {
                    byte kind;
                    if ((kind = data.getHerLocation()) == 15) {
                        loadDialog(203);
                        return;
                    }
                    if (kind == 101) {
                        loadDialog(207);
                        return;
                    }
                    loadDialog(204);
                    return;
                }
                if (code == 3) {
                    if (!data.isDialogSeen(164) && data.canTriggerEvent()) {
                        loadDialog(164);
                        return;
                    }
                    if (data.rollStreetEvent()) {
                        loadDialog(GameMIDlet.randomInt(2) == 0 ? 216 : 217);
                        return;
                    }
                    gameMode = 3;
                    selectJob();
                    setState((byte) 17);
                    playSound(1);
                    return;
                }
                // The remaining visit rows move to jobCodes[code] and play a pending script if
                // there is one; otherwise the grid opens.
                location = jobCodes[code];
                if (!startActionCheck(1)) {
                    openMenu();
                }
                setState(location);
                return;

            case 12: {
                if (code == 4) {
                    stopPanel();
                    return;
                }
                if (code == 0) {
                    resetSlide();
                    drawStatsScreen();
                    gameMode = 10;
                    return;
                }
                if (code == 3) {
                    openTask();
                    return;
                }
                int slot;
                // Rows 1 and 2 show the items of the category data.findOwnedCategory(-1,
                // menuIndex) returns, or message 9 when it returns -1.
                if ((slot = data.findOwnedCategory(-1, menuIndex)) == -1) {
                    setMessage((byte) 9);
                    return;
                }
                gameMode = 26;
                categoryIndex = slot;
                setMessage(9);
                drawCategoryPage();
                resetSlide();
                break;
            }

            default:
                break;
        }
    }

    /**
     * The work status page only responds to 524288, which slides it out.
     */
    public final void updateCity() {
        if (gameScreen.getKeyAction() == 524288) {
            gameScreen.clearKeyAction();
            setSlideUp();
        }
    }

    /**
     * Opens the work status page sliding in (mode 31).
     */
    public final void openTask() {
        gameMode = 31;
        setMessage(6);
        drawReturn();
        resetSlide();
    }

    /**
     * Map input in mode 3, moving job the way updateDrive moves placeIndex. On confirm, only place
     * 4 is allowed from hour 23 to before 7. A workplace asks choice 1, and other places go to
     * handleAction.
     */
    public final void updateTask() {
        int code;
        if ((code = gameScreen.getKeyAction()) == 0) {
            return;
        }
        gameScreen.clearKeyAction();
        switch (code) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 18:
            case 20:
            case 22:
            case 24: {
                // 2/4/6/8 and 18/20/22/24 both map to the four link directions
                int offset = code % 16;
                byte next;
                if ((next = (byte) placeLinks[job][offset / 2 - 1]) != -1) {
                    job = next;
                }
                int offsetX = background.getOffset();
                if (mapPositions[job][0] < offsetX) {
                    background.setReturnTarget(gameMode);
                    gameMode = 16;
                    return;
                }
                if ((offsetX + 176) - mapPositions[job][0] < 30) {
                    background.setReturnTarget(gameMode);
                    gameMode = 15;
                    return;
                }
                break;
            }

            case 5:
            case 21:
                if (isBusy() && job != 4) {
                    showNoMoney();
                    return;
                }
                if (job != 4 && data.isWorkplace(job)) {
                    startChoice((byte) 1);
                    return;
                }
                handleAction(job);
                break;

            default:
                break;
        }
    }

    /**
     * Acts on arrival at a map place. Places 0, 8 and 2 and the default case cost 10 stamina and
     * one hour, then load script 190 or pickDialog(0); place 2 hides the info bar instead of
     * changing scene. Place 4 goes home, and an hour passes only when coming from elsewhere.
     * Places 5, 6, 10, 11, 13 and 14 only show a message.
     */
    public final void handleAction(byte action) {
        switch (action) {
            case 0:
            case 8:
                if (data.hasStamina(10)) {
                    data.useStamina(10);
                    data.advanceHours(1);
                    location = job;
                    loadDialog(190);
                    setState(location);
                    return;
                }
                showNoMoney();
                return;

            case 2:
                if (data.hasStamina(10)) {
                    data.useStamina(10);
                    data.advanceHours(1);
                    location = job;
                    loadDialog(190);
                    skipDraw = true;
                    return;
                }
                showNoMoney();
                return;

            case 4:
                playSound(0);
                if (location != 4) {
                    data.advanceHours(1);
                }
                if (!data.isDialogSeen(163) && data.canTriggerEvent()) {
                    loadDialog(163);
                    return;
                }
                location = job;
                if (!startActionCheck(0)) {
                    openMenu();
                }
                setState(location);
                return;

            case 5:
            case 13:
                setMessage((byte) 10);
                return;

            case 6:
                setMessage((byte) 11);
                return;

            case 10:
            case 11:
            case 14:
                setMessage((byte) 12);
                return;

            default:
                if (data.hasStamina(10)) {
                    data.useStamina(10);
                    data.advanceHours(1);
                    location = job;
                    loadDialog(data.pickDialog((byte) 0));
                    setState(location);
                    gameScreen.clearKeyAction();
                    return;
                }
                showNoMoney();
                return;
        }
    }

    /**
     * True while script 171 is unseen, the player is at home and data.isEventDue() holds.
     */
    public final boolean isSpecialEventDue() {
        if (data.isDialogSeen(171)) {
            return false;
        }
        if (isMenuAllowed() && data.isEventDue()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Plays a script on arrival if one is due: 171 first, then pickDialog(0), then for flag 0 a
     * random home event, 218 or 219. False means nothing was loaded and the caller opens the grid.
     */
    public final boolean startActionCheck(int flag) {
        if (isSpecialEventDue()) {
            loadDialog(171);
            return true;
        }
        int jobCode;
        if ((jobCode = data.pickDialog((byte) 0)) != -1) {
            loadDialog(jobCode);
            return true;
        }
        if (flag == 0 && data.rollHomeEvent()) {
            loadDialog(GameMIDlet.randomInt(2) == 0 ? 218 : 219);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Changes the scene. In modes 8 and 36 only the background theme is set. Otherwise, when
     * Background.startLoading returns true, the transition 13 → 21 → 14 → 22 starts, saving
     * gameMode so mode 22 can restore it.
     */
    public final void setState(byte state) {
        if (gameMode != 8 && gameMode != 36) {
            if (background.startLoading(state)) {
                savedMode = gameMode;
                gameMode = 13;
                pressCount = 0;
            }
            return;
        }
        background.setTheme(state);
    }

    /**
     * Away from home this shows message 5. At home it plays script 166 the first time and message
     * 4 afterwards.
     */
    public final void showNoMoney() {
        if (!isMenuAllowed()) {
            setMessage((byte) 5);
            return;
        }
        if (!data.isDialogSeen(166)) {
            loadDialog(166);
            return;
        } else {
            setMessage((byte) 4);
            return;
        }
    }

    /**
     * True when the shown listing is exactly the current job at the current place.
     */
    public final boolean canAffordMaybe() {
        if (jobIndex == data.getJob(0) && cityIndex == data.getJob(1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Listing input in mode 24. Confirm refuses the current job (21), a pending application (18)
     * or unmet requirements (17); otherwise it asks choice 2.
     */
    public final void updateWait() {
        int code = gameScreen.getKeyAction();
        gameScreen.clearKeyAction();
        switch (code) {
            case 5:
            case 21:
                if (canAffordMaybe()) {
                    setMessage((byte) 21);
                    return;
                }
                if (data.hasPendingApplication()) {
                    setMessage((byte) 18);
                    return;
                }
                if (canGetJob()) {
                    startChoice((byte) 2);
                    return;
                }
                setMessage((byte) 17);
                return;

            case 262144:
                setSlideDown();
                return;

            case 524288:
                setSlideUp();
                break;

            default:
                break;
        }
    }

    /**
     * Gift list input in mode 6: a wrap-around cursor, confirm asks choice 8, and 262144 turns the
     * page.
     */
    public final void updateShop() {
        int code = gameScreen.getKeyAction();
        gameScreen.clearKeyAction();
        switch (code) {
            case 2:
            case 18:
                if (--listCursor < 0) {
                    listCursor = maxCursor;
                    return;
                }
                break;

            case 5:
            case 21:
                startChoice((byte) 8);
                return;

            case 8:
            case 24:
                if (++listCursor > maxCursor) {
                    listCursor = 0;
                    return;
                }
                break;

            case 262144:
                setSlideDown();
                return;

            case 524288:
                // Moves dialogIndex on first; handleBack's nextDialogLine then advances again, so
                // leaving resumes two lines on unless the skipped line jumps.
                dialogIndex++;
                setSlideUp();
                break;

            default:
                break;
        }
    }

    /**
     * Owned-items view input in mode 26: only page turning and leaving.
     */
    public final void updateMap() {
        int code = gameScreen.getKeyAction();
        gameScreen.clearKeyAction();
        switch (code) {
            case 262144:
                setSlideDown();
                return;

            case 524288:
                setSlideUp();
                break;

            default:
                break;
        }
    }

    /**
     * Forces a repaint of the bottom box in the incrementally drawn states. It also skips the
     * random-cell phase of a transition: mode 13 jumps to load wait 21 and mode 14 to its end, 22.
     */
    public final void resetView() {
        switch (gameMode) {
            case 0:
            case 4:
            case 32:
            case 35:
                needRedraw = true;
                break;

            case 13:
                gameMode = 21;
                break;

            case 14:
                gameMode = 22;
                break;
        }
        if (dialogBoxOpen || blocking) {
            needRedraw = true;
        }
    }

    /**
     * Checks hasStamina(10), then spends cost stamina and hours and shows a type 5 popup in mode
     * 2. It also records skillIndex and builds the ability-raised text; updatePopup opens box 15
     * once the popup finishes.
     */
    public final void startShop(int shopIndex, byte cost, byte hours) {
        if (!data.hasStamina(10)) {
            showNoMoney();
            return;
        }
        data.useStamina(cost);
        data.advanceHours(hours);
        gameMode = 2;
        popup = Popup.create(5, shopIndex, 88, 137);
        skillIndex = shopIndex;
        setMessage(5);
    }

    /**
     * Sizes the list panel from menuMax. For example, index 3 gives top 40, full bottom 148 and a
     * start at 60, growing 20 px per tick.
     */
    public final void setOffsetFor(int index) {
        panelY = panelStartY[index - 1];
        panelTarget = panelEndY[index - 1];
        panelTop = panelY + 20;
        panelCur = panelTop;
        panelVel = 20;
    }

    /**
     * Starts collapsing the panel from full height; scrollPanel returns to mode 1 at panelTop.
     */
    public final void stopPanel() {
        panelCur = panelTarget;
        panelVel = -20;
    }

    /**
     * Training after choice 0. Tabs 1 to 4 train abilities 0 to 3, tab 6 trains 4 and tab 7 trains
     * 5 without a check. Tab 8 trains 6 through canDressUp at a cost of 10 and no hours; refusals
     * show message 13 or 14.
     */
    public final void openRecord() {
        switch (activeTab) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (data.canTrain(activeTab - 1)) {
                    startShop(activeTab - 1, (byte) 25, (byte) 4);
                    return;
                }
                setMessage((byte) 13);
                return;

            case 6:
                if (data.canTrain(activeTab - 2)) {
                    startShop(activeTab - 2, (byte) 25, (byte) 4);
                    return;
                }
                setMessage((byte) 13);
                return;

            case 7:
                startShop(activeTab - 2, (byte) 25, (byte) 4);
                return;

            case 8:
                if (data.canDressUp()) {
                    startShop(activeTab - 2, (byte) 10, (byte) 0);
                    return;
                }
                setMessage((byte) 14);
                break;

            default:
                break;
        }
    }

    /**
     * Opens the painting list in mode 33 with getAbility(1) entries; ability 3 gives listMax 2,
     * meaning three paintings.
     */
    public final void openStatsScreen() {
        gameMode = 33;
        listIndex = 0;
        listMax = data.getAbility(1) - 1;
        resetSlide();
        setMessage(7);
        drawPanelNames();
    }

    /**
     * Painting progress prompt in mode 29 with a type 5 popup of value 1.
     */
    public final void openCity() {
        gameMode = 29;
        popup = Popup.create(5, 1, 88, 137);
        setMessage((byte) 29);
    }

    /**
     * Maps the tab to an ability the same way openRecord does. A maxed ability shows message 34;
     * otherwise choice 0 opens with the tab's training prompt.
     */
    public final void enterPlace(int tab) {
        int cursor = 0;
        int abilityIndex;
        if (tab != 1 && tab != 2 && tab != 3 && tab != 4) {
            abilityIndex = tab - 2;
        } else {
            abilityIndex = tab - 1;
        }
        if (data.isAbilityMax(abilityIndex)) {
            setMessage((byte) 34);
            return;
        }
        activeTab = tab;
        startChoice((byte) 0);
    }

    /**
     * Identity order for count rows, with menuMax as the last index.
     */
    public final void initList(int count) {
        for (int index = 0; index < count; index++) {
            menuOrder[index] = index;
        }
        menuMax = count - 1;
    }

    /**
     * Opens a slide-down list for the tab. Tab 2 relies on updateOptions having filled menuOrder
     * and menuMax through countWorkOptions. setOffsetFor uses menuMax, so it must be from 1 to 4.
     */
    public final void openCategory(int tab) {
        switch (tab) {
            case 1:
                menuItems = writeOptions;
                initList(writeOptions.length);
                break;

            case 2:
                menuItems = paintOptions;
                break;

            case 4:
                menuItems = computerOptions;
                initList(computerOptions.length);
                break;

            case 10:
                menuItems = dayNames;
                initList(dayNames.length);
                break;

            case 11:
                menuItems = visitOptions;
                menuMax = countOptions();
                break;

            case 12:
                menuItems = viewOptions;
                initList(viewOptions.length);
                break;

            default:
                break;
        }
        setOffsetFor(menuMax);
        activeTab = tab;
        gameMode = 25;
        menuIndex = 0;
    }

    /**
     * Visit rows for the current place. At location 4, entry 0 matches and is hidden, entries 1, 2
     * and 3 are added, and 4 closes the list. menuOrder becomes {1, 2, 3, 4} and the result is 3,
     * the last row index.
     */
    public final int countOptions() {
        int count = 0;
        for (int index = 0; index < 3; index++) {
            if (jobCodes[index] != location) {
                menuOrder[count++] = index;
            }
        }
        if (location == 4) {
            menuOrder[count++] = 3;
        }
        menuOrder[count] = 4;
        return count;
    }

    /**
     * Painting tab rows: row 0 always, row 1 if hasHomeJob(1), row 2 if ability 1 is above 0, and
     * the closing row 3. It returns the last index; updateOptions opens the list only when that is
     * above 1.
     */
    public final int countWorkOptions() {
        int count = 0;
        int[] order = menuOrder;
        count++;
        order[0] = 0;
        if (data.hasHomeJob(1)) {
            int[] order1 = menuOrder;
            count++;
            order1[1] = 1;
        }
        if (data.getAbility(1) > 0) {
            menuOrder[count++] = 2;
        }
        menuOrder[count] = 3;
        return count;
    }

    /**
     * At home this returns 14 when getHomeState() is 1 and 7 otherwise; elsewhere it returns
     * levelThresholds for the theme.
     */
    public final byte getTimeLimit() {
        if (isMenuAllowed()) {
            if (data.getHomeState() == 1) {
                return 14;
            } else {
                return 7;
            }
        } else {
            return levelThresholds[data.getTheme()];
        }
    }

    public final boolean containsAction(int action) {
        for (int index = 0; index < availableCount; index++) {
            if (availableActions[index] == action) {
                return true;
            }
        }
        return false;
    }

    /**
     * Action grid input: the key action value itself is the action code, and it must be one of the
     * offered actions. From hour 23 to before 7 only codes 9 and 12 proceed. Each code then opens
     * a list, a training choice, a chat or a message.
     */
    public final void updateOptions() {
        int code;
        if ((code = gameScreen.getKeyAction()) == 0) {
            return;
        }
        gameScreen.clearKeyAction();
        if (!containsAction(code)) {
            return;
        }
        if (isBusy() && code != 12 && code != 9) {
            showNoMoney();
            return;
        }
        switch (code) {
            case 1:
                if (data.hasHomeJob(0)) {
                    openCategory(code);
                    return;
                }
                enterPlace(code);
                return;

            case 2:
                menuMax = countWorkOptions();
                if (menuMax > 1) {
                    openCategory(code);
                    return;
                }
                enterPlace(code);
                return;

            case 3:
            case 6:
            case 7:
            case 8:
                enterPlace(code);
                return;

            case 4:
                if (data.isDialogSeen(182)) {
                    openCategory(code);
                    return;
                }
                enterPlace(code);
                return;

            case 5:
                if (location == data.getHerLocation()) {
                    if (data.hasStamina(5)) {
                        startChoice((byte) 9);
                        return;
                    }
                    setMessage((byte) 0);
                    return;
                }
                setMessage((byte) 1);
                return;

            case 9:
                startChoice((byte) 5);
                return;

            case 10:
                openCategory(code);
                break;

            case 11:
            case 12:
                openCategory(code);
                return;

            default:
                break;
        }
    }
}
