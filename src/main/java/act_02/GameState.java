/*
 * Holds the mutable state of a game drawn on a MIDP Canvas that also implements Runnable. It keeps
 * raw level, tile, layer and event bytes, menu and cursor indices, the camera position and player
 * numbers. It also keeps fixed-size pools of actors, bullets, effects and debris, image tables and
 * two offscreen Image/Graphics pairs. Most fields keep Java defaults (zero, false or null), and
 * the static tables and counters are shared by every instance of the class.
 */
package act_02;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * Extending Canvas lets the platform deliver paint and key events to this object, and Runnable
 * lets a Thread run its run method as a loop.
 */
public final class GameState extends Canvas implements Runnable {
    byte[] tilesetIndex;
    byte[] mapCells;
    byte[][] compoundTiles;
    byte[] cellDefs;
    private boolean exitRequested = false;
    boolean triggered;
    private boolean fullRedraw = true;
    private boolean keyPending = true;
    boolean active = true;
    boolean musicPlaying = false;
    boolean continuing = false;
    boolean running = true;
    private byte tilesPerRow;
    byte gameState;
    private byte loadMode;
    byte phase;
    byte mapRows;
    byte mapCols;
    private byte shakeAmplitudeX;
    private byte shakeAmplitudeY;
    /**
     * These four selectors start at -1, a value no array index can take, so an unset selection
     * cannot be confused with entry 0.
     */
    byte pendingScript = -1;
    byte stage = -1;
    private byte entryIndex = -1;
    byte pendingLevel = -1;
    private byte pauseScreen;
    byte savedPlayerState;
    /**
     * Byte counters hold only -128 to 127, so an interruptedState incremented past 127 wraps to -128
     * instead of growing.
     */
    private byte interruptedState = 0;
    private short dialogLine;
    private short animFrame = 0;
    private short shakeFramesX;
    private short shakeFramesY;
    private short cameraLead;
    /**
     * Short counters such as stepCounter wrap after 32767 in the same way.
     */
    private short stepCounter = 0;
    private short textScrollY = 320;
    short panIndex;
    private int bgOffset = 0;
    private int charIndex = 0;
    int cameraX;
    int cameraY;
    int respawnTimer;
    int deathCount;
    private int drawnCameraX;
    private int drawnCameraY;
    private int viewStartCol;
    private int viewEndCol;
    private int viewStartRow;
    private int viewEndRow;
    int keyCode;
    int pressedKey;
    int scriptDialogLine = -1;
    private int choice;
    int cursorPos;
    private int menuIndex;
    /**
     * The field is static, so every GameState shares this one reference, which stays null until
     * something assigns it.
     */
    private static GameState instance = null;
    Font font;

    private GameEngine resources;
    private Controller controller;
    private Actor2[] sprites;

    StaticSprite[] goals;
    /**
     * An array created with new holds null in every slot, so each Boss, Bullet, Effect and Debris
     * slot must be filled before its members are used; the lengths (2, 10, 10, 5, 5) cap how many
     * of each can exist at once.
     */
    private Boss[] bosses = new Boss[2];
    Actor player;
    Actor hero;
    Actor companion;
    Bullet[] playerBullets = new Bullet[10];
    Bullet[] bullets = new Bullet[10];

    Monster[] switches;
    Monster[] plates;
    Monster[] hazards;
    private Monster[] scenery;
    Monster[] pickups;
    Monster[] targets;
    Door[] doors;
    Door[] gates;
    Door[] traps;

    Platform[] platforms;
    Platform[] ridePlatforms;
    Walker[] walkers;


    Effect[] overlays = new Effect[5];
    /**
     * Unlike the overlay slots, celebrationEffect is allocated at construction, so it is never null
     * unless reassigned.
     */
    private Effect celebrationEffect = new Effect();
    Debris[] particles = new Debris[5];
    Monster[] hudSprites;

    /**
     * Both offscreen image and Graphics pairs start null, so they must be created before anything
     * draws through them.
     */
    Image screenImage = null;
    Graphics bufferGraphics = null;
    Image backBuffer = null;
    Graphics backGraphics = null;

    Image tilesetImage;
    /**
     * Each image table has a fixed length, and an index at or past that length, such as
     * textImages[23], throws ArrayIndexOutOfBoundsException.
     */
    Image[] textImages = new Image[23];
    Image[] actorImages = new Image[28];
    Image[] storyImages = new Image[1];
    Image[] buttonImages = new Image[8];
    Image[] panelImages = new Image[7];
    Image[] winImages = new Image[2];
    Image[] dialogImages = new Image[1];
    Image medalImage = null;
    Image[] pauseMenuImages = new Image[2];
    Image[] numberImages = new Image[7];
    Image[] bannerImages = new Image[6];
    Image wudiImage = null;
    Image tipMarkerImage = null;
    Image[] roleImages = new Image[12];
    Image[] logoImages = new Image[2];
    private String shownText = null;
    /**
     * The outer array has one row, but that row is still null until assigned.
     */
    private int[][] pixelBuffers = new int[1][];
    private int previewStep;
    private int previewStepFrames;
    /**
     * These five starts match the first value of each row of previewSequences: row 1 begins {17,2} and
     * previewStartAnims[1] is 17.
     */
    private static byte[] previewStartAnims = {0,17,27,37,47};
    byte hitCooldown = 0;
    private boolean noSavedGame = true;
    
	public boolean debugMode = false;
    public boolean muted = false;
    private int slideOffset;
    private boolean bannersSliding;
    private boolean countUpDone;
    private boolean bonusDone;
    private int shownCount;
    private int collectedCount;
    private int[] colorTable;

    int crystalRemainder;
    private int energyCarry;
    static boolean unlocking = false;

	// 各菜单的选项文本
    private static String[][] menuLabels = {
    		{"开始游戏", "继续游戏", "游戏帮助", "音乐设置", "关于信息", "更多精彩", "退出游戏"},
    		{"开始游戏", "继续游戏", "游戏帮助", "音乐设置", "关于信息", "更多精彩", "退出游戏"},
    		{"开始游戏", "继续游戏", "游戏帮助", "音乐设置", "关于信息", "退出游戏"},
    		{"开始游戏", "继续游戏", "游戏帮助", "音乐设置", "关于信息","退出游戏"},
    		{"开始游戏", "继续游戏", "游戏帮助", "音乐设置", "关于信息","退出游戏"},
    		{"开始游戏", "继续游戏", "游戏帮助", "音乐设置", "关于信息", "退出游戏"},
    		{"开始游戏", "继续游戏", "游戏帮助", "音乐设置", "关于信息", "退出游戏"}
    };
    
    private boolean pageShown;
   
    private byte scrolledRows;
    short barOffset;
    
    private byte firstShownRow;
    private byte lastRowIndex;
    boolean dialogVisible;
    short savedPlayerX;
    short savedPlayerY;
    private byte titleMode;
    static boolean helpOpen = false;
	
	private int savedMenuCursor;
    /**
     * guardianAtRow and slotOrder are inverse orderings of 0 to 4, so slotOrder[guardianAtRow[i]]
     * equals i; for i = 2, guardianAtRow gives 4 and slotOrder[4] gives 2.
     */
    private static byte[] guardianAtRow = {0,2,4,1,3};
    private static byte[] slotOrder = {0,3,1,4,2};
    private byte previewGuardian;
    private boolean barClosing;
    private int barCounter;
    private int cursorIndex;
    private boolean confirmed;
    /**
     * Both intro counters are static, so their totals carry across instances rather than resetting
     * with a new GameState.
     */
    private static int introRow = 0;
    private static int introColumn = 0;
    private byte loadedLevel;
    private short textScrollSpeed;
	boolean aimLeft;
	boolean aimRight;
	private String[][] guardianBios;
	private int[][] introPictures;
	private int[][] introSequences;
	private int bioScrollX;
	private int debugStep;
    static int crystalTotal;
    static int enemyKillCount;
    private static int rankScore;
    public static boolean hasScore = false;
    private String displayScore;
    private String killCountText;
    private String crystalCountText;
    
    /**
     * Eight shared slots start at -1, outside any valid index, so a slot still holding -1 has not
     * been assigned.
     */
    static int[] achievements = {-1, -1, -1, -1, -1, -1, -1, -1};
    static int currentAchievement;
    private static int celebrationNext = -1;
    
    private static int actionCounter = 0;
    private static boolean celebrating = false;
    private static int celebrateTimer = 0;
    
    static int awardTextTimer;
    
    private static int fadeAlpha;
	private byte[] cellFlags;
	
    private boolean celebratedInSelect;
    
    private boolean notCelebratedInPlay;
	private int cellState;

    // 奖励与能力说明文本
    private static String[] medalTexts = {"将二十水晶转换为生命",
            "开启金星守护者", "开启木星守护者",
            "开启火星守护者", "开启土星守护者",
            "穿过第二场景", "穿过第六场景", "通关一次",
            "获得后附加十颗水晶", "增加无敌10秒",
            "减小机关伤害", "增加血值上限",
            "增加攻击力", "增加移动速度", "增加1条生命",
            "提升综合能力", "能源光环", "极光护体",
            "星系之光", "星使光环", "动能机变",
            "星速流光", "金甲护体", "超能光源"};

	byte briefingStep;
	private byte stepIntro;
	private byte stepOutro;
	byte stepSelect;
    private int previewFrame;
    private String[][] weaponDescriptions;
    /**
     * Each row holds byte pairs whose first value begins at the matching previewStartAnims entry; the
     * second pair's first value is 6 higher in rows 1 to 4 (17 to 23) and 8 higher in row 0. Row 4
     * has only two pairs, so reading index 2 there throws ArrayIndexOutOfBoundsException.
     */
    private static byte[][][] previewSequences = {
        {{0,2},{8,2},{0,2}},
        {{17,2},{23,2},{17,1}},
        {{27,2},{33,2},{27,1}},
        {{37,2},{43,2},{37,1}},
        {{47,2},{53,2}}
    };
    
    private byte briefingPair;
    private byte briefingModeSlot;
	private byte briefingLineSlot;

    private int tipBobStep;
    private byte[] animTable;
    private int[] animOffsets;
    private byte[][] missionCounters;
    private boolean warpClosing;
    private int animIndex;
    private int[] blinkPattern;
    private int hudIconFrame;
	private int previewAnim;
	
	private int dialogBlinkIndex;
	private int resultBlinkIndex;
    private int[] viewRect;
    private int frameCounter;
    private byte[] menuRowOffsets;
    private int firstLeavingRow;
    private int slideInX;
    private String[] pauseMenuLabels;
    private boolean allShown;
	
	private int slideOutX;
	private byte charsPerLine;
	private int revealLimit;
	short dialogBoxMode;
	private int loadingBarFill;
	private int blinkTick;
	private String[] controlsText;
	private String[] creditsText;
	private boolean[][] coveredTiles;
	private int[] tileRect;

	boolean labelRequested;
	private boolean labelActive;
	boolean altLabelRequested;
	private boolean altLabelActive;
	private int[][] labelZones;
	private byte[] labelOffsetsY;
	private int[] labelZone;
	private int[] altLabelZone;
	private int labelTicks;
	private int labelFrames;
	
	private int[][] altLabelZones;
	private int[][] costTable;
	private int[][] upgradeLevels;
	
	private short[][] upgradePoints;
	int credits;
	
	private int upgradeCategory;
	
	private Image[] backgrounds;
    private int[][] upgradeLayout;
    private int[][] upgradePartRects;
    private int[][] blinkRects;
    private boolean upgradeHintDone;
    
    private int backdropFrame;
    private int blinkTimer;
    private int paintStep;
    private int upgradeHintTimer;
    private int descScrollY;
    
    private String[][] descriptions;
	
	/**
	 * One Random, built with the no-argument constructor, is created when the class loads and
	 * shared by all instances, so every draw advances the same sequence.
	 */
	private static Random random = new Random();
    private static int globalFrames = 0;
    
    static int healInterval;
	
	/**
	 * critChance starts at -1 while speedBonus starts at 0, so the two statics begin in different states.
	 */
	static int critChance = -1;
	static int speedBonus = 0;

    /**
     * Builds every table first, then wires the singleton, engine, controller and Sprite statics,
     * then runs start-up calls. The worker thread starts last, so every field is assigned before
     * it runs.
     */
    GameState() {
        this.debugMode = false;
        this.muted = false;
        this.slideOffset = 0;
        this.bannersSliding = false;
        this.countUpDone = false;
        this.shownCount = 0;
        this.collectedCount = 0;
        // Packed 0xRRGGBB values: 0xFF0000, 0x00FF00, 0x0000FF and 0xFFFF00, each listed twice.
        this.colorTable = new int[]{16711680, 16711680, 65280, 65280, 255, 255, 16776960, 16776960};
        this.crystalRemainder = 0;
        this.energyCarry = 0;
        this.pageShown = false;
        this.scrolledRows = 0;
        this.barOffset = 0;
        this.dialogVisible = false;
        this.savedMenuCursor = -1;
        this.previewGuardian = 0;
        this.barClosing = false;
        this.barCounter = 0;
        this.confirmed = false;
        this.textScrollSpeed = 2;
        this.aimLeft = false;
        this.aimRight = false;
        this.guardianBios = new String[][]{new String[]{"\u6c34\u661f\u5b88\u62a4\u8005", "", "\u8ddd\u79bb\u94f6\u6cb3\u7cfb\u6700\u8fdc",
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
        this.introPictures = new int[][]{new int[]{23, 0, 45, 60, 22, 0, 0, 0}, new int[]{23, 0, 45, 46, 22, 0, 0, 0}, new int[]{23, 0, 45, 32, 22, 0, 0, 0},
                new int[]{22, 0, 0, 0}, new int[]{25, 0, 0, 0}, new int[]{26, 0, 45, 60, 22, 0, 0, 0}, new int[]{27, 0, 0, 0}, new int[]{24, 0, 0, 0}};
        this.introSequences = new int[][]{new int[]{2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0}, new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5}, new int[]{3, 3},
                new int[]{7, 7}, new int[]{4, 4}, new int[]{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6}};
        this.bioScrollX = 0;
        this.debugStep = 0;
        this.displayScore = "";
        this.killCountText = "";
        this.crystalCountText = "";
        this.cellFlags = new byte[3];
        this.celebratedInSelect = false;
        this.notCelebratedInPlay = true;
        this.cellState = -1;
        this.stepIntro = 1;
        this.stepOutro = 2;
        this.stepSelect = 3;
        this.previewFrame = 0;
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
        this.briefingModeSlot = 0;
        this.briefingLineSlot = 0;
        this.tipBobStep = 0;
        this.animTable = new byte[]{0, 0, 1, 1, 2, 2, 3, 3};
        this.animOffsets = new int[]{2, 2, 0, 0, -2, -2, 0, 0};
        this.missionCounters = new byte[][]{new byte[]{1, 1, 7}, new byte[]{3, 2, 4}, new byte[]{6, 3, 4}, new byte[]{9, 0, 8}};
        this.warpClosing = false;
        this.animIndex = 0;
        this.blinkPattern = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 1};
        this.hudIconFrame = 0;
        this.previewAnim = 1;
        this.dialogBlinkIndex = 0;
        this.viewRect = null;
        this.frameCounter = 0;
        this.menuRowOffsets = new byte[]{-74, -84, -94, -98, -104};
        this.firstLeavingRow = 4;
        this.pauseMenuLabels = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u52cb\u7ae0\u6536\u96c6", "\u58f0\u97f3\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u7ed3\u675f\u6e38\u620f"};
        this.allShown = false;
        this.slideOutX = -26;
        this.charsPerLine = 11;
        this.revealLimit = 0;
        this.loadingBarFill = 0;
        this.blinkTick = 0;
        this.controlsText = new String[]{"\u64cd\u4f5c\u8bf4\u660e",
                "\u5411\u5de6\u8dd1\uff1a\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4",
                "\u5411\u53f3\u8dd1\uff1a\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6",
                "\u8df3   \u8dc3\uff1a\u6570\u5b57\u952e 1 / 2 / 3",
                "\u4e0b   \u8e72\uff1a\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8",
                "\u653b   \u51fb\uff1a\u6570\u5b57\u952e5"};
        this.creditsText = new String[]{"\u5185\u5bb9\u63d0\u4f9b:\u793a\u4f8b\u5de5\u4f5c\u5ba4",
                "\u6e38\u620f\u540d\u79f0\uff1a\u94f6\u6cb3\u6218\u8b66", "\u5ba2\u670d\u8054\u7cfb\u4eba:\u5f20\u4e09",
                "\u7535\u8bdd:000-0000000", "email:", "support@mail.example"};
        this.coveredTiles = new boolean[12][14];
        this.tileRect = new int[4];
        this.labelRequested = false;
        this.labelActive = true;
        this.altLabelRequested = false;
        this.altLabelActive = true;
        this.labelZones = new int[][]{new int[]{66, 253, 84, 52, 0, 0}, new int[]{286, 250, 49, 57, 0, 1}, new int[]{1417, 301, 65, 54, 0, 3},
                new int[]{432, 240, 48, 48, 8, 4}};
        this.labelOffsetsY = new byte[]{-30, -26, -39, -87, -37, -77, -33, -30, -43, -90, -41, -80};
        this.labelZone = new int[6];
        this.altLabelZone = new int[6];
        this.labelTicks = 0;
        this.labelFrames = 0;
        this.altLabelZones = new int[][]{new int[]{1230, 111, 28, 57, 0, 2}};
        // Row lengths 3, 4, 5, 3 and 3 give the number of levels for each upgrade; they match the
        // line counts in descriptions.
        this.costTable = new int[][]{new int[]{150, 200, 250}, new int[]{50, 100, 150, 200}, new int[]{50, 100, 150, 200, 250}, new int[]{80, 155, 270}, new int[]{80, 255, 215}};
        this.upgradeLevels = new int[][]{new int[]{0, 0, 0, 0, 0}, new int[]{0, 0, 0, 0, 0}, new int[]{0, 0, 0, 0, 0}, new int[]{0, 0, 0, 0, 0}, new int[]{0, 0, 0, 0, 0}};
        this.upgradePoints = new short[][]{new short[]{0, 0, 0, 0, 0}, new short[]{0, 0, 0, 0, 0}, new short[]{0, 0, 0, 0, 0}, new short[]{0, 0, 0, 0, 0}, new short[]{0, 0, 0, 0, 0}};
        this.credits = 0;
        this.upgradeCategory = 0;
        this.backgrounds = new Image[13];
        this.upgradeLayout = new int[][]{new int[]{0, 0, 0, 60, 60}, new int[]{0, 53, 106, 0, 53}, new int[]{73, 97, 86, 86, 92}, new int[]{21, 43, 73, 103, 105},
                new int[]{192, 180, 168, 156, 144}, new int[]{60, 65, 62, 62, 73}, new int[]{7, 32, 51, 75, 141}};
        this.upgradePartRects = new int[][]{new int[]{0, 0, 26, 81}, new int[]{26, 0, 2, 57}, new int[]{28, 0, 12, 33}, new int[]{26, 80, 15, 1}, new int[]{40, 0, 8, 61}};
        this.blinkRects = new int[][]{new int[]{99, 0, 12, 28}, new int[]{68, 0, 31, 26}, new int[]{68, 28, 34, 27}, new int[]{0, 0, 29, 67}, new int[]{29, 0, 39, 70}};
        this.upgradeHintDone = false;
        this.backdropFrame = 0;
        this.blinkTimer = 0;
        this.paintStep = 0;
        this.upgradeHintTimer = 0;
        this.descScrollY = 0;
        // Each entry has two heading lines plus two lines per level. For example, the third entry
        // has 12 lines = 2 + 5 * 2, matching the five costs in costTable[2].
        this.descriptions = new String[][]{new String[]{"\u667a\u4ef2\uff1a\u5927\u8111\u4e2d\u67a2\u795e\u7ecf\u7cfb\u7edf\uff0c",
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
        this.resources = new GameEngine();
        // The controller receives this canvas directly rather than looking it up.
        this.controller = new Controller(this);
        // Sprite's static fields are set after the GameEngine is created, so Sprite.tables receives
        // the new object, not null.
        Sprite.game = instance;
        Sprite.tables = this.resources;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Both counters are zeroed before setGameState is first called.
        this.pressedKey = 0;
        this.keyCode = 0;
        setGameState((byte) 0, 0);
        GameEngine.loadStringData();
        // loadProgress runs before loadRecords, and both finish before the thread below starts.
        loadProgress();
        loadRecords();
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
    static Sprite acquire(Sprite[] pool) {
        // Scans in array order and returns the first inactive sprite. An empty array gives null,
        // and a null element throws. The sprite is not marked active here, so the caller must mark
        // it before the next call or the same sprite is returned again.
        for (int i = 0; i < pool.length; i++) {
            if (!pool[i].active) {
                return pool[i];
            }
        }
        return null;
    }

    // rectangles are {x, y, width, height}
    static boolean rectsOverlap(int[] rectA, int[] rectB) {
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
    final int[] getViewBounds() {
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

	/**
	 * Every scene falls through to the same two assignments after the switch, so each scene change
	 * restarts animFrame at 0, even in cases that don't reset it themselves.
	 */
	final void setScene(byte scene) {
		switch (scene) {
			case 0:
				textScrollY = 160;
				resources.loadWinImage();
				break;
			case 1:
				slideOffset = 0;
				bannersSliding = true;
				GameEngine.loadProjectImagesExtra();
				break;
			case 2: {
				roleImages[0] = null;
				byte level = pendingLevel;
				GameState self = this;
				// Any exception while the level is built skips the rest of this block with a
				// message, and the cursor switch below still runs.
				try {
					// For example, a logo 160 pixels wide gives 10.
					self.tilesPerRow = (byte) (self.tilesetImage.getWidth() / 16);
					// initActors sets platforms and ridePlatforms to null, so the Platform arrays further
					// down must be built after this call or they would be wiped.
					self.initActors(level);
					self.initMonsters(level);
					byte levelIndex = level;
					int i;
					if (GameEngine.mapDoors != null) {
						self.doors = new Door[GameEngine.mapDoors.length];
						for (i = 0; i < self.doors.length; i++)
							self.doors[i] = new Door(levelIndex, i, 0);

					} else
						self.doors = null;
					// Unlike the other map tables, which are used whole, this one is indexed per
					// level; a null row leaves traps null.
					if (GameEngine.stageTraps[levelIndex] != null) {
						self.traps = new Door[GameEngine.stageTraps[levelIndex].length];
						for (i = 0; i < self.traps.length; i++)
							self.traps[i] = new Door(levelIndex, i, 3);

					} else
						self.traps = null;
					if (GameEngine.mapGates != null) {
						self.gates = new Door[GameEngine.mapGates.length];
						for (i = 0; i < self.gates.length; i++) {
							self.gates[i] = new Door(levelIndex, i, 2);
							// Only the kind-2 doors start out active; the other Door sets keep
							// whatever their constructor sets.
							self.gates[i].active = true;
						}

					} else
						self.gates = null;
					if (GameEngine.mapPlatforms != null) {
						self.platforms = new Platform[GameEngine.mapPlatforms.length];
						for (i = 0; i < self.platforms.length; i++)
							self.platforms[i] = new Platform(i, 0);

					} else
						self.platforms = null;
					if (GameEngine.mapRidePlatforms != null) {
						self.ridePlatforms = new Platform[GameEngine.mapRidePlatforms.length];
						for (i = 0; i < self.ridePlatforms.length; i++)
							self.ridePlatforms[i] = new Platform(i, 100);

					} else
						self.ridePlatforms = null;
					if (GameEngine.mapWalkers == null) {
						self.walkers = null;
					} else {
						self.walkers = new Walker[GameEngine.mapWalkers.length];
						for (byte walkerIndex = 0; walkerIndex < self.walkers.length; walkerIndex++)
							self.walkers[walkerIndex] = new Walker(walkerIndex);

					}
					// Debris entries are replaced with new objects on every level load.
					for (i = 0; i < self.particles.length; i++)
						self.particles[i] = new Debris();
					// Player bullets and bullets are only deactivated, not reallocated, so every entry
					// must already exist; the loop bound comes from playerBullets, so bullets must be at
					// least as long.
					for (i = 0; i < self.playerBullets.length; i++) {
						self.playerBullets[i].active = false;
						self.bullets[i].active = false;
					}
					// stage is updated only if every step above completed without an exception.
					self.stage = level;
					GameEngine.savePersonInfo(self.player);
					self.saveRecords();
					System.out.println((new StringBuffer("111111111 initGameing SendContent.gameScore = ")).append(ChannelInfo.gameScore).toString());
				} catch (Exception ex) {
					System.out.println("initGame error " + ex);
				}
				// After initActors, player and hero are the same object, so these hero
				// values hide the player while it plays animation 9.
				switch (pendingLevel) {
					case 0:
					case 2:
					case 8:
					case 10:
					case 13:
					case 14:
					case 16:
					case 21:
					case 25:
						hero.drawVisible = false;
						pendingScript = 9;
						player.startScript(pendingScript);
						break;
					case 3:
						pendingScript = 22;
						break;
					case 23:
						pendingScript = 0;
						break;
					default:
						break;
				}
				// Any level listed in column 6 of personSpawns clears running; initActors adds a
				// Boss(1, k) for those same rows.
				for (int i = 0; i < GameEngine.personSpawns.length; i++)
					if (pendingLevel == GameEngine.personSpawns[i][6])
						running = false;

				break;
			}
			case 3:
			case 5:
				pageShown = false;
				charIndex = 0;
				animFrame = 0;
				scrolledRows = 0;
				resources.loadDialogImages();
				break;
			// pendingScript becomes the player's pending action with parameter -1, and nextScriptStep is
			// called at once instead of waiting for the next frame.
			case 4:
				player.scriptGroup = pendingScript;
				player.scriptStep = -1;
				player.nextScriptStep();
				break;
			case 7:
				resources.loadGmImages();
				// Image 27 is recoloured only on the first visit and is kept afterwards until
				// releaseResources clears actorImages.
				if (actorImages[27] == null) {
					actorImages[27] = resources.getRecoloredImage("/res/act/27.png", GameEngine.recolorFrom, GameEngine.recolorTo[3], false);
				}
				this.pauseScreen = 1;
				cursorPos = 0;
				choice = 0;
				hudIconFrame = 0;
				this.slideInX = 0;
				this.firstLeavingRow = 3;
				this.slideOutX = -26;
				allShown = false;
				this.confirmed = false;
				break;
			case 8:
				animFrame = 0;
				barOffset = 0;
				break;
			case 10:
				this.barOffset = 100;
				this.warpClosing = true;
				break;
			case 11:
				this.briefingPair = 0;
				this.briefingModeSlot = 1;
				this.briefingLineSlot = 0;
				GameEngine.missionIndex++;
				briefingStep = this.stepIntro;
				previewAnim = previewStartAnims[hero.subType];
				resultBlinkIndex = 0;
				previewStep = 0;
				previewStepFrames = 0;
				previewFrame = 0;
				break;
			// Prepares the result screen: collectedCount takes a copy of Actor.collected, and
			// bannersSliding with slideOffset 0 makes drawResultScreen slide the banners in from the
			// edges.
			case 12:
				animFrame = 0;
				player.hurtTimer = 0;
				collectedCount = Actor.collected;
				GameState self = this;
				slideOffset = 0;
				shownCount = 0;
				self.barOffset = 0;
				animFrame = 0;
				bannersSliding = true;
				countUpDone = false;
				bonusDone = false;
				break;
			case 13:
				Effect.loadImage();
				break;
			default:
				break;
		}
		phase = scene;
		animFrame = 0;
	}

	/**
	 * Copies the player's draw position into savedPlayerX/savedPlayerY and clears the dialog counters;
	 * the test below always passes because both values were just zeroed, so dialogLine always takes
	 * index.
	 */
	final void startDialog(int lineIndex) {
		dialogVisible = true;
		barOffset = 0;
		savedPlayerX = (short) player.posX;
		savedPlayerY = (short) player.posY;
		pageShown = false;
		charIndex = 0;
		scrolledRows = 0;
		firstShownRow = 0;
		lastRowIndex = 0;
		if (firstShownRow == 0 && lastRowIndex == 0) {
			dialogLine = (short) lineIndex;
		}

	}

	/**
	 * Needs all five overlay slots to be filled already.
	 */
	private void clearOverlays() {
		for (int i = 0; i < overlays.length; i++)
			overlays[i].active = false;

	}

	/**
	 * Places the player and the optional item sprite, then gathers every Actor2 for the level into
	 * sprites. step records progress so the printed exception shows how far setup got.
	 */
	private void initActors(int level) {
		int step = 0;
		try {
			step = 1;
			Vector vector = new Vector();
			GameState self = this;
			player = self.hero;
			// position and facing are packed into one map flag value
			self.player.posX = GameEngine.mapEntries[self.entryIndex] >> 21 & 0x7ff;
			self.player.posY = GameEngine.mapEntries[self.entryIndex] >> 10 & 0x7ff;
			self.player.setFlags((byte) 0, (byte) (GameEngine.mapEntries[self.entryIndex] & 1));
			self.player.posX = self.player.posX;
			self.player.posY = self.player.posY;
			self.player.visible = true;
			self.player.drawVisible = true;
			// attack is read from hero, which is the player assigned above.
			self.player.attack = self.player.attackBySubType[self.hero.subType];
			self.player.setAction((byte) 0);
			self.centerCamera();
			self.fullRedraw = true;
			self.player.shielded = false;
			self.running = true;
			self.aimRight = false;
			self.noSavedGame = false;
			self.aimLeft = false;
			if (GameEngine.companionSpawns[level] != null) {
				int idx = level;
				self.companion.posX = GameEngine.companionSpawns[idx][0];
				self.companion.posY = GameEngine.companionSpawns[idx][1];
				// A form of 8 maps straight to frame 12; other forms use formSubTypes[(form % 4) - 1],
				// so form 5 reads formSubTypes[0].
				self.companion.formIndex = self.companion.formRows[GameEngine.companionSpawns[idx][2]];

				if (self.companion.formIndex == 8)
					self.companion.subType = 12;
				else
					self.companion.subType = self.companion.formSubTypes[(self.companion.formIndex % 4) - 1];
				self.companion.setFlags((byte) 0, (byte) GameEngine.companionSpawns[idx][3]);
				self.companion.posX = self.companion.posX;
				self.companion.posY = self.companion.posY;
				self.companion.drawVisible = true;
				self.companion.setAction((byte) 0);
				self.centerCamera();
				self.fullRedraw = true;
				self.companion.shielded = false;
			}
			cursorPos = 0;
			self.player.groundPlate = null;
			self.player.groundBlock = null;
			// These are cleared here and rebuilt by setScene after this method returns.
			self.platforms = null;
			self.ridePlatforms = null;
			self.shakeFramesY = 0;
			self.shakeFramesX = 0;
			self.hitCooldown = 0;
			self.animFrame = 0;
			self.player.hurtTimer = 0;
			GameEngine.missionProgress[6] = 0;
			this.animIndex = 0;
			self.player.touched = 0;
			self.loadingBarFill = 0;
			clearOverlays();
			step = 2;
			// Sprite order is fixed: the item sprite if present, then the player, then one Boss
			// per mapEnemies entry, then one per matching personSpawns row. sprites keeps this
			// insertion order.
			if (GameEngine.companionSpawns[level] != null)
				vector.addElement(this.companion);
			vector.addElement(this.hero);
			step = 12;
			if (GameEngine.mapEnemies != null) {
				for (int k = 0; k < GameEngine.mapEnemies.length; k++) {
					vector.addElement(new Boss(2, k));
				}
			}
			step = 20;
			short[][] bossRows;
			// Every slot gets a new Boss from this level's table.
			if ((bossRows = GameEngine.stageBosses[level]) != null) {
				for (int k = 0; k < this.bosses.length; k++)
					this.bosses[k] = new Boss(bossRows, k);
			}
			step = 4;
			for (int k = 0; k < GameEngine.personSpawns.length; k++) {
				if (level == GameEngine.personSpawns[k][6]) {
					vector.addElement(new Boss(1, k));
				}
			}
			step = 6;
			if (GameEngine.stageGoals[level] != null) {
				step = 9;
				this.goals = new StaticSprite[GameEngine.stageGoals[level].length];
				step = 10;
				for (int k = 0; k < this.goals.length; k++) {
					step = 11;
					this.goals[k] = new StaticSprite(level, k);
				}
			} else {
				this.goals = null;
			}
			step = 6;
			// The Vector is copied into a fixed array, and each element is cast to Actor2 on the
			// way.
			this.sprites = new Actor2[vector.size()];
			for (int k = 0; k < this.sprites.length; k++)
				this.sprites[k] = (Actor2) vector.elementAt(k);

		} catch (Exception ex) {
			System.out.println((new StringBuffer("init actor ex   =")).append(ex).append("aa =  ").append(step).toString());
		}
	}

	/**
	 * Builds one Monster array per map table, each tagged with its own kind code from 1 to 6; a
	 * null table leaves its array null. The last array is keyed per level through
	 * stageTargets[index].
	 */
	private void initMonsters(int level) {
		int step = 0;
		try {
			step = 1;
			if (GameEngine.mapSwitches != null) {
				this.switches = new Monster[GameEngine.mapSwitches.length];
				for (int k = 0; k < this.switches.length; k++) {
					this.switches[k] = new Monster(level, k, 1);
				}
			} else {
				this.switches = null;
			}
			step = 2;
			if (GameEngine.mapPlates != null) {
				this.plates = new Monster[GameEngine.mapPlates.length];
				for (int k = 0; k < this.plates.length; k++)
					this.plates[k] = new Monster(level, k, 4);
			} else {
				this.plates = null;

			}
			step = 3;
			if (GameEngine.mapHazards != null) {
				this.hazards = new Monster[GameEngine.mapHazards.length];
				for (int k = 0; k < this.hazards.length; k++)
					this.hazards[k] = new Monster(level, k, 2);
			} else {
				this.hazards = null;
			}
			if (GameEngine.mapScenery != null) {
				this.scenery = new Monster[GameEngine.mapScenery.length];
				for (int k = 0; k < this.scenery.length; k++)
					this.scenery[k] = new Monster(level, k, 3);
			} else {
				this.scenery = null;
			}
			step = 4;
			if (GameEngine.mapPickups != null) {
				this.pickups = new Monster[GameEngine.mapPickups.length];
				for (int k = 0; k < this.pickups.length; k++)
					this.pickups[k] = new Monster(level, k, 5);
			} else {
				this.pickups = null;
			}
			step = 5;
			// A fixed pool of ten HUD monsters exists only when the level has a monster table, the
			// same condition as for pickups.
			if (GameEngine.mapPickups != null) {
				this.hudSprites = new Monster[10];
				for (int k = 0; k < this.hudSprites.length; k++)
					this.hudSprites[k] = new Monster(k);
			} else {
				step = 60;
				this.hudSprites = null;
			}
			step = 6;
			if (GameEngine.stageTargets[level] != null) {
				this.targets = new Monster[GameEngine.stageTargets[level].length];
				for (int k = 0; k < this.targets.length; k++)
					this.targets[k] = new Monster(level, k, 6);
			} else {
				this.targets = null;
			}
		} catch (Exception ex) {
			System.out.println((new StringBuffer("---------->ex= ")).append(ex).append(" debug = ").append(step).toString());
		}
	}

	/**
	 * Drops the enemy objects, the player, all act images and two effect images, then
	 * requests garbage collection.
	 */
	final void releaseResources() {
		for (int i = 0; i < this.playerBullets.length; i++) {
			this.playerBullets[i] = null;
		}
		this.textImages[1] = null;
		this.textImages[21] = null;
		this.player = null;
		for (int i = 0; i < this.actorImages.length; i++) {
			this.actorImages[i] = null;
		}
		System.gc();
	}

	/**
	 * Resets bioScrollX, then sets the draw position, frame and facing flags before starting the
	 * animation, so the animation begins from the new pose.
	 */
	final void startCutsceneScript(int subType, int scriptId, int facing, int posX, int posY) {
		this.bioScrollX = 0;
		this.player.posX = posX;
		this.player.posY = posY;
		this.player.subType = (byte) subType;
		this.player.setFlags((byte) 0, (byte) facing);
		this.player.startScript(scriptId);
	}

	/**
	 * Mirrors setScene for the outer gameState: some states load their assets first, and every
	 * state change restarts animFrame.
	 */
	final void setGameState(byte state, int index) {
		switch (state) {
			case 0:
				ChannelInfo.counter = 0;
				resources.loadLogos();
				resources.loadStarImage();
				break;
			case 1:
				textScrollY = 320;
				menuIndex = index;
				break;
			case 4:
				this.exitRequested = true;
				break;
			case 6:
				resources.loadBgImages();
				break;
			case 7:
				resources.loadMusic();
				break;
			case 10:
				textScrollY = 320;
				this.textScrollSpeed = 1;
				resources.loadTellImages();
				break;
			default:
				break;
		}
		this.gameState = state;
		this.animFrame = 0;
	}

	/**
	 * The result is applied only after a key press once animFrame has reached 45; before that the
	 * method does nothing but the final keyReleased(0).
	 */
	private void collectScore() {
		if (keyCode != 0 && animFrame >= 45) {
			// every 64 collected points raise the maximum life by 10
			int gained = (Actor.collected + crystalRemainder) / 64;
			crystalRemainder = (Actor.collected % 64 + crystalRemainder) % 64;
			energyCarry = crystalRemainder;
			player.hpBonus += (gained * 10);
			player.maxHp = (short) (100 + player.hpBonus);
			player.hp = player.maxHp;
			// Below 109 the timer is set to 59 plus the bonus; at 109 or more it is held at 109,
			// which the result screen reports as already at maximum.
			if (player.hpBarWidth < 109) {
				player.hpBarWidth = (short) (59 + player.hpBonus);
			} else {
				player.hpBarWidth = 109;
			}
			Controller.setMode(3);
			Controller.timer = 0;
			controller.step = 1;
			gameState = 5;
			this.phase = 17;
			// Ends the run: sets the global hasScore flag, records crystalTotal from
			// Actor.bonusPoints, clears the collected count and zeroes every missionProgress entry.
			hasScore = true;
			crystalTotal = Actor.bonusPoints;
			Actor.collected = 0;
			for (int i = 0; i < GameEngine.missionProgress.length; i++)
				GameEngine.missionProgress[i] = 0;

		}
		// Runs on every call, whether or not the transition above fired.
		keyReleased(0);
	}

	/**
	 * The banners move 5 px per frame and reach slideOffset 190 after 38 frames (x 47 and 50).
	 * bannersSliding then turns off, slideOffset stays at 190, and the counting phases run.
	 */
	private void drawResultScreen(Graphics graphics) {
		if (bannersSliding) {
			slideOffset += 5;
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(bannerImages[0], -143 + slideOffset, 50, 20);
			graphics.drawImage(bannerImages[1], 240 - slideOffset, 49, 20);

		} else {
			graphics.drawImage(bannerImages[0], 48, 50, 20);
			graphics.drawImage(bannerImages[1], 48, 49, 20);
		}
		if (slideOffset == 190) {
			barOffset++;
			if (!countUpDone) {
				bannersSliding = false;
				// After a 20-frame pause the displayed count rises by one per frame until it
				// equals collectedCount. With a collectedCount of 0 this phase ends on its first frame.
				if (barOffset >= 20)
					shownCount++;
				GameEngine.drawRegionAt(graphics, 60, 0, 15, 15, 99, 188, 0, textImages[8]);
				drawNumber(graphics, numberImages[5], 129, 190, 7, 13, shownCount, 2);
				if (shownCount == collectedCount) {
					shownCount = collectedCount;
					barOffset = 0;
					countUpDone = true;
				}
			} else {
				if (!bonusDone) {
					barOffset++;
					GameEngine.drawRegionAt(graphics, 60, 0, 15, 15, 99, 188, 0, textImages[8]);
					drawNumber(graphics, numberImages[5], 129, 190, 7, 13, shownCount, 2);
					// After 30 more frames the count drains by one per frame while the bar fills
					// to collectedCount - shownCount + energyCarry.
					if (barOffset > 30) {
						shownCount--;
						if (collectedCount + energyCarry < 64) {
							graphics.setClip(0, 0, 240, 320);
							graphics.drawImage(bannerImages[5], 79, 220, 20);
							GameEngine.drawRegionAt(graphics, 0, 0, collectedCount - shownCount + energyCarry, 6, 82, 221, 1, bannerImages[4]);
						} else {
							graphics.setClip(0, 0, 240, 320);
							// With collectedCount 70 and energyCarry 10, t is 1, and the bar is at its
							// full 64 when shownCount reaches 16. collectedCount then becomes 16 and
							// energyCarry 0, so the width falls to 0 and the bar fills again for
							// the remainder.
							int t = (collectedCount + energyCarry) / 64;
							graphics.drawImage(bannerImages[5], 79, 220, 20);
							GameEngine.drawRegionAt(graphics, 0, 0, collectedCount - shownCount + energyCarry, 6, 82, 221, 1, bannerImages[4]);
							switch (t) {
								case 0:
									GameEngine.drawRegionAt(graphics, 0, 0, collectedCount - shownCount + energyCarry, 6, 82, 221, 1, bannerImages[4]);
									break;
								case 1:
									GameEngine.drawRegionAt(graphics, 0, 0, collectedCount - shownCount + energyCarry, 6, 82, 221, 1, bannerImages[4]);
									if (collectedCount - 64 + energyCarry == shownCount) {
										collectedCount = (short) (collectedCount - 64 + energyCarry);
										energyCarry = 0;
									}
									break;
								case 2:
									GameEngine.drawRegionAt(graphics, 0, 0, collectedCount - shownCount + energyCarry, 6, 82, 221, 1, bannerImages[4]);
									if (collectedCount - 64 + energyCarry == shownCount) {
										collectedCount = (short) (collectedCount - 64 + energyCarry);
										energyCarry = 0;
									}
									break;
								default:
									break;
							}
						}
					}
				}
				// Once the count is empty, animFrame advances every frame. It drives the life
				// message (21–49), the continue prompt (30 and up) and the input threshold of 45
				// in collectScore.
				if (shownCount == 0) {
					barOffset = 0;
					bonusDone = true;
					animFrame++;
					graphics.setClip(0, 0, 240, 320);
					GameEngine.drawRegionAt(graphics, 60, 0, 15, 15, 99, 188, 0, textImages[8]);
					drawNumber(graphics, numberImages[5], 129, 190, 7, 13, 0, 2);
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(bannerImages[5], 79, 220, 20);
					GameEngine.drawRegionAt(graphics, 0, 0, collectedCount - shownCount + energyCarry, 6, 82, 221, 1, bannerImages[4]);

				}
			}
		}
		// Shown only when at least one full step of 64 was earned; the text colour cycles through
		// colorTable, one entry per frame.
		if ((Actor.collected + crystalRemainder) / 64 > 0 && bonusDone && animFrame > 20 && animFrame < 50) {
			graphics.setClip(0, 0, 240, 320);
			if (bgOffset < colorTable.length - 1)
				bgOffset++;
			else
				bgOffset = 0;
			graphics.setColor(colorTable[bgOffset]);
			if (player.hpBarWidth < 109) {
				graphics.drawString("最大生命上限 ＋ " + (Actor.collected + crystalRemainder) / 64, getWidth() / 2, 240, 17);
			} else {
				graphics.drawString("最大生命上限以满", getWidth() / 2, 240, 17);
			}
		}
		if (animFrame >= 30) {
			graphics.setClip(0, 0, 240, 320);
			if (resultBlinkIndex < blinkPattern.length - 1)
				resultBlinkIndex++;
			else
				resultBlinkIndex = 0;
			// The prompt blinks under the blinkPattern pattern and is drawn twice, black 1 px
			// lower and then white, to give it a shadow.
			if (blinkPattern[resultBlinkIndex] == 1) {
				graphics.setColor(0);
				graphics.drawString("按任意键继续", getWidth() / 2, 270 + 1, 17);
				graphics.setColor(16777215);
				graphics.drawString("按任意键继续", getWidth() / 2, 270, 17);
			}
		}
	}

	/**
	 * Ignored in debug mode or when already in state 8. Otherwise the current state is saved in
	 * interruptedState, music stops if it was playing, and the game switches to state 8.
	 */
	public final void hideNotify() {
		if (unlocking || gameState == 8)
			return;
		interruptedState = gameState;
		if (musicPlaying)
			GameEngine.stopMusic(false);
		setGameState((byte) 8, 0);
	}

	/**
	 * A held key is handled exactly like a fresh press.
	 */
	public final void keyRepeated(int key) {
		keyPressed(key);
	}

    // maps raw key codes and game actions to the game's own key codes
    public final void keyPressed(int key) {
        keyPending = true;
        this.pressedKey = key;
        // MIDP game actions let the direction keys and fire act the same as the number keys 2, 8,
        // 4, 6 and 5, whose key codes are the character values. A key that matches no branch
        // leaves keyCode as it was.
        int gameAction = this.getGameAction(key);
        if (key == 50 || gameAction == 1) {
            this.keyCode = 1;
        } else if (key == 56 || gameAction == 6) {
            this.keyCode = 2;
        } else if (key == 52 || gameAction == 2) {
            this.keyCode = -3;
        } else if (key == 54 || gameAction == 5) {
            this.keyCode = -4;
        } else if (key == 53 || gameAction == 8) {
            this.keyCode = 7;
        } else if (key == 48 || gameAction == 48) {
            this.keyCode = 8;
        } else if (key == 51 || gameAction == 51) {
            this.keyCode = 10;
        } else if (key == 49 || gameAction == 49) {
            this.keyCode = 9;
        } else if (key == -6) {
            this.keyCode = 5;
        } else if (key == -7) {
            this.keyCode = 6;
        } else if (key == 42) {
            this.keyCode = 13;
        } else if (key == 35 || gameAction == 35) {
            this.keyCode = 11;
        }
        // The controller receives the raw key code, not the translated keyCode.
        controller.onKeyPressed(this.pressedKey);
    }

    /**
     * Clears both values whatever key was released; other methods call it with 0 to use up a press
     * so it is not handled twice.
     */
    public final void keyReleased(int key) {
        this.pressedKey = 0;
        this.keyCode = 0;
    }

    /**
     * Only key 7 does anything: it pages the dialog and then finishes it. Phase 3 shows 4 lines
     * per page, other phases 3. With 7 lines and 3 visible, firstShownRow advances from 0 up to 5;
     * after that each press goes to the end-of-dialog handling.
     */
    private void handleDialogKey(int key) {
        switch (key) {
        case 7: {
            int visibleLines = this.phase == 3 ? 4 : 3;
            if (this.firstShownRow + visibleLines - 1 < this.lastRowIndex) {
                this.firstShownRow++;
                this.scrolledRows++;
                this.pageShown = false;
            } else {
                if (this.phase == 3) {
                    // The line has to be fully typed out (charIndex equal to its length) and pageShown
                    // already set, so a finished page takes two presses: the first sets pageShown at
                    // the else branch, the second moves on.
                    if (this.charIndex == GameEngine.dialogLines[GameEngine.missionDialogs[GameEngine.missionIndex][this.briefingLineSlot]].length() && this.pageShown) {
                        this.firstShownRow = 0;
                        this.lastRowIndex = 0;
                        this.scrolledRows = 0;
                        this.charIndex = 0;
                        this.pageShown = false;

                        // Each missionDialogs row holds pairs, so length>>1 is the pair count; with
                        // length 6 briefingPair steps 0, 1, 2, and at 2 the dialog ends.
                        if (this.briefingPair < (GameEngine.missionDialogs[GameEngine.missionIndex].length >> 1) - 1) {
                            this.briefingPair++;
                            this.briefingModeSlot = (byte) ((this.briefingPair << 1) + 1);
                            this.briefingLineSlot = (byte) (this.briefingModeSlot - 1);
                        } else {
                            // Marks this flag as done, sets its missionStarted entry to 0, and moves to
                            // phase 11 with briefingStep set to stepOutro; resetting animFrame
                            // starts phase 11's timer from zero.
                            GameEngine.flagTable[GameEngine.missionIndex] = 1;
                            GameEngine.missionStarted[GameEngine.missionIndex] = 0;
                            this.phase = 11;
                            this.briefingStep = this.stepOutro;
                            this.animFrame = 0;
                        }
                    } else {
                        this.pageShown = true;
                    }
                }
                // Checked separately from the phase 3 branch; it ends the dialog by hiding the HUD
                // and returning to phase 4 once the line is fully shown and acknowledged.
                if (this.phase == 5) {
                    if (this.charIndex == GameEngine.dialogLines[this.dialogLine].length() && this.pageShown) {
                        this.dialogVisible = false;
                        this.phase = 4;
                    }

                    // Set even after the switch to phase 4, so pageShown stays true afterwards.
                    this.pageShown = true;
                }
            }
            break;
        }
        default:
            break;
        }

        // Uses up the press so holding the key does not repeat the action.
        keyReleased(0);
    }

    /**
     * Steps index through 0..3 with wraparound: direction -4 moves forward (3 becomes 0) and -3
     * moves back (0 becomes 3). Any other direction returns index unchanged. Values above 3 also
     * wrap to 0 going forward.
     */
    public static int cycleIndex(int index, int limit, int extra, int direction) {
        switch (direction) {
        case -4:
            if (index >= 3) {
                index = 0;
            } else {
                ++index;
            }
            break;
        case -3:
            if (index <= 0) {
                index = 3;
            } else {
                --index;
            }
            break;
        default:
            break;
        }

        return index;
    }

    /**
     * Drops every button image reference so the memory can be reclaimed before new level data
     * loads.
     */
    private void clearMenuImages() {
        for (int i = 0; i < this.buttonImages.length; i++) {
            this.buttonImages[i] = null;
        }
    }

    private void clearBannerImages() {
        this.bannerImages[2] = null;
        this.bannerImages[3] = null;
    }

    /**
     * Modes 1 and 2 move cursorPos, modes 3 and 4 move choice, each over 0..limit inclusive with
     * wraparound. With limit 4, mode 1 takes cursorPos from 0 to 4 and mode 2 takes it from 4 to
     * 0.
     */
    private void updateSelection(int unused, int limit, int mode) {
        switch (mode) {
        case 1:
            this.cursorPos = this.cursorPos > 0 ? this.cursorPos - 1 : limit;
            break;
        case 2:
            this.cursorPos = this.cursorPos < limit ? this.cursorPos + 1 : 0;
            break;
        case 3:
            this.choice = this.choice > 0 ? this.choice - 1 : limit;
            break;
        case 4:
            this.choice = this.choice < limit ? this.choice + 1 : 0;
            break;
        default:
            break;
        }
    }

    private void handlePlaySoftKey(int key) {
        switch (key) {
        case 5:
            this.cursorPos = 0;
            this.setScene((byte) 7);
            this.keyReleased(0);
            break;
        case 6:
            // backgrounds must already be allocated; its length decides how many files are loaded,
            // from bg0.png upward.
            for (int i = 0; i < backgrounds.length; i++) {
                this.backgrounds[i] = GameEngine.loadImage(new StringBuffer().append("/res/add/bg").append(i).append(".png").toString());
            }
            this.upgradeHintDone = true;
            this.setScene((byte) 18);
            this.keyReleased(0);
            break;
        default:
            break;
        }
    }

    /**
     * Creates fresh hero and companion actors. A cleared level restores saved person data into
     * hero; otherwise missionIndex and the missionStarted, flagTable and missionProgress tables are
     * reset to their starting values.
     */
    private void initScene() {
        clearMenuImages();
        this.resources.loadOtherData();
        if (this.continuing) {
            this.hero = new Actor();
            this.companion = new Actor(3);
            GameEngine.loadPersonInfo(this.hero);
        } else {
            this.hero = new Actor();
            this.companion = new Actor(3);
            GameEngine.missionIndex = -1;

            for (int i = 0; i < GameEngine.missionStarted.length; i++) {
                GameEngine.missionStarted[i] = -1;
            }

            for (int i = 0; i < GameEngine.flagTable.length; i++) {
                GameEngine.flagTable[i] = 0;
            }

            for (int i = 0; i < GameEngine.missionProgress.length; i++) {
                GameEngine.missionProgress[i] = 0;
            }
        }

        GameEngine.readStringArray(GameEngine.menuTexts[23], 0);
        // bullets is filled in the same loop using playerBullets.length, which works because both arrays
        // have 10 slots.
        for (int i = 0; i < this.playerBullets.length; i++) {
            this.playerBullets[i] = new Bullet();
            this.bullets[i] = new Bullet();
        }
        for (int i = 0; i < this.overlays.length; i++) {
            this.overlays[i] = new Effect();
        }

        // One byte per scripted pan step, 0 meaning not yet played; phase 8 sets an entry to -1
        // once that pan has run.
        byte[] scratch = GameEngine.pansPlayed = new byte[36];
        for (int i = 0; i < scratch.length; i++) {
            scratch[i] = 0;
        }

        this.resources.firstLoad = true;
        this.running = true;
        this.bgOffset = 0;
    }

    private void updateState() {
        // Any exception thrown during the step is caught and printed below, and the rest of that
        // frame is skipped.
        try {
            switch (this.gameState) {
            case 0:
                // The post-increment fires when animFrame was already 41, so the splash holds for
                // 42 frames before pixelBuffers is dropped, actor images load and menu state 7
                // starts.
                if (this.animFrame++ > 40) {
                    this.pixelBuffers = null;
                    System.gc();
                    this.resources.loadActorImagesAll();
                    this.setGameState((byte) 7, 0);
                }
                break;
            case 1:
                break;
            case 2:
                this.scrollText(GameEngine.helpLines);
                break;
            case 3:
                this.scrollText(GameEngine.aboutLines);
                break;
            case 5:
                switch (this.phase) {
                case 2:
                    this.updateWorld();

                    // Achievements 5 and 6 are awarded once each, when the player is busy after
                    // event 9 or 12.
                    if (this.player.scriptDone) {
                        if (this.loadedLevel == 9 && achievements[5] != 1) {
                            achievements[5] = 1;
                            startCelebration(2);
                        }
                        if (this.loadedLevel == 12 && achievements[6] != 1) {
                            achievements[6] = 1;
                            startCelebration(2);
                        }
                    }
                    // The loop keeps running after a match, so currentAchievement ends at the
                    // highest earned index, and the save runs once for every earned entry when
                    // celebrationNext is 0 or 2.
                    for (int i = 0; i < achievements.length; i++) {
                        if (achievements[i] == 1) {
                            currentAchievement = i;

                            switch (celebrationNext) {
                            case 0:
                            case 2:
                                this.saveRecords();
                                System.out.println("22222222222 initGameing SendContent.gameScore = " + ChannelInfo.gameScore);
                                this.setScene((byte) 13);
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    break;
                case 3:
                    break;
                case 4:
                    if (this.phase != 1 && this.phase != 0) {
                        // Cycles animFrame through 0..101: 100 becomes 101, then 101 becomes 0.
                        this.animFrame = (short) (this.animFrame > 100 ? 0 : this.animFrame + 1);
                    }

                    this.updateWorld();
                    break;
                case 7:
                    break;
                case 8:
                    this.activateVisibleObjects();
                    // A cameraPans row holds the pan's dx at [1], dy at [2], its start frame at
                    // [3] and its end frame at [4].
                    byte dx = (GameEngine.cameraPans)[this.panIndex][1];
                    byte dy = (GameEngine.cameraPans)[this.panIndex][2];
                    byte end = (GameEngine.cameraPans)[this.panIndex][4];
                    if (this.panIndex == 5) {
                        dy = -3;
                    }

                    if (this.panIndex == 30 && this.player.posY <= 118) {
                        dy = 0;
                    }

                    if (GameEngine.pansPlayed[this.panIndex] == 0) {
                        this.stepCounter++;
                        if (this.stepCounter >= (GameEngine.cameraPans)[this.panIndex][3] && this.stepCounter <= end) {
                            // Tests the raw table dy, not the overridden one; -1 there means a
                            // horizontal-only pan.
                            if ((GameEngine.cameraPans)[this.panIndex][2] != -1) {
                                this.cameraX += dx;
                                this.cameraY += dy;
                            } else {
                                this.cameraX += dx;
                            }
                        }

                        // With start 10 and end 40, the camera moves on frames 10 to 40; on frame
                        // 40 the step is marked played and phase 9 begins, so the pan never
                        // repeats.
                        if (this.stepCounter >= end) {
                            GameEngine.pansPlayed[this.panIndex] = -1;
                            this.stepCounter = 0;
                            this.phase = 9;
                        }
                    }
                    break;
                case 9:
                    this.updatePlatforms();

                    // Items update every frame but enemies only every 11th, and each such frame
                    // also sets barClosing.
                    if (this.barCounter++ >= 10) {
                        this.updateDoors();

                        this.barClosing = true;
                        this.barCounter = 0;
                    }
                    break;
                case 10:
                    this.updateWorld();
                    break;
                case 11:
                    // If briefingStep is stepIntro and the flag is still 0, scene 3 starts about 11
                    // frames later. If briefingStep is stepOutro, it moves on to stepSelect
                    // after 16 frames, with the cursor and combo reset.
                    if (this.briefingStep == this.stepIntro) {
                        if ((GameEngine.flagTable[GameEngine.missionIndex]) == 0 && this.animFrame++ > 10) {
                            this.setScene((byte) 3);
                            this.animFrame = 0;
                            break;
                        }
                    } else if (this.briefingStep == this.stepOutro && this.animFrame++ >= 15) {
                        this.cursorPos = 0;
                        this.previewGuardian = 0;
                        this.briefingStep = this.stepSelect;
                        this.previewGuardian = guardianAtRow[0];
                        this.animFrame = 0;
                    }
                    break;
                case 12:
                    break;
                case 13:
                    this.celebrationEffect.fade();
                    break;
                default:
                    break;
                }
                break;
            case 6:
                // loadingBarFill is not advanced here; clearing GameEngine.ready makes this block run
                // once per readiness signal.
                if (this.loadingBarFill >= 114 && GameEngine.ready) {
                    GameEngine.ready = false;

                    GameState self = this;
                    self.buttonImages[1] = null;
                    self.panelImages[3] = null;
                    self.panelImages[1] = null;
                    this.setGameState((byte) 5, 0);
                    // A loadMode of 2 also moves pendingLevel into loadedLevel and clears
                    // it, which ends the pause set up in updateWorld.
                    switch (this.loadMode) {
                    case 2:
                        this.setScene((byte) 2);
                        this.loadedLevel = this.pendingLevel;
                        this.pendingLevel = -1;
                        break;
                    case 11:
                        this.setScene((byte) 11);
                        break;
                    default:
                        break;
                    }
                    this.loadingBarFill = 0;
                }
                break;
            case 4:
                break;
            case 10:
                this.scrollText(GameEngine.introLines);
                // The sound is queued only on the frame textScrollY equals -170 exactly; starting
                // from 320 this needs textScrollSpeed to divide 490, e.g. textScrollSpeed 2 gets there after 245 frames.
                if (this.textScrollY == -170) {
                    startLoading((byte) 11);
                }
                break;
            case 11:
                break;
            case 13:
                // Steps a column through the current introSequences row; past its end the column
                // resets and the row advances, clamped at the last row. With rows of length 3 the
                // column goes 1, 2, then back to 0.
                if (++introColumn > this.introSequences[introRow].length - 1) {
                    introColumn = 0;
                    if (++introRow > this.introSequences.length - 1) {
                        introRow = this.introSequences.length - 1;
                    }
                }

                // Player physics runs only once the last animation row is reached.
                if (introRow == this.introSequences.length - 1) {
                    try {
                        this.player.advanceFrame();

                        this.updateEntities(this.playerBullets);

                        // prevX keeps the position from before this frame's move.
                        this.player.prevX = this.player.posX;
                        this.player.posX += this.player.velocityX;
                        this.player.posY += this.player.velocityY;
                        this.player.tick();
                    } catch (Exception e) {
                        System.out.println("updateState 13 error " + e);
                    }
                }
                break;
            case 14:
                // Steps by 2, so the load at 100 happens only if animFrame started even; from 0 it
                // loads on the 50th frame and switches to menu state 13 at 122.
                this.animFrame += 2;

                if (this.animFrame == 100) {
                    GameState self = this;
                    for (int i = 0; i < self.playerBullets.length; i++) {
                        self.playerBullets[i] = new Bullet();
                    }

                    self.textImages[1] = GameEngine.loadImage("/res/t1.png");
                    self.textImages[21] = GameEngine.loadImage("/res/t21.png");
                    self.resources.loadDrawData();
                    self.resources.loadPersonData();
                    self.player = new Actor();
                    self.player.drawVisible = true;
                    self.startCutsceneScript(0, 27, 5, 4, 272);
                }

                if (this.animFrame > 120) {
                    this.animFrame = 0;
                    this.setGameState((byte) 13, 0);
                }
                break;
            default:
                break;
            }
            return;
        } catch (Exception e) {
            System.out.println("updateState error " + e);
        }
    }

    private void scrollText(String[] lines) {
        // Wraps back to 320 once every line has scrolled above the top; with a 15-pixel font and
        // 10 lines the threshold is -200.
        if (this.textScrollY < -((this.font.getHeight() + 5) * lines.length)) {
            this.textScrollY = 320;
        } else {
            this.textScrollY -= this.textScrollSpeed;
        }
    }

    private void updateWorld() {
        // activateVisibleObjects runs first so objects it activates are updated in the same frame; after
        // that the entity arrays update in a fixed order.
        globalFrames++;

        this.activateVisibleObjects();

        this.updateEntities(this.playerBullets);
        this.updateEntities(this.bullets);
        this.updateEntities(this.targets);
        this.updateEntities(this.bosses);
        this.updateEntities(this.goals);
        this.updateEntities(this.sprites);
        this.updateEntities(this.particles);
        this.updateDoors();
        this.updateEntities(this.walkers);
        this.updateEntities(this.plates);
        this.updateEntities(this.switches);
        this.updateEntities(this.scenery);
        Monster[] monsters;
        // Every non-null entry of pickups updates whether or not it is active.
        if ((monsters = this.pickups) != null) {
            for (int i = 0; i < monsters.length; ++i) {
                if (monsters[i] != null) {
                    monsters[i].update();
                }
            }
        }

        this.updateEntities(this.hudSprites);
        this.updateEntities(null);

        this.updatePlatforms();

        this.updateEntities(this.overlays);

        // follow the player, leading in the facing direction
        GameState self = this;
        // The lead eases in by 6 pixels a frame. Facing 1 puts the player 240-lead pixels from the
        // left edge, so with lead 130 the player sits at x=110 with 130 pixels of view ahead; the
        // other facing puts the player at x=lead.
        self.cameraLead = (short) (self.cameraLead + 6);
        if (self.cameraLead >= 130) {
            self.cameraLead = 130;
        }

        if ((self.player.flags & 1) == 1) {
            self.cameraX = self.player.posX + self.cameraLead - 240;
        } else {
            self.cameraX = self.player.posX - self.cameraLead;
        }

        if (self.cameraX < 0) {
            self.cameraX = 0;
        }

        // Keeps the 240-wide view inside the map: with mapCols 40 the map is 640 pixels wide and
        // cameraX is held at 400 or less.
        if (self.cameraX + 240 > self.mapCols << 4) {
            self.cameraX = (self.mapCols << 4) - 240;
        }

        // The player is kept 120 pixels below the top of the 320-high view.
        self.cameraY = self.player.posY - 120;
        if (self.cameraY < 0) {
            self.cameraY = 0;
        }

        if (self.cameraY > (self.mapRows << 4) - 320) {
            self.cameraY = (self.mapRows << 4) - 320;
        }

        // camera shake: alternate the offset sign each frame
        // cameraY is recomputed from the player each frame, so the shake swings ±amplitude around
        // that position. player.offsetY picks up the same amount and returns to its start every
        // two frames, e.g. amplitude 3 gives offsets 3, 0, 3, 0.
        if (self.shakeFramesY > 0) {
            self.cameraY = self.cameraY + self.shakeAmplitudeY;
            self.player.shakeOffsetY += self.shakeAmplitudeY;
            self.shakeAmplitudeY = (byte) (-self.shakeAmplitudeY);
            self.shakeFramesY--;
        }

        if (self.shakeFramesX > 0) {
            self.cameraX = self.cameraX + self.shakeAmplitudeX;
            self.player.shakeOffsetX += self.shakeAmplitudeX;
            self.shakeAmplitudeX = (byte) (-self.shakeAmplitudeX);
            self.shakeFramesX--;
        }

        // While a pending level is set the player is frozen, any shake and the dialog state are
        // cleared, and sound 2 is requested again on every frame.
        if (self.pendingLevel != -1) {
            self.player.paused = true;
            self.shakeFramesX = 0;
            self.shakeFramesY = 0;
            self.scriptDialogLine = -1;
            self.player.scriptGroup = -1;
            self.dialogVisible = false;
            self.firstShownRow = 0;
            self.charIndex = 0;
            self.lastRowIndex = 0;
            startLoading((byte) 2);
        }
    }

    private void updatePlatforms() {
        this.updateEntities(this.platforms);
        this.updateEntities(this.ridePlatforms);
    }

    /**
     * Skips a null array, null slots and inactive sprites; array covariance lets any Sprite
     * subtype array be passed.
     */
    private static void updateEntities(Sprite[] arr) {
        if (arr != null) {
            for (int i = 0; i < arr.length; ++i) {
                if (arr[i] != null && arr[i].active) {
                    arr[i].update();
                }
            }
        }
    }

    private void updateDoors() {
        this.updateEntities(this.doors);

        Door[] gates;
        // Unlike doors and traps, every non-null door in gates updates even when inactive.
        if ((gates = this.gates) != null) {
            for (int i = 0; i < gates.length; ++i) {
                if (gates[i] != null) {
                    gates[i].update();
                }
            }
        }

        this.updateEntities(this.traps);
    }

    /**
     * Amplitudes are in pixels and durations in frames; a duration of 0 leaves that axis still.
     */
    final void setShake(int amplitudeX, int amplitudeY, int durationX, int durationY) {
        this.shakeAmplitudeX = (byte) amplitudeX;
        this.shakeAmplitudeY = (byte) amplitudeY;
        this.shakeFramesX = (short) durationX;
        this.shakeFramesY = (short) durationY;
    }

    /**
     * Places the camera as updateWorld would with the lead already at its 130 maximum and no
     * shake, so the view starts settled instead of easing in.
     */
    private void centerCamera() {
        this.cameraLead = 130;

        if ((this.player.flags & 1) == 1) {
            this.cameraX = this.player.posX + this.cameraLead - 240;
        } else {
            this.cameraX = this.player.posX - this.cameraLead;
        }

        if (this.cameraX < 0) {
            this.cameraX = 0;
        }

        if (this.cameraX + 240 > this.mapCols << 4) {
            this.cameraX = (this.mapCols << 4) - 240;
        }

        this.cameraY = this.player.posY - 120;
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }

        if (this.cameraY > (this.mapRows << 4) - 320) {
            this.cameraY = (this.mapRows << 4) - 320;
        }

        this.drawnCameraX = this.cameraX;
        this.drawnCameraY = this.cameraY;
    }

    // activates objects that come into view and respawns spent ones
    private void activateVisibleObjects() {
        GameState self = this;
        if (self.doors != null) {
            for (int i = 0; i < self.doors.length; i++) {
                // Boxes activate the first time their bounds overlap the view and are never
                // deactivated here; every slot must be non-null.
                if (!self.doors[i].active && rectsOverlap(self.doors[i].getBounds(), self.getViewBounds())) {
                    self.doors[i].active = true;
                }
            }
        }

        if (self.traps != null) {
            for (int i = 0; i < self.traps.length; i++) {
                if (self.traps[i].kind != 5) {
                    if (!self.traps[i].active && rectsOverlap(self.traps[i].getBounds(), self.getViewBounds())) {
                        self.traps[i].active = true;
                    }
                }
            }
        }

        // Kind 5 entries are switched on whenever they are not triggered and then switched off
        // below if they are out of view, so they end up active only while visible and untriggered.
        if (self.traps != null) {
            for (int i = 0; i < self.traps.length; i++) {
                if (self.traps[i].kind == 5) {
                    if (!self.traps[i].active && !self.traps[i].triggered) {
                        self.traps[i].active = true;
                    }
                }
            }
        }

        if (self.traps != null) {
            for (int i = 0; i < self.traps.length; i++) {
                if (!rectsOverlap(self.traps[i].getBounds(), self.getViewBounds()) && self.traps[i].kind == 5) {
                    self.traps[i].active = false;
                }
            }
        }

        if (self.platforms != null) {
            for (int i = 0; i < self.platforms.length; i++) {
                if (!self.platforms[i].active && rectsOverlap(self.platforms[i].getBounds(), self.getViewBounds())) {
                    // Items never activate on stages 1, 18, 20 or 23.
                    if (self.stage != 1 && self.stage != 18 && self.stage != 20 && self.stage != 23) {
                        self.platforms[i].active = true;
                    }
                }
            }
        }

        if (self.platforms != null) {
            for (int i = 0; i < self.platforms.length; i++) {
                // A spent item with actionId 21 is replaced by a new Platform for the same slot,
                // so it can appear again.
                if (!self.platforms[i].active && self.platforms[i].actionId == 21) {
                    self.platforms[i] = new Platform(i, 0);
                }
            }
        }

        if (self.traps != null) {
            for (int i = 0; i < self.traps.length; i++) {
                // A spent entry with actionId 16 is likewise replaced by a new Door for the
                // current stage and slot.
                if (!self.traps[i].active && self.traps[i].actionId == 16) {
                    self.traps[i] = new Door(self.stage, i, 3);
                }
            }
        }

        if (self.ridePlatforms != null) {
            for (int i = 0; i < self.ridePlatforms.length; i++) {
                int[] box;
                // ridePlatforms tests against the camera rectangle directly, 240 wide and 320 high,
                // instead of getViewBounds.
                if (!self.ridePlatforms[i].active && Sprite.overlapsView((box = self.ridePlatforms[i].getBounds())[0], box[1], box[2], box[3], self.cameraX, self.cameraY, 240, 320)) {
                    self.ridePlatforms[i].active = true;
                }
            }
        }

        if (GameEngine.stageBosses[self.stage] != null) {
            if (self.aimRight) {
            }
        } else {
            // Stages with no stageBosses row drop the bosses array, so updateWorld stops updating Boss
            // bosses.
            self.bosses = null;
        }

        if (self.pendingScript != -1) {
            self.setScene((byte) 4);
            self.pendingScript = -1;
        }
    }

    /**
     * Returns the first actor in array order whose bounds overlap list1 but not range, so when
     * several match, the lower index wins. Returns null when none match, including when actors is
     * empty.
     */
    final StaticSprite findEnteredGoal(int[] nextBounds, int[] currentBounds) {
        for (int listIndex = 0; listIndex < this.goals.length; ++listIndex) {
            if (Sprite.rectsOverlap(this.goals[listIndex].getBounds(), nextBounds)
                    && !Sprite.rectsOverlap(this.goals[listIndex].getBounds(), currentBounds)) {
                return this.goals[listIndex];
            }
        }

        return null;
    }

    /**
     * Dispatches first on gameState, then in state 5 on phase. Most branches set debugStep before
     * drawing, so the outer catch can report how far painting got. Every exception is caught here
     * and printed, so a failing branch leaves that frame partly drawn and paint never throws.
     */
    public final void paint(Graphics graphics) {
        try {
            switch (this.gameState) {
                case 0: {
                    Graphics g = graphics;
                    GameState self = this;
                    // Splash timing: animFrame 0 to 20 shows logoImages[1], 21 to 40 shows
                    // logoImages[0], and any higher value draws nothing. The 20 in the second
                    // test is never reached there, because the first test already returns for it.
                    if (self.animFrame <= 20) {
                        g.drawImage(self.logoImages[1], 0, 0, 20);
                        return;
                    }
                    if (self.animFrame >= 20 && self.animFrame <= 40) {
                        g.drawImage(self.logoImages[0], 0, 0, 20);
                        return;
                    }
                    return;
                }
                case 1: {
                    this.debugStep = 4;
                    Graphics g = graphics;
                    GameState self = this;
                    switch (this.titleMode) {
                        case 1: {
                            g.drawImage(self.buttonImages[0], 0, 0, 20);

                            // The counter advances before it is read, wrapping after the last
                            // index; with a table of length 4 it runs 1, 2, 3, 0, 1, and the
                            // prompt shows only when that entry is 1.
                            if (self.animFrame < self.blinkPattern.length - 1) {
                                self.animFrame++;
                            } else {
                                self.animFrame = 0;
                            }

                            if (self.blinkPattern[self.animFrame] == 1) {
                                g.drawImage(self.buttonImages[5], getWidth() / 2, 290, 17);
                                return;
                            }

                            return;
                        }
                        case 2: {
                            self.drawBackground(g);
                            g.setClip(0, 0, 240, 320);
                            // Anchor 17 is TOP|HCENTER, so the image's centre sits 20 pixels left
                            // of its own width.
                            int animValue = self.buttonImages[2].getWidth() - 20;
                            g.drawImage(self.buttonImages[2], animValue, 45, 17);
                            int index = 0;

                            try {
                                // Eight rows spaced 23 pixels apart from y = 55, each a 96x18
                                // strip taken from source y = 145 + index*18. The selected row is
                                // painted again with the strip at index*18. For example, menuIndex
                                // 2 is drawn at y = 101 with source y = 36.
                                for (; index < 8; ++index) {
                                    GameEngine.drawRegionAt(g, 0, 145 + index * 18, 96, 18, 70, 55 + index * 23, 0, self.buttonImages[3]);
                                    if (index == self.menuIndex) {
                                        GameEngine.drawRegionAt(g, 0, index * 18, 96, 18, 70, 55 + index * 23, 0, self.buttonImages[3]);
                                    }
                                }
                            } catch (Exception e) {
                                // The loop's failure is caught locally, so the clip reset and
                                // drawButtons below still run.
                                System.out.println("aaaaaaaaaaaaaaaaaaaaaaa" + e);
                            }
                            g.setClip(0, 0, 240, 320);
                            g.setFont(self.font);
                            self.drawButtons(g, 1);
                            return;
                        }
                    }
                    return;
                }
                case 2: {
                    this.debugStep = 6;
                    this.paintTextPage(graphics, 0);
                    return;
                }
                case 3: {
                    this.debugStep = 7;
                    this.paintTextPage(graphics, 1);
                    return;
                }
                case 4: {
                    return;
                }
                case 9: {
                    this.debugStep = 8;
                    this.paintMusicSetting(graphics);
                    return;
                }
                case 6: {
                    this.debugStep = 22;
                    this.paintLoading(graphics);
                    return;
                }
                case 5: {
                    this.debugStep = 9;
                    switch (this.phase) {
                        // Calls scrollText on the ending lines before drawing them, then
                        // fills the whole screen and shows the end image with two centred lines.
                        case 0: {
                            this.debugStep = 10;
                            this.scrollText(GameEngine.endingLines);
                            Graphics g = graphics;
                            GameState self = this;
                            g.setFont(self.font);
                            g.setColor(527368);
                            g.fillRect(0, 0, 240, 320);
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(self.winImages[1], 0, 80, 20);
                            g.setColor(16777215);
                            g.drawString(GameEngine.endingLines[0], getWidth() / 2, 260, 17);
                            g.drawString(GameEngine.endingLines[1], getWidth() / 2, 280, 17);
                            return;
                        }
                        case 1: {
                            this.debugStep = 11;
                            Graphics g = graphics;
                            GameState self = this;
                            this.renderFrame(g);
                            g.setFont(self.font);
                            // While sliding, one image enters from the left and one from the
                            // right, 5 pixels per paint. Starting from 0, sliding stops after 38
                            // paints at slideOffset 190, leaving them at x = 47 and x = 50. After
                            // that both are drawn at x = 48.
                            if (self.bannersSliding) {
                                self.slideOffset += 5;
                                g.setClip(0, 0, 240, 320);
                                g.drawImage(self.bannerImages[2], -143 + self.slideOffset, 80, 20);
                                g.drawImage(self.bannerImages[3], 240 - self.slideOffset, 79, 20);
                            } else {
                                g.drawImage(self.bannerImages[2], 48, 80, 20);
                                g.drawImage(self.bannerImages[3], 48, 79, 20);
                            }
                            // Only an exact match stops the slide, so slideOffset has to land on
                            // 190 in steps of 5.
                            if (self.slideOffset == 190) {
                                self.bannersSliding = false;
                            }
                            if (self.bgOffset < self.colorTable.length - 1) {
                                self.bgOffset++;
                            } else {
                                self.bgOffset = 0;
                            }
                            g.setColor(self.colorTable[self.bgOffset]);
                            g.drawString("再次挑战", 5, 300, 20);
                            g.drawString("退出游戏", 165, 300, 20);
                            return;
                        }
                        // Two dark bands with two-tone edge lines leave a gap of 2*barOffset
                        // around y = 160. Without animating, the gap grows by 10 per paint, and
                        // once it exceeds 100 (at 110 when starting from 0) the next paint moves
                        // to phase 2. With animating, it shrinks by 10 per paint, and on the first
                        // paint that finds it at or below 0 the player is placed at
                        // savedPlayerX/savedPlayerY with mode savedPlayerState and animating is cleared.
                        case 10: {
                            this.debugStep = 17;
                            this.renderFrame(graphics);
                            Graphics g = graphics;
                            GameState self = this;
                            g.setClip(0, 0, 240, 320);
                            g.setColor(10246457);
                            g.drawLine(0, 160 - self.barOffset, 240, 160 - self.barOffset);
                            g.drawLine(0, 161 + self.barOffset, 240, 161 + self.barOffset);
                            g.setColor(4334608);
                            g.drawLine(0, 159 - self.barOffset, 240, 159 - self.barOffset);
                            g.drawLine(0, 162 + self.barOffset, 240, 162 + self.barOffset);
                            g.setColor(527368);
                            g.fillRect(0, 0, 240, 158 - self.barOffset);
                            g.fillRect(0, 163 + self.barOffset, 240, 163 - self.barOffset);
                            if (!self.warpClosing) {
                                if (self.barOffset > 100) {
                                    self.phase = 2;
                                    return;
                                }
                                self.barOffset = (short) (self.barOffset + 10);
                            }

                            if (self.barOffset <= 0) {
                                self.player.posX = self.savedPlayerX;
                                self.player.posY = self.savedPlayerY;
                                self.player.state = self.savedPlayerState;
                                self.warpClosing = false;
                                return;
                            }

                            if (self.warpClosing) {
                                self.barOffset = (short) (self.barOffset - 10);
                                return;
                            }

                            return;
                        }
                        // Breaks out of the phase switch instead of returning, so the controller
                        // paints this frame after its state is set.
                        case 14: {
                            this.debugStep = 21;
                            Controller.setMode(0);
                            break;
                        }
                        case 2: {
                            this.debugStep = 15;
                            this.renderFrame(graphics);
                            return;
                        }
                        case 9: {
                            this.debugStep = 15;
                            this.renderFrame(graphics);
                            return;
                        }
                        case 8: {
                            this.debugStep = 15;
                            this.renderFrame(graphics);
                            return;
                        }
                        case 11: {
                            this.debugStep = 18;
                            this.paintGuardianSelect(graphics);
                            return;
                        }
                        case 12: {
                            this.debugStep = 19;
                            this.renderFrame(graphics);
                            this.drawResultScreen(graphics);
                            return;
                        }
                        case 13: {
                            this.debugStep = 20;
                            this.paintCelebration(graphics);
                            return;
                        }
                        // Also breaks out so the controller paints the frame.
                        case 17: {
                            break;
                        }
                        case 15: {
                            this.controller.paint(graphics);
                            return;
                        }
                        case 18: {
                            this.paintUpgradeScreen(graphics);
                            return;
                        }
                        case 5: {
                            this.debugStep = 12;
                            this.renderFrame(graphics);
                            return;
                        }
                        case 4: {
                            this.debugStep = 13;
                            this.renderFrame(graphics);
                            return;
                        }
                        case 7: {
                            this.debugStep = 14;
                            Graphics g = graphics;
                            GameState self = this;
                            // Only pauseScreen 1 to 4 draws anything. Its break for step 4 leaves
                            // just this inner switch, so the return below follows and the
                            // controller is not painted.
                            switch (self.pauseScreen) {
                                case 3: {
                                    self.paintMusicSetting(g);
                                    return;
                                }
                                case 2: {
                                    self.paintAchievements(g);
                                    return;
                                }
                                case 1: {
                                    self.paintPauseMenu(g);
                                    return;
                                }
                                case 4: {
                                    self.scrollText(GameEngine.helpLines);
                                    self.paintTextPage(g, 0);
                                    break;
                                }
                            }
                            return;
                        }
                        // Draws the stage, then a dialog box whose line and one of its parameters
                        // both come from missionDialogs for the current missionIndex, indexed by briefingLineSlot
                        // and briefingModeSlot.
                        case 3: {
                            this.debugStep = 16;
                            this.paintGuardianSelect(graphics);
                            this.debugStep = 28;
                            Graphics g = graphics;
                            GameState self = this;
                            // Records progress through the dialog drawing so the local catch can
                            // print how far it got without reaching the outer handler.
                            int step = 0;

                            try {
                                g.setFont(self.font);
                                g.setClip(0, 0, 240, 320);
                                step = 1;
                                self.drawTextBox(g,
                                        GameEngine.dialogLines[GameEngine.missionDialogs[GameEngine.missionIndex][self.briefingLineSlot]],
                                        17, 49, 16777215,
                                        GameEngine.missionDialogs[GameEngine.missionIndex][self.briefingModeSlot], 4, 19);
                                step = 2;
                                g.setClip(0, 0, 240, 320);
                                // dialogBlinkIndex cycles through blinkPattern like the other blink
                                // counters, so the marker at (225, 120) flashes with the table's
                                // pattern.
                                if (self.dialogBlinkIndex < self.blinkPattern.length - 1) {
                                    step = 3;
                                    ++self.dialogBlinkIndex;
                                } else {
                                    self.dialogBlinkIndex = 0;
                                }

                                if (self.blinkPattern[self.dialogBlinkIndex] == 1) {
                                    step = 4;
                                    g.drawImage(self.roleImages[6], 225, 120, 20);
                                }
                                return;
                            } catch (Exception e) {
                                System.out.println("bug2==" + step);
                                return;
                            }
                        }
                        default: {
                            return;
                        }
                    }

                    // Reached only by the breaks from phases 14 and 17; every other phase returns
                    // earlier.
                    this.controller.paint(graphics);
                    return;
                }
                // Draws the text over the title image using textScrollY as a parameter, then fills
                // black bands over y 0 to 80 and 240 to 320, so only the middle window stays
                // visible.
                case 10: {
                    this.debugStep = 23;
                    Graphics g = graphics;
                    GameState self = this;
                    g.setFont(self.font);
                    g.drawImage(self.storyImages[0], 0, 80, 20);
                    g.setColor(16777215);
                    self.drawLines(g, GameEngine.introLines, 16, self.textScrollY, 20);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 80);
                    g.setColor(0);
                    g.fillRect(0, 240, 240, 80);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(16777215);
                    if (self.barOffset < self.blinkPattern.length - 1) {
                        ++self.barOffset;
                    } else {
                        self.barOffset = 0;
                    }

                    if (self.blinkPattern[self.barOffset] == 1) {
                        g.drawString("跳过", 200, 300, 20);
                        return;
                    }

                    return;
                }
                // Draws buttonImages[1] at the top left, then three more copies placed right,
                // below, and diagonally, passing transform codes 1, 2 and 3. The two corner
                // buttons are frames 0 and 1 of buttonImages[6], split into four equal-width
                // frames.
                case 7: {
                    Graphics g = graphics;
                    GameState self = this;
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(self.buttonImages[1], 0, 0, 20);
                    GameEngine.drawRegionAt(g, 0, 0, self.buttonImages[1].getWidth(),
                            self.buttonImages[1].getHeight(), self.buttonImages[1].getWidth(), 0, 1, self.buttonImages[1]);
                    GameEngine.drawRegionAt(g, 0, 0, self.buttonImages[1].getWidth(),
                            self.buttonImages[1].getHeight(), 0, self.buttonImages[1].getHeight(), 2,
                            self.buttonImages[1]);
                    GameEngine.drawRegionAt(g, 0, 0, self.buttonImages[1].getWidth(),
                            self.buttonImages[1].getHeight(), self.buttonImages[1].getWidth(),
                            self.buttonImages[1].getHeight(), 3, self.buttonImages[1]);
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(self.buttonImages[7], getWidth() / 2, 100, 17);
                    self.drawTiledImage(g, 7, 296, self.buttonImages[6].getWidth() / 4,
                            self.buttonImages[6].getHeight(), 0, self.buttonImages[6]);
                    self.drawTiledImage(g, 217, 296, self.buttonImages[6].getWidth() / 4,
                            self.buttonImages[6].getHeight(), 1, self.buttonImages[6]);
                    return;
                }
                case 8: {
                    Graphics g = graphics;
                    GameState self = this;
                    g.setFont(self.font);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(16777215);
                    g.drawString(GameEngine.menuTexts[24], self.getWidth() / 2, self.getHeight() / 2, 17);
                    g.drawString(GameEngine.menuTexts[25], 10, 300, 20);
                    return;
                }
                // Same four-quadrant background as state 7, but with a fixed 120x160 quadrant
                // size, plus a centred message and a back label.
                case 11: {
                    this.debugStep = 5;
                    Graphics g = graphics;
                    GameState self = this;
                    g.setFont(self.font);
                    g.drawImage(self.buttonImages[1], 0, 0, 20);
                    GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 0, 1, self.buttonImages[1]);
                    GameEngine.drawRegionAt(g, 0, 0, 120, 160, 0, 160, 2, self.buttonImages[1]);
                    GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 160, 3, self.buttonImages[1]);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(14196872);
                    g.drawString("无记录", self.getWidth() / 2, self.getHeight() / 2, 17);
                    g.drawString("返回", 200, 300, 20);
                    return;
                }
                case 13: {
                    this.debugStep = 1;
                    Graphics g = graphics;
                    GameState self = this;
                    // The static counters pick the frame: row introRow of introSequences, column
                    // introColumn.
                    int[] frames = introSequences[introRow];
                    int frame = frames[introColumn];

                    // Each group of four ints draws one image. A row of 12 values draws 3 images,
                    // and for tile 1 the image index comes from value 4, x from value 6 and y from
                    // value 7.
                    for (int tile = 0; tile < self.introPictures[frame].length >> 2; ++tile) {
                        int imageIndex = Math.abs(self.introPictures[frame][tile << 2]);
                        int x = self.introPictures[frame][(tile << 2) + 2];
                        int y = self.introPictures[frame][(tile << 2) + 3];
                        g.drawImage(self.actorImages[imageIndex], x, y, 20);
                    }

                    if (introRow == self.introSequences.length - 1) {
                        self.player.draw(g);
                        self.drawSpritesAndMark(g, self.playerBullets);
                        g.setClip(0, 0, 240, 320);
                        // Only during the last four frames of the player's current action does the
                        // name text move. The last frame adds 20 to bioScrollX, the second-to-last
                        // leaves it unchanged, and the two before subtract 9 each. For an action
                        // of length 10, frames 6 and 7 subtract, 8 holds and 9 adds.
                        if (self.player.scriptStep >= GameEngine.personStats[self.player.scriptGroup].length - 4) {
                            if (self.player.scriptStep == GameEngine.personStats[self.player.scriptGroup].length - 1) {
                                self.bioScrollX += 20;
                            } else if (self.player.scriptStep != GameEngine.personStats[self.player.scriptGroup].length - 2) {
                                self.bioScrollX -= 9;
                            }

                            g.setFont(self.font);
                            g.setColor(16777215);

                            for (int line = 0; line < self.guardianBios[self.player.subType].length; ++line) {
                                g.drawString(self.guardianBios[self.player.subType][line], 240 + self.bioScrollX,
                                        10 + line * 20, 20);
                            }
                        }
                    }

                    g.setFont(self.font);
                    g.setColor(16777215);
                    if (self.barOffset < self.blinkPattern.length - 1) {
                        ++self.barOffset;
                    } else {
                        self.barOffset = 0;
                    }

                    if (self.blinkPattern[self.barOffset] == 1) {
                        g.drawString("跳过", 200, 290, 20);
                        return;
                    }

                    return;
                }
                case 14: {
                    // loading progress bar
                    this.debugStep = 2;
                    Graphics g = graphics;
                    GameState self = this;
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(16766305);
                    g.fillRect(44, 290, 152, 12);
                    g.setColor(0);
                    g.fillRect(45, 291, 148, 10);
                    g.setColor(16766305);
                    // The inner box is 148 pixels wide starting at x = 45, and the fill starts at
                    // x = 46, so animFrame values up to 146 stay inside it.
                    g.fillRect(46, 292, self.animFrame, 8);
                    return;
                }

                case 53: {
                    this.drawScoreScreen(graphics);
                    return;
                }
                case 54: {
                    this.paintRanking(graphics);
                    return;
                }
                case 50: {
                    this.paintRules(graphics);
                    return;
                }
                case 55: {
                    this.paintLogin(graphics);
                    return;
                }
                case 15: {
                    this.controller.paint(graphics);
                    return;
                }

            }
        } catch (Exception e) {
            // Prints the exception with the last debugStep reached; nothing is rethrown.
            System.out.println("ex =" + e + "bug" + this.debugStep);
        }

    }

    /**
     * Post-increments the shared animFrame, so the marks appear only on every other call and
     * change animFrame for any screen that reads it. Each side draws
     * four vertical lines, each one pixel shorter at both ends than the last, forming a small
     * wedge at x 32 to 35 and x 205 to 208.
     */
    private void drawCornerMarks(Graphics g) {
        if ((this.animFrame++) % 2 == 0) {
            Graphics g1 = g;
            int color = 11538894;
            int top = 15;
            int x = 35;

            int bottom = 21;
            g1.setColor(color);
            g1.drawLine(x, top, x, bottom);
            g1.drawLine(x - 1, top + 1, x - 1, bottom - 1);
            g1.drawLine(x - 2, top + 2, x - 2, bottom - 2);
            g1.drawLine(x - 3, top + 3, x - 3, bottom - 3);

            top = 15;
            x = 205;

            bottom = 21;
            g1 = g;
            g1.setColor(color);
            g1.drawLine(x, top, x, bottom);
            g1.drawLine(x + 1, top + 1, x + 1, bottom - 1);
            g1.drawLine(x + 2, top + 2, x + 2, bottom - 2);
            g1.drawLine(x + 3, top + 3, x + 3, bottom - 3);
        }
    }

    /**
     * Loads BG1.png on first use, then draws it in four quadrants with transform codes 1 to 3. The
     * image is stored through GameEngine.state, so the reads below see it only when that field
     * refers to this object.
     */
    public final void drawBackground(Graphics graphics) {
        if (this.buttonImages[1] == null) {
            GameEngine.state.buttonImages[1] =
                    GameEngine.loadImage("/res/menu/BG1.png");
        }

        graphics.drawImage(this.buttonImages[1], 0, 0, 20);
        GameEngine.drawRegionAt(graphics, 0, 0, this.buttonImages[1].getWidth(),
                this.buttonImages[1].getHeight(), this.buttonImages[1].getWidth(),
                0, 1, this.buttonImages[1]);
        GameEngine.drawRegionAt(graphics, 0, 0, this.buttonImages[1].getWidth(),
                this.buttonImages[1].getHeight(),
                0, this.buttonImages[1].getHeight(), 2, this.buttonImages[1]);
        GameEngine.drawRegionAt(graphics, 0, 0, this.buttonImages[1].getWidth(),
                this.buttonImages[1].getHeight(),
                this.buttonImages[1].getWidth(),
                this.buttonImages[1].getHeight(), 3, this.buttonImages[1]);
    }


    /**
     * Shows rank, kills and crystals over the quadrant background.
     */
    public final void drawScoreScreen(Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16711935);
        this.drawCornerMarks(graphics);
        graphics.setFont(this.font);
        graphics.setColor(16711935);
        graphics.drawString("QQ游戏积分", 120, 10, 17);
        graphics.setColor(16181253);
        graphics.drawString("QQ游戏积分:", 8, 50, 20);
        // rankScore = kills/5 + crystals/15, capped at 100; for example 120 kills and 300 crystals
        // give 24 + 20 = 44.
        rankScore = enemyKillCount / 5 + crystalTotal / 15;
        if (rankScore > 100) {
            rankScore = 100;
        }

        // gameScore is only ever raised to the new rank, never lowered, so it keeps the best rank
        // seen. It must parse as an integer.
        if (Integer.parseInt(ChannelInfo.gameScore) < rankScore) {
            ChannelInfo.gameScore = rankScore + "";
        }

        displayScore = ChannelInfo.gameScore;
        graphics.setColor(16181253);
        graphics.drawString("QQ游戏积分:", 8, 50, 20);
        graphics.setColor(16123181);
        if (hasScore) {
            graphics.drawString(displayScore, 200, 50, 20);
        } else {
            graphics.drawString("0", 200, 50, 20);
        }

        graphics.setColor(16181253);
        graphics.drawString("共计杀敌数量:", 20, 90, 20);
        graphics.setColor(16123181);
        killCountText = String.valueOf(enemyKillCount);
        if (hasScore) {
            graphics.drawString(killCountText, 200, 90, 20);
        } else {
            graphics.drawString("0", 200, 90, 20);
        }

        graphics.setColor(16181253);
        graphics.drawString("获得小水晶数量:", 8, 130, 20);
        graphics.setColor(16123181);
        crystalCountText = String.valueOf(crystalTotal);
        if (hasScore) {
            graphics.drawString(crystalCountText, 200, 130, 20);
        } else {
            graphics.drawString("0", 200, 130, 20);
        }

        // Anchor 40 is BOTTOM|RIGHT, so the label ends at (230, 311).
        graphics.drawString("返回", 230, 311, 40);
    }



	public final void paintRules(Graphics graphics) {
		this.drawBackground(graphics);
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(this.font);
		this.drawCornerMarks(graphics);
		graphics.setColor(16711935);
		graphics.drawString("积分兑换规则", 120, 10, 17);

		for(int i = 0; i < Controller.ruleLines.length; ++i) {
			graphics.setColor(16777215);
			graphics.drawString(Controller.ruleLines[i], 20, 35 + i * 30, 20);
		}

		graphics.drawString("返回", 237, 317, 40);
	}

	/**
	 * Recomputes rankScore on every paint and raises the stored gameScore when the new value is
	 * higher. The stored value therefore only grows, and saveRecords persists it as an int.
	 */
	public final void paintRanking(Graphics graphics) {
		this.drawBackground(graphics);
		graphics.setClip(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(this.font);
		graphics.setColor(16711935);
		this.drawCornerMarks(graphics);
		graphics.setColor(16711935);
		graphics.drawString("QQ游戏积分榜", 120, 10, 17);
		graphics.setColor(16181253);
		graphics.drawString("QQ游戏最高积分:", 8, 50, 20);
		rankScore = enemyKillCount / 5 + crystalTotal / 15;
		if(rankScore > 100)
			rankScore = 100;
		// gameScore must hold a decimal integer: it is parsed here and again in saveRecords.
		if(Integer.parseInt(ChannelInfo.gameScore) < rankScore)
			ChannelInfo.gameScore = new StringBuffer().append("").append(
					rankScore).toString();
		displayScore = ChannelInfo.gameScore;
		graphics.setColor(16181253);
		graphics.drawString("QQ游戏最高积分:", 8, 50, 20);
		graphics.setColor(16123181);
		if (hasScore) {
			graphics.drawString(displayScore, 200, 50, 20);
			
		} else {
			graphics.drawString("0", 200, 50, 20);
		}
		graphics.setColor(15850809);
		graphics.drawString("免费上传(不含通信费)", 20, 80, 20);
		graphics.drawString("QQ游戏积分挑战QQ", 20, 110, 20);
		graphics.drawString("手游PK台,前50名", 20, 140, 20);
		graphics.drawString("上榜有礼品", 20, 170, 20);
		
		graphics.setColor(16777215);
		graphics.drawString("上传积分", 10, 291, 36);
		graphics.drawString("(免费上传)", 10, 311, 36);
		graphics.drawString("返回", 230, 311, 40);
	}

	/**
	 * Paints the login page: centred title lines plus left and right soft-key labels anchored at
	 * the bottom corners.
	 */
	public final void paintLogin(Graphics graphics) {
		this.drawBackground(graphics);
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(this.font);
		graphics.setClip(0, 0, 240, 320);
		this.drawCornerMarks(graphics);
		graphics.setColor(16711935);
		graphics.drawString("QQ手游PK台", 120, 10, 17);
		graphics.drawString("登陆QQ游戏中心", 120, 80, 17);
		graphics.drawString("查询QQ手游PK台", 120, 110, 17);
		graphics.drawString("登陆", 10, 311, 36);
		graphics.drawString("返回", 237, 311, 40);
	}

	/**
	 * Writes two records, each in its own try block, so a failure in the first does not stop the
	 * second. An empty store receives addRecord, which gets record id 1; later saves overwrite id
	 * 1 with setRecord. Errors in the second block are swallowed, leaving the previous record in
	 * place.
	 */
	public final void saveRecords() {
		 int i;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(stream))
					.writeInt(this.credits);

			// writeByte keeps only the low 8 bits of each short and int, so grid and flag values
			// above 127 come back changed if read as signed bytes.
			for (i = 0; i < this.upgradePoints.length; ++i) {
				for (int j = 0; j < this.upgradePoints[i].length; ++j) {
					out.writeByte(this.upgradePoints[i][j]);
					out.writeByte(this.upgradeLevels[i][j]);
				}
			}
			byte[] data = stream.toByteArray();
			stream.close();
			out.close();
			RecordStore store;
			if ((store = RecordStore.openRecordStore("hahaha", true))
					.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append(
					"saveMessage err----").append(e).toString());

		}
		//设置记录
		try {
			ByteArrayOutputStream ramSetup = new ByteArrayOutputStream();
			DataOutputStream dos;
			dos = new DataOutputStream(ramSetup);
			// Field order here must match loadRecords exactly, since the record has no tags or
			// lengths.
			dos.writeInt(Integer.parseInt(ChannelInfo.gameScore));
			dos.writeByte(stage);
			dos.writeByte(entryIndex);
			dos.writeBoolean(noSavedGame);
			dos.writeBoolean(muted);
			dos.writeInt(crystalTotal);
			dos.writeInt(Actor.bonusPoints);
			dos.writeBoolean(Actor.showPickupText);
			dos.writeBoolean(hasScore);
			dos.writeBoolean(Actor.awardDone);
			for (byte guardian = 0; guardian < GameEngine.guardianLocks.length; guardian++) {
				dos.writeByte(GameEngine.guardianLocks[guardian]);
			}
			for (i = 0; i < achievements.length; ++i) {
				dos.writeByte(achievements[i]);
			}
			byte[] result = ramSetup.toByteArray();
			ramSetup.close();
			dos.close();
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore("spokenbuy", true))
					.getNumRecords() == 0) {
				rs.addRecord(result, 0, result.length);
			} else {
				rs.setRecord(1, result, 0, result.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Restores the settings record written by saveRecords, in the same order. Any exception,
	 * including a missing store, is swallowed, so the fields keep their current values; an opened
	 * store is closed again.
	 */
	private void loadRecords() {
		RecordStore store = null;
		try {
			ByteArrayInputStream stream;
			DataInputStream input;
			store = RecordStore.openRecordStore("spokenbuy", false);
			byte[] data = store.getRecord(1);
			stream = new ByteArrayInputStream(data);
			input = new DataInputStream(stream);
			if(store.getNumRecords() <= 0)
				return;
			ChannelInfo.gameScore = String.valueOf(input.readInt());
			pendingLevel = stage = input.readByte();
			entryIndex = input.readByte();
			noSavedGame = input.readBoolean();
			muted = input.readBoolean();
			crystalTotal = input.readInt();
			Actor.bonusPoints = input.readInt();
			Actor.showPickupText = input.readBoolean();
			hasScore = input.readBoolean();
			Actor.awardDone = input.readBoolean();
			for (byte i = 0; i < GameEngine.guardianLocks.length; i++) {
				GameEngine.guardianLocks[i] = input.readByte();
			}
			for (int i = 0; i < achievements.length; i++) {
				achievements[i] = input.readByte();
			}
			stream.close();
			input.close();
			store.closeRecordStore();
		} catch (Exception e) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Arms the celebration: the fade starts from transparent and the frame timer starts at 0.
	 * paintCelebration does the rest on each call.
	 */
	static void startCelebration(int endAction) {
		celebrationNext = endAction;
		celebrateTimer = 0;
		actionCounter = 0;
		celebrating = true;
		fadeAlpha = 0;
	}

	/**
	 * Each call is one frame. Opacity rises by 25 while celebrating (0, 25 … 225, 250, then clamps
	 * to 255, so 11 frames) and falls by 25 afterwards. The effect starts at timer 10. From timer
	 * 14 the greeting, medal name and medal cell show. At timer 40 the end action for celebrationNext
	 * runs and the timer resets.
	 */
	final void paintCelebration(Graphics graphics) {
		try {
			if (celebrating) {
				if (fadeAlpha <= 230) {
					fadeAlpha += 25;
				} else {
					fadeAlpha = 255;
				}
			} else {
				if (fadeAlpha >= 25) {
					fadeAlpha -= 25;
				} else {
					fadeAlpha = 0;
					cellFlags[0] = -1;
					cellFlags[2] = -1;
					if (cellState == -1) {
						cellState = 0;
					}
				}
			}
			graphics.setClip(0, 0, 240, 320);
			// 设置透明度
			int alpha = fadeAlpha;
			// The new array is all zeros, so the overlay is black, with only the alpha byte taken
			// from fadeAlpha.
			int[] pixels = new int[240 * 320];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = (alpha << 24) | (pixels[i] & 0x00FFFFFF);
			}

			graphics.drawRGB(pixels, 0, 240, 0, 0, 240, 320, true);

			if (++celebrateTimer == 10) {
				celebrationEffect.activate(120 + cameraX, 190 + cameraY, 3);
			}
			graphics.setClip(0, 0, 240, 320);
			celebrationEffect.drawDirected(graphics);
			if (celebrateTimer >= 14 && celebrating) {
				// The medal sheet is 4 cells wide and 2 tall; currentAchievement picks the cell
				// drawn.
				int medalWidth = medalImage.getWidth() / 4;
				int medalHeight = medalImage.getHeight() / 2;
				graphics.setClip(0, 0, 240, 320);

				graphics.setColor(16711680);
				graphics.drawString("恭喜你！", this.getWidth() / 2, 230, 17);
				// 打印勋章名称
				if (celebratedInSelect && achievements[0] == 1 && notCelebratedInPlay)
					graphics.drawString(new StringBuffer().append("获得")
							.append(medalTexts[16]).append("勋章").toString(),
							this.getWidth() / 2, 280, 17);
				else if (gameState == 5 && cursorPos != 0) {
					// Medal names start at medalTexts index 16, so cursorPos 2 shows medalTexts[18].
					graphics.drawString(new StringBuffer().append("获得").append(
							medalTexts[cursorPos + 16]).append("勋章").toString(),
							this.getWidth() / 2, 280, 17);
				} else {
					graphics.drawString(new StringBuffer().append("获得").append(
							medalTexts[currentAchievement + 16]).append("勋章")
							.toString(), this.getWidth() / 2, 280, 17);
				}

				drawTiledImage(graphics, (240 - medalWidth) / 2, 150, medalWidth, medalHeight - 50,
						currentAchievement, medalImage);
			}
			if (celebrateTimer >= 40) {
				celebrating = false;
				try {
					// End actions: 0 switches to menu state 1, 2 sets phase 2 and clears
					// notCelebratedInPlay, and 11 sets celebratedInSelect and jumps to the final phase 11.
					switch (celebrationNext) {
					case 0:
						this.setGameState((byte) 1, 0);
						break;
					case 2:
						this.phase = 2;
						this.notCelebratedInPlay = false;
						break;
					case 11:
						 this.celebratedInSelect = true;
						 this.briefingStep = this.stepSelect;
						 this.phase = 11;
						 break;
					default:
						break;
					}
					celebrationNext = -1;
				} catch (Exception e) {
				}

				celebrateTimer = 0;
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Draws one frame of either the scrolling select scene or the final-phase scene with its menu.
	 * step records the last step reached and is printed if anything throws.
	 */
	private void paintGuardianSelect(Graphics g) {
		int step = 0;
		try {
			if (briefingStep == stepIntro || briefingStep == stepOutro) {
				// The strip is drawn twice, one image height apart, and moves down 2 px per frame,
				// wrapping at its height to give a seamless loop.
				if (bgOffset >= roleImages[0].getHeight())
					bgOffset = 0;
				else
					bgOffset += 2;//往下移动
				for (int i = 0; i < 2; i++) {
					step = 1;
					g.drawImage(roleImages[0], 32,
							38 - i * roleImages[0].getHeight() + bgOffset, 20);
				}
				step = 50;
				g.setColor(0xffffff);
				g.setClip(0, 0, 240, 320);
				g.drawImage(roleImages[1], 0, 0, 20);
				step = 51;
				g.drawImage(roleImages[10], 182, 220, 20);
				step = 52;
				// Each frame is a flat list of 4-short quads: signed image index, signed region
				// number (1-based), x offset and y offset.
				short[] frameParts = GameEngine.actorFrames[0][GameEngine.actorAnimations[0][previewAnim][previewFrame]];
				step = 53;
				short[] regionData = new short[4];
				for (int i = 0; i < frameParts.length / 4; i++) {
					int idx = i << 2;
					step = 2;
					// Region n occupies four shorts starting at (n-1)*4 in actorClips[0]; region 3,
					// for example, reads entries 8–11.
					int regionIndex = Math.abs(frameParts[idx + 1]) - 1;
					regionIndex <<= 2;
					for (int j = 0; j < 4; j++) {
						regionData[j] = GameEngine.actorClips[0][regionIndex + j];
					}
					// The flip comes from the signs of the image and region values, which is why
					// both are read through Math.abs.
					byte flip = Sprite.quadrant(frameParts[idx],
							frameParts[idx + 1]);
					Image img;
					if ((regionIndex = (short) Math.abs(frameParts[idx])) == 0) {
						switch (hero.colorTier) {
						case 1:
							step = 36;
							img = actorImages[18];
							break;
						case 2:
							step = 3;
							img = actorImages[19];
							break;
						case 3:
							step = 4;
							img = actorImages[20];
							break;
						case 4:
							step = 5;
							img = actorImages[21];
							break;
						default:
							img = actorImages[regionIndex];
							break;
						}
					} else {
						step = 6;
						img = actorImages[regionIndex];
					}
					GameEngine.drawSprite(g, regionData,
							frameParts[idx + 2] + 33, frameParts[idx + 3] + 174 + 92,
							flip, img);
				}

				if (previewFrame < GameEngine.actorAnimations[0][previewAnim].length - 1) {
					previewFrame++;
				} else {
					previewFrame = 0;

				}
			} else {
				if (briefingStep == stepSelect) {
					step = 7;
					g.setClip(0, 0, 240, 320);
					g.drawImage(roleImages[7], 0, 0, 20);
					// Copies the 120×160 top-left region into the other three quadrants, using
					// transform codes 1, 2 and 3.
					GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 0, 1,
							roleImages[7]);
					GameEngine.drawRegionAt(g, 0, 0, 120, 160, 0, 160, 2,
							roleImages[7]);
					GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 160, 3,
							roleImages[7]);

					g.setClip(0, 0, 240, 320);
					g.drawImage(roleImages[9], this.getWidth() / 2, 9, 17);

					g.setClip(0, 0, 240, 320);
					g.drawImage(roleImages[11], 69, 141, 20);

					/* 动画 */
					step = 8;
					short[] frameParts = GameEngine.actorFrames[0][GameEngine.actorAnimations[0][previewAnim][previewFrame]];

					/* 区域 */
					short[] regionData = new short[4];
					for (int i = 0; i < frameParts.length / 4; i++) {
						int idx = i << 2;
						int regionIndex = Math.abs(frameParts[idx + 1]) - 1;
						regionIndex <<= 2;
						for (int j = 0; j < 4; j++) {/* 映射帧的区域 */
							regionData[j] = GameEngine.actorClips[0][regionIndex + j];
						}
						/* 取方向 */
						byte flip = Sprite.quadrant(frameParts[idx],
								frameParts[idx + 1]);
						Image img;
						if ((regionIndex = (short) Math.abs(frameParts[idx])) == 0) {
							switch (previewGuardian) {
							case 1:
								step = 9;
								img = actorImages[18];
								break;
							case 2:
								step = 10;
								img = actorImages[19];
								break;
							case 3:
								step = 11;
								img = actorImages[20];
								break;
							case 4:
								step = 12;
								img = actorImages[21];
								break;
							default:
								img = actorImages[regionIndex];
								break;
							}
						} else {
							step = 13;
							img = actorImages[regionIndex];
						}
						GameEngine.drawSprite(g, regionData, frameParts[idx + 2] + 102,
								frameParts[idx + 3] + 60 + 166, flip, img);
					}
					/* 帧进位 */
					if (previewFrame < GameEngine.actorAnimations[0][previewAnim].length - 1) {
						step = 14;
						previewFrame++;
					} else {
						step = 15;
						previewFrame = 0;
						// Each time a loop of the animation finishes, previewStepFrames counts it. Once
						// the count reaches the repeat count of the current previewSequences entry,
						// previewStep moves to the next entry, the count starts again, and that
						// entry's first byte becomes previewAnim. Past the last entry the position
						// returns to entry 0.
						if (previewStepFrames++ >= previewSequences[previewGuardian][previewStep][1]) {
							previewStep++;
							previewStepFrames = 0;
						}
						if (previewStep >= previewSequences[previewGuardian].length) {
							previewStep = 0;
						}
						previewAnim = previewSequences[previewGuardian][previewStep][0];
					}
					/* 菜单 */
					g.setClip(0, 0, 240, 320);
					g.drawImage(roleImages[2], 0, 28, 20);
					// The selected row gets the highlight bar, its icon cell from a 6-cell sheet
					// and four label lines, each drawn twice 1 px apart as a shadow. Other rows
					// get the plain bar.
					for (int i = 0; i < 5; i++) {
						if (i == cursorPos) {
							step = 16;
							g.drawImage(roleImages[3], 12, 29 + cursorPos
									* roleImages[4].getHeight(), 20);
							step = 40;
							this.drawTiledImage(g, 29, 46 + cursorPos
									* roleImages[4].getHeight(), roleImages[5]
									.getWidth()
									/ 6, roleImages[5].getHeight(), cursorPos,
									roleImages[5]);
							g.setClip(0, 0, 240, 320);
							g.setFont(this.font);
							for (int j = 0; j < 4; j++) {
								step = 41;
								g.setColor(1849400);
								g.drawString(weaponDescriptions[cursorPos][j], 73,
										50 + j * 19, 20);
								g.setColor(7135456);
								g.drawString(weaponDescriptions[cursorPos][j], 72,
										49 + j * 19, 20);

							}
						} else {
							g.setClip(0, 0, 240, 320);
							step = 42;
							g.drawImage(roleImages[4], 16, 29 + i
									* roleImages[4].getHeight(), 20);
							this.drawTiledImage(g, 29, 45 + i
									* roleImages[4].getHeight(), 15, 17, i,
									roleImages[5]);
							g.setClip(0, 0, 240, 320);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("bug1==").append(step)
					.toString());
		}
	}

	/**
	 * Draws a bobbing marker above companion whenever a player other than companion exists and
	 * the stage has sprite info. It then draws the counter panel for the missionCounters row whose key
	 * equals GameEngine.missionIndex.
	 */
	private void paintMissionHud(Graphics g) {
		g.setFont(font);
		g.setClip(0, 0, 240, 320);
		int markerOffsetX;
		if (player != null && GameEngine.companionSpawns[stage] != null
				&& !player.equals(this.companion)) {
			if (this.tipBobStep < this.animTable.length - 1) {
				this.tipBobStep++;
			} else {
				this.tipBobStep = 0;
			}

			// Bit 0 of flags clear shifts the marker 12 px left. The y offset follows animOffsets
			// so the marker bobs as tipBobStep cycles.
			markerOffsetX = (companion.flags & 1) == 0 ? -12 : 0;
			this.drawTiledImage(g, companion.posX - cameraX + markerOffsetX,
					companion.posY - cameraY - 80
							+ this.animOffsets[this.tipBobStep],
					this.tipMarkerImage.getWidth() / 4,
					this.tipMarkerImage.getHeight(), this.animTable[this.tipBobStep],
					this.tipMarkerImage);

		}

		for (int i = 0; i < missionCounters.length; i++) {
			if (GameEngine.missionIndex == this.missionCounters[i][0]) {
				this.drawTiledImage(g, 2, 2,
						panelImages[4].getWidth() / 4,
						panelImages[4].getHeight(), this.missionCounters[i][1],
						panelImages[4]);
				g.setClip(0, 0, 240, 320);
				// The digits start 3 px right of the icon, which is a quarter of panelImages[4]
				// wide. The digit strip holds 10 glyphs side by side.
				int countX = 2 + panelImages[4].getWidth() / 4 + 3;
				int countY = 10;
				this.drawNumber(g, panelImages[6], countX,
						countY, panelImages[6].getWidth() / 10,
						panelImages[6].getHeight(),
						GameEngine.missionProgress[GameEngine.missionIndex], 20);
				g.setClip(0, 0, 240, 320);
				g.drawImage(panelImages[5], countX + 13, countY - 2, 20);
				this.drawNumber(g, panelImages[6], countX + 14, countY,
						panelImages[6].getWidth() / 10,
						panelImages[6].getHeight(), this.missionCounters[i][2], 2);
			}
		}
		g.setClip(0, 0, 240, 320);

	}

	/**
	 * Paints the music setting screen: background, title, a fixed strip, and two 18×18 choice boxes 65 px
	 * apart. The highlight sits at 80 + choice*65, so choice 0 covers the box at x = 80 and choice
	 * 1 the box at x = 145.
	 */
	private void paintMusicSetting(Graphics g) {
		g.setClip(0, 0, 240, 320);

		this.drawBackground(g);

		g.setClip(0, 0, 240, 320);
		g.drawImage(buttonImages[2], buttonImages[2].getWidth() -20, 45, 17);
		
		g.setClip(0, 0, 240, 320);
		GameEngine.drawRegionAt(g, 0, 198, 96, 18, 75, 100, 0, buttonImages[3]);

		g.setClip(0, 0, 240, 320);
		GameEngine.drawRegionAt(g, 36, 0, 18, 18, 80, 160, 0, buttonImages[4]);
		GameEngine.drawRegionAt(g, 54, 0, 18, 18, 145, 160, 0, buttonImages[4]);
		this.drawTiledImage(g, 80 + choice * 65, 160, 18, 18, choice,
				buttonImages[4]);

		g.setClip(0, 0, 240, 320);
		g.setFont(font);

		this.drawButtons(g, 2);
	}

    /**
     * Draws the two soft-key captions at y 290, left one centred at x 25 and right one at x 215
     * (anchor 17 is TOP|HCENTER). 0 draws both, 1 only the left, 2 only the right, and any other
     * value draws nothing.
     */
    final void drawButtons(Graphics gfx, int softKeys) {
        switch(softKeys) {
            case 0:
                gfx.setColor(255, 255, 255);
                gfx.drawString("\u786e\u5b9a", 25, 290, 17);
                gfx.drawString("\u8fd4\u56de", 215, 290, 17);
                break;
            case 1:
                gfx.setColor(255, 255, 255);
                gfx.drawString("\u786e\u5b9a", 25, 290, 17);
                break;
            case 2:
                gfx.setColor(255, 255, 255);
                gfx.drawString("\u8fd4\u56de", 215, 290, 17);
        }

    }

    /**
     * Draws tile idx from a sheet laid out in rows of image.getWidth()/tileW tiles. The clip
     * limits output to one tile, and the sheet is offset so that tile lands at screenX, screenY.
     * For example, with a 64-pixel-wide sheet and tileW 16 there are 4 tiles per row, so idx 6 is
     * column 2, row 1, and the sheet is drawn at screenX-32, screenY-tileH. The clip is left set,
     * so callers must reset it afterwards.
     */
    static void drawTiledImage(Graphics gfx, int screenX, int screenY, int tileW, int tileH, int idx, Image image) {
        int tilesPerRow = image.getWidth() / tileW;
        gfx.setClip(screenX, screenY, tileW, tileH);
        gfx.drawImage(image, screenX - idx % tilesPerRow * tileW, screenY - idx / tilesPerRow * tileH, 20);
    }

    /**
     * Paints the whole frame in layer order, so later layers cover earlier ones. Any exception
     * aborts the rest of the frame and prints the last step reached; the sprite layer has its own
     * handler so its failures do not stop later layers.
     */
    private void renderFrame(Graphics gfx) {
        // last reached drawing step, printed when drawing fails
        int step = 0;

        try {
            // Resets every coveredTiles cell before any layer runs, so the grid starts each frame all
            // false.
            for (int row = 0; row < this.coveredTiles.length; ++row) {
                for (int col = 0; col < this.coveredTiles[row].length; ++col) {
                    this.coveredTiles[row][col] = false;
                }
            }

            step = 1;
            if (this.fullRedraw) {
                // Full redraw covers the tiles under the 240x320 view at 16 pixels per tile. With
                // cameraX 100: left is 6, right is 340/16+1 = 22, clamped to mapCols. Negative
                // camera values clamp to 0.
                int left = this.cameraX / 16 < 0 ? 0 : this.cameraX / 16;
                int top = this.cameraY / 16 < 0 ? 0 : this.cameraY / 16;
                int right = (this.cameraX + 240) / 16 + 1 > this.mapCols ? this.mapCols : (this.cameraX + 240) / 16 + 1;
                int bottom = (this.cameraY + 320) / 16 + 1 > this.mapRows ? this.mapRows : (this.cameraY + 320) / 16 + 1;
                this.paintTileRange(this.bufferGraphics, left, top, right, bottom);
                this.fullRedraw = false;
            } else {
                // Same range as the full redraw, except that right and bottom are rounded up only
                // when the view edge falls inside a tile. With cameraX 100 that gives ceil(340/16)
                // = 22.
                this.viewStartCol = this.cameraX / 16;
                if (this.viewStartCol < 0) {
                    this.viewStartCol = 0;
                }

                this.viewStartRow = this.cameraY / 16;
                if (this.viewStartRow < 0) {
                    this.viewStartRow = 0;
                }

                this.viewEndCol = (this.cameraX + 240) / 16;
                if ((this.cameraX + 240) % 16 != 0) {
                    ++this.viewEndCol;
                }

                if (this.viewEndCol > this.mapCols) {
                    this.viewEndCol = this.mapCols;
                }

                this.viewEndRow = (this.cameraY + 320) / 16;
                if ((this.cameraY + 320) % 16 != 0) {
                    ++this.viewEndRow;
                }

                if (this.viewEndRow > this.mapRows) {
                    this.viewEndRow = this.mapRows;
                }

                // camera moved: shift the old frame and repaint only the uncovered tiles
                if (this.drawnCameraX != this.cameraX || this.drawnCameraY != this.cameraY) {
                    // Each shift is the previous camera minus the new camera, so the old picture
                    // moves opposite to the camera. Moving right from 96 to 100 gives shiftX -4.
                    int shiftX = 0;
                    int shiftY = 0;
                    if (this.cameraX > this.drawnCameraX) {
                        shiftX = this.drawnCameraX - this.cameraX;
                    } else if (this.cameraX < this.drawnCameraX) {
                        shiftX = this.drawnCameraX - this.cameraX;
                    }

                    if (this.cameraY > this.drawnCameraY) {
                        shiftY = this.drawnCameraY - this.cameraY;
                    } else if (this.cameraY < this.drawnCameraY) {
                        shiftY = this.drawnCameraY - this.cameraY;
                    }

                    // Copies the old screen into backBuffer at the shifted position, then paints
                    // only the strips that the shift uncovered.
                    this.backGraphics.setClip(0, 0, 240, 320);
                    this.backGraphics.drawImage(this.screenImage, shiftX, shiftY, 20);
                    if (this.cameraX > this.drawnCameraX) {
                        // Moving right exposes columns from the old right edge to the new one.
                        // From 96 to 100 that is column (96+240)/16 = 21 up to viewEndCol 22.
                        this.paintTileRange(this.backGraphics, (this.drawnCameraX + 240) / 16, this.viewStartRow, this.viewEndCol, this.viewEndRow);
                    } else if (this.cameraX < this.drawnCameraX) {
                        // Moving left exposes columns from the new left edge up to one past the
                        // old left column.
                        this.paintTileRange(this.backGraphics, this.viewStartCol, this.viewStartRow, this.drawnCameraX / 16 + 1, this.viewEndRow);
                    }

                    if (this.cameraY > this.drawnCameraY) {
                        // Moving down exposes rows from the old bottom edge, and moving up exposes
                        // rows from the new top edge to one past the old top row.
                        this.paintTileRange(this.backGraphics, this.viewStartCol, (this.drawnCameraY + 320) / 16, this.viewEndCol, this.viewEndRow);
                    } else if (this.cameraY < this.drawnCameraY) {
                        this.paintTileRange(this.backGraphics, this.viewStartCol, this.viewStartRow, this.viewEndCol, this.drawnCameraY / 16 + 1);
                    }

                    // Copies the patched backBuffer back through bufferGraphics, so the next frame
                    // shifts from this result.
                    this.bufferGraphics.setClip(0, 0, 240, 320);
                    this.bufferGraphics.drawImage(this.backBuffer, 0, 0, 20);
                }
            }

            // Recording the camera only after the map is drawn makes the next frame's shift
            // relative to what is now on screen.
            gfx.drawImage(this.screenImage, 0, 0, 20);
            this.drawnCameraX = this.cameraX;
            this.drawnCameraY = this.cameraY;
            step = 2;
            drawSprites(gfx, this.pickups);
            step = 3;
            drawSprites(gfx, this.hudSprites);
            step = 4;
            Monster[] plates = this.plates;
            if (plates != null) {
                for (int i = 0; i < plates.length; ++i) {
                    if (plates[i].active) {
                        plates[i].draw(gfx);
                    }
                }
            }

            step = 5;
            drawSpritesAndMark(gfx, this.switches);
            step = 6;
            Platform[] ridePlatforms = this.ridePlatforms;
            if (ridePlatforms != null) {
                // Platforms are drawn only if active and overlapping the view bounds.
                this.viewRect = this.getViewBounds();

                for (int i = 0; i < ridePlatforms.length; ++i) {
                    if (ridePlatforms[i].active && rectsOverlap(ridePlatforms[i].getBounds(), this.viewRect)) {
                        ridePlatforms[i].draw(gfx);
                    }
                }
            }

            step = 7;
            Platform[] platforms = this.platforms;
            if (platforms != null) {
                this.viewRect = this.getViewBounds();

                for (int i = 0; i < platforms.length; ++i) {
                    if (platforms[i].active && rectsOverlap(platforms[i].getBounds(), this.viewRect)) {
                        platforms[i].draw(gfx);
                        // Platforms in state 2 pass their bounds, one pixel shorter at the bottom,
                        // to markCoveredTiles.
                        if (platforms[i].state == 2) {
                            int[] bounds = platforms[i].getBounds();
                            this.markCoveredTiles(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3] - 1);
                        }
                    }
                }
            }

            step = 8;
            Bullet[] shots = this.bullets;
            if (shots != null) {
                // Bullets are culled against getExtendedViewRect rather than the plain view bounds.
                this.viewRect = this.getExtendedViewRect();

                for (int i = 0; i < shots.length; ++i) {
                    if (shots[i].active && rectsOverlap(shots[i].getBounds(), this.viewRect)) {
                        shots[i].draw(gfx);
                        // A bullet in state 4 marks a rectangle that extends 80 pixels past its
                        // right edge.
                        if (shots[i].state == 4) {
                            int[] bounds = shots[i].getBounds();
                            this.markCoveredTiles(bounds[0], bounds[1], bounds[0] + bounds[2] + 80, bounds[1] + bounds[3] - 1);
                        }
                    }
                }
            }

            step = 9;
            if (this.walkers != null) {
                this.viewRect = this.getViewBounds();

                for (int i = 0; i < this.walkers.length; ++i) {
                    if (this.walkers[i].active && rectsOverlap(this.walkers[i].getBounds(), this.viewRect)) {
                        this.walkers[i].draw(gfx);
                    }
                }
            }

            step = 10;
            Monster[] scenery = this.scenery;
            if (scenery != null) {
                this.viewRect = this.getViewBounds();

                for (int i = 0; i < scenery.length; ++i) {
                    // Pause buttons have no active check, so every element that overlaps the view
                    // is drawn.
                    if (rectsOverlap(scenery[i].getBounds(), this.viewRect)) {
                        scenery[i].draw(gfx);
                    }
                }
            }

            step = 11;
            Door[] traps = this.traps;
            if (traps != null) {
                this.viewRect = this.getViewBounds();

                for (int i = 0; i < traps.length; ++i) {
                    // Doors are culled by getHitBox but mark tiles using getBounds.
                    if (traps[i].active && rectsOverlap(traps[i].getHitBox(), this.viewRect)) {
                        traps[i].draw(gfx);
                        // Kind 7 marks its bounds extended 30 pixels down. Kind 0 marks a wider
                        // area: 30 to the left, 40 to the right and 30 down.
                        if (traps[i].kind == 7) {
                            int[] bounds = traps[i].getBounds();
                            this.markCoveredTiles(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3] + 30 - 1);
                        }

                        if (traps[i].kind == 0) {
                            int[] bounds = traps[i].getBounds();
                            this.markCoveredTiles(bounds[0] - 30, bounds[1], bounds[0] + bounds[2] + 40, bounds[1] + bounds[3] + 30);
                        }
                    }
                }
            }

            step = 12;
            drawVisibleSprites(gfx, this.particles);
            step = 13;
            Monster[] targets = this.targets;
            if (targets != null) {
                for (int i = 0; i < targets.length; ++i) {
                    if (targets[i].active) {
                        targets[i].draw(gfx);
                    }
                }
            }

            step = 14;
            if (this.bosses != null) {
                this.viewRect = this.getViewBounds();

                for (int i = 0; i < this.bosses.length; ++i) {
                    // Effects are drawn whenever they are non-null, active, inPlay and visible,
                    // without any view culling, and each one marks its getBounds(true) rectangle.
                    if (this.bosses[i] != null && this.bosses[i].active && this.bosses[i].inPlay && this.bosses[i].visible) {
                        if (this.stage == 3 || this.stage == 7 || this.stage == 11) {
                            this.bosses[i].draw(gfx);
                            int[] bounds = this.bosses[i].getBounds(true);
                            this.markCoveredTiles(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3] - 1);
                        } else {
                            this.bosses[i].draw(gfx);
                            int[] bounds = this.bosses[i].getBounds(true);
                            this.markCoveredTiles(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3] - 1);
                        }
                    }
                }
            }

            step = 15;
            if (this.goals != null) {
                this.viewRect = this.getViewBounds();

                for (int i = 0; i < this.goals.length; ++i) {
                    if (this.goals[i] != null && this.goals[i].active && rectsOverlap(this.goals[i].getBounds(), this.viewRect)) {
                        this.goals[i].draw(gfx);
                    }
                }
            }

            step = 16;
            // debugStep records how far the current sprite got, so the inner handler can report
            // where an exception was thrown.
            this.debugStep = 0;

            try {
                for (int i = 0; i < this.sprites.length; ++i) {
                    if (this.sprites[i] != null) {
                        this.debugStep = 1;
                        if (this.sprites[i].inPlay && this.sprites[i].visible) {
                            int[] bounds;
                            // In stages 3, 15 and 23 sprites are drawn without culling. In other
                            // stages they must overlap the view bounds.
                            if (this.stage == 3 || this.stage == 15 || this.stage == 23) {
                                this.debugStep = 2;
                                this.sprites[i].draw(gfx);
                                this.debugStep = 3;
                                bounds = this.sprites[i].getBounds(true);
                                this.debugStep = 4;
                                int x1 = bounds[0];
                                this.debugStep = 5;
                                int y1 = bounds[1];
                                this.debugStep = 6;
                                int x2 = bounds[0] + bounds[2];
                                this.debugStep = 7;
                                int y2 = bounds[1] + bounds[3] - 1;
                                this.debugStep = 8;
                                this.markCoveredTiles(x1, y1, x2, y2);
                            } else if (rectsOverlap(this.sprites[i].getBounds(true), this.getViewBounds())) {
                                this.debugStep = 9;
                                this.sprites[i].draw(gfx);
                                this.debugStep = 10;
                                bounds = this.sprites[i].getBounds(true);
                                this.debugStep = 11;
                                int x1 = bounds[0];
                                this.debugStep = 12;
                                int y1 = bounds[1];
                                this.debugStep = 13;
                                int x2 = bounds[0] + bounds[2];
                                this.debugStep = 14;
                                int y2 = bounds[1] + bounds[3] - 1;
                                this.debugStep = 15;
                                this.markCoveredTiles(x1, y1, x2, y2);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("ex==========" + e + "bug=====" + this.debugStep);
            }

            step = 17;
            drawProps(gfx, this.doors);
            step = 18;
            drawSpritesAndMark(gfx, this.playerBullets);
            step = 19;
            drawVisibleSprites(gfx, this.gates);
            step = 20;
            repaintCoveredTiles(gfx);
            step = 21;
            paintHud(gfx);
            step = 22;
            // dialogLine indexes GameEngine.dialogLines, and -1 means no dialog is shown.
            if (this.dialogVisible && this.dialogLine != -1) {
                gfx.setFont(this.font);
                this.drawTextBox(gfx, GameEngine.dialogLines[this.dialogLine], 14, 50, 268435455, this.dialogBoxMode, 3, 19);
                gfx.setClip(0, 0, 240, 320);
                // dialogBlinkIndex advances once per frame and wraps to 0 after the last entry of
                // blinkPattern.
                if (this.dialogBlinkIndex < this.blinkPattern.length - 1) {
                    ++this.dialogBlinkIndex;
                } else {
                    this.dialogBlinkIndex = 0;
                }

                if (this.blinkPattern[this.dialogBlinkIndex] == 1) {
                    gfx.drawImage(this.roleImages[6], 220, 120, 20);
                }
            }

            step = 23;
            gfx.setClip(0, 0, 240, 320);
            // letterbox bars while scrolling in or out
            bars: {
                if (this.phase == 8 || this.phase == 9) {
                    gfx.setColor(10246457);
                    gfx.drawLine(0, 160 - this.barOffset, 240, 160 - this.barOffset);
                    gfx.drawLine(0, 161 + this.barOffset, 240, 161 + this.barOffset);
                    gfx.setColor(4334608);
                    gfx.drawLine(0, 159 - this.barOffset, 240, 159 - this.barOffset);
                    gfx.drawLine(0, 162 + this.barOffset, 240, 162 + this.barOffset);
                    gfx.setColor(527368);
                    gfx.fillRect(0, 0, 240, 159 - this.barOffset);
                    gfx.fillRect(0, 163 + this.barOffset, 240, 163 - this.barOffset);
                    // When closing, the gap shrinks by 5 per frame. From 75 it reaches 0 after 15
                    // frames, and on the following frame the player action is reset to 0 and phase
                    // returns to 2.
                    if (this.barClosing) {
                        if (this.barOffset == 0) {
                            switch (this.phase) {
                                case 8:
                                case 9:
                                    this.player.setAction((byte) 0);
                                    this.phase = 2;
                                    this.barClosing = false;
                                    this.barOffset = 0;
                                    this.barCounter = 0;
                                    break;
                                default:
                                    break;
                            }
                            break bars;
                        }

                        // Because barClosing is still true after this step, the opening step below
                        // is skipped on the same frame.
                        this.barOffset -= 5;
                    }

                    if (this.barOffset != 75 && !this.barClosing) {
                        this.barOffset += 5;
                    }
                }
            }

            step = 24;
            drawObjects(gfx, this.overlays);
            step = 25;
            paintMissionHud(gfx);
            step = 26;
            // labelRequested is cleared at the end of this block, so the label is drawn only on
            // frames where the caller sets it again.
            if (this.labelRequested) {
                ++this.labelTicks;
                if (this.labelTicks != 0 && this.labelTicks % 2 == 0) {
                    ++this.labelFrames;
                }

                if (this.labelActive) {
                    // After more than 10 label frames the label is ended and labelTicks is reset
                    // to 0.
                    if (this.labelFrames <= 10) {
                        gfx.setClip(0, 0, 240, 320);
                        gfx.setColor(8385559);
                        gfx.setFont(this.font);
                        if (this.panelImages[0] == null) {
                            this.panelImages[0] = GameEngine.loadImage("/res/oth0.png");
                        }
                        // labelZone[1] is a world Y position made screen-relative by subtracting
                        // cameraY. labelZone[5] selects both the text in GameEngine.hintLines
                        // and its vertical offset in labelOffsetsY, and the panel image's offset is
                        // stored 6 entries later in labelOffsetsY.
                        gfx.drawImage(this.panelImages[0], this.getWidth() / 2, this.labelZone[1] - this.cameraY + this.labelOffsetsY[this.labelZone[5] + 6], 17);
                        gfx.drawString(GameEngine.hintLines[this.labelZone[5]], this.getWidth() / 2, this.labelZone[1] - this.cameraY + this.labelOffsetsY[this.labelZone[5]], 17);
                    } else {
                        this.labelTicks = 0;
                        this.labelActive = false;
                    }
                }

                this.labelRequested = false;
            }

            step = 27;
            // Works like the block above but reads its position and text index from altLabelZone,
            // and is controlled by altLabelRequested and altLabelActive. The two blocks share
            // labelTicks and labelFrames.
            if (this.altLabelRequested) {
                ++this.labelTicks;
                if (this.labelTicks != 0 && this.labelTicks % 2 == 0) {
                    ++this.labelFrames;
                }

                if (this.altLabelActive) {
                    if (this.labelFrames <= 10) {
                        gfx.setClip(0, 0, 240, 320);
                        gfx.setColor(8385559);
                        gfx.setFont(this.font);
                        if (this.panelImages[0] == null) {
                            this.panelImages[0] = GameEngine.loadImage("/res/oth0.png");
                        }
                        gfx.drawImage(this.panelImages[0], this.getWidth() / 2, this.altLabelZone[1] - this.cameraY + this.labelOffsetsY[this.altLabelZone[5] + 6], 17);
                        gfx.drawString(GameEngine.hintLines[this.altLabelZone[5]], this.getWidth() / 2, this.altLabelZone[1] - this.cameraY + this.labelOffsetsY[this.altLabelZone[5]], 17);
                    } else {
                        this.labelTicks = 0;
                        this.altLabelActive = false;
                    }
                }

                this.altLabelRequested = false;
            }

            gfx.setClip(0, 0, 240, 320);
            // The hint panel is shown only while credits is positive and upgradeHintDone is
            // false. After 200 frames upgradeHintDone is set, so the hint never appears again.
            if (!this.upgradeHintDone && this.credits > 0) {
                step = 28;
                if (this.panelImages[0] == null) {
                    this.panelImages[0] = GameEngine.loadImage("/res/oth0.png");
                }

                gfx.drawImage(this.panelImages[0], 120, 270, 17);
                gfx.setColor(8385559);
                ++this.upgradeHintTimer;
                if (this.upgradeHintTimer > 200) {
                    this.upgradeHintTimer = 0;
                    this.upgradeHintDone = true;
                }

                gfx.drawString("\u53f3\u8f6f\u952e\u5f39\u51fa\u673a\u80fd\u56fe", 120, 272, 17);
            }
        } catch (Exception e) {
            System.out.println("bug88===" + step + e);
        }
    }

    /**
     * Unlike the other helpers, this one calls getViewBounds separately for each element and does
     * not update viewRect.
     */
    private void drawObjects(Graphics gfx, Effect[] effects) {
        if (effects != null) {
            for (int i = 0; i < effects.length; ++i) {
                if (effects[i].active && rectsOverlap(effects[i].getBounds(), this.getViewBounds())) {
                    effects[i].draw(gfx);
                }
            }

        }
    }

    /**
     * Draws active doors that overlap the view. Unlike the door layer in renderFrame, it never
     * calls markCoveredTiles.
     */
    private void drawProps(Graphics gfx, Door[] props) {
        if (props != null) {
            this.viewRect = this.getViewBounds();

            for (int i = 0; i < props.length; ++i) {
                if (props[i].active && rectsOverlap(props[i].getBounds(), this.viewRect)) {
                    props[i].draw(gfx);
                }
            }

        }
    }

    /**
     * Shared by the Monster-typed layers: draws active elements overlapping the view bounds, which
     * are stored in viewRect first.
     */
    private void drawSprites(Graphics gfx, Monster[] sprites) {
        if (sprites != null) {
            this.viewRect = this.getViewBounds();

            for (int i = 0; i < sprites.length; ++i) {
                if (sprites[i].active && rectsOverlap(sprites[i].getBounds(), this.viewRect)) {
                    sprites[i].draw(gfx);
                }
            }

        }
    }

    /**
     * Any exception while drawing this layer is caught and ignored, so the rest of the frame still
     * draws. Elements in state 4 mark their bounds extended 80 pixels to the right, the same as
     * the bullet layer.
     */
    private void drawSpritesAndMark(Graphics gfx, Sprite[] actors) {
        try {
            if (actors != null) {
                this.viewRect = this.getViewBounds();

                for (int i = 0; i < actors.length; ++i) {
                    if (actors[i].active && rectsOverlap(actors[i].getBounds(), this.viewRect)) {
                        actors[i].draw(gfx);
                        if (actors[i].state == 4) {
                            int[] bounds = actors[i].getBounds();
                            this.markCoveredTiles(bounds[0], bounds[1], bounds[0] + bounds[2] + 80, bounds[1] + bounds[3] - 1);
                        }
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Same culling and drawing as drawSpritesAndMark but without tile marking or exception handling.
     */
    private void drawVisibleSprites(Graphics gfx, Sprite[] actors) {
        if (actors != null) {
            this.viewRect = this.getViewBounds();

            for (int i = 0; i < actors.length; ++i) {
                if (actors[i].active && rectsOverlap(actors[i].getBounds(), this.viewRect)) {
                    actors[i].draw(gfx);
                }
            }

        }
    }


   /**
    * Draws the 2x4 achievement grid, a blinking highlight around cursorIndex, and the three tip
    * strings for the selected slot. Slot index is (row << 2) + col, so row 1, col 2 is slot 6,
    * drawn at (140, 140).
    */
   private void paintAchievements(Graphics g) {
      ++this.frameCounter;
      g.drawImage(this.actorImages[27], 0, 0, 20);

      int col;
      for(int row = 0; row < 2; ++row) {
         for(col = 0; col < 4; ++col) {
            if(this.achievements[(row << 2) + col] != -1) {
               // Earned icons come from the top two rows of 31-pixel cells in medalImage, and
               // locked icons from the two rows below (source y 62 and 93).
               GameEngine.drawRegionAt(g, 0 + col * 31, 0 + row * 31, 31, 31, 20 + col * 60, 60 + row * 80, 0, this.medalImage);
            } else {
               GameEngine.drawRegionAt(g, 0 + col * 31, 62 + row * 31, 31, 31, 20 + col * 60, 60 + row * 80, 0, this.medalImage);
            }
         }
      }

      g.setClip(0, 0, 240, 320);
      // The highlight alternates between two frames: on even frames a 37x39 cell at source x 0, on
      // odd frames a 35x37 cell at source x 37.
      if(this.frameCounter % 2 == 0) {
         if(this.cursorIndex < 4) {
            GameEngine.drawRegionAt(g, 31 * (this.frameCounter % 2), 124, 37, 39, 18 + 60 * this.cursorIndex, 57 + this.cursorIndex / 4 * 31, 0, this.medalImage);
         } else {
            // For slots 4-7, cursorIndex / 4 is 1, so the highlight moves down 80 pixels to the
            // second row; for slots 0-3 the term is 0.
            GameEngine.drawRegionAt(g, 31 * (this.frameCounter % 2), 124, 37, 39, 18 + 60 * (this.cursorIndex - 4), 57 + this.cursorIndex / 4 * 80, 0, this.medalImage);
         }
      } else if(this.cursorIndex < 4) {
         GameEngine.drawRegionAt(g, 37 * (this.frameCounter % 2), 124, 35, 37, 18 + 60 * this.cursorIndex, 57 + this.cursorIndex / 4 * 60, 0, this.medalImage);
      } else {
         GameEngine.drawRegionAt(g, 37 * (this.frameCounter % 2), 124, 35, 37, 18 + 60 * (this.cursorIndex - 4), 57 + this.cursorIndex / 4 * 80, 0, this.medalImage);
      }

      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);

      for(int i = 0; i < medalTexts.length; ++i) {
         g.setFont(this.font);
         // medalTexts is read in three blocks of eight: index 16+n is the title, 8+n is the
         // description, and n is the text shown under the label.
         g.drawString(medalTexts[16 + cursorIndex], 120, 30, 17);
         g.drawString(medalTexts[8 + cursorIndex], 120, 180, 17);
         g.drawString(medalTexts[cursorIndex], 120, 220, 17);
         g.drawString("获得方法:", 120, 200, 17);
      }

      g.drawString("返回", 190, 280, 20);
   }


   /**
    * Animates the five menu rows sliding in, shows the cursor and labels once they are in place,
    * and after confirmation slides them out and switches to phase 2.
    */
   private void paintPauseMenu(Graphics g) {
      this.renderFrame(g);
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      
      
      if(this.confirmed) {
         int i;
         for(i = 4; i >= this.firstLeavingRow; --i) {
            // Outgoing rows share slideOutX, which grows by 10 per frame, so each moving row sits at
            // slideOutX minus its own start offset.
            g.drawImage(this.pauseMenuImages[0], this.slideOutX - this.menuRowOffsets[i], 86 + i*30, 20);
         }

         for(i = 0; i < this.firstLeavingRow; ++i) {
            g.drawImage(this.pauseMenuImages[0], this.getWidth() / 2, 86 + i*30, 17);
         }

         slideOutX += 10;   
         if (this.firstLeavingRow <= 0) {
 			this.firstLeavingRow = 0;
 		} else {
 			this.firstLeavingRow--;
 		}

 		// Leaves only when row 0 has moved past the 240-pixel width; the level and GM images are
 		// freed first, then phase becomes 2.
 		if (this.slideOutX-menuRowOffsets[0] >= 240) {

 			this.animFrame = 0;
 			clearMenuImages();
            GameEngine.unloadGmImages();
 			this.phase = 2;
            return;
 		} 
      } else{
         // 如果未完全铺开，先铺符合要求的长度
         int i;
         for(i = 0; i <= 4; ++i) {
            // While a row's position is under 76 it is drawn left-anchored and keeps moving; from
            // 76 on it is drawn centred, so rows snap to the middle.
            if (this.menuRowOffsets[i] + this.slideInX < 76) {
               g.drawImage(this.pauseMenuImages[0], this.menuRowOffsets[i] + this.slideInX, 86 + i*30, 20);
            } else if (!this.allShown && this.menuRowOffsets[i] + this.slideInX == 86) {
               g.drawImage(this.pauseMenuImages[0], this.getWidth() / 2-2, 86 + i*30, 17);
               if (i == 4) {
                  this.allShown = true;
               }
            } else {
               g.drawImage(this.pauseMenuImages[0], this.getWidth() / 2, 86 + i*30, 17);
            }
         }

         // 全部就位后绘制光标与选项
         if (this.allShown) {
            int row;

            for (row = 0; row < 5; ++row) {
               if (row == this.cursorPos) {
                  // The cursor shows on every other call because animFrame is bumped on each test.
                  if (this.animFrame++ % 2 == 0) {
                     GameEngine.drawRegionAt(g, 0, 0, this.pauseMenuImages[1].getWidth() / 2, this.pauseMenuImages[1].getHeight() / 3, 78, 88 + 30*row, 0, this.pauseMenuImages[1]);
                  }

               }
            }

            g.setClip(0, 0, 240, 320);
            g.setColor(9213084);

            for (row = 0; row <= 4; ++row) {
               g.drawString("" + this.pauseMenuLabels[row], 82, 88 + row*30, 20);

            }
            // Returning here skips the slideInX increase, so the rows stop moving once all are
            // shown.
            return;
         }
         this.slideInX += 10;
      }
   }

   // Draws a number digit by digit from right to left; align 2 shifts the start by the text width.
   private static void drawNumber(Graphics g, Image image, int x, int y, int digitWidth, int height, int value, int align) {
      // Example: value 305, digitWidth 7, align 2 gives text "305" and a start of x + 24 - 3 = x +
      // 21; 5 is drawn there, 0 at x + 13 and 3 at x + 5.
      String text = value + "";
      int drawX = x;
      if(align == 2) {
         drawX = x + (digitWidth + 1) * text.length() - digitWidth / 2;
      }

      do {
         g.setClip(drawX, y, digitWidth, height);
         // The image is a strip of digits 0-9, each digitWidth wide; the clip shows one digit
         // while the strip is shifted left by digit * digitWidth.
         g.drawImage(image, drawX - value % 10 * digitWidth, y, 20);
         value /= 10;
         drawX -= digitWidth + 1;
      } while(value != 0);

   }

   
    //绘制文字
   private void drawTextBox(Graphics g, String text, int x, int y, int color, int mode, int lines, int lineHeight) {
      // Typewriter reveal: charIndex and pageShown persist between calls, so each call shows one more
      // character until the limit is passed, then the full allowed span is shown.
      if(this.pageShown) {
         this.charIndex = this.revealLimit + 1;
      } else {
         int limit;
         if((limit = lines * this.charsPerLine + this.scrolledRows * this.charsPerLine) >= text.length()) {
            limit = text.length() - 1;
         }

         if(this.charIndex <= limit) {
            ++this.charIndex;
         } else {
            this.pageShown = true;
         }

         this.revealLimit = limit;
      }

      // Mode 1 draws the box image as-is; any other mode draws it with transform 1 through
      // drawRegionAt.
      if(mode == 1) {
         g.setClip(0, 0, 240, 320);
         g.drawImage(this.dialogImages[0], 0, 40, 20);
      } else {
         GameEngine.drawRegionAt(g, 0, 0, this.dialogImages[0].getWidth(), this.dialogImages[0].getHeight(), 0, 40, 1, this.dialogImages[0]);
      }
      this.shownText = text.substring(0, this.charIndex);// 取文字加载数度
      // A black copy one pixel down and right is drawn first, so it shows as a shadow under the
      // coloured text.
      g.setColor(0);
      this.drawWrappedText(g, x + 1, y + 1, this.shownText, lines, 19);
      g.setColor(color);
      this.drawWrappedText(g, x, y, this.shownText, lines, 19);
   }
   // 按每行 charsPerLine 个字分行绘制
   private void drawWrappedText(Graphics g, int x, int y, String text, int lines, int lineHeight) {
      g.setClip(0, 0, 240, 320);
 
      // Holds at most 30 wrapped rows; lastRowIndex ends as the index of the last row filled.
      String[] rows = new String[30];
      g.setClip(0, 0, 240, 320);

      int start = 0;
      int count = 0;
      this.lastRowIndex = 0;

      for(int i = 0; i < text.length(); ++i) {
         // 换行：当前这一行填满了最大字数，则换下一行
         if(count == this.charsPerLine) {
            ++this.lastRowIndex;
            start = i;
            count = 0;
         }

         // The current row is rewritten with each added character. Example: charsPerLine 10 and 25
         // characters give rows 0-9, 10-19 and 20-24, and lastRowIndex is 2.
         rows[this.lastRowIndex] = text.substring(start, i + 1);
         ++count;
      }

      for(int line = 0; line < lines; ++line) {
         // Rows are drawn starting at firstShownRow, which scrolls the window of visible rows.
         if(rows[this.firstShownRow + line] != null) {
            g.drawString(rows[this.firstShownRow + line], x, y + line * lineHeight, 20);
         }
      }

   }

   private void paintLoading(Graphics g) {
      g.setFont(this.font);
      // One 120x160 quarter image fills the screen: it is drawn plainly top-left and with
      // transforms 1, 2 and 3 in the other quarters.
      g.drawImage(this.buttonImages[1], 0, 0, 20);
      GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 0, 1, this.buttonImages[1]);
      GameEngine.drawRegionAt(g, 0, 0, 120, 160, 0, 160, 2, this.buttonImages[1]);
      GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 160, 3, this.buttonImages[1]);
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.panelImages[1], 0, 294, 20);

      // 先画阴影，再画文字
      g.setColor(1849400);
      g.drawString(this.controlsText[0], this.getWidth() / 2 + 1, 61, 17);
      g.drawString(this.controlsText[1], 14, 90, 20);
      g.drawString(this.controlsText[2], 14, 110, 20);
      g.drawString(this.controlsText[3], 14, 130, 20);
      g.drawString(this.controlsText[4], 14, 150, 20);
      g.drawString(this.controlsText[5], 14, 170, 20);
      g.setColor(7135456);
      g.drawString(this.controlsText[0], this.getWidth() / 2, 60, 17);
      g.drawString(this.controlsText[1], 13, 89, 20);
      g.drawString(this.controlsText[2], 13, 109, 20);
      g.drawString(this.controlsText[3], 13, 129, 20);
      g.drawString(this.controlsText[4], 13, 149, 20);
      g.drawString(this.controlsText[5], 13, 169, 20);

      // 进度条每两帧前进一次，最长 114 段
      ++this.blinkTick;
      // blinkTick is reset to 0 on even ticks, so the bar advances every second frame, by 1
      // normally or 3 with GameEngine.ready.
      if(this.blinkTick % 2 == 0) {
         if(this.loadingBarFill < 114) {
            if(GameEngine.ready) {
               this.loadingBarFill += 2;
            }
            ++this.loadingBarFill;
         }

         if(this.loadingBarFill >= 114) {
            this.loadingBarFill = 114;
         }

         this.blinkTick = 0;
      }

      if(this.loadingBarFill > 0) {
         // Draws loadingBarFill + 1 slices of 2 pixels from x 4, so the full bar of 115 slices spans x
         // 4 to 233.
         for(int i = 0; i <= this.loadingBarFill; ++i) {
            GameEngine.drawRegionAt(g, i << 1, 0, 2, 15, (i << 1) + 4, 302, 0, this.panelImages[3]);
         }
      }

      g.setClip(0, 0, 240, 320);
      g.setFont(this.font);
      g.setColor(16711680);
      // Just after an even tick blinkTick is 0, so the message switches between white and the
      // other colour every frame.
      if(this.blinkTick % 2 == 0) {
         g.setColor(16777215);
      } else {
         g.setColor(123106627);
      }

      g.drawString(GameEngine.menuTexts[22], 120, 270, 17);
   }

   private void paintTextPage(Graphics g, int screen) {
      g.setClip(0, 0, 240, 320);
      g.setFont(this.font);
      g.drawImage(this.buttonImages[1], 0, 0, 20);

      // 镜像绘制背景的其余三块
      GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 0, 1, this.buttonImages[1]);
      GameEngine.drawRegionAt(g, 0, 0, 120, 160, 0, 160, 2, this.buttonImages[1]);
      GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 160, 3, this.buttonImages[1]);

      g.setClip(0, 0, 240, 320);
      int i;

      switch(screen) {
      case 0:
         g.setColor(14196872);
         //绘制标题文本
         this.drawLines(g, GameEngine.helpLines, this.getWidth() / 2, this.textScrollY, 17);
         break;
      case 1:
          g.setColor(14196872);
          for (i = 0; i < this.creditsText.length; ++i) {
             g.drawString(this.creditsText[i], this.getWidth() / 2, 100 + i * 25, 17);
          }
        break;
      default:
         break;
      }

      this.drawButtons(g, 2);

      if(this.animFrame++ % 2 == 0) {
         g.setColor(11538894);
         g.drawLine(220, 310, 226, 310);
         g.drawLine(221, 311, 225, 311);
         g.drawLine(222, 312, 224, 312);
         g.drawLine(223, 313, 223, 313);
      }

   }
   
   // 按字体行高的 1.5 倍逐行绘制
   private void drawLines(Graphics g, String[] lines, int x, int y, int anchor) {
      for(int i = 0; i < lines.length; ++i) {
         // The gap is the font height plus half of it, using integer division; a 16-pixel font
         // gives 24-pixel rows.
         g.drawString(lines[i], x, y + i * (this.font.getHeight() + this.font.getHeight() / 2), anchor);
      }

   }

   /**
    * Redraws the upper layer of compound tiles in cells that markCoveredTiles flagged, except
    * compound tiles whose kind is 1.
    */
   private void repaintCoveredTiles(Graphics g) {
      int firstCol = this.cameraX / 16;
      int firstRow = this.cameraY / 16;

      for(int gridX = 0; gridX < this.coveredTiles.length; ++gridX) {
         for(int gridY = 0; gridY < this.coveredTiles[gridX].length; ++gridY) {
            if(this.coveredTiles[gridX][gridY]) {
               int row = gridY + firstRow;
               int col = gridX + firstCol;
               byte cell;
               int tile;
               if((cell = this.mapCells[row * this.mapCols + col]) >= 0) {
                  // Shift binds looser than minus, so this reads entry (cell - 1) * 2, the graphic
                  // half of the pair; a negative cell negates the tile to request mirroring.
                  tile = this.cellDefs[cell - 1 << 1];
               } else {
                  tile = -this.cellDefs[Math.abs(cell) - 1 << 1];
               }

               // Tiles at or below minus the tilesetIndex length are compound. Example: tile -120 with
               // 100 tilesetIndex entries gives frame 127 - 120 = 7.
               if(tile <= -this.tilesetIndex.length) {
                  int frame = 127 - Math.abs(tile);
                  byte topTile = this.compoundTiles[frame][2];
                  byte kind = this.compoundTiles[frame][0];
                  if(kind != 1) {
                     this.paintTile(g, topTile, (col << 4) - this.cameraX, (row << 4) - this.cameraY);
                  }
               }
            }
         }
      }

   }

   /**
    * Flags coveredTiles cells for map tiles inside the given pixel rectangle that have a nonzero tileAt
    * value and overlap the rectangle from getViewBounds. Cells are relative to the camera's first
    * tile.
    */
   private void markCoveredTiles(int left, int top, int right, int bottom) {
      int firstRow = toTileY(top);
      int lastRow = toTileY(bottom);
      int firstCol = toTile(left);
      int lastCol = toTile(right);
      int cameraCol = cameraX / 16;
      int cameraRow = cameraY / 16;
      int[] view = this.getViewBounds();

      for(int row = firstRow; row <= lastRow; ++row) {
         for(int col = firstCol; col <= lastCol; ++col) {
            if(this.tileAt(col, row) != 0) {
               int tileY = row << 4;
               int tileX = col << 4;
               tileRect[0] = tileX;
               tileRect[1] = tileY;
               tileRect[2]=16;
               tileRect[3]= 16;
               
               // The grid-size checks keep a tile past the grid's right or bottom edge from being
               // written.
               if(rectsOverlap(tileRect, view) && col - cameraCol < this.coveredTiles.length && row - cameraRow < this.coveredTiles[0].length) {
                  this.coveredTiles[col - cameraCol][row - cameraRow] = true;
               }
            }
         }
      }

   }

   private void paintHud(Graphics g) {
      if(this.phase != 1) {
         g.setClip(0, 0, 240, 320);
         // Skipped entirely in phase 1. The icon frame is one fifth of numberImages[6], picked
         // through slotOrder by hero.subType.
         g.drawImage(this.numberImages[0], 0, 285, 20);
         drawTiledImage(g, 6, 298, this.numberImages[6].getWidth() / 5, this.numberImages[6].getHeight(), this.slotOrder[this.hero.subType], this.numberImages[6]);
         g.setClip(0, 0, 240, 320);
         g.drawImage(this.numberImages[1], 87 + this.player.hpBonus, 311, 20);
         int i;
         // One numberImages[2] mark is drawn per full 10 of bonus, at 10-pixel steps from x 87.
         if(this.player.hpBonus / 10 != 0) {
            for(i = 0; i < this.player.hpBonus / 10; ++i) {
               g.drawImage(this.numberImages[2], 87 + i * 10, 311, 20);
            }
         }

         // hudIconFrame cycles through the frames of animation 11, wrapping to 0 after the last
         // frame that spriteAnimations[11][1] allows.
         if(this.hudIconFrame < GameEngine.spriteAnimations[11][1].length - 1) {
            ++this.hudIconFrame;
         } else {
            this.hudIconFrame = 0;
         }

         short[] parts;
         short[] clip;
         byte transform;
         if(this.phase != 12) {
            parts = GameEngine.spriteFrames[11][this.hudIconFrame];
            // Each part is four shorts: two values that choose the transform through
            // Sprite.quadrant, then x and y offsets from (196, 6); the absolute value of the
            // second short, minus one, selects the clip.
            for(i = 0; i < parts.length / 4; ++i) {
               clip = GameEngine.spriteClips[11][Math.abs(parts[(i << 2) + 1]) - 1];
               transform = Sprite.quadrant(parts[i << 2], parts[(i << 2) + 1]);
               GameEngine.drawSprite(g, clip, parts[(i << 2) + 2] + 240 - 44, parts[(i << 2) + 3] + 6, transform, this.textImages[8]);
            }

            g.setClip(0, 0, 240, 320);
            drawNumber(g, this.numberImages[5], 212, 7, 7, this.numberImages[5].getHeight(), Actor.collected, 2);
         }

         g.setClip(0, 0, 240, 320);
         // Bar width is hpBarWidth * hp / maxHp, so maxHp must not be 0. Example: 50 * 100 /
         // 200 gives a 25-pixel bar; nothing is drawn at 0 or below.
         if((i = this.player.hpBarWidth * this.player.hp / this.player.maxHp) > 0) {
            drawTiledImage(g, 30, 313, i, 6, 0, this.numberImages[3]);
         }

         g.setClip(0, 0, 240, 320);
      }
   }

   

   private void paintTileRange(Graphics g, int startCol, int startRow, int endCol, int endRow) {
      // End column and end row are exclusive; if any part of the range lies outside the map,
      // nothing is drawn.
      if(startCol >= 0 && endCol <= this.mapCols && startRow >= 0 && endRow <= this.mapRows) {
         for(int row = startRow; row < endRow; ++row) {
            int y = (row << 4) - this.cameraY;
            for(int col = startCol; col < endCol; ++col) {
               int x = (col << 4) - this.cameraX;
               byte cell;
               int tile;
               if((cell = this.mapCells[row * this.mapCols + col]) >= 0) {
                  tile = this.cellDefs[cell - 1 << 1];
               } else {
                  tile = -this.cellDefs[Math.abs(cell) - 1 << 1];
               }

               // Ordinary tiles have a magnitude below the tilesetIndex length; 0 is empty. Compound
               // tiles draw their lower layer and then their upper layer.
               if(Math.abs(tile) < this.tilesetIndex.length & tile != 0) {
                  this.paintTile(g, tile, x, y);
               } else if(tile <= -this.tilesetIndex.length) {
                  int frame = 127 - Math.abs(tile);
                  this.paintTile(g, this.compoundTiles[frame][1], x, y);
                  this.paintTile(g, this.compoundTiles[frame][2], x, y);
               }
            }
         }
      }

   }

   private void paintTile(Graphics g, int tile, int x, int y) {
      if(tile > 0) {
         // tilesetIndex values are 1-based positions in the tileset, read row by row with tilesPerRow
         // tiles per row. Example: 8 per row, value 11 gives source (32, 16); a negative tile uses
         // transform 1.
         GameEngine.drawRegionAt(g, (this.tilesetIndex[tile] - 1) % this.tilesPerRow << 4, (this.tilesetIndex[tile] - 1) / this.tilesPerRow << 4, 16, 16, x, y, 0, this.tilesetImage);
      } else {
         GameEngine.drawRegionAt(g, (this.tilesetIndex[Math.abs(tile)] - 1) % this.tilesPerRow << 4, (this.tilesetIndex[Math.abs(tile)] - 1) / this.tilesPerRow << 4, 16, 16, x, y, 1, this.tilesetImage);
      }

   }

   static int toTile(int pixel) {
      // For negative pixels one is subtracted after the division, so -5 maps to tile -1 rather
      // than 0.
      return pixel < 0?pixel / 16 - 1:pixel / 16;
   }

   static int toTileY(int pixel) {
      return pixel < 0?pixel / 16 - 1:pixel / 16;
   }

   final int tileAt(int col, int row) {
      // Returns the odd entry of the cell's pair, the same for mirrored and unmirrored cells, and
      // 0 for cells outside the map.
      return col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows?this.cellDefs[(Math.abs(this.mapCells[row * this.mapCols + col]) - 1 << 1) + 1]:0;
   }

   /**
    * Tests the player's attack rectangle against live Boss sprites and the two effect slots. Each
    * hit marks the player as interacting, may set an action on the target, and applies rollDamage,
    * which is rolled once per target hit.
    */
   final boolean hitEnemies(int[] rect) {
      boolean hit = false;

      int i;
      for(i = 0; i < this.sprites.length; ++i) {
         if(this.sprites[i] instanceof Boss && !((Boss)this.sprites[i]).dead && this.sprites[i].state != 11) {
            // A kind-8 enemy in state 7 makes the whole call return false at once, dropping any
            // hit already found in this call.
            if(this.sprites[i].kind == 8 && this.sprites[i].state == 7) {
               return false;
            }

            if(Sprite.rectsOverlap(this.sprites[i].getBounds(true), rect)) {
               hit = true;
               this.player.hitLanded = true;
               if(this.sprites[i].variant == 2) {
                  this.player.attacking = true;
                  // Frame 46 at counter 7 of the player's animation picks action 13 for the
                  // target; other frames pick action 10.
                  if(this.player.frameIndex == 46 && this.player.frameCounter == 7) {
                     this.sprites[i].setAction((byte)13);
                  } else {
                     this.sprites[i].setAction((byte)10);
                  }
               } else if(this.sprites[i].variant == 1 && this.sprites[i].state != 12) {
                  ((Boss)this.sprites[i]).pendingHit = true;
               }

               ((Boss)this.sprites[i]).takeDamage(this.player.rollDamage());
            }
         }
      }

      if(GameEngine.stageBosses[this.stage] != null) {
         for(i = 0; i < this.bosses.length; ++i) {
            if(this.bosses[i] != null && this.bosses[i].inPlay && Sprite.rectsOverlap(this.bosses[i].getBounds(true), rect)) {
               hit = true;
               this.player.hitLanded = true;
               // Effect targets take damage before their action is set, the reverse of the sprite
               // loop above.
               this.bosses[i].takeDamage(this.player.rollDamage());
               if(this.bosses[i].variant == 2) {
                  this.player.attacking = true;
                  if(this.player.frameIndex == 46 && this.player.frameCounter == 7) {
                     this.bosses[i].setAction((byte)13);
                  } else {
                     this.bosses[i].setAction((byte)10);
                  }
               }
            }
         }
      }

      return hit;
   }

   final void hurtPlayer(int[] rect, int damage) {
      // The player takes damage only when enabled, overlapping the rectangle, and not a subType-2
      // player in state 8.
      if(Sprite.rectsOverlap(this.player.getBounds(true), rect) && this.player.enabled && (this.player.subType != 2 || this.player.state != 8)) {
         this.player.takeDamage(damage);
      }

   }

   

   final void startLoading(byte mode) {
      // The menu state is set before loading starts, and the load mode is stored in loadMode only
      // after startLoading returns.
      this.setGameState((byte)6, 0);
      GameEngine.startLoading(mode);
      this.loadMode = mode;
   }

  

	/**
	 * Finds the first map region that overlaps rect and either flags missionProgress[0] on stage 0
	 * or loads pendingLevel and entryIndex from that row's columns 4 and 5; later overlapping regions
	 * are ignored.
	 */
	final void checkExits(int[] rect)
	{
		if(GameEngine.mapExits != null) {
			for(int i = 0; i < GameEngine.mapExits.length; ++i) 	{
				// Only the first four columns form the rectangle, so extra columns never affect
				// the overlap test.
				int[] area = new int[4];
				
				for(int j = 0; j < area.length; ++j) 		{
					area[j] = GameEngine.mapExits[i][j];
				}
				
				if(Sprite.rectsOverlap(rect, area)) 	{
					if(stage == 0) {
						GameEngine.missionProgress[0] = 1;
						return;
					}
					
					pendingLevel = (byte)GameEngine.mapExits[i][4];
					entryIndex = (byte)GameEngine.mapExits[i][5];
					return;
				}
			}
			
		}
	}
	
	
	/**
	 * Returns true on the first overlapping box; every entry of doors must be non-null, because
	 * entries are not checked.
	 */
	final boolean touchesOpenDoor(int[] rect)
	{
		if(doors != null) {

			for(int i = 0; i < doors.length; ++i) 
			{
				if (Sprite.rectsOverlap(rect, doors[i].getRect())) 
				{
					return true;
				}


			}
			
		}
		return false;
	}
	
	
	/**
	 * Copies each current-stage row of labelZones into labelZone and tests it; index 4 of
	 * labelZone is never written here, so it keeps whatever value it already had.
	 */
	final boolean matchesLabelZone(int[] rect)
	{
for(int i = 0; i < labelZones.length; ++i) 
{
 

	 if (stage == labelZones[i][4]) {
		labelZone[0] = labelZones[i][0];
		labelZone[1] = labelZones[i][1];
		labelZone[2] = labelZones[i][2];
		labelZone[3] = labelZones[i][3];
		labelZone[5] = labelZones[i][5];
		
		if(Sprite.rectsOverlap(rect, labelZone)) 
		{
				
			return true;
		}
	}


}

return false;
	}
	
	
	/**
	 * Works like matchesLabelZone, but uses altLabelZones and the scratch array altLabelZone.
	 */
	final boolean matchesAltLabelZone(int[] rect)
	{
		for(int i = 0; i < altLabelZones.length; ++i) 
		{
			
			if (stage == altLabelZones[i][4]) {
				altLabelZone[0] = altLabelZones[i][0];
				altLabelZone[1] = altLabelZones[i][1];
				altLabelZone[2] = altLabelZones[i][2];
				altLabelZone[3] = altLabelZones[i][3];
				altLabelZone[5] = altLabelZones[i][5];
				
				if(Sprite.rectsOverlap(rect, altLabelZone)) 
				{
					return true;
				}
			}


		}
		
		return false;
	}
	
	
	
	
	
	
	/**
	 * Returns the first active sprite whose bounds overlap rect, or null when the array is null or
	 * nothing overlaps.
	 */
	static Sprite findHit(int[] rect, Sprite[] sprites)
	{
		if(sprites != null) {

			for(int i = 0; i < sprites.length; ++i) 
			{
				
				if(sprites[i].active && Sprite.rectsOverlap(rect, sprites[i].getBounds())) 
				{
					return sprites[i];
				}

			}
			
		}
		return null;
	}
	
	
	
	
	/**
	 * Unlike findHit, this skips null slots and null bounds and tests with the four bounds
	 * values through hitsRect.
	 */
	final Platform findPlatform(int[] rect)
	{
		if(platforms != null) {

			for(int i = 0; i < platforms.length; ++i) 
			{
				
				if(platforms[i] != null) {
					int[] bounds = platforms[i].getBounds();
					
					if(bounds != null && platforms[i].active && Sprite.hitsRect(bounds[0], bounds[1], bounds[2], bounds[3], rect))
					{
						return platforms[i];
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * A kind of -1 means no effect; if all five debris slots are in use, nothing spawns and no
	 * error is raised.
	 */
	final void spawnDrop(int x, int y, byte kind)
	{
		if (kind != -1) {
			Debris debris = (Debris)acquire(particles);
			
			if(debris != null) {
				debris.posX = x;
				debris.posY = y;
				debris.width = 22;
				debris.height = 11;
				debris.kind = kind;
				debris.dropSpeed = 7;
				debris.active = true;
				// The extra effect is offset from the debris by -1 on x and +8 on y.
				Effect.spawnEffect(debris.posX - 1, debris.posY + 8, 2, 12, 0);
			}
		}
	}

	
	
	/**
	 * Type 0 flips a box, 1 flips a platforms entry and 2 flips a ridePlatforms entry; any other
	 * type is ignored.
	 */
	final void toggleItem(int type, int index)
	{
		switch (type) {
		case 0:
			doors[index].open = !doors[index].open;
			break;
		case 1:
			platforms[index].enabled = !platforms[index].enabled;
			break;
		case 2:
			Platform platform = ridePlatforms[index];
			// Any non-zero state becomes 0, so a state of 2 toggles to 0, not to 1.
			platform.state = (byte)(platform.state == 0 ? 1 : 0);
			break;
		}
	}
	
	
	/**
	 * Mirrors the lead within 240, so 60 becomes 180; calling it twice restores the value.
	 */
	final void flipCameraLead()
	{
		cameraLead = (short)(240 - cameraLead);
	}
	
	
	/**
	 * Refills the player's health and, on stages 3, 15 and 23, marks a missionProgress slot (4, 7 or
	 * 10) and queues scene 20.
	 */
	final void onBossDefeated()
	{
		running = true;
		player.hp = player.maxHp;
		switch(stage) {
		case 3:
			pendingScript = 20;
			GameEngine.missionProgress[4] = 1;
			break;
		case 15:
			pendingScript = 20;
			GameEngine.missionProgress[7] = 1;
			break;
		case 23:
			pendingScript = 20;
			GameEngine.missionProgress[10] = 1;
		}
		
		// All ten bullet slots must already be filled, since each one is read without a null
		// check.
		for(int i = 0; i < bullets.length; ++i) 
		{
			
			if(bullets[i].active) 
			{
				bullets[i].active = false;
			}

		}
		

	}
	
	
	public final void run()
	{
		// Frame loop, about 50 ms per frame, until the game is quit
		while(!exitRequested) {
			long frameEnd = System.currentTimeMillis() + 50L;
			
			// musicOn is cleared at the end of every frame, so after the first frame only active
			// keeps the dispatch running.
			if(keyPending || active) {
				stateSwitch:
				switch(gameState) {
				case 1:
					// titleMode 1 waits for any key, then drops buttonImages[0] and moves on to the
					// selectable menu.
					switch (titleMode) {
					case 1:
						if (keyCode != 0) {
							buttonImages[0] = null;
							titleMode = 2;
						}
						break;
					case 2:
						switch (keyCode) {
						case 1:
						case 2:
							// Keys 1 and 2 move cursorPos within 0 to 7, and menuIndex follows it.
							updateSelection(0, 7, keyCode);
							menuIndex = cursorPos;
							break;
						case 5:
						case 7:
								switch (menuIndex) {
								// A new game zeroes the static score counters and both grids
								// before entering state 10.
								case 0:
									{
										rankScore = 0;
										enemyKillCount = 0;
										crystalTotal = 0;
										Actor.collected = 0;
										Actor.bonusPoints = 0;
										continuing = false;
										initScene();
										pendingLevel = 0;
										entryIndex = 0;
										choice = 0;
										for(int row = 0; row < upgradePoints.length; ++row) 	
										{
											for(int col = 0; col < upgradePoints[row].length; ++col) 					
											{
												upgradePoints[row][col] = 0;
												upgradeLevels[row][col] = 0;
											}
										}
										
										setGameState((byte) 10, menuIndex);
										break;
									}
								case 1:
									menuIndex = 0;

										// If noSavedGame is false, the scene loads directly
										// instead of opening state 11.
										if (noSavedGame) {
											
											setGameState((byte) 11, 1);
										} else {
											loadingBarFill = 0;
											continuing = true;
											initScene();
											entryIndex = 0;
											startLoading((byte) 2);
									}
									break;
								case 2:
									setGameState((byte) 2, menuIndex);
									break;
								case 3:
										// savedMenuCursor keeps the menu cursor so that state 9 can
										// restore it on back.
										savedMenuCursor = cursorPos;
									if (musicPlaying) {
										choice = 0;
									} else {
										choice = 1;
									}
									setGameState((byte) 9, menuIndex);
									break;
								case 4:
									setGameState((byte) 3, menuIndex);
									break;
								case 5:
									try {
										setGameState((byte) 53, menuIndex);
									} catch (Exception ex) {
										System.out.println("ex1 error = " + ex);
									}
									break;
								case 6:
									try {
										Start.instance.platformRequest(ChannelInfo.urlList[0]);
									} catch (Exception ex) {
										System.out.println("QQ游戏中心 URL error = " + ex);
									}
									break;
								case 7:
									// Setting paused ends the while loop, which leads to
									// destroyApp.
									exitRequested = true;
									break;
								}
							break;
						}

						keyReleased(0);
						break;
					}
					break;
				case 2:
				case 3:
					switch (keyCode) {
					// States 2 and 3 are excluded from the key clearing at the end of the frame,
					// so textScrollSpeed stays 8 only while key 2 is held.
					case 2:
						textScrollSpeed = 8;
						break;
					case 6:
						animFrame = 0; 
						titleMode = 2;
						setGameState((byte)1,  menuIndex);
						break;
						default:
							textScrollSpeed = 2;
							break;
						
					}


					break;
				case 4:
					GameEngine.stopMusic(true);
					break;
				case 5:
						switch (phase) {
						case 0:
							// The static entry makes the celebration run once, even across several
							// visits to phase 0.
							if (achievements[7] != 1) {
								achievements[7] = 1;

								startCelebration(0);
							}

							int key = keyCode;

							if (key != 0) {
								bannersSliding = true;
								clearBannerImages();
								resources.unloadAll();
								resources.loadMenuImages();
								// The medal armed above is shown and saved first; its end action
								// (celebrationNext 0) opens the main menu.
								if (celebrationNext == 0) {
									currentAchievement = 7;
									saveRecords();
									setScene((byte) 13);
								} else {
									setGameState((byte) 1, 0);
								}
							}

							keyReleased(0);
							// Breaking out of stateSwitch skips the controller.update that follows
							// the phase switch.
							break stateSwitch;
							
						case 1:
							switch (keyCode) {
							case 5:
								loadingBarFill = 0;

								continuing = true;
								initScene(); 
								entryIndex = 0;
								GameEngine.missionProgress[0] = 0;
								pendingLevel = stage;
								startLoading ((byte) 2);

								break;
								
							case 6:
								bannersSliding = true;
								clearBannerImages();
								resources.unloadAll();
								resources.loadMenuImages();
								setGameState((byte) 1, 0);
								break;
							}
							keyReleased(0);
							break stateSwitch;
						case 2:
							player.handleAction(keyCode);

							handlePlaySoftKey(keyCode);
							break stateSwitch;
						case 3:
							handleDialogKey(keyCode);
							break stateSwitch;
						case 4:
							handleDialogKey(keyCode);
							break stateSwitch;
						case 5:
							handleDialogKey(keyCode);
							break stateSwitch;
						case 7:
							int pressed = keyCode;

							// The pause menu has sub-screens: 1 is the list, 2 is a grid, 3 is
							// sound and 4 is the help page.
							switch (pauseScreen) {
							case 1:
								// Input is ignored until every list entry is shown and while
								// confirmed is set.
								if (!allShown) {
									break;
								}

								if (!confirmed) {
									switch (pressed) {
									case 1:
									case 2:
										updateSelection(0, 4, pressed);
										menuIndex = cursorPos;
										break;
									case 5:
									case 7:
										switch (menuIndex) {
										case 0:
											confirmed = true;
											break;
										case 1:
											pauseScreen = 2;
											break;
										case 2:
											if (musicPlaying) {
												choice = 0;
											} else {
												choice = 1;
											}

											pauseScreen = 3;
											break;
										case 3:
											textScrollY = 320;
											pauseScreen = 4;
											break;
										case 4:
											animFrame = 0; 
											resources.unloadAll();
											resources.loadMenuImages();
											titleMode = 2;
											setGameState((byte)1, 0);
											cursorPos = 0;
											choice = 0;
											break;

										}
									}
									break;
								}
								break stateSwitch;



							case 2:
								switch (pressed) {
								// The grid is 4 columns by 2 rows of cells 0 to 7; left and right
								// clamp at the ends.
								case -3:
									cursorIndex--;

									if (cursorIndex < 0) {
										cursorIndex = 0;
									}
									break;
								case -4:

									cursorIndex++;

									if (cursorIndex > 7) {
										cursorIndex = 7;
									}
									break;
								case 1:
									// Moving up from row 0 would go negative, so it is undone; for
									// example 2-4 is -2, which returns to 2.
									cursorIndex -= 4;
									if (cursorIndex < 0) {
										cursorIndex += 4;
									}
									break;
								case 2:
									if(cursorIndex / 4 != 2) {
									// Moving down past the last cell is undone; for example 5+4 is
									// 9, which is above 7, so it returns to 5.
									cursorIndex += 4;
									if (cursorIndex > 7) {
										cursorIndex -= 4;
									}
									}
									break;
								case 6:
									pauseScreen = 1;
									break;
								}
								break;
							case 3:

								switch (keyCode)
								{
								// Right and left pick choice, and confirm applies it; a true
								// musicPlaying stops the music, and false starts it.
								case -4: 
									choice = 1;
									updateSelection(0, 1, choice);

									break;
								case -3: 
									choice = 0;

									break;
								case 5:
								case 7: 
									musicPlaying = choice != 0;
									if (musicPlaying) {
										GameEngine.stopMusic(true);
									} else {
										GameEngine.playMusic();
									}
									break; 
								case 6:
									// Back returns to the list with cursorPos set to 2, the sound
									// entry.
									cursorPos = 2;
									pauseScreen = 1;
									break;
								}
								
								break;
							case 4:
								// Back from the help page also resets textScrollY to 320, and key 2
								// raises textScrollSpeed just as in states 2 and 3.
								if(pressed == 6) {
									pauseScreen = 1;
									choice = 3;
									textScrollY = 320;
								}
								
								switch(pressed) {
								case 2:
									textScrollSpeed = 8;
									break;
								default:
									textScrollSpeed = 2;
									break;
								}
								break;
								
							}

							// The key is not cleared while pauseScreen is 4, so a held key keeps
							// acting on each frame.
							if (pauseScreen != 4) {
								keyReleased(0);
							}

							break stateSwitch;
							
						case 11:
							int selectKey = keyCode;
							// Level select ignores keys until briefingStep reaches stepSelect.
							if (briefingStep != stepSelect) {
								break stateSwitch;
							}

							switch (selectKey) {
							case 1:
							case 2:
								updateSelection(0, 4, selectKey);
								// Each cursor move derives previewGuardian and previewAnim through guardianAtRow
								// and previewStartAnims and zeroes previewFrame and the preview step counters.
								hero.subType = guardianAtRow[cursorPos];
								previewGuardian = hero.subType;
								previewAnim = previewStartAnims[previewGuardian];
								previewFrame = 0;
								previewStep = 0;
								previewStepFrames = 0;
								break;
							case 5:
							case 7:
								// A non-zero guardianLocks entry for the cursor sets the ChannelInfo
								// fields and unlocking and then opens scene 14; otherwise the
								// stage comes from missionLevels at missionIndex.
								if (GameEngine.guardianLocks[cursorPos] != 0) {

									debugMode = false;

									ChannelInfo.mobileNumber = "08";
									ChannelInfo.otherInfo = "01";

									unlocking = true;

									setScene((byte) 14);
									
									 startCelebration(11);


								} else {
									hero.subType = guardianAtRow[cursorPos];
									previewGuardian = hero.subType;
									pendingLevel = GameEngine.missionLevels[GameEngine.missionIndex];
									entryIndex = 0;
									startLoading((byte) 2);
								}
								break;
							}

							keyReleased(0);
							break stateSwitch;
							
						case 12:
							collectScore();
							break stateSwitch;
						
						// Phase 14 sets up the controller and then falls through to the shared
						// controller.update below.
						case 14:
							Controller.setMode(0);
							break;
						case 15:
							controller.update();
							break stateSwitch;
						// Phase 17 has no key handling of its own; only controller.update runs.
						case 17:
							break;
						
						case 18:
							handleUpgradeKeys();
							break stateSwitch;
						default:
							break stateSwitch;
						}
					controller.update();
					break;
					
				case 7:
					switch(keyCode) {
					case -4:
					case -3:
						updateSelection(0, 1, keyCode);
						// Left and right update choice, and musicPlaying follows it at once.
						musicPlaying = choice != 0;
						break;
					case 5:
					System.out.println("  5");
						GameEngine.playMusic();
						titleMode = 1;
						setGameState((byte) 14, menuIndex);
						break;
					case 6:
						titleMode = 1;
						setGameState((byte) 14, menuIndex);
						
						
						System.out.println("  5");
						break;
					}
					break;
				case 8:
					if(keyCode == 5) {
						if (musicPlaying) {
							GameEngine.playMusic();
						}
						
						 // Key 5 returns to the screen stored in interruptedState.
						 gameState= interruptedState;
					}
					
					
					keyReleased(0);
					break;
					
				case 9:
					
					
					switch(keyCode)
					{
					case -4: 
						choice = 1;
						updateSelection(0, 1, choice);
						break;
					case -3: 
						choice = 0;
						break;
					case 5:
					case 7: 
						musicPlaying = choice != 0;
						if (musicPlaying) {
							GameEngine.stopMusic(true);
						} else {
							GameEngine.playMusic();
						}
						break; 
					case 6:
						cursorPos = savedMenuCursor;
						savedMenuCursor  = -1;
						titleMode =2;
						setGameState((byte) 1, menuIndex); 
						break;
					}
					
					
					break;
				case 10:

					switch (keyCode) {

					case 6: 
						storyImages[0] = null;
						
						// Back drops the title image and starts load mode 11.
						startLoading((byte)11);
						
						break;
					}


					break;
				case 11:
					switch (keyCode) {
					case 6:
						titleMode = 2;

						setGameState((byte)1,  menuIndex);
						
						break;

					}
					break;
				case 13:
					switch (keyCode)
					{
					case 6: 
						setGameState((byte) 1, menuIndex);
						break;
					}


					break;
					
				case 15:
					controller.update();
					break;
				case 50:
					switch (keyCode)
					{


					case 6: 
						helpOpen = false;
						setGameState((byte) 1, menuIndex);
						break;



					// Help pages 50, 53, 54 and 55 form a ring: right moves 50→53→54→55→50, and
					// left goes the other way.
					case -4: 
						setGameState((byte) 53, menuIndex);
						
						break;
					case -3: 
						setGameState((byte) 55, menuIndex);
						break;
					}


					break;
				case 53:
					switch (keyCode)
					{


					case 6: 
						helpOpen = false;
						setGameState((byte) 1, menuIndex);
						break;



					case -4: 
						setGameState((byte) 54, menuIndex);
						break;
					case -3: 
						setGameState((byte) 50, menuIndex);
						break;
						
						
					}
					break;
					
				case 55:
					switch (keyCode)
					{

					case 5: 
						try 
						{//获取父MIDlet的实例，并调用其父类的平台请求方法请求指定地址
						Start.midlet.platformRequest("http://www.studio.example"); 
						 
						} 
						catch (Exception ex) 
						{ 	
							//异常处理
							System.out.println("QQ游戏中心 URL error = " + ex);
							}

						break;



					case -4: 
						setGameState((byte) 50, menuIndex);
						break;
					case -3: 
						setGameState((byte) 54, menuIndex);
						
						break;

					case 6: 
						setGameState((byte) 1, menuIndex);
						helpOpen = false;
						break;
					}



					break;
				
				case 54:
					switch (keyCode) {
					case 5:
						helpOpen = true;
						
						Controller.setMode(3);
						controller.step = 1;
						Controller.page = 1;
						
						gameState = 5; 
			        	// State and phase are set directly, skipping setGameState, so the next
			        	// frames run controller.update in phase 17.
			        	phase = 17;
						
						break;
					
					case -4: 
						setGameState((byte) 55, menuIndex);
						
						break;
					case -3: 
						setGameState((byte) 53, menuIndex);
						break;
					case 6: 
						helpOpen = false;
						setGameState((byte) 1, menuIndex);
						break;
					}
					
					break;
				}
				
					// Every other screen clears the key each frame so that one press acts once;
					// screens 2, 3 and 5 clear it in their own handlers or on purpose keep held
					// keys.
					if(gameState != 5 && gameState != 2 && gameState != 3)
					{
					keyReleased(0);
					}
				
				updateState();
				repaint();
				serviceRepaints();
				keyPending = false;
			}
			Thread.yield();
			
			// Spins until 50 ms have passed since the frame started; for example, 20 ms of work
			// leaves about 30 ms of waiting.
			while(frameEnd > System.currentTimeMillis()) {
				;
			}
		}
		// Reached only after paused is set; it ends the application.
		Start.instance.destroyApp(true);
		}
	

  private void paintUpgradeScreen(Graphics g) {
    try {
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      g.fillRect(0, 0, 240, 320);
      // backdropFrame cycles 1, 2, 0, 1, ..., so backgrounds 0 to 2 alternate as an animated backdrop.
      g.drawImage(this.backgrounds[
          ((this.backdropFrame > 1) ? (this.backdropFrame = 0) : ++this.backdropFrame)],
                              0, 0, 20);

      g.drawImage(this.backgrounds[4], 8, 4, 20);

      g.drawImage(this.backgrounds[6], 132, 16, 20);

      // backgrounds[7] is a strip of 41x18 titles; row upgradeCategory is the selected category.
      GameEngine.drawRegionAt(g, 0, this.upgradeCategory * 18, 41, 18, 156, 32, 0,
                   this.backgrounds[7]);

      for (int j = 0; j < 5; ++j) {
        // Icons are rotated so the selected category is in slot 0; with upgradeCategory 3 the slots show
        // icons 3, 4, 0, 1, 2.
        GameEngine.drawRegionAt(g, (this.upgradeCategory + j) % 5 * 24, 0, 24, 24,
                     this.upgradeLayout[4][j], 164, 0, this.backgrounds[8]);
      }

      GameEngine.drawRegionAt(g, this.upgradeLayout[0][this.upgradeCategory],
                   this.upgradeLayout[1][this.upgradeCategory], 60, 53, 99, 83, 0,
                   this.backgrounds[5]);
      // blinkTimer counts 1..15 then wraps to 0. Together with the test below, the blink region is
      // drawn only when the timer is 0, 13 or 15.
      this.blinkTimer = ((this.blinkTimer > 14) ? (this.blinkTimer = 0) :
                         ++this.blinkTimer);
      if ((this.blinkTimer % 15 == 0) || (this.blinkTimer % 13 == 0)) {
        GameEngine.drawRegionAt(g, this.blinkRects[this.upgradeCategory][0],
                     this.blinkRects[this.upgradeCategory][1],
                     this.blinkRects[this.upgradeCategory][2],
                     this.blinkRects[this.upgradeCategory][3],
                     this.upgradeLayout[5][this.upgradeCategory],
                     this.upgradeLayout[6][this.upgradeCategory], 0,
                     this.backgrounds[11]);
      }

      GameEngine.drawRegionAt(g, this.upgradePartRects[this.upgradeCategory][0],
                   this.upgradePartRects[this.upgradeCategory][1],
                   this.upgradePartRects[this.upgradeCategory][2],
                   this.upgradePartRects[this.upgradeCategory][3],
                   this.upgradeLayout[2][this.upgradeCategory],
                   this.upgradeLayout[3][this.upgradeCategory], 0,
                   this.backgrounds[10]);

      // Source and destination move with backdropFrame; at backdropFrame 2 the region starts at (0,18), is
      // 27 pixels wide and lands at x 166.
      GameEngine.drawRegionAt(g, 2 - this.backdropFrame, this.backdropFrame * 9,
                   23 + (this.backdropFrame << 1), 9, 168 - this.backdropFrame,
                   204, 0, this.backgrounds[9]);

      if (this.blinkTimer > 7) {
        GameEngine.drawRegionAt(g, 0, 0, 15, 15, 99, 64, 0,
                     this.textImages[8]);
      }
      else {
        GameEngine.drawRegionAt(g, 60, 0, 15, 15, 99, 66, 0,
                     this.textImages[8]);
      }

      g.setClip(0, 0, 240, 320);
      g.setFont(this.font);

      // progress markers reported if drawing fails
      this.paintStep = 1;

      short points = this.upgradePoints[this.hero.subType][this.upgradeCategory];

      this.paintStep = 2;

      int j = 0;
      // j becomes the cost of the current level. When the level equals the table length, j is the
      // last cost, so a maxed category shows a full bar.
      if (this.upgradeLevels[this.hero.subType][this.upgradeCategory] <
          this.costTable[this.upgradeCategory].length) {
        j = this.costTable[this.upgradeCategory][
            this.upgradeLevels[this.hero.subType][this.upgradeCategory]];
      }
      if (this.upgradeLevels[this.hero.subType][this.upgradeCategory] ==
          this.costTable[this.upgradeCategory].length) {
        j = this.costTable[this.upgradeCategory][
            this.upgradeLevels[this.hero.subType][this.upgradeCategory] - 1];
      }

      // progress bar filled proportionally to points spent on this level
      GameEngine.drawRegionAt(g, 0,
                   this.backgrounds[12].getHeight() -
                   this.backgrounds[12].getHeight() * points / j,
                   this.backgrounds[12].getWidth(),
                   this.backgrounds[12].getHeight() * points / j, 172,
                   154 - this.backgrounds[12].getHeight() * points / j, 0,
                   this.backgrounds[12]);

      g.setClip(0, 0, 240, 320);
      // Each number is first drawn in this colour and then redrawn in white one pixel to the
      // right, so the coloured copy shows at the edge.
      g.setColor(37103);
      g.drawString(this.credits + "", 120, 60, 0 | 0 | 20);
      g.drawString(points + "", 123, 137, 16 | 8);
      g.drawString(" / ", 124, 137, 0 | 0 | 20);
      g.drawString(j + "", 133, 137, 0 | 0 | 20);
      g.setColor(16777215);
      g.drawString(this.credits + "", 121, 60, 0 | 0 | 20);
      g.drawString(points + "", 124, 137, 16 | 8);
      g.drawString(" / ", 124, 137, 0 | 0 | 20);
      g.drawString(j + "", 134, 137, 0 | 0 | 20);

      g.drawImage(this.backgrounds[3], 240, 320, 32 | 8);

      g.setColor(16777215);
      this.paintStep = 3;
      g.drawString("等级: " + this.upgradeLevels[this.hero.subType][this.upgradeCategory], 22, 232, 0 | 0 | 20);
      g.setClip(18, 256, 204, 44);

      // scroll the description lines upward, wrapping back to the start
      this.descScrollY -= 1;
      for (int k = 0; k < this.descriptions[this.upgradeCategory].length; ++k) {
        if (260 + k * 23 + this.descScrollY < 50) {
          this.descScrollY = 0;
        }
        g.drawString(this.descriptions[this.upgradeCategory][k], 22,
                                 260 + k * 23 + this.descScrollY,
                                 0 | 0 | 20);
      }
    }
    catch (Exception e) {
      // paintStep tells which stage was reached before the exception.
      System.out.println(" ssssssssssss" + this.paintStep);
    }
  }

  private void handleUpgradeKeys() {
    switch (this.keyCode) {
      case -4:
        // Changing category restarts the description scroll; -4 steps forward and -3 back,
        // wrapping between 0 and 4.
        this.descScrollY = 0;
        if (++this.upgradeCategory > 4) {
          this.upgradeCategory = 0;
        }
        keyReleased(0);
        break;
      case -3:
        this.descScrollY = 0;
        if (--this.upgradeCategory < 0) {
          this.upgradeCategory = 4;
        }
        keyReleased(0);
        break;
      case 6:
        // Drops every background reference before switching phase to 2.
        for (int i = 0; i < this.backgrounds.length; ++i) {
          this.backgrounds[i] = null;
        }
        this.descScrollY = 0;
        System.out.println("  ddd  KEY_RIGHT_BUTTON6");
        this.confirmed = true;
        this.phase = 2;
        keyReleased(0);
        break;
      case 5:
        int i = 0;
        boolean spent = false;
        try
        {
          // spend one credit on the selected upgrade, levelling it up when full
          if (credits > 0) {
            i = 1;
            int j = this.upgradeLevels[this.hero.subType][this.upgradeCategory];
            i = 2;
            if (j <= this.costTable[this.upgradeCategory].length) {
              i = 3;
              // A credit is spent only while points are below the last cost, so a maxed category
              // consumes nothing. With costs {3,5}: at level 0, points go 2 to 3, the level
              // becomes 1 and points reset to 0.
              if ((this.upgradePoints[this.hero.subType][this.upgradeCategory] <
                   this.costTable[this.upgradeCategory][this.costTable[this.upgradeCategory].length -
                   1])) {
                this.credits -= 1;
                this.upgradePoints[this.hero.subType][this.upgradeCategory] = ((short)
                    (this.upgradePoints[this.hero.subType][this.upgradeCategory] + 1));
                spent = true;
                i = 4;
              }
              i = 5;

              if ((j < this.costTable[this.upgradeCategory].length) &&
                  (this.upgradePoints[this.hero.subType][this.upgradeCategory] ==
                   this.costTable[this.upgradeCategory][j])) {
                i = 6;
                this.upgradeLevels[this.hero.subType][this.upgradeCategory] += 1;
                // On the final level points are left at the cost, which keeps the bar full. With
                // costs {3,5}, reaching 5 at level 1 gives level 2 with 5/5 shown.
                if (j < this.costTable[this.upgradeCategory].length - 1) {
                  this.upgradePoints[this.hero.subType][this.upgradeCategory] = 0;
                }
              }
            }

          }
          // apply the effect of the selected upgrade's current level
          if (this.upgradeCategory == 0) {
            switch (this.upgradeLevels[this.hero.subType][this.upgradeCategory]) {
              case 1:
                healInterval = 60;
                break;
              case 2:
                healInterval = 50;
                break;
              case 3:
                healInterval = 40;
            }
          }
          else if (this.upgradeCategory == 1 && spent) {
            switch (this.upgradeLevels[this.hero.subType][this.upgradeCategory]) {
              case 1:
                // Each credit spent raises attack by a percentage of its current value, truncated
                // to short. At level 3, which uses x8, 200 becomes 200 + 1600/100 = 216.
                this.hero.attack = (short) (this.hero.attack +
                    this.hero.
                    attack * 3 / 100);
                break;
              case 2:
                this.hero.attack = (short) (this.hero.attack +
                    this.hero.
                    attack * 5 / 100);
                break;
              case 3:
                this.hero.attack = (short) (this.hero.attack +
                    (this.hero.
                     attack << 3) / 100);

                break;
              case 4:
                this.hero.attack = (short) (this.hero.attack +
                    this.hero.
                    attack * 12 / 100);

                break;
            }
          }
          else if (this.upgradeCategory == 2) {
            switch (this.upgradeLevels[this.hero.subType][this.upgradeCategory]) {
              case 1:
                critChance = 2;
                break;
              case 2:
                critChance = 5;
                break;
              case 3:
                critChance = 7;
                break;
              case 4:
                critChance = 9;
                break;
              case 5:
                critChance = 10;
            }

          }
          else if (this.upgradeCategory == 3) {
            switch (this.upgradeLevels[this.hero.subType][this.upgradeCategory]) {
              case 1:
                speedBonus = 2;
                break;
              case 2:
                speedBonus = 5;
                break;
              case 3:
                speedBonus = 8;

            }

          }
          else if (this.upgradeCategory == 4) {
            // Categories 3 and 4 both write speedBonus, so whichever was applied last holds.
            switch (this.upgradeLevels[this.hero.subType][this.upgradeCategory]) {
              case 1:
                speedBonus = 2;
                break;
              case 2:
                speedBonus = 5;
                break;
              case 3:
                speedBonus = 8;
            }

          }

        }
        catch (Exception e) {
          System.out.println("  deeee " + i);
        }

        keyReleased(0);
    }
  }

  private boolean loadProgress() {
    RecordStore store = null;
    try {
      // With createIfNecessary false, a missing store raises an exception and the method returns
      // false.
      if ((store = RecordStore.openRecordStore("hahaha", false))
          == null) {
        return false;
      }
      ByteArrayInputStream stream = new ByteArrayInputStream(
          store.getRecord(1));

      DataInputStream input = new DataInputStream(
          stream);

      // The record layout is an int of credits, then for each player row and category one byte of
      // points followed by one byte of level. The bytes are read as signed values.
      this.credits = input.readInt();
      for (int i = 0; i < this.upgradePoints.length; ++i) {
        for (int j = 0; j < this.upgradePoints[i].length; ++j) {
          this.upgradePoints[i][j] = input.readByte();
          this.upgradeLevels[i][j] = input.readByte();
        }
      }
      stream.close();
      input.close();

      store.closeRecordStore();
      return true;
    }
    catch (Exception localException) {
      System.err.println("read err ============== " + localException);
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
    return false;
  }

  public static int framePhase() {

    // The counter is only bounded here, not advanced; the result is always 0..14.
    if (globalFrames > 1000) {
      globalFrames = 0;
    }
    return globalFrames % 15;

  }

  public static int randomPercent(int min, int max) {
    int magnitude = 0x7FFFFFFF;
    // Masking clears the sign bit before the modulo, so the result is 0..99. For nextInt -5, the
    // masked value 2147483643 gives 43.
    return (random.nextInt() & magnitude) % 100;
  }

}

