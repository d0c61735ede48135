/*
 * A map-placed sprite of kind 2 that falls under gravity and lands on tiles, plates or other
 * walkers. Each update it is also pushed out of solid tiles on either side. Its start position and
 * state come from a GameEngine.mapWalkers row; state 1 adds hit points and a blink effect driven
 * by blinkCounter. hitsBox exposes thin strips at its left and right edges for other code to test
 * against.
 */
package act_02;

public final class Walker extends Sprite {
   private Monster target;
   int hpLeft;
   int blinkCounter;

   /**
    * The mapWalkers row holds x, y and state; states other than 0 and 1 leave width and height at
    * 0.
    */
   Walker(byte index) {
      this.posX = GameEngine.mapWalkers[index][0];
      this.posY = GameEngine.mapWalkers[index][1];
      this.state = (byte)GameEngine.mapWalkers[index][2];
      switch(this.state) {
      case 0:
         this.width = 32;
         this.height = 33;
         break;
      case 1:
         this.width = 32;
         this.height = 33;
         this.hpLeft = 10;
         this.blinkCounter = 0;
         break;
      }

      this.kind = 2;
      this.active = true;
   }

   final void update() {
      int[] startBounds = this.getBounds();
      // Moves first, then probes the tile row under the new feet position.
      this.posY += this.velocityY;
      // Columns are inset 2 px on each side so a walker flush against a wall does not stand on the
      // wall's tile.
      int leftCol = game.toTile(this.posX - this.width / 2 + 2);
      int rightCol = game.toTile(this.posX + this.width / 2 - 2);
      int belowRow = game.toTileY(this.posY);

      boolean onGround;
      for(onGround = false; leftCol <= rightCol; ++leftCol) {
         int tile = game.tileAt(leftCol, belowRow);
         if (Actor2.canStandOn(tile, this.velocityY)) {
            onGround = true;
            // Snaps the feet to the row's top edge, row times 16, and stops the fall.
            this.posY = belowRow << 4;
            this.velocityY = 0;
            break;
         }
      }

      if (!onGround) {
         // Speeds up by 4 per airborne frame up to 16: 4, 8, 12, 16, 16.
         this.velocityY += 4;
         if (this.velocityY >= 16) {
            this.velocityY = 16;
         }
      }

      if (game.plates != null) {
         for(int i = 0; i < game.plates.length; ++i) {
            // startBounds was taken before this frame's fall, so overlap is tested at the old
            // position.
            if (this.posY > 0 && rectsOverlap(game.plates[i].getBounds(), startBounds)) {
               this.target = game.plates[i];
               // Rests on the plate with the feet at plate.posY - plate.height + 13.
               this.posY = game.plates[i].posY - game.plates[i].height + 13;
               game.plates[i].attachTo(this);
            }
         }
         // Releases the plate once the start bounds no longer touch it.
         if (this.target != null && !rectsOverlap(startBounds, this.target.getBounds())) {
            this.target = null;
         }
      }

      // Only while still falling, since a tile landing above has already reset velocityY to 0.
      if (this.velocityY > 0) {
         for(int i = 0; i < game.walkers.length; ++i) {
            if (game.walkers[i].active && !this.equals(game.walkers[i]) && rectsOverlap(this.getBounds(), game.walkers[i].getBounds()) && this.posY < game.walkers[i].posY) {
               // Lands on top of an overlapping walker whose feet are lower.
               this.posY = game.walkers[i].posY - game.walkers[i].height + 1;
               this.velocityY = 0;
            }
         }
      }

      // Both wall checks use the right column and middle row taken before any push
      int frontCol = game.toTile(this.posX + this.width / 2);
      int midRow = game.toTileY(this.posY - this.height / 2);
      int wallTile = game.tileAt(frontCol, midRow);
      if (Actor2.isSolid(wallTile)) {
         // Right edge inside a solid tile: places the right edge on that tile's left boundary.
         this.posX = (frontCol << 4) - this.width / 2;
      }

      wallTile = game.tileAt(game.toTile(this.posX - this.width / 2), midRow);
      if (Actor2.isSolid(wallTile)) {
         this.posX = (frontCol - 1 << 4) + this.width / 2;
      }

      // Horizontal speed is cleared every frame.
      this.velocityX = 0;

      if (this.state == 1) {
         Walker self = this;
         // hpLeft is never decremented here; a Walker built in state 1 with its starting 10
         // only despawns if something else lowers it.
         if (this.hpLeft <= 0) {
            this.active = false;
            Effect.spawnTargeted(this.posX, this.posY, 1, 12, 5, self);
         }

         // Once set nonzero elsewhere, the counter alternates visibility: starting at 1 it goes 2
         // shown, 3 hidden, 4 shown, 5 hidden, then 6 resets to 0 and stays shown.
         if (self.blinkCounter != 0) {
            ++self.blinkCounter;
            if (self.blinkCounter % 2 == 0) {
               self.visible = true;
            } else {
               self.visible = false;
            }

            if (self.blinkCounter >= 6) {
               self.blinkCounter = 0;
               self.visible = true;
            }
         }
      }

   }

   final boolean hitsBox(int[] other) {
      if (other != null) {
         // Strips are 2 wide and 15 tall, 8 px below the top; posX 100, width 32, posY 200, height
         // 33 give {84, 175, 2, 15} and {114, 175, 2, 15}.
         int[] leftHit = new int[]{this.posX - this.width / 2, this.posY - this.height + 8, 2, 15};
         int[] rightHit = new int[]{this.posX + this.width / 2 - 2, this.posY - this.height + 8, 2, 15};
         return rectsOverlap(other, leftHit) || rectsOverlap(other, rightHit);
      } else {
         return false;
      }
   }

}
