/*
 * Drives one game through every main-menu item in name order, a to z. The tests cover the boot
 * questions, continue without a save, help and about, the music setting, the score pages and their
 * requests, more games, and finally exit. State carries over from test to test, so each one except
 * the last ends back on the main menu. The emulator's user messages are recorded to see which URLs
 * the MIDlet asks the phone to open.
 */
package act_02;

import static act_02.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** One game in this JVM, played through the boot questions and every item of the main menu,
 * ending with 退出游戏. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends Watched {
    /** What MicroEmulator tells its user, e.g. the URLs the MIDlet asks the phone to open. */
    static final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * Reads GameEngine's private static musicPlayer and returns its Player state.
     */
    static int musicState() {
        return ((Player) field(GameEngine.class, "musicPlayer")).getState();
    }

    static int num(String name) {
        // Reads a private numeric field of the game by name and returns it as an int.
        return ((Number) field(game, name)).intValue();
    }

    static void back() throws InterruptedException {
        press(RIGHT_SOFT);
        // Right soft leaves the page; titleMode 2 is the menu, not the title waiting for a key.
        check(await(() -> game.gameState == 1 && num("titleMode") == 2, 5), "main menu");
    }

    @Test
    public void a_bootAsksForMusicThenShowsTheTitleThenTheMenu() throws Exception {
        // The listener is added before start so that no message of the run is missed; the list is
        // copy-on-write, so it can be added to while a test streams over it.
        Message.addListener((level, title, text, e) -> messages.add(text));
        start();
        check(await(() -> game.gameState == 7, 30), "music question");
        // Before the answer, the player is prefetched: loaded but not started.
        assertEquals("the music is loaded, not playing", Player.PREFETCHED, musicState());
        press(LEFT_SOFT);
        assertEquals("yes starts the music", Player.STARTED, musicState());
        assertTrue(game.musicPlaying);
        check(await(() -> game.gameState == 13, 30), "attract animation");
        press(RIGHT_SOFT);
        check(await(() -> game.gameState == 1, 10), "title");
        assertEquals("the title waits for a key", 1, num("titleMode"));
        press(FIRE);
        assertEquals("then the menu", 2, num("titleMode"));
    }

    @Test
    public void b_continueWithoutASaveShowsNoRecordAndReturns() throws Exception {
        menu(1);
        // With in-memory record stores nothing has been saved, so continue shows 无记录 (state 11).
        check(await(() -> game.gameState == 11, 5), "无记录");
        back();
        // Going back returns the cursor to the continue row.
        assertEquals(1, game.cursorPos);
    }

    @Test
    public void c_helpScrollsFasterWithDownAndAboutShows() throws Exception {
        menu(2);
        check(await(() -> game.gameState == 2, 5), "help");
        int top = num("textScrollY");
        Thread.sleep(500);
        // textScrollY falls as the text scrolls up; its drop over 500 ms is the slow rate.
        int slow = top - num("textScrollY");
        assertTrue("the help scrolls up", slow > 0);
        top = num("textScrollY");
        hold(DOWN, 500);
        // Holding down for the same time must scroll more than twice as far.
        assertTrue("down scrolls it faster", top - num("textScrollY") > 2 * slow);
        back();
        menu(4);
        check(await(() -> game.gameState == 3, 5), "about");
        back();
    }

    @Test
    public void d_musicSettingTurnsTheMusicOffAndOnAndShowsTheChoiceKept() throws Exception {
        menu(3);
        check(await(() -> game.gameState == 9, 5), "music setting");
        assertEquals("the cursor shows the music on", 0, num("choice"));
        // Right moves the choice to off, and left soft confirms it.
        press(RIGHT);
        press(LEFT_SOFT);
        assertEquals("off stops the player", Player.PREFETCHED, musicState());
        assertFalse(game.musicPlaying);
        back();
        assertEquals("back on its menu row", 3, game.cursorPos);
        menu(3);
        check(await(() -> game.gameState == 9, 5), "music setting");
        // Reopening the setting shows the stored choice, 1 for off.
        assertEquals("the cursor shows the music off", 1, num("choice"));
        press(LEFT);
        press(FIRE);
        assertEquals("on starts it again", Player.STARTED, musicState());
        assertTrue(game.musicPlaying);
        back();
    }

    @Test
    public void e_scorePagesShowTheRankCycleAndOpenTheirRequests() throws Exception {
        GameState.enemyKillCount = 50;
        GameState.crystalTotal = 45;
        menu(5);
        check(await(() -> game.gameState == 53, 5), "score page");
        // 50 / 5 = 10 plus 45 / 15 = 3 gives 13.
        assertTrue("rank = kills/5 + crystals/15", await(() -> "13".equals(ChannelInfo.gameScore), 2));
        int[] ring = {54, 55, 50, 53};
        // Starting from page 53, right visits 54, 55 and 50, then returns to 53.
        for (int page : ring) {
            press(RIGHT);
            assertEquals(page, game.gameState);
        }
        press(LEFT);
        // Two lefts from 53 go to 50, then to 55.
        press(LEFT);
        assertEquals("left goes back round", 55, game.gameState);
        // Left soft on page 55 makes the login page's request.
        press(LEFT_SOFT);
        assertTrue("the login page asks the phone to open its page",
                await(() -> messages.stream().anyMatch(m -> m.endsWith("http://www.studio.example")), 5));
        press(LEFT);
        assertEquals(54, game.gameState);
        press(LEFT_SOFT);
        assertTrue("the ranking's left soft key opens the score upload",
                await(() -> game.gameState == 5 && game.phase == 17, 2));
        Thread.sleep(500);
        // Once the upload screen's ignored first frames have passed, right soft in its asking step
        // leaves it, and with page 1 set it returns to the ranking page.
        press(RIGHT_SOFT);
        check(await(() -> game.gameState == 54, 5), "ranking page");
        back();
    }

    @Test
    public void f_moreGamesAsksThePhoneToOpenTheChannelUrl() throws Exception {
        menu(6);
        assertTrue(await(() -> messages.stream().anyMatch(m -> m.endsWith(ChannelInfo.urlList[0])), 5));
        // The request leaves the game on the main menu.
        assertEquals(1, game.gameState);
    }

    /**
     * Named z_ so it runs last, because exit ends the game for the rest of this JVM.
     */
    @Test
    public void z_exitEndsTheLoopAndTheMidlet() throws Exception {
        assertNotNull(MIDletBridge.getMIDletContext(Start.instance));
        menu(7);
        assertTrue("notifyDestroyed ran: MicroEmulator dropped the MIDlet",
                await(() -> MIDletBridge.getMIDletContext(Start.instance) == null, 5));
        // Searches every live thread's stack for GameState.run to confirm that the loop thread has
        // ended.
        assertTrue("the game loop ended", await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> java.util.Arrays.stream(t.getStackTrace()).anyMatch(s -> s.getClassName().equals("act_02.GameState") && s.getMethodName().equals("run"))), 5));
    }
}
