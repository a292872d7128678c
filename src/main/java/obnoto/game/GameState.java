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

  byte intimacy;

  int affection;
  static byte[][] giftAffection = {{4,6,8,10,12,14,18},{4,6,8,10,12,14,18},{4,6,8,10,12,14,18},{4,6,8,10,12,14,18},{4,6,8,10,12,14,18},{4,6,8,10,12,14,18}};

  byte season;

  String dateText;
  
  byte[] dateBooking = {-1,-1};

  static final byte[] dateWeekdays = {6,7};
  static byte[] seenDialogs = new byte[126];
  static byte[] seenScenes = new byte[8];

  boolean dressedUp;
  static String[] roleNames = {
      "", "", "陈路易","服务生","女店长","小茜", "???"
  };
  static Object[][] eventTables;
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

  byte[][] skills = new byte[8][2];
  static final byte[] daysInMonth = {0,31,28,31,30,31,30,31,31,30,31,30,31};

  byte month;

  byte day;

  byte hour;

  int minute;

  byte weekday;

  int energy;

  int money;

  String[] timeText;

  byte[] datedPlaces;

  int[] jobOffers;

  byte[] jobApplication;

  byte[] replyDate;

  static final byte[] paintingLengths = {2,3,4,5,6,7,10};

  byte[] paintingProgress;

  byte[] job;

  byte[] attendance;
  int maxEnergy;
  static final byte[] skillThresholds = {
      10,12,14,16,18,20,22
  };
  byte[][] ownedItems;

  byte[] ownedCounts;

  static final byte[][] timeSlots = {{1,7},{7,11},{11,13},{13,17},{17,19},{19,22},{22,24}};

  byte[] herPlaces;

  static final String[] weekdayNames = {"一","二","三","四","五","六","日"};
  static final byte[][] seasonRanges = {{3,2,5,6},{5,6,8,8},{8,8,11,8}};
  static final int[] dateMorningDialogs = {193,205,206};
  static final int dateMorningDialogCount = dateMorningDialogs.length;
  int[] candidateBuffer;
  int[] eventCandidates;

  byte[] saveBuffer;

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
    // Weekday 1 is Monday, matching weekdayNames index 0, so the game starts on a Friday, 3/2.
    this.weekday = 5;
  }

  public final void initialize(boolean bool)
  {
    loadEventTables();
    if (bool)
    {
      // Loads the save, then rebuilds ownedCounts and role names, which are derived from it.
      accessRecordStore(0);
      recountOwned();
      updateRoleNames();
    }
    else {
      clearSeenDialogs();
    }
    this.timeText[0] = "07";
    this.timeText[1] = "00";
    this.hour = 7;
    this.minute = 0;
    resetScenes();
    rollHerPlaces();
    drawJobOffers();
    updateDateText();
    updateSeason();
    // The limit must be updated before energy is refilled to it.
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

  public final boolean isEmployedOnMondayOrFriday()
  {
    if ((this.job[0] == -1) || (this.attendance[1] < 0) || ((this.weekday != 1) && (this.weekday != 5))) {
      return false;
    }
    return true;
  }

  public final boolean canOpenFirstScene()
  {
    if ((isEmployedOnMondayOrFriday()) && (this.hour == 7) && (!isSceneSeen(216))) {
      return true;
    }
    return false;
  }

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

  public final boolean canWorkAtHome(int paramInt)
  {
    // Kind n covers jobs 2n and 2n + 1: 0 the writing jobs, 1 the painting jobs.
    paramInt *= 2;
    if ((this.attendance[1] == -1) || (isWeekend()) || (this.attendance[0] == 1)) {
      return false;
    }
    if ((this.job[0] == paramInt) || (this.job[0] == paramInt + 1)) {
      return true;
    }
    return false;
  }

  public final int getPaintingProgress(byte paramByte)
  {
    return this.paintingProgress[paramByte];
  }

  public final int getRemainingSteps()
  {
    return paintingLengths[this.paintingProgress[0]] - this.paintingProgress[1];
  }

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

  public final void choosePainting(int paramInt)
  {
    this.paintingProgress[0] = ((byte)paramInt);
  }

  public final byte getPaintingLength(int paramInt)
  {
    return paintingLengths[paramInt];
  }

  public final void drawJobOffers()
  {
    for (int i = 0; i < 3; i++) {
      int j = i * 9 + GameMIDlet.randomInt(9);
      this.jobOffers[(i * 2)] = j;
      this.jobOffers[(i * 2 + 1)] = GameScreen2.jobSkills[j][GameMIDlet.randomInt(GameScreen2.jobSkills[j].length)];
    }
  }

  public final int getApplication(int paramInt)
  {
    return this.jobApplication[paramInt];
  }

  public final int getJob(int paramInt)
  {
    return this.job[paramInt];
  }

  public final void takeAppliedJob()
  {
    this.job[0] = this.jobApplication[0];
    this.job[1] = this.jobApplication[1];
  }

  public final int getOfferedJob(int paramInt)
  {
    return this.jobOffers[(paramInt * 2)];
  }

  public final int getOfferedPlace(int paramInt)
  {
    return this.jobOffers[(paramInt * 2 + 1)];
  }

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
   * Skipped on Sunday and Monday. A state of -1 counts another day. Any other state pays that
   * job's salary once and resets to -1.
   */
  public final void settleWorkday()
  {
    if ((this.job[0] == -1) || (isDayAfterWeekend())) {
      return;
    }
    if (this.attendance[0] == -1) {
      this.attendance[1] = (byte)(this.attendance[1] + 1);
    }
    else {
      this.money += GameScreen2.jobSalary[this.job[0]];
      this.attendance[0] = -1;
    }
  }

  public final int getAttendance(int paramInt) {
    return this.attendance[paramInt];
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
  public final void applyForJob(int paramInt1, int paramInt2)
  {
    this.jobApplication[0] = ((byte)paramInt1);
    this.jobApplication[1] = ((byte)paramInt2);
    byte b = (byte)(this.day + 3);
    int i = this.month;
    if (b > daysInMonth[this.month]) {
      b -= daysInMonth[this.month]; i++;
    }
    this.replyDate[0] = ((byte)i);
    this.replyDate[1] = b;
  }

  public final void clearJob()
  {
    this.job[0] = (this.job[1] = -1);
  }

  public final void clearAttendance()
  {
    this.attendance[0] = (this.attendance[1] = -1);
  }

  public final boolean clockInLate()
  {
    // From 10:00 on this returns true and marks nothing.
    if (this.hour - 7 > 2) {
      return true;
    }
    this.attendance[0] = 1;
    return false;
  }

  public final boolean worksAt(int paramInt)
  {
    if ((this.job[1] == paramInt) && (this.attendance[1] != -1) && (!isWeekend()) && (this.hour >= 7) && (this.hour < 17)) {
      return true;
    }
    return false;
  }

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

  public final void setHerPlace(byte paramByte)
  {
    // At hour 0 no slot matches, and nothing changes.
    for (int i = 0; i < 7; i++)
      if ((this.hour >= timeSlots[i][0]) && (this.hour < timeSlots[i][1])) {
        this.herPlaces[i] = paramByte;
        return;
      }
  }

  public final boolean ownsPainting(int paramInt)
  {
    if (this.ownedItems[5][paramInt] == 1) {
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

  public final String getTimeText(int paramInt) {
    return this.timeText[paramInt];
  }

  // 0 between 7 and 18 o'clock, otherwise 1
  public final int getDaytimeIndex() {
    if ((this.hour >= 7) && (this.hour <= 18)) {
      return 0;
    }
    return 1;
  }

  public final int getSkillLevel(int paramInt) {
    return this.skills[paramInt][0];
  }

  public final String getSkillPercent(int paramInt) {
    if (this.skills[paramInt][0] == 7) {
      return "100";
    }
    // For example, 5 of 10 points gives "50".
    return String.valueOf(this.skills[paramInt][1] * 100 / skillThresholds[this.skills[paramInt][0]]);
  }

  /**
   * Each level needs skillThresholds[level] points, so level 0 needs 10. Level 7 is the cap and
   * earns nothing.
   */
  public final boolean advanceSkill(int paramInt) {
    if (this.skills[paramInt][0] == 7) {
      return false;
    }
    byte b = skillThresholds[this.skills[paramInt][0]];
    if (++this.skills[paramInt][1] >= b) {
      this.skills[paramInt][0] = (byte)(this.skills[paramInt][0] + 1);
      this.skills[paramInt][1] = 0;
      return true;
    }
    return false;
  }

  // gives away the n-th owned item of a category and grants its affection
  public final byte takeItem(int paramInt1, int paramInt2) {
    for (int i = 0; i < 7; i++) {
      if ((this.ownedItems[paramInt1][i] != 0) && (--paramInt2 < 0)) {
        this.ownedItems[paramInt1][i] = 0;
        this.ownedCounts[paramInt1] = (byte)(this.ownedCounts[paramInt1] - 1);
        return addAffection(giftAffection[paramInt1][i]);
      }
    }
    return 31;
  }

  public final boolean hasEnergy(int paramInt) {
    if (this.energy >= paramInt) {
      return true;
    }
    return false;
  }

  /**
   * -1 refills to the maximum, and any other amount is subtracted. The result never goes below 0.
   */
  public final void spendEnergy(int paramInt)
  {
    if (paramInt == -1)
    {
      this.energy = this.maxEnergy;
    }
    else {
      this.energy -= paramInt;
    }
    this.energy = Math.max(this.energy, 0);
  }

  public final boolean tryDressUp()
  {
    if (!this.dressedUp) {
      this.dressedUp = true;
      return true;
    }
    return false;
  }

  /**
   * 100 jumps to 19:00. -1 moves to 07:00, either today if the hour is before 7 or else through
   * hour 31. Hour 31 rolls past 24 into 07:00 the next day. Any other value adds that many hours
   * and picks a random minute.
   */
  public final void advanceTime(int paramInt)
  {
    if (paramInt == 100) {
      this.hour = 19;
      this.minute = 0;
    }
    else if (paramInt == -1) {
      this.hour = ((byte)(this.hour < 7 ? 7 : 31));
      this.minute = 0;
    }
    else {
      this.hour = ((byte)(this.hour + paramInt));
      this.minute = GameMIDlet.randomInt(60);
    }
    // Only one day rollover is handled per call.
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
        // This runs after the month has changed. The flags therefore reset only on entering an odd
        // month, which is every second month.
        resetDatedPlaces();
        this.day = 1;
      }
      resetScenes();
      rollHerPlaces();
      drawJobOffers();
      // The weekday has already advanced here, so tickAction checks the new day.
      settleWorkday();
      updateSeason();
      updateDateText();
    }

    updateTimeText();
  }
  public final void updateDateText() {
    StringBuffer localStringBuffer = new StringBuffer(String.valueOf(this.month));
    localStringBuffer.append("月");
    localStringBuffer.append(String.valueOf(this.day));
    localStringBuffer.append("日");
    localStringBuffer.append("星期");
    localStringBuffer.append(weekdayNames[(this.weekday - 1)]);
    this.dateText = localStringBuffer.toString();
  }

  public final String getDateText() {
    return this.dateText;
  }

  public final void updateTimeText() {
    String str1 = String.valueOf(this.hour);
    String str2 = String.valueOf(this.minute);
    // Zero-pads to two digits, for example 7:05 becomes "07" and "05".
    if (this.hour <= 9) {
      str1 = "0" + str1;
    }
    if (this.minute <= 9) {
      str2 = "0" + str2;
    }
    this.timeText[0] = str1;
    this.timeText[1] = str2;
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

  public static final void initSession(String paramString1, byte paramByte1, byte paramByte2, String paramString2, byte paramByte3, byte paramByte4)
  {
    maleName = paramString1;
    maleMonth = paramByte1;
    maleDay = paramByte2;
    femaleName = paramString2;
    femaleMonth = paramByte3;
    femaleDay = paramByte4;
    updateRoleNames();
  }

  public static final void updateRoleNames() {
    roleNames[0] = maleName;
    roleNames[1] = femaleName;
  }

  public final String getRoleName(int paramInt) {
    return roleNames[paramInt];
  }

  public final int getLastOwnedIndex(int paramInt) {
    return this.ownedCounts[paramInt] - 1;
  }
  /**
   * Group 1 searches rows 6 to 10, and any other group searches rows 0 to 5. Starting from -1, the
   * search begins at the group's first row and checks every row. Starting from a given row, the
   * search begins after it and wraps, but never returns that row itself. Returns -1 when no row
   * qualifies.
   */
  public final int findOwnedCategory(int paramInt1, int paramInt2) {
    int i = 0; int j = 0;
    if (paramInt2 == 1) {
      i = 6; j = 10;
    }
    else {
      i = 0; j = 5;
    }

    if (paramInt1 == -1) { paramInt1 = i; paramInt2 = i;
    }
    else { paramInt2 = paramInt1 + 1;
      if (paramInt2 > j)
        paramInt2 = i;
    }
    do {
      if (this.ownedCounts[paramInt2] > 0) {
        return paramInt2;
      }
      paramInt2++;
      if (paramInt2 > j)
        paramInt2 = i;
    }while (paramInt2 != paramInt1);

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

  public final void recountOwned() {
    for (int i = 0; i < 11; i++) {
      int j = 0;
      for (int k = 0; k < 7; k++)
        if (this.ownedItems[i][k] == 1)
          j++;
      this.ownedCounts[i] = ((byte)j);
    }
  }

  public final byte[] getOwnedRow(int paramInt) {
    return this.ownedItems[paramInt];
  }
  public final boolean isOwned(int paramInt1, int paramInt2) {
    if (this.ownedItems[paramInt1][paramInt2] == 1) {
      return true;
    }
    return false;
  }

  public final boolean hasSkillBook(int paramInt) {
    // Checks the book in category n + 6 at the column given by skill n's current level.
    if (this.ownedItems[paramInt + 6][this.skills[paramInt][0]] == 1) {
      return true;
    }
    return false;
  }

  public final void spendMoneyAndMark(int paramInt1, int paramInt2, int paramInt3) {
    this.money -= paramInt3;
    markOwned(paramInt1, paramInt2);
  }

  // reads the three event tables from /res/event.bin once; each table holds a flag row and up to 14 optional fields per event
  public final void loadEventTables() {
    // The tables are static, so every instance shares one load.
    if (eventTables != null) {
      return;
    }
    eventTables = new Object[3][15];
    int i = 0;
    try {
      for (; i < 3; i++) {
        InputStream localInputStream = GameMIDlet.openResource("/res/event.bin", i);
        byte count = GameMIDlet.readByte(localInputStream);
        Object[] table = { new boolean[count][14], new byte[count], new byte[count], new byte[count][3], new byte[count][2],
            new byte[count][3], new byte[count][3], new byte[count][3], new byte[count], new byte[count], new byte[count][3],
            new byte[count], new byte[count], new byte[count][8], new byte[count][6] };
        for (int j = 0; j < count; j++) {
          localInputStream.read();
          for (int k = 0; k < 14; k++) {
            boolean bool = GameMIDlet.readByte(localInputStream) > 0;
            ((boolean[][])table[0])[j][k] = bool;
            if (bool) {
              if (table[k + 1] instanceof byte[]) {
                ((byte[])table[k + 1])[j] = GameMIDlet.readByte(localInputStream);
              } else {
                localInputStream.read(((byte[][])table[k + 1])[j]);
              }
            }
          }
        }
        eventTables[i] = table;
        localInputStream.close();
      }
    } catch (Exception localException) {
    }
  }

  public final void loadEventTable(byte paramByte) {
    // The constructor sets loadedTable to -1, so the first call always binds the arrays.
    if (paramByte != this.loadedTable) {
      this.eventFlags = (boolean[][])eventTables[paramByte][0];
      this.eventWeights = (byte[])eventTables[paramByte][1];
      this.eventDateRules = (byte[][])eventTables[paramByte][3];
      this.eventHourWindows = (byte[][])eventTables[paramByte][4];
      this.eventWeekdays = (byte[][])eventTables[paramByte][5];
      this.eventLocations = (byte[][])eventTables[paramByte][6];
      this.eventHerPlaces = (byte[][])eventTables[paramByte][7];
      this.eventSheAway = (byte[])eventTables[paramByte][8];
      this.eventMinIntimacy = (byte[])eventTables[paramByte][9];
      this.eventRequiredDialogs = (byte[][])eventTables[paramByte][10];
      this.eventMinEnergy = (byte[])eventTables[paramByte][11];
      this.eventRequiredSkills = (byte[][])eventTables[paramByte][13];
      this.eventIds = (byte[][])eventTables[paramByte][14];
      this.loadedTable = paramByte;
    }
  }

  public final boolean isNotWeekend() {
    if (!isWeekend()) {
      return true;
    }
    return false;
  }

  public final boolean isPlaceUndated(int paramInt) {
    if (this.datedPlaces[paramInt] == 0) {
      return true;
    }
    return false;
  }

  public final void markDatePlaceUsed() {
    // dateBooking[1] is the place, one of the 15 datedPlaces.
    this.datedPlaces[this.dateBooking[1]] = 1;
  }

  public final void resetDatedPlaces() {
    if (this.month % 2 == 0) {
      return;
    }
    int i = 0; for (int j = this.datedPlaces.length; i < j; i++)
      this.datedPlaces[i] = 0;
  }

  public final boolean isSceneId(int paramInt) {
    if ((paramInt >= 216) && (paramInt <= 223)) {
      return true;
    }
    return false;
  }
  public final boolean isOneTimeDialog(int paramInt) {
    if ((paramInt >= 64) && (paramInt <= 189)) {
      return true;
    }
    return false;
  }

  /**
   * Reads up to 6 ids and stops at the first -1. Bytes below zero are taken as unsigned, so -40
   * becomes 216. Id 26 stands for a random id from 26 to 59. One-time dialogs and scenes that
   * have already played are dropped.
   */
  public final int pickRandomCandidate(byte[] paramArrayOfByte)
  {
    int k = 0;
    int j;

    for (int i = 0; (i < 6) && (
      (j = paramArrayOfByte[i]) != -1); i++)
    {
      if (j < 0) {
        j += 256;
      }

      if (j == 26) {
        j += GameMIDlet.randomInt(34);
      }

      if ((isOneTimeDialog(j)) && (isDialogSeen(j))) {
        continue;
      }

      if ((isSceneId(j)) && (isSceneSeen(j))) {
        continue;
      }

      this.candidateBuffer[(k++)] = j;
    }

    if (k == 0) {
      return -1;
    }
    return this.candidateBuffer[GameMIDlet.randomInt(k)];
  }

  /**
   * Affection never drops below 0, and each 150 points gives one intimacy level, capped at 7. At
   * the cap, 150 points are still taken. The return value is 33 for a level-up, 31 for a gain and
   * 32 otherwise. For example, 140 + 18 gives 8 affection and a level-up.
   */
  public final byte addAffection(byte paramByte) {
    this.affection = Math.max(this.affection + paramByte, 0);
    if (this.affection >= 150) {
      this.affection -= 150;
      this.intimacy = ((byte)Math.min(++this.intimacy, 7));
      return 33;
    }
    if (paramByte > 0) {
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
    return this.affection * 100 / 150;
  }

  public final void bookDate(int paramInt1, int paramInt2)
  {
    this.dateBooking[0] = ((byte)paramInt1);
    this.dateBooking[1] = ((byte)paramInt2);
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
  public final void markDialogSeen(int paramInt) {
    if (isOneTimeDialog(paramInt)) {
      seenDialogs[(paramInt - 64)] = 1;
    } else if (isSceneId(paramInt)) {
      int i = paramInt - 216;
      int j = i - i % 2;
      seenScenes[j] = 1;
      seenScenes[(j + 1)] = 1;
    }
  }
  public final boolean isSceneSeen(int paramInt) {
    if (seenScenes[(paramInt - 216)] == 1) {
      return true;
    }
    return false;
  }

  public final boolean isDialogSeen(int paramInt) {
    if (seenDialogs[(paramInt - 64)] == 1) {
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

  public final boolean isSkillAtMax(int paramInt) {
    // Indexes of 8 and above count as maxed.
    if (paramInt < 8) {
      if (this.skills[paramInt][0] >= 7) {
        return true;
      }
      return false;
    }
    return true;
  }

  public final void clearDate() {
    this.dateBooking[0] = (this.dateBooking[1] = -1);
  }

  public final void updateSeason() {
    this.season = getSeason(this.month, this.day);
    Background.buildBuffer(this.season);
  }

  public final byte getCurrentSeason()
  {
    return this.season;
  }

  /**
   * Returns the first range the date falls in, counting from its start date up to but not
   * including its end date. Index 0 runs 3/2 to before 5/6, index 1 runs 5/6 to before 8/8, index
   * 2 runs 8/8 to before 11/8, and every other date gives 3.
   */
  public static final byte getSeason(byte paramByte1, byte paramByte2) {
    for (byte b = 0; b < 3; b = (byte)(b + 1)) {
      if ((isOnOrAfter(paramByte1, paramByte2, seasonRanges[b][0], seasonRanges[b][1])) && (!isOnOrAfter(paramByte1, paramByte2, seasonRanges[b][2], seasonRanges[b][3])))
      {
        return b;
      }
    }

    return 3;
  }

  public final boolean areDialogsSeen(byte[] paramArrayOfByte) {
    // A -1 ends the list early with success. Bytes below zero are read as unsigned.
    for (int j : paramArrayOfByte) {
      if (j == -1) {
        return true;
      }

      if (j < 0) {
        j += 256;
      }

      if (!isDialogSeen(j)) {
        return false;
      }
    }
    return true;
  }

  public final boolean meetsSkillLevels(byte[] paramArrayOfByte) {
    // Compares index by index, so the array must not be longer than skills.
    for (int i = 0; i < paramArrayOfByte.length; i++) {
      if (this.skills[i][0] < paramArrayOfByte[i]) {
        return false;
      }
    }
    return true;
  }

  public final boolean containsByte(byte paramByte, byte[] paramArrayOfByte) {
    for (byte b : paramArrayOfByte) {
      if (paramByte == b) {
        return true;
      }
    }
    return false;
  }

  public final boolean isOnOrAfterDate(byte paramByte1, byte paramByte2) {
    return isOnOrAfter(this.month, this.day, paramByte1, paramByte2);
  }
  /**
   * Months 1 and 2 count as 13 and 14, so the calendar year runs from March to February: 1/5 (13)
   * is after 12/31 (12), and 2/28 is the last day. There is no year, so February always has 28
   * days.
   */
  public static final boolean isOnOrAfter(byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4) {
    byte b1 = (byte)(paramByte1 + (paramByte1 < 3 ? 12 : 0));
    byte b2 = (byte)(paramByte3 + (paramByte3 < 3 ? 12 : 0));

    if (b1 > b2)
      return true;
    if ((b1 == b2) && (paramByte2 >= paramByte4))
      return true;
    return false;
  }

  public final void markOwned(int paramInt1, int paramInt2) {
    if (this.ownedItems[paramInt1][paramInt2] == 0) {
      this.ownedItems[paramInt1][paramInt2] = 1;
      this.ownedCounts[paramInt1] = ((byte)(this.ownedCounts[paramInt1] + 1));
    }
  }

  /**
   * Byte 2 of the condition selects the rule. 100 means before the date in bytes 0 and 1, and 101
   * means on or after it. 102 is the male lead's birthday, 103 the female lead's, and 104 is the
   * day before hers. Any other value is a window length in days.
   */
  public final boolean meetsDateRule(byte[] paramArrayOfByte)
  {
    byte b1;
    switch (paramArrayOfByte[2])
    {
    case 100:
      if (isOnOrAfterDate(paramArrayOfByte[0], paramArrayOfByte[1]))
        return false;
      break;
    case 101:
      if (!isOnOrAfterDate(paramArrayOfByte[0], paramArrayOfByte[1])) {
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
      b1 = femaleMonth;
      byte b2 = (byte)(femaleDay - 1);
      if (b2 <= 0) {
        b1 = (byte)(b1 - 1);
        if (b1 <= 0)
          b1 = 12;
        b2 = daysInMonth[b1];
      }
      if ((this.month != b1) || (this.day != b2))
        return false;
      break;
    default:
      // The end date rolls over month ends: {3,30,5} gives 35, then 4/4, so the rule holds from
      // 3/30 through 4/3.
      b1 = paramArrayOfByte[0];
      byte b3 = (byte)(paramArrayOfByte[1] + paramArrayOfByte[2]);
      while (b3 > daysInMonth[b1]) {
        b3 = (byte)(b3 - daysInMonth[b1]);
        b1 = (byte)(b1 + 1);
        if (b1 > 12)
          b1 = 1;
      }
      if ((!isOnOrAfterDate(paramArrayOfByte[0], paramArrayOfByte[1])) || (isOnOrAfterDate(b1, b3)))
        return false;
    }

    return true;
  }
  /**
   * Only candidates with the highest weight seen so far are kept. An entry with a lower weight is
   * skipped, and a higher weight discards the earlier candidates. Returns -1 when nothing
   * qualifies.
   */
  public final int chooseEvent(byte paramByte) {
    loadEventTable(paramByte);
    int b1 = eventFlags.length;
    int i = 0;
    int j = 0;
    int k = 0;
    byte b3 = -1;
    // When a booked date is due on table 0, one of its morning dialogs is entered at weight 100.
    // Only entries weighing 100 or more can then still be chosen.
    if ((paramByte == 0) && (isDateDue())) {
      this.eventCandidates[(i++)] = dateMorningDialogs[GameMIDlet.randomInt(dateMorningDialogCount)];
      k = 100;
    }

    for (int m = 0; m < b1; m++) {
      if ((j = pickRandomCandidate(this.eventIds[m])) == -1) {
        continue;
      }
      byte b2 = 0;
      if (this.eventFlags[m][0])
        b2 = this.eventWeights[m];
      if (b2 < k)
        continue;
      if ((this.eventFlags[m][4]) && (!containsByte(this.weekday, this.eventWeekdays[m])))
        continue;
      if ((this.eventFlags[m][5]) && (!containsByte(GameScreen2.selectedTarget, this.eventLocations[m]))) {
        continue;
      }
      if (this.eventFlags[m][6]) {
        // Her place is looked up lazily, at most once per call.
        if (b3 == -1)
          b3 = getHerPlace();
        if (!containsByte(b3, this.eventHerPlaces[m]))
          continue;
      }

      int b5 = GameScreen2.selectedTarget != getHerPlace() ? 1 : 0;
      if ((this.eventFlags[m][7]) && (b5 != (this.eventSheAway[m])))
        continue;
      if ((this.eventFlags[m][8]) && (this.intimacy < (this.eventMinIntimacy[m])))
        continue;
      if ((this.eventFlags[m][9]) && (!areDialogsSeen(this.eventRequiredDialogs[m])))
        continue;
      if ((this.eventFlags[m][10]) && (this.energy < (this.eventMinEnergy[m])))
        continue;
      if ((this.eventFlags[m][2]) && (!meetsDateRule(this.eventDateRules[m])))
        continue;
      // Byte 1 of the window is the mode. 101 means hour >= byte 0, and 100 means hour <= byte 0.
      // Any other value is a length, so {9,3} allows hours 9 to 12 inclusive.
      if ((this.eventFlags[m][3]) && (
        ((this.eventHourWindows[m][1] != 101) || (this.hour < this.eventHourWindows[m][0])) && ((this.eventHourWindows[m][1] != 100) || (this.hour > this.eventHourWindows[m][0])) && ((this.eventHourWindows[m][1] == 101) || (this.eventHourWindows[m][1] == 100) || (this.hour < this.eventHourWindows[m][0]) || (this.hour > this.eventHourWindows[m][0] + this.eventHourWindows[m][1]))))
      {
        continue;
      }if ((this.eventFlags[m][12]) && (!meetsSkillLevels(this.eventRequiredSkills[m])))
        continue;
      if (b2 > k) {
        i = 0;
        k = b2;
      }
      this.eventCandidates[(i++)] = j;
    }

    if (i == 0) {
      return -1;
    }
    return this.eventCandidates[GameMIDlet.randomInt(i)];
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
    int n = this.saveBuffer[(i++)];
    maleName = GameMIDlet.bytesToString(this.saveBuffer, i, n);
    i += n;
    n = this.saveBuffer[(i++)];
    femaleName = GameMIDlet.bytesToString(this.saveBuffer, i, n);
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

    byte[] arrayOfByte = GameMIDlet.stringToBytes(maleName);
    m = arrayOfByte.length;
    this.saveBuffer[(i++)] = ((byte)m);
    System.arraycopy(arrayOfByte, 0, this.saveBuffer, i, m);
    i += m;
    arrayOfByte = GameMIDlet.stringToBytes(femaleName);
    m = arrayOfByte.length;
    this.saveBuffer[(i++)] = ((byte)m);
    System.arraycopy(arrayOfByte, 0, this.saveBuffer, i, m);
  }
  /**
   * Mode 0 loads and mode 1 saves the record whose id is savedSlot + 1. If that record does not
   * exist, nothing is read or written. Errors are ignored; the store is closed either way.
   */
  public final void accessRecordStore(int paramInt) {
    RecordStore localRecordStore = null;
    RecordEnumeration localRecordEnumeration = null;
    try {
      localRecordStore = RecordStore.openRecordStore("ObnoTo", true);
      localRecordEnumeration = localRecordStore.enumerateRecords(null, null, false);
      while (localRecordEnumeration.hasNextElement()) {
        int i = localRecordEnumeration.nextRecordId();
        if (i == GameScreen.savedSlot + 1) {
          if (paramInt == 0) {
            this.saveBuffer = localRecordStore.getRecord(i);
            loadFromBuffer();
          } else if (paramInt == 1) {
            saveToBuffer();
            localRecordStore.setRecord(i, this.saveBuffer, 0, 290);
          }
        }
      }
    } catch (Exception localException) {
    } finally {
      closeRecords(localRecordEnumeration, localRecordStore);
    }
  }

  /**
   * Releases an enumeration and its store, whatever failed while they were open. Either may be null.
   */
  static final void closeRecords(RecordEnumeration paramRecordEnumeration, RecordStore paramRecordStore) {
    try {
      if (paramRecordEnumeration != null) {
        paramRecordEnumeration.destroy();
      }
      if (paramRecordStore != null) {
        paramRecordStore.closeRecordStore();
      }
    } catch (Exception localException) {
    }
  }
}
