/*
 * Abstract base for scripted actors that resolves tile collisions, draws multi-part frames and
 * drives a per-tick script. Collision starts in hitsTile, which reads tile positions from
 * getEdgePoint. getEdgePoint reads the next-position box from getBounds(true), and that box comes
 * from GameEngine.boundsSizes and boundsOffsets indexed by kind and state<<1. Bit 0 of flags sets
 * the facing and mirrors the bounds, the hit box, the drawn parts and applyFacing together. tick
 * runs isStepDone, then nextScriptStep when it is true, then onTick, then advances commandTimer,
 * so subclasses see the script advance before their own update.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor2 extends Sprite
{
    
    /**
     * setFlags and resetFlags keep only bit 1 and then OR in the facing value, so every bit except
     * bits 0 and 1 is cleared.
     */
    byte flags; // bit 0 selects mirrored drawing
    byte variant;
    byte flagsExtra;
    short shakeOffsetX;
    short cellY;
    short commandTimer;
    short commandLimit;
    short shakeOffsetY;
    /**
     * Passed unchanged to onTick on every tick.
     */
    short tickArg = 1;
    short hp;
    int scriptStep;
    short scriptGroup;
    /**
     * While true, hitsTile skips the horizontal check entirely and reports no wall.
     */
    boolean onSlopeTile = false;
    boolean inPlay;
    /**
     * hasOwner reports only whether this is non-null.
     */
    Platform owner = null;
    short frameData[];
    int flashTimer = 0;
    byte subType;
    int colorTier;
    Image image = null;
    
    Actor2()
    {
        frameCounter = 0;
        inPlay = true;
        visible = true;
    }
    
    /**
     * Tile codes -1, -2 and 0 block horizontal motion; any other code lets the actor pass, so
     * isSolid(-5) is false.
     */
    static boolean isSolid(int collider_type)
    {
        if(collider_type != -1 && collider_type != -2 && collider_type != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * With dir zero or positive, codes -2, 2, 5 and -5 stop the actor; with negative dir, only -2
     * and 2 do.
     */
    static boolean canStandOn(int collider_type, int dir)
    {
        if(dir >= 0) {
            if(collider_type != -2 && collider_type != 2 && collider_type != 5 && collider_type != -5) {
                return false;
            }
            return true;
        }
        if(collider_type != -2 && collider_type != 2) {
            return false;
        } else {
            return true;
        }
    }
	/**
	 * Same as canStandOn for dir zero or positive; for negative dir only code 2 matches, so -2 is
	 * not counted here.
	 */
	static boolean canHit(int collider_type,int dir)
	{
		if(dir >= 0)
		{
			if(collider_type != 2 && collider_type != -2&&collider_type != 5&&collider_type != -5)
				return false;
			else
				return true;
		} else
		{
			if(collider_type != 2)
				return false;
			else
				return true;
		}
	}
    /**
     * Axis 0 checks walls and axis 1 checks floors and ceilings against the next position. On a
     * hit it snaps nextX or nextY to the 16-pixel tile edge and returns true; otherwise the next
     * position is left as is and it returns false.
     */
    boolean hitsTile(int axis)
    {
        if( axis == 0 )
        {
            if( onSlopeTile )
                return false;
            // Width plus offset for the current state, the distance from the anchor to the leading
            // side of the box.
            int reach = GameEngine.boundsSizes[kind][state<<1] + GameEngine.boundsOffsets[kind][state<<1];
            if( velocityX > 0 )
            {
            	int tile;
                int top = getEdgePoint(2)[1];
                int bottom = getEdgePoint(3)[1];
                int endCol = GameState.toTile(nextX + reach);
                int startCol = GameState.toTile(posX);
                // Below 8 pixels per tick only the destination column is scanned; faster moves
                // scan from the current column onward so no wall is skipped, e.g. posX in tile 3
                // and target tile 5 at speed 10 checks columns 3, 4 and 5.
                if( velocityX < 8 )
                    startCol = endCol;
                for( int col = startCol; col <= endCol; col++ )
                {
                    for( int row = top; row <= bottom; row++ )
                    {
                    // Tile -5 also stops rightward motion, though isSolid does not count it as a
                    // wall.
                    if(isSolid(tile = Sprite.game.tileAt(col, row)) || (tile) == -5)
                        {
                            // Puts the leading side flush against the wall's left edge, e.g. col 5
                            // with reach 12 gives nextX 80 - 12 = 68.
                            nextX = (col << 4) - reach;
                            return true;
                        }
                    }

                }

            } else
            if( velocityX < 0 )
            {
            	int tile;
                int top = getEdgePoint(0)[1];
                int bottom = getEdgePoint(1)[1];
                int endCol = GameState.toTile(nextX - reach);
                int startCol = GameState.toTile(posX);
                if( velocityX > -8 )
                    startCol = endCol;
                for( int col = startCol; col >= endCol; col-- )
                {
                    for( int row = top; row <= bottom; row++ )
                    {
                        if(isSolid(tile = Sprite.game.tileAt(col, row)))
                        {
                            // Puts the leading side flush against the wall's right edge, (col + 1)
                            // * 16 + reach.
                            nextX = ((col + 1) << 4) + reach;
                            return true;
                        }
                    }

                }

            }
        } else
        if( axis == 1 )
            if( velocityY >= 0 )
            {
                int edge[] = getEdgePoint(5);
                int lastRow = edge[1];
                int firstRow = edge[1];
                
                // Fast falls widen the scan: 16 or more adds the row before the feet row, 21 or
                // more also adds the row after it.
                if( velocityY >= 16 )
                    firstRow = edge[1] - 1;
                if(velocityY >= 21)
                	lastRow = edge[1] + 1;
                int col = edge[0];
                for( int row = firstRow; row <= lastRow; row++ )
                {
                	int tile = 0;
                    if(canStandOn((tile=Sprite.game.tileAt(col, row)),velocityY ))
                    {
                		// Only kind 0 is held back: it lands only when dropThroughTimer is zero and is
                		// never snapped otherwise. A kind-0 sprite that is not an Actor falls
                		// through to the next row.
                		if( kind != 0 )
                		{
                			// Snaps the feet to the top of the tile row, e.g. row 7 gives nextY
                			// 112.
                			nextY = row << 4;
                			return true;
                		} else
                			if( this instanceof Actor )
                			{
                				if( Actor.dropThroughTimer == 0 )
                				{
                					nextY = row << 4;
                					return true;
                				} else
                				{
                					return false;
                				}
                			}
                    }
                }

            } else
            {
                // Moving up, edge point 6 is the anchor column at head height.
                int edge[] = getEdgePoint(6);
                int firstRow = edge[1];
                int lastRow = edge[1] + 1;
                if( velocityY >= -16  )
                    lastRow = edge[1];
                int col = edge[0];
                // Scans from lastRow + 1 back to firstRow, so two rows are checked, or three when
                // velocityY is below -16.
                for( int row = lastRow + 1; row >= firstRow; row-- )
                {
                	int tile = 0;
                    if(canStandOn((tile = Sprite.game.tileAt(col, row)),velocityY))
                    {
                        // Places the head just under the blocking tile: tile bottom plus the
                        // state's height.
                        nextY = ((row + 1) << 4) + GameEngine.boundsSizes[kind][(state<<1) + 1];
                        return true;
                    }
                }

            }
                
        return false;
    }
    
    /**
     * Called by tick only when isStepDone returns true.
     */
    abstract void nextScriptStep();

    /**
     * Frame counting in draw only advances in phases 2 and 4, so animation freezes in the
     * others.
     */
    void draw(Graphics g)
    {
        paintFrame(g);
        if(Sprite.game.phase == 2 || Sprite.game.phase == 4)
            frameCounter++;
    }

    /**
     * Each frame entry is four shorts: image index, clip number (1-based, sign used by
     * quadrant), x offset, y offset.
     */
    void paintFrame(Graphics g)
    {
    	// Progress marker; the outer catch prints it to show which step of the drawing failed.
    	int bug = 0;
    	try{
        bug = 2;
        // Each frame is a flat list of four-short entries, drawn in order; a partial trailing
        // entry is ignored by the length / 4 loop.
        short frame_data[] = GameEngine.actorFrames[kind][frameIndex];

		// One clip buffer is refilled for every entry; index 2 is used as the part's width when
		// drawing unmirrored.
		short clip[] = new short[4];
        bug = 64; byte mirror = 0;
        int sx = Sprite.game.cameraX;
        int sy = Sprite.game.cameraY;
        int k=0;
        try
        {
        	bug = 168;
            for(int j = 0; j < frame_data.length /4; j++)
            {
                bug = 27050;
                k = j<<2;
                // Clip numbers are 1-based and each clip has four entries; for example |value|
                // 3 maps to clip entries 8..11.
                int clipStart = Math.abs(frame_data[k+1])-1<<2;
                for(int a=0;a<4;a++)
                {
                	bug = 25;
                	clip[a] = GameEngine.actorClips[kind][clipStart + a];
                }
                // Mirrored parts add the x offset; unmirrored parts subtract it and the clip
                // width, so the part is reflected about posX. With posX 100, offset 10, width 20
                // and camera 0, this gives drawX 110 mirrored and 70 unmirrored.
                bug = 250; mirror = (byte)(flags & 1); drawX = mirror == 1 ? posX + frame_data[k+2] - sx : posX - frame_data[k+2] - clip[2] - sx; drawY = posY + frame_data[k+3] - sy;
                // The drawing orientation comes from the signs of the image index and clip number.
                bug = 500;byte flip= Sprite.quadrant(frame_data[k], frame_data[k+1]);
                bug = 256566; 
                (image) = (Sprite.game.actorImages[ Math.abs( frame_data[k])]);
                // Image slot 0 is swapped per variant: variant 0 cycles images 18-21 by
                // colorTier, and variant 1 always uses image 5.
                if(Math.abs(frame_data[k]) == 0)
                {
                    switch(variant)
                    {
                        default:
                            break;

                        case 0:
                        	switch(colorTier)
                        	{
                            	case 1:
                            		bug = 0; (image) = (Sprite.game.actorImages[18]);
                            		break;
                              case 2:
                            	  bug = 111; (image) = (Sprite.game.actorImages[19]);
                            	  break;
                        	  case 3:
                        		  bug = 252; (image) = (Sprite.game.actorImages[20]);
                        		  break;
                          	  case 4:
                          		  bug = 2525522; (image) = (Sprite.game.actorImages[21]);
                          		  break;
                          	  default:
                          		  bug = 888888; (image) = (Sprite.game.actorImages[Math.abs( frame_data[k])]);
                          		  break;
                        	}
                           break;
                        case 1:
                        	bug = 2566331; 
                        	(image) = (Sprite.game.actorImages[5]);
                        	break;
                    }

                } else
                {
                    bug = 641; (image) = (Sprite.game.actorImages[Math.abs( frame_data[k])]);
                }
                // onDraw runs after drawX, drawY and the image are set and before the part is
                // blitted, once per entry.
                bug = 22421;onDraw();
                if( (flags & 1) == 1 )
                {
                	bug = 93221;GameEngine.drawSpriteMirrored(g, clip, drawX, drawY, flip, (image));
                } else
                {
                	bug = 7224;GameEngine.drawSprite(g, clip, drawX, drawY, flip, (image));
                }
            }

        }
        catch(Exception ex)
        {
            // An exception here ends drawing of the remaining entries of this frame.
            System.out.println((" super paint = ")+ex + ("frame_data[k] = ")+frame_data[k]);
        }
        
    	}catch(Exception ex)
		{
			System.out.println("ex1==="+ex+"bug1====="+bug);
		}
    }
    
    /**
     * The order matters: the script advances before onTick, so onTick sees the new step in the
     * same tick.
     */
    final void tick()
    {
    	try
    	{
    		boolean should_update;
    		if( (should_update = isStepDone()) )
    			nextScriptStep();
    		onTick(tickArg);
    		// commandTimer works as a timer while it is non-zero: it counts up once per tick, and once
    		// it passes commandLimit both values reset to 0.
    		if( commandTimer != 0 && commandTimer++ > commandLimit )
    			commandTimer = commandLimit = 0;
    	}
    	catch(Exception ex){}
    }
    
    abstract void onTick(int eventType);
    
    abstract boolean isStepDone();
    
    abstract void setAction(byte action_id);
    
    final int[] getBounds()
    {
        return null;
    }
    
    /**
     * Shifts the current position only; nextX and nextY are not touched.
     */
    final void move(int dx,int dy)
    {
    	posX += dx;
    	posY += dy;
    }
    
    /**
     * Returns {left, top, width, height}. The anchor is the feet, so the top is the y position
     * minus the state's height. The box uses nextX and nextY when use_next_pos is true, and posX
     * and posY otherwise.
     */
    final int[] getBounds(boolean use_next_pos)
    {
    	int bug = 0;
    	try
    	{
    		int heightAdjust = 0;
    		int trimWidth = 0;
    		int shiftX = 0;
    		int sx = use_next_pos ? nextX : posX;
    		int sy = use_next_pos ? nextY : posY;
    		bug = 600; 
    		// Facing with bit 0 set, the box starts offset to the right of the anchor; otherwise
    		// it ends offset to the left. With size 20 and offset 4, the box spans x+4..x+24 or
    		// x-24..x-4.
    		int extra_x = (flags & 1) == 1 ? GameEngine.boundsOffsets[kind][state<<1] : -(GameEngine.boundsSizes[kind][state<<1] + GameEngine.boundsOffsets[kind][state<<1]);
    		bug = 7;if(kind == 0)
    		{
    			// Kind 0 reshapes the box for a few frames. In state 4, frames 10 to 13 lower the
    			// top by 16 and shorten the height by 16. In state 5, frame 9 narrows the width by
    			// 6 and shifts the box 6 pixels toward the facing side.
    			if(state == 4)
    			{
    				if(frameIndex == 21)
    				{
    					bug = 2; shiftX = 0;
    				}
    				if(frameIndex == 10 || frameIndex == 11 || frameIndex ==12 || frameIndex == 13)
    				{
    					bug = 3; heightAdjust = -16;
    				}
    			} else
    				if(state == 5 && frameIndex == 9)
    				{
    					bug = 4; trimWidth = 6; shiftX = (flags & 1) == 1 ? 6 : -6;
    				}
    		}
    		bug = 5;
    		return (new int[] {
    				sx + extra_x + shiftX,sy - GameEngine.boundsSizes[kind][(state<<1) + 1] - heightAdjust,GameEngine.boundsSizes[kind][state<<1] - trimWidth,GameEngine.boundsSizes[kind][(state<<1) + 1] + heightAdjust
    		});
    	}catch(Exception ex)
    	{
    		System.out.println("bug2===" + bug + "ex==========" + ex);
    	}
    	return null;
    }
    
    final int[] getCollisionRect()
    {
        byte frame_id;
        if(GameEngine.hitBoxSetIds != null && (frame_id = GameEngine.hitBoxSetIds[kind][state]) != -1 && GameEngine.hitBoxSets[kind][frame_id][frameCounter] != -1)
        {
            byte box_idx = GameEngine.hitBoxSets[kind][frame_id][frameCounter];
            int rect[] = new int[4];
            rect[0] = posX + GameEngine.hitBoxes[kind][box_idx][0];
            rect[1] = posY + GameEngine.hitBoxes[kind][box_idx][1];
            rect[2] = GameEngine.hitBoxes[kind][box_idx][2];
            rect[3] = GameEngine.hitBoxes[kind][box_idx][3];
            if((flags & 1) == 0)
                rect[0] = posX - GameEngine.hitBoxes[kind][box_idx][0] - rect[2];
            return rect;
        } else
        {
            return null;
        }
    }
    
    /**
     * Returns tile coordinates. Sides 0 to 3 are the top-left, bottom-left, top-right and
     * bottom-right corners of the next-position box. Sides 4 to 7 lie on the anchor column: 4 is
     * one tile above the head, 5 is the feet, 6 is the head and 7 is one tile above the feet. Any
     * other side maps pixel (0, 0).
     */
    final int[] getEdgePoint(int side)
    {
        int box[] = getBounds(true);
        int px = 0;
        int py = 0;
        switch(side)
        {
        case 0:
            px = box[0];
            py = box[1];
            break;

        case 1:
            px = box[0];
            // The -1 keeps the bottom corner inside the box instead of on the row below it.
            py = box[1] + box[3] - 1;
            break;

        case 2:
            px = box[0] + box[2];
            py = box[1];
            break;

        case 3:
            px = box[0] + box[2];
            py = box[1] + box[3] - 1;
            break;
        
        case 4:
        	px = nextX;
        	py = nextY - GameEngine.boundsSizes[kind][(state<<1) + 1] - 16;
        	break;
        case 5:
        	px = nextX;
        	py = nextY;
        	break;
        case 6:
        	px = nextX;
        	py = nextY - GameEngine.boundsSizes[kind][(state<<1) + 1];
        	break;
        case 7:
        	px = nextX;
        	py = nextY - 16;
        	break;
        }
        return (new int[] {
            GameState.toTile(px), GameState.toTileY(py)
        });
    }
    
    final boolean hasOwner()
    {
        if(owner!=null)
            return true;
        else
            return false;
    }
    
    /**
     * The first argument is not read. If this actor is the game's player, the camera lead is
     * flipped as well; resetFlags does the same steps.
     */
    final void setFlags(byte ignored,byte facing)
    {
        flags &= 2;
        flags |= facing;
        if(equals(Sprite.game.player))
            Sprite.game.flipCameraLead();
    }
    
    final void resetFlags(byte ignored,byte facing)
    {
        flags &= 2;
        flags |= facing;
        if(equals(Sprite.game.player))
            Sprite.game.flipCameraLead();
    }
    
    /**
     * Gives the magnitude of offset signed by facing, e.g. offset 7 yields 7 with bit 0 set and -7
     * with it clear.
     */
    final int applyFacing(int offset)
    {
        int magnitude = Math.abs(offset);
        if((flags & 1) == 1)
            return magnitude;
        else
            return -magnitude;
    }
}
