/*
 * Loads and holds the game's shared images, level data and text, and offers drawing, angle,
 * random-number, music and save helpers. One instance, registered by the constructor, does the
 * heavy loading on a background thread. startLoading stores a mode and starts run, which fills
 * image slots on the shared GameState and then parses a level's map file and object tables. It
 * sets ready when no exception escapes. Binary resources are read whole into dataBuffer and walked
 * through readPos by small big-endian readers, with seekSection choosing a per-level block inside
 * a table. The parsed tables land in static arrays that other code reads directly, and progress is
 * written to and read from one record store in a fixed byte order.
 */
package act_02;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameEngine implements Runnable {
  /**
   * Created by loadMusic. While it is null, playMusic and stopMusic hit an exception that their
   * catch blocks only log.
   */
  private static Player musicPlayer;
  /**
   * Shared GameState, bound by the constructor. Every loader here writes its image slots, map
   * arrays and buffers into it, so it must be set before any load or save helper runs.
   */
  static GameState state = null;
  /**
   * Set by the constructor. startLoading hands this same object to each new thread, so an engine
   * has to be constructed before the first startLoading call.
   */
  private static GameEngine instance = null;
  /**
   * False from the moment run starts until the selected load completes. It stays false if an
   * exception reaches run's outer catch.
   */
  static boolean ready = false;
  /**
   * Chosen by startLoading and read by run. 2 means level load and 11 means actor reload; any
   * other value makes run do no work before setting ready.
   */
  private static int loadMode = -1;
  /**
   * This group of per-level tables is filled by loadObjectData from /res/SpData for the pending
   * level. An entry is null when the level's flag in that table is 0 or the seek fails.
   */
  static short[][] mapExits;
  static int[] mapEntries;
  static short[][] mapEnemies;
  static short[][][] mapEnemyScripts;
  static short[][] mapSwitches;
  static short[][] mapPlates;
  static short[][] mapHazards;
  static short[][] mapPickups;
  static short[][] mapScenery;
  static short[][] mapDoors;
  static short[][] mapGates;
  static short[][] mapPlatforms;
  static short[][] mapRidePlatforms;
  static short[][] mapBoxes;
  static short[][] mapWalkers;
  static int[] mapSlopes;
  static short[][] mapHeights;
  /**
   * This group is filled once by loadDrawData from /res/DrawData. Every table is read from its
   * start offset without a per-level section.
   */
  static short[][][] actorFrames;
  static short[][][] spriteFrames;
  static short[][][] spriteClips;
  static byte[][][] spriteAnimations;
  static short[][] boundsSizes;
  static byte[][] boundsOffsets;
  static byte[][] drawLinks;
  static byte[][][] hitBoxSets;
  static byte[][][] hitBoxes;
  static byte[][] drawIndex;
  static byte[][] hitBoxSetIds;
  static short[][][] actorAnimations;
  static byte[][] cameraPans = null;
  static String[] helpLines = null;
  static String[] aboutLines = null;
  static short[][][] personStats = null;
  static short[][][] scripts = null;
  static short[][][][] patternScripts = null;
  static short[][] personSpawns = null;
  static byte[][] personActionAnims = null;
  static byte[] pansPlayed;
  /**
   * True until the first mode-2 load creates the two 240x320 buffers and the panel images. Later
   * level loads skip that block and reuse them.
   */
  boolean firstLoad = true;
  private static Random random = new Random();
  static short[][] actorClips = {{0, 0, 35, 27, 35, 0, 17, 32, 52, 0, 18, 31, 70, 0, 20, 30, 90, 0, 16, 30, 120, 0, 8, 14, 106,
      1, 14, 28, 120, 14, 7, 8, 120, 22, 6, 7, 0, 27, 35, 28, 112, 29, 18, 25, 82, 30, 30, 30, 64, 31, 18, 34, 35,
      32, 29, 34, 0, 55, 33, 29, 81, 65, 29, 19, 119, 62, 14, 22, 65, 65, 16, 19, 33, 66, 32, 15, 0, 84, 45, 14,
      45, 84, 44, 14, 89, 84, 40, 14, 129, 84, 4, 10, 0, 98, 40, 13, 40, 98, 19, 15, 59, 98, 21, 16, 80, 98, 27,
      16, 107, 98, 11, 15, 118, 98, 12, 11, 0, 0, 12, 15, 12, 0, 12, 15, 24, 0, 12, 15, 36, 0, 19, 16, 55, 0, 17,
      16, 0, 15, 14, 15, 14, 15, 16, 14, 31, 16, 13, 16, 44, 16, 14, 15, 58, 16, 13, 13, 0, 30, 14, 19, 14, 29,
      16, 18, 30, 32, 16, 16, 46, 31, 17, 16, 0, 0, 59, 61, 59, 0, 30, 61, 89, 0, 30, 39, 119, 0, 29, 31, 148, 0,
      26, 24, 179, 0, 16, 30, 148, 27, 31, 36, 179, 30, 10, 11, 147, 31, 32, 32, 89, 39, 58, 24, 0, 0, 33, 36, 33,
      0, 29, 36, 62, 0, 21, 36, 83, 0, 27, 33, 110, 0, 17, 22, 127, 11, 6, 11, 110, 22, 9, 7, 119, 22, 13, 16, 29,
      0, 15, 108, 44, 0, 33, 18, 14, 17, 15, 91, 58, 19, 30, 31, 0, 25, 14, 38, 44, 27, 14, 81, 58, 50, 31, 59, 0,
      63, 14, 45, 0, 0, 57, 43, 57, 0, 52, 44, 109, 0, 56, 45, 165, 0, 24, 46, 0, 43, 55, 56, 55, 44, 50, 26, 105,
      45, 26, 25, 131, 45, 26, 30, 157, 46, 22, 32, 55, 70, 34, 25, 89, 70, 39, 21, 128, 75, 26, 19, 154, 78, 12,
      15, 0, 0, 30, 16, 30, 0, 30, 16, 60, 1, 9, 5, 60, 6, 9, 10, 0, 16, 21, 28, 21, 16, 31, 26, 52, 16, 18, 15,
      52, 31, 11, 11, 63, 31, 7, 5, 21, 42, 21, 26, 42, 42, 21, 16, 0, 44, 21, 29, 42, 58, 15, 15, 57, 58, 10, 11,
      21, 68, 18, 5, 0, 0, 49, 41, 49, 0, 35, 39, 84, 0, 28, 36, 84, 36, 25, 31, 49, 39, 34, 37, 0, 41, 45, 39,
      83, 67, 12, 27, 95, 67, 12, 17, 49, 76, 32, 35, 0, 80, 40, 34, 81, 94, 10, 16, 91, 94, 16, 9, 0, 0, 49, 60,
      49, 0, 47, 58, 96, 0, 43, 57, 139, 0, 23, 16, 139, 16, 12, 31, 139, 47, 8, 9, 0, 60, 66, 37, 66, 58, 72, 34,
      138, 72, 13, 20, 151, 64, 13, 28, 0, 97, 43, 45, 43, 97, 37, 38, 80, 92, 80, 27, 80, 119, 83, 25, 0, 73, 28,
      19, 28, 73, 26, 17, 57, 69, 8, 6, 54, 75, 12, 13, 0, 92, 20, 11, 21, 93, 17, 12},
      {0, 0, 39, 38, 39, 0, 36, 38, 75, 0, 37, 38, 112, 0, 33, 33, 145, 0, 33, 33, 178, 0, 33, 33, 211, 0, 33, 33,
      0, 38, 39, 39, 39, 38, 45, 38, 84, 38, 36, 38, 120, 33, 28, 45, 148, 33, 39, 44, 187, 33, 51, 44, 1, 77, 47,
      46, 48, 77, 29, 45, 77, 77, 35, 46, 112, 78, 45, 39, 157, 77, 51, 38, 208, 77, 30, 60, 0, 123, 41, 39, 41,
      123, 39, 32, 80, 123, 35, 34, 115, 117, 28, 19, 143, 117, 33, 17, 115, 136, 33, 17, 149, 135, 37, 16, 115,
      153, 22, 8, 127, 153, 24, 8, 188, 138, 34, 22},
      {0, 8, 32, 56, 32, 0, 32, 64, 64, 2, 32, 62, 96, 8, 32, 56, 128, 0, 36, 64},
      {0, 0, 36, 14, 36, 1, 27, 13, 63, 1, 31, 13, 94, 1, 30, 13, 124, 1, 12, 13, 0, 14, 32, 32, 32, 21, 26, 26,
      59, 14, 43, 26, 102, 14, 34, 26, 0, 51, 24, 27, 25, 47, 34, 33, 59, 40, 40, 13, 60, 53, 40, 27, 100, 40, 37,
      14, 100, 54, 37, 14, 100, 68, 37, 14, 0, 80, 48, 25, 48, 80, 44, 23, 92, 82, 39, 22, 0, 105, 30, 14, 48,
      103, 43, 21, 91, 104, 33, 20, 124, 104, 7, 13, 0, 129, 41, 34, 41, 131, 40, 32, 83, 124, 48, 31, 0, 163, 41,
      20, 38, 163, 43, 19, 84, 156, 19, 26, 103, 155, 21, 26, 124, 155, 16, 26, 30, 106, 13, 13},
      {0, 0, 23, 27, 0, 27, 19, 20, 0, 47, 21, 27},
      {0, 0, 32, 22, 32, 0, 20, 22, 52, 0, 26, 16, 78, 0, 4, 5, 78, 5, 4, 10, 52, 16, 15, 6, 67, 16, 9, 5, 0, 22,
      25, 15, 25, 22, 23, 15, 48, 22, 31, 11, 48, 33, 10, 4, 0, 37, 31, 19, 31, 37, 15, 19, 46, 37, 15, 5, 46, 42,
      15, 5, 46, 47, 5, 7, 61, 33, 21, 23, 0, 56, 29, 26, 29, 56, 8, 9, 37, 58, 18, 7, 55, 59, 7, 6, 63, 56, 19,
      9, 29, 65, 28, 17, 58, 66, 6, 8, 64, 66, 18, 8, 57, 74, 25, 8},
      {0, 0, 40, 30, 40, 0, 26, 31, 66, 0, 17, 28, 0, 30, 31, 31, 31, 31, 30, 22, 61, 31, 18, 13, 61, 45, 17, 15,
      31, 53, 13, 12},
      {0, 0, 26, 14, 0, 14, 25, 14, 26, 0, 22, 25, 48, 0, 23, 25, 71, 0, 25, 23, 96, 0, 10, 20, 106, 0, 10, 20},
      {0, 0, 83, 25, 83, 0, 82, 34, 0, 25, 83, 35, 83, 34, 43, 51, 126, 34, 38, 28, 0, 60, 83, 25, 126, 64, 6, 10,
      133, 66, 5, 6, 138, 62, 26, 34, 127, 76, 10, 10, 0, 85, 37, 42, 37, 85, 47, 31, 84, 85, 24, 31, 108, 86, 28,
      30, 136, 97, 15, 18, 151, 97, 11, 18, 0, 127, 35, 28, 37, 116, 55, 27, 92, 116, 29, 27, 121, 116, 21, 16,
      142, 116, 12, 16, 154, 115, 11, 15, 0, 155, 25, 11, 29, 155, 6, 10, 35, 143, 28, 29, 63, 143, 24, 29, 87,
      143, 15, 20, 102, 143, 15, 20, 117, 143, 9, 20, 126, 143, 17, 20, 121, 132, 19, 11, 141, 132, 10, 11, 154,
      130, 11, 14, 144, 144, 19, 15, 0, 166, 25, 16, 25, 166, 7, 7, 87, 163, 14, 14, 101, 163, 14, 14, 115, 163,
      14, 14, 129, 163, 11, 9, 130, 173, 8, 5, 144, 160, 5, 5, 140, 165, 10, 10, 150, 159, 15, 15, 0, 182, 22, 12,
      25, 173, 22, 21, 47, 173, 21, 21, 68, 173, 18, 21, 86, 178, 10, 16, 96, 178, 17, 16, 114, 178, 24, 16, 139,
      175, 26, 19},
      {0, 0, 28, 36, 28, 0, 28, 36, 56, 0, 49, 35, 105, 0, 17, 35, 122, 0, 16, 35, 138, 0, 43, 18, 0, 36, 28, 35,
      28, 36, 49, 36, 77, 35, 39, 33, 116, 35, 11, 33, 128, 35, 10, 32, 139, 32, 32, 18, 172, 33, 8, 17, 138, 50,
      22, 17, 160, 51, 21, 8, 161, 60, 18, 8, 0, 72, 24, 17, 24, 72, 23, 17, 48, 72, 27, 17, 78, 68, 32, 9, 75,
      77, 31, 12, 112, 68, 32, 8, 112, 77, 35, 11, 149, 69, 9, 16, 163, 73, 10, 9, 139, 18, 42, 14, 0, 0, 54, 37,
      54, 0, 41, 38, 95, 0, 27, 27, 122, 0, 24, 29, 96, 27, 14, 10, 113, 30, 30, 8, 0, 37, 52, 34, 52, 39, 35, 31,
      88, 52, 14, 17, 106, 56, 13, 13, 125, 52, 17, 17, 88, 40, 40, 10},
      {0, 0, 88, 57, 88, 0, 75, 55, 0, 57, 88, 57, 88, 55, 53, 59, 0, 114, 51, 61, 51, 114, 53, 61, 104, 114, 53,
      61, 0, 0, 47, 16, 47, 0, 47, 16, 0, 16, 35, 44, 35, 16, 35, 44, 70, 16, 16, 16, 70, 32, 16, 16, 70, 48, 16,
      16, 0, 0, 83, 25, 83, 0, 82, 34, 0, 25, 83, 35, 83, 34, 43, 51, 126, 34, 38, 28, 0, 60, 83, 25, 126, 64, 6,
      10, 133, 66, 5, 6, 138, 62, 26, 34, 127, 76, 10, 10, 0, 85, 37, 42, 37, 85, 47, 31, 84, 85, 24, 31, 108, 86,
      28, 30, 136, 97, 15, 18, 151, 97, 11, 18, 0, 127, 35, 28, 37, 116, 55, 27, 92, 116, 29, 27, 121, 116, 21,
      16, 142, 116, 12, 16, 154, 115, 11, 15, 0, 155, 25, 11, 29, 155, 6, 10, 35, 143, 28, 29, 63, 143, 24, 29,
      87, 143, 15, 20, 102, 143, 15, 20, 117, 143, 9, 20, 126, 143, 17, 20, 121, 132, 19, 11, 141, 132, 10, 11,
      154, 130, 11, 14, 144, 144, 19, 15, 0, 166, 25, 16, 25, 166, 7, 7, 87, 163, 14, 14, 101, 163, 14, 14, 115,
      163, 14, 14, 129, 163, 11, 9, 130, 173, 8, 5, 144, 160, 5, 5, 140, 165, 10, 10, 150, 159, 15, 15, 0, 182,
      22, 12, 25, 173, 22, 21, 47, 173, 21, 21, 68, 173, 18, 21, 86, 178, 10, 16, 96, 178, 17, 16, 114, 178, 24,
      16, 139, 175, 26, 19}};
  /**
   * Matched index by index with tilesetRecolorTo. getRecoloredImage replaces a palette colour
   * equal to from[i] with to[i], so the "to" array must be at least as long as this one. It is
   * used for the tileset of levels 20 to 23.
   */
  private static int[] tilesetRecolorFrom = {11906345, 9733144, 8086288, 5915144, 4333824, 3758625, 5932098, 2175232, 16777158,
      14605890, 8107363, 11921317, 2171177, 2697521, 3750210, 3223865, 1583393, 7570580, 2701617, 3228217,
      2175273, 27466, 4344402, 4346442, 5925731, 1069650, 3223832, 4342288, 4329546, 7012459, 15716005, 8671834,
      10842995, 13016204, 6500674, 4329521, 38143, 5399428, 7046317, 10270166, 8069425, 10828114, 14045828,
      7026993, 16751814, 4340050, 6509171, 11902158, 8680348, 14075623};
  private static int[] tilesetRecolorTo = {11882281, 9711896, 8068112, 5901064, 4325387, 5920033, 8684098, 3219456, 16767430,
      14579266, 11646307, 14804901, 2172457, 2698801, 3751746, 3225145, 1714456, 7574670, 2898217, 3424817,
      2371873, 27395, 4346447, 4543042, 6056794, 1069606, 3219480, 4333840, 1773642, 2359403, 15705517, 8671867,
      10843028, 13012131, 6500674, 3280962, 65471, 5407875, 7056810, 10278608, 8069485, 10828186, 13587158,
      7024976, 16162047, 3752274, 5396339, 10265806, 7568796, 13028583};
  /**
   * Pairs of {levelId, actor image slot}. When the pending level equals the first value, run loads
   * /res/act/<slot>.png and also /res/act/8.png. For example, level 3 loads slots 9 and 8.
   */
  private static byte[][] levelActorSlots = {{15, 0}, {3, 9}, {23, 7}, {15, 12}, {15, 16}};
  static byte[] flagTable = {-1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, -1};
  /**
   * Rows of three 0xRRGGBB colours. run recolours /res/act/9.png with row 0 of this table and row
   * 0 of paletteTo.
   */
  private static int[][] paletteFrom = {{13382400, 13408512, 16763904}, {13382400, 13408512, 16763904},
      {13382400, 13408512, 16763904}};
  private static int[][] paletteTo = {{6250335, 8816262, 13421772}, {10040268, 13395711, 13421823},
      {6710784, 10066176, 13434624}};
  /**
   * Each entry is 64 times the cosine of index times 9 degrees, rounded. Index 5 (45 degrees)
   * holds 45 and index 20 holds -64. The sine of an angle is the entry ten places earlier, modulo
   * 40.
   */
  static final byte[] trigTable;
  static final short[][] companionSpawns;
  /**
   * Each row starts with an actor image slot, followed by level numbers plus one. run loads that
   * slot when pendingLevel + 1 appears after the first element. For level 0, the value 1 appears
   * in both rows, so slot 1 loads plainly and slot 9 loads recoloured.
   */
  private static byte[][] actorSlotLevels = {{1, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23, 25,
      26, 27, 28}, {9, 1, 11, 6, 5, 10, 15, 17, 18, 20, 26, 27, 22, 23}};
  /**
   * Tileset number per level, used to build /res/<n>.png. Level 4 loads /res/1.png and level 12
   * loads /res/3.png.
   */
  private static byte[] levelTilesets = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2};
  static final byte[][] missionDialogs;
  static final String[] dialogLines;
  static byte missionIndex;
  static final String[] endingLines;
  static final String[] introLines;
  static final String[] hintLines;
  static final String[] menuTexts;
  static final short[][][] stageTargets;
  static final short[][][] stageBosses;
  static final short[][] blockedList;
  static final short[][][] stageTraps;
  static byte[] missionStarted;
  static byte[] unusedSaveBytes;
  static byte[] missionProgress;
  static byte[] guardianLocks;
  static final byte[] missionLevels;
  static final short[][][] stageGoals;
  /**
   * Eleven source palette colours. Each of the four recolorTo rows gives eleven replacements in
   * the same order. Row k produces the recoloured act/0.png held in actorImages[18 + k], and the
   * t22.png variant for colorTier k + 1.
   */
  static final int[] recolorFrom;
  static final int[][] recolorTo;
  /**
   * Holds a whole resource while loadObjectData, loadDrawData, loadOtherData or loadPersonData
   * runs. It is set to null after a successful parse so the bytes can be collected.
   */
  private byte[] dataBuffer;
  /**
   * Cursor into dataBuffer. It is advanced by every read helper and reset by seekSection and by
   * each loader.
   */
  private int readPos;
  /**
   * Byte offsets into /res/StringData passed to readStringArray. loadStringData reads from indices
   * 3 and 4.
   */
  private static int[] dataOffsets;
  
  static {
    {
      trigTable = new byte[] { 64, 63, 61, 57, 52, 45, 37, 29, 20, 10, 0, -10, -20, -29, -37, -45, -52,
          -57, -61, -63, -64, -63, -61, -57, -52, -45, -37, -29, -20, -10, 0,
          10, 20, 29, 37, 45, 52, 57, 61, 63 };
      // One entry per level index, null where a level has none.
      companionSpawns = new short[][] { { 1120, 160, 0, 1 }, null,
          { 227, 560, 2, 0 }, null, { 784, 272, 3, 0 },
          { 192, 96, 3, 0 }, null, null, null, null,
          { 960, 288, 0, 1 }, null, null, { 720, 112, 1, 0 },
          null, null, { 784, 288, 2, 1 }, null, null, null, null, null,
          { 800, 272, 3, 1 }, null, null, { 176, 96, 1, 1 }, null, null, null };
      // Each row is a list of pairs: an index into dialogLines followed by a 0 or 1 flag. There
      // are eleven rows, matching missionLevels and missionProgress.
      missionDialogs = new byte[][] { { 0, 1, 1, 0, 2, 1, 3, 0, 4, 1, 5, 0 },
          { 6, 0, 7, 1, 8, 0, 9, 1 },
          { 10, 1, 11, 0, 12, 1, 13, 0, 14, 1 },
          { 18, 1, 19, 0, 20, 1, 21, 0, 22, 1, 23, 0 },
          { 24, 1, 25, 0, 26, 1, 27, 0, 28, 1, 29, 0, 30, 1, 31, 0 },
          { 37, 1, 38, 0, 39, 1 },
          { 42, 1, 43, 0, 44, 1, 45, 0, 46, 1 }, { 47, 1, 48, 0, 49, 1 },
          { 50, 1, 51, 0, 52, 1, 53, 0 },
          { 54, 1, 55, 0, 56, 1, 57, 0, 58, 1 }, { 59, 1, 60, 0, 61, 1 } };
      dialogLines = new String[] { "里昂，你可算来了，我以为你这个水星守护者也出事了呢。", "究竟发生了什么事情？其他行星的守护者在哪里？",
          "他们可能不会来了……", "怎么可能，当年您把我们从死亡边缘救回并改造成强大的守护者，我们怎么可能做出背叛您的事情。",
          "我当然相信你们，我的意思是他们可能出事了。你负责守护的水星离我最远，你都已经来了，他们如果没有出事，早就应该到了。",
          "别担心，金星离这里最近，我去那里看看出了什么事情。", "博士，我回来了。", "金星那里出了什么事情？",
          "不知道，金星守护者不在他所负责的动力控制室里。",
          "金星守护者不会无缘无故离开自己的岗位，一定出了什么大事。但是你先不要管金星了，木星的机械警卫不知受到什么影响，全部进入了狂暴状态，为了确保工作人员的安全，你需要去销毁这批狂暴的机械警卫。",
          "里昂，我收到金星守护者发出的信号了。", "真的吗？他在什么地方？",
          "具体位置不太清楚，只能确定是在火星的某处。",
          "金星守护者为什么要去火星……事情似乎很不寻常……你能把我送到发出信号的地方吗？",
          "我无法把你传送到信号发出的具体位置，只能靠你自己仔细寻找了。",
          "金星守护者！", "里昂……你是来救我的吗？", "一切都等回到萨恩博士的基地再说吧。",
          "原来如此，金星守护者发觉异常情况后去通知离他最近的火星守护者，没想到却中了埋伏……可是火星守护者躲在哪里呢？",
          "用卫星监控也无法找到吗？", "刚才从土星发出一种干扰波阻挡了我的监控仪，我现在无法看到任何位置的情况，一定有某种仪器在发出这种干扰波。",
          "传送功能还能用吗？", "可以的，可是在充满未知因素的情况下贸然前往土星实在太危险了。",
          "没关系的，如果我们没有监控仪的话就更加被动了，让我去毁掉这些仪器。", "现在有两个消息，一个好消息和一个坏消息。你想先听哪一个？",
          "当然是好消息。", "好消息是卫星监控已经恢复正常了。", "这是理所当然的吧，坏消息是什么？",
          "我通过卫星监控看到了天王星守护者正在破坏金星。", "什么？！天王星守护者为什么要那么做？", "不知道……",
          "把我传过去，我要向他问个明白。", "天王星守护者，你从那么遥远的地方过来就是为了破坏金星吗？",
          "原来你在这里，我听说你在金星出现过，便大老远赶到这里，没想到你已经离开了，但是我不想白来一趟，只好拿这里出气了。",
          "发生了什么事？为什么你要这么做？", "只要消灭你们金、木、水、火、土五个守护者，整个宇宙就会掌握在我的手里。别忘记，我可不是萨恩博士改造的。",
          "可恶，你这个居心叵测的家伙，有本事就来打倒我！", "天王星守护者的确做过一些过分的事情，但统治宇宙这种目标不像是从他口中说出的话，那家伙一定受人怂恿。",
          "难道说还有一个幕后的黑手在操纵这一切？", "这些问题回头再研究，我刚刚搜索到木星上发出的求救信号，你去那里看看发生了什么事情。",
          "木星守护者！", "里昂……火星守护者那家伙疯了！", "火星守护者袭击了木星？怎么可能，火星守护者的正义感最强，他不可能做出这种过分的事情，除非……",
          "博士您想到了什么？", "你们在被改造成半人半机器后，脑电波就成了控制行动的主要动力。敌人可能掌握了你们的脑电波频率范围，如果控制得当，确实可以做出一些可怕的事情。",
          "什么？我们居然有这么致命的弱点？", "别惊慌，这种问题我早就想到过，我在你们的身上安置了一组抵抗外来电波的金属球，火星守护者身上的那些金属球一定被藏了起来，你们去找找那些金属球，我有办法让火星守护者恢复正常。",
          "就是这些金属球，有了这些东西就可以让火星守护者恢复正常。", "火星守护者现在在哪里？", "那家伙现在正在土星发飙，你们快去制止他吧。",
          "好了，火星守护者也恢复正常了，现在的目标是找到土星守护者。", "还没有发现土星守护者的信号吗？", "没有，但是我在金星上看到了他身上的一个小零件……",
          "金星这么大，看来只有一点一点寻找线索了。", "根据土星守护者的描述，那个幕后黑手应该就是冥王星的守护者。他曾经是个军队的高级军官，因为暗地建立私人军队，被发现并遣送到冥王星后因履历战功被封为冥王星的守护者。",
          "事不宜迟，我们要马上赶到冥王星才是。", "去冥王星的事先放一放，我们还有更重要的事。还记得天王星的守护者吗，他以前曾经是冥王星的下属。",
          "他不是被我们打败了吗？", "他确实被你们打败了，但是冥王星的守护者利用他的数据制造了一批克隆战士正在攻打木星，你们赶快去援助木星。",
          "好了，是做个了断的时候了，你们都准备好了吗？", "准备好了。", "好，出发，目标冥王星！", "冥王星守护者，你最好束手就擒，跟我回去接受银河系审判厅的制裁！",
          "别做梦了，你们这些守护者的战斗力和我根本就不是一个档次，我才是宇宙的统治者。", "我看你是彻底迷失在统治宇宙这种虚幻的梦境中了。",
          "梦境？！我现在就让你见识到我的厉害。", "在这里！" };
      missionIndex = -1;
      endingLines = new String[] { "冥王星守护者被打败了",
          "宇宙再次恢复了和平……" };
      introLines = new String[] { "太阳系的七大行星有条不",
          "紊地运行了几千年从没有", "出过异常因为每个行星都", "有一个能力强大的守护者",
          "在背后默默地处理各种危", "机情况，但是最近发生在", "火星上的一连串不明事件", "似乎预示着一场波及整个",
          "太阳系的浩劫即将发生，", "为了调查事情的起因，水", "星守护者里昂来到了太阳", "系控制中心……" };
      hintLines = new String[] { "行走:  数字键4/6", "跳跃： 数字键1/2/3",
          "按数字键1/2/3键跳出", "下蹲：数字键8", "连按跳跃键可以施展二级跳" };
      menuTexts = new String[] { "生命强化", "武器强化",
          "能量强化", "结束强化", "提高最大生命值", "提高武器伤害", "增加魔法值恢复速度",
          "返回主菜单", "按*键跳过", "音乐[关]", "音乐[开]", "重新开始", "继续游戏",
          "游戏设置", "游戏帮助", "关于内容", "退出游戏", "游戏失败", "继续游戏", "声音设置",
          "游戏帮助", "结束游戏", "请稍等", "/res/string", "暂停界面", "继续", "退出",
          "是否开启音乐？", "是", "否", "整个城市已经沦为一片废墟……" };
      stageTargets = new short[][][] { null, null, null, null, null, null, null, null, null, null, null, null,
          { { 352, 112, 0 }, { 608, 112, 0 }, { 832, 128, 0 }, { 480, 336, 0 } }, null, null, null, null, null, null, null,
          null, null, null, null, null, null, null, null };
      stageBosses = new short[][][] { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
          null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
          null, null, null, null, null, null, null };
      blockedList = new short[][] { { 13, 976, 208, 16, 48 },
          { 13, 672, 32, 16, 80 } };
      stageTraps = new short[][][] { null,
          { { 408, 32, 10, 5, 17, 12, 8 },
              { 425, 32, 10, 5, 17, 12, 10 },
              { 442, 32, 10, 5, 17, 12, 13 },
              { 520, 32, 10, 5, 17, 12, 10 },
              { 537, 32, 10, 5, 17, 12, 10 },
              { 554, 32, 10, 5, 17, 12, 10 } },
          { { 120, 758, 0, 1, 16, 16 },
              { 249, 664, 0, 1, 16, 16 } },
          null, { { 355, 138, 1, 1, 16, 16 } },
          null, { { 773, 115, 0, 1, 16, 16 },
              { 952, 115, 0, 1, 16, 16 } },
          null, { { 1360, 256, 7, 3, 10, 29 },
              { 755, 118, 0, 1, 16, 16 },
              { 1189, 174, 1, 1, 16, 16 } },
          { { 208, 1031, 0, 1, 16, 16 },
              { 240, 525, 11, 6, 96, 22 },
              { 240, 621, 11, 6, 96, 22 },
              { 199, 871, 28, 10, 32, 86 },
              { 269, 871, 28, 10, 32, 86 } },
          { { 968, 106, 0, 1, 16, 16 },
              { 1058, 131, 1, 1, 16, 16 },
              { 1147, 106, 0, 1, 16, 16 },
              { 441, 289, 29, 10, 32, 80 },
              { 657, 273, 30, 10, 32, 64 } },
          null, { { 376, 320, 0, 1, 16, 15 } }, null,
          { { 96, 544, 0, 1, 16, 15 }, { 128, 320, 15, 6, 160, 16 },
              { 128, 256, 15, 6, 160, 16 } },
          null, { { 200, 48, 10, 5, 17, 12, 10 },
              { 216, 48, 10, 5, 17, 12, 10 },
              { 232, 48, 10, 5, 17, 12, 10 },
              { 248, 48, 10, 5, 17, 12, 10 },
              { 264, 48, 10, 5, 17, 12, 10 },
              { 280, 48, 10, 5, 17, 12, 10 },
              { 296, 48, 10, 5, 17, 12, 10 },
              { 312, 48, 10, 5, 17, 12, 10 },
              { 831, 137, 1, 1, 16, 16 } }, null, null, null,
          null, { { 192, 672, 1, 1, 16, 16 },
              { 192, 480, 1, 1, 16, 16 },
              { 144, 320, 1, 1, 16, 16 },
              { 224, 320, 1, 1, 16, 16 },
              { 304, 320, 1, 1, 16, 16 } },
          { { 192, 268, 1, 1, 16, 16 },
              { 496, 140, 1, 1, 16, 16 },
              { 704, 140, 1, 1, 16, 16 } },
          null, { { 1008, 120, 0, 1, 16, 15 } },
          { { 448, 128, 1, 1, 16, 16 },
              { 624, 128, 1, 1, 16, 16 },
              { 816, 128, 1, 1, 16, 16 },
              { 688, 320, 1, 1, 16, 16 } },
          { { 664, 48, 10, 5, 24, 17, 8 },
              { 680, 48, 10, 5, 24, 17, 8 },
              { 696, 48, 10, 5, 24, 17, 8 },
              { 712, 48, 10, 5, 24, 17, 8 },
              { 728, 48, 10, 5, 24, 17, 8 } }, null };
      // The four arrays from here to guardianLocks are written and read by savePersonInfo and
      // loadPersonInfo in this order. Changing any length shifts every later field of the saved
      // record, and records written before the change no longer load as intended.
      missionStarted = new byte[] { -1, -1, -1, -1, -1, -1, -1,
          -1, -1, -1, -1, -1 };
      unusedSaveBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0,
          0, 0, 0 };
      missionProgress = new byte[11];
      guardianLocks = new byte[] { 0, -1, -1, -1, -1 };
      // Eleven level indices, the same count as missionProgress entries and missionDialogs rows.
      missionLevels = new byte[] { 0, 8, 6, 13, 2, 10, 5, 14, 16, 25, 21 };
      stageGoals = new short[][][] { null, null, null, null, null, null, null, { { 288, 272, 1, 2 } }, null, null, null,
          { { 256, 272, 0, 5 } }, null, null, null, null, null, null, null, { { 240, 288, 2, 8 } }, null, null, null,
          null, null, null, null, null, null, null, null, null, null, null, null, null };
      recolorFrom = new int[] { 336526, 85685, 24800, 266302, 33008, 6332656, 10158594, 2113744, 2121968,
          5412095, 2450609 };
      recolorTo = new int[][] {
          { 5509651, 9838370, 12002857, 2035201, 15151156, 16411245, 16776960, 12002857,
              15151156, 16411245, 15151156 },
          { 3089670, 3089670, 6836750, 1250049, 8611602, 12293931, 65535, 6836750, 8611602,
              12293931, 8611602 },
          { 4391563, 4391563, 7802602, 1966652, 9647103, 11891711, 65535, 7802602, 9647103,
              11891711, 9647103 },
          { 80661, 80661, 157988, 72458, 107319, 3984492, 15885601, 157988, 107319, 3984492,
              107319 } };
      dataOffsets = new int[] { 0, 0, 0, 0, 924 };
    }
  }

  /**
   * Binds state before the static helpers use it and makes this object the one startLoading runs.
   */
  GameEngine() {
    state = GameState.getInstance();
    instance = this;
  }

  /**
   * Only one load should run at a time. The threads share loadMode, dataBuffer, readPos and the
   * image slots, and run reads loadMode only after its thread starts.
   */
  static void startLoading(int mode) {
    loadMode = mode;
    new Thread(instance).start();
  }

  /**
   * Runs on a background thread. Mode 2 loads images and data for state.pendingLevel; mode 11 reloads the
   * actor set. ready becomes true only if no exception escapes.
   */
  public final void run() {
    try {
      // Cleared before any work so a caller checking ready sees the load as unfinished.
      ready = false;
      switch (loadMode) {
      case 2: {
        clearLoadedImages();
        int levelId = state.pendingLevel;
        GameEngine loader = this;
        // step records how far image loading got. The inner catch prints it, so a failure point
        // can be found from the log. Any exception there skips the remaining images, but map and
        // object data still load afterwards.
        int step = 0;
        try {
          if (loader.firstLoad) {
            step = 1;
            // The screen buffer and back buffer are created once, on the first level load, and
            // kept for later loads.
            state.screenImage = Image.createImage(240, 320); // createMutableImage
            state.bufferGraphics = state.screenImage.getGraphics();
            step = 2;
            state.backBuffer = Image.createImage(240,
                320); // createMutableImage
            state.backGraphics = state.backBuffer.getGraphics();
            // Panel image 0 is loaded only when the first load is level 0 or level 8.
            if (levelId == 0 || levelId == 8) {
              step = 3;
              state.panelImages[0] = loadImage("/res/oth0.png");
            }
            step = 4;
            state.panelImages[2] = loadImage("/res/oth2.png");
            state.wudiImage = loadImage("/res/wudi.png");
            state.panelImages[4] = loadImage("/res/oth4.png");
            state.panelImages[5] = loadImage("/res/oth5.png");
            state.panelImages[6] = loadImage("/res/oth6.png");
            loader.firstLoad = false;
            step = 5;
            System.gc();
          }
          step = 6;
          int levelRef = levelId;
          {
            // clearLoadedImages has just emptied actorImages, so each of these null checks passes
            // during a mode-2 load.
            if ((state.actorImages)[0] == null) {
              (state.actorImages)[0] = loadImage("/res/act/0.png");
            }
            // Actor sheet 2 is loaded only for the levels listed here.
            if (levelRef == 0 || levelRef == 13 || levelRef == 2 || levelRef == 10 || levelRef == 4 || levelRef == 5 || levelRef == 16
                || levelRef == 22 || levelRef == 25) {
              if ((state.actorImages)[2] == null) {
                (state.actorImages)[2] = loadImage("/res/act/2.png");
              }
            }
            if ((state.actorImages)[3] == null) {
              (state.actorImages)[3] = loadImage("/res/act/3.png");
            }
            if ((state.actorImages)[11] == null) {
              (state.actorImages)[11] = loadImage("/res/act/11.png");
            }
            if ((state.actorImages)[15] == null) {
              (state.actorImages)[15] = loadImage("/res/act/15.png");
            }
            if ((state.actorImages)[12] == null) {
              (state.actorImages)[12] = loadImage("/res/act/12.png");
            }
            if ((state.actorImages)[16] == null) {
              (state.actorImages)[16] = loadImage("/res/act/16.png");
            }
            // Slots 18 to 21 hold act/0.png recoloured with recolorTo rows 0 to 3 in turn.
            if ((state.actorImages)[18] == null) {
              (state.actorImages)[18] = loader.getRecoloredImage("/res/act/0.png",
                  recolorFrom, recolorTo[0], false);
            }
            if ((state.actorImages)[19] == null) {
              (state.actorImages)[19] = loader.getRecoloredImage("/res/act/0.png",
                  recolorFrom, recolorTo[1], false);
            }
            if ((state.actorImages)[20] == null) {
              (state.actorImages)[20] = loader.getRecoloredImage("/res/act/0.png",
                  recolorFrom, recolorTo[2], false);
            }
            if ((state.actorImages)[21] == null) {
              (state.actorImages)[21] = loader.getRecoloredImage("/res/act/0.png",
                  recolorFrom, recolorTo[3], false);
          }
            if ((state.actorImages)[14] == null) {
              (state.actorImages)[14] = loadImage("/res/act/14.png");
          }
            if ((state.actorImages)[17] == null) {
              (state.actorImages)[17] = loadImage("/res/act/17.png");
            }
            if ((state.actorImages)[13] == null) {
              (state.actorImages)[13] = loadImage("/res/act/13.png");
            }
            System.gc();
            {
              // colorTier 1 to 4 selects recolorTo row tier minus 1, so tier 3 uses row 2. Any
              // other tier, including 0, loads the plain t22.png.
              int r = state.hero.colorTier;
              switch (r) {
              case 1: {
                state.textImages[22] = loader.getRecoloredImage("/res/t22.png",
                    recolorFrom, recolorTo[0], false);
                break;
                   }
              case 2: {
                state.textImages[22] = loader.getRecoloredImage("/res/t22.png",
                    recolorFrom, recolorTo[1], false);
                break;
                   }
              case 3: {
                state.textImages[22] = loader.getRecoloredImage("/res/t22.png",
                    recolorFrom, recolorTo[2], false);
                break;
                   }
              case 4: {
                state.textImages[22] = loader.getRecoloredImage("/res/t22.png",
                  recolorFrom, recolorTo[3], false);
                break;
            }
              default: {
                state.textImages[22] = loadImage("/res/t22.png");
                break;
              }
              }
            }
          }
          step = 7;
          {
            // Banner images 0, 1, 4 and 5 are loaded here. releaseTempImages frees them again, and
            // loadProjectImagesExtra supplies slots 2 and 3.
            for (int i = 0; i < 2; i++) {
              state.bannerImages[i] = loadImage("/res/project/" + i + ".png");
            }
            state.bannerImages[4] = loadImage("/res/project/4.png");
            state.bannerImages[5] = loadImage("/res/project/5.png");
            state.textImages[12] = loadImage("/res/t12.png");
            state.numberImages[5] = loadImage("/res/s5.png");
            System.gc();
          }
          {
            // Loads every number image from /res/s0.png upward, including slot 5 set just above.
            for (int i = 0; i < state.numberImages.length; i++) {
              step = 8;
              state.numberImages[i] = loadImage("/res/s" + i + ".png");
            }
          }
          step = 9;
          state.roleImages[5] = loadImage("/res/sRole/5.png");
          System.gc();
          {
            for (int i = 0; i < levelActorSlots.length; i++) {
              step = 9;
              if (levelId == levelActorSlots[i][0]) {
                step = 10;
                {
                  byte slot = levelActorSlots[i][1];
                  step = 11;
                  state.actorImages[slot] = loadImage("/res/act/" + slot + ".png");
                  // When the level's extra slot is 0, slot 5 also receives act/0.png recoloured
                  // with recolorTo row 0.
                  if (slot == 0) {
                    step = 12;
                    state.actorImages[5] = loader.getRecoloredImage("/res/act/0.png", recolorFrom, recolorTo[0], false);
                  }
                  step = 13;
                  state.actorImages[8] = loadImage("/res/act/8.png");
                }
              }
            }
            {
              System.gc();
              for (int i = 0; i < state.textImages.length; i++) {
                step = 14;
                // Index 22 is skipped because it already holds the colorTier variant chosen above.
                // Loading the plain file here would overwrite it.
                if (i == 22) {
                  continue;
                }
                step = 15;
                state.textImages[i] = loadImage("/res/t" + i + ".png");
              }
            }
          }
          step = 16;
          state.tipMarkerImage = loadImage("/res/tip.png");
          {
            for (int i = 0; i < 2; i++) {
              step = 17;
              // j starts at 1 because element 0 of each row is the image slot, not a level number.
              for (int j = 1; j < actorSlotLevels[i].length; j++) {
                step = 18;
                if (actorSlotLevels[i][j] == levelId + 1) {
                  step = 19;
                  // Slot 9 is always recoloured with paletteFrom[0] and paletteTo[0]; other slots
                  // load their file unchanged.
                  if (actorSlotLevels[i][0] == 9) {
                    step = 20;
                    state.actorImages[actorSlotLevels[i][0]] = loader.getRecoloredImage("/res/act/9.png", paletteFrom[0], paletteTo[0], false);
                  } else {
                    step = 21;
                    state.actorImages[actorSlotLevels[i][0]] = loadImage("/res/act/" + actorSlotLevels[i][0] + ".png");
                  }
                }
              }
            }
            System.gc();
          }
          // Levels 20 to 23 get a recoloured copy of /res/1.png. Other levels index levelTilesets, so
          // levelId must stay below its 28 entries.
          if (levelId < 20 || levelId > 23) {
            step = 23;
            // levelTilesets is read with levelId as the index.
            state.tilesetImage = loadImage("/res/" + levelTilesets[levelId] + ".png");
          } else {
            step = 22;
            state.tilesetImage = loader.getRecoloredImage("/res/1.png", tilesetRecolorFrom, tilesetRecolorTo, false);
          }
          System.gc();
        } catch (Exception ex) {
          System.out.println("    bug5==" + step + "ex====" + ex);
        }
        // loadMapData catches only IOException. Any other exception from these two calls reaches
        // the outer catch and leaves ready false.
        loadMapData(state.pendingLevel);
        loadObjectData(state.pendingLevel);
        break;
      }
      case 11: {
        // Mode 11 drops the banners and other temporary images, empties the slots and reloads the
        // standard actor and role sets. It does not touch level data.
        releaseTempImages();
        clearLoadedImages();
        loadActorImages();
        break;
      }
      }
      // Reached only when the chosen mode finished without an exception escaping. Errors inside
      // the image block are caught earlier and still count as finished.
      ready = true;
    } catch (Exception ex) {
      System.out.println("load error " + ex);
    }
  }

  /**
   * Frees the banner slots and the two images mode 2 loads alongside them, t12 and s5.
   */
  private static void releaseTempImages() {
    for (int i = 0; i < state.bannerImages.length; i++) {
      state.bannerImages[i] = null;
    }
    state.textImages[12] = null;
    state.numberImages[5] = null;
    System.gc();
  }

  /**
   * Loads every role image and the fixed actor sheets, including the four recoloured copies in
   * slots 18 to 21. No level-specific sheets are loaded here.
   */
  private void loadActorImages() {
    System.gc();
    for (int i = 0; i < state.roleImages.length; i++) {
      state.roleImages[i] = loadImage(("/res/sRole/" + i + ".png"));
    }
    state.actorImages[0] = loadImage("/res/act/0.png");
    state.actorImages[18] = getRecoloredImage("/res/act/0.png", recolorFrom, recolorTo[0], false);
    state.actorImages[19] = getRecoloredImage("/res/act/0.png", recolorFrom, recolorTo[1], false);
    state.actorImages[20] = getRecoloredImage("/res/act/0.png", recolorFrom, recolorTo[2], false);
    state.actorImages[21] = getRecoloredImage("/res/act/0.png", recolorFrom, recolorTo[3], false);
    state.actorImages[3] = loadImage("/res/act/3.png");
    state.actorImages[11] = loadImage("/res/act/11.png");
    state.actorImages[12] = loadImage("/res/act/12.png");
    state.actorImages[13] = loadImage("/res/act/13.png");
    state.actorImages[14] = loadImage("/res/act/14.png");
    state.actorImages[15] = loadImage("/res/act/15.png");
    state.actorImages[16] = loadImage("/res/act/16.png");
    state.actorImages[17] = loadImage("/res/act/17.png");
  }

  /**
   * Clears image slots so a load can refill them. panelImages, menu and dialog images are left
   * alone.
   */
  private static void clearLoadedImages() { // 清理角色图片和大部分资源
    for (int i = 0; i < state.roleImages.length; i++) {
      state.roleImages[i] = null;
    }
    for (int i = 0; i < state.actorImages.length; i++) {
      state.actorImages[i] = null;
    }
    for (int i = 0; i < state.textImages.length; i++) {
      state.textImages[i] = null;
    }
    for (int i = 0; i < state.numberImages.length; i++) {
      state.numberImages[i] = null;
    }
    state.roleImages[5] = null;
    // The tileset is dropped too, so the next level load must reload it.
    state.tilesetImage = null;
    System.gc();
  }

  /**
   * Frees every image slot group handled by the loaders, plus the pause-menu, dialog, win and
   * marker images. Logo, button, story, medal and banner slots are left as they are.
   */
  final void unloadAll() {
    for (int i = 0; i < state.roleImages.length; i++) {
      state.roleImages[i] = null;
    }
    for (int i = 0; i < state.actorImages.length; i++) {
      state.actorImages[i] = null;
    }
    for (int i = 0; i < state.textImages.length; i++) {
      state.textImages[i] = null;
    }
    for (int i = 0; i < state.panelImages.length; i++) {
      state.panelImages[i] = null;
    }
    for (int i = 0; i < state.numberImages.length; i++) {
      state.numberImages[i] = null;
    }
    unloadGmImages();
    for (int i = 0; i < state.dialogImages.length; i++) {
      state.dialogImages[i] = null;
    }
    state.wudiImage = null;
    state.tipMarkerImage = null;
    state.winImages[0] = null;
    state.winImages[1] = null;
    System.gc();
  }

  /**
   * Loads the two logos and then any missing menu button images. loadMusic later sets both logo
   * slots to null.
   */
  final void loadLogos() {
    state.logoImages[0] = loadImage("/res/logo1.png");
    state.logoImages[1] = loadImage("/res/logo2.png");
    instance.loadMenuImages();
  }

  /**
   * Fills only empty slots, so buttons already loaded by loadBgImages or loadGmImages are kept.
   */
  public final void loadMenuImages() {
    for (int i = 0; i < state.buttonImages.length; i++) {
      if (state.buttonImages[i] == null) {
        state.buttonImages[i] = loadImage("/res/menu/BG" + i + ".png");
      }
    }
  }

  final void loadTellImages() {
    for (int i = 0; i < state.storyImages.length; i++) {
      state.storyImages[i] = loadImage("/res/tell/tell" + i + ".png");
    }
  }

  final void loadStarImage() {
    state.medalImage = loadImage("/res/xingxing.png");
  }

  /**
   * Reloads button 1 and panels 1 and 3 regardless of what the slots held.
   */
  final void loadBgImages() {
    state.buttonImages[1] = loadImage("/res/menu/BG1.png");
    state.panelImages[3] = loadImage("/res/oth3.png");
    state.panelImages[1] = loadImage("/res/oth1.png");
  }

  /**
   * Slots 4 to 6 and 18 to 21 are skipped by the loop. Slots 18 to 21 get recoloured copies only
   * when empty, and slots 4 to 6 keep whatever they held.
   */
  final void loadActorImagesAll() {
    for (int i = 0; i < state.actorImages.length; i++) {
      if ((i >= 4 && i <= 6) || (i >= 18 && i <= 21)) {
        continue;
      }
      state.actorImages[i] = loadImage("/res/act/" + i + ".png");
    }
    if (state.actorImages[18] == null) {
      state.actorImages[18] = getRecoloredImage("/res/act/0.png", recolorFrom, recolorTo[0], false);
    }
    if (state.actorImages[19] == null) {
      state.actorImages[19] = getRecoloredImage("/res/act/0.png", recolorFrom, recolorTo[1], false);
    }
    if (state.actorImages[20] == null) {
      state.actorImages[20] = getRecoloredImage("/res/act/0.png", recolorFrom, recolorTo[2], false);
    }
    if (state.actorImages[21] == null) {
      state.actorImages[21] = getRecoloredImage("/res/act/0.png", recolorFrom, recolorTo[3], false);
    }
  }

  /**
   * Loads every pause-menu image and buttons 1 to 4. unloadGmImages frees the pause-menu images
   * only.
   */
  final void loadGmImages() {
    for (int i = 0; i < state.pauseMenuImages.length; i++) {
      state.pauseMenuImages[i] = loadImage("/res/gm/GM" + i + ".png");
    }
    state.buttonImages[1] = loadImage("/res/menu/BG1.png");
    state.buttonImages[2] = loadImage("/res/menu/BG2.png");
    state.buttonImages[3] = loadImage("/res/menu/BG3.png");
    state.buttonImages[4] = loadImage("/res/menu/BG4.png");
  }

  static void unloadGmImages() {
    for (int i = 0; i < state.pauseMenuImages.length; i++) {
      state.pauseMenuImages[i] = null;
    }
  }

  /**
   * Role image 6 is loaded together with the dialog images.
   */
  final void loadDialogImages() {
    state.roleImages[6] = loadImage("/res/sRole/6.png");
    for (int i = 0; i < state.dialogImages.length; i++) {
      state.dialogImages[i] = loadImage("/res/dialog" + i + ".png");
    }
  }

  /**
   * Banner slots 2 and 3 are loaded only here.
   */
  static void loadProjectImagesExtra() {
    state.bannerImages[2] = loadImage("/res/project/2.png");
    state.bannerImages[3] = loadImage("/res/project/3.png");
    System.gc();
  }

  /**
   * Loads the win image once and keeps it until unloadAll.
   */
  final void loadWinImage() {
    if (state.winImages[1] == null) {
      state.winImages[1] = loadImage("/res/win.png");
    }
  }

  /**
   * The map file for level n is /res/data/newbig<n>.bin. It holds one byte each for columns and
   * rows, then four blocks, each preceded by an int length: cells, compound tiles, tileset index
   * and cell definitions.
   */
  private void loadMapData(int levelId) {
    DataInputStream dis = null;
    try {
      dis = new DataInputStream(this.getClass().getResourceAsStream
                                                              ("/res/data/newbig"+levelId+".bin"));
      // readByte is signed, so a column or row count above 127 would come out negative.
      state.mapCols = dis.readByte();
      state.mapRows = dis.readByte();
      int mapDataLen = dis.readInt();
      state.mapCells = new byte[mapDataLen];
      dis.readFully(state.mapCells);
      int compoundTilesLength = dis.readInt();
      // The compound-tile length counts bytes grouped by three. A length of 30 gives 10 rows of 3
      // bytes.
      state.compoundTiles = new byte[compoundTilesLength/3][3];
      for (int i = 0; i < (compoundTilesLength/3); i++) {
        dis.readFully(state.compoundTiles[i]);
      }
      int tilesetIndexLength = dis.readInt();
      state.tilesetIndex = new byte[tilesetIndexLength];
      dis.readFully(state.tilesetIndex);
      int cellDefsLength = dis.readInt();
      state.cellDefs = new byte[cellDefsLength];
      dis.readFully(state.cellDefs);
      // The stream is closed here on success; the catch closes it on an IOException.
      dis.close();
    } catch (IOException e) {
      System.out.println("readMapData error " + "ex = " + e);
      try {
        dis.close();
      } catch (IOException closed) {
      }
    }
  }

  /**
   * Returns an index into trigTable, whose 40 entries are 9 degrees apart (index 10 is a quarter
   * turn). Axis and exact diagonal directions are answered directly; others are searched between
   * two table indices 5 apart.
   */
  static int getAngleIndex(int dx, int dy) {
    int low = 0, high, i;
    if (dx == 0 && dy == 0) {
      return 0;
    }
    // Negative dy maps to index 10 (90 degrees) and positive dy to 30. Angles therefore turn
    // counterclockwise on a y-down screen.
    if (dx == 0) {
      if (dy < 0) {
        return 10;
      }
      return 30;
    }
    if (dy == 0) {
      if (dx < 0) {
        return 20;
      }
      return 0;
    }
    int ax = Math.abs(dx);
    int ay = Math.abs(dy);
    // Equal magnitudes are exact 45-degree diagonals, which fall on indices 5, 15, 25 or 35.
    if (ax == ay) {
      if (dx > 0) {
        if (dy > 0) {
          return 35;
        }
        return 5;
      } else if (dy > 0) {
        return 25;
      } else {
        return 15;
      }
    }
    // The sign pair selects the quadrant, and comparing ax with ay selects its 45-degree half.
    // That leaves a bracket of five table indices to search.
    if (dx > 0) {
      if (dy > 0) {
        if (ax > ay) {
          low = 35;
          high = 40;
        } else {
          low = 30;
          high = 35;
        }
      } else {
        if (ax > ay) {
          low = 0;
          high = 5;
        } else {
          low = 5;
          high = 10;
        }
      }
    } else {
      if (dy > 0) {
        if (ax > ay) {
          low = 20;
          high = 25;
        } else {
          low = 25;
          high = 30;
        }
      } else {
        if (ax > ay) {
          low = 15;
          high = 20;
        } else {
          low = 10;
          high = 15;
        }
      }
    }
    // y is cos² of the angle scaled to 4096, matching trigTable values squared (64² = 4096).
    // Example: dx=3, dy=-1 gives x=9, y=9*4096/10=3686, searched between indices 0 and 5.
    int x = dx * dx;
    // x << 12 is computed in int, so the ratio is exact only while dx * dx stays below 2^19, that
    // is |dx| up to 724.
    long y = (x << 12) / (x + dy * dy);
    long z = (trigTable[low] * trigTable[low]);
    i = low + 1;
    int v = 1;
    long sq;
    // walk the table until the squared cosine brackets the target ratio, wrapping once past 40
    do {
      // Only the 35-to-40 bracket reaches index 40. It wraps to 0, and clearing v ends the loop
      // after that one check.
      if (i >= 40) {
        i -= 40;
        v = 0;
      }
      sq = (trigTable)[i] * (trigTable)[i];
      // Stops when sq lies on the far side of y from the previous entry z, or equals y. Continuing
      // the dx=3, dy=-1 case: squares 4096, 3969 and 3721 stay above 3686, then 3249 at index 3 is
      // below, so the loop breaks at 3.
      if (y == sq || (sq - y) * (y - z) > 0L) {
        break;
      }
      i++;
      z = sq;
    } while (i <= high && v != 0);
    // Steps back when the previous entry is nearer. In the example, |3249-3686| = 437 exceeds
    // |3721-3686| = 35, so the result is index 2 (18 degrees); the true angle is about 18.4.
    if (Math.abs(sq - y) > Math.abs(z - y)) {
      i--;
    }
    // Stepping back from a wrapped index 0 gives -1, which becomes 39.
    if (i < 0) {
      i += 40;
    }
    return i;
  }

  /**
   * The unsigned shift drops the sign bit, so the result lies in 0 to x-1. x must be positive;
   * zero throws ArithmeticException.
   */
  static int randomBelow(int x) {
    return (random.nextInt() >>> 1) % x;
  }

  final void loadMusic() {
    // The logos are no longer needed once music loads, so their memory is released.
    state.logoImages[0] = null;
    state.logoImages[1] = null;
    InputStream is = getClass().getResourceAsStream("/res/music.mid");
    try {
      // The MIDI player is realized and prefetched here so playMusic can start it without delay. A
      // loop count of -1 repeats the track until it is stopped.
      musicPlayer = Manager.createPlayer(is, "audio/midi");
      musicPlayer.realize();
      musicPlayer.prefetch();
      musicPlayer.setLoopCount(-1);
      is.close();
    } catch (Exception e) {
      System.out.println("loadMusic error " + e);
      try {
        is.close();
      } catch (Exception closed) {
      }
    }
  }

  static void playMusic() {
    try {
      // musicPlaying becomes true only if start did not throw.
      musicPlayer.start();
      state.musicPlaying = true;
    } catch (Exception me) {
      System.out.println("playeMusic" + " = " + me);
    }
  }

  /**
   * remember chooses whether the stopped state is remembered in state.musicPlaying.
   */
  static void stopMusic(boolean remember) {
    try {
      musicPlayer.stop();
      if (remember) {
        state.musicPlaying = false;
      }
    } catch (Exception me) {
      System.out.println("stopMusic" + " = " + me);
    }
  }

  /**
   * Edits the PNG bytes before decoding: palette entries matching fromColors are rewritten and the
   * palette chunk's CRC is recomputed, so the image decodes with new colours without per-pixel
   * work. The resource length is taken from available().
   */
  final Image getRecoloredImage(String path, int[] fromColors, int[] toColors, boolean allToSame) {
    Image result = null;
    InputStream is = null;
    try {
      is = this.getClass().getResourceAsStream(path);
      byte[] data = new byte[is.available()];
      is.read(data);
      is.close();
      int fillMode = 0;
      int crc = -1, outer = 0, inner = 0;
      int pos = 0, chunkLen, plteIndex = 0;
      int[] to = toColors;
      int[] from = fromColors;
      byte[] db = data;
      try {
        // locate the PNG palette chunk
        for (int i = 0; i < db.length; i++) {
          // The four bytes spell the PNG chunk type "PLTE". If no match is found, plteIndex stays
          // 0, the length read below throws, and the image is decoded unchanged.
          if (db[i] == 0x50 && db[i + 1] == 0x4c && db[i + 2] == 0x54 && db[i + 3] == 0x45) {
            plteIndex = i;
            break;
          }
        }
        // The chunk length is the big-endian int stored just before the type. The palette data
        // begins four bytes after the type, at pos + 4.
        chunkLen = ((db[plteIndex - 4] & 0xff) << 24) | ((db[plteIndex - 3] & 0xff) << 16) | ((db[plteIndex - 2] & 0xff) << 8) | (db[plteIndex - 1] & 0xff);
        pos = plteIndex;
        if (fillMode == 0) {
          // Colours are applied in fromColors order across the whole palette. An entry already
          // changed to to[i] can therefore be changed again if it equals a later from[j].
          for (int i = 0; i < from.length; i++) {
            for (int j = 0; j < chunkLen / 3; j++) {
              int off = pos + 4 + j * 3;
              int r = db[off] & 0xff;
              int g = db[off + 1] & 0xff;
              int b = db[off + 2] & 0xff;
              // Each colour is 0xRRGGBB. A value of 0x102030 matches red 0x10, green 0x20, blue
              // 0x30.
              if ((r == ((from[i] >> 16) & 0xff)) && (g == ((from[i] >> 8) & 0xff)) && (b == (from[i] & 0xff))) {
                db[off] = (byte) (to[i] >> 16);
                db[off + 1] = (byte) (to[i] >> 8);
                db[off + 2] = (byte) to[i];
              }
            }
          }
        } else {
          for (outer = 0; outer < chunkLen / 3; outer++) {
            inner = pos + 4 + outer * 3;
            db[inner] = (byte) (to[0] >> 16);
            db[inner + 1] = (byte) (to[0] >> 8);
            db[inner + 2] = (byte) to[0];
          }
        }
        // recompute the chunk CRC over type and data
        for (outer = pos; outer < pos + chunkLen + 4; outer++) {
          crc = (crc ^ db[outer] & 0xFF);
          for (inner = 0; inner < 8; ++inner) {
            if ((crc & 0x01) != 0) {
              crc = (crc >>> 1) ^ 0xEDB88320;
            } else {
              crc >>>= 1;
            }
          }
        }
        crc = ~crc;
        db[pos + 4 + chunkLen] = (byte) (crc >> 24);
        db[pos + 4 + chunkLen + 1] = (byte) (crc >> 16);
        db[pos + 4 + chunkLen + 2] = (byte) (crc >> 8);
        db[pos + 4 + chunkLen + 3] = (byte) crc;
      } catch (Exception e) {
        System.out.println("imgConvert error " + e);
      }
      result = Image.createImage(data, 0, data.length);
    } catch (Exception e) {
      System.out.println("getColoredImage error " + e);
    }
    // Null if reading or decoding failed.
    return result;
  }

  /**
   * Serialises progress into record 1 of store "info1". The field order and widths must match
   * loadPersonInfo exactly: six bytes, two shorts, the four state arrays and missionIndex, 51 bytes in
   * all with the current array sizes.
   */
  static byte[] savePersonInfo(Actor person) {
    byte[] output = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // colorTier is written with write, which keeps its low byte just as writeByte does.
      dos.writeByte(person.lives);
      dos.writeByte(person.hpBonus);
      dos.writeByte(Actor.collected);
      dos.write(person.colorTier);
      dos.writeByte(state.crystalRemainder);
      dos.writeByte(state.pendingLevel);
      dos.writeShort(state.credits);
      dos.writeShort(person.hpBarWidth);
      for (int i = 0; i < missionStarted.length; i++) {
        dos.writeByte(missionStarted[i]);
      }
      for (int i = 0; i < unusedSaveBytes.length; i++) {
        dos.writeByte(unusedSaveBytes[i]);
      }
      for (int i = 0; i < missionProgress.length; i++) {
        dos.writeByte(missionProgress[i]);
      }
      for (int i = 0; i < guardianLocks.length; i++) {
        dos.writeByte(guardianLocks[i]);
      }
      dos.writeByte(missionIndex);
      output = baos.toByteArray();
      // In a new store the first added record gets id 1, so later saves overwrite that record
      // through setRecord(1).
      RecordStore rs = RecordStore.openRecordStore("info1", true);
      if (rs.getNumRecords() == 0) {
        rs.addRecord(output, 0, output.length);
      } else {
        rs.setRecord(1, output, 0, output.length);
      }
      rs.closeRecordStore();
      baos.close();
      dos.close();
    } catch (Exception e) {
      System.out.println("savePersonInfo error " + e);
      output = null;
    }
    // Returns the serialised bytes, or null if writing the store failed.
    return output;
  }

  /**
   * Reads record 1 in exactly the order savePersonInfo writes it. An empty store returns false. A
   * short or bad record also returns false, but fields read before the failure have already been
   * overwritten.
   */
  static boolean loadPersonInfo(Actor person) {
    boolean result;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("info1", true);
      if (rs.getNumRecords() == 0) {
        rs.closeRecordStore();
        return false;
      }
      byte[] record = rs.getRecord(1);
      ByteArrayInputStream bais = new ByteArrayInputStream(record);
      DataInputStream dis = new DataInputStream(bais);
      person.lives = dis.readByte();
      person.hpBonus = dis.readByte();
      Actor.collected = dis.readByte();
      person.colorTier = dis.readByte();
      state.crystalRemainder = dis.readByte();
      state.pendingLevel = dis.readByte();
      state.credits = dis.readShort();
      person.hpBarWidth = dis.readShort();
      for (int i = 0; i < missionStarted.length; i++) {
        missionStarted[i] = dis.readByte();
      }
      for (int i = 0; i < unusedSaveBytes.length; i++) {
        unusedSaveBytes[i] = dis.readByte();
      }
      for (int i = 0; i < missionProgress.length; i++) {
        missionProgress[i] = dis.readByte();
      }
      for (int i = 0; i < guardianLocks.length; i++) {
        guardianLocks[i] = dis.readByte();
      }
      missionIndex = dis.readByte();
      result = true;
    } catch (Exception e) {
      result = false;
    }
    // The store is closed on both the success and the failure path.
    if (rs != null) {
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      }
    }
    return result;
  }

  /**
   * clip holds source x, y, width and height inside img. mode is passed straight to drawRegionAt.
   */
  static void drawSprite(Graphics g, short[] clip, int x, int y, int mode, Image img) {
    drawRegionAt(g, clip[0], clip[1], clip[2], clip[3], x, y, mode, img);
  }

  /**
   * Draws only the part of the sprite inside aabb, given as x, y, width, height. For aabb
   * {0,0,100,100} and a sprite 20 wide at x=90, the clip starts at 90 and is 10 wide. Only modes 0
   * and 1 draw.
   */
  static void drawSpriteClipped(Graphics g, short[] clip, int x, int y, int mode, Image img, short[] aabb) {
    int srcX = clip[0];
    int srcY = clip[1];
    int width = clip[2];
    int height = clip[3];
    short left = (short) x;
    short top = (short) y;
    // clip to the intersection of the sprite rectangle and the given bounds
    g.setClip((short) Math.max(aabb[0], left), (short) Math.max(aabb[1], top),
        (short) (Math.min(aabb[0] + aabb[2], left + width) - Math.max(aabb[0], left)),
        (short) (Math.min(aabb[1] + aabb[3], top + height) - Math.max(aabb[1], top)));
    switch (mode) {
    case 0: {
      g.drawImage(img, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
      break;
    }
    case 1: {
      g.clipRect(0, 0, 240, 320);
      g.drawRegion(img, srcX, srcY, width, height, 2, x, y,
                   Graphics.LEFT | Graphics.TOP);
      break;
    }
    }
  }

  static void drawSpriteMirrored(Graphics g, short[] clip, int x, int y, int mode, Image img) {
    // Swaps mode 0 with 1 and 2 with 3. mode must be 0 to 3.
    byte[] mapping = new byte[] { 1, 0, 3, 2 };
    drawRegionAt(g, clip[0], clip[1], clip[2], clip[3], x, y, mapping[mode], img);
  }

  static void drawSpriteFlipped(Graphics g, short[] clip, int x, int y, int mode, Image img) {
    // Swaps mode 0 with 2 and 1 with 3. mode must be 0 to 3.
    byte[] mapping = new byte[] { 2, 3, 0, 1 };
    drawRegionAt(g, clip[0], clip[1], clip[2], clip[3], x, y, mapping[mode], img);
  }

  /**
   * Mode 0 draws the whole image offset so the source rectangle lands at x, y under the clip.
   * Modes 1, 2 and 3 use the MIDP Sprite transforms mirror, mirror-rotate-180 and rotate-180
   * through drawRegion, with the clip also narrowed to the 240x320 screen. Other modes set the
   * clip and draw nothing.
   */
  static void drawRegionAt(Graphics g, int srcX, int srcY, int width, int height, int x, int y, int mode,
                           Image img) {
    g.setClip(x, y, width, height);
    switch (mode) {
    case 0: {
      g.drawImage(img, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
      break;
    }
    case 1: {
      g.clipRect(0, 0, 240, 320);
      g.drawRegion(img, srcX, srcY, width, height, 2, x, y, Graphics.LEFT | Graphics.TOP);
      break;
    }
    case 2: {
      g.clipRect(0, 0, 240, 320);
      g.drawRegion(img, srcX, srcY, width, height, 1, x, y, Graphics.LEFT | Graphics.TOP);
      break;
    }
    case 3: {
      g.clipRect(0, 0, 240, 320);
      g.drawRegion(img, srcX, srcY, width, height, 3, x, y, Graphics.LEFT | Graphics.TOP);
      break;
    }
    }
  }

  /**
   * Failures are logged and return null, so a missing file leaves its slot empty instead of
   * throwing.
   */
  static Image loadImage(String path) {
    Image loadedImage = null;
    try {
      loadedImage = Image.createImage(path);
    } catch (Exception e) {
      System.out.println("create image fail" + " ex = " + e + " path = " + path);
    }
    return loadedImage;
  }

  /**
   * The file holds a short count followed by that many modified-UTF strings, starting skipBytes
   * into the stream. Any error returns null.
   */
  static String[] readStringArray(String path, int skipBytes) {
    DataInputStream dis = null;
    String[] result = null;
    try {
      dis = new DataInputStream(GameEngine.class.getResourceAsStream(path));
      dis.skip(skipBytes);
      result = new String[dis.readShort()];
      for (int i = 0; i < result.length; i++) {
        result[i] = dis.readUTF();
      }
      dis.close();
    } catch (Exception e) {
      System.out.println("Read Dialog Error: " + e + " path = " + path);
      result = null;
    }
    return result;
  }

  /**
   * A section present at start gives an unsigned-byte count (0 to 255) followed by that many
   * big-endian ints. It returns null when seekSection reports the level's block absent or the seek
   * fails.
   */
  private int[] readIntArray(int section, int start) {
    if (!seekSection(section, start)) {
      return null;
    }
    int[] result = new int[readUnsignedByte()];
    for (int i = 0; i < result.length; i++) {
      result[i] = readInt();
    }
    return result;
  }

  /**
   * Reads from start directly. Each level of nesting is prefixed by an unsigned-byte count, so
   * each dimension holds at most 255 entries.
   */
  private short[][][][] readShort4D(int section, int start) {
    if (!seekSection(-1, start)) {
      return null;
    }
    short[][][][] result = new short[readUnsignedByte()][][][];
    for (int i = 0; i < result.length; i++) {
      result[i] = new short[readUnsignedByte()][][];
      for (int j = 0; j < result[i].length; j++) {
        result[i][j] = new short[readUnsignedByte()][];
        for (int k = 0; k < result[i][j].length; k++) {
          result[i][j][k] = new short[readUnsignedByte()];
          for (int l = 0; l < result[i][j][k].length; l++) {
            result[i][j][k][l] = readShort();
          }
        }
      }
    }
    return result;
  }

  /**
   * After the seek, an unsigned-byte row count is followed by each row's unsigned-byte length and
   * its shorts.
   */
  private short[][] readShort2D(int section, int start) {
    if (!seekSection(section, start)) {
      return null;
    }
    short[][] result = new short[readUnsignedByte()][];
    for (int i = 0; i < result.length; i++) {
      result[i] = new short[readUnsignedByte()];
      for (int j = 0; j < result[i].length; j++) {
        result[i][j] = readShort();
      }
    }
    return result;
  }

  /**
   * Same layout as readShort2D. It seeks through seekOptionalSection from start.
   */
  private short[][] readShort2DOptional(int section, int start) {
    if (!seekOptionalSection(-1, start)) {
      return null;
    }
    short[][] result = new short[readUnsignedByte()][];
    for (int i = 0; i < result.length; i++) {
      result[i] = new short[readUnsignedByte()];
      for (int j = 0; j < result[i].length; j++) {
        result[i][j] = readShort();
      }
    }
    return result;
  }

  /**
   * Reads from start directly. Rows are prefixed by unsigned-byte counts and hold signed bytes.
   */
  private byte[][] readByte2D(int section, int start) {
    if (!seekSection(-1, start)) {
      return null;
    }
    byte[][] result = new byte[readUnsignedByte()][];
    for (int i = 0; i < result.length; i++) {
      result[i] = new byte[readUnsignedByte()];
      for (int j = 0; j < result[i].length; j++) {
        result[i][j] = readByte();
      }
    }
    return result;
  }

  /**
   * Three nested unsigned-byte counts, then shorts. With section -1 it reads from start without
   * the level table.
   */
  private short[][][] readShort3D(int section, int start) {
    if (!seekSection(section, start)) {
      return null;
    }
    short[][][] result = new short[readUnsignedByte()][][];
    for (int i = 0; i < result.length; i++) {
      result[i] = new short[readUnsignedByte()][];
      for (int j = 0; j < result[i].length; j++) {
        result[i][j] = new short[readUnsignedByte()];
        for (int k = 0; k < result[i][j].length; k++) {
          result[i][j][k] = readShort();
        }
      }
    }
    return result;
  }

  private byte[][][] readByte3D(int section, int start) {
    if (!seekSection(-1, start)) {
      return null;
    }
    byte[][][] result = new byte[readUnsignedByte()][][];
    for (int i = 0; i < result.length; i++) {
      result[i] = new byte[readUnsignedByte()][];
      for (int j = 0; j < result[i].length; j++) {
        result[i][j] = new byte[readUnsignedByte()];
        for (int k = 0; k < result[i][j].length; k++) {
          result[i][j][k] = readByte();
        }
      }
    }
    return result;
  }

  /**
   * Section -1 reads straight from start. Otherwise start holds a count n, n flag bytes and n int
   * offsets relative to the end of that table. For n=3, flags {1,0,1} and section 2, reading
   * resumes at start+16+offsets[2]. Flag 0, or a section past the table, makes the caller return
   * null.
   */
  private boolean seekSection(int section, int start) {
    try {
      readPos = start;
      if (section == -1) {
        return true;
      }
      byte[] flags = new byte[readUnsignedByte()];
      for (int i = 0; i < flags.length; i++) {
        flags[i] = readByte();
      }
      if(flags[section] == 0){
        return false;
      }
      int[] offsets = new int[flags.length];
      for (int i = 0; i < offsets.length; i++) {
        offsets[i] = readInt();
      }
      readPos += offsets[section];
      return true;
    } catch (Exception e) {
      System.out.println("Error in beforeReadProcess" + " = " + " " + "start = " + start);
      return false;
    }
  }

  /**
   * Uses the same table layout and results as seekSection.
   */
  private boolean seekOptionalSection(int section, int start) {
    try {
      readPos = start;
      if (section == -1) {
        return true;
      }
      byte[] flags = new byte[readUnsignedByte()];
      for (int i = 0; i < flags.length; i++) {
        flags[i] = readByte();
      }
      if(flags[section] == 0){
        return false;
      }
      int[] offsets = new int[flags.length];
      for (int i = 0; i < offsets.length; i++) {
        offsets[i] = readInt();
      }
      readPos += offsets[section];
      return true;
    } catch (Exception e) {
      System.out.println("Error in beforeReadProcess" + " = " + " " + "start = " + start);
      return false;
    }
  }

  /**
   * The header holds twenty int offsets, one per table. Each table is seeked with levelId, so only
   * that level's block is parsed into the map arrays.
   */
  private void loadObjectData(int levelId) {
    try {
      readPos = 0;
      DataInputStream dis = new DataInputStream(GameEngine.class.getResourceAsStream("/res/SpData"));
      // The whole resource is buffered at once, since the readers index dataBuffer rather than the
      // stream.
      dataBuffer = new byte[dis.available()];
      dis.readFully(dataBuffer);
      int[] offsets = new int[20];
      for (int i = 0; i < offsets.length; i++) {
        offsets[i] = readInt();
      }
      mapExits = readShort2D(levelId, offsets[0]);
      mapEntries = readIntArray(levelId, offsets[1]);
      mapEnemies = readShort2D(levelId, offsets[2]);
      mapEnemyScripts = readShort3D(levelId, offsets[3]);
      mapSwitches = readShort2D(levelId, offsets[4]);
      mapPlates = readShort2D(levelId, offsets[5]);
      mapHazards = readShort2D(levelId, offsets[6]);
      mapPickups = readShort2D(levelId, offsets[7]);
      mapScenery = readShort2D(levelId, offsets[9]);
      mapDoors = readShort2D(levelId, offsets[10]);
      mapGates = readShort2D(levelId, offsets[12]);
      mapPlatforms = readShort2D(levelId, offsets[13]);
      mapRidePlatforms = readShort2D(levelId, offsets[14]);
      mapBoxes = readShort2D(levelId, offsets[15]);
      mapWalkers = readShort2D(levelId, offsets[16]);
      mapSlopes = readIntArray(levelId, offsets[17]);
      mapHeights = readShort2D(levelId, offsets[18]);
      readShort3D(-1, offsets[19]);
      dataBuffer = null;
      dis.close();
    } catch (Exception e) {
      System.out.println("loadObjectData error ex = " + e);
    }
  }

  /**
   * The header holds thirteen offsets. Every table here is shared by all levels, so each read
   * passes -1 and starts at its offset.
   */
  final void loadDrawData() {
    try {
      readPos = 0;
      DataInputStream dis = new DataInputStream(GameEngine.class.getResourceAsStream("/res/DrawData"));
      dataBuffer = new byte[dis.available()];
      dis.readFully(dataBuffer);
      int[] offsets = new int[13];
      for (int i = 0; i < offsets.length; i++) {
        offsets[i] = readInt();
      }
      actorFrames = readShort3D(-1, offsets[0]);
      readShort2DOptional(-1, offsets[1]);
      spriteFrames = readShort3D(-1, offsets[2]);
      spriteClips = readShort3D(-1, offsets[3]);
      spriteAnimations = readByte3D(-1, offsets[4]);
      boundsSizes = readShort2D(-1, offsets[5]);
      boundsOffsets = readByte2D(-1, offsets[6]);
      drawLinks = readByte2D(-1, offsets[7]);
      hitBoxSets = readByte3D(-1, offsets[8]);
      hitBoxes = readByte3D(-1, offsets[9]);
      drawIndex = readByte2D(-1, offsets[10]);
      hitBoxSetIds = readByte2D(-1, offsets[11]);
      actorAnimations = readShort3D(-1, offsets[12]);
      dataBuffer = null;
      dis.close();
    } catch (Exception e) {
      System.out.println("loadDrawData error ex = " + e);
    }
  }

  /**
   * Four header offsets are read, and the camera pans come from the first.
   */
  final void loadOtherData() {
    try {
      readPos = 0;
      DataInputStream dis = new DataInputStream(GameEngine.class.getResourceAsStream("/res/OtherData"));
      dataBuffer = new byte[dis.available()];
      dis.readFully(dataBuffer);
      int[] offsets = new int[4];
      for (int i = 0; i < offsets.length; i++) {
        offsets[i] = readInt();
      }
      cameraPans = readByte2D(-1, offsets[0]);
      dataBuffer = null;
      dis.close();
    } catch (Exception e) {
      System.out.println("loadOtherData error ex = " + e);
    }
  }

  /**
   * Help and about text come from the same file at two offsets. A failed read leaves the array
   * null.
   */
  static void loadStringData() {
    try {
      String path = "/res/StringData";
      helpLines = readStringArray("/res/StringData", dataOffsets[3]);
      aboutLines = readStringArray(path, dataOffsets[4]);
    } catch (Exception e) {
      System.out.println("loadStringData error ex = " + e);
    }
  }

  /**
   * The header holds eleven offsets. Tables 0, 2, 3, 6 and 7 are parsed here, none per level.
   */
  final void loadPersonData() {
    try {
      readPos = 0;
      DataInputStream dis = new DataInputStream(GameEngine.class.getResourceAsStream("/res/PersonData"));
      dataBuffer = new byte[dis.available()];
      dis.readFully(dataBuffer);
      int[] offsets = new int[11];
      for (int i = 0; i < offsets.length; i++) {
        offsets[i] = readInt();
      }
      personStats = readShort3D(-1, offsets[0]);
      scripts = readShort3D(-1, offsets[2]);
      patternScripts = readShort4D(-1, offsets[3]);
      personSpawns = readShort2D(-1, offsets[6]);
      personActionAnims = readByte2D(-1, offsets[7]);
      dataBuffer = null;
      dis.close();
    } catch (Exception e) {
      System.out.println("loadPersonData error ex = " + e);
    }
  }

  /**
   * Big-endian: bytes 00 00 01 2C give 300.
   */
  private int readInt() {
    int j = (dataBuffer[readPos++] & 0xff);
    return (j << 24)
        | ((dataBuffer[readPos++] & 0xff) << 16)
        | ((dataBuffer[readPos++] & 0xff) << 8)
        | (dataBuffer[readPos++] & 0xff);
  }

  /**
   * Big-endian and signed: bytes FF FE give -2.
   */
  private short readShort() {
    int j = (dataBuffer[readPos++] & 0xff);
    return (short) ((j << 8)
        | (dataBuffer[readPos++] & 0xff));
  }

  private byte readByte() {
    return dataBuffer[readPos++];
  }

  /**
   * Masking removes sign extension, so byte 0xFF gives 255 rather than -1.
   */
  private int readUnsignedByte() {
    int j = dataBuffer[readPos++];
    return (j & 0xff);
  }
}
