package act_02;

/**
 * A moving platform built from a map row {x, y, state, kind, width, height, dx, dy, range,
 * platformType, actionId}. Type 0 rows come from mapPlatforms (GameState.platforms, which the actor lands
 * on; states 2 and 7 hurt), type 100 rows from mapRidePlatforms (GameState.ridePlatforms, which the actor rides).
 * It moves dx, dy a frame and turns back after range frames, carrying its rider: a platforms
 * entry while it is enabled, a ridePlatforms entry while its state is 1.
 */
public final class Platform extends Sprite {
    private byte type;
    private int dx;
    private int dy;
    private int range;
    private int travelled;
    private int crumble;
    int platformType;
    int actionId;
    boolean enabled = true;
    boolean steppedOn;
    Actor rider;

    Platform(int index, int type) {
        this.type = (byte) type;
        short[] row = type == 100 ? GameEngine.mapRidePlatforms[index] : GameEngine.mapPlatforms[index];
        posX = row[0];
        posY = row[1];
        state = (byte) row[2];
        kind = row[3];
        width = row[4];
        height = row[5];
        dx = row[6];
        dy = row[7];
        range = row[8];
        platformType = row[9];
        actionId = row[10];
    }

    final void update() {
        boolean moving = type == 100 ? state == 1 : enabled;
        if (moving && range > 0) {
            posX += dx;
            posY += dy;
            if (rider != null) {
                rider.posX += dx;
                rider.posY += dy;
            }
            if (++travelled >= range) {
                travelled = 0;
                dx = -dx;
                dy = -dy;
            }
        }
        // Type 11 gives way a while after it is stepped on and drops its rider.
        if (platformType == 11 && steppedOn && ++crumble > 20) {
            active = false;
            if (rider != null)
                rider.owner = null;
            rider = null;
        }
    }

    final int[] getBounds() {
        return new int[]{posX, posY, width, height};
    }

    final int[] getRect() {
        return getBounds();
    }
}
