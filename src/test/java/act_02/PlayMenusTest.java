/*
 * Drives one game through its menus with the keys, and all four tests share the static game: the
 * NAME_ASCENDING order is needed because each test starts where the one before it stopped. The
 * first test leaves play running, the second hides and shows the canvas during play, the third
 * opens the upgrade screen from play, and the last pauses and ends the game. The Watched base
 * fails any test after which the game printed a caught fault.
 */
package act_02;

import static act_02.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game in this JVM: from play, the pause menu and its items, an interruption, the upgrade
 * screen, and 结束游戏 back to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenusTest extends Watched {
    /**
     * Reads a field of the game by name through reflection and goes through Number, so byte, short
     * and int fields all come back as int.
     */
    static int num(String name) {
        return ((Number) field(game, name)).intValue();
    }

    /**
     * Reads GameEngine's static musicPlayer; the tests treat PREFETCHED as stopped and STARTED as
     * playing.
     */
    static int musicState() {
        return ((Player) field(GameEngine.class, "musicPlayer")).getState();
    }

    static void pause() throws InterruptedException {
        press(LEFT_SOFT);
        // Waiting for allShown as well as phase 7 lets the menu finish appearing before any key is
        // sent to it.
        check(await(() -> game.phase == 7 && (Boolean) field(game, "allShown"), 5), "pause menu");
    }

    /** Moves the pause menu's cursor to a row and confirms it. */
    static void pick(int row) throws InterruptedException {
        // Only DOWN is pressed, so the cursor can reach a row above it only if the menu wraps;
        // callers move it up themselves first (see the three UPs before pick(0)).
        while (game.cursorPos != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Presses the upgrade screen's buy key the given number of times. */
    static void buy(int presses) throws InterruptedException {
        for (int i = 0; i < presses; i++) {
            game.keyPressed(LEFT_SOFT);
            // Waiting for keyCode to clear makes the game take each press before the next one, so
            // fast presses are not merged.
            await(() -> game.keyCode == 0, 1);
        }
    }

    @Test
    public void a_pauseMenuOpensEachItemAndContinues() throws Exception {
        toMenu();
        newGame();
        pause();
        pick(1);
        assertEquals("勋章收集", 2, num("pauseScreen"));
        // Each pair is a key and the cursor index expected after it: 0 →RIGHT 1 →DOWN 5 →LEFT 4
        // →UP 0, so a row holds four medals, and LEFT at index 0 stays at 0.
        int[][] moves = {{RIGHT, 1}, {DOWN, 5}, {LEFT, 4}, {UP, 0}, {LEFT, 0}};
        for (int[] move : moves) {
            press(move[0]);
            assertEquals("the medal cursor", move[1], num("cursorIndex"));
        }
        press(RIGHT_SOFT);
        assertEquals(1, num("pauseScreen"));

        pick(2);
        assertEquals("声音设置", 3, num("pauseScreen"));
        // RIGHT selects off and FIRE confirms it; further down, LEFT selects on and LEFT_SOFT also
        // confirms.
        press(RIGHT);
        press(FIRE);
        assertEquals("off stops the player", Player.PREFETCHED, musicState());
        assertFalse(game.musicPlaying);
        press(LEFT);
        press(LEFT_SOFT);
        assertEquals("on starts it again", Player.STARTED, musicState());
        assertTrue(game.musicPlaying);
        press(RIGHT_SOFT);
        assertEquals(1, num("pauseScreen"));

        pick(3);
        assertEquals("游戏帮助", 4, num("pauseScreen"));
        int top = num("textScrollY");
        // No key is pressed, so the help text has to scroll up by more than 10 on its own.
        assertTrue("the help scrolls", await(() -> num("textScrollY") < top - 10, 2));
        press(RIGHT_SOFT);
        assertEquals(1, num("pauseScreen"));

        // The cursor is on row 3 after the help screen, and three UPs bring it to row 0, since
        // pick only moves down.
        press(UP);
        press(UP);
        press(UP);
        pick(0);
        assertTrue("继续游戏 slides the menu out into play", await(() -> game.phase == 2, 5));
    }

    @Test
    public void b_anInterruptionStopsTheMusicAndResumesTheScreen() throws Exception {
        Display display = Display.getDisplay(Start.instance);
        // Showing another screen hides the game canvas, as an incoming call would.
        display.setCurrent(new Form("call"));
        assertTrue("hidden, the game shows its interruption screen", await(() -> game.gameState == 8, 2));
        assertEquals(Player.PREFETCHED, musicState());
        display.setCurrent(game);
        press(LEFT_SOFT);
        assertEquals("继续 returns to play", 5, game.gameState);
        assertEquals(2, game.phase);
        assertEquals("with its music", Player.STARTED, musicState());
    }

    @Test
    public void c_upgradeSpendsCreditsRaisesALevelAndItsEffectActs() throws Exception {
        // The hero's subType selects the row of the upgrade tables that is checked below.
        int sub = game.hero.subType;
        // Before any upgrade, each of 1000 rolls must be exactly twice the attack.
        for (int i = 0; i < 1000; i++) {
            assertEquals("no critical hits yet", 2 * game.player.attack, game.player.rollDamage());
        }
        game.credits = 50; // the crystals of a level
        press(RIGHT_SOFT);
        check(await(() -> game.phase == 18, 5), "upgrade screen");
        press(RIGHT);
        press(RIGHT);
        assertEquals("白虎", 2, num("upgradeCategory"));
        // With 50 credits, 50 presses buy the level and the 51st finds no credits, so the credits
        // stay at 0 rather than going below it.
        buy(51);
        assertEquals(0, game.credits);
        assertEquals("50 stars raise the level", 1, ((int[][]) field(game, "upgradeLevels"))[sub][2]);
        assertEquals("and start the next one", 0, ((short[][]) field(game, "upgradePoints"))[sub][2]);
        assertEquals(2, GameState.critChance);
        // Moves from category 2 (白虎) to category 1 (青龙).
        press(LEFT);
        game.credits = 50;
        buy(50);
        assertEquals("青龙 level 1", 1, ((int[][]) field(game, "upgradeLevels"))[sub][1]);
        game.hero.attack = 100;
        press(LEFT_SOFT);
        assertEquals("with no credits left a press raises no attack", 100, game.hero.attack);
        press(RIGHT_SOFT);
        check(await(() -> game.phase == 2, 5), "play");
        boolean critical = false;
        // A critical roll is four times the attack, double the normal 2 × attack, and up to 2000
        // rolls are tried to find one.
        for (int i = 0; i < 2000 && !critical; i++) {
            critical = game.player.rollDamage() == 4 * game.player.attack;
        }
        assertTrue("level 1 gives critical hits", critical);
    }

    @Test
    public void d_endGameReturnsToTheMainMenu() throws Exception {
        pause();
        // Row 4 of the pause menu is 结束游戏.
        pick(4);
        assertTrue(await(() -> game.gameState == 1 && num("titleMode") == 2, 5));
        assertEquals(0, game.cursorPos);
    }
}
