package obnoto.game;

import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameState
{
  static String shopName;
  
  static String ownerName;

  static byte eventMonth;

  static byte eventDay;
  
  static byte rangeMonth;

  static byte rangeDay;

  byte level;

  int experience;
  static byte[][] rewardTable = {{4,6,8,10,12,14,18},{4,6,8,10,12,14,18},{4,6,8,10,12,14,18},{4,6,8,10,12,14,18},{4,6,8,10,12,14,18},{4,6,8,10,12,14,18}};

  byte eventId;

  String dateText;
  
  byte[] pendingEvent = {-1,-1};

  static final byte[] requiredPhases = {6,7};
  static byte[] unlockedItems = new byte[126];
  static byte[] unlockedScenes = new byte[8];

  boolean claimed;
  static String[] roleNames = {
      "", "", "陈路易","服务生","女店长","小茜", "???"
  };
  static Object[][] eventTables;
  byte loadedIndex;
  boolean[][] eventFlags;
  byte[] eventWeights;
  byte[][] eventDayRanges;
  byte[][] eventWindows;
  byte[][] eventPhases;
  byte[][] eventLocations;
  byte[][] eventStages;
  byte[] eventOutdoorFlags;
  byte[] eventMinLevel;
  byte[][] eventNeededItems;
  byte[] eventMinScore;
  byte[][] eventRequiredStaff;
  byte[][] eventIds;

  byte[][] staff = new byte[8][2];
  static final byte[] daysInMonth = {0,31,28,31,30,31,30,31,31,30,31,30,31};

  byte month;

  byte day;

  byte hour;

  int minute;

  byte weekday;

  int energy;

  int money;

  String[] timeText;

  byte[] dailyFlags;

  int[] drawnCards;

  byte[] selection;

  byte[] selectionTime;

  static final byte[] taskLengths = {2,3,4,5,6,7,10};

  byte[] taskProgress;

  byte[] activeItem;

  byte[] actionState;
  int maxEnergy;
  static final byte[] staffThresholds = {
      10,12,14,16,18,20,22
  };
  byte[][] slotCompletion;

  byte[] slotCounts;

  static final byte[][] timeSlots = {{1,7},{7,11},{11,13},{13,17},{17,19},{19,22},{22,24}};

  byte[] slotCosts;

  static final String[] weekdayNames = {"一","二","三","四","五","六","日"};
  static final byte[][] seasonRanges = {{3,2,5,6},{5,6,8,8},{8,8,11,8}};
  static final int[] idValues = {193,205,206};
  static final int idCount = idValues.length;
  int[] candidateBuffer;
  int[] eventCandidates;

  byte[] saveBuffer;

  public GameState()
  {
    this.loadedIndex = -1;

    this.timeText = new String[2];
    this.dailyFlags = new byte[15];
    this.drawnCards = new int[6];
    this.selection = new byte[] { -1, -1 };
    this.selectionTime = new byte[] { -1, -1 };
    this.taskProgress = new byte[] { -1, 0 };
    this.activeItem = new byte[] { -1, -1 };
    this.actionState = new byte[] { -1, -1 };
    this.slotCompletion = new byte[11][7];
    this.slotCounts = new byte[11];
    this.slotCosts = new byte[] { 15, 4, 16, 4, 16, 4, 15 };
    this.candidateBuffer = new int[6];
    this.eventCandidates = new int[20];
    this.saveBuffer = new byte[290];
    this.eventId = -1;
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
      // Loads the save, then rebuilds slotCounts and role names, which are derived from it.
      accessRecordStore(0);
      recountSlots();
      updateRoleNames();
    }
    else {
      clearUnlockedItems();
    }
    this.timeText[0] = "07";
    this.timeText[1] = "00";
    this.hour = 7;
    this.minute = 0;
    resetScenes();
    rollSlotCosts();
    drawCards();
    updateDateText();
    updateEventId();
    // The limit must be updated before energy is refilled to it.
    updateEnergyLimit();
    this.energy = this.maxEnergy;
  }

  public final void clearUnlockedItems() {
    for (int i = 0; i < unlockedItems.length; i++) {
      unlockedItems[i] = 0;
    }
  }

  public final void updateEnergyLimit()
  {
    // Grows by 5 per level of staff member 5, so level 7 gives 135.
    this.maxEnergy = (100 + 5 * this.staff[5][0]);
  }

  public final boolean isActionReady()
  {
    if ((this.activeItem[0] == -1) || (this.actionState[1] < 0) || ((this.weekday != 1) && (this.weekday != 5))) {
      return false;
    }
    return true;
  }

  public final boolean canOpenFirstScene()
  {
    if ((isActionReady()) && (this.hour == 7) && (!isSceneUnlocked(216))) {
      return true;
    }
    return false;
  }

  public final boolean isHomeEventDue()
  {
    if ((isActionReady()) && (this.hour == 19) && (!isSceneUnlocked(218))) {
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
    this.claimed = false;
    int i = 0; for (int j = unlockedScenes.length; i < j; i++)
      unlockedScenes[i] = 0;
  }

  public final boolean isSlotOpen(int paramInt)
  {
    // Index n covers the active values 2n and 2n + 1.
    paramInt *= 2;
    if ((this.actionState[1] == -1) || (isWeekend()) || (this.actionState[0] == 1)) {
      return false;
    }
    if ((this.activeItem[0] == paramInt) || (this.activeItem[0] == paramInt + 1)) {
      return true;
    }
    return false;
  }

  public final int getProgress(byte paramByte)
  {
    return this.taskProgress[paramByte];
  }

  public final int getRemainingSteps()
  {
    return taskLengths[this.taskProgress[0]] - this.taskProgress[1];
  }

  public final boolean advanceStep()
  {
    if (++this.taskProgress[1] == taskLengths[this.taskProgress[0]]) {
      this.slotCompletion[5][this.taskProgress[0]] = 1;
      this.slotCounts[5] = (byte)(this.slotCounts[5] + 1);
      return true;
    }
    return false;
  }

  public final void resetProgress()
  {
    this.taskProgress[0] = -1;
    this.taskProgress[1] = 0;
  }

  public final void setTaskType(int paramInt)
  {
    this.taskProgress[0] = ((byte)paramInt);
  }

  public final byte getTaskLength(int paramInt)
  {
    return taskLengths[paramInt];
  }

  public final void drawCards()
  {
    for (int i = 0; i < 3; i++) {
      int j = i * 9 + GameMIDlet.randomInt(9);
      this.drawnCards[(i * 2)] = j;
      this.drawnCards[(i * 2 + 1)] = GameScreen2.jobSkills[j][GameMIDlet.randomInt(GameScreen2.jobSkills[j].length)];
    }
  }

  public final int getSelected(int paramInt)
  {
    return this.selection[paramInt];
  }

  public final int getActive(int paramInt)
  {
    return this.activeItem[paramInt];
  }

  public final void activateSelection()
  {
    this.activeItem[0] = this.selection[0];
    this.activeItem[1] = this.selection[1];
  }

  public final int getDrawnCard(int paramInt)
  {
    return this.drawnCards[(paramInt * 2)];
  }

  public final int getDrawnCardLevel(int paramInt)
  {
    return this.drawnCards[(paramInt * 2 + 1)];
  }

  public final boolean isActionLong()
  {
    if (this.actionState[1] > 3) {
      return true;
    }
    return false;
  }

  public final boolean hasSlotCost()
  {
    if (getSlotCost() != 100) {
      return true;
    }
    return false;
  }

  public final boolean isWorkday()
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
  public final void tickAction()
  {
    if ((this.activeItem[0] == -1) || (isWorkday())) {
      return;
    }
    if (this.actionState[0] == -1) {
      this.actionState[1] = (byte)(this.actionState[1] + 1);
    }
    else {
      this.money += GameScreen2.jobSalary[this.activeItem[0]];
      this.actionState[0] = -1;
    }
  }

  public final int getActionState(int paramInt) {
    return this.actionState[paramInt];
  }
  /**
   * Only slots 1 (7 to 11) and 3 (13 to 17) are re-rolled, each to 4 or 15.
   */
  public final void rollSlotCosts() {
    this.slotCosts[1] = ((byte)(GameMIDlet.randomInt(2) == 0 ? 4 : 15));
    this.slotCosts[3] = ((byte)(GameMIDlet.randomInt(2) == 0 ? 4 : 15));
  }

  public final boolean hasSelection()
  {
    if (this.selection[0] != -1) {
      return true;
    }
    return false;
  }

  /**
   * The selection becomes usable 3 days later: 4/30 gives 33, then 5/3.
   */
  public final void setSelection(int paramInt1, int paramInt2)
  {
    this.selection[0] = ((byte)paramInt1);
    this.selection[1] = ((byte)paramInt2);
    byte b = (byte)(this.day + 3);
    int i = this.month;
    if (b > daysInMonth[this.month]) {
      b -= daysInMonth[this.month]; i++;
    }
    this.selectionTime[0] = ((byte)i);
    this.selectionTime[1] = b;
  }

  public final void clearActive()
  {
    this.activeItem[0] = (this.activeItem[1] = -1);
  }

  public final void clearAction()
  {
    this.actionState[0] = (this.actionState[1] = -1);
  }

  public final boolean tryMarkAction()
  {
    // From 10:00 on this returns true and marks nothing.
    if (this.hour - 7 > 2) {
      return true;
    }
    this.actionState[0] = 1;
    return false;
  }

  public final boolean isActiveAt(int paramInt)
  {
    if ((this.activeItem[1] == paramInt) && (this.actionState[1] != -1) && (!isWeekend()) && (this.hour >= 7) && (this.hour < 17)) {
      return true;
    }
    return false;
  }

  public final boolean canSelectNow()
  {
    if ((this.selection[0] != -1) && (!isWeekend()) && (isOnOrAfterDate(this.selectionTime[0], this.selectionTime[1]))) {
      return true;
    }
    return false;
  }

  public final void clearSelection()
  {
    this.selection[0] = (this.selection[1] = -1);
  }

  public final byte getPendingId()
  {
    return this.pendingEvent[1];
  }

  /**
   * Returns 100, meaning no cost, all Wednesday, Tuesday from 07:00 and Thursday before 16:00.
   * Otherwise it returns the cost of the current slot. Hour 0 lies outside every slot, so it also
   * gives 100.
   */
  public final byte getSlotCost()
  {
    if ((this.weekday != 3) && ((this.weekday != 2) || (this.hour < 7)) && ((this.weekday != 4) || (this.hour >= 16))) {
      for (int i = 0; i < 7; i++) {
        if ((this.hour >= timeSlots[i][0]) && (this.hour < timeSlots[i][1])) {
          return this.slotCosts[i];
        }
      }

      return 100;
    }
    return 100;
  }

  public final void setSlotCost(byte paramByte)
  {
    // At hour 0 no slot matches, and nothing changes.
    for (int i = 0; i < 7; i++)
      if ((this.hour >= timeSlots[i][0]) && (this.hour < timeSlots[i][1])) {
        this.slotCosts[i] = paramByte;
        return;
      }
  }

  public final boolean isTaskDone(int paramInt)
  {
    if (this.slotCompletion[5][paramInt] == 1) {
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

  public final int getStaffLevel(int paramInt) {
    return this.staff[paramInt][0];
  }

  public final String getStaffProgressPercent(int paramInt) {
    if (this.staff[paramInt][0] == 7) {
      return "100";
    }
    // For example, 5 of 10 points gives "50".
    return String.valueOf(this.staff[paramInt][1] * 100 / staffThresholds[this.staff[paramInt][0]]);
  }

  /**
   * Each level needs staffThresholds[level] points, so level 0 needs 10. Level 7 is the cap and
   * earns nothing.
   */
  public final boolean advanceStaffProgress(int paramInt) {
    if (this.staff[paramInt][0] == 7) {
      return false;
    }
    byte b = staffThresholds[this.staff[paramInt][0]];
    if (++this.staff[paramInt][1] >= b) {
      this.staff[paramInt][0] = (byte)(this.staff[paramInt][0] + 1);
      this.staff[paramInt][1] = 0;
      return true;
    }
    return false;
  }

  // clears the n-th marked slot of a row and grants its experience reward
  public final byte takeItem(int paramInt1, int paramInt2) {
    for (int i = 0; i < 7; i++) {
      if ((this.slotCompletion[paramInt1][i] != 0) && (--paramInt2 < 0)) {
        this.slotCompletion[paramInt1][i] = 0;
        this.slotCounts[paramInt1] = (byte)(this.slotCounts[paramInt1] - 1);
        return addExperience(rewardTable[paramInt1][i]);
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

  public final boolean tryClaimOnce()
  {
    if (!this.claimed) {
      this.claimed = true;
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
      // Wrapping from Sunday (7) to Monday (1) also drops any pending event.
      if (this.weekday > 7) {
        this.weekday = 1;
        clearPending();
      }
      if (this.day > daysInMonth[this.month]) {
        this.month += 1; 
        if (this.month > 12) {
          this.month = 1;
        }
        // This runs after the month has changed. The flags therefore reset only on entering an odd
        // month, which is every second month.
        resetDailyFlags();
        this.day = 1;
      }
      resetScenes();
      rollSlotCosts();
      drawCards();
      // The weekday has already advanced here, so tickAction checks the new day.
      tickAction();
      updateEventId();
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
   * Otherwise it marks the action state and advances 8 hours, returning 25.
   */
  public final byte sleepUntilMorning() {
    if (this.hour > 16) {
      advanceTime(24 - this.hour);
      return 26;
    }
    this.actionState[0] = 1;
    advanceTime(8);
    return 25;
  }

  public static final String getShopName()
  {
    return shopName;
  }

  public static final String getOwnerName()
  {
    return ownerName;
  }

  public static final void initSession(String paramString1, byte paramByte1, byte paramByte2, String paramString2, byte paramByte3, byte paramByte4)
  {
    shopName = paramString1;
    eventMonth = paramByte1;
    eventDay = paramByte2;
    ownerName = paramString2;
    rangeMonth = paramByte3;
    rangeDay = paramByte4;
    updateRoleNames();
  }

  public static final void updateRoleNames() {
    roleNames[0] = shopName;
    roleNames[1] = ownerName;
  }

  public final String getRoleName(int paramInt) {
    return roleNames[paramInt];
  }

  public final int getLastSlotIndex(int paramInt) {
    return this.slotCounts[paramInt] - 1;
  }
  /**
   * Group 1 searches rows 6 to 10, and any other group searches rows 0 to 5. Starting from -1, the
   * search begins at the group's first row and checks every row. Starting from a given row, the
   * search begins after it and wraps, but never returns that row itself. Returns -1 when no row
   * qualifies.
   */
  public final int findNextSlot(int paramInt1, int paramInt2) {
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
      if (this.slotCounts[paramInt2] > 0) {
        return paramInt2;
      }
      paramInt2++;
      if (paramInt2 > j)
        paramInt2 = i;
    }while (paramInt2 != paramInt1);

    return -1;
  }

  public final boolean isStoryEventDue() {
    for (int i = 0; i < 11; i++) {
      if (this.slotCounts[i] > 0) {
        return true;
      }
    }
    return false;
  }

  public final void recountSlots() {
    for (int i = 0; i < 11; i++) {
      int j = 0;
      for (int k = 0; k < 7; k++)
        if (this.slotCompletion[i][k] == 1)
          j++;
      this.slotCounts[i] = ((byte)j);
    }
  }

  public final byte[] getSlotRow(int paramInt) {
    return this.slotCompletion[paramInt];
  }
  public final boolean isSlotMarked(int paramInt1, int paramInt2) {
    if (this.slotCompletion[paramInt1][paramInt2] == 1) {
      return true;
    }
    return false;
  }

  public final boolean isStaffBonusMarked(int paramInt) {
    // Checks the entry in row n + 6 at the column given by staff member n's current level.
    if (this.slotCompletion[paramInt + 6][this.staff[paramInt][0]] == 1) {
      return true;
    }
    return false;
  }

  public final void spendMoneyAndMark(int paramInt1, int paramInt2, int paramInt3) {
    this.money -= paramInt3;
    markSlot(paramInt1, paramInt2);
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
    // The constructor sets loadedIndex to -1, so the first call always binds the arrays.
    if (paramByte != this.loadedIndex) {
      this.eventFlags = (boolean[][])eventTables[paramByte][0];
      this.eventWeights = (byte[])eventTables[paramByte][1];
      this.eventDayRanges = (byte[][])eventTables[paramByte][3];
      this.eventWindows = (byte[][])eventTables[paramByte][4];
      this.eventPhases = (byte[][])eventTables[paramByte][5];
      this.eventLocations = (byte[][])eventTables[paramByte][6];
      this.eventStages = (byte[][])eventTables[paramByte][7];
      this.eventOutdoorFlags = (byte[])eventTables[paramByte][8];
      this.eventMinLevel = (byte[])eventTables[paramByte][9];
      this.eventNeededItems = (byte[][])eventTables[paramByte][10];
      this.eventMinScore = (byte[])eventTables[paramByte][11];
      this.eventRequiredStaff = (byte[][])eventTables[paramByte][13];
      this.eventIds = (byte[][])eventTables[paramByte][14];
      this.loadedIndex = paramByte;
    }
  }

  public final boolean isNotWeekend() {
    if (!isWeekend()) {
      return true;
    }
    return false;
  }

  public final boolean isDailyFree(int paramInt) {
    if (this.dailyFlags[paramInt] == 0) {
      return true;
    }
    return false;
  }

  public final void markPendingUsed() {
    // pendingEvent[1] indexes the 15 daily flags.
    this.dailyFlags[this.pendingEvent[1]] = 1;
  }

  public final void resetDailyFlags() {
    if (this.month % 2 == 0) {
      return;
    }
    int i = 0; for (int j = this.dailyFlags.length; i < j; i++)
      this.dailyFlags[i] = 0;
  }

  public final boolean isSceneId(int paramInt) {
    if ((paramInt >= 216) && (paramInt <= 223)) {
      return true;
    }
    return false;
  }
  public final boolean isItemId(int paramInt) {
    if ((paramInt >= 64) && (paramInt <= 189)) {
      return true;
    }
    return false;
  }

  /**
   * Reads up to 6 ids and stops at the first -1. Bytes below zero are taken as unsigned, so -40
   * becomes 216. Id 26 stands for a random id from 26 to 59. Items and scenes that are already
   * unlocked are dropped.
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

      if ((isItemId(j)) && (isItemUnlocked(j))) {
        continue;
      }

      if ((isSceneId(j)) && (isSceneUnlocked(j))) {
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
   * Experience never drops below 0, and each 150 points gives one level, capped at 7. At the cap,
   * 150 points are still taken. The return value is 33 for a level-up, 31 for a gain and 32
   * otherwise. For example, 140 + 18 gives 8 experience and a level-up.
   */
  public final byte addExperience(byte paramByte) {
    this.experience = Math.max(this.experience + paramByte, 0);
    if (this.experience >= 150) {
      this.experience -= 150;
      this.level = ((byte)Math.min(++this.level, 7));
      return 33;
    }
    if (paramByte > 0) {
      return 31;
    }
    return 32;
  }

  public final byte getLevel()
  {
    return this.level;
  }

  public final int getExpPercent()
  {
    return this.experience * 100 / 150;
  }

  public final void setPending(int paramInt1, int paramInt2)
  {
    this.pendingEvent[0] = ((byte)paramInt1);
    this.pendingEvent[1] = ((byte)paramInt2);
  }

  public final boolean hasPending() {
    if (this.pendingEvent[0] != -1) {
      return true;
    }
    return false;
  }

  /**
   * Scenes unlock in pairs: 219 gives index 3, so indexes 2 and 3 are set. Item ids 64 to 189 map
   * to indexes 0 to 125.
   */
  public final void unlockItem(int paramInt) {
    if (isItemId(paramInt)) {
      unlockedItems[(paramInt - 64)] = 1;
    } else if (isSceneId(paramInt)) {
      int i = paramInt - 216;
      int j = i - i % 2;
      unlockedScenes[j] = 1;
      unlockedScenes[(j + 1)] = 1;
    }
  }
  public final boolean isSceneUnlocked(int paramInt) {
    if (unlockedScenes[(paramInt - 216)] == 1) {
      return true;
    }
    return false;
  }

  public final boolean isItemUnlocked(int paramInt) {
    if (unlockedItems[(paramInt - 64)] == 1) {
      return true;
    }
    return false;
  }

  public final boolean isPendingDue() {
    // pendingEvent[0] selects weekday 6 or 7, and the event is due from 07:00 to 12:59 on that
    // day.
    if ((this.pendingEvent[0] != -1) && (this.weekday == requiredPhases[this.pendingEvent[0]]) && (this.hour >= 7) && (this.hour <= 12)) {
      return true;
    }
    return false;
  }

  public final boolean isStaffAtMax(int paramInt) {
    // Indexes of 8 and above count as maxed.
    if (paramInt < 8) {
      if (this.staff[paramInt][0] >= 7) {
        return true;
      }
      return false;
    }
    return true;
  }

  public final void clearPending() {
    this.pendingEvent[0] = (this.pendingEvent[1] = -1);
  }

  public final void updateEventId() {
    this.eventId = getSeason(this.month, this.day);
    Background.buildBuffer(this.eventId);
  }

  public final byte getEventId()
  {
    return this.eventId;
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

  public final boolean areItemsUnlocked(byte[] paramArrayOfByte) {
    // A -1 ends the list early with success. Bytes below zero are read as unsigned.
    for (int j : paramArrayOfByte) {
      if (j == -1) {
        return true;
      }

      if (j < 0) {
        j += 256;
      }

      if (!isItemUnlocked(j)) {
        return false;
      }
    }
    return true;
  }

  public final boolean meetsStaffLevels(byte[] paramArrayOfByte) {
    // Compares index by index, so the array must not be longer than staff.
    for (int i = 0; i < paramArrayOfByte.length; i++) {
      if (this.staff[i][0] < paramArrayOfByte[i]) {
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

  public final void markSlot(int paramInt1, int paramInt2) {
    if (this.slotCompletion[paramInt1][paramInt2] == 0) {
      this.slotCompletion[paramInt1][paramInt2] = 1;
      this.slotCounts[paramInt1] = ((byte)(this.slotCounts[paramInt1] + 1));
    }
  }

  /**
   * Byte 2 of the condition selects the rule. 100 means before the date in bytes 0 and 1, and 101
   * means on or after it. 102 is the stored event date, 103 is the stored range date, and 104 is
   * the day before the range date. Any other value is a window length in days.
   */
  public final boolean meetsCondition(byte[] paramArrayOfByte)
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
      if ((this.month != eventMonth) || (this.day != eventDay))
        return false;
      break;
    case 103:
      if ((this.month != rangeMonth) || (this.day != rangeDay))
        return false;
      break;
    case 104:
      // Gives the day before the range date, wrapping back across months and the year: range date
      // 3/1 gives 2/28, and 1/1 gives 12/31.
      b1 = rangeMonth;
      byte b2 = (byte)(rangeDay - 1);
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
    // When a pending event is due on table 0, one of the fixed ids is entered at weight 100. Only
    // entries weighing 100 or more can then still be chosen.
    if ((paramByte == 0) && (isPendingDue())) {
      this.eventCandidates[(i++)] = idValues[GameMIDlet.randomInt(idCount)];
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
      if ((this.eventFlags[m][4]) && (!containsByte(this.weekday, this.eventPhases[m])))
        continue;
      if ((this.eventFlags[m][5]) && (!containsByte(GameScreen2.selectedTarget, this.eventLocations[m]))) {
        continue;
      }
      if (this.eventFlags[m][6]) {
        // The slot cost is looked up lazily, at most once per call.
        if (b3 == -1)
          b3 = getSlotCost();
        if (!containsByte(b3, this.eventStages[m]))
          continue;
      }

      int b5 = GameScreen2.selectedTarget != getSlotCost() ? 1 : 0;
      if ((this.eventFlags[m][7]) && (b5 != (this.eventOutdoorFlags[m])))
        continue;
      if ((this.eventFlags[m][8]) && (this.level < (this.eventMinLevel[m])))
        continue;
      if ((this.eventFlags[m][9]) && (!areItemsUnlocked(this.eventNeededItems[m])))
        continue;
      if ((this.eventFlags[m][10]) && (this.energy < (this.eventMinScore[m])))
        continue;
      if ((this.eventFlags[m][2]) && (!meetsCondition(this.eventDayRanges[m])))
        continue;
      // Byte 1 of the window is the mode. 101 means hour >= byte 0, and 100 means hour <= byte 0.
      // Any other value is a length, so {9,3} allows hours 9 to 12 inclusive.
      if ((this.eventFlags[m][3]) && (
        ((this.eventWindows[m][1] != 101) || (this.hour < this.eventWindows[m][0])) && ((this.eventWindows[m][1] != 100) || (this.hour > this.eventWindows[m][0])) && ((this.eventWindows[m][1] == 101) || (this.eventWindows[m][1] == 100) || (this.hour < this.eventWindows[m][0]) || (this.hour > this.eventWindows[m][0] + this.eventWindows[m][1]))))
      {
        continue;
      }if ((this.eventFlags[m][12]) && (!meetsStaffLevels(this.eventRequiredStaff[m])))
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
   * slotCounts is not part of the save, so callers must run recountSlots after loading.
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

    j = 0; for (k = this.dailyFlags.length; j < k; j++) {
      this.dailyFlags[j] = this.saveBuffer[(i++)];
    }
    this.level = this.saveBuffer[(i++)];
    this.experience = GameMIDlet.bytesToInt(this.saveBuffer, i, 2);
    i += 2;
    this.pendingEvent[0] = this.saveBuffer[(i++)];
    this.pendingEvent[1] = this.saveBuffer[(i++)];

    j = 0; for (k = unlockedItems.length; j < k; j++) {
      unlockedItems[j] = this.saveBuffer[(i++)];
    }
    j = 0; for (k = this.staff.length; j < k; j++)
    {
      this.staff[j][0] = this.saveBuffer[(i++)];
      this.staff[j][1] = this.saveBuffer[(i++)];
    }
    this.selection[0] = this.saveBuffer[(i++)];
    this.selection[1] = this.saveBuffer[(i++)];
    this.selectionTime[0] = this.saveBuffer[(i++)];
    this.selectionTime[1] = this.saveBuffer[(i++)];
    this.taskProgress[0] = this.saveBuffer[(i++)];
    this.taskProgress[1] = this.saveBuffer[(i++)];
    this.activeItem[0] = this.saveBuffer[(i++)];
    this.activeItem[1] = this.saveBuffer[(i++)];
    this.actionState[0] = this.saveBuffer[(i++)];
    this.actionState[1] = this.saveBuffer[(i++)];
    this.actionState[0] = this.saveBuffer[(i++)];
    this.actionState[1] = this.saveBuffer[(i++)];
    j = 0; for (k = this.slotCompletion.length; j < k; j += 1) {
      for (m = 0; m < 7; m++) {
        this.slotCompletion[j][m] = this.saveBuffer[(i++)];
      }
    }
    eventMonth = this.saveBuffer[(i++)];
    eventDay = this.saveBuffer[(i++)];
    rangeMonth = this.saveBuffer[(i++)];
    rangeDay = this.saveBuffer[(i++)];
    int n = this.saveBuffer[(i++)];
    shopName = GameMIDlet.bytesToString(this.saveBuffer, i, n);
    i += n;
    n = this.saveBuffer[(i++)];
    ownerName = GameMIDlet.bytesToString(this.saveBuffer, i, n);
  }
  /**
   * Layout: 3 date bytes, 2 money bytes, 15 daily flags, level, 2 experience bytes, 2 pending
   * bytes, 126 items, 16 staff bytes, 12 selection and task bytes, 77 slot bytes and 4 date bytes.
   * That is 260 fixed bytes, followed by the two length-prefixed names within the 290-byte buffer.
   * loadFromBuffer must read in exactly this order.
   */
  public final void saveToBuffer() {
    int i = 0;
    int k = 0;
    int m = 0;
    int n = 0;

    this.saveBuffer[(i++)] = this.month;
    this.saveBuffer[(i++)] = this.day;
    this.saveBuffer[(i++)] = this.weekday;
    // Only the low 16 bits of money are stored, low byte first. Experience is stored the same way.
    this.saveBuffer[(i++)] = ((byte)(this.money & 0xFF));
    this.saveBuffer[(i++)] = ((byte)(this.money >> 8 & 0xFF));

    k = 0; for (m = this.dailyFlags.length; k < m; k++) {
      this.saveBuffer[(i++)] = this.dailyFlags[k];
    }
    this.saveBuffer[(i++)] = this.level;
    this.saveBuffer[(i++)] = ((byte)(this.experience & 0xFF));
    this.saveBuffer[(i++)] = ((byte)(this.experience >> 8 & 0xFF));
    this.saveBuffer[(i++)] = this.pendingEvent[0];
    this.saveBuffer[(i++)] = this.pendingEvent[1];

    k = 0; for (m = unlockedItems.length; k < m; k++) {
      this.saveBuffer[(i++)] = unlockedItems[k];
    }
    k = 0; for (m = this.staff.length; k < m; k++)
    {
      this.saveBuffer[(i++)] = this.staff[k][0];
      this.saveBuffer[(i++)] = this.staff[k][1];
    }
    this.saveBuffer[(i++)] = this.selection[0];
    this.saveBuffer[(i++)] = this.selection[1];
    this.saveBuffer[(i++)] = this.selectionTime[0];
    this.saveBuffer[(i++)] = this.selectionTime[1];
    this.saveBuffer[(i++)] = this.taskProgress[0];
    this.saveBuffer[(i++)] = this.taskProgress[1];
    this.saveBuffer[(i++)] = this.activeItem[0];
    this.saveBuffer[(i++)] = this.activeItem[1];
    this.saveBuffer[(i++)] = this.actionState[0];
    this.saveBuffer[(i++)] = this.actionState[1];
    this.saveBuffer[(i++)] = this.actionState[0];
    this.saveBuffer[(i++)] = this.actionState[1];
    k = 0; for (m = this.slotCompletion.length; k < m; k += 1) {
      for (n = 0; n < 7; n++) {
        this.saveBuffer[(i++)] = this.slotCompletion[k][n];
      }
    }
    this.saveBuffer[(i++)] = eventMonth;
    this.saveBuffer[(i++)] = eventDay;
    this.saveBuffer[(i++)] = rangeMonth;
    this.saveBuffer[(i++)] = rangeDay;

    byte[] arrayOfByte = GameMIDlet.stringToBytes(shopName);
    m = arrayOfByte.length;
    this.saveBuffer[(i++)] = ((byte)m);
    System.arraycopy(arrayOfByte, 0, this.saveBuffer, i, m);
    i += m;
    arrayOfByte = GameMIDlet.stringToBytes(ownerName);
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
