/*
 * Static state and helpers for a canvas-based game: building and caching palette-based graphic
 * layers per asset id, loading and unloading resources through a per-id flag byte, keeping a
 * scrollable item list, parsing binary scripts into screens and entities, and starting level
 * banners. ensureSprite fills the sprites cache lazily, and several of its cases read or draw
 * another cached entry, so build order matters. Menu entries share one int encoding, with the id
 * in the low 28 bits and the top bit as a mark, which setItems, hasItem, isSelected, markItem and
 * scrollSelection all read. loadLevel replaces the single shared banner each time it starts a
 * level.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable {
   public static int runMode;
   public static int gameState;
   static boolean ready;
   static boolean idle;
   public static Sprite primarySprite;
   public static Sprite secondarySprite;
   private static int colorMode;
   /**
    * Per-id request flags read by syncResource: bits 1 and 4 ask for a load, bits 2 and 8 ask for
    * an unload.
    */
   private static byte[] resourceState;
   public static final byte[] settingsData;
   public static byte[] dialogData;
   /**
    * Indexed by the selected argument of setItems to give a restored item index.
    */
   private static int[] savedSelection;
   /**
    * Each entry keeps an item id in the low 28 bits; the top bit marks the entry, and scrolling
    * skips marked entries.
    */
   public static int[] menuItems;
   public static int selectedItem;
   public static int scrollOffset;
   private static int itemCount;
   private static int visibleCount;
   static Scene scene;
   private static Image[][][] animAsset;
   private static int[][][] animData;
   private static int[] animFrames;
   public static boolean mainInputActive;
   public static boolean altInputActive;
   public static boolean fullColor;
   private static byte[] soundTable;
   private static int[] offsets;
   static Screen currentScreen;
   static int stageId;
   private static boolean lockActive;
   private static boolean[] spriteEnabled;
   private static Sprite overlaySprite;
   private static Sprite effectSprite;
   /**
    * One byte per pixel of image 64, holding bits 16 to 23 of each pixel, filled by ensureSprite.
    */
   private static byte[] maskData;
   private static long lastTick;
   public static Banner banner;
   public static boolean bannerDone;
   public static short[] levelLocks;
   public static int counter;
   public static boolean suspended;
   public static int stepCount;
   public static MenuScreen menu;
   private static Dialog dialog;
   private static Sprite markerSprite;
   public static boolean[] options;
   private static String[] labels;
   private static int[] markedIds;
   /**
    * Cache of built layers indexed by asset id; a null slot means not yet built.
    */
   public static TextRenderer[] sprites;
   public static boolean repaintNeeded;
   public static boolean fullRepaint;
   private static long startTime;
   /**
    * Must be set before a colorMode 1 remap in buildLayer, which asks it for the display's colour.
    */
   public static Graphics graphics = null;
   private static Hashtable cache;
   private static RecordStore store;

   /**
    * Loads asset id into a new TextRenderer, optionally remaps its palettes for colorMode 1, and
    * renders each plane whose bit is set in layerMask when tinted is true. When tinted and finish
    * are both true, the decoded data is freed after rendering.
    */
   private static TextRenderer buildLayer(int id, int layerMask, int extraA, int extraB, boolean tinted, boolean finish, boolean flagC, boolean raw) {
      // Word and bit of markedIds for this id: id 35 reads word 1, bit 3 (35 >> 5 = 1, 35 % 32 =
      // 3).
      int wordIndex = id >> 5;
      int bit = id % 32;
      boolean marked = (markedIds[wordIndex] & 1 << bit) != 0;
      // If the id is marked and raw is false, the net result is tinted = fullColor for ids 9 and
      // 23, and tinted = true for every other id; the caller's value is kept otherwise.
      if (marked && !raw) {
         if (9 == id || 23 == id) {
            tinted = false;
         }

         if (fullColor) {
            tinted = true;
         } else if (9 != id && 23 != id) {
            tinted = true;
         }
      }

      TextRenderer layer;
      (layer = new TextRenderer()).load(readBytes(id), 0);
      // Id 7 also gets palette 0 copied into slot 1, unless raw.
      if (id == 7 && !raw) {
         layer.copyPalette(0, 1);
      }

      // The loop runs up to the highest set bit of layerMask, so the remap touches every plane
      // below it; mask 2 remaps planes 0 and 1 but renders only plane 1. A mask of 0 runs no
      // iteration.
      for(int plane = 0; layerMask >> plane != 0; ++plane) {
         // remap palette colours for displays that cannot show the original ones
         if (colorMode == 1 && (id == 4 || id == 5 || id == 9 || id == 16 || id == 35 || id == 41 || id == 42 || id == 44 || id == 46 || id == 48 || id == 49 || id == 38 || id == 25)) {
            // The display's nearest colour for the constant, masked to its low 24 bits for
            // comparison with palette RGB.
            int bgColor = graphics.getDisplayColor(16711935) & 16777215;
            int[] pixels = (int[])layer.getPalette(plane);

            for(int px = 0; px < pixels.length; ++px) {
               int color;
               // Only the first matching rule applies, so an entry that was black and became
               // bgColor is not turned white in the same pass.
               if (((color = pixels[px] & 16777215) & 16777215) == 8323199) {
                  color = 0;
               } else if ((color & 16777215) == 0) {
                  color = bgColor;
               } else if ((color & 16777215) == bgColor) {
                  color = 16777215;
               }

               // An entry that ends up 0 is set to Integer.MIN_VALUE at this index in every
               // plane's palette, including the current one.
               if (color == 0) {
                  for(int row = 0; row < layer.layerCount; ++row) {
                     ((int[])layer.getPalette(row))[px] = Integer.MIN_VALUE;
                  }

                  pixels[px] = Integer.MIN_VALUE;
               } else {
                  // Keeps the entry's original alpha byte and replaces only its RGB.
                  pixels[px] = pixels[px] & -16777216 | color;
               }

               // Runs on the already remapped entry, so a key-colour hit that zeroes it also makes
               // the following shade test fail.
               if (!fullColor && (id == 4 || id == 9)) {
                  int keyColor;
                  if (id == 4) {
                     keyColor = 16719644;
                  } else {
                     keyColor = 10225408;
                  }

                  if ((pixels[px] & 16777215) == keyColor) {
                     for(int later = plane + 1; later < layer.layerCount; ++later) {
                        int[] rowPix;
                        (rowPix = (int[])layer.getPalette(later))[px] = 0;
                        layer.setPalette(0, later, rowPix);
                     }

                     pixels[px] = 0;
                  }

                  int shadeColor;
                  if (id == 4) {
                     shadeColor = 15470592;
                  } else {
                     shadeColor = 15597568;
                  }

                  // A shade-colour hit zeroes the entry here and in later planes, but rewrites a
                  // later palette only when its entry was non-zero.
                  if ((pixels[px] & 16777215) == shadeColor) {
                     for(int later = plane + 1; later < layer.layerCount; ++later) {
                        int[] rowPix;
                        if ((rowPix = (int[])layer.getPalette(later))[px] != 0) {
                           rowPix[px] = 0;
                           layer.setPalette(0, later, rowPix);
                        }
                     }

                     pixels[px] = 0;
                  }
               }
            }

            layer.setPalette(0, plane, pixels);
         }

         // Rendering follows the remap of the same plane, so it uses the updated palette.
         if ((layerMask >> plane & 1) != 0 && tinted) {
            layer.render(plane, 0, -1, -1);
         }
      }

      if (tinted && finish) {
         layer.freeData();
      }

      return layer;
   }

   /**
    * Builds sprites[id] only when the slot is empty and spriteEnabled[id] is set; each case picks
    * buildSprite arguments and then renders, copies or frees planes. Calling it again for a built
    * id does nothing.
    */
   private static void ensureSprite(int id) {
      if (sprites[id] == null && spriteEnabled[id]) {
         // One shared 11000-byte decode buffer, allocated on the first build and reused by later
         // ones.
         if (TextRenderer.decodeBuffer == null) {
            TextRenderer.decodeBuffer = new byte[11000];
         }

         switch(id) {
         case 4:
         case 5:
         case 9:
         case 16:
         case 19:
         case 24:
         case 26:
         case 28:
         case 32:
         case 35:
         case 42:
         case 44:
         case 46:
         case 48:
         case 49:
         case 59:
         case 67:
            // Id 49 is built with layer mask 2 when useAltLayer() is true, and its plane 1 is
            // rendered further down.
            if (id == 49 && useAltLayer()) {
               sprites[id] = buildSprite(id, 2, false, false);
            } else {
               sprites[id] = buildSprite(id, 1, false, false);
            }

            switch(id) {
            case 4:
            case 44:
               sprites[id].prepare();
               sprites[id].duplicate(0, 0, sprites[id].layerCount - 1);
               return;
            case 9:
               // Without fullColor, two fixed colours are cleared from every plane before plane 0
               // is drawn.
               if (!fullColor) {
                  clearColumn(sprites[id], 10225408, 0, 0, false);
                  clearColumn(sprites[id], 15597568, 0, 0, false);
                  sprites[id].render(0, 0, -1, -1);
               }

               // These frame slots point at frame 0's object, so they show the same frame as frame
               // 0.
               sprites[id].frames[1] = sprites[id].frames[0];
               sprites[id].frames[2] = sprites[id].frames[0];
               sprites[id].frames[6] = sprites[id].frames[0];
               sprites[id].frames[7] = sprites[id].frames[0];
               sprites[id].frames[10] = sprites[id].frames[0];
               sprites[id].frames[11] = sprites[id].frames[0];
               sprites[id].frames[12] = sprites[id].frames[0];
               sprites[id].render(3, 0, -1, -1);
               sprites[id].render(4, 0, -1, -1);
               sprites[id].render(5, 0, -1, -1);
               sprites[id].prepare();
               return;
            case 13:
            case 24:
            case 32:
            case 42:
            case 48:
            case 59:
            case 67:
               if (id == 13 && isAltMode(stageId)) {
                  sprites[id].copyPalette(0, 1);
                  int layers = sprites[id].layerCount;

                  for(int layerIndex = 0; layerIndex < layers; ++layerIndex) {
                     sprites[id].render(layerIndex, 0, -1, -1);
                  }

                  return;
               }

               if (id == 13 && isReducedMode()) {
                  sprites[id].copyPalette(0, 1);
                  sprites[id].reset();
                  sprites[id].render(0, 0, -1, -1);
                  sprites[id].freeData();
                  return;
               }

               // For ids 24, 32, 42, 48, 59 and 67: copy palette 0 into slot 1, render plane 0,
               // then free the decoded data.
               sprites[id].copyPalette(0, 1);
               sprites[id].render(0, 0, -1, -1);
               sprites[id].freeData();
               return;
            case 16:
            case 49:
               if (id == 49 && useAltLayer()) {
                  sprites[id].render(1, 0, -1, -1);
               } else {
                  sprites[id].render(0, 0, -1, -1);
               }

               sprites[id].freeData();
               return;
            case 19:
               sprites[id].copyPalette(0, 1);
               // Renders planes 6 and 7 of sprites[9], so id 9 must already be built when id 19 is
               // requested.
               sprites[9].render(6, 0, -1, -1);
               sprites[9].render(7, 0, -1, -1);
               return;
            case 35:
               if (isAltMode(stageId)) {
                  int layers = sprites[id].layerCount;

                  for(int layerIndex = 0; layerIndex < layers; ++layerIndex) {
                     sprites[id].render(layerIndex, 0, -1, -1);
                  }

                  return;
               }

               // In reduced mode id 35 is only reset, and prepare is skipped.
               if (isReducedMode()) {
                  sprites[id].reset();
                  return;
               }

               sprites[id].prepare();
               return;
            case 46:
               sprites[id].copyPalette(1, 2);
               return;
            default:
               return;
            }
         case 7:
         case 65:
            sprites[id] = buildSprite(id, 1, false, false);
            sprites[id].copyPalette(0, 1);
            return;
         case 8:
         case 21:
            sprites[id] = buildSprite(id, 1, false, false);
            if (isReducedMode()) {
               // In reduced mode the plane is drawn through renderTinted with 46 for id 8 and 27
               // for id 21.
               sprites[id].renderTinted(0, id == 8 ? 46 : 27, -1);
            } else {
               sprites[id].render(0, 0, -1, -1);
            }

            sprites[id].freeData();
            return;
         case 10:
         case 25:
            sprites[id] = buildSprite(id, 1, false, false);
            if (id == 10) {
               sprites[id].renderTinted(0, 28, -1);
            }

            return;
         case 12:
            sprites[id] = buildSprite(id, 3, true, true);
            return;
         case 13:
            sprites[id] = buildSprite(id, 1, false, false);
            sprites[id].copyPalette(0, 1);
            if (!isAltMode(stageId) && !isReducedMode()) {
               sprites[id].render(0, 0, -1, -1);
               sprites[id].freeData();
               return;
            }

            sprites[id].render(0, 0, -1, -1);
            return;
         case 14:
            sprites[id] = buildSprite(id, 1, false, false);
            sprites[id].renderTinted(0, 11, -1);
            sprites[id].renderTinted(0, 10, -1);
            return;
         case 17:
            sprites[id] = buildSprite(id, 1, false, false);
            sprites[id].blend(0, 1, 4);
            return;
         case 18:
         case 22:
         case 31:
            sprites[id] = buildSprite(id, 1, false, false);
            return;
         case 20:
            sprites[id] = buildSprite(id, 1, false, false);
            sprites[id].copyPalette(0, 1);
            sprites[id].render(0, 0, -1, -1);
            return;
         case 23:
            sprites[id] = buildSprite(id, 1, false, false);
            return;
         case 27:
            sprites[id] = buildSprite(id, 1, false, false);

            // Swaps two exact ARGB values in palette 0 of plane 0; any other entry hits continue
            // and stays unchanged.
            for(int i = 0; i < sprites[id].palettes[0][0].length; ++i) {
               int replacement;
               switch(sprites[id].palettes[0][0][i]) {
               case -16777216:
                  replacement = -872415232;
                  break;
               case -15856114:
                  replacement = 2131627534;
                  break;
               default:
                  continue;
               }

               sprites[id].palettes[0][0][i] = replacement;
            }

            sprites[id].renderTinted(0, 17, -1);
            return;
         case 29:
            sprites[id] = buildSprite(id, 1, false, false);
            sprites[id].prepare();
            // Plane 0 is copied into the last plane, which then gets alpha 128.
            sprites[id].duplicate(0, 0, sprites[id].layerCount - 1);
            sprites[id].setAlpha(sprites[id].layerCount - 1, 128);
            return;
         case 30:
         case 43:
         case 62:
         case 66:
            sprites[id] = buildSprite(id, 1, false, false);
            return;
         case 33:
            sprites[id] = buildSprite(id, 1, false, false);
            return;
         case 34:
            // The third argument is true on every stage except stage 0.
            sprites[id] = buildSprite(id, 1, stageId != 0, false);
            return;
         case 36:
         case 50:
         case 51:
         case 54:
         case 55:
            if (useAltLayer()) {
               sprites[id] = buildSprite(id, 2, true, true);
               return;
            }

            sprites[id] = buildSprite(id, 1, true, true);
            return;
         case 38:
            if (isAltMode(stageId)) {
               if (!fullColor) {
                  sprites[id] = buildSprite(id, 1, false, false);
                  return;
               }

               sprites[id] = buildSprite(id, 1, false, false);
               return;
            }

            // Without fullColor, plane 0 is rendered and the data freed here; with fullColor the
            // build step renders and frees.
            if (!fullColor) {
               sprites[id] = buildSprite(id, 1, false, false);
               sprites[id].render(0, 0, -1, -1);
               sprites[id].freeData();
               return;
            }

            sprites[id] = buildSprite(id, 1, true, true);
            return;
         case 47:
            sprites[id] = buildSprite(id, 1, false, false);
            sprites[id].renderTinted(0, 7, -1);
            sprites[id].renderTinted(0, 46, -1);
            sprites[id].renderTinted(0, 50, -1);
            return;
         case 61:
            sprites[id] = buildSprite(id, 1, true, false);
            return;
         case 64: {
            sprites[id] = buildSprite(id, 1, false, false);
            // A second, separately built copy supplies the image whose pixels fill maskData;
            // sprites[64] keeps the untinted build.
            TextRenderer source = buildSprite(id, 1, true, false);
            Image image;
            int width = (image = source.getImage(0, source.paletteIndex, 0)).getWidth();
            int height = image.getHeight();
            // keep the red channel of the image as one byte per pixel
            maskData = new byte[width * height];
            int[] rgb;
            // Reads as many whole rows per pass as fit in the shared buffer; with a 4096-int
            // buffer and width 100 that is 40 rows, so height 90 takes passes of 40, 40 and 10.
            int rowsPerPass = (rgb = TextRenderer.obtainBuffer((int[])null)).length / width;
            int pos = 0;
            int rows;

            for(int y = 0; y < height; y += rows) {
               if ((rows = height - y) > rowsPerPass) {
                  rows = rowsPerPass;
               }

               int count = width * rows;
               image.getRGB(rgb, 0, width, 0, y, width, rows);

               for(int k = 0; k < count; ++k) {
                  // Shifting right by 16 and casting to byte keeps bits 16 to 23 of each pixel.
                  maskData[pos++] = (byte)(rgb[k] >> 16);
               }
            }

            return;
         }
         case 68:
            sprites[id] = buildSprite(id, 1, true, true);
            // Wraps the just-built layer at position 0, 0 in the marker sprite.
            markerSprite = new Sprite(sprites[68], 0, 0);
            return;
         default:
            sprites[id] = buildSprite(id, 1, true, true);
            return;
         }
      }
   }

   /**
    * Finds the last index in palette 0 of plane 0 whose RGB equals color, then zeroes that index
    * in palette 0 of every plane. If no entry matches, nothing changes.
    */
   private static void clearColumn(TextRenderer layer, int color, int unusedA, int unusedB, boolean unusedC) {
      int rows = layer.layerCount;
      int found = -1;

      for(int col = 0; col < layer.palettes[0][0].length; ++col) {
         if ((layer.palettes[0][0][col] & 16777215) == color) {
            found = col;
         }
      }

      if (found == -1) {
         return;
      }

      for(int row = 0; row < rows; ++row) {
         layer.palettes[0][row][found] = 0;
         if ((0 >> row & 1) == 1) {
            layer.render(row, 0, -1, -1);
         }
      }

   }

   /**
    * Applies the pending request for resource id and reports whether it is settled. It returns
    * true when no flag is set, when the id is busy, when a load is already done or when an unload
    * is not needed. A load attempt returns false so the caller checks again.
    */
   private static boolean syncResource(int id) {
      boolean done = false;
      if (resourceState[id] != 0 && !isResourceBusy(id)) {
         if ((resourceState[id] & 5) != 0) {
            if (Sprite.isLoaded(id)) {
               return true;
            }

            try {
               String platform = System.getProperty("microedition.platform").toLowerCase();
               // Each id owns four bytes of soundTable; id 3 reads its channel at 13 and its flag
               // at 14.
               byte channel = soundTable[(id << 2) + 1];
               // some handsets get a fixed channel
               if (platform.indexOf("j108") != -1 || platform.indexOf("w705") != -1) {
                  channel = 1;
               }

               // Any exception here, including a null platform property, is swallowed, and bit 1
               // stays set so the load is tried again.
               Sprite.load("/3", id, soundTable[(id << 2) + 2] == 1, channel);
               // Only bit 1 is cleared; a remaining bit 4 makes the next call see the loaded id
               // and return true.
               resourceState[id] &= ~1;
            } catch (Exception ignored) {
            }

            done = false;
         } else if ((resourceState[id] & 10) != 0) {
            if (!Sprite.isLoaded(id)) {
               return true;
            }

            try {
               Sprite.unload(id);
            } catch (Exception ignored) {
            }

            done = true;
         }

         return done;
      } else {
         return true;
      }
   }

   private static void markPending(int id) {
      if (Sprite.isLoaded(id)) {
         return;
      } else {
         // Overwrites every other flag with a plain load request; nothing is set if the id is
         // already loaded.
         resourceState[id] = 1;
      }
   }

   /**
    * Copies items into menuItems, which must hold at least items.length entries, and sets the
    * scroll window. selectedItem ends at -1, so only scrollOffset keeps the restored position.
    */
   private static void setItems(int selected, int[] items, int visible) {
      itemCount = items.length;

      for(int i = 0; i < itemCount; ++i) {
         menuItems[i] = items[i];
      }

      scrollOffset = 0;
      visibleCount = visible;
      // A negative selected means start at 0; an index above itemCount falls back to 0, though one
      // equal to itemCount is kept.
      if ((selectedItem = selected < 0 ? 0 : savedSelection[selected]) > itemCount) {
         selectedItem = 0;
      }

      if (selectedItem > visibleCount - 1) {
         // Scrolls so the restored index is the bottom visible row; index 8 with 6 visible rows
         // gives offset 3.
         scrollOffset = selectedItem - (visibleCount - 1);
      }

      selectedItem = -1;
   }

   public static boolean hasItem(int id) {
      for(int i = 0; i < itemCount; ++i) {
         // True only for an entry with this id that also has its top mark bit set.
         if ((menuItems[i] & 268435455) == id && (menuItems[i] & -2147483648) != 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns false while nothing is selected (selectedItem below 0).
    */
   public static boolean isSelected(int id) {
      if (selectedItem < 0) {
         return false;
      } else {
         int itemId;
         // Id 103 also matches a selected entry whose id is 273.
         if ((itemId = menuItems[selectedItem] & 268435455) != id && (itemId != 273 || id != 103)) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Sets the mark bit on each entry with this id. With remove set, every entry from the first
    * match onward takes the value of its successor, and the count drops by one. This reads
    * menuItems[itemCount], so the array needs one slot past the last item.
    */
   private static void markItem(int id, boolean remove) {
      int found = 0;

      for(int i = 0; i < itemCount; ++i) {
         if ((menuItems[i] & 268435455) == id) {
            menuItems[i] |= -2147483648;
            if (remove) {
               found = 1;
            }
         }

         // Removing B from A, B, C copies C into slot 1 and the slot past C into slot 2; itemCount
         // then becomes 2.
         if (found != 0) {
            menuItems[i] = menuItems[i + 1];
         }
      }

      if (found != 0) {
         --itemCount;
         if (selectedItem > itemCount) {
            selectedItem = 0;
         }

         if (selectedItem > visibleCount - 1) {
            scrollOffset = selectedItem - (visibleCount - 1);
         }
      }

   }

   /**
    * Moves the selection up or down on a tapped key, only when there are more than 6 items,
    * wrapping at both ends and skipping marked entries. State 5 also accepts a second key set. The
    * scroll offset moves with the selection, or switches between two pages in state 19.
    */
   private static void scrollSelection() {
      int prevCursor = selectedItem;
      if ((isKeyTapped(1028) || gameState == 5 && isKeyTapped(4112)) && itemCount > 6) {
         resetInput();

         do {
            --selectedItem;
            if (selectedItem < 0) {
               selectedItem = itemCount - 1;
            }
         } while((menuItems[selectedItem] & -2147483648) == Integer.MIN_VALUE);

         // State 19 has two pages at offsets 0 and 6: going up from offset 6 returns to 0, clears
         // the top bit of the last dialogData byte and shows the dialog again.
         if (gameState == 19) {
            if (scrollOffset == 6) {
               scrollOffset = 0;
               dialogData[dialogData.length - 1] &= 127;
               selectedItem = -1;
               dialog.show(dialogData, 53);
            } else {
               selectedItem = -1;
            }
         } else if (gameState != 19) {
            // Outside state 19 the window moves one row and wraps; from offset 0 it jumps to
            // itemCount - visibleCount.
            if (scrollOffset > 0) {
               --scrollOffset;
            } else {
               scrollOffset = itemCount - visibleCount;
            }
         }

         repaintNeeded = true;
      }

      if ((isKeyTapped(2304) || gameState == 5 && isKeyTapped(8256)) && itemCount > 6) {
         resetInput();

         do {
            ++selectedItem;
            if (selectedItem >= itemCount) {
               selectedItem = 0;
            }
         } while((menuItems[selectedItem] & -2147483648) == Integer.MIN_VALUE);

         if (gameState == 19) {
            if (scrollOffset == 0) {
               scrollOffset = 6;
               dialogData[dialogData.length - 1] |= -128;
               selectedItem = -1;
               dialog.show(dialogData, 53);
            } else {
               selectedItem = -1;
            }
         } else if (gameState != 19) {
            if (scrollOffset < itemCount - visibleCount) {
               ++scrollOffset;
            } else {
               scrollOffset = 0;
            }
         }

         repaintNeeded = true;
      }

      // selectedItem is compared with its value on entry, so a move in state 19 that ends at -1
      // from -1 counts as no change.
      if (selectedItem != prevCursor) {
         if (!isBlocked()) {
            if (altInputActive) {
               applyInput(0, false);
            }

            if (mainInputActive) {
               applyInput(0, true);
            }

            try {
               Thread.yield();
            } catch (Exception ignored) {
            }
         }

         // Called for any change of selection, whether or not isBlocked() held.
         resetStage(21);
      }
   }

   /**
    * Parses script as records, each a length byte (0 to 255) followed by that many 16-bit values
    * read with readShort. The first value of each record is its command, which picks what is
    * created. A length byte of 2 makes the next record start 5 bytes later.
    */
   static void runScript(byte[] script, int phase) {
      try {
         int keyIndex = 0;
         int pos = 0;

         short[] record;
         while(pos < script.length) {
            int cur = pos++;
            int len;
            record = new short[len = script[cur] & 255];

            for(int j = 0; j < len; ++j) {
               record[j] = readShort(script, pos);
               pos += 2;
            }

            short cmd;
            // Commands 6 and 28 create the screen, shared by currentScreen and MenuScreen.screen,
            // with flags 64 in alt mode and 192 otherwise.
            if ((cmd = record[0]) != 6 && cmd != 28) {
               if (cmd == 128) {
                  MenuScreen entity;
                  // An entity whose params[12] is 0 becomes MenuScreen.npc with flag 128;
                  // otherwise a params[19] other than -1 gives it its own started banner.
                  if ((entity = Npc.create(cmd, phase, record)).params[12] == 0) {
                     (MenuScreen.npc = (Npc)entity).setFlags(128);
                  } else if (entity.params[19] != -1) {
                     entity.banner = null;
                     entity.banner = new Banner();
                     entity.banner.load(Banner.resolveId(entity.params[19]));
                     entity.banner.start();
                  }
               } else if (cmd == 93) {
                  Camera.configure(record);
               } else if (phase == 3) {
                  MenuScreen.scripts[keyIndex] = record;
                  ++keyIndex;
               } else {
                  MenuScreen.create(cmd, phase, record);
               }
            } else {
               currentScreen = MenuScreen.screen = (Screen)Screen.create(cmd, phase, record);
               if (isAltMode(stageId)) {
                  currentScreen.setFlags(64);
               } else {
                  currentScreen.setFlags(192);
               }
            }
         }

         // Any exception, including a zero-length record, ends parsing and skips finishLoading,
         // but onLoaded and the phase 0 init loop still run.
         MenuScreen.finishLoading();
      } catch (Exception ignored) {
      }

      MenuScreen.onLoaded(phase);
      if (phase == 0) {
         for(int index = 0; index < MenuScreen.count; ++index) {
            MenuScreen.entities[index].init();
         }
      }

   }

   /**
    * Raises value to low and then caps it at high: clamp(15, 0, 10) gives 10. If low exceeds high,
    * the result is high.
    */
   public static int clamp(int value, int low, int high) {
      return Math.min(Math.max(value, low), high);
   }

   /**
    * Treats id as unresolved, so it goes through Banner.resolveId.
    */
   public static void enterLevel(int id) {
      loadLevel(id, false);
   }

   /**
    * Stops any running banner and starts a new one for the level. Unless raw, the id is resolved
    * through Banner.resolveId first. A locked level, while lockActive holds, is replaced by the
    * resolved id 3955.
    */
   public static void loadLevel(int levelId, boolean raw) {
      if (levelId < 0) {
         return;
      }

      // A negative levelId returns above and keeps the current banner; once past that check the
      // old banner is dropped even if the resolved id turns out negative.
      if (banner != null) {
         banner.stop();
         banner = null;
      }

      if (!raw) {
         levelId = Banner.resolveId(levelId);
      }

      if (levelId >= 0 && levelLocks[levelId] == 1 && lockActive) {
         levelId = Banner.resolveId(3955);
      }

      // Screen.timer and bannerDone are reset before the new banner starts, so the new level
      // begins with both cleared.
      if (levelId >= 0) {
         Screen.timer = 0;
         bannerDone = false;
         (banner = new Banner()).load(levelId);
         banner.start();
      }
   }
}
