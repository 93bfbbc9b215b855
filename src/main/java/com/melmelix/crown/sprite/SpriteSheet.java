/*
 * Loads a palette-indexed sprite sheet from a stream and turns its frames into drawable images or
 * ARGB pixel arrays. readData fills the palettes (frameTable), each frame's packed width and
 * height (sizes) and its index bytes (frameData). decodeFrame maps indices through a palette,
 * applying any pending colour transform and a mirror or rotation mode. drawAt either builds images
 * through getFrame and caches rotated copies, or in lazy mode caches raw pixel arrays and
 * registers the sheet in the static spriteSets and lastUsed lists, which cleanupCache prunes by
 * frame age. enableLazyRender is ignored after precacheFrames, so the lazy choice must come first.
 */
package com.melmelix.crown.sprite;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ByteCodec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.ui.Graphics;
import javax.microedition.ui.BitmapImage;

public final class SpriteSheet {
    /**
     * spriteSets and lastUsed are parallel lists: index i holds a lazily drawn sheet and the
     * GameCanvas.frameCounter value of its last use. Each sheet's cacheIndex points at its own
     * entry, or is -1 when unregistered. Both lists are guarded by locking lastUsed.
     */
    private static Vector spriteSets;
    private static Vector lastUsed;
    private int[][] frameTable;

    /**
     * One entry per frame: width in bits 10-19 and height in bits 0-9, so each is at most 1023.
     */
    private int[] sizes;
    private byte[][] frameData;
    /**
     * Rotated images, or lazy pixel arrays, keyed by frame, mode and palette override; drawAt
     * builds the key.
     */
    private Hashtable frameCache;
    /**
     * Pending colour transform (0 for none, 1 to 6 as handled in decodeFrame) and its argument.
     */
    private byte transform;
    private int transformArg;
    private int replaceColor;
    /**
     * Images or pixel arrays indexed by palette * frame count + frame, allocated by precacheFrames
     * and filled only while cacheMode is 2.
     */
    private Object[] cachedFrames;
    private int cacheIndex;
    private int cacheMode;
    private boolean reuseBuffer;
    private boolean lazyRender;
    /**
     * Palette index used instead of the requested one; -1 means none, and getFrame and decodeFrame
     * treat 0 as none too.
     */
    private int frameOverride;
    private int[] scratchBuffer;
    private int scratchLength;
    /**
     * Shared output for decodes of up to 6400 pixels when no other buffer is chosen; the next such
     * decode overwrites it, so a result must be used before decoding again.
     */
    private static int[] pixelBuffer;
    /**
     * Scratch for header fields, shared by all instances.
     */
    private static byte[] header;
    private static byte[] headerExtra;
    private static byte[] checksum;
    private static byte[] smallBuffer;

    /**
     * The whole stream is read and closed here; frames are only decoded into pixels when drawn or
     * cached.
     */
    public SpriteSheet(InputStream inputStream) throws IOException {
        this.cacheIndex = -1;
        this.cacheMode = 0;
        this.reuseBuffer = false;
        this.lazyRender = false;
        this.frameOverride = -1;
        this.scratchBuffer = null;
        this.scratchLength = 0;
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        readData(dataInputStream);
        dataInputStream.close();
    }

    /**
     * Mixes two colours 155:100 out of 255 per RGB channel and forces full alpha; red channels of
     * 255 and 0 give 255*155/255 = 155.
     */
    public static int blend(int n, int n2) {
        int[] channels = toChannels(n);
        int[] channels2 = toChannels(n2);
        return argb(255, (channels[1] * 155 + channels2[1] * 100) / 255, (channels[2] * 155 + channels2[2] * 100) / 255, (channels[3] * 155 + channels2[3] * 100) / 255);
    }

    /**
     * Clamps each channel to 0..255 before packing, so transform results that overflow or go
     * negative saturate instead of spilling into neighbouring bits.
     */
    private static final int argb(int a, int r, int g, int b) {
        if (a > 255) {
            a = 255;
        }
        if (a < 0) {
            a = 0;
        }
        if (r > 255) {
            r = 255;
        }
        if (g > 255) {
            g = 255;
        }
        if (b > 255) {
            b = 255;
        }
        if (r < 0) {
            r = 0;
        }
        if (g < 0) {
            g = 0;
        }
        if (b < 0) {
            b = 0;
        }
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Decodes frame n2 with palette n and mode n3 into an image; modes 4 and up swap width and
     * height, so a 20x30 frame becomes a 30x20 image.
     */
    private Object buildFrame(int n, int n2, int n3) {
        int n4 = this.sizes[n2] >> 10 & 0x3FF;
        int n5 = this.sizes[n2] & 0x3FF;
        int[] decodeFrame = this.decodeFrame(n4, n5, n, this.frameData[n2], n3);
        if (n3 < 4) {
            return BitmapImage.fromPixels(decodeFrame, n4, n5);
        }
        return BitmapImage.fromPixels(decodeFrame, n5, n4);
    }

    /**
     * Layout: 3 header bytes (combined big-endian into n), 4 ignored bytes, an unsigned palette
     * count, then per palette an int length and that many ARGB ints, then 4 checksum bytes, a
     * frame count and the frame records. The header value picks the width of the count and whether
     * the records sit in one packed block.
     */
    private void readData(DataInputStream dataInputStream) throws IOException {
        dataInputStream.read(SpriteSheet.header);
        final byte[] header = SpriteSheet.header;
        final byte b = header[0];
        final byte b2 = header[1];
        final byte b3 = header[2];
        final int n = 0 + (b3 << 0) + (b << 16) + (b2 << 8);
        dataInputStream.read(SpriteSheet.headerExtra);

        this.frameTable = new int[dataInputStream.readByte() & 0xFF][];
        int n2 = 0;
        for (int i = 0; i < this.frameTable.length; ++i) {
            this.frameTable[i] = new int[dataInputStream.readInt()];
            for (int j = 0; j < this.frameTable[i].length; ++j) {
                this.frameTable[i][j] = dataInputStream.readInt();
                // fully transparent colours are stored as 0
                if ((this.frameTable[i][j] & 0xFF000000) == 0x0) {
                    this.frameTable[i][j] = 0;
                }
            }
        }
        dataInputStream.read(SpriteSheet.checksum);


        final byte[] checksum = SpriteSheet.checksum;
        final byte b4 = checksum[0];
        final byte b5 = checksum[1];
        final byte b6 = checksum[2];
        // The 4 checksum bytes are combined big-endian. One specific value means the frame bytes
        // must pass through ByteCodec.decode.
        final int n3 = (0 << 0) + (0 << 24) + (0 << 16) + (0 << 8) + (checksum[3] << 0) + (b4 << 24) + (b5 << 16) + (b6 << 8);
        // Packed layout: a 16-bit frame count, then the byte length of a block holding all
        // records. The block is decoded as a whole when the checksum matches and is then read from
        // memory.
        if (n == 4801613) {
            final int n4 = n2 = (dataInputStream.readShort() & 0xFFFF);
            final int packedLength = dataInputStream.readInt();
            byte[] packed = new byte[packedLength];
            dataInputStream.read(packed);
            if (n3 == 1145132097) {
                packed = ByteCodec.decode(packed, packedLength);
                ByteCodec.reset();
            }
            InputStream in = new ByteArrayInputStream(packed);
            final DataInputStream dataInputStream2 = new DataInputStream(in);
            this.sizes = new int[n4];
            this.frameData = new byte[n4][];
            // Each record: an ignored short, the width, the height, an ignored short, then an int
            // byte count and that many palette indices.
            for (int k = 0; k < n4; ++k) {
                dataInputStream2.readShort();
                final short short1 = dataInputStream2.readShort();
                final short short2 = dataInputStream2.readShort();
                dataInputStream2.readShort();
                final byte[] frameData = new byte[dataInputStream2.readInt()];
                dataInputStream2.readFully(frameData);
                this.frameData[k] = frameData;
                // width in the upper 10 bits, height in the lower 10 bits
                this.sizes[k] = ((short1 & 0x3FF) << 10 | (short2 & 0x3FF));
            }
            try {
                dataInputStream2.close();
                in.close();
            } catch (Exception ex) {
            }
            return;
        }
        // Outside the packed layout, one header value reads a 16-bit frame count; any other value
        // reads a single unsigned byte, capping the sheet at 255 frames.
        if (n == 4801619) {
            n2 = (dataInputStream.readShort() & 0xFFFF);
        } else {
            n2 = (dataInputStream.readByte() & 0xFF);
        }

        this.sizes = new int[n2];
        this.frameData = new byte[n2][];
        for (int l = 0; l < n2; ++l) {
            dataInputStream.readShort();
            final short short3 = dataInputStream.readShort();
            final short short4 = dataInputStream.readShort();
            dataInputStream.readShort();
            final int int1 = dataInputStream.readInt();
            byte[] smallBuffer;
            // Encoded frames of 2048 bytes or less are read into the shared static buffer instead
            // of a fresh array; the decoded copy is kept, never the buffer.
            if (int1 > 2048 || n3 != 1145132097) {
                smallBuffer = new byte[int1];
            } else {
                smallBuffer = SpriteSheet.smallBuffer;
            }
            dataInputStream.readFully(smallBuffer, 0, int1);
            byte[] frameData2;
            if (n3 == 1145132097) {
                frameData2 = ByteCodec.decode(smallBuffer, int1);
            } else {
                frameData2 = smallBuffer;
            }
            this.frameData[l] = frameData2;
            this.sizes[l] = ((short3 & 0x3FF) << 10 | (short4 & 0x3FF));
        }
    }

    /**
     * Returns one ARGB int per index byte (width n, height n2, palette n3, mode n4). The buffer is
     * chosen in order: the instance scratch when reuse is on, resized only when the length
     * changes; otherwise a fresh array in cache mode 2, in lazy mode or above 6400 pixels;
     * otherwise the static pixelBuffer.
     */
    private int[] decodeFrame(int n, int n2, int n3, byte[] array, int n4) {
        final int length = array.length;
        int[] array2;
        if (this.reuseBuffer) {
            if (this.scratchLength != length) {
                this.scratchBuffer = null;
                this.scratchBuffer = new int[length];
                this.scratchLength = length;
            }
            array2 = this.scratchBuffer;
        } else if (this.cacheMode == 2 || length > 6400 || this.lazyRender) {
            array2 = new int[length];
        } else {
            array2 = pixelBuffer;
        }
        // A positive override replaces the requested palette, and a palette index past the end
        // falls back to palette 0.
        if (this.frameOverride > 0) {
            n3 = this.frameOverride;
        }
        if (n3 >= this.frameTable.length) {
            n3 = 0;
        }
        int[] frameTable = this.frameTable[n3];
        // apply the pending one-shot colour transform to a copy of the palette
        if (this.transform != 0) {
            final int[] array3 = new int[frameTable.length];
            for (int i = 0; i < array3.length; ++i) {
                switch (this.transform) {
                    // Mode 1 adds 3 per unit of the argument to each RGB channel and mode 2
                    // subtracts it; argb clamps the result, so with argument 10 a channel of 240
                    // becomes 255 in mode 1 and 210 in mode 2.
                    case 1: {
                        final int n5 = frameTable[i];
                        final int transformArg = this.transformArg;
                        final int[] channels = toChannels(n5);
                        final int[] array4 = channels;
                        final int n6 = 1;
                        array4[n6] += transformArg * 3;
                        final int[] array5 = channels;
                        final int n7 = 2;
                        array5[n7] += transformArg * 3;
                        final int[] array6 = channels;
                        final int n8 = 3;
                        array6[n8] += transformArg * 3;

                        array3[i] = argb(channels[0], channels[1], channels[2], channels[3]);
                        continue;
                    }
                    case 2: {
                        final int n9 = frameTable[i];
                        final int transformArg2 = this.transformArg;
                        final int[] channels2 = toChannels(n9);
                        final int[] array7 = channels2;
                        final int n10 = 1;
                        array7[n10] -= transformArg2 * 3;
                        final int[] array8 = channels2;
                        final int n11 = 2;
                        array8[n11] -= transformArg2 * 3;
                        final int[] array9 = channels2;
                        final int n12 = 3;
                        array9[n12] -= transformArg2 * 3;

                        array3[i] = argb(channels2[0], channels2[1], channels2[2], channels2[3]);
                        continue;
                    }
                    case 3: {
                        // Mode 3 ORs the argument into every entry, including transparent ones.
                        array3[i] = (frameTable[i] | this.transformArg);
                        continue;
                    }
                    case 4: {
                        // Mode 4 swaps entries exactly equal to transformArg for replaceColor;
                        // setReplaceColor sets the argument to -1, so only entries with all bits
                        // set change.
                        if (frameTable[i] == this.transformArg) {
                            array3[i] = this.replaceColor;
                            continue;
                        }

                        array3[i] = frameTable[i];
                        continue;
                    }
                    case 5: {
                        final int[] channels3 = toChannels(frameTable[i]);
                        // Integer luma weights per thousand; grey 200,200,200 gives 59 + 117 + 22
                        // = 198, so truncation can darken slightly.
                        final int n13 = channels3[1] * 299 / 1000 + channels3[2] * 587 / 1000 + channels3[3] * 114 / 1000;
                        channels3[2] = (channels3[1] = n13);
                        channels3[3] = n13;
                        array3[i] = argb(channels3[0], channels3[1], channels3[2], channels3[3]);
                        continue;
                    }
                    case 6: {
                        // Mode 6 keeps the RGB of entries with non-zero alpha and puts the
                        // argument in their alpha byte; zero-alpha entries stay 0 in the copy.
                        if ((frameTable[i] & 0xFF000000) != 0x0) {
                            array3[i] = ((frameTable[i] & 0xFFFFFF) | this.transformArg << 24);
                            continue;
                        }

                        continue;
                    }
                }
            }
            this.transform = 0;
            frameTable = array3;
        }
        // Mode 0 maps indices straight through the palette in source order.
        if (n4 == 0) {
            for (int j = length - 1; j >= 0; --j) {
                array2[j] = frameTable[array[j] & 0xFF];
            }
            return array2;
        }
        // the remaining modes write the pixels mirrored or rotated
        final int n14 = (n4 < 4) ? n : n2;
        // n14 is the destination row length: the width for modes 1-3, and the height for modes
        // 4-7, whose output is height wide and width tall. Every mode reads the source from its
        // last byte backwards and differs only in the order the destination slots are visited.
        int n15 = length - 1;
        final int n16 = n2 - 1;
        final int n17 = n - 1;
        switch (n4) {
            case 1: {
                for (int n18 = n16 * n14, n19 = 0; n19 <= n18; n19 += n14) {
                    for (int n20 = n17 + n19; n20 >= n19; --n20) {
                        array2[n20] = frameTable[array[n15] & 0xFF];
                        --n15;
                    }
                }
                return array2;
            }
            // For a 3x2 frame, row start k=3 is visited first and fills slots 3, 4, 5 from source
            // 5, 4, 3, so each row is mirrored in place.
            case 2: {
                for (int k = n16 * n14; k >= 0; k -= n14) {
                    for (int n21 = k; n21 <= k + n17; ++n21) {
                        array2[n21] = frameTable[array[n15] & 0xFF];
                        --n15;
                    }
                }
                return array2;
            }
            case 3: {
                for (int n22 = n16 * n14, l = 0; l <= n22; l += n14) {
                    for (int n23 = l; n23 <= l + n17; ++n23) {
                        array2[n23] = frameTable[array[n15] & 0xFF];
                        --n15;
                    }
                }
                return array2;
            }
            case 4: {
                for (int n24 = n17 * n14, n25 = 0; n25 <= n16; ++n25) {
                    for (int n26 = n25; n26 <= n25 + n24; n26 += n14) {
                        array2[n26] = frameTable[array[n15] & 0xFF];
                        --n15;
                    }
                }
                return array2;
            }
            case 5: {
                for (int n27 = n17 * n14, n28 = 0; n28 <= n16; ++n28) {
                    for (int n29 = n27 + n28; n29 >= n28; n29 -= n14) {
                        array2[n29] = frameTable[array[n15] & 0xFF];
                        --n15;
                    }
                }
                return array2;
            }
            case 6: {
                for (int n30 = n17 * n14, n31 = n16; n31 >= 0; --n31) {
                    for (int n32 = n31; n32 <= n30 + n31; n32 += n14) {
                        array2[n32] = frameTable[array[n15] & 0xFF];
                        --n15;
                    }
                }
                return array2;
            }
            case 7: {
                for (int n33 = n17 * n14, n34 = n16; n34 >= 0; --n34) {
                    for (int n35 = n33 + n34; n35 >= n34; n35 -= n14) {
                        array2[n35] = frameTable[array[n15] & 0xFF];
                        --n15;
                    }
                }
                return array2;
            }
            default: {
                return array2;
            }
        }
    }

    /**
     * The cache slot is frame count * palette + frame: with 10 frames, override 2 and frame 3 it
     * is slot 23. Only cacheMode 2 stores results; otherwise every call decodes afresh. n2 is the
     * mode passed to the decode.
     */
    private Object getFrame(int n, int n2) {
        final int n3 = (this.frameOverride > 0 && this.frameOverride < this.frameTable.length) ? this.frameOverride : 0;
        final int n4 = this.sizes.length * n3 + n;
        if (this.cachedFrames != null && this.cachedFrames[n4] != null) {
            return this.cachedFrames[n4];
        }
        if (this.cacheMode == 2) {
            if (this.lazyRender) {
                this.cachedFrames[n4] = this.createFrame(n3, n, n2);
            } else {
                this.cachedFrames[n4] = this.buildFrame(n3, n, n2);
            }
            return this.cachedFrames[n4];
        }
        return this.lazyRender ? this.createFrame(n3, n, n2) : this.buildFrame(n3, n, n2);
    }

    /**
     * Lazy counterpart of buildFrame: returns the decoded pixel array itself, so callers pass the
     * width or the height as the scan length, depending on the mode.
     */
    private Object createFrame(int n, int n2, int n3) {
        final int n4 = this.sizes[n2] >> 10 & 0x3FF;
        final int n5 = this.sizes[n2] & 0x3FF;
        final int[] decodeFrame = this.decodeFrame(n4, n5, n, this.frameData[n2], n3);
        return decodeFrame;
    }

    /**
     * Drops every sheet unused for more than 50 frames: its lazy cache is cleared and its
     * cacheIndex reset to -1, so its next draw registers it again. After each removal i and size
     * step back to recheck the slot that shifted down.
     */
    public static void cleanupCache() {
        synchronized (SpriteSheet.lastUsed) {
            int size = SpriteSheet.lastUsed.size();
            for (int i = 0; i < size; ++i) {
                final Long n = (Long) SpriteSheet.lastUsed.elementAt(i);
                if (n != null && GameCanvas.frameCounter - n > 50L) {
                    SpriteSheet.lastUsed.removeElementAt(i);
                    final SpriteSheet spriteSheet = (SpriteSheet) SpriteSheet.spriteSets.elementAt(i);
                    SpriteSheet.spriteSets.removeElementAt(i);
                    if (spriteSheet != null) {
                        if (spriteSheet.frameCache != null) {
                            spriteSheet.frameCache.clear();
                        }
                        spriteSheet.cacheIndex = -1;
                    }
                    --i;
                    --size;
                }
            }
            // Removals shift later entries, so each remaining sheet's cacheIndex is renumbered to
            // its new position.
            int size2 = SpriteSheet.lastUsed.size();
            for (int j = 0; j < size2; ++j) {
                final SpriteSheet spriteSheet2 = (SpriteSheet) SpriteSheet.spriteSets.elementAt(j);
                if (spriteSheet2 != null) {
                    spriteSheet2.cacheIndex = j;
                }
            }
        }
    }

    /**
     * Splits ARGB into {a, r, g, b}, each 0..255.
     */
    private static final int[] toChannels(final int n) {
        return new int[]{n >> 24 & 0xFF, n >> 16 & 0xFF, n >> 8 & 0xFF, n & 0xFF};
    }

    /**
     * Switches to cache mode 2 and allocates the slot array without building any frame.
     */
    public final void prepare() {
        this.precacheFrames(false);
    }

    public final void setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    /**
     * Draws frame n untransformed with anchor 20, which sets none of bits 1, 2, 8 or 32, so the
     * point is used as the top-left corner.
     */
    public final void draw(Graphics graphics, int n, int n2, int n3) {
        this.drawAt(graphics, n, n2, n3, 0, 20);
    }

    /**
     * Anchor bits in n5 shift the point. Bit 1 centres horizontally by subtracting half the width,
     * and bit 8 subtracts the full width; bits 2 and 32 do the same vertically. For modes 4 and up
     * the width and height trade places. Frame indices past the end wrap by modulo for sizing, and
     * exceptions are printed and swallowed.
     */
    public final void drawAt(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        if (!this.lazyRender) {
            try {
                final Object frame = this.getFrame(n, 0);
                if (frame != null) {
                    final int n6 = (n >= this.sizes.length) ? (n % this.sizes.length) : n;
                    final int n7 = this.sizes[n6] >> 10 & 0x3FF;
                    final int n8 = this.sizes[n6] & 0x3FF;
                    // Modes 4 and 7 swap numbers before the offset and rotation use them; other
                    // values pass through.
                    if (n4 == 7) {
                        n4 = 4;
                    } else if (n4 == 4) {
                        n4 = 7;
                    }
                    if (n4 < 4) {
                        if ((n5 & 0x1) > 0) {
                            n2 -= n7 >> 1;
                        } else if ((n5 & 0x8) > 0) {
                            n2 -= n7;
                        }
                        if ((n5 & 0x2) > 0) {
                            n3 -= n8 >> 1;
                        } else if ((n5 & 0x20) > 0) {
                            n3 -= n8;
                        }
                    } else {
                        if ((n5 & 0x1) > 0) {
                            n2 -= n8 >> 1;
                        } else if ((n5 & 0x8) > 0) {
                            n2 -= n8;
                        }
                        if ((n5 & 0x2) > 0) {
                            n3 -= n7 >> 1;
                        } else if ((n5 & 0x20) > 0) {
                            n3 -= n7;
                        }
                    }
                    if (n4 == 0) {
                        graphics.drawImage((BitmapImage) frame, n2, n3, 20);
                    } else {
                        // Non-zero modes rotate the mode 0 image once and cache the copy; the key
                        // is frame<<7 | mode<<4 | override, so frame 3, mode 2, override 0 gives
                        // 416.
                        if (this.frameCache == null) {
                            this.frameCache = new Hashtable();
                        }
                        final Integer n9 = new Integer(n << 7 | (n4 & 0x7) << 4 | ((this.frameOverride < 0) ? 0 : this.frameOverride));
                        BitmapImage image = (BitmapImage) this.frameCache.get(n9);
                        if (image == null) {
                            image = BitmapImage.cropAndRotate((BitmapImage) frame, 0, 0, n7, n8, n4);
                            this.frameCache.put(n9, image);
                        }
                        graphics.drawImage(image, n2, n3, 20);
                    }
                }
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        // Lazy path: pixel arrays are decoded with the mode applied and kept in frameCache under
        // the same key layout, so each frame, mode and override is decoded once until cleanupCache
        // clears it.
        try {
            final int n11 = (n >= this.sizes.length) ? (n % this.sizes.length) : n;
            final int n12 = this.sizes[n11] >> 10 & 0x3FF;
            final int n13 = this.sizes[n11] & 0x3FF;
            if (this.frameCache == null) {
                this.frameCache = new Hashtable();
            }
            final Integer key = new Integer(n << 7 | (n4 & 0x7) << 4 | ((this.frameOverride == -1) ? 0 : this.frameOverride));
            Object frame2 = this.frameCache.get(key);
            if (frame2 == null) {
                frame2 = this.getFrame(n, n4);
                if (frame2 == null) {
                    return;
                }
                this.frameCache.put(key, frame2);
            }
            // register this sheet for the cache cleanup and refresh its last use
            synchronized (SpriteSheet.lastUsed) {
                if (this.cacheIndex == -1) {
                    this.cacheIndex = SpriteSheet.spriteSets.size();
                    SpriteSheet.spriteSets.addElement(this);
                    SpriteSheet.lastUsed.addElement(new Long(GameCanvas.frameCounter));
                } else if (GameCanvas.frameCounter - (Long) SpriteSheet.lastUsed.elementAt(this.cacheIndex) > 10L) {
                    SpriteSheet.lastUsed.setElementAt(new Long(GameCanvas.frameCounter), this.cacheIndex);
                }
            }
            if ((n5 & 0x1) > 0) {
                n2 -= ((n4 < 4) ? (n12 >> 1) : (n13 >> 1));
            } else if ((n5 & 0x8) > 0) {
                n2 -= ((n4 < 4) ? n12 : n13);
            }
            if ((n5 & 0x2) > 0) {
                n3 -= ((n4 < 4) ? (n13 >> 1) : (n12 >> 1));
            } else if ((n5 & 0x20) > 0) {
               n3 -= ((n4 < 4) ? n13 : n12);
            }
            // The scan length equals the drawn width: the width for modes 0-3, the height for
            // modes 4-7.
            if (n4 < 4) {
                graphics.drawRGB((int[]) frame2, 0, n12, n2, n3, n12, n13);
            } else {
                graphics.drawRGB((int[]) frame2, 0, n13, n2, n3, n13, n12);
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Copies frame n2 % frameCount in palette n2 / frameCount into the ARGB array of row length n
     * at (n3, n4), skipping zero-alpha pixels; with 10 frames, n2 = 23 draws frame 3 in palette 2.
     * The destination must hold the whole rectangle, since nothing is clipped. Modes 0 and 1 copy
     * as is, mode 2 mirrors each row, and other modes draw nothing.
     */
    public final void drawToBuffer(final int[] array, final int n, int n2, final int n3, final int n4, final int n5) {
        final int n6 = n2 % this.sizes.length;
        final int n7 = n2 / this.sizes.length;
        if (this.frameData != null) {
            final byte[] array2 = this.frameData[n6];
            final int n8 = this.sizes[n6] >> 10 & 0x3FF;
            final int n9 = this.sizes[n6] & 0x3FF;
            final int[] decodeFrame = this.decodeFrame(n8, n9, n7, array2, 0);
            if (n5 == 1) {
                // Rows are walked bottom up: n10 starts at the last destination row's offset and
                // n11 at the last source row, and both step back one row per pass.
                for (int i = n9 - 1, n10 = (n4 + i) * n, n11 = i * n8; i >= 0; --i) {
                    for (int n12 = n8 - 1; n12 >= 0; --n12) {
                    final int n13 = decodeFrame[n11 + n12];
                    if ((n13 & 0xFF000000) != 0x0) {
                    array[n10 + n3 + n12] = n13;
        }
                    }
        n11 -= n8;
        n10 -= n;
        }
			} else if (n5 == 2) {
				for (int i = n9 - 1, n10 = (n4 + i) * n, n11 = i * n8; i >= 0; --i) {
					for (int n12 = n8 - 1; n12 >= 0; --n12) {
						final int n13 = decodeFrame[n11 + n12];
						if ((n13 & 0xFF000000) != 0x0) {
							// Column n12 lands at n8 - n12 - 1, so the rightmost source pixel goes
							// to column n3.
							array[n10 + n3 + n8 - n12 - 1] = n13;
						}
					}
					n11 -= n8;
					n10 -= n;
				}
			} else if (n5 == 0) {
				for (int i = n9 - 1, n10 = (n4 + i) * n, n11 = i * n8; i >= 0; --i) {
					for (int n12 = n8 - 1; n12 >= 0; --n12) {
						final int n13 = decodeFrame[n11 + n12];
						if ((n13 & 0xFF000000) != 0x0) {
							array[n10 + n3 + n12] = n13;
						}
					}
					n11 -= n8;
					n10 -= n;
				}
			}
		}
    }

    /**
     * Runs only when the sheet is not already in mode 2, and sizes the slots as palettes * frames.
     * With b set and a single palette, every frame is built now; lazy frames turn buffer reuse off
     * first, so each stored array is a fresh one rather than the shared scratch.
     */
    public final void precacheFrames(final boolean b) {
        if (this.cacheMode != 2) {
            this.cacheMode = 2;
            this.cachedFrames = null;
            this.cachedFrames = new Object[this.frameTable.length * this.frameData.length];
            if (b && this.frameTable.length == 1) {
                for (int i = this.frameData.length - 1; i >= 0; --i) {
                    if (this.lazyRender) {
                        this.reuseBuffer = false;
                        this.cachedFrames[i] = createFrame(0, i, 0);
                    } else {
                        this.cachedFrames[i] = this.buildFrame(0, i, 0);
                    }
                }
            }
        }
    }

    public final int getCacheMode() {
        return this.cacheMode;
    }

    /**
     * Turning reuse off drops the scratch array; turning it on takes effect on the next decode,
     * which sizes the scratch to the frame.
     */
    public final void setScratchReuse(final boolean reuseBuffer) {
        this.reuseBuffer = reuseBuffer;
        if (!reuseBuffer) {
            this.scratchBuffer = null;
            this.scratchLength = 0;
        }
    }

    /**
     * Values at or above the palette count are ignored; negatives are accepted, and -1 reads as no
     * override.
     */
    public final void setFrameOverride(final int frameOverride) {
        if (frameOverride < this.frameTable.length) {
            this.frameOverride = frameOverride;
        }
    }

    /**
     * Ignored once cacheMode is 2, so it must be called before precacheFrames or prepare.
     */
    public final void enableLazyRender() {
        if (this.cacheMode == 2) {
            return;
        }
        this.lazyRender = true;
    }

    /**
     * Decodes frame n with palette 0 and no mode; the result can be the shared pixelBuffer.
     */
    public final int[] getPixels(final int n) {
        return this.decodeFrame(this.sizes[n] >> 10 & 0x3FF, this.sizes[n] & 0x3FF, 0, this.frameData[n], 0);
    }

    /**
     * Indices past the end wrap by modulo, matching the palette-major numbering of getFrameCount:
     * with 10 frames, 23 gives frame 3.
     */
    public final int getWidth(int n) {
        if (n >= this.sizes.length) {
            n %= this.sizes.length;
        }
        return this.sizes[n] >> 10 & 0x3FF;
    }

    public final int getHeight(int n) {
        if (n >= this.sizes.length) {
            n %= this.sizes.length;
        }
        return this.sizes[n] & 0x3FF;
    }

    public final int getFrameCount() {
        return this.sizes.length * this.frameTable.length;
    }

    /**
     * Nulls every cached slot but keeps the array and cacheMode, so frames are rebuilt on next
     * use.
     */
    public final void clearCache() {
        if (this.cachedFrames != null && this.frameData != null && this.frameTable != null) {
            for (int i = this.frameTable.length - 1, n = i * this.frameData.length; i >= 0; --i, n -= this.frameData.length) {
                for (int j = this.frameData.length - 1; j >= 0; --j) {
                    this.cachedFrames[n + j] = null;
                }
            }
        }
    }

    /**
     * Each setter arms one transform for the next decode only; setBrightness selects mode 2, which
     * subtracts 3 per unit from each channel.
     */
    public final void setBrightness(final int transformArg) {
        this.transform = 2;
        this.transformArg = transformArg;
    }

    public final void setGrayscale() {
        this.transform = 5;
    }

    public final void setTint(final int transformArg) {
        this.transform = 3;
        this.transformArg = transformArg;
    }

    public final void setReplaceColor(final int replaceColor) {
        this.transform = 4;
        this.transformArg = -1;
        this.replaceColor = replaceColor;
    }

    static {
        // The sizes of pixelBuffer and smallBuffer match the 6400-pixel and 2048-byte limits
        // checked in decodeFrame and readData.
        SpriteSheet.spriteSets = new Vector();
        SpriteSheet.lastUsed = new Vector();
        SpriteSheet.pixelBuffer = new int[6400];
        SpriteSheet.header = new byte[3];
        SpriteSheet.headerExtra = new byte[4];
        SpriteSheet.checksum = new byte[4];
        SpriteSheet.smallBuffer = new byte[2048];
    }
}
