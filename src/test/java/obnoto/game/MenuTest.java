/*
 * Drives the start of the program through Phone, pressing keys and painting frames one at a time:
 * the splash, the main menu's sound, help, about and load entries, the two lead forms and pausing.
 * It checks the results through the screen's fields, where screenState 2 is the main menu, 4 the
 * game, 5 the slot list, 6 the load prompt, 9 help and 10 about.
 */
package obnoto.game;

import static obnoto.game.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

/** The jobs of the start, the main menu and the lead forms. */
class MenuTest {

  @Test
  void splashAndSoundPromptLeadToTheMainMenu() {
    // boot has already gone past the splash, so resetting these two fields replays it from its
    // first step.
    boot();
    set(screenClass(), "screenState", 0); // as the program starts
    set(screen, "stateTimer", 0);
    splash();
    press(SOFT1); // 是
    assertTrue(is(screenClass(), "soundOn"));
    until("main menu", 100, () -> screenState() == 2);
    // A menuFirst of 1 hides the first entry, so the cursor starts on 新游戏.
    assertEquals(1, num(screen, "menuFirst")); // no 返回游戏 before a game
    assertEquals(1, num(screen, "menuCursor"));
  }

  @Test
  void soundEntryTurnsSoundOffAndOn() {
    menu();
    boolean before = is(screenClass(), "soundOn");
    chooseMenu(3);
    assertEquals(!before, is(screenClass(), "soundOn"));
    // The cursor stays on the sound entry, so a second fire toggles it back.
    press(FIRE);
    assertEquals(before, is(screenClass(), "soundOn"));
  }

  @Test
  void helpTurnsItsPagesAndGoesBack() {
    menu();
    chooseMenu(4);
    assertEquals(9, screenState());
    assertEquals("帮助 1\r\n帮助 2\r\n帮助 3", get(screen, "pageText"));
    press(SOFT1);
    // stateTimer holds the first line shown; with one line per page, it wraps from 2 back to 0.
    assertEquals(2, num(screen, "stateTimer")); // the second page starts at line 2
    press(SOFT1);
    assertEquals(0, num(screen, "stateTimer")); // after the last page, the first again
    press(SOFT2);
    assertEquals(2, screenState());
  }

  @Test
  void aboutShowsItsPageAndGoesBack() {
    menu();
    chooseMenu(5);
    assertEquals(10, screenState());
    assertEquals("关于", get(screen, "pageText"));
    press(SOFT2);
    assertEquals(2, screenState());
    assertEquals(5, num(screen, "menuCursor"));
  }

  static String formTitle() {
    return ((Form) get(midlet, "form")).getTitle();
  }

  @Test
  void newGameTakesBothLeadsIntoTheActionMenu() {
    newGameForm(1);
    assertEquals("男主角信息", formTitle());
    // An impossible date raises an alert and leaves the male lead form up.
    form("王", "2", "31", false); // there is no 31 February
    assertNotNull(get(midlet, "alert"));
    assertEquals("男主角信息", formTitle());
    form("王", "5", "20", false);
    assertEquals("女主角信息", formTitle());
    form("李", "2", "14", false);
    until("intro", 10, () -> scene() != null && state() == 35);
    assertEquals(99, num(scene(), "dialogId"));
    toActionMenu();
    assertEquals("王", get(cls("GameState"), "maleName"));
    assertEquals("李", get(cls("GameState"), "femaleName"));
    assertEquals(1, num(screenClass(), "savedSlot"));
  }

  @Test
  void leadFormRefusesBadDatesAndNamesAndGoesBack() {
    newGameForm(0);
    // Each row is name, month and day: an empty name, months 0 and 13, 2/29, 4/31, day 0 and
    // fields that are not numbers.
    String[][] refused = {{"", "5", "1"}, {"王", "0", "1"}, {"王", "13", "1"}, {"王", "2", "29"},
        {"王", "4", "31"}, {"王", "4", "0"}, {"王", "-", "1"}, {"王", "5", "-"}};
    for (String[] f : refused) {
      set(midlet, "alert", null);
      form(f[0], f[1], f[2], false);
      assertNotNull(get(midlet, "alert"), String.join("/", f));
      assertEquals("男主角信息", formTitle());
    }
    form("王", "12", "31", false);
    assertEquals("女主角信息", formTitle());
    // Going back from the second form closes it, and the next frame shows the main menu.
    form("", "", "", true); // 返回
    assertNull(get(midlet, "form"));
    frame();
    assertEquals(2, screenState());
  }

  @Test
  void loadRefusesAnEmptySlotAndRestoresASavedDay() {
    newGame();
    set(player(), "day", 20);
    set(player(), "money", 1234);
    // Writes the current day to the first slot, as waking does.
    call(player(), "accessRecordStore", 1); // the day as waking saves it, in the first slot
    menu();
    chooseMenu(2);
    // An empty slot keeps the list on screen (5), while a saved one moves on to the load prompt
    // (6).
    pickSlot(2); // never saved
    assertEquals(5, screenState());
    pickSlot(0);
    assertEquals(6, screenState());
    press(FIRE); // 是
    until("loaded game", 10, () -> screenState() == 4);
    toActionMenu();
    assertEquals(20, num(player(), "day"));
    assertEquals(1234, num(player(), "money"));
    assertEquals("王", get(cls("GameState"), "maleName"));
  }

  @Test
  void softKeyPausesIntoTheMenuAndResumes() {
    newGame();
    // Pausing keeps the same scene object, and 返回游戏 resumes it unchanged.
    Object game = scene();
    press(SOFT1);
    assertEquals(2, screenState());
    assertEquals(0, num(screen, "menuFirst"));
    assertEquals(0, num(screen, "menuCursor"));
    press(FIRE); // 返回游戏
    assertEquals(4, screenState());
    assertSame(game, scene());
    until("action menu", 10, () -> state() == 1);
  }

  @Test
  void softKeyDoesNotPauseOverThePanels() {
    newGame();
    play(170);
    submenu(12, 0); // the status page
    settled(10);
    // Over the status page the soft key is ignored: the game stays in state 4 and the page in
    // state 10.
    press(SOFT1);
    assertEquals(4, screenState());
    assertEquals(10, state());
  }
}
