/*
 * Draws the game's side screens (rules, ranking, login, header), the scrolling stage scene with
 * its five-row menu, the in-play item marker and counter panel, and a fading medal celebration.
 * saveRecords writes two record stores, and loadRecords reads the second one back, so both must
 * keep the same field order. startCelebration only arms static state. paintCelebration then
 * advances it one step per call and, when done, switches phase or menu according to the boss id it
 * was given. Every painter resets the clip to the full 240×320 screen before drawing, because
 * helper calls may leave a narrower clip.
 */
package act_02;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main game canvas: score, ranking and login screens, their record-store save and load,
// the medal celebration, and the stage and item painting.
public final class GameState extends Canvas implements Runnable {

	byte[] tileData;

	byte[] tileFlags;

	byte[][] frameData;

	byte[] tileFlags2;

	byte gameState;

	byte phase;

	byte mapRows;

	byte mapCols;

	/** 当前舞台 */
	byte stage = -1;

	/**
	 * Saved and restored as a single byte with the settings record; -1 until a load supplies a
	 * stored value.
	 */
	private byte focusIndex = -1;

	/**
	 * loadRecords sets this to the restored stage, so the selection starts on the saved stage.
	 */
	byte cursor = -1;

	byte menuIndex2;

	private int bgOffset = 0;

	int cameraX;

	int cameraY;

	int keyCode;

	int experience;

	int cursorIndex2 = -1;

	private int choice;

	int cursorPos;

	Font font;

	private Boss[] effects = new Boss[2];

	Actor player;

	Actor cursorSprite;

	Actor itemSprite;

	/**
	 * Celebration effect: paintCelebration activates it on the tenth frame and draws it on every
	 * frame.
	 */
	private Effect defaultSkill = new Effect();

	Image[] backgroundImages = new Image[28];

	Image[] buttonImages = new Image[8];

	Image[] panelImages = new Image[7];

	Image backdropImage = null; // 奖章 图片

	Image backImage = null;

	Image cachedImage = null;

	Image[] actorImages = new Image[12];

	private int cameraShakeX;

	private int cameraShakeY;

	private boolean canContinue = true;

	public boolean muted;

	/**
	 * Row of spawnTable used by the final-phase animation. Values 1 to 4 also swap image slot 0
	 * for backgroundImages 18 to 21.
	 */
	private byte comboStep;

	/**
	 * Persisted with the settings record; paintRanking divides it by 15 when deriving the rank
	 * score.
	 */
	static int bestScore;

	static int enemyKillCount;

	/**
	 * Derived as kills/5 + bestScore/15, capped at 100. For example, 100 kills and 300 points give
	 * 20 + 20 = 40.
	 */
	private static int rankScore;

	/**
	 * When false, the ranking screen shows "0" instead of the stored score; persisted in the
	 * settings record.
	 */
	public static boolean gameOver = false;

	private String displayScore;

	/**
	 * One entry per medal, -1 initially; each is written and read as a single byte, so only values
	 * in -128..127 survive a save.
	 */
	static int[] achievements = new int[] { -1, -1, -1, -1, -1, -1, -1, -1 };

	static int currentAchievement;

	/**
	 * Boss id passed to startCelebration; -1 means no pending end action.
	 */
	private static int activeBoss = -1;

	private static int actionCounter = 0;

	/**
	 * True while the overlay fades in and the medal shows; cleared at frame 40 so the overlay
	 * starts fading out.
	 */
	private static boolean celebrating;

	private static int celebrateTimer;

	/**
	 * Overlay opacity 0–255, stepped by 25 per painted frame.
	 */
	private static int fadeAlpha;

	/**
	 * paintCelebration sets entries 0 and 2 to -1 once the fade-out completes.
	 */
	private byte[] cellFlags;

	private boolean flagQ;

	private boolean musicOn2;

	private int cellState;

	byte currentPhase;

	private byte charSelect;

	private byte phaseB;

	byte finalPhase;

	
	/**
	 * Frame position inside drawSizes[0][indexK]; wraps to 0 after the last frame.
	 */
	private int counter;

	/**
	 * Four text lines per menu row, indexed by cursorPos in paintStage.
	 */
	private String[][] itemLabels;

	// per combo step: { animation index, repeat count }
	private static byte[][][] spawnTable = new byte[][][] {
			new byte[][] { new byte[] { 0, 2 },
					new byte[] { 8, 2 }, new byte[] { 0, 2 } },
			new byte[][] { new byte[] { 17, 2 }, new byte[] { 23, 2 },
					new byte[] { 17, 1 } },
			new byte[][] { new byte[] { 27, 2 }, new byte[] { 33, 2 },
					new byte[] { 27, 1 } },
			new byte[][] { new byte[] { 37, 2 }, new byte[] { 43, 2 },
					new byte[] { 37, 1 } },
			new byte[][] { new byte[] { 47, 2 }, new byte[] { 53, 2 } } };

	/**
	 * Shared index into animTable and animOffsets, so those two arrays must have the same length.
	 */
	private int animFrame2;

	private byte[] animTable;

	private int[] animOffsets;

	/**
	 * Rows of {key matched against GameEngine.saveFlag, icon cell, number drawn after the
	 * separator}.
	 */
	private byte[][] animFrames;

	private int indexK;

	/**
	 * Same shape as grid; saveRecords writes each cell as a byte pair (grid value, then flag).
	 */
	private int[][] flagsGrid;

	private short[][] grid;

	/**
	 * First int of the first record store, ahead of the grid bytes.
	 */
	int credits;

	public final void paintRules(Graphics graphics) {
		this.drawBackground(graphics);
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(this.font);
		this.drawCornerMarks(graphics);
		graphics.setColor(16711935);
		graphics.drawString("积分兑换规则", 120, 10, 17);

		for(int i = 0; i < Controller.ruleLines.length; ++i) {
			graphics.setColor(16777215);
			graphics.drawString(Controller.ruleLines[i], 20, 35 + i * 30, 20);
		}

		graphics.drawString("返回", 237, 317, 40);
	}

	/**
	 * Recomputes rankScore on every paint and raises the stored customerId when the new value is
	 * higher. The stored value therefore only grows, and saveRecords persists it as an int.
	 */
	public final void paintRanking(Graphics graphics) {
		this.drawBackground(graphics);
		graphics.setClip(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(this.font);
		graphics.setColor(16711935);
		this.drawCornerMarks(graphics);
		graphics.setColor(16711935);
		graphics.drawString("QQ游戏积分榜", 120, 10, 17);
		graphics.setColor(16181253);
		graphics.drawString("QQ游戏最高积分:", 8, 50, 20);
		rankScore = enemyKillCount / 5 + bestScore / 15;
		if(rankScore > 100)
			rankScore = 100;
		// customerId must hold a decimal integer: it is parsed here and again in saveRecords.
		if(Integer.parseInt(ChannelInfo.customerId) < rankScore)
			ChannelInfo.customerId = new StringBuffer().append("").append(
					rankScore).toString();
		displayScore = ChannelInfo.customerId;
		graphics.setColor(16181253);
		graphics.drawString("QQ游戏最高积分:", 8, 50, 20);
		graphics.setColor(16123181);
		if (gameOver) {
			graphics.drawString(displayScore, 200, 50, 20);
			
		} else {
			graphics.drawString("0", 200, 50, 20);
		}
		graphics.setColor(15850809);
		graphics.drawString("免费上传(不含通信费)", 20, 80, 20);
		graphics.drawString("QQ游戏积分挑战QQ", 20, 110, 20);
		graphics.drawString("手游PK台,前50名", 20, 140, 20);
		graphics.drawString("上榜有礼品", 20, 170, 20);
		
		graphics.setColor(16777215);
		graphics.drawString("上传积分", 10, 291, 36);
		graphics.drawString("(免费上传)", 10, 311, 36);
		graphics.drawString("返回", 230, 311, 40);
	}

	/**
	 * Paints the login page: centred title lines plus left and right soft-key labels anchored at
	 * the bottom corners.
	 */
	public final void paintLogin(Graphics graphics) {
		this.drawBackground(graphics);
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(this.font);
		graphics.setClip(0, 0, 240, 320);
		this.drawCornerMarks(graphics);
		graphics.setColor(16711935);
		graphics.drawString("QQ手游PK台", 120, 10, 17);
		graphics.drawString("登陆QQ游戏中心", 120, 80, 17);
		graphics.drawString("查询QQ手游PK台", 120, 110, 17);
		graphics.drawString("登陆", 10, 311, 36);
		graphics.drawString("返回", 237, 311, 40);
	}

	/**
	 * Writes two records, each in its own try block, so a failure in the first does not stop the
	 * second. An empty store receives addRecord, which gets record id 1; later saves overwrite id
	 * 1 with setRecord. Errors in the second block are swallowed, leaving the previous record in
	 * place.
	 */
	public final void saveRecords() {
		 int i;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(stream))
					.writeInt(this.credits);

			// writeByte keeps only the low 8 bits of each short and int, so grid and flag values
			// above 127 come back changed if read as signed bytes.
			for (i = 0; i < this.grid.length; ++i) {
				for (int j = 0; j < this.grid[i].length; ++j) {
					out.writeByte(this.grid[i][j]);
					out.writeByte(this.flagsGrid[i][j]);
				}
			}
			byte[] abyte = stream.toByteArray();
			stream.close();
			out.close();
			RecordStore store;
			if ((store = RecordStore.openRecordStore("hahaha", true))
					.getNumRecords() == 0) {
				store.addRecord(abyte, 0, abyte.length);
			} else {
				store.setRecord(1, abyte, 0, abyte.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append(
					"saveMessage err----").append(e).toString());

		}
		//设置记录
		try {
			ByteArrayOutputStream ramSetup = new ByteArrayOutputStream();
			DataOutputStream dos;
			dos = new DataOutputStream(ramSetup);
			// Field order here must match loadRecords exactly, since the record has no tags or
			// lengths.
			dos.writeInt(Integer.parseInt(ChannelInfo.customerId));
			dos.writeByte(stage);
			dos.writeByte(focusIndex);
			dos.writeBoolean(canContinue);
			dos.writeBoolean(muted);
			dos.writeInt(bestScore);
			dos.writeInt(Actor.bonusPoints);
			dos.writeBoolean(Actor.showPickupText);
			dos.writeBoolean(gameOver);
			dos.writeBoolean(Actor.awardDone);
			for (byte i1 = 0; i1 < GameEngine.wudiImage.length; i1++) {
				dos.writeByte(GameEngine.wudiImage[i1]);
			}
			for (i = 0; i < achievements.length; ++i) {
				dos.writeByte(achievements[i]);
			}
			byte[] result = ramSetup.toByteArray();
			ramSetup.close();
			dos.close();
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore("spokenbuy", true))
					.getNumRecords() == 0) {
				rs.addRecord(result, 0, result.length);
			} else {
				rs.setRecord(1, result, 0, result.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Restores the settings record written by saveRecords, in the same order. Any exception,
	 * including a missing store, is swallowed, so the fields keep their current values.
	 */
	private void loadRecords() {
		try {
			ByteArrayInputStream stream;
			DataInputStream input;
			RecordStore store = RecordStore.openRecordStore("spokenbuy", false);
			byte[] data = store.getRecord(1);
			stream = new ByteArrayInputStream(data);
			input = new DataInputStream(stream);
			if(store.getNumRecords() <= 0)
				return;
			ChannelInfo.customerId = String.valueOf(input.readInt());
			cursor = stage = input.readByte();
			focusIndex = input.readByte();
			canContinue = input.readBoolean();
			muted = input.readBoolean();
			bestScore = input.readInt();
			Actor.bonusPoints = input.readInt();
			Actor.showPickupText = input.readBoolean();
			gameOver = input.readBoolean();
			Actor.awardDone = input.readBoolean();
			for (byte i = 0; i < GameEngine.wudiImage.length; i++) {
				GameEngine.wudiImage[i] = input.readByte();
			}
			for (int i = 0; i < achievements.length; i++) {
				achievements[i] = input.readByte();
			}
			stream.close();
			input.close();
			Actor.showPickupText = input.readBoolean();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Arms the celebration: the fade starts from transparent and the frame timer starts at 0.
	 * paintCelebration does the rest on each call.
	 */
	static void startCelebration(int boss) {
		activeBoss = boss;
		celebrateTimer = 0;
		actionCounter = 0;
		celebrating = true;
		fadeAlpha = 0;
	}

	/**
	 * Each call is one frame. Opacity rises by 25 while celebrating (0, 25 … 225, 250, then clamps
	 * to 255, so 11 frames) and falls by 25 afterwards. The effect starts at timer 10. From timer
	 * 14 the greeting, medal name and medal cell show. At timer 40 the end action for activeBoss
	 * runs and the timer resets.
	 */
	final void paintCelebration(Graphics graphics) {
		try {
			if (celebrating) {
				if (fadeAlpha <= 230) {
					fadeAlpha += 25;
				} else {
					fadeAlpha = 255;
				}
			} else {
				if (fadeAlpha >= 25) {
					fadeAlpha -= 25;
				} else {
					fadeAlpha = 0;
					cellFlags[0] = -1;
					cellFlags[2] = -1;
					if (cellState == -1) {
						cellState = 0;
					}
				}
			}
			graphics.setClip(0, 0, 240, 320);
			// 设置透明度
			int alpha = fadeAlpha;
			// The new array is all zeros, so the overlay is black, with only the alpha byte taken
			// from fadeAlpha.
			int[] pixels = new int[240 * 320];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = (alpha << 24) | (pixels[i] & 0x00FFFFFF);
			}

			graphics.drawRGB(pixels, 0, 240, 0, 0, 240, 320, true);

			if (++celebrateTimer == 10) {
				defaultSkill.activate(120 + cameraX, 190 + cameraY, 3);
			}
			graphics.setClip(0, 0, 240, 320);
			defaultSkill.drawDirected(graphics);
			if (celebrateTimer >= 14 && celebrating) {
				// The medal sheet is 4 cells wide and 2 tall; currentAchievement picks the cell
				// drawn.
				int medalWidth = backdropImage.getWidth() / 4;
				int medalHeight = backdropImage.getHeight() / 2;
				graphics.setClip(0, 0, 240, 320);

				graphics.setColor(16711680);
				graphics.drawString("恭喜你！", this.getWidth() / 2, 230, 17);
				// 打印勋章名称
				if (flagQ && achievements[0] == 1 && musicOn2)
					graphics.drawString(new StringBuffer().append("获得")
							.append(tipTexts[16]).append("勋章").toString(),
							this.getWidth() / 2, 280, 17);
				else if (gameState == 5 && cursorPos != 0) {
					// Medal names start at tipTexts index 16, so cursorPos 2 shows tipTexts[18].
					graphics.drawString(new StringBuffer().append("获得").append(
							tipTexts[cursorPos + 16]).append("勋章").toString(),
							this.getWidth() / 2, 280, 17);
				} else {
					graphics.drawString(new StringBuffer().append("获得").append(
							tipTexts[currentAchievement + 16]).append("勋章")
							.toString(), this.getWidth() / 2, 280, 17);
				}

				drawTiledImage(graphics, (240 - medalWidth) / 2, 150, medalWidth, medalHeight - 50,
						currentAchievement, backdropImage);
			}
			if (celebrateTimer >= 40) {
				celebrating = false;
				try {
					// End actions: boss 0 switches to menu state 1, boss 2 sets phase 2 and clears
					// musicOn2, and boss 11 sets flagQ and jumps to the final phase 11.
					switch (activeBoss) {
					case 0:
						this.setMenuState((byte) 1, 0);
						break;
					case 2:
						this.phase = 2;
						this.musicOn2 = false;
						break;
					case 11:
						 this.flagQ = true;
						 this.currentPhase = this.finalPhase;
						 this.phase = 11;
						 break;
					default:
						break;
					}
					activeBoss = -1;
				} catch (Exception e) {
				}

				celebrateTimer = 0;
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Draws one frame of either the scrolling select scene or the final-phase scene with its menu.
	 * pce records the last step reached and is printed if anything throws.
	 */
	private void paintStage(Graphics g1) {
		int pce = 0;
		try {
			if (currentPhase == charSelect || currentPhase == phaseB) {
				// The strip is drawn twice, one image height apart, and moves down 2 px per frame,
				// wrapping at its height to give a seamless loop.
				if (bgOffset >= actorImages[0].getHeight())
					bgOffset = 0;
				else
					bgOffset += 2;//往下移动
				for (int i = 0; i < 2; i++) {
					pce = 1;
					g1.drawImage(actorImages[0], 32,
							38 - i * actorImages[0].getHeight() + bgOffset, 20);
				}
				pce = 50;
				g1.setColor(0xffffff);
				g1.setClip(0, 0, 240, 320);
				g1.drawImage(actorImages[1], 0, 0, 20);
				pce = 51;
				g1.drawImage(actorImages[10], 182, 220, 20);
				pce = 52;
				// Each frame is a flat list of 4-short quads: signed image index, signed region
				// number (1-based), x offset and y offset.
				short[] offsets = GameEngine.drawFrames[0][GameEngine.drawSizes[0][indexK][counter]];
				pce = 53;
				short[] regionData = new short[4];
				for (int i = 0; i < offsets.length / 4; i++) {
					int idx = i << 2;
					pce = 2;
					// Region n occupies four shorts starting at (n-1)*4 in stageData[0]; region 3,
					// for example, reads entries 8–11.
					int regionIndex = Math.abs(offsets[idx + 1]) - 1;
					regionIndex <<= 2;
					for (int j = 0; j < 4; j++) {
						regionData[j] = GameEngine.stageData[0][regionIndex + j];
					}
					// The flip comes from the signs of the image and region values, which is why
					// both are read through Math.abs.
					byte flip = Entity.quadrant(offsets[idx],
							offsets[idx + 1]);
					Image img;
					if ((regionIndex = (short) Math.abs(offsets[idx])) == 0) {
						switch (cursorSprite.bonusType) {
						case 1:
							pce = 36;
							img = backgroundImages[18];
							break;
						case 2:
							pce = 3;
							img = backgroundImages[19];
							break;
						case 3:
							pce = 4;
							img = backgroundImages[20];
							break;
						case 4:
							pce = 5;
							img = backgroundImages[21];
							break;
						default:
							img = backgroundImages[regionIndex];
							break;
						}
					} else {
						pce = 6;
						img = backgroundImages[regionIndex];
					}
					GameEngine.drawSprite(g1, regionData,
							offsets[idx + 2] + 33, offsets[idx + 3] + 174 + 92,
							flip, img);
				}

				if (counter < GameEngine.drawSizes[0][indexK].length - 1) {
					counter++;
				} else {
					counter = 0;

				}
			} else {
				if (currentPhase == finalPhase) {
					pce = 7;
					g1.setClip(0, 0, 240, 320);
					g1.drawImage(actorImages[7], 0, 0, 20);
					// Copies the 120×160 top-left region into the other three quadrants, using
					// transform codes 1, 2 and 3.
					GameEngine.drawRegionAt(g1, 0, 0, 120, 160, 120, 0, 1,
							actorImages[7]);
					GameEngine.drawRegionAt(g1, 0, 0, 120, 160, 0, 160, 2,
							actorImages[7]);
					GameEngine.drawRegionAt(g1, 0, 0, 120, 160, 120, 160, 3,
							actorImages[7]);

					g1.setClip(0, 0, 240, 320);
					g1.drawImage(actorImages[9], this.getWidth() / 2, 9, 17);

					g1.setClip(0, 0, 240, 320);
					g1.drawImage(actorImages[11], 69, 141, 20);

					/* 动画 */
					pce = 8;
					short[] offsets = GameEngine.drawFrames[0][GameEngine.drawSizes[0][indexK][counter]];

					/* 区域 */
					short[] spd = new short[4];
					for (int i = 0; i < offsets.length / 4; i++) {
						int idx = i << 2;
						int regionIndex = Math.abs(offsets[idx + 1]) - 1;
						regionIndex <<= 2;
						for (int j = 0; j < 4; j++) {/* 映射帧的区域 */
							spd[j] = GameEngine.stageData[0][regionIndex + j];
						}
						/* 取方向 */
						byte flip = Entity.quadrant(offsets[idx],
								offsets[idx + 1]);
						Image img;
						if ((regionIndex = (short) Math.abs(offsets[idx])) == 0) {
							switch (comboStep) {
							case 1:
								pce = 9;
								img = backgroundImages[18];
								break;
							case 2:
								pce = 10;
								img = backgroundImages[19];
								break;
							case 3:
								pce = 11;
								img = backgroundImages[20];
								break;
							case 4:
								pce = 12;
								img = backgroundImages[21];
								break;
							default:
								img = backgroundImages[regionIndex];
								break;
							}
						} else {
							pce = 13;
							img = backgroundImages[regionIndex];
						}
						GameEngine.drawSprite(g1, spd, offsets[idx + 2] + 102,
								offsets[idx + 3] + 60 + 166, flip, img);
					}
					/* 帧进位 */
					if (counter < GameEngine.drawSizes[0][indexK].length - 1) {
						pce = 14;
						counter++;
					} else {
						pce = 15;
						counter = 0;
						// Each time a loop of the animation finishes, cameraShakeY counts it. Once
						// the count reaches the repeat count of the current spawnTable entry,
						// cameraShakeX moves to the next entry, and that entry's first byte
						// becomes indexK. Past the last entry the position returns to 0.
						if (cameraShakeY++ >= spawnTable[comboStep][cameraShakeX][1])
							cameraShakeX++;
						if (cameraShakeX >= spawnTable[comboStep].length) {
							cameraShakeX = 0;
						} else {
							indexK = spawnTable[comboStep][cameraShakeX][0];
						}
					}
					/* 菜单 */
					g1.setClip(0, 0, 240, 320);
					g1.drawImage(actorImages[2], 0, 28, 20);
					// The selected row gets the highlight bar, its icon cell from a 6-cell sheet
					// and four label lines, each drawn twice 1 px apart as a shadow. Other rows
					// get the plain bar.
					for (int i = 0; i < 5; i++) {
						if (i == cursorPos) {
							pce = 16;
							g1.drawImage(actorImages[3], 12, 29 + cursorPos
									* actorImages[4].getHeight(), 20);
							pce = 40;
							this.drawTiledImage(g1, 29, 46 + cursorPos
									* actorImages[4].getHeight(), actorImages[5]
									.getWidth()
									/ 6, actorImages[5].getHeight(), cursorPos,
									actorImages[5]);
							g1.setClip(0, 0, 240, 320);
							g1.setFont(this.font);
							for (int j = 0; j < 4; j++) {
								pce = 41;
								g1.setColor(1849400);
								g1.drawString(itemLabels[cursorPos][j], 73,
										50 + j * 19, 20);
								g1.setColor(7135456);
								g1.drawString(itemLabels[cursorPos][j], 72,
										49 + j * 19, 20);

							}
						} else {
							g1.setClip(0, 0, 240, 320);
							pce = 42;
							g1.drawImage(actorImages[4], 16, 29 + i
									* actorImages[4].getHeight(), 20);
							for (int j = 0; j < GameEngine.wudiImage.length; j++) {
								this.drawTiledImage(g1, 29, 45 + j
										* actorImages[4].getHeight(), 15, 17, j,
										actorImages[5]);
							}
							g1.setClip(0, 0, 240, 320);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("bug1==").append(pce)
					.toString());
		}
	}

	/**
	 * Draws a bobbing marker above itemSprite whenever a player other than itemSprite exists and
	 * the stage has sprite info. It then draws the counter panel for the animFrames row whose key
	 * equals GameEngine.saveFlag.
	 */
	private void paintItems(Graphics g1) {
		g1.setFont(font);
		g1.setClip(0, 0, 240, 320);
		int pos;
		if (player != null && GameEngine.spriteInfo[stage] != null
				&& !player.equals(this.itemSprite)) {
			if (this.animFrame2 < this.animTable.length - 1) {
				this.animFrame2++;
			} else {
				this.animFrame2 = 0;
			}

			// Bit 0 of flags clear shifts the marker 12 px left. The y offset follows animOffsets
			// so the marker bobs as animFrame2 cycles.
			pos = (byte) (itemSprite.flags & 1) == 0 ? -12 : 0;
			this.drawTiledImage(g1, itemSprite.posX - cameraX + pos,
					itemSprite.posY - cameraY - 80
							+ this.animOffsets[this.animFrame2],
					this.cachedImage.getWidth() / 4,
					this.cachedImage.getHeight(), this.animTable[this.animFrame2],
					this.cachedImage);

		}

		for (int i = 0; i < animFrames.length; i++) {
			if (GameEngine.saveFlag == this.animFrames[i][0]) {
				this.drawTiledImage(g1, 2, 2,
						panelImages[4].getWidth() / 4,
						panelImages[4].getHeight(), this.animFrames[i][1],
						panelImages[4]);
				g1.setClip(0, 0, 240, 320);
				// The digits start 3 px right of the icon, which is a quarter of panelImages[4]
				// wide. The digit strip holds 10 glyphs side by side.
				int offsetx = 2 + panelImages[4].getWidth() / 4 + 3;
				int offsety = 10;
				this.drawNumber(g1, panelImages[6], offsetx,
						offsety, panelImages[6].getWidth() / 10,
						panelImages[6].getHeight(),
						GameEngine.itemCounts[GameEngine.saveFlag], 20);
				g1.setClip(0, 0, 240, 320);
				g1.drawImage(panelImages[5], offsetx + 13, offsety - 2, 20);
				this.drawNumber(g1, panelImages[6], offsetx + 14, offsety,
						panelImages[6].getWidth() / 10,
						panelImages[6].getHeight(), this.animFrames[i][2], 2);
			}
		}
		g1.setClip(0, 0, 240, 320);

	}

	/**
	 * Paints the header screen: background, title, a fixed strip, and two 18×18 choice boxes 65 px
	 * apart. The highlight sits at 80 + choice*65, so choice 0 covers the box at x = 80 and choice
	 * 1 the box at x = 145.
	 */
	private void paintHeader(Graphics g1) {
		g1.setClip(0, 0, 240, 320);

		this.drawBackground(g1);

		g1.setClip(0, 0, 240, 320);
		g1.drawImage(buttonImages[2], buttonImages[2].getWidth() -20, 45, 17);
		
		g1.setClip(0, 0, 240, 320);
		GameEngine.drawRegionAt(g1, 0, 198, 96, 18, 75, 100, 0, buttonImages[3]);

		g1.setClip(0, 0, 240, 320);
		GameEngine.drawRegionAt(g1, 36, 0, 18, 18, 80, 160, 0, buttonImages[4]);
		GameEngine.drawRegionAt(g1, 54, 0, 18, 18, 145, 160, 0, buttonImages[4]);
		this.drawTiledImage(g1, 80 + choice * 65, 160, 18, 18, choice,
				buttonImages[4]);

		g1.setClip(0, 0, 240, 320);
		g1.setFont(font);

		this.drawButtons(g1, 2);
	}
}
