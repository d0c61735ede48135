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

/**
 * Extending Canvas lets the platform deliver paint and key events to this object, and Runnable
 * lets a Thread run its run method as a loop.
 */
public final class GameState extends Canvas implements Runnable {
    byte[] levelData;
    byte[] tileData;
    byte[][] layerData;
    byte[] eventData;
    private boolean paused = false;
    private boolean actorsReady = true;
    private boolean musicOn = true;
    private boolean active = true;
    boolean gameOver2 = false;
    boolean levelCleared = false;
    boolean running = true;
    private byte selectedMenu;
    byte gameState;
    private byte menuCursor;
    byte phase;
    byte mapRows;
    byte mapCols;
    private byte shakeX;
    private byte saveSlot;
    /**
     * These four selectors start at -1, a value no array index can take, so an unset selection
     * cannot be confused with entry 0.
     */
    byte nextScene = -1;
    byte stage = -1;
    private byte focusIndex = -1;
    byte cursor = -1;
    private byte fadeStep;
    byte menuIndex2;
    /**
     * Byte counters hold only -128 to 127, so an itemCount incremented past 127 wraps to -128
     * instead of growing.
     */
    private byte itemCount = 0;
    private short pendingX;
    private short animFrame = 0;
    private short mapWidth;
    private short mapHeight;
    private short cameraLead;
    /**
     * Short counters such as stepCounter wrap after 32767 in the same way.
     */
    private short stepCounter = 0;
    private short barWidth = 320;
    short scrollStep;
    private int bgOffset = 0;
    private int charIndex = 0;
    int cameraX;
    int cameraY;
    private int damageDealt;
    private int energy;
    private int shieldValue;
    private int comboCount;
    private int hitPoints;
    private int maxHitPoints;
    int keyCode;
    int experience;
    int cursorIndex2 = -1;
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

    StaticSprite[] actors;
    /**
     * An array created with new holds null in every slot, so each Boss, Bullet, Effect and Debris
     * slot must be filled before its members are used; the lengths (2, 10, 10, 5, 5) cap how many
     * of each can exist at once.
     */
    private Boss[] effects = new Boss[2];
    Actor player;
    Actor cursorSprite;
    Actor itemSprite;
    Bullet[] enemies = new Bullet[10];
    Bullet[] bullets = new Bullet[10];

    Monster[] buttonsMain;
    Monster[] bgSprites;
    Monster[] buttonsShop;
    private Monster[] buttonsPause;
    Monster[] bullets2;
    Monster[] buttonsExtra;
    Door[] boxes;
    Door[] bulletsB;
    Door[] bulletsC;

    Platform[] itemsA;
    Platform[] itemsB;
    Walker[] triggers;


    Effect[] overlays = new Effect[5];
    /**
     * Unlike the overlay slots, pendingEffect is allocated at construction, so it is never null
     * unless reassigned.
     */
    private Effect pendingEffect = new Effect();
    Debris[] particles = new Debris[5];
    Monster[] hudSprites;

    /**
     * Both offscreen image and Graphics pairs start null, so they must be created before anything
     * draws through them.
     */
    Image bufferImage = null;
    Graphics bufferGraphics = null;
    Image backBuffer = null;
    Graphics backGraphics = null;

    Image logoImage;
    /**
     * Each image table has a fixed length, and an index at or past that length, such as
     * effectImages[23], throws ArrayIndexOutOfBoundsException.
     */
    Image[] effectImages = new Image[23];
    Image[] backgroundImages = new Image[28];
    Image[] titleImages = new Image[1];
    Image[] buttonImages = new Image[8];
    Image[] panelImages = new Image[7];
    Image[] buttonImages2 = new Image[2];
    Image[] cursorImages = new Image[1];
    Image backdropImage = null;
    Image[] arrowImages = new Image[2];
    Image[] numberImages = new Image[7];
    Image[] bannerImages = new Image[6];
    Image backImage = null;
    Image cachedImage = null;
    Image[] actorImages = new Image[12];
    Image[] flashImages = new Image[2];
    private String pendingText = null;
    /**
     * The outer array has one row, but that row is still null until assigned.
     */
    private int[][] pixelRows = new int[1][];
    private int cameraShakeX;
    private int cameraShakeY;
    /**
     * These five starts match the first value of each row of spawnTable: row 1 begins {17,2} and
     * levelStarts[1] is 17.
     */
    private static byte[] levelStarts = {0,17,27,37,47};
    byte hitCooldown = 0;
    private boolean canContinue = true;
    
	public boolean debugMode = false;
    public boolean muted = false;
    private int slideOffset;
    private boolean needsRedraw;
    private boolean isMoving;
    private boolean bonusDone;
    private int attackTimer;
    private int bonusCount;
    private int[] colorTable;

    int difficulty;
    private int energyCarry;
    static boolean debugMode2 = false;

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
    
    private boolean optionFlag;
   
    private byte animFrameA;
    short barOffset;
    
    private byte animFrameB;
    private byte animFrameCount;
    boolean hudVisible;
    short platformX;
    short platformY;
    private byte lastMode;
    static boolean helpOpen = false;
	
	private int bossHealth;
    /**
     * directionMap and slotOrder are inverse orderings of 0 to 4, so slotOrder[directionMap[i]]
     * equals i; for i = 2, directionMap gives 4 and slotOrder[4] gives 2.
     */
    private static byte[] directionMap = {0,2,4,1,3};
    private static byte[] slotOrder = {0,3,1,4,2};
    private byte comboStep;
    private boolean barClosing;
    private int barCounter;
    private int cursorIndex;
    private boolean confirmed;
    /**
     * Both frame counters are static, so their totals carry across instances rather than resetting
     * with a new GameState.
     */
    private static int fpsCounter = 0;
    private static int fpsTotal = 0;
    private byte lastEvent;
    private short ammo;
	boolean aimLeft;
	boolean aimRight;
	private String[][] shopNames;
	private int[][] shopPrices;
	private int[][] animFrames2;
	private int bossTimer;
	private int debugStep;
    static int rankScore;
    static int rankBonus;
    private static int rankStep;
    public static boolean gameOver = false;
    private String helpText;
    private String statusText;
    private String crystalCountText;
    
    /**
     * Eight shared slots start at -1, outside any valid index, so a slot still holding -1 has not
     * been assigned.
     */
    static int[] spawnSlots = {-1, -1, -1, -1, -1, -1, -1, -1};
    static int currentAchievement;
    private static int activeBoss = -1;
    
    private static int actionCounter = 0;
    private static boolean celebrating = false;
    private static int celebrateTimer = 0;
    
    static int nextSpawn;
    
    private static int fadeAlpha;
	private byte[] cellFlags;
	
    private boolean stateFlag;
    
    private boolean musicOn2;
	private int cellState;

    // 奖励与能力说明文本
    private static String[] upgradeTexts = {"将二十水晶转换为生命",
            "开启金星守护者", "开启木星守护者",
            "开启火星守护者", "开启土星守护者",
            "穿过第二场景", "穿过第六场景", "通关一次",
            "获得后附加十颗水晶", "增加无敌10秒",
            "减小机关伤害", "增加血值上限",
            "增加攻击力", "增加移动速度", "增加1条生命",
            "提升综合能力", "能源光环", "极光护体",
            "星系之光", "星使光环", "动能机变",
            "星速流光", "金甲护体", "超能光源"};

	byte currentPhase;
	private byte phaseStep;
	private byte phaseTimer;
	byte finalPhase;
    private int counter2;
    private String[][] itemLabels;
    /**
     * Each row holds byte pairs whose first value begins at the matching levelStarts entry; the
     * second pair's first value is 6 higher in rows 1 to 4 (17 to 23) and 8 higher in row 0. Row 4
     * has only two pairs, so reading index 2 there throws ArrayIndexOutOfBoundsException.
     */
    private static byte[][][] spawnTable = {
        {{0,2},{8,2},{0,2}},
        {{17,2},{23,2},{17,1}},
        {{27,2},{33,2},{27,1}},
        {{37,2},{43,2},{37,1}},
        {{47,2},{53,2}}
    };
    
    private byte bossPhase2;
    private byte bossPhase;
	private byte bossFlag;

    private int animFrame2;
    private byte[] animTable;
    private int[] animOffsets;
    private byte[][] animFrames;
    private boolean animating;
    private int animIndex;
    private int[] animDurations;
    private int actorIndex;
	private int selectIndex;
	
	private int animIndex2;
	private int hudAlpha;
    private int[] hudIcons;
    private int frameCounter;
    private byte[] dialogBytes;
    private int dialogIndex;
    private int dialogLength;
    private String[] dialogLines;
    private boolean allShown;
	
	private int textOffset;
	private byte charsPerLine;
	private int lineWidth;
	short cursorX;
	private int animFrame3;
	private int blinkTick;
	private String[] controlsText;
	private String[] creditsText;
	private boolean[][] hitGrid;
	private int[] hitCounts;

	boolean drawFlag;
	private boolean holdFlag;
	boolean waitFlag;
	private boolean lockFlag;
	private int[][] comboTable;
	private byte[] codeBytes;
	private int[] damageTable;
	private int[] energyArray;
	private int sourceIndex;
	private int targetIndex;
	
	private int[][] hitBoxes;
	private int[][] costTable;
	private int[][] flagsGrid;
	
	private short[][] grid;
	int credits;
	
	private int exitY;
	
	private Image[] backgrounds;
    private int[][] cutsceneFrames;
    private int[][] cutsceneCues;
    private int[][] blinkRects;
    private boolean backgroundsLoaded;
    
    private int animFrame4;
    private int blinkTimer;
    private int fadeTimer;
    private int flashTimer;
    private int flashColor;
    
    private String[][] descriptions;
	
	/**
	 * One Random, built with the no-argument constructor, is created when the class loads and
	 * shared by all instances, so every draw advances the same sequence.
	 */
	private static Random random = new Random();
    private static int globalFrames = 0;
    
    static int cooldownFrames;
	
	/**
	 * bonusA starts at -1 while bonusB starts at 0, so the two statics begin in different states.
	 */
	static int bonusA = -1;
	static int bonusB = 0;
}
