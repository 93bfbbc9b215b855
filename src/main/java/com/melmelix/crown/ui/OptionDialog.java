/*
 * Shows a paged dialog of text lines, coin amounts and items, either as a single-choice list (mode
 * 0) or as a checklist with one check box per row (mode 1). Entries are queued with addItem and
 * tagged with a page number, and layoutItems splits long texts and pushes later entries onto
 * following pages. It also fills the per-page row counts that onTap clamps against, so it has to
 * have run before any tap moves or picks a row. render draws only the current page, and on its
 * first calls it builds the slot table for type-1 items and records where each row was drawn,
 * which onTap then uses for hit testing. onTap turns taps and key codes into page changes, row
 * moves, check toggles and the chosen item in selected, while a timer started by render shows that
 * item's description after a second.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.battle.ActorState;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.ScrollNotice;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import java.util.Vector;
import javax.microedition.ui.Graphics;

public final class OptionDialog extends Widget {
    private int touchX;
    private int touchY;
    private String lastName;
    private int[] maxRows;
    private TextPager hintBox;
    /**
     * One slot per type-1 item, built by render from sourceItems; the code keeps the item's page
     * in top, the y it was last drawn at in left, its row index within the page in width, and
     * whether it has been drawn yet in selected.
     */
    private Slot[] slots;
    private final int baseIndex = 0;
    private final int stepSize = 1;
    public Item selected = null;
    /**
     * Holds only the type-1 item entries, in insertion order; the slot table is built from it.
     */
    private Vector sourceItems = new Vector();
    /**
     * In mode 1 this is fixed by the constructor and sizes checked; otherwise addItem counts it up
     * once per type-1 item. A row-down move clamps selectedIndex below it.
     */
    private short itemCount = 0;
    /**
     * Row within the current page, compared against the row counter in render; -1 means no row,
     * and it is set back to -1 on every page change.
     */
    private int selectedRow = -1;
    private int selectedIndex = -1;
    private int titleColor = UiManager.mainUiImages.getFrameWidth(37);
    private int titleShade = UiManager.mainUiImages.getFrameHeight(37);
    private int maxLines = 10;
    private int hintX = 0;
    private int hintY = 0;
    /**
     * -1 means the hint timer is idle; render starts it when it draws the selected row, and each
     * selection or page change resets it.
     */
    private long hintTime = -1L;
    private Item hintItem = null;
    /**
     * Every entry of every page in display order; layoutItems inserts split text pieces into it
     * and onUpdate empties it.
     */
    private Vector items = new Vector();
    private boolean showHint = false;
    private boolean nameOmitted = true;
    private int[] closeBounds = new int[4];
    private int buttonHeight = ConnectTask.lineHeight + 6;
    /**
     * Shift binds looser than subtraction, so this is (screenWidth - 20) / 2, for example 110 on a
     * 240-pixel-wide screen.
     */
    private int buttonWidth = GameCanvas.screenWidth - 20 >> 1;
    private boolean slotsReady = false;
    private boolean allVisible = false;
    private int scrollPos = 0;
    private int margin = 4;
    private int contentWidth = GameCanvas.screenWidth - 8;
    private int topY = MapManager.viewYOffset + 5;
    private int headerHeight = BAR_HEIGHT;
    private int listY = topY + headerHeight;
    /**
     * Starting height of the list frame; render enlarges it in mode 1 when the rows need more
     * room.
     */
    private int listHeight = 300 - ConnectTask.lineHeight * 2 - buttonHeight - 10;
    // rows of text that fit between the list top and the bottom of the screen
    private int visibleRows = (GameCanvas.screenHeight - (listY + ConnectTask.lineHeight + 6 + 20)) / ConnectTask.lineHeight;
    /**
     * Page shown now, 0-based; the page keys in onTap keep it between 0 and groupCount - 1.
     */
    private int selectedGroup = 0;
    /**
     * Number of pages, set by layoutItems and at least 1 once it has run.
     */
    private int groupCount = 0;
    private int dialogWidth;
    private String title;
    /**
     * x at which the page counter is drawn; it starts at the screen width and onTap slides it
     * left.
     */
    private int bottomY;
    private int mode;
    /**
     * Per-row check state for mode 1, all true at first; getChecked hands out this same array.
     */
    private boolean[] checked;
    /**
     * Tap rectangles for mode 1, four ints per row, laid out by the second constructor.
     */
    private int[] checkBounds;

    /**
     * Builds a mode-0 dialog; itemCount starts at 0 and grows with each type-1 item, while checked
     * and checkBounds stay null.
     */
    public OptionDialog(int width, String title) {
        this.dialogWidth = width;
        this.title = title;
        this.hintTime = -1L;
        this.bottomY = GameCanvas.screenWidth;
        this.setLabels("确定", "关闭");
    }

    /**
     * Builds a dialog with a given mode and a fixed row count; every row starts checked, and in
     * mode 1 the tap rectangles are laid out at once.
     */
    public OptionDialog(int width, String title, int mode, short itemCount) {
        this.dialogWidth = width;
        this.title = title;
        this.hintTime = -1L;
        this.bottomY = GameCanvas.screenWidth;
        this.mode = mode;
        this.itemCount = itemCount;
        this.checked = new boolean[this.itemCount];

        for (int i = 0; i < this.itemCount; i++) {
            this.checked[i] = true;
        }

        this.setLabels("确定", "放弃");
        if (this.mode == 1) {
            // four ints per row: x, y, width, height of the tappable area
            this.checkBounds = new int[this.itemCount * 4];
            int offset = 0;

            for (int row = 0; row < this.itemCount; row++) {
                // Row n starts at listY + 5 + n * (lineHeight + 4), the same step render uses, so
                // with lineHeight 16 row 2 begins 45 pixels below listY.
                this.checkBounds[offset + 0] = this.margin + 6;
                this.checkBounds[offset + 1] = this.listY + 5 + (ConnectTask.lineHeight + 4) * row;
                this.checkBounds[offset + 2] = this.contentWidth - 10;
                this.checkBounds[offset + 3] = ConnectTask.lineHeight;
                offset += 4;
            }
        }
    }

    /**
     * Clears the icons of each type-3 text pager on the page now shown; onTap calls it after every
     * page key.
     */
    private void resetTextPages() {
        int size = this.items.size();

        for (int i = 0; i < size; i++) {
            ActorState entry = (ActorState) this.items.elementAt(i);
            if (entry.getOriginX() == this.selectedGroup) {
                switch (entry.getState()) {
                    case 3:
                        ((TextPager) entry.getOwner()).clearIcons();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs one input step. A set armed flag clears active and stops the hint timer, and an
     * inactive dialog only becomes active. An active one first maps the pointer to a row or check
     * box, then handles one key action from a priority chain, then scrolls marquee rows and tests
     * the hint toggle area.
     */
    @Override
    public final void onTap() {
        super.onTap();
        if (armed) {
            this.hintTime = -1L;
            this.active = false;
        } else if (this.active) {
            if (this.mode == 0) {
                // -1 in either pointer coordinate means there is no tap to hit-test this step.
                if (GameCanvas.pointerX != -1 && GameCanvas.pointerY != -1) {
                    this.touchX = GameCanvas.pointerX;
                    this.touchY = GameCanvas.pointerY;
                    // The button sits centered at the bottom; taps in the strips just to its left
                    // and right are turned into key codes 3 and 4, which the key chain further
                    // down reads.
                    int buttonX = GameCanvas.screenWidth - this.buttonWidth >> 1;
                    int buttonY = GameCanvas.screenHeight - 10 - this.buttonHeight;
                    if (this.touchY > buttonY && this.touchY < buttonY + this.buttonHeight) {
                        if (this.touchX > buttonX - 50 && this.touchX < buttonX - 2) {
                            ConnectTask.setKey(3, true);
                        } else if (this.touchX > this.buttonWidth + buttonX && this.touchX < buttonX + this.buttonWidth + 50) {
                            ConnectTask.setKey(4, true);
                        }
                    }

                    // Slots can only be hit when render has built them and recorded the y of each
                    // row.
                    if (this.slots != null) {
                        int previousIndex = this.selectedIndex;

                        for (int i = 0; i < this.slots.length; i++) {
                            // A slot matches when it is on the current page and the tap lies
                            // within one line height below its recorded y; its row index becomes
                            // both selectedRow and selectedIndex.
                            if (this.slots[i].top == this.selectedGroup && this.touchY >= this.slots[i].left && this.touchY < this.slots[i].left + ConnectTask.lineHeight) {
                                this.selectedRow = this.slots[i].width;
                                this.selectedIndex = this.slots[i].width;
                                this.hintTime = -1L;
                                // Tapping a different row shows the hint; tapping the row already
                                // chosen hides it.
                                if (this.selectedIndex != previousIndex) {
                                    this.showHint = true;
                                } else {
                                    this.showHint = false;
                                }

                                // A page with no selectable rows has maxRows 0, which makes the
                                // clamp give -1.
                                if (this.selectedRow >= this.maxRows[this.selectedGroup]) {
                                    this.selectedRow = this.maxRows[this.selectedGroup] - 1;
                                }

                                // Only entries whose visible flag is false, which addItem sets
                                // when closed is true, become the selected item; tapping any other
                                // row clears the selection.
                                if (!this.slots[i].view.visible) {
                                    this.selected = (Item) this.slots[i].view.getOwner();
                                    break;
                                }

                                this.selected = null;
                                break;
                            }
                        }
                    }
                }
            } else if (this.mode == 1 && GameCanvas.pointerX != -1 && GameCanvas.pointerY != -1) {
                this.touchX = GameCanvas.pointerX;
                this.touchY = GameCanvas.pointerY;
                // All rows share one x and width, so the first rectangle alone decides the
                // horizontal test.
                if (this.touchX > this.checkBounds[0] && this.touchX < this.checkBounds[0] + this.checkBounds[2]) {
                    int previousIndex = this.selectedIndex;
                    int offset = 0;

                    for (int row = 0; row < this.checkBounds.length / 4; row++) {
                        // The vertical test is strict at both edges, so a tap exactly on a row's
                        // top or bottom y hits nothing.
                        if (this.checkBounds[offset + 1] < this.touchY && this.checkBounds[offset + 1] + this.checkBounds[offset + 3] > this.touchY) {
                            this.selectedIndex = row;
                            this.selectedRow = row;
                            // a second tap on the same row toggles its check mark
                            if (previousIndex == this.selectedIndex) {
                                if (this.checked[this.selectedIndex]) {
                                    this.checked[this.selectedIndex] = false;
                                    break;
                                }

                                this.checked[this.selectedIndex] = true;
                            }
                            break;
                        }

                        offset += 4;
                    }
                }
            }

            // With several pages the counter slides left by 20 per step and then snaps to
            // screenWidth - 70; on a 240-wide screen it goes 240, 220, 200, 180, 160 and then
            // settles at 170.
            if (this.groupCount > 1 && this.bottomY > GameCanvas.screenWidth - 70) {
                this.bottomY -= 20;
            } else {
                this.bottomY = GameCanvas.screenWidth - 70;
            }

            this.slideRow();
            // Keys are taken in a fixed order and only the first match acts: 2 or 15 goes back a
            // page, 3 or 17 forward, 0 or 13 up a row, 1 or 19 down, 22 toggles the hint, and last
            // come the confirm keys of the mode.
            if (!ConnectTask.checkKey(2, true) && !ConnectTask.checkKey(15, true)) {
                if (!ConnectTask.checkKey(3, true) && !ConnectTask.checkKey(17, true)) {
                    if (!ConnectTask.checkKey(0, true) && !ConnectTask.checkKey(13, true)) {
                        if (!ConnectTask.checkKey(1, true) && !ConnectTask.checkKey(19, true)) {
                            if (ConnectTask.checkKey(22, true)) {
                                if (this.showHint) {
                                    this.showHint = false;
                                } else {
                                    this.showHint = true;
                                }
                            } else if (this.mode == 0 && (ConnectTask.checkKey(4, false) || ConnectTask.checkKey(9, false) || ConnectTask.checkKey(16, false))) {
                                // In mode 0 a confirm key recomputes selected from the slot on
                                // this page whose row index equals selectedRow, again only for
                                // entries with visible false; otherwise selected stays null.
                                this.selected = null;
                                if (this.slots != null) {
                                    for (int i = 0; i < this.slots.length; i++) {
                                        if (this.slots[i].top == this.selectedGroup && this.slots[i].width == this.selectedRow && !this.slots[i].view.visible) {
                                            this.selected = (Item) this.slots[i].view.getOwner();
                                            break;
                                        }
                                    }
                                }
                            } else if (this.mode == 1 && (ConnectTask.checkKey(4, true) || ConnectTask.checkKey(16, true)) && this.selectedIndex >= 0) {
                                // In mode 1 a confirm key flips the check of the current row; the
                                // guard keeps the initial -1 from indexing the array.
                                if (this.checked[this.selectedIndex]) {
                                    this.checked[this.selectedIndex] = false;
                                } else {
                                    this.checked[this.selectedIndex] = true;
                                }
                            }
                        } else {
                            // Both counters are clamped separately, the row by the page's
                            // selectable rows and the index by itemCount.
                            this.selectedRow++;
                            this.selectedIndex++;
                            if (this.selectedRow >= this.maxRows[this.selectedGroup]) {
                                this.selectedRow = this.maxRows[this.selectedGroup] - 1;
                            }

                            if (this.selectedIndex >= this.itemCount) {
                                this.selectedIndex = this.itemCount - 1;
                            }

                            this.hintTime = -1L;
                            this.showHint = true;
                        }
                    } else {
                        // Going up from no selection jumps to the first row: -1 becomes -2 and is
                        // clamped to 0.
                        this.selectedRow--;
                        this.selectedIndex--;
                        if (this.selectedRow < 0) {
                            this.selectedRow = 0;
                        }

                        if (this.selectedIndex < 0) {
                            this.selectedIndex = 0;
                        }

                        this.hintTime = -1L;
                        this.showHint = true;
                    }
                } else {
                    // Moving to another page drops the row and the selected item, since row
                    // indices are per page; staying on the last page keeps them.
                    int previousGroup = this.selectedGroup;
                    this.selectedGroup++;
                    if (this.selectedGroup >= this.groupCount) {
                        this.selectedGroup = this.groupCount - 1;
                    }

                    if (previousGroup != this.selectedGroup) {
                        this.selectedRow = -1;
                        this.selected = null;
                    }

                    this.resetTextPages();
                    this.hintTime = -1L;
                }
            } else {
                // Same as the forward move, clamped at page 0.
                int previousGroup = this.selectedGroup;
                this.selectedGroup--;
                if (this.selectedGroup < 0) {
                    this.selectedGroup = 0;
                }

                if (previousGroup != this.selectedGroup) {
                    this.selectedRow = -1;
                    this.selected = null;
                }

                this.resetTextPages();
                this.hintTime = -1L;
            }

            // The condition reduces to state 4, so every marquee entry on all pages advances its
            // ScrollingText by one step, as long as selectedRow is below the entry count.
            int size = this.items.size();
            if (this.selectedRow < size) {
                for (int i = 0; i < size; i++) {
                    ActorState entry = (ActorState) this.items.elementAt(i);
                    if ((entry.getState() == 1 || entry.getState() == 4) && (entry.getState() != 1 || entry.visible) && entry.getState() == 4) {
                        ((ScrollingText) entry.getOwner()).scroll();
                    }
                }
            }

            if (GameCanvas.pointerX > this.closeBounds[0] && GameCanvas.pointerX < this.closeBounds[0] + this.closeBounds[2] && GameCanvas.pointerY > this.closeBounds[1] && GameCanvas.pointerY < this.closeBounds[1] + this.closeBounds[3]) {
                if (this.showHint) {
                    this.showHint = false;
                } else {
                    this.showHint = true;
                }
            }
        } else {
            // The first tap on an inactive dialog only activates it and resets the hint timer.
            this.hintTime = -1L;
            this.active = true;
        }
    }

    /**
     * Queues one entry for the given page. type picks what it holds: 1 an item with a required
     * count that can also be selected, 3 a wrapped text pager, 4 a marquee line, 5 a plain item
     * with a count, anything else one text line. color is stored on the entry and render uses it
     * as the draw color.
     */
    public final void addItem(int page, int serial, int iconId, String text, int count, int required, int type, int color, boolean closed, byte colorIndex) {
        // Turns each literal backslash-n pair in the text into a real line break.
        String label = ConnectTask.replaceAll("\\n", "\n", text);
        ActorState entry;
        switch (type) {
            case 1: {
                Item item = new Item();
                item.serial = serial;
                item.iconId = iconId;
                item.name = label;
                item.type = 1;
                // count is cast to a byte, so values above 127 wrap; 200, for example, becomes
                // -56.
                item.stackCount = (byte) count;
                item.colorIndex = colorIndex;
                ActorState itemEntry = new ActorState(page, 1, item, color);
                // closed true leaves visible false, which render marks with the optional tag and
                // onTap treats as selectable.
                itemEntry.visible = !closed;
                // required is kept as the entry's hp; a positive value makes render show a
                // collected/required counter.
                itemEntry.setHp(required);
                // Type-1 items also go into sourceItems, so only they get slots and can be tapped;
                // the early return skips the shared add at the end.
                this.sourceItems.addElement(itemEntry);
                this.items.addElement(itemEntry);
                if (this.mode != 1) {
                    this.itemCount++;
                }

                return;
            }
            case 3: {
                // The pager is bounded to one page of visibleRows lines; layoutItems splits it
                // when it does not fit.
                TextPager pager = new TextPager(label, this.contentWidth - 20, this.visibleRows * ConnectTask.lineHeight);
                entry = new ActorState(page, type, pager, color);
                break;
            }
            case 4:
                entry = new ActorState(page, type, label, color);
                entry.setOwner(new ScrollingText(label, this.contentWidth - 20, 2, (byte) 0));
                break;
            case 5: {
                Item item = new Item();
                item.serial = serial;
                item.iconId = iconId;
                item.name = label;
                item.type = 1;
                item.stackCount = (byte) count;
                item.colorIndex = colorIndex;
                // Type-5 items are drawn like items but never enter sourceItems, so they get no
                // slot and cannot be tapped.
                entry = new ActorState(page, type, item, color);
                entry.visible = !closed;
                break;
            }
            default:
                entry = new ActorState(page, type, label, color);
                // A line wider than the content width minus 20 gets a ScrollingText owner so it
                // scrolls within the row.
                if (entry.getState() != 1 && ConnectTask.fontMetrics.stringWidth(label) > this.contentWidth - 20) {
                    entry.finish();
                    entry.setOwner(new ScrollingText(label, this.contentWidth - 20, 2, (byte) 0));
                }
                break;
        }

        this.items.addElement(entry);
    }

    /**
     * Draws the current page: the header for the mode, each entry whose page equals selectedGroup
     * stacked from listY + 5, the delayed hint, the page counter and the buttons. It also keeps
     * the slot table up to date, so taps only hit rows that have been drawn at least once.
     */
    @Override
    public final void render(Graphics graphics) {
        if (this.mode == 0) {
            Widget.drawSectionHeader(graphics, 0, 0, this.title);
        } else if (this.mode == 1) {
            // In mode 1 the frame grows to fit every entry at lineHeight + 4 each plus two spare
            // lines; with 10 entries and lineHeight 16 the rows need 200, so listHeight becomes
            // 232 once 200 exceeds listHeight - 16.
            if (this.items.size() * (ConnectTask.lineHeight + 4) > this.listHeight - ConnectTask.lineHeight) {
                this.listHeight = this.items.size() * (ConnectTask.lineHeight + 4) + (ConnectTask.lineHeight << 1);
            }

            drawSmallBox(graphics, this.margin, this.topY, this.contentWidth, this.headerHeight, 5912103);
            graphics.setColor(16559727);
            graphics.drawRoundRectOutline(this.margin, this.topY, this.contentWidth - 2, this.headerHeight - 2, 5.0F, 5.0F);
            drawPressedFrame(graphics, this.margin, this.listY, this.contentWidth, this.listHeight);
            graphics.setColor(11040082);
            graphics.fillRoundRect(this.margin + 2, this.topY + this.headerHeight + 3, this.contentWidth - 7, this.topY + this.listHeight - 10, 2, 2);
            int titleX = GameCanvas.screenWidth - ConnectTask.fontMetrics.stringWidth("战利品选择") >> 1;
            UiManager.drawStyledText(graphics, this.title, titleX, this.headerHeight + this.topY, 11134198, 991291, 36);
        }

        int rowY = this.listY + 5;
        int size = this.items.size();
        // Until every slot has been drawn, each render checks whether they all have and renumbers
        // the slots per page; once allVisible is set, recorded positions and indices stay fixed.
        if (this.slotsReady && !this.allVisible) {
            int length = this.slots.length;
            int placed = 0;

            for (int i = 0; i < length; i++) {
                if (this.slots[i].selected) {
                    placed++;
                }
            }

            if (placed == length) {
                this.allVisible = true;
            }

            // number the selectable slots within each group
            for (int group = 0; group < this.groupCount; group++) {
                // Indices restart at 0 on each page and follow the order of sourceItems.
                int index = 0;

                for (int i = 0; i < length; i++) {
                    if (this.slots[i].top == group) {
                        this.slots[i].width = index;
                        index++;
                    }
                }
            }
        }

        // The slot table is built once, on the first render, so the numbering above first runs on
        // the second render.
        if (!this.slotsReady) {
            this.slots = new Slot[this.sourceItems.size()];

            for (int i = 0; i < this.sourceItems.size(); i++) {
                this.slots[i] = new Slot(this);
                this.slots[i].view = (ActorState) this.sourceItems.elementAt(i);
                this.slots[i].top = this.slots[i].view.getOriginX();
            }

            this.slotsReady = true;
        }

        // row counts only the type-1 and type-5 rows of this page and is what selectedRow is
        // compared against.
        int row = 0;

        for (int i = 0; i < size; i++) {
            int x = this.margin + 10;
            ActorState entry = (ActorState) this.items.elementAt(i);
            if (entry.getOriginX() == this.selectedGroup) {
                switch (entry.getState()) {
                    case 0:
                        UiManager.drawStyledText(graphics, entry.getOwner().toString(), x, ConnectTask.lineHeight + rowY - 2, entry.getRange(), 991291, 36);
                        rowY = ConnectTask.lineHeight + rowY;
                        break;
                    case 1: {
                        // Selectable entries get an optional tag at the right edge of the row.
                        if (!entry.visible) {
                            if (this.selectedRow == row) {
                                drawDot(graphics, x - 5, rowY + 2, this.contentWidth - 10, ConnectTask.fontHeight - 2, 16115866, 16747520);
                            } else {
                                drawDot(graphics, x - 5, rowY + 2, this.contentWidth - 10, ConnectTask.fontHeight - 2, 991291, 13777980);
                            }

                            graphics.setColor(65280);
                            graphics.drawString("(可选)", this.contentWidth + x - 15 - ConnectTask.charWidth * 4, rowY, 20);
                        } else if (this.mode == 0) {
                            if (this.selectedRow == row) {
                                drawDot(graphics, x - 5, rowY + 2, this.contentWidth - 10, ConnectTask.fontHeight - 2, 16115866, 16747520);
                            } else {
                                drawDot(graphics, x - 5, rowY + 2, this.contentWidth - 10, ConnectTask.fontHeight - 2, 991291, 561288);
                            }
                        } else if (this.mode == 1) {
                            // In mode 1 the selected row is outlined by three nested rectangles.
                            if (this.selectedRow == row) {
                                graphics.setColor(16744448);
                                graphics.drawRect(x - 2, rowY, this.contentWidth - 18, ConnectTask.fontHeight + 4);
                                graphics.setColor(4724760);
                                graphics.drawRect(x - 3, rowY - 1, this.contentWidth - 16, ConnectTask.fontHeight + 6);
                                graphics.setColor(16505153);
                                graphics.drawRect(x - 1, rowY + 1, this.contentWidth - 20, ConnectTask.fontHeight + 2);
                            }

                            // This loop runs for each drawn type-1 row and each time paints the
                            // check column for all rows: the empty box frame 0, with frame 1 on
                            // top when checked.
                            int checkY = this.listY + 5;

                            for (int k = 0; k < this.checked.length; k++) {
                                UiManager.mainUiImages.draw(graphics, 0, this.margin + this.contentWidth - 25, checkY + 4);
                                if (this.checked[k]) {
                                    UiManager.mainUiImages.draw(graphics, 1, this.margin + this.contentWidth - 25, checkY + 4);
                                }

                                checkY += ConnectTask.lineHeight + 4;
                            }
                        }

                        // A positive required count adds a prefix label and shifts the rest of the
                        // row right by its width plus 2.
                        if (entry.getHp() > 0) {
                            UiManager.drawStyledText(graphics, " 获得：", x, ConnectTask.lineHeight + rowY + 1, 65407, 0, 36);
                            x = ConnectTask.fontMetrics.stringWidth(" 获得：") + 2 + x;
                        }

                        Item item = (Item) entry.getOwner();
                        if (item.type > 0) {
                            item.drawItemIcon(graphics, x, (ConnectTask.lineHeight >> 1) + rowY + 1, 6);
                        }

                        // colorIndex 0 to 6 choose the name color; any other value draws it black.
                        int nameColor = item.colorIndex == 0 ? 15792814
                                : item.colorIndex == 1 ? 16777215
                                : item.colorIndex == 2 ? 5241739
                                : item.colorIndex == 3 ? 2396927
                                : item.colorIndex == 4 ? 11819460 : item.colorIndex == 5 ? 16754688 : item.colorIndex == 6 ? 15643650 : 0;
                        String text;
                        if (entry.getHp() > 0) {
                            // The collected count is capped at the required one: with stackCount 5
                            // and hp 3 the text is [3/3] plus the completion tag, with 1 of 3 it
                            // is [1/3] alone.
                            int count = item.stackCount;
                            if (count > entry.getHp()) {
                                count = entry.getHp();
                            }

                            text = " [" + count + "/" + entry.getHp() + "] " + (count == entry.getHp() ? "(完成)" : "");
                        } else {
                            text = " " + item.stackCount;
                        }

                        int textWidth = ConnectTask.fontMetrics.stringWidth(text);
                        // The name goes in front only if it fits the space left after x and the
                        // count text with a 10-pixel margin; otherwise only the count is drawn.
                        if (this.contentWidth - 10 - textWidth - x > ConnectTask.fontMetrics.stringWidth(item.name)) {
                            text = item.name + " " + text;
                            this.nameOmitted = false;
                        }

                        // 22 pixels are skipped past the icon before the text.
                        x += 22;
                        UiManager.drawStyledText(graphics, text, x, ConnectTask.lineHeight + rowY + 1, nameColor, 2892322, 36);
                        // Records the y of this row in its slot and marks the slot as drawn, which
                        // onTap needs for hit testing.
                        if (!this.allVisible) {
                            for (int k = 0; k < this.slots.length; k++) {
                                if (entry == this.slots[k].view) {
                                    this.slots[k].left = rowY;
                                    this.slots[k].selected = true;
                                    break;
                                }
                            }
                        }

                        rowY = ConnectTask.lineHeight + 4 + rowY;
                        // Starts the hint timer the first time the selected row is drawn after a
                        // reset, placing the hint just below that row and building its pager from
                        // the description.
                        if (this.selectedRow == row && this.hintTime == -1L) {
                            this.hintTime = System.currentTimeMillis();
                            this.hintItem = item;
                            this.hintX = this.margin + 10;
                            this.hintY = rowY;
                            this.lastName = this.hintItem.getDescription();
                            this.hintBox = new TextPager(this.nameOmitted
                                    ? this.lastName + " \n<c00ff00>二次点击可开关提示</c>"
                                    : this.lastName + " \n<c00ff00>二次点击可开关提示</c>", this.contentWidth - 20, -1);
                        }

                        row++;
                        break;
                    }
                    case 2:
                        drawDot(graphics, x - 5, rowY + 2, this.contentWidth - 10, ConnectTask.fontHeight - 2, 991291, 12632256);
                        // The owner's string is parsed as an int for the coin display; a
                        // non-numeric value throws NumberFormatException.
                        UiManager.drawCoinsPlain(graphics, Integer.parseInt(entry.getOwner().toString()), x, ConnectTask.lineHeight + rowY - 2, entry.getRange(), 36);
                        rowY = ConnectTask.lineHeight + 4 + rowY;
                        break;
                    case 3: {
                        TextPager pager = (TextPager) entry.getOwner();
                        pager.drawColored(graphics, x, rowY + 2, entry.getRange(), 991291);
                        // A text piece moves the next row down by pageCharCount lines.
                        rowY = pager.pageCharCount() * ConnectTask.lineHeight + rowY;
                        break;
                    }
                    case 4:
                        if (this.selectedRow == row) {
                            drawDot(graphics, x - 5, rowY + 2, this.contentWidth - 10, ConnectTask.fontHeight - 2, 16115866, 12632256);
                        } else {
                            drawDot(graphics, x - 5, rowY + 2, this.contentWidth - 10, ConnectTask.fontHeight - 2, 991291, 561288);
                        }

                        ((ScrollingText) entry.getOwner()).drawAt(graphics, x, rowY + 2, entry.getRange(), 991291);
                        rowY = ConnectTask.lineHeight + rowY;
                        break;
                    case 5: {
                        if (this.selectedRow == row) {
                            drawDot(graphics, x - 5, rowY + 2, this.contentWidth - 10, ConnectTask.fontHeight - 2, 16115866, 16747520);
                        } else {
                            drawDot(graphics, x - 5, rowY + 2, this.contentWidth - 10, ConnectTask.fontHeight - 2, 991291, 561288);
                        }

                        Item item = (Item) entry.getOwner();
                        Item.drawIcon(graphics, x, (ConnectTask.lineHeight >> 1) + rowY + 1, 6, item.iconId);
                        int nameColor = item.colorIndex == 0 ? 15792814
                                : item.colorIndex == 1 ? 16777215
                                : item.colorIndex == 2 ? 5241739
                                : item.colorIndex == 3 ? 2396927
                                : item.colorIndex == 4 ? 11819460 : item.colorIndex == 5 ? 16754688 : item.colorIndex == 6 ? 15643650 : 0;
                        // Type-5 rows show the name, a literal X and the count when the name fits,
                        // else the count alone.
                        String text = String.valueOf(item.stackCount);
                        int textWidth = ConnectTask.fontMetrics.stringWidth(text);
                        if (this.contentWidth - 10 - textWidth - x > ConnectTask.fontMetrics.stringWidth(item.name)) {
                            text = item.name + "X" + text;
                        }

                        x += 22;
                        UiManager.drawStyledText(graphics, text, x, ConnectTask.lineHeight + rowY + 1, nameColor, 2892322, 36);
                        rowY = ConnectTask.lineHeight + 4 + rowY;
                        row++;
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // the item description pops up after the selection has rested for a second
        if (this.hintTime != -1L && this.hintItem != null && System.currentTimeMillis() - this.hintTime > 1000L && this.showHint) {
            graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int boxY = this.hintY + 1;
            String description = this.hintItem.getDescription();
            // Only a change in the description's length rebuilds the pager; a same-length change
            // keeps the old text.
            if (this.lastName.length() != description.length()) {
                this.lastName = description;
                this.hintBox = new TextPager(this.nameOmitted
                        ? this.lastName + " \n<c00ff00>二次点击可开关提示</c>"
                        : this.lastName + " \n<c00ff00>二次点击可开关提示</c>", this.contentWidth - 20, -1);
            }

            int anchor;
            // If the hint would reach below screenHeight minus ScrollNotice.idleFrames, the box
            // moves up by its line count plus one line and 6 pixels and is drawn with anchor 32
            // instead of 16.
            if (this.hintBox.getLineCount() * ConnectTask.lineHeight + boxY + 6 > GameCanvas.screenHeight - ScrollNotice.idleFrames) {
                boxY -= (this.hintBox.getLineCount() + 1) * ConnectTask.lineHeight + 6;
                anchor = 32;
            } else {
                anchor = 16;
            }

            Widget.drawBevelBox(graphics, this.hintX, boxY, this.contentWidth - 20, this.hintBox.getLineCount() * ConnectTask.lineHeight + 6, 991291, 15984063, 13411183, anchor);
            // The text gets a 10-pixel top inset only in the downward case.
            this.hintBox.drawShadowed(graphics, this.hintX + 4, boxY + (anchor == 16 ? 10 : 0), 4068355, 12762787, true);
        }

        int lineHeight = ConnectTask.lineHeight;
        // The page counter is drawn only when there is more than one page.
        if (this.groupCount > 1) {
            this.drawCounter(graphics, this.bottomY + 12, this.listY - lineHeight, this.selectedGroup + 1, this.groupCount);
        }

        if (this.mode == 1) {
            int buttonY;
            // The button strip sits at the bottom of the screen, but never lower than it would on
            // a 400-pixel-tall screen.
            if (GameCanvas.screenHeight > 400) {
                buttonY = 400 - this.buttonHeight - 10;
            } else {
                buttonY = GameCanvas.screenHeight - this.buttonHeight - 10;
            }

            graphics.setColor(16559727);
            graphics.drawRoundRectOutline(3.0F, buttonY - 5, GameCanvas.screenWidth - 6, this.buttonHeight + 8, 5.0F, 5.0F);
            graphics.setColor(11040082);
            graphics.fillRoundRect(4, buttonY - 4, GameCanvas.screenWidth - 7, this.buttonHeight + 7, 5, 5);
            drawTitledBox(graphics, "确定", 6, buttonY, this.buttonWidth >> 1, this.buttonHeight);
            drawTitledBox(graphics, "放弃", GameCanvas.screenWidth - 6 - (this.buttonWidth >> 1), buttonY, this.buttonWidth >> 1, this.buttonHeight);
        } else {
            int buttonX = GameCanvas.screenWidth - this.buttonWidth >> 1;
            int buttonY = GameCanvas.screenHeight - 5 - this.buttonHeight;
            // The single button is drawn unless the title is the one literal compared here or no
            // label is set.
            if (!"详细信息".equals(this.title) && this.label != null) {
                drawTitledBox(graphics, this.label, buttonX, buttonY, this.buttonWidth, this.buttonHeight);
            }

            if (this.groupCount > 1) {
                // page arrows bounce back and forth
                int offset = (int) (GameCanvas.frameCounter % 8L);
                // Values above 4 fold back, so frames 0 to 7 give offsets 0, 1, 2, 3, 4, 2, 1, 0.
                if (offset > 4) {
                    offset = 7 - offset;
                }

                UiManager.mainUiImages.draw(graphics, 37, buttonX - 25 - offset, buttonY + 2, 6);
                UiManager.mainUiImages.draw(graphics, 37, buttonX + this.buttonWidth + 5 + offset, buttonY + 2, 5);
            }
        }
    }

    /**
     * Draws current/total 32 pixels right of and 13 below the given point and stores that point as
     * this widget's position.
     */
    @Override
    public final void drawCounter(Graphics graphics, int x, int y, int current, int total) {
        UiManager.drawGlyphString(current + "/" + total, graphics, x + 32, y + 13, 36, -1);
        this.posX = x;
        this.posY = y;
    }

    /**
     * Returns the live check array, not a copy, so later taps show through; it is null after the
     * first constructor.
     */
    public final boolean[] getChecked() {
        return this.checked;
    }

    /**
     * Spreads entries over pages of visibleRows rows, moving entries that do not fit onto the next
     * page and cutting long type-3 texts into per-page pieces, then counts the selectable rows
     * (types 1 and 4) of each page into maxRows. Page numbers are rewritten on the entries
     * themselves, with setSpeed mirroring each new page.
     */
    public final void layoutItems() {
        int group = -1;
        int used = 0;

        for (int i = 0; i < this.items.size(); i++) {
            ActorState entry = (ActorState) this.items.elementAt(i);
            // The page count starts from the page of the first entry.
            if (group == -1) {
                group = entry.getOriginX();
            }

            if (entry.getOriginX() == group) {
                // getHitCount is the number of rows the entry takes; an entry that would overflow
                // the page is handled in this branch.
                if (entry.getHitCount() + used > this.visibleRows) {
                    if (used == this.visibleRows) {
                        // the page is full: move this and all following entries to the next page
                        for (int j = i; j < this.items.size(); j++) {
                            ActorState next = (ActorState) this.items.elementAt(j);
                            next.setOriginX(next.getOriginX() + 1);
                            next.setSpeed(next.getOriginX());
                        }

                        // Stepping i back makes the loop look at the same entry again, now counted
                        // on the fresh page.
                        i--;
                        used = 0;
                        group++;
                        continue;
                    }

                    int added = 1;
                    if (entry.getState() == 3) {
                        // split a long text over several pages
                        int pageRows = this.visibleRows;
                        TextPager pager = (TextPager) entry.getOwner();
                        int remaining = pager.getLineCount();
                        int page = entry.getOriginX();
                        // The first piece only fills what is left of the current page; each later
                        // piece takes up to a full page.
                        int firstRows = this.visibleRows - used;
                        if (firstRows > remaining) {
                            firstRows = remaining;
                        }

                        int inserted = 0;
                        int part = 0;

                        // With visibleRows 8, used 5 and a 12-line text: a 3-line piece fills the
                        // page, then an 8-line piece fills the next, then a 1-line piece starts a
                        // third, so part ends at 3 and added at 2.
                        while (remaining > 0) {
                            if (part == 0) {
                                TextPager piece = pager.paginate(firstRows, pageRows, part);
                                ActorState pieceEntry = new ActorState(page, entry.getState(), piece, entry.getRange());
                                this.items.insertElementAt(pieceEntry, i + inserted);
                                remaining -= firstRows;
                                used += firstRows;
                                inserted++;
                            } else {
                                TextPager piece = pager.paginate(firstRows, pageRows, part);
                                if (remaining < pageRows) {
                                    pageRows = remaining;
                                }

                                ActorState pieceEntry = new ActorState(page, entry.getState(), piece, entry.getRange());
                                this.items.insertElementAt(pieceEntry, i + inserted);
                                remaining -= pageRows;
                                used += pageRows;
                                inserted++;
                            }

                            if (used >= this.visibleRows) {
                                used = 0;
                                page++;
                            }

                            part++;
                        }

                        // added counts the pieces beyond the first; the original entry is removed
                        // so only the pieces remain.
                        added = part - 1;
                        this.items.removeElement(entry);
                    }

                    // Entries after the inserted pieces are pushed back by added pages so they
                    // follow the last piece.
                    for (int j = i + added + 1; j < this.items.size(); j++) {
                        ActorState next = (ActorState) this.items.elementAt(j);
                        next.setOriginX(next.getOriginX() + added);
                        next.setSpeed(next.getOriginX());
                    }

                    i = added + i;
                    group += added;
                    continue;
                }

                used = entry.getHitCount() + used;
            } else {
                // An entry from a later page starts a new page with one row counted.
                group++;
                used = 1;
            }
        }

        // An empty list leaves group at -1, which the clamp turns into one page.
        this.groupCount = group + 1;
        if (this.groupCount <= 0) {
            this.groupCount = 1;
        }

        // count the selectable rows of every page
        this.maxRows = new int[this.groupCount];
        int size = this.items.size();
        int current = 0;
        int count = 0;

        for (int i = 0; i < size; i++) {
            ActorState entry = (ActorState) this.items.elementAt(i);
            // Each time the page changes, the previous page's count is stored and counting starts
            // again.
            if (entry.getOriginX() != current) {
                this.maxRows[current] = count;
                count = 0;
                current = entry.getOriginX();
            }

            if (entry.getState() == 1 || entry.getState() == 4) {
                count++;
            }

            // The last page has no following change to store it, so its count is stored at the
            // final entry.
            if (i == size - 1 && this.maxRows[current] < count) {
                this.maxRows[current] = count;
            }
        }
    }

    /**
     * Drops every entry; sourceItems and the slot table are left as they are.
     */
    @Override
    public final void onUpdate() {
        this.items.removeAllElements();
    }
}
