/*
 * Draws every screen of the game on a 240x320 canvas, choosing what to paint from gameState and,
 * inside the play state, from phase and fadeStep. Many fields act as frame counters that paint
 * itself advances, so animation speed follows how often the canvas is repainted: animFrame,
 * barOffset, bgOffset, slideOffset, animIndex2 and bossTimer all change during drawing. Several
 * counters index animDurations, a blink table where an entry of 1 means "draw this frame". Other
 * classes change screens by setting gameState and phase, and paint hands some states to helper
 * painters or to the controller. The score screen derives a capped rank from the static kill and
 * crystal totals.
 */
package act_02;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the game's shared state in package-visible fields that other classes read and write, so a
 * field set elsewhere can change which branch paint takes on the next repaint.
 */
public final class GameState extends Canvas implements Runnable {
    byte[] frameData;
    byte[] tileData;
    byte[][] mapLayers;
    byte[] stateData;
    boolean running = true;
    byte gameState;
    byte phase;
    byte mapCols;
    byte cursor = -1;
    private byte fadeStep;
    byte menuIndex2;
    /**
     * Multi-use counter: the splash timer in gameState 0, an index into animDurations in lastMode
     * 1, the fill width in pixels of the loading bar, and the blink parity for drawCornerMarks,
     * which increments it on every call.
     */
    private short animFrame = 0;
    private short barWidth = 320;
    short scrollStep;
    /**
     * Cycling index into colorTable, advanced once per paint of the result screen so the two
     * option labels change colour.
     */
    private int bgOffset = 0;
    int cameraY;
    /**
     * Row of the eight-row menu drawn with its highlighted strip.
     */
    private int menuIndex;
    Font font;
    private Controller controller;
    StaticSprite[] actors;
    Player player;
    Enemy[] enemies = new Enemy[10];
    Door[] boxes;
    Effect[] effects;
    Effect[] activeEffects;
    Image bufferImage = null;
    Graphics bufferGraphics = null;
    Image col1Image;
    Image[] hudImages = new Image[23];
    Image[] backgroundImages = new Image[28];
    Image[] titleImages = new Image[1];
    Image[] buttonImages = new Image[8];
    Image[] iconImages = new Image[7];
    Image[] endImages = new Image[2];
    Image[] resultImages = new Image[6];
    Image overlayImage = null;
    Image[] actorImages = new Image[12];
    Image[] flashImages = new Image[2];
    /**
     * Pixel distance the two result images have slid in, growing by 5 on each paint while sliding
     * is true.
     */
    private int slideOffset;
    private boolean sliding;
    private int[] colorTable;
    /**
     * Half-height of the open gap between the two dark bands in phase 10; states 10 and 13 also
     * use it as a cycling index into animDurations.
     */
    short barOffset;
    /**
     * Position given to the player when the phase 10 bands finish closing.
     */
    short platformX;
    short platformY;
    private byte lastMode;
    /**
     * Row of animFrames2 shown by gameState 13; when it equals the last row, the player and the
     * scrolling text are also drawn.
     */
    private static int fpsCounter = 0;
    /**
     * Column within the current animFrames2 row that selects the shopPrices frame to draw.
     */
    private static int fpsTotal = 0;
    private String[][] shopNames;
    /**
     * Each row is one picture frame made of groups of four ints: image index (sign ignored), an
     * unused value, x, then y.
     */
    private int[][] shopPrices;
    private int[][] animFrames2;
    /**
     * Horizontal offset of the scrolling name text, drawn at x = 240 + bossTimer, so negative
     * values bring it in from the right edge.
     */
    private int bossTimer;
    // last paint step reached, printed when painting fails
    private int debugStep;
    /**
     * Crystal total; bestScore / 15 is added into the rank on the score screen.
     */
    static int bestScore;
    /**
     * Kill total; enemyKillCount / 5 is added into the rank on the score screen.
     */
    static int enemyKillCount;
    private static int rankScore;
    /**
     * Until this is true the score screen shows "0" in place of each real value.
     */
    public static boolean gameOver = false;
    private String displayScore;
    private String helpText;
    private String crystalCountText;
    private byte bossPhase;
    private byte bossFlag;
    private boolean animating;
    /**
     * Blink pattern shared by several screens: a counter cycles through its indices, and a prompt
     * or marker is drawn only on entries equal to 1.
     */
    private int[] animDurations;
    private int animIndex2;

    /**
     * Returns the first actor in array order whose bounds overlap list1 but not range, so when
     * several match, the lower index wins. Returns null when none match, including when actors is
     * empty.
     */
    final StaticSprite findMatchingPage(int[] list1, int[] range) {
        for (int listIndex = 0; listIndex < this.actors.length; ++listIndex) {
            if (Sprite.rectsOverlap(this.actors[listIndex].getBounds(), list1)
                    && !Sprite.rectsOverlap(this.actors[listIndex].getBounds(), range)) {
                return this.actors[listIndex];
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
                    GameState state = this;
                    // Splash timing: animFrame 0 to 20 shows flashImages[1], 21 to 40 shows
                    // flashImages[0], and any higher value draws nothing. The 20 in the second
                    // test is never reached there, because the first test already returns for it.
                    if (state.animFrame <= 20) {
                        g.drawImage(state.flashImages[1], 0, 0, 20);
                        return;
                    }
                    if (state.animFrame >= 20 && state.animFrame <= 40) {
                        g.drawImage(state.flashImages[0], 0, 0, 20);
                        return;
                    }
                    return;
                }
                case 1: {
                    this.debugStep = 4;
                    Graphics g = graphics;
                    GameState state = this;
                    switch (this.lastMode) {
                        case 1: {
                            g.drawImage(state.buttonImages[0], 0, 0, 20);

                            // The counter advances before it is read, wrapping after the last
                            // index; with a table of length 4 it runs 1, 2, 3, 0, 1, and the
                            // prompt shows only when that entry is 1.
                            if (state.animFrame < state.animDurations.length - 1) {
                                state.animFrame++;
                            } else {
                                state.animFrame = 0;
                            }

                            if (state.animDurations[state.animFrame] == 1) {
                                g.drawImage(state.buttonImages[5], getWidth() / 2, 290, 17);
                                return;
                            }

                            return;
                        }
                        case 2: {
                            state.drawBackground(g);
                            g.setClip(0, 0, 240, 320);
                            // Anchor 17 is TOP|HCENTER, so the image's centre sits 20 pixels left
                            // of its own width.
                            int animValue = state.buttonImages[2].getWidth() - 20;
                            g.drawImage(state.buttonImages[2], animValue, 45, 17);
                            int index = 0;

                            try {
                                // Eight rows spaced 23 pixels apart from y = 55, each a 96x18
                                // strip taken from source y = 145 + index*18. The selected row is
                                // painted again with the strip at index*18. For example, menuIndex
                                // 2 is drawn at y = 101 with source y = 36.
                                for (; index < 8; ++index) {
                                    GameEngine.drawRegionAt(g, 0, 145 + index * 18, 96, 18, 70, 55 + index * 23, 0, state.buttonImages[3]);
                                    if (index == state.menuIndex) {
                                        GameEngine.drawRegionAt(g, 0, index * 18, 96, 18, 70, 55 + index * 23, 0, state.buttonImages[3]);
                                    }
                                }
                            } catch (Exception e) {
                                // The loop's failure is caught locally, so the clip reset and
                                // drawButtons below still run.
                                System.out.println("aaaaaaaaaaaaaaaaaaaaaaa" + e);
                            }
                            g.setClip(0, 0, 240, 320);
                            g.setFont(state.font);
                            state.drawButtons(g, 1);
                            return;
                        }
                    }
                    return;
                }
                case 2: {
                    this.debugStep = 6;
                    this.paintMenu(graphics, 0);
                    return;
                }
                case 3: {
                    this.debugStep = 7;
                    this.paintMenu(graphics, 1);
                    return;
                }
                case 4: {
                    return;
                }
                case 9: {
                    this.debugStep = 8;
                    this.paintHeader(graphics);
                    return;
                }
                case 6: {
                    this.debugStep = 22;
                    this.paintTitle(graphics);
                    return;
                }
                case 5: {
                    this.debugStep = 9;
                    switch (this.phase) {
                        // Calls scrollCredits on the game-over lines before drawing them, then
                        // fills the whole screen and shows the end image with two centred lines.
                        case 0: {
                            this.debugStep = 10;
                            this.scrollCredits(GameEngine.gameOverLines);
                            Graphics g = graphics;
                            GameState state = this;
                            g.setFont(state.font);
                            g.setColor(527368);
                            g.fillRect(0, 0, 240, 320);
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(state.endImages[1], 0, 80, 20);
                            g.setColor(16777215);
                            g.drawString(GameEngine.gameOverLines[0], getWidth() / 2, 260, 17);
                            g.drawString(GameEngine.gameOverLines[1], getWidth() / 2, 280, 17);
                            return;
                        }
                        case 1: {
                            this.debugStep = 11;
                            Graphics g = graphics;
                            GameState state = this;
                            this.renderFrame(g);
                            g.setFont(state.font);
                            // While sliding, one image enters from the left and one from the
                            // right, 5 pixels per paint. Starting from 0, sliding stops after 38
                            // paints at slideOffset 190, leaving them at x = 47 and x = 50. After
                            // that both are drawn at x = 48.
                            if (state.sliding) {
                                state.slideOffset += 5;
                                g.setClip(0, 0, 240, 320);
                                g.drawImage(state.resultImages[2], -143 + state.slideOffset, 80, 20);
                                g.drawImage(state.resultImages[3], 240 - state.slideOffset, 79, 20);
                            } else {
                                g.drawImage(state.resultImages[2], 48, 80, 20);
                                g.drawImage(state.resultImages[3], 48, 79, 20);
                            }
                            // Only an exact match stops the slide, so slideOffset has to land on
                            // 190 in steps of 5.
                            if (state.slideOffset == 190) {
                                state.sliding = false;
                            }
                            if (state.bgOffset < state.colorTable.length - 1) {
                                state.bgOffset++;
                            } else {
                                state.bgOffset = 0;
                            }
                            g.setColor(state.colorTable[state.bgOffset]);
                            g.drawString("再次挑战", 5, 300, 20);
                            g.drawString("退出游戏", 165, 300, 20);
                            return;
                        }
                        // Two dark bands with two-tone edge lines leave a gap of 2*barOffset
                        // around y = 160. Without animating, the gap grows by 10 per paint, and
                        // once it exceeds 100 (at 110 when starting from 0) the next paint moves
                        // to phase 2. With animating, it shrinks by 10 per paint, and on the first
                        // paint that finds it at or below 0 the player is placed at
                        // platformX/platformY with mode menuIndex2 and animating is cleared.
                        case 10: {
                            this.debugStep = 17;
                            this.renderFrame(graphics);
                            Graphics g = graphics;
                            GameState state = this;
                            g.setClip(0, 0, 240, 320);
                            g.setColor(10246457);
                            g.drawLine(0, 160 - state.barOffset, 240, 160 - state.barOffset);
                            g.drawLine(0, 161 + state.barOffset, 240, 161 + state.barOffset);
                            g.setColor(4334608);
                            g.drawLine(0, 159 - state.barOffset, 240, 159 - state.barOffset);
                            g.drawLine(0, 162 + state.barOffset, 240, 162 + state.barOffset);
                            g.setColor(527368);
                            g.fillRect(0, 0, 240, 158 - state.barOffset);
                            g.fillRect(0, 163 + state.barOffset, 240, 163 - state.barOffset);
                            if (!state.animating) {
                                if (state.barOffset > 100) {
                                    state.phase = 2;
                                    return;
                                }
                                state.barOffset = (short) (state.barOffset + 10);
                            }

                            if (state.barOffset <= 0) {
                                state.player.posX = state.platformX;
                                state.player.posY = state.platformY;
                                state.player.mode = state.menuIndex2;
                                state.animating = false;
                                return;
                            }

                            if (state.animating) {
                                state.barOffset = (short) (state.barOffset - 10);
                                return;
                            }

                            return;
                        }
                        // Breaks out of the phase switch instead of returning, so the controller
                        // paints this frame after its state is set.
                        case 14: {
                            this.debugStep = 21;
                            Controller.setState(0);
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
                            this.paintStage(graphics);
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
                            this.paintScreen(graphics);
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
                            GameState state = this;
                            // Only fadeStep 1 to 4 draws anything. Its break for step 4 leaves
                            // just this inner switch, so the return below follows and the
                            // controller is not painted.
                            switch (state.fadeStep) {
                                case 3: {
                                    state.paintHeader(g);
                                    return;
                                }
                                case 2: {
                                    state.paintSlots(g);
                                    return;
                                }
                                case 1: {
                                    state.paintLanes(g);
                                    return;
                                }
                                case 4: {
                                    state.scrollCredits(GameEngine.stringTable);
                                    state.paintMenu(g, 0);
                                    break;
                                }
                            }
                            return;
                        }
                        // Draws the stage, then a dialog box whose line and one of its parameters
                        // both come from flagPairs for the current saveFlag, indexed by bossFlag
                        // and bossPhase.
                        case 3: {
                            this.debugStep = 16;
                            this.paintStage(graphics);
                            this.debugStep = 28;
                            Graphics g = graphics;
                            GameState state = this;
                            // Records progress through the dialog drawing so the local catch can
                            // print how far it got without reaching the outer handler.
                            int step = 0;

                            try {
                                g.setFont(state.font);
                                g.setClip(0, 0, 240, 320);
                                step = 1;
                                state.drawTextBox(g,
                                        GameEngine.dialogLines[GameEngine.flagPairs[GameEngine.saveFlag][state.bossFlag]],
                                        17, 49, 16777215,
                                        GameEngine.flagPairs[GameEngine.saveFlag][state.bossPhase], 4, 19);
                                step = 2;
                                g.setClip(0, 0, 240, 320);
                                // animIndex2 cycles through animDurations like the other blink
                                // counters, so the marker at (225, 120) flashes with the table's
                                // pattern.
                                if (state.animIndex2 < state.animDurations.length - 1) {
                                    step = 3;
                                    ++state.animIndex2;
                                } else {
                                    state.animIndex2 = 0;
                                }

                                if (state.animDurations[state.animIndex2] == 1) {
                                    step = 4;
                                    g.drawImage(state.actorImages[6], 225, 120, 20);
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
                // Draws the text over the title image using barWidth as a parameter, then fills
                // black bands over y 0 to 80 and 240 to 320, so only the middle window stays
                // visible.
                case 10: {
                    this.debugStep = 23;
                    Graphics g = graphics;
                    GameState state = this;
                    g.setFont(state.font);
                    g.drawImage(state.titleImages[0], 0, 80, 20);
                    g.setColor(16777215);
                    state.drawLines(g, GameEngine.actorImages, 16, state.barWidth, 20);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 80);
                    g.setColor(0);
                    g.fillRect(0, 240, 240, 80);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(16777215);
                    if (state.barOffset < state.animDurations.length - 1) {
                        ++state.barOffset;
                    } else {
                        state.barOffset = 0;
                    }

                    if (state.animDurations[state.barOffset] == 1) {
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
                    GameState state = this;
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(state.buttonImages[1], 0, 0, 20);
                    GameEngine.drawRegionAt(g, 0, 0, state.buttonImages[1].getWidth(),
                            state.buttonImages[1].getHeight(), state.buttonImages[1].getWidth(), 0, 1, state.buttonImages[1]);
                    GameEngine.drawRegionAt(g, 0, 0, state.buttonImages[1].getWidth(),
                            state.buttonImages[1].getHeight(), 0, state.buttonImages[1].getHeight(), 2,
                            state.buttonImages[1]);
                    GameEngine.drawRegionAt(g, 0, 0, state.buttonImages[1].getWidth(),
                            state.buttonImages[1].getHeight(), state.buttonImages[1].getWidth(),
                            state.buttonImages[1].getHeight(), 3, state.buttonImages[1]);
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(state.buttonImages[7], getWidth() / 2, 100, 17);
                    state.drawTiledImage(g, 7, 296, state.buttonImages[6].getWidth() / 4,
                            state.buttonImages[6].getHeight(), 0, state.buttonImages[6]);
                    state.drawTiledImage(g, 217, 296, state.buttonImages[6].getWidth() / 4,
                            state.buttonImages[6].getHeight(), 1, state.buttonImages[6]);
                    return;
                }
                case 8: {
                    Graphics g = graphics;
                    GameState state = this;
                    g.setFont(state.font);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(16777215);
                    g.drawString(GameEngine.menuImages[24], state.getWidth() / 2, state.getHeight() / 2, 17);
                    g.drawString(GameEngine.menuImages[25], 10, 300, 20);
                    return;
                }
                // Same four-quadrant background as state 7, but with a fixed 120x160 quadrant
                // size, plus a centred message and a back label.
                case 11: {
                    this.debugStep = 5;
                    Graphics g = graphics;
                    GameState state = this;
                    g.setFont(state.font);
                    g.drawImage(state.buttonImages[1], 0, 0, 20);
                    GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 0, 1, state.buttonImages[1]);
                    GameEngine.drawRegionAt(g, 0, 0, 120, 160, 0, 160, 2, state.buttonImages[1]);
                    GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 160, 3, state.buttonImages[1]);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(14196872);
                    g.drawString("无记录", state.getWidth() / 2, state.getHeight() / 2, 17);
                    g.drawString("返回", 200, 300, 20);
                    return;
                }
                case 13: {
                    this.debugStep = 1;
                    Graphics g = graphics;
                    GameState state = this;
                    // The static counters pick the frame: row fpsCounter of animFrames2, column
                    // fpsTotal.
                    int[] frames = animFrames2[fpsCounter];
                    int frame = frames[fpsTotal];

                    // Each group of four ints draws one image. A row of 12 values draws 3 images,
                    // and for tile 1 the image index comes from value 4, x from value 6 and y from
                    // value 7.
                    for (int tile = 0; tile < state.shopPrices[frame].length >> 2; ++tile) {
                        int imageIndex = Math.abs(state.shopPrices[frame][tile << 2]);
                        int x = state.shopPrices[frame][(tile << 2) + 2];
                        int y = state.shopPrices[frame][(tile << 2) + 3];
                        g.drawImage(state.backgroundImages[imageIndex], x, y, 20);
                    }

                    if (fpsCounter == state.animFrames2.length - 1) {
                        state.player.draw(g);
                        state.drawBullets(g, state.enemies);
                        g.setClip(0, 0, 240, 320);
                        // Only during the last four frames of the player's current action does the
                        // name text move. The last frame adds 20 to bossTimer, the second-to-last
                        // leaves it unchanged, and the two before subtract 9 each. For an action
                        // of length 10, frames 6 and 7 subtract, 8 holds and 9 adds.
                        if (state.player.frame >= GameEngine.personStats[state.player.action].length - 4) {
                            if (state.player.frame == GameEngine.personStats[state.player.action].length - 1) {
                                state.bossTimer += 20;
                            } else if (state.player.frame != GameEngine.personStats[state.player.action].length - 2) {
                                state.bossTimer -= 9;
                            }

                            g.setFont(state.font);
                            g.setColor(16777215);

                            for (int line = 0; line < state.shopNames[state.player.nameIndex].length; ++line) {
                                g.drawString(state.shopNames[state.player.nameIndex][line], 240 + state.bossTimer,
                                        10 + line * 20, 20);
                            }
                        }
                    }

                    g.setFont(state.font);
                    g.setColor(16777215);
                    if (state.barOffset < state.animDurations.length - 1) {
                        ++state.barOffset;
                    } else {
                        state.barOffset = 0;
                    }

                    if (state.animDurations[state.barOffset] == 1) {
                        g.drawString("跳过", 200, 290, 20);
                        return;
                    }

                    return;
                }
                case 14: {
                    // loading progress bar
                    this.debugStep = 2;
                    Graphics g = graphics;
                    GameState state = this;
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(16766305);
                    g.fillRect(44, 290, 152, 12);
                    g.setColor(0);
                    g.fillRect(45, 291, 148, 10);
                    g.setColor(16766305);
                    // The inner box is 148 pixels wide starting at x = 45, and the fill starts at
                    // x = 46, so animFrame values up to 146 stay inside it.
                    g.fillRect(46, 292, state.animFrame, 8);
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
     * change animFrame for any screen that reads it. y1 holds the x coordinate: each side draws
     * four vertical lines, each one pixel shorter at both ends than the last, forming a small
     * wedge at x 32 to 35 and x 205 to 208.
     */
    private void drawCornerMarks(Graphics g) {
        if ((this.animFrame++) % 2 == 0) {
            Graphics g1 = g;
            int color = 11538894;
            int x1 = 15;
            int y1 = 35;

            int y2 = 21;
            g1.setColor(color);
            g1.drawLine(y1, x1, y1, y2);
            g1.drawLine(y1 - 1, x1 + 1, y1 - 1, y2 - 1);
            g1.drawLine(y1 - 2, x1 + 2, y1 - 2, y2 - 2);
            g1.drawLine(y1 - 3, x1 + 3, y1 - 3, y2 - 3);

            x1 = 15;
            y1 = 205;

            y2 = 21;
            g1 = g;
            g1.setColor(color);
            g1.drawLine(y1, x1, y1, y2);
            g1.drawLine(y1 + 1, x1 + 1, y1 + 1, y2 - 1);
            g1.drawLine(y1 + 2, x1 + 2, y1 + 2, y2 - 2);
            g1.drawLine(y1 + 3, x1 + 3, y1 + 3, y2 - 3);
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
        rankScore = enemyKillCount / 5 + bestScore / 15;
        if (rankScore > 100) {
            rankScore = 100;
        }

        // customerId is only ever raised to the new rank, never lowered, so it keeps the best rank
        // seen. It must parse as an integer.
        if (Integer.parseInt(ChannelInfo.customerId) < rankScore) {
            ChannelInfo.customerId = rankScore + "";
        }

        displayScore = ChannelInfo.customerId;
        graphics.setColor(16181253);
        graphics.drawString("QQ游戏积分:", 8, 50, 20);
        graphics.setColor(16123181);
        if (gameOver) {
            graphics.drawString(displayScore, 200, 50, 20);
        } else {
            graphics.drawString("0", 200, 50, 20);
        }

        graphics.setColor(16181253);
        graphics.drawString("共计杀敌数量:", 20, 90, 20);
        graphics.setColor(16123181);
        helpText = String.valueOf(enemyKillCount);
        if (gameOver) {
            graphics.drawString(helpText, 200, 90, 20);
        } else {
            graphics.drawString("0", 200, 90, 20);
        }

        graphics.setColor(16181253);
        graphics.drawString("获得小水晶数量:", 8, 130, 20);
        graphics.setColor(16123181);
        crystalCountText = String.valueOf(bestScore);
        if (gameOver) {
            graphics.drawString(crystalCountText, 200, 130, 20);
        } else {
            graphics.drawString("0", 200, 130, 20);
        }

        // Anchor 40 is BOTTOM|RIGHT, so the label ends at (230, 311).
        graphics.drawString("返回", 230, 311, 40);
    }


}
