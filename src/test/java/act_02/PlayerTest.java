/*
 * Plays level 0 through key events and checks where the hero ends up; OnLevelZero gives each test
 * a fresh load of the level. The helpers sample the hero's feet y every 10 ms and keep the
 * minimum, because a smaller y is higher on screen and the ground of this stretch is y 288. The
 * tests cover the hero's moves, the thin floor, all five guardians, damage through to game over
 * and a retry, and boarding and leaving the companion, with level 13 used for the shooting
 * companion.
 */
package act_02;

import static act_02.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One game in this JVM: level 0 played with the keys by the hero, each guardian, and the
 * companion. Every test starts on a fresh load of level 0. */
public class PlayerTest extends OnLevelZero {
    /** The highest point (lowest feet y) the player reaches in the given time. */
    static int top(int millis) throws InterruptedException {
        int top = game.player.posY;
        // Sleeps in the loop's update part, so millis 150 gives 15 samples about 10 ms apart.
        for (int i = 0; i < millis / 10; i++, Thread.sleep(10)) {
            top = Math.min(top, game.player.posY);
        }
        return top;
    }

    /** Presses a key and returns the highest point reached after it. */
    static int highest(int key) throws InterruptedException {
        // The key is held for 150 ms and the peak is then tracked for another second after
        // release, so the top of the jump is caught whether it comes before or after the key goes
        // up.
        game.keyPressed(key);
        int top = top(150);
        game.keyReleased(key);
        return Math.min(top, top(1000));
    }

    @Test
    public void theHeroWalksTurnsJumpsAndCrouchesWithTheKeys() throws Exception {
        Actor hero = game.player;
        press(UP);
        assertEquals("the opening leaves the hero crouched; up stands", 0, hero.state);
        standAt(1030);
        hold(RIGHT, 300);
        assertTrue("right walks", hero.posX > 1060);
        // Bit 0 of flags is the facing: 1 right, 0 left.
        assertEquals("facing right", 1, hero.flags & 1);
        int x = hero.posX;
        hold(LEFT, 300);
        assertEquals("left turns", 0, hero.flags & 1);
        assertTrue("and walks left", hero.posX < x);
        assertTrue("up jumps", highest(UP) < 240);
        assertEquals("and lands", 288, hero.posY);
        x = hero.posX;
        // 49 and 51 are the key codes of the number keys 1 and 3, which jump left and right.
        assertTrue("key 1 jumps", highest(49) < 240);
        assertTrue("to the left", hero.posX < x - 20);
        x = hero.posX;
        assertTrue("key 3 jumps", highest(51) < 240);
        assertTrue("to the right", hero.posX > x + 20);
        int single = 288 - highest(UP);
        // This press starts a jump, and highest then presses jump again while the hero is in the
        // air; the second jump must rise at least 20 more than a single jump.
        press(UP);
        assertTrue("jump pressed again in the air jumps higher", 288 - highest(UP) > single + 20);
        press(DOWN);
        assertEquals("down crouches", 2, hero.state);
    }

    @Test
    public void theHeroJumpsOntoTheThinFloorAndCrouchesThroughIt() throws Exception {
        Actor hero = standAt(368);
        highest(UP);
        // Feet at y 224 are 14 × 16, and the ground at 288 is 18 × 16.
        assertEquals("a jump from below lands on the thin floor (row 14)", 224, hero.posY);
        press(DOWN);
        // The first DOWN crouches and the second drops the hero through the thin floor.
        press(DOWN);
        assertTrue("crouching again drops through it", await(() -> hero.posY == 288, 3));
    }

    /** The guardian select sets the hero's subType; the level load gives it its attack. */
    @Test
    public void everyGuardianWalksJumpsCrouchesAndHitsAnEnemy() throws Exception {
        // Guardian 0 plays the level the test began on; each later guardian gets a reload after
        // its subType is set, so the load applies that guardian's attack.
        for (int guardian = 0; guardian < 5; guardian++) {
            game.hero.subType = (byte) guardian;
            if (guardian > 0) {
                loadLevel(0);
            }
            Actor hero = standAt(400);
            hold(RIGHT, 300);
            assertTrue(guardian + " walks", hero.posX > 420);
            assertTrue(guardian + " jumps", highest(UP) < 250);
            press(DOWN);
            assertEquals(guardian + " crouches", 2, hero.state);
            // Sprite slot 2 holds the enemy, read by reflection and cast to Boss.
            Boss enemy = (Boss) ((Actor2[]) field(game, "sprites"))[2];
            int hp = enemy.hp;
            boolean shot = false;
            for (int i = 0; i < 40 && enemy.hp == hp; i++) {
                // The hero stands 25 to the right of the enemy with flags 0, so bit 0 is clear and
                // it faces left toward the enemy.
                standAt(enemy.posX + 25).setFlags((byte) 0, (byte) 0);
                game.keyPressed(FIRE);
                // FIRE is held for 40 × 20 ms, and shot records whether any player bullet was
                // active at any sample.
                for (int f = 0; f < 40; f++, Thread.sleep(20)) {
                    for (Bullet b : game.playerBullets) {
                        shot |= b.active;
                    }
                }
                game.keyReleased(FIRE);
                Thread.sleep(100);
            }
            assertTrue(guardian + "'s attack hurts the enemy", enemy.hp < hp);
            // shot must be true exactly for guardians 3 and 4: melee guardians must never fire
            // bullets.
            assertEquals(guardian + " shoots (guardians 3 and 4)", guardian >= 3, shot);
        }
    }

    @Test
    public void contactHurtsAndTheLastLifeLostIsGameOver() throws Exception {
        Boss enemy = (Boss) ((Actor2[]) field(game, "sprites"))[2];
        Actor hero = game.player;
        int hp = hero.hp;
        standAt(enemy.posX - 10);
        assertTrue("touching the enemy hurts", await(() -> hero.hp < hp, 3));
        // Waiting for the blink to end before the next contact means the second touch lands
        // outside the time after a hit.
        assertTrue("the blink after a hit runs out", await(() -> hero.hurtTimer == 0, 3));
        hero.hp = 1;
        standAt(enemy.posX - 10);
        assertTrue("the next hit kills", await(() -> hero.state == 14, 3));
        assertTrue("the last life lost is game over (phase 1)", await(() -> game.phase == 1, 5));
        assertEquals(0, hero.lives);
        // LEFT_SOFT on the game-over screen takes the retry, which reloads the level and opens
        // with its line in phase 5.
        press(LEFT_SOFT);
        check(await(() -> game.gameState == 5 && game.phase == 5, 30), "retry");
        // FIRE pages through the opening until play begins.
        while (game.phase == 5) {
            press(FIRE);
        }
        check(await(() -> game.phase == 2, 10), "play");
        fresh = true;
        assertEquals("the retry plays the level again with full life", 100, game.player.hp);
    }

    @Test
    public void theHeroBoardsTheCompanionByFallingOntoItAndLeavesItWithJump() throws Exception {
        // The hero stands at 1120, and the jump makes it fall onto the companion.
        Actor hero = standAt(1120);
        Actor companion = game.companion;
        press(UP);
        assertTrue("falling onto the companion hands control to it",
                await(() -> game.player == companion && companion.state == 0, 3));
        assertFalse("the hero is hidden", hero.visible);
        hold(RIGHT, 500);
        assertTrue("the companion drives", companion.posX > 1130);
        press(UP);
        assertTrue("jump gives control back to the hero", await(() -> game.player == hero, 3));
        assertTrue(hero.visible);
        // Within 300 ms the hero rises more than 20 above the companion's feet.
        assertTrue("who jumps off it", top(300) < companion.posY - 20);
        // game.player switches to the companion and back, while game.hero keeps pointing at the
        // hero.
        assertSame(hero, game.hero);
    }

    @Test
    public void theShootingCompanionFires() throws Exception {
        loadLevel(13);
        Actor companion = game.companion;
        Actor hero = standAt(companion.posX);
        // Putting the hero 60 above the companion makes it fall onto it, which boards it without a
        // jump.
        hero.posY = hero.nextY = companion.posY - 60;
        assertTrue("the hero boards it", await(() -> game.player == companion && companion.state == 0, 5));
        assertEquals("this level's companion is the shooting one", 10, companion.subType);
        press(FIRE);
        assertTrue("its attack fires", await(() -> {
            for (Bullet shot : game.playerBullets) {
                if (shot.active) {
                    return true;
                }
            }
            return false;
        }, 3));
    }
}
