package act_02;

import javax.microedition.lcdui.Graphics;

/**
 * Falling pickup-like sprite that drops by dropSpeed until it lands on a blocking tile.
 */
public final class Debris extends Sprite {

    byte state2;
    private Effect effect = null;
    int dropSpeed = 0;
    private byte[] frameCycle = {0, 0, 1, 1, 0, 0, 1, 1};
    private int cycleIndex = 0;

    Debris() {
        active = false;
    }

    final void update() {
        posY += dropSpeed;
        int tileLeft = GameState.toTile(posX - width / 2 + 2);
        int tileRight = GameState.toTile(posX + width / 2 - 2);
        int row = GameState.toTile(posY);
        boolean hitBlocker = false;
        for (int tx = tileLeft; tx <= tileRight && !hitBlocker; tx++) {
            int tile = game.tileAt(tx, row);
            // The hit test passes the inherited velocityY, not dropSpeed, which actually moves
            // the debris.
            if (Actor2.canHit(tile, velocityY)) {
                hitBlocker = true;
                posY = row << 4;
                velocityY = 0;
            }

        }
        if (hitBlocker) {
            posY = row << 4;
            velocityY = 0;
            dropSpeed = 0;
        }
    }

    final void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // state2 -1 hides the sprite; otherwise it blinks between two frames, changing every two
        // draws.
        if (state2 != -1) {
            if (cycleIndex++ >= frameCycle.length - 1)
                cycleIndex = 0;
            GameState.drawTiledImage(g, posX - game.cameraX - width / 2, posY - game.cameraY - height, 25, 12, frameCycle[cycleIndex], game.panelImages[2]);
        }
    }

    final int[] getBounds() {
        // Anchor is bottom-centre: x is centred on posX and the box extends upward by height.
        return new int[]{posX - width / 2, posY - height, width, height};
    }
}
