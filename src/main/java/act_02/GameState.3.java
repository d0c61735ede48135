/*
 * Keeps the whole game's runtime state on one canvas and drives its screens through two switches.
 * setScene moves the in-level phase and setMenuState moves the outer gameState; each one prepares
 * resources for the new value, stores it and restarts animFrame. Scene 2 builds a level from the
 * static GameEngine map tables. It calls initActors first and initEffects second, then fills the
 * remaining object arrays and picks the follow-up scene from cursor. At the end of a level,
 * collectScore and drawResultScreen share bonusCount, energyCarry, difficulty and animFrame. They
 * convert collected points into a higher maximum life.
 */
package act_02;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
	byte[] primaryBytes;

	byte[] secondaryBytes;

	byte[][] byteRows;

	byte[] extraBytes;

	private boolean paused = false;

	private boolean actorsReady = true;

	boolean musicPlaying = false;

	boolean running = true;
	private byte selectedMenu;
	byte gameState;
	byte phase;
	byte mapRows;
	byte mapCols;
	byte nextScene = -1;
	byte stage = -1;
	private byte focusIndex = -1;
	byte cursor = -1;
	private byte fadeStep;

	byte menuIndex2;

	private byte itemCount = 0;

	private short pendingX;

	private short animFrame = 0;

	private short mapWidth;

	private short mapHeight;

	private short barWidth = 320;

	short scrollStep;

	private int bgOffset = 0;

	private int charIndex = 0;

	int cameraX;

	int cameraY;

	int keyCode;

	private int choice;
	int cursorPos;
	private int menuIndex;
	private GameEngine resources;
	private Controller controller;
	private Actor2[] sprites;
	StaticSprite[] actors;
	private Boss[] effects = new Boss[2];
	Actor player;
	Actor cursorSprite;
	Actor itemSprite;
	Bullet[] enemies = new Bullet[10];
	Bullet[] bullets = new Bullet[10];
	Monster[] buttonsMain;
	Monster[] bgSprites;
	Monster[] buttonsShop;
	private Monster[] buttonsPause;
	Monster[] bullets2;
	Monster[] buttonsExtra;
	Door[] boxes;
	Door[] bulletsB;
	Door[] bulletsC;
	Platform[] itemsA;
	Platform[] itemsB;
	Walker[] triggers;
	Effect[] overlays = new Effect[5];
	Debris[] particles = new Debris[5];
	Monster[] hudSprites;
	Graphics bufferGraphics = null;
	Image logoImage;
	Image[] effectImages = new Image[23];
	Image[] backgroundImages = new Image[28];
	Image[] panelImages = new Image[7];
	Image[] buttonImages2 = new Image[2];
	Image backdropImage = null;
	Image[] numberImages = new Image[7];
	Image[] bannerImages = new Image[6];
	Image cachedImage = null;
	Image[] actorImages = new Image[12];
	Image[] flashImages = new Image[2];
	private int cameraShakeX;
	private int cameraShakeY;
	/**
	 * Read only in scene 11 and indexed by cursorSprite.frameIndex, so that index must be 0–4; for
	 * example, frame 2 gives indexK 27.
	 */
	private static byte[] levelStarts = {
		0, 
		17, 
		27, 
		37, 
		47
	};

	byte hitCooldown = 0;
	private boolean canContinue = true;
	private int slideOffset;
	private boolean needsRedraw;
	private boolean isMoving;
	private boolean bonusDone;
	private int attackTimer;
	private int bonusCount;
	private int[] colorTable;
	int difficulty;
	private int energyCarry;
	static boolean debugMode2 = false;
	private boolean flagA;
	private byte animFrameA;
	short barOffset;
	private byte animFrameB;
	private byte animFrameCount;
	boolean hudVisible;
	short platformX;
	short platformY;
	private boolean confirmed;
	private short menuFlag;
	boolean aimLeft;
	boolean aimRight;
	private int bossTimer;
	static int bestScore;
	public static boolean gameOver = false;
	byte currentPhase;
	private byte charSelect;
	private int counter;
	private byte bossPhase2;
	private byte bossPhase;
	private byte bossFlag;
	private boolean animating;
	private int animIndex;
	private int[] animDurations;
	private int actorIndex;
	private int indexK;
	private int hudAlpha;
	private int dialogIndex;
	private int dialogLength;
	private boolean allShown;
	private int offsetU;
	private int animFrame3;

	/**
	 * Every scene falls through to the same two assignments after the switch, so each scene change
	 * restarts animFrame at 0, even in cases that don't reset it themselves.
	 */
	final void setScene(byte scene) {
		switch (scene) {
			case 0:
				barWidth = 160;
				resources.loadWinImage();
				break;
			case 1:
				slideOffset = 0;
				needsRedraw = true;
				GameEngine.loadProjectImagesExtra();
				break;
			case 2: {
				actorImages[0] = null;
				byte cursorValue = cursor;
				GameState self = this;
				// Any exception while the level is built skips the rest of this block without a
				// message, and the cursor switch below still runs.
				try {
					// For example, a logo 160 pixels wide gives 10.
					self.selectedMenu = (byte) (self.logoImage.getWidth() / 16);
					// initActors sets itemsA and itemsB to null, so the Platform arrays further
					// down must be built after this call or they would be wiped.
					self.initActors(cursorValue);
					self.initEffects(cursorValue);
					byte levelIndex = cursorValue;
					int i;
					if (GameEngine.mapNpcs != null) {
						self.boxes = new Door[GameEngine.mapNpcs.length];
						for (i = 0; i < self.boxes.length; i++)
							self.boxes[i] = new Door(levelIndex, i, 0);

					} else
						self.boxes = null;
					// Unlike the other map tables, which are used whole, this one is indexed per
					// level; a null row leaves bulletsC null.
					if (GameEngine.starImage[levelIndex] != null) {
						self.bulletsC = new Door[GameEngine.starImage[levelIndex].length];
						for (i = 0; i < self.bulletsC.length; i++)
							self.bulletsC[i] = new Door(levelIndex, i, 3);

					} else
						self.bulletsC = null;
					if (GameEngine.mapTriggers != null) {
						self.bulletsB = new Door[GameEngine.mapTriggers.length];
						for (i = 0; i < self.bulletsB.length; i++) {
							self.bulletsB[i] = new Door(levelIndex, i, 2);
							// Only the kind-2 doors start out active; the other Door sets keep
							// whatever their constructor sets.
							self.bulletsB[i].active = true;
						}

					} else
						self.bulletsB = null;
					if (GameEngine.mapScripts != null) {
						self.itemsA = new Platform[GameEngine.mapScripts.length];
						for (i = 0; i < self.itemsA.length; i++)
							self.itemsA[i] = new Platform(i, 0);

					} else
						self.itemsA = null;
					if (GameEngine.mapRegions != null) {
						self.itemsB = new Platform[GameEngine.mapRegions.length];
						for (i = 0; i < self.itemsB.length; i++)
							self.itemsB[i] = new Platform(i, 100);

					} else
						self.itemsB = null;
					if (GameEngine.mapExtras == null) {
						self.triggers = null;
					} else {
						self.triggers = new Walker[GameEngine.mapExtras.length];
						for (byte walker = 0; walker < self.triggers.length; walker++)
							self.triggers[walker] = new Walker(walker);

					}
					// Debris entries are replaced with new objects on every level load.
					for (i = 0; i < self.particles.length; i++)
						self.particles[i] = new Debris();
					// Enemies and bullets are only deactivated, not reallocated, so every entry
					// must already exist; the loop bound comes from enemies, so bullets must be at
					// least as long.
					for (i = 0; i < self.enemies.length; i++) {
						self.enemies[i].active = false;
						self.bullets[i].active = false;
					}
					// stage is updated only if every step above completed without an exception.
					self.stage = cursorValue;
					GameEngine.savePersonInfo(self.player);
					self.saveRecords();
					System.out.println((new StringBuffer("111111111 initGameing SendContent.gameScore = ")).append(ChannelInfo.customerId).toString());
				} catch (Exception ex) {
				}
				// After initActors, player and cursorSprite are the same object, so these cursor
				// values hide the player while it plays animation 9.
				switch (cursor) {
					case 0:
					case 2:
					case 8:
					case 10:
					case 13:
					case 14:
					case 16:
					case 21:
					case 25:
						cursorSprite.visible3 = false;
						nextScene = 9;
						player.startAnimation(nextScene);
						break;
					case 3:
						nextScene = 22;
						break;
					case 23:
						nextScene = 0;
						break;
					default:
						break;
				}
				// Any level listed in column 6 of personLevels clears running; initActors adds a
				// Boss(1, k) for those same rows.
				for (int i = 0; i < GameEngine.personLevels.length; i++)
					if (cursor == GameEngine.personLevels[i][6])
						running = false;

				break;
			}
			case 3:
			case 5:
				flagA = false;
				charIndex = 0;
				animFrame = 0;
				animFrameA = 0;
				resources.loadDialogImages();
				break;
			// nextScene becomes the player's pending action with parameter -1, and update2 is
			// called at once instead of waiting for the next frame.
			case 4:
				player.pendingAction = nextScene;
				player.pendingParam = -1;
				player.update2();
				break;
			case 7:
				resources.loadGmImages();
				// Image 27 is recoloured only on the first visit and is kept afterwards until
				// releaseResources clears backgroundImages.
				if (backgroundImages[27] == null) {
					backgroundImages[27] = resources.getRecoloredImage("/res/act/27.png", GameEngine.recolorFrom, GameEngine.recolorTo[3], false);
				}
				this.fadeStep = 1;
				cursorPos = 0;
				choice = 0;
				actorIndex = 0;
				this.dialogLength = 0;
				this.dialogIndex = 3;
				this.offsetU = -26;
				allShown = false;
				this.confirmed = false;
				break;
			case 8:
				animFrame = 0;
				barOffset = 0;
				break;
			case 10:
				this.barOffset = 100;
				this.animating = true;
				break;
			case 11:
				this.bossPhase2 = 0;
				this.bossPhase = 1;
				this.bossFlag = 0;
				GameEngine.saveFlag++;
				currentPhase = this.charSelect;
				indexK = levelStarts[cursorSprite.frameIndex];
				hudAlpha = 0;
				cameraShakeX = 0;
				cameraShakeY = 0;
				counter = 0;
				break;
			// Prepares the result screen: bonusCount takes a copy of Actor.collected, and
			// needsRedraw with slideOffset 0 makes drawResultScreen slide the banners in from the
			// edges.
			case 12:
				animFrame = 0;
				player.animTimer = 0;
				bonusCount = Actor.collected;
				GameState self = this;
				slideOffset = 0;
				attackTimer = 0;
				self.barOffset = 0;
				animFrame = 0;
				needsRedraw = true;
				isMoving = false;
				bonusDone = false;
				break;
			case 13:
				Effect.loadImage();
				break;
			default:
				break;
		}
		phase = scene;
		animFrame = 0;
	}

	/**
	 * Copies the player's draw position into platformX/platformY and clears the dialog counters;
	 * the test below always passes because both values were just zeroed, so pendingX always takes
	 * index.
	 */
	final void resetActor(int index) {
		hudVisible = true;
		barOffset = 0;
		platformX = (short) player.drawX;
		platformY = (short) player.drawY;
		flagA = false;
		charIndex = 0;
		animFrameA = 0;
		animFrameB = 0;
		animFrameCount = 0;
		if (animFrameB == 0 && animFrameCount == 0) {
			pendingX = (short) index;
		}

	}

	/**
	 * Needs all five overlay slots to be filled already.
	 */
	private void clearOverlays() {
		for (int i = 0; i < overlays.length; i++)
			overlays[i].active = false;

	}

	/**
	 * Places the player and the optional item sprite, then gathers every Actor2 for the level into
	 * sprites. step records progress so the printed exception shows how far setup got.
	 */
	private void initActors(int index) {
		int step = 0;
		try {
			step = 1;
			Vector vector = new Vector();
			GameState self = this;
			player = self.cursorSprite;
			// position and facing are packed into one map flag value
			self.player.posX = GameEngine.mapFlags[self.focusIndex] >> 21 & 0x7ff;
			self.player.posY = GameEngine.mapFlags[self.focusIndex] >> 10 & 0x7ff;
			self.player.setLimits((byte) 0, (byte) (GameEngine.mapFlags[self.focusIndex] & 1));
			self.player.drawX = self.player.posX;
			self.player.drawY = self.player.posY;
			self.player.onScreen = true;
			self.player.visible3 = true;
			// frameIndex is read from cursorSprite, which is the player assigned above.
			self.player.frameWidth = (short) self.player.frameSizes[self.cursorSprite.frameIndex];
			self.player.setAction((byte) 0);
			self.centerCamera();
			self.actorsReady = true;
			self.player.dead = false;
			self.running = true;
			self.aimRight = false;
			self.canContinue = false;
			self.aimLeft = false;
			if (GameEngine.spriteInfo[index] != null) {
				int idx = index;
				self.itemSprite.posX = GameEngine.spriteInfo[idx][0];
				self.itemSprite.posY = GameEngine.spriteInfo[idx][1];
				// A form of 8 maps straight to frame 12; other forms use shapeB[(form % 4) - 1],
				// so form 5 reads shapeB[0].
				self.itemSprite.formIndex = self.itemSprite.shapeA[GameEngine.spriteInfo[idx][2]];

				if (self.itemSprite.formIndex == 8)
					self.itemSprite.frameIndex = 12;
				else
					self.itemSprite.frameIndex = self.itemSprite.shapeB[(self.itemSprite.formIndex % 4) - 1];
				self.itemSprite.setLimits((byte) 0, (byte) GameEngine.spriteInfo[idx][3]);
				self.itemSprite.drawX = self.itemSprite.posX;
				self.itemSprite.drawY = self.itemSprite.posY;
				self.itemSprite.visible3 = true;
				self.itemSprite.setAction((byte) 0);
				self.centerCamera();
				self.actorsReady = true;
				self.itemSprite.dead = false;
			}
			cursorPos = 0;
			self.player.blockedBy = null;
			self.player.groundBlock = null;
			// These are cleared here and rebuilt by setScene after this method returns.
			self.itemsA = null;
			self.itemsB = null;
			self.mapHeight = 0;
			self.mapWidth = 0;
			self.hitCooldown = 0;
			self.animFrame = 0;
			self.player.animTimer = 0;
			GameEngine.projectImages[6] = 0;
			this.animIndex = 0;
			self.player.touched = 0;
			self.animFrame3 = 0;
			clearOverlays();
			step = 2;
			// Sprite order is fixed: the item sprite if present, then the player, then one Boss
			// per mapAttrs entry, then one per matching personLevels row. sprites keeps this
			// insertion order.
			if (GameEngine.spriteInfo[index] != null)
				vector.addElement(this.itemSprite);
			vector.addElement(this.cursorSprite);
			step = 12;
			if (GameEngine.mapAttrs != null) {
				for (int k = 0; k < GameEngine.mapAttrs.length; k++) {
					vector.addElement(new Boss(2, k));
				}
			}
			step = 20;
			short[][] ss;
			// Only empty slots get a Boss, so effects created for an earlier level are kept and
			// not rebuilt.
			if ((ss = GameEngine.winImages[index]) != null) {
				for (int k = 0; k < this.effects.length; k++)
					if (this.effects[k] == null)
						this.effects[k] = new Boss(ss, k);
			}
			step = 4;
			for (int k = 0; k < GameEngine.personLevels.length; k++) {
				if (index == GameEngine.personLevels[k][6]) {
					vector.addElement(new Boss(1, k));
				}
			}
			step = 6;
			if (GameEngine.roleImages[index] != null) {
				step = 9;
				this.actors = new StaticSprite[GameEngine.roleImages[index].length];
				step = 10;
				for (int k = 0; k < this.actors.length; k++) {
					step = 11;
					this.actors[k] = new StaticSprite(index, k);
				}
			} else {
				this.actors = null;
			}
			step = 6;
			// The Vector is copied into a fixed array, and each element is cast to Actor2 on the
			// way.
			this.sprites = new Actor2[vector.size()];
			for (int k = 0; k < this.sprites.length; k++)
				this.sprites[k] = (Actor2) vector.elementAt(k);

		} catch (Exception ex) {
			System.out.println((new StringBuffer("init actor ex   =")).append(ex).append("aa =  ").append(step).toString());
		}
	}

	/**
	 * Builds one Monster array per map table, each tagged with its own kind code from 1 to 6; a
	 * null table leaves its array null. The last array is keyed per level through
	 * otherImages[index].
	 */
	private void initEffects(int index) {
		int step = 0;
		try {
			step = 1;
			if (GameEngine.mapEvents != null) {
				this.buttonsMain = new Monster[GameEngine.mapEvents.length];
				for (int k = 0; k < this.buttonsMain.length; k++) {
					this.buttonsMain[k] = new Monster(index, k, 1);
				}
			} else {
				this.buttonsMain = null;
			}
			step = 2;
			if (GameEngine.mapSprites != null) {
				this.bgSprites = new Monster[GameEngine.mapSprites.length];
				for (int k = 0; k < this.bgSprites.length; k++)
					this.bgSprites[k] = new Monster(index, k, 4);
			} else {
				this.bgSprites = null;

			}
			step = 3;
			if (GameEngine.mapItems != null) {
				this.buttonsShop = new Monster[GameEngine.mapItems.length];
				for (int k = 0; k < this.buttonsShop.length; k++)
					this.buttonsShop[k] = new Monster(index, k, 2);
			} else {
				this.buttonsShop = null;
			}
			if (GameEngine.mapDoors != null) {
				this.buttonsPause = new Monster[GameEngine.mapDoors.length];
				for (int k = 0; k < this.buttonsPause.length; k++)
					this.buttonsPause[k] = new Monster(index, k, 3);
			} else {
				this.buttonsPause = null;
			}
			step = 4;
			if (GameEngine.mapMonsters != null) {
				this.bullets2 = new Monster[GameEngine.mapMonsters.length];
				for (int k = 0; k < this.bullets2.length; k++)
					this.bullets2[k] = new Monster(index, k, 5);
			} else {
				this.bullets2 = null;
			}
			step = 5;
			// A fixed pool of ten HUD monsters exists only when the level has a monster table, the
			// same condition as for bullets2.
			if (GameEngine.mapMonsters != null) {
				this.hudSprites = new Monster[10];
				for (int k = 0; k < this.hudSprites.length; k++)
					this.hudSprites[k] = new Monster(k);
			} else {
				step = 60;
				this.hudSprites = null;
			}
			step = 6;
			if (GameEngine.otherImages[index] != null) {
				this.buttonsExtra = new Monster[GameEngine.otherImages[index].length];
				for (int k = 0; k < this.buttonsExtra.length; k++)
					this.buttonsExtra[k] = new Monster(index, k, 6);
			} else {
				this.buttonsExtra = null;
			}
		} catch (Exception ex) {
			System.out.println((new StringBuffer("---------->ex= ")).append(ex).append(" debug = ").append(step).toString());
		}
	}

	/**
	 * Drops the enemy objects, the player, all background images and two effect images, then
	 * requests garbage collection.
	 */
	final void releaseResources() {
		for (int i = 0; i < this.enemies.length; i++) {
			this.enemies[i] = null;
		}
		this.effectImages[1] = null;
		this.effectImages[21] = null;
		this.player = null;
		for (int i = 0; i < this.backgroundImages.length; i++) {
			this.backgroundImages[i] = null;
		}
		System.gc();
	}

	/**
	 * Resets bossTimer, then sets the draw position, frame and facing flags before starting the
	 * animation, so the animation begins from the new pose.
	 */
	final void placePlayer(int frame, int animation, int flags, int posX, int posY) {
		this.bossTimer = 0;
		this.player.drawX = posX;
		this.player.drawY = posY;
		this.player.frameIndex = frame;
		this.player.setLimits((byte) 0, (byte) flags);
		this.player.startAnimation(animation);
	}

	/**
	 * Mirrors setScene for the outer gameState: some states load their assets first, and every
	 * state change restarts animFrame.
	 */
	final void setMenuState(byte state, int index) {
		switch (state) {
			case 0:
				ChannelInfo.counter = 0;
				resources.loadLogos();
				resources.loadStarImage();
				break;
			case 1:
				barWidth = 320;
				menuIndex = index;
				break;
			case 4:
				this.paused = true;
				break;
			case 6:
				resources.loadBgImages();
				break;
			case 7:
				resources.loadMusic();
				break;
			case 10:
				barWidth = 320;
				this.menuFlag = 1;
				resources.loadTellImages();
				break;
			default:
				break;
		}
		this.gameState = state;
		this.animFrame = 0;
	}

	/**
	 * The result is applied only after a key press once animFrame has reached 45; before that the
	 * method does nothing but the final keyReleased(0).
	 */
	private void collectScore() {
		if (keyCode != 0 && animFrame >= 45) {
			// every 64 collected points raise the maximum life by 10
			int gained = (Actor.collected + difficulty) / 64;
			difficulty = (Actor.collected % 64 + difficulty) % 64;
			energyCarry = difficulty;
			player.bonus += (gained * 10);
			player.maxHp = (short) (100 + player.bonus);
			player.hpCap = player.maxHp;
			// Below 109 the timer is set to 59 plus the bonus; at 109 or more it is held at 109,
			// which the result screen reports as already at maximum.
			if (player.idleTimer < 109) {
				player.idleTimer = (short) (59 + player.bonus);
			} else {
				player.idleTimer = 109;
			}
			Controller.setMode(3);
			Controller.timer = 0;
			controller.state = 1;
			gameState = 5;
			this.phase = 17;
			// Ends the run: sets the global gameOver flag, records bestScore from
			// Actor.bonusPoints, clears the collected count and zeroes every projectImages entry.
			gameOver = true;
			bestScore = Actor.bonusPoints;
			Actor.collected = 0;
			for (int i = 0; i < GameEngine.projectImages.length; i++)
				GameEngine.projectImages[i] = 0;

		}
		// Runs on every call, whether or not the transition above fired.
		keyReleased(0);
	}

	/**
	 * The banners move 5 px per frame and reach slideOffset 190 after 38 frames (x 47 and 50).
	 * needsRedraw then turns off, slideOffset stays at 190, and the counting phases run.
	 */
	private void drawResultScreen(Graphics graphics) {
		if (needsRedraw) {
			slideOffset += 5;
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(bannerImages[0], -143 + slideOffset, 50, 20);
			graphics.drawImage(bannerImages[1], 240 - slideOffset, 49, 20);

		} else {
			graphics.drawImage(bannerImages[0], 48, 50, 20);
			graphics.drawImage(bannerImages[1], 48, 49, 20);
		}
		if (slideOffset == 190) {
			barOffset++;
			if (!isMoving) {
				needsRedraw = false;
				// After a 20-frame pause the displayed count rises by one per frame until it
				// equals bonusCount. With a bonusCount of 0 this phase ends on its first frame.
				if (barOffset >= 20)
					attackTimer++;
				GameEngine.drawRegionAt(graphics, 60, 0, 15, 15, 99, 188, 0, effectImages[8]);
				drawNumber(graphics, numberImages[5], 129, 190, 7, 13, attackTimer, 2);
				if (attackTimer == bonusCount) {
					attackTimer = bonusCount;
					barOffset = 0;
					isMoving = true;
				}
			} else {
				if (!bonusDone) {
					barOffset++;
					GameEngine.drawRegionAt(graphics, 60, 0, 15, 15, 99, 188, 0, effectImages[8]);
					drawNumber(graphics, numberImages[5], 129, 190, 7, 13, attackTimer, 2);
					// After 30 more frames the count drains by one per frame while the bar fills
					// to bonusCount - attackTimer + energyCarry.
					if (barOffset > 30) {
						attackTimer--;
						if (bonusCount + energyCarry < 64) {
							graphics.setClip(0, 0, 240, 320);
							graphics.drawImage(bannerImages[5], 79, 220, 20);
							GameEngine.drawRegionAt(graphics, 0, 0, bonusCount - attackTimer + energyCarry, 6, 82, 221, 1, bannerImages[4]);
						} else {
							graphics.setClip(0, 0, 240, 320);
							// With bonusCount 70 and energyCarry 10, t is 1, and the bar is at its
							// full 64 when attackTimer reaches 16. bonusCount then becomes 16 and
							// energyCarry 0, so the width falls to 0 and the bar fills again for
							// the remainder.
							int t = (bonusCount + energyCarry) / 64;
							graphics.drawImage(bannerImages[5], 79, 220, 20);
							GameEngine.drawRegionAt(graphics, 0, 0, bonusCount - attackTimer + energyCarry, 6, 82, 221, 1, bannerImages[4]);
							switch (t) {
								case 0:
									GameEngine.drawRegionAt(graphics, 0, 0, bonusCount - attackTimer + energyCarry, 6, 82, 221, 1, bannerImages[4]);
									break;
								case 1:
									GameEngine.drawRegionAt(graphics, 0, 0, bonusCount - attackTimer + energyCarry, 6, 82, 221, 1, bannerImages[4]);
									if (bonusCount - 64 + energyCarry == attackTimer) {
										bonusCount = (short) (bonusCount - 64 + energyCarry);
										energyCarry = 0;
									}
									break;
								case 2:
									GameEngine.drawRegionAt(graphics, 0, 0, bonusCount - attackTimer + energyCarry, 6, 82, 221, 1, bannerImages[4]);
									if (bonusCount - 64 + energyCarry == attackTimer) {
										bonusCount = (short) (bonusCount - 64 + energyCarry);
										energyCarry = 0;
									}
									break;
								default:
									break;
							}
						}
					}
				}
				// Once the count is empty, animFrame advances every frame. It drives the life
				// message (21–49), the continue prompt (30 and up) and the input threshold of 45
				// in collectScore.
				if (attackTimer == 0) {
					barOffset = 0;
					bonusDone = true;
					animFrame++;
					graphics.setClip(0, 0, 240, 320);
					GameEngine.drawRegionAt(graphics, 60, 0, 15, 15, 99, 188, 0, effectImages[8]);
					drawNumber(graphics, numberImages[5], 129, 190, 7, 13, 0, 2);
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(bannerImages[5], 79, 220, 20);
					GameEngine.drawRegionAt(graphics, 0, 0, bonusCount - attackTimer + energyCarry, 6, 82, 221, 1, bannerImages[4]);

				}
			}
		}
		// Shown only when at least one full step of 64 was earned; the text colour cycles through
		// colorTable, one entry per frame.
		if ((Actor.collected + difficulty) / 64 > 0 && bonusDone && animFrame > 20 && animFrame < 50) {
			graphics.setClip(0, 0, 240, 320);
			if (bgOffset < colorTable.length - 1)
				bgOffset++;
			else
				bgOffset = 0;
			graphics.setColor(colorTable[bgOffset]);
			if (player.idleTimer < 109) {
				graphics.drawString("最大生命上限 ＋ " + (Actor.collected + difficulty) / 64, getWidth() / 2, 240, 17);
			} else {
				graphics.drawString("最大生命上限以满", getWidth() / 2, 240, 17);
			}
		}
		if (animFrame >= 30) {
			graphics.setClip(0, 0, 240, 320);
			if (hudAlpha < animDurations.length - 1)
				hudAlpha++;
			else
				hudAlpha = 0;
			// The prompt blinks under the animDurations pattern and is drawn twice, black 1 px
			// lower and then white, to give it a shadow.
			if (animDurations[hudAlpha] == 1) {
				graphics.setColor(0);
				graphics.drawString("按任意键继续", getWidth() / 2, 270 + 1, 17);
				graphics.setColor(16777215);
				graphics.drawString("按任意键继续", getWidth() / 2, 270, 17);
			}
		}
	}

	/**
	 * Ignored in debug mode or when already in state 8. Otherwise the current state is saved in
	 * itemCount, music stops if it was playing, and the game switches to state 8.
	 */
	public final void hideNotify() {
		if (debugMode2 || gameState == 8)
			return;
		itemCount = gameState;
		if (musicPlaying)
			GameEngine.stopMusic(false);
		setMenuState((byte) 8, 0);
	}

	/**
	 * A held key is handled exactly like a fresh press.
	 */
	public final void keyRepeated(int key) {
		keyPressed(key);
	}
}
