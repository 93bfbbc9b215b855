/*
 * A popup that shows either paged text with two on-screen choice cells or, after showProgress, an
 * animated progress bar. The constructor sizes and centres the box from the text and the flags
 * bits. update handles touch and keys once per frame, and paint draws the current mode; paint also
 * fixes the page-label position that update's touch test compares against. close marks the popup
 * closed, reports the selected button through GameCanvas.handleMenuAction when there are buttons,
 * and resumes an attached ScriptVm at slot 0. The setter methods change how and when it closes.
 */
package com.melmelix.crown.ui;

/**
 * Popup dialog with two modes: paged text with optional choice buttons, and a
 * progress bar. Handles key and touch input and can close itself after a
 * timeout.
 */
public final class PopupMenu {
    private String title;
    private int width;
    private int height;
    private TextPager pager;
    /**
     * Not a page total: it is the number of text lines the box reserves, and contentHeight
     * multiplies it by lineHeight.
     */
    private int pageCount;
    private boolean closed;
    private com.melmelix.crown.model.ScriptVm callback;
    /**
     * One entry per set flag bit, holding that bit's value; it is null when flags is -1, which
     * selects text-only mode in update, paint and close.
     */
    private byte[] buttonFlags;
    private String[] buttonTexts;
    /**
     * Index into buttonFlags of the highlighted choice, or -1 after key 10 cancels; close passes
     * it to handleMenuAction.
     */
    public byte selected;
    /**
     * Passed unchanged to handleMenuAction on close; set by setIndex.
     */
    private int index;
    private long deadline; // auto-dismiss time
    private int buttonsTop;
    private int buttonsY;
    private int buttonWidth;
    private int buttonHeight;
    private int originX;
    private int originY;

    private int rowGap;
    /**
     * Default text for flag bit i, used when the caller gives no text for that button.
     */
    private static String[] choiceLabels = {
            "\u662f", "\u5426", "\u53d6\u6d88"
    };
    public int state; // 0 = normal, 1 = close on tap, 2 = back area active
    private boolean inputEnabled;
    /**
     * Set true by every close; it is static, so all popups share it.
     */
    public static boolean redrawPending = true;
    /**
     * Width of a single-line text when there are buttons; paint uses it to centre that line.
     */
    private int pageTextWidth;
    private int backY;
    private int spareIndex;
    private int contentWidth;
    /**
     * -1 until the first paint of multi-page text fixes these values.
     */
    private int pageLabelY;
    private int pageLabelX;
    /**
     * 0 draws the text box, 1 draws the progress bar.
     */
    private int mode;
    private int lastSelected;
    private String okText;
    private int okWidth;
    private String cancelText;

    private com.melmelix.crown.core.MenuListener listener;
    /**
     * While true, update clears the key masks at the end of every call, early returns included.
     */
    private boolean autoClose;

    /**
     * Bits 0 to 2 of flags each add a button; flags -1 means no buttons.
     */
    public PopupMenu(String title, int width, int height, byte flags, String[] buttonTexts) {
        this.okText = "\u786E\u5B9A"; // '确定'
        this.cancelText = "\u53D6\u6D88"; // '取消'
        this.rowGap = 5;
        this.state = 0;
        this.inputEnabled = true;
        this.selected = 0;
        this.spareIndex = -1;
        this.pageLabelY = this.pageLabelX = this.backY = -1;
        this.lastSelected = 0;
        this.autoClose = true;
        this.okWidth = com.melmelix.crown.net2.ConnectTask.fontMetrics.stringWidth("okStr");
        this.title = title;
        // The box is 10 wider than requested; the button width below uses the original width
        // parameter.
        this.width = width + 10;
        this.height = height;
        int buttonCount = 0;
        if ((flags & 1) != 0) {
            buttonCount++;
        }
        if ((flags & 2) != 0) {
            buttonCount++;
        }
        if ((flags & 4) != 0) {
            buttonCount++;
        }
        this.pager = new TextPager(title, width, height);
        // A single-line popup with no buttons shrinks to the text width + 15; with buttons it
        // keeps its width and records the text width for centring.
        if (this.pager.getLineCount() == 1) {
            if (flags == -1) {
                this.width = 15 + com.melmelix.crown.net2.ConnectTask.fontMetrics.stringWidth(this.pager.lines[0]);
            } else {
                this.pageTextWidth = 15 + com.melmelix.crown.net2.ConnectTask.fontMetrics.stringWidth(this.pager.lines[0]);
            }
            this.pageCount = 1;
        } else if (this.pager.getLineCount() >= height / com.melmelix.crown.net2.ConnectTask.lineHeight) {
            this.pageCount = height / com.melmelix.crown.net2.ConnectTask.lineHeight + 1;
        } else if (this.pager.getLineCount() < height / com.melmelix.crown.net2.ConnectTask.lineHeight) {
            this.pageCount = this.pager.getLineCount();
        }
        // buttonFlags is still null here, so the vertical centring uses only the text height.
        this.originX = (com.melmelix.crown.core.GameCanvas.screenWidth - this.width) >> 1;
        this.originY = (com.melmelix.crown.core.GameCanvas.screenHeight - this.contentHeight()) >> 1;
        if (flags != -1) {
            this.buttonFlags = new byte[buttonCount];
            this.buttonTexts = new String[buttonCount];
            int slot = 0;
            // Buttons are packed in bit order, so flags 5 gives buttonFlags {1, 4}, and texts come
            // from buttonTexts[slot] or choiceLabels[i].
            for (int i = 0; i < 3; i++) {
                if ((flags >> i & 1) == 0) {
                    continue;
                }
                this.buttonFlags[slot] = (byte) (1 << i);
                if (buttonTexts != null && slot < buttonTexts.length) {
                    this.buttonTexts[slot] = buttonTexts[slot];
                } else {
                    this.buttonTexts[slot] = choiceLabels[i];
                }
                this.contentWidth += com.melmelix.crown.net2.ConnectTask.fontMetrics.stringWidth(this.buttonTexts[slot]);
                slot++;
            }
            // Each button is its text width + 10, at least 35; contentWidth becomes the widest
            // such button if that exceeds the summed text widths.
            for (int i = 0; i < this.buttonTexts.length; i++) {
                int buttonWidth = com.melmelix.crown.net2.ConnectTask.fontMetrics.stringWidth(this.buttonTexts[i]) + 10;
                if (buttonWidth < 35) {
                    buttonWidth = 35;
                }
                if (buttonWidth <= this.contentWidth) {
                    continue;
                }
                this.contentWidth = buttonWidth;
            }
            // Adds 17 per gap, e.g. two 24-wide texts sum to 48, both buttons are 35, so the
            // result is 48 + 17 = 65.
            this.contentWidth = this.contentWidth + (buttonCount - 1) * (12 + this.rowGap);
            this.buttonsTop = this.originX + 15;
            // buttonFlags is set now, so contentHeight includes the button line, and the buttons
            // sit 15 above its bottom.
            this.buttonsY = this.originY + this.contentHeight() - 15;
            // Two equal cells: width 200 gives 85 each, at originX+15 and originX+100.
            this.buttonWidth = width - 30 >> 1;
            this.buttonHeight = com.melmelix.crown.net2.ConnectTask.lineHeight + 6;
        }
    }

    /**
     * update checks closed only on entry, so later branches in the same update can call close
     * again and report to handleMenuAction again.
     */
    private void close() {
        this.closed = true;
        redrawPending = true;
        if (this.buttonFlags != null) {
            com.melmelix.crown.core.GameCanvas.handleMenuAction(this.index, this.selected);
        }
        if (this.callback != null) {
            this.callback.setResumeSlot(0);
        }
    }

    /**
     * E.g. pageCount 3 and lineHeight 20 give 60, or 80 with buttons.
     */
    private int contentHeight() {
        int result = com.melmelix.crown.net2.ConnectTask.lineHeight * this.pageCount;
        if (this.buttonFlags != null) {
            result += com.melmelix.crown.net2.ConnectTask.lineHeight;
        }
        return result;
    }

    // Handles keyboard and touch input for one frame.
    public final void update() {
        // After close, update returns at once.
        if (this.closed) {
            return;
        }
        try {
            // A deadline of 0 means no timeout; a timeout closes with the current selection.
            if (this.deadline != 0L && System.currentTimeMillis() > this.deadline) {
                close();
                return;
            }
            if (this.inputEnabled) {
                int i;
                int j;
                int i1;
                if (this.buttonFlags == null) {
                    i = com.melmelix.crown.core.GameCanvas.pointerX;
                    j = com.melmelix.crown.core.GameCanvas.pointerY;
                    if (i != -1 && j != -1) {
                        // The label row is split into two zones, each as wide as the first label,
                        // starting at pageLabelX, matching where paint draws the two labels.
                        i1 = com.melmelix.crown.net2.ConnectTask.fontMetrics.stringWidth("上一页");
                        int k1 = com.melmelix.crown.net2.ConnectTask.fontHeight;
                        // Before the first paint, pageLabelX and pageLabelY are -1, so the
                        // comparisons use -1.
                        if (j > this.pageLabelY && j < this.pageLabelY + k1) {
                            if (i > this.pageLabelX && i < this.pageLabelX + i1) {
                                // The first label injects key 3 and the second key 4; the key
                                // checks below handle them in this same call (3 turns to the next
                                // page, 4 turns the page or closes).
                                com.melmelix.crown.net2.ConnectTask
                                        .setKey(3, true);
                            } else if (i > this.pageLabelX + i1 && i < this.pageLabelX + i1 * 2) {
                                com.melmelix.crown.net2.ConnectTask
                                        .setKey(4, true);
                            }
                        } else if ((i < this.originX || i > this.originX + this.width || j < this.originY
                                || j > this.originY + this.contentHeight() + 15) && this.state != 0) {
                            close();
                        }
                        // The touch is consumed so later checks in this frame don't see it.
                        com.melmelix.crown.core.GameCanvas.clearTouchState();
                    }
                    if (com.melmelix.crown.net2.ConnectTask.checkKey(2, true)
                            || com.melmelix.crown.net2.ConnectTask
                                    .checkKey(15, true)) {
                        this.pager.prevPage();
                        if (this.listener != null) {
                            this.listener.handleAction(2);
                        }
                    } else if (com.melmelix.crown.net2.ConnectTask.checkKey(3, true)
                            || com.melmelix.crown.net2.ConnectTask
                                    .checkKey(17, true)) {
                        this.pager.nextPage();
                        if (this.listener != null) {
                            this.listener.handleAction(3);
                        }
                    } else if (com.melmelix.crown.net2.ConnectTask
                            .checkKey(16, true) || com.melmelix.crown.net2.ConnectTask
                                .checkKey(4, true)) {
                        // Confirm on the last page closes only when state is not 0; in every other
                        // case it calls nextPage.
                        if (this.pager.getPageIndex() == this.pager
                                .getPageCount() - 1 && this.state != 0) {
                            close();
                        } else {
                            this.pager.nextPage();
                        }
                    }
                }
                if (!com.melmelix.crown.net2.ConnectTask.checkKey(0, true)) {
                    com.melmelix.crown.net2.ConnectTask.checkKey(1,
                            true);
                }
            }
            if (this.buttonFlags != null) {
                int i = com.melmelix.crown.core.GameCanvas.pointerX;
                int j = com.melmelix.crown.core.GameCanvas.pointerY;
                // buttonsTop is the left edge of the first cell, as paint draws it.
                if (j > this.buttonsY && j < this.buttonsY
                        + this.buttonHeight) {
                    if (i > this.buttonsTop
                            && i < this.buttonsTop
                                    + this.buttonWidth) {
                        this.selected = (byte) 0;
                        this.lastSelected = this.selected;
                        close();
                        com.melmelix.crown.core.GameCanvas.clearTouchState();
                    } else if (i > this.buttonsTop
                            + this.buttonWidth
                            && i < this.originX + this.width) {
                        this.selected = (byte) 1;
                        this.lastSelected = this.selected;
                        close();
                        com.melmelix.crown.core.GameCanvas.clearTouchState();
                    }
                }
                // Left and right keys cycle through all buttonFlags entries, e.g. with 3 buttons,
                // left from 0 goes to 2.
                if (com.melmelix.crown.net2.ConnectTask.checkKey(2, true)
                        || com.melmelix.crown.net2.ConnectTask.checkKey(15, true)) {
                    this.selected = this.selected > 0 ? (byte) (this.selected - 1)
                            : (byte) (this.buttonFlags.length - 1);
                } else if (com.melmelix.crown.net2.ConnectTask.checkKey(3, true)
                        || com.melmelix.crown.net2.ConnectTask.checkKey(17, true)) {
                    this.selected++;
                    if (this.selected >= this.buttonFlags.length) {
                        this.selected = 0;
                    }
                }
                if (com.melmelix.crown.net2.ConnectTask.checkKey(9, true)) {
                    if (this.listener != null) {
                        this.listener.handleAction(9);
                    }
                    close();
                }
                if (com.melmelix.crown.net2.ConnectTask.checkKey(10, true)) {
                    if (this.listener != null) {
                        this.listener.handleAction(10);
                    }
                    // A cancel sets selected to -1 so that handleMenuAction receives -1.
                    this.selected = -1;
                    close();
                }
                this.lastSelected = this.selected;
                // Confirm closes with the current selection before the listener hears action 4.
                if (com.melmelix.crown.net2.ConnectTask.checkKey(4, true)
                        || com.melmelix.crown.net2.ConnectTask
                                .checkKey(16, true)) {
                    close();
                    if (this.listener != null) {
                        this.listener.handleAction(4);
                    }
                }
            }
            // The listener gets confirm and key 9 in both modes, and key 9 also closes.
            if (this.listener != null) {
                if (com.melmelix.crown.net2.ConnectTask.checkKey(4, true)
                        || com.melmelix.crown.net2.ConnectTask
                                .checkKey(16, true)) {
                    this.listener.handleAction(4);
                }
                if (com.melmelix.crown.net2.ConnectTask.checkKey(9, true)) {
                    this.listener.handleAction(9);
                    close();
                }
            }
            // With state 1, a tap inside the box (contentHeight plus one line tall) or any saved
            // key closes it.
            if (this.state == 1) {
                if (com.melmelix.crown.core.GameCanvas.pointerX > this.originX
                        && com.melmelix.crown.core.GameCanvas.pointerX < this.originX + this.width
                        && com.melmelix.crown.core.GameCanvas.pointerY > this.originY
                        && com.melmelix.crown.core.GameCanvas.pointerY < this.originY
                                + com.melmelix.crown.net2.ConnectTask.lineHeight
                                + this.contentHeight()) {
                    close();
                }
                if (com.melmelix.crown.net2.ConnectTask.hasSavedKeys()) {
                    close();
                    return;
                }
            }
            // backY stays -1 unless set, which skips the touch zone; key 10 still notifies the
            // listener and closes.
            if (this.state == 2) {
                if (this.backY != -1) {
                    com.melmelix.crown.net2.ConnectTask.fontMetrics.stringWidth("返回");
                    if (com.melmelix.crown.core.GameCanvas.pointerY > this.originY
                            && com.melmelix.crown.core.GameCanvas.pointerY < this.backY + 20
                            && com.melmelix.crown.core.GameCanvas.pointerX > this.originX
                            && com.melmelix.crown.core.GameCanvas.pointerX < this.originX + this.width) {
                        com.melmelix.crown.net2.ConnectTask.setKey(7, true);
                    }
                }
                if (com.melmelix.crown.net2.ConnectTask.checkKey(10, true)) {
                    if (this.listener != null) {
                        this.listener.handleAction(10);
                    }
                    close();
                }
            }
            return;
        } finally {
            // The finally block also runs after the timeout and state-1 returns.
            if (this.autoClose) {
                com.melmelix.crown.net2.ConnectTask.clearMasks();
            }
        }
    }

    public final void setIndex(int value) {
        this.index = value;
    }

    /**
     * Stores an absolute time; the first update after it closes the popup.
     */
    public final void setTimeout(long durationMs) {
        this.deadline = System.currentTimeMillis() + durationMs;
    }

    public final void setCallback(com.melmelix.crown.model.ScriptVm vm) {
        this.callback = vm;
    }

    public final void paint(javax.microedition.ui.Graphics g) {
        if (this.mode == 0) {
            int oy = this.originY;
            int contentH = this.contentHeight();
            // The box is contentH+15 tall in text mode and contentH+20 with buttons.
            if (this.buttonFlags == null) {
                Widget.drawInsetBox(g, this.originX, this.originY, this.width, contentH + 15, 5912103, 15984063);
            } else {
                Widget.drawInsetBox(g, this.originX, this.originY, this.width, contentH + 20, 5912103, 15984063);
            }
            if (this.pager != null) {
                // A single line with buttons is centred using pageTextWidth; otherwise text starts
                // 5 in from the left edge.
                if (this.pageCount == 1 && this.buttonFlags != null) {
                    this.pager.drawColored(g, this.originX + 5 + (this.width - this.pageTextWidth >> 1),
                            this.originY + 8, -1, 2892322);
                } else {
                    this.pager.drawColored(g, this.originX + 5, this.originY + 8, -1, 2892322);
                }
                if (this.pager.getPageCount() > 1) {
                    // Fixed once, on the first paint, so update's touch zones match where the
                    // labels are drawn.
                    if (this.pageLabelX == -1) {
                        this.pageLabelX = this.originX + (this.width >> 1) - 50;
                    }
                    if (this.pageLabelY == -1) {
                        // Both labels are drawn with y at originY+contentH+15, so the touch band
                        // is the fontHeight above that y.
                        this.pageLabelY = this.originY + contentH + 15 - com.melmelix.crown.net2.ConnectTask.fontHeight;
                    }
                    // Page counter such as 2/5, with the page index shown from 1.
                    com.melmelix.crown.net2.UiManager.drawGlyphString(
                            String.valueOf(this.pager.getPageIndex() + 1) + "/" + this.pager.getPageCount(),
                            g, this.originX + 17, oy + contentH + 5, 36, -1);
                    g.drawString("\u4e0a\u4e00\u9875", this.originX + (this.width >> 1) - 50, this.originY + contentH + 15, 36);
                    // The second label starts where the first label's width ends, as in update's
                    // touch zones.
                    g.drawString("\u4e0b\u4e00\u9875", this.originX + (this.width >> 1) - 50 + com.melmelix.crown.net2.ConnectTask.fontMetrics.stringWidth("\u4e0a\u4e00\u9875"),
                            this.originY + contentH + 15, 36);
                }
            }
            // Always draws two cells, for selected 0 and 1, at the same x positions update
            // hit-tests.
            if (this.buttonFlags != null) {
                if (this.selected == 0) {
                    Widget.drawLabeledCell(g, this.okText, this.okWidth, this.originX + 15, this.buttonsY,
                            this.buttonWidth, this.buttonHeight, 16183208, 16369268, 8978312,
                            0);
                } else {
                    Widget.drawLabeledCell(g, this.okText, this.okWidth, this.originX + 15, this.buttonsY,
                            this.buttonWidth, this.buttonHeight, 11562040, 16495213, -1, 0);
                }
                if (this.selected == 1) {
                    Widget.drawLabeledCell(g, this.cancelText, this.okWidth,
                            this.originX + 15 + this.buttonWidth, this.buttonsY, this.buttonWidth,
                            this.buttonHeight, 16183208, 16369268, 8978312, 0);
                } else {
                    Widget.drawLabeledCell(g, this.cancelText, this.okWidth,
                            this.originX + 15 + this.buttonWidth, this.buttonsY, this.buttonWidth,
                            this.buttonHeight, 11562040, 16495213, -1, 0);
                }
            }
            return;
        }
        if (this.mode == 1) {
            // A 50-pixel track centred on screen inside a 60x20 bevel box.
            int i2 = com.melmelix.crown.core.GameCanvas.screenWidth - 50 >> 1;
            int j2 = com.melmelix.crown.core.GameCanvas.screenHeight - 20 >> 1;
            Widget.drawBevelBox(g, i2 - 5, j2, 60, 20,
                    991291, 15984063, 13411183, 0);
            int k2 = j2 + 11;
            g.setColor(538728);
            g.fillRect(i2, k2 - 2, 50f, 5f);
            g.setColor(991291);
            g.fillRect(i2 + 1, k2 - 1, 48f, 3f);
            // The fill width cycles 0 to 49 with frameCounter, e.g. 123 gives 23 pixels.
            int l2 = (int) (0L + com.melmelix.crown.core.GameCanvas.frameCounter % 50L);
            // The clip keeps the green fill within the 48-pixel inner track.
            g.clipRect(i2 + 1, k2 - 2, 48, 5);
            g.setColor(65280);
            g.fillRect(i2, k2 - 1, l2, 3f);
        }
    }

    public final boolean isClosed() {
        return this.closed;
    }

    public final void setDismissOnTap() {
        this.state = 1;
    }

    public final void setBackEnabled() {
        this.state = 2;
    }

    public final void disableAutoClose() {
        this.autoClose = false;
    }

    public final void showProgress() {
        this.mode = 1;
    }
}
