import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas holding the game's state in static fields; dispatchState routes each event to the branch
 * for currentState.
 */
public final class Gfx extends Canvas implements Runnable {
	public static int previousState;
	public static int currentState;
	private static boolean blinkActive;
	private static int cameraX;
	private static int cameraY;
	static boolean paused;
	static boolean actionEnabled;
	public static AnimPlayer currentSprite;
	public static AnimPlayer effectPack;
	public static AnimPlayer overlayAnimation;
	private static String playerName;
	private static int delayFrames;
	private static int delayLimit;
	public static int keyState;
	private static int pressedKeys;
	private static boolean dirty;
	private static boolean fadingOut;
	private static byte[] recordFlags;
	public static byte[] dataBuffer;
	private static int[] cursorMemory;
	public static int[] menuItems;
	static Transition activeTransition;
	private static byte[][] scriptData;
	public static boolean gameOver;
	public static boolean gameRunning;
	public static boolean drawEnabled;
	public static boolean actionEnabled2;
	public static boolean bloodEnabled;
	private static boolean dirty2;
	private static byte[] tileData;
	private static int[] colorBuffer;
	public static int bgmIndex;
	private static int animTimer;
	public static int cursorY2;
	static Actor core;
	static int currentStage;
	static int subStage;
	private static byte[] actionTable;
	private static byte[] actionDelays;
	private static boolean bossActive;
	private static AnimPlayer activeScreen;
	private static AnimPlayer bannerB;
	private static int[] cursorTable;
	static int bonusTime;
	private static Screen[] enemiesA;
	private static Screen[] sprites2;
	static boolean isRunning;
	static boolean pendingRestart;
	private static long startTime;
	private static long lastTime;
	private static long elapsedTime;
	private static long frameTime2;
	static int ammoMax;
	public static ScriptTask activeTask;
	public static boolean fadeEnabled;
	public static int cursorIndex;
	public static short[] mapIndex;
	static final byte[] lookupTable;
	private static boolean screenActive;
	public static boolean completed;
	public static boolean confirmShown;
	public static int blinkTimer;
	public static int cameraX2;
	public static int bonusTimer;
	public static int bonusX;
	public static boolean licensed;
	public static boolean endingShown;
	public static int enemyCount;
	private static boolean inputLocked;
	private static int[] bonusTable;
	public static int highScore;
	public static boolean messageActive;
	public static int activeSlot;
	private static int[] colorBuffer2;
	public static boolean boostActive;
	public static int activeLevelIndex;
	static int boostTicks;
	static int bonusCounter;
	public static int cameraLeft;
	public static int cameraPosY;
	public static int ammo;
	public static int buttonY;
	public static int cursorX;
	public static int cursorY;
	public static int cameraSpeed;
	public static int anchorY;
	public static int bannerX;
	public static Scene activeScene;
	public static int[] colorTable;
	private static byte[] packedData;
	private static int exitCode;
	private static boolean isLoading;
	private static TouchInput dialog;
	static boolean pauseMenu;
	static boolean debugMode;
	static boolean flagV;
	static boolean rightPressed;
	static boolean firePressed;
	static boolean jumpPressed;
	static boolean bombPressed;
	private static boolean dirty3;
	private static boolean lockedInput;
	private static boolean resetRequired;
	static boolean dirtyFlag;
	private static boolean showTitle;
	static boolean uiDirty;
	static boolean exitRequested;
	static int flags;
	private static AnimPlayer dialogSprite;
	static Screen nextStage;
	static int currentScreen;
	static int currentSubScreen;
	private static boolean blinkOn;
	private static boolean alertActive;
	public static boolean[] cheatEnabled;
	private static String[] labels;
	private static boolean isBusy;
	private static boolean isSaving;
	private static int lastKeyHeld;
	private static int[] bufferA;
	private static int[] bufferB;
	private static int[] bufferC;
	private static int bgFrame;
	private static boolean busy;
	private static boolean isMenuLoaded;
	public static Sprite[] sprites;
	public static boolean inputTouched;
	public static boolean flashOn;
	private static Image backBuffer3;
	private static int bgmPending;
	private static int nextTickTime;
	static String debugText;
	static boolean isFirstFrame;
	public static Graphics screenGraphics = null;
	public static Graphics backGraphics = null;
	static boolean forceRedraw;
	static int screenWidth = 800;
	static int screenHeight = 480;
	private static MIDlet midlet;
	static int cursorPos;
	static int animTick;
	private static Random random;
	static int cutsceneFrame;
	static final int angle90;
	static final int TOTAL_TICKS;
	private static String encoding;
	private static Image[] iconImages;
	private static boolean isMusicLoaded;
	private static boolean bufferReady;
	static int activeMask;
	static int[][] demoInputs;
	static int cellIndex;
	static Image backBuffer;
	static Graphics backBuffer2;
	static int flagMask;
	static int cutsceneState;
	private static int pauseIndex;
	private static int pauseMax;
	private static int soundQueue;

	/**
	 * Runs one event for the current state. 0 enters the state, 1 updates it, 2 paints it and 3
	 * leaves it; 4 and 5 change busy and the pause stamp. Any exception ends the event silently
	 * through the catch at the bottom.
	 */
	private void dispatchState(int event) {
		// Pending requests are retried at most once every 4 animation ticks, and never while in
		// state 5.
		if (event == 1 && bgmPending != -1 && animTick > nextTickTime && currentState != 5) {
			nextTickTime = animTick + 4;
			// The pending request is applied only when returning from state 7 to a state other
			// than 6, 7, 15 or 16.
			if (currentState != 7 && currentState != 6 && previousState == 7 && currentState != 15 && currentState != 16) {
				requestState(bgmPending, false);
			}

			int soundQueueState;
			// Values 0 and 1 stay pending and are retried. Any other value is dropped once the
			// previous state is 7.
			switch(bgmPending) {
				case 0:
				case 1:
					soundQueueState = 1;
					break;
				default:
					soundQueueState = 0;
			}

			if (soundQueueState == 0 && previousState == 7) {
				bgmPending = -1;
			}
		}

		try {
			switch(currentState) {
				case 0 -> {
					if (event == 0) {
						encoding = "UTF-8";
						// Slots go up to 68; the HUD uses sprites[68].
						sprites = new Sprite[69];
						loadActionTable((byte[]) null);
						recordFlags = new byte[32];
						gameOver = false;
						gameRunning = false;
						busy = false;
						String bloodValue;
						// A missing property leaves bloodEnabled as it was; any value other than
						// "1" turns it off.
						if ((bloodValue = midlet.getAppProperty("HAS-BLOOD")) != null) {
							bloodEnabled = bloodValue.equals("1");
						}

						playerName = ((MIDlet) GloftMC4M.instance).getAppProperty("URL-SUPPORT");
						bgFrame = 10;
					}

					if (event == 1) {
						setGameState(1);
					}

					if (event == 2) {
						screenGraphics.setColor(0);
						setClip(screenGraphics, 0, 0, 800, 480, true);
						fillRect(screenGraphics, 0, 0, 800, 480, true);
					}

					if (event == 4) {
						busy = false;
					}

					if (event == 5) {
						busy = true;
					}
				}

				case 1 -> {
					int i;
					int word;
					if (event == 0) {
						Sprite.initCache();
						Sprite.setPaletteMode(0);
						short[] ids = new short[]{0, 1, 3, 4, 5, 7, 9, 11, 27, 30, 65, 34, 36, 37, 40, 41, 43, 44, 45, 46, 47, 48, 50, 51, 52, 53, 54, 55, 56, 68};
						bufferB = new int[3];

						for(i = 0; i < bufferB.length; ++i) {
							bufferB[i] = 0;
						}

						// each id sets one bit in a three-word mask
						for(i = 0; i < ids.length; ++i) {
							// The high bits pick the word and the low five bits the bit. For
							// example, id 65 sets bit 1 of word 2. Ids must stay below 96 to fit
							// the three words.
							word = ids[i] >> 5;
							int bit = ids[i] % 32;
							bufferB[word] |= 1 << bit;
						}

						// No ids are listed here or in ids3, so bufferA and bufferC stay all zero.
						short[] ids2 = new short[0];
						bufferA = new int[3];

						for(i = 0; i < bufferA.length; ++i) {
							bufferA[i] = 0;
						}

						for(i = 0; i < ids2.length; ++i) {
							word = ids2[i] >> 5;
							int bit = ids2[i] % 32;
							bufferA[word] |= 1 << bit;
						}

						short[] ids3 = new short[0];
						bufferC = new int[3];

						for(i = 0; i < bufferC.length; ++i) {
							bufferC[i] = 0;
						}

						for(i = 0; i < ids3.length; ++i) {
							word = ids3[i] >> 5;
							int bit = ids3[i] % 32;
							bufferC[word] |= 1 << bit;
						}

						selectData("/4");
						sprites[2] = createSprite(2, 1, true, true);
						keyState = 0;
						inputTouched = true;
					}

					if (event == 1) {
						// Loading is spread across update ticks, one step per tick. Ticks 1 and 2
						// fall to the default branch, and step 6 needs the sprites from steps 3
						// and 4.
						switch(++keyState) {
							case 3 -> {
								if (bgFrame != 15 && bgFrame != 16) {
									sprites[0] = createSprite(0, 1, false, false);
								} else {
									sprites[0] = createSprite(1, 1, false, false);
								}
							}

							case 4 -> {
								if (bgFrame != 15 && bgFrame != 16) {
									sprites[1] = createSprite(1, 1, false, false);
								} else {
									// Here both slots hold the same sprite, so step 6 sets its
									// palette twice.
									sprites[1] = sprites[0];
								}
							}

							case 5 -> {
								loadLayer(15);
								releaseAll();
								activeMask = 0;
								soundQueue = 0;
								pauseIndex = screenWidth;
								pauseMax = screenHeight;
								demoInputs = new int[18][];
								demoInputs[0] = new int[5];
								loadSprite(0);
								demoInputs[1] = new int[6];
								loadSprite(1);
								demoInputs[13] = new int[5];
								loadSprite(13);
								demoInputs[16] = new int[3];
								loadSprite(16);
								demoInputs[6] = new int[1];
								loadSprite(6);
								// The back buffer is created only on this branch, with width and
								// height swapped: 480 × 800 for the default screen.
								if (isMusicLoaded) {
									int swap = pauseIndex;
									pauseIndex = pauseMax;
									pauseMax = swap;
									backBuffer = Image.createImage(pauseIndex, pauseMax);
									backBuffer2 = backBuffer.getGraphics();
								}

								flagMask = 0;
								bufferReady = true;
								selectData("/6");
								initIconCache();
								loadIcon(0);
								releaseAll();
							}

							case 6 -> {
								selectResource("/2");
								short[] palette = (short[])readObject(0);
								releaseAll();
								sprites[1].setPaletteData(palette);
								sprites[0].setPaletteData(palette);
							}

							case 7 -> {
								selectResource("/4");
								sprites[3] = createSprite(3, 0, false, false);
								releaseAll();
							}

							default -> {
								if (cameraY > 3000) {
									inputTouched = true;
								}
							}
						}

						// Loading ends only after step 7 and once cameraY exceeds 3000. Until then
						// this state keeps ticking.
						if (keyState > 7 && cameraY > 3000) {
							delayFrames = 0;
							setGameState(3);
						}
					}

					// The splash is drawn again only when inputTouched or forceRedraw is set;
					// painting clears inputTouched.
					if (event == 2 && (inputTouched || forceRedraw)) {
						// 0xFF000000 is opaque black; the splash is centred at half the screen
						// size.
						screenGraphics.setColor(-16777216);
						i = screenWidth;
						int height = screenHeight;
						fillRect(screenGraphics, 0, 0, i, height, true);
						sprites[2].drawFrame(screenGraphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
						inputTouched = false;
					}

					// The splash sprite is unloaded and its slot cleared on leaving.
					if (event == 3) {
						releaseAll();
						keyState = 0;
						Screen.graphics = screenGraphics;
						sprites[2].unload();
						sprites[2] = null;
					}
				}

				case 2 -> updateHelpScreen(event);

				case 3 -> {
					int index;
					Screen entity;
					if (event == 0) {
						setCursorPos(-1, -1);
						fadingOut = false;
						dirty = true;
						keyState = 0;
						// delayFrames picks the number of ticks for the reveal. A value of 3, as
						// set on leaving this state, keeps the previous count.
						switch(delayFrames) {
							case 0 -> pressedKeys = 65;
							case 1 -> pressedKeys = 88;
							case 2 -> pressedKeys = 4;
							default -> {
							}
						}

						if (AnimPlayer.isPlaying(0) && exitCode == 0) {
							int track = AnimPlayer.currentTrack();
							if (isSoundOn()) {
								if (track <= 6 && isBasicState()) {
									resetGame();
								}
							}
						}

						Screen.setRenderMode(1);
						loadScript(scriptData[0], 1);
						// The scene is rendered once into the back buffer while Screen is frozen.
						// Event 2 then redraws the entities there, clears screenGraphics and blits
						// backBuffer.
						screenGraphics = backBuffer2;
						Screen.frozen = true;
						if (delayLimit != 10 && delayFrames != 2) {
							if (delayFrames == 0) {
								// Mode 0 keeps only entities drawn with sprites[15], then draws
								// sprites[3] and covers the screen with 0x7F000000, a half-alpha
								// black.
								for(index = 0; index < Screen.count; ++index) {
									if ((entity = Screen.entities[index]).sprite != sprites[15]) {
										entity.deactivate();
									}
								}

								sprites[3].drawAnimFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
								setFillColor(2130706432);
								fillAlphaRect(screenGraphics, 0, 0, 800, 480);
								// Restore opaque black (0xFF000000) so later fills are not
								// translucent.
								setFillColor(-16777216);
							}
						} else {
							for(index = 0; index < Screen.count; ++index) {
								if ((entity = Screen.entities[index]).layer == 1) {
									if (delayFrames == 2) {
										entity.deactivate();
									} else {
										// Outside mode 2, layer-1 entities get params[11] offset
										// by the stage, or by randomRange(0, 11) for 370.
										switch(entity.params[11]) {
											case 244:
											case 359:
												entity.params[11] += currentStage;
												break;
											case 370:
												entity.params[11] += randomRange(0, 11);
										}
									}
								}
							}

							inputTouched = true;
						}

						Screen.sortByDepth();
						Screen.drawAll(false);
						// Clearing screenGraphics and calling setGraphics(null) ends drawing into
						// the back buffer.
						screenGraphics = null;
						setGraphics((Graphics) null);
					}

					if (event == 3) {
						Screen.frozen = false;
						Screen.setRenderMode(2);
						// Setting delayFrames to 3 makes the next entry keep pressedKeys
						// unchanged.
						delayFrames = 3;
					}

					if (event == 1) {
						// With target state 10, the confirm keys (mask 16416) act only after
						// fadingOut. On game over the call waits 500 ms and sets exitCode 3.
						if (delayLimit == 10) {
							if (isKeyHeld(16416) && fadingOut) {
								onConfirm();
								playEffect(22);
								if (gameOver) {
									try {
										Thread.sleep(500L);
									} catch (Exception ignored) {
									}
								}

								if (gameOver) {
									exitCode = 3;
								}

								setGameState(delayLimit);
								delayLimit = -1;
								// Mark the current slot in setting 4 before saving. For example,
								// slot 2 ORs in 4.
								Settings.setValue(4, Settings.getValue(4) | 1 << Settings.currentSlot);
								Settings.save(true);
							}
						}

						updateFrame();
						// For any other target, leave once dirty and fadingOut are both set; -1
						// means no target is pending.
						if (dirty && fadingOut) {
							if (delayLimit != 10) {
								setGameState(delayLimit);
								delayLimit = -1;
							}

							dirty = false;
						}
					}

					if (event == 2) {
						screenGraphics = backBuffer2;
						Screen.drawAll(false);
						screenGraphics = null;
						setGraphics((Graphics) null);
						inputTouched = false;
						screenGraphics.drawImage(backBuffer, 0, 0, 0);

						for(index = 0; index < Screen.count; ++index) {
							Screen layerEntity;
							if ((layerEntity = Screen.entities[index]).hasFlag(64)) {
								if (!fadingOut && layerEntity.sprite == sprites[15] && layerEntity.kind == 2) {
									int revealWidth;
									// The reveal width grows with keyState and is clamped to the
									// screen. For example, pressedKeys 88 and keyState 44 give 400
									// px; at 88 or more it stays at 800.
									if ((revealWidth = 800 * keyState / pressedKeys) > 800) {
										revealWidth = 800;
									}

									setClip(screenGraphics, 0, 0, revealWidth, 480, true);
									layerEntity.paint();
									setClip(screenGraphics, 0, 0, 800, 480, true);
								} else {
									layerEntity.paint();
									inputTouched = true;
								}
							}
						}

						if (delayLimit == 10 && fadingOut) {
							// Only the 33-pixel strip starting at y 437 is redrawn with palette 1,
							// then the full clip is restored.
							setClip(screenGraphics, 0, 437, 800, 33, true);
							sprites[3].setCurrentPalette(1);
							sprites[3].drawAnimFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
							setClip(screenGraphics, 0, 0, 800, 480, true);
						}

						if (delayLimit == 10 && fadingOut) {
							drawMessage(0, 3);
						}

						if (isMenuLoaded) {
							sprites[3].drawAnimFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
							isMenuLoaded = false;
						}
					}
				}

				case 4 -> {
					if (event == 0) {
						int moduleCount = sprites[3].moduleCount;

						// Every module of sprites[3] and module 0 of sprites 0 and 1 are remapped
						// before the script loads.
						for(int i = 0; i < moduleCount; ++i) {
							sprites[3].remapModule(i, 0, -1, -1);
						}

						sprites[0].remapModule(0, 0, -1, -1);
						sprites[1].remapModule(0, 0, -1, -1);
						setCursorPos(-1, -1);
						loadScript(scriptData[2], 1);
						requestState(0, false);
					}

					if (event == 1) {
						// Confirm moves on to state 5 only once cameraX is above 1.
						if (isKeyHeld(16416) && cameraX > 1) {
							playEffect(22);
							setGameState(5);
						}

						Screen.updateAll(1);
						inputTouched = true;
					}

					if (event == 2) {
						Screen.renderAll(1);
					}

					if (event == 3) {
						Screen.setRenderMode(1);
						// The script is dropped on leaving, so this state's event 0 cannot run a
						// second time without it being set again.
						scriptData[2] = null;
					}
				}

				case 5 -> handleTitleState(event);

				case 6 -> handleOptionsState(event);

				case 7 -> {
					handleLinkState(event);
				}

				case 10 -> {
					int index;
					if (event == 0) {
						busy = false;
						stopAllSounds();
						// A nonzero elapsedTime is the moment a pause began (stamped by events 3
						// and 4). Adding the gap to lastTime keeps that pause out of playTime, and
						// zeroing it stops the gap being counted twice.
						if (elapsedTime != 0L) {
							lastTime += System.currentTimeMillis() - elapsedTime;
							elapsedTime = 0L;
						}

						setCursorPos(-1, -1);

						for(index = 0; index < 5; ++index) {
							AnimPlayer.stop(index);
						}

						if (isSolidCurrent()) {
							sprites[17].drawAnimFrame(backBuffer3.getGraphics(), 0, 0, 400, 240, 0, 0, 0);
						}

						if (!screenActive && isSolidCurrent()) {
							beginTransition();
						}

						animTimer = 15;
						if ((previousState == 3 || previousState == 23 && lastKeyHeld == 106)
							&& (activeTask == null && activeTransition == null || !isDemoMode())) {
							int nextState = -1;
							switch(bgmIndex) {
								case 2 -> nextState = randomRange(2, 6);
								default -> {
								}
							}

							if (!isTypeFourCurrent() || Screen.activeCount == 0 || cameraX2 >= 5000) {
								if (nextState != -1) {
									isSoundOn();
									// animTimer was just set to 15, so this first increment
									// reaches 16 and the chosen state is always requested. Only
									// bgmIndex 2 picks one, from randomRange(2, 6).
									if (++animTimer >= 5) {
										animTimer = 0;
										requestState(nextState, false);
									}
								}
							}
						}

						clearKeys();
						delayFrames = 3;
						// Coming back from state 7 keeps the current screen. dirty2, set when
						// track 1 was playing at pause, asks for state 1 on return.
						if (previousState != 7) {
							resetScreen();
						}

						if (dirty2 && previousState == 7) {
							dirty2 = false;
							requestState(1, true);
						}
					}

					if (event == 1) {
						// Play time is wall time minus paused time (lastTime) and time spent in
						// scripted tasks (frameTime2). For example, 100000 ms since start, 5000 ms
						// paused and 3000 ms in tasks gives 92000.
						Settings.playTime = (int)(System.currentTimeMillis() - startTime - lastTime - frameTime2);
						if (Screen.countdown > 0 && --Screen.countdown <= 0) {
							if (buttonY == 5) {
								setCameraMode(0);
							}

							Screen.onCountdownEnd();
						}

						update: {
							// Cheat 7 is one-shot and leads to state 16 below. Cheat 8 switches to
							// state 15 every tick and skips the rest of the update, but the screen
							// selection below still runs.
							if (cheatEnabled[7]) {
								pendingRestart = true;
								cheatEnabled[7] = false;
							} else if (cheatEnabled[8]) {
								setGameState(15);
								break update;
							}

							if (pendingRestart) {
								pendingRestart = false;
								setGameState(16);
							} else if (isSolidCurrent() && screenActive && !confirmShown) {
								updateCamera();
							} else {
								if (activeTransition != null) {
									activeTransition.update();
									// A skip needs the skip key or isUpdating(), a started task,
									// and either a skippable task or a finished transition.
									if ((isKeyPressed(65536) || isUpdating()) && activeTask != null
										&& (activeTask.skippable || !activeTransition.isActive()) && activeTask.started) {
										if (isKeyPressed(65536)) {
											playEffect(22);
										}

										activeTask.skip();
										activeTask.skipRequested = true;
										activeTransition.stop();
										activeTransition = null;
									}

									// A transition that stopped by itself is dropped here.
									if (activeTransition != null && !activeTransition.running) {
										activeTransition = null;
									}
								}

								fadeEnabled = false;
								if (activeTask != null) {
									dirtyFlag = true;
									if (!isDemoMode()) {
										animTimer = 0;
									}

									if (activeTask.isRunning()) {
										activeTask.update(cursorPos);
										frameTime2 += (long) cursorPos;
										// The task update can clear activeTask, so check again
										// before using it.
										if (activeTask == null) {
											break update;
										}

										if (activeTask.isFinished()) {
											activeTask = null;
										} else if (activeTask.skipRequested) {
											// gameOver is held false while the skipped task is
											// fast-forwarded, then restored.
											boolean savedGameOver = gameOver;
											gameOver = false;
											// On stage 0 a task with map index 1 is not run out;
											// resetGame2 is called with cursorIndex 2848 instead.
											if (currentStage == 0 && mapIndex[activeTask.scriptId] == 1) {
												cursorIndex = 2848;
												resetGame2();
											} else {
												while(!activeTask.isFinished()) {
													activeTask.update(cursorPos);
												}
											}

											gameOver = savedGameOver;
											activeTask = null;
											activeMask = 0;
											resetShake();
										} else {
											fadeEnabled = true;
											dirtyFlag = true;
										}

										// Music queued in cursorIndex plays once no task remains;
										// -1 means nothing is queued.
										if (activeTask == null && cursorIndex != -1) {
											playMusicById(cursorIndex);
											cursorIndex = -1;
										}
									}
								}

								updateCamera();
								// cameraX2 counts down by cursorPos only when licensed. Crossing
								// below zero sets endingShown and clamps it to 0.
								if (cameraX2 > 0 && licensed && (cameraX2 -= cursorPos) < 0) {
									endingShown = true;
									cameraX2 = 0;
									if (licensed && Actor.notifyEnabled) {
										core.setAction(3);
									}
								}

								if ((blinkTimer -= cursorPos) < 0) {
									blinkTimer = 0;
								}

								Screen.prepareUpdate();
								Screen.updateAll(0);
								if (isSolidCurrent()) {
									int pass;
									Screen swap;
									if (enemiesA != null) {
										// partial sort of the pairs by distance from the view centre
										for(pass = 0; pass < 3; ++pass) {
											for(index = 0; index < enemiesA.length - 2 - pass; index += 2) {
												// 102400 is 400 << 8 and 204800 is 800 << 8. These
												// are the same offsets used for the respawn edges
												// below.
												if (Math.abs(enemiesA[index].posX - (cameraLeft + 102400))
													> Math.abs(enemiesA[index + 2].posX - (cameraLeft + 102400))) {
													swap = enemiesA[index];
													enemiesA[index] = enemiesA[index + 2];
													enemiesA[index + 2] = swap;
													swap = enemiesA[index + 1];
													enemiesA[index + 1] = enemiesA[index + 3];
													enemiesA[index + 3] = swap;
												}
											}
										}

										if (isStageFour()) {
											for(index = 0; index < enemiesA.length; index += 2) {
												// On stage four, pairs that sink past the ground
												// margin respawn at fixed x with a new animation.
												// Even entries move right and odd entries move left.
												if (enemiesA[index].posY > Config.groundLine + cameraPosY + (enemiesA[index].kind == 1 ? 13312 : 11008)) {
													enemiesA[index].posX = 31744;
													enemiesA[index].posY = cameraPosY + Config.groundLine;
													enemiesA[index].setAnimation(randomRange(1, 3), -1);
												}

												if (enemiesA[index].posX >= cameraLeft) {
													enemiesA[index].speedX = 64;
													enemiesA[index].speedY = 32;
												} else {
													enemiesA[index].speedX = 64;
													enemiesA[index].speedY = 0;
												}

												enemiesA[index].move();
												if (enemiesA[index + 1].posY > Config.groundLine + cameraPosY + (enemiesA[index + 1].kind == 1 ? 13312 : 11008)) {
													enemiesA[index + 1].posX = 173056;
													enemiesA[index + 1].posY = cameraPosY + Config.groundLine;
													enemiesA[index + 1].setAnimation(randomRange(1, 3), -1);
												}

												if (enemiesA[index + 1].posX <= cameraLeft + 204800) {
													enemiesA[index + 1].speedX = -64;
													enemiesA[index + 1].speedY = 32;
												} else {
													enemiesA[index + 1].speedX = -64;
													enemiesA[index + 1].speedY = 0;
												}

												enemiesA[index + 1].move();
											}
										} else {
											for(index = 0; index < enemiesA.length; index += 2) {
												// Elsewhere, entries that leave the view by more
												// than their margin respawn near the centre below
												// the ground, offset by a quarter of the margin, and
												// rise until they reach the ground line.
												if (enemiesA[index].posX < cameraLeft - (enemiesA[index].kind == 1 ? 46080 : 40960)) {
													enemiesA[index].posX = cameraLeft + 102400 - ((enemiesA[index].kind == 1 ? 46080 : 40960) >> 2);
													enemiesA[index].posY = cameraPosY + Config.groundLine + (enemiesA[index].kind == 1 ? 13312 : 11008);
													enemiesA[index].setAnimation(randomRange(1, 3), -1);
												}

												if (enemiesA[index].posY > cameraPosY + Config.groundLine) {
													enemiesA[index].speedX = -64;
													enemiesA[index].speedY = -32;
												} else {
													enemiesA[index].speedX = -64;
													enemiesA[index].speedY = 0;
												}

												enemiesA[index].move();
												if (enemiesA[index + 1].posX > cameraLeft + 204800 + (enemiesA[index + 1].kind == 1 ? 46080 : 40960)) {
													enemiesA[index + 1].posX = cameraLeft + 102400 + ((enemiesA[index + 1].kind == 1 ? 46080 : 40960) >> 2);
													enemiesA[index + 1].posY = cameraPosY + Config.groundLine + (enemiesA[index + 1].kind == 1 ? 13312 : 11008);
													enemiesA[index + 1].setAnimation(randomRange(1, 3), -1);
												}

												if (enemiesA[index + 1].posY > cameraPosY + Config.groundLine) {
													enemiesA[index + 1].speedX = 64;
													enemiesA[index + 1].speedY = -32;
												} else {
													enemiesA[index + 1].speedX = 64;
													enemiesA[index + 1].speedY = 0;
												}

												enemiesA[index + 1].move();
											}
										}
									}

									if (sprites2 != null) {
										for(pass = 0; pass < 3; ++pass) {
											for(index = 0; index < sprites2.length - 2 - pass; index += 2) {
												if (Math.abs(sprites2[index].posX - (cameraLeft + 102400))
													> Math.abs(sprites2[index + 2].posX - (cameraLeft + 102400))) {
													swap = sprites2[index];
													sprites2[index] = sprites2[index + 2];
													sprites2[index + 2] = swap;
													swap = sprites2[index + 1];
													sprites2[index + 1] = sprites2[index + 3];
													sprites2[index + 3] = swap;
												}
											}
										}

										if (isStageFour()) {
											for(index = 0; index < sprites2.length; index += 2) {
												// This is the same recycling for sprites2. Kind 0
												// uses the larger margin (16896), others 5632.
												if (sprites2[index].posY > Config.groundLine + cameraPosY + (sprites2[index].kind == 0 ? 16896 : 5632)) {
													sprites2[index].posX = cameraLeft + 102400 - 51200;
													sprites2[index].posY = cameraPosY;
													sprites2[index].setAnimation(randomRange(0, 2), -1);
												}

												sprites2[index].speedX = 4;
												sprites2[index].speedY = 16;
												sprites2[index].move();
												if (sprites2[index + 1].posY > Config.groundLine + cameraPosY + (sprites2[index + 1].kind == 0 ? 16896 : 5632)) {
													sprites2[index + 1].posX = cameraLeft + 102400 + 51200;
													sprites2[index + 1].posY = cameraPosY;
													sprites2[index + 1].setAnimation(randomRange(0, 2), -1);
												}

												sprites2[index + 1].speedX = -4;
												sprites2[index + 1].speedY = 16;
												sprites2[index + 1].move();
											}
										} else {
											for(index = 0; index < sprites2.length; index += 2) {
												if (sprites2[index].posY < cameraPosY - (sprites2[index].kind == 0 ? 16896 : 5632)) {
													sprites2[index].posX = cameraLeft + 102400 - 25600;
													sprites2[index].posY = cameraPosY + Config.groundLine + (sprites2[index].kind == 0 ? 16896 : 5632);
													sprites2[index].setAnimation(randomRange(0, 2), -1);
												}

												sprites2[index].speedX = -4;
												sprites2[index].speedY = -16;
												sprites2[index].move();
												if (sprites2[index + 1].posY < cameraPosY - (sprites2[index + 1].kind == 0 ? 16896 : 5632)) {
													sprites2[index + 1].posX = cameraLeft + 102400 + 25600;
													sprites2[index + 1].posY = cameraPosY + Config.groundLine + (sprites2[index + 1].kind == 0 ? 16896 : 5632);
													sprites2[index + 1].setAnimation(randomRange(0, 2), -1);
												}

												sprites2[index + 1].speedX = 4;
												sprites2[index + 1].speedY = -16;
												sprites2[index + 1].move();
											}
										}
									}
								}

								Screen.updateEffects();
								if (isSolidCurrent()) {
									Screen.updateBackground();
								}

								// isRunning requests a second camera and entity pass in the same
								// tick, and is cleared first so it runs once.
								if (isRunning) {
									isRunning = false;
									updateCamera();
									Screen.prepareUpdate();
									Screen.updateAll(0);
								}

								Screen.runTriggers();
								if (messageActive) {
									cutsceneState = 1;
									tick(cursorPos);
								} else if (boostActive && Screen.boostTarget >= 0) {
									Screen.applyBoost();
								}
							}
						}

						// Screen priority: active transition, core state 69, core state 70, a
						// one-shot bomb press, then the normal screen unless the pause screen 8 is
						// showing.
						if (activeTransition != null && activeTransition.isActive()) {
							setScreen(6);
						} else if (((Screen) core).state == 69) {
							setScreen(9);
						} else if (((Screen) core).state == 70) {
							setScreen(10);
						} else if (bombPressed) {
							setScreen(7);
							bombPressed = false;
						} else if (currentScreen != 8) {
							boolean showDialog = activeTask != null && fadeEnabled && currentState == 10 && activeTask.started
								&& Screen.pendingDialog != null && !isUpdating();
							if (showDialog) {
								setScreen(5);
							} else {
								if (Screen.player.isFlipped()) {
									// The paired screen is 15 or 16 depending on which way the
									// player faces.
									setScreenPair(actionTable[currentStage], 15);
								} else {
									setScreenPair(actionTable[currentStage], 16);
								}

								if (((Screen) core).state == 64 && currentStage == 10) {
									setScreen(11);
								} else {
									setScreen(actionTable[currentStage]);
								}
							}
						}

						if (isKeyPressed(1) && Screen.focused != null && Screen.focused.isInteractive() && ((Screen) Screen.focused).state != 4
							&& (Screen.focused.bubble == null || Screen.focused.bubble.done) && activeTransition == null
							&& Screen.focused.talkable) {
							if (Screen.focused.talkable) {
								if (!Screen.focused.talking && Screen.focused.partner == null) {
									if (Screen.focused.bubble != null) {
										Screen.focused.bubble.close();
										Screen.focused.bubble = null;
									}

									Screen.focused.talking = true;
									Screen.focused.partner = null;
									((Screen) Screen.focused).state = 0;
									Screen.focused.highlighted = false;
								}
							} else if (Screen.focused.bubble == null && !Screen.focused.talking) {
								Screen.focused.highlighted = !Screen.focused.highlighted;
								Screen.focused.hint = null;
							}
						}

						// The pause key, or forceRedraw while not busy, enters state 7. busy is
						// set so forceRedraw does not trigger it again.
						if (isKeyPressed(32768) || forceRedraw && !busy) {
							if (isKeyPressed(32768)) {
								if (actionEnabled2 && isSoundOn()) {
									if (AnimPlayer.currentTrack() == 1) {
										dirty2 = true;
									} else {
										dirty2 = false;
									}
								}

								resetGame();
								playEffect(22);
								if (gameOver) {
									// Game over while pausing sets exitCode 5.
									exitCode = 5;
								}
							}

							busy = true;
							cursorMemory[2] = 0;
							setGameState(7);
						}
					}

					if (event == 2) {
						drawWorld();
						switch(currentScreen) {
							case 0, 3, 4 -> {
								if ((!pauseMenu || Actor.panelOpen) && core.isAlive()) {
									if (!showTitle && !exitRequested && Screen.player.stats[27] == 0) {
										drawStatusBar();
									}

									if ((core.stats[54] > 0 || Screen.player.stats[55] > 0 || core.weapon.isCharged())
										&& ((Screen) core).state != 1 && ((Screen) core).state != 60 && Screen.player.stats[27] == 0
										&& (flags == 5 || nextStage == null || Actor.mode != 6 || !isTargetValid())
										&& (Actor.mode != 6 || Screen.findNearby(core, -1, true, true) != null
										|| nextStage != null)) {
										if (rightPressed || isFirstFrame || debugMode || uiDirty) {
											sprites[68].drawAnimFrame(screenGraphics, getSpriteIndex(1), animTick % sprites[68].getFrameCount(getSpriteIndex(1)),
												getSpriteWidth(1), getSpriteHeight(1), 0, 0, 0);
										}

										if (!rightPressed && !isFirstFrame && !debugMode && !uiDirty) {
											sprites[68].drawFrame(screenGraphics, getButtonFrame(1, dialog.isPressed(5) ? 1 : 0),
												getSpriteWidth(1), getSpriteHeight(1), 0, 0, 0);
										}

										if (nextStage != null) {
											switch(nextStage.params[6]) {
												case 239 -> sprites[68].drawFrame(screenGraphics, 12, getSpriteWidth(3),
													getSpriteHeight(3), 0, 0, 0);
												case 240 -> sprites[68].drawFrame(screenGraphics, getButtonFrame(3, 0),
													getSpriteWidth(3), getSpriteHeight(3), 0, 0, 0);
												case 241 -> sprites[68].drawFrame(screenGraphics, 38,
													getSpriteWidth(3), getSpriteHeight(3), 0, 0, 0);
												default -> {
													drawActionButton();
												}
											}
										} else {
											drawActionButton();
										}

										// These one-frame flags are cleared after the button is
										// drawn.
										rightPressed = false;
										debugMode = false;
										firePressed = false;
									}

									if (((Screen) core).state != 60 && ((Screen) core).state != 46 && ((Screen) core).state != 64
										&& Screen.player.stats[27] == 0 && Actor.mode != 6) {
										if (Screen.player.isFlipped() && ((Screen) core).state != 1) {
											if (flagV) {
												// The frame alternates with the parity of cursorPos.
												sprites[68].drawAnimFrame(screenGraphics, getSpriteIndex(5), cursorPos % 2 == 0 ? 0 : 1, Screen.hudLayout[5][2], Screen.hudLayout[5][3], 0, 0, 0);
												flagV = false;
											} else if (dialog.isPressed(15)) {
												sprites[68].drawFrame(screenGraphics, getButtonFrame(5, 1), Screen.hudLayout[5][2], Screen.hudLayout[5][3], 0, 0, 0);
											} else {
												sprites[68].drawFrame(screenGraphics, getButtonFrame(5, 0), Screen.hudLayout[5][2], Screen.hudLayout[5][3], 0, 0, 0);
											}
										} else if (((Screen) core).state != 1) {
											if (flagV) {
												sprites[68].drawAnimFrame(screenGraphics, getSpriteIndex(6), animTick % sprites[68].getFrameCount(getSpriteIndex(6)), Screen.hudLayout[6][2], Screen.hudLayout[6][3], 0, 0, 0);
												flagV = false;
											} else if (dialog.isPressed(16)) {
												sprites[68].drawFrame(screenGraphics, getButtonFrame(6, 1), Screen.hudLayout[6][2], Screen.hudLayout[6][3], 0, 0, 0);
											} else {
												sprites[68].drawFrame(screenGraphics, getButtonFrame(6, 0), Screen.hudLayout[6][2], Screen.hudLayout[6][3], 0, 0, 0);
											}
										}
									}

									if (currentStage == 8 && ((Screen) core).state == 68) {
										drawStatusBar();
									}
								}

								if (showTitle) {
									dialogSprite.update(cursorPos);
									dialogSprite.posX = Screen.hudLayout[0][2];
									dialogSprite.posY = Screen.hudLayout[0][3];
									dialogSprite.draw();
								}

								if (pauseMenu) {
									drawPauseMenu();
								} else if (core.isAlive() && core.stats[42] != 0 && !Actor.panelOpen
									&& ((Screen) core).state != 1 && ((Screen) core).state != 60 && ((Screen) core).state != 46
									&& ((Screen) core).state != 64 && Screen.player.stats[27] == 0 && !core.isBusy()
									&& Actor.mode != 6) {
									drawSpecialButton();
								}

								if (Actor.panelOpen) {
									drawActorPanel();
								}

								if (exitRequested && ((Screen) core).state != 72) {
									drawExitPrompt();
								}

								if (jumpPressed) {
									drawJumpHint();
								}
							}

							case 1, 2 -> {
								if (core != null && core.isAlive()) {
									if (isStageFour()) {
										switch(((Screen) core).state) {
											case 0 -> {
											}
											case 1 -> {
											}
											case 5 -> {
											}
											default -> {
												drawStatusBar();
												drawStageFourControls();
											}
										}
									} else {
										switch(((Screen) core).state) {
											case 0, 15, 16 -> {
											}
											case 1 -> {
												// Addition binds tighter than a shift, so the y
												// position is (height + offsetY) >> 1. For example,
												// 40 and 20 give 30.
												sprites[68].drawAnimFrame(screenGraphics, 12, animTick % sprites[68].getFrameCount(12), getSpriteOffsetX(12) >> 1, getSpriteHeight(12) + getSpriteOffsetY(12) >> 1, 0, 0, 0);
												sprites[68].drawAnimFrame(screenGraphics, 13, animTick % sprites[68].getFrameCount(13), 800 - (getSpriteOffsetX(13) >> 1), getSpriteHeight(13) + getSpriteOffsetY(13) >> 1, 0, 0, 0);
											}
											default -> {
												sprites[68].drawFrame(screenGraphics, getButtonFrame(1, dialog.isPressed(5) ? 1 : 0), getSpriteWidth(1), getSpriteHeight(1), 0, 0, 0);
												sprites[68].drawFrame(screenGraphics, getButtonFrame(3, 0), getSpriteWidth(3), getSpriteHeight(3), 0, 0, 0);
												drawDirectionPad();
												drawStatusBar();
											}
										}
									}
								}
							}

							case 5 -> drawDialogScreen();

							case 7 -> {
								drawTransitionScreen();
							}

							case 8 -> {
								drawPauseMenu();
							}

							case 9 -> {
								if (activeTask == null && !fadeEnabled) {
									// Pressed arrows shift by 5 px.
									sprites[68].drawFrame(backGraphics, 26, getSpriteWidth(15) + (getSpriteOffsetX(15) >> 1), (getSpriteOffsetY(15) >> 1) + (dialog.isPressed(2) ? 5 : 0), 0, 0, 0);
									sprites[68].drawFrame(backGraphics, 27, getSpriteWidth(14) + (getSpriteOffsetX(14) >> 1), 480 - (getSpriteOffsetY(14) >> 1) + (dialog.isPressed(8) ? 5 : 0), 0, 0, 0);
									sprites[68].drawFrame(backGraphics, 28, (getSpriteOffsetX(12) >> 1) + (dialog.isPressed(4) ? 5 : 0), getSpriteHeight(12) + getSpriteOffsetY(12) >> 1, 0, 0, 0);
									sprites[68].drawFrame(backGraphics, 29, 800 - (getSpriteOffsetX(13) >> 1) + (dialog.isPressed(6) ? 5 : 0), getSpriteHeight(13) + getSpriteOffsetY(13) >> 1, 0, 0, 0);
									drawMapControls();
								}
							}

							case 10 -> {
								if (core != null && core.isAlive()) {
									sprites[68].drawFrame(backGraphics, 26, getSpriteWidth(15) + (getSpriteOffsetX(15) >> 1), (getSpriteOffsetY(15) >> 1) + (dialog.isPressed(2) ? 5 : 0), 0, 0, 0);
									sprites[68].drawFrame(backGraphics, 27, getSpriteWidth(14) + (getSpriteOffsetX(14) >> 1), 480 - (getSpriteOffsetY(14) >> 1) + (dialog.isPressed(8) ? 5 : 0), 0, 0, 0);
									sprites[68].drawFrame(backGraphics, 28, (getSpriteOffsetX(12) >> 1) + (dialog.isPressed(4) ? 5 : 0), getSpriteHeight(12) + getSpriteOffsetY(12) >> 1, 0, 0, 0);
									sprites[68].drawFrame(backGraphics, 29, 800 - (getSpriteOffsetX(13) >> 1) + (dialog.isPressed(6) ? 5 : 0), getSpriteHeight(13) + getSpriteOffsetY(13) >> 1, 0, 0, 0);
									drawMoveControls();
								}
							}

							case 11 -> {
								sprites[68].drawFrame(screenGraphics, 26, getSpriteWidth(15) + (getSpriteOffsetX(15) >> 1), (getSpriteOffsetY(15) >> 1) + (dialog.isPressed(2) ? 5 : 0), 0, 0, 0);
								sprites[68].drawFrame(screenGraphics, 27, getSpriteWidth(14) + (getSpriteOffsetX(14) >> 1), 480 - (getSpriteOffsetY(14) >> 1) + (dialog.isPressed(8) ? 5 : 0), 0, 0, 0);
							}

							default -> {
							}
						}

						drawOverlay();
					}

					// Stamp only when unset, so repeated pause events keep the earliest start
					// time. Event 0 of this state consumes the stamp.
					if (event == 4 && elapsedTime == 0L) {
						elapsedTime = System.currentTimeMillis();
					}

					// Event 5 marks the state busy.
					if (event == 5) {
						busy = true;
					}

					if (event == 3 && elapsedTime == 0L) {
						elapsedTime = System.currentTimeMillis();
					}
				}

				case 11 -> handleIntroState(event);

				case 12 -> handleVersionState(event);

				case 13 -> updateControlScreen(event);

				case 15 -> handleExitState(event);

				case 16 -> updateMainMenu(event);

				case 18 -> updateLevelSelect(event);

				case 19 -> updateShopMenu(event);

				case 21 -> updateInfoScreen(event);

				case 22 -> updateOptionsMenu(event);

				case 23 -> updateGameMenu(event);

				default -> {
				}
			}
		} catch (Exception ignored) {
		}
	}

}
