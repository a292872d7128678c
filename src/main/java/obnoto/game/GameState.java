/*
 * Keeps one play-through's world state: the calendar and clock, energy, money, job and attendance,
 * skills, owned items, affection and intimacy, date bookings and which dialogs and scenes have
 * played, and it chooses the next story event. initialize loads the static event tables,
 * optionally restores a save through accessRecordStore, loadFromBuffer and recountOwned, then sets
 * the clock and the daily values. advanceTime drives the game day; crossing midnight re-rolls her
 * places and job offers, settles the workday, clears daily scenes and refreshes season and date
 * text. chooseEvent binds one table with loadEventTable, filters its events against this state and
 * draws one id from the highest-weighted matches. Names, birthdays, seenDialogs, seenScenes,
 * roleNames and eventTables are static, so every instance shares them, and saveToBuffer and
 * loadFromBuffer must keep one byte order.
 */
package obnoto.game;

import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameState
{
  static String maleName;
  
  static String femaleName;

  static byte maleMonth;

  static byte maleDay;
  
  static byte femaleMonth;

  static byte femaleDay;

  /**
   * Intimacy level, raised by addAffection and capped there at 7.
   */
  byte intimacy;

  /**
   * Points toward the next intimacy level; after addAffection it stays from 0 to 149.
   */
  int affection;
  /**
   * Indexed [category][item] and read by takeItem, so only categories 0 to 5 have gift values.
   */
  static byte[][] giftAffection = {{4,6,8,10,12,14,18},{4,6,8,10,12,14,18},{4,6,8,10,12,14,18},{4,6,8,10,12,14,18},{4,6,8,10,12,14,18},{4,6,8,10,12,14,18}};

  /**
   * Index returned by getSeason; it stays -1 until updateSeason first runs.
   */
  byte season;

  String dateText;
  
  /**
   * Element 0 picks the weekday through dateWeekdays (0 for 6, 1 for 7), element 1 is the place;
   * -1 in both means no booking.
   */
  byte[] dateBooking = {-1,-1};

  static final byte[] dateWeekdays = {6,7};
  /**
   * One flag per one-time dialog id from 64 to 189, at index id - 64; static, so a new game must
   * clear it.
   */
  static byte[] seenDialogs = new byte[126];
  /**
   * Flags for scene ids 216 to 223, at index id - 216; resetScenes clears them at each day change.
   */
  static byte[] seenScenes = new byte[8];

  boolean dressedUp;
  /**
   * Entries 0 and 1 are filled from the lead names by updateRoleNames.
   */
  static String[] roleNames = {
      "", "", "陈路易","服务生","女店长","小茜", "???"
  };
  /**
   * Three tables of 15 columns each, filled once by loadEventTables and shared by all instances.
   */
  static Object[][] eventTables;
  /**
   * Table whose columns are bound to the event fields below; -1 means none yet.
   */
  byte loadedTable;
  boolean[][] eventFlags;
  byte[] eventWeights;
  byte[][] eventDateRules;
  byte[][] eventHourWindows;
  byte[][] eventWeekdays;
  byte[][] eventLocations;
  byte[][] eventHerPlaces;
  byte[] eventSheAway;
  byte[] eventMinIntimacy;
  byte[][] eventRequiredDialogs;
  byte[] eventMinEnergy;
  byte[][] eventRequiredSkills;
  byte[][] eventIds;

  /**
   * For each of 8 skills, [0] is the level from 0 to 7 and [1] the points toward the next level.
   */
  byte[][] skills = new byte[8][2];
  /**
   * Indexed directly by month 1 to 12, with entry 0 as padding; February always has 28 days.
   */
  static final byte[] daysInMonth = {0,31,28,31,30,31,30,31,31,30,31,30,31};

  byte month;

  byte day;

  byte hour;

  int minute;

  byte weekday;

  int energy;

  int money;

  String[] timeText;

  /**
   * 1 for each place where a date has been held; resetDatedPlaces clears them.
   */
  byte[] datedPlaces;

  /**
   * Three (job, place) pairs: offer n sits at 2n and 2n + 1.
   */
  int[] jobOffers;

  /**
   * Job and place applied for, or -1 in both when there is no open application.
   */
  byte[] jobApplication;

  /**
   * Month and day from which isReplyDue reports the application's answer.
   */
  byte[] replyDate;

  static final byte[] paintingLengths = {2,3,4,5,6,7,10};

  /**
   * Element 0 is the chosen painting or -1, element 1 the steps done; it indexes paintingLengths.
   */
  byte[] paintingProgress;

  /**
   * Current job index and place, -1 in both when unemployed.
   */
  byte[] job;

  /**
   * Element 0 is 1 once today counts as worked and -1 otherwise; element 1 counts workdays that
   * ended unworked, and -1 disables the work checks.
   */
  byte[] attendance;
  int maxEnergy;
  /**
   * Points needed to leave levels 0 to 6; level 7 has no entry because advanceSkill stops there.
   */
  static final byte[] skillThresholds = {
      10,12,14,16,18,20,22
  };
  /**
   * One 0 or 1 flag per item for 11 categories of 7 items; categories 6 to 10 are the skill books.
   */
  byte[][] ownedItems;

  /**
   * Owned items per category, derived from ownedItems and rebuilt by recountOwned.
   */
  byte[] ownedCounts;

  /**
   * Start and end hours of 7 slots, end exclusive, so 13 falls in slot 3 and hour 0 falls in none.
   */
  static final byte[][] timeSlots = {{1,7},{7,11},{11,13},{13,17},{17,19},{19,22},{22,24}};

  /**
   * Her place for each slot of timeSlots.
   */
  byte[] herPlaces;

  static final String[] weekdayNames = {"一","二","三","四","五","六","日"};
  /**
   * Each row is start month, start day, end month, end day of seasons 0 to 2, the end being
   * exclusive.
   */
  static final byte[][] seasonRanges = {{3,2,5,6},{5,6,8,8},{8,8,11,8}};
  static final int[] dateMorningDialogs = {193,205,206};
  static final int dateMorningDialogCount = dateMorningDialogs.length;
  /**
   * Sized 6 to hold every id pickRandomCandidate can read from one row.
   */
  int[] candidateBuffer;
  /**
   * Matching event ids collected by chooseEvent before it draws one.
   */
  int[] eventCandidates;

  /**
   * Serialised save data; accessRecordStore may replace it with the stored record's array.
   */
  byte[] saveBuffer;

  /**
   * Starts the calendar on 3/2, weekday 5; the clock, energy and season are set later by
   * initialize.
   */
  public GameState()
  {
    this.loadedTable = -1;

    this.timeText = new String[2];
    this.datedPlaces = new byte[15];
    this.jobOffers = new int[6];
    this.jobApplication = new byte[] { -1, -1 };
    this.replyDate = new byte[] { -1, -1 };
    this.paintingProgress = new byte[] { -1, 0 };
    this.job = new byte[] { -1, -1 };
    this.attendance = new byte[] { -1, -1 };
    this.ownedItems = new byte[11][7];
    this.ownedCounts = new byte[11];
    this.herPlaces = new byte[] { 15, 4, 16, 4, 16, 4, 15 };
    this.candidateBuffer = new int[6];
    this.eventCandidates = new int[20];
    this.saveBuffer = new byte[290];
    this.season = -1;
    this.month = 3;
    this.day = 2;
    this.weekday = 5;
  }

  public final void initialize(boolean loadSave)
  {
    // The tables are static and loaded first, so chooseEvent can run whether or not a save is
    // read.
    loadEventTables();
    if (loadSave)
    {
      // Loads the save, then rebuilds ownedCounts and role names, which are derived from it.
      accessRecordStore(0);
      recountOwned();
      updateRoleNames();
    }
    else {
      // seenDialogs is static and would otherwise keep flags from an earlier game in the same run.
      clearSeenDialogs();
    }
    this.timeText[0] = "07";
    this.timeText[1] = "00";
    this.hour = 7;
    this.minute = 0;
    // Every path begins at 07:00 with that day's scenes, places, offers and texts rebuilt from the
    // calendar.
    resetScenes();
    rollHerPlaces();
    drawJobOffers();
    updateDateText();
    updateSeason();
    // maxEnergy depends on the skill levels just loaded, so it is set before energy is filled from
    // it.
    updateEnergyLimit();
    this.energy = this.maxEnergy;
  }

  public final void clearSeenDialogs() {
    for (int i = 0; i < seenDialogs.length; i++) {
      seenDialogs[i] = 0;
    }
  }

  public final void updateEnergyLimit()
  {
    // Grows by 5 per level of skill 5 (fitness), so level 7 gives 135.
    this.maxEnergy = (100 + 5 * this.skills[5][0]);
  }

  /**
   * True only with a job, active attendance tracking and the weekday 1 or 5.
   */
  public final boolean isEmployedOnMondayOrFriday()
  {
    if ((this.job[0] == -1) || (this.attendance[1] < 0) || ((this.weekday != 1) && (this.weekday != 5))) {
      return false;
    }
    return true;
  }

  /**
   * Offers scene 216 at 07:00 of such a day; marking it seen also marks 217, and resetScenes
   * clears both the next day.
   */
  public final boolean canOpenFirstScene()
  {
    if ((isEmployedOnMondayOrFriday()) && (this.hour == 7) && (!isSceneSeen(216))) {
      return true;
    }
    return false;
  }

  /**
   * Same test for scene 218 at 19:00; seeing it also marks 219.
   */
  public final boolean isHomeEventDue()
  {
    if ((isEmployedOnMondayOrFriday()) && (this.hour == 19) && (!isSceneSeen(218))) {
      return true;
    }
    return false;
  }

  public final int getMaxEnergy()
  {
    return this.maxEnergy;
  }

  public final boolean isWeekend()
  {
    if ((this.weekday == 6) || (this.weekday == 7)) {
      return true;
    }
    return false;
  }

  public final void resetScenes()
  {
    this.dressedUp = false;
    int i = 0; for (int j = seenScenes.length; i < j; i++)
      seenScenes[i] = 0;
  }

  /**
   * Fails on weekends, without attendance tracking, or when attendance[0] shows today already
   * worked.
   */
  public final boolean canWorkAtHome(int kind)
  {
    // Kind n covers jobs 2n and 2n + 1: 0 the writing jobs, 1 the painting jobs.
    kind *= 2;
    if ((this.attendance[1] == -1) || (isWeekend()) || (this.attendance[0] == 1)) {
      return false;
    }
    if ((this.job[0] == kind) || (this.job[0] == kind + 1)) {
      return true;
    }
    return false;
  }

  public final int getPaintingProgress(byte index)
  {
    return this.paintingProgress[index];
  }

  /**
   * Needs a chosen painting; painting 2 (length 4) after 1 step leaves 3.
   */
  public final int getRemainingSteps()
  {
    return paintingLengths[this.paintingProgress[0]] - this.paintingProgress[1];
  }

  /**
   * Returns true on the step that reaches the painting's length, marking it owned in category 5;
   * painting 0 of length 2 finishes on the second call.
   */
  public final boolean advancePainting()
  {
    if (++this.paintingProgress[1] == paintingLengths[this.paintingProgress[0]]) {
      this.ownedItems[5][this.paintingProgress[0]] = 1;
      this.ownedCounts[5] = (byte)(this.ownedCounts[5] + 1);
      return true;
    }
    return false;
  }

  public final void clearPainting()
  {
    this.paintingProgress[0] = -1;
    this.paintingProgress[1] = 0;
  }

  public final void choosePainting(int painting)
  {
    this.paintingProgress[0] = ((byte)painting);
  }

  public final byte getPaintingLength(int painting)
  {
    return paintingLengths[painting];
  }

  /**
   * Offer i takes job 9i + randomInt(9), so each offer draws from its own block of 9 job indexes,
   * and a place from that job's jobPlaces row.
   */
  public final void drawJobOffers()
  {
    for (int i = 0; i < 3; i++) {
      int j = i * 9 + GameMIDlet.randomInt(9);
      this.jobOffers[(i * 2)] = j;
      this.jobOffers[(i * 2 + 1)] = GameScreen2.jobPlaces[j][GameMIDlet.randomInt(GameScreen2.jobPlaces[j].length)];
    }
  }

  public final int getApplication(int index)
  {
    return this.jobApplication[index];
  }

  public final int getJob(int index)
  {
    return this.job[index];
  }

  public final void takeAppliedJob()
  {
    this.job[0] = this.jobApplication[0];
    this.job[1] = this.jobApplication[1];
  }

  public final int getOfferedJob(int offer)
  {
    return this.jobOffers[(offer * 2)];
  }

  public final int getOfferedPlace(int offer)
  {
    return this.jobOffers[(offer * 2 + 1)];
  }

  /**
   * More than 3 missed workdays, as counted by settleWorkday.
   */
  public final boolean isLateTooOften()
  {
    if (this.attendance[1] > 3) {
      return true;
    }
    return false;
  }

  public final boolean isSheHome()
  {
    if (getHerPlace() != 100) {
      return true;
    }
    return false;
  }

  public final boolean isDayAfterWeekend()
  {
    if ((this.weekday == 7) || (this.weekday == 1)) {
      return true;
    }
    return false;
  }

  /**
   * Runs from advanceTime after the weekday has advanced, so weekday 7 or 1 means the day that
   * ended was a Saturday or Sunday and is skipped.
   */
  public final void settleWorkday()
  {
    if ((this.job[0] == -1) || (isDayAfterWeekend())) {
      return;
    }
    // A day without attendance counts as missed; a worked day pays jobSalary for the job and
    // resets the mark for the new day.
    if (this.attendance[0] == -1) {
      this.attendance[1] = (byte)(this.attendance[1] + 1);
    }
    else {
      this.money += GameScreen2.jobSalary[this.job[0]];
      this.attendance[0] = -1;
    }
  }

  public final int getAttendance(int index) {
    return this.attendance[index];
  }
  /**
   * Only time slots 1 (7 to 11) and 3 (13 to 17) are re-rolled, each to 4 or 15.
   */
  public final void rollHerPlaces() {
    this.herPlaces[1] = ((byte)(GameMIDlet.randomInt(2) == 0 ? 4 : 15));
    this.herPlaces[3] = ((byte)(GameMIDlet.randomInt(2) == 0 ? 4 : 15));
  }

  public final boolean hasApplied()
  {
    if (this.jobApplication[0] != -1) {
      return true;
    }
    return false;
  }

  /**
   * The reply comes 3 days later: 4/30 gives 33, then 5/3.
   */
  public final void applyForJob(int jobIndex, int place)
  {
    this.jobApplication[0] = ((byte)jobIndex);
    this.jobApplication[1] = ((byte)place);
    byte replyDay = (byte)(this.day + 3);
    int replyMonth = this.month;
    if (replyDay > daysInMonth[this.month]) {
      replyDay -= daysInMonth[this.month]; replyMonth++;
    }
    this.replyDate[0] = ((byte)replyMonth);
    this.replyDate[1] = replyDay;
  }

  public final void clearJob()
  {
    this.job[0] = (this.job[1] = -1);
  }

  public final void clearAttendance()
  {
    this.attendance[0] = (this.attendance[1] = -1);
  }

  /**
   * Late means 10:00 or after (hour - 7 above 2); then the day is not marked, so 09:00 still
   * counts as on time.
   */
  public final boolean clockInLate()
  {
    if (this.hour - 7 > 2) {
      return true;
    }
    this.attendance[0] = 1;
    return false;
  }

  /**
   * True only during working hours, 07:00 to 16:59, on a weekday at the job's own place.
   */
  public final boolean worksAt(int place)
  {
    if ((this.job[1] == place) && (this.attendance[1] != -1) && (!isWeekend()) && (this.hour >= 7) && (this.hour < 17)) {
      return true;
    }
    return false;
  }

  /**
   * Answers arrive only on weekdays, so a reply date on a Saturday waits until Monday.
   */
  public final boolean isReplyDue()
  {
    if ((this.jobApplication[0] != -1) && (!isWeekend()) && (isOnOrAfterDate(this.replyDate[0], this.replyDate[1]))) {
      return true;
    }
    return false;
  }

  public final void clearApplication()
  {
    this.jobApplication[0] = (this.jobApplication[1] = -1);
  }

  public final byte getDatePlace()
  {
    return this.dateBooking[1];
  }

  /**
   * Returns 100, meaning she is away, all Wednesday, Tuesday from 07:00 and Thursday before 16:00.
   * Otherwise it returns her place for the current time slot. Hour 0 lies outside every slot, so it
   * also gives 100.
   */
  public final byte getHerPlace()
  {
    if ((this.weekday != 3) && ((this.weekday != 2) || (this.hour < 7)) && ((this.weekday != 4) || (this.hour >= 16))) {
      for (int i = 0; i < 7; i++) {
        if ((this.hour >= timeSlots[i][0]) && (this.hour < timeSlots[i][1])) {
          return this.herPlaces[i];
        }
      }

      return 100;
    }
    return 100;
  }

  /**
   * Overwrites the current slot's place until rollHerPlaces re-rolls slots 1 and 3; at hour 0
   * nothing changes.
   */
  public final void setHerPlace(byte place)
  {
    for (int i = 0; i < 7; i++)
      if ((this.hour >= timeSlots[i][0]) && (this.hour < timeSlots[i][1])) {
        this.herPlaces[i] = place;
        return;
      }
  }

  public final boolean ownsPainting(int painting)
  {
    if (this.ownedItems[5][painting] == 1) {
      return true;
    }
    return false;
  }

  public final int getMoney() {
    return this.money;
  }

  public final int getEnergy() {
    return this.energy;
  }

  public final byte getHour() {
    return this.hour;
  }

  public final String getTimeText(int index) {
    return this.timeText[index];
  }

  // 0 between 7 and 18 o'clock, otherwise 1
  public final int getDaytimeIndex() {
    if ((this.hour >= 7) && (this.hour <= 18)) {
      return 0;
    }
    return 1;
  }

  public final int getSkillLevel(int skill) {
    return this.skills[skill][0];
  }

  /**
   * Level 2 has threshold 14, so 7 points give "50".
   */
  public final String getSkillPercent(int skill) {
    if (this.skills[skill][0] == 7) {
      return "100";
    }
    return String.valueOf(this.skills[skill][1] * 100 / skillThresholds[this.skills[skill][0]]);
  }

  /**
   * Each level needs skillThresholds[level] points, so level 0 needs 10. Level 7 is the cap and
   * earns nothing.
   */
  public final boolean advanceSkill(int skill) {
    if (this.skills[skill][0] == 7) {
      return false;
    }
    byte threshold = skillThresholds[this.skills[skill][0]];
    if (++this.skills[skill][1] >= threshold) {
      this.skills[skill][0] = (byte)(this.skills[skill][0] + 1);
      this.skills[skill][1] = 0;
      return true;
    }
    return false;
  }

  // gives away the n-th owned item of a category and grants its affection
  public final byte takeItem(int category, int n) {
    for (int i = 0; i < 7; i++) {
      if ((this.ownedItems[category][i] != 0) && (--n < 0)) {
        this.ownedItems[category][i] = 0;
        this.ownedCounts[category] = (byte)(this.ownedCounts[category] - 1);
        return addAffection(giftAffection[category][i]);
      }
    }
    return 31;
  }

  public final boolean hasEnergy(int amount) {
    if (this.energy >= amount) {
      return true;
    }
    return false;
  }

  /**
   * An amount of -1 refills energy to maxEnergy; other amounts are subtracted and the result
   * floored at 0.
   */
  public final void spendEnergy(int amount)
  {
    if (amount == -1)
    {
      this.energy = this.maxEnergy;
    }
    else {
      this.energy -= amount;
    }
    this.energy = Math.max(this.energy, 0);
  }

  /**
   * Allows one dress-up per day, since resetScenes clears the flag at each day change.
   */
  public final boolean tryDressUp()
  {
    if (!this.dressedUp) {
      this.dressedUp = true;
      return true;
    }
    return false;
  }

  /**
   * 100 jumps to 19:00 and -1 sleeps to 07:00; other values add hours with a random minute. From
   * 15:00, -1 sets hour 31, which the rollover below turns into 07:00 of the next day.
   */
  public final void advanceTime(int hours)
  {
    if (hours == 100) {
      this.hour = 19;
      this.minute = 0;
    }
    else if (hours == -1) {
      this.hour = ((byte)(this.hour < 7 ? 7 : 31));
      this.minute = 0;
    }
    else {
      this.hour = ((byte)(this.hour + hours));
      this.minute = GameMIDlet.randomInt(60);
    }
    // Only one day is rolled over per call; the new day's places, offers, workday settlement,
    // season and texts follow.
    if (this.hour >= 24) {
      this.weekday += 1;
      this.day += 1;
      this.hour -= 24; 
      // Wrapping from Sunday (7) to Monday (1) also drops any booked date.
      if (this.weekday > 7) {
        this.weekday = 1;
        clearDate();
      }
      if (this.day > daysInMonth[this.month]) {
        this.month += 1; 
        if (this.month > 12) {
          this.month = 1;
        }
        // Runs after the month increment, so resetDatedPlaces tests the new month.
        resetDatedPlaces();
        this.day = 1;
      }
      resetScenes();
      rollHerPlaces();
      drawJobOffers();
      settleWorkday();
      updateSeason();
      updateDateText();
    }

    updateTimeText();
  }
  /**
   * Weekday 1 to 7 maps to weekdayNames 0 to 6, so 3/2 weekday 5 reads "3月2日星期五".
   */
  public final void updateDateText() {
    StringBuffer text = new StringBuffer(String.valueOf(this.month));
    text.append("月");
    text.append(String.valueOf(this.day));
    text.append("日");
    text.append("星期");
    text.append(weekdayNames[(this.weekday - 1)]);
    this.dateText = text.toString();
  }

  public final String getDateText() {
    return this.dateText;
  }

  /**
   * Pads both parts to two digits, so 7:05 becomes "07" and "05".
   */
  public final void updateTimeText() {
    String hourText = String.valueOf(this.hour);
    String minuteText = String.valueOf(this.minute);
    if (this.hour <= 9) {
      hourText = "0" + hourText;
    }
    if (this.minute <= 9) {
      minuteText = "0" + minuteText;
    }
    this.timeText[0] = hourText;
    this.timeText[1] = minuteText;
  }

  /**
   * After 16:00 this advances to midnight, with hour 0 and a random minute, and returns 26.
   * Otherwise it marks the day as worked and advances 8 hours, returning 25.
   */
  public final byte workFromHome() {
    if (this.hour > 16) {
      advanceTime(24 - this.hour);
      return 26;
    }
    this.attendance[0] = 1;
    advanceTime(8);
    return 25;
  }

  public static final String getMaleName()
  {
    return maleName;
  }

  public static final String getFemaleName()
  {
    return femaleName;
  }

  /**
   * Sets the static lead names and birthdays that meetsDateRule and saveToBuffer use, then copies
   * the names into roleNames.
   */
  public static final void initSession(String maleLeadName, byte maleLeadMonth, byte maleLeadDay, String femaleLeadName, byte femaleLeadMonth, byte femaleLeadDay)
  {
    maleName = maleLeadName;
    maleMonth = maleLeadMonth;
    maleDay = maleLeadDay;
    femaleName = femaleLeadName;
    femaleMonth = femaleLeadMonth;
    femaleDay = femaleLeadDay;
    updateRoleNames();
  }

  public static final void updateRoleNames() {
    roleNames[0] = maleName;
    roleNames[1] = femaleName;
  }

  public final String getRoleName(int role) {
    return roleNames[role];
  }

  /**
   * Returns -1 when the category holds nothing.
   */
  public final int getLastOwnedIndex(int category) {
    return this.ownedCounts[category] - 1;
  }
  /**
   * Group 1 searches categories 6 to 10 (the books), and any other group searches categories 0 to
   * 5. Starting from -1, the search begins at the group's first category and checks every one.
   * Starting from a given category, the search begins after it and wraps, but never returns that
   * category itself. Returns -1 when no category holds an owned item.
   */
  public final int findOwnedCategory(int from, int group) {
    int first = 0; int last = 0;
    if (group == 1) {
      first = 6; last = 10;
    }
    else {
      first = 0; last = 5;
    }

    int category;
    // Setting from to first makes the loop stop after one full lap of the group.
    if (from == -1) { from = first; category = first;
    }
    else { category = from + 1;
      if (category > last)
        category = first;
    }
    do {
      if (this.ownedCounts[category] > 0) {
        return category;
      }
      category++;
      if (category > last)
        category = first;
    }while (category != from);

    return -1;
  }

  public final boolean ownsAnything() {
    for (int i = 0; i < 11; i++) {
      if (this.ownedCounts[i] > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Counts only cells equal to 1 in each of the 11 categories.
   */
  public final void recountOwned() {
    for (int i = 0; i < 11; i++) {
      int count = 0;
      for (int k = 0; k < 7; k++)
        if (this.ownedItems[i][k] == 1)
          count++;
      this.ownedCounts[i] = ((byte)count);
    }
  }

  public final byte[] getOwnedRow(int category) {
    return this.ownedItems[category];
  }
  public final boolean isOwned(int category, int item) {
    if (this.ownedItems[category][item] == 1) {
      return true;
    }
    return false;
  }

  public final boolean hasSkillBook(int skill) {
    // Checks the book in category n + 6 at the column given by skill n's current level.
    if (this.ownedItems[skill + 6][this.skills[skill][0]] == 1) {
      return true;
    }
    return false;
  }

  public final void spendMoneyAndMark(int category, int item, int price) {
    this.money -= price;
    markOwned(category, item);
  }

  // reads the three event tables from /res/event.bin once; each table holds a flag row and up to 14 optional fields per event
  public final void loadEventTables() {
    // Once set, eventTables is never reloaded, even if reading failed partway.
    if (eventTables != null) {
      return;
    }
    eventTables = new Object[3][15];
    int i = 0;
    try {
      for (; i < 3; i++) {
        InputStream in = GameMIDlet.openResource("/res/event.bin", i);
        byte count = GameMIDlet.readByte(in);
        // Column k + 1 holds the field announced by flag k; single-byte columns are byte[] and
        // list columns are byte[][] rows of fixed length 3, 2, 3, 3, 3, 3, 8 or 6.
        Object[] table = { new boolean[count][14], new byte[count], new byte[count], new byte[count][3], new byte[count][2],
            new byte[count][3], new byte[count][3], new byte[count][3], new byte[count], new byte[count], new byte[count][3],
            new byte[count], new byte[count], new byte[count][8], new byte[count][6] };
        for (int j = 0; j < count; j++) {
          // Each event record starts with one byte that is skipped, then 14 flag bytes, each
          // followed by its field only when above zero.
          in.read();
          for (int k = 0; k < 14; k++) {
            boolean set = GameMIDlet.readByte(in) > 0;
            ((boolean[][])table[0])[j][k] = set;
            if (set) {
              if (table[k + 1] instanceof byte[]) {
                ((byte[])table[k + 1])[j] = GameMIDlet.readByte(in);
              } else {
                // A list field fills its whole row, so the stored field must have exactly the
                // row's length.
                in.read(((byte[][])table[k + 1])[j]);
              }
            }
          }
        }
        eventTables[i] = table;
        in.close();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Binds the arrays chooseEvent reads; columns 2 and 12 are not bound.
   */
  public final void loadEventTable(byte table) {
    // The constructor sets loadedTable to -1, so the first call always binds the arrays.
    if (table != this.loadedTable) {
      this.eventFlags = (boolean[][])eventTables[table][0];
      this.eventWeights = (byte[])eventTables[table][1];
      this.eventDateRules = (byte[][])eventTables[table][3];
      this.eventHourWindows = (byte[][])eventTables[table][4];
      this.eventWeekdays = (byte[][])eventTables[table][5];
      this.eventLocations = (byte[][])eventTables[table][6];
      this.eventHerPlaces = (byte[][])eventTables[table][7];
      this.eventSheAway = (byte[])eventTables[table][8];
      this.eventMinIntimacy = (byte[])eventTables[table][9];
      this.eventRequiredDialogs = (byte[][])eventTables[table][10];
      this.eventMinEnergy = (byte[])eventTables[table][11];
      this.eventRequiredSkills = (byte[][])eventTables[table][13];
      this.eventIds = (byte[][])eventTables[table][14];
      this.loadedTable = table;
    }
  }

  public final boolean isNotWeekend() {
    if (!isWeekend()) {
      return true;
    }
    return false;
  }

  public final boolean isPlaceUndated(int place) {
    if (this.datedPlaces[place] == 0) {
      return true;
    }
    return false;
  }

  public final void markDatePlaceUsed() {
    // dateBooking[1] is the place, one of the 15 datedPlaces.
    this.datedPlaces[this.dateBooking[1]] = 1;
  }

  /**
   * Clears only when the new month is odd, so places dated in March stay used through April and
   * free up in May.
   */
  public final void resetDatedPlaces() {
    if (this.month % 2 == 0) {
      return;
    }
    int i = 0; for (int j = this.datedPlaces.length; i < j; i++)
      this.datedPlaces[i] = 0;
  }

  public final boolean isSceneId(int id) {
    if ((id >= 216) && (id <= 223)) {
      return true;
    }
    return false;
  }
  public final boolean isOneTimeDialog(int id) {
    if ((id >= 64) && (id <= 189)) {
      return true;
    }
    return false;
  }

  /**
   * Reads up to 6 ids and stops at the first -1. Bytes below zero are taken as unsigned, so -40
   * becomes 216. Id 26 stands for a random id from 26 to 59. One-time dialogs and scenes that
   * have already played are dropped.
   */
  public final int pickRandomCandidate(byte[] ids)
  {
    int count = 0;
    int id;

    for (int i = 0; (i < 6) && (
      (id = ids[i]) != -1); i++)
    {
      if (id < 0) {
        id += 256;
      }

      // Ids from 26 to 59 are below 64, so the substituted id is never dropped as a one-time
      // dialog.
      if (id == 26) {
        id += GameMIDlet.randomInt(34);
      }

      if ((isOneTimeDialog(id)) && (isDialogSeen(id))) {
        continue;
      }

      if ((isSceneId(id)) && (isSceneSeen(id))) {
        continue;
      }

      this.candidateBuffer[(count++)] = id;
    }

    if (count == 0) {
      return -1;
    }
    return this.candidateBuffer[GameMIDlet.randomInt(count)];
  }

  /**
   * Affection never drops below 0, and each 150 points gives one intimacy level, capped at 7. At
   * the cap, 150 points are still taken. The return value is 33 for a level-up, 31 for a gain and
   * 32 otherwise. For example, 140 + 18 gives 8 affection and a level-up.
   */
  public final byte addAffection(byte delta) {
    this.affection = Math.max(this.affection + delta, 0);
    if (this.affection >= 150) {
      this.affection -= 150;
      this.intimacy = ((byte)Math.min(++this.intimacy, 7));
      return 33;
    }
    if (delta > 0) {
      return 31;
    }
    return 32;
  }

  public final byte getIntimacy()
  {
    return this.intimacy;
  }

  public final int getAffectionPercent()
  {
    // Affection 75 gives 50.
    return this.affection * 100 / 150;
  }

  /**
   * Weekend 0 books weekday 6 and 1 books weekday 7, through dateWeekdays.
   */
  public final void bookDate(int weekend, int place)
  {
    this.dateBooking[0] = ((byte)weekend);
    this.dateBooking[1] = ((byte)place);
  }

  public final boolean hasDateBooked() {
    if (this.dateBooking[0] != -1) {
      return true;
    }
    return false;
  }

  /**
   * Scenes are marked in pairs: 219 gives index 3, so indexes 2 and 3 are set. Dialog ids 64 to
   * 189 map to indexes 0 to 125.
   */
  public final void markDialogSeen(int id) {
    if (isOneTimeDialog(id)) {
      seenDialogs[(id - 64)] = 1;
    } else if (isSceneId(id)) {
      int scene = id - 216;
      int pairStart = scene - scene % 2;
      seenScenes[pairStart] = 1;
      seenScenes[(pairStart + 1)] = 1;
    }
  }
  public final boolean isSceneSeen(int id) {
    if (seenScenes[(id - 216)] == 1) {
      return true;
    }
    return false;
  }

  public final boolean isDialogSeen(int id) {
    if (seenDialogs[(id - 64)] == 1) {
      return true;
    }
    return false;
  }

  public final boolean isDateDue() {
    // dateBooking[0] selects weekday 6 or 7, and the date is due from 07:00 to 12:59 on that
    // day.
    if ((this.dateBooking[0] != -1) && (this.weekday == dateWeekdays[this.dateBooking[0]]) && (this.hour >= 7) && (this.hour <= 12)) {
      return true;
    }
    return false;
  }

  /**
   * Indexes of 8 and above always count as maxed.
   */
  public final boolean isSkillAtMax(int skill) {
    if (skill < 8) {
      if (this.skills[skill][0] >= 7) {
        return true;
      }
      return false;
    }
    return true;
  }

  public final void clearDate() {
    this.dateBooking[0] = (this.dateBooking[1] = -1);
  }

  /**
   * Recomputed at each day change; Background.buildBuffer is given the season index.
   */
  public final void updateSeason() {
    this.season = getSeason(this.month, this.day);
    Background.buildBuffer(this.season);
  }

  public final byte getCurrentSeason()
  {
    return this.season;
  }

  /**
   * With seasonRanges this yields 0 from 3/2, 1 from 5/6, 2 from 8/8 and 3 from 11/8 until the
   * next 3/2, so 12/1 and 1/15 both give 3.
   */
  public static final byte getSeason(byte dateMonth, byte dateDay) {
    for (byte index = 0; index < 3; index = (byte)(index + 1)) {
      if ((isOnOrAfter(dateMonth, dateDay, seasonRanges[index][0], seasonRanges[index][1])) && (!isOnOrAfter(dateMonth, dateDay, seasonRanges[index][2], seasonRanges[index][3])))
      {
        return index;
      }
    }

    return 3;
  }

  /**
   * An empty list, or a -1 before any unseen id, counts as all seen; bytes below zero are read as
   * unsigned.
   */
  public final boolean areDialogsSeen(byte[] ids) {
    for (int id : ids) {
      if (id == -1) {
        return true;
      }

      if (id < 0) {
        id += 256;
      }

      if (!isDialogSeen(id)) {
        return false;
      }
    }
    return true;
  }

  public final boolean meetsSkillLevels(byte[] levels) {
    // Compares index by index, so the array must not be longer than skills.
    for (int i = 0; i < levels.length; i++) {
      if (this.skills[i][0] < levels[i]) {
        return false;
      }
    }
    return true;
  }

  public final boolean containsByte(byte value, byte[] values) {
    for (byte entry : values) {
      if (value == entry) {
        return true;
      }
    }
    return false;
  }

  public final boolean isOnOrAfterDate(byte sinceMonth, byte sinceDay) {
    return isOnOrAfter(this.month, this.day, sinceMonth, sinceDay);
  }
  /**
   * The year is counted from March: months 1 and 2 become 13 and 14, so 1/5 is on or after 12/31
   * and before 3/1.
   */
  public static final boolean isOnOrAfter(byte dateMonth, byte dateDay, byte sinceMonth, byte sinceDay) {
    byte monthInYear = (byte)(dateMonth + (dateMonth < 3 ? 12 : 0));
    byte sinceMonthInYear = (byte)(sinceMonth + (sinceMonth < 3 ? 12 : 0));

    if (monthInYear > sinceMonthInYear)
      return true;
    if ((monthInYear == sinceMonthInYear) && (dateDay >= sinceDay))
      return true;
    return false;
  }

  /**
   * Leaves an owned item untouched, so a repeated call never counts it twice.
   */
  public final void markOwned(int category, int item) {
    if (this.ownedItems[category][item] == 0) {
      this.ownedItems[category][item] = 1;
      this.ownedCounts[category] = ((byte)(this.ownedCounts[category] + 1));
    }
  }

  /**
   * Byte 2 of the condition selects the rule. 100 means before the date in bytes 0 and 1, and 101
   * means on or after it. 102 is the male lead's birthday, 103 the female lead's, and 104 is the
   * day before hers. Any other value is a window length in days.
   */
  public final boolean meetsDateRule(byte[] rule)
  {
    byte ruleMonth;
    switch (rule[2])
    {
    case 100:
      if (isOnOrAfterDate(rule[0], rule[1]))
        return false;
      break;
    case 101:
      if (!isOnOrAfterDate(rule[0], rule[1])) {
        return false;
      }
      break;
    case 102:
      if ((this.month != maleMonth) || (this.day != maleDay))
        return false;
      break;
    case 103:
      if ((this.month != femaleMonth) || (this.day != femaleDay))
        return false;
      break;
    case 104:
      // Gives the day before her birthday, wrapping back across months and the year: a birthday on
      // 3/1 gives 2/28, and 1/1 gives 12/31.
      ruleMonth = femaleMonth;
      byte ruleDay = (byte)(femaleDay - 1);
      if (ruleDay <= 0) {
        ruleMonth = (byte)(ruleMonth - 1);
        if (ruleMonth <= 0)
          ruleMonth = 12;
        ruleDay = daysInMonth[ruleMonth];
      }
      if ((this.month != ruleMonth) || (this.day != ruleDay))
        return false;
      break;
    default:
      // The window starts on the date in bytes 0 and 1 and lasts byte 2 days; {4, 28, 5} gives end
      // 33, wrapped to 5/3, so it holds from 4/28 to 5/2.
      ruleMonth = rule[0];
      byte endDay = (byte)(rule[1] + rule[2]);
      while (endDay > daysInMonth[ruleMonth]) {
        endDay = (byte)(endDay - daysInMonth[ruleMonth]);
        ruleMonth = (byte)(ruleMonth + 1);
        if (ruleMonth > 12)
          ruleMonth = 1;
      }
      if ((!isOnOrAfterDate(rule[0], rule[1])) || (isOnOrAfterDate(ruleMonth, endDay)))
        return false;
    }

    return true;
  }
  /**
   * Events are weighted by column 1 when flag 0 is set and 0 otherwise; a heavier match clears the
   * list and equal matches join it, then one is drawn. Returns -1 when nothing matches.
   */
  public final int chooseEvent(byte table) {
    loadEventTable(table);
    int eventCount = eventFlags.length;
    int count = 0;
    int id = 0;
    int bestWeight = 0;
    byte herPlace = -1;
    // When a booked date is due on table 0, one of its morning dialogs is entered at weight 100.
    // Only entries weighing 100 or more can then still be chosen.
    if ((table == 0) && (isDateDue())) {
      this.eventCandidates[(count++)] = dateMorningDialogs[GameMIDlet.randomInt(dateMorningDialogCount)];
      bestWeight = 100;
    }

    for (int event = 0; event < eventCount; event++) {
      // An id is drawn before the filters run, and events whose ids have all played are skipped at
      // once.
      if ((id = pickRandomCandidate(this.eventIds[event])) == -1) {
        continue;
      }
      byte weight = 0;
      if (this.eventFlags[event][0])
        weight = this.eventWeights[event];
      if (weight < bestWeight)
        continue;
      if ((this.eventFlags[event][4]) && (!containsByte(this.weekday, this.eventWeekdays[event])))
        continue;
      if ((this.eventFlags[event][5]) && (!containsByte(GameScreen2.selectedTarget, this.eventLocations[event]))) {
        continue;
      }
      if (this.eventFlags[event][6]) {
        // Her place is looked up lazily, at most once per call.
        if (herPlace == -1)
          herPlace = getHerPlace();
        if (!containsByte(herPlace, this.eventHerPlaces[event]))
          continue;
      }

      // 1 when the selected target differs from her current place, compared with the event's
      // column 8.
      int sheAway = GameScreen2.selectedTarget != getHerPlace() ? 1 : 0;
      if ((this.eventFlags[event][7]) && (sheAway != (this.eventSheAway[event])))
        continue;
      if ((this.eventFlags[event][8]) && (this.intimacy < (this.eventMinIntimacy[event])))
        continue;
      if ((this.eventFlags[event][9]) && (!areDialogsSeen(this.eventRequiredDialogs[event])))
        continue;
      if ((this.eventFlags[event][10]) && (this.energy < (this.eventMinEnergy[event])))
        continue;
      if ((this.eventFlags[event][2]) && (!meetsDateRule(this.eventDateRules[event])))
        continue;
      // Byte 1 of the hour window chooses the form: 101 needs hour at least byte 0, 100 needs hour
      // at most byte 0, and any other value n needs hour from byte 0 to byte 0 + n, so {17, 2}
      // passes 17 to 19.
      if ((this.eventFlags[event][3]) && (
        ((this.eventHourWindows[event][1] != 101) || (this.hour < this.eventHourWindows[event][0])) && ((this.eventHourWindows[event][1] != 100) || (this.hour > this.eventHourWindows[event][0])) && ((this.eventHourWindows[event][1] == 101) || (this.eventHourWindows[event][1] == 100) || (this.hour < this.eventHourWindows[event][0]) || (this.hour > this.eventHourWindows[event][0] + this.eventHourWindows[event][1]))))
      {
        continue;
      }if ((this.eventFlags[event][12]) && (!meetsSkillLevels(this.eventRequiredSkills[event])))
        continue;
      if (weight > bestWeight) {
        count = 0;
        bestWeight = weight;
      }
      this.eventCandidates[(count++)] = id;
    }

    if (count == 0) {
      return -1;
    }
    return this.eventCandidates[GameMIDlet.randomInt(count)];
  }

  /**
   * ownedCounts is not part of the save, so callers must run recountOwned after loading.
   */
  public final void loadFromBuffer() {
    int i = 0;
    int j = 0;
    int k = 0;
    int m = 0;

    this.month = this.saveBuffer[(i++)];
    this.day = this.saveBuffer[(i++)];
    this.weekday = this.saveBuffer[(i++)];
    // Money and affection are read from two bytes each, matching the low-byte-first order
    // saveToBuffer writes.
    this.money = GameMIDlet.bytesToInt(this.saveBuffer, i, 2);
    i += 2;

    j = 0; for (k = this.datedPlaces.length; j < k; j++) {
      this.datedPlaces[j] = this.saveBuffer[(i++)];
    }
    this.intimacy = this.saveBuffer[(i++)];
    this.affection = GameMIDlet.bytesToInt(this.saveBuffer, i, 2);
    i += 2;
    this.dateBooking[0] = this.saveBuffer[(i++)];
    this.dateBooking[1] = this.saveBuffer[(i++)];

    j = 0; for (k = seenDialogs.length; j < k; j++) {
      seenDialogs[j] = this.saveBuffer[(i++)];
    }
    j = 0; for (k = this.skills.length; j < k; j++)
    {
      this.skills[j][0] = this.saveBuffer[(i++)];
      this.skills[j][1] = this.saveBuffer[(i++)];
    }
    this.jobApplication[0] = this.saveBuffer[(i++)];
    this.jobApplication[1] = this.saveBuffer[(i++)];
    this.replyDate[0] = this.saveBuffer[(i++)];
    this.replyDate[1] = this.saveBuffer[(i++)];
    this.paintingProgress[0] = this.saveBuffer[(i++)];
    this.paintingProgress[1] = this.saveBuffer[(i++)];
    this.job[0] = this.saveBuffer[(i++)];
    this.job[1] = this.saveBuffer[(i++)];
    this.attendance[0] = this.saveBuffer[(i++)];
    this.attendance[1] = this.saveBuffer[(i++)];
    this.attendance[0] = this.saveBuffer[(i++)];
    this.attendance[1] = this.saveBuffer[(i++)];
    j = 0; for (k = this.ownedItems.length; j < k; j += 1) {
      for (m = 0; m < 7; m++) {
        this.ownedItems[j][m] = this.saveBuffer[(i++)];
      }
    }
    maleMonth = this.saveBuffer[(i++)];
    maleDay = this.saveBuffer[(i++)];
    femaleMonth = this.saveBuffer[(i++)];
    femaleDay = this.saveBuffer[(i++)];
    // Each name is prefixed by its byte length, as written by saveToBuffer.
    int length = this.saveBuffer[(i++)];
    maleName = GameMIDlet.bytesToString(this.saveBuffer, i, length);
    i += length;
    length = this.saveBuffer[(i++)];
    femaleName = GameMIDlet.bytesToString(this.saveBuffer, i, length);
  }
  /**
   * Layout: 3 date bytes, 2 money bytes, 15 dated places, intimacy, 2 affection bytes, 2 date
   * booking bytes, 126 seen dialogs, 16 skill bytes, 12 job and painting bytes, 77 owned items
   * and 4 birthday bytes. That is 260 fixed bytes, followed by the two length-prefixed names within
   * the 290-byte buffer. loadFromBuffer must read in exactly this order.
   */
  public final void saveToBuffer() {
    int i = 0;
    int k = 0;
    int m = 0;
    int n = 0;

    this.saveBuffer[(i++)] = this.month;
    this.saveBuffer[(i++)] = this.day;
    this.saveBuffer[(i++)] = this.weekday;
    // Only the low 16 bits of money are stored, low byte first. Affection is stored the same way.
    this.saveBuffer[(i++)] = ((byte)(this.money & 0xFF));
    this.saveBuffer[(i++)] = ((byte)(this.money >> 8 & 0xFF));

    k = 0; for (m = this.datedPlaces.length; k < m; k++) {
      this.saveBuffer[(i++)] = this.datedPlaces[k];
    }
    this.saveBuffer[(i++)] = this.intimacy;
    this.saveBuffer[(i++)] = ((byte)(this.affection & 0xFF));
    this.saveBuffer[(i++)] = ((byte)(this.affection >> 8 & 0xFF));
    this.saveBuffer[(i++)] = this.dateBooking[0];
    this.saveBuffer[(i++)] = this.dateBooking[1];

    k = 0; for (m = seenDialogs.length; k < m; k++) {
      this.saveBuffer[(i++)] = seenDialogs[k];
    }
    k = 0; for (m = this.skills.length; k < m; k++)
    {
      this.saveBuffer[(i++)] = this.skills[k][0];
      this.saveBuffer[(i++)] = this.skills[k][1];
    }
    this.saveBuffer[(i++)] = this.jobApplication[0];
    this.saveBuffer[(i++)] = this.jobApplication[1];
    this.saveBuffer[(i++)] = this.replyDate[0];
    this.saveBuffer[(i++)] = this.replyDate[1];
    this.saveBuffer[(i++)] = this.paintingProgress[0];
    this.saveBuffer[(i++)] = this.paintingProgress[1];
    this.saveBuffer[(i++)] = this.job[0];
    this.saveBuffer[(i++)] = this.job[1];
    this.saveBuffer[(i++)] = this.attendance[0];
    this.saveBuffer[(i++)] = this.attendance[1];
    this.saveBuffer[(i++)] = this.attendance[0];
    this.saveBuffer[(i++)] = this.attendance[1];
    k = 0; for (m = this.ownedItems.length; k < m; k += 1) {
      for (n = 0; n < 7; n++) {
        this.saveBuffer[(i++)] = this.ownedItems[k][n];
      }
    }
    this.saveBuffer[(i++)] = maleMonth;
    this.saveBuffer[(i++)] = maleDay;
    this.saveBuffer[(i++)] = femaleMonth;
    this.saveBuffer[(i++)] = femaleDay;

    // Names are written last, each as a length byte followed by its bytes from
    // GameMIDlet.stringToBytes.
    byte[] name = GameMIDlet.stringToBytes(maleName);
    m = name.length;
    this.saveBuffer[(i++)] = ((byte)m);
    System.arraycopy(name, 0, this.saveBuffer, i, m);
    i += m;
    name = GameMIDlet.stringToBytes(femaleName);
    m = name.length;
    this.saveBuffer[(i++)] = ((byte)m);
    System.arraycopy(name, 0, this.saveBuffer, i, m);
  }
  /**
   * Mode 0 loads and mode 1 saves the record whose id is savedSlot + 1. If that record does not
   * exist, nothing is read or written. Errors are ignored; the store is closed either way.
   */
  public final void accessRecordStore(int mode) {
    RecordStore store = null;
    RecordEnumeration records = null;
    try {
      // Passing true creates the store if absent, but no record is added here, so a new store has
      // nothing to match.
      store = RecordStore.openRecordStore("ObnoTo", true);
      records = store.enumerateRecords(null, null, false);
      while (records.hasNextElement()) {
        int recordId = records.nextRecordId();
        // Only the record whose id equals savedSlot + 1 is touched; others are passed over.
        if (recordId == GameScreen.savedSlot + 1) {
          if (mode == 0) {
            this.saveBuffer = store.getRecord(recordId);
            loadFromBuffer();
          } else if (mode == 1) {
            saveToBuffer();
            // Always writes the full 290-byte buffer, whatever part the names filled.
            store.setRecord(recordId, this.saveBuffer, 0, 290);
          }
        }
      }
    } catch (Exception e) {
    } finally {
      closeRecords(records, store);
    }
  }

  /**
   * Releases an enumeration and its store, whatever failed while they were open. Either may be null.
   */
  static final void closeRecords(RecordEnumeration records, RecordStore store) {
    try {
      if (records != null) {
        records.destroy();
      }
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }
}
