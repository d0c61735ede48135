package act_02;

import javax.microedition.lcdui.Graphics;

public final class StaticSprite extends Sprite
{
    byte kind3 = 0;
    /**
     * The position, state and sub-kind come from decorTable row idx of set ki. Kind 9 is fixed for
     * decor.
     */
    StaticSprite(int ki, int idx)
    {
        short val[] ;
        val = GameEngine.stageGoals[ki][idx];
        posX = val[0];
        posY = val[1];
        state = (byte)val[2];
        kind3 = (byte)val[3];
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
