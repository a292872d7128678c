/*
 * Checks the rules of GameState on its own, with no screen involved. Each test builds a fresh
 * instance by reflection through the emulator's class loader, loads its event tables and clears
 * the seen dialogs. It then sets fields directly and compares what the methods return. The helpers
 * at and date set and read the clock, events samples chooseEvent many times, and meets builds a
 * three-byte date rule.
 */
package obnoto.game;

import static obnoto.game.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: time, levels, events and the save record. */
class GameStateTest {
  /**
   * The GameState under test, replaced before every test.
   */
  Object s;

  @BeforeEach
  void fresh() throws Exception {
    // boot starts the emulator only on its first call, so this costs nothing after the first test.
    boot();
    s = cls("GameState").getConstructor().newInstance();
    call(s, "loadEventTables");
    // Cleared before every test so that dialogs marked seen earlier cannot remove events from
    // chooseEvent's results.
    call(s, "clearSeenDialogs");
  }

  void at(int month, int day, int weekday, int hour) {
    set(s, "month", month);
    set(s, "day", day);
    set(s, "weekday", weekday);
    set(s, "hour", hour);
  }

  /**
   * Formats the clock as month/day, weekday and hour, for example "3/3 w6 1h".
   */
  String date() {
    return num(s, "month") + "/" + num(s, "day") + " w" + num(s, "weekday") + " " + num(s, "hour") + "h";
  }

  @Test
  void timeRollsOverDaysWeeksMonthsAndTheYear() {
    // 23h on 3/2, weekday 5, plus 2 hours carries into 1h on 3/3, weekday 6.
    at(3, 2, 5, 23);
    call(s, "advanceTime", 2);
    assertEquals("3/3 w6 1h", date());
    // Weekday 7 rolls over to 1 and March 31 rolls over to April 1; the week change also drops the
    // booking made by bookDate.
    at(3, 31, 7, 22);
    call(s, "bookDate", 0, 6);
    call(s, "advanceTime", 3);
    assertEquals("4/1 w1 1h", date());
    assertFalse((Boolean) call(s, "hasDateBooked")); // a new week drops the booked date
    // A step of -1 jumps to 7h the next morning, and February 28 is followed by March 1.
    at(2, 28, 1, 20);
    call(s, "advanceTime", -1);
    assertEquals("3/1 w2 7h", date());
    at(12, 31, 2, 23);
    call(s, "advanceTime", 1);
    assertEquals("1/1 w3 0h", date());
    assertEquals("1月1日星期三", call(s, "getDateText"));
    // At 5h, -1 moves to 7h on the same day instead of the next.
    at(5, 5, 3, 5);
    call(s, "advanceTime", -1);
    assertEquals("5/5 w3 7h", date()); // before 7 it is still the same morning
    // Going by the assertion, a step of 100 hours from 7h ends at 19h on the same date.
    call(s, "advanceTime", 100);
    assertEquals("5/5 w3 19h", date());
  }

  @Test
  void seasonsAndWhereSheIsByTheHour() {
    // Each row is month, day and expected season, probing the edges 5/5|5/6, 8/7|8/8 and
    // 11/7|11/8; season 3 runs on through 1/15 and 3/1.
    byte[][] seasons = {{3, 2, 0}, {5, 5, 0}, {5, 6, 1}, {8, 7, 1}, {8, 8, 2}, {11, 7, 2}, {11, 8, 3},
        {1, 15, 3}, {3, 1, 3}};
    for (byte[] d : seasons) {
      assertEquals(d[2], ((Number) call(cls("GameState"), "getSeason", d[0], d[1])).intValue(), d[0] + "/" + d[1]);
    }
    set(s, "herPlaces", new byte[] {15, 4, 16, 4, 16, 4, 15});
    // Each row is weekday, hour and the expected getHerPlace result, with the date fixed at 3/2.
    int[][] places = {{3, 10, 100}, {2, 6, 15}, {2, 7, 100}, {4, 15, 100}, {4, 16, 4}, {1, 0, 100},
        {1, 12, 16}, {5, 23, 15}};
    for (int[] c : places) {
      at(3, 2, c[0], c[1]);
      assertEquals(c[2], ((Number) call(s, "getHerPlace")).intValue(), "weekday " + c[0] + " hour " + c[1]);
    }
  }

  @Test
  void affectionAndSkillsLevelUp() {
    // addAffection returns 31 for a gain and 32 for a loss, and affection stops at 0: 4 - 10 gives
    // 0.
    assertEquals(31, ((Number) call(s, "addAffection", 4)).intValue());
    assertEquals(32, ((Number) call(s, "addAffection", -10)).intValue());
    assertEquals(0, num(s, "affection"));
    set(s, "affection", 140);
    assertEquals(33, ((Number) call(s, "addAffection", 18)).intValue());
    assertEquals(8, num(s, "affection"));
    assertEquals(1, num(s, "intimacy"));
    set(s, "intimacy", 7);
    set(s, "affection", 149);
    call(s, "addAffection", 4);
    assertEquals(7, num(s, "intimacy"));
    assertEquals(3, num(s, "affection"));

    // Skill rows are level and progress: nine practices read "90", and the tenth raises the level
    // to 1 and resets progress to 0.
    for (int i = 1; i < 10; i++) {
      assertFalse((Boolean) call(s, "advanceSkill", 0));
    }
    assertEquals("90", call(s, "getSkillPercent", 0));
    assertTrue((Boolean) call(s, "advanceSkill", 0));
    assertArrayEquals(new byte[] {1, 0}, ((byte[][]) get(s, "skills"))[0]);
    ((byte[][]) get(s, "skills"))[2][0] = 7;
    assertFalse((Boolean) call(s, "advanceSkill", 2));
    assertEquals("100", call(s, "getSkillPercent", 2));
    assertTrue((Boolean) call(s, "isSkillAtMax", 2));
    assertFalse((Boolean) call(s, "isSkillAtMax", 0));
  }

  /**
   * chooseEvent reads the place from GameScreen2's static selectedTarget, and 40 draws collect
   * every event it returned, since one state can give more than one result.
   */
  Set<Integer> events(int table, int place) {
    set(cls("GameScreen2"), "selectedTarget", place);
    Set<Integer> seen = new HashSet<>();
    for (int i = 0; i < 40; i++) {
      seen.add(((Number) call(s, "chooseEvent", table)).intValue());
    }
    return seen;
  }

  @Test
  void eventsFollowPlaceSeenDialogsAndBookedDates() {
    // Friday 3/2 at 9h: place 4 gives 161 or 162, place 16 adds 165, place 7 gives only 169 and
    // place 1 gives none (-1).
    at(3, 2, 5, 9);
    assertEquals(new HashSet<>(Arrays.asList(161, 162)), events(0, 4));
    assertEquals(new HashSet<>(Arrays.asList(161, 162, 165)), events(0, 16));
    assertEquals(new HashSet<>(Arrays.asList(169)), events(0, 7));
    assertEquals(new HashSet<>(Arrays.asList(-1)), events(0, 1));
    call(s, "markDialogSeen", 161);
    call(s, "markDialogSeen", 162);
    assertEquals(new HashSet<>(Arrays.asList(-1)), events(0, 4));
    call(s, "bookDate", 0, 6);
    // With a booking for Saturday, place 16 gives only the date events 193, 205 and 206 at 9h, but
    // 165 again at 13h.
    at(3, 3, 6, 9); // the booked Saturday morning outweighs the rest
    assertEquals(new HashSet<>(Arrays.asList(193, 205, 206)), events(0, 16));
    at(3, 3, 6, 13);
    assertEquals(new HashSet<>(Arrays.asList(165)), events(0, 16));
    assertEquals(new HashSet<>(Arrays.asList(1)), events(1, 6));
    assertEquals(new HashSet<>(Arrays.asList(2)), events(2, 4));
  }

  /**
   * The rule is month, day and a code, with month and day of the game clock set first.
   */
  boolean meets(int month, int day, int... rule) {
    set(s, "month", month);
    set(s, "day", day);
    byte[] r = new byte[3];
    for (int i = 0; i < 3; i++) {
      r[i] = (byte) rule[i];
    }
    return (Boolean) call(s, "meetsDateRule", (Object) r);
  }

  @Test
  void eventDatesBeforeAfterWindowsAndBirthdays() {
    // A code of 5 allows five days starting 3/30, so 4/3 passes while 4/4 and 3/29 fail; code 101
    // means after the date and 100 before it.
    assertTrue(meets(4, 3, 3, 30, 5)); // five days from 3/30
    assertFalse(meets(4, 4, 3, 30, 5));
    assertFalse(meets(3, 29, 3, 30, 5));
    assertTrue(meets(1, 10, 12, 31, 101)); // January comes after December
    assertFalse(meets(12, 30, 12, 31, 101));
    assertTrue(meets(11, 1, 12, 31, 100));
    // Sets the male lead's birthday to 5/20 and the female lead's to 3/1, for codes 102, 103 and
    // 104.
    call(cls("GameState"), "initSession", "王", 5, 20, "李", 3, 1);
    assertTrue(meets(5, 20, 0, 0, 102));
    assertTrue(meets(3, 1, 0, 0, 103));
    assertTrue(meets(2, 28, 0, 0, 104)); // the day before 3/1
    assertFalse(meets(3, 1, 0, 0, 104));
  }

  @Test
  void listsFindOwnedBooksUpToCookingAndOwnedItems() {
    // The second argument picks the list and the first is where the search starts, wrapping
    // around: from 7 it finds 10, and from 10 back to 7.
    assertEquals(-1, ((Number) call(s, "findOwnedCategory", -1, 1)).intValue());
    call(s, "markOwned", 10, 0);
    assertEquals(10, ((Number) call(s, "findOwnedCategory", -1, 1)).intValue());
    call(s, "markOwned", 7, 2);
    assertEquals(7, ((Number) call(s, "findOwnedCategory", -1, 1)).intValue());
    assertEquals(10, ((Number) call(s, "findOwnedCategory", 7, 1)).intValue());
    assertEquals(7, ((Number) call(s, "findOwnedCategory", 10, 1)).intValue());
    assertEquals(-1, ((Number) call(s, "findOwnedCategory", -1, 2)).intValue());
    call(s, "markOwned", 3, 1);
    assertEquals(3, ((Number) call(s, "findOwnedCategory", -1, 2)).intValue());
    // Giving item 3 returns message 31 and adds 6 affection, after which no item is owned.
    assertEquals(31, ((Number) call(s, "takeItem", 3, 0)).intValue()); // a gift gives affection
    assertEquals(6, num(s, "affection"));
    assertEquals(-1, ((Number) call(s, "findOwnedCategory", -1, 2)).intValue());
  }

  @Test
  void saveRecordKeepsTheDay() throws Exception {
    call(cls("GameState"), "initSession", "王小", 5, 20, "李", 2, 14);
    at(4, 9, 3, 7);
    set(s, "money", 12345);
    set(s, "affection", 130);
    set(s, "intimacy", 2);
    ((byte[][]) get(s, "skills"))[3] = new byte[] {4, 11};
    call(s, "markOwned", 8, 2);
    call(s, "markDialogSeen", 170);
    call(s, "bookDate", 1, 9);
    call(s, "applyForJob", 15, 1);
    call(s, "saveToBuffer");
    byte[] saved = ((byte[]) get(s, "saveBuffer")).clone();
    // The whole record is 290 bytes.
    assertEquals(290, saved.length);

    // Blanks the static lead data and the seen dialogs, so that every value asserted after loading
    // must come from the saved bytes.
    call(cls("GameState"), "initSession", "", 0, 0, "", 0, 0);
    call(s, "clearSeenDialogs");
    Object t = cls("GameState").getConstructor().newInstance();
    set(t, "saveBuffer", saved);
    call(t, "loadFromBuffer");
    // Rebuilds what findOwnedCategory searches, from the loaded owned flags.
    call(t, "recountOwned");
    assertEquals("4/9 w3", num(t, "month") + "/" + num(t, "day") + " w" + num(t, "weekday"));
    assertEquals(12345, num(t, "money"));
    assertEquals(130, num(t, "affection"));
    assertEquals(2, num(t, "intimacy"));
    assertArrayEquals(new byte[] {4, 11}, ((byte[][]) get(t, "skills"))[3]);
    assertTrue((Boolean) call(t, "isOwned", 8, 2));
    assertEquals(8, ((Number) call(t, "findOwnedCategory", -1, 1)).intValue());
    assertTrue((Boolean) call(t, "isDialogSeen", 170));
    assertArrayEquals(new byte[] {1, 9}, bytes(t, "dateBooking"));
    assertArrayEquals(new byte[] {15, 1}, bytes(t, "jobApplication"));
    // Here the reply date is the application date 4/9 plus three days.
    assertArrayEquals(new byte[] {4, 12}, bytes(t, "replyDate"));
    assertEquals("王小", get(cls("GameState"), "maleName"));
    assertEquals("李", get(cls("GameState"), "femaleName"));
    assertEquals(14, num(cls("GameState"), "femaleDay"));
  }
}
