/*
 * Moves and retires pooled projectiles. A launch method takes a free instance from a pool through
 * GameState.acquire, stores origin, angle index, speed and starting distance, and marks it active.
 * Each update then culls the bullet against a view rectangle, adds speed to distance, and sets
 * position to origin plus distance times two trigTable entries. Kind 3 in state 0 turns back after
 * getting more than 100 pixels from a thrower x, using static fields that all bullets share. State
 * 5 bullets stop on blocking tiles, and draw mirrors the frame when velocityX is negative.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pooled projectile: position is recomputed each update from its origin plus distance along a
 * trig-table angle, not accumulated step by step.
 */
public final class Bullet extends Sprite {

    private byte startPhase;
    byte speed;
    /**
     * Index into GameEngine.trigTable for the x component; the y component reads the entry 10
     * places further on, wrapping modulo 40.
     */
    private byte angleIndex;
    private short distance;
    private short originX;
    private short originY;
    /**
     * Static, so one returning bullet turning marks every kind 3 bullet as turned until the next
     * launch clears it.
     */
    private static boolean turned = false;
    private int currentSpeed;
    private static int turnCounter = 0;
    /**
     * Only values 0 and 1 let a kind 3 bullet pass the range test in update; any other value
     * deactivates it on its next update.
     */
    private static byte throwerFlags;
    /**
     * Horizontal reference for the 100-pixel turn test; set only by launchReturning and shared by
     * every bullet.
     */
    private static int throwerX;

    Bullet() {
        active = false;
    }

    final void update() {
        // Records how far update got, so the catch block can report the phase that threw.
        int debugStep = 0;
        try {
            debugStep = 1;
            // Kind 3 survives only within 200 pixels either side of the 240-pixel-wide view and
            // inside the 320-pixel view height; with cameraX 100 it must stay strictly between
            // -100 and 540.
            if (kind == 3) {
                boolean insideDefaultRange = false;
                switch (throwerFlags) {
                    case 1:
                    case 0:
                        if (posX > game.cameraX - 200 && posX < game.cameraX + 240 + 200 && posY > game.cameraY && posY < game.cameraY + 320) {
                            insideDefaultRange = true;
                        }
                        break;
                }

                // Clearing active does not return, so the movement below still runs for this
                // update.
                if (!insideDefaultRange) {
                    active = false;
                }
            }
            debugStep = 2;
            // Kind 1 in states 5 or 8 tests the normal view and state 4 the extended rectangle.
            // Every other case tests the normal view but spares kind 1 and state 3, which may
            // leave the screen and stay active.
            if (kind == 1 && (state == 5 || state == 8)) {
                if (!GameState.rectsOverlap(getBounds(), game.getViewBounds())) {
                    active = false;
                }
            } else if (state == 4) {
                if (!GameState.rectsOverlap(getBounds(), game.getExtendedViewRect())) {
                    active = false;
                }
            } else {
                if (!GameState.rectsOverlap(getBounds(), game.getViewBounds())) {
                    if (kind != 1 && state != 3) {
                        active = false;
                    }
                }
            }

            debugStep = 3;
            switch (kind) {
                case 3:
                    // Once the bullet is more than 100 pixels horizontally from throwerX, turned
                    // is set and currentSpeed becomes -speed; because turned stays set,
                    // currentSpeed keeps that negative value after the bullet comes back within
                    // range.
                    if (state == 0) {
                        if (Math.abs(posX - throwerX) > 100) {
                            turned = true;
                            currentSpeed = -speed;
                        }
                        else if (!turned) {
                            currentSpeed = speed;
                        }
                        if (turned) {
                            // After turning, distance holds still while turnCounter runs 0 through
                            // 5, so the bullet pauses six updates; with speed 4 it then loses 4
                            // distance per update.
                            if (turnCounter++ > 5)
                                distance += currentSpeed;
                        } else
                            distance += currentSpeed;
                        // Table values are scaled by 64, hence the shift by 6; distance 5 with a
                        // table value of 64 gives 5 pixels.
                        velocityX = distance * GameEngine.trigTable[angleIndex] >> 6;
                        velocityY = distance * GameEngine.trigTable[(angleIndex + 10) % 40] >> 6;
                        posX = originX + velocityX;
                        posY = originY + velocityY;
                        break;
                    } else {
                        distance += speed;
                        velocityX = distance * GameEngine.trigTable[angleIndex] >> 6;
                        velocityY = distance * GameEngine.trigTable[(angleIndex + 10) % 40] >> 6;
                        posX = originX + velocityX;
                        posY = originY + velocityY;
                        break;
                    }
                default:
                    distance += speed;
                    velocityX = distance * GameEngine.trigTable[angleIndex] >> 6;
                    velocityY = distance * GameEngine.trigTable[(angleIndex + 10) % 40] >> 6;
                    posX = originX + velocityX;
                    posY = originY + velocityY;
                    break;
            }
            debugStep = 4;
            // State 5 scans tiles at posY from 2 pixels inside the left edge to 2 inside the
            // right. On the first blocking tile it snaps posY to that row's top (row times 16),
            // zeroes speed and deactivates.
            if (state == 5) {
                int tileLeft = GameState.toTile(posX - width / 2 + 2);
                int tileRight = GameState.toTile(posX + width / 2 - 2);
                int row = GameState.toTile(posY);
                boolean hitBlocker = false;
                for (int tx = tileLeft; tx <= tileRight && !hitBlocker; tx++) {
                    int tile = game.tileAt(tx, row);
                    if (Actor2.canHit(tile, velocityY)) {
                        hitBlocker = true;
                        posY = row << 4;
                        velocityY = 0;
                    }
                }
                if (hitBlocker) {
                    posY = row << 4;
                    velocityY = 0;
                    speed = 0;
                    active = false;
                }
            }
            if (game.gameState == 13)
                return;
            // Kind 1 state 5 scans its full width against solid tiles; a hit snaps it to the row
            // top, stops horizontal motion, spawns a kind 13 state 5 effect 15 pixels lower with
            // life 1, and deactivates.
            if (kind == 1) {
                if (state == 5) {
                    int worldX = posX;
                    int tileLeft = GameState.toTile(worldX - width / 2);
                    int tileRight = GameState.toTile(worldX + width / 2);
                    int tileY = GameState.toTile(posY);
                    boolean hitBlocker = false;
                    debugStep = 6;
                    for (int tx = tileLeft; tx <= tileRight && !hitBlocker; tx++) {
                        int tile = game.tileAt(tx, tileY);
                        if (Actor2.isSolid(tile)) {
                            posY = tileY << 4;
                            velocityX = 0;
                            byte effectKind = 13;
                            Effect.spawnFlagged(posX, posY + 15, effectKind, 5, 1, false, false);
                            active = false;
                            hitBlocker = true;
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any exception is printed with debugStep and swallowed, leaving the bullet as far as
            // update got.
            System.out.println("update bullet = = " + e + " debuig  = " + debugStep);
        }
    }

    /**
     * Each group of four frame entries is one part: signed image id, signed 1-based clip index
     * (the two signs choose the flip through quadrant), then x and y offsets from posX and posY.
     */
    final void draw(Graphics g) {
        nextFrame();
        short[] offsets = GameEngine.spriteFrames[kind][frameIndex];
        for (int i = 0; i < offsets.length / 4; i++) {
            int j = i << 2;
            short[] clipRect = GameEngine.spriteClips[kind][Math.abs(offsets[j + 1]) - 1];
            int drawY = posY + offsets[j + 3] - game.cameraY;
            byte flip = quadrant(offsets[j], offsets[j + 1]);
            Image image = game.textImages[Math.abs(offsets[j])];
            // A leftward bullet is mirrored: the x offset is subtracted and the clip width (entry
            // 2) taken off, so the part lands reflected about posX.
            if (velocityX >= 0)
                GameEngine.drawSprite(g, clipRect, posX + offsets[j + 2] - game.cameraX, drawY, flip, image);
            else
                GameEngine.drawSpriteMirrored(g, clipRect,
                        posX - offsets[j + 2] - GameEngine.spriteClips[kind][Math.abs(offsets[j + 1]) - 1][2] - game.cameraX,
                        drawY,
                        flip, image);
        }
        frameCounter++;
    }

    final int[] getBounds() {
        return super.getBounds();
    }

    /**
     * Always makes a kind 3 state 0 bullet at angle index 0 and distance 5, ignoring angle,
     * variant, kindIn and bulletState; returns null when the pool has no free instance. A second
     * call changes throwerX and throwerFlags for bullets already flying.
     */
    static Bullet launchReturning(int angle, int speedIn, int variant, int posX, int posY, int kindIn, int bulletState, Bullet[] pool, int throwerFlagsIn, int throwerXIn) {
        Bullet b;
        if ((b = (Bullet) GameState.acquire(pool)) == null)
            return null;
        b.posX = posX;
        b.posY = posY;
        b.originX = (short) posX;
        b.originY = (short) posY;
        b.startPhase = 0;
        throwerX = throwerXIn;
        b.angleIndex = 0;
        b.speed = (byte) speedIn;
        b.distance = 5;
        throwerFlags = (byte) throwerFlagsIn;
        b.velocityX = b.distance * GameEngine.trigTable[b.angleIndex] >> 6;
        b.velocityY = b.distance * GameEngine.trigTable[(b.angleIndex + 10) % 40] >> 6;
        b.kind = 3;
        b.state = 0;
        b.active = true;
        turnCounter = 0;
        turned = false;
        return b;
    }

    /**
     * Makes a kind 1 bullet at angle index 0 with the given state; angle, variant and kindIn are
     * not read. Returns null when the pool is exhausted.
     */
    static Bullet launchAngled(int angle, int speedIn, int variant, int posX, int posY, int kindIn, int bulletState, Bullet[] pool, int directionIn) {
        Bullet b;
        if ((b = (Bullet) GameState.acquire(pool)) == null)
            return null;
        b.posX = posX;
        b.posY = posY;
        b.originX = (short) posX;
        b.originY = (short) posY;
        b.startPhase = 0;
        b.angleIndex = 0;
        b.speed = (byte) speedIn;
        // Direction 0 moves left with distance -1, anything else right.
        if (directionIn == 0)
            b.distance = -1;
        else
            b.distance = 1;
        b.velocityX = b.distance * GameEngine.trigTable[b.angleIndex] >> 6;
        b.velocityY = b.distance * GameEngine.trigTable[(b.angleIndex + 10) % 40] >> 6;
        b.kind = 1;
        b.state = (byte) bulletState;
        b.active = true;
        turnCounter = 0;
        turned = false;
        return b;
    }

    /**
     * Uses the given angle index, kind and state with starting distance 5, and returns null when
     * the pool is exhausted. angle is narrowed to a byte and used directly as the trigTable index.
     */
    static Bullet launch(int angle, int speedIn, int variant, int posX, int posY, int kindIn, int bulletState, Bullet[] pool) {
        Bullet b;
        if ((b = (Bullet) GameState.acquire(pool)) == null)
            return null;
        b.posX = posX;
        b.posY = posY;
        b.originX = (short) posX;
        b.originY = (short) posY;
        b.startPhase = 0;
        b.angleIndex = (byte) angle;
        b.speed = (byte) speedIn;
        b.distance = 5;
        b.velocityX = b.distance * GameEngine.trigTable[b.angleIndex] >> 6;
        b.velocityY = b.distance * GameEngine.trigTable[(b.angleIndex + 10) % 40] >> 6;
        b.kind = kindIn;
        b.state = (byte) bulletState;
        b.active = true;
        turnCounter = 0;
        turned = false;
        return b;
    }
}
