package act_02;

import static act_02.Phone.*;

import org.junit.Before;
import org.junit.BeforeClass;

/** One game in the test class's JVM: a new game played into level 0, which every test starts
 * on afresh. */
abstract class OnLevelZero extends Watched {
    static boolean fresh;

    @BeforeClass
    public static void play() throws Exception {
        toMenu();
        newGame();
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
}
