/*
 * Holds the game's global state and serves as its full-screen MIDP canvas. The constructor fills
 * fixed text and number tables for character bios, weapons, upgrades, menus, help pages and level
 * rectangles. It then allocates a screen-sized pixel buffer and registers itself as the shared
 * instance, including in Sprite's static fields. It sets the starting state, runs engine, data and
 * save loading in a fixed order, and only then starts a thread on itself as the Runnable. Static
 * helpers pick a free sprite from a pool and test rectangle overlap. Two methods build rectangles
 * from the camera position for comparison with those helpers.
 */
package act_02;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one object is expected: the constructor writes itself into instance and Sprite.canvas, so
 * getInstance returns whichever GameState was constructed last.
 */
public final class GameState extends Canvas implements Runnable {
    byte[] mapData;
    byte[] tileFlags;
    byte[][] tileLayers;
    byte nextState = -1;
    /**
     * Top-left corner of the visible area in map coordinates; getViewRect and getExtendedViewRect
     * build their rectangles only from these two fields.
     */
    int cameraX;
    int cameraY;
    int subState;
    int stateTimer;
    int stateParam;
    /**
     * Null until the first constructor runs, so getInstance returns null before then.
     */
    private static GameState instance = null;
    Font font;
    private GameEngine engine;
    private Controller controller;
    /**
     * Two slots that the constructor never fills, so both stay null until assigned elsewhere.
     */
    private Layer[] layers = new Layer[2];
    /**
     * Neither the image nor its Graphics is created in the constructor; both stay null until
     * assigned elsewhere.
     */
    Image bufferImage = null;
    Graphics bufferGraphics = null;
    /**
     * The outer array has length 1, so the constructor loop allocates exactly one int-per-pixel
     * buffer of 240 * 320 = 76800 entries.
     */
    private int[][] pixelBuffers = new int[1][];
    public boolean paused;
    public boolean hidden;
    private int menuIndex;
    private boolean menuOpen;
    private boolean menuClosing;
    private int flashTimer;
    private int flashIndex;
    private int[] flashColors;
    int frameTick;
    private int animFrame;
    private boolean bar_black;
    private byte currency;
    short uiTimer;
    boolean takingHit;
    /**
     * Starts at -1 rather than 0, so a zero value can be told apart from the untouched initial
     * value.
     */
    private int hitDebounceTimer;
    private byte takeDamage;
    private boolean bar_close;
    private int cooldown;
    private boolean repair;
    /**
     * Starts at 2, not 0 like most counters here.
     */
    private short richUnlock;
    boolean aimDown;
    boolean walking;
    /**
     * Five entries, each a heading line, an empty line and then five to seven body lines; code
     * that draws a bio must use each entry's own length.
     */
    private String[][] characterBios;
    /**
     * Eight scripts of either eight or four ints; indexing must respect each script's own length.
     */
    private int[][] actionScripts;
    /**
     * Six sequences with lengths 18, 9, 2, 2, 2 and 18; an index into one must stay below that
     * sequence's own length.
     */
    private int[][] frameSequences;
    private int sequenceIndex;
    private int sequenceFrame;
    private String messageText;
    private String messageTitle;
    private String messageHint;
    /**
     * Three zeroed bytes after construction.
     */
    private byte[] selectedItems;
    private boolean selecting;
    private boolean soundOn;
    /**
     * -1 is the starting value, below every valid array index.
     */
    private int selectedSlot;
    /**
     * The constructor sets these three phase bytes to 1, 2 and 3 in that order.
     */
    private byte firstPhase;
    private byte secondPhase;
    byte finalPhase;
    private int weaponPage;
    /**
     * Five entries of exactly four lines each; some final lines are empty strings, so a fixed
     * four-line loop needs no bounds check.
     */
    private String[][] weaponDescriptions;
    private byte weaponCursor;
    private byte characterCursor;
    private int cursorTimer;
    /**
     * Eight entries in which each value appears twice in a row, so indices 0-1, 2-3, 4-5 and 6-7
     * give the same frame; directionOffsets has the same length and pairing.
     */
    private byte[] directionFrames;
    private int[] directionOffsets;
    /**
     * Four rows of three bytes each.
     */
    private byte[][] menuLayout;
    private boolean medalView;
    private int medalIndex;
    /**
     * Nine steps: four 0s followed by five 1s; blinkStep starts at 1.
     */
    private int[] blinkPattern;
    private int blinkIndex;
    private int blinkStep;
    private int menuOffset;
    private int[] itemCounts;
    private int itemIndex;
    /**
     * Five negative byte offsets; menuLastIndex is 4, the last valid index of both this array and
     * the five-item pauseMenuItems.
     */
    private byte[] menuRowOffsets;
    private int menuLastIndex;
    private String[] pauseMenuItems;
    private boolean pauseMenuOpen;
    /**
     * Starts at -26 and pauseMenuStep at 11.
     */
    private int pauseMenuY;
    private byte pauseMenuStep;
    private int pauseCursor;
    private int helpPage;
    private int helpScroll;
    /**
     * Six lines: a heading followed by five control lines.
     */
    private String[] controlsHelp;
    private String[] aboutLines;
    /**
     * 12 rows by 14 columns, all false after construction.
     */
    private boolean[][] gridFlags;
    private int[] keyStates;
    boolean levelLoaded;
    private boolean firstRun;
    boolean levelComplete;
    private boolean showHud;
    /**
     * Each row holds six ints. intersects reads only the first four entries, so a row can be
     * passed to it directly.
     */
    private int[][] spawnRects;
    private byte[] labelBytes;
    /**
     * Six ints each, all zero after construction.
     */
    private int[] valuesX;
    private int[] valuesY;
    private int effectIndex;
    private int effectTimer;
    /**
     * Same six-int row shape as spawnRects, with a single row.
     */
    private int[][] doorRects;
    private int[][] upgradeCosts;
    /**
     * Five rows of five zeros; upgradeTimers has the same 5 x 5 shape as shorts, so one row and
     * column pair indexes both.
     */
    private int[][] upgradeLevels;
    private short[][] upgradeTimers;
    int points;
    private int upgradeCursor;
    /**
     * Thirteen image slots, all null after construction.
     */
    private Image[] images;
    /**
     * Seven rows of five ints each.
     */
    private int[][] upgradeLayout;
    private int[][] upgradeIconClips;
    private int[][] characterClips;
    private boolean upgradeMenuOpen;
    private int upgradeRow;
    private int upgradeColumn;
    private int scrollOffset;
    private int scrollTarget;
    private int scrollTimer;
    private String[][] upgradeDescriptions;

    /**
     * Builds every table first, then wires the singleton, engine, controller and Sprite statics,
     * then runs start-up calls. The worker thread starts last, so every field is assigned before
     * it runs.
     */
    GameState() {
        byte[][] directionTable = new byte[][]{new byte[]{0, 1, 2, 3, 0, 1, 2, 3}, new byte[]{0, 0, 0, 2, 2, 2, 1, 1}, new byte[]{0, 0, 1, 1, 2, 2, 3, 3}};
        this.paused = false;
        this.hidden = false;
        this.menuIndex = 0;
        this.menuOpen = false;
        this.menuClosing = false;
        this.flashTimer = 0;
        this.flashIndex = 0;
        // Packed 0xRRGGBB values: 0xFF0000, 0x00FF00, 0x0000FF and 0xFFFF00, each listed twice.
        this.flashColors = new int[]{16711680, 16711680, 65280, 65280, 255, 255, 16776960, 16776960};
        this.frameTick = 0;
        this.animFrame = 0;
        this.bar_black = false;
        this.currency = (byte) 0;
        this.uiTimer = (short) 0;
        this.takingHit = false;
        this.hitDebounceTimer = -1;
        this.takeDamage = (byte) 0;
        this.bar_close = false;
        this.cooldown = 0;
        this.repair = false;
        this.richUnlock = (short) 2;
        this.aimDown = false;
        this.walking = false;
        this.characterBios = new String[][]{new String[]{"\u6c34\u661f\u5b88\u62a4\u8005", "", "\u8ddd\u79bb\u94f6\u6cb3\u7cfb\u6700\u8fdc",
                "\u7684\u5b88\u62a4\u8005\uff0c\u5728\u661f", "\u7cfb\u7684\u8fb9\u7f18\u624b\u6301\u673a",
                "\u5149\u5251\u5b88\u671b\u7740\u6574\u4e2a", "\u94f6\u6cb3\u7cfb\u7684\u8fd0\u8f6c\u3002"},
                new String[]{"\u706b\u661f\u5b88\u62a4\u8005", "", "\u94f6\u6cb3\u7cfb\u4e2d\u6700\u5bcc",
                "\u6709\u7231\u5fc3\u7684\u5b88\u62a4", "\u8005\uff0c\u4ee5\u661f\u7cfb\u6838",
                "\u5fc3\u51dd\u805a\u7684\u80fd\u91cf", "\u4e4b\u706b\u591a\u6b21\u51fb\u9000",
                "\u7834\u574f\u8005\u7684\u529f\u51fb\u3002"},
                new String[]{"\u91d1\u661f\u5b88\u62a4\u8005", "", "\u813e\u6c14\u66b4\u8e81\u7684\u5b88",
                "\u62a4\u8005\u7ecf\u5e38\u4e0e\u94f6", "\u6cb3\u7cfb\u4e2d\u7684\u7834\u574f",
                "\u8005\u53d1\u751f\u51b2\u7a81\uff0c", "\u529f\u51fb\u65f6\u603b\u662f\u903c",
                "\u7684\u654c\u4eba\u65e0\u8def\u53ef", "\u9000\u3002"},
                new String[]{"\u571f\u661f\u5b88\u62a4\u8005", "", "\u571f\u661f\u5b88\u62a4\u8005\u7684\u706b",
                "\u7bad\u70ae\u5a01\u529b\u6781\u5927\u662f", "\u4f17\u591a\u4fb5\u5165\u8005\u7684\u514b",
                "\u661f\uff0c\u603b\u662f\u5728\u80cc\u540e", "\u4fdd\u62a4\u7740\u5176\u5b83\u7684\u5b88",
                "\u62a4\u8005"},
                new String[]{"\u6728\u661f\u5b88\u62a4\u8005", "", "\u94f6\u6cb3\u7cfb\u884c\u661f\u4e2d\u6700",
                "\u53d7\u6b22\u8fce\u7684\u5b88\u62a4\u8005", "\uff0c\u624b\u6301\u673a\u67aa\uff0c\u4ee5",
                "\u8f83\u5feb\u7684\u529f\u51fb\u901f\u5ea6", "\u591a\u6b21\u51fb\u9000\u94f6\u6cb3\u7cfb",
                "\u4e2d\u7684\u4fb5\u5165\u8005\u3002"}};
        short[][] viewports = new short[][]{new short[]{0, 0, 240, 320}, new short[]{0, 0, 106, 96}, new short[]{0, 0, 240, 320}, new short[]{0, 0, 240, 320}, new short[]{0, 0, 106, 67},
                new short[]{0, 0, 240, 320}};
        this.actionScripts = new int[][]{new int[]{23, 0, 45, 60, 22, 0, 0, 0}, new int[]{23, 0, 45, 46, 22, 0, 0, 0}, new int[]{23, 0, 45, 32, 22, 0, 0, 0},
                new int[]{22, 0, 0, 0}, new int[]{25, 0, 0, 0}, new int[]{26, 0, 45, 60, 22, 0, 0, 0}, new int[]{27, 0, 0, 0}, new int[]{24, 0, 0, 0}};
        this.frameSequences = new int[][]{new int[]{2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0}, new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5}, new int[]{3, 3},
                new int[]{7, 7}, new int[]{4, 4}, new int[]{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6}};
        this.sequenceIndex = 0;
        int[][] iconOffsets = new int[][]{new int[]{0, 0}, new int[]{31, 0}, new int[]{62, 0}, new int[]{0, 31}, new int[]{0, 62}, new int[]{0, 93}};
        this.sequenceFrame = 0;
        this.messageText = "";
        this.messageTitle = "";
        this.messageHint = "";
        this.selectedItems = new byte[3];
        this.selecting = false;
        this.soundOn = true;
        this.selectedSlot = -1;
        this.firstPhase = (byte) 1;
        this.secondPhase = (byte) 2;
        this.finalPhase = (byte) 3;
        this.weaponPage = 0;
        this.weaponDescriptions = new String[][]{new String[]{"\u6c34\u661f\u5b88\u62a4\u8005\u7684\u6fc0", "\u5149\u5251\u7efc\u5408\u5b9e\u529b\u5f88",
                "\u5f3a\uff0c\u9002\u5408\u5168\u90e8\u573a", "\u666f\u3002"},
                new String[]{"\u91d1\u661f\u5b88\u62a4\u8005\u7684\u9707", "\u5730\u51fb\u4f7f\u7528\u65f6\u5168\u8eab",
                "\u5904\u4e8e\u65e0\u654c\u72b6\u6001\u3002", ""},
                new String[]{"\u6728\u661f\u5b88\u62a4\u8005\u7684\u673a", "\u67aa\u5c04\u901f\u6700\u5feb\uff0c\u53ef",
                "\u4ee5\u5728\u8fdc\u8ddd\u79bb\u6740\u654c", "\u3002"},
                new String[]{"\u706b\u661f\u5b88\u62a4\u8005\u7684\u70c8", "\u7130\u55b7\u53d1\u662f\u5a01\u529b\u5f3a",
                "\u5927,\u9002\u5408\u5bf9\u4ed8\u5f3a", "\u5927\u7684\u654c\u4eba\u3002"},
                new String[]{"\u571f\u661f\u5b88\u62a4\u8005\u7684\u706b", "\u7bad\u70ae\u8fdc\u7a0b\u5a01\u529b\u6700",
                "\u5f3a\uff0c\u53ea\u662f\u5c04\u901f\u8f83", "\u6162\u3002"}};
        this.weaponCursor = (byte) 0;
        this.characterCursor = (byte) 0;
        this.cursorTimer = 0;
        this.directionFrames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3};
        this.directionOffsets = new int[]{2, 2, 0, 0, -2, -2, 0, 0};
        this.menuLayout = new byte[][]{new byte[]{1, 1, 7}, new byte[]{3, 2, 4}, new byte[]{6, 3, 4}, new byte[]{9, 0, 8}};
        this.medalView = false;
        this.medalIndex = 0;
        this.blinkPattern = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 1};
        this.blinkIndex = 0;
        this.blinkStep = 1;
        this.menuOffset = 0;
        this.itemCounts = null;
        this.itemIndex = 0;
        this.menuRowOffsets = new byte[]{-74, -84, -94, -98, -104};
        this.menuLastIndex = 4;
        this.pauseMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u52cb\u7ae0\u6536\u96c6", "\u58f0\u97f3\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u7ed3\u675f\u6e38\u620f"};
        this.pauseMenuOpen = false;
        this.pauseMenuY = -26;
        this.pauseMenuStep = (byte) 11;
        this.pauseCursor = 0;
        this.helpPage = 0;
        this.helpScroll = 0;
        this.controlsHelp = new String[]{"\u64cd\u4f5c\u8bf4\u660e",
                "\u5411\u5de6\u8dd1\uff1a\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4",
                "\u5411\u53f3\u8dd1\uff1a\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6",
                "\u8df3   \u8dc3\uff1a\u6570\u5b57\u952e 1 / 2 / 3",
                "\u4e0b   \u8e72\uff1a\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8",
                "\u653b   \u51fb\uff1a\u6570\u5b57\u952e5"};
        this.aboutLines = new String[]{"\u5185\u5bb9\u63d0\u4f9b:\u793a\u4f8b\u5de5\u4f5c\u5ba4",
                "\u6e38\u620f\u540d\u79f0\uff1a\u94f6\u6cb3\u6218\u8b66", "\u5ba2\u670d\u8054\u7cfb\u4eba:\u5f20\u4e09",
                "\u7535\u8bdd:000-0000000", "email:", "support@mail.example"};
        this.gridFlags = new boolean[12][14];
        this.keyStates = new int[4];
        this.levelLoaded = false;
        this.firstRun = true;
        this.levelComplete = false;
        this.showHud = true;
        this.spawnRects = new int[][]{new int[]{66, 253, 84, 52, 0, 0}, new int[]{286, 250, 49, 57, 0, 1}, new int[]{1417, 301, 65, 54, 0, 3},
                new int[]{432, 240, 48, 48, 8, 4}};
        this.labelBytes = new byte[]{-30, -26, -39, -87, -37, -77, -33, -30, -43, -90, -41, -80};
        this.valuesX = new int[6];
        this.valuesY = new int[6];
        this.effectIndex = 0;
        this.effectTimer = 0;
        this.doorRects = new int[][]{new int[]{1230, 111, 28, 57, 0, 2}};
        // Row lengths 3, 4, 5, 3 and 3 give the number of levels for each upgrade; they match the
        // line counts in upgradeDescriptions.
        this.upgradeCosts = new int[][]{new int[]{150, 200, 250}, new int[]{50, 100, 150, 200}, new int[]{50, 100, 150, 200, 250}, new int[]{80, 155, 270}, new int[]{80, 255, 215}};
        this.upgradeLevels = new int[][]{new int[]{0, 0, 0, 0, 0}, new int[]{0, 0, 0, 0, 0}, new int[]{0, 0, 0, 0, 0}, new int[]{0, 0, 0, 0, 0}, new int[]{0, 0, 0, 0, 0}};
        this.upgradeTimers = new short[][]{new short[]{0, 0, 0, 0, 0}, new short[]{0, 0, 0, 0, 0}, new short[]{0, 0, 0, 0, 0}, new short[]{0, 0, 0, 0, 0}, new short[]{0, 0, 0, 0, 0}};
        this.points = 0;
        this.upgradeCursor = 0;
        this.images = new Image[13];
        this.upgradeLayout = new int[][]{new int[]{0, 0, 0, 60, 60}, new int[]{0, 53, 106, 0, 53}, new int[]{73, 97, 86, 86, 92}, new int[]{21, 43, 73, 103, 105},
                new int[]{192, 180, 168, 156, 144}, new int[]{60, 65, 62, 62, 73}, new int[]{7, 32, 51, 75, 141}};
        this.upgradeIconClips = new int[][]{new int[]{0, 0, 26, 81}, new int[]{26, 0, 2, 57}, new int[]{28, 0, 12, 33}, new int[]{26, 80, 15, 1}, new int[]{40, 0, 8, 61}};
        this.characterClips = new int[][]{new int[]{99, 0, 12, 28}, new int[]{68, 0, 31, 26}, new int[]{68, 28, 34, 27}, new int[]{0, 0, 29, 67}, new int[]{29, 0, 39, 70}};
        this.upgradeMenuOpen = false;
        this.upgradeRow = 0;
        this.upgradeColumn = 0;
        this.scrollOffset = 0;
        this.scrollTarget = 0;
        this.scrollTimer = 0;
        // Each entry has two heading lines plus two lines per level. For example, the third entry
        // has 12 lines = 2 + 5 * 2, matching the five costs in upgradeCosts[2].
        this.upgradeDescriptions = new String[][]{new String[]{"\u667a\u4ef2\uff1a\u5927\u8111\u4e2d\u67a2\u795e\u7ecf\u7cfb\u7edf\uff0c",
                "\u63a7\u5236\u673a\u4f53\u80fd\u52a8\u6027\u3002",
                "1\u7ea7\uff1a60\u79d2\u81ea\u52a8\u8865\u7ed9\u4eba\u7269\u8840",
                "\u503c5%\uff0c\u661f\u661f\u6d88\u8017\uff1a150",
                "2\u7ea7\uff1a50\u79d2\u81ea\u52a8\u8865\u7ed9\u4eba\u7269\u8840",
                "\u503c5%\uff0c\u661f\u661f\u6d88\u8017\uff1a200",
                "3\u7ea7\uff1a40\u79d2\u81ea\u52a8\u8865\u7ed9\u4eba\u7269\u8840",
                "\u503c5%\uff0c\u661f\u661f\u6d88\u8017\uff1a250"},
                new String[]{"\u9752\u9f99\uff1a\u673a\u4f53\u653b\u51fb\u80fd\u91cf\u8865\u7ed9\u7cfb",
                "\u7edf\u63a7\u5236\u673a\u653b\u51fb\u52a8\u80fd\u3002",
                "1\u7ea7\uff1a\u589e\u52a0\u673a\u4f53\u653b\u51fb\u529b3%\uff0c", "\u661f\u661f\u6d88\u8017\uff1a50",
                "2\u7ea7\uff1a\u589e\u52a0\u673a\u4f53\u653b\u51fb\u529b5%\uff0c", "\u661f\u661f\u6d88\u8017\uff1a100",
                "3\u7ea7\uff1a\u589e\u52a0\u673a\u4f53\u653b\u51fb\u529b8%\uff0c", "\u661f\u661f\u6d88\u8017\uff1a150",
                "4\u7ea7\uff1a\u589e\u52a0\u673a\u4f53\u653b\u51fb\u529b12%\uff0c", "\u661f\u661f\u6d88\u8017\uff1a200"},
                new String[]{"\u767d\u864e\uff1a\u673a\u4f53\u4e3b\u8981\u653b\u51fb\u7cfb\u7edf",
                "\u63a7\u5236\u673a\u4f53\u7206\u51fb\u673a\u7387\u3002",
                "1\u7ea7\uff1a\u81f4\u654c\u65f6\u67092%\u7684\u673a\u7387\u4f7f",
                "\u7528\u81f4\u547d\u4e00\u51fb\uff0c\u661f\u661f\u6d88\u8017\uff1a50",
                "2\u7ea7\uff1a\u81f4\u654c\u65f6\u67095%\u7684\u673a\u7387\u4f7f",
                "\u7528\u81f4\u547d\u4e00\u51fb\uff0c\u661f\u661f\u6d88\u8017\uff1a100",
                "3\u7ea7\uff1a\u81f4\u654c\u65f6\u67097%\u7684\u673a\u7387\u4f7f",
                "\u7528\u81f4\u547d\u4e00\u51fb\uff0c\u661f\u661f\u6d88\u8017\uff1a150",
                "4\u7ea7\uff1a\u81f4\u654c\u65f6\u67099%\u7684\u673a\u7387\u4f7f",
                "\u7528\u81f4\u547d\u4e00\u51fb\uff0c\u661f\u661f\u6d88\u8017\uff1a200",
                "5\u7ea7\uff1a\u81f4\u654c\u65f6\u670910%\u7684\u673a\u7387\u4f7f",
                "\u7528\u81f4\u547d\u4e00\u51fb\uff0c\u661f\u661f\u6d88\u8017\uff1a250"},
                new String[]{"\u6731\u96c0\uff1a\u63a7\u5236\u673a\u4f53\u7a33\u5b9a\u53ca\u7075\u6d3b",
                "\u6027\u7684\u7a33\u5065\u7cfb\u7edf",
                "1\u7ea7\uff1a\u63d0\u9ad8\u673a\u4f53\u52a8\u529b\u80fd\u91cf\uff0c",
                "\u8df3\u8dc3\u589e\u52a02%\uff0c\u661f\u661f\u6d88\u8017\uff1a80",
                "2\u7ea7\uff1a\u63d0\u9ad8\u673a\u4f53\u52a8\u529b\u80fd\u91cf\uff0c",
                "\u8df3\u8dc3\u589e\u52a05%\uff0c\u661f\u661f\u6d88\u8017\uff1a155",
                "3\u7ea7\uff1a\u63d0\u9ad8\u673a\u4f53\u52a8\u529b\u80fd\u91cf\uff0c",
                "\u8df3\u8dc3\u589e\u52a08%\uff0c\u661f\u661f\u6d88\u8017\uff1a270"},
                new String[]{"\u7384\u6b66\uff1a\u63a7\u5236\u673a\u4f53\u7684\u7075\u6d3b\u80fd\u52a8", "\u7cfb\u7edf\uff0c",
                "1\u7ea7\uff1a\u63d0\u9ad8\u673a\u4f53\u79fb\u52a8\u901f\u5ea62%\uff0c",
                "\u661f\u661f\u6d88\u8017\uff1a80",
                "2\u7ea7\uff1a\u63d0\u9ad8\u673a\u4f53\u79fb\u52a8\u901f\u5ea65%\uff0c",
                "\u661f\u661f\u6d88\u8017\uff1a155",
                "3\u7ea7\uff1a\u63d0\u9ad8\u673a\u4f53\u79fb\u52a8\u901f\u5ea610%\uff0c",
                "\u661f\u661f\u6d88\u8017\uff1a215"}};
        // one full-screen pixel buffer (240 x 320)
        for (int i = 0; i < this.pixelBuffers.length; i++) {
            this.pixelBuffers[i] = new int[76800];
        }
        // Asks MIDP to give the canvas the whole display instead of leaving room for a title or
        // command area.
        setFullScreenMode(true);
        // Assigned before GameEngine and Controller are created, so getInstance already returns
        // this object during their construction.
        instance = this;
        this.engine = new GameEngine();
        // The controller receives this canvas directly rather than looking it up.
        this.controller = new Controller(this);
        // Sprite's static fields are set after the engine is created, so Sprite.engine receives
        // the new object, not null.
        Sprite.canvas = instance;
        Sprite.engine = this.engine;
        // MIDP constants 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        this.font = Font.getFont(0, 0, 8);
        // Both counters are zeroed before setGameState is first called.
        this.stateTimer = 0;
        this.subState = 0;
        setGameState((byte) 0, 0);
        GameEngine.initialize();
        // initData runs before loadSaveData, and both finish before the thread below starts.
        initData();
        loadSaveData();
        // Starting the thread last ensures run never sees a partly built object from this
        // constructor.
        new Thread(this).start();
    }

    /**
     * Returns the most recently constructed GameState, or null if none has been built yet.
     */
    static GameState getInstance() {
        return instance;
    }

    // returns the first sprite that is not active, or null if all are in use
    static Sprite sprite(Sprite[] sprites) {
        // Scans in array order and returns the first inactive sprite. An empty array gives null,
        // and a null element throws. The sprite is not marked active here, so the caller must mark
        // it before the next call or the same sprite is returned again.
        for (int i = 0; i < sprites.length; i++) {
            if (!sprites[i].active) {
                return sprites[i];
            }
        }
        return null;
    }

    // rectangles are {x, y, width, height}
    static boolean intersects(int[] rectA, int[] rectB) {
        // Edges are exclusive, so rectangles that only touch do not overlap. For example,
        // {0,0,10,10} and {10,0,5,5} give 0 + 10 <= 10, which returns false. A null argument also
        // gives false. A zero-sized rectangle strictly inside another, such as {5,5,0,0} in
        // {0,0,10,10}, fails none of the tests and counts as overlapping.
        return (rectA == null || rectB == null || rectA[0] >= rectB[0] + rectB[2] || rectA[0] + rectA[2] <= rectB[0] || rectA[1] >= rectB[1] + rectB[3] || rectA[1] + rectA[3] <= rectB[1]) ? false : true;
    }

    /**
     * Returns a new array each call, so callers may change it freely; the size is fixed at 240 x
     * 320 whatever the device screen.
     */
    final int[] getViewRect() {
        int[] rect = new int[4];
        rect[0] = this.cameraX;
        rect[1] = this.cameraY;
        rect[2] = 240;
        rect[3] = 320;
        return rect;
    }

    // the visible area widened by 100 pixels on every side
    final int[] getExtendedViewRect() {
        int[] rect = new int[4];
        rect[0] = this.cameraX - 100;
        rect[1] = this.cameraY - 100;
        // With x starting 100 left of cameraX and width 340, the range covers cameraX - 100 to
        // cameraX + 240. With height 420 from cameraY - 100, the range covers cameraY - 100 to
        // cameraY + 320. For example, a camera at (500, 0) gives x 400 to 740 and y -100 to 320.
        rect[2] = 340;
        rect[3] = 420;
        return rect;
    }
}
