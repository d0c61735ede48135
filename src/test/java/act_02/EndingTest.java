/*
 * Plays one game through three tests that run in name order, a, b, then c, each starting where the
 * one before stopped: a score upload from the ranking page, a guardian purchase that is declined,
 * and the last mission through to the ending and the main menu.
 */
package act_02;

import static act_02.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game in this JVM: the score upload from the ranking page, then a new game whose locked
 * guardian asks to be bought, and from its guardian select the last mission and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {
    @BeforeClass
    public static void boot() throws Exception {
        toMenu();
    }

    @Test
    public void a_theUploadFromTheRankingPageShowsItsAnswerAndReturns() throws Exception {
        menu(5);
        check(await(() -> game.gameState == 53, 10), "score page");
        press(RIGHT);
        check(await(() -> game.gameState == 54, 10), "ranking page");
        press(LEFT_SOFT);
        check(await(() -> game.gameState == 5 && game.phase == 17, 10), "upload screen");
        // The upload screen ignores keys for its first frames, so this pause lets them pass before
        // FIRE confirms.
        Thread.sleep(800);
        press(FIRE);
        assertTrue("back on the ranking page", await(() -> game.gameState == 54, 10));
        press(RIGHT_SOFT);
        check(await(() -> game.gameState == 1, 10), "main menu");
    }

    @Test
    public void b_aLockedGuardianAsksToBeBoughtAndStaysLockedWhenUnpaid() throws Exception {
        toGuardianSelect();
        press(DOWN);
        press(FIRE);
        check(await(() -> game.phase == 14, 10), "purchase screen");
        Thread.sleep(500);
        press(FIRE);
        // Waits while the request is sent and the answer is shown; the next FIRE leaves the
        // screen.
        Thread.sleep(800);
        press(FIRE);
        assertTrue("back on the guardian select", await(() -> game.phase == 11, 10));
        // This half second checks that the select does not also act on the FIRE that closed the
        // purchase screen.
        Thread.sleep(500);
        assertEquals("and stays there", 11, game.phase);
        // An unpaid answer leaves row 1's lock at -1; only a paid one clears it to 0.
        assertEquals("the guardian is still locked", -1, GameEngine.guardianLocks[1]);
    }

    @Test
    public void c_theLastMissionEndsInTheEndingItsMedalAndTheMainMenu() throws Exception {
        press(UP);
        GameEngine.missionIndex = 10;   // the last mission, as its briefing leaves it
        GameEngine.missionStarted[10] = 0;
        press(FIRE);
        StoryTest.playLevel(GameEngine.missionLevels[10]);
        game.keyPressed(RIGHT);
        // Walks right for up to 400 checks 50 ms apart until stage 23 loads. A hero whose x has
        // not changed during play is stuck, so digit key 3 jumps and RIGHT is pressed again.
        for (int i = 0, lastX = -1; i < 400 && game.stage != 23; i++, Thread.sleep(50)) {
            if (game.phase == 2 && game.player.posX == lastX) {
                press(51);   // jumps over what stops the hero
                game.keyPressed(RIGHT);
            }
            lastX = game.player.posX;
        }
        game.keyReleased(RIGHT);
        check(await(() -> game.stage == 23 && game.phase == 2 && game.pendingScript == -1, 30), "level 23");
        GameEngine.missionProgress[10] = 1;   // what beating the boss of stage 23 sets
        check(await(() -> game.phase == 0, 20), "ending");
        press(FIRE);
        assertTrue("the ending's medal is shown", await(() -> game.phase == 13, 5));
        assertEquals(1, GameState.achievements[7]);
        assertTrue("then the main menu", await(() -> game.gameState == 1, 10));
    }
}
