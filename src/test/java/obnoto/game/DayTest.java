package obnoto.game;

import static obnoto.game.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of a day in the game, each from a new game's action menu at home. */
class DayTest {

  @BeforeEach
  void newDay() {
    newGame();
  }

  static int target() {
    return num(cls("GameScreen2"), "selectedTarget");
  }

  static int dialog() {
    return num(panel(), "dialogId");
  }

  static Object me() {
    return player();
  }

  @Test
  void roomsChangeTheTargetAndItsBackground() {
    submenu(11, 2); // kitchen
    toActionMenu();
    assertEquals(16, target());
    assertEquals(16, num(get(panel(), "panel"), "type"));
    submenu(11, 1); // bedroom, through one of its dialogs
    toActionMenu();
    assertEquals(15, target());
    assertEquals(15, num(get(panel(), "panel"), "type"));
  }

  @Test
  void mapFollowsLocationLinksAndEntersAPlace() {
    play(164); // the first visit to the map plays 164 instead
    map();
    assertEquals(4, num(panel(), "targetIndex"));
    press(RIGHT); // 家 -> KTV
    press(DOWN); // KTV -> 西餐厅
    assertEquals(9, num(panel(), "targetIndex"));
    int energy = num(me(), "energy");
    press(FIRE);
    assertEquals(182, dialog()); // the event of that place
    assertEquals(energy - 10, num(me(), "energy"));
    assertEquals(8, num(me(), "hour"));
    talk();
    until("map again", 100, () -> state() == 3 && !showing());
  }

  @Test
  void shopSellsWithEnoughMoneyOnly() {
    play(164);
    map();
    press(UP); // 家 -> 时装店
    press(FIRE);
    talk();
    settled(11);
    press(FIRE); // 漂亮的七分裤, 198, with no money
    assertEquals(8, num(panel(), "messageId"));
    dismiss();
    set(me(), "money", 300);
    settled(11);
    press(FIRE);
    answer(0);
    assertEquals(6, num(panel(), "messageId"));
    assertEquals(102, num(me(), "money"));
    assertEquals(1, ((byte[][]) get(me(), "slotCompletion"))[0][0]);
  }
}
