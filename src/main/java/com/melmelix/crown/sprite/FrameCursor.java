/*
 * Tracks playback of one sequence from an EquipSprite. create starts the cursor at frame -1, each
 * nextFrame call advances and then wraps or finishes, and drawAt paints the current frame at the
 * stored or given offset. Collision boxes from the sheet are cached until setSequence or setFrame
 * changes the value, or until nextFrame runs.
 */
package com.melmelix.crown.sprite;

import com.melmelix.crown.sprite.EquipSprite;

import javax.microedition.ui.Graphics;

public final class FrameCursor {
    public int frame;
    public int sequence;
    private int[][] frameRects;
    public String name;
    private boolean looping;
    private int lastSequence = -1;
    private int lastFrame = -1;
    public int offsetX;
    public int offsetY;
    public EquipSprite sheet;
    public boolean finished;

    /**
     * frame starts at -1, so nothing draws until the first nextFrame moves it to 0.
     */
    public static FrameCursor create(EquipSprite sh, int seq, int ox, int oy, boolean loop) {
        FrameCursor cursor = new FrameCursor();
        cursor.looping = loop;
        cursor.sheet = sh;
        cursor.sequence = seq;
        cursor.offsetX = ox;
        cursor.offsetY = oy;
        cursor.frame = -1;
        return cursor;
    }

    public final int getSequence() {
        return this.sequence;
    }

    public final int getCellHeight(int seq, int f) {
        return this.sheet.getFrameHeight(seq, f);
    }

    public final int fillCell(int seq, int f, int[] buffer) {
        return this.sheet.getFrameBox(seq, f, buffer);
    }

    /**
     * Requests at or past the sheet's getFrameCount are ignored. lastFrame holds the last sequence
     * accepted here, and only a change clears the cached boxes.
     */
    public final void setSequence(int seq) {
        if (seq < this.sheet.getFrameCount()) {
            if (seq != this.lastFrame) {
                this.frameRects = null;
                this.lastFrame = seq;
            }
            this.sequence = seq;
        }
    }

    public final void draw(Graphics g) {
        this.drawAt(g, this.offsetX, this.offsetY);
    }

    public final void drawAt(Graphics g, int x, int y) {
        // Nothing is drawn once a non-looping run has finished, or before the first advance while
        // frame is still -1.
        if (!this.finished && this.frame >= 0) {
            this.sheet.drawSlot(g, this.sequence, this.frame, x, y);
        }
    }

    public final int getFrame() {
        return this.frame;
    }

    public final int getFrameSize(int seq, int f) {
        return this.sheet.getFrameWidth(seq, f);
    }

    public final void setDelay(int d) {
        this.sheet.setPose(d);
    }

    /**
     * Boxes are fetched lazily for the current sequence and frame and kept until setSequence,
     * setFrame or nextFrame drops them.
     */
    public final int[][] getCollisionBoxes() {
        if (this.frameRects == null) {
            this.frameRects = this.sheet.getFrameBuffer(this.sequence, this.frame);
        }
        return this.frameRects;
    }

    public final void setFrame(int f) {
        if (f != this.lastSequence) {
            this.frameRects = null;
            this.lastSequence = f;
        }
        this.frame = f;
    }

    public final void setOffset(int ox, int oy) {
        this.offsetX = ox;
        this.offsetY = oy;
    }

    public final int getCurrentDuration() {
        return this.getFrameSize(this.sequence, this.frame);
    }

    /**
     * An out-of-range sequence falls back to 0 before the frame is checked. With 4 slots, frame 3
     * advances to 4. A looping cursor wraps it to 0. Otherwise the cursor is marked finished and
     * -1 is returned, as on every later call until reset.
     */
    public final int nextFrame() {
        if (this.finished) {
            return -1;
        }
        this.frameRects = null;
        ++this.frame;
        if (this.sequence >= this.sheet.getFrameCount()) {
            this.sequence = 0;
        }
        if (this.frame >= this.sheet.getSlotCount(this.sequence)) {
            if (!this.looping) {
                this.finished = true;
                return -1;
            }
            this.frame = 0;
        }
        return this.frame;
    }

    public final void reset() {
        this.frame = -1;
        this.finished = false;
    }
}
