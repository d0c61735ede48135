/*
 * Base for on-screen objects: holds position, velocity, animation state and a kind index into
 * GameEngine's tables, plus static references to the shared game state. draw advances the
 * animation through nextFrame, walks the current frame's parts and offsets each by game.cameraX
 * and game.cameraY as getDrawMode selects. It then passes each part to a GameEngine drawing
 * routine. Subclasses supply update and may override onDraw and getDrawMode; setState keeps
 * frameCounter and frameIndex in step with the animation table when the state changes.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
   short[] frameSequence;
   short frameIndex;
   byte state;
   byte frameCounter;
   short width;
   short height;
   int drawX = 0;
   int drawY = 0;
   int posX;
   int posY;
   int nextX;
   int nextY;
   /**
    * Row index into every per-kind GameEngine table used here: bounds, animations, frames and
    * clips.
    */
   int kind;
   int velocityX;
   int velocityY;
   boolean active;
   boolean visible = true;
   static GameState game;
   static GameEngine tables;

   /**
    * Rectangles are {x, y, width, height}; strict comparisons mean touching edges do not count, so
    * x 0 width 10 against a box at x 10 gives false. A null box never hits.
    */
   static boolean hitsRect(int x, int y, int w, int h, int[] box) {
      if (box == null) {
         return false;
      } else {
         return x < box[0] + box[2] && x + w > box[0] && y < box[1] + box[3] && y + h > box[1];
      }
   }

   /**
    * Same strict-overlap rule as hitsRect; either box being null gives false.
    */
   static boolean rectsOverlap(int[] box1, int[] box2) {
      if (box1 != null && box2 != null) {
         return box1[0] < box2[0] + box2[2] && box1[0] + box1[2] > box2[0] && box1[1] < box2[1] + box2[3] && box1[1] + box1[3] > box2[1];
      } else {
         return false;
      }
   }

   static boolean overlapsView(int x, int y, int w, int h, int viewX, int viewY, int viewW, int viewH) {
      // The view box is always 240 by 320 at viewX, viewY; viewW and viewH are not used.
      return rectsOverlap(new int[]{x, y, w, h}, new int[]{viewX, viewY, 240, 320});
   }

   /**
    * Bounds tables hold an x,y pair per state at indices 2*state and 2*state+1, so state 2 reads
    * entries 4 and 5. A new array is built on every call.
    */
   int[] getBounds() {
      byte[] offsets = GameEngine.boundsOffsets[this.kind];
      short[] sizes = GameEngine.boundsSizes[this.kind];
      return new int[]{this.posX + offsets[this.state << 1], this.posY + offsets[(this.state << 1) + 1], sizes[this.state << 1], sizes[(this.state << 1) + 1]};
   }

   abstract void update();

   void onDraw() {
   }

   byte getDrawMode() {
      return 0;
   }

   /**
    * Encodes the signs of the two references as 0..3, which draw passes on as the flip argument.
    */
   static byte quadrant(int imageRef, int clipRef) {
      if (imageRef >= 0 && clipRef >= 0) {
         return 0;
      } else if (imageRef >= 0 && clipRef < 0) {
         return 1;
      } else {
         return (byte)(imageRef < 0 && clipRef >= 0 ? 2 : 3);
      }
   }

   /**
    * Clearing the counter first makes the new state's animation start at its first entry.
    */
   final void setState(int next) {
      this.frameCounter = 0;
      this.frameIndex = GameEngine.spriteAnimations[this.kind][next][this.frameCounter];
      this.state = (byte)next;
   }

   final void nextFrame() {
      // Wraps the counter to 0 once it runs past the current state's sequence; draw increments it
      // after every call.
      if (this.frameCounter > GameEngine.spriteAnimations[this.kind][this.state].length - 1) {
         this.frameCounter = 0;
      }

      this.frameIndex = GameEngine.spriteAnimations[this.kind][this.state][this.frameCounter];
   }

   void draw(Graphics g) {
      if (this.visible) {
         this.nextFrame();
         short[] frame = GameEngine.spriteFrames[this.kind][this.frameIndex];

         int i = 0;

         // Each frame part is four shorts: image reference, clip reference, x offset, y offset;
         // their signs feed quadrant and their absolute values index the tables.
         while(i < frame.length / 4) {
            int b = i << 2;
            // Clip references are 1-based, hence the minus one.
            short[] clipArr = GameEngine.spriteClips[this.kind][Math.abs(frame[b + 1]) - 1];
            byte flip = quadrant(frame[b], frame[b + 1]);
            int imgIdx = Math.abs(frame[b]);
            Image img = game.textImages[imgIdx];
            if (img == null) {
               // A missing image is logged and that part is skipped; the other parts still draw.
               System.out.println(new StringBuffer().append("PIC NOT EXIST picId = ").append(imgIdx).append(" SP = ").append(game.stage + 1).toString());
            } else if (img != null) {
               // Modes other than 0, 1 and 2 draw nothing for the part.
               switch(this.getDrawMode()) {
               case 0:
                  this.drawX = this.posX + frame[b + 2] - game.cameraX;
                  this.drawY = this.posY + frame[b + 3] - game.cameraY;
                  // onDraw runs after drawX and drawY are set and before drawing, so an override
                  // sees and can adjust the final screen position.
                  this.onDraw();
                  GameEngine.drawSprite(g, clipArr, this.drawX, this.drawY, flip, img);
                  break;
               case 1:
                  // Mirrored horizontally: the offset is subtracted and the clip width taken off
                  // so the part extends leftward from posX.
                  this.drawX = this.posX - frame[b + 2] - clipArr[2] - game.cameraX;
                  this.drawY = this.posY + frame[b + 3] - game.cameraY;
                  this.onDraw();
                  GameEngine.drawSpriteMirrored(g, clipArr, this.drawX, this.drawY, flip, img);
                  break;
               case 2:
                  this.drawX = this.posX + frame[b + 2] - game.cameraX;
                  // Mirrored vertically the same way, using the clip height.
                  this.drawY = this.posY - frame[b + 3] - clipArr[3] - game.cameraY;
                  this.onDraw();
                  GameEngine.drawSpriteFlipped(g, clipArr, this.drawX, this.drawY, flip, img);
               }
            }

            ++i;
         }
      }

      // Advances even when invisible, so the animation keeps time while hidden.
      ++this.frameCounter;
   }
}
