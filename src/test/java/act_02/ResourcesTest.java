/*
 * Loads every data table through GameEngine's loaders on the running engine and checks that the
 * indices the game follows stay inside the tables they point into. Each frame id in an animation
 * must have its frame, and each clip reference in a frame must fit the clip table. After that the
 * non-public level loaders run by reflection for levels 0 to 27, and each map is checked. It ends
 * by asserting that no loader printed a fault.
 */
package act_02;

import static act_02.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;

/** Reads every data file through GameEngine's own loaders and checks the tables the game
 * indexes. */
public class ResourcesTest {
    @Test
    public void everyDataFileParsesAndEveryDrawnKindHasItsFrames() throws Exception {
        start();
        watchConsole();
        // The engine is GameEngine's static instance, read by reflection because the loaders are
        // instance methods.
        GameEngine engine = (GameEngine) field(GameEngine.class, "instance");
        engine.loadDrawData();
        engine.loadPersonData();
        engine.loadOtherData();
        GameEngine.loadStringData();
        assertTrue(GameEngine.helpLines.length > 0 && GameEngine.aboutLines.length > 0);
        for (int k = 0; k < GameEngine.spriteAnimations.length; k++) {
            // Door states from the code's trap table reach 30; actor frame keys reach 56.
            assertTrue(GameEngine.spriteAnimations[k].length > 30 && GameEngine.boundsSizes[k].length >= 62
                    && GameEngine.boundsOffsets[k].length >= 62 && GameEngine.hitBoxSetIds[k].length > 30);
            for (byte[] frames : GameEngine.spriteAnimations[k]) {
                for (byte id : frames) {
                    // Frame data comes in groups of four starting at index 1, and the absolute
                    // value of each group's second entry must not exceed the clip count.
                    for (int part = 1; part < GameEngine.spriteFrames[k][id].length; part += 4) {
                        assertTrue(Math.abs(GameEngine.spriteFrames[k][id][part]) <= GameEngine.spriteClips[k].length);
                    }
                }
            }
            // Only drawing kinds below actorClips.length have actor tables.
            if (k < GameEngine.actorClips.length) {
                assertTrue(GameEngine.actorAnimations[k].length > 56);
                for (short[] sequence : GameEngine.actorAnimations[k]) {
                    for (short id : sequence) {
                        for (int part = 1; part < GameEngine.actorFrames[k][id].length; part += 4) {
                            // Actor clips take four entries each, so a reference of 10 needs at
                            // least 40 entries.
                            assertTrue(Math.abs(GameEngine.actorFrames[k][id][part]) * 4 <= GameEngine.actorClips[k].length);
                        }
                    }
                }
            }
        }
        for (int group = 0; group < 32; group++) {
            assertTrue("script " + group, GameEngine.scripts[group].length > 0);
        }
        assertEquals(GameEngine.personSpawns.length, GameEngine.personActionAnims.length);
        for (int pan = 0; pan < GameEngine.cameraPans.length; pan++) {
            // Pan entries must be numbered 1, 2, 3 … in array order in their first slot.
            assertEquals(pan + 1, GameEngine.cameraPans[pan][0]);
        }
        // Both level loaders are non-public, hence getDeclaredMethod and setAccessible.
        Method objects = GameEngine.class.getDeclaredMethod("loadObjectData", int.class);
        Method map = GameEngine.class.getDeclaredMethod("loadMapData", int.class);
        objects.setAccessible(true);
        map.setAccessible(true);
        for (int level = 0; level < 28; level++) {
            // The objects are loaded before the map, in the same order the tests keep for every
            // level.
            objects.invoke(engine, level);
            map.invoke(engine, level);
            assertNotNull("entry of level " + level, GameEngine.mapEntries);
            // Each enemy on the map needs a script entry; a level without enemies leaves
            // mapEnemies null.
            assertTrue(GameEngine.mapEnemies == null || GameEngine.mapEnemyScripts.length >= GameEngine.mapEnemies.length);
            assertEquals(game.mapCols * game.mapRows, game.mapCells.length);
            for (byte cell : game.mapCells) {
                // Zero is not a valid cell, and each cell definition takes two entries, so a cell
                // of 12 needs at least 24.
                assertTrue(cell != 0 && Math.abs(cell) * 2 <= game.cellDefs.length);
            }
        }
        assertEquals("no loader reported an error", Collections.emptyList(), faults());
    }
}
