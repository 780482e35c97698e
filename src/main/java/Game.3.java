/*
 * Holds the game's shared state in static fields and runs its staged loading through
 * runScriptStep, which performs one numbered step per call and then moves scriptIndex on by one
 * until it reaches scriptEnd. The mode field picks one of three sequences. Mode 0 loads start-up
 * tables, strings, sprite slots and the scene; mode 1 rebuilds a level's actors, layers, sprite
 * data, map sizes and animation tables; mode 2 releases the scene and actors. Steps depend on the
 * order they run in: for example, steps 5 to 9 of mode 0 keep using the resource that step 4
 * selected, and they never select one themselves.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
	public static int state;
	private static boolean paused;
	static boolean dirty;
	private static String currentText;
	private static int stepCounter;
	private static int lastChoice;
	private static int mode;
	private static int pendingAction;
	/**
	 * Number of the next loading step to run; it is read together with mode and stops moving once
	 * it reaches scriptEnd.
	 */
	private static int scriptIndex;
	private static int scriptEnd;
	private static boolean busy;
	/**
	 * Set when the sequence reaches scriptEnd; from then on runScriptStep no longer advances
	 * scriptIndex.
	 */
	private static boolean fadeOut;
	private static byte[] data;
	private static int[] optionsMenuIds;
	private static int[] savedSelections;
	public static int[] entries;
	public static int menuSelection;
	public static int scrollOffset;
	public static boolean bloodEnabled;
	private static byte[] tileData;
	private static int[] cooldowns;
	static int gameState;
	static byte[] mapData;
	/**
	 * Rows are indexed by gameState: [0] and [2] are sceneActors slots, [1] and [3] their entry
	 * ids, and -1 in a slot position skips that pair.
	 */
	private static byte[][] entryTable;
	private static byte[] musicIds;
	private static byte[] fontIndex;
	private static byte[] scriptIds;
	private static byte[] objectData;
	/**
	 * Each row is indexed by gameState and holds groups of four bytes: sceneActors slot (or -1),
	 * placed-sprite entry id, base entry for sprite data, and one further byte.
	 */
	public static final byte[][] actorScripts;
	private static byte[][] backups;
	private static boolean cheatEnabled;
	private static boolean[] actorActive;
	private static long timeStamp;
	/**
	 * Filled once from type-1004 records, indexed by each record's fifth value.
	 */
	private static short[][] animFrames;
	private static short[][] animDurations;
	public static Screen activeScreen;
	public static boolean forceRender;
	/**
	 * Per animation, each frame's bytes copied from the step-11 data, followed by a two-byte body
	 * offset stored low byte first.
	 */
	public static byte[][][] animFrames2;
	public static short[] animIds;
	/**
	 * Operand byte counts for opcodes 100 and above, looked up by opcode minus 100.
	 */
	static final byte[] opcodeSizes;
	public static boolean enabled;
	public static int counter;
	public static boolean optionSet;
	private static int alpha;
	private static Image logoImage;
	private static Image barImage;
	public static int tickCount;
	public static int cursor;
	public static int selection;
	public static Unit unit;
	public static Controller controller;
	/**
	 * Map geometry built in mode 1 step 9; see that step for the layout.
	 */
	public static int[] mapSize;
	private static byte[] backgroundData;
	private static int[] preloadIds;
	private static int[] lateIds;
	public static Unit[] units;
	private static int[] activeIds;
	private static short[] shortData;
	public static int flags;
	/**
	 * The loops in runScriptStep walk indices 0 to 67 of this array.
	 */
	public static Level[] actors;
	public static Level[] sceneActors;
	private static Image backBuffer2;
	static String message;
	static int resultCode;
	static int screenWidth = 320;
	static int screenHeight = 240;
	private long lastUpdate;
	private static Game instance;
	private static int[] sineValues;
	private static int[] sqrtValues;
	/**
	 * Stream that readStreamByte and readFully read from; it is swapped in while the string table
	 * loads.
	 */
	private static InputStream dataStream;
	private static byte[][] stringData;

	/**
	 * Stores the choice and the step counter together and touches nothing else.
	 */
	private static void setTarget(int choice, int step) {
		stepCounter = step;
		lastChoice = choice;
	}

	static boolean canPlay() {
		// True only when all six conditions hold at once: a ready active screen, forceRender set,
		// state 10, a current unit target, and no lock.
		if (activeScreen != null && forceRender && state == 10 && activeScreen.ready
				&& Unit.currentTarget != null && !isLocked()) {
			return true;
		} else {
			return false;
		}
	}

	// Performs one step of the staged loading sequence for the current mode.
	private static void runScriptStep() {
		// Every exception thrown inside a step is swallowed, and the index still advances below,
		// so a failing step is skipped rather than retried.
		try {
			if (mode == 0) {
				// Step 10 selects "/6" and prepares script 0, steps 11 to 25 prepare scripts 1 to
				// 15, and step 26 finishes. The switch further down has no case for these indices.
				if (scriptIndex >= 10 && scriptIndex <= 26) {
					if (scriptIndex == 10) {
						selectResource("/6");
						initScripts();
						ensureScript(0);
					} else if (scriptIndex == 26) {
						finishStep();
					} else {
						ensureScript(scriptIndex - 10);
					}
				}
				if (scriptIndex >= 28 && scriptIndex <= 60) {
					if (scriptIndex == 28) {
						String path = "/0";
						// The string table is read only once. Its layout is a count byte, then for
						// each string a size byte and that many bytes; for example, count 2 with
						// sizes 3 and 1 consumes 7 bytes.
						if (stringData == null) {
							InputStream previousStream = dataStream;
							dataStream = openResource(path);
							int count;
							stringData = new byte[count = readStreamByte()][];
							for (int i = 0; i < count; i++) {
								int size = readStreamByte();
								stringData[i] = new byte[size];
								readFully(stringData[i], 0, size);
							}
							try {
								dataStream.close();
							} catch (Exception ignored) {}
							// Restoring the earlier stream after the close lets a caller that was
							// mid-read keep using it.
							dataStream = previousStream;
						}
						Sprite.init(32);
						cooldowns = new int[23];
						initSlot(0);
						isSlotReady(0);
					} else if (scriptIndex != 60) {
						// Steps 29 to 59 set up slots 1 to 31; step 60 does nothing.
						initSlot(scriptIndex - 28);
						isSlotReady(scriptIndex - 28);
					}
				} else {
					switch (scriptIndex) {
						case 1 :
							Effects.reset();
							Effects.init();
							break;
						case 2 :
							selectResource("/1");
							// Both objects come from "/1", which step 2 just selected: object 1
							// first, then object 0.
							sineValues = (int[]) loadObject(1);
							sqrtValues = (int[]) loadObject(0);
							finishStep();
							break;
						case 3 :
							loadPage("/EN", 0);
							break;
						case 4 :
							selectResource("/4");
							break;
						case 5 :
							loadLayer(4);
							break;
						case 7 :
							loadLayer(14);
							break;
						case 8 :
							loadLayer(27);
							loadLayer(7);
							loadLayer(30);
							loadLayer(65);
							break;
						case 9 :
							loadLayer(5);
							finishStep();
							break;
						default :
							break;
						case 61 :
							selectResource("/13");
							byte[] bytes;
							Image.createImage(bytes = loadEntry(0), 0, bytes.length);
							finishStep();
							SceneLoader.initScene(GloftMC4M.instance, instance, screenWidth, screenHeight);
							break;
						case 62 :
							pendingAction = 4;
							pendingAction = 2;
							break;
					}
				}
			} else if (mode == 1) {
				// Step 13 selects "/4" and loads layer 0, steps 14 to 80 load layers 1 to 67, and
				// step 81 finishes.
				if (scriptIndex >= 13 && scriptIndex <= 81) {
					if (scriptIndex == 13) {
						selectResource("/4");
						loadLayer(0);
					} else if (scriptIndex == 81) {
						finishStep();
						int index = 0;
						// Packs the indices of loaded actors to the front of activeIds; for
						// example, if only actors 0, 3 and 5 are present, it gets 0, 3, 5 and its
						// later entries keep their old values.
						for (int i = 0; i < 68; i++) {
							if (actors[i] != null) {
								activeIds[index++] = i;
							}
						}
					} else {
						loadLayer(scriptIndex - 13);
					}
				} else {
					switch (scriptIndex) {
						case 0 :
							resetGame();
							// Only actors whose flag is clear are released; flagged actors survive
							// into the new level.
							for (int i = 0; i < 68; i++) {
								if (!hasFlag(i) && actors[i] != null) {
									actors[i].release();
									actors[i] = null;
								}
							}
							if (gameState == 1) {
								cheatEnabled = true;
							}
							resetActors();
							break;
						case 1 :
							// Kind-three states use page 10 and kind-four states page 11; any
							// other state takes its page number from objectData.
							if (isKindThree(gameState)) {
								loadPage("/EN", 10);
							} else if (isCurrentKindFour()) {
								loadPage("/EN", 11);
							} else {
								loadPage("/EN", 0 + objectData[gameState]);
							}
							break;
						case 2 :
							selectResource("/5");
							Player.keys = (int[]) loadObject(0);
							shortData = (short[]) loadObject(1);
							finishStep();
							break;
						case 3 :
							if (sceneActors == null) {
								sceneActors = new Level[5];
							}
							if (isKindOne(gameState)) {
								// Because the index is incremented after this step, the next call
								// runs step 10. This skips scene-actor placement, sprite data and
								// map sizing, and a blank 320 by 240 image stands in for the
								// background.
								scriptIndex = 9;
								backBuffer2 = Image.createImage(320, 240);
							} else {
								selectResource("/11");
								if (entryTable[gameState][0] != -1) {
									Level level = loadPlacedSprite(entryTable[gameState][1], 0, 0, 0, false, true);
									sceneActors[entryTable[gameState][0]] = level;
								}
							}
							break;
						case 4 :
							if (entryTable[gameState][2] != -1) {
								sceneActors[entryTable[gameState][2]] = loadPlacedSprite(entryTable[gameState][3], 1, 0, 0, true, true);
							}
							break;
						case 5 :
							// Kind-four states place the sprite in slot 2 and set mode 1 on it;
							// the others use slot 1.
							if (actorScripts[gameState][0] != -1) {
								if (isCurrentKindFour()) {
									sceneActors[actorScripts[gameState][0]] = loadPlacedSprite(actorScripts[gameState][1], 2, 0, 0, true, true);
									sceneActors[actorScripts[gameState][0]].setMode(1);
								} else {
									sceneActors[actorScripts[gameState][0]] = loadPlacedSprite(actorScripts[gameState][1], 1, 0, 0, true, true);
								}
							}
							break;
						case 6 :
							if (actorScripts[gameState][4] != -1) {
								if (isCurrentKindFour()) {
									sceneActors[actorScripts[gameState][4]] = loadPlacedSprite(actorScripts[gameState][5], 2, 0, 0, true, true);
									sceneActors[actorScripts[gameState][4]].setMode(1);
								} else {
									sceneActors[actorScripts[gameState][4]] = loadPlacedSprite(actorScripts[gameState][5], 1, 0, 0, true, true);
								}
							}
							break;
						case 7 :
							if (gameState != 0 && gameState != 1) {
								// Starts at the third group, because groups at 0 and 4 were
								// handled in steps 5 and 6; states 0 and 1 place no further
								// actors.
								for (int i = 8; i < actorScripts[gameState].length; i += 4) {
									byte id;
									if ((id = actorScripts[gameState][i]) != -1) {
										if (isCurrentKindFour()) {
											sceneActors[id] = loadPlacedSprite(actorScripts[gameState][i + 1], 2, 0, 0, true, true);
											sceneActors[id].setMode(1);
										} else {
											sceneActors[id] = loadPlacedSprite(actorScripts[gameState][i + 1], 1, 0, 0, true, true);
										}
									}
								}
							}
							finishStep();
							break;
						case 8 :
							selectResource("/9");
							Sprite.reset();
							// Each group's sprite data comes from three consecutive entries,
							// base+2, base and base+1. Slot id 0 uses load and any other slot uses
							// loadAlt.
							for (int i = 0; i < actorScripts[gameState].length; i += 4) {
								byte id;
								if ((id = actorScripts[gameState][i]) != -1) {
									byte[] extraData = loadEntry(actorScripts[gameState][i + 2] + 2);
									byte[] baseData = loadEntry(actorScripts[gameState][i + 2]);
									byte[] nextData = loadEntry(actorScripts[gameState][i + 2] + 1);
									Level owner = sceneActors[actorScripts[gameState][i]];
									if (id == 0) {
										Sprite.load(id, extraData, baseData, nextData, owner);
									} else {
										Sprite.loadAlt(id, extraData, baseData, nextData, owner);
									}
									if (gameState != 2 && gameState != 7 && gameState != 10) {
										// The size is frames[id][5] times frames[id][6] shifted
										// right by 9; for example, 640 and 480 give 307200 / 512 =
										// 600 bytes.
										byte[] buffer = new byte[Sprite.frames[id][5] * Sprite.frames[id][6] >> 9];
										Sprite.prepare(id);
										Sprite.fill(id, buffer);
									}
									// States 0 and 1 stop after the group at index 4 if that group
									// has a slot.
									if ((gameState == 0 || gameState == 1) && i == 4) {
										break;
									}
								}
							}
							finishStep();
							backBuffer2 = Sprite.images[0][0];
							break;
						case 9 : {
							selectResource("/10");
							byte index;
							if ((index = musicIds[gameState]) >= 0) {
								backgroundData = loadEntry(index);
							}
							finishStep();
							if (mapSize != null) {
								mapSize = null;
							}
							(mapSize = new int[10])[0] = Sprite.frames[0][5];
							mapSize[1] = Sprite.frames[0][6];
							mapSize[3] = mapSize[0] / 20;
							mapSize[4] = mapSize[1] / 20;
							mapSize[9] = mapSize[3] * mapSize[4];
							mapSize[5] = 0;
							mapSize[6] = 0;
							mapSize[7] = mapSize[0] - 320;
							mapSize[8] = mapSize[1] - 240;
							break;
						}
						case 10 : {
							selectResource("/7");
							byte index;
							if ((index = fontIndex[gameState]) >= 0) {
								mapData = loadEntry(index);
							}
							byte[] table = loadEntry(0);
							// Parsed only once. Each record is a count byte followed by that many
							// two-byte values. Type 1004 records go into animFrames, type 1006
							// records are kept in order, at most 100 of them, and others are
							// dropped.
							if (animFrames == null || animDurations == null) {
								short[] record;
								int i = 0;
								animFrames = new short[7][];
								int j = 0;
								short[][] pending = new short[100][];
								while (i < table.length) {
									int start = i;
									i++;
									int count;
									record = new short[count = table[start] & 255];
									for (int k = 0; k < count; k++) {
										record[k] = readShortAt(table, i);
										i += 2;
									}
									short type;
									if ((type = record[0]) == 1004) {
										animFrames[record[4]] = record;
									} else if (type == 1006) {
										pending[j++] = record;
									}
								}
								animDurations = new short[j][];
								for (int start = 0; start < j; start++) {
									animDurations[start] = pending[start];
								}
							}
							finishStep();
							break;
						}
						case 11 : {
							selectResource("/8");
							byte index;
							if ((index = scriptIds[gameState]) >= 0) {
								byte[] animData = loadEntry(index);
								int i = 0;
								i++;
								short count;
								// Layout: a count byte, then per animation an id short, a
								// frame-total byte and two skipped bytes; each frame has a kind
								// byte, one more byte, two extra for kinds 2 and 3, and a
								// body-count short.
								animFrames2 = new byte[count = (short) (255 & animData[0])][][];
								animIds = new short[count];
								for (int j = 0; j < count; j++) {
									animIds[j] = readShortAt(animData, i);
									i += 2;
									byte frameTotal = animData[i++];
									i += 2;
									animFrames2[j] = new byte[frameTotal][];
									int[] offsets = new int[frameTotal];
									for (int k = 0; k < frameTotal; k++) {
										int start = i;
										byte kind = animData[i++];
										i++;
										switch (kind) {
											case 2 :
												i += 2;
												break;
											case 3 :
												i += 2;
												break;
											default :
												break;
										}
										short frameCount = readShortAt(animData, i);
										i += 2;
										int bodyStart = i;
										// Skip over each opcode and its operands to find the end of the frame.
										for (int m = 0; m < frameCount; m++) {
											i += 2;
											// Each body entry is two bytes plus an op count,
											// followed by that many ops with their operands.
											byte opCount = animData[i++];
											for (int q = 0; q < opCount; q++) {
												int op;
												if ((op = animData[i++] & 255) >= 100) {
													i += opcodeSizes[op - 100];
												} else {
													switch (op) {
														case 11 :
														case 12 :
														case 21 :
														case 31 :
														case 41 :
															i += 2;
															i += 2;
															break;
														case 22 :
														case 42 :
															i += 3;
															break;
														case 23 :
														case 24 :
														case 43 :
														case 44 :
															i += 4;
															break;
														case 32 :
															i += 2;
															break;
														case 34 :
														case 35 :
														case 36 :
															// Advances 4, 6 or 8 bytes for ops 34, 35 and 36.
															i += ((op - 34) % 3 + 1 << 1) + 2;
															break;
														case 37 :
														case 38 :
														case 39 :
															// Advances 2, 4 or 6 bytes for ops 37, 38 and 39.
															i += (op - 34) % 3 + 1 << 1;
															break;
														default :
															break;
													}
												}
											}
										}
										int len = i - start;
										animFrames2[j][k] = new byte[len + 2];
										// The body offset is measured from the frame's first byte;
										// for a kind-2 frame the body starts 6 bytes in, so the
										// trailer holds 6 then 0.
										offsets[k] = bodyStart - start;
										System.arraycopy(animData, start, animFrames2[j][k], 0, len);
										animFrames2[j][k][len] = (byte) offsets[k];
										animFrames2[j][k][len + 1] = (byte) (offsets[k] >> 8);
									}
								}
							}
							finishStep();
							// Two translucent overlay images are built once, for kind-one states
							// only: a 5 by 240 strip and a 310 by 5 bar. When blood is off, they
							// use the second colour at alpha 85.
							if (isKindOne(gameState) && logoImage == null) {
								int color = 16711680;
								if (!bloodEnabled) {
									color = 10017639;
									alpha = 85;
								}
								int[] pixels = new int[1200];
								for (int p = 0; p < pixels.length; p++) {
									// Alpha is a percentage scaled to 0..255. For example, 85
									// gives 255 * 85 / 100 = 216. When bloodEnabled is set, alpha keeps
									// whatever value it already holds.
									pixels[p] = 255 * alpha / 100 << 24 | color;
								}
								int height = 240;
								int width = 5;
								logoImage = Image.createRGBImage(pixels, width, height, true);
								int[] pixels2 = new int[1600];
								for (int p = 0; p < pixels2.length; p++) {
									pixels2[p] = 255 * alpha / 100 << 24 | color;
								}
								int barHeight = 5;
								int barWidth = 310;
								barImage = Image.createRGBImage(pixels2, barWidth, barHeight, true);
							}
							break;
						}
						case 12 : {
							loadFlags(mapData);
							int[] ids;
							if (gameState == 0) {
								ids = new int[]{15, 34, 47, 48, 45};
							} else {
								ids = new int[0];
							}
							preloadIds = ids;
							int[] lateList;
							if (gameState == 0) {
								lateList = new int[]{16, 36, 38, 43, 49, 50};
							} else {
								lateList = null;
							}
							lateIds = lateList;
							// In state 0, exactly one list is deactivated: the preload list when
							// locked, otherwise the late list. In other states the preload list is
							// empty.
							if (isLocked() || gameState != 0) {
								for (int i = 0; i < preloadIds.length; i++) {
									actorActive[preloadIds[i]] = false;
								}
							}
							if (gameState == 0 && !isLocked()) {
								for (int i = 0; i < lateIds.length; i++) {
									actorActive[lateIds[i]] = false;
								}
							}
							if (gameState > 0) {
								// Clears the bit of value 2 for every state above 0.
								flags &= -3;
							}
							if (gameState == 0) {
								actorActive[51] = false;
							}
							break;
						}
						case 82 : {
							selectResource("/2");
							short[] shorts = (short[]) loadObject(0);
							finishStep();
							// Actor 66 must already exist here; otherwise the exception is
							// swallowed and the data is lost.
							actors[66].setData(shorts);
							break;
						}
						case 83 :
							selectResource("/12");
							// Each backup row is [actor index, slot, entry]; rows whose actor is
							// not loaded are skipped.
							for (int i = 0; i < backups.length; i++) {
								if (actors[backups[i][0]] != null) {
									actors[backups[i][0]].setSlotData(backups[i][1], loadEntry(backups[i][2]));
								}
							}
							finishStep();
							break;
						case 84 :
							loadSpawns();
							Effects.buffer = new int[4675];
							break;
						case 85 :
							loadScript(mapData, 0);
							break;
						case 86 :
							// Sets the bit of value 64 before initLevel runs.
							flags |= 64;
							initLevel(false);
							break;
						default :
							break;
					}
				}
			} else if (mode == 2) {
				switch (scriptIndex) {
					case 0 :
						Unit.reset();
						resetGame();
						break;
					case 1 :
						releaseScene();
						break;
					case 2 :
						for (int i = 0; i < 68; i++) {
							if (!hasFlag(i)) {
								if (actors[i] != null) {
									actors[i].release();
								}
								actors[i] = null;
							}
						}
						resetActors();
						break;
					case 3 :
						selectResource("/4");
						actors[3] = loadSprite(6, 0, false, false);
						finishStep();
						savedSelections[0] = 0;
						savedSelections[2] = 0;
						break;
					default :
						break;
				}
			}
		} catch (Exception ignored) {}
		// Once fadeOut is set, the index stops moving, so a further call would run the step at
		// scriptEnd again.
		if (!fadeOut) {
			if (scriptIndex >= scriptEnd) {
				fadeOut = true;
				return;
			}
			scriptIndex++;
		}
	}

	/**
	 * Releases and clears the five scene actors and sprite slots 0 to 4, drops the background
	 * image and clears all units.
	 */
	private static void releaseScene() {
		if (sceneActors != null) {
			for (int i = 0; i < sceneActors.length; i++) {
				if (sceneActors[i] != null) {
					sceneActors[i].release();
					sceneActors[i] = null;
				}
			}
		}
		for (int i = 0; i < 5; i++) {
			Sprite.clear(i);
		}
		backBuffer2 = null;
		Unit.clearAll();
	}

	private static Level loadSprite(int id, int slot, boolean persistent, boolean raw) {
		// The raw argument is not passed on; false is always used, so this path gets the id-7 and
		// bit-set adjustments below.
		return loadPlacedSprite(id, slot, 0, 0, persistent, false);
	}

	private static Level loadPlacedSprite(int id, int slot, int offsetX, int offsetY, boolean persistent, boolean raw) {
		Level level;
		(level = new Level()).load(loadEntry(id), 0);
		// Step-placed scene actors pass raw as true, so they skip both adjustments.
		if (id == 7 && !raw) {
			level.setLayerFlag(0, 1);
		}
		if (isBitSet(id) && !raw) {
			level.setAnchor(0);
		}
		return level;
	}

}
