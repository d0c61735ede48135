package act_02;

import javax.microedition.lcdui.Graphics;

/**
 * Falling pickup-like sprite that drops by fallSpeed2 until it lands on a blocking tile.
 */
public final class Debris extends Sprite {

    byte state2;
    private Effect effect = null;
    int fallSpeed2 = 0;
    private byte[] frameCycle = {0, 0, 1, 1, 0, 0, 1, 1};
    private int frameIndex3 = 0;

    Debris() {
        active = false;
    }

    final void update() {
        posY += fallSpeed2;
        int tileLeft = GameState.toTile(posX - width / 2 + 2);
        int tileRight = GameState.toTile(posX + width / 2 - 2);
        int row = GameState.toTile(posY);
        boolean hitBlocker = false;
        for (int tx = tileLeft; tx <= tileRight && !hitBlocker; tx++) {
            int tile = game.tileAt(tx, row);
            // The hit test passes the inherited velocityY, not fallSpeed2, which actually moves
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
            fallSpeed2 = 0;
        }
    }

    final void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // State2 -1 hides the sprite; otherwise it blinks between two frames, changing every two
        // draws.
        if (state2 != -1) {
            if (frameIndex3++ >= frameCycle.length - 1)
                frameIndex3 = 0;
            GameState.drawTiledImage(g, posX - game.cameraX - width / 2, posY - game.cameraY - height, 25, 12, frameCycle[frameIndex3], game.panelImages[2]);
        }
    }

    final int[] getBounds() {
        // Anchor is bottom-centre: x is centred on posX and the box extends upward by height.
        return new int[]{posX - width / 2, posY - height, width, height};
    }
}
