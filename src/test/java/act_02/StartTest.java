package act_02;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletShowsTheGameAndItsThreadRuns() throws Exception {
        GameState game = Phone.start();
        assertNotNull("the MIDlet built its GameState", game);
        assertTrue("the game's canvas is shown",
                Phone.await(() -> Display.getDisplay(Start.instance).getCurrent() == game, 10));
        assertTrue("the splash gives way to the music question",
                Phone.await(() -> game.gameState == 7, 20));
    }

}
