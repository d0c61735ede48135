/*
 * A full-screen canvas that draws the game's screens and answers the collision questions the rest
 * of the engine asks. Painting is split by screen: an eight-slot achievement board, a five-row
 * menu that slides in and out, a loading screen with a progress bar, title and credits text, the
 * tile map with its foreground layer, and the in-game HUD. The tile painters and collision queries
 * share the camera position and the map tables. Many counters live in fields, so each paint call
 * advances an animation by one step, and the results depend on how often paint is called.
 */
package act_02;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
   private byte menuCursor;

   private byte selectedMenu; // Tiles per row in the tileset image

   // Tile maps, collision tables and image variants.
   byte[] tileData;
   byte[] tileFlags;
   /**
    * Compound tiles, indexed by 127 minus the tile's magnitude: entry 0 is a kind, entry 1 the
    * lower layer and entry 2 the upper layer.
    */
   byte[][] frameData;
   /**
    * Pairs per cell value: the even index holds the graphic tile, the odd index holds the value
    * tileAt returns.
    */
   byte[] tileFlags2;

   // --- Shared engine fields ---
   boolean running = true;
   byte phase;               // Main phase/state id for the current game or menu screen
   byte mapRows;
   byte mapCols;
   /**
    * Used as an index into GameEngine.winImages by collidesWithSprites, so it must be set to a
    * valid stage before that call.
    */
   byte stage = -1;
   byte cursor = -1;
   byte menuIndex2;

   private short animFrame = 0;
   /**
    * Used as the y of the first title line; its initial 320 is the bottom edge of the 240x320
    * screen.
    */
   private short barWidth = 320;

   short scrollStep;
   private int charIndex = 0;

   /**
    * Camera offset in pixels; dividing by 16 gives the first visible tile column, and cameraY does
    * the same for rows.
    */
   int cameraX;
   int cameraY;
   int cursorPos;            // Current menu cursor index
   Font font;

   private Enemy[] sprites;
   /**
    * Two extra Boss slots that are checked only when the current stage has a win image.
    */
   private Boss[] effects = new Boss[2];

   Actor player;
   Actor cursorSprite;

   Image logoImage;

   Image[] effectImages = new Image[23];

   Image[] backgroundImages = new Image[28];

   Image[] buttonImages = new Image[8];

   Image[] panelImages = new Image[7];

   Image[] cursorImages = new Image[1];
   
   Image backdropImage = null;

   Image[] arrowImages = new Image[2];

   Image[] numberImages = new Image[7];
   private String pendingText = null;

   private boolean flagA; // Typing effect completion flag
   private byte animFrameA; // Row scroll offset
   private byte animFrameB;
   private byte animFrameCount;

   private static byte[] slotOrder = { 0, 3, 1, 4, 2 }; // Frame index per cursorSprite.subType for the HUD icon

   private int cursorIndex; // Selected slot (0-7)
   private boolean confirmed;

   /**
    * One entry per achievement slot; -1 means not earned, and any other value shows the slot
    * unlocked.
    */
   static int[] achievements = { -1, -1, -1, -1, -1, -1, -1, -1 };

   private int actorIndex;
   private int frameCounter;
   /**
    * Per-row start offsets for the five sliding menu rows in paintLanes.
    */
   private byte[] dialogBytes;
   /**
    * Index of the first row in the outgoing slide; rows at or above it move, and it drops by one
    * each frame so more rows join.
    */
   private int dialogIndex;
   private int dialogLength;
   private String[] dialogLines;
   private boolean allShown; // all five rows are in place
   private   int offsetU;
   private byte charsPerLine;  // characters per wrapped line

   private int countW; // max text length currently allowed to show

   /**
    * Progress-bar length in 2-pixel slices, capped at 114.
    */
   private int animFrame3;
   private int blinkTick;

   private String[] controlsText;
   private String[] creditsText;
   private boolean[][] hitGrid;   // visible tiles marked by markVisibleTiles
   private int[] hitCounts; // Rect (x, y, w, h) reused for tile hit tests
   

   /**
    * Draws the 2x4 achievement grid, a blinking highlight around cursorIndex, and the three tip
    * strings for the selected slot. Slot index is (row << 2) + col, so row 1, col 2 is slot 6,
    * drawn at (140, 140).
    */
   private void paintSlots(Graphics g) {
      ++this.frameCounter;
      g.drawImage(this.backgroundImages[27], 0, 0, 20);

      int col;
      for(int row = 0; row < 2; ++row) {
         for(col = 0; col < 4; ++col) {
            if(this.achievements[(row << 2) + col] != -1) {
               // Earned icons come from the top two rows of 31-pixel cells in backdropImage, and
               // locked icons from the two rows below (source y 62 and 93).
               GameEngine.drawRegionAt(g, 0 + col * 31, 0 + row * 31, 31, 31, 20 + col * 60, 60 + row * 80, 0, this.backdropImage);
            } else {
               GameEngine.drawRegionAt(g, 0 + col * 31, 62 + row * 31, 31, 31, 20 + col * 60, 60 + row * 80, 0, this.backdropImage);
            }
         }
      }

      g.setClip(0, 0, 240, 320);
      // The highlight alternates between two frames: on even frames a 37x39 cell at source x 0, on
      // odd frames a 35x37 cell at source x 37.
      if(this.frameCounter % 2 == 0) {
         if(this.cursorIndex < 4) {
            GameEngine.drawRegionAt(g, 31 * (this.frameCounter % 2), 124, 37, 39, 18 + 60 * this.cursorIndex, 57 + this.cursorIndex / 4 * 31, 0, this.backdropImage);
         } else {
            // For slots 4-7, cursorIndex / 4 is 1, so the highlight moves down 80 pixels to the
            // second row; for slots 0-3 the term is 0.
            GameEngine.drawRegionAt(g, 31 * (this.frameCounter % 2), 124, 37, 39, 18 + 60 * (this.cursorIndex - 4), 57 + this.cursorIndex / 4 * 80, 0, this.backdropImage);
         }
      } else if(this.cursorIndex < 4) {
         GameEngine.drawRegionAt(g, 37 * (this.frameCounter % 2), 124, 35, 37, 18 + 60 * this.cursorIndex, 57 + this.cursorIndex / 4 * 60, 0, this.backdropImage);
      } else {
         GameEngine.drawRegionAt(g, 37 * (this.frameCounter % 2), 124, 35, 37, 18 + 60 * (this.cursorIndex - 4), 57 + this.cursorIndex / 4 * 80, 0, this.backdropImage);
      }

      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);

      for(int i = 0; i < tipTexts.length; ++i) {
         g.setFont(this.font);
         // tipTexts is read in three blocks of eight: index 16+n is the title, 8+n is the
         // description, and n is the text shown under the label.
         g.drawString(tipTexts[16 + cursorIndex], 120, 30, 17);
         g.drawString(tipTexts[8 + cursorIndex], 120, 180, 17);
         g.drawString(tipTexts[cursorIndex], 120, 220, 17);
         g.drawString("获得方法:", 120, 200, 17);
      }

      g.drawString("返回", 190, 280, 20);
   }


   /**
    * Animates the five menu rows sliding in, shows the cursor and labels once they are in place,
    * and after confirmation slides them out and switches to phase 2.
    */
   private void paintLanes(Graphics g) {
      this.renderFrame(g);
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      
      
      if(this.confirmed) {
         int i;
         for(i = 4; i >= this.dialogIndex; --i) {
            // Outgoing rows share offsetU, which grows by 10 per frame, so each moving row sits at
            // offsetU minus its own start offset.
            g.drawImage(this.arrowImages[0], this.offsetU - this.dialogBytes[i], 86 + i*30, 20);
         }

         for(i = 0; i < this.dialogIndex; ++i) {
            g.drawImage(this.arrowImages[0], ((Displayable)this).getWidth() / 2, 86 + i*30, 17);
         }

         offsetU += 10;   
         if (this.dialogIndex <= 0) {
 			this.dialogIndex = 0;
 		} else {
 			this.dialogIndex--;
 		}

 		// Leaves only when row 0 has moved past the 240-pixel width; the level and GM images are
 		// freed first, then phase becomes 2.
 		if (this.offsetU-dialogBytes[0] >= 240) {

 			this.animFrame = 0;
 			clearLevelImages();
            GameEngine.unloadGmImages();
 			this.phase = 2;
            return;
 		} 
      } else{
         // 如果未完全铺开，先铺符合要求的长度
         int i;
         for(i = 0; i <= 4; ++i) {
            // While a row's position is under 76 it is drawn left-anchored and keeps moving; from
            // 76 on it is drawn centred, so rows snap to the middle.
            if (this.dialogBytes[i] + this.dialogLength < 76) {
               g.drawImage(this.arrowImages[0], this.dialogBytes[i] + this.dialogLength, 86 + i*30, 20);
            } else if (!this.allShown && this.dialogBytes[i] + this.dialogLength == 86) {
               g.drawImage(this.arrowImages[0], ((Displayable)this).getWidth() / 2-2, 86 + i*30, 17);
               if (i == 4) {
                  this.allShown = true;
               }
            } else {
               g.drawImage(this.arrowImages[0], ((Displayable)this).getWidth() / 2, 86 + i*30, 17);
            }
         }

         // 全部就位后绘制光标与选项
         if (this.allShown) {
            int row;

            for (row = 0; row < 5; ++row) {
               if (row == this.cursorPos) {
                  // The cursor shows on every other call because animFrame is bumped on each test.
                  if (this.animFrame++ % 2 == 0) {
                     GameEngine.drawRegionAt(g, 0, 0, this.arrowImages[1].getWidth() / 2, this.arrowImages[1].getHeight() / 3, 78, 88 + 30*row, 0, this.arrowImages[1]);
                  }

               }
            }

            g.setClip(0, 0, 240, 320);
            g.setColor(9213084);

            for (row = 0; row <= 4; ++row) {
               g.drawString("" + this.dialogLines[row], 82, 88 + row*30, 20);

            }
            // Returning here skips the dialogLength increase, so the rows stop moving once all are
            // shown.
            return;
         }
         this.dialogLength += 10;
      }
   }

   // Draws a number digit by digit from right to left; align 2 shifts the start by the text width.
   private static void drawNumber(Graphics g, Image image, int x, int y, int digitWidth, int height, int value, int align) {
      // Example: value 305, digitWidth 7, align 2 gives text "305" and a start of x + 24 - 3 = x +
      // 21; 5 is drawn there, 0 at x + 13 and 3 at x + 5.
      String text = value + "";
      int drawX = x;
      if(align == 2) {
         drawX = x + (digitWidth + 1) * text.length() - digitWidth / 2;
      }

      do {
         g.setClip(drawX, y, digitWidth, height);
         // The image is a strip of digits 0-9, each digitWidth wide; the clip shows one digit
         // while the strip is shifted left by digit * digitWidth.
         g.drawImage(image, drawX - value % 10 * digitWidth, y, 20);
         value /= 10;
         drawX -= digitWidth + 1;
      } while(value != 0);

   }

   
    //绘制文字
   private void drawTextBox(Graphics g, String text, int x, int y, int color, int mode, int lines, int extra) {
      // Typewriter reveal: charIndex and flagA persist between calls, so each call shows one more
      // character until the limit is passed, then the full allowed span is shown.
      if(this.flagA) {
         this.charIndex = this.countW + 1;
      } else {
         int limit;
         if((limit = lines * this.charsPerLine + this.animFrameA * this.charsPerLine) >= text.length()) {
            limit = text.length() - 1;
         }

         if(this.charIndex <= limit) {
            ++this.charIndex;
         } else {
            this.flagA = true;
         }

         this.countW = limit;
      }

      // Mode 1 draws the box image as-is; any other mode draws it with transform 1 through
      // drawRegionAt.
      if(mode == 1) {
         g.setClip(0, 0, 240, 320);
         g.drawImage(this.cursorImages[0], 0, 40, 20);
      } else {
         GameEngine.drawRegionAt(g, 0, 0, this.cursorImages[0].getWidth(), this.cursorImages[0].getHeight(), 0, 40, 1, this.cursorImages[0]);
      }
      this.pendingText = text.substring(0, this.charIndex);// 取文字加载数度
      // A black copy one pixel down and right is drawn first, so it shows as a shadow under the
      // coloured text.
      g.setColor(0);
      this.drawWrappedText(g, x + 1, y + 1, this.pendingText, lines, 19);
      g.setColor(color);
      this.drawWrappedText(g, x, y, this.pendingText, lines, 19);
   }
   // 按每行 charsPerLine 个字分行绘制
   private void drawWrappedText(Graphics g, int x, int y, String text, int lines, int lineHeight) {
      g.setClip(0, 0, 240, 320);
 
      // Holds at most 30 wrapped rows; animFrameCount ends as the index of the last row filled.
      String[] rows = new String[30];
      g.setClip(0, 0, 240, 320);

      int start = 0;
      int count = 0;
      this.animFrameCount = 0;

      for(int i = 0; i < text.length(); ++i) {
         // 换行：当前这一行填满了最大字数，则换下一行
         if(count == this.charsPerLine) {
            ++this.animFrameCount;
            start = i;
            count = 0;
         }

         // The current row is rewritten with each added character. Example: charsPerLine 10 and 25
         // characters give rows 0-9, 10-19 and 20-24, and animFrameCount is 2.
         rows[this.animFrameCount] = text.substring(start, i + 1);
         ++count;
      }

      for(int line = 0; line < lines; ++line) {
         // Rows are drawn starting at animFrameB, which scrolls the window of visible rows.
         if(rows[this.animFrameB + line] != null) {
            g.drawString(rows[this.animFrameB + line], x, y + line * lineHeight, 20);
         }
      }

   }

   private void paintLoading(Graphics g) {
      g.setFont(this.font);
      // One 120x160 quarter image fills the screen: it is drawn plainly top-left and with
      // transforms 1, 2 and 3 in the other quarters.
      g.drawImage(this.buttonImages[1], 0, 0, 20);
      GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 0, 1, this.buttonImages[1]);
      GameEngine.drawRegionAt(g, 0, 0, 120, 160, 0, 160, 2, this.buttonImages[1]);
      GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 160, 3, this.buttonImages[1]);
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.panelImages[1], 0, 294, 20);

      // 先画阴影，再画文字
      g.setColor(1849400);
      g.drawString(this.controlsText[0], ((Displayable)this).getWidth() / 2 + 1, 61, 17);
      g.drawString(this.controlsText[1], 14, 90, 20);
      g.drawString(this.controlsText[2], 14, 110, 20);
      g.drawString(this.controlsText[3], 14, 130, 20);
      g.drawString(this.controlsText[4], 14, 150, 20);
      g.drawString(this.controlsText[5], 14, 170, 20);
      g.setColor(7135456);
      g.drawString(this.controlsText[0], ((Displayable)this).getWidth() / 2, 60, 17);
      g.drawString(this.controlsText[1], 13, 89, 20);
      g.drawString(this.controlsText[2], 13, 109, 20);
      g.drawString(this.controlsText[3], 13, 129, 20);
      g.drawString(this.controlsText[4], 13, 149, 20);
      g.drawString(this.controlsText[5], 13, 169, 20);

      // 进度条每两帧前进一次，最长 114 段
      ++this.blinkTick;
      // blinkTick is reset to 0 on even ticks, so the bar advances every second frame, by 1
      // normally or 3 with fastLoading.
      if(this.blinkTick % 2 == 0) {
         if(this.animFrame3 < 114) {
            if(GameEngine.fastLoading) {
               this.animFrame3 += 2;
            }
            ++this.animFrame3;
         }

         if(this.animFrame3 >= 114) {
            this.animFrame3 = 114;
         }

         this.blinkTick = 0;
      }

      if(this.animFrame3 > 0) {
         // Draws animFrame3 + 1 slices of 2 pixels from x 4, so the full bar of 115 slices spans x
         // 4 to 233.
         for(int i = 0; i <= this.animFrame3; ++i) {
            GameEngine.drawRegionAt(g, i << 1, 0, 2, 15, (i << 1) + 4, 302, 0, this.panelImages[3]);
         }
      }

      g.setClip(0, 0, 240, 320);
      g.setFont(this.font);
      g.setColor(16711680);
      // Just after an even tick blinkTick is 0, so the message switches between white and the
      // other colour every frame.
      if(this.blinkTick % 2 == 0) {
         g.setColor(16777215);
      } else {
         g.setColor(123106627);
      }

      g.drawString(GameEngine.messages[22], 120, 270, 17);
   }

   private void paintMenu(Graphics g, int screen) {
      g.setClip(0, 0, 240, 320);
      g.setFont(this.font);
      g.drawImage(this.buttonImages[1], 0, 0, 20);

      // 镜像绘制背景的其余三块
      GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 0, 1, this.buttonImages[1]);
      GameEngine.drawRegionAt(g, 0, 0, 120, 160, 0, 160, 2, this.buttonImages[1]);
      GameEngine.drawRegionAt(g, 0, 0, 120, 160, 120, 160, 3, this.buttonImages[1]);

      g.setClip(0, 0, 240, 320);
      int i;

      switch(screen) {
      case 0:
         g.setColor(14196872);
         //绘制标题文本
         this.drawLines(g, GameEngine.stringTable, ((Displayable)this).getWidth() / 2, this.barWidth, 17);
         break;
      case 1:
          g.setColor(14196872);
          for (i = 0; i < this.creditsText.length; ++i) {
             g.drawString(this.creditsText[i], ((Displayable)this).getWidth() / 2, 100 + i * 25, 17);
          }
        break;
      default:
         break;
      }

      this.drawButtons(g, 2);

      if(this.animFrame++ % 2 == 0) {
         g.setColor(11538894);
         g.drawLine(220, 310, 226, 310);
         g.drawLine(221, 311, 225, 311);
         g.drawLine(222, 312, 224, 312);
         g.drawLine(223, 313, 223, 313);
      }

   }
   
   // 按字体行高的 1.5 倍逐行绘制
   private void drawLines(Graphics g, String[] lines, int x, int y, int anchor) {
      for(int i = 0; i < lines.length; ++i) {
         // The gap is the font height plus half of it, using integer division; a 16-pixel font
         // gives 24-pixel rows.
         g.drawString(lines[i], x, y + i * (this.font.getHeight() + this.font.getHeight() / 2), anchor);
      }

   }

   /**
    * Redraws the upper layer of compound tiles in cells that markVisibleTiles flagged, except
    * compound tiles whose kind is 1.
    */
   private void paintBlocks(Graphics g) {
      int firstCol = this.cameraX / 16;
      int firstRow = this.cameraY / 16;

      for(int gridX = 0; gridX < this.hitGrid.length; ++gridX) {
         for(int gridY = 0; gridY < this.hitGrid[gridX].length; ++gridY) {
            if(this.hitGrid[gridX][gridY]) {
               int row = gridY + firstRow;
               int col = gridX + firstCol;
               byte cell;
               int tile;
               if((cell = this.tileFlags[row * this.mapCols + col]) >= 0) {
                  // Shift binds looser than minus, so this reads entry (cell - 1) * 2, the graphic
                  // half of the pair; a negative cell negates the tile to request mirroring.
                  tile = this.tileFlags2[cell - 1 << 1];
               } else {
                  tile = -this.tileFlags2[Math.abs(cell) - 1 << 1];
               }

               // Tiles at or below minus the tileData length are compound. Example: tile -120 with
               // 100 tileData entries gives frame 127 - 120 = 7.
               if(tile <= -this.tileData.length) {
                  int frame = 127 - Math.abs(tile);
                  byte topTile = this.frameData[frame][2];
                  byte kind = this.frameData[frame][0];
                  if(kind != 1) {
                     this.paintTile(g, topTile, (col << 4) - this.cameraX, (row << 4) - this.cameraY);
                  }
               }
            }
         }
      }

   }

   /**
    * Flags hitGrid cells for map tiles inside the given pixel rectangle that have a nonzero tileAt
    * value and overlap the rectangle from getViewBounds. Cells are relative to the camera's first
    * tile.
    */
   private void markVisibleTiles(int left, int top, int right, int bottom) {
      int firstRow = toTileY(top);
      int lastRow = toTileY(bottom);
      int firstCol = toTileX(left);
      int lastCol = toTileX(right);
      int cameraCol = cameraX / 16;
      int cameraRow = cameraY / 16;
      int[] view = this.getViewBounds();

      for(int row = firstRow; row <= lastRow; ++row) {
         for(int col = firstCol; col <= lastCol; ++col) {
            if(this.tileAt(col, row) != 0) {
               int tileY = row << 4;
               int tileX = col << 4;
               hitCounts[0] = tileX;
               hitCounts[1] = tileY;
               hitCounts[2]=16;
               hitCounts[3]= 16;
               
               // The grid-size checks keep a tile past the grid's right or bottom edge from being
               // written.
               if(rectsOverlap(hitCounts, view) && col - cameraCol < this.hitGrid.length && row - cameraRow < this.hitGrid[0].length) {
                  this.hitGrid[col - cameraCol][row - cameraRow] = true;
               }
            }
         }
      }

   }

   private void paintHud(Graphics g) {
      if(this.phase != 1) {
         g.setClip(0, 0, 240, 320);
         // Skipped entirely in phase 1. The icon frame is one fifth of numberImages[6], picked
         // through slotOrder by cursorSprite.subType.
         g.drawImage(this.numberImages[0], 0, 285, 20);
         drawTiledImage(g, 6, 298, this.numberImages[6].getWidth() / 5, this.numberImages[6].getHeight(), this.slotOrder[this.cursorSprite.subType], this.numberImages[6]);
         g.setClip(0, 0, 240, 320);
         g.drawImage(this.numberImages[1], 87 + this.player.bonus, 311, 20);
         int i;
         // One numberImages[2] mark is drawn per full 10 of bonus, at 10-pixel steps from x 87.
         if(this.player.bonus / 10 != 0) {
            for(i = 0; i < this.player.bonus / 10; ++i) {
               g.drawImage(this.numberImages[2], 87 + i * 10, 311, 20);
            }
         }

         // actorIndex cycles through the frames of animation 11, wrapping to 0 after the last
         // frame that drawMasks[11][1] allows.
         if(this.actorIndex < GameEngine.drawMasks[11][1].length - 1) {
            ++this.actorIndex;
         } else {
            this.actorIndex = 0;
         }

         short[] parts;
         short[] clip;
         byte transform;
         if(this.phase != 12) {
            parts = GameEngine.drawOffsets[11][this.actorIndex];
            // Each part is four shorts: two values that choose the transform through
            // Sprite.quadrant, then x and y offsets from (196, 6); the absolute value of the
            // second short, minus one, selects the clip.
            for(i = 0; i < parts.length / 4; ++i) {
               clip = GameEngine.drawClips[11][Math.abs(parts[(i << 2) + 1]) - 1];
               transform = Sprite.quadrant(parts[i << 2], parts[(i << 2) + 1]);
               GameEngine.drawSprite(g, clip, parts[(i << 2) + 2] + 240 - 44, parts[(i << 2) + 3] + 6, transform, this.effectImages[8]);
            }

            g.setClip(0, 0, 240, 320);
            drawNumber(g, this.numberImages[5], 212, 7, 7, this.numberImages[5].getHeight(), Actor.collected, 2);
         }

         g.setClip(0, 0, 240, 320);
         // Bar width is idleTimer * barScale / maxHp, so maxHp must not be 0. Example: 50 * 100 /
         // 200 gives a 25-pixel bar; nothing is drawn at 0 or below.
         if((i = this.player.idleTimer * this.player.barScale / this.player.maxHp) > 0) {
            drawTiledImage(g, 30, 313, i, 6, 0, this.numberImages[3]);
         }

         g.setClip(0, 0, 240, 320);
      }
   }

   

   private void paintTileRange(Graphics g, int startCol, int startRow, int endCol, int endRow) {
      // End column and end row are exclusive; if any part of the range lies outside the map,
      // nothing is drawn.
      if(startCol >= 0 && endCol <= this.mapCols && startRow >= 0 && endRow <= this.mapRows) {
         for(int row = startRow; row < endRow; ++row) {
            int y = (row << 4) - this.cameraY;
            for(int col = startCol; col < endCol; ++col) {
               int x = (col << 4) - this.cameraX;
               byte cell;
               int tile;
               if((cell = this.tileFlags[row * this.mapCols + col]) >= 0) {
                  tile = this.tileFlags2[cell - 1 << 1];
               } else {
                  tile = -this.tileFlags2[Math.abs(cell) - 1 << 1];
               }

               // Ordinary tiles have a magnitude below the tileData length; 0 is empty. Compound
               // tiles draw their lower layer and then their upper layer.
               if(Math.abs(tile) < this.tileData.length & tile != 0) {
                  this.paintTile(g, tile, x, y);
               } else if(tile <= -this.tileData.length) {
                  int frame = 127 - Math.abs(tile);
                  this.paintTile(g, this.frameData[frame][1], x, y);
                  this.paintTile(g, this.frameData[frame][2], x, y);
               }
            }
         }
      }

   }

   private void paintTile(Graphics g, int tile, int x, int y) {
      if(tile > 0) {
         // tileData values are 1-based positions in the tileset, read row by row with selectedMenu
         // tiles per row. Example: 8 per row, value 11 gives source (32, 16); a negative tile uses
         // transform 1.
         GameEngine.drawRegionAt(g, (this.tileData[tile] - 1) % this.selectedMenu << 4, (this.tileData[tile] - 1) / this.selectedMenu << 4, 16, 16, x, y, 0, this.logoImage);
      } else {
         GameEngine.drawRegionAt(g, (this.tileData[Math.abs(tile)] - 1) % this.selectedMenu << 4, (this.tileData[Math.abs(tile)] - 1) / this.selectedMenu << 4, 16, 16, x, y, 1, this.logoImage);
      }

   }

   static int toTileX(int pixel) {
      // For negative pixels one is subtracted after the division, so -5 maps to tile -1 rather
      // than 0.
      return pixel < 0?pixel / 16 - 1:pixel / 16;
   }

   static int toTileY(int pixel) {
      return pixel < 0?pixel / 16 - 1:pixel / 16;
   }

   final int tileAt(int col, int row) {
      // Returns the odd entry of the cell's pair, the same for mirrored and unmirrored cells, and
      // 0 for cells outside the map.
      return col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows?this.tileFlags2[(Math.abs(this.tileFlags[row * this.mapCols + col]) - 1 << 1) + 1]:0;
   }

   /**
    * Tests the player's attack rectangle against live Boss sprites and the two effect slots. Each
    * hit marks the player as interacting, may set an action on the target, and applies rollDamage,
    * which is rolled once per target hit.
    */
   final boolean collidesWithSprites(int[] rect) {
      boolean hit = false;

      int i;
      for(i = 0; i < this.sprites.length; ++i) {
         if(this.sprites[i] instanceof Boss && !((Boss)this.sprites[i]).dead && this.sprites[i].state != 11) {
            // A kind-8 enemy in state 7 makes the whole call return false at once, dropping any
            // hit already found in this call.
            if(this.sprites[i].kind == 8 && this.sprites[i].state == 7) {
               return false;
            }

            if(Sprite.rectsOverlap(this.sprites[i].getBounds(true), rect)) {
               hit = true;
               this.player.interacting = true;
               if(this.sprites[i].variant == 2) {
                  this.player.attacking = true;
                  // Frame 46 at counter 7 of the player's animation picks action 13 for the
                  // target; other frames pick action 10.
                  if(this.player.frameIndex == 46 && this.player.frameCounter == 7) {
                     this.sprites[i].setAction((byte)13);
                  } else {
                     this.sprites[i].setAction((byte)10);
                  }
               } else if(this.sprites[i].variant == 1 && ((Boss)this.sprites[i]).state != 12) {
                  ((Boss)this.sprites[i]).pendingHit = true;
               }

               ((Boss)this.sprites[i]).takeDamage(this.player.rollDamage());
            }
         }
      }

      if(GameEngine.winImages[this.stage] != null) {
         for(i = 0; i < this.effects.length; ++i) {
            if(this.effects[i] != null && this.effects[i].visible2 && Sprite.rectsOverlap(this.effects[i].getBounds(true), rect)) {
               hit = true;
               this.player.interacting = true;
               // Effect targets take damage before their action is set, the reverse of the sprite
               // loop above.
               this.effects[i].takeDamage(this.player.rollDamage());
               if(this.effects[i].variant == 2) {
                  this.player.attacking = true;
                  if(this.player.frameIndex == 46 && this.player.frameCounter == 7) {
                     this.effects[i].setAction((byte)13);
                  } else {
                     this.effects[i].setAction((byte)10);
                  }
               }
            }
         }
      }

      return hit;
   }

   final void tryInteract(int[] rect, int damage) {
      // The player takes damage only when enabled, overlapping the rectangle, and not a subType-2
      // player in state 8.
      if(Sprite.rectsOverlap(this.player.getBounds(true), rect) && this.player.enabled && (this.player.subType != 2 || this.player.state != 8)) {
         this.player.takeDamage(damage);
      }

   }

   

   final void setPendingSound(byte sound) {
      // The menu state is set before loading starts, and the sound id is stored in menuCursor only
      // after startLoading returns.
      this.setMenuState((byte)6, 0);
      GameEngine.startLoading(sound);
      this.menuCursor = sound;
   }

  
}
