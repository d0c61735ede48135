package act_02;

import javax.microedition.lcdui.Graphics;

public final class StaticSprite extends Sprite
{
    byte goalIndex = 0;
    /**
     * The position, state and goal index come from stageGoals row idx of the stage. Kind 9 is fixed for
     * decor.
     */
    StaticSprite(int stage, int idx)
    {
        short row[] ;
        row = GameEngine.stageGoals[stage][idx];
        posX = row[0];
        posY = row[1];
        state = (byte)row[2];
        goalIndex = (byte)row[3];
        kind = 9;
        active = true;
    }
    final void update()
    {
    }

    final void draw(Graphics gc)
    {
    	super.draw(gc);
    }
}
