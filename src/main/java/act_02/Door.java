package act_02;

/**
 * A fixed level object built from a map row {x, y, state, kind, width, height[, actionId]}:
 * type 0 rows come from mapDoors (doors that a switch opens and closes; an open door can be
 * entered), type 2 rows from mapGates (walls that block the actor and stand aside while a
 * plate is held down) and type 3 rows from the per-level stageTraps table (traps that hurt).
 */
public final class Door extends Sprite {
    byte type;
    int actionId;
    boolean open;
    boolean triggered;

    Door(int level, int index, int type) {
        this.type = (byte) type;
        short[] row = type == 3 ? GameEngine.stageTraps[level][index] : type == 2 ? GameEngine.mapGates[index] : GameEngine.mapDoors[index];
        posX = row[0];
        posY = row[1];
        state = (byte) row[2];
        kind = row[3];
        width = row[4];
        height = row[5];
        if (row.length > 6)
            actionId = row[6];
    }

    final void update() {
        if (type == 0)
            state = (byte) (open ? 1 : 0);
        if (type == 2)
            active = !triggered;
    }

    final int[] getBounds() {
        return new int[]{posX, posY, width, height};
    }

    final int[] getHitBox() {
        return getBounds();
    }

    /**
     * The entrance of a door: only an open door can be entered.
     */
    final int[] getRect() {
        return type == 0 && !open ? null : getBounds();
    }
}
