/*
 * Plays one game through two ordered tests: walking into level 17's first exit loads the level
 * that exit names, then level 0 is walked to its end, which completes mission 0 and shows its
 * result.
 */
package act_02;

import static act_02.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game in this JVM: an exit between two levels, then level 0 played to its end with the
 * keys alone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest extends Watched {
    @BeforeClass
    public static void play() throws Exception {
        toMenu();
        newGame();
    }

    @Test
    public void a_anExitLoadsTheLevelItLeadsTo() throws Exception {
        loadLevel(17);
        // Row 0 of mapExits holds the exit's x in column 0 and its target level in column 4.
        int target = GameEngine.mapExits[0][4];
        int exitX = GameEngine.mapExits[0][0];
        standAt(exitX - 30);
        hold(RIGHT, 400);
        assertTrue("walking into level 17's exit loads level " + target,
                await(() -> game.gameState == 5 && game.stage == target && game.pendingLevel == -1, 30));
        // Goes back to level 0, where test b starts.
        loadLevel(0);
    }

    /** Held right, with key 3 to jump what stops the hero (the walker, the plate, the wall). */
    @Test
    public void b_levelZeroIsPlayedToItsExitWhichEndsMissionZeroWithTheResult() throws Exception {
        press(UP);
        game.keyPressed(RIGHT);
        int lastX = -1;
        for (int i = 0; i < 600 && game.phase != 4 && game.phase != 12; i++) {
            Thread.sleep(50);
            // When the hero is stuck while standing or walking (state 0 or 1), RIGHT is released,
            // key 3 jumps, and after 300 ms RIGHT is held again.
            if (game.phase == 2 && game.player.posX == lastX && game.player.state <= 1) {
                game.keyReleased(RIGHT);
                press(51);
                Thread.sleep(300);
                game.keyPressed(RIGHT);
            }
            lastX = game.player.posX;
        }
        game.keyReleased(RIGHT);
        assertEquals("the stage-0 exit sets mission 0's goal", 1, GameEngine.missionProgress[0]);
        // Either phase passes, since the end script may already have given way to the result by
        // now.
        assertTrue("which plays the mission's end script (phase 4)", game.phase == 4 || game.phase == 12);
        assertTrue("and then shows the result (phase 12)", await(() -> game.phase == 12, 10));
    }
}
