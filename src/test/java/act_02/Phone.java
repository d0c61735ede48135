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

    /** Starts the MIDlet as start() does, but with MicroEmulator's file record stores kept under
     * the given home directory, so a later run with the same home reads what this one saved. */
    static GameState startStored(java.io.File home) throws Exception {
        System.setProperty("user.home", home.getPath());
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "file", "--device",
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

    /** From the main menu: a new game through the prologue and the briefing to the guardian
     * select. */
    static void toGuardianSelect() throws Exception {
        menu(0);
        check(await(() -> game.gameState == 10, 10), "prologue");
        press(RIGHT_SOFT);
        check(await(() -> game.gameState == 5 && game.phase == 3, 30), "briefing");
        while (game.phase == 3) {
            press(FIRE);
        }
        check(await(() -> game.phase == 11 && game.briefingStep == game.stepSelect, 10), "guardian select");
    }

    /** From the main menu: a new game through the prologue, briefing and guardian select into
     * the first level, after its opening script. */
    static void newGame() throws Exception {
        toGuardianSelect();
        press(FIRE);
        check(await(() -> game.gameState == 5 && game.phase == 5, 30), "opening line");
        while (game.phase == 5) {
            press(FIRE);
        }
        check(await(() -> game.phase == 2, 10), "play");
    }

    /** Reads a field the tests cannot reach by name: an object's private field, or a class's
     * private static one when owner is the Class. */
    static Object field(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static final java.util.List<String> printed = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** From now on keeps every line printed on System.out, where the game reports the faults it
     * catches (a paint's "ex =...bug", "bug2==", " ssssssssssss", "  deeee", "... error"). */
    static void watchConsole() {
        System.setOut(new java.io.PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                printed.add(line);
                super.println(line);
            }
        });
    }

    /** The printed lines that report a caught fault. */
    static java.util.List<String> faults() {
        java.util.List<String> found = new java.util.ArrayList<>();
        for (String line : printed) {
            if (line != null && line.matches("(?is).*(ex *=|bug|err|eror|fail|not exist|s{12}|deeee|^a{20}|Music = ).*")) {
                found.add(line);
            }
        }
        return found;
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError("did not reach: " + what + " (gameState " + game.gameState + ", phase " + game.phase + ")");
        }
    }

    /** Loads a level as an exit or the retry does (its id in pendingLevel, which updateWorld loads),
     * pages through its opening line if it has one and returns once it is played. */
    static void loadLevel(int level) throws Exception {
        game.pendingLevel = (byte) level;
        check(await(() -> game.gameState == 6, 10), "loading");
        check(await(() -> game.gameState == 5 && game.pendingLevel == -1 && game.stage == level
                && (game.phase == 5 || game.phase == 2 && game.pendingScript == -1), 30), "level " + level);
        while (game.phase == 5) {
            press(FIRE);
        }
        check(await(() -> game.phase == 2, 10), "play");
    }

    /** Puts the actor under control on the ground at x, standing and facing right (a test's
     * short cut for walking there). */
    static Actor standAt(int x) throws InterruptedException {
        Actor a = game.player;
        a.posX = a.nextX = x;
        a.posY = a.nextY = 288;
        a.setAction((byte) 0);
        a.setFlags((byte) 0, (byte) 1);
        Thread.sleep(100);
        return a;
    }
}
