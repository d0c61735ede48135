/*
 * Map object whose type, set by the three-argument constructor, picks both its source table and
 * its behaviour in update. Type 1 toggles between states 4 and 5 and may start a linked camera
 * pan. Type 4 presses when attachTo gives it a target and releases when the target stops
 * overlapping; finishing either animation sets or clears triggered on every gate. Type 5 flies
 * toward a camera-relative counter and, in hit mode, steers the game's hudSprites there one after
 * another, adding to the counters on arrival. Type 6 counts hpLeft down, flashes, and spawns an
 * effect when destroyed.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Sprite
{
	/**
	 * Left at 0 by the slot constructor, so update runs none of its branches for such objects.
	 */
	private byte type;
	byte toggleType;
	byte toggleIndex;
	byte modeRun;
	byte modeHit;
	/**
	 * 1-based camera pan number, or -1 for none.
	 */
	private short link;
	private Sprite target;
	byte mode;
	private int stepX;
	private int stepY;
	private byte speed;
	private byte flag;
	/**
	 * Per-slot wait in ticks, 5 apart.
	 */
	private short[] startDelays;
	private short startDelay;
	int delay;
	int flashTimer;
	int hpLeft;

    /**
     * Builds a kind 11, state 1 object whose start delay depends on its slot.
     */
    public Monster(int slot)
    {
    	modeRun = 1;
    	modeHit = 2;
    	flag = (0	);
    	startDelays = (new short[] {
    			0, 5, 10, 15, 20, 25, 30, 35, 40, 45
    	});
    	startDelay = (0	);
    	link = -1;
    	try
    	{

			state = 1;
			kind = 11;
			// The slot indexes startDelays, so it must be 0..9; out of range, the exception is caught
			// and startDelay stays 0.
			startDelay = startDelays[slot];
			mode = 0;
    	} catch(Exception ex)
    	{
    		System.out.println("function eror ex = "+ex);
    	}
    }



    /**
     * Reads row idx from the table chosen by type; columns 0 and 1 become the position for every
     * known type. An unknown type leaves val null, keeps the default position and still marks the
     * object active.
     */
    Monster(int level, int idx, int type)
    {
    	modeRun = 1;
    	modeHit = 2;
    	flag = (0	);
    	startDelays = (new short[] {
    			0, 5, 10, 15, 20, 25, 30, 35, 40, 45
    	});
    	startDelay = (0	);
    	link = -1;
        this.type = (byte)type;
        short val[] = null;
        switch(this.type)
        {
        case 1://'\001'
            val = GameEngine.mapSwitches[idx];
            kind = 6;
            state = 5;
            toggleType = (byte)val[2];
            // A -1 in column 3 leaves toggleIndex at its default.
            if(val[3] != -1)
                toggleIndex = (byte)val[3];
            link = val[4];
            break;

        case 2://'\002'
            val = GameEngine.mapHazards[idx];
            // Only type 2 takes its size from the row, and getBounds returns exactly this
            // rectangle.
            width = val[2];
            height = val[3];
            break;

        case 3://'\003'
            val = GameEngine.mapScenery[idx];
            posX = val[0];
            posY = val[1];
            width = 48;
            height = 48;
            state = (byte)val[2];
            kind = 4;
            break;

        case 4://'\004'
            val = GameEngine.mapPlates[idx];
            toggleType = (byte)val[2];
            toggleIndex = (byte)val[3];
            link = val[4];
            width = 33;
            height = 27;
            state = 0;
            kind = 6;
            break;

        case 5://'\005'
        	val = GameEngine.mapPickups[idx];
        	// Column 2 picks the pickup's size and state; values outside 0..3 keep the defaults.
        	switch(val[2])
        	{
        	case 0:
        		width = 25;
        		height = 25;
        		state = 0;
        		break;
        	case 1:
        		width = 15;
        		height = 15;
        		state = 1;
        		break;
        	case 2:
        		width = 15;
        		height = 15;
        		state = 2;
        		break;
        	case 3:
        		width = 14;
        		height =14;
        		state = 3;
        		break;
        	}
        	stepX = 3;
        	stepY = 5;
        	speed = 14;
        	mode = 0;
        	kind = 11;
        	break;
        case 6://'\006'
        	// Unlike the other tables, targets are looked up per level.
        	val = GameEngine.stageTargets[level][idx];
        	state = (byte)val[2];
        	kind = 10;
        	flashTimer = 0;
        	hpLeft = 10;
        	break;
        }
        if(val != null)
        {
            posX = val[0];
            posY = val[1];
        }
        active = true;
    }

    /**
     * Only type 2 supplies its own rectangle; every other type uses the inherited bounds.
     */
    final int[] getBounds()
    {
        switch(type)
        {
        case 2://'\002'
            return (new int[] {
                posX, posY, width, height
            });
        }
        return super.getBounds();
    }

    final byte getDrawMode()
    {
        return 0;
    }

    final void update()
    {
    	if(type == 4)
    	{
    		// A pressed object releases its target once the two boxes stop overlapping; Actor
    		// targets are tested with their current-position bounds.
    		if(target != null && state == 3)
    		{
    			boolean flag;
                if( flag = target instanceof Actor )
                {
                    if(!Sprite.rectsOverlap(getBounds(),((Actor)target).getBounds(false)))
						dropTarget();
                }  
    			else if(!flag)
    			{
    				if(!Sprite.rectsOverlap(getBounds(), target.getBounds()))
						dropTarget();
    			}
    		}
    		// Runs when the state's animation has passed its last frame. Finishing state 1 moves
    		// to state 3 and triggers every gate; finishing state 2 returns to state 0 and clears
    		// every gate.
    		if( frameCounter > GameEngine.spriteAnimations[kind][state].length - 1 )
			{
				if( state == 1 )
				{
					setState(3);
					for( int i = 0; i < Sprite.game.gates.length; i++ )
						Sprite.game.gates[i].triggered = true;

					if(target instanceof Walker)
						startLinkedPan();
				} else
				if( state == 2 )
				{
					setState(0);
					for( int i = 0; i < Sprite.game.gates.length; i++ )
						Sprite.game.gates[i].triggered = false;

				}
			}
    	}
    	int i;
    	if(type == 5)
    	{
    		// In run mode the object flies toward a fixed screen point chosen by its state, moved
    		// along with the camera.
    		if(mode == modeRun)
    		{
    			int targetX = 0;
    			int targetY = 0;
    		    switch( state )
                {
                case 0:
                	targetX = 2 + Sprite.game.cameraX;
                	targetY = 302 + Sprite.game.cameraY;
                	break;
                case 1:
                	targetX = 204 + Sprite.game.cameraX;
                	targetY = 4 + Sprite.game.cameraY;
                	break;
                }
    		    final int dir = GameEngine.getAngleIndex(targetX - posX, targetY - posY);
    		    // trigTable holds 40 directions scaled by 64; an offset of 10 (a quarter turn)
    		    // gives the other component. With speed 14 and a table value of 64 the step is 14
    		    // pixels.
    		    stepX = speed * GameEngine.trigTable[dir] >> 6;
    		    stepY = speed * GameEngine.trigTable[(dir + 10) % 40] >> 6;
    		    posX += stepX;
    		    posY += stepY;
    		    // The arrival test uses a 25 by 25 box whatever the state.
    		    final int[] pickupRect = new int[] { posX, posY, 25, 25 };
    		    if( Sprite.rectsOverlap( pickupRect, getCounterRect( state ) ) )
                {
                	active = false;
                }
    		}
    		int counterX = 0;
		    int counterY = 0;
		    switch( state )
            {
            case 0:
            	counterX = 204 + Sprite.game.cameraX;
            	counterY = 6 + Sprite.game.cameraY;
            	break;
            case 1:
            	counterX = 204 + Sprite.game.cameraX;
            	counterY = 6 + Sprite.game.cameraY;
            	break;
            }
		    // In hit mode this object steers each active hudSprite toward the counter at its own
		    // speed, not the sprite's.
		    if(mode == modeHit)
		    {
		    for(i = 0; i < Sprite.game.hudSprites.length; i++)
		    {
		    	if(Sprite.game.hudSprites[i].active)
		    	{
		    		final int dir = GameEngine.getAngleIndex( counterX - Sprite.game.hudSprites[ i ].posX, counterY - Sprite.game.hudSprites[ i ].posY );
		    		stepX = speed * GameEngine.trigTable[ dir ] >> 6;
					stepY = speed * GameEngine.trigTable[ (dir + 10) % 40 ] >> 6;
					// Each pickup waits until its delay passes its own startDelay before moving, which
					// staggers the pickups flying to the counter.
					if(Sprite.game.hudSprites[i].delay++ >= Sprite.game.hudSprites[i].startDelay)
					{
						Sprite.game.hudSprites[i].posX += stepX;
                        Sprite.game.hudSprites[i].posY += stepY;
                        final int tx = Sprite.game.hudSprites[i].posX;
                        final int ty = Sprite.game.hudSprites[i].posY;
                        final int pickupRect[] = new int[]{tx,ty,15,15};
                        if( Sprite.rectsOverlap( pickupRect, getCounterRect( state ) ))
                        {
                        	Sprite.game.hudSprites[ i ].active = false;
                        	Actor.collected++;
                        	Actor.bonusPoints++;
                        	Actor.gemCount++;
                            Sprite.game.credits++;
                            GameState.crystalTotal=Actor.bonusPoints;
                   		GameState.hasScore=true;
                        	Actor.unlockBonus(Actor.gemCount);
                        	Sprite.game.hudSprites[i].delay = 0;
                        	// Only index 9 reaching the counter ends hit mode, so pickups are
                        	// assumed to arrive in index order.
                        	if(i == 9)
                        	{
                        		mode = 0;
                        	}
                        }
					}
		    	}
		    }
		    }
    	}
    	if(type == 6)
    	{
    		// Once destroyed, a target hides, bumps the count at missionProgress[3], and spawns an
    		// effect at its spot.
    		if(hpLeft <= 0)
    		{
    			active = false;
    			visible = false;
    			GameEngine.missionProgress[3]++;
    			Effect.spawnTargeted(posX, posY, 1, 12, 5, this);
    		}
    		// flashTimer counts up to 6, with even values shown and odd values hidden; starting at
    		// 1, it shows on 2, hides on 3, shows on 4, hides on 5, and at 6 it resets to 0 and
    		// stays visible.
    		if(flashTimer != 0)
    		{
    			flashTimer++;
    			if(flashTimer % 2 == 0)
    				visible = true;
    			else
    				visible = false;
    			if(flashTimer >= 6)
    			{
    				flashTimer = 0;
    				visible = true;
    			}
    		}
    	}
    }
    /**
     * Returns an 8 by 8 box at screen point (204, 6) plus the camera for ids 0 and 1; any other id
     * places the box at world (0, 0).
     */
    private static int[] getCounterRect( int frameId )
	{
		final int[] rect = new int[ 4 ];
		switch( frameId )
		{
		case 0:
			rect[ 0 ] = 204 + Sprite.game.cameraX;
			rect[ 1 ] = 6 + Sprite.game.cameraY;
			break;
		case 1:
			rect[0] = 204 + Sprite.game.cameraX;
			rect[1] = 6 + Sprite.game.cameraY;
			break;
		}
		rect[ 2 ] = 8;
		rect[ 3 ] = 8;
		return rect;
	}
    final void draw(Graphics gc)
    {
    	super.draw(gc);
    }

    /**
     * Affects only type 1 and starts the linked pan on every flip.
     */
    final void toggle()
    {
        if(type == 1)
        {
            if(state == 4)
                state = 5;
            else
                state = 4;
            startLinkedPan();
        }
    }

    /**
     * Only state 0 starts the press; in any other state the target is replaced and the state is
     * kept.
     */
    final void attachTo(Sprite newTarget)
    {
        target = newTarget;
        if(state == 0)
            state = 1;
    }

    private void dropTarget()
    {
        target = null;
        if(state == 3)
            state = 2;
    }

    private void startLinkedPan()
    {
        // link is 1-based, and panIndex is set to link - 1 even when the trigger check fails.
        if(link != -1)
        {
            Sprite.game.panIndex = (short)(link - 1);
            // The pan starts only when that row's first column equals link and the pan has not
            // played; it then resets the player's action and switches to scene 8.
            if(GameEngine.cameraPans[Sprite.game.panIndex][0] == link && GameEngine.pansPlayed[Sprite.game.panIndex] == (0))
            {
                Sprite.game.player.setAction((byte)0);
                Sprite.game.setScene((byte)8);
            }
        }
    }
}
