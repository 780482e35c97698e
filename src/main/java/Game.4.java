/*
 * Holds the game's shared state in static fields and provides the helpers that act on it.
 * loadLayer fills the actors table one slot at a time and edits each sprite's palette by slot
 * number, bloodEnabled and the kind of the current state. The menu helpers keep entries,
 * entryCount, menuSelection, scrollOffset and visibleRows consistent with each other. loadScript
 * turns packed level records into units. requestSlot, requestVibrate and playSlot start slots
 * through Sprite, using per-slot bytes in tileData and a frame cooldown. The is* predicates test
 * gameState, either directly or through its kind code in levelData.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
	
	public static int state;
	private static boolean paused;
	private static boolean aborted;
	static boolean dirty;
	static boolean savePending;
	public static Sprite hud;
	private static String currentText;
	/**
	 * Per-slot request bits read by isSlotReady: bits 1 or 4 ask for a load, bits 2 or 8 ask for a
	 * release, and 0 means nothing is pending.
	 */
	private static byte[] data;
	private static int[] optionsMenuIds;
	/**
	 * Saved selection for each menu, read by setEntries through its index argument.
	 */
	private static int[] savedSelections;
	/**
	 * Menu entry ids. The low 28 bits hold the id, and bit 31 marks an entry that moveSelection
	 * skips and removeEntry sets.
	 */
	public static int[] entries;
	public static int menuSelection;
	public static int scrollOffset;
	private static int entryCount;
	private static int visibleRows;
	static TextPanel renderer;
	private static byte[][] scripts;
	public static boolean soundEnabled;
	public static boolean musicEnabled;
	/**
	 * Holds the slot last started by requestVibrate, or -1 after stopSlot.
	 */
	private static int keyMask;
	public static boolean bloodEnabled;
	/**
	 * Four bytes per slot: byte 0 is the priority compared in requestSlot, and a zero byte 3
	 * disables the slot.
	 */
	private static byte[] tileData;
	/**
	 * Indexed by slot - 9, this holds the frameTime before which requestSlot will not play that
	 * slot again.
	 */
	private static int[] cooldowns;
	private static byte[] stageFlags;
	static Player player;
	static int gameState;
	static byte[] mapData;
	static int loadStage;
	/**
	 * Kind code for each gameState value, tested by isKindOne, isCurrentKindTwo and the other kind
	 * predicates.
	 */
	private static byte[] levelData;
	public static final byte[][] actorScripts;
	private static byte[][] backups;
	private static boolean cheatEnabled;
	/**
	 * loadLayer loads a slot only while its flag here is true.
	 */
	private static boolean[] actorActive;
	private static Unit[] sprites2;
	private static long startTime;
	public static Animation activeScreen;
	public static boolean soundOn;
	public static short[] animIds;
	public static int ammo;
	public static int health;
	public static int frameCount;
	public static int actorCount;
	public static int activeItem;
	static int keysDown;
	public static int[] actorList;
	public static int cameraTilt;
	public static Unit cursorSprite;
	public static Waypoint dialog;
	public static boolean[] debugFlags;
	private static String[] labels;
	/**
	 * Sprites by slot. loadLayer fills a slot only while it is null, and freeLayer empties it
	 * again.
	 */
	public static Level[] actors;
	private static boolean redrawNeeded;
	private static int lastBgm;
	static String currentMessage;
	public static Graphics graphics = null;
	static boolean isPaused;
	static int frameTime;
	private static byte[][] stringData;
		
		
		/**
		 * Does nothing when the slot is already loaded or inactive, so repeated calls are cheap.
		 * The shared Level.tileBuffer of 11000 bytes is allocated before the first load. Slots
		 * without a case of their own load with arguments (1, true, true).
		 */
		private static void loadLayer(int i) {
			if (actors[i] == null && actorActive[i]) {
				if (Level.tileBuffer == null) {
					Level.tileBuffer = new byte[11000];
				}
				switch (i) {
					default:
						actors[i] = loadSprite(i, 1, true, true);
						break;
					
					case 4:
					case 5:
					case 9:
					case 16:
					case 19:
					case 24:
					case 26:
					case 28:
					case 35:
					case 42:
					case 44:
					case 46:
					case 48:
					case 49:
					case 59:
					case 67:
				
					// In a kind-four state, slot 49 loads with 2 instead of 1 as its second
					// argument, as slots 36, 50, 51, 54 and 55 also do.
					if (i == 49 && isCurrentKindFour()) {
						actors[i] = loadSprite(i, 2, false, false);
					} else {
						actors[i] = loadSprite(i, 1, false, false);
					}
					// col stays 0 except for slot 5. Slot 5 replaces its own key colour with col,
					// while every other slot in this group turns RGB 0 into 0x80000000.
					int col = 0;
					if (i == 5) {
						col = -1442822813;
						replaceColor(actors[i], 17763, col);
					}
					else {
						replaceColor(actors[i], 0, 0x80000000);
					}
					switch (i) {
						default:
							break;
						
						case 5:
							break;
						
						case 46:
							actors[i].setFrames(1, 2);
							break;
						
						case 49:
							break;
						
						case 4:
							if (!bloodEnabled)
							{
								// 248 << 16 | 8 << 8 | 8 is 0xF80808, and the second colour is
								// 0xE81000. They are cleared only while bloodEnabled is false.
								clearColumn(actors[i], 248 << 16 | 8 << 8 | 8, col);
								clearColumn(actors[i], 232 << 16 | 16 << 8 | 0, col);
							}
							actors[i].remapColor(0, 114, -1);
							actors[i].reset();
							actors[i].setRange(0, actors[i].frames - 1);
							break;
						
						case 16:
							break;
						
						case 44:
							actors[i].reset();
							actors[i].setRange(0, actors[i].frames - 1);
							break;
						
						case 35:
							// Slot 35 is left alone in kind-one states. Otherwise it plays in
							// state 7 and is reset in any other state.
							if (!isKindOne(gameState)) {
								if (isStateSeven()) {
									actors[i].play();
								} else {
									actors[i].reset();
								}
							}
							break;
						
						case 24:
						case 48:
						case 67:
							actors[i].setFrames(0, 1);
							break;
						
						case 59:
							actors[i].setFrames(0, 1);
							break;
						
						case 13:
						case 42:
							if (i == 13 && isKindOne(gameState)) {
								actors[i].setFrames(0, 1);
							} else if (i == 13 && isStateSeven()) {
								actors[i].setFrames(0, 1);
							} else {
								actors[i].setFrames(0, 1);
							}
							break;
						
						case 19:
							actors[i].setFrames(0, 1);
							break;
						
						case 9:
							// Without blood, the two red tones are zeroed as for slot 4. In any
							// state but 7 the sprite is also reset.
							if (!bloodEnabled) {
								clearColumn(actors[i], 160 << 16 | 0 << 8 | 0, col);
								clearColumn(actors[i], 240 << 16 | 0 << 8 | 0, col);
							}
							if (!isStateSeven()) {
								actors[i].reset();
							}
							break;
					}
					break;
					
					case 7:
					case 65:
						actors[i] = loadSprite(i, 1, false, false);
						actors[i].setFrames(0, 1);
						break;
					
					case 8:
					case 21:
						actors[i] = loadSprite(i, 1, false, false);
						replaceColor(actors[i], 0, 0x80000000);
						break;
					
					case 10:
					case 25:
						actors[i] = loadSprite(i, 1, false, false);
						actors[i].play();
						break;
					
					case 12:
						actors[i] = loadSprite(i, 3, true, true);
						break;
					
					case 13:
						actors[i] = loadSprite(i, 1, false, false);
						actors[i].setFrames(0, 1);
					// remapColor runs only when the current state is kind one and gameState is not
					// 4.
					if (isKindOne(gameState) || isStateSeven()) {
						if (isKindOne(gameState)) {
							// !StateFour
							if (!isStateFour()) {
								actors[i].remapColor(0, 3, -1);
							}
						}
					}
					
					break;
					
					case 14:
						actors[i] = loadSprite(i, 1, false, false);
						break;
					
					case 17:
						actors[i] = loadSprite(i, 1, false, false);
						break;
					
					case 18:
					case 22:
					case 31:
						actors[i] = loadSprite(i, 1, false, false);
						actors[i].play();
						break;
					
					case 20:
						actors[i] = loadSprite(i, 1, false, false);
						break;
					
					case 23:
						actors[i] = loadSprite(i, 1, false, false);
						replaceColor(actors[i], 0, 0x80000000);
						break;
					
					case 27:
						actors[i] = loadSprite(i, 1, false, false);
					// swap two palette entries of the first frame for translucent ones
					for (int p = 0; p < actors[i].pixels[0][0].length; p++) {
						switch (actors[i].pixels[0][0][p]) {
							case 0xff000000:
								actors[i].pixels[0][0][p] = 0xcc000000;
								break;
							
							case 0xff0e0e0e:
								actors[i].pixels[0][0][p] = 0x7f0e0e0e;
								break;
						}
					}
					
					break;
					
					case 29:
						actors[i] = loadSprite(i, 1, false, false);
						actors[i].reset();
						actors[i].setRange(0, actors[i].frames - 1);
						// The frame range covers every frame, and the last frame alone gets alpha
						// 128.
						actors[i].setAlpha(actors[i].frames - 1,128);
						break;
					
					case 30:
					case 43:
					case 62:
					case 66:
						actors[i] = loadSprite(i, 1, false, false);
						break;
					
					case 33:
						actors[i] = loadSprite(i, 1, false, false);
						replaceColor(actors[i], 0, 0x80000000);
						break;
					
					case 34:
						// The third argument is true for every gameState except 0.
						actors[i] = loadSprite(i, 1, gameState != 0, false);
						break;
					
					case 36:
					case 50:
					case 51:
					case 54:
					case 55:
						if (isCurrentKindFour()) {
							actors[i] = loadSprite(i, 2, true, true);
						} else {
							actors[i] = loadSprite(i, 1, true, true);
						}
						break;
					
					case 38:
						if (isKindOne(gameState)) {
							// !bloodEnabled
							if (!bloodEnabled) {
								actors[i] = loadSprite(i, 1, false, false);
								replaceColor(actors[i], 204 << 16 | 0 << 8 | 0, 0);
								replaceColor(actors[i], 182 << 16 | 0 << 8 | 1, 0);
							} else {
								actors[i] = loadSprite(i, 1, false, false);
							}
						} else {
							// !bloodEnabled
							if (!bloodEnabled) {
								actors[i] = loadSprite(i, 1, false, false);
								replaceColor(actors[i], 204 << 16 | 0 << 8 | 0, 0);
								replaceColor(actors[i], 182 << 16 | 0 << 8 | 1, 0);
							} else {
								// Only a non-kind-one state with bloodEnabled set loads slot 38 with
								// both flags true.
								actors[i] = loadSprite(i, 1, true, true);
							}
						}
						
						break;
					
					case 47:
						actors[i] = loadSprite(i, 1, false, false);
						break;
					
					case 61:
						actors[i] = loadSprite(i, 1, true, false);
						break;
					
					case 64:
						actors[i] = loadSprite(i, 1, false, false);
						break;
				}
			}
		}
		
		/**
		 * Only the low 24 bits are compared, so a pixel matches whatever its alpha is, and the
		 * whole value, alpha included, is overwritten. For example, fromColor 0 matches both
		 * 0xff000000 and 0x00000000. Every frame from 0 to level.frames - 1 of pixels[0] is
		 * scanned.
		 */
		private static void replaceColor(Level level, int fromColor, int toColor) {
			int frameCount = level.frames;
			int frames[][] = level.pixels[0];
			for (int frame = 0; frame < frameCount; frame++) {
				for (int p = 0; p < frames[frame].length; p++) {
					if ((frames[frame][p] & 0xffffff) == fromColor) frames[frame][p] = toColor;
				}
			}
			
		}
		
		private static void clearColumn(Level level, int color, int j) {
			int frameCount = level.frames;
			int index = -1;
			// Finds the last palette index in frame 0 whose RGB equals color, then zeroes that index
			// in every frame of pixels[0]. If no index matches, nothing changes.
			for (int p = 0; p < level.pixels[0][0].length; p++) {
				if ((level.pixels[0][0][p] & 0xffffff) == color) {
					index = p;
				}
			}
			if (index == -1) {
				return;
			}
			for (int frame = 0; frame < frameCount; frame++) {
				level.pixels[0][frame][index] = 0;
			}
		}
		
		/**
		 * Releases the slot and sets it to null, so a later loadLayer reloads it. Calling this on
		 * an empty slot, or before actors exists, does nothing.
		 */
		static void freeLayer(int val) {
			if (actors != null) {
				if (actors[val] != null) {
					actors[val].release();
					actors[val] = null;
				}
			}
		}
		
		/**
		 * Returns true when the slot needs no more work. A load request that is not yet met
		 * returns false after one load attempt, so the caller polls again. A successful load
		 * clears only bit 1, and a failed load is swallowed and leaves the bits set, so the next
		 * call retries.
		 */
		private static boolean isSlotReady(int slot) {
			if (data[slot] == 0 || isDisabled(slot)) {
				return true;
			}
			if ((data[slot] & 5) != 0) {
				if (Sprite.isLoaded(slot)) {
					return true;
				}
				try {
					Sprite.load("/3", slot, false);
					data[slot] = (byte) (data[slot] & ~1);
				} catch (Exception exception) {
				}
				return false;
			}
			// A release request counts as done whether or not anything was loaded, and an
			// exception during release is ignored.
			if ((data[slot] & 0xa) != 0) {
				if (!Sprite.isLoaded(slot)) {
					return true;
				}
				try {
					Sprite.release(slot);
				} catch (Exception exception1) {
				}
				return true;
			}
			return false;
		}
		
		/**
		 * Overwrites the whole flag byte with a plain load request, and only when the slot is not
		 * already loaded.
		 */
		private static void markSlot(int slot) {
			if (Sprite.isLoaded(slot)) {
				return;
			}
			data[slot] = 1;
		}
		
		/**
		 * values must fit in entries. Selection is restored from the saved value and then brought
		 * into view. For example, with visibleCount 4 and a saved selection of 6, scrollOffset
		 * becomes 3, so rows 3 to 6 are shown.
		 */
		private static void setEntries(int index, int values[], int visibleCount) {
			int j = values.length;
			entryCount = j;
			for (int k = 0; k < j; k++) {
				entries[k] = values[k];
			}
			
			scrollOffset = 0;
			visibleRows = visibleCount;
			// A negative index starts at entry 0. Otherwise the start comes from savedSelections[index].
			menuSelection = (index < 0) ? 0 : savedSelections[index];
			if (menuSelection > entryCount) 
				menuSelection = 0;
			
			if (menuSelection > visibleRows - 1) 
				scrollOffset = menuSelection - (visibleRows - 1);
		}
		
		/**
		 * Returns true only when an entry whose id is i also has bit 31 set.
		 */
		public static boolean containsActive(int i) {
			for (int j = 0; j < entryCount; j++) {
				if ((entries[j] & 0xfffffff) == i && (entries[j] & 0x80000000) != 0) return true;
			}
			
			return false;
		}
		
		public static boolean isCurrent(int i) {
			int j;
			// Besides an exact match, a selected entry with id 101 also answers true when asked
			// about id 60.
			if ((j = entries[menuSelection] & 0xfffffff) != i && (j != 101 || i != 60)) return false;
			return true;
		}
		
		// marks matching entries as hidden; with shift set, the entries after them move up
		private static void removeEntry(int flag, boolean shift) {
			// After a match with shift set, every later position copies the one after it, up to
			// reading entries[entryCount]. entries therefore needs one element beyond entryCount.
			// entryCount drops by one however many entries matched.
			boolean removed = false;
			for (int j = 0; j < entryCount; j++) {
				if ((entries[j] & 0xfffffff) == flag) {
					entries[j] |= 0x80000000;
					if (shift) {
						removed = true;
					}
				}
				if (removed) {
					entries[j] = entries[j + 1];
				}
			}
			
			if (removed) {
				entryCount--;
				if (menuSelection >= entryCount) {
					menuSelection = 0;
				}
				if (menuSelection > visibleRows - 1) {
					scrollOffset = menuSelection - (visibleRows - 1);
				}
			}
		}
		
		/**
		 * Mask 1028 moves up and 2304 moves down, both wrapping around. In state 5, masks 4112 and
		 * 8256 also move the selection, but only from positions 3 and 2. Entries with bit 31 set
		 * are skipped. Scrolling keeps the selection visible: with visibleRows 4 and a selection
		 * that wraps from 0 to 9, scrollOffset becomes 6.
		 */
		private static void moveSelection() {
			int i = menuSelection;
			if (isJustPressed(1028) || state == 5 && menuSelection == 3 && isJustPressed(4112)) {
				clearInput();
				do {
					if (--menuSelection < 0) {
						menuSelection = entryCount - 1;
					}
				} while ((entries[menuSelection] & 0x80000000) == 0x80000000);
				if (menuSelection < scrollOffset) {
					scrollOffset = menuSelection;
				} else if (menuSelection >= scrollOffset + visibleRows) {
					scrollOffset = menuSelection - visibleRows + 1;
				}
				redrawNeeded = true;
			}
			if (isJustPressed(2304) || state == 5 && menuSelection == 2 && isJustPressed(8256)) {
				clearInput();
				do {
					if (++menuSelection >= entryCount) {
						menuSelection = 0;
					}
				} while ((entries[menuSelection] & 0x80000000) == 0x80000000);
				
				if (menuSelection < scrollOffset) {
					scrollOffset = menuSelection;
				} else if (menuSelection >= scrollOffset + visibleRows) {
					scrollOffset = menuSelection - visibleRows + 1;
				}
				redrawNeeded = true;
			}
			// Any change of selection plays slot 21.
			if (menuSelection != i) {
				requestSlot(21);
			}
		}
		
		/**
		 * Each record is a count byte followed by that many shorts, read two bytes apiece by
		 * readShortAt. The first short picks the handler: 6 or 0x1c makes the player, 0x80 a
		 * companion, 93 a waypoint, and anything else a plain unit.
		 */
		static void loadScript(byte script[], int kind) {
			try {
				int pos = 0;
				while (pos < script.length) {
					int count;
					short vals[] = new short[count = script[pos++] & 0xff];
					for (int k = 0; k < count; k++) {
						vals[k] = readShortAt(script, pos);
						pos += 2;
					}
					
					short first;
					if ((first = vals[0]) == 6 || first == 0x1c) {
						player = Unit.player = (Player) Player.create(first, kind, vals);
						// The player gets flags 64 in kind-one states and 192 otherwise.
						if (isCurrentKindOne())
							player.setFlags(64);
						else
							player.setFlags(192);
						continue;
					}
					if (first == 0x80) {
						Unit ref;
						// A companion whose attribute 12 is 0 becomes Unit.anchor. Otherwise, an
						// attribute 19 other than -1 names the animation it starts and plays.
						if ((ref = Companion.create(first, kind, vals)).attributes[12] == 0) {
							(Unit.anchor = (Companion) ref).setFlags(0x80);
							continue;
						}
						if (ref.attributes[19] != -1) {
							ref.animation = null;
							ref.animation = new Animation();
							int num = Animation.findIndex(ref.attributes[19]);
							ref.animation.start(num, null);
							ref.animation.play();
						}
						continue;
					}
					if (first == 93) {
						Waypoint.create(vals);
						continue;
					}
					Unit.create(first, kind, vals);
				}
				// Runs only when parsing finishes without an exception. loadUnits and the kind-0
				// initState pass below run either way.
				Unit.resetRouteLinks();
			} catch (Exception exception) {
			}
			Unit.loadUnits(kind);
			if (kind == 0) {
				for (int k = 0; k < Unit.spawnCount; k++) {
					Unit.spawned[k].initState();
				}
			}
		}
		
		/**
		 * When min is greater than max, the result is max.
		 */
		public static int clamp(int val, int min, int max) {
			return Math.min(Math.max(val, min), max);
		}
		
		public static void showScreen(int index) {
			showScreen(index, false);
		}
		
		/**
		 * A negative argument returns before the current screen is stopped. When i is false, index
		 * is an id looked up through findIndex. A lookup that fails still leaves no active screen.
		 * With cheatEnabled, an animation whose animIds entry is 1 is swapped for id 3955.
		 */
		public static void showScreen(int index, boolean i) {
			if (index < 0) return;
			if (activeScreen != null) {
				activeScreen.stop();
				activeScreen = null;
			}
			if (!i) {
				index = Animation.findIndex(index);
			}
			if (index >= 0 && animIds[index] == 1 && cheatEnabled) {
				index = Animation.findIndex(3955);
			}
			if (index >= 0) {
				Player.frameIndex = 0;
				soundOn = false;
				activeScreen = new Animation();
				activeScreen.start(index, null);
				activeScreen.play();
			}
		}
		
		static boolean isOptionUnset() {
			// True when bit Effects.settingBit of setting 4 is 0.
			if ((Effects.getSetting(4) >> Effects.settingBit & 1) == 0) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * The 16 script slots start empty and ensureScript fills them on first use.
		 */
		private static void initScripts() {
			scripts = new byte[16][];
			for (int i = 0; i < 16; i++) {
				scripts[i] = null;
			}
		}
		
		private static void ensureScript(int index) {
			// A null result from loadEntry is retried on the next call.
			if (scripts[index] != null) return;
			scripts[index] = loadEntry(index);
		}
		
		/**
		 * Expects scripts[scriptId] to be loaded, so call ensureScript first. Kind-1 units are
		 * cleared and parsed again. Each one with attribute 14 above 0 takes the next value from
		 * entries in unit order, and the rest take colorValue. For example, with entries {7, 9}
		 * and units A (14 = 1), B (14 = 0) and C (14 = 2), A gets 7, B gets colorValue and C gets
		 * 9.
		 */
		private static void applyColors(int scriptId, int colorValue) {
			Unit.clearUnits(1);
			loadScript(scripts[scriptId], 1);
			int k = 0;
			for (int n = 0; n < Unit.count; n++) {
				Unit unit;
				if ((unit = Unit.allActors[n]).kind == 1) {
					if (unit.attributes[14] > 0) {
						unit.attributes[11] = (short) entries[k++];
					} else {
						unit.attributes[11] = (short) colorValue;
					}
				}
			}
		}
		
		public static void drawText(int spriteIndex, String text, int x, int y, int flags) {
			// The static graphics field must be set before this is called.
			actors[spriteIndex].setFlag(0);
			actors[spriteIndex].draw(graphics, text, x, y, flags);
		}
		
		private static boolean isStateTen() {
			if (gameState == 10) {
				return true;
			} else {
				return false;
			}
		}
		
		static boolean isSupported() {
			try {
				return Sprite.supports(0);
			} catch (Exception exception) {
				return false;
			}
		}
		
		private static boolean isDisabled(int slot) {
			// Reads byte 3 of the slot's four-byte record, so slot 5 reads tileData[23].
			if (tileData[(slot << 2) + 3] == 0)
				return true;
			else
				return false;
		}
		
		public static void requestSlot(int slot) {
			if (soundEnabled && !isDisabled(slot)) {
				// Slots below 9 would index cooldowns below zero, so requestSlot expects slot 9 or
				// above. Every successful play blocks the same slot for 6 frames.
				int cooldownIndex = slot - 9;
				if (frameTime < cooldowns[cooldownIndex]) {
					return;
				}
				byte priority = tileData[slot << 2];
				int currentA = Sprite.current();
				int currentB = Sprite.current();
				// When slot 16 is already current and Sprite is supported, it is not restarted.
				if (slot == 16 && slot == currentA && isSupported()) {
					return;
				}
				// The new slot plays at once when it is already current, when nothing is current
				// (-1), or when Sprite is unsupported.
				if (currentA == slot || currentB == slot || currentA == -1 || !isSupported() || currentB == -1 || !isSupported()) {
					playSlot(slot, 1, priority);
					cooldowns[cooldownIndex] = frameTime + 6;
					return;
				}
				byte priorityA = tileData[currentA << 2];
				byte priorityB = tileData[currentB << 2];
				// Otherwise the new slot plays only if the larger of the current priority bytes is
				// greater than its own. With a current priority of 5, a new priority of 3 plays,
				// while 5 or more is dropped.
				if (priorityA > priorityB) {
					if (priorityA > priority) {
						playSlot(slot, 1, priority);
						cooldowns[cooldownIndex] = frameTime + 6;
					}
				} else if (priorityB > priority) {
					playSlot(slot, 1, priority);
					cooldowns[cooldownIndex] = frameTime + 6;
				}
			}
		}
		
		private static void playSlot(int slot, int mode, int priority) {
			// Resets player 0 and waits 10 ms before starting. The start is skipped while
			// isPaused, though the reset still happens.
			Sprite.reset(0);
			try {
				Thread.sleep(10);
			} catch (Exception _ex) {
			}
			if (isPaused) {
				return;
			}
			Sprite.play(0, slot, mode, priority);
			Sprite.flush();
			try {
				Thread.sleep(2);
			} catch (Exception _ex) {
			}
		}
		
		public static void requestVibrate(int slot, boolean flag) {
			// The flag is kept only for slot 1, where true selects mode 0 instead of 1.
			if (slot != 1) {
				flag = false;
			}
			// A slot that is already current is not restarted, but this check runs only when
			// Sprite is supported.
			if (isSupported()) {
				if (Sprite.current() == slot) {
					return;
				}
			}
			if (musicEnabled && !isDisabled(slot)) {
				playSlot(slot, ((flag) ? 0 : 1), 0);
				keyMask = slot;
			}
		}
		
		public static void stopVibrate() {
			stopSlot(0, true);
		}
		
		/**
		 * Resets and flushes player 0. With flag true, lastBgm is also set to -1.
		 */
		private static void stopSlot(int slot, boolean flag) {
			Sprite.reset(0);
			Sprite.flush();
			keyMask = -1;
			if (flag) {
				lastBgm = -1;
			}
		}
		
		static boolean isPlayingState() {
			// True in kind-one states except state 4.
			if (isKindOne(gameState) && !isStateFour()) {
				return true;
			} else {
				return false;
			}
		}
		
		private static boolean isKindOne(int i) {
			// i is a gameState value used as an index into levelData.
			if (levelData[i] == 1) {
				return true;
			} else {
				return false;
			}
		}
		
		static boolean isCurrentKindOne() {
			return isKindOne(gameState);
		}
		
		static boolean isMenuState() {
			if (gameState == 10) {
				return true;
			} else {
				return false;
			}
		}
		
		static boolean isCurrentKindTwo() {
			if (levelData[gameState] == 2) {
				return true;
			} else {
				return false;
			}
		}
		
		static boolean isStateSeven() {
			if (gameState == 7) {
				return true;
			} else {
				return false;
			}
		}
		
		static boolean isStateFour() {
			if (gameState == 4) {
				return true;
			} else {
				return false;
			}
		}
		
		static boolean isStateOne() {
			if (gameState == 1) {
				return true;
			} else {
				return false;
			}
		}
		
		static boolean isKindThree(int i) {
			// Unlike isCurrentKindThree, this tests any state index passed in rather than
			// gameState.
			if (levelData[i] == 3) {
				return true;
			} else {
				return false;
			}
		}
		
		static boolean isCurrentKindThree() {
			if (levelData[gameState] == 3) {
				return true;
			} else {
				return false;
			}
		}
		
		static boolean isCurrentKindFour() {
			if (levelData[gameState] == 4) {
				return true;
			} else {
				return false;
			}
		}
		
		static boolean isStateEight() {
			if (gameState == 8) {
				return true;
			} else {
				return false;
			}
		}
}
