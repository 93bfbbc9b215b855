/*
 * Draws a text that scrolls inside a fixed box, either as one line moving left (mode 0, from the
 * four-argument constructor) or as wrapped lines moving up (mode 1, from the three-argument one).
 * Each scroll call advances the offset one step and wraps it once the text has fully left the box;
 * the draw methods clip to the box and apply the offset and padding. Icons passed to setIcons are
 * drawn only after enableIcons and move with the horizontal scroll.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.FrameCursor;
import java.util.Vector;
import javax.microedition.ui.Graphics;

public final class ScrollingText {

    private String text;
    private String[] lines;
    private int width;
    private int height;
    private int scrollX;
    private int scrollY;
    private int scrollStep;
    /**
     * 0 scrolls scrollX horizontally, 1 scrolls scrollY vertically; scroll does nothing for other
     * values.
     */
    private byte mode;
    private int textWidth;
    private int textHeight;
    private int lineCount;
    /**
     * Offsets added at draw time that are also held back when scroll wraps; only setText sets
     * them, and otherwise they stay 0.
     */
    private int paddingY;
    private int paddingX;
    private Vector icons;
    private boolean hasIcons = false;

    /**
     * Splits the text by estimating characters per line from its pixel width: a text 250 pixels
     * wide in a 100-pixel box needs 3 lines and a textHeight of three font heights.
     */
    public ScrollingText(String text, int width, int height) {
        this.text = text;
        this.height = height;
        this.width = width;
        this.scrollStep = 1;
        this.scrollX = 0;
        this.scrollY = 0;
        this.mode = 1;
        this.textWidth = ConnectTask.fontMetrics.stringWidth(text);
        if (this.textWidth <= width) {
            this.textHeight = ConnectTask.fontHeight;
            this.lineCount = 1;
        } else if (this.textWidth % width == 0) {
            this.lineCount = this.textWidth / width;
            this.textHeight = (this.textWidth / width) * ConnectTask.fontHeight;
        } else {
            this.lineCount = (this.textWidth / width) + 1;
            this.textHeight = ((this.textWidth / width) + 1) * ConnectTask.fontHeight;
        }
        this.lines = new String[this.lineCount];
        int charCount = this.textWidth / ConnectTask.charWidth;
        int chunk = charCount / this.lineCount;
        int start = 0;
        int end = chunk;
        for (int i = 0; i < this.lineCount; i++) {
            this.lines[i] = this.text.substring(start, end);
            // Each step starts right after the previous chunk, so no character is dropped between
            // consecutive lines.
            start = chunk + start;
            end = start + chunk;
            // Clamping to the string length keeps end and start valid even when the estimate
            // exceeds the string length.
            if (end > this.text.length()) {
                end = this.text.length();
                start = Math.min(start, end);
            }
        }
    }

    /**
     * The last argument is ignored; height stays 0 and lines stay unbuilt with lineCount 0.
     */
    public ScrollingText(String text, int width, int scrollStep, byte unused) {
        this.text = text;
        this.width = width;
        this.scrollStep = scrollStep;
        this.scrollX = 0;
        this.textWidth = ConnectTask.fontMetrics.stringWidth(text);
        this.mode = 0;
    }

    /**
     * Moves the text only when it overflows the box. Horizontally, width 100, textWidth 150 and
     * step 2 reach scrollX -152 on the 76th call, fully off the left edge, so scrollX jumps to
     * width - paddingX and the text comes back in from the right. Vertically it wraps once the
     * text's bottom rises above one font height.
     */
    public final void scroll() {
        if (this.mode != 0) {
            if (this.mode == 1 && this.textHeight >= this.height) {
                this.scrollY -= this.scrollStep;
                if (this.scrollY + this.textHeight < ConnectTask.fontHeight) {
                    this.scrollY = this.height - this.paddingY;
                }
            }
        } else if (this.textWidth >= this.width) {
            this.scrollX -= this.scrollStep;
            if (this.scrollX + this.textWidth < 0) {
                this.scrollX = this.width - this.paddingX;
            }
        }
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    /**
     * Re-wraps by a fixed character count per line, perLine = width / charWidth, rather than the
     * constructor's pixel estimate. Width and height must be set first, and when the text
     * overflows, width must be at least charWidth or the modulo divides by zero. With perLine 10,
     * a 25-character text gives lines [0,10), [10,20) and [20,25).
     */
    public final void setText(String text) {
        this.text = text;
        this.textWidth = ConnectTask.fontMetrics.stringWidth(this.text);
        int perLine = this.width / ConnectTask.charWidth;
        int length = text.length();
        int end;
        if (this.textWidth <= this.width) {
            this.textHeight = ConnectTask.fontHeight;
            this.lineCount = 1;
            end = text.length();
            this.paddingX = 0;
            this.paddingY = 0;
        } else {
            if (length % perLine == 0) {
                this.lineCount = length / perLine;
                this.textHeight = this.lineCount * ConnectTask.fontHeight;
            } else {
                this.lineCount = (length / perLine) + 1;
                this.textHeight = this.lineCount * ConnectTask.fontHeight;
            }
            // When the lines overfill the box they start one font height lower, and the same
            // amount is held back when scroll wraps.
            if (this.textHeight >= this.height) {
                this.paddingY = ConnectTask.fontHeight;
            } else {
                this.paddingY = 0;
            }
            this.paddingX = ConnectTask.charWidth << 1;
            end = perLine;
        }
        this.lines = new String[this.lineCount];
        int start = 0;
        for (int i = 0; i < this.lineCount; i++) {
            this.lines[i] = this.text.substring(start, end);
            start += perLine;
            end = start + perLine;
            if (end > text.length()) {
                end = text.length();
            }
        }
    }

    public final void setIcons(Vector icons) {
        this.icons = icons;
    }

    /**
     * Draws the lines one font height apart, shifted by scrollY + paddingY and clipped to height -
     * 3 so the bottom 3 pixels of the box stay clear.
     */
    public final void drawLines(Graphics graphics, int x, int y) {
        int lineY = y;
        graphics.clipRect(x, lineY, this.width, this.height - 3);
        graphics.setColor(0x2C2222);
        for (int i = 0; i < this.lineCount; i++) {
            graphics.drawString(this.lines[i], x, lineY + this.scrollY + this.paddingY, 20);
            lineY += ConnectTask.fontHeight;
        }
        graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final void drawLinesColored(Graphics graphics, int x, int y, int fg) {
        int lineY = y;
        graphics.clipRect(x, lineY, this.width, this.height - 3);
        for (int i = 0; i < this.lineCount; i++) {
            UiManager.drawStyledText(graphics, this.lines[i], x, lineY + this.scrollY + this.paddingY, 0xF0FAAE, fg, 20);
            lineY += ConnectTask.fontHeight;
        }
        graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final void drawAt(Graphics graphics, int x, int y, int fg, int outline) {
        drawAligned(graphics, x, y, fg, outline, 20);
    }

    public final void drawAligned(Graphics graphics, int x, int y, int fg, int outline, int anchor) {
        int outlineStyle = UiManager.currentOutlineStyle;
        // When anchor has bit 32 set, the clip box moves up by lineHeight - 1 so that it covers
        // text drawn above y.
        int overlayY = (anchor & 32) != 0 ? y - (ConnectTask.lineHeight - 1) : y;
        graphics.clipRect(x, overlayY, this.width, ConnectTask.lineHeight);
        int textX = x + this.scrollX;
        UiManager.drawTextWithOutline(graphics, this.text, textX + this.paddingX, y, fg, outline, anchor, outlineStyle);
        // Icon offsets are measured from the scrolled start textX, without paddingX, and each draw
        // advances every icon by one frame, so the animation rate follows the draw rate.
        if (this.hasIcons && this.icons != null) {
            for (int i = 0; i < this.icons.size(); i++) {
                Vector icon = (Vector) this.icons.elementAt(i);
                FrameCursor icon2 = (FrameCursor) icon.elementAt(0);
                int intValue = ((Integer) icon.elementAt(1)).intValue();
                icon2.nextFrame();
                icon2.drawAt(graphics, intValue + textX - 1, y + 15 + 1);
            }
        }
        graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final void reset() {
        this.scrollX = 0;
        this.scrollY = 0;
    }

    /**
     * Single-line draw with no outline or icons; scrollX and paddingX apply as in drawAligned.
     */
    public final void drawPlain(Graphics graphics, int x, int y, int fg) {
        graphics.clipRect(x, y, this.width, ConnectTask.lineHeight);
        graphics.setColor(fg);
        graphics.drawString(this.text, this.scrollX + x + this.paddingX, y, 20);
        graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final void drawText(Graphics graphics, int x, int y, int fg) {
        drawPlain(graphics, x, y, fg);
    }

    public final String getText() {
        return this.text;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void enableIcons() {
        this.hasIcons = true;
    }

    /**
     * Puts the text just past the right edge, so a marquee enters from the right.
     */
    public final void rewind() {
        this.scrollX = this.width;
    }
}
