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
    return num(scene(), "dialogId");
  }

  @Test
  void roomsChangeTheTargetAndItsBackground() {
    submenu(11, 2); // kitchen
    toActionMenu();
    assertEquals(16, target());
    assertEquals(16, num(get(scene(), "background"), "type"));
    submenu(11, 1); // bedroom, through one of its dialogs
    toActionMenu();
    assertEquals(15, target());
    assertEquals(15, num(get(scene(), "background"), "type"));
  }

  @Test
  void mapFollowsLocationLinksAndEntersAPlace() {
    play(164); // the first visit to the map plays 164 instead
    map();
    assertEquals(4, num(scene(), "markerPlace"));
    press(RIGHT); // 家 -> KTV
    press(DOWN); // KTV -> 西餐厅
    assertEquals(9, num(scene(), "markerPlace"));
    int energy = num(player(), "energy");
    press(FIRE);
    assertEquals(182, dialog()); // the event of that place
    assertEquals(energy - 10, num(player(), "energy"));
    assertEquals(8, num(player(), "hour"));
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
    assertEquals(8, num(scene(), "messageId"));
    dismiss();
    set(player(), "money", 300);
    settled(11);
    press(FIRE);
    answer(0);
    assertEquals(6, num(scene(), "messageId"));
    assertEquals(102, num(player(), "money"));
    assertEquals(1, ((byte[][]) get(player(), "ownedItems"))[0][0]);
  }

  static byte[][] skills() {
    return (byte[][]) get(player(), "skills");
  }

  @Test
  void trainingNeedsTheBookOfTheLevel() {
    play(161); // unlocks literature and gives its first book
    skills()[0][1] = 9; // one practice short of level 1
    action(1);
    answer(0);
    until("training", 30, () -> state() == 2);
    until("practice done", 30, () -> {
      press(FIRE);
      return showing();
    });
    dismiss();
    assertEquals(1, skills()[0][0]);
    toActionMenu();
    action(1);
    answer(0);
    assertEquals(13, num(scene(), "messageId")); // no book for level 1
    assertEquals(1, skills()[0][0]);
  }

  @Test
  void writingJobStartedTooLateIsNotHandedIn() {
    play(161);
    bytes(player(), "job")[0] = 0; // a writing job, as taking it sets it
    bytes(player(), "attendance")[1] = 0;
    set(player(), "hour", 17);
    int energy = num(player(), "energy");
    submenu(1, 1); // 开始工作
    until("work", 30, () -> state() == 28);
    press(FIRE);
    assertEquals(26, num(scene(), "messageId")); // no time left to hand it in
    dismiss();
    assertEquals(28, num(scene(), "messageId")); // start earlier next time
    dismiss();
    toActionMenu();
    assertEquals(energy - 60, num(player(), "energy"));
    assertEquals(-1, bytes(player(), "attendance")[0]); // not handed in
  }

  @Test
  void jobOfferApplicationReplyWorkAndPay() {
    call(player(), "markDialogSeen", 182); // seen at 西餐厅, as the map test shows
    play(166);
    int[] cards = (int[]) get(player(), "jobOffers");
    cards[0] = 15; // 洗碗工, no requirement
    cards[1] = 1; // at 中餐厅
    submenu(4, 1);
    settled(24);
    press(FIRE);
    answer(0); // 申请
    assertEquals(19, num(scene(), "messageId"));
    dismiss();
    settled(24);
    press(SOFT2);
    until("job menu", 30, () -> state() == 25);
    press(SOFT2);
    for (int night = 0; night < 3; night++) { // Friday to Monday: the reply comes then
      toActionMenu();
      sleep(false);
    }
    answer(0); // read the letter
    settled(23);
    press(FIRE);
    answer(0); // take the job
    dismiss();
    toActionMenu();
    assertEquals(15, bytes(player(), "job")[0]);
    assertEquals(1, bytes(player(), "job")[1]);
    sleep(false); // Tuesday, a working day
    toActionMenu();
    map();
    press(LEFT); // 家 -> 酒吧
    press(DOWN); // 酒吧 -> 中餐厅
    press(FIRE);
    answer(0); // 工作
    dismiss();
    assertEquals(19, num(player(), "hour"));
    int money = num(player(), "money");
    until("map", 60, () -> state() == 3 && !showing());
    press(UP);
    press(RIGHT); // back home
    press(FIRE);
    toActionMenu();
    sleep(false);
    assertEquals(money + 35, num(player(), "money"));
  }

  /** She is in the room the player is in for the rest of this hour's time slot. */
  static void sheIsHere() {
    call(player(), "setHerPlace", target());
  }

  @Test
  void chatWithAGiftRaisesAffection() {
    call(player(), "markOwned", 0, 0); // owns 漂亮的七分裤
    sheIsHere();
    action(5);
    answer(0); // 聊聊
    talk();
    settled(6);
    press(FIRE);
    answer(0); // 送给她
    until("gift list closed", 30, () -> state() == 0);
    talk();
    assertEquals(31, num(scene(), "messageId")); // 好感度上升
    dismiss();
    talk();
    dismiss(); // the chat's result
    assertEquals(4, num(player(), "affection"));
    assertEquals(0, ((byte[][]) get(player(), "ownedItems"))[0][0]);
    assertEquals(1, skills()[7][1]);
    toActionMenu();
  }

  @Test
  void dateBookedOnFridayIsTakenOnSaturday() {
    call(player(), "markDialogSeen", 169);
    sheIsHere();
    play(166);
    submenu(10, 0); // 星期 六
    until("date map", 100, () -> state() == 18);
    press(RIGHT); // 家 -> KTV
    press(FIRE);
    toActionMenu();
    assertEquals(6, bytes(player(), "dateBooking")[1]);
    int energy = num(player(), "maxEnergy");
    sleep(false);
    toActionMenu();
    assertEquals(-1, bytes(player(), "dateBooking")[0]);
    assertEquals(1, bytes(player(), "datedPlaces")[6]);
    assertEquals(energy - 60, num(player(), "energy"));
    assertEquals(194, dialog());
  }

  @Test
  void statusPagesShowAbilitiesAndBooks() {
    play(170);
    call(player(), "markOwned", 10, 0); // only a cooking book
    submenu(12, 0); // 查看属性
    settled(10);
    press(SOFT2);
    until("status menu", 60, () -> state() == 25 && num(scene(), "panelSpeed") == 0);
    press(DOWN);
    press(FIRE); // 看技能书
    settled(26);
    assertEquals(10, num(cls("GameScreen2"), "categoryIndex"));
    press(SOFT2);
    until("status menu", 60, () -> state() == 25);
  }

  @Test
  void sleepRollsOverTheDayAndMonth() {
    play(166);
    set(player(), "day", 31);
    set(player(), "weekday", 7);
    call(player(), "spendEnergy", 50);
    sleep(false);
    assertEquals(4, num(player(), "month"));
    assertEquals(1, num(player(), "day"));
    assertEquals(1, num(player(), "weekday"));
    assertEquals(7, num(player(), "hour"));
    assertEquals(num(player(), "maxEnergy"), num(player(), "energy"));
  }

  @Test
  void wakingSavesTheDayToTheRecordStore() {
    play(166);
    sleep(true);
    call(screen, "loadSaveRecords");
    assertTrue(((boolean[]) get(screen, "slotUsed"))[0]);
    assertEquals("3月3日", ((String[][]) get(screen, "slotTitles"))[0][0]);
    assertEquals("星期六", ((String[][]) get(screen, "slotTitles"))[0][1]);
    assertEquals("王", ((String[][]) get(screen, "slotTitles"))[0][2]);
  }

  @Test
  void placesChooseTheirEventByItsConditions() {
    play(164);
    map();
    press(DOWN); // 家 -> 商业街
    press(RIGHT); // 商业街 -> 西餐厅
    press(RIGHT); // 西餐厅 -> 公园
    press(FIRE);
    assertEquals(169, dialog()); // the park's event
    talk();
    until("map", 100, () -> state() == 3 && !showing());
    press(UP); // 公园 -> 机场: no event there
    press(FIRE);
    assertEquals(-1, dialog());
  }
}
