/*
 * Spawns, animates and expires pooled visual effects taken from game.overlays. Each spawn method
 * sets kind, state, life and the player-tracking flags. update adds behaviour by kind and state:
 * removing an overlapping bullet, dropping an item when attached to a variant 2 Boss, and drifting
 * vertically. draw renders GameEngine frames, spends life each finished loop, deactivates at zero
 * life and chains follow-up effects, and paints a life bar while the player is shielded. A second
 * path, activate, fade and drawDirected, uses this class's own clip and frame tables with the
 * image from loadImage.
 */
package act_02;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect extends Sprite {

    /**
     * Animation loops left; any negative value never expires, because both life tests require life
     * >= 0.
     */
    private short life;
    private boolean shield = false;
    private boolean followPlayer = false;
    private byte dropKind;
    /**
     * Static, so the latest spawnTargeted call sets the target checked by every state 5 effect.
     */
    private static Sprite target;
    /**
     * Pixels moved per update by kind 12 state 6; spawnEffect sets it to 21.
     */
    private int drift;
    private static Image image = null;
    /**
     * Rectangles {x, y, width, height} within image; frameParts refers to them by 1-based index.
     */
    private short[][] clipRects = {
            {0, 0, 11, 11}, {11, 0, 11, 11}, {22, 0, 12, 13},
            {0, 11, 10, 10}, {10, 11, 7, 7}, {17, 11, 5, 5},
            {23, 13, 7, 6}, {30, 13, 3, 3}, {17, 16, 6, 7},
            {30, 16, 3, 3}, {10, 18, 3, 3}, {13, 18, 3, 3},
            {24, 20, 3, 3}, {27, 20, 3, 3}, {0, 21, 15, 15},
            {15, 23, 13, 13}, {28, 23, 5, 5},
            {28, 28, 3, 3}};
    /**
     * Seventeen frames for drawDirected, each a run of four-value parts: signed image id, signed
     * clip index, x offset, y offset.
     */
    private short[][] frameParts = {
            {5, 1, -6, -29}, {5, 2, -6, -29},
            {5, 5, -4, -27}, {5, 15, -8, -31},
            {5, -3, -13, -36, 5, 3, -1, -36, -5, -3, -13, -24,
                    -5, 3, -1, -24},
            {5, 4, -1, -33, 5, -4, -10, -33, -5, -4, -10, -24,
                    -5, 4, -1, -24},
            {5, 16, -1, -36, 5, -16, -13, -36, -5, 16, -1, -24,
                    -5, -16, -13, -24},
            {5, -9, -15, -27, 5, 9, 8, -27,
                    5, 7, -4, -15, -5, 7, -4, -38,
                    5, 11, -9, -32, 5, -11, 5, -32,
                    -5, 11, -9, -18, -5, -11, 5, -18,
                    5, 10, -8, -25, 5, 10, 4, -25},
            {5, 17, -3, -39, 5, 17, -16, -26,
                    5, 17, 10, -26, 5, 17, -3, -13,
                    5, 18, 6, -34, 5, 18, -10, -17,
                    5, 8, -10, -34, 5, 8, 6, -17,
                    5, 10, -10, -25, 5, 10, 6, -25},
            {5, 6, -3, -41, 5, 6, -18, -26,
                    5, 6, 12, -26, 5, 6, -3, -11,
                    5, 13, -11, -35, 5, -13, 7, -35,
                    5, 11, -11, -16, 5, -11, 7, -16,
                    5, 10, 7, -25, 5, 10, -12, -25},
            {5, 8, -2, -42, 5, 8, -2, -8,
                    5, 18, -19, -25, 5, 18, 15, -25,
                    5, 10, -2, -36, 5, 10, -12, -36,
                    5, 10, 8, -36, 5, 10, -13, -25,
                    5, 10, 9, -25, 5, 10, -12, -15,
                    5, 10, -2, -14, 5, 10, 8, -15},
            {-5, -13, -2, -7, 5, 13, -2, -43,
                    5, 11, -20, -25, 5, -11, 16, -25,
                    5, 10, -13, -37, 5, 10, 9, -37,
                    5, 10, -13, -14, 5, 10, 9, -14,
                    5, 14, -15, -25, 5, 14, -2, -38,
                    5, 14, 11, -25, 5, 14, -2, -12},
            {5, 18, -2, -44, 5, 18, -2, -6,
                    5, 8, -21, -25, 5, 8, 17, -25,
                    5, 14, -14, -38, 5, 14, 10, -38,
                    5, 14, -14, -13, 5, 14, 10, -13},
            {5, 11, -2, -45, 5, 11, -2, -5,
                    5, 13, -22, -25, 5, 13, 18, -25},
            {5, 8, -2, -46, 5, 8, -2, -4,
                    5, 18, -23, -25, 5, 18, 19, -25},
            {5, 10, -2, -47, 5, 10, -24, -25,
                    5, 10, -2, -3, 5, 10, 19, -26},
            {5, 14, -2, -2, 5, 14, -2, -47,
                    5, 14, -25, -24, 5, 14, 21, -24},
    };
    private byte[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    Effect() {
        active = false;
    }

    /**
     * Spawns a kind 12 effect with the given life and state and drift 21, clearing both tracking
     * flags; does nothing when game.overlays has no free instance.
     */
    static void spawnEffect(int x, int y, int life, int unused1, int stateType) {
        Effect e;
        if ((e = (Effect) GameState.acquire(game.overlays)) == null)
            return;
        e.posX = x;
        e.posY = y;
        e.kind = 12;
        e.life = (short) life;
        e.state = (byte) stateType;
        e.drift = 21;
        e.shield = false;
        e.followPlayer = false;
        e.active = true;
        e.frameCounter = 0;
    }

    /**
     * Spawns a kind 12 state 5 effect that lives one loop and points the shared target at s.
     */
    static void spawnTargeted(int x, int y, int unused1, int unused2, int unused3, Sprite s) {
        Effect e;
        if ((e = (Effect) GameState.acquire(game.overlays)) == null)
            return;
        e.posX = x;
        e.posY = y;
        e.kind = 12;
        e.life = 1;
        e.state = 5;
        e.shield = false;
        e.followPlayer = false;
        e.active = true;
        target = s;
        e.frameCounter = 0;
    }

    /**
     * Kind 13 state 3 for one loop; only x and y are read.
     */
    static void spawnSimple(int x, int y, int unused1, int unused2, int unused3, int unused4) {
        Effect e;
        if ((e = (Effect) GameState.acquire(game.overlays)) == null)
            return;
        e.posX = x;
        e.posY = y;
        e.kind = 13;
        e.life = 1;
        e.state = 3;
        e.shield = false;
        e.followPlayer = false;
        e.active = true;
        e.frameCounter = 0;
    }

    /**
     * Does not reset drift, so a reused instance keeps the drift it last held.
     */
    static void spawnFlagged(int x, int y, int kind, int state, int life, boolean shield, boolean followPlayer) {
        Effect e;
        if ((e = (Effect) GameState.acquire(game.overlays)) == null)
            return;
        e.posX = x;
        e.posY = y;
        e.kind = kind;
        e.state = (byte) state;
        e.life = (short) life;
        e.active = true;
        e.shield = shield;
        e.followPlayer = followPlayer;
        e.frameCounter = 0;
    }

    final int[] getBounds() {
        return super.getBounds();
    }

    /**
     * The bullet and drop checks come before the active test, so they act even when update is
     * called on an inactive instance; only the drift requires active.
     */
    final void update() {
        if (kind == 12 && state == 4) {
            Sprite b;
            // An overlapping bullet is removed and replaced by a kind 13 state 4 effect at its
            // position that lives one loop.
            if ((b = GameState.findHit(getBounds(), game.bullets)) != null) {
                spawnFlagged(b.posX, b.posY, 13, 4, 1, false, false);
                b.active = false;
            }
        }
        if (kind == 12 && state == 5)
            if (target instanceof Boss && ((Boss) target).variant == 2)
                if (frameIndex == 22 && frameCounter == 4) {
                    // Fires when frame 22 and frameCounter 4 coincide; flagTable is indexed with
                    // randomBelow(14), and an entry of -1 means nothing drops.
                    dropKind = GameEngine.flagTable[GameEngine.randomBelow(14)];
                    if (dropKind != -1)
                        game.spawnDrop(posX, posY + 1, dropKind);
                }
        if (!active)
            return;
        // State 6 moves upward by drift when the player's scriptGroup is 26, otherwise downward.
        if (kind == 12 && state == 6)
            if (game.player.scriptGroup == 26)
                posY -= drift;
            else
                posY += drift;
    }

    final void draw(Graphics g) {
        if (!active)
            return;
        nextFrame();
        short[] clip;
        short[] offsets = GameEngine.spriteFrames[kind][frameIndex];
        for (int i = 0; i < offsets.length / 4; i++) {
            int j = i << 2;
            clip = GameEngine.spriteClips[kind][Math.abs(offsets[j + 1]) - 1];
            byte flip = quadrant(offsets[j], offsets[j + 1]);
            int drawX = 0;
            int drawY = 0;
            int picId = Math.abs(offsets[j]);
            Image img;
            // Image id 50 has no image: the message is printed and drawSprite receives a null
            // image at 0, 0.
            switch (picId) {
                case 50:
                    img = null;
                    break;
                default:
                    img = game.textImages[picId];
                    break;
            }
            if (img != null)
                img = img;
            else {
                System.out.println("PIC NOT EXIST picId = " + picId + " SP = " + (game.stage + 1));
                img = null;
            }
            if (img != null) {
                // Shield and following effects are re-anchored to the player every draw,
                // overwriting any position set at spawn.
                if (shield) {
                    posX = game.player.posX;
                    posY = game.player.posY;
                } else if (followPlayer) {
                    posX = game.player.posX;
                    posY = game.player.posY - 20;
                }
                drawX = posX + offsets[j + 2] - game.cameraX;
                drawY = posY + offsets[j + 3] - game.cameraY;
            }
            GameEngine.drawSprite(g, clip, drawX, drawY, flip, img);
        }
        frameCounter++;
        // Life drops on each draw at which frameCounter has passed the last index of this kind and
        // state's animation.
        if (life != -1 && life >= 0)
            if (frameCounter > GameEngine.spriteAnimations[kind][state].length - 1) {
                // Shield effects burn 4 life per loop, so life 12 lasts 3 loops instead of 12.
                if (shield)
                    life -= 4;
                else
                    life--;
                // Expiry chains effects: a state 8 effect ends by spawning a state 6 effect 20
                // pixels above the player with life 4. That effect drifts and ends by spawning a
                // state 7 effect at the player with life 1. A shield effect also clears the
                // player's shielded flag.
                if (life <= 0) {
                    if (shield)
                        game.player.shielded = false;
                    followPlayer = false;
                    active = false;
                    if (state == 6)
                        spawnEffect(game.player.posX, game.player.posY, 1, 12, 7);
                    if (state == 8)
                        spawnEffect(game.player.posX, game.player.posY - 20, 4, 12, 6);
                }
            }
        // While the player is shielded, every effect that reaches this point paints the bar frame
        // and passes its own life to drawRegionAt, so the bar shows whichever effect drew last.
        if (game.player.shielded) {
            g.setClip(0, 0, 240, 320);
            GameState.drawTiledImage(g, 4, 5, game.wudiImage.getWidth(), 9, 0, game.wudiImage);
            g.setClip(0, 0, 240, 320);
            GameEngine.drawRegionAt(g, 3, 9, life, 3, 7, 8, 0, game.wudiImage);
        }
    }

    /**
     * Prepares the drawDirected path with life 3 and frame 0; dir is not read.
     */
    final void activate(int x, int y, int dir) {
        posX = x;
        posY = y;
        life = 3;
        active = true;
        frameCounter = 0;
    }

    /**
     * A failed load is ignored and leaves image null, which makes drawDirected skip every part.
     */
    static void loadImage() {
        try {
            image = Image.createImage("/res/5.png");
        } catch (IOException e) {
        }
    }

    /**
     * Life drops only when fade runs while frameCounter is 17, that is after the drawDirected call
     * that showed the last frame and before the next one resets it to 0.
     */
    final void fade() {
        if (!active)
            return;
        if (life != -1 && life >= 0)
            if (frameCounter > frameOrder.length - 1) {
                life--;
                if (life <= 0)
                    active = false;
            }
    }

    /**
     * getDrawMode picks the orientation. 0 draws as stored; 1 mirrors horizontally by subtracting
     * the x offset and the clip width; 2 flips vertically by subtracting the y offset and the clip
     * height. Any other mode draws nothing, and onDraw runs once drawX and drawY are set for each
     * part.
     */
    final void drawDirected(Graphics g) {
        if (!active)
            return;
        if (frameCounter > frameOrder.length - 1)
            frameCounter = 0;
        frameIndex = frameOrder[frameCounter];
        short[] frame = frameParts[frameIndex];
        for (int i = 0; i < frame.length / 4; i++) {
            int j = i << 2;
            short[] clip = clipRects[Math.abs(frame[j + 1]) - 1];
            byte flip = quadrant(frame[j], frame[j + 1]);
            Math.abs(frame[j]);
            Image imageId = image;
            if (imageId == null || imageId == null)
                continue;
            switch (getDrawMode()) {
                case 1:
                    drawX = posX - frame[j + 2] - clip[2] - game.cameraX;
                    drawY = posY + frame[j + 3] - game.cameraY;
                    onDraw();
                    GameEngine.drawSpriteMirrored(g, clip, drawX, drawY, flip, imageId);
                    break;
                case 2:
                    drawX = posX + frame[j + 2] - game.cameraX;
                    drawY = posY - frame[j + 3] - clip[3] - game.cameraY;
                    onDraw();
                    GameEngine.drawSpriteFlipped(g, clip, drawX, drawY, flip, imageId);
                    break;
                case 0:
                    drawX = posX + frame[j + 2] - game.cameraX;
                    drawY = posY + frame[j + 3] - game.cameraY;
                    onDraw();
                    GameEngine.drawSprite(g, clip, drawX, drawY, flip, imageId);
                    break;
            }
        }
        frameCounter++;
    }
}
