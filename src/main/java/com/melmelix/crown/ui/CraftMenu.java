/*
 * Shows a crafting screen in one of three modes fixed at construction. Modes 1 and 2 show a
 * tabbed, scrollable item list with the selected item's stat requirements and four bottom buttons;
 * mode 3 shows one recipe's materials and gold. The constructor and tab or refresh input call
 * sendRequest, which queues a list packet and opens a waiting dialog; replies come in through
 * setItems or setMaterials, and the next render after ConnectTask.initialized is set clears the
 * dialog. onTap turns pointer and key input into selectedIndex, selectedTab and scrollTop, which
 * render reads. layoutRows must follow setItems, and updateScrollbar must follow layoutRows, for
 * rows and scrollbar to match the list.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.net.DataReader;
import java.io.IOException;

// Item list panel for forging and composing, plus the recipe detail view
// (required materials and gold).
public final class CraftMenu extends Widget {
    // When set, the list is requested again on the next update.
    public static boolean needRefresh;
    // All of itemNames, itemIcons, itemEnabled and the required* arrays are
    // parallel arrays indexed by item number.

    // Recipe title shown in the detail view.
    private String title;

    private String[] itemNames;
    /**
     * Holds setItems' second argument; getSelectedSprite copies it into both serial and typeId.
     */
    private int[] itemGroups;
    /**
     * Holds setItems' fourteenth argument and is returned by getSelectedId.
     */
    private int[] itemIds;
    private byte[] itemTiers;
    /**
     * Holds setItems' third argument; render draws it as each row's icon, and getSelectedSprite
     * copies it into iconId.
     */
    private int[] itemIcons;
    private short[] requiredLevels;
    private short[] requiredPoints;
    private int[] requiredStrength;
    private int[] requiredAgility;
    private int[] requiredIntellect;
    private int[] requiredConstitution;
    private int[] requiredSpirit;
    /**
     * Null until setItems runs, which isSelectedEnabled treats as false; render draws names whose
     * flag is false in a second colour.
     */
    private boolean[] itemEnabled;
    /**
     * A byte, so the list length is limited to the byte range; the up and down keys wrap
     * selectedIndex within 0 to itemCount - 1.
     */
    private byte itemCount;

    /**
     * Shows the selected item's description, set in onTap from itemDescriptions and drawn first in
     * the requirements box.
     */
    private ScrollingText nameText;
    /**
     * Reused for every visible row's name in render, so its text is replaced before each draw.
     */
    private ScrollingText infoText;
    private ScrollingText requireText;
    private Item selectedSprite;

    /**
     * Indexes the item arrays, not the visible rows; onTap moves scrollTop so this index stays on
     * screen.
     */
    private int selectedIndex;

    /**
     * Top of the tab labels and of the info title, 5 in every mode.
     */
    private int rowY2;

    /**
     * Copied from itemCount by layoutRows and used to clamp scrollbar taps and size the scrollbar.
     */
    private int totalRows;
    private byte selectedTab;
    /**
     * Number of rows that fit in the list frame, capped at totalRows; set by layoutRows.
     */
    private int visibleRows;
    /**
     * Index of the first drawn item; render draws items scrollTop to scrollTop + visibleRows - 1.
     */
    private int scrollTop;
    // Hit rectangles of the visible rows, four ints (x, y, width, height) each.
    private int[] slotRects;

    private String[] tabNames;
    private int[] tabWidths;
    /**
     * 1, 2 or 3, matching modeForge, modeCompose and modeInfo; stays 0 when the constructor gets
     * any other value.
     */
    private byte mode;
    /**
     * Side of each row's icon square; rows are drawn rowHeight + 3 apart, while layoutRows fits
     * them at rowHeight + 2.
     */
    private int rowHeight = 25;

    /**
     * Per-item description texts; onTap only reads them once this array is non-null and non-empty.
     */
    private String[] itemDescriptions;
    private int neededGold;
    /**
     * Material arrays below are parallel, and render reads indexes 0 to materialCount - 1 of each.
     */
    private int materialCount;
    private int[] materialIcons;
    private String[] materialNames;
    private byte[] materialOwned;
    private byte[] materialNeeded;
    /**
     * Height given to the info frame; starts at half the screen height and grows in render to fit
     * the drawn content.
     */
    private int panelBottom;
    private String forgeLabel;
    private String composeLabel;
    private String infoLabel;
    private String detailLabel;
    private String forgetLabel;

    /**
     * Height of both frames in list modes: half the screen height minus 40.
     */
    private int listHeight;
    /**
     * Scrollbar track height, rounded down by updateScrollbar to a whole multiple of scrollStep.
     */
    private int scrollbarHeight = 0;
    /**
     * Pixels the scrollbar thumb moves for each item scrolled.
     */
    private int scrollStep = 0;
    private int contentTop;
    private int panelX;
    private int panelWidth;
    private int boxHeight;
    private boolean scrollbarVisible = false;
    private int buttonY;
    private int buttonWidth;
    private int buttonX;

    // Mode constants
    private final byte modeForge;
    private final byte modeCompose;
    private final byte modeInfo;

    private Item previewSprite;
    private int hoverIndex;

    /**
     * Height of the four bottom buttons, one line plus 6 pixels.
     */
    private int headerHeight;

    /**
     * mode must be 1, 2 or 3; only those set tabNames, and with any other value the tab-width loop
     * at the end throws NullPointerException.
     */
    public CraftMenu(byte mode) {
        modeForge = (byte)1;
        modeCompose = (byte)2;
        modeInfo = (byte)3;
        itemEnabled = null;
        title = null;
        previewSprite = new Item();
        selectedSprite = new Item();

        hoverIndex = -1;

        // Bottom-bar button labels and button geometry, shared by all modes.
        forgeLabel = "\u953b\u9020";       // "forge"
        composeLabel = "\u5408\u6210";          // "compose"
        infoLabel = "\u8bf4\u660e";      // "info"
        detailLabel = "\u8be6\u60c5";      // "details"
        forgetLabel = "\u9057\u5fd8";          // "forget"
        // With a 240-pixel-wide screen, buttonWidth is 55 and the four buttons start at x 10, 65,
        // 120 and 175, ending at 230 and leaving a 10-pixel margin on each side.
        headerHeight = (ConnectTask.lineHeight + 6);
        buttonWidth = ((GameCanvas.screenWidth - 20) / 4);
        buttonY = ((GameCanvas.screenHeight - 10) - headerHeight);
        buttonX = 10;

        if (mode == modeForge || mode == modeInfo) {
            // Forge/info mode: three equipment tabs.
            this.mode = mode;
            contentTop = ConnectTask.lineHeight;
            panelX = 0;
            rowY2 = 5;
            boxHeight = BAR_HEIGHT;
            panelWidth = GameCanvas.screenWidth;
            // A 320-pixel-high screen gives a 120-pixel list frame, and panelBottom below becomes
            // 160.
            listHeight = ((GameCanvas.screenHeight >> 1) - 40);
            itemDescriptions = null;
            itemNames = null;

            nameText = new ScrollingText("", (panelWidth - 30), 2, (byte)0);
            infoText = new ScrollingText("", (GameCanvas.screenWidth >> 1), 2, (byte)0);
            // The requirements text is half the screen wide minus the width of a fixed label and
            // 10 pixels, so label and text fit in one column.
            requireText = new ScrollingText("", (((GameCanvas.screenWidth >> 1) - ConnectTask.fontMetrics.stringWidth("\u9700\u804c\u4e1a\uff1a")) - 10), 2, (byte)0);
            tabNames = new String[3];
            tabNames[0] = "\u6b66\u5668"; // weapons
            tabNames[1] = "\u9632\u5177"; // armor
            tabNames[2] = "\u9970\u54c1"; // accessories
            panelBottom = (GameCanvas.screenHeight >> 1);
            // Mode 3 reaches sendRequest too; it queues no packet there but still opens the
            // waiting dialog.
            sendRequest(mode);
        } else {
            if (mode == modeCompose) {
                // Compose mode: a single "物品合成" tab.
                this.mode = mode;
                contentTop = ConnectTask.lineHeight;
                panelX = 0;
                rowY2 = 5;
                boxHeight = BAR_HEIGHT;
                panelWidth = GameCanvas.screenWidth;
                listHeight = ((GameCanvas.screenHeight >> 1) - 40);
                nameText = new ScrollingText("", (panelWidth - 30), 2, (byte)0);
                infoText = new ScrollingText("", (GameCanvas.screenWidth >> 1), 2, (byte)0);
                requireText = new ScrollingText("", (((GameCanvas.screenWidth >> 1) - ConnectTask.fontMetrics.stringWidth("\u9700\u804c\u4e1a\uff1a")) - 10), 2, (byte)0);
                tabNames = new String[1];
                tabNames[0] = "\u7269\u54c1\u5408\u6210";
                itemDescriptions = null;
                itemNames = null;
                panelBottom = (GameCanvas.screenHeight >> 1);
                sendRequest(mode);
            }
        }
        // enabled serves as a selection-changed flag in onTap, so it starts cleared until input
        // changes the selection.
        enabled = false;
        // Tab widths are measured once here for onTap's hit tests; render measures the same
        // strings again when drawing.
        int length = tabNames.length;
        tabWidths = new int[length];
        for (int i = 0; i < length; i++) {
            tabWidths[i] = ConnectTask.fontMetrics.stringWidth(tabNames[i]);
        }
    }

    /**
     * The first call after activation only sets active; later calls handle taps, keys and refresh,
     * then keep the selection in view and advance the scrolling texts.
     */
    @Override
    public final void onTap() {
        super.onTap();
        // While armed, input is ignored and active is cleared, so the next unarmed call only sets
        // active again.
        if (armed) {
            active = false;
            return;
        }
        if (active) {
            int touchXLocal = GameCanvas.pointerX;
            int touchYLocal = GameCanvas.pointerY;

            // A pointer coordinate of -1 on either axis means no tap, so only key handling runs;
            // mode 3 never handles taps.
            if (touchXLocal != -1 && touchYLocal != -1 && (mode == modeForge || mode == modeCompose)) {
                if (touchYLocal > 0 && touchYLocal < BAR_HEIGHT && touchXLocal > 40 && touchXLocal < GameCanvas.screenWidth) {
                    // Tabs start at x 40 with a 5-pixel gap; with 24-pixel tab widths, tab 0 spans
                    // 41 to 63 and tab 1 spans 70 to 92 (bounds exclusive).
                    int tabX = 40;
                    for (int t = 0; t < tabWidths.length; t++) {
                        if (touchXLocal > tabX && touchXLocal < tabX + tabWidths[t]) {
                            selectedTab = (byte)t;
                            break;
                        }
                        tabX = tabX + tabWidths[t] + 5;
                    }
                    // This reset and the new request happen for any tap in the bar, even one
                    // between tabs that leaves selectedTab unchanged.
                    selectedIndex = 0;
                    sendRequest(mode);
                    enabled = true;
                }

                if (slotRects != null && slotRects.length > 0) {
                    if (touchXLocal > panelX + 5 && touchXLocal < panelWidth
                            && touchYLocal > BAR_HEIGHT + 10 && touchYLocal < BAR_HEIGHT + 10 + listHeight) {
                        // Every row shares the same x and width, so row 0's rectangle tests the
                        // horizontal hit for all rows.
                        if (touchXLocal > slotRects[0] && touchXLocal < slotRects[0] + slotRects[2]) {
                            int off = 0;
                            for (int s = 0; s < slotRects.length / 4; s++) {
                                // Bounds are strict, so a tap on the edge of a row selects
                                // nothing; the row number is offset by scrollTop to get the item
                                // index.
                                if (slotRects[off + 1] < touchYLocal && slotRects[off + 1] + slotRects[off + 3] > touchYLocal) {
                                    selectedIndex = scrollTop + s;
                                    enabled = true;
                                }
                                off += 4;
                            }
                        }

                        // Taps right of the rows hit the scrollbar: upper half scrolls up, lower half down.
                        if (scrollbarVisible && touchXLocal > slotRects[0] + slotRects[2]) {
                            // The split is at half the track height: with BAR_HEIGHT 30 and a
                            // 108-pixel track, taps at y 94 or less move up, taps below move down.
                            int midY = BAR_HEIGHT + 10 + (scrollbarHeight >> 1);
                            if (touchYLocal <= midY) {
                                selectedIndex = scrollTop - 1;
                                if (selectedIndex < 0) {
                                    selectedIndex = 0;
                                }
                                enabled = true;
                            } else if (touchYLocal > midY) {
                                // With scrollTop 4, visibleRows 5 and totalRows 12, a lower tap
                                // selects item 9, and the scrollTop adjustment below then moves
                                // the list by one row to 5.
                                selectedIndex = scrollTop + visibleRows;
                                if (selectedIndex >= totalRows) {
                                    selectedIndex = totalRows - 1;
                                }
                                enabled = true;
                            }
                        }
                    }
                }
            }

            if (mode == modeForge || mode == modeCompose) {
                // Both soft-key labels are set on every active call; mode 3 gets no left label.
                setLabels("\u83dc\u5355", "\u5173\u95ed");
            } else if (mode == modeInfo) {
                setLabels(null, "\u5173\u95ed");
            }

            // needRefresh is static, so any code can request a reload; it is cleared once the
            // request is sent and selection goes back to item 0.
            if (needRefresh) {
                sendRequest(mode);
                needRefresh = false;
                selectedIndex = 0;
            }

            if (mode == modeForge) {
                // Tab keys work only in mode 1 and wrap around; each change resets selection and
                // requests the new tab's list.
                if (ConnectTask.checkKey(22, true) || ConnectTask.checkKey(2, true)) {
                    selectedTab--;
                    if (selectedTab < 0) {
                        selectedTab = (byte)(tabNames.length - 1);
                    }
                    selectedIndex = 0;
                    sendRequest(mode);
                    enabled = true;
                } else if (ConnectTask.checkKey(21, true) || ConnectTask.checkKey(3, true)) {
                    selectedTab++;
                    if (selectedTab >= tabNames.length) {
                        selectedTab = 0;
                    }
                    selectedIndex = 0;
                    sendRequest(mode);
                    enabled = true;
                }
            }

            if (mode == modeForge) {
                if (ConnectTask.checkKey(0, true) || ConnectTask.checkKey(13, true)) {
                    // Up and down wrap: moving up from item 0 selects itemCount - 1, and moving
                    // down from the last item selects 0.
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    enabled = true;
                } else if (ConnectTask.checkKey(1, true) || ConnectTask.checkKey(19, true)) {
                    selectedIndex++;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                    enabled = true;
                }

                // Resetting the three scrolling texts after a selection change restarts their
                // scrolling from the start.
                if (enabled) {
                    nameText.reset();
                    infoText.reset();
                    requireText.reset();
                }

                // Once descriptions are loaded, the selected item's description is set on every
                // call and the change flag is cleared, so resets happen only on the call that
                // changed the selection.
                if (itemDescriptions != null && itemDescriptions.length > 0) {
                    nameText.setText(itemDescriptions[selectedIndex]);
                    enabled = false;
                }
            }

            // Compose mode has a single tab, so only the up and down keys are handled here.
            if (mode == modeCompose) {
                if (ConnectTask.checkKey(0, true) || ConnectTask.checkKey(13, true)) {
                    selectedIndex--;
                    enabled = true;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                } else if (ConnectTask.checkKey(1, true) || ConnectTask.checkKey(19, true)) {
                    selectedIndex++;
                    enabled = true;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                }

                if (enabled) {
                    nameText.reset();
                    infoText.reset();
                    requireText.reset();
                }

                if (itemDescriptions != null && itemDescriptions.length > 0) {
                    nameText.setText(itemDescriptions[selectedIndex]);
                    enabled = false;
                }
            }

            // Keeps selectedIndex inside the drawn window: with visibleRows 5, scrollTop 0 and
            // selectedIndex 7, scrollTop becomes 3; wrapping back to item 0 then sets scrollTop to
            // 0.
            if (scrollTop + visibleRows <= selectedIndex) {
                scrollTop = selectedIndex - visibleRows + 1;
            }
            if (scrollTop > selectedIndex) {
                scrollTop = selectedIndex;
            }

            nameText.scroll();
            infoText.scroll();
            requireText.scroll();
            slideRow();
        } else {
            // The call that makes the menu active handles no input.
            active = true;
            return;
        }
    }

    // Asks the server for the item list: forge mode sends the selected tab,
    // compose mode sends 3. Shows the waiting dialog in every case.
    public final void sendRequest(byte tab) {
        DataReader listPacket;
        // tab is the menu mode: 1 sends selectedTab and 2 sends the fixed value 3, in the same
        // packet type; any other value sends nothing.
        if (tab == 1) {
            listPacket = new DataReader((byte)0x15,(byte)0x48);
            try {
                listPacket.writeByte(selectedTab);
            } catch (IOException io) {
                io.printStackTrace();
            }
            ConnectTask.executeTask(listPacket);
        } else if (tab == 2) {
            listPacket = new DataReader((byte)0x15,(byte)0x48);
            try {
                listPacket.writeByte((byte)0x03);
            } catch (IOException io) {
                io.printStackTrace();
            }
            ConnectTask.executeTask(listPacket);
        }
        // The dialog stays until render sees ConnectTask.initialized set and clears it.
        com.melmelix.crown.ui3.UiManager.showDialog("\u8bf7\u7a0d\u5019...", true);
    }

    // Fills the item list from the server reply.
    public final void setItems(byte count, int[] iconIds, int[] serialIds, String[] names,
            String[] descriptions, short[] levels, short[] points, int[] strength,
            int[] agility, int[] intellect, int[] constitution, int[] spirit,
            boolean[] enabledFlags, int[] icons, byte[] tiers) {
        // Stores the argument arrays as given, so the caller must pass arrays of at least count
        // entries; they are indexed by selectedIndex and by each drawn row.
        itemCount = count;
        itemGroups = iconIds;
        itemIcons = serialIds;
        itemNames = names;
        itemDescriptions = descriptions;
        requiredLevels = levels;
        requiredPoints = points;
        requiredStrength = strength;
        requiredAgility = agility;
        requiredIntellect = intellect;
        requiredConstitution = constitution;
        requiredSpirit = spirit;
        itemEnabled = enabledFlags;
        itemIds = icons;
        itemTiers = tiers;
    }

    // Fills the recipe detail view from the server reply.
    public final void setMaterials(int costGold, String comma, byte materialCount, int[] materialIdx,
            String[] materialNames, byte[] ownedCount, byte[] neededCount) {
        // The string argument becomes the title centred at the top of the info view.
        title = comma;
        neededGold = costGold;
        this.materialCount = materialCount;
        materialIcons = materialIdx;
        this.materialNames = materialNames;
        materialOwned = ownedCount;
        materialNeeded = neededCount;
    }

    // Forge/compose: tab bar, item list, requirements box and bottom buttons.
    // Info: recipe materials with needed and owned counts, needed and owned gold.
    @Override
    public final void render(javax.microedition.ui.Graphics gfx) {
        // Each item row uses rowHeight plus 3 vertically; the selected row gets two extra outer
        // rectangles.
        if (mode == modeForge || mode == modeCompose) {
            int itemLeft;
            int column_4;
            int row;
            int column_8;
            javax.microedition.ui.Graphics c;

            if (mode == modeForge) {
                c = gfx;
                // full-screen background
                c.setColor(74802);
                c.fillRect(0F, 0F, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // top bar and its outline
                c.setColor(5912103);
                c.fillRect(0F, 0F, (float)GameCanvas.screenWidth, (float)BAR_HEIGHT);
                c.setColor(2892322);
                c.drawRect(0F, 0F, (float)(GameCanvas.screenWidth + 2), (float)BAR_HEIGHT);
                c.setColor(16559727);
                c.drawRect(0F, 1F, (float)(GameCanvas.screenWidth + 2), (float)BAR_HEIGHT);
                UiManager.mainUiImages.draw(c, 38, 1, 1);
                // tab labels, the selected one highlighted
                column_4 = 40;
                for (int tab = 0; tab < tabNames.length; tab++) {
                    int textColor = 6712688;
                    if (tab == selectedTab) {
                        textColor = 11134198;
                        c.setColor(9002575);
                        c.fillRect((float)(column_4 - 2), (float)(rowY2 + 1),
                            (float)(ConnectTask.fontMetrics.stringWidth(tabNames[tab]) + 2),
                            (float)(ConnectTask.fontHeight - 3));
                        c.setColor(16559727);
                        c.drawRect((float)(column_4 - 2), (float)(rowY2 + 1),
                            (float)(ConnectTask.fontMetrics.stringWidth(tabNames[tab]) + 2),
                            (float)(ConnectTask.fontHeight - 3));
                    }
                    UiManager.drawStyledText(c, tabNames[tab], column_4, rowY2, textColor, 2892322, 20);
                    column_4 = ConnectTask.fontMetrics.stringWidth(tabNames[tab]) + 5 + column_4;
                }
                // The list frame starts 10 pixels below the bar, and rows begin 5 pixels inside
                // it.
                column_4 = BAR_HEIGHT + 10;
                row = panelX + 8;
                Widget.drawPressedFrame(c, panelX + 5, column_4, panelWidth - 10, listHeight);
                column_8 = column_4 + 5;
            } else {
                c = gfx;
                drawSectionHeader(c, 0, 0, "\u7269\u54c1\u5408\u6210");
                column_4 = BAR_HEIGHT + 10;
                row = panelX + 8;
                Widget.drawPressedFrame(c, panelX + 5, column_4, panelWidth - 10, listHeight);
                column_8 = column_4 + 5;
            }
            // The requirements frame sits below the list, from contentTop + listHeight + 20, with
            // the same height as the list.
            Widget.drawPressedFrame(c, panelX + 5, contentTop + listHeight + 20, panelWidth - 10, listHeight);
            // With BAR_HEIGHT 30, row tops are at y 45, 73, 101 and so on, each 28 pixels apart.
            for (int i = scrollTop; i < scrollTop + visibleRows; i++) {
                c.setColor(1906751);
                c.fillRect((float)(row + 5), (float)(column_8 + 5), (float)(rowHeight - 9),
                    (float)(rowHeight - 9));
                c.setColor(3420764);
                c.drawRect((float)(row + 4), (float)(column_8 + 4), (float)(rowHeight - 8),
                    (float)(rowHeight - 8));
                c.setColor(3431901);
                c.drawRect((float)(row + 3), (float)(column_8 + 3), (float)(rowHeight - 6),
                    (float)(rowHeight - 6));
                if (i == selectedIndex) {
                    c.setColor(4068355);
                    c.drawRect((float)(row + 2), (float)(column_8 + 2), (float)(rowHeight - 4),
                        (float)(rowHeight - 4));
                    if (previewSprite != null) {
                        c.setColor(UiManager.getPaletteColor(2));
                    } else {
                        c.setColor(16773120);
                    }
                    c.drawRect((float)(row + 1), (float)(column_8 + 1), (float)(rowHeight - 2),
                        (float)(rowHeight - 2));
                    c.setColor(991291);
                    c.drawRect((float)row, (float)column_8, (float)rowHeight, (float)rowHeight);
                } else {
                    c.setColor(991291);
                    c.drawRect((float)(row + 2), (float)(column_8 + 2), (float)(rowHeight - 4),
                        (float)(rowHeight - 4));
                }
                Item.drawIcon(c, (rowHeight >> 1) + row, (rowHeight >> 1) + column_8, 3, itemIcons[i]);
                itemLeft = rowHeight + 5 + row;
                infoText.setText(itemNames[i]);
                if (itemEnabled[i]) {
                    infoText.drawAt(c, itemLeft + 5, column_8 + 2, 15792814, 991291);
                } else {
                    infoText.drawAt(c, itemLeft + 5, column_8 + 2, 8947848, 991291);
                }
                row = panelX + 8;
                column_8 += rowHeight + 3;

                // Requirements of the selected item.
                int textX = panelX + 15;
                int textY = contentTop + listHeight + 30;
                int lineStep = ConnectTask.fontHeight + 5;
                // Lines are packed without spacing on screens 240 pixels high or less.
                if (GameCanvas.screenHeight <= 240) {
                    lineStep = ConnectTask.fontHeight;
                }
                nameText.drawAt(c, textX, textY, 15792814, 991291);
                UiManager.drawOutlinedText(c, "\u9700\u7b49\u7ea7\uff1a" + (int) requiredLevels[selectedIndex], textX, textY + lineStep, 16777215, 991291);
                int leftOffset;
                // The left column has name, level, then strength and agility only when non-zero;
                // agility moves up one line when strength is 0.
                if (requiredStrength[selectedIndex] != 0) {
                    leftOffset = lineStep + lineStep;
                    UiManager.drawOutlinedText(c, "\u9700\u529b\u91cf\uff1a" + requiredStrength[selectedIndex], textX, textY + leftOffset, 16777215, 991291);
                } else {
                    leftOffset = lineStep;
                }
                if (requiredAgility[selectedIndex] != 0) {
                    UiManager.drawOutlinedText(c, "\u9700\u7075\u654f\uff1a" + requiredAgility[selectedIndex], textX, textY + (leftOffset + lineStep), 16777215,
                            991291);
                }
                int rightX = GameCanvas.screenWidth >> 1;
                int rightY = contentTop + listHeight + 30;
                int rightOffset;
                if (requiredIntellect[selectedIndex] != 0) {
                    UiManager.drawOutlinedText(c, "\u9700\u667a\u529b\uff1a" + requiredIntellect[selectedIndex], rightX, rightY + lineStep, 16777215, 991291);
                    rightOffset = lineStep + lineStep;
                } else {
                    rightOffset = lineStep;
                }
                if (requiredConstitution[selectedIndex] != 0) {
                    UiManager.drawOutlinedText(c, "\u9700\u4f53\u9b44\uff1a" + requiredConstitution[selectedIndex], rightX, rightY + rightOffset, 16777215, 991291);
                    rightOffset += lineStep;
                }
                if (requiredSpirit[selectedIndex] != 0) {
                    UiManager.drawOutlinedText(c, "\u9700\u7cbe\u795e\uff1a" + requiredSpirit[selectedIndex], rightX, rightY + rightOffset, 16777215, 991291);
                }
            }
            // scrollbar track and thumb
            row = panelX + 5;
            // Track and thumb start 15 pixels below the bar, level with the first row.
            column_8 = BAR_HEIGHT + 15;
            if (scrollbarVisible) {
                c.setColor(991291);
                c.fillRect((float)(panelWidth + row - 10 - 18), (float)column_8, 13.0F, (float)scrollbarHeight);
                // With a 108-pixel track, scrollStep 9 and visibleRows 4, the thumb is 34 pixels
                // high; at scrollTop 8 it starts 73 pixels down and ends at 107, inside the track.
                int thumbY = column_8 + scrollTop * scrollStep;
                c.setColor(16748310);
                c.fillRect((float)(row + panelWidth - 10 - 17), (float)(thumbY + 1), 11.0F, (float)(visibleRows * scrollStep - 2));
            }
            // The four buttons sit side by side from buttonX; only the first label differs between
            // modes 1 and 2.
            row = buttonX;
            column_4 = buttonY;
            if (mode == modeForge) {
                drawTitledBox(c, forgeLabel, row, column_4, buttonWidth, headerHeight);
            } else {
                drawTitledBox(c, composeLabel, row, column_4, buttonWidth, headerHeight);
            }
            itemLeft = row + buttonWidth;
            drawTitledBox(c, infoLabel, itemLeft, column_4, buttonWidth, headerHeight);
            row = itemLeft + buttonWidth;
            drawTitledBox(c, detailLabel, row, column_4, buttonWidth, headerHeight);
            itemLeft = row + buttonWidth;
            drawTitledBox(c, forgetLabel, itemLeft, column_4, buttonWidth, headerHeight);
            // Clearing the flag here closes the waiting dialog once, on the first render after the
            // flag is set.
            if (ConnectTask.initialized) {
                com.melmelix.crown.ui3.UiManager.clearDialog();
                ConnectTask.initialized = false;
            }
            return;
        }
        if (mode == modeInfo) {
            javax.microedition.ui.Graphics c = gfx;
            c.setColor(74802);
            c.fillRect(0F, 0F, GameCanvas.screenWidth, GameCanvas.screenHeight);
            c.setColor(5912103);
            c.fillRoundRect(-1, rowY2 - 4, GameCanvas.screenWidth + 1, boxHeight, 2, 2);
            c.setColor(16559727);
            c.drawRoundRectOutline(-1F, (float)(rowY2 - 4), (float)(GameCanvas.screenWidth + 1), (float)boxHeight, 2.0F, 2.0F);
            if (title != null) {
                UiManager.drawOutlinedText(c, title, ((GameCanvas.screenWidth - ConnectTask.fontMetrics.stringWidth(title)) >> 1), rowY2 + 1, 11134198, 2892322);
            }
            UiManager.mainUiImages.draw(c, 38, 1, 1);
            int itemLeft = panelX;
            // Material rows start below the title box; row2 advances by rowHeight for each
            // material.
            int row2 = contentTop + boxHeight;
            int col2 = panelWidth;
            drawPressedFrame(c, itemLeft, row2, col2, panelBottom);
            int xx = itemLeft + 5;
            UiManager.drawOutlinedText(c, "\u9700\u6750\u6599", xx, row2 + 3, 16777215, 991291);
            c.setColor(16776960);
            c.drawString("\u5df2\u6709\u6570\u91cf", xx + col2 - 10, row2 + 3, 24);
            int row = panelX + 5;
            // The icon's y is computed from row2 each pass, so each material's icon, name and
            // counts move down one row.
            for (int b = 0; b < materialCount; b++) {
                int idx = materialIcons[b];
                String name = materialNames[b];
                byte owned = materialOwned[b];
                byte needed = materialNeeded[b];
                int c2 = row + 5;
                int iconY = row2 + 10 + ConnectTask.fontHeight;
                c.setColor(4668708);
                c.fillRect((float)(c2 + 3), (float)(iconY + 3), (float)(rowHeight - 5), (float)(rowHeight - 5));
                c.setColor(4068355);
                c.drawRect((float)(c2 + 2), (float)(iconY + 2), (float)(rowHeight - 4), (float)(rowHeight - 4));
                Item.drawIcon(c, (rowHeight >> 1) + c2, (rowHeight >> 1) + iconY, 3, idx);
                int textY = iconY + 3;
                UiManager.drawOutlinedText(c, name, c2 + (rowHeight << 1), textY, 15792814, 4068355);
                // Needed counts follow an "X" placed just right of the frame's middle.
                int countX = (col2 >> 1) + row + 20;
                UiManager.drawOutlinedText(c, "X", countX, textY, 15792814, 4068355);
                int cc = ConnectTask.fontMetrics.stringWidth("X") + countX;
                UiManager.drawOutlinedText(c, String.valueOf(needed), cc + 4, textY, 16777215, 991291);
                // Owned counts line up under the right-aligned header by subtracting that header's
                // width from the frame's right edge.
                int dd = row + col2 - ConnectTask.fontMetrics.stringWidth("\u5df2\u6709\u6570\u91cf");
                UiManager.drawOutlinedText(c, String.valueOf(owned), dd + 5, textY, 16777215, 991291);
                row2 = rowHeight + row2;
            }
            // The gold lines sit rowHeight + 15 below the last material, then one rowHeight apart.
            row2 = row2 + (rowHeight + 15);
            UiManager.drawOutlinedText(c, "\u9700\u8981\u91d1\u94b1\uff1a", row, row2, 13682880, 991291);
            int neededGoldX = row + ConnectTask.fontMetrics.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a");
            UiManager.drawCoinsPlain(c, neededGold, neededGoldX, row2 + 4, 0, 20);
            row2 = row2 + rowHeight;
            UiManager.drawOutlinedText(c, "\u5df2\u6709\u91d1\u94b1\uff1a", row, row2, 13682880, 991291);
            int ownedGoldX = row + ConnectTask.fontMetrics.stringWidth("\u5df2\u6709\u91d1\u94b1\uff1a");
            // The owned-gold line shows GameConfig.flags.experience.
            UiManager.drawCoinsPlain(c, GameConfig.flags.experience, ownedGoldX, row2 + 4, 0, 20);
            // The frame was already drawn with the old panelBottom, so a larger value only shows
            // on the next render.
            if (ConnectTask.fontHeight + row2 > panelBottom) {
                panelBottom = ConnectTask.fontHeight + row2;
            }
            return;
        }
    }

    /**
     * Reads totalRows and visibleRows, so it reflects the current list only after layoutRows has
     * run for it.
     */
    public final void updateScrollbar() {
        if (totalRows > visibleRows) {
            scrollbarVisible = true;
            scrollbarHeight = listHeight - 10;
            // With listHeight 120 and 12 rows, the track is first 110, scrollStep is 110 / 12 = 9,
            // and the track becomes 108, so the thumb's last position ends exactly at the track
            // end.
            scrollStep = scrollbarHeight / totalRows;
            scrollbarHeight = scrollStep * totalRows;
        } else {
            scrollbarVisible = false;
        }
    }

    /**
     * Builds slotRects for onTap's hit tests from itemCount and listHeight, and must run again
     * after each setItems.
     */
    public final void layoutRows() {
        int off = 0;
        totalRows = itemCount;
        // With listHeight 120, 120 / 27 gives 4 rows; a list of 3 items caps visibleRows at 3.
        visibleRows = listHeight / (rowHeight + 2);
        if (totalRows < visibleRows) {
            visibleRows = totalRows;
        }
        int rows = visibleRows;
        slotRects = new int[rows * 4];
        for (int i = 0; i < rows; i++) {
            slotRects[off + 0] = panelX + 8;
            // A row's top is the list frame top (BAR_HEIGHT + 10), plus a 5-pixel inset, plus i
            // row steps of rowHeight + 3, plus 3. Row 0 with BAR_HEIGHT 30 starts at y = 48.
            slotRects[off + 1] = BAR_HEIGHT + 10 + 5 + (rowHeight + 3) * i + 3;
            slotRects[off + 2] = panelWidth - 50;
            slotRects[off + 3] = rowHeight - 2;
            off += 4;
        }
    }

    /**
     * The getters below index by selectedIndex and need setItems to have run; selectedIndex must
     * be inside the arrays.
     */
    public final String getSelectedName() {
        return itemNames[selectedIndex];
    }

    public final int getSelectedId() {
        return itemIds[selectedIndex];
    }

    public final byte getSelectedTier() {
        return itemTiers[selectedIndex];
    }

    /**
     * Returns the same Item instance every time, refilled from the current selection, so a held
     * reference changes on the next call.
     */
    public final Item getSelectedSprite() {
        selectedSprite.iconId = itemIcons[selectedIndex];
        selectedSprite.serial = itemGroups[selectedIndex];
        selectedSprite.typeId = itemGroups[selectedIndex];
        return selectedSprite;
    }

    /**
     * Returns false until setItems has supplied the flags.
     */
    public final boolean isSelectedEnabled() {
        return itemEnabled != null ? itemEnabled[selectedIndex] : false;
    }
}
