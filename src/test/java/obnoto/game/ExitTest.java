package obnoto.game;

import static obnoto.game.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Runs after every other class: the game is gone once it has exited. */
@Order(Integer.MAX_VALUE)
class ExitTest {

  @Test
  void exitEndsTheMidlet() {
    menu();
    chooseMenu(6);
    assertNull(get(screen, "thread"));
    assertNull(MIDletBridge.getMIDletContext((MIDlet) midlet));
  }
}
