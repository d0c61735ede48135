package act_02;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a screen and drives it with key presses, as the
 * phone's keypad does.
 */
final class Phone {
    static GameState game;

    static GameState start() throws Exception {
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

    static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(150);
        game.keyReleased(key);
        Thread.sleep(100);
    }
}
