/*
 * Draws frames either from a bitmap cut into a grid or, for data that is not PNG, through a
 * SpriteSheet that takes over every query and draw. Bitmap frame rectangles are packed four to a
 * long by initFrames and unpacked in draw. Rotated or flipped frames are cropped once and cached
 * per frame and flip value, while plain frames are drawn by clipping the whole sheet.
 */
package com.melmelix.crown.sprite;

public final class Sprite {
    private javax.microedition.ui.BitmapImage sheet;
    private int frameCount;
    private long[] frameRects;
    private java.util.Hashtable variants;
    public String source;
    public SpriteSheet animation;

    /**
     * Data starting with the PNG signature becomes one frame covering the whole image; any other
     * data is parsed as a SpriteSheet. An exception is printed and leaves neither frames nor
     * animation, and source is set only on success.
     */
    public Sprite(String resPath) {
        try {
            byte[] buf = com.melmelix.crown.core.GameCanvas.loadResource(resPath, false);
            if (buf[0] == -119 && buf[1] == 0x50 && buf[2] == 0x4E && buf[3] == 0x47) {
                javax.microedition.ui.BitmapImage img = javax.microedition.ui.BitmapImage.decode(buf, buf.length);
                int w = img.bitmap.getWidth();
                int h = img.bitmap.getHeight();
                initFrames(img, w, h, 1, 1);
            } else {
                animation = new SpriteSheet(new java.io.ByteArrayInputStream(buf));
            }
            source = resPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cuts the image into a grid and ignores leftover pixels: a 100x64 image with 32x32 frames
     * gives 3 columns, 2 rows and 6 frames.
     */
    public Sprite(String resPath, int frameW, int frameH) {
        byte[] buf = com.melmelix.crown.core.GameCanvas.loadResource(resPath);
        javax.microedition.ui.BitmapImage img = javax.microedition.ui.BitmapImage.decode(buf, buf.length);
        int cols = img.bitmap.getWidth() / frameW;
        int rows = img.bitmap.getHeight() / frameH;
        initFrames(img, frameW, frameH, rows, cols);
        source = resPath;
    }

    public Sprite(String resPath, int frameW, int frameH, byte scale) {
        this(resPath, frameW, frameH);
        source = resPath;
    }

    /**
     * Same detection as the path constructor, but source is left unset.
     */
    public Sprite(byte[] buf) {
        try {
            if (buf[0] == -119 && buf[1] == 0x50 && buf[2] == 0x4E && buf[3] == 0x47) {
                javax.microedition.ui.BitmapImage img = javax.microedition.ui.BitmapImage.decode(buf, buf.length);
                int w = img.bitmap.getWidth();
                int h = img.bitmap.getHeight();
                initFrames(img, w, h, 1, 1);
            } else {
                animation = new SpriteSheet(new java.io.ByteArrayInputStream(buf));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Here the grid is given as counts, so a 96x64 image with 2 rows and 3 columns gives 32x32
     * frames.
     */
    private Sprite(byte[] buf, int rows, int cols) {
        javax.microedition.ui.BitmapImage img = javax.microedition.ui.BitmapImage.decode(buf, buf.length);
        int frameW = img.bitmap.getWidth() / cols;
        int frameH = img.bitmap.getHeight() / rows;
        initFrames(img, frameW, frameH, rows, cols);
    }

    /**
     * Frames run row by row: with 4 columns of 32x16, frame 5 sits at x=32, y=16.
     */
    private void initFrames(javax.microedition.ui.BitmapImage img, int frameW, int frameH, int rows, int cols) {
        sheet = img;
        int total = rows * cols;
        frameCount = total;
        frameRects = new long[total];
        for (int i = 0; i < total; i++) {
            long col = i % cols;
            long row = i / cols;
            col *= frameW;
            row *= frameH;
            // x, y, width and height packed as 16-bit fields
            long packed = (col << 48) | (row << 32) | ((long)frameW << 16) | frameH;
            frameRects[i] = packed;
        }
    }

    /**
     * Every bitmap frame shares one size, so the first rectangle's low 16 bits give the height; an
     * index past the end gives 0.
     */
    public final int getFrameHeight(int idx) {
        if (animation != null) return animation.getHeight(idx);
        if (frameRects == null || frameRects.length <= idx) return 0;
        long packed = frameRects[0];
        return (int)(packed & 0xFFFF);
    }

    /**
     * Only a SpriteSheet has anything to reset.
     */
    public final void reset() {
        if (animation != null) animation.clearCache();
    }

    public final void draw(javax.microedition.ui.Graphics g, int frame, int x, int y) {
        draw(g, frame, x, y, 0, 20);
    }

    public final void draw(javax.microedition.ui.Graphics g, int frame, int x, int y, int flip) {
        draw(g, frame, x, y, flip, 20);
    }

    /**
     * The short casts sign-extend each 16-bit field back to an int.
     */
    public final void draw(javax.microedition.ui.Graphics g, int frame, int x, int y, int flip, int anchor) {
        if (animation != null) {
            animation.drawAt(g, frame, x, y, flip, anchor);
            return;
        }
        long packed = frameRects[frame];
        int swx = (short)(int)(packed >> 48);
        int swy = (short)(int)(packed >> 32);
        int sww = (short)(int)(packed >> 16);
        int swh = (short)(int)packed;
        // Anchor bit 1 centres horizontally, 8 aligns the right edge, 2 centres vertically and
        // 0x20 aligns the bottom. For flip 4 and up, height drives the horizontal offset and width
        // the vertical one.
        if (flip < 4) {
            if ((anchor & 1) > 0) x -= sww >> 1;
            else if ((anchor & 8) > 0) x -= sww;
            if ((anchor & 2) > 0) y -= swh >> 1;
            else if ((anchor & 0x20) > 0) y -= swh;
        } else {
            if ((anchor & 1) > 0) x -= swh >> 1;
            else if ((anchor & 8) > 0) x -= swh;
            if ((anchor & 2) > 0) y -= sww >> 1;
            else if ((anchor & 0x20) > 0) y -= sww;
        }
        javax.microedition.ui.BitmapImage img = sheet;
        if (flip != 0) {
            if (variants == null) {
                variants = new java.util.Hashtable();
            }
            // The key keeps three bits of flip, so frame 2 with flip 3 gives 19 and each frame has
            // up to 8 slots.
            Integer key = new Integer(frame << 3 | flip & 7);
            javax.microedition.ui.BitmapImage cached = (javax.microedition.ui.BitmapImage)variants.get(key);
            if (cached == null) {
                cached = javax.microedition.ui.BitmapImage.cropAndRotate(img, swx, swy, sww, swh, flip);
                variants.put(key, cached);
            }
            g.drawImage(cached, x, y, 20);
        } else {
            // The sheet is shifted so the frame's corner lands at x,y, and the clip to the frame
            // rectangle hides the rest of the sheet.
            g.setClip(x, y, sww, swh);
            g.drawImage(img, x - swx, y - swy, 20);
            g.clipRect(0, 0, com.melmelix.crown.core.GameCanvas.screenWidth, com.melmelix.crown.core.GameCanvas.screenHeight);
        }
    }

    public final int getFrameCount() {
        if (animation != null) return animation.getFrameCount();
        return frameCount;
    }

    /**
     * The width is the second-lowest 16-bit field of the first rectangle; an index past the end
     * gives 0.
     */
    public final int getFrameWidth(int idx) {
        if (animation != null) return animation.getWidth(idx);
        if (frameRects == null || frameRects.length <= idx) return 0;
        long packed = frameRects[0];
        return (int)(packed >> 16 & 0xFFFF);
    }

    /**
     * Only a SpriteSheet takes a frame override; bitmap sprites ignore it.
     */
    public final void setFrame(int frame) {
        if (animation != null) animation.setFrameOverride(frame);
    }
}
