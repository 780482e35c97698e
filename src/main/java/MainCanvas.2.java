/*
 * Drives a screen-by-screen state machine: handleState runs one step of whichever state gameState
 * names, and all data it touches lives in static fields shared across states and calls. Going by
 * what the branches do, step 0 prepares a state, step 1 advances its logic, step 2 paints through
 * screenGraphics and step 3 tears it down, while in states 0 and 10 steps 4 and 5 record a pause
 * or interruption. Before dispatching, a queued menu request in pendingMenu is retried on update
 * steps at spaced frames. The splash state loads one asset group per update; state 3 reveals an
 * entity in proportion to scrollY over maxStep; state 10 runs level scripts, ambient actor pairs,
 * input cues and the HUD.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so the states below communicate only through shared class-level values;
 * handleState itself is an instance method.
 */
public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Compared with 3, 7 and 23 when entering play and with 10 before a pending menu switch; it is
     * not assigned in this method.
     */
    public static int mode;
    /**
     * Selects the branch of handleState; values without a case (8, 9, 14, 17, 20, negatives and
     * anything above 23) make the step do nothing.
     */
    public static int gameState;
    private static boolean initialized;
    /**
     * State 4 leaves for stage 5 only while this is above 1 and key combination 16416 is held.
     */
    private static int menuIndex;
    /**
     * The splash loader only finishes once this passes 3000; it is read but never written here.
     */
    private static int elapsedTime;
    static boolean paused;
    static boolean dirty2;
    public static Sprite fontLarge;
    public static Sprite secondaryFont;
    public static Sprite fontSmall;
    /**
     * Filled in state 0 from the URL-SUPPORT application property, so it is null when that
     * property is not defined.
     */
    private static String statusText;
    /**
     * Chooses maxStep in state 3 (0 gives 65, 1 gives 88, 2 gives 4) and which entities are
     * hidden; it is set to 0 before the splash hands over and to 3 on leaving state 3 or entering
     * play.
     */
    private static int menuState;
    /**
     * Stage handed to playStage when state 3 finishes; 10 makes the handover wait for a key press,
     * and -1 is written once the value has been used.
     */
    private static int menuDepth;
    /**
     * Reused as a counter: it numbers the splash loading sub-steps in state 1 and is the progress
     * numerator of the reveal width in state 3.
     */
    public static int scrollY;
    /**
     * Divisor of the reveal width in state 3, set in that state's step 0; any menuState other than
     * 0, 1 or 2 leaves the previous value.
     */
    private static int maxStep;
    /**
     * Raised on entering state 3 and cleared after the first update that sees loadComplete, so the
     * automatic handover happens once per entry.
     */
    private static boolean finished;
    /**
     * Never set true in this method; state 3 waits on it for both the handover and the bottom
     * strip overlay.
     */
    private static boolean loadComplete;
    private static boolean needsRedraw;
    private static boolean dirtyTop;
    private static boolean dirtyMiddle;
    private static boolean dirtyBottom;
    /**
     * 32 bytes allocated fresh in state 0 step 0, discarding any earlier contents.
     */
    private static byte[] resourceFlags;
    public static byte[] packedData;
    private static int[] levelData;
    /**
     * Slot 2 is zeroed every time play exits to stage 7.
     */
    private static int[] counters;
    public static int cursor;
    /**
     * Dialog or menu open during play; it is dropped to null once closed by a skip or no longer
     * visible, and while open it takes the highest cue priority.
     */
    static GameMenu activeMenu;
    private static int[] cellIndex;
    /**
     * Scripts passed to runScript: entry 0 on entering state 3 and entry 2 on entering state 4,
     * the latter dropped when state 4 ends.
     */
    private static byte[][] animationData;
    /**
     * Forced off while a skipped script is fast-forwarded and restored afterwards, so skipped
     * content plays silently.
     */
    public static boolean musicOn;
    public static boolean cheatEnabled2;
    public static boolean showHud;
    public static boolean showMenu;
    /**
     * Becomes true only when HAS-BLOOD equals 1; if the property is missing the field keeps its
     * earlier value, false by default.
     */
    public static boolean bloodEnabled;
    /**
     * Captured on a key exit from play when showMenu and canProceed hold; the next entry to play
     * with mode 7 consumes it and switches to screen 1.
     */
    private static boolean needsRepaint;
    private static byte[] fontData2;
    /**
     * Only the value 2 lets the idle logic on entering play pick a random target screen.
     */
    public static int lastKey;
    private static int idleFrames;
    public static int coins;
    private static byte[] keyMap;
    static Player player;
    /**
     * Indexes actionCodes for the default cue and hint button, so it must stay within that array;
     * state 3 also adds it to some entity parameters.
     */
    static int currentAction;
    static int previousAction;
    private static byte[] actionCodes;
    private static byte[] actionTable;
    private static boolean confirmed;
    private static Sprite cacheStorage;
    /**
     * Ambient actors held in pairs, the even index moving one way and the odd index the other; the
     * code reads i + 1 for every even i, so the length must be even.
     */
    private static MenuScreen[] leftSprites;
    /**
     * Second set of ambient actor pairs with the same even-length rule; its thresholds test
     * variant 0 where leftSprites tests variant 1.
     */
    private static MenuScreen[] dataBlocks;
    /**
     * When set, play runs the camera and entity update a second time in the same frame, then
     * clears it so the extra pass happens once.
     */
    static boolean loaded;
    /**
     * When set, the next play update runs stage 16 instead of the usual logic; debugFlags[7]
     * raises it.
     */
    static boolean checkpointReached;
    private static long startTime;
    /**
     * Total paused time in milliseconds, subtracted from play time.
     */
    private static long elapsedMillis;
    /**
     * Zero means no pause is being timed; otherwise the wall-clock time the pause began.
     */
    private static long pauseMillis;
    /**
     * Time spent inside running level scripts, accumulated from frameDelta and excluded from play
     * time.
     */
    private static long scriptMillis;
    /**
     * Running level script; while non-null, new levels wait in queuedLevel and the time its
     * updates take is charged to scriptMillis.
     */
    public static Script activeLevel;
    /**
     * Cleared at the start of each normal play update and set again only while activeLevel is
     * still running and neither finished nor skipped; the talk cue needs it.
     */
    public static boolean enemyNearby;
    /**
     * -1 means nothing is queued.
     */
    public static int queuedLevel;
    /**
     * Indexed by activeLevel.id; a value of 1 with currentAction 0 makes a skipped script queue
     * level 0xB20 instead of being fast-forwarded.
     */
    public static short[] animIds;
    static final byte[] animSizes;
    private static boolean inTransition;
    public static boolean bossDefeated;
    public static boolean flashDone;
    /**
     * Counts down by frameDelta on each normal play update and is clamped at 0.
     */
    public static int bonusTime;
    /**
     * In hardMode this is a countdown whose overrun ends the game; at 5000 or more it also lets
     * the idle switch proceed while play continues.
     */
    public static int bonusPoints;
    public static int health;
    public static int entityCount;
    public static int cameraOffsetX;
    public static boolean hardMode;
    public static boolean gameOver;
    public static int cooldown;
    private static boolean inputLockHeld;
    public static int borderTimer;
    private static Image cachedImage;
    public static int playerX;
    public static int playerY;
    public static boolean autoFire;
    public static int enemyCount;
    static int anchorX;
    static int cameraBase;
    /**
     * Horizontal camera position in actor position units; the ambient code uses cameraX + 81920 as
     * the sort centre and cameraX + 163840, twice that offset, as the far edge.
     */
    public static int cameraX;
    public static int anchorY;
    public static int bonus;
    public static int selectedSlot;
    public static int bounceX;
    public static int bgOffset;
    public static int combo;
    public static MenuScreen activeEntity;
    public static Marker focusPoint;
    public static int[] cheatEnabledFlags;
    private static boolean inputReady;
    /**
     * Touch input queried by zone index; a pressed zone selects the pressed frame of the matching
     * HUD button.
     */
    private static TouchPad input;
    /**
     * Of these one-frame flags, ctrlB, ctrlC, ctrlD, ctrlE and ctrlG are cleared here after the
     * frame that uses them, ctrlH is set while a script runs, and ctrlA, ctrlF, ctrlI and ctrlJ
     * are only read.
     */
    static boolean ctrlA;
    static boolean ctrlB;
    static boolean ctrlC;
    static boolean ctrlD;
    static boolean ctrlE;
    static boolean ctrlF;
    static boolean ctrlG;
    private static boolean chatFlag1;
    private static boolean chatFlag2;
    static boolean ctrlH;
    private static boolean chatOpen;
    static boolean ctrlI;
    static boolean ctrlJ;
    static int inputFlags;
    /**
     * Animated HUD element painted at slot 0 while chat is open and at slot 2 in specialMode; both
     * can hold in one frame, in which case it is updated twice.
     */
    private static Sprite hudSprite;
    /**
     * Target whose params[6] picks the icon drawn at HUD slot 3 (239, 240, 241 or the default
     * action button).
     */
    static MenuScreen focusActor;
    /**
     * Chooses the HUD layout in play step 2 and, at value 8, suppresses every cue.
     */
    static int hudMode;
    static int hudSection;
    /**
     * Index 7 becomes a checkpoint and is cleared when used; index 8 sends play to stage 15 and
     * skips the rest of the update block.
     */
    public static boolean[] debugFlags;
    private static String[] debugLabels;
    private static int labelIndex;
    /**
     * Bit set over three ints, room for ids 0 to 95, rebuilt whenever the splash state starts.
     */
    private static int[] markedIds;
    private static int loadStage;
    /**
     * Set when play or boot is interrupted and when play exits through exitRequested; it blocks a
     * second exitRequested exit until play step 0 or boot step 4 clears it.
     */
    private static boolean interrupted;
    private static boolean busy;
    /**
     * Sheets by slot; 68 supplies every HUD frame, 2 holds the splash and is freed when the splash
     * ends, and 17 is drawn into backBuffer on entering play.
     */
    public static SpriteSheet[] sprites;
    /**
     * Repaint request; the splash and state 3 paint steps clear it after drawing, and several
     * update steps set it again.
     */
    public static boolean redrawRequested;
    private static Image backBuffer;
    /**
     * Menu to switch to, or -1 when none is queued; only 0 and 1 are ever acted on.
     */
    private static int pendingMenu;
    /**
     * Frame tick before which a pending menu switch may not be retried.
     */
    private static int fadeCounter;
    private static boolean dragging;
    static boolean renderReady;
    public static Graphics screenGraphics = null;
    static boolean debugMode;
    static boolean exitRequested;
    /**
     * Default 640 × 360 size used by the splash; most other drawing here uses the literals 640 and
     * 360 directly.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    private static boolean active;
    private static MIDlet midlet;
    /**
     * Starts at -1 and is reset to -1 when state 3 ends.
     */
    private static int lastTrack = -1;
    /**
     * Time step fed to scripts and countdowns; its parity also chooses between two frames of one
     * HUD animation.
     */
    static int frameDelta;
    /**
     * Frame counter used to cycle animation frames (frameTick modulo the frame count) and to space
     * pending menu retries.
     */
    static int frameTick;
    private static Hashtable keyToCodeMap;
    static final int angleStart;
    static final int angleEnd;
    private static String encoding;
    private static String[][] dialogLines;
    static int frameLimit;

    /**
     * Runs one step of the current gameState, with the step number chosen by the caller. States 2,
     * 5 to 7, 11 to 13, 15, 16, 18, 19 and 21 to 23 are delegated whole to their own methods, so
     * only states 0, 1, 3, 4 and 10 are handled inline.
     */
    private void handleState(int step) {
		// Retries happen only on update steps and only after frameTick passes fadeCounter: a retry
		// at tick 10 sets fadeCounter to 14, so the next one is at tick 15 at the earliest.
		if (step == 1 && pendingMenu != -1 && frameTick > fadeCounter) {
			boolean allow = false;

	        switch (pendingMenu){
	        	case 0:
	        	case 1:
	        		allow = true;
	        }

			// Any request other than menu 0 or 1 is discarded at once.
			if (allow == false)
				pendingMenu = -1;
			else
			{
				// Success clears the request; otherwise it is retried only while both mode and
				// gameState are 10, and outside play it stays pending without being retried.
				if (canProceed())
					pendingMenu = -1;
				else if (mode == 10 && gameState == 10){
					fadeCounter = frameTick + 4;
					switchScreen(pendingMenu, true);
				}
			}
		}

		// An exception from any state below is caught and discarded, so the step simply ends
		// wherever it failed.
		try {
		   	switch (gameState) {

	    	// Boot state: step 0 allocates storage and reads application properties, step 1 leaves
	    	// for stage 1, step 2 blanks the screen, and steps 4 and 5 clear and set interrupted.
	    	case 0:
	    		switch (step) {
	    		   	   case 0: {
								encoding = "UTF-8";
								// 69 slots cover indices 0 to 68; the play HUD draws from 68, the
								// highest.
								sprites = new SpriteSheet[69];

								initAssets(null);

								resourceFlags = new byte[32];
								musicOn = false;
								cheatEnabled2 = false;
								interrupted = false;

							String blood = midlet.getAppProperty("HAS-BLOOD");
							if (blood != null)
								bloodEnabled = blood.equals("1");

							statusText = GloftMC4M.instance.getAppProperty("URL-SUPPORT");

						loadStage = 0;
	    		   	   } break;
	    		   	   case 1: {
	    		   			playStage(1);
	    		   	   } break;
	    		   	   case 2: {
		            	  // clear the whole screen
		      			Graphics g = screenGraphics;

		              	// The clip is widened to the full 640 × 360 screen before the black fill
		              	// so a clip left from earlier drawing cannot cut it short.
		              	g.setColor (0);
		              	setClipRect (g, 0, 0, 640, 360);
		              	fillRect (g, 0, 0, 640, 360);
	    		   	   } break;
	    		   	   case 4: {
	    		   		interrupted = false;
	    		   	   } break;
	    		   	   case 5: {
	    		   		interrupted = true;
	    		   	   } break;
	    		}
	    	break;

	    	// Splash state: step 0 builds the id bit set and loads the splash, step 1 loads the
	    	// remaining assets one group per update, step 2 paints the splash on request and step
	    	// 3 frees it.
	    	case 1:
	    		switch (step) {
		    		   	   case 0: {
						    		int word;
						    		// Each id is split into a word (id >> 5) and a bit (id % 32);
						    		// for example 0x21 (33) sets bit 1 of word 1 and 0x3D (61)
						    		// sets bit 29 of word 1.
						    		short [] ids = {
						    			0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F,
						    			0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F,
						    			0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2A, 0x2B, 0x2C, 0x2D, 0x2E, 0x2F, 0x30,
						    			0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x3A, 0x3B, 0x3C, 0x3D};

						    		markedIds = new int[3];

						    	       for (int i = 0; i < markedIds.length; ++i) {
						    	       markedIds[i] = 0;
						    	       }
						    	       // set one bit per listed index
						    	       for (int i = 0; i < ids.length; ++i) {
						    	       word = ids[i] >> 5;
						    	       int remainder = ids[i] % 32;
						    	       markedIds[word] |= (1 << remainder);
						    	       }

						    	       // The splash sheet comes from resource /4 and goes into
						    	       // slot 2, which step 2 draws and step 3 frees.
						    	       loadResource ("/4");

						    	   sprites[2]  = loadUnit (2, 1, true, true);

						    			// Reset so the first update pre-increments scrollY to 1
						    			// and starts the sequence from the beginning.
						    			scrollY = 0;

						    			redrawRequested = true;

						    			break;
		    		   	   }
	    		   	   case 1: {
							// Each update pre-increments scrollY and does at most one group: 3 and
							// 4 load sheets 0 and 1, 5 builds the world, 6 recolours both sheets
							// and 7 loads sheet 3, while 1, 2 and 8 onward only request a redraw
							// once elapsedTime passes 3000.
							switch (++scrollY) {

							  default:
								  if (elapsedTime > 3000)
	    		               {
	    		            	   redrawRequested = true;
	    		               }
									break;

							case 3:
		    		             {
		    		   		   sprites[0] = loadUnit(0, 1, false, false);
		    		             }break;

		    		case 4:
		    		         {
		    		   		   sprites[1] = loadUnit(1, 1, false, false);
		    		         }break;

							case 5:
		             		  {
		             			  // The world is rebuilt in a fixed order: tile set, cache flush,
		             			  // resource /6, world reset, layer 0, then a second flush.
		             			  loadTile (0x0F);

		        					flushCaches ();
		             				loadResource ("/6");

		             				resetWorld ();
		             				setLayer (0);
		             				flushCaches ();
		    		        		  }break;

		    		case 6:
		    		       {
							      loadResource ("/2");
	    		               // The colour table is read from /2 before the flush and applied to
	    		               // sheets 0 and 1, which cases 3 and 4 have already loaded because
	    		               // scrollY only counts upward.
	    		               short [] colors = ((short[]) readObject(0));

	    		               flushCaches ();

								sprites[0x01].applyTable(colors);
								sprites[0x00].applyTable(colors);
								  }break;

							case 7:
	              		 {
								loadResource ("/4");
								sprites[3] = loadUnit (3, 0, false, false);
				              		 flushCaches ();
								  }break;
							}

						    // Both conditions must hold, so the splash lasts until every load case
						    // has run and elapsedTime exceeds 3000, whichever comes later;
						    // menuState 0 makes state 3 use maxStep 65.
						    if (scrollY > 7 && elapsedTime > 3000) {
						    	       menuState = 0;

						    	       playStage(3);
						    	  }
	    		   	   }break;
	    		   	   case 2: {
	    		   	   				// The splash is drawn only on request. redrawRequested is cleared
	    		   	   				// afterwards, so it is drawn once per request, centred at 320,
	    		   	   				// 180.
	    		   	   				if (redrawRequested || exitRequested)
		        					{
		        						Graphics g = screenGraphics;
		        						// setColor uses only the low 24 bits, so this fills black.
		        						g.setColor (0xFF000000);
		        						int  height = screenHeight;
		        						 int  width = screenWidth;
		        						fillRect (g, 0, 0, width, height);

		        					SpriteSheet splash = sprites[2];

		        					int  x = screenWidth >> 1;
		        					int  y = screenHeight >> 1;

		        					splash.drawFrame(screenGraphics, 0, x, y, 0, 0, 0);

		       						redrawRequested = false;
		        				}
	    		   	   }break;
	    		   	   case 3: {
							flushCaches();
	    		   		scrollY = 0;

								MenuScreen.graphics = screenGraphics;

					    		// After this the slot is empty, so the splash cannot be painted
					    		// again without reloading it.
					    		sprites[2].free();
					    		sprites[2] = null;
	    		   	   }break;
	    		}
	    	break;

	    	case 2:
	    		updateLoading(step);
	    	break;

	    	// Loading and hand-over state: step 0 prepares entities and progress, step 1 waits for
	    	// loadComplete, step 2 paints the reveal, step 3 clears up.
	    	case 3:
	    		switch (step) {
		    		   	   case 0: {
	    		   				setPointer (-1, -1);

								loadComplete = false;
								finished = true;
								scrollY = 0;

	    		    		// menuState chooses how many scrollY units make the reveal complete.
	    		    		switch (menuState) {
		    		   	    	case 0:
	    		   				maxStep = 65;
		    		   	    	break;

				    		case 1:
				    	       	maxStep = 88;
				    	       	break;

				    		case 2:
				    	       	maxStep = 4;
				    	       	break;
				    	    }
				    		if (  Sprite.isLoaded(0) && hasSaveData() )
        		               {
				    	       	clearPending();
        		               }

	    		   				MenuScreen.clearGroup (1);
								runScript (animationData[0], 1);

								MenuScreen.loading = true;

								  // With menuState 0 outside menuDepth 10, every entity not drawn
								  // from sheet 15 is hidden and the sheet 3 backdrop painted;
								  // menuState 1 there changes nothing.
								  if ((menuDepth != 0x0A) && (menuState != 2)) {
									  if (menuState == 0) {
				            		 	 for (int i = 0; i < MenuScreen.count; ++i ) {
				            		    	MenuScreen ent = MenuScreen.instances[i];
				            		    	if (ent.sprite != sprites[15]) {
				            		    		ent.hide();
				            		    	}
				            		    }

										sprites[3].drawAnimFrame(screenGraphics, 0, 0, 0, 0,
												0, 0, 0);
									  }
					       	  		} else {
			            		 	 // Reached with menuDepth 10 or menuState 2: kind 1 entities
			            		 	 // are hidden in menuState 2, otherwise params[11] values 244
			            		 	 // and 359 are shifted by currentAction (244 with action 2
			            		 	 // becomes 246) and 370 by randomRange(0, 11).
			            		 	 for (int i = 0; i < MenuScreen.count; ++i ) {
			            		    	MenuScreen ent = MenuScreen.instances[i];

			            		    		if (ent.kind == 1)
				            		    		{
			            		    			if (menuState == 2) {
			            		    				ent.hide();
			            		    			}
										       else
										       {
					            		    		 switch (ent.params[11]) {
					            		    	       			case 244:
																case 359:
								ent.params[11] += currentAction;
					            		    	       				break;

					            		    	   	    case 370:
								ent.params[11] += randomRange(0, 11);
					            		    	       				break;

											default:
							        		    	  break;
					            		    	   	}
										       }
				            		    	}
				            		    }

										redrawRequested = true;
									}

		                 		// Entities are initialised and drawn only after the hiding and
		                 		// parameter changes above, so the first frame already reflects
		                 		// them.
		                 		MenuScreen.initAll();

					        	 MenuScreen.drawAll(false);
	    		   			screenGraphics = null;
	    		   		restoreGraphics ();

						// With menuDepth 10, needsRedraw is cleared when on the top screen with
						// the game active, and the three dirty flags when a player exists with the
						// game active.
						if (menuDepth == 0x0A) {
							if (isTopScreen() && isGameActive()) {
								needsRedraw = false;
							}
					}

							if (menuDepth == 0x0A) {
								 if (  hasPlayer() && isGameActive() )
				        		      	{
									dirtyTop = false;
								dirtyMiddle = false;
								dirtyBottom = false;
				        		      	}
							}
	    		   	    }break;

	    		    		// Exit step; Java switch cases may appear in any order, so its place
	    		    		// before case 1 has no effect.
	    		    		case 3: {
					    	   MenuScreen.loading  = false;
					    	   MenuScreen.clearGroup (2);

					    	   lastTrack = -1;

								menuState = 3;
	    		   	   }break;
	    		   	   case 1: {
							// With menuDepth 10 the handover needs key combination 16416 and
							// loadComplete; it also sets the current slot's bit in InputManager
							// value 4 (slot 2 adds 1 << 2 = 4) and saves.
							if (menuDepth == 0x0A) {

							if (isKeyHeld (16416) && loadComplete)
							{
								clearTransition();

								playCue (22);

								// menuDepth is read by playStage before being overwritten with -1,
								// so the order of these two lines matters.
								playStage(menuDepth);

								menuDepth = -1;
								InputManager.setValue(4, InputManager.getValue(4) | 1 << InputManager.currentSlot);
								InputManager.save(true);
							}
							}

						   // runStep runs on every update, including the one that hands over.
						   runStep();

						   // For any other menuDepth the handover is automatic once loading
						   // completes; finished is cleared in both cases so this block fires
						   // once.
						   if (finished && loadComplete)
						   {
							   if (menuDepth != 0x0A)
							   {
							   playStage (menuDepth);

	                            menuDepth = -1;
							   }

							finished = false;
						   }
	    		   	   }break;
	    		   	   case 2: {
		    		        // The backdrop is repainted under the entities only when menuDepth is
		    		        // 0 and an exit has been requested.
		    		        if (menuDepth  == 0x00 && exitRequested)
								{
										sprites[3].drawAnimFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
		    		        }

	    		   			MenuScreen.drawAll(false);
	    		   			screenGraphics = null;

	    		   		    	restoreGraphics ();

							// Cleared before the loop, which raises it again for any flagged
							// entity other than the revealing one so that entity repaints next
							// frame.
							redrawRequested = false;

									MenuScreen ent;
								 	 for (int i = 0; i < MenuScreen.count; ++i )
								   	 {	if ( (ent = MenuScreen.instances[i]).hasFlag(0x40))
								  		 {
									 			 // reveal the fading entity from left to right as loading advances
										    	  		if (!loadComplete && ent.sprite == sprites[ 0x0f ] && ent.variant == 2)
													{
								     	   				// Width grows linearly with scrollY: scrollY 13 with
								     	   				// maxStep 65 gives 640 × 13 / 65 = 128 pixels, and
								     	   				// the cap holds it at 640 once scrollY passes
								     	   				// maxStep.
								     	   				int  width = (640 * scrollY) / maxStep;
								     	   				if (width > 640)
								     	   					width = 640;

								                	 // The clip is narrowed only for this draw and
								                	 // widened back afterwards so later drawing is not
								                	 // cut.
								                	 setClipRect (screenGraphics, 0, 0,
								 							width, 360);

												     ent.draw ();

												     setClipRect (screenGraphics, 0, 0,
								 							640, 360);
										    	  	}
										    	  	else
										    	  	{
														redrawRequested = true;
										    	  	}
											}
									    }

									// The strip from y 313, 33 pixels high, shows variant 1 of
									// sheet 3; the variant is not reset afterwards, so later draws
									// of sheet 3 keep it.
									if (menuDepth == 0x0A && loadComplete) {

										  setClipRect (screenGraphics, 0, 313, 640, 33);

										  sprites[3].selectVariant( 1 );

											  sprites[3].drawAnimFrame(screenGraphics, 0, 0, 0, 0,
													  0, 0, 0);

										  setClipRect (screenGraphics, 0, 0, 640, 360);
									  }

		    		        if (menuDepth == 0x0A) {
								if (loadComplete)
		    		        {
		    		   			drawOverlay (0, 3);
		    		        }
		    		        }

	    		   			if (busy) {
	    		   				busy = false;
	    		   			}
	    		   	    }break;
	    		}
	    	break;

	    	// State 4 runs script 2 on entry, updates and paints entity group 1, and releases both
	    	// on exit.
	    	case 4:
	    		switch (step) {
		    		    case 0: {
		    		    		setPointer (-1, -1);

								 runScript(animationData[2], 1);

		    		           switchScreen (0, false);
	    		   	   }break;
	    		   	   case 1: {
								        	// Leaving needs key combination 16416 and menuIndex
								        	// above 1; the cue plays before the stage changes.
								        	if (  isKeyHeld(16416) && (menuIndex > 1))
					                     	{
								        		playCue (0x16);

					                     		playStage(5);
					                     	}

	    		   				MenuScreen.updateAll(1);

							 redrawRequested = true;
	    		   	   }break;
	    		   	   case 2: {
	    		   			MenuScreen.paintAll (1);
	    		   	    }break;
	    		   	   case 3: {
	    		   		MenuScreen.clearGroup(1);

	    		   		animationData[2] = null;
	    		   	   }break;
	    		}
	    	break;

	    	case 5:
	    		runMainScreen(step);
	    	break;

	    	case 6:
	    		runSettingsScreen2(step);
	    	break;

	    	case 7:
	    		runLinkScreen(step);
	    	break;

	    	// Play state: step 0 resumes, step 1 updates logic, input and cues, step 2 draws the
	    	// HUD, steps 3 and 4 stamp a pause and step 5 marks an interruption.
	    	case 10:
	    		switch (step) {

		    		    case 0: {
				    		interrupted = false;

				    		// The gap since the pause stamp is added once and the stamp cleared;
				    		// paused at 100000 and resumed at 104000 adds 4000 ms.
				    		if (pauseMillis != 0) {
				    			elapsedMillis += System.currentTimeMillis() - pauseMillis;
				    			pauseMillis = 0;
				    		}

				    		setPointer (-1, -1);

				    		  for (int j = 0; j < 5; j++)
		        		      {
				    			  Sprite.reset(j);
		        		      }

		        		      if ( isGameActive() )
		        		      {
		        		    	  // Sheet 17 is drawn centred at 320, 180 into backBuffer rather
		        		    	  // than the screen.
		        		    	  Graphics g = backBuffer.getGraphics();

		        		    	  sprites[0x11].drawAnimFrame(g, 0, 0, 320,
									180, 0, 0, 0);
		        		      }

                             // Units are cleared only when the game is active and no transition is
                             // running.
                             if (!inTransition)
    		    	  			{
    		    	  				if (isGameActive())
	            		    		{
								clearUnits();
	            		    		}
    		    	  			}

		    		    	  		   idleFrames  = 16;

											  // idleFrames was just set to 16, so the first
											  // increment reaches 17. That passes the threshold of
											  // 5 and switches at once; after that it takes five
											  // qualifying frames. A target screen is chosen only
											  // when lastKey is 2, otherwise target stays -1 and
											  // nothing switches.
											  if (  ( mode == 3) || (( mode == 23 && labelIndex == 106) )
										   )  {

		    		    	  	if (  ( activeLevel == null && activeMenu == null )
								    	  			|| !isReadyToPlay()
									)
							{
		    		    	  			int target = -1;

	    		    	  			switch (lastKey) {
	    		    	  				case 2:
								    	      target = randomRange(2, 6);
	    		    	  				break;
								}

	    		    	  			// A switch also needs a chosen target and one of: not playing,
	    		    	  			// MenuScreen.counter at 0, or bonusPoints of 5000 or more.
	    		    	  			if ( ( !isPlaying() || MenuScreen.counter == 0 || bonusPoints >= 5000 ) && ( target != -1 ) )
	    		               {
	    		    	  				canProceed();

	    		                     ++idleFrames;

								           if (idleFrames >= 5) {
									            idleFrames = 0;

									switchScreen (target, false);
									           }
	    		               }
							 }
										   }

	    		    		  resetScroll();

								menuState = 3;

								// Focus is reset for every mode except 7, which instead consumes
								// needsRepaint below.
								if (mode != 7)
								resetFocus();

	    		   			if (needsRepaint && mode == 7)
	    		   			{
	    		   				needsRepaint = false;

    		    		        switchScreen (1, true);
	    		   			}
	    		   	   }break;
	    		   	   case 1: {
		      					// Play time is wall time since startTime minus paused time
		      					// (elapsedMillis) minus time spent running level scripts
		      					// (scriptMillis). Example: 60 s since start, 10 s paused and 2 s
		      					// of script gives 48000 ms.
		      					InputManager.playTime = (int) (System.currentTimeMillis() - startTime
									- elapsedMillis - scriptMillis);

					                      // The timer only counts while positive; the update that
					                      // brings it to 0 fires onDelayExpired, after
					                      // setFocusTarget(0) when selectedSlot is 5, so a timer
					                      // of 1 fires on the next update.
					                      if (MenuScreen.delayTimer > 0 && --MenuScreen.delayTimer <= 0) {
				    								if (selectedSlot == 5) {
					    								setFocusTarget(0);
				    								}
	    		                         MenuScreen.onDelayExpired();
		    		    	  		}
							// break update skips the rest of this block, but the cues, interaction
							// and exit check after it still run that frame.
							update: {
							// Debug flag 7 turns into a checkpoint handled a few lines later in
							// the same frame; flag 8 goes straight to stage 15.
							if (debugFlags[7]) {
								checkpointReached = true;
								debugFlags[7] = false;
								} else if(debugFlags[8]) {
								playStage(15);
								break update;
								}
							// One of three paths runs: checkpoint to stage 16, a transition still
							// flashing only moves the camera, or normal menu, script and actor
							// processing.
							if (checkpointReached) {
								checkpointReached = false;

								playStage(16);
								} else if (isGameActive() && inTransition && !flashDone) {
								updateCamera();
								} else {
								if(activeMenu != null) {
								activeMenu.update();
								// With key 0x10000 or isPlaying2, an interactive script is skipped
								// when it allows skipping or its menu is no longer open; the cue
								// plays only for the key press.
								if (((areKeysDown(0x10000)))
									  || isPlaying2()) {
								if (activeLevel != null
									&& (activeLevel.skippable ||
									!activeMenu.isOpen())&& activeLevel.interactive) {
								if (areKeysDown(0x10000)) {
								playCue (0x16);}
								activeLevel.skip();
								activeLevel.skipped = true;
								activeMenu.close();activeMenu = null;
							}
						}

				            				if (activeMenu != null && !activeMenu.visible) {
					            		activeMenu = null;
		    		    		}
							}
							enemyNearby = false;
								if(activeLevel != null) {
											 ctrlH = true;

								// Idle counting restarts while the game is not ready to play.
								if(! isReadyToPlay()) {
								idleFrames = 0;
								}

								if (activeLevel.isRunning()) {
								activeLevel.update(frameDelta);
								scriptMillis += frameDelta;

								// The script update may clear activeLevel, so it is checked before
								// its state is read.
								if (activeLevel == null) break update;

							  		if(activeLevel.isFinished()) {
							  		activeLevel = null;
								} else if (activeLevel.skipped) {
								boolean wasMusicOn = musicOn;
								musicOn = false;
								// A skipped script runs silently: with currentAction 0 and animIds
								// value 1 it is dropped and level 0xB20 queued, otherwise it is
								// updated until finished; either way it is released and
								// updateGameState runs.
								if (  (currentAction == 0) && (animIds[activeLevel.id] == 1)) {
									queuedLevel = 0xB20;
								} else {
							  	while ( !activeLevel.isFinished() ) {
							  		activeLevel.update(frameDelta);
								}
								}

								musicOn = wasMusicOn;
							  					  	 activeLevel = null;
								updateGameState ();
							} else {
							enemyNearby = true;
							ctrlH = true;
							}

							// queuedLevel is -1 when nothing is queued. A queued level is entered
							// only once the current script is gone, and then cleared so it starts
							// once.
							if (activeLevel ==  null && queuedLevel != -1) {
							enterLevel (queuedLevel);
							queuedLevel = -1;
							}
						}
							}

						  			 updateCamera();
							  // In hardMode, 30 points left with frameDelta 50 goes to -20, which
							  // sets gameOver, clamps to 0 and, with alerts on, gives the player
							  // action 3.
							  if (bonusPoints > 0 && hardMode) {
								bonusPoints -= frameDelta;
								  if (bonusPoints < 0) {
								gameOver = true;
								bonusPoints = 0;
								  if (   (hardMode)	&& (Player.alertsOn))
	 								player.setAction (3);
								  }
							}
							bonusTime -= frameDelta;

							if (bonusTime < 0) bonusTime = 0;
							// Frame preparation must come before updateAll(0) each update, and the
							// double update below repeats the pair in the same order.
							MenuScreen.prepareFrame();
						MenuScreen.updateAll(0);

							if ( isGameActive() )
      		    	{
				if (leftSprites != null) {
				// keep pairs ordered by distance from the screen centre
				for (int j = 0; j < 3; j++) {

				// Three bubble passes per update swap whole pairs by their even member's distance
				// from cameraX + 81920; the bound shrinks by one per pass and i steps by 2, so i +
				// 3 stays in range for even lengths, and a long array may take several frames to
				// settle.
				for (int i = 0; i < leftSprites.length - 2 - j; i = i + 2) {

			    if (Math.abs(leftSprites[i].posX - (cameraX + 81920)) >
			    	Math.abs(leftSprites[i+2].posX - (cameraX + 81920)))
				{
					MenuScreen temp = leftSprites[i];
					leftSprites[i] = leftSprites[i+2];
					leftSprites[i+2] = temp;

					temp = leftSprites[i+1];
					leftSprites[i+1] = leftSprites[i+3];
					leftSprites[i+3] = temp;
				}

				}

				}

				if (isTopScreen()) {
				for ( int i = 0; i < leftSprites.length; i += 2)
				{
				// Top-screen drift: even members move right from x 11264 and odd members left from
				// 152576 (163840 - 11264), each falling at speed 32 only on its side of the camera
				// and respawning with a random animation after dropping 13312 (variant 1) or 11008
				// below the anchor line.
				if (leftSprites[i].posY > Layout.offsetY + anchorY + ((leftSprites[i].variant == 1) ? 13312 : 11008))
				{
					leftSprites[i].posX = 11264;
					leftSprites[i].posY = (anchorY + Layout.offsetY);
					leftSprites[i].setAnimation (randomRange (1, 3), -1);
				}

				if  (leftSprites[i].posX >= cameraX) {
					   leftSprites[i].speedX = 64;

				leftSprites[i].speedY = 32;
				} else {
					   leftSprites[i].speedX = 64;

				leftSprites[i].speedY = 0;
				}
				leftSprites[i].move();

				if (leftSprites[i + 1].posY > Layout.offsetY + anchorY + ((leftSprites[i + 1].variant == 1) ? 13312 : 11008))
				{
				leftSprites[i + 1].posX = 152576;
				leftSprites[i + 1].posY = (anchorY + Layout.offsetY);
				leftSprites[i + 1].setAnimation (randomRange (1, 3), -1);
				}

				if  (leftSprites[i + 1].posX <= cameraX + 163840) {
				leftSprites[i + 1].speedX = -64;

				leftSprites[i + 1].speedY = 32;
				} else {
				leftSprites[i + 1].speedX = -64;

				leftSprites[i + 1].speedY = 0;
				}
				leftSprites[i + 1].move();
				}

				} else {
				for ( int i = 0; i < leftSprites.length; i += 2)
				{

				// Otherwise even members move left and, once more than 46080 (variant 1) or 40960
				// behind cameraX, respawn a quarter of that before the centre: variant 1 gives
				// cameraX + 81920 - 11520 = cameraX + 70400.
				if (leftSprites[i].posX < cameraX -
					((leftSprites[i].variant == 1) ? 46080 : 40960))
				{
				leftSprites[i].posX = cameraX + 81920 -
					(((leftSprites[i].variant == 1) ? 46080 : 40960) >> 2);
				leftSprites[i].posY = (anchorY + Layout.offsetY +
					((leftSprites[i].variant == 1) ? 13312 : 11008));
				leftSprites[i].setAnimation (randomRange (1, 3), -1);
				}

				// Members below the anchor line rise at speed -32 until they reach it, then move
				// only sideways.
				if (leftSprites[i].posY > anchorY + Layout.offsetY)
				{
				   leftSprites[i].speedX = -64;

				leftSprites[i].speedY = -32;
				} else {
				   leftSprites[i].speedX = -64;

				leftSprites[i].speedY = 0;
				}
				leftSprites[i].move();

				// Odd members mirror this to the right: variant 0 respawns at cameraX + 81920 +
				// 10240 = cameraX + 92160.
				if  (leftSprites[i + 1].posX >
					cameraX + 163840 +
					((leftSprites[i + 1].variant == 1) ? 46080 : 40960)) {
				leftSprites[i + 1].posX = cameraX + 81920 +
					(((leftSprites[i + 1].variant == 1) ? 46080 : 40960) >> 2);
				leftSprites[i + 1].posY = (anchorY + Layout.offsetY +
					((leftSprites[i + 1].variant == 1) ? 13312 : 11008));
				leftSprites[i + 1].setAnimation (randomRange (1, 3), -1);
				}

				if (leftSprites[i + 1].posY > anchorY + Layout.offsetY)
				{

				leftSprites[i + 1].speedX = 64;

				leftSprites[i + 1].speedY = -32;
				} else {

				leftSprites[i + 1].speedX = 64;

				leftSprites[i + 1].speedY = 0;
				}
				leftSprites[i + 1].move();

				}
				}
			}

				// Same pair sort as above; these actors use variant 0 for the larger threshold.
				if (dataBlocks != null) {
				  for (int j = 0; j < 3; j++) {
				  for (int i = 0; i < dataBlocks.length - 2 - j; i = i + 2) {

				  if (Math.abs(dataBlocks[i].posX - (cameraX + 81920)) >
					  Math.abs(dataBlocks[i+2].posX - (cameraX + 81920)))
				  {
				  MenuScreen temp = dataBlocks[i];
				  dataBlocks[i] = dataBlocks[i+2];
				  dataBlocks[i+2] = temp;

				  temp = dataBlocks[i+1];
				  dataBlocks[i+1] = dataBlocks[i+3];
				  dataBlocks[i+3] = temp;
				  }

				  }

				}

				if (isTopScreen()) {
				for ( int i = 0; i < dataBlocks.length; i += 2)
				{
				// Top-screen fall: both members drop at speed 16 with a drift of 4 toward the
				// centre and respawn at anchorY, 40960 either side of cameraX + 81920, once below
				// Layout.offsetY + anchorY plus 16896 (variant 0) or 5632.
				if (dataBlocks[i].posY > Layout.offsetY + anchorY + ((dataBlocks[i].variant == 0) ? 16896 : 5632))
				{
				dataBlocks[i].posX = cameraX + 81920 - 40960;
				dataBlocks[i].posY = anchorY;
				dataBlocks[i].setAnimation (randomRange (0, 2), -1);
				}

				   dataBlocks[i].speedX = 4;

				dataBlocks[i].speedY = 16;

				dataBlocks[i].move();

				if (dataBlocks[i + 1].posY > Layout.offsetY + anchorY +
					((dataBlocks[i + 1].variant == 0) ? 16896 : 5632))
				{
				dataBlocks[i + 1].posX = cameraX + 81920 + 40960;
				dataBlocks[i + 1].posY = anchorY;
				dataBlocks[i + 1].setAnimation (randomRange (0, 2), -1);
				}

				   dataBlocks[i + 1].speedX = -4;

				dataBlocks[i + 1].speedY = 16;

				dataBlocks[i + 1].move();
				}
				} else {
				for ( int i = 0; i < dataBlocks.length; i += 2)
				{

				// Otherwise both rise at speed -16, drift away from the centre, and respawn 20480
				// either side of the centre below the anchor once above anchorY minus the same
				// threshold.
				if (dataBlocks[i].posY < anchorY - ((dataBlocks[i].variant == 0) ? 16896 : 5632))
				{
				dataBlocks[i].posX = cameraX + 81920 - 20480;
				dataBlocks[i].posY = (anchorY + Layout.offsetY +
					((dataBlocks[i].variant == 0) ? 16896 : 5632));
				dataBlocks[i].setAnimation (randomRange (0, 2), -1);
				}

				   dataBlocks[i].speedX = -4;

				dataBlocks[i].speedY = -16;

				dataBlocks[i].move();

				if (dataBlocks[i + 1].posY < anchorY -
					((dataBlocks[i + 1].variant == 0) ? 16896 : 5632))
				{
				dataBlocks[i + 1].posX = cameraX + 81920 + 20480;
				dataBlocks[i + 1].posY = (anchorY + Layout.offsetY +
					((dataBlocks[i + 1].variant == 0) ? 16896 : 5632));
				dataBlocks[i + 1].setAnimation (randomRange (0, 2), -1);
				}

				   dataBlocks[i + 1].speedX = 4;

				dataBlocks[i + 1].speedY = -16;

				dataBlocks[i + 1].move();
				}
				}
			}
			}

		    		                	// Post-update work runs in a fixed order: afterUpdate, the
		    		                	// view update when active, the optional second pass,
		    		                	// postUpdate, then auto selection.
		    		                	MenuScreen.afterUpdate();

	     							if ( isGameActive() )
	     							{
	     		    	      	        MenuScreen.updateView();
	     							}

	     							if (loaded) {
	     								loaded = false;
	     								updateCamera();
	     								  MenuScreen.prepareFrame();
			        						  	MenuScreen.updateAll(0);
	     							}

	     							MenuScreen.postUpdate();

	     					// Auto selection applies only when an index is selected (0 or above).
	     					if (autoFire && MenuScreen.selectedIndex >= 0)
	     					{
	     					MenuScreen.applySelection();
	     					}
								}
							}

							// Cue priority, highest first: open menu, player states 69 or 70,
							// one-shot ctrlG, hudMode 8 (no cue), talk target, then the
							// default action cue.
							if (activeMenu != null && activeMenu.isOpen()) {
								playCueSet(0x06);

							} else if (  (player.state == 70) || (player.state == 69) ) {
							playCueSet(0x0A);

							} else if (ctrlG) {

							playCueSet(0x07);

							ctrlG = false;
							} else if (hudMode == 8) {

							} else if ( (activeLevel != null && enemyNearby
									&& gameState == 0xA) && activeLevel.interactive
									&& MenuScreen.talkTarget !=null
									&& !isPlaying2())
							{
								playCueSet(0x05);
							}
							else
							{
							// The hint button goes to slot 15 or 16 depending on the hero's
							// control scheme.
							if (MenuScreen.hero.usesAltControls())
							{
							drawHintButton(actionCodes[ currentAction], 15);
							} else {
							drawHintButton(actionCodes[ currentAction], 16);
							}

							// Player state 0x40 with currentAction 10 plays cue set 0x0B in place
							// of that action's own code.
							if ((player.state == 0x40) &&
								currentAction == 10
								) {

								playCueSet(0x0B);
							} else {
								playCueSet(actionCodes[ currentAction ]);
							}
							}

	    		    // Key 1 opens an enabled, interactive target that is not in state 4, has no
	    		    // unfinished attachment, is not yet opened, has nothing pending and no menu is
	    		    // open; a finished attachment is closed and dropped first, and state and
	    		    // toggle are reset.
	    		    if (areKeysDown(0x01) && MenuScreen.interactTarget != null && (MenuScreen.interactTarget.isInteractive())
	    		    		&& MenuScreen.interactTarget.state != 0x04
	    		    		&& (MenuScreen.interactTarget.attachment == null || MenuScreen.interactTarget.attachment.finished)
	    		    		&& activeMenu == null && MenuScreen.interactTarget.enabled)

	                    	  if (MenuScreen.interactTarget.enabled)
	                    	  {
	                    	      if (!MenuScreen.interactTarget.opened && MenuScreen.interactTarget.pendingAction == null)
	                    	      {
							if (MenuScreen.interactTarget.attachment != null) {
			            		  MenuScreen.interactTarget.attachment.close();
	               			MenuScreen.interactTarget.attachment = null;
			            		  	}

		                		  MenuScreen.interactTarget.opened = true;
	                		  	MenuScreen.interactTarget.pendingAction = null;

	                		MenuScreen.interactTarget.state = 0x00;
	            			MenuScreen.interactTarget.toggled = false;
	                    	      }
	                    	  }
	                    		  else if (MenuScreen.interactTarget.attachment == null && !MenuScreen.interactTarget.opened )
	                    	  {
	                    	      MenuScreen.interactTarget.toggled
					 = !MenuScreen.interactTarget.toggled;

							MenuScreen.interactTarget.linked = null;
	                    	  }

						 // Leaving through exitRequested sets interrupted, so it fires stage 7 only
						 // once. Step 0 of this state clears it again on re-entry. The 32768 key
						 // path leaves regardless of interrupted.
						 if ( areKeysDown(32768)|| ((exitRequested) &&  (!interrupted)) ) {

							 // needsRepaint records whether sprite slot 0 is in state 1, but only
							 // when showMenu and canProceed both hold; otherwise it keeps its
							 // earlier value.
							 if (  areKeysDown(32768)) {
						if ((showMenu) && canProceed())
						{
						if (  Sprite.getState(0) == 0x01)
							needsRepaint = true;
						else
							needsRepaint = false;
						}
						clearPending();

									 playCue (0x16);
		    		    	  	}

								interrupted = true;

								counters[2] = 0;

								playStage (7);
		    		    	  }
	    		   	   }break;
	    		   	   case 2: {
	    		   		   // All HUD drawing is bracketed by beginHud and finishHud; hudMode 6 and
	    		   		   // values above 11 draw nothing between them.
	    		   		   beginHud();
	    		   		   switch (hudMode) {
	    		   		   case 0:
	    		   		   case 3:
	    		   		   case 4:
	    		   			   // Layouts 0, 3 and 4 draw only for an active player and while the
	    		   			   // map flag is off or specialMode is on.
	    		   			   if ((!ctrlA || Player.specialMode) && player.isActive()) {
	    		   				   // The status bar is skipped while chat is open, ctrlJ is set or
	    		   				   // hero stat 27 is non-zero.
	    		   				   if (!chatOpen && !ctrlJ && MenuScreen.hero.stats[27] == 0) {
	    		   					   drawStatusBar();
	    		   				   }
	    		   				   // The main button needs a stat or ready link, a player outside
	    		   				   // states 1 and 60 and hero stat 27 at zero; under control
	    		   				   // scheme 6 it also needs a target or focus actor and an
	    		   				   // unblocked action unless inputFlags is 5 or no focus actor
	    		   				   // exists.
	    		   				   if ((player.stats[54] > 0 || MenuScreen.hero.stats[55] > 0 || player.linked.isReady())
	    		   						   && player.state != 1 && player.state != 60 && MenuScreen.hero.stats[27] == 0
	    		   						   && (inputFlags == 5 || focusActor == null || Player.controlScheme != 6 || !isActionBlocked())
	    		   						   && (Player.controlScheme != 6 || MenuScreen.findTarget(player, -1, true, true) != null || focusActor != null)) {
	    		   					   // The two tests are complementary, so the button is drawn
	    		   					   // either animated or as a static frame, pressed while zone
	    		   					   // 5 is held.
	    		   					   if (ctrlD || renderReady || ctrlB || ctrlI) {
	    		   						   sprites[68].drawAnimFrame(screenGraphics, hudAnimation(1),
	    		   								   frameTick % sprites[68].getFrameCount(hudAnimation(1)), hudX(1), hudY(1), 0, 0, 0);
	    		   					   }
	    		   					   if (!ctrlD && !renderReady && !ctrlB && !ctrlI) {
	    		   						   sprites[68].drawFrame(screenGraphics, hudFrame(1, input.isPressed(5) ? 1 : 0),
	    		   								   hudX(1), hudY(1), 0, 0, 0);
	    		   					   }
	    		   					   if (focusActor != null) {
	    		   						   switch (focusActor.params[6]) {
	    		   						   case 239:
	    		   							   sprites[68].drawFrame(screenGraphics, 12, hudX(3), hudY(3), 0, 0, 0);
	    		   							   break;
	    		   						   case 240:
	    		   							   sprites[68].drawFrame(screenGraphics, hudFrame(3, 0), hudX(3), hudY(3), 0, 0, 0);
	    		   							   break;
	    		   						   case 241:
	    		   							   sprites[68].drawFrame(screenGraphics, 38, hudX(3), hudY(3), 0, 0, 0);
	    		   							   break;
	    		   						   default:
	    		   							   drawActionButton();
	    		   							   break;
	    		   						   }
	    		   					   } else {
	    		   						   drawActionButton();
	    		   					   }
	    		   					   // These flags last one drawn frame.
	    		   					   ctrlD = false;
	    		   					   ctrlB = false;
	    		   					   ctrlE = false;
	    		   				   }
	    		   				   // The secondary button uses slot 5 with alternate controls and
	    		   				   // slot 6 otherwise; ctrlC shows its animation for one frame.
	    		   				   if (player.state != 60 && player.state != 46 && player.state != 64
	    		   						   && MenuScreen.hero.stats[27] == 0 && Player.controlScheme != 6) {
	    		   					   if (MenuScreen.hero.usesAltControls() && player.state != 1) {
	    		   						   if (ctrlC) {
	    		   							   sprites[68].drawAnimFrame(screenGraphics, hudAnimation(5),
	    		   									   frameDelta % 2 == 0 ? 0 : 1, hudX(5), hudY(5), 0, 0, 0);
	    		   							   ctrlC = false;
	    		   						   } else if (input.isPressed(15)) {
	    		   							   sprites[68].drawFrame(screenGraphics, hudFrame(5, 1), hudX(5), hudY(5), 0, 0, 0);
	    		   						   } else {
	    		   							   sprites[68].drawFrame(screenGraphics, hudFrame(5, 0), hudX(5), hudY(5), 0, 0, 0);
	    		   						   }
	    		   					   } else if (player.state != 1) {
	    		   						   if (ctrlC) {
	    		   							   sprites[68].drawAnimFrame(screenGraphics, hudAnimation(6),
	    		   									   frameTick % sprites[68].getFrameCount(hudAnimation(6)),
	    		   									   MenuScreen.hudLayout[6][2], MenuScreen.hudLayout[6][3], 0, 0, 0);
	    		   							   ctrlC = false;
	    		   						   } else if (input.isPressed(16)) {
	    		   							   sprites[68].drawFrame(screenGraphics, hudFrame(6, 1),
	    		   									   MenuScreen.hudLayout[6][2], MenuScreen.hudLayout[6][3], 0, 0, 0);
	    		   						   } else {
	    		   							   sprites[68].drawFrame(screenGraphics, hudFrame(6, 0),
	    		   									   MenuScreen.hudLayout[6][2], MenuScreen.hudLayout[6][3], 0, 0, 0);
	    		   						   }
	    		   					   }
	    		   				   }
	    		   				   if (currentAction == 8 && player.state == 68) {
	    		   					   drawStatusBar();
	    		   				   }
	    		   			   }
	    		   			   if (chatOpen) {
	    		   				   hudSprite.update(frameDelta);
	    		   				   hudSprite.x = hudX(0);
	    		   				   hudSprite.y = hudY(0);
	    		   				   hudSprite.paint();
	    		   			   }
	    		   			   // The map overlay replaces the slot 2 and slot 4 buttons; slot 2
	    		   			   // shows pressed while zone 11 is held.
	    		   			   if (ctrlA) {
	    		   				   drawMapOverlay();
	    		   			   } else if (player.isActive() && player.stats[42] != 0 && !Player.specialMode && player.state != 1
	    		   					   && player.state != 60 && player.state != 46 && player.state != 64
	    		   					   && MenuScreen.hero.stats[27] == 0 && !player.isBusy() && Player.controlScheme != 6) {
	    		   				   if (input.isPressed(11)) {
	    		   					   sprites[68].drawFrame(screenGraphics, hudFrame(2, 1),
	    		   							   MenuScreen.hudLayout[2][2], MenuScreen.hudLayout[2][3], 0, 0, 0);
	    		   				   } else {
	    		   					   sprites[68].drawFrame(screenGraphics, hudFrame(2, 0),
	    		   							   MenuScreen.hudLayout[2][2], MenuScreen.hudLayout[2][3], 0, 0, 0);
	    		   				   }
	    		   				   sprites[68].drawFrame(screenGraphics, hudFrame(4, 0),
	    		   						   MenuScreen.hudLayout[4][2], MenuScreen.hudLayout[4][3], 0, 0, 0);
	    		   			   }
	    		   			   if (Player.specialMode) {
	    		   				   hudSprite.update(frameDelta);
	    		   				   hudSprite.x = hudX(2);
	    		   				   hudSprite.y = hudY(2);
	    		   				   hudSprite.paint();
	    		   				   sprites[68].drawFrame(screenGraphics, 33, hudX(4), hudY(4), 0, 0, 0);
	    		   			   }
	    		   			   if (ctrlJ && player.state != 72) {
	    		   				   drawHintOverlay();
	    		   			   }
	    		   			   if (ctrlF && !input.isActive(10000)) {
	    		   				   sprites[68].drawAnimFrame(screenGraphics, 25, frameTick % sprites[68].getFrameCount(25),
	    		   						   MenuScreen.hudLayout[0][2], MenuScreen.hudLayout[0][3], 0, 0, 0);
	    		   			   }
	    		   			   break;
	    		   		   // On the top screen only the status bar and top controls are drawn,
	    		   		   // skipped in player states 0, 1 and 5, and the break leaves the layout
	    		   		   // switch so the lower layout is not drawn.
	    		   		   case 1:
	    		   		   case 2:
	    		   			   if (player != null && player.isActive()) {
	    		   				   if (isTopScreen()) {
	    		   					   switch (player.state) {
	    		   					   case 0:
	    		   					   case 1:
	    		   					   case 5:
	    		   						   break;
	    		   					   default:
	    		   						   drawStatusBar();
	    		   						   drawTopControls();
	    		   						   break;
	    		   					   }
	    		   					   break;
	    		   				   }
	    		   				   switch (player.state) {
	    		   				   case 0:
	    		   				   case 15:
	    		   				   case 16:
	    		   					   break;
	    		   				   // Player state 1 shows animations 12 and 13 against the left
	    		   				   // and right edges.
	    		   				   case 1:
	    		   					   sprites[68].drawAnimFrame(screenGraphics, 12, frameTick % sprites[68].getFrameCount(12),
	    		   							   hudWidth(12) >> 1, (hudY(12) + hudHeight(12)) >> 1, 0, 0, 0);
	    		   					   sprites[68].drawAnimFrame(screenGraphics, 13, frameTick % sprites[68].getFrameCount(13),
	    		   							   640 - (hudWidth(13) >> 1), (hudY(13) + hudHeight(13)) >> 1, 0, 0, 0);
	    		   					   break;
	    		   				   default:
	    		   					   sprites[68].drawFrame(screenGraphics, hudFrame(1, input.isPressed(5) ? 1 : 0),
	    		   							   hudX(1), hudY(1), 0, 0, 0);
	    		   					   sprites[68].drawFrame(screenGraphics, hudFrame(3, 0), hudX(3), hudY(3), 0, 0, 0);
	    		   					   drawSecondaryHud();
	    		   					   drawStatusBar();
	    		   					   break;
	    		   				   }
	    		   			   }
	    		   			   break;
	    		   		   // Slot 7 is drawn pressed while zone 13 is held; the break keeps the
	    		   		   // unpressed frame from being drawn over it.
	    		   		   case 5:
	    		   			   if (input.isPressed(13)) {
	    		   				   sprites[68].drawFrame(screenGraphics, hudFrame(7, 1),
	    		   						   MenuScreen.hudLayout[7][2], MenuScreen.hudLayout[7][3], 0, 0, 0);
	    		   				   break;
	    		   			   }
	    		   			   sprites[68].drawFrame(screenGraphics, hudFrame(7, 0),
	    		   					   MenuScreen.hudLayout[7][2], MenuScreen.hudLayout[7][3], 0, 0, 0);
	    		   			   break;
	    		   		   case 7:
	    		   			   drawSelectionHud();
	    		   			   break;
	    		   		   case 8:
	    		   			   drawMapOverlay();
	    		   			   break;
	    		   		   case 9:
	    		   			   // Frames 26 to 29 sit at the top, bottom, left and right edges and
	    		   			   // shift 5 pixels down or right while zones 2, 8, 4 and 6 are held;
	    		   			   // this pad shows only with no script and no enemy nearby.
	    		   			   if (activeLevel == null && !enemyNearby) {
	    		   				   sprites[68].drawFrame(screenGraphics, 26, hudX(15) + (hudWidth(15) >> 1),
	    		   						   (hudHeight(15) >> 1) + (input.isPressed(2) ? 5 : 0), 0, 0, 0);
	    		   				   sprites[68].drawFrame(screenGraphics, 27, hudX(14) + (hudWidth(14) >> 1),
	    		   						   360 - (hudHeight(14) >> 1) + (input.isPressed(8) ? 5 : 0), 0, 0, 0);
	    		   				   sprites[68].drawFrame(screenGraphics, 28, (hudWidth(12) >> 1) + (input.isPressed(4) ? 5 : 0),
	    		   						   (hudY(12) + hudHeight(12)) >> 1, 0, 0, 0);
	    		   				   sprites[68].drawFrame(screenGraphics, 29, 640 - (hudWidth(13) >> 1) + (input.isPressed(6) ? 5 : 0),
	    		   						   (hudY(13) + hudHeight(13)) >> 1, 0, 0, 0);
	    		   				   drawPadPanel();
	    		   			   }
	    		   			   break;
	    		   		   case 10:
	    		   			   // Same four edge frames for an active player, followed by the pad
	    		   			   // menu.
	    		   			   if (player != null && player.isActive()) {
	    		   				   sprites[68].drawFrame(screenGraphics, 26, hudX(15) + (hudWidth(15) >> 1),
	    		   						   (hudHeight(15) >> 1) + (input.isPressed(2) ? 5 : 0), 0, 0, 0);
	    		   				   sprites[68].drawFrame(screenGraphics, 27, hudX(14) + (hudWidth(14) >> 1),
	    		   						   360 - (hudHeight(14) >> 1) + (input.isPressed(8) ? 5 : 0), 0, 0, 0);
	    		   				   sprites[68].drawFrame(screenGraphics, 28, (hudWidth(12) >> 1) + (input.isPressed(4) ? 5 : 0),
	    		   						   (hudY(12) + hudHeight(12)) >> 1, 0, 0, 0);
	    		   				   sprites[68].drawFrame(screenGraphics, 29, 640 - (hudWidth(13) >> 1) + (input.isPressed(6) ? 5 : 0),
	    		   						   (hudY(13) + hudHeight(13)) >> 1, 0, 0, 0);
	    		   				   drawPadMenu();
	    		   			   }
	    		   			   break;
	    		   		   case 11:
	    		   			   // Only the top and bottom edge frames are drawn in this layout.
	    		   			   sprites[68].drawFrame(screenGraphics, 26, hudX(15) + (hudWidth(15) >> 1),
	    		   					   (hudHeight(15) >> 1) + (input.isPressed(2) ? 5 : 0), 0, 0, 0);
	    		   			   sprites[68].drawFrame(screenGraphics, 27, hudX(14) + (hudWidth(14) >> 1),
	    		   					   360 - (hudHeight(14) >> 1) + (input.isPressed(8) ? 5 : 0), 0, 0, 0);
	    		   			   break;
	    		   		   default:
	    		   			   break;
	    		   		   }
	    		   		   finishHud();
	    		   	   }break;
	    		   	   case 3:
	    		   	   // Only the first stamp is kept, so a step 4 after a step 3 does not move
	    		   	   // the start of the pause; step 0 folds it into elapsedMillis.
	    		   	   case 4: {
	    		   		   // remember when the game was interrupted
	    		   		   if (pauseMillis == 0) {
	    		   			   pauseMillis = System.currentTimeMillis();
	    		   		   }
	    		   	   }break;
	    		   	   case 5: {
	    		   		   // Marks play as interrupted, which blocks an exitRequested exit until
	    		   		   // step 0 clears it.
	    		   		   interrupted = true;
	    		   	   }break;
	    		}
	    	break;

	    	case 11:
	    		runOptionsScreen(step);
	    	break;

	    	case 12:
	    		runPauseMenu(step);
	    	break;

	case 13:
	    		runSettingsScreen(step);
	    	break;

	    	case 15:
	    		runInfoScreen(step);
	    	break;

	    	case 16:
	    		runMenuScreen(step);
	    	break;

	    	case 18:
	    		runHelpScreen(step);
	    	break;

	    	case 19:
	    		runExitScreen(step);
	    	break;

	    	case 21:
	    		runCreditsScreen(step);
	    	break;

	    	case 22:
	    		runConfirmScreen(step);
	    	break;

	    	case 23:
	    		runCharacterScreen(step);
	    	break;
	    }
		}catch (Exception e) {
		}
	}
}
