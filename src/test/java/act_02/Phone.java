package act_02;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a screen and drives it with the phone's keys
 * (MicroEmulator's codes: arrows -1 to -4, fire -5, soft keys -6 and -7, digits 48 to 57).
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameState game;

    /** Starts the MIDlet once per test JVM (each test class runs in its own). */
    static GameState start() throws Exception {
        if (game != null) {
            return game;
        }
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "--device",
                "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "act_02.Start"});
        for (int i = 0; i < 400 && (game = GameState.getInstance()) == null; i++) {
            Thread.sleep(50);
        }
        return game;
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to the given seconds for the condition; true when it came. */
    static boolean await(Condition c, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return c.holds();
    }

    /** Presses and releases a key, holding it for a few frames. */
    static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(150);
        game.keyReleased(key);
        Thread.sleep(100);
    }

    static void hold(int key, int millis) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(millis);
        game.keyReleased(key);
        Thread.sleep(100);
    }

    /** Starts the game and answers the music question, then skips to the main menu. */
    static GameState toMenu() throws Exception {
        start();
        check(await(() -> game.gameState == 7, 30), "music question");
        press(LEFT_SOFT);
        check(await(() -> game.gameState == 13, 30), "attract animation");
        press(RIGHT_SOFT);
        check(await(() -> game.gameState == 1, 30), "title");
        press(FIRE);
        return game;
    }

    /** Moves the main menu's cursor to an item and confirms it. */
    static void menu(int item) throws InterruptedException {
        while (game.cursorPos != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu: a new game through the prologue, briefing and guardian select into
     * the first level, after its opening script. */
    static void newGame() throws Exception {
        menu(0);
        check(await(() -> game.gameState == 10, 10), "prologue");
        press(RIGHT_SOFT);
        check(await(() -> game.gameState == 5 && game.phase == 3, 30), "briefing");
        while (game.phase == 3) {
            press(FIRE);
        }
        check(await(() -> game.phase == 11 && game.currentPhase == game.finalPhase, 10), "guardian select");
        press(FIRE);
        check(await(() -> game.gameState == 5 && game.phase == 5, 30), "opening line");
        while (game.phase == 5) {
            press(FIRE);
        }
        check(await(() -> game.phase == 2, 10), "play");
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError("did not reach: " + what + " (gameState " + game.gameState + ", phase " + game.phase + ")");
        }
    }
}
