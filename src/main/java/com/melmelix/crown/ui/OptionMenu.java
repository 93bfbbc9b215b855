/*
 * A full-screen menu widget with an optional strip of tab labels in the top bar and one content
 * child. The child is a SelectionList, a GoodsGrid or an EquipmentPanel, depending on the
 * constructor used. Each constructor first calls init, which stores the arrays, measures label
 * widths and decides whether the strip exists. The constructors then build the child and adjust it
 * by comparing the title with fixed strings. onTap moves through three states: passing the armed
 * state to the child, first activation, then handling tab taps, child taps and keys 2 and 3.
 * render draws the strip, the child and buttons that depend on the title.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;

import java.util.Vector;

public final class OptionMenu extends Widget {
    /**
     * These three statics are shared by all instances; every init call overwrites wrapText and
     * compactLayout. This class only ever sets rankingMode to true.
     */
    public static boolean wrapText;
    public static boolean compactLayout;
    public static boolean rankingMode;
    private String[] labels;
    private String[] options;
    /**
     * Pixel widths of labels, index for index; onTap's hit test and render both use them, so tap
     * areas line up with the drawn tabs.
     */
    private int[] optionIndices;
    private int[] labelWidths;
    /**
     * Selected tab; every change in onTap wraps it so it stays within 0 to labels.length - 1.
     */
    private int selectedIndex;
    private int visibleWidth;
    private int scrollOffset;
    /**
     * Last tab that fit in the strip on the most recent render; onTap compares selectedIndex with
     * it to decide when to advance scrollOffset.
     */
    private int lastVisibleIndex;
    private int contentTop;
    private int rowHeight;
    private int labelTop;
    private String title;
    private int pageIndex = 0;
    private boolean scrollable = true;
    private byte layoutMode = 0;
    /**
     * Subtraction binds tighter than the shift, so a screen width of 240 gives (240 - 20) / 2 =
     * 110.
     */
    private int buttonWidth = GameCanvas.screenWidth - 20 >> 1;
    private int buttonHeight = ConnectTask.lineHeight + 6;
    private boolean showArrows = false;
    public EquipmentPanel sidePanel;
    public GoodsGrid itemGrid;
    private SelectionList mainList;

    public OptionMenu(String name) {
        // No labels, so the menu has no tab strip; mainList and itemGrid stay null, and
        // findActiveChild picks sidePanel.
        init(name, null, null, null, false, false);
        sidePanel = new EquipmentPanel(contentTop, GameCanvas.screenWidth - 40, GameCanvas.screenHeight >> 1);
    }

    public OptionMenu(String name, String[] labelArray, Object[] objects, int columns, int rows, boolean wrap, boolean compact) {
        init(name, labelArray, null, null, wrap, compact);
        Vector<Object> vector = new Vector<>();
        int itemMode = 0;
        // A null objects array passes a null Vector to the grid rather than an empty one.
        if (objects != null) {
            for (int index = 0; index < objects.length; index++) {
                vector.addElement(objects[index]);
            }
        } else {
            vector = null;
        }
        // Item mode 1 is used only for one fixed title; every other title gets mode 0.
        if ("\u9053\u5177".equals(name)) {
            itemMode = 1;
        }
        // Grid height is half the screen minus an eighth; a 320-pixel screen gives 160 - 40 = 120.
        itemGrid = new GoodsGrid(contentTop, GameCanvas.screenWidth - 6, (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 3), columns, vector, rows, (byte) itemMode);
    }

    public OptionMenu(String name, String[] labelArray, String[] optionArray, int[] indices, boolean wrap, boolean compact) {
        init(name, labelArray, optionArray, indices, wrap, compact);
        // Example with screen height 320, contentTop 40 and lineHeight 20: (320 - 40 - 40) / 20 -
        // 1 = 11 rows, so the list is 11 * 21 = 231 pixels tall.
        int visibleRows = (GameCanvas.screenHeight - contentTop - (ConnectTask.lineHeight << 1)) / ConnectTask.lineHeight - 1;
        // For these two titles the row count is measured from BAR_HEIGHT + 10 plus five line
        // heights rather than from contentTop plus two.
        if (this.title.equals("\u9009\u62e9\u6280\u80fd") || this.title.equals("\u4efb\u52a1\u7ba1\u7406")) {
            visibleRows = (GameCanvas.screenHeight - (BAR_HEIGHT + 10 + ConnectTask.lineHeight * 5)) / ConnectTask.lineHeight - 1;
        }
        if (this.title.equals("\u62cd\u5356\u884c")) {
            // This title moves the list down by lineHeight - 10, shows its labels, and sets
            // showArrows so render draws animated arrows beside the bottom button.
            mainList = new SelectionList(4, contentTop + ConnectTask.lineHeight - 10, GameCanvas.screenWidth - 6, visibleRows * (ConnectTask.lineHeight + 1), optionArray, indices, 1);
            mainList.showLabels = true;
            showArrows = true;
        } else {
            mainList = new SelectionList(4, contentTop, GameCanvas.screenWidth - 6, visibleRows * (ConnectTask.lineHeight + 1), optionArray, indices, 1);
        }
        if (this.title.equals("\u9009\u62e9\u6280\u80fd") || this.title.equals("\u4efb\u52a1\u7ba1\u7406")) {
            mainList.detailMode = true;
        }
        if (this.title.equals("\u90ae\u4ef6\u5217\u8868")) {
            mainList.emptyText = "\u60a8\u5f53\u524d\u6ca1\u6709\u4efb\u4f55\u90ae\u4ef6";
        } else if (this.title.equals("\u597d\u53cb\u5217\u8868")) {
            mainList.emptyText = "\u60a8\u5f53\u524d\u6ca1\u6709\u6dfb\u52a0\u4efb\u4f55\u597d\u53cb";
        }
        if ("\u6392\u884c\u699c".equals(this.title)) {
            rankingMode = true;
        }
    }

    public OptionMenu(String name, String[] labelArray, String[] optionArray, int[] indices, boolean wrap, boolean compact, int page) {
        init(name, labelArray, optionArray, indices, wrap, compact);
        int rows1 = (GameCanvas.screenHeight - contentTop - (ConnectTask.lineHeight << 1)) / ConnectTask.lineHeight - 1;
        // Only one title uses the taller-header row formula here; every other title keeps rows1.
        int rows2 = this.title.equals("\u6280\u80fd\u5217\u8868") ? (GameCanvas.screenHeight - (BAR_HEIGHT + 10 + ConnectTask.lineHeight * 5)) / ConnectTask.lineHeight - 1 : rows1;
        mainList = new SelectionList(4, contentTop, GameCanvas.screenWidth - 6, rows2 * (ConnectTask.lineHeight + 1), optionArray, indices, 1);
        if (this.title.equals("\u6280\u80fd\u5217\u8868")) {
            mainList.detailMode = true;
        }
        if (this.title.equals("\u7cfb\u7edf\u8bbe\u7f6e")) {
            // One title clears the list's collapsed and locked flags.
            mainList.collapsed = false;
            mainList.locked = false;
        }
        this.pageIndex = page;
        if (this.title.equals("\u90ae\u4ef6\u5217\u8868")) {
            mainList.emptyText = "\u60a8\u5f53\u524d\u6ca1\u6709\u4efb\u4f55\u90ae\u4ef6";
        } else if (this.title.equals("\u597d\u53cb\u5217\u8868")) {
            mainList.emptyText = "\u60a8\u5f53\u524d\u6ca1\u6709\u6dfb\u52a0\u4efb\u4f55\u597d\u53cb";
        }
    }

    private void init(String name, String[] labelsIn, String[] optionsIn, int[] indicesIn, boolean wrap, boolean compact) {
        labels = labelsIn;
        options = optionsIn;
        optionIndices = indicesIn;
        title = name;
        OptionMenu.wrapText = wrap;
        OptionMenu.compactLayout = compact;
        // Content starts 10 pixels below the top bar; label text is placed at the bar's height.
        contentTop = BAR_HEIGHT + 10;
        labelTop = BAR_HEIGHT;
        // Without labels there is no tab strip: render draws a section header instead, and onTap
        // skips tab hits and key stepping.
        if (labelsIn == null || labelsIn.length == 0) {
            scrollable = false;
        }
        if (scrollable) {
            rowHeight = 5;
            // The loop adds each label's width plus a 5-pixel gap until the total passes screen
            // width minus 95.
            int limit = GameCanvas.screenWidth - 40 - 55;
            int total = 0;
            for (int i = 0; i < labelsIn.length; i++) {
                total += ConnectTask.fontMetrics.stringWidth(labelsIn[i]) + 5;
                if (total > limit) {
                    layoutMode = 1;
                    break;
                }
            }
            layoutMode = 1;
            scrollOffset = 0;
            if (layoutMode == 1) {
                // With a 240-pixel screen the tabs get 240 - 105 = 135 pixels of width.
                visibleWidth = GameCanvas.screenWidth - 50 - 55;
            }
        }
        delay = -1;
        // Widths are measured whenever labels is non-null; onTap and render only read them when
        // scrollable, which requires a non-empty labels array.
        if (labels != null) {
            int length = labels.length;
            labelWidths = new int[length];
            for (int i = 0; i < length; i++) {
                labelWidths[i] = ConnectTask.fontMetrics.stringWidth(labels[i]);
            }
            return;
        }
    }

    /**
     * Order of preference is mainList, then itemGrid, then sidePanel; the result is null only when
     * all three are null.
     */
    private Widget findActiveChild() {
        Widget child = mainList;
        if (mainList == null && itemGrid != null) {
            child = itemGrid;
        } else if (mainList == null && sidePanel != null) {
            child = sidePanel;
        }
        return child;
    }

    @Override
    public final void onTap() {
        super.onTap();
        int listStart = 50;
        // Armed state goes to the first non-null child in the same order as findActiveChild, and
        // this menu drops out of active.
        if (armed) {
            if (mainList != null) {
                mainList.armed = true;
            } else if (itemGrid != null) {
                itemGrid.armed = true;
            } else if (sidePanel != null) {
                sidePanel.armed = true;
            }
            active = false;
        } else if (active) {
            Widget child = findActiveChild();
            int pointerX = GameCanvas.pointerX;
            int pointerY = GameCanvas.pointerY;
            // Taps on the tab strip in the top bar select a label; the right edge advances to the next one
            if (scrollable && pointerY > 0 && pointerY < BAR_HEIGHT && pointerX > 50 && pointerX < GameCanvas.screenWidth) {
                int index = scrollOffset;
                // Tabs are laid out from x = 50 with a 5-pixel gap, matching render. The scan
                // starts at scrollOffset, and an index past the end wraps to 0.
                while (index < labelWidths.length) {
                    // Example: widths {30, 40} with scrollOffset 0 give tab 0 from 50 to 80 and
                    // tab 1 from 85 to 125. A tap at 100 selects 1. A tap at 82 falls in the gap
                    // and selects nothing, because the bounds are strict.
                    if (pointerX <= listStart || pointerX >= labelWidths[index] + listStart) {
                        listStart += labelWidths[index] + 5;
                        index = (byte) (index + 1);
                    } else {
                        selectedIndex = index;
                        if (selectedIndex >= labels.length) {
                            selectedIndex = 0;
                        }
                        break;
                    }
                }
                // The right-most 25 pixels step to the next tab with wrap. This runs after the
                // scan, so a tap there that also hit a tab advances one more.
                if (pointerX > GameCanvas.screenWidth - 25 && pointerX < GameCanvas.screenWidth) {
                    selectedIndex++;
                    if (selectedIndex >= labels.length) {
                        selectedIndex = 0;
                    }
                }
            }
            // The list gets the raw pointer position, and it is switched active if it was not.
            if (mainList != null) {
                mainList.onTouch(pointerX, pointerY);
            }
            if (mainList != null && active && !mainList.active) {
                mainList.active = active;
            }
            if (child != null) {
                // changed is true only when the active child is an EquipmentPanel.
                changed = child instanceof EquipmentPanel;
                child.onTap();
            }
            if (scrollable) {
                // Keys 2 and 3 step the tab down or up with wraparound, but only when a mainList
                // exists and is not toggled.
                if (mainList != null && !mainList.toggled) {
                    if (ConnectTask.checkKey(2, true)) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = labels.length - 1;
                        }
                    } else if (ConnectTask.checkKey(3, true)) {
                        selectedIndex++;
                        if (selectedIndex >= labels.length) {
                            selectedIndex = 0;
                        }
                    }
                }
                // Stepping past the last visible tab advances the strip by one tab per tap.
                // Stepping before scrollOffset jumps the strip so the selected tab comes first.
                if (selectedIndex > lastVisibleIndex) {
                    scrollOffset++;
                } else if (selectedIndex < scrollOffset) {
                    scrollOffset = selectedIndex;
                }
            }
        } else {
            // The first tap only activates the menu and its children. Only one title repositions
            // mainList; otherwise the grid or panel is moved to contentTop.
            active = true;
            if (itemGrid != null) {
                itemGrid.active = true;
            }
            if (sidePanel != null) {
                sidePanel.active = true;
            }
            if (mainList != null) {
                if (title.equals("\u6280\u80fd\u5217\u8868")) {
                    mainList.setTop(contentTop + 10);
                }
            } else if (itemGrid != null) {
                itemGrid.setTop(contentTop);
            } else if (sidePanel != null) {
                sidePanel.setTop(contentTop);
            }
        }
    }

    @Override
    public final void onIndexChanged(int index) {
        if (mainList != null) {
            mainList.onIndexChanged(index);
        }
    }

    /**
     * Requires a mainList, which only the option-array constructors build; otherwise this throws
     * NullPointerException.
     */
    public final void setItems(String name, String[] items) {
        mainList.setItems(name, items);
    }

    public final void setItemsWithWidths(String name, String[] items, int width, int[] widths, int[] positions) {
        if (mainList != null) {
            mainList.addItem(name, items, width, widths, positions);
        }
    }

    @Override
    public final void render(javax.microedition.ui.Graphics graphics) {
        // With a tab strip, the whole screen is filled first and the strip is drawn over it.
        if (scrollable) {
            graphics.setColor(74802);
            graphics.fillRect(0.0f, 0.0f, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (layoutMode == 0) {
                int x = 50;
                // All labels are laid out in one row from x = 50 with 5-pixel gaps, and the
                // selected one gets its own text and background colours.
                for (int i = 0; i < labels.length; i++) {
                    int textColor;
                    int bgColor;
                    if (i == selectedIndex) {
                        textColor = 8000256;
                        bgColor = 16678144;
                    } else {
                        textColor = 4068355;
                        bgColor = 15792814;
                    }
                    UiManager.drawStyledText(graphics, labels[i], x, rowHeight + labelTop - 1, bgColor, textColor, 36);
                    x = labelWidths[i] + 5 + x;
                }
            } else {
                graphics.setColor(5912103);
                graphics.fillRect(0.0f, 0.0f, GameCanvas.screenWidth, BAR_HEIGHT);
                graphics.setColor(2892322);
                graphics.drawRect(0.0f, 0.0f, GameCanvas.screenWidth + 2, BAR_HEIGHT);
                graphics.setColor(16559727);
                graphics.drawRect(0.0f, 1.0f, GameCanvas.screenWidth + 2, BAR_HEIGHT);
                UiManager.mainUiImages.draw(graphics, 38, 1, 1);
                // frameCounter modulo 8 is folded so the arrow offset runs 0, 1, 2, 3, 4, 2, 1, 0
                // over eight frames.
                int phase = (int) (GameCanvas.frameCounter % 8L);
                if (phase > 4) {
                    phase = 7 - phase;
                }
                UiManager.mainUiImages.draw(graphics, 37, GameCanvas.screenWidth - 5 - phase, (labelTop - 16 >> 1) - 2, 5, 24);
                // The counter shows the selection 1-based, e.g. "2/5".
                UiManager.drawGlyphString((selectedIndex + 1) + "/" + labels.length, graphics, GameCanvas.screenWidth - 30, labelTop, 40, -1);
                int scanIndex = scrollOffset;
                int textX = 50;
                int usedWidth = 0;
                for (; scanIndex < labels.length; scanIndex++) {
                    // The first tab from scrollOffset is always drawn, even if wider than
                    // visibleWidth. Example: visibleWidth 135 and four 40-pixel tabs give used
                    // widths 45, 90 and 135, so tab 3 (40 + 135 > 135) stops the loop and
                    // lastVisibleIndex is 2.
                    if (scanIndex != scrollOffset && labelWidths[scanIndex] + usedWidth > visibleWidth) {
                        lastVisibleIndex = scanIndex - 1;
                        break;
                    }
                    if (scanIndex == labels.length - 1) {
                        lastVisibleIndex = scanIndex;
                    }
                    int textColor = 6712688;
                    if (scanIndex == selectedIndex) {
                        textColor = 11134198;
                        graphics.setColor(9002575);
                        graphics.fillRect(textX - 2, rowHeight + 1, labelWidths[scanIndex] + 2, ConnectTask.fontHeight - 4);
                        graphics.setColor(16559727);
                        graphics.drawRect(textX - 2, rowHeight + 1, labelWidths[scanIndex] + 2, ConnectTask.fontHeight - 4);
                    }
                    UiManager.drawStyledText(graphics, labels[scanIndex], textX, rowHeight, textColor, 2892322, 20);
                    textX = labelWidths[scanIndex] + 5 + textX;
                    usedWidth = labelWidths[scanIndex] + 5 + usedWidth;
                }
            }
        } else if (!"\u9a91\u58eb\u56e2".equals(title)) {
            drawSectionHeader(graphics, 0, 0, title);
        }
        if (itemGrid != null) {
            // The label button sits centred below the grid, 10 pixels past the grid's height from
            // contentTop.
            int x = GameCanvas.screenWidth - buttonWidth >> 1;
            int y = contentTop + (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 3) + 10;
            if (label != null) {
                drawTitledBox(graphics, label, x, y, buttonWidth, buttonHeight);
            }
        }
        Widget child = findActiveChild();
        if (child != null) {
            child.render(graphics);
        }
        if ("\u6280\u80fd\u5217\u8868".equals(title)) {
            drawTitledBox(graphics, "\u8bad  \u7ec3", GameCanvas.screenWidth - buttonWidth >> 1, GameCanvas.screenHeight - 5 - buttonHeight, buttonWidth, buttonHeight);
        } else if ("\u4efb\u52a1\u7ba1\u7406".equals(title)) {
            int y = GameCanvas.screenHeight - 5 - buttonHeight;
            // For this title, ChatState.chatPending picks a single centred button; otherwise two
            // buttons are drawn side by side from x = 10.
            if (ChatState.chatPending) {
                drawTitledBox(graphics, "\u9009  \u62e9", GameCanvas.screenWidth - buttonWidth >> 1, y, buttonWidth, buttonHeight);
            } else {
                drawTitledBox(graphics, "\u67e5  \u770b", 10, y, buttonWidth, buttonHeight);
                drawTitledBox(graphics, "\u653e  \u5f03", buttonWidth + 10, y, buttonWidth, buttonHeight);
            }
        } else if ("\u6e38\u620f\u533a\u9009\u62e9".equals(title) || "\u5468\u8fb9\u73a9\u5bb6".equals(title) || "\u6211\u7684\u597d\u53cb".equals(title) || "\u7cfb\u7edf\u8bbe\u7f6e".equals(title) || "\u6e38\u620f\u5e2e\u52a9".equals(title) || "\u6d17\u70b9".equals(title) || "\u6d3b\u52a8".equals(title) || "\u4f20\u9001".equals(title) || "\u4efb\u52a1\u4f20\u9001".equals(title) || "\u4e66\u7c4d\u4f20\u9001".equals(title) || "\u88c5\u5907\u4fee\u7406".equals(title) || "\u90ae\u4ef6\u5217\u8868".equals(title) || "\u62cd\u5356\u884c".equals(title) || "\u9009\u62e9\u6280\u80fd".equals(title) || "\u6218\u6597\u5feb\u901f\u804a\u5929".equals(title) || "\u6e38\u620f\u80cc\u666f".equals(title) || "\u9009\u62e9\u5145\u503c\u5361".equals(title) || "\u589e\u503c\u9053\u5177".equals(title) || "\u8ba2\u5355\u5217\u8868".equals(title) || "\u4e66\u7c4d".equals(title) || "\u9a91\u58eb\u56e2".equals(title) || "\u81ea\u52a8\u5bfb\u8def".equals(title)) {
            int x = GameCanvas.screenWidth - buttonWidth >> 1;
            int y = GameCanvas.screenHeight - 5 - buttonHeight;
            // Each title in this list draws the current label as a centred bottom button, if one
            // is set.
            if (label != null) {
                drawTitledBox(graphics, label, x, y, buttonWidth, buttonHeight);
            }
            if (showArrows) {
                int arrowPhase = (int) (GameCanvas.frameCounter % 8L);
                if (arrowPhase > 4) {
                    arrowPhase = 7 - arrowPhase;
                }
                UiManager.mainUiImages.draw(graphics, 37, x - 25 - arrowPhase, y + 2, 6);
                UiManager.mainUiImages.draw(graphics, 37, x + buttonWidth + 5 + arrowPhase, y + 2, 5);
            }
        }
        if ("\u6d17\u70b9".equals(title)) {
            // For one title, a filled box near the bottom shows GameConfig.flags.resetPoints next
            // to an icon.
            int y = GameCanvas.screenHeight - ConnectTask.lineHeight - 6 - 10;
            graphics.setColor(16771473);
            graphics.fillRect(13.0f, y - 15, 100.0f, 18.0f);
            UiManager.mainUiImages.draw(graphics, 41, 14, y, 0, 36);
            UiManager.drawGlyphString(String.valueOf(GameConfig.flags.resetPoints), graphics, 27, y, 36, -1);
        }
    }

    @Override
    public final void onFlagsChanged(boolean[] flags) {
        Widget child = findActiveChild();
        if (child != null) {
            child.onFlagsChanged(flags);
        }
    }

    public final void resetScroll() {
        // Requires mainList; menus built without option arrays throw NullPointerException here.
        mainList.clear();
    }

    @Override
    public final int getBarIndex() {
        Widget child = findActiveChild();
        // Delegates to the child chosen by findActiveChild, or returns 0 when there is none.
        return child != null ? child.getBarIndex() : 0;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final Widget getActiveChild() {
        // Uses the same order of preference as findActiveChild, exposed publicly.
        Widget child = mainList;
        if (mainList == null && itemGrid != null) {
            child = itemGrid;
        } else if (mainList == null && sidePanel != null) {
            child = sidePanel;
        }
        return child;
    }
}
