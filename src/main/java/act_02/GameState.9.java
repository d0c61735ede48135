/*
 * Runs a J2ME game screen: a Canvas whose run loop, about once every 50 ms, reads the latest
 * keyCode and dispatches it through two levels of state. gameState picks the screen, and phase
 * picks a sub-state of play. After dispatch the loop calls updateState, repaints and waits out the
 * rest of the frame. Menu screens move between states through setMenuState, while play hands keys
 * to the player, the controller and handleAction. The collision helpers test a rectangle against
 * map regions, boxes, per-stage table rows, sprites and platforms, and each returns on the first
 * overlap. When menu item 7 sets paused, the loop ends and the MIDlet is destroyed.
 */
package act_02;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable
{
	byte[] rawData;
	byte[] extraData;
	byte[][] dataRows;
	byte[] markData;

	private boolean paused = false;
	private boolean musicOn = true;
	private boolean active = true;

	boolean gameOver2 = false;
	boolean levelCleared = false;
	boolean running = true;
	byte 		gameState;            // 游戏状态 游戏状态
	byte 		phase;               // 子状态 阶段


	byte 		mapRows;
	byte 		mapCols;
	
	byte 		nextScene = -1;
	byte 		stage = -1;
	
	private byte 		focusIndex = -1;
	
	byte 		cursor = -1;
	
	private byte 		fadeStep;
	private byte 		itemCount = 0;
	
	private short 		animFrame = 0; 
	private short 		cameraLead;
	private short 		barWidth = 320;
	
	int 		keyCode;
	int 		cursorIndex2 = -1;
	
	private int 		choice;
	int 		cursorPos;
	
	private int 		menuIndex;
	
	
	private GameEngine resources;
	private Controller controller;
	
	Actor player;  
	Actor cursorSprite;        
	Bullet[] bullets = new Bullet[10];
	Door[] boxes ;
	Platform[] itemsA ;
	Platform[] itemsB ;
	Debris[] particles = new Debris[5];
	Image logoImage;
	Image[] titleImages = new Image[1];             
	Image[] buttonImages = new Image[8];             
	Image[] bannerImages = new Image[6];              

	Image backImage = null;
	Image cachedImage = null;         
	
	
	
	private int cameraShakeX;
	private int cameraShakeY;
	
	/**
	 * Start values for indexK, chosen by comboStep on the level-select screen; for example
	 * cursorPos 1 maps through byteTable2 to 2, which gives indexK 27.
	 */
	private static byte[] levelStarts = { 0, 17, 27, 37, 47 };
	
	
	private boolean canContinue = true;
	
	
	public boolean debugMode;
	
	
	private boolean needsRedraw;
	static boolean debugMode2 = false;
	
	private byte lastMode;
	
	
	static boolean helpOpen = false;
	
	private int bossHealth;
	
	

	/**
	 * Maps level-select cursor positions 0 to 4 to a selectedIndex, so positions 0,1,2,3,4 become
	 * 0,2,4,1,3.
	 */
	private static byte[] byteTable2 = { 0, 2, 4, 1, 3 };
	
	

	private byte comboStep;
	private int cursorIndex;
	private boolean confirmed;
	
	
	private short ammo;
	

	static int bestScore;
	

	static int enemyKillCount;

	private static int 	rankScore;

	/**
	 * Every entry starts at -1; entry 7 is set to 1 on the first pass through play phase 0, so
	 * startCelebration(0) runs only while it is still -1.
	 */
	static int[] achievements = { -1, -1, -1, -1, -1, -1, -1, -1 };
	
	
	
	byte currentPhase;
	byte finalPhase;
	
	private int 		counter;
	private int 		indexK;
	
	private boolean allShown;
	private int animFrame3;
	

	/**
	 * Each row carries a stage number in column 4; only rows for the current stage are tested,
	 * using columns 0-3 and 5.
	 */
	private int[][] comboTable  ;

	/**
	 * Scratch rectangle reused by matchesPrimary, so its contents change on every call that finds
	 * a row for the current stage.
	 */
	private int[] damageTable  ;

	private int[] energyArray ;
	private int[][] hitBoxes  ;

	private int[][] flagsGrid  ;

	private short[][] grid ;

	
	
	/**
	 * Finds the first map region that overlaps rect and either flags projectImages[0] on stage 0
	 * or loads cursor and focusIndex from that row's columns 4 and 5; later overlapping regions
	 * are ignored.
	 */
	final void applyMatch(int[] rect)
	{
		if(GameEngine.mapLayer != null) {
			for(int i = 0; i < GameEngine.mapLayer.length; ++i) 	{
				// Only the first four columns form the rectangle, so extra columns never affect
				// the overlap test.
				int[] area = new int[4];
				
				for(int j = 0; j < area.length; ++j) 		{
					area[j] = GameEngine.mapLayer[i][j];
				}
				
				if(Sprite.rectsOverlap(rect, area)) 	{
					if(stage == 0) {
						GameEngine.projectImages[0] = 1;
						return;
					}
					
					cursor = (byte)GameEngine.mapLayer[i][4];
					focusIndex = (byte)GameEngine.mapLayer[i][5];
					return;
				}
			}
			
		}
	}
	
	
	/**
	 * Returns true on the first overlapping box; every entry of boxes must be non-null, because
	 * entries are not checked.
	 */
	final boolean matchesAny(int[] rect)
	{
		if(boxes != null) {

			for(int i = 0; i < boxes.length; ++i) 
			{
				if (Sprite.rectsOverlap(rect, boxes[i].getRect())) 
				{
					return true;
				}


			}
			
		}
		return false;
	}
	
	
	/**
	 * Copies each current-stage row of comboTable into damageTable and tests it; index 4 of
	 * damageTable is never written here, so it keeps whatever value it already had.
	 */
	final boolean matchesPrimary(int[] rect)
	{
for(int i = 0; i < comboTable.length; ++i) 
{
 

	 if (stage == comboTable[i][4]) {
		damageTable[0] = comboTable[i][0];
		damageTable[1] = comboTable[i][1];
		damageTable[2] = comboTable[i][2];
		damageTable[3] = comboTable[i][3];
		damageTable[5] = comboTable[i][5];
		
		if(Sprite.rectsOverlap(rect, damageTable)) 
		{
				
			return true;
		}
	}


}

return false;
	}
	
	
	/**
	 * Works like matchesPrimary, but uses hitBoxes and the scratch array energyArray.
	 */
	final boolean matchesSecondary(int[] rect)
	{
		for(int i = 0; i < hitBoxes.length; ++i) 
		{
			
			if (stage == hitBoxes[i][4]) {
				energyArray[0] = hitBoxes[i][0];
				energyArray[1] = hitBoxes[i][1];
				energyArray[2] = hitBoxes[i][2];
				energyArray[3] = hitBoxes[i][3];
				energyArray[5] = hitBoxes[i][5];
				
				if(Sprite.rectsOverlap(rect, energyArray)) 
				{
					return true;
				}
			}


		}
		
		return false;
	}
	
	
	
	
	
	
	/**
	 * Returns the first active sprite whose bounds overlap rect, or null when the array is null or
	 * nothing overlaps.
	 */
	static Sprite findMatch(int[] rect, Sprite[] sprites)
	{
		if(sprites != null) {

			for(int i = 0; i < sprites.length; ++i) 
			{
				
				if(sprites[i].active && Sprite.rectsOverlap(rect, sprites[i].getBounds())) 
				{
					return sprites[i];
				}

			}
			
		}
		return null;
	}
	
	
	
	
	/**
	 * Unlike findMatch, this skips null slots and null bounds and tests with the four bounds
	 * values through hitsRect.
	 */
	final Platform findTarget(int[] rect)
	{
		if(itemsA != null) {

			for(int i = 0; i < itemsA.length; ++i) 
			{
				
				if(itemsA[i] != null) {
					int[] bounds = itemsA[i].getBounds();
					
					if(bounds != null && itemsA[i].active && Sprite.hitsRect(bounds[0], bounds[1], bounds[2], bounds[3], rect))
					{
						return itemsA[i];
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * A kind of -1 means no effect; if all five debris slots are in use, nothing spawns and no
	 * error is raised.
	 */
	final void spawnEffect(int x, int y, byte kind)
	{
		if (kind != -1) {
			Debris debris = (Debris)findInactiveActor(particles);
			
			if(debris != null) {
				debris.posX = x;
				debris.posY = y;
				debris.width = 22;
				debris.height = 11;
				debris.kind = kind;
				debris.life = 7;
				debris.active = true;
				// The extra effect is offset from the debris by -1 on x and +8 on y.
				Effect.spawnEffect(debris.posX - 1, debris.posY + 8, 2, 12, 0);
			}
		}
	}

	
	
	/**
	 * Type 0 flips a box, 1 flips an itemsA platform and 2 flips an itemsB platform; any other
	 * type is ignored.
	 */
	final void toggleItem(int type, int index)
	{
		switch (type) {
		case 0:
			boxes[index].open = !boxes[index].open;
			break;
		case 1:
			itemsA[index].enabled = !itemsA[index].enabled;
			break;
		case 2:
			Platform platform = itemsB[index];
			// Any non-zero state becomes 0, so a state of 2 toggles to 0, not to 1.
			platform.state = (byte)(platform.state == 0 ? 1 : 0);
			break;
		}
	}
	
	
	/**
	 * Mirrors the lead within 240, so 60 becomes 180; calling it twice restores the value.
	 */
	final void flipScrollY()
	{
		cameraLead = (short)(240 - cameraLead);
	}
	
	
	/**
	 * Refills the player's health and, on stages 3, 15 and 23, marks a projectImages slot (4, 7 or
	 * 10) and queues scene 20.
	 */
	final void resetState()
	{
		running = true;
		player.hp = player.maxHp;
		switch(stage) {
		case 3:
			nextScene = 20;
			GameEngine.projectImages[4] = 1;
			break;
		case 15:
			nextScene = 20;
			GameEngine.projectImages[7] = 1;
			break;
		case 23:
			nextScene = 20;
			GameEngine.projectImages[10] = 1;
		}
		
		// All ten bullet slots must already be filled, since each one is read without a null
		// check.
		for(int i = 0; i < bullets.length; ++i) 
		{
			
			if(bullets[i].active) 
			{
				bullets[i].active = false;
			}

		}
		

	}
	
	
	public final void run()
	{
		// Frame loop, about 50 ms per frame, until the game is quit
		while(!paused) {
			long frameEnd = System.currentTimeMillis() + 50L;
			
			// musicOn is cleared at the end of every frame, so after the first frame only active
			// keeps the dispatch running.
			if(musicOn || active) {
				stateSwitch:
				switch(gameState) {
				case 1:
					// lastMode 1 waits for any key, then drops buttonImages[0] and moves on to the
					// selectable menu.
					switch (lastMode) {
					case 1:
						if (keyCode != 0) {
							buttonImages[0] = null;
							lastMode = 2;
						}
						break;
					case 2:
						switch (keyCode) {
						case 1:
						case 2:
							// Keys 1 and 2 move cursorPos within 0 to 7, and menuIndex follows it.
							updateSelection(0, 7, keyCode);
							menuIndex = cursorPos;
							break;
						case 5:
						case 7:
								switch (menuIndex) {
								// A new game zeroes the static score counters and both grids
								// before entering state 10.
								case 0:
									{
										rankScore = 0;
										enemyKillCount = 0;
										bestScore = 0;
										Actor.collected = 0;
										Actor.bonusPoints = 0;
										levelCleared = false;
										initScene();
										cursor = 0;
										focusIndex = 0;
										choice = 0;
										for(int row = 0; row < grid.length; ++row) 	
										{
											for(int col = 0; col < grid[row].length; ++col) 					
											{
												grid[row][col] = 0;
												flagsGrid[row][col] = 0;
											}
										}
										
										setMenuState((byte) 10, menuIndex);
										break;
									}
								case 1:
									menuIndex = 0;

										// If canContinue is false, the scene loads directly
										// instead of opening state 11.
										if (canContinue) {
											
											setMenuState((byte) 11, 1);
										} else {
											animFrame3 = 0;
											levelCleared = true;
											initScene();
											focusIndex = 0;
											setPendingSound((byte) 2);
									}
									break;
								case 2:
									setMenuState((byte) 2, menuIndex);
									break;
								case 3:
										// bossHealth keeps the menu cursor so that state 9 can
										// restore it on back.
										bossHealth = cursorPos;
									if (gameOver2) {
										choice = 0;
									} else {
										choice = 1;
									}
									setMenuState((byte) 9, menuIndex);
									break;
								case 4:
									setMenuState((byte) 3, menuIndex);
									break;
								case 5:
									try {
										setMenuState((byte) 53, menuIndex);
									} catch (Exception ex) {
										System.out.println("ex1 error = " + ex);
									}
									break;
								case 6:
									try {
										((MIDlet) Start.instance).platformRequest(ChannelInfo.urlList[0]);
									} catch (Exception ex) {
										System.out.println("QQ游戏中心 URL error = " + ex);
									}
									break;
								case 7:
									// Setting paused ends the while loop, which leads to
									// destroyApp.
									paused = true;
									break;
								}
							break;
						}

						keyReleased(0);
						break;
					}
					break;
				case 2:
				case 3:
					switch (keyCode) {
					// States 2 and 3 are excluded from the key clearing at the end of the frame,
					// so ammo stays 8 only while key 2 is held.
					case 2:
						ammo = 8;
						break;
					case 6:
						animFrame = 0; 
						lastMode = 2;
						setMenuState((byte)1,  menuIndex);
						break;
						default:
							ammo = 2;
							break;
						
					}


					break;
				case 4:
					GameEngine.stopMusic(true);
					break;
				case 5:
						switch (phase) {
						case 0:
							// The static entry makes the celebration run once, even across several
							// visits to phase 0.
							if (achievements[7] != 1) {
								achievements[7] = 1;

								startCelebration(0);
							}

							int key = keyCode;

							if (key != 0) {
								needsRedraw = true;
								clearBannerImages();
								resources.unloadAll();
								resources.loadMenuImages();
								setMenuState((byte) 1, 0);
							}

							keyReleased(0);
							// Breaking out of stateSwitch skips the controller.update that follows
							// the phase switch.
							break stateSwitch;
							
						case 1:
							switch (keyCode) {
							case 5:
								animFrame3 = 0;

								levelCleared = true;
								initScene(); 
								focusIndex = 0;
								GameEngine.projectImages[0] = 0;
								cursor = stage;
								setPendingSound ((byte) 2);

								break;
								
							case 6:
								needsRedraw = true;
								clearBannerImages();
								resources.unloadAll();
								resources.loadMenuImages();
								setMenuState((byte) 1, 0);
								break;
							}
							keyReleased(0);
							break stateSwitch;
						case 2:
							player.handleAction(keyCode);

							handleSceneChange(keyCode);
							break stateSwitch;
						case 3:
							handleAction(keyCode);
							break stateSwitch;
						case 4:
							handleAction(keyCode);
							break stateSwitch;
						case 5:
							handleAction(keyCode);
							break stateSwitch;
						case 7:
							int pressed = keyCode;

							// The pause menu has sub-screens: 1 is the list, 2 is a grid, 3 is
							// sound and 4 is a bar view.
							switch (fadeStep) {
							case 1:
								// Input is ignored until every list entry is shown and while
								// confirmed is set.
								if (!allShown) {
									break;
								}

								if (!confirmed) {
									switch (pressed) {
									case 1:
									case 2:
										updateSelection(0, 4, pressed);
										menuIndex = cursorPos;
										break;
									case 5:
									case 7:
										switch (menuIndex) {
										case 0:
											confirmed = true;
											break;
										case 1:
											fadeStep = 2;
											break;
										case 2:
											if (gameOver2) {
												choice = 0;
											} else {
												choice = 1;
											}

											fadeStep = 3;
											break;
										case 3:
											barWidth = 320;
											fadeStep = 4;
											break;
										case 4:
											animFrame = 0; 
											resources.unloadAll();
											resources.loadMenuImages();
											lastMode = 2;
											setMenuState((byte)1, 0);
											cursorPos = 0;
											choice = 0;
											break;

										}
									}
									break;
								}
								break stateSwitch;



							case 2:
								switch (pressed) {
								// The grid is 4 columns by 2 rows of cells 0 to 7; left and right
								// clamp at the ends.
								case -3:
									cursorIndex--;

									if (cursorIndex < 0) {
										cursorIndex = 0;
									}
									break;
								case -4:

									cursorIndex++;

									if (cursorIndex > 7) {
										cursorIndex = 7;
									}
									break;
								case 1:
									// Moving up from row 0 would go negative, so it is undone; for
									// example 2-4 is -2, which returns to 2.
									cursorIndex -= 4;
									if (cursorIndex < 0) {
										cursorIndex += 4;
									}
									break;
								case 2:
									if(cursorIndex / 4 != 2) {
									// Moving down past the last cell is undone; for example 5+4 is
									// 9, which is above 7, so it returns to 5.
									cursorIndex += 4;
									if (cursorIndex > 7) {
										cursorIndex -= 4;
									}
									}
									break;
								case 6:
									fadeStep = 1;
									break;
								}
								break;
							case 3:

								switch (keyCode)
								{
								// Right and left pick choice, and confirm applies it; a true
								// gameOver2 stops the music, and false starts it.
								case -4: 
									choice = 1;
									updateSelection(0, 1, choice);

									break;
								case -3: 
									choice = 0;

									break;
								case 5:
								case 7: 
									gameOver2 = choice != 0;
									if (gameOver2) {
										GameEngine.stopMusic(true);
									} else {
										GameEngine.playMusic();
									}
									break; 
								case 6:
									// Back returns to the list with cursorPos set to 2, the sound
									// entry.
									cursorPos = 2;
									fadeStep = 1;
									break;
								}
								
								break;
							case 4:
								// Back from the bar view also resets barWidth to 320, and key 2
								// raises ammo just as in states 2 and 3.
								if(pressed == 6) {
									fadeStep = 1;
									choice = 3;
									barWidth = 320;
								}
								
								switch(pressed) {
								case 2:
									ammo = 8;
									break;
								default:
									ammo = 2;
									break;
								}
								break;
								
							}

							// The key is not cleared while fadeStep is 4, so a held key keeps
							// acting on each frame.
							if (fadeStep != 4) {
								keyReleased(0);
							}

							break stateSwitch;
							
						case 11:
							int selectKey = keyCode;
							// Level select ignores keys until currentPhase reaches finalPhase.
							if (currentPhase != finalPhase) {
								break stateSwitch;
							}

							switch (selectKey) {
							case 1:
							case 2:
								updateSelection(0, 4, selectKey);
								// Each cursor move derives comboStep and indexK through byteTable2
								// and levelStarts and zeroes counter and the shake offsets.
								cursorSprite.selectedIndex = byteTable2[cursorPos];
								comboStep = (byte) cursorSprite.selectedIndex;
								indexK = levelStarts[comboStep];
								counter = 0;
								cameraShakeX = 0;
								cameraShakeY = 0;
								break;
							case 5:
							case 7:
								// A non-zero wudiImage entry for the cursor sets the ChannelInfo
								// fields and debugMode2 and then opens scene 14; otherwise the
								// stage comes from tipImage at saveFlag.
								if (GameEngine.wudiImage[cursorPos] != 0) {

									debugMode = false;

									ChannelInfo.mobileNumber = "08";
									ChannelInfo.otherInfo = "01";

									debugMode2 = true;

									setScene((byte) 14);
									
									 startCelebration(11);


								} else {
									cursorSprite.selectedIndex = byteTable2[cursorPos];
									comboStep = (byte) cursorSprite.selectedIndex;
									cursor = GameEngine.tipImage[GameEngine.saveFlag];
									focusIndex = 0;
									setPendingSound((byte) 2);
								}
								break;
							}

							keyReleased(0);
							break stateSwitch;
							
						case 12:
							collectScore();
							break stateSwitch;
						
						// Phase 14 sets up the controller and then falls through to the shared
						// controller.update below.
						case 14:
							Controller.setup(0);
							break;
						case 15:
							controller.update();
							break stateSwitch;
						// Phase 17 has no key handling of its own; only controller.update runs.
						case 17:
							break;
						
						case 18:
							handleKeyAction();
							break stateSwitch;
						default:
							break stateSwitch;
						}
					controller.update();
					break;
					
				case 7:
					switch(keyCode) {
					case -4:
					case -3:
						updateSelection(0, 1, keyCode);
						// Left and right update choice, and gameOver2 follows it at once.
						gameOver2 = choice != 0;
						break;
					case 5:
					System.out.println("  5");
						GameEngine.playMusic();
						lastMode = 1;
						setMenuState((byte) 14, menuIndex);
						break;
					case 6:
						lastMode = 1;
						setMenuState((byte) 14, menuIndex);
						
						
						System.out.println("  5");
						break;
					}
					break;
				case 8:
					if(keyCode == 5) {
						if (gameOver2) {
							GameEngine.playMusic();
						}
						
						 // Key 5 returns to the screen stored in itemCount.
						 gameState= itemCount;
					}
					
					
					keyReleased(0);
					break;
					
				case 9:
					
					
					switch(keyCode)
					{
					case -4: 
						choice = 1;
						updateSelection(0, 1, choice);
						break;
					case -3: 
						choice = 0;
						break;
					case 5:
					case 7: 
						gameOver2 = choice != 0;
						if (gameOver2) {
							GameEngine.stopMusic(true);
						} else {
							GameEngine.playMusic();
						}
						break; 
					case 6:
						cursorPos = bossHealth;
						bossHealth  = -1;
						lastMode =2;
						setMenuState((byte) 1, menuIndex); 
						break;
					}
					
					
					break;
				case 10:

					switch (keyCode) {

					case 6: 
						titleImages[0] = null;
						
						// Back drops the title image and queues sound 11.
						setPendingSound((byte)11);
						
						break;
					}


					break;
				case 11:
					switch (keyCode) {
					case 6:
						lastMode = 2;

						setMenuState((byte)1,  menuIndex);
						
						break;

					}
					break;
				case 13:
					switch (keyCode)
					{
					case 6: 
						setMenuState((byte) 1, menuIndex);
						break;
					}


					break;
					
				case 15:
					controller.update();
					break;
				case 50:
					switch (keyCode)
					{


					case 6: 
						helpOpen = false;
						setMenuState((byte) 1, menuIndex);
						break;



					// Help pages 50, 53, 54 and 55 form a ring: right moves 50→53→54→55→50, and
					// left goes the other way.
					case -4: 
						setMenuState((byte) 53, menuIndex);
						
						break;
					case -3: 
						setMenuState((byte) 55, menuIndex);
						break;
					}


					break;
				case 53:
					switch (keyCode)
					{


					case 6: 
						helpOpen = false;
						setMenuState((byte) 1, menuIndex);
						break;



					case -4: 
						setMenuState((byte) 54, menuIndex);
						break;
					case -3: 
						setMenuState((byte) 50, menuIndex);
						break;
						
						
					}
					break;
					
				case 55:
					switch (keyCode)
					{

					case 5: 
						try 
						{//获取父MIDlet的实例，并调用其父类的平台请求方法请求指定地址
						Start.midlet.platformRequest("http://www.studio.example"); 
						 
						} 
						catch (Exception ex) 
						{ 	
							//异常处理
							System.out.println("QQ游戏中心 URL error = " + ex);
							}

						break;



					case -4: 
						setMenuState((byte) 50, menuIndex);
						break;
					case -3: 
						setMenuState((byte) 54, menuIndex);
						
						break;

					case 6: 
						setMenuState((byte) 1, menuIndex);
						helpOpen = false;
						break;
					}



					break;
				
				case 54:
					switch (keyCode) {
					case 5:
						helpOpen = true;
						
						Controller.setup(3);
						controller.step = 1;
						Controller.page = 1;
						
						gameState = 5; 
			        	// State and phase are set directly, skipping setMenuState, so the next
			        	// frames run controller.update in phase 17.
			        	phase = 17;
						
						break;
					
					case -4: 
						setMenuState((byte) 55, menuIndex);
						
						break;
					case -3: 
						setMenuState((byte) 53, menuIndex);
						break;
					case 6: 
						helpOpen = false;
						setMenuState((byte) 1, menuIndex);
						break;
					}
					
					break;
				}
				
					// Every other screen clears the key each frame so that one press acts once;
					// screens 2, 3 and 5 clear it in their own handlers or on purpose keep held
					// keys.
					if(gameState != 5 && gameState != 2 && gameState != 3)
					{
					keyReleased(0);
					}
				
				updateState();
				repaint();
				serviceRepaints();
				musicOn = false;
			}
			Thread.yield();
			
			// Spins until 50 ms have passed since the frame started; for example, 20 ms of work
			// leaves about 30 ms of waiting.
			while(frameEnd > System.currentTimeMillis()) {
				;
			}
		}
		// Reached only after paused is set; it ends the application.
		Start.instance.destroyApp(true);
		}
	
}
