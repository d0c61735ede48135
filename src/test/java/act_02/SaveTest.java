/*
 * Checks that the record stores persist, by starting the game with a new temporary home where they
 * are kept as files. The tests run in name order on one game. The first opens continue with
 * nothing saved. The second makes the billing call report success so a guardian is bought, then
 * checks its unlock and medal. The third sets lives, crystals and credits, starts level 0 (which
 * saves), quits, and launches a second JVM with the same home that runs main, continues, and
 * prints what it restored; the expected line must show the values set here.
 */
package act_02;

import static act_02.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import billing.sdk.core.BillingInfo;

/** The game in this JVM keeps its record stores in files under a fresh home: first without a
 * save, then a paid guardian and a level start that saves, and then a second run of the program
 * (another JVM, main below) that continues from those files. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * The single temporary home shared by every test and by the second JVM.
     */
    static File home;

    @BeforeClass
    public static void boot() throws Exception {
        home = Files.createTempDirectory("act02-home").toFile();
        startStored(home);
        toMenu();
    }

    @AfterClass
    public static void removeHome() throws Exception {
        try (Stream<Path> files = Files.walk(home.toPath())) {
            // Reverse order deletes files before the directories holding them, because a directory
            // must be empty before it can be deleted.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void a_continueWithoutASaveShowsNoRecord() throws Exception {
        // Main menu entry 1 is continue; with nothing saved it goes to gameState 11.
        menu(1);
        assertTrue("无记录", await(() -> game.gameState == 11, 10));
        press(RIGHT_SOFT);
        check(await(() -> game.gameState == 1, 10), "main menu");
    }

    @Test
    public void b_aPaidPurchaseUnlocksTheGuardianWithItsMedal() throws Exception {
        toGuardianSelect();
        // ChannelInfo's static helper is swapped for a BillingInfo whose send returns true, so the
        // purchase counts as paid. The finally block puts the old helper back even if a step
        // fails.
        Field helper = ChannelInfo.class.getDeclaredField("helper");
        helper.setAccessible(true);
        Object unpaid = helper.get(null);
        helper.set(null, new BillingInfo(Start.instance) {
            public boolean send(String message) {
                return true;
            }
        });
        try {
            press(DOWN);
            press(FIRE);
            check(await(() -> game.phase == 14, 10), "purchase screen");
            Thread.sleep(500);
            press(FIRE);
            Thread.sleep(800);
            press(FIRE);
        } finally {
            helper.set(null, unpaid);
        }
        assertTrue("the medal is shown", await(() -> game.phase == 13, 5));
        assertTrue("then the guardian select", await(() -> game.phase == 11, 10));
        // In guardianLocks, 0 means unlocked and -1 locked, as the expected line further down also
        // shows.
        assertEquals("the guardian is unlocked", 0, GameEngine.guardianLocks[1]);
        assertEquals("with its medal", 1, GameState.achievements[1]);
    }

    @Test
    public void c_afterQuittingAndStartingAgainContinueResumesTheSave() throws Exception {
        // What play would have gathered by this level's start: lives, crystals and credits.
        game.hero.lives = 3;
        Actor.collected = 17;
        game.credits = 9;
        // The cursor is still on the guardian unlocked above.
        press(FIRE);   // the unlocked guardian starts level 0, whose start saves
        StoryTest.playLevel(0);
        press(LEFT_SOFT);
        check(await(() -> game.phase == 7, 10), "pause menu");
        Thread.sleep(1500);
        // Four DOWNs move the cursor from row 0 to row 4, 结束游戏.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);   // 结束游戏
        check(await(() -> game.gameState == 1, 10), "main menu");
        menu(7);       // 退出游戏
        // The second JVM runs the same java binary with the same classpath, headless, with
        // user.home set to the shared home, and its main gets the home path. redirectErrorStream
        // merges stderr into the stream read below.
        Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                SaveTest.class.getName(), home.getPath()).redirectErrorStream(true).start();
        String resumed = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream(), "UTF-8"))) {
            // The output is read to its end before waitFor, so a full pipe cannot block the child.
            // The last RESUMED line is kept.
            for (String line; (line = out.readLine()) != null; ) {
                if (line.startsWith("RESUMED ")) {
                    resumed = line;
                }
            }
        }
        second.waitFor();
        // Lives 3, crystals 17 and credits 9 are the values set before level 0 saved, and the
        // medal and lock show the purchase made in the earlier test.
        assertEquals("RESUMED stage 0 mission 0 lives 3 crystals 17 credits 9 medals [-1, 1, -1, -1, -1, -1, -1, -1]"
                + " locks [0, 0, -1, -1, -1]", resumed);
    }

    /** The second run: continues from the main menu and prints what it resumed. */
    public static void main(String[] args) throws Exception {
        // System.exit in finally ends the child JVM even when a check fails or game threads are
        // still running.
        try {
            startStored(new File(args[0]));
            toMenu();
            menu(1);
            // The wait passes only in play (gameState 5) on a loaded stage with no level pending
            // and not on the guardian select.
            check(await(() -> game.gameState == 5 && game.stage >= 0 && game.pendingLevel == -1
                    && game.phase != 11, 30), "the saved level");
            System.out.println("RESUMED stage " + game.stage + " mission " + GameEngine.missionIndex
                    + " lives " + game.hero.lives + " crystals " + Actor.collected + " credits " + game.credits
                    + " medals " + Arrays.toString(GameState.achievements) + " locks " + Arrays.toString(GameEngine.guardianLocks));
        } finally {
            System.exit(0);
        }
    }
}
