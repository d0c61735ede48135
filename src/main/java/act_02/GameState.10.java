/*
 * Draws an upgrade screen on a 240x320 canvas and lets the player spend credits across five
 * upgrade categories. exitY picks the category. Each paint advances its own animation counters and
 * scrolls the category's description text. Key handling moves between categories, spends one
 * credit at a time into grid and promotes the level in flagsGrid when a threshold from costTable
 * is reached, then writes the level's effect into static tuning fields. loadProgress fills
 * credits, grid and flagsGrid from a record store, so the arrays must already be allocated with
 * matching sizes.
 */
package act_02;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState extends Canvas
    implements Runnable {
  byte[][] frameData;
  byte phase;
  byte cursor = -1;
  int stateCounter;
  int keyCode;
  int cursorIndex2 = -1;
  int stateValue;
  Font font;
  Actor cursorSprite;
  /**
   * Only index 8 is read here; it supplies a 15x15 sprite whose frame depends on blinkTimer.
   */
  Image[] shintojLeft = new Image[23];
  Image cursorImg = null;
  private boolean confirmed;
  /**
   * Per category, the points needed to finish each level; the last entry is also the cap on
   * points.
   */
  private int[][] costTable;
  /**
   * Per player and category, the current upgrade level; a level equal to
   * costTable[category].length means fully upgraded.
   */
  private int[][] flagsGrid;
  /**
   * Per player and category, the points invested toward the current level.
   */
  private short[][] grid;
  int credits;
  /**
   * Selected category, kept in 0..4 by the key handler.
   */
  private int exitY;
  private Image[] backgrounds;
  /**
   * Rows 0-1 give the panel source x/y, rows 2-3 the destination of the cue region, row 4 the x of
   * the five icons and rows 5-6 the destination of the blink region, each indexed by category.
   */
  private int[][] cutsceneFrames;
  private int[][] cutsceneCues;
  private int[][] blinkRects;
  private int animFrame;
  private int blinkTimer;
  private int fadeTimer;
  private int flashColor;
  /**
   * Description lines per category, scrolled by the negative offset in flashColor.
   */
  private String[][] descriptions;
  private static Random random = new Random();
  private static int globalFrames;
  static int cooldownFrames;
  static int bonusA = -1;
  static int bonusB;

  private void paintScreen(Graphics paramGraphics) {
    try {
      paramGraphics.setClip(0, 0, 240, 320);
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, 240, 320);
      // animFrame cycles 1, 2, 0, 1, ..., so backgrounds 0 to 2 alternate as an animated backdrop.
      paramGraphics.drawImage(this.backgrounds[
          ((this.animFrame > 1) ? (this.animFrame = 0) : ++this.animFrame)],
                              0, 0, 20);

      paramGraphics.drawImage(this.backgrounds[4], 8, 4, 20);

      paramGraphics.drawImage(this.backgrounds[6], 132, 16, 20);

      // backgrounds[7] is a strip of 41x18 titles; row exitY is the selected category.
      GameEngine.drawRegion(paramGraphics, 0, this.exitY * 18, 41, 18, 156, 32, 0,
                   this.backgrounds[7]);

      for (int j = 0; j < 5; ++j) {
        // Icons are rotated so the selected category is in slot 0; with exitY 3 the slots show
        // icons 3, 4, 0, 1, 2.
        GameEngine.drawRegion(paramGraphics, (this.exitY + j) % 5 * 24, 0, 24, 24,
                     this.cutsceneFrames[4][j], 164, 0, this.backgrounds[8]);
      }

      GameEngine.drawRegion(paramGraphics, this.cutsceneFrames[0][this.exitY],
                   this.cutsceneFrames[1][this.exitY], 60, 53, 99, 83, 0,
                   this.backgrounds[5]);
      // blinkTimer counts 1..15 then wraps to 0. Together with the test below, the blink region is
      // drawn only when the timer is 0, 13 or 15.
      this.blinkTimer = ((this.blinkTimer > 14) ? (this.blinkTimer = 0) :
                         ++this.blinkTimer);
      if ((this.blinkTimer % 15 == 0) || (this.blinkTimer % 13 == 0)) {
        GameEngine.drawRegion(paramGraphics, this.blinkRects[this.exitY][0],
                     this.blinkRects[this.exitY][1],
                     this.blinkRects[this.exitY][2],
                     this.blinkRects[this.exitY][3],
                     this.cutsceneFrames[5][this.exitY],
                     this.cutsceneFrames[6][this.exitY], 0,
                     this.backgrounds[11]);
      }

      GameEngine.drawRegion(paramGraphics, this.cutsceneCues[this.exitY][0],
                   this.cutsceneCues[this.exitY][1],
                   this.cutsceneCues[this.exitY][2],
                   this.cutsceneCues[this.exitY][3],
                   this.cutsceneFrames[2][this.exitY],
                   this.cutsceneFrames[3][this.exitY], 0,
                   this.backgrounds[10]);

      // Source and destination move with animFrame; at animFrame 2 the region starts at (0,18), is
      // 27 pixels wide and lands at x 166.
      GameEngine.drawRegion(paramGraphics, 2 - this.animFrame, this.animFrame * 9,
                   23 + (this.animFrame << 1), 9, 168 - this.animFrame,
                   204, 0, this.backgrounds[9]);

      if (this.blinkTimer > 7) {
        GameEngine.drawRegion(paramGraphics, 0, 0, 15, 15, 99, 64, 0,
                     this.shintojLeft[8]);
      }
      else {
        GameEngine.drawRegion(paramGraphics, 60, 0, 15, 15, 99, 66, 0,
                     this.shintojLeft[8]);
      }

      paramGraphics.setClip(0, 0, 240, 320);
      paramGraphics.setFont(this.font);

      // progress markers reported if drawing fails
      this.fadeTimer = 1;

      short s = this.grid[this.cursorSprite.playerIndex][this.exitY];

      this.fadeTimer = 2;

      int j = 0;
      // j becomes the cost of the current level. When the level equals the table length, j is the
      // last cost, so a maxed category shows a full bar.
      if (this.flagsGrid[this.cursorSprite.playerIndex][this.exitY] <
          this.costTable[this.exitY].length) {
        j = this.costTable[this.exitY][
            this.flagsGrid[this.cursorSprite.playerIndex][this.exitY]];
      }
      if (this.flagsGrid[this.cursorSprite.playerIndex][this.exitY] ==
          this.costTable[this.exitY].length) {
        j = this.costTable[this.exitY][
            this.flagsGrid[this.cursorSprite.playerIndex][this.exitY] - 1];
      }

      // progress bar filled proportionally to points spent on this level
      GameEngine.drawRegion(paramGraphics, 0,
                   this.backgrounds[12].getHeight() -
                   this.backgrounds[12].getHeight() * s / j,
                   this.backgrounds[12].getWidth(),
                   this.backgrounds[12].getHeight() * s / j, 172,
                   154 - this.backgrounds[12].getHeight() * s / j, 0,
                   this.backgrounds[12]);

      paramGraphics.setClip(0, 0, 240, 320);
      // Each number is first drawn in this colour and then redrawn in white one pixel to the
      // right, so the coloured copy shows at the edge.
      paramGraphics.setColor(37103);
      paramGraphics.drawString("", 120, 60, 0 | 0 | 20);
      paramGraphics.drawString(s + "", 123, 137, 16 | 8);
      paramGraphics.drawString(" / ", 124, 137, 0 | 0 | 20);
      paramGraphics.drawString(j + "", 133, 137, 0 | 0 | 20);
      paramGraphics.setColor(16777215);
      paramGraphics.drawString(this.credits + "", 121, 60, 0 | 0 | 20);
      paramGraphics.drawString(s + "", 124, 137, 16 | 8);
      paramGraphics.drawString(" / ", 124, 137, 0 | 0 | 20);
      paramGraphics.drawString(j + "", 134, 137, 0 | 0 | 20);

      paramGraphics.drawImage(this.backgrounds[3], 240, 320, 32 | 8);

      paramGraphics.setColor(16777215);
      this.fadeTimer = 3;
      paramGraphics.drawString("等级: " + this.flagsGrid[this.cursorSprite.playerIndex][this.exitY], 22, 232, 0 | 0 | 20);
      paramGraphics.setClip(18, 256, 204, 44);

      // scroll the description lines upward, wrapping back to the start
      this.flashColor -= 1;
      for (int k = 0; k < this.descriptions[this.exitY].length; ++k) {
        if (260 + k * 23 + this.flashColor < 50) {
          this.flashColor = 0;
        }
        paramGraphics.drawString(this.descriptions[this.exitY][k], 22,
                                 260 + k * 23 + this.flashColor,
                                 0 | 0 | 20);
      }
    }
    catch (Exception localException) {
      // fadeTimer tells which stage was reached before the exception.
      System.out.println(" ssssssssssss" + this.fadeTimer);
    }
  }

  private void handleKeyAction() {
    switch (this.keyCode) {
      case -4:
        // Changing category restarts the description scroll; -4 steps forward and -3 back,
        // wrapping between 0 and 4.
        this.flashColor = 0;
        if (++this.exitY > 4) {
          this.exitY = 0;
        }
        keyReleased(0);
        break;
      case -3:
        this.flashColor = 0;
        if (--this.exitY < 0) {
          this.exitY = 4;
        }
        keyReleased(0);
        break;
      case 6:
        // Drops every background reference before switching phase to 2.
        for (int i = 0; i < this.backgrounds.length; ++i) {
          this.backgrounds[i] = null;
        }
        this.flashColor = 0;
        System.out.println("  ddd  KEY_RIGHT_BUTTON6");
        this.confirmed = true;
        this.phase = 2;
        keyReleased(0);
        break;
      case 5:
        int i = 0;
        try
        {
          // spend one credit on the selected upgrade, levelling it up when full
          if (credits > 0) {
            i = 1;
            int j = this.flagsGrid[this.cursorSprite.playerIndex][this.exitY];
            i = 2;
            if (j <= this.costTable[this.exitY].length) {
              i = 3;
              // A credit is spent only while points are below the last cost, so a maxed category
              // consumes nothing. With costs {3,5}: at level 0, points go 2 to 3, the level
              // becomes 1 and points reset to 0.
              if ((this.grid[this.cursorSprite.playerIndex][this.exitY] <
                   this.costTable[this.exitY][this.costTable[this.exitY].length -
                   1])) {
                this.credits -= 1;
                this.grid[this.cursorSprite.playerIndex][this.exitY] = ((short)
                    (this.grid[this.cursorSprite.playerIndex][this.exitY] + 1));
                i = 4;
              }
              i = 5;

              if ((j < this.costTable[this.exitY].length) &&
                  (this.grid[this.cursorSprite.playerIndex][this.exitY] ==
                   this.costTable[this.exitY][j])) {
                i = 6;
                this.flagsGrid[this.cursorSprite.playerIndex][this.exitY] += 1;
                // On the final level points are left at the cost, which keeps the bar full. With
                // costs {3,5}, reaching 5 at level 1 gives level 2 with 5/5 shown.
                if (j < this.costTable[this.exitY].length - 1) {
                  this.grid[this.cursorSprite.playerIndex][this.exitY] = 0;
                }
              }
            }

          }
          // apply the effect of the selected upgrade's current level
          if (this.exitY == 0) {
            switch (this.flagsGrid[this.cursorSprite.playerIndex][this.exitY]) {
              case 1:
                cooldownFrames = 60;
                break;
              case 2:
                cooldownFrames = 50;
                break;
              case 3:
                cooldownFrames = 40;
            }
          }
          else if (this.exitY == 1) {
            switch (this.flagsGrid[this.cursorSprite.playerIndex][this.exitY]) {
              case 1:
                // Money grows by a percentage of its current value, truncated to short. At level
                // 3, which uses x8, 200 becomes 200 + 1600/100 = 216.
                this.cursorSprite.money = (short) (this.cursorSprite.money +
                    this.cursorSprite.
                    money * 3 / 100);
                break;
              case 2:
                this.cursorSprite.money = (short) (this.cursorSprite.money +
                    this.cursorSprite.
                    money * 5 / 100);
                break;
              case 3:
                this.cursorSprite.money = (short) (this.cursorSprite.money +
                    (this.cursorSprite.
                     money << 3) / 100);

                break;
              case 4:
                this.cursorSprite.money = (short) (this.cursorSprite.money +
                    this.cursorSprite.
                    money * 12 / 100);

                break;
            }
          }
          else if (this.exitY == 2) {
            switch (this.flagsGrid[this.cursorSprite.playerIndex][this.exitY]) {
              case 1:
                bonusA = 2;
                break;
              case 2:
                bonusA = 5;
                break;
              case 3:
                bonusA = 7;
                break;
              case 4:
                bonusA = 9;
                break;
              case 5:
                bonusA = 10;
            }

          }
          else if (this.exitY == 3) {
            switch (this.flagsGrid[this.cursorSprite.playerIndex][this.exitY]) {
              case 1:
                bonusB = 2;
                break;
              case 2:
                bonusB = 5;
                break;
              case 3:
                bonusB = 8;

            }

          }
          else if (this.exitY == 4) {
            // Categories 3 and 4 both write bonusB, so whichever was applied last holds.
            switch (this.flagsGrid[this.cursorSprite.playerIndex][this.exitY]) {
              case 1:
                bonusB = 2;
                break;
              case 2:
                bonusB = 5;
                break;
              case 3:
                bonusB = 8;
            }

          }

        }
        catch (Exception localException2) {
          System.out.println("  deeee " + i);
        }

        keyReleased(0);
    }
  }

  private boolean loadProgress() {
    try {
      RecordStore localRecordStore;
      // With createIfNecessary false, a missing store raises an exception and the method returns
      // false.
      if ((localRecordStore = RecordStore.openRecordStore("hahaha", false))
          == null) {
        return false;
      }
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
          localRecordStore.getRecord(1));

      DataInputStream localDataInputStream = new DataInputStream(
          localByteArrayInputStream);

      // The record layout is an int of credits, then for each player row and category one byte of
      // points followed by one byte of level. The bytes are read as signed values.
      this.credits = localDataInputStream.readInt();
      for (int i = 0; i < this.grid.length; ++i) {
        for (int j = 0; j < this.grid[i].length; ++j) {
          this.grid[i][j] = localDataInputStream.readByte();
          this.flagsGrid[i][j] = localDataInputStream.readByte();
        }
      }
      localByteArrayInputStream.close();
      localDataInputStream.close();

      localRecordStore.closeRecordStore();
      return true;
    }
    catch (Exception localException) {
      System.err.println("read err ============== " + localException);
    }
    return false;
  }

  public static int nextTick() {

    // The counter is only bounded here, not advanced; the result is always 0..14.
    if (globalFrames > 1000) {
      globalFrames = 0;
    }
    return globalFrames % 15;

  }

  public static int randomPercent(int min, int max) {
    int magnitude = 0x7FFFFFFF;
    // Masking clears the sign bit before the modulo, so the result is 0..99. For nextInt -5, the
    // masked value 2147483643 gives 43.
    return (random.nextInt() & magnitude) % 100;
  }

}
