/*
 * Boots the MIDlet and checks that its canvas is shown and that the game moves on from the splash.
 * It then pauses and restarts the MIDlet through MicroEmulator, as a phone would, and checks that
 * the same game instance stays current.
 */
package act_02;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void theMidletShowsOneGameAndItsThreadRuns() throws Exception {
        GameState game = Phone.start();
        assertNotNull("the MIDlet built its GameState", game);
        assertTrue("the game's canvas is shown",
                Phone.await(() -> Display.getDisplay(Start.instance).getCurrent() == game, 10));
        assertTrue("the splash gives way to the music question",
                Phone.await(() -> game.gameState == 7, 20));
        // The phone pauses the MIDlet and starts it again: the same game comes back.
        MIDletAccess access = MIDletBridge.getMIDletAccess(Start.instance);
        // Pause then start, in the order the phone uses.
        access.pauseApp();
        access.startApp();
        // getInstance must return the first game, not build a new one.
        assertSame(game, GameState.getInstance());
        assertSame(game, Display.getDisplay(Start.instance).getCurrent());
    }
}
