package act_02;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It builds the one GameState on the first startApp and shows it;
 * a later startApp after a pause shows the same canvas again.
 */
public final class Start extends MIDlet {
    static Start instance;
    static MIDlet midlet;
    private GameState game;

    protected void startApp() {
        if (game == null) {
            instance = this;
            midlet = this;
            game = new GameState();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    /**
     * Called by the game loop once the player exits; ends the MIDlet.
     */
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
