package act_02;

import static act_02.Phone.*;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/** One game in the test class's JVM: a new game played into level 0, which every test starts
 * on afresh, and no caught fault printed by any test. */
abstract class OnLevelZero {
    static boolean fresh;

    @BeforeClass
    public static void play() throws Exception {
        toMenu();
        newGame();
        watchConsole();
        fresh = true;
    }

    @Before
    public void freshLevel() throws Exception {
        if (!fresh) {
            loadLevel(0);
        }
        fresh = false;
        game.player.hp = game.player.maxHp;
    }

    @After
    public void noFaultPrinted() {
        assertEquals(Collections.emptyList(), faults());
    }
}
