package act_02;

import static act_02.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game in this JVM, played on from test to test: a new game into level 0, the end of
 * mission 0 into mission 1's briefing and level 8, and there the game over and its two choices. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    @BeforeClass
    public static void boot() throws Exception {
        toMenu();
    }

    @Test
    public void a_aNewGameGoesThroughPrologueBriefingAndGuardianSelectIntoTheFirstLevel() throws Exception {
        newGame();
        assertEquals("mission 0", 0, GameEngine.missionIndex);
        assertEquals("starts in its level", GameEngine.missionLevels[0], game.stage);
    }

    @Test
    public void b_finishingAMissionShowsTheResultAndTheUploadThenTheNextBriefing() throws Exception {
        // What the stage-0 exit and 64 crystals picked up set in play.
        Actor.collected = 64;
        GameEngine.missionProgress[0] = 1;
        check(await(() -> game.phase == 12, 20), "result screen");
        for (int i = 0; i < 120 && game.phase == 12; i++) {
            press(FIRE);
        }
        assertEquals("the upload screen follows the result", 17, game.phase);
        assertEquals("64 crystals raised the maximum life by 10", 110, game.player.maxHp);
        Thread.sleep(800);
        press(FIRE);
        check(await(() -> game.gameState == 5 && game.phase == 3, 30), "the next briefing");
        assertEquals("mission 1", 1, GameEngine.missionIndex);
    }

    @Test
    public void c_losingTheLastLifeOffersARetryThatReloadsTheLevelOrAReturnToTheMenu() throws Exception {
        while (game.phase == 3) {
            press(FIRE);
        }
        check(await(() -> game.phase == 11 && game.briefingStep == game.stepSelect, 10), "guardian select");
        press(FIRE);
        playLevel(GameEngine.missionLevels[1]);
        dieOnTheFirstEnemy();
        press(LEFT_SOFT);
        playLevel(GameEngine.missionLevels[1]);
        assertEquals("the retry restores the lives saved at the level start", 1, game.player.lives);
        assertEquals(game.player.maxHp, game.player.hp);
        dieOnTheFirstEnemy();
        press(RIGHT_SOFT);
        assertTrue("退出游戏 returns to the main menu", await(() -> game.gameState == 1, 10));
    }

    /** Waits for a level to load and pages through its opening line. */
    static void playLevel(int level) throws Exception {
        check(await(() -> game.gameState == 5 && game.stage == level && game.pendingLevel == -1
                && (game.phase == 5 || game.phase == 2 && game.pendingScript == -1), 30), "level " + level);
        while (game.phase == 5) {
            press(FIRE);
        }
        check(await(() -> game.phase == 2, 10), "play");
    }

    /** One hit from the end of the last life, walks into the level's first enemy. */
    private static void dieOnTheFirstEnemy() throws Exception {
        game.player.hp = 1;
        for (int i = 0; i < 20 && game.phase == 2; i++) {
            hold(RIGHT, 300);
        }
        check(await(() -> game.phase == 1, 10), "game over");
    }
}
