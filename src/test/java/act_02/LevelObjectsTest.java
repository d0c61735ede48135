/*
 * Lets the hero meet each kind of object level 0 builds and checks what it does. Crystals and the
 * gem box feed the counter, switches open a door or stop a platform with a camera pan, and
 * platforms and a lift carry the hero. Enemies and the boss die, hazards hurt unless the hero is
 * shielded, the slope and the wall shape movement, the companion pushes a walker onto a plate, and
 * level 7's decor flags a goal. The helpers place the hero directly and read private fields by
 * reflection.
 */
package act_02;

import static act_02.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One game in this JVM: each kind of object level 0 builds from its tables, met by the hero.
 * Every test starts on a fresh load of level 0 (a camera pan plays once a game, so each test
 * uses its own). */
public class LevelObjectsTest extends OnLevelZero {
    /**
     * Reads the game's private sprites array and casts the entry to Boss, so only indices that
     * hold a Boss may be passed.
     */
    static Boss sprite(int index) {
        return (Boss) ((Actor2[]) field(game, "sprites"))[index];
    }

    /** Lets the hero fall from the given height at x. */
    static Actor dropAt(int x, int y) throws InterruptedException {
        Actor hero = standAt(x);
        // Both coordinates are set, as standAt does, so the hero starts at y and falls from there.
        hero.posY = hero.nextY = y;
        return hero;
    }

    /** Attacks the target from its right until it is dead. */
    static void beat(Boss target) throws InterruptedException {
        for (int i = 0; i < 40 && !target.dead; i++) {
            // Each try stands 25 pixels to the right of the target with the second flag set to 0
            // rather than standAt's 1, then swings once; the loop stops after 40 tries or once the
            // target is dead.
            standAt(target.posX + 25).setFlags((byte) 0, (byte) 0);
            press(FIRE);
        }
    }

    @Test
    public void crystalsAreCountedAndTheBoxSendsItsTenGemsToTheCounter() throws Exception {
        press(UP);
        // Walks past the second crystal (x 170) however slowly the frames come.
        game.keyPressed(RIGHT);
        await(() -> game.player.posX > 200, 5);
        game.keyReleased(RIGHT);
        assertTrue("the walk hint showed at the start", (Integer) field(game, "labelTicks") > 0);
        assertTrue("the box (x 112) and two crystals: 10 gems and 2 crystals reach the counter",
                await(() -> game.credits == 12 && Actor.collected == 12, 5));
        for (Monster gem : game.hudSprites) {
            assertFalse("every gem flew to the counter", gem.active);
        }
        // Standing back under the hint at x 100 must still let it expire.
        standAt(100);
        assertTrue("the walk hint ends while the hero stays under it",
                await(() -> !(Boolean) field(game, "labelActive"), 5));
    }

    @Test
    public void aSwitchOpensTheDoorWithItsCameraPanAndTheOpenDoorIsEntered() throws Exception {
        Door door = game.doors[0];
        Actor hero = game.player;
        // Each try puts the hero by switch A at x 200 and attacks; the loop stops once the pan
        // leaves phase 2, or after 10 tries.
        for (int i = 0; i < 10 && game.phase == 2; i++) {
            standAt(200);
            press(FIRE);
        }
        assertTrue("hitting switch A pans the camera (phase 8)", await(() -> game.phase == 8, 2));
        assertTrue("towards the door it opened", await(() -> game.cameraX > 600, 3));
        assertTrue(door.open);
        assertTrue("then play goes on", await(() -> game.phase == 2, 5));
        // Door.update turns the open flag into state 1.
        assertEquals("the door shows open", 1, door.state);
        standAt(876);
        press(UP);
        assertTrue("jump in the open door enters it (phase 10)", await(() -> game.phase == 10, 2));
        assertTrue(await(() -> game.phase == 2, 5));
        assertEquals("and comes out where the level's opening line was said", 48, hero.posX);
    }

    @Test
    public void platformsCarryTheHeroAndASwitchStopsOne() throws Exception {
        Platform moving = game.platforms[0];
        Actor hero = dropAt(moving.posX + 24, 200);
        assertTrue("the hero lands on the moving platform", await(() -> hero.owner == moving, 3));
        int x = hero.posX;
        Thread.sleep(600);
        // The rider's y is expected to be exactly one more than the platform's.
        assertTrue("and is carried along", hero.posX != x && hero.posY == moving.posY + 1);
        for (int i = 0; i < 10 && game.phase == 2; i++) {
            standAt(500);
            press(FIRE);
        }
        assertTrue("switch B pans the camera", await(() -> game.phase == 8, 2));
        assertTrue(await(() -> game.phase == 2, 6));
        // A type 0 platform moves only while it is enabled, so its x must now stay put.
        assertFalse("and stops the platform", moving.enabled);
        x = moving.posX;
        Thread.sleep(300);
        assertEquals(x, moving.posX);
        Platform lift = game.ridePlatforms[0];
        dropAt(lift.posX + 24, lift.posY - 20);
        assertTrue("the hero lands on the lift", await(() -> lift.rider == hero, 3));
        int y = hero.posY;
        // The lift turns back every 48 frames, so the farthest point reached counts, not the last.
        int moved = 0;
        for (int i = 0; i < 24; i++, Thread.sleep(50)) {
            moved = Math.max(moved, Math.abs(hero.posY - y));
        }
        // Passes if the hero was at least 10 pixels from the starting y at any sample.
        assertTrue("which carries it up or down", moved >= 10);
    }

    @Test
    public void enemiesAndTheBossTakeHitsAndDie() throws Exception {
        Boss enemy = sprite(2);
        assertTrue("an enemy moves by its script",
                await(() -> Math.abs(enemy.posX - GameEngine.mapEnemies[0][0]) > 20, 3));
        // missionProgress[1] is read first as the kill count, so that exactly one added kill can
        // be checked.
        int kills = GameEngine.missionProgress[1];
        beat(enemy);
        assertTrue("an enemy dies of the hero's hits", enemy.dead);
        assertEquals("and counts as a kill", kills + 1, GameEngine.missionProgress[1]);
        assertTrue("its death effect drops debris", await(() -> {
            for (Debris d : game.particles) {
                if (d.active) {
                    return true;
                }
            }
            return false;
        }, 3));
        Boss boss = sprite(4);
        assertEquals("the person boss", 1, boss.variant);
        int hp = boss.hp;
        beat(boss);
        assertTrue("takes hits and is beaten", boss.dead && boss.hp < hp);
        // inPlay turning false shows that the beaten boss has left the level.
        assertTrue("then leaves", await(() -> !boss.inPlay, 3));
    }

    @Test
    public void theZoneAndTheShotsHurtTheHeroAndTheShieldStopsThem() throws Exception {
        Actor hero = standAt(870);
        int hp = hero.hp;
        hold(RIGHT, 300);
        assertEquals("the hazard zone costs 10", hp - 10, hero.hp);
        // Waits for hurtTimer to clear before the next damage check.
        assertTrue(await(() -> hero.hurtTimer == 0, 3));
        int before = hero.hp;
        standAt(520);
        assertTrue("the shooting enemy's shots hurt", await(() -> hero.hp < before, 5));
        assertTrue(await(() -> hero.hurtTimer == 0, 3));
        standAt(575);
        // Standing at 575 is close enough to take the pickup at 590.
        assertTrue("the shield pickup (x 590) is taken", hero.shielded);
        int shielded = hero.hp;
        Thread.sleep(1500);
        assertEquals("and no shot hurts while it lasts", shielded, hero.hp);
    }

    @Test
    public void theSlopeLiftsTheHeroAndTheWallStopsIt() throws Exception {
        Actor hero = standAt(940);
        int top = hero.posY;
        game.keyPressed(RIGHT);
        for (int i = 0; i < 60; i++, Thread.sleep(10)) {
            // Keeps the lowest y, that is the highest point reached, over about 600 ms of walking.
            top = Math.min(top, hero.posY);
        }
        game.keyReleased(RIGHT);
        // The ground is at y 288 (from standAt), so 270 or less means a lift of at least 18
        // pixels.
        assertTrue("walking over the slope (x 960-1008) lifts the hero", top <= 270);
        standAt(1370);
        hold(RIGHT, 600);
        assertTrue("the wall at x 1400 stops it", hero.posX < 1400);
    }

    @Test
    public void theCompanionPushesTheWalkerOntoThePlateWhichPansTheCamera() throws Exception {
        Walker walker = game.walkers[0];
        Monster plate = game.plates[0];
        int x = walker.posX;
        standAt(1120);
        press(UP);
        // UP at x 1120 hands control to the companion.
        assertTrue(await(() -> game.player == game.companion, 3));
        game.keyPressed(RIGHT);
        // RIGHT is held until the plate's pan (phase 8) starts, for up to 6 seconds.
        boolean panned = await(() -> game.phase == 8, 6);
        game.keyReleased(RIGHT);
        assertTrue("the companion pushed the walker", walker.posX > x);
        // A plate that holds the walker is in state 3.
        assertTrue("onto the plate, which holds it and pans the camera", panned && plate.state == 3);
        assertTrue(await(() -> game.phase == 2, 6));
    }

    @Test
    public void standingOnTheDecorOfLevelSevenSetsItsGoalFlag() throws Exception {
        loadLevel(7);
        StaticSprite decor = game.goals[0];
        // Goal entry 0 of level 7 is the decor of kind 9.
        assertEquals(9, decor.kind);
        standAt(decor.posX - 40);
        hold(RIGHT, 300);
        assertEquals("walking onto decor of sort 2 flags goal 2", 1, GameEngine.missionProgress[2]);
    }
}
