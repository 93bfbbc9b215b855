/*
 * Shows the player's equipment as a 4x4 grid of 16 slots, with a character preview in a gap
 * between the middle columns, an info box for the selected slot and three action buttons along the
 * bottom. onTap runs once per frame: it moves the row/col cursor from a touch or the direction
 * keys and loads the selected item's texts into the two ScrollingText boxes. render draws
 * everything and rebuilds slotBounds, which onTap's touch test reads, so render must have run at
 * least once before a touch is handled. Items come from the player's statusByType table, keyed by
 * Byte slot index; row, col and selectedSlot are the state both methods share.
 */
package com.melmelix.crown.ui;

import java.util.Hashtable;

// Widget subclass displaying a 16-slot equipment grid with item details.
public final class EquipmentPanel extends Widget {
    /**
     * Taken from GameConfig.flags in the constructor; render reads its statusByType table, sprite
     * and equipment id fields.
     */
    private com.melmelix.crown.actor.Player player;
    /**
     * Fallback labels for empty slots, indexed by slot number; there are only 13, so an empty slot
     * 13 to 15 falls through to the placeholder text in render.
     */
    private String[] slotNames = {
            "\u5934\u76D4", "\u9879\u94FE", "\u6212\u6307", "\u6212\u6307",
            "\u8863\u670D", "\u62AB\u98CE", "\u6B66\u5668", "\u76FE\u724C",
            "\u88E4\u5B50", "\u624B\u956F", "\u5750\u9A91", "\u8170\u5E26",
            "\u978B"
    };
    private int slotCount;
    private int slotSize;
    /**
     * The same Hashtable object as player.statusByType, so changes made there show here without a
     * refresh; keys are Byte slot indices and values are ItemInfo.
     */
    private Hashtable itemMap;
    /**
     * Written by onTap from currentIndex every frame; it stays -1 until the first onTap, and
     * render shows the placeholder text for it.
     */
    private byte selectedSlot;
    private int rowCount;
    private int colCount;
    private int panelX;
    private int slotWidth;
    private int buttonHeight;
    private String detailText;
    private int detailWidth;
    private int detailHeight;
    private int detailX;

    private int row;
    private int col;
    /**
     * Last touched cell; touching the same cell again does not set enabled, so the name box does
     * not restart its scroll.
     */
    private int prevRow;
    private int prevCol;

    private int[] slotBounds; // 4 ints per slot: x, y, width, height
    private int top;

    private int width;
    private int height;
    private ScrollingText nameBox;
    private ScrollingText statBox;
    private int titleX; // "人物装备"的x坐标

    public EquipmentPanel(int top, int width, int height) {
        this.slotCount = 16;
        this.slotSize = 30;
        this.panelX = 20;
        this.selectedSlot = -1;
        this.rowCount = 4; // 0, 1, 2, 3
        this.colCount = 4; // 0, 1, 2 ,3
        this.prevRow = -1;
        this.prevCol = -1;

        // Width of each of the three bottom buttons: the screen less 20, split in three, e.g. a
        // 240-wide screen gives 73 per button at x 10, 83 and 156.
        this.slotWidth = (com.melmelix.crown.core.GameCanvas.screenWidth - 20) / 3;
        this.buttonHeight = 6 + com.melmelix.crown.net2.ConnectTask.lineHeight;
        this.detailText = "\u8BE6\u60C5"; // '详情'
        this.detailWidth = 20 + com.melmelix.crown.net2.ConnectTask.fontMetrics
                .stringWidth(this.detailText);
        this.detailHeight = com.melmelix.crown.net2.ConnectTask.lineHeight;
        // Right-aligns the detail button with a 22-pixel margin from the screen edge.
        this.detailX = com.melmelix.crown.core.GameCanvas.screenWidth - 20
                - this.detailWidth - 2;

        this.top = top;
        this.width = width;
        this.height = height;
        this.player = com.melmelix.crown.battle.GameConfig.flags;
        this.itemMap = this.player.statusByType;
        this.nameBox = new ScrollingText("", width - 32, 2, (byte) 0);
        this.statBox = new ScrollingText("", width - 32, 1, (byte) 0);
        // Centres the title text's width on the screen and then moves it 35 pixels left; render
        // draws frame image 1 at this x.
        this.titleX = (com.melmelix.crown.core.GameCanvas.screenWidth >> 1)
                - (com.melmelix.crown.net2.ConnectTask.fontMetrics
                        .stringWidth("\u4EBA\u7269\u88C5\u5907") >> 1)
                - 35;
    }

    /**
     * Hashtable matches keys by equals and a Byte never equals an Integer, so callers must pass a
     * Byte; returns null for a slot with no entry.
     */
    private com.melmelix.crown.battle.ItemInfo findItem(Object key) {
        Object obj = this.itemMap.get(key);
        return obj != null ? (com.melmelix.crown.battle.ItemInfo) obj : null;
    }

    /**
     * Per-frame input step: touch is handled first, then at most one direction key, and finally
     * selectedSlot and both text boxes are refreshed from the resulting row and col.
     */
    @Override
    public final void onTap() {
        this.slideRow();
        this.player.sprite.nextFrame();
        if (this.statBox != null) {
            this.statBox.scroll();
        }

        // A coordinate of -1 means there is no touch this frame.
        if (com.melmelix.crown.core.GameCanvas.pointerX != -1
                && com.melmelix.crown.core.GameCanvas.pointerY != -1) {
            // The touch band spans the four rows, each slotSize+8 tall, e.g. with top 40 it is y
            // 41 to 191 exclusive.
            if (com.melmelix.crown.core.GameCanvas.pointerX > 0
                    && com.melmelix.crown.core.GameCanvas.pointerX < com.melmelix.crown.core.GameCanvas.screenWidth
                    && com.melmelix.crown.core.GameCanvas.pointerY > this.top
                    && com.melmelix.crown.core.GameCanvas.pointerY < this.top
                            + (this.slotSize + 8) * this.rowCount) {
                int s = 0;
                for (int r = 0; r < this.rowCount; r++) {
                    for (int c = 0; c < this.colCount; c++) {
                        // Slot s's rectangle starts at index s<<2 as x, y, width, height; the
                        // strict comparisons mean border pixels miss.
                        if (this.slotBounds[(s << 2)
                                + 0] < com.melmelix.crown.core.GameCanvas.pointerX
                                && this.slotBounds[(s << 2)
                                        + 0]
                                        + this.slotBounds[(s << 2) + 2] > com.melmelix.crown.core.GameCanvas.pointerX
                                && this.slotBounds[(s << 2) + 1] < com.melmelix.crown.core.GameCanvas.pointerY
                                && this.slotBounds[(s << 2) + 1]
                                        + this.slotBounds[(s << 2) + 3] > com.melmelix.crown.core.GameCanvas.pointerY) {
                            this.col = c;
                            this.row = r;
                            // enabled is set only for the first touch or a move to a different
                            // cell.
                            if (this.prevRow == -1 && this.prevCol == -1
                                    || this.prevRow != this.row || this.prevCol != this.col) {
                                this.prevRow = this.row;
                                this.prevCol = this.col;
                                this.enabled = true;
                            }
                        }
                        s++;
                    }
                }
            }

        }
        // Right/next moves along the row and wraps into the next row; a step past the last cell
        // wraps to the first slot.
        if (com.melmelix.crown.net2.ConnectTask.checkKey(3, true)
                || com.melmelix.crown.net2.ConnectTask.checkKey(17, true)) {
            this.col++;
            // With 16 slots in a 4x4 grid, the index passes 15 only when stepping right from row
            // 3, col 3, which goes back to slot 0.
            if (this.currentIndex() >= this.slotCount) {
                this.col = 0;
                this.row = 0;
            } else if (this.col >= this.colCount) {
                this.col = 0;
                if (this.row < this.rowCount - 1) {
                    this.row++;
                } else {
                    this.row = 0;
                }
            }
            this.enabled = true;
            this.statBox.reset();
        } else if (com.melmelix.crown.net2.ConnectTask.checkKey(2, true)
                || com.melmelix.crown.net2.ConnectTask.checkKey(15, true)) {
            // Left/previous: col 0 wraps to col 3 of the row above, and row 0 wraps to row 3.
            this.col--;
            if (this.currentIndex() >= 0) {
                if (this.col < 0) {
                    this.col = this.colCount - 1;
                    if (this.row > 0) {
                        this.row--;
                    } else {
                        this.row = this.rowCount - 1;
                    }
                }
            } else {
                // The index is negative only after stepping left from row 0, col 0 (index -1), so
                // the cursor jumps to row 3, col 16/4-1 = 3, the last slot.
                this.row = this.rowCount - 1;
                this.col = this.slotCount / this.colCount - 1;
            }

            this.enabled = true;
            this.statBox.reset();
        } else if (com.melmelix.crown.net2.ConnectTask.checkKey(0, true)
                || com.melmelix.crown.net2.ConnectTask.checkKey(13, true)) {
            // Up keeps the column and wraps from row 0 to row 3.
            if (this.row > 0) {
                this.row--;
            } else {
                this.row = this.rowCount - 1;
                if (this.currentIndex() >= this.slotCount) {
                    this.col = this.slotCount % this.colCount - 1;
                }
            }
            this.enabled = true;
            this.statBox.reset();
        } else if (com.melmelix.crown.net2.ConnectTask.checkKey(1, true)
                || com.melmelix.crown.net2.ConnectTask
                        .checkKey(19, true)) {
            // Down keeps the column and wraps from row 3 to row 0.
            if (this.row < this.rowCount - 1) {
                this.row++;
                if (this.currentIndex() >= this.slotCount) {
                    this.col = this.slotCount % this.colCount - 1;
                }
            } else {
                this.row = 0;
            }

            this.enabled = true;
            this.statBox.reset();
        }
        // Refreshed every frame, even without input, so the text boxes always follow the cursor.
        this.selectedSlot = this.currentIndex();
        com.melmelix.crown.battle.ItemInfo info = this
                .findItem(new Byte(this.selectedSlot));
        // An item shows its description in nameBox and its name in statBox; an empty slot clears
        // only nameBox, and render does not draw statBox for an empty slot.
        if (info != null) {
            this.nameBox.setText(info.description);
            this.statBox.setText(info.name);
        } else {
            this.nameBox.setText("");
        }
        // Any move this frame restarts the name box scroll once; the flag is then cleared so later
        // frames keep scrolling.
        if (this.enabled) {
            this.nameBox.reset();
            this.enabled = false;
        }
        this.nameBox.scroll();

        // The soft-key labels are set again on every frame.
        this.setLabels("\u83DC\u5355", "\u5173\u95ED"); // '关闭'
    }

    /**
     * Draws the title, the slot grid with icons and selection, the character preview, the info
     * box, the detail button and the bottom buttons, recording each cell's rectangle for onTap.
     */
    @Override
    public final void render(javax.microedition.ui.Graphics gfx) {
        com.melmelix.crown.net2.UiManager.frameImages.draw(gfx, 1,
                this.titleX, 0);

        // ---- 先画四行的装备格子 ----
        int screenHalf = com.melmelix.crown.core.GameCanvas.screenWidth >> 1;
        // Grid start x is half the screen less 72, e.g. 48 on a 240-wide screen.
        int sx = screenHalf - (this.slotSize + 6) * 2;
        int sy = this.top;
        // On screens 240 or less in height, the grid moves up 15 pixels.
        if (com.melmelix.crown.core.GameCanvas.screenHeight <= 240) {
            sy = this.top - 15;
        }

        // A fresh 64-int array is built on each render; onTap hit-tests against it, so touch areas
        // follow the last drawn layout.
        this.slotBounds = new int[this.rowCount * this.colCount << 2];
        int rootNeckX = 0;
        int rootNeckY = 0;

        for (int r = 0; r < this.rowCount; r++) {
            // The test holds for all four rows, so each row starts 38 left of sx; on a 240-wide
            // screen the columns land at x 10, 48, 162 and 200, leaving 86 to 162 free for the
            // character.
            if (r == 1 || r == 2 || r == 0 || r == 3) {
                sx -= this.slotSize + 8;
            }

            for (int c = 0; c < this.colCount; c++) {
                int slotIdx = c + this.colCount * r;
                if (slotIdx >= this.slotCount) {
                    break;
                }

                com.melmelix.crown.battle.ItemInfo item = this.findItem(new Byte((byte) slotIdx));
                if ((r == 1 || r == 2 || r == 0 || r == 3) && c == 2) {
                    // Skips two cell widths before column 2 to open the middle gap.
                    sx += (this.slotSize + 8) * 2;
                }
                // At row 3, col 1, sx is column 1's x, so the preview anchor is that x + 76 - 10
                // (114 on a 240-wide screen) and 16 above the last row's top.
                if (r == 3 && c == 1) {
                    rootNeckX = this.slotSize + 8;
                    rootNeckX = sx + rootNeckX * 2 - 10;
                    rootNeckY = sy - 16;
                }

                // fill 21x21 for a single slot
                gfx.setColor(4795695);
                gfx.fillRect(sx + 5, sy + 5, this.slotSize - 9, this.slotSize - 9);

                // slot frame
                gfx.setColor(1906714);
                gfx.drawRect(sx + 4, sy + 4, this.slotSize - 8, this.slotSize - 8);
                gfx.setColor(11107679);
                gfx.drawRect(sx + 3, sy + 3, this.slotSize - 6, this.slotSize - 6);

                // highlight slot if selected
                if (r == this.row && c == this.col) {
                    gfx.setColor(4068355);
                    gfx.drawRect(sx + 2, sy + 2, this.slotSize - 4, this.slotSize - 4);
                    // The inner highlight ring takes the item's palette colour, or a fixed colour
                    // for an empty slot.
                    if (item != null) {
                        gfx.setColor(
                                com.melmelix.crown.net2.UiManager.getPaletteColor(item.colorIndex));
                    } else {
                        gfx.setColor(16183208);
                    }

                    gfx.drawRect((float) sx + 1, (float) sy + 1, this.slotSize - 2, this.slotSize - 2);
                    gfx.setColor(4068355);
                    gfx.drawRoundRectOutline(sx, sy, this.slotSize, this.slotSize,
                            3f, 3f);
                } else {
                    gfx.setColor(991291);
                    gfx.drawRect(sx + 2, sy + 2, this.slotSize - 4, this.slotSize - 4);
                }

                if (item != null) {
                    // Icon centred in the 30-pixel cell.
                    item.drawItemIcon(gfx, (this.slotSize >> 1) + sx, (this.slotSize >> 1) + sy, 3);
                }

                // The rectangle stored here is what onTap's touch test uses.
                this.slotBounds[slotIdx * 4 + 0] = sx;
                this.slotBounds[slotIdx * 4 + 1] = sy;
                this.slotBounds[slotIdx * 4 + 2] = this.slotSize;
                this.slotBounds[slotIdx * 4 + 3] = this.slotSize;
                sx += this.slotSize + 8;
            }

            // (screenWidth-144)>>1 equals half the screen less 72, since subtraction binds before
            // the shift, so every row starts where the first did.
            sx = com.melmelix.crown.core.GameCanvas.screenWidth - (this.slotSize + 6) * 4 >> 1;
            sy += this.slotSize + 8;
        }

        // The player's equipment ids are copied into the sprite sheet on each render, just before
        // drawAt, so the preview follows the current values of these fields.
        this.player.sprite.sheet.helmetSlot = this.player.skinId;
        this.player.sprite.sheet.clothSlot = this.player.weaponId;
        this.player.sprite.sheet.weaponSlot = this.player.hatId;
        this.player.sprite.sheet.shieldSlot = this.player.shieldFlag;
        this.player.sprite.sheet.rideSlot = this.player.weaponSlot;
        this.player.sprite.sheet.defaultHelmet = this.player.accessoryA;
        this.player.sprite.sheet.defaultCloth = this.player.accessoryB;
        this.player.sprite.sheet.defaultWeapon = this.player.accessoryC;
        this.player.sprite.sheet.defaultShield = this.player.accessoryD;
        this.player.sprite.sheet.defaultRide = this.player.accessoryE;

        // Frame image 5 is drawn 13 left and 10 above the preview anchor, before the sprite, so
        // the sprite draws over it.
        com.melmelix.crown.net2.UiManager.frameImages.draw(gfx, 5, rootNeckX - 13,
                rootNeckY - 10);
        this.player.sprite.drawAt(gfx, rootNeckX, rootNeckY);

        // ---- 画左下角框框，显示所选格子物品信息 ----
        int boxY = this.top + this.height;
        this.drawPressedFrame(gfx, this.panelX, boxY, this.width, this.height >> 1);
        gfx.setColor(16559727);
        gfx.fillRect(this.panelX + 5, boxY + 5, this.width - 13, com.melmelix.crown.net2.ConnectTask.fontHeight - 5);
        this.nameBox.drawAt(gfx, this.panelX + 10, boxY + 30, 15792814, 991291);

        // ---- 显示所选格子物品名称 ----
        int statX = this.panelX + (this.width >> 1) - (this.width >> 2) + 1;
        int statY = boxY - (com.melmelix.crown.net2.ConnectTask.fontHeight >> 1);
        com.melmelix.crown.battle.ItemInfo info = this
                .findItem(new Byte(this.selectedSlot));
        // The label is the item name in its palette colour, the slot's fallback name for an empty
        // slot, or the placeholder for an index with no fallback name or -1.
        if (info != null) {
            int textWidth = com.melmelix.crown.net2.ConnectTask.fontMetrics
                    .stringWidth(info.name);
            this.statBox.drawAligned(gfx, statX + ((this.width >> 2) - (textWidth >> 1)), statY + 12, com.melmelix.crown.net2.UiManager.getPaletteColor(info.colorIndex), 0, 20);
        } else if (this.selectedSlot < this.slotNames.length && this.selectedSlot >= 0) {
            int textWidth = com.melmelix.crown.net2.ConnectTask.fontMetrics
                    .stringWidth(this.slotNames[this.selectedSlot]);
            com.melmelix.crown.net2.UiManager.drawOutlinedText(gfx, this.slotNames[this.selectedSlot], statX + ((this.width >> 2) - (textWidth >> 1)), statY + 12, -1, 0);
        } else {
            int textWidth = com.melmelix.crown.net2.ConnectTask.fontMetrics
                    .stringWidth("\u6682\u7A7A"); // '暂空'
            com.melmelix.crown.net2.UiManager.drawOutlinedText(gfx, "\u6682\u7A7A", statX + ((this.width >> 2) - (textWidth >> 1)), statY + 12, -1, 0); // '暂空'
        }

        // ---- 画详情按钮框框 ----
        this.drawPressedFrame(gfx, this.detailX, boxY + 2, this.detailWidth, this.detailHeight);
        com.melmelix.crown.net2.UiManager.drawStyledText(gfx, this.detailText, this.detailX + 10, boxY + 3, 11134198, 2892322, 20);

        // ---- 画出最底下的按钮 ----
        sx = com.melmelix.crown.core.GameCanvas.screenHeight - 10 - this.buttonHeight;
        this.drawTitledBox(gfx, "\u88C5\u914D", 10, sx, this.slotWidth, this.buttonHeight); // '装配'
        this.drawTitledBox(gfx, "\u5378\u4E0B", this.slotWidth + 10, sx, this.slotWidth, this.buttonHeight); // '卸下'
        this.drawTitledBox(gfx, "\u6BD4\u8F83", this.slotWidth * 2 + 10, sx, this.slotWidth, this.buttonHeight); // '比较'
    }

    public final void setTop(int y) {
        this.top = y;
    }

    /**
     * Returns the cursor's slot index only if that slot holds an item, otherwise -1.
     */
    @Override
    public final int getBarIndex() {
        byte idx = this.currentIndex();
        return this.findItem(new Byte(idx)) == null ? -1 : idx;
    }

    @Override
    public final int getExtraHeight() {
        return this.top;
    }

    @Override
    public final int getValue() {
        return this.height;
    }

    /**
     * Row-major index; during key handling it can briefly be -1 or 16 before the wrap logic
     * corrects row and col.
     */
    public final byte currentIndex() {
        return (byte) (this.row * this.colCount + this.col);
    }
}
