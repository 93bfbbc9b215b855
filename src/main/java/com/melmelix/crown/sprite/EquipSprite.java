/*
 * Draws a character or item assembled from several part sprites, deciding for each frame which
 * part cells to draw, where, with which transform and in what depth order. Frame data is read from
 * a byte array in one of two layouts: a packed layout, where each frame is a flat list of int
 * entries, and a layered layout, where each frame holds layers whose variants are picked by
 * equipment slot values. Timed rows in frameSlots map an animation tick to a frame, and the public
 * draw and size queries all go through that mapping. In slotMode, part sprites come from static
 * per-type caches that getPart fills lazily and evictUnused empties after 500 idle frames, so
 * initCaches must run before either of them. Layer gathering and depth sorting use static scratch
 * arrays shared by all instances.
 */
package com.melmelix.crown.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import com.melmelix.crown.core.GameCanvas;
import javax.microedition.ui.Graphics;
import javax.microedition.ui.BitmapImage;

/**
 * Holds one composite sprite's frame tables, plus the equipment sprite caches as statics. Entry
 * ints in packedFrames, partIndexes and the scratch layerKeys share one layout: cell in bits
 * 21-28, transform in bits 18-20, x in bits 9-17 and y in bits 0-8, with x and y as 9-bit signed
 * values. Packed entries also carry a part number in bits 29-31.
 */
public final class EquipSprite {
   /**
    * Last-use stamps, one per cache slot: getPart writes GameCanvas.frameCounter into the slot it
    * serves, and evictUnused compares against it. initCaches gives each array the same length as
    * its cache.
    */
   private static long[] weaponUsed;
   private static long[] shieldUsed;
   private static long[] effectUsed;
   private static long[] rideUsed;
   /**
    * Static caches indexed by equipment number. getPart fills them from files named by a type
    * prefix, then the number, then .idg, and evictUnused clears them.
    */
   private static Sprite[] helmets;
   private static Sprite[] cloths;
   private static Sprite[] weapons;
   private static Sprite[] shields;
   private static Sprite[] effects;
   private static Sprite[] rides;
   private static long[] helmetUsed;
   private static long[] clothUsed;
   /**
    * Cache sizes used by initCaches. Any index at or beyond a size makes getPart throw
    * ArrayIndexOutOfBoundsException.
    */
   private static int helmetCount = 42;
   private static int clothCount = 42;
   private static int weaponCount = 70;
   private static int shieldCount = 28;
   private static int effectCount = 6;
   private static int rideCount = 11;
   /**
    * Sprites for this instance. Outside slotMode, the layered path indexes this array by layer
    * type and the packed path by the part number in an entry. The packed slotMode path overwrites
    * its entries with cached sprites.
    */
   private Sprite[] parts;
   public String name;
   /**
    * One int entry list per frame for the packed layout, read by readFrameLists as the second list
    * set.
    */
   private int[][] packedFrames;
   /**
    * Type of each part, taken from its name prefix: 0 helmet, 1 cloth, 2 weapon, 3 shield and 255
    * for anything else. Only readPackedParts fills it, and only when loadParts is true.
    */
   private int[] partTypes;
   /**
    * Sub-keys used in slotMode. Layer gathering turns a helmet or cloth value of -1 into 0, while
    * -1 for weapon, shield or ride drops that layer.
    */
   public byte helmetSlot;
   public byte clothSlot;
   public byte weaponSlot;
   public byte shieldSlot;
   public byte effectSlot;
   public byte rideSlot;
   /**
    * Frame set on each cached sprite of the matching type just before it is drawn in slotMode.
    */
   public byte defaultHelmet;
   public byte defaultCloth;
   public byte defaultWeapon;
   public byte defaultShield;
   public byte defaultRide;
   /**
    * Frame number drawn by drawCentered, shifted by offsetX and offsetY.
    */
   private byte frameIndex;
   private short offsetX;
   private short offsetY;
   private byte format;
   /**
    * Selects the packed layout. It starts true, and only the single-argument constructor clears it
    * before reading.
    */
   private boolean packed = true;
   /**
    * Layered layout tables, addressed as [frame][type][variant][entry]. partDepths runs parallel
    * to partIndexes, holding one short depth per entry int.
    */
   private int[][][][] partIndexes;
   private short[][][][] partDepths;
   /**
    * For each frame, the type byte of every layer in stream order; gathering walks it from last to
    * first.
    */
   private byte[][] frameLayerTypes;
   /**
    * When set, both the layered and packed drawing paths fetch part sprites from the static caches
    * by slot value instead of using parts.
    */
   public boolean slotMode = false;
   /**
    * Timed rows. Each int holds a duration in bits 0-3, y in bits 4-13, x in bits 14-23 (both
    * 10-bit signed) and a frame number in bits 24-31.
    */
   private int[][] frameSlots;
   /**
    * Size of each frame, with width in bits 16-31 and height in bits 0-7; for example, 0x00280030
    * gives 40 by 48.
    */
   private int[] frameSizes;
   /**
    * Images rendered once per frame by drawFrame; while this is null, drawFrame draws the parts
    * directly.
    */
   private BitmapImage[] cachedImages;
   private boolean sharedData = true;
   /**
    * For each frame and type, the sub-key of every variant. Gathering picks the variant whose
    * sub-key equals the slot value, or variant 0 when none does.
    */
   private byte[][][] layerSubKeys;
   private int currentPose = -1;
   /**
    * Scratch arrays shared by every instance for gathering and depth-sorting one frame's layers. A
    * frame may gather at most 100 entries, and two gatherings must not run at the same time.
    */
   private static int[] layerKeys = new int[100];
   private static short[] layerDepths = new short[100];
   private static byte[] layerTypes = new byte[100];
   private static byte[] layerSubTypes = new byte[100];
   /**
    * Image names the parts were loaded under, kept so that releaseNames can hand them back to
    * ImageCache.
    */
   private String[] partNames;
   private byte defaultEffect;

   /**
    * Reads the layered layout and loads the named parts; clearing packed first is what makes later
    * draws take the layered paths. A read failure is printed and leaves the instance only partly
    * filled.
    */
   public EquipSprite(byte[] data) {
      try {
         this.sharedData = false;
         this.packed = false;
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(bytes);
         this.readParts(input, true);
         input.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads the packed layout and loads its named parts. packed still holds its initial value of
    * true here, so readParts is not reached. The shared flag is only stored.
    */
   public EquipSprite(byte[] data, boolean shared) {
      try {
         this.sharedData = shared;
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(bytes);
         if(this.packed) {
            this.readPackedParts(input, true);
         } else {
            this.readParts(input, true);
         }

         input.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads the packed layout but keeps the given sprites as parts. Because loadParts is false, no
    * part names are read from the stream, and partNames and partTypes stay null.
    */
   public EquipSprite(Sprite[] parts, byte[] data) {
      this.parts = parts;
      this.sharedData = true;

      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(bytes);
         if(this.packed) {
            this.readPackedParts(input, false);
         } else {
            this.readParts(input, false);
         }

         input.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Allocates every static cache and its stamp array at the configured sizes. Call it before
    * getPart or evictUnused. Calling it again replaces the arrays, dropping cached sprites without
    * any ImageCache.releaseImage call.
    */
   public static void initCaches() {
      new String();
      helmets = new Sprite[helmetCount];
      helmetUsed = new long[helmetCount];
      cloths = new Sprite[clothCount];
      clothUsed = new long[clothCount];
      weapons = new Sprite[weaponCount];
      weaponUsed = new long[weaponCount];
      shields = new Sprite[shieldCount];
      shieldUsed = new long[shieldCount];
      effects = new Sprite[effectCount];
      effectUsed = new long[effectCount];
      rides = new Sprite[rideCount];
      rideUsed = new long[rideCount];
   }

   /**
    * Stream order: a frame byte, two shorts for offsetX and offsetY, a format byte, the slot rows,
    * the packed frame rows with their sizes, a part count byte, then one UTF name per part. Names
    * are read only when loadParts is true; each one is classified by prefix and then loaded
    * through ImageCache.loadSprite.
    */
   private void readPackedParts(DataInputStream input, boolean loadParts) throws IOException {
      this.frameIndex = input.readByte();
      this.offsetX = input.readShort();
      this.offsetY = input.readShort();
      this.format = input.readByte();
      // The order matters: the first list set becomes frameSlots, and the second becomes
      // packedFrames together with frameSizes.
      this.readFrameLists(input, false);
      this.readFrameLists(input, true);
      // The part count is a signed byte, so more than 127 parts makes the array creation fail.
      byte partCount = input.readByte();
      if(loadParts) {
         this.parts = new Sprite[partCount];
         this.partNames = new String[partCount];
         this.partTypes = new int[partCount];

         for(int idx = 0; idx < partCount; ++idx) {
            this.partNames[idx] = input.readUTF();
            if(this.partNames[idx].startsWith("helmet")) {
               this.partTypes[idx] = 0;
            } else if(this.partNames[idx].startsWith("cloth")) {
               this.partTypes[idx] = 1;
            } else if(this.partNames[idx].startsWith("weapon")) {
               this.partTypes[idx] = 2;
            } else if(this.partNames[idx].startsWith("shield")) {
               this.partTypes[idx] = 3;
            } else {
               this.partTypes[idx] = 255;
            }

            this.parts[idx] = ImageCache.loadSprite(this.partNames[idx]);
         }
      }
   }

   /**
    * Renders one frame into a pixel buffer with the given row width. Every part is shifted by the
    * negated minimum offsets from computeBounds, so the leftmost and topmost parts land at column
    * and row 0. For example, x offsets of -12 and 30 give an origin of 12, which places those
    * parts at 0 and 42.
    */
   private void renderPacked(int[] buffer, int frame, int width) {
      int count = 0;
      int total = 0;
      if(this.packed) {
         int[] entries = this.packedFrames[frame];
         int[] bounds = computeBounds(entries, -1);
         int originX = bounds[0];
         int originY = bounds[1];

         for(int idx = 0; idx < entries.length; ++idx) {
            int entry = entries[idx];
            // Decodes the packed entry. A 9-bit coordinate above 255 wraps to a negative value, so
            // 500 becomes -12.
            int part = entry >> 29 & 7;
            int cell = entry >> 21 & 255;
            int transform = entry >> 18 & 7;
            int x = entry >> 9 & 511;
            if(x > 255) {
               x -= 512;
            }

            int y = entry & 511;
            if(y > 255) {
               y -= 512;
            }

            if(this.parts[part].animation != null) {
               this.parts[part].animation.drawToBuffer(buffer, width, cell, 0 + x + originX, 0 + y + originY, transform);
            }
         }

      } else {
         // Layered path: gathers the frame's layers into the static scratch arrays, sorts them by
         // depth and draws them, as drawFrame does, but into the buffer.
         for(int layer = this.frameLayerTypes[frame].length - 1; layer >= 0; --layer) {
            byte type = this.frameLayerTypes[frame][layer];
            byte subKey = 0;
            // Takes the sub-key from the slot field for the layer type. Helmet and cloth fall back
            // to 0 and the field itself is rewritten, while an unset weapon, shield or ride skips
            // the layer.
            if(this.slotMode) {
               switch(type) {
               case 0:
                  if(this.helmetSlot == -1) {
                     this.helmetSlot = 0;
                  }

                  subKey = this.helmetSlot;
                  break;
               case 1:
                  if(this.clothSlot == -1) {
                     this.clothSlot = 0;
                  }

                  subKey = this.clothSlot;
                  break;
               case 2:
                  if(this.weaponSlot == -1) {
                     continue;
                  }

                  subKey = this.weaponSlot;
                  break;
               case 3:
                  if(this.shieldSlot == -1) {
                     continue;
                  }

                  subKey = this.shieldSlot;
                  break;
               case 4:
                  // Effect layers always use effectSlot, which readParts sets from a texiao name.
                  subKey = this.effectSlot;
                  break;
               case 5:
                  if(this.rideSlot == -1) {
                     continue;
                  }

                  subKey = this.rideSlot;
               }
            }

            int variant = 0;

            // The layer's type value is used as the index into layerSubKeys and partIndexes. The
            // linear search keeps variant 0 when no sub-key matches.
            for(int key = 0; key < this.layerSubKeys[frame][type].length; key = (byte)(key + 1)) {
               if(this.layerSubKeys[frame][type][key] == subKey) {
                  variant = key;
                  break;
               }
            }

            // Entries are pushed in reverse order, and count and total grow together. More than
            // 100 entries in one frame overflow the scratch arrays.
            if(this.partIndexes[frame][type].length > 0 && this.partIndexes[frame][type][variant] != null) {
               total += this.partIndexes[frame][type][variant].length;

               for(int entry = this.partIndexes[frame][type][variant].length - 1; entry >= 0; --entry) {
                  layerKeys[count] = this.partIndexes[frame][type][variant][entry];
                  layerDepths[count] = this.partDepths[frame][type][variant][entry];
                  layerTypes[count] = type;
                  layerSubTypes[count] = subKey;
                  ++count;
               }
            }
         }

         // The origin comes from the gathered keys only; if count is 0, computeBounds scans the
         // whole scratch array instead.
         int[] bounds = computeBounds(layerKeys, count);
         int originX = bounds[0];
         int originY = bounds[1];

         // order the collected layers by depth
         for(int outer = total - 1; outer >= 0; --outer) {
            // Each pass leaves the smallest depth among positions 0 to outer at position outer, so
            // the arrays end with depth decreasing by index; depths 5, 2, 8 become 8, 5, 2. Equal
            // depths keep their order. The four arrays are swapped together so each key stays with
            // its depth, type and sub-key.
            for(int inner = outer - 1; inner >= 0; --inner) {
               if(layerDepths[outer] > layerDepths[inner]) {
                  short depth = layerDepths[outer];
                  layerDepths[outer] = layerDepths[inner];
                  layerDepths[inner] = depth;
                  int key = layerKeys[outer];
                  layerKeys[outer] = layerKeys[inner];
                  layerKeys[inner] = key;
                  byte type = layerTypes[outer];
                  layerTypes[outer] = layerTypes[inner];
                  layerTypes[inner] = type;
                  byte subType = layerSubTypes[outer];
                  layerSubTypes[outer] = layerSubTypes[inner];
                  layerSubTypes[inner] = subType;
               }
            }
         }

         // Walking from the end draws the smallest depth first, so larger depths end up covering
         // smaller ones.
         for(int idx = total - 1; idx >= 0; --idx) {
            int key = layerKeys[idx];
            // Layered keys are decoded without the part bits; the sprite comes from the layer type
            // instead.
            int y = key & 511;
            if(y > 255) {
               y -= 512;
            }

            int x = key >> 9 & 511;
            if(x > 255) {
               x -= 512;
            }

            int transform = key >> 18 & 7;
            int cell = key >> 21 & 255;
            Sprite sprite;
            if(this.slotMode) {
               // Cached sprites are shared, so the default frame for the type is set on each one
               // right before drawing.
               sprite = getPart(layerTypes[idx], layerSubTypes[idx]);
               byte partFrame = 0;
               if(layerTypes[idx] == 0) {
                  partFrame = this.defaultHelmet;
               } else if(layerTypes[idx] == 1) {
                  partFrame = this.defaultCloth;
               } else if(layerTypes[idx] == 2) {
                  partFrame = this.defaultWeapon;
               } else if(layerTypes[idx] == 3) {
                  partFrame = this.defaultShield;
               } else if(layerTypes[idx] == 4) {
                  partFrame = this.defaultEffect;
               } else if(layerTypes[idx] == 5) {
                  partFrame = this.defaultRide;
               }

               sprite.setFrame(partFrame);
            } else {
               // Outside slotMode, the layer type doubles as the index into parts.
               sprite = this.parts[layerTypes[idx]];
            }

            if(sprite != null && sprite.animation != null) {
               sprite.animation.drawToBuffer(buffer, width, cell, x + originX, y + originY, transform);
            }
         }

      }
   }

   // entries keep x in bits 9-17 and y in bits 0-8, both signed
   private static int[] computeBounds(int[] entries, int count) {
      // Returns the negated minimum x and y of the first count entries, or of all entries when
      // count is zero or less. The start value of 512 exceeds any decoded coordinate, so an empty
      // list yields -512, -512. Example: x values -12 and 30 with y values 5 and -4 return 12, 4.
      int minY = 512;
      int minX = 512;
      if(count <= 0) {
         count = entries.length;
      }

      for(int idx = 0; idx < count; ++idx) {
         int entry = entries[idx];
         int x = entry >> 9 & 511;
         if(x > 255) {
            x -= 512;
         }

         int y = entry & 511;
         if(y > 255) {
            y -= 512;
         }

         if(minX > x) {
            minX = x;
         }

         if(minY > y) {
            minY = y;
         }
      }

      return new int[]{-minX, -minY};
   }

   /**
    * Drops any cached sprite whose last getPart stamp is more than 500 frames behind
    * GameCanvas.frameCounter. The sprite is reset, its image is released under the file name
    * getPart loaded it from, and the slot is cleared so the next getPart reloads it. A sprite
    * stamped at frame 1000 is dropped once the counter reaches 1501.
    */
   public static void evictUnused() {
      for(int idx = 0; idx < helmetCount; ++idx) {
         if(helmets[idx] != null && GameCanvas.frameCounter - helmetUsed[idx] > 500L) {
            String fileName = "helmet" + idx + ".idg";
            helmets[idx].reset();
            ImageCache.releaseImage(fileName);
            helmets[idx] = null;
         }
      }

      for(int idx = 0; idx < clothCount; ++idx) {
         if(cloths[idx] != null && GameCanvas.frameCounter - clothUsed[idx] > 500L) {
            String fileName = "cloth" + idx + ".idg";
            cloths[idx].reset();
            ImageCache.releaseImage(fileName);
            cloths[idx] = null;
         }
      }

      for(int idx = 0; idx < weaponCount; ++idx) {
         if(weapons[idx] != null && GameCanvas.frameCounter - weaponUsed[idx] > 500L) {
            String fileName = "weapon" + idx + ".idg";
            weapons[idx].reset();
            ImageCache.releaseImage(fileName);
            weapons[idx] = null;
         }
      }

      for(int idx = 0; idx < shieldCount; ++idx) {
         if(shields[idx] != null && GameCanvas.frameCounter - shieldUsed[idx] > 500L) {
            String fileName = "shield" + idx + ".idg";
            shields[idx].reset();
            ImageCache.releaseImage(fileName);
            shields[idx] = null;
         }
      }

      for(int idx = 0; idx < effectCount; ++idx) {
         if(effects[idx] != null && GameCanvas.frameCounter - effectUsed[idx] > 500L) {
            // Effects use the texiao file prefix, matching getPart and readParts.
            String fileName = "texiao" + idx + ".idg";
            effects[idx].reset();
            ImageCache.releaseImage(fileName);
            effects[idx] = null;
         }
      }

      for(int idx = 0; idx < rideCount; ++idx) {
         if(rides[idx] != null && GameCanvas.frameCounter - rideUsed[idx] > 500L) {
            String fileName = "ride" + idx + ".idg";
            rides[idx].reset();
            ImageCache.releaseImage(fileName);
            rides[idx] = null;
         }
      }

   }

   /**
    * Reads an unsigned row count, then for each row an unsigned length, that many ints and, when
    * withSizes is set, one trailing size int. With sizes, the rows go to packedFrames and the
    * sizes to frameSizes; otherwise the rows go to frameSlots. Both counts range from 0 to 255.
    */
   private void readFrameLists(DataInputStream input, boolean withSizes) throws IOException {
      int rowCount = input.readByte() & 255;
      int[][] rows = new int[rowCount][];
      int[] sizes = null;
      if(withSizes) {
         sizes = new int[rowCount];
      }

      for(int row = 0; row < rowCount; ++row) {
         int length = input.readByte() & 255;
         rows[row] = new int[length];

         for(int col = 0; col < length; ++col) {
            rows[row][col] = input.readInt();
         }

         if(withSizes) {
            sizes[row] = input.readInt();
         }
      }

      if(withSizes) {
         this.packedFrames = rows;
         this.frameSizes = sizes;
      } else {
         this.frameSlots = rows;
      }

   }

   /**
    * Reads the layered layout. It has the same header and slot rows as the packed layout, then for
    * each frame its layers and a size int, then the part names. Each layer holds a type byte and a
    * list of variants, and each variant holds a sub-key followed by depth-and-key pairs.
    */
   private void readParts(DataInputStream input, boolean loadParts) throws IOException {
      this.frameIndex = input.readByte();
      this.offsetX = input.readShort();
      this.offsetY = input.readShort();
      this.format = input.readByte();
      int slotCount = input.readByte() & 255;
      int[][] slots = new int[slotCount][];

      for(int row = 0; row < slotCount; ++row) {
         int length = input.readByte() & 255;
         slots[row] = new int[length];

         for(int col = 0; col < length; ++col) {
            slots[row][col] = input.readInt();
         }
      }

      this.frameSlots = slots;
      int frameCount = input.readByte() & 255;
      this.partIndexes = new int[frameCount][][][];
      this.partDepths = new short[frameCount][][][];
      this.layerSubKeys = new byte[frameCount][][];
      this.frameLayerTypes = new byte[frameCount][];
      this.frameSizes = new int[frameCount];

      for(int frame = 0; frame < frameCount; ++frame) {
         int layerCount = input.readByte() & 255;
         this.partIndexes[frame] = new int[layerCount][][];
         this.partDepths[frame] = new short[layerCount][][];
         this.layerSubKeys[frame] = new byte[layerCount][];
         this.frameLayerTypes[frame] = new byte[layerCount];

         for(int layer = 0; layer < layerCount; ++layer) {
            this.frameLayerTypes[frame][layer] = input.readByte();
            // Variant and entry counts are signed bytes, so they must stay within 0-127 or the
            // array creation fails.
            byte variantCount = input.readByte();
            this.layerSubKeys[frame][layer] = new byte[variantCount];
            this.partIndexes[frame][layer] = new int[variantCount][];
            this.partDepths[frame][layer] = new short[variantCount][];

            for(int variant = 0; variant < variantCount; ++variant) {
               // Each variant starts with its entry count and then its sub-key. A failed sub-key
               // read is swallowed, which leaves the sub-key at 0.
               byte entryCount = input.readByte();

               try {
                  this.layerSubKeys[frame][layer][variant] = input.readByte();
               } catch (Exception e) {
                  ;
               }

               this.partIndexes[frame][layer][variant] = new int[entryCount];
               this.partDepths[frame][layer][variant] = new short[entryCount];

               for(int entry = 0; entry < entryCount; ++entry) {
                  // For each entry, the stream holds the depth short before the key int.
                  this.partDepths[frame][layer][variant][entry] = input.readShort();
                  this.partIndexes[frame][layer][variant][entry] = input.readInt();
               }
            }
         }

         this.frameSizes[frame] = input.readInt();
      }

      // With loadParts, each non-equipment name is loaded into parts at its own index. Any
      // equipment prefix causes parts to be discarded afterwards, so only the slotMode branches,
      // which fetch from the caches, have sprites to draw.
      byte nameCount = input.readByte();
      if(loadParts) {
         this.parts = new Sprite[nameCount];
         this.partNames = new String[nameCount];
         boolean hasEquipment = false;

         for(int idx = 0; idx < nameCount; ++idx) {
            this.partNames[idx] = input.readUTF();
            if(this.partNames[idx].startsWith("helmet")) {
               hasEquipment = true;
            } else if(this.partNames[idx].startsWith("cloth")) {
               hasEquipment = true;
            } else if(this.partNames[idx].startsWith("weapon")) {
               hasEquipment = true;
            } else if(this.partNames[idx].startsWith("shield")) {
               hasEquipment = true;
            } else if(this.partNames[idx].startsWith("texiao")) {
               // The digits between the texiao prefix and the first dot become effectSlot, so
               // texiao3.idg sets 3. A name with no dot makes substring throw, which aborts the
               // read.
               int dot = this.partNames[idx].indexOf('.');
               this.effectSlot = (byte)Integer.valueOf(this.partNames[idx].substring(6, dot)).intValue();
               hasEquipment = true;
            } else if(this.partNames[idx].startsWith("ride")) {
               hasEquipment = true;
            } else {
               this.parts[idx] = ImageCache.loadSprite(this.partNames[idx]);
            }
         }

         if(hasEquipment) {
            this.parts = null;
         }
      }

   }

   /**
    * Computes the same origin that renderPacked uses for a frame, without drawing anything. For
    * the layered layout it gathers the selected layers' keys into layerKeys; for the packed layout
    * it takes the frame's entries. drawFrame uses the result to place a cached image, so the
    * selection rules here must stay in step with renderPacked.
    */
   private int[] collectLayers(int frame) {
      int count = 0;
      int[] keys;
      if(!this.packed) {
         for(int layer = this.frameLayerTypes[frame].length - 1; layer >= 0; --layer) {
            byte type = this.frameLayerTypes[frame][layer];
            byte subKey = 0;
            // Same slot selection as renderPacked, including rewriting an unset helmet or cloth
            // slot to 0.
            if(this.slotMode) {
               switch(type) {
               case 0:
                  if(this.helmetSlot == -1) {
                     this.helmetSlot = 0;
                  }

                  subKey = this.helmetSlot;
                  break;
               case 1:
                  if(this.clothSlot == -1) {
                     this.clothSlot = 0;
                  }

                  subKey = this.clothSlot;
                  break;
               case 2:
                  if(this.weaponSlot == -1) {
                     continue;
                  }

                  subKey = this.weaponSlot;
                  break;
               case 3:
                  if(this.shieldSlot == -1) {
                     continue;
                  }

                  subKey = this.shieldSlot;
                  break;
               case 4:
                  subKey = this.effectSlot;
                  break;
               case 5:
                  if(this.rideSlot == -1) {
                     continue;
                  }

                  subKey = this.rideSlot;
               }
            }

            int variant = 0;

            for(int key = 0; key < this.layerSubKeys[frame][type].length; key = (byte)(key + 1)) {
               if(this.layerSubKeys[frame][type][key] == subKey) {
                  variant = key;
                  break;
               }
            }

            if(this.partIndexes[frame][type].length > 0 && this.partIndexes[frame][type][variant] != null) {
               for(int entry = this.partIndexes[frame][type][variant].length - 1; entry >= 0; --entry) {
                  layerKeys[count] = this.partIndexes[frame][type][variant][entry];
                  ++count;
               }
            }
         }

         keys = layerKeys;
      } else {
         // A count of 0 tells computeBounds to scan the whole entry list.
         keys = this.packedFrames[frame];
         count = 0;
      }

      return computeBounds(keys, count);
   }

   /**
    * Returns the cached sprite for a type and equipment number, loading it on first use from its
    * .idg file and enabling lazy rendering. Each call stamps the current frame so that evictUnused
    * keeps the sprite. A negative index or a type outside 0-5 returns null, and an index past the
    * cache size throws.
    */
   private static Sprite getPart(int type, int index) {
      Sprite sprite = null;
      if(index >= 0) {
         switch(type) {
         case 0:
            helmetUsed[index] = GameCanvas.frameCounter;
            if(helmets[index] == null) {
               String fileName = "helmet" + index + ".idg";
               helmets[index] = ImageCache.loadSprite(fileName);
               helmets[index].animation.enableLazyRender();
            }

            sprite = helmets[index];
            break;
         case 1:
            clothUsed[index] = GameCanvas.frameCounter;
            if(cloths[index] == null) {
               String fileName = "cloth" + index + ".idg";
               cloths[index] = ImageCache.loadSprite(fileName);
               cloths[index].animation.enableLazyRender();
            }

            sprite = cloths[index];
            break;
         case 2:
            weaponUsed[index] = GameCanvas.frameCounter;
            if(weapons[index] == null) {
               String fileName = "weapon" + index + ".idg";
               weapons[index] = ImageCache.loadSprite(fileName);
               weapons[index].animation.enableLazyRender();
            }

            sprite = weapons[index];
            break;
         case 3:
            shieldUsed[index] = GameCanvas.frameCounter;
            if(shields[index] == null) {
               String fileName = "shield" + index + ".idg";
               shields[index] = ImageCache.loadSprite(fileName);
               shields[index].animation.enableLazyRender();
            }

            sprite = shields[index];
            break;
         case 4:
            effectUsed[index] = GameCanvas.frameCounter;
            if(effects[index] == null) {
               String fileName = "texiao" + index + ".idg";
               effects[index] = ImageCache.loadSprite(fileName);
               effects[index].animation.enableLazyRender();
            }

            sprite = effects[index];
            break;
         case 5:
            rideUsed[index] = GameCanvas.frameCounter;
            if(rides[index] == null) {
               String fileName = "ride" + index + ".idg";
               rides[index] = ImageCache.loadSprite(fileName);
               rides[index].animation.enableLazyRender();
            }

            sprite = rides[index];
         }
      }

      return sprite;
   }

   /**
    * Walks the row's slot entries, summing the 4-bit durations, and returns the frame number from
    * bits 24-31 of the entry whose window contains tick. With durations 3, 2 and 4, tick 4 falls
    * in the second entry's window, which covers ticks 3-4. Returns -1 when the row is past the end
    * or tick is beyond the row's total.
    */
   private int findPartType(int row, int tick) {
      int start;
      if(row < this.frameSlots.length) {
         int[] slots = this.frameSlots[row];
         start = 0;

         for(int idx = 0; idx < slots.length; ++idx) {
            int duration = slots[idx] & 15;
            if(tick >= start && tick < start + duration) {
               return slots[idx] >> 24 & 255;
            }

            start += duration;
         }

         start = -1;
      } else {
         start = -1;
      }

      return start;
   }

   /**
    * Fills box with x, y, width and height for the slot active at tick and returns 1, or returns
    * -1 when tick lies past the end of the row. A row past the end uses a slot value of 0, which
    * means frame 0 at offset 0, 0.
    */
   public final int getFrameBox(int row, int tick, int[] box) {
      int slot;
      if(row < this.frameSlots.length) {
         int[] slots = this.frameSlots[row];
         int start = 0;
         int idx = 0;

         while(true) {
            if(idx >= slots.length) {
               slot = -1;
               break;
            }

            int duration = slots[idx] & 15;
            if(tick >= start && tick < start + duration) {
               slot = slots[idx];
               break;
            }

            start += duration;
            ++idx;
         }
      } else {
         slot = 0;
      }

      int result;
      if(slot == -1) {
         result = -1;
      } else {
         // Slot offsets are 10-bit signed values, so 1020 decodes to -4.
         int x = slot >> 14 & 1023;
         if(x > 511) {
            x -= 1024;
         }

         int y = slot >> 4 & 1023;
         if(y > 511) {
            y -= 1024;
         }

         int frame = slot >> 24 & 255;
         if(frame < 0) {
            frame = 0;
         }

         // The box starts 3 above the slot's y and is 12 taller than the frame.
         int width = this.frameSizes[frame] >> 16;
         int height = this.frameSizes[frame] & 255;
         box[0] = x;
         box[1] = y - 3;
         box[2] = width;
         box[3] = height + 12;
         result = 1;
      }

      return result;
   }

   /**
    * Stores the pose and sets it as the frame of every part; every entry in parts must be
    * non-null.
    */
   public final void setPose(int pose) {
      this.currentPose = pose;
      if(this.parts != null) {
         for(int idx = 0; idx < this.parts.length; ++idx) {
            this.parts[idx].setFrame(pose);
         }

      }
   }

   /**
    * Draws frameIndex shifted left by offsetX and up by offsetY from x, y, clipped to a 28 by 28
    * box that starts at x, y. Afterwards the clip is set to the full screen size taken from
    * GameCanvas.
    */
   public final void drawCentered(Graphics graphics, int x, int y) {
      graphics.clipRect(x, y, 28, 28);
      this.drawFrame(graphics, this.frameIndex, x - this.offsetX, y - this.offsetY);
      graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * Draws one frame with its part offsets measured from x, y. There are three paths: a cached
    * image rendered once and placed by the computed origin, the layered layout gathered and
    * depth-sorted, or the packed entry list drawn in stored order.
    */
   public final void drawFrame(Graphics graphics, int frame, int x, int y) {
      if(this.cachedImages != null) {
         // The first use of a frame renders it into a width-by-height pixel array and keeps the
         // resulting image; later calls reuse it.
         if(this.cachedImages[frame] == null) {
            int width = this.frameSizes[frame] >> 16;
            int height = this.frameSizes[frame] & 255;
            int[] pixels = new int[width * height];
            this.renderPacked(pixels, frame, width);
            this.cachedImages[frame] = BitmapImage.fromPixels(pixels, width, height);
         }

         // Column 0 of the image corresponds to the smallest part x, so subtracting the negated
         // minimum moves the image back to where the parts would have been drawn directly.
         int[] bounds = this.collectLayers(frame);
         graphics.drawImage(this.cachedImages[frame], x - bounds[0], y - bounds[1], 20);
      } else if(!this.packed) {
         int count = 0;
         int total = 0;

         for(int layer = this.frameLayerTypes[frame].length - 1; layer >= 0; --layer) {
            byte type = this.frameLayerTypes[frame][layer];
            byte subKey;
            // Same slot selection as renderPacked; here, non-slot mode and unknown types set
            // sub-key 0 explicitly.
            if(this.slotMode) {
               switch(type) {
               case 0:
                  if(this.helmetSlot == -1) {
                     this.helmetSlot = 0;
                  }

                  subKey = this.helmetSlot;
                  break;
               case 1:
                  if(this.clothSlot == -1) {
                     this.clothSlot = 0;
                  }

                  subKey = this.clothSlot;
                  break;
               case 2:
                  if(this.weaponSlot == -1) {
                     continue;
                  }

                  subKey = this.weaponSlot;
                  break;
               case 3:
                  if(this.shieldSlot == -1) {
                     continue;
                  }

                  subKey = this.shieldSlot;
                  break;
               case 4:
                  subKey = this.effectSlot;
                  break;
               case 5:
                  if(this.rideSlot == -1) {
                     continue;
                  }

                  subKey = this.rideSlot;
                  break;
               default:
                  subKey = 0;
               }
            } else {
               subKey = 0;
            }

            int variant = 0;

            for(int key = 0; key < this.layerSubKeys[frame][type].length; key = (byte)(key + 1)) {
               if(this.layerSubKeys[frame][type][key] == subKey) {
                  variant = key;
                  break;
               }
            }

            if(this.partIndexes[frame][type].length > 0 && this.partIndexes[frame][type][variant] != null) {
               total += this.partIndexes[frame][type][variant].length;

               for(int entry = this.partIndexes[frame][type][variant].length - 1; entry >= 0; --entry) {
                  layerKeys[count] = this.partIndexes[frame][type][variant][entry];
                  layerDepths[count] = this.partDepths[frame][type][variant][entry];
                  layerTypes[count] = type;
                  layerSubTypes[count] = subKey;
                  ++count;
               }
            }
         }

         // order the collected layers by depth
         for(int outer = total - 1; outer >= 0; --outer) {
            // Same ordering as in renderPacked: index 0 ends up holding the largest depth.
            for(int inner = outer - 1; inner >= 0; --inner) {
               if(layerDepths[outer] > layerDepths[inner]) {
                  short depth = layerDepths[outer];
                  layerDepths[outer] = layerDepths[inner];
                  layerDepths[inner] = depth;
                  int key = layerKeys[outer];
                  layerKeys[outer] = layerKeys[inner];
                  layerKeys[inner] = key;
                  byte layerType = layerTypes[outer];
                  layerTypes[outer] = layerTypes[inner];
                  layerTypes[inner] = layerType;
                  byte subType = layerSubTypes[outer];
                  layerSubTypes[outer] = layerSubTypes[inner];
                  layerSubTypes[inner] = subType;
               }
            }
         }

         // Drawn from the last index, smallest depth first, at the part offsets added to x and y.
         for(int idx = total - 1; idx >= 0; --idx) {
            int key = layerKeys[idx];
            int partY = key & 511;
            if(partY > 255) {
               partY -= 512;
            }

            int partX = key >> 9 & 511;
            if(partX > 255) {
               partX -= 512;
            }

            int transform = key >> 18 & 7;
            int cell = key >> 21 & 255;
            Sprite sprite;
            if(this.slotMode) {
               // If the selected sub-key yields no sprite, equipment number 0 of that type is used
               // instead.
               sprite = getPart(layerTypes[idx], layerSubTypes[idx]);
               if(sprite == null) {
                  sprite = getPart(layerTypes[idx], 0);
               }

               byte partFrame = 0;
               if(layerTypes[idx] == 0) {
                  partFrame = this.defaultHelmet;
               } else if(layerTypes[idx] == 1) {
                  partFrame = this.defaultCloth;
               } else if(layerTypes[idx] == 2) {
                  partFrame = this.defaultWeapon;
               } else if(layerTypes[idx] == 3) {
                  partFrame = this.defaultShield;
               } else if(layerTypes[idx] == 4) {
                  partFrame = this.defaultEffect;
               } else if(layerTypes[idx] == 5) {
                  partFrame = this.defaultRide;
               }

               sprite.setFrame(partFrame);
            } else {
               sprite = this.parts[layerTypes[idx]];
            }

            sprite.draw(graphics, cell, partX + x, y + partY, transform);
         }
      } else {
         // Packed entries are drawn in list order, so later entries cover earlier ones.
         int[] entries = this.packedFrames[frame];

         for(int idx = 0; idx < entries.length; ++idx) {
            int entry = entries[idx];
            int part = entry >> 29 & 7;
            int cell = entry >> 21 & 255;
            int transform = entry >> 18 & 7;
            int partX = entry >> 9 & 511;
            if(partX > 255) {
               partX -= 512;
            }

            int partY = entry & 511;
            if(partY > 255) {
               partY -= 512;
            }

            if(this.slotMode) {
               // In packed slot mode every part is refetched with the slot of its type. Parts whose
               // names matched no prefix have type 255, get null and are skipped.
               int partType = this.partTypes[part];
               // Types 0, 2 and 3 use their own slots; every other type, including cloth, uses
               // clothSlot.
               byte slot = partType == 0 ? this.helmetSlot : partType == 2 ? this.weaponSlot : partType == 3 ? this.shieldSlot : this.clothSlot;
               // This replaces the instance's parts entry with the shared cached sprite, and the
               // replacement stays after the call.
               this.parts[part] = getPart(partType, slot);
               if(this.parts[part] == null) {
                  continue;
               }
            }

            if(this.parts[part] != null) {
               this.parts[part].draw(graphics, cell, partX + x, partY + y, transform);
            }
         }

      }
   }

   /**
    * Draws the frame whose slot window contains tick, without applying the slot's own offset;
    * nothing is drawn when tick is past the row's total.
    */
   public final void drawSlot(Graphics graphics, int row, int tick, int x, int y) {
      int[] slots = this.frameSlots[row];
      int start = 0;

      for(int idx = 0; idx < slots.length; ++idx) {
         int duration = slots[idx] & 15;
         if(tick >= start && tick < start + duration) {
            this.drawFrame(graphics, slots[idx] >> 24 & 255, x, y);
            break;
         }

         start += duration;
      }

   }

   /**
    * Passes the flag to precacheFrames on every part's animation; every entry in parts must be
    * non-null.
    */
   public final void setPartsVisible(boolean visible) {
      if(this.parts != null) {
         for(int idx = 0; idx < this.parts.length; ++idx) {
            this.parts[idx].animation.precacheFrames(visible);
         }

      }
   }

   /**
    * Returns the origin shift, as computed by collectLayers, for the frame active at tick in the
    * row.
    */
   public final int[] getOffset(int row, int tick) {
      return this.collectLayers(this.findPartType(row, tick));
   }

   /**
    * Sums the row's 4-bit durations, giving its length in ticks; a row past the end gives 0.
    */
   public final int getSlotCount(int row) {
      int total;
      if(row < this.frameSlots.length) {
         int[] slots = this.frameSlots[row];
         total = 0;

         for(int idx = slots.length - 1; idx >= 0; --idx) {
            total += slots[idx] & 15;
         }
      } else {
         total = 0;
      }

      return total;
   }

   /**
    * Renders the frame active at tick into a new pixel array sized from its frameSizes entry, and
    * returns that array together with a two-int origin left at 0, 0. When no frame is active the
    * width is 0, so the array is empty and nothing is drawn.
    */
   public final int[][] getFrameBuffer(int row, int tick) {
      int[][] result;
      if(row <= this.frameSlots.length) {
         result = new int[2][];
         int[] pixels = new int[this.getFrameWidth(row, tick) * this.getFrameHeight(row, tick)];
         int[] slots = this.frameSlots[row];
         int[] origin = new int[2];
         int start = 0;

         for(int idx = 0; idx < slots.length; ++idx) {
            int duration = slots[idx] & 15;
            if(tick >= start && tick < start + duration) {
               this.renderPacked(pixels, slots[idx] >> 24 & 255, this.getFrameWidth(row, tick));
               break;
            }

            start += duration;
         }

         result[0] = pixels;
         result[1] = origin;
      } else {
         int[] dimensions = new int[]{0, 0};
         // Array.newInstance with dimensions 0, 0 builds an empty two-dimensional int array for a
         // row greater than the row count.
         result = (int[][])Array.newInstance(Integer.TYPE, dimensions);
      }

      return result;
   }

   /**
    * Sums the row's durations as getSlotCount does; here, only a row greater than the row count
    * returns 0.
    */
   public final int getFrameLength(int row) {
      int total;
      if(row <= this.frameSlots.length) {
         int[] slots = this.frameSlots[row];
         total = 0;

         for(int idx = slots.length - 1; idx >= 0; --idx) {
            total += slots[idx] & 15;
         }
      } else {
         total = 0;
      }

      return total;
   }

   /**
    * Width is the high half of the active frame's size entry, or 0 when tick is past the end of
    * the row.
    */
   public final int getFrameWidth(int row, int tick) {
      int frame = this.findPartType(row, tick);
      return frame < 0?0:this.frameSizes[frame] >> 16;
   }

   /**
    * Turns off frame precaching on every part through setPartsVisible.
    */
   public final void hide() {
      this.setPartsVisible(false);
   }

   /**
    * Height is the low 8 bits of the active frame's size entry, or 0 when no frame is active.
    */
   public final int getFrameHeight(int row, int tick) {
      int frame = this.findPartType(row, tick);
      return frame < 0?0:this.frameSizes[frame] & 255;
   }

   /**
    * Re-enables lazy rendering on the parts in order, stopping at the first null entry.
    */
   public final void resetParts() {
      if(this.parts != null) {
         for(int idx = 0; idx < this.parts.length && this.parts[idx] != null; ++idx) {
            this.parts[idx].animation.enableLazyRender();
         }

      }
   }

   /**
    * Number of timed rows in frameSlots.
    */
   public final int getFrameCount() {
      return this.frameSlots.length;
   }

   /**
    * Releases each part image name to ImageCache, from last to first, then drops the names so that
    * a second call does nothing.
    */
   public final void releaseNames() {
      if(this.partNames != null) {
         for(int idx = this.partNames.length - 1; idx >= 0; --idx) {
            ImageCache.releaseImage(this.partNames[idx]);
         }

         this.partNames = null;
      }

   }
}
