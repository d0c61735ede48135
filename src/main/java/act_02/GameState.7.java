/*
 * Draws one frame of the scrolling game screen onto a Canvas. The tile map is kept in screenImage:
 * it is fully painted once, and on later frames the old picture is shifted through backBuffer so
 * that only the newly uncovered tile strips are repainted. renderFrame then draws object layers in
 * a fixed order over that picture, each culled against a bounds rectangle held in hudIcons, and
 * some layers pass pixel rectangles to markVisibleTiles after clearing hitGrid. Then come the HUD,
 * dialog text, letterbox bars, floating labels and a timed hint. The previous camera position
 * lives in damageDealt and energy, so cameraX and cameraY must be updated before each call.
 */
package act_02;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
    byte[] dataBytes;
    byte[] auxBytes;
    byte[][] byteTable;
    private boolean fullRedraw;
    byte phase;
    byte mapRows;
    byte mapCols;
    byte stage;
    byte cursor;
    private short pendingX;
    short scrollStep;
    int cameraX;
    int cameraY;
    /**
     * Camera X from the previous renderFrame. Comparing it with cameraX gives the horizontal
     * scroll shift.
     */
    private int damageDealt;
    /**
     * Camera Y from the previous renderFrame, used the same way as damageDealt for vertical
     * scrolling.
     */
    private int energy;
    /**
     * On incremental redraws these four fields hold the visible tile range: left column, top row,
     * right column (exclusive, rounded up) and bottom row, each clamped to the map.
     */
    private int shieldValue;
    private int comboCount;
    private int hitPoints;
    private int maxHitPoints;
    Font font;
    private Actor2[] sprites;
    Figure[] actors;
    private Boss[] effects;
    Actor player;
    Bullet[] enemies;
    Bullet[] bullets;
    Monster[] buttonsMain;
    Monster[] bgSprites;
    private Monster[] buttonsPause;
    Monster[] bullets2;
    Monster[] buttonsExtra;
    Door[] boxes;
    Door[] bulletsB;
    Door[] bulletsC;
    Platform[] itemsA;
    Platform[] itemsB;
    Walker[] triggers;
    Effect[] overlays;
    Debris[] particles;
    Monster[] hudSprites;
    Image screenImage;
    Graphics bufferGraphics;
    Image backBuffer;
    Graphics backGraphics;
    Image[] titleImages;
    Image[] panelImages;
    Image backdropImage;
    Image[] actorImages;
    short barOffset;
    boolean hudVisible;
    private boolean barClosing;
    private int barCounter;
    private int debugStep;
    /**
     * Per-frame pattern read cyclically by animIndex2. An entry of 1 marks a frame on which the
     * dialog indicator image is drawn.
     */
    private int[] animDurations;
    private int animIndex2;
    /**
     * Culling rectangle from getViewBounds or getExpandedBounds. It is overwritten by each layer
     * that uses it, so it only holds the bounds of the layer currently being drawn.
     */
    private int[] hudIcons;
    short cursorX;
    /**
     * Cleared to all false at the start of every renderFrame.
     */
    private boolean[][] hitGrid;
    boolean labelRequested;
    private boolean labelActive;
    boolean altLabelRequested;
    private boolean altLabelActive;
    private byte[] codeBytes;
    private int[] damageTable;
    private int[] energyArray;
    private int labelTicks;
    private int labelFrames;
    int credits;
    private boolean backgroundsLoaded;
    private int flashTimer;
    {
        // Starting with fullRedraw set makes the first renderFrame paint every visible tile
        // instead of shifting an empty image.
        this.fullRedraw = true;
        this.stage = -1;
        this.cursor = -1;
        this.effects = new Boss[2];
        this.enemies = new Bullet[10];
        this.bullets = new Bullet[10];
        this.overlays = new Effect[5];
        this.particles = new Debris[5];
        this.screenImage = null;
        this.bufferGraphics = null;
        this.backBuffer = null;
        this.backGraphics = null;
        this.titleImages = new Image[1];
        this.panelImages = new Image[7];
        this.backdropImage = null;
        this.actorImages = new Image[12];
    }

    /**
     * Draws the two soft-key captions at y 290, left one centred at x 25 and right one at x 215
     * (anchor 17 is TOP|HCENTER). 0 draws both, 1 only the left, 2 only the right, and any other
     * value draws nothing.
     */
    final void drawButtons(Graphics gfx, int selected) {
        switch(selected) {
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
            // Resets every hitGrid cell before any layer runs, so the grid starts each frame all
            // false.
            for (int row = 0; row < this.hitGrid.length; ++row) {
                for (int col = 0; col < this.hitGrid[row].length; ++col) {
                    this.hitGrid[row][col] = false;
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
                this.shieldValue = this.cameraX / 16;
                if (this.shieldValue < 0) {
                    this.shieldValue = 0;
                }

                this.hitPoints = this.cameraY / 16;
                if (this.hitPoints < 0) {
                    this.hitPoints = 0;
                }

                this.comboCount = (this.cameraX + 240) / 16;
                if ((this.cameraX + 240) % 16 != 0) {
                    ++this.comboCount;
                }

                if (this.comboCount > this.mapCols) {
                    this.comboCount = this.mapCols;
                }

                this.maxHitPoints = (this.cameraY + 320) / 16;
                if ((this.cameraY + 320) % 16 != 0) {
                    ++this.maxHitPoints;
                }

                if (this.maxHitPoints > this.mapRows) {
                    this.maxHitPoints = this.mapRows;
                }

                // camera moved: shift the old frame and repaint only the uncovered tiles
                if (this.damageDealt != this.cameraX || this.energy != this.cameraY) {
                    // Each shift is the previous camera minus the new camera, so the old picture
                    // moves opposite to the camera. Moving right from 96 to 100 gives shiftX -4.
                    int shiftX = 0;
                    int shiftY = 0;
                    if (this.cameraX > this.damageDealt) {
                        shiftX = this.damageDealt - this.cameraX;
                    } else if (this.cameraX < this.damageDealt) {
                        shiftX = this.damageDealt - this.cameraX;
                    }

                    if (this.cameraY > this.energy) {
                        shiftY = this.energy - this.cameraY;
                    } else if (this.cameraY < this.energy) {
                        shiftY = this.energy - this.cameraY;
                    }

                    // Copies the old screen into backBuffer at the shifted position, then paints
                    // only the strips that the shift uncovered.
                    this.backGraphics.setClip(0, 0, 240, 320);
                    this.backGraphics.drawImage(this.screenImage, shiftX, shiftY, 20);
                    if (this.cameraX > this.damageDealt) {
                        // Moving right exposes columns from the old right edge to the new one.
                        // From 96 to 100 that is column (96+240)/16 = 21 up to comboCount 22.
                        this.paintTileRange(this.backGraphics, (this.damageDealt + 240) / 16, this.hitPoints, this.comboCount, this.maxHitPoints);
                    } else if (this.cameraX < this.damageDealt) {
                        // Moving left exposes columns from the new left edge up to one past the
                        // old left column.
                        this.paintTileRange(this.backGraphics, this.shieldValue, this.hitPoints, this.damageDealt / 16 + 1, this.maxHitPoints);
                    }

                    if (this.cameraY > this.energy) {
                        // Moving down exposes rows from the old bottom edge, and moving up exposes
                        // rows from the new top edge to one past the old top row.
                        this.paintTileRange(this.backGraphics, this.shieldValue, (this.energy + 320) / 16, this.comboCount, this.maxHitPoints);
                    } else if (this.cameraY < this.energy) {
                        this.paintTileRange(this.backGraphics, this.shieldValue, this.hitPoints, this.comboCount, this.energy / 16 + 1);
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
            this.damageDealt = this.cameraX;
            this.energy = this.cameraY;
            step = 2;
            drawSprites(gfx, this.bullets2);
            step = 3;
            drawSprites(gfx, this.hudSprites);
            step = 4;
            Monster[] backgrounds = this.bgSprites;
            if (backgrounds != null) {
                for (int i = 0; i < backgrounds.length; ++i) {
                    if (backgrounds[i].active) {
                        backgrounds[i].draw(gfx);
                    }
                }
            }

            step = 5;
            drawActors(gfx, this.buttonsMain);
            step = 6;
            Platform[] platformsB = this.itemsB;
            if (platformsB != null) {
                // Platforms are drawn only if active and overlapping the view bounds.
                this.hudIcons = this.getViewBounds();

                for (int i = 0; i < platformsB.length; ++i) {
                    if (platformsB[i].active && rectsOverlap(platformsB[i].getBounds(), this.hudIcons)) {
                        platformsB[i].draw(gfx);
                    }
                }
            }

            step = 7;
            Platform[] platformsA = this.itemsA;
            if (platformsA != null) {
                this.hudIcons = this.getViewBounds();

                for (int i = 0; i < platformsA.length; ++i) {
                    if (platformsA[i].active && rectsOverlap(platformsA[i].getBounds(), this.hudIcons)) {
                        platformsA[i].draw(gfx);
                        // Platforms in state 2 pass their bounds, one pixel shorter at the bottom,
                        // to markVisibleTiles.
                        if (platformsA[i].state == 2) {
                            int[] bounds = platformsA[i].getBounds();
                            this.markVisibleTiles(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3] - 1);
                        }
                    }
                }
            }

            step = 8;
            Bullet[] shots = this.bullets;
            if (shots != null) {
                // Bullets are culled against getExpandedBounds rather than the plain view bounds.
                this.hudIcons = this.getExpandedBounds();

                for (int i = 0; i < shots.length; ++i) {
                    if (shots[i].active && rectsOverlap(shots[i].getBounds(), this.hudIcons)) {
                        shots[i].draw(gfx);
                        // A bullet in state 4 marks a rectangle that extends 80 pixels past its
                        // right edge.
                        if (shots[i].state == 4) {
                            int[] bounds = shots[i].getBounds();
                            this.markVisibleTiles(bounds[0], bounds[1], bounds[0] + bounds[2] + 80, bounds[1] + bounds[3] - 1);
                        }
                    }
                }
            }

            step = 9;
            if (this.triggers != null) {
                this.hudIcons = this.getViewBounds();

                for (int i = 0; i < this.triggers.length; ++i) {
                    if (this.triggers[i].active && rectsOverlap(this.triggers[i].getBounds(), this.hudIcons)) {
                        this.triggers[i].draw(gfx);
                    }
                }
            }

            step = 10;
            Monster[] pauseButtons = this.buttonsPause;
            if (pauseButtons != null) {
                this.hudIcons = this.getViewBounds();

                for (int i = 0; i < pauseButtons.length; ++i) {
                    // Pause buttons have no active check, so every element that overlaps the view
                    // is drawn.
                    if (rectsOverlap(pauseButtons[i].getBounds(), this.hudIcons)) {
                        pauseButtons[i].draw(gfx);
                    }
                }
            }

            step = 11;
            Door[] doorsC = this.bulletsC;
            if (doorsC != null) {
                this.hudIcons = this.getViewBounds();

                for (int i = 0; i < doorsC.length; ++i) {
                    // Doors are culled by getHitBox but mark tiles using getBounds.
                    if (doorsC[i].active && rectsOverlap(doorsC[i].getHitBox(), this.hudIcons)) {
                        doorsC[i].draw(gfx);
                        // Kind 7 marks its bounds extended 30 pixels down. Kind 0 marks a wider
                        // area: 30 to the left, 40 to the right and 30 down.
                        if (doorsC[i].kind == 7) {
                            int[] bounds = doorsC[i].getBounds();
                            this.markVisibleTiles(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3] + 30 - 1);
                        }

                        if (doorsC[i].kind == 0) {
                            int[] bounds = doorsC[i].getBounds();
                            this.markVisibleTiles(bounds[0] - 30, bounds[1], bounds[0] + bounds[2] + 40, bounds[1] + bounds[3] + 30);
                        }
                    }
                }
            }

            step = 12;
            drawSprites(gfx, this.particles);
            step = 13;
            Monster[] extraButtons = this.buttonsExtra;
            if (extraButtons != null) {
                for (int i = 0; i < extraButtons.length; ++i) {
                    if (extraButtons[i].active) {
                        extraButtons[i].draw(gfx);
                    }
                }
            }

            step = 14;
            if (this.effects != null) {
                this.hudIcons = this.getViewBounds();

                for (int i = 0; i < this.effects.length; ++i) {
                    // Effects are drawn whenever they are non-null, active, visible2 and visible,
                    // without any view culling, and each one marks its getBounds(true) rectangle.
                    if (this.effects[i] != null && this.effects[i].active && this.effects[i].visible2 && this.effects[i].visible) {
                        if (this.stage == 3 || this.stage == 7 || this.stage == 11) {
                            this.effects[i].draw(gfx);
                            int[] bounds = this.effects[i].getBounds(true);
                            this.markVisibleTiles(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3] - 1);
                        } else {
                            this.effects[i].draw(gfx);
                            int[] bounds = this.effects[i].getBounds(true);
                            this.markVisibleTiles(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3] - 1);
                        }
                    }
                }
            }

            step = 15;
            if (this.actors != null) {
                this.hudIcons = this.getViewBounds();

                for (int i = 0; i < this.actors.length; ++i) {
                    if (this.actors[i] != null && this.actors[i].active && rectsOverlap(this.actors[i].getBounds(), this.hudIcons)) {
                        this.actors[i].draw(gfx);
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
                        if (this.sprites[i].visible2 && this.sprites[i].visible) {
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
                                this.markVisibleTiles(x1, y1, x2, y2);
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
                                this.markVisibleTiles(x1, y1, x2, y2);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("ex==========" + e + "bug=====" + this.debugStep);
            }

            step = 17;
            drawProps(gfx, this.boxes);
            step = 18;
            drawActors(gfx, this.enemies);
            step = 19;
            drawActorList(gfx, this.bulletsB);
            step = 20;
            paintBlocks(gfx);
            step = 21;
            paintHud(gfx);
            step = 22;
            // pendingX indexes GameEngine.dialogLines, and -1 means no dialog is shown.
            if (this.hudVisible && this.pendingX != -1) {
                gfx.setFont(this.font);
                this.drawNumber(gfx, GameEngine.dialogLines[this.pendingX], 14, 50, 268435455, this.cursorX, 3, 19);
                gfx.setClip(0, 0, 240, 320);
                // animIndex2 advances once per frame and wraps to 0 after the last entry of
                // animDurations.
                if (this.animIndex2 < this.animDurations.length - 1) {
                    ++this.animIndex2;
                } else {
                    this.animIndex2 = 0;
                }

                if (this.animDurations[this.animIndex2] == 1) {
                    gfx.drawImage(this.actorImages[6], 220, 120, 20);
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
            paintItems(gfx);
            step = 26;
            // labelRequested is cleared at the end of this block, so the label is drawn only on
            // frames where the caller sets it again.
            if (this.labelRequested) {
                ++this.labelTicks;
                if (this.labelTicks == 0 && this.labelTicks % 2 == 0) {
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
                        // damageTable[1] is a world Y position made screen-relative by subtracting
                        // cameraY. damageTable[5] selects both the text in GameEngine.tellImages
                        // and its vertical offset in codeBytes, and the panel image's offset is
                        // stored 6 entries later in codeBytes.
                        gfx.drawImage(this.panelImages[0], this.getWidth() / 2, this.damageTable[1] - this.cameraY + this.codeBytes[this.damageTable[5] + 6], 17);
                        gfx.drawString(GameEngine.tellImages[this.damageTable[5]], this.getWidth() / 2, this.damageTable[1] - this.cameraY + this.codeBytes[this.damageTable[5]], 17);
                    } else {
                        this.labelTicks = 0;
                        this.labelActive = false;
                    }
                }

                this.labelRequested = false;
            }

            step = 27;
            // Works like the block above but reads its position and text index from energyArray,
            // and is controlled by altLabelRequested and altLabelActive. The two blocks share
            // labelTicks and labelFrames.
            if (this.altLabelRequested) {
                ++this.labelTicks;
                if (this.labelTicks == 0 && this.labelTicks % 2 == 0) {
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
                        gfx.drawImage(this.panelImages[0], this.getWidth() / 2, this.energyArray[1] - this.cameraY + this.codeBytes[this.energyArray[5] + 6], 17);
                        gfx.drawString(GameEngine.tellImages[this.energyArray[5]], this.getWidth() / 2, this.energyArray[1] - this.cameraY + this.codeBytes[this.energyArray[5]], 17);
                    } else {
                        this.labelTicks = 0;
                        this.altLabelActive = false;
                    }
                }

                this.altLabelRequested = false;
            }

            gfx.setClip(0, 0, 240, 320);
            // The hint panel is shown only while credits is positive and backgroundsLoaded is
            // false. After 200 frames backgroundsLoaded is set, so the hint never appears again.
            if (!this.backgroundsLoaded && this.credits > 0) {
                step = 28;
                if (this.panelImages[0] == null) {
                    this.panelImages[0] = GameEngine.loadImage("/res/oth0.png");
                }

                gfx.drawImage(this.panelImages[0], 120, 270, 17);
                gfx.setColor(8385559);
                ++this.flashTimer;
                if (this.flashTimer > 200) {
                    this.flashTimer = 0;
                    this.backgroundsLoaded = true;
                }

                gfx.drawString("\u53f3\u8f6f\u952e\u5f39\u51fa\u673a\u80fd\u56fe", 120, 272, 17);
            }
        } catch (Exception e) {
            System.out.println("bug88===" + step + e);
        }
    }

    /**
     * Unlike the other helpers, this one calls getViewBounds separately for each element and does
     * not update hudIcons.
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
     * calls markVisibleTiles.
     */
    private void drawProps(Graphics gfx, Door[] props) {
        if (props != null) {
            this.hudIcons = this.getViewBounds();

            for (int i = 0; i < props.length; ++i) {
                if (props[i].active && rectsOverlap(props[i].getBounds(), this.hudIcons)) {
                    props[i].draw(gfx);
                }
            }

        }
    }

    /**
     * Shared by the Monster-typed layers: draws active elements overlapping the view bounds, which
     * are stored in hudIcons first.
     */
    private void drawSprites(Graphics gfx, Monster[] sprites) {
        if (sprites != null) {
            this.hudIcons = this.getViewBounds();

            for (int i = 0; i < sprites.length; ++i) {
                if (sprites[i].active && rectsOverlap(sprites[i].getBounds(), this.hudIcons)) {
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
    private void drawActors(Graphics gfx, Sprite[] actors) {
        try {
            if (actors != null) {
                this.hudIcons = this.getViewBounds();

                for (int i = 0; i < actors.length; ++i) {
                    if (actors[i].active && rectsOverlap(actors[i].getBounds(), this.hudIcons)) {
                        actors[i].draw(gfx);
                        if (actors[i].state == 4) {
                            int[] bounds = actors[i].getBounds();
                            this.markVisibleTiles(bounds[0], bounds[1], bounds[0] + bounds[2] + 80, bounds[1] + bounds[3] - 1);
                        }
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Same culling and drawing as drawActors but without tile marking or exception handling.
     */
    private void drawActorList(Graphics gfx, Sprite[] actors) {
        if (actors != null) {
            this.hudIcons = this.getViewBounds();

            for (int i = 0; i < actors.length; ++i) {
                if (actors[i].active && rectsOverlap(actors[i].getBounds(), this.hudIcons)) {
                    actors[i].draw(gfx);
                }
            }

        }
    }

}
