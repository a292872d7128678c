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

  static Object me() {
    return player();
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
    assertEquals(8, num(scene(), "messageId"));
    dismiss();
    set(me(), "money", 300);
    settled(11);
    press(FIRE);
    answer(0);
    assertEquals(6, num(scene(), "messageId"));
    assertEquals(102, num(me(), "money"));
    assertEquals(1, ((byte[][]) get(me(), "ownedItems"))[0][0]);
  }

  static byte[][] skills() {
    return (byte[][]) get(me(), "skills");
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
    bytes(me(), "job")[0] = 0; // a writing job, as taking it sets it
    bytes(me(), "attendance")[1] = 0;
    set(me(), "hour", 17);
    int energy = num(me(), "energy");
    submenu(1, 1); // 开始工作
    until("work", 30, () -> state() == 28);
    press(FIRE);
    assertEquals(26, num(scene(), "messageId")); // no time left to hand it in
    dismiss();
    assertEquals(28, num(scene(), "messageId")); // start earlier next time
    dismiss();
    toActionMenu();
    assertEquals(energy - 60, num(me(), "energy"));
    assertEquals(-1, bytes(me(), "attendance")[0]); // not handed in
  }

  @Test
  void jobOfferApplicationReplyWorkAndPay() {
    call(me(), "markDialogSeen", 182); // seen at 西餐厅, as the map test shows
    play(166);
    int[] cards = (int[]) get(me(), "jobOffers");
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
    assertEquals(15, bytes(me(), "job")[0]);
    assertEquals(1, bytes(me(), "job")[1]);
    sleep(false); // Tuesday, a working day
    toActionMenu();
    map();
    press(LEFT); // 家 -> 酒吧
    press(DOWN); // 酒吧 -> 中餐厅
    press(FIRE);
    answer(0); // 工作
    dismiss();
    assertEquals(19, num(me(), "hour"));
    int money = num(me(), "money");
    until("map", 60, () -> state() == 3 && !showing());
    press(UP);
    press(RIGHT); // back home
    press(FIRE);
    toActionMenu();
    sleep(false);
    assertEquals(money + 35, num(me(), "money"));
  }

  /** She is in the room the player is in for the rest of this hour's time slot. */
  static void sheIsHere() {
    call(me(), "setHerPlace", target());
  }

  @Test
  void chatWithAGiftRaisesAffection() {
    call(me(), "markOwned", 0, 0); // owns 漂亮的七分裤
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
    assertEquals(4, num(me(), "affection"));
    assertEquals(0, ((byte[][]) get(me(), "ownedItems"))[0][0]);
    assertEquals(1, skills()[7][1]);
    toActionMenu();
  }

  @Test
  void dateBookedOnFridayIsTakenOnSaturday() {
    call(me(), "markDialogSeen", 169);
    sheIsHere();
    play(166);
    submenu(10, 0); // 星期 六
    until("date map", 100, () -> state() == 18);
    press(RIGHT); // 家 -> KTV
    press(FIRE);
    toActionMenu();
    assertEquals(6, bytes(me(), "dateBooking")[1]);
    int energy = num(me(), "maxEnergy");
    sleep(false);
    toActionMenu();
    assertEquals(-1, bytes(me(), "dateBooking")[0]);
    assertEquals(1, bytes(me(), "datedPlaces")[6]);
    assertEquals(energy - 60, num(me(), "energy"));
    assertEquals(194, dialog());
  }

  @Test
  void statusPagesShowAbilitiesAndBooks() {
    play(170);
    call(me(), "markOwned", 10, 0); // only a cooking book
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
    set(me(), "day", 31);
    set(me(), "weekday", 7);
    call(me(), "spendEnergy", 50);
    sleep(false);
    assertEquals(4, num(me(), "month"));
    assertEquals(1, num(me(), "day"));
    assertEquals(1, num(me(), "weekday"));
    assertEquals(7, num(me(), "hour"));
    assertEquals(num(me(), "maxEnergy"), num(me(), "energy"));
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
