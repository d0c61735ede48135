/*
 * Runs a game on a MIDP canvas. keyPressed turns each key into a small game code and passes the
 * raw key to the controller. updateState is the per-frame step: it branches on gameState, and in
 * state 5 on phase, to scroll credits, play scripted camera pans, page dialog or run the world.
 * updateWorld activates objects in view, updates every entity array in a fixed order, then moves
 * and shakes a 240×320 camera that follows the player. Progress is shared through static
 * GameEngine tables such as flagTable, gmImages, scratch and otherData.
 */
package act_02;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
    byte[] tileData;
    byte[] tileData2;
    byte[][] tileLayers;
    byte[] tileFlags;
    private boolean musicOn = true;
    boolean levelCleared = false;
    boolean running = true;
    /**
     * Top-level state that picks the branch in updateState; state 5 hands control on to phase.
     */
    byte gameState;
    private byte menuCursor;
    /**
     * Sub-state used while gameState is 5, for example 2 and 4 for play, 8 for a scripted pan, 11
     * for the end of a dialog.
     */
    byte phase;
    /**
     * Map size in 16-pixel tiles; the camera is clamped to mapCols<<4 by mapRows<<4 pixels.
     */
    byte mapRows;
    byte mapCols;
    /**
     * Horizontal shake amplitude; updateWorld flips its sign every frame while mapWidth is
     * positive.
     */
    private byte shakeX;
    /**
     * Holds the vertical shake amplitude set by setShake; its sign flips every frame while
     * mapHeight is positive.
     */
    private byte saveSlot;
    /**
     * -1 means no request; any other value makes checkCollisions switch to scene 4 and clear it
     * again, so each request fires once.
     */
    byte nextScene = -1;
    byte stage = -1;
    /**
     * -1 means nothing is selected; while it is set, updateWorld keeps the player paused, and
     * state 6 moves it into lastEvent.
     */
    byte cursor = -1;
    byte scene;
    private short pendingX;
    private short animFrame = 0;
    /**
     * Frames of horizontal shake left; mapHeight counts the vertical axis the same way.
     */
    private short mapWidth;
    private short mapHeight;
    /**
     * Distance the camera leads ahead of the player; grows by 6 per frame up to 130.
     */
    private short cameraLead;
    /**
     * Frames elapsed in the current scripted pan of phase 8.
     */
    private short stepCounter = 0;
    /**
     * Credits scroll offset in pixels; starts at 320 and drops by ammo each frame.
     */
    private short barWidth = 320;
    /**
     * Row index into GameEngine.otherData and GameEngine.scratch for the scripted pan.
     */
    short scrollStep;
    private int bgOffset = 0;
    private int charIndex = 0;
    int cameraX;
    int cameraY;
    /**
     * centerCamera stores copies of cameraX and cameraY here and in energy.
     */
    private int damageDealt;
    private int energy;
    /**
     * Translated game code of the held key; 0 when no key is held.
     */
    int keyCode;
    int pressedKey;
    int cursorIndex2 = -1;
    private int choice;
    int cursorPos;
    Font font;
    private GameEngine resources;
    private Controller controller;
    private Actor2[] sprites;
    StaticSprite[] actors;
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
    private Effect defaultSkill = new Effect();
    Debris[] particles = new Debris[5];
    Monster[] hudSprites;
    Image backBuffer = null;
    Graphics backGraphics = null;
    Image logoImage;
    Image[] effectImages = new Image[23];
    Image[] backgroundImages = new Image[28];
    Image[] buttonImages = new Image[8];
    Image[] panelImages = new Image[7];
    Image[] buttonImages2 = new Image[2];
    Image[] arrowImages = new Image[2];
    Image[] numberImages = new Image[7];
    Image[] bannerImages = new Image[6];
    private int[][] pixelRows = new int[1][];
    /**
     * Set once the current dialog page has been shown in full and acknowledged, so the next press
     * moves on.
     */
    private boolean flagA;
    /**
     * Dialog paging: animFrameB is the first visible line and animFrameCount the total line count.
     */
    private byte animFrameA;
    private byte animFrameB;
    private byte animFrameCount;
    boolean hudVisible;
    /**
     * Only entry 0 is read here, which resets comboStep to 0.
     */
    private static byte[] directionMap = {
        0, 2, 4, 1, 3
    };
    private byte comboStep;
    private boolean barClosing;
    /**
     * Frames counted in phase 9; enemies update when it reaches 10, so once every 11 frames.
     */
    private int barCounter;
    /**
     * In state 13, fpsCounter selects a row of animFrames2 and fpsTotal a column within it.
     */
    private static int fpsCounter = 0;
    private static int fpsTotal = 0;
    private byte lastEvent;
    /**
     * Used as the credits scroll speed in pixels per frame.
     */
    private short ammo;
    boolean aimRight;
    private int[][] animFrames2;
    /**
     * One entry per achievement: -1 not earned, 1 earned.
     */
    static int[] achievements = {
        -1, -1, -1, -1, -1, -1, -1, -1
    };
    static int currentAchievement;
    private static int activeBoss = -1;
    byte finalPhase;
    private byte bossPhase2;
    private byte bossPhase;
    byte bossFlag;
    /**
     * Dialog pair index: charSelect is 2*currentPhase+1 and phaseB one less, so phaseB points at
     * the even entry of each pair in flagPairs.
     */
    private byte currentPhase;
    private byte charSelect;
    private byte phaseB;
    private int animFrame3;
    private Image[] backgrounds;
    private boolean backgroundsLoaded;
    /**
     * Counts calls to updateWorld.
     */
    private static int globalFrames;

    // maps raw key codes and game actions to the game's own key codes
    public final void keyPressed(int key) {
        musicOn = true;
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
     * Only action 7 does anything: it pages the dialog and then finishes it. Phase 3 shows 4 lines
     * per page, other phases 3. With 7 lines and 3 visible, animFrameB advances from 0 up to 5;
     * after that each press goes to the end-of-dialog handling.
     */
    private void handleAction(int action) {
        switch (action) {
        case 7: {
            int visibleLines = this.phase == 3 ? 4 : 3;
            if (this.animFrameB + visibleLines - 1 < this.animFrameCount) {
                this.animFrameB++;
                this.animFrameA++;
                this.flagA = false;
            } else {
                if (this.phase == 3) {
                    // The line has to be fully typed out (charIndex equal to its length) and flagA
                    // already set, so a finished page takes two presses: the first sets flagA at
                    // the else branch, the second moves on.
                    if (this.charIndex == GameEngine.dialogLines[GameEngine.flagPairs[GameEngine.saveFlag][this.phaseB]].length() && this.flagA) {
                        this.animFrameB = 0;
                        this.animFrameCount = 0;
                        this.animFrameA = 0;
                        this.charIndex = 0;
                        this.flagA = false;

                        // Each flagPairs row holds pairs, so length>>1 is the pair count; with
                        // length 6 currentPhase steps 0, 1, 2, and at 2 the dialog ends.
                        if (this.currentPhase < (GameEngine.flagPairs[GameEngine.saveFlag].length >> 1) - 1) {
                            this.currentPhase++;
                            this.charSelect = (byte) ((this.currentPhase << 1) + 1);
                            this.phaseB = (byte) (this.charSelect - 1);
                        } else {
                            // Marks this flag as done, sets its gmImages entry to 0, and moves to
                            // phase 11 with finalPhase set to bossPhase; resetting animFrame
                            // starts phase 11's timer from zero.
                            GameEngine.flagTable[GameEngine.saveFlag] = 1;
                            GameEngine.gmImages[GameEngine.saveFlag] = 0;
                            this.phase = 11;
                            this.finalPhase = this.bossPhase;
                            this.animFrame = 0;
                        }
                    } else {
                        this.flagA = true;
                    }
                }
                // Checked separately from the phase 3 branch; it ends the dialog by hiding the HUD
                // and returning to phase 4 once the line is fully shown and acknowledged.
                if (this.phase == 5) {
                    if (this.charIndex == GameEngine.dialogLines[this.pendingX].length() && this.flagA) {
                        this.hudVisible = false;
                        this.phase = 4;
                    }

                    // Set even after the switch to phase 4, so flagA stays true afterwards.
                    this.flagA = true;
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
    private void clearLevelImages() {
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

    private void handleSceneChange(int scene) {
        switch (scene) {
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
            this.backgroundsLoaded = true;
            this.setScene((byte) 18);
            this.keyReleased(0);
            break;
        default:
            break;
        }
    }

    /**
     * Creates fresh cursor and item actors. A cleared level restores saved person data into
     * cursorSprite; otherwise saveFlag and the gmImages, flagTable and projectImages tables are
     * reset to their starting values.
     */
    private void initScene() {
        clearLevelImages();
        this.resources.loadOtherData();
        if (this.levelCleared) {
            this.cursorSprite = new Actor();
            this.itemSprite = new Actor(3);
            GameEngine.loadPersonInfo(this.cursorSprite);
        } else {
            this.cursorSprite = new Actor();
            this.itemSprite = new Actor(3);
            GameEngine.saveFlag = -1;

            for (int i = 0; i < GameEngine.gmImages.length; i++) {
                GameEngine.gmImages[i] = -1;
            }

            for (int i = 0; i < GameEngine.flagTable.length; i++) {
                GameEngine.flagTable[i] = 0;
            }

            for (int i = 0; i < GameEngine.projectImages.length; i++) {
                GameEngine.projectImages[i] = 0;
            }
        }

        GameEngine.setBackgroundImage(GameEngine.menuImages[23], 0);
        // bullets is filled in the same loop using enemies.length, which works because both arrays
        // have 10 slots.
        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i] = new Bullet();
            this.bullets[i] = new Bullet();
        }
        for (int i = 0; i < this.overlays.length; i++) {
            this.overlays[i] = new Effect();
        }

        // One byte per scripted pan step, 0 meaning not yet played; phase 8 sets an entry to -1
        // once that pan has run.
        byte[] scratch = GameEngine.scratch = new byte[36];
        for (int i = 0; i < scratch.length; i++) {
            scratch[i] = 0;
        }

        this.resources.firstLoad = true;
        this.running = true;
        this.bgOffset = 0;
    }

    private void updateState() {
        // Any exception thrown during the step is caught below and the rest of that frame is
        // skipped.
        try {
            switch (this.gameState) {
            case 0:
                // The post-increment fires when animFrame was already 41, so the splash holds for
                // 42 frames before pixelRows is dropped, actor images load and menu state 7
                // starts.
                if (this.animFrame++ > 40) {
                    this.pixelRows = null;
                    System.gc();
                    this.resources.loadActorImagesAll();
                    this.setMenuState((byte) 7, 0);
                }
                break;
            case 1:
                break;
            case 2:
                this.scrollCredits(GameEngine.stringTable);
                break;
            case 3:
                this.scrollCredits(GameEngine.altStrings);
                break;
            case 5:
                switch (this.phase) {
                case 2:
                    this.updateWorld();

                    // Achievements 5 and 6 are awarded once each, when the player is busy after
                    // event 9 or 12.
                    if (this.player.busy) {
                        if (this.lastEvent == 9 && achievements[5] != 1) {
                            achievements[5] = 1;
                            setPendingSound(2);
                        }
                        if (this.lastEvent == 12 && achievements[6] != 1) {
                            achievements[6] = 1;
                            setPendingSound(2);
                        }
                    }
                    // The loop keeps running after a match, so currentAchievement ends at the
                    // highest earned index, and the save runs once for every earned entry when
                    // activeBoss is 0 or 2.
                    for (int i = 0; i < achievements.length; i++) {
                        if (achievements[i] == 1) {
                            currentAchievement = i;

                            switch (activeBoss) {
                            case 0:
                            case 2:
                                this.saveRecords();
                                System.out.println("22222222222 initGameing SendContent.gameScore = " + ChannelInfo.customerId);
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
                    this.checkCollisions();
                    // An otherData row holds the pan's dx at [1], dy at [2], its start frame at
                    // [3] and its end frame at [4].
                    byte dx = (GameEngine.otherData)[this.scrollStep][1];
                    byte dy = (GameEngine.otherData)[this.scrollStep][2];
                    byte end = (GameEngine.otherData)[this.scrollStep][4];
                    if (this.scrollStep == 5) {
                        dy = -3;
                    }

                    if (this.scrollStep == 30 && this.player.y <= 118) {
                        dy = 0;
                    }

                    if (GameEngine.scratch[this.scrollStep] == 0) {
                        this.stepCounter++;
                        if (this.stepCounter >= (GameEngine.otherData)[this.scrollStep][3] && this.stepCounter <= end) {
                            // Tests the raw table dy, not the overridden one; -1 there means a
                            // horizontal-only pan.
                            if ((GameEngine.otherData)[this.scrollStep][2] != -1) {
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
                            GameEngine.scratch[this.scrollStep] = -1;
                            this.stepCounter = 0;
                            this.phase = 9;
                        }
                    }
                    break;
                case 9:
                    this.updateItems();

                    // Items update every frame but enemies only every 11th, and each such frame
                    // also sets barClosing.
                    if (this.barCounter++ >= 10) {
                        this.updateEnemies();

                        this.barClosing = true;
                        this.barCounter = 0;
                    }
                    break;
                case 10:
                    this.updateWorld();
                    break;
                case 11:
                    // If finalPhase is bossPhase2 and the flag is still 0, scene 3 starts about 11
                    // frames later. If finalPhase is bossPhase, finalPhase moves on to bossFlag
                    // after 16 frames, with the cursor and combo reset.
                    if (this.finalPhase == this.bossPhase2) {
                        if ((GameEngine.flagTable[GameEngine.saveFlag]) == 0 && this.animFrame++ > 10) {
                            this.setScene((byte) 3);
                            this.animFrame = 0;
                            break;
                        }
                    } else if (this.finalPhase == this.bossPhase && this.animFrame++ >= 15) {
                        this.cursorPos = 0;
                        this.comboStep = 0;
                        this.finalPhase = this.bossFlag;
                        this.comboStep = directionMap[0];
                        this.animFrame = 0;
                    }
                    break;
                case 12:
                    break;
                case 13:
                    this.defaultSkill.tick();
                    break;
                default:
                    break;
                }
                break;
            case 6:
                // animFrame3 is not advanced here; clearing GameEngine.ready makes this block run
                // once per readiness signal.
                if (this.animFrame3 >= 114 && GameEngine.ready) {
                    GameEngine.ready = false;

                    GameState other = this;
                    other.buttonImages[1] = null;
                    other.panelImages[3] = null;
                    other.panelImages[1] = null;
                    this.setMenuState((byte) 5, 0);
                    // A menuCursor of 2 also moves the pending cursor into lastEvent and clears
                    // it, which ends the pause set up in updateWorld.
                    switch (this.menuCursor) {
                    case 2:
                        this.setScene((byte) 2);
                        this.lastEvent = this.cursor;
                        this.cursor = -1;
                        break;
                    case 11:
                        this.setScene((byte) 11);
                        break;
                    default:
                        break;
                    }
                    this.animFrame3 = 0;
                }
                break;
            case 4:
                break;
            case 10:
                this.scrollCredits(GameEngine.actorImages);
                // The sound is queued only on the frame barWidth equals -170 exactly; starting
                // from 320 this needs ammo to divide 490, e.g. ammo 2 gets there after 245 frames.
                if (this.barWidth == -170) {
                    setPendingSound((byte) 11);
                }
                break;
            case 11:
                break;
            case 13:
                // Steps a column through the current animFrames2 row; past its end the column
                // resets and the row advances, clamped at the last row. With rows of length 3 the
                // column goes 1, 2, then back to 0.
                if (++fpsTotal > this.animFrames2[fpsCounter].length - 1) {
                    fpsTotal = 0;
                    if (++fpsCounter > this.animFrames2.length - 1) {
                        fpsCounter = this.animFrames2.length - 1;
                    }
                }

                // Player physics runs only once the last animation row is reached.
                if (fpsCounter == this.animFrames2.length - 1) {
                    try {
                        this.player.advanceFrame();

                        this.updateEntities(this.enemies);

                        // prevX keeps the position from before this frame's move.
                        this.player.prevX = this.player.x;
                        this.player.x += this.player.vx;
                        this.player.y += this.player.vy;
                        this.player.syncPosition();
                    } catch (Exception e) {
                    }
                }
                break;
            case 14:
                // Steps by 2, so the load at 100 happens only if animFrame started even; from 0 it
                // loads on the 50th frame and switches to menu state 13 at 122.
                this.animFrame += 2;

                if (this.animFrame == 100) {
                    GameState other = this;
                    for (int i = 0; i < other.enemies.length; i++) {
                        other.enemies[i] = new Bullet();
                    }

                    other.effectImages[1] = GameEngine.loadImage("/res/t1.png");
                    other.effectImages[21] = GameEngine.loadImage("/res/t21.png");
                    other.resources.loadDrawData();
                    other.resources.loadPersonData();
                    other.player = new Actor();
                    other.player.visible3 = true;
                    other.placePlayer(0, 27, 5, 4, 272);
                }

                if (this.animFrame > 120) {
                    this.animFrame = 0;
                    this.setMenuState((byte) 13, 0);
                }
                break;
            default:
                break;
            }
            return;
        } catch (Exception e) {
        }
    }

    private void scrollCredits(String[] lines) {
        // Wraps back to 320 once every line has scrolled above the top; with a 15-pixel font and
        // 10 lines the threshold is -200.
        if (this.barWidth < -((this.font.getHeight() + 5) * lines.length)) {
            this.barWidth = 320;
        } else {
            this.barWidth -= this.ammo;
        }
    }

    private void updateWorld() {
        // checkCollisions runs first so objects it activates are updated in the same frame; after
        // that the entity arrays update in a fixed order.
        globalFrames++;

        this.checkCollisions();

        this.updateEntities(this.enemies);
        this.updateEntities(this.bullets);
        this.updateEntities(this.buttonsExtra);
        this.updateEntities(this.effects);
        this.updateEntities(this.actors);
        this.updateEntities(this.sprites);
        this.updateEntities(this.particles);
        this.updateEnemies();
        this.updateEntities(this.triggers);
        this.updateEntities(this.bgSprites);
        this.updateEntities(this.buttonsMain);
        this.updateEntities(this.buttonsPause);
        Monster[] monsters;
        // Every non-null entry of bullets2 updates whether or not it is active.
        if ((monsters = this.bullets2) != null) {
            for (int i = 0; i < monsters.length; ++i) {
                if (monsters[i] != null) {
                    monsters[i].update();
                }
            }
        }

        this.updateEntities(this.hudSprites);
        this.updateEntities((Sprite[]) null);

        this.updateItems();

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

        if (self.player.facing == 1) {
            self.cameraX = self.player.x + self.cameraLead - 240;
        } else {
            self.cameraX = self.player.x - self.cameraLead;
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
        self.cameraY = self.player.y - 120;
        if (self.cameraY < 0) {
            self.cameraY = 0;
        }

        if (self.cameraY > (self.mapRows << 4) - 320) {
            self.cameraY = (self.mapRows << 4) - 320;
        }

        // camera shake: alternate the offset sign each frame
        GameState other = this;
        // cameraY is recomputed from the player each frame, so the shake swings ±amplitude around
        // that position. player.offsetY picks up the same amount and returns to its start every
        // two frames, e.g. amplitude 3 gives offsets 3, 0, 3, 0.
        if (other.mapHeight > 0) {
            other.cameraY = other.cameraY + (int) other.saveSlot;
            other.player.offsetY += other.saveSlot;
            other.saveSlot = (byte) (-other.saveSlot);
            other.mapHeight--;
        }

        if (other.mapWidth > 0) {
            other.cameraX = other.cameraX + (int) other.shakeX;
            other.player.offsetX += other.shakeX;
            other.shakeX = (byte) (-other.shakeX);
            other.mapWidth--;
        }

        GameState self3 = this;
        // While a cursor is pending the player is frozen, any shake and the dialog state are
        // cleared, and sound 2 is requested again on every frame.
        if (self3.cursor != -1) {
            self3.player.paused = true;
            self3.mapWidth = 0;
            self3.mapHeight = 0;
            self3.cursorIndex2 = -1;
            self3.player.pendingAction = -1;
            self3.hudVisible = false;
            self3.animFrameB = 0;
            self3.charIndex = 0;
            self3.animFrameCount = 0;
            setPendingSound((byte) 2);
        }
    }

    private void updateItems() {
        this.updateEntities(this.itemsA);
        this.updateEntities(this.itemsB);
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

    private void updateEnemies() {
        this.updateEntities(this.boxes);

        Door[] doors;
        // Unlike boxes and bulletsC, every non-null door in bulletsB updates even when inactive.
        if ((doors = this.bulletsB) != null) {
            for (int i = 0; i < doors.length; ++i) {
                if (doors[i] != null) {
                    doors[i].update();
                }
            }
        }

        this.updateEntities(this.bulletsC);
    }

    /**
     * Amplitudes are in pixels and durations in frames; a duration of 0 leaves that axis still.
     */
    final void setShake(int amplitudeX, int amplitudeY, int durationX, int durationY) {
        this.shakeX = (byte) amplitudeX;
        this.saveSlot = (byte) amplitudeY;
        this.mapWidth = (short) durationX;
        this.mapHeight = (short) durationY;
    }

    /**
     * Places the camera as updateWorld would with the lead already at its 130 maximum and no
     * shake, so the view starts settled instead of easing in.
     */
    private void centerCamera() {
        this.cameraLead = 130;

        if (this.player.facing == 1) {
            this.cameraX = this.player.x + this.cameraLead - 240;
        } else {
            this.cameraX = this.player.x - this.cameraLead;
        }

        if (this.cameraX < 0) {
            this.cameraX = 0;
        }

        if (this.cameraX + 240 > this.mapCols << 4) {
            this.cameraX = (this.mapCols << 4) - 240;
        }

        this.cameraY = this.player.y - 120;
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }

        if (this.cameraY > (this.mapRows << 4) - 320) {
            this.cameraY = (this.mapRows << 4) - 320;
        }

        this.damageDealt = this.cameraX;
        this.energy = this.cameraY;
    }

    // activates objects that come into view and respawns spent ones
    private void checkCollisions() {
        GameState self = this;
        if (self.boxes != null) {
            for (int i = 0; i < self.boxes.length; i++) {
                // Boxes activate the first time their bounds overlap the view and are never
                // deactivated here; every slot must be non-null.
                if (!self.boxes[i].active && rectsOverlap(self.boxes[i].getBounds(), self.getViewBounds())) {
                    self.boxes[i].active = true;
                }
            }
        }

        if (self.bulletsC != null) {
            for (int i = 0; i < self.bulletsC.length; i++) {
                if (self.bulletsC[i].kind != 5) {
                    if (!self.bulletsC[i].active && rectsOverlap(self.bulletsC[i].getBounds(), self.getViewBounds())) {
                        self.bulletsC[i].active = true;
                    }
                }
            }
        }

        // Kind 5 entries are switched on whenever they are not triggered and then switched off
        // below if they are out of view, so they end up active only while visible and untriggered.
        if (self.bulletsC != null) {
            for (int i = 0; i < self.bulletsC.length; i++) {
                if (self.bulletsC[i].kind == 5) {
                    if (!self.bulletsC[i].active && !self.bulletsC[i].triggered) {
                        self.bulletsC[i].active = true;
                    }
                }
            }
        }

        if (self.bulletsC != null) {
            for (int i = 0; i < self.bulletsC.length; i++) {
                if (!rectsOverlap(self.bulletsC[i].getBounds(), self.getViewBounds()) && self.bulletsC[i].kind == 5) {
                    self.bulletsC[i].active = false;
                }
            }
        }

        if (self.itemsA != null) {
            for (int i = 0; i < self.itemsA.length; i++) {
                if (!self.itemsA[i].active && rectsOverlap(self.itemsA[i].getBounds(), self.getViewBounds())) {
                    // Items never activate on stages 1, 18, 20 or 23.
                    if (self.stage != 1 && self.stage != 18 && self.stage != 20 && self.stage != 23) {
                        self.itemsA[i].active = true;
                    }
                }
            }
        }

        if (self.itemsA != null) {
            for (int i = 0; i < self.itemsA.length; i++) {
                // A spent item with actionId 21 is replaced by a new Platform for the same slot,
                // so it can appear again.
                if (!self.itemsA[i].active && self.itemsA[i].actionId == 21) {
                    self.itemsA[i] = new Platform(i, 0);
                }
            }
        }

        if (self.bulletsC != null) {
            for (int i = 0; i < self.bulletsC.length; i++) {
                // A spent entry with actionId 16 is likewise replaced by a new Door for the
                // current stage and slot.
                if (!self.bulletsC[i].active && self.bulletsC[i].actionId == 16) {
                    self.bulletsC[i] = new Door(self.stage, i, 3);
                }
            }
        }

        if (self.itemsB != null) {
            for (int i = 0; i < self.itemsB.length; i++) {
                int[] box;
                // itemsB tests against the camera rectangle directly, 240 wide and 320 high,
                // instead of getViewBounds.
                if (!self.itemsB[i].active && Sprite.tileHits((box = self.itemsB[i].getBounds())[0], box[1], box[2], box[3], self.cameraX, self.cameraY, 240, 320)) {
                    self.itemsB[i].active = true;
                }
            }
        }

        GameState other = this;
        if (GameEngine.winImages[other.stage] != null) {
            if (other.aimRight) {
            }
        } else {
            // Stages with no win image drop the effects array, so updateWorld stops updating Boss
            // effects.
            other.effects = null;
        }

        GameState self3 = this;
        if (self3.nextScene != -1) {
            self3.setScene((byte) 4);
            self3.nextScene = -1;
        }
    }
}
