/*
 * Builds and drives a nested game menu: a title bar over a grid of cells, or a scrolling popup
 * list, whose items can open child menus registered under their labels. On each update, onTap
 * either passes input to the deepest active child or reads keys and the pointer to move the
 * selection. A confirmed item either schedules a child menu, which becomes active on the next
 * update, or records its index, which getBarIndex hands out once. When a child closes with a
 * choice, its label is copied into path on every ancestor and the root is armed; when it closes
 * without one, input returns to its parent. setItems fills every layout field, including the
 * packed hit rectangles that the pointer code reads.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.Sprite;
import java.util.Hashtable;

/**
 * Uses the armed and active flags inherited from Widget. While armed is set, onTap reads no input
 * and clears active instead.
 */
public final class Menu extends Widget {
    // Layout modes. They decide how input is navigated and how the frame is positioned.
    // 0: fixed title-screen position, navigated as a vertical list
    private static int MODE_FIXED = 0;
    // 1: non-popup menu, navigated as a grid of columns
    private static int MODE_LIST = 1;
    // 2: popup menu, navigated as a vertical list
    private static int MODE_GRID = 2;

    // Number of rows in the grid layout
    private int rowCount;
    // Current row when grid input needs the persistent two-dimensional cursor
    private int rowIndex;
    // Current column when grid input needs the persistent two-dimensional cursor
    private int colIndex;
    // Last legal column on the final partial row of a grid layout
    private int lastColIndex;

    // Menu title.
    private String title;
    // Cached pixel width of the title.
    private int titleWidth;
    // Items: plain label strings, or scrolling text for labels too wide to fit.
    private Object[] items;
    // Raw label strings, also used as keys for child menus.
    private String[] labels;
    // Cached pixel width of each item text.
    private int[] itemWidths;
    // Rendered width of each grid column or visual choice cell
    private int colWidth;
    // Rendered height of each grid row or visual choice cell
    private int rowHeight;
    // Per item hit rectangles for pointer input, packed as x y width height
    private int[] hitBoxes;
    // Per item enabled flags
    private boolean[] itemEnabled;
    // Optional icon frame per item; negative means no icon.
    private int[] iconIds;
    // Number of visible menu rows in list style presentations.
    private int visibleRows;
    // Computed left coordinate of the menu frame
    private int left;
    // Computed top coordinate of the menu frame
    private int top;
    // Computed frame height for the active presentation mode
    private int height;
    // Computed frame width
    private int width;
    // Height of one list row or grid cell row in pixels
    private int itemHeight;
    // First visible item when the menu is larger than the visible window
    private int scrollTop;
    // Padding.
    private int padding;
    // Currently focused item index.
    private int selected;
    // Index of the chosen item, -1 when nothing has been chosen
    private int pendingIndex;
    // Number of menu items rendered per row.
    private int columns;
    // Label of the item last chosen in a submenu, propagated up to the root menu.
    private String path;
    // Hashtable of child menus keyed by selectable label.
    private Hashtable children;
    // Child menu currently receiving input.
    private Menu activeChild;
    // Child scheduled to become active during the next input update
    private Menu nextChild;
    // True while the menu is in dialog or popup presentation.
    private boolean popup;
    // Enables scrolling for menus with more items than visible rows.
    private boolean scrollable;
    // Presentation mode selector (MODE_FIXED, MODE_LIST, MODE_GRID).
    private int mode;
    // Primary menu frame image.
    private Sprite frameNormal;
    // Highlighted menu frame image.
    private Sprite frameSelected;
    // Parent menu; null for a root menu.
    private Menu parent;

    /**
     * Builds a menu for an explicit layout mode. Both frame sprites are loaded first because
     * visibleRows is derived from the height of frame 12. Icon ids arrive as strings and go
     * through Integer.parseInt, so a non-numeric entry throws NumberFormatException. The menu
     * registers with its parent under its title only after setItems has laid it out.
     */
    public Menu(String title, Menu parent, String[] labels, String[] iconIds, int mode) {
        this.visibleRows = 6;
        this.scrollTop = 0;
        this.padding = 10;
        this.selected = 0;
        this.pendingIndex = -1;
        this.columns = 3;
        this.path = null;
        this.children = new Hashtable();
        this.activeChild = null;
        this.nextChild = null;
        this.popup = false;
        this.scrollable = false;
        this.mode = -1;
        this.frameNormal = new Sprite("/menu.idg");
        this.frameNormal.animation.clearCache();
        this.frameSelected = new Sprite("/menuselect.idg");
        this.frameSelected.animation.clearCache();
        this.mode = mode;
        int availableHeight = 0;
        // Available height is the screen height minus 180 when UiManager.tickCounter is 0, minus
        // 100 when it is 1, and 0 for any other value, which leaves visibleRows at 0.
        if (UiManager.tickCounter == 0) {
            availableHeight = (GameCanvas.screenHeight - 180);
        } else if (UiManager.tickCounter == 1) {
            availableHeight = (GameCanvas.screenHeight - 100);
        }
        this.visibleRows = availableHeight / this.frameNormal.getFrameHeight(12);
        int[] intIds = null;
        if (iconIds != null) {
            intIds = new int[iconIds.length];
            for (int i = 0; i < iconIds.length; ++i) {
                intIds[i] = Integer.parseInt(iconIds[i]);
            }
        }
        this.setItems(title, labels, intIds);
        if ((this.parent = parent) != null) {
            parent.registerChild(title, this);
        }
    }

    /**
     * Builds either a popup, which uses list navigation and four visible rows, or a non-popup grid
     * menu. popup is set before setItems because it chooses the layout branch there. This
     * constructor registers with the parent before setItems, so at that moment the parent holds a
     * menu whose layout fields are still zero.
     */
    public Menu(String title, Menu parent, String[] labels, String[] iconIds, boolean popup) {
        this.visibleRows = 6;
        this.scrollTop = 0;
        this.padding = 10;
        this.selected = 0;
        this.pendingIndex = -1;
        this.columns = 3;
        this.path = null;
        this.children = new Hashtable();
        this.activeChild = null;
        this.nextChild = null;
        this.popup = false;
        this.scrollable = false;
        this.mode = -1;
        this.popup = popup;
        if (popup) {
            this.mode = Menu.MODE_GRID;
        } else {
            this.mode = Menu.MODE_LIST;
        }
        if (popup) {
            this.visibleRows = 4;
        }
        int[] intIds = null;
        if (iconIds != null) {
            intIds = new int[iconIds.length];
            for (int i = 0; i < iconIds.length; ++i) {
                intIds[i] = Integer.parseInt(iconIds[i]);
            }
        }
        if ((this.parent = parent) != null) {
            parent.registerChild(title, this);
        }
        this.setItems(title, labels, intIds);
    }

    /**
     * Builds a parentless menu with mode 4, which matches none of the three named modes. onTap
     * therefore uses the grid key branch and the grid pointer path for it, and setItems lays it
     * out as a non-popup grid without icons.
     */
    public Menu(String title, String[] labels) {
        this.visibleRows = 6;
        this.scrollTop = 0;
        this.padding = 10;
        this.selected = 0;
        this.pendingIndex = -1;
        this.columns = 3;
        this.path = null;
        this.children = new Hashtable();
        this.activeChild = null;
        this.nextChild = null;
        this.popup = false;
        this.scrollable = false;
        this.mode = -1;
        this.mode = 4;
        this.setItems(title, labels, null);
    }

    /**
     * A child is stored under its title, and selection looks it up by item label, so a child opens
     * only when its title equals a label exactly. A second child with the same title replaces the
     * first.
     */
    private void registerChild(String name, Menu child) {
        this.children.put(name, child);
    }

    /**
     * Serves the number keys and pointer hits. An index at or past the item count is ignored;
     * otherwise focus moves even to a disabled item, but a disabled item is never confirmed. An
     * enabled item whose label names a child schedules that child through nextChild. Any other
     * item records pendingIndex and, in a submenu, arms the menu so the choice travels up.
     */
    private void selectItem(int index) {
        if (index < this.items.length) {
            this.selected = index;
            if (!this.itemEnabled[this.selected]) {
                return;
            }
            String label = this.labels[this.selected];
            Menu child = (Menu) this.children.get(label);
            if (child != null) {
                this.nextChild = child;
            } else {
                this.pendingIndex = this.selected;
                if (this.parent != null) {
                    this.arm();
                }
            }
        }
    }

    /**
     * y grows by itemHeight before the first row is drawn, so cells start at top+2+itemHeight, one
     * row below the title bar and at the same origin setItems uses for hit rectangles. Text widths
     * are measured on first use and cached in itemWidths. itemIdx keeps counting past the last
     * item on a partial final row, and those cells stay empty.
     */
    private void paintGrid(javax.microedition.ui.Graphics g) {
        int y = this.top + 2;
        int itemIdx = 0;
        for (int r = 0; r < this.rowCount; ++r) {
            int x = this.left + 5;
            y += this.itemHeight;
            for (int c = 0; c < this.columns; ++c) {
                if (itemIdx < this.items.length) {
                    if (this.itemWidths[itemIdx] <= 0) {
                        this.itemWidths[itemIdx] = ConnectTask.fontMetrics.stringWidth(this.items[itemIdx].toString());
                    }
                    // There are four colour sets: selected and enabled, selected but disabled with
                    // a grey fill, unselected and enabled, and unselected and disabled.
                    if (itemIdx == this.selected) {
                        if (this.itemEnabled[itemIdx]) {
                            drawLabeledCell(g, this.items[itemIdx].toString(), this.itemWidths[itemIdx], x, y,
                                    this.colWidth, this.rowHeight,
                                    0xF6EFA8, 0xF9C674, 0x88FF88, 0);
                        } else {
                            drawLabeledCell(g, this.items[itemIdx].toString(), this.itemWidths[itemIdx], x, y,
                                    this.colWidth, this.rowHeight,
                                    0x888888, 0xF9C674, 0x88FF88, 0);
                        }
                    } else if (this.itemEnabled[itemIdx]) {
                        drawLabeledCell(g, this.items[itemIdx].toString(), this.itemWidths[itemIdx], x, y,
                                this.colWidth, this.rowHeight,
                                0xB06C38, 0xFBB26D, -1, 0);
                    } else {
                        drawLabeledCell(g, this.items[itemIdx].toString(), this.itemWidths[itemIdx], x, y,
                                this.colWidth, this.rowHeight,
                                0x666D70, 0xF6EFA8, 0xDDDDDD, 0x888888);
                    }
                }
                x += this.colWidth;
                ++itemIdx;
            }
        }
    }

    /**
     * Keeps selected inside the window that starts at scrollTop and holds visibleRows items. With
     * visibleRows 4 and scrollTop 0, selecting item 5 moves scrollTop to 2, so items 2 to 5 show.
     * Selecting item 1 while scrollTop is 2 pulls scrollTop back to 1.
     */
    private void clampScroll() {
        if (this.scrollTop + this.visibleRows <= this.selected) {
            this.scrollTop = this.selected - this.visibleRows + 1;
        }
        if (this.scrollTop > this.selected) {
            this.scrollTop = this.selected;
        }
    }

    /**
     * Runs once per update and has three branches. With an active child, input goes to that child,
     * and this menu reacts only once the child reports it is released. With nothing armed or
     * scheduled, the menu reads its own keys and pointer. Otherwise it deactivates itself and, if
     * a child was scheduled, resets its own Widget state and hands input to that child, which
     * starts receiving input one update after it was confirmed.
     */
    @Override
    public final void onTap() {
        boolean consumed = false;
        // An activeChild equal to this counts as no child. That state arises when a child backs
        // out and activeChild is set to the child's parent.
        if (this.activeChild != null && this.activeChild != this) {
            this.activeChild.onTap();
            if (this.activeChild.isReleased()) {
                // The child finished with a choice. Its label is written into path on this menu
                // and on every ancestor up to the root, the child is cleared and reset, and the
                // root is armed.
                if (this.activeChild.pendingIndex != -1) {
                    String pathValue = this.activeChild.labels[this.activeChild.pendingIndex];
                    Menu node = this;
                    while (true) {
                        node.path = pathValue;
                        if (node.parent == null) {
                            break;
                        }
                        node = node.parent;
                    }
                    this.activeChild.pendingIndex = -1;
                    this.activeChild.reset();
                    this.activeChild = null;
                    node = this;
                    while (node.parent != null) {
                        node = node.parent;
                    }
                    node.armed = true;
                } else {
                    // The child closed without a choice. Pointing activeChild at the child's
                    // parent, which is normally this menu, returns input here on the next update.
                    this.activeChild.reset();
                    this.activeChild = this.activeChild.parent;
                }
            }
        } else if (!this.armed && this.nextChild == null) {
            // The first update after activation only sets active, so input is read from the
            // following update on.
            if (!this.active) {
                this.active = true;
            } else {
                int i;
                // Pointer coordinates are read before key handling; -1 in either one means there
                // is no pointer event.
                int px = GameCanvas.pointerX;
                int py = GameCanvas.pointerY;
                // Popup and fixed menus move as a vertical list. Every other mode falls through to
                // the two-dimensional grid handling below.
                if (this.mode == Menu.MODE_GRID || this.mode == Menu.MODE_FIXED) {
                    // Only the selected item's scrolling label advances. The others are reset to
                    // their start, so they read from the beginning once focused.
                    for (i = 0; i < this.items.length; ++i) {
                        if (this.items[i] instanceof ScrollingText) {
                            if (i == this.selected) {
                                ((ScrollingText) this.items[i]).scroll();
                                continue;
                            }
                            ((ScrollingText) this.items[i]).reset();
                        }
                    }
                    // Up and down wrap at both ends and cancel any pending choice. Confirm in this
                    // branch only records the index and does not look up child menus.
                    if (ConnectTask.checkKey(0, true)) {
                        --this.selected;
                        if (this.selected < 0) {
                            this.selected = this.items.length - 1;
                        }
                        this.pendingIndex = -1;
                    } else if (ConnectTask.checkKey(1, true)) {
                        ++this.selected;
                        if (this.selected >= this.items.length) {
                            this.selected = 0;
                        }
                        this.pendingIndex = -1;
                    } else if ((ConnectTask.checkKey(9, true) || ConnectTask.checkKey(4, true))
                            && this.itemEnabled[this.selected]) {
                        this.pendingIndex = this.selected;
                    }
                    this.clampScroll();
                } else if (ConnectTask.checkKey(0, true)) {
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = this.rowCount - 1;
                    }
                    this.selected = this.colIndex + this.rowIndex * this.columns;
                    if (this.selected >= this.items.length) {
                        this.selected = this.items.length - 1;
                    }
                    this.pendingIndex = -1;
                } else if (ConnectTask.checkKey(1, true)) {
                    ++this.rowIndex;
                    if (this.rowIndex >= this.rowCount) {
                        this.rowIndex = 0;
                    }
                    this.selected = this.colIndex + this.rowIndex * this.columns;
                    if (this.selected >= this.items.length) {
                        this.selected = this.items.length - 1;
                        this.rowIndex = this.rowCount - 1;
                        this.colIndex = this.lastColIndex;
                    }
                    this.pendingIndex = -1;
                } else if (ConnectTask.checkKey(2, true)) {
                    --this.colIndex;
                    if (this.colIndex < 0) {
                        this.colIndex = this.columns - 1;
                        --this.rowIndex;
                    }
                    this.selected = this.colIndex + this.rowIndex * this.columns;
                    if (this.selected < 0) {
                        this.selected = this.items.length - 1;
                        this.colIndex = this.lastColIndex;
                        this.rowIndex = this.rowCount - 1;
                    }
                    this.pendingIndex = -1;
                } else if (ConnectTask.checkKey(3, true)) {
                    ++this.colIndex;
                    if (this.colIndex >= this.columns) {
                        this.colIndex = 0;
                        ++this.rowIndex;
                    }
                    this.selected = this.colIndex + this.rowIndex * this.columns;
                    if (this.selected >= this.items.length) {
                        this.selected = 0;
                        this.colIndex = 0;
                        this.rowIndex = 0;
                    }
                    this.pendingIndex = -1;
                } else if (ConnectTask.checkKey(9, true) || ConnectTask.checkKey(4, true)) {
                    if (this.itemEnabled[this.selected]) {
                        String label = this.labels[this.selected];
                        Menu child = (Menu) this.children.get(label);
                        if (child != null) {
                            this.nextChild = child;
                        } else {
                            this.pendingIndex = this.selected;
                            if (this.parent != null) {
                                this.arm();
                            }
                        }
                    }
                } else {
                    // Number keys pick items directly; key 11 maps to the tenth item
                    for (i = 0; i <= 9; ++i) {
                        int key = i + 12;
                        if (i == 9) {
                            key = 11;
                        }
                        if (ConnectTask.checkKey(key, true)) {
                            this.selectItem(i);
                        }
                    }
                }
                if (px != -1 && py != -1) {
                    boolean hit;
                    // Popup bounds reach 30 pixels further right and 16 pixels further down than
                    // the frame size.
                    if (this.popup) {
                        hit = (this.left <= px && px <= this.left + this.width + 30
                                && this.top <= py && py <= this.top + this.height + 16);
                    } else {
                        hit = (this.left <= px && px <= this.left + this.width
                                && this.top <= py && py <= this.top + this.height);
                    }
                    if (hit) {
                        // A tap inside a fixed menu stays unconsumed. Because FIXED is not GRID,
                        // the touch state is cleared below.
                        if (this.mode == Menu.MODE_FIXED) {
                            consumed = false;
                        } else if (this.popup) {
                            // All popup rows share one horizontal span, taken from the first
                            // rectangle and trimmed by 10 pixels on the right, so each row only
                            // needs a vertical test. The rectangles are screen rows, so the row is
                            // offset by scrollTop to get the item: with scrollTop 3, a tap on the
                            // second row selects item 4.
                            if (px > this.hitBoxes[0] && px < this.hitBoxes[2] + this.hitBoxes[0] - 10) {
                                int b = 0;
                                for (i = 0; i < this.hitBoxes.length / 4; ++i) {
                                    if (this.hitBoxes[b + 1] < py && this.hitBoxes[b + 1] + this.hitBoxes[b + 3] > py) {
                                        this.selectItem(i + this.scrollTop);
                                        GameCanvas.pointerX = -1;
                                        GameCanvas.pointerY = -1;
                                        consumed = true;
                                        break;
                                    }
                                    b += 4;
                                }
                            }
                        } else {
                            // In a submenu, a tap on the title strip arms the menu with no pending
                            // index, so the parent closes it without a choice. Grid cells start
                            // below that strip, so the loop cannot also hit a cell.
                            if (this.parent != null && py >= this.top && py <= this.top + this.itemHeight) {
                                this.arm();
                            }
                            int b = 0;
                            // Containment is strict on all four sides, so a tap exactly on a cell
                            // edge misses. Cell height is rowHeight, 4 pixels less than the
                            // itemHeight row pitch, so the strip between rows cannot be tapped.
                            for (i = 0; i < this.hitBoxes.length / 4; ++i) {
                                if (px > this.hitBoxes[b] && px < this.hitBoxes[b] + this.hitBoxes[b + 2]
                                        && py > this.hitBoxes[b + 1] && py < this.hitBoxes[b + 1] + this.hitBoxes[b + 3]) {
                                    this.selectItem(i);
                                    GameCanvas.pointerX = -1;
                                    GameCanvas.pointerY = -1;
                                    consumed = true;
                                    break;
                                }
                                b += 4;
                            }
                        }
                    } else if (this.mode != Menu.MODE_GRID) {
                        this.arm();
                    }
                    // In every mode except popups, an unconsumed tap clears the shared touch
                    // state.
                    if (!consumed && this.mode != Menu.MODE_GRID) {
                        GameCanvas.clearTouchState();
                    }
                }
                if (consumed) {
                    GameCanvas.pointerX = -1;
                    GameCanvas.pointerY = -1;
                }
            }
        } else {
            // Reached when the menu is armed or when a child has been scheduled.
            this.active = false;
            if (this.nextChild != null) {
                super.reset();
                this.activeChild = this.nextChild;
                this.nextChild = null;
            }
        }
    }

    /**
     * Indexes outside the item range are ignored.
     */
    public final void setEnabled(int idx, boolean value) {
        if (idx >= 0 && idx < this.itemEnabled.length) {
            this.itemEnabled[idx] = value;
        }
    }

    /**
     * Layout depends on popup, mode, the screen size and the font metrics as they stand when this
     * runs. items starts as the labels themselves, while labels keeps the caller's array reference
     * for child lookups. Every item starts enabled, which drops any flags set earlier.
     */
    public final void setItems(String title, String[] labels, int[] iconIds) {
        this.title = title;
        this.items = new Object[labels.length];
        this.itemWidths = new int[labels.length];
        for (int i = 0; i < labels.length; ++i) {
            this.items[i] = labels[i];
        }
        this.labels = labels;
        this.itemEnabled = new boolean[labels.length];
        for (int i = 0; i < labels.length; ++i) {
            this.itemEnabled[i] = true;
        }
        this.iconIds = iconIds;
        boolean hasIcons = false;
        if (iconIds != null) {
            for (int i = 0; i < iconIds.length; ++i) {
                if (iconIds[i] >= 0) {
                    hasIcons = true;
                    break;
                }
            }
        }
        // Row pitch is the font line height plus 10 pixels. The default width leaves 10 pixels on
        // each side of the screen.
        this.itemHeight = ConnectTask.lineHeight + 10;
        this.width = GameCanvas.screenWidth - 20;
        if (this.popup) {
            this.width = OptionPanel.getContentWidth();
            // More labels than rows makes the popup scrollable and adds 5 pixels of width.
            // Otherwise the window shrinks to exactly the item count.
            if (labels.length > this.visibleRows) {
                this.scrollable = true;
                this.width += 5;
            } else {
                this.visibleRows = labels.length;
            }
            int maxW = OptionPanel.getContentWidth() - 5;
            // At this point width is either the content width or that plus 5, so it always exceeds
            // maxW. Every popup is therefore clamped here and has its labels checked.
            if (this.width > maxW) {
                this.width = maxW;
                int textMax = this.width - this.padding - 8;
                // Labels wider than the text area become ScrollingText. An item that shows an icon
                // loses a further 20 pixels, the same shift paintList applies after drawing an
                // icon.
                for (int i = 0; i < labels.length; ++i) {
                    String label = labels[i];
                    int tw = textMax;
                    if (hasIcons && iconIds.length > i && iconIds[i] != -1) {
                        tw -= 20;
                    }
                    if (ConnectTask.fontMetrics.stringWidth(label) > tw) {
                        ScrollingText st = new ScrollingText(label, tw, 1, (byte)0);
                        this.items[i] = st;
                    }
                }
            }
            this.height = this.itemHeight * this.visibleRows;
        } else {
            // Grid layout with columns items per row. For 7 labels and 3 columns there are 2 full
            // rows and 1 leftover, so lastColIndex is 0 and rowCount is 3. height covers those 3
            // rows, the title row and 5 more pixels.
            int rows = labels.length / this.columns;
            int lastRowCount = labels.length % this.columns;
            if (lastRowCount == 0) {
                this.lastColIndex = this.columns - 1;
            } else {
                this.lastColIndex = lastRowCount - 1;
            }
            this.rowCount = rows + ((lastRowCount > 0) ? 1 : 0);
            this.height = this.itemHeight * this.rowCount + this.itemHeight + 5;
        }
        this.top = GameCanvas.screenHeight - 20;
        if (GameCanvas.screenHeight > 240) {
            this.top -= 50;
        }
        this.top -= this.height;
        // left centres the frame horizontally. top is then replaced below, depending on popup and
        // mode.
        this.left = (GameCanvas.screenWidth - this.width) >> 1;
        if (this.popup) {
            // Popup top comes from OptionPanel.getPanelWidth() plus 48, not from the menu height.
            this.top = OptionPanel.getPanelWidth() + 48;
        } else {
            this.top = (GameCanvas.screenHeight - this.height) >> 1;
        }
        // Fixed menus are centred on the width of frame 12 and placed at a height that depends on
        // UiManager.tickCounter. For any other tickCounter value, the centred top from above is
        // kept.
        if (this.mode == Menu.MODE_FIXED) {
            this.left = (GameCanvas.screenWidth - this.frameNormal.getFrameWidth(12)) >> 1;
            if (UiManager.tickCounter == 0) {
                this.top = this.frameNormal.getFrameWidth(10) + 143;
            } else if (UiManager.tickCounter == 1) {
                this.top = 100;
            }
        }
        this.rowHeight = ConnectTask.lineHeight + 6;
        // A single item spans the whole frame width less 5; otherwise each column is a third of
        // it.
        if (labels.length == 1) {
            this.colWidth = this.width - 5;
        } else {
            this.colWidth = (this.width - 5) / 3;
        }
        // Rectangles are packed four ints per item, so item i starts at i << 2. Grid cells use the
        // same origin as paintGrid and hard-code 3 per row, which matches the default columns.
        int cellCount = this.items.length;
        this.hitBoxes = new int[cellCount * 4];
        int startX = this.left + 5;
        int startY = this.top + 2 + this.itemHeight;
        for (int i = 0; i < cellCount; ++i) {
            if (this.popup) {
                this.hitBoxes[(i << 2) + 0] = this.left;
                // Popup rows step down from the frame top by itemHeight - 2 and are width + 12
                // wide.
                this.hitBoxes[(i << 2) + 1] = this.top + (this.itemHeight - 2) * i;
                this.hitBoxes[(i << 2) + 2] = this.width + 12;
                this.hitBoxes[(i << 2) + 3] = this.itemHeight;
            } else {
                int row = i / 3;
                int col = i % 3;
                this.hitBoxes[(i << 2) + 0] = startX + col * this.colWidth;
                this.hitBoxes[(i << 2) + 1] = startY + row * this.itemHeight;
                this.hitBoxes[(i << 2) + 2] = this.colWidth;
                this.hitBoxes[(i << 2) + 3] = this.rowHeight;
            }
        }
    }

    /**
     * Paints the deepest active menu in the chain rather than necessarily this one; fixed-mode
     * menus draw nothing here. A submenu draws its title bar with the title centred 3 pixels
     * further right. A root also draws frame image 4 at both side edges. Both then paint the item
     * grid, and the title width is measured once and cached in titleWidth.
     */
    @Override
    public final void render(javax.microedition.ui.Graphics g) {
        Menu root = this;
        while (root.activeChild != null && root.activeChild != root) {
            root = root.activeChild;
        }
        if (root.mode != Menu.MODE_FIXED) {
            root.drawFrame(g, root.left, root.top, root.width, root.height);
            int y = root.top + 2;
            if (root.parent != null) {
                g.setColor(0x5A3627);
                g.fillRect(root.left + 2, y, root.width - 4, root.itemHeight - 7);
                g.setColor(0x2C2222);
                g.drawRect(root.left + 2, y, root.width - 4, root.itemHeight - 7);
                if (root.titleWidth <= 0) {
                    root.titleWidth = ConnectTask.fontMetrics.stringWidth(root.title);
                }
                UiManager.drawStyledText(g, root.title,
                        (root.width - root.titleWidth >> 1) + (root.left + 3),
                        y + (root.itemHeight >> 1) + (ConnectTask.fontHeight >> 1),
                        0xA9E4F6, 0x0F203B, 36);
                root.paintGrid(g);
            } else {
                g.setColor(0x5A3627);
                g.fillRect(root.left + 2, y, root.width - 4, root.itemHeight - 7);
                g.setColor(0x2C2222);
                g.drawRect(root.left + 2, y, root.width - 4, root.itemHeight - 7);
                UiManager.frameImages.draw(g, 4, root.left,
                        root.top + 8, 2, 20);
                UiManager.frameImages.draw(g, 4, root.left + root.width,
                        root.top + 8, 0, 24);
                if (root.titleWidth <= 0) {
                    root.titleWidth = ConnectTask.fontMetrics.stringWidth(root.title);
                }
                UiManager.drawStyledText(g, root.title,
                        (root.width - root.titleWidth >> 1) + root.left,
                        y + (root.itemHeight >> 1) + (ConnectTask.fontHeight >> 1),
                        0xA9E4F6, 0x0F203B, 36);
                root.paintGrid(g);
            }
        }
    }

    /**
     * Moves focus up when bl is true and down otherwise, wrapping at both ends, but only in
     * scrollable menus. Every call still clamps the scroll window, clears armed and sets active,
     * which puts an armed menu back into input handling.
     */
    public final void moveCursor(boolean bl) {
        if (this.scrollable) {
            if (bl) {
                --this.selected;
                if (this.selected < 0) {
                    this.selected = this.items.length - 1;
                }
                this.pendingIndex = -1;
            } else {
                ++this.selected;
                if (this.selected >= this.items.length) {
                    this.selected = 0;
                }
                this.pendingIndex = -1;
            }
        }
        this.clampScroll();
        this.armed = false;
        this.active = true;
    }

    /**
     * Applies flags to items by position. Entries beyond the item count are ignored by setEnabled,
     * and items without an entry keep their current flag.
     */
    @Override
    public final void onFlagsChanged(boolean[] flags) {
        for (int i = 0; i < flags.length; ++i) {
            this.setEnabled(i, flags[i]);
        }
    }

    /**
     * Paints the visible window of a popup list, or calls render when a child is active so that
     * the child's chain is drawn instead. Rows are drawn at itemHeight pitch from the frame top
     * and cover items scrollTop up to scrollTop + visibleRows - 1.
     */
    public final void paintList(javax.microedition.ui.Graphics g) {
        if (this.activeChild != null && this.activeChild != this) {
            this.activeChild.render(g);
        } else {
            this.drawFrame(g, this.left, this.top, this.width, this.height);
            int i = this.scrollTop;
            int endIndex = this.scrollTop + this.visibleRows;
            int y = this.top;
            for (; i < this.items.length && i < endIndex; ++i) {
                int x = this.left;
                // A disabled row, selected or not, gets no background, so only its text shows.
                if (this.selected == i) {
                    if (this.itemEnabled[i]) {
                        g.setColor(0xF3E5BF);
                        g.fillRect(x + 4, y + 4, this.width - 7, this.itemHeight - 9);
                        g.setColor(-1);
                        g.drawRect(x + 2, y + 2, this.width - 4, this.itemHeight - 6);
                    }
                } else if (this.itemEnabled[i]) {
                    g.setColor(0xCCA36F);
                    g.fillRect(x + 2, y + 2, this.width - 4, this.itemHeight - 6);
                    g.setColor(0xF3E5BF);
                    g.drawRect(x + 2, y + 2, this.width - 4, this.itemHeight - 6);
                }
                // An icon is drawn left of the text and pushes the text 20 pixels to the right.
                if (this.iconIds != null && this.iconIds.length > i && this.iconIds[i] >= 0) {
                    UiManager.mainUiImages.draw(g, this.iconIds[i], x + this.padding,
                            y + (this.itemHeight >> 1), 0, 6);
                    x += 20;
                }
                // An item is a String unless setItems replaced it with ScrollingText because it
                // was too wide.
                if (this.items[i] instanceof  String) {
                    g.setColor(0x2C2222);
                    g.drawString(this.items[i].toString(),
                            x + this.padding,
                            y + (this.itemHeight - ConnectTask.fontHeight >> 1) + 1, 20);
                } else {
                    ((ScrollingText) this.items[i]).drawPlain(g,
                            x + this.padding - 2,
                            y + (this.itemHeight - ConnectTask.fontHeight >> 1) + 1, 0x2C2222);
                }
                y += this.itemHeight;
            }
        }
    }

    /**
     * Walks down the active-child chain, so the flag lands on the menu currently handling input
     * rather than on the one it was called on.
     */
    @Override
    public final void arm() {
        Menu root = this;
        while (root.activeChild != null && root.activeChild != root) {
            root = root.activeChild;
        }
        root.armed = true;
    }

    @Override
    public final void reset() {
        super.reset();
    }

    /**
     * Returns the chosen index once and clears it, so a second call returns -1 until another item
     * is chosen.
     */
    @Override
    public final int getBarIndex() {
        int idx = this.pendingIndex;
        this.pendingIndex = -1;
        return idx;
    }

    /**
     * Returns the frame's top coordinate as computed by setItems.
     */
    @Override
    public final int getExtraHeight() {
        return this.top;
    }

    /**
     * Returns the frame's left coordinate as computed by setItems.
     */
    @Override
    public final int getIconId() {
        return this.left;
    }
}
