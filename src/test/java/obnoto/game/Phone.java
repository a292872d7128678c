package obnoto.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator's headless launcher runs it, once per test JVM. Its classes come from
 * the emulator's MIDlet class loader (the only one that finds /res/), so they are reached by name.
 * The game's own frame thread is stopped and the tests paint the frames one by one.
 */
final class Phone {
  static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  static Object midlet;
  static Canvas screen;
  static Graphics g;

  private Phone() {}

  static synchronized void boot() {
    if (midlet != null) {
      return;
    }
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--appclasspath",
        "target/classes", "obnoto.game.GameMIDlet"});
    midlet = MIDletBridge.getCurrentMIDlet();
    g = Image.createImage(240, 320).getGraphics();
    screen = (Canvas) get(midlet, "gameView");
    Thread loop = (Thread) get(screen, "thread");
    call(screen, "stopThread");
    try {
      loop.join(2000);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    screen.serviceRepaints();
    splash();
  }

  /** The splash from its first step to the sound prompt; its logos stay up for a few seconds. */
  static void splash() {
    until("sound prompt", 1000, () -> {
      pause(10);
      return screenState() == 7;
    });
  }

  static void pause(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  static Class<?> cls(String name) {
    try {
      return midlet.getClass().getClassLoader().loadClass("obnoto.game." + name);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  // Reflection on the game's objects; a Class target means a static member.
  static Object get(Object target, String name) {
    try {
      return field(target, name).get(target instanceof Class ? null : target);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  static int num(Object target, String name) {
    return ((Number) get(target, name)).intValue();
  }

  static boolean is(Object target, String name) {
    return (Boolean) get(target, name);
  }

  static void set(Object target, String name, Object value) {
    try {
      Field f = field(target, name);
      f.set(target instanceof Class ? null : target, coerce(f.getType(), value));
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  static Object call(Object target, String name, Object... args) {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    for (; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          Object[] actual = new Object[args.length];
          for (int i = 0; i < args.length; i++) {
            actual[i] = coerce(m.getParameterTypes()[i], args[i]);
          }
          m.setAccessible(true);
          try {
            return m.invoke(target instanceof Class ? null : target, actual);
          } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                : new IllegalStateException(e.getCause());
          } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }
    throw new IllegalArgumentException(name);
  }

  private static Field field(Object target, String name) {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    try {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
    } catch (NoSuchFieldException e) {
      throw new IllegalArgumentException(name);
    }
  }

  private static Object coerce(Class<?> type, Object value) {
    if (type == byte.class && value instanceof Number) {
      return ((Number) value).byteValue();
    }
    if (type == short.class && value instanceof Number) {
      return ((Number) value).shortValue();
    }
    return value;
  }

  // The game's parts.
  static Class<?> screenClass() {
    return screen.getClass();
  }

  static Object scene() {
    return get(screen, "scene");
  }

  static Object player() {
    return get(scene(), "player");
  }

  static int screenState() {
    return num(screenClass(), "screenState");
  }

  static int state() {
    return num(cls("GameScreen2"), "state");
  }

  static boolean showing() {
    Class<?> c = cls("GameScreen2");
    return is(c, "showingMessage") || is(c, "showingPopup");
  }

  // Frames and keys.
  static void frame() {
    call(screen, "paint", g);
    // A background loads on a thread of its own; a phone would have let it finish by now.
    for (int i = 0; i < 200 && scene() != null && is(get(scene(), "background"), "loading"); i++) {
      pause(5);
    }
  }

  /** A key held for one frame. */
  static void press(int keyCode) {
    call(screen, "keyPressed", keyCode);
    frame();
    call(screen, "keyReleased", keyCode);
  }

  static void digit(int action) {
    press(action == 10 ? '*' : action == 11 ? '0' : action == 12 ? '#' : '0' + action);
  }

  /** Paints frames until the condition holds, failing after max frames. */
  static void until(String what, int max, BooleanSupplier condition) {
    for (int i = 0; i < max; i++) {
      if (condition.getAsBoolean()) {
        return;
      }
      frame();
    }
    if (!condition.getAsBoolean()) {
      fail("never reached: " + what + " (screen " + screenState() + ", scene state "
          + (scene() == null ? "-" : String.valueOf(state())) + ")");
    }
  }

  // Whole steps of the player's path.
  /** The main menu as the title countdown opens it, cursor on 新游戏. */
  static void menu() {
    boot();
    call(screen, "openMenu", 1);
    frame();
  }

  static void chooseMenu(int item) {
    until("menu", 60, () -> screenState() == 2);
    for (int i = 0; i < 8 && num(screen, "menuCursor") != item; i++) {
      press(DOWN);
    }
    press(FIRE);
  }

  /** From the main menu: new game on the given slot, confirmed, up to the male lead form. */
  static void newGameForm(int slot) {
    menu();
    chooseMenu(1);
    pickSlot(slot);
    press(FIRE);
  }

  static void pickSlot(int slot) {
    until("slot list", 5, () -> screenState() == 5);
    for (int i = 0; i < 3 && num(screen, "slotIndex") != slot; i++) {
      press(DOWN);
    }
    press(FIRE);
  }

  /** Fills the lead form on screen and answers 确定 (or 返回 when back). */
  static void form(String name, String month, String day, boolean back) {
    ((TextField) get(midlet, "nameField")).setString(name);
    ((TextField) get(midlet, "monthField")).setString(month);
    ((TextField) get(midlet, "dayField")).setString(day);
    Command c = (Command) get(midlet, back ? "backCommand" : "confirmCommand");
    int painted = num(screenClass(), "frameCounter");
    call(midlet, "commandAction", c, (Displayable) get(midlet, "form"));
    if (get(midlet, "form") == null) {
      // The host paints the game once as it comes back; let that paint end before ours.
      for (int i = 0; i < 100 && num(screenClass(), "frameCounter") == painted; i++) {
        pause(10);
      }
      pause(50);
      screen.serviceRepaints();
    }
  }

  /** A new game on slot 0 through both lead forms and the intro, into the action menu. */
  static void newGame() {
    boot();
    // As in a program just started: the place where the last game was left is static.
    set(cls("GameScreen2"), "selectedTarget", 0);
    newGameForm(0);
    form("王", "5", "20", false);
    form("李", "2", "14", false);
    until("intro", 10, () -> scene() != null && state() == 35);
    toActionMenu();
  }

  /** Reads the dialogs on screen to their end: each line typed out, then fire. */
  static void talk() {
    for (int i = 0; i < 400; i++) {
      int state = state();
      if ((state == 0 || state == 35) && !showing()) {
        if (is(scene(), "lineDone")) {
          press(FIRE);
        } else {
          frame();
        }
      } else if (java.util.Arrays.asList(13, 14, 21, 22, 32, 34, 36, 43).contains(state)) {
        frame(); // the screen fades between backgrounds
      } else {
        return;
      }
    }
  }

  /** Paints until the action menu accepts keys, reading any dialog on the way. */
  static void toActionMenu() {
    until("action menu", 300, () -> {
      talk();
      return state() == 1 && !showing();
    });
  }

  /** The action menu's numbered action, once the menu takes keys. */
  static void action(int number) {
    until("action menu", 300, () -> state() == 1 && !showing());
    digit(number);
  }

  /** Opens the menu of an action and chooses the entry with that menuItems index. */
  static void submenu(int number, int choice) {
    action(number);
    until("submenu", 60, () -> state() == 25 && num(scene(), "panelSpeed") == 0);
    for (int i = 0; i < 5 && ((int[]) get(scene(), "menuOrder"))[num(cls("GameScreen2"), "menuCursor")] != choice; i++) {
      press(DOWN);
    }
    assertEquals(choice, ((int[]) get(scene(), "menuOrder"))[num(cls("GameScreen2"), "menuCursor")], "menu entry");
    press(FIRE);
  }

  /** Answers the option box on screen: 0 the first option, 1 the second. */
  static void answer(int option) {
    until("option box", 60, () -> is(cls("GameScreen2"), "showingPopup"));
    if (num(scene(), "optionCursor") != option) {
      press(DOWN);
    }
    press(FIRE);
  }

  /** Closes the message on screen with fire. */
  static void dismiss() {
    until("message", 60, () -> is(cls("GameScreen2"), "showingMessage"));
    press(FIRE);
  }

  /** Waits until a sliding list has settled and takes keys. */
  static void settled(int listState) {
    until("list " + listState, 60, () -> state() == listState && num(scene(), "scrollAccel") == 0 && !showing());
  }

  /** From the action menu at home: the city map, with the marker at home. */
  static void map() {
    submenu(11, 3);
    until("map", 100, () -> state() == 3 && !showing());
  }

  /** Sleep (action 9) to the next morning, answering the save question. */
  static void sleep(boolean save) {
    action(9);
    answer(0);
    dismiss();
    until("save question", 60, () -> num(scene(), "optionSet") == 11 && is(cls("GameScreen2"), "showingPopup"));
    answer(save ? 0 : 1);
    until("morning", 60, () -> state() != 8);
  }

  /** Plays a dialog by its id, as the game loads it, and reads it to its end. */
  static void play(int dialogId) {
    call(scene(), "loadDialog", dialogId);
    toActionMenu();
  }

  static byte[] bytes(Object target, String name) {
    return (byte[]) get(target, name);
  }
}
