/*
 * Shows another player's profile in two tabs: an info tab with the character sprite, two stat bars
 * and text rows, and an equipment tab with a 4x4 grid of item slots around a sprite preview. The
 * constructor finds the player with MapManager.findPlayerById and sizes its scrolling labels from
 * the screen width. onTap reads pointer and key state in one pass and moves the tab or grid
 * selection. It refreshes the item description and, on a confirm key, repeated tap or detail
 * button press, stores the item in SlotScreen.selectedItem and requests its details. render draws
 * the current tab, records each grid cell's rectangle in hitBoxes for onTap's hit tests, and looks
 * items up in the static itemsById table by slot index.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.actor.Npc2;
import com.melmelix.crown.actor.Player;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.ItemInfo;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import java.util.Hashtable;
import javax.microedition.ui.Graphics;

public final class PlayerInfoScreen extends Widget {
    /**
     * Static table shared by every instance, mapping a Byte slot index to an ItemInfo; findItem
     * reads it and nothing in this class adds entries.
     */
    public static Hashtable itemsById;
    /**
     * Slot index copied from selectedIndex() on every equipment-tab pass of onTap; render uses it
     * to pick the item shown in the title panel, and it holds -1 until that first happens.
     */
    private byte selectedItemId;
    private String[] tabNames;
    private int tabIndex;
    /**
     * Pixel width of each tab caption, measured once in the constructor; onTap's tap test and
     * render's highlight box both step across tabs by width + 10, so the two stay aligned.
     */
    private int[] tabWidths;
    private int tabStartX;
    private int tabY;
    private int tabRowHeight;
    /**
     * gridRows, gridCols and gridCapacity describe the slot grid; capacity equals rows times cols
     * here (16), so every cell maps to a slot.
     */
    private int gridRows;
    private int gridCols;
    private int gridCapacity;
    private Npc2 playerData;
    /**
     * Flat array of four ints per cell (x, y, width, height at slot*4 .. slot*4+3), written by
     * render on the equipment tab and tested by onTap against the pointer.
     */
    private int[] hitBoxes;
    private ScrollingText itemDescLabel;
    /**
     * While true, the left and right keys switch tabs; while false, they move the grid selection
     * instead.
     */
    private boolean tabBarFocused;
    private int selRow;
    private int selCol;
    /**
     * Cell tapped on the previous grid tap, with -1 meaning none yet; a second tap on the same
     * cell triggers the key injection in onTap.
     */
    private int lastSelRow;
    private int lastSelCol;
    private ScrollingText nicknameLabel;
    private ScrollingText guildLabel;
    private ScrollingText titleLabel;
    /**
     * Geometry of the detail button; render computes the same rectangle for drawTitledBox, so the
     * two formulas must change together.
     */
    private int detailWidth;
    private int detailHeight;
    private int detailX;
    private int detailY;
    private int cellSize;
    private int contentWidth;
    private int contentHeight;
    /**
     * Set when a tap lands inside the detail button rectangle and cleared once onTap sends the
     * detail request.
     */
    private boolean detailPressed;

    static {
        PlayerInfoScreen.itemsById = new Hashtable();
    }

    public PlayerInfoScreen(final int netId) {
        super();
        tabNames = new String[] { "\u4fe1\u606f", "\u88c5\u5907" };
        cellSize = 30;
        selectedItemId = -1;
        gridRows = 4;
        gridCols = 4;
        gridCapacity = 16;
        tabBarFocused = true;
        lastSelRow = -1;
        lastSelCol = -1;
        // Subtraction binds before the shift, so this is (screenWidth - 20) / 2; at width 240 the
        // button is 110 wide and the next line centres it at x 65.
        detailWidth = GameCanvas.screenWidth - 20 >> 1;
        detailHeight = ConnectTask.lineHeight + 6;
        detailX = GameCanvas.screenWidth - detailWidth >> 1;
        detailY = GameCanvas.screenHeight - 5 - detailHeight;
        detailPressed = false;
        // Every later label and drawing step reads this player's fields.
        playerData = MapManager.findPlayerById(netId);
        tabIndex = 0;
        tabStartX = 65;
        this.contentWidth = GameCanvas.screenWidth;
        tabY = 5;
        tabRowHeight = ConnectTask.lineHeight;
        itemDescLabel = new ScrollingText("", contentWidth - 65, 2, (byte)0);
        // halfWidth is half the screen minus a thirty-second; at width 240 that is 120 - 7 = 113,
        // with a margin of 7.
        final int halfWidth = (GameCanvas.screenWidth >> 1) - (GameCanvas.screenWidth >> 5);
        final int margin = GameCanvas.screenWidth >> 5;
        final int nickCaptionWidth = ConnectTask.fontMetrics.stringWidth("\u6635\u79f0");
        // Nickname label width is what remains right of halfWidth after the caption and 30 pixels
        // of padding.
        final int nickWidth = GameCanvas.screenWidth - halfWidth - nickCaptionWidth - 30;
        if (nicknameLabel == null) {
            nicknameLabel = new ScrollingText("", nickWidth, 1, (byte)0);
            nicknameLabel.setText(playerData.name);
        }
        // Guild width fits the left column between the margin and the caption; the title label
        // reuses it so both rows scroll in the same span.
        final int guildWidth = halfWidth - margin - ConnectTask.fontMetrics.stringWidth("\u516c    \u4f1a  ") - 3;
        if (guildLabel == null) {
            guildLabel = new ScrollingText("", guildWidth, 1, (byte)0);
            guildLabel.setText(playerData.guildName);
        }
        if (titleLabel == null) {
            titleLabel = new ScrollingText("", guildWidth, 1, (byte)0);
            titleLabel.setText(playerData.titleName);
        }
        if (tabNames != null) {
            final int length = tabNames.length;
            tabWidths = new int[length];
            for (int i = 0; i < length; ++i) {
                tabWidths[i] = ConnectTask.fontMetrics.stringWidth(tabNames[i]);
            }
        }
    }

    /**
     * Boxes the byte into a Byte key, since the table holds objects; returns null when the slot
     * has no entry.
     */
    private static ItemInfo findItem(final byte b) {
        final Object value = PlayerInfoScreen.itemsById.get(new Byte(b));
        if (value != null) {
            return (ItemInfo) value;
        }
        return null;
    }

    /**
     * Row-major slot index; in a 4x4 grid it runs 0..15, and it goes to -1 when selCol is -1 on
     * row 0, which the left-move wrap relies on.
     */
    private byte selectedIndex() {
        return (byte)(selRow * gridCols + selCol);
    }

    /**
     * Handles pointer taps, tab and grid navigation, description refresh and detail requests in
     * one pass, after the inherited onTap runs.
     */
    @Override
    public final void onTap() {
        super.onTap();
        // An armed widget deactivates and skips input; an inactive one only becomes active on this
        // call, so input is handled from the following call on.
        if (armed) {
            active = false;
            return;
        }
        if (!active) {
            active = true;
            return;
        }

        final int tapX = GameCanvas.pointerX;
        final int tapY = GameCanvas.pointerY;
        // A pointer coordinate of -1 means there is no pointer position to test.
        if (tapX != -1 && tapY != -1) {
            int offset = tabStartX;

            // Tabs are hit-tested inside the bar band with the same stepping as render; with
            // tabStartX 65 and a first caption 24 wide, tab 0 takes x 66..88 and tab 1 starts at
            // 99.
            if (tapY > 0 && tapY < BAR_HEIGHT) {
                for (byte tab = 0; tab < tabWidths.length; ++tab) {
                    if (tapX > offset && tapX < tabWidths[tab] + offset) {
                        tabIndex = tab;
                        break;
                    }
                    offset += tabWidths[tab] + 10;
                }
            }

            // A tap on a grid cell selects it; a second tap on the same cell acts like the confirm key
            if (tabIndex == 1 && (tapX > (GameCanvas.screenWidth - ((cellSize + 6) * 4) >> 1) - cellSize * 2) &&
                    (tapX < GameCanvas.screenWidth - (((GameCanvas.screenWidth - ((cellSize + 6) * 4)) >> 1) - cellSize * 2))) {
                // Grid top matches render's starting cellY; the band is (cellSize + 8) * gridRows
                // tall, 152 pixels for four rows of 30-pixel cells.
                offset = BAR_HEIGHT + 15;
                if (tapY > offset && tapY < offset + (cellSize + 8) * gridRows) {
                    int cell = 0;
                    for (byte row = 0; row < gridRows; ++row) {
                        for (byte col = 0; col < gridCols; ++col, ++cell) {
                            // cell advances in the same row-major order render uses for slot, so
                            // hitBoxes entries line up with row and col.
                            if (hitBoxes[(cell << 2) + 0] < tapX && hitBoxes[(cell << 2) + 0] + hitBoxes[(cell << 2) + 2] > tapX && hitBoxes[(cell << 2) + 1]
                                    < tapY && hitBoxes[(cell << 2) + 1] + hitBoxes[(cell << 2) + 3] > tapY) {
                                selRow = row;
                                selCol = col;
                                // The inherited changed flag tells the equipment-tab code below to
                                // reload the description text.
                                if (selRow != lastSelRow || selCol != lastSelCol) changed = true;

                                // The first tap on a cell, or a tap on a different cell, only
                                // records it; a tap repeating the recorded cell injects key 6.
                                if (lastSelRow == -1 && lastSelCol == -1 || lastSelRow != selRow || lastSelCol != selCol) {
                                    lastSelRow = selRow;
                                    lastSelCol = selCol;
                                } else {
                                    ConnectTask.setKey(6, true);
                                }
                            }
                        }
                    }
                }
            }

            // Reset on every pointer event so a press counts only for the tap that landed on the
            // button.
            this.detailPressed = false;
            if (tapY > detailY && tapY < detailY + detailHeight) {
                if (tapX > detailX && tapX < detailX + detailWidth) {
                    detailPressed = true;
                }
            }
        }

        itemDescLabel.scroll();
        guildLabel.scroll();
        nicknameLabel.scroll();
        titleLabel.scroll();

        // Switches focus between the tab bar and the item grid
        if (ConnectTask.checkKey(4, true) && tabIndex != 0) {
            // Toggling is blocked on the info tab, which has no grid to focus.
            if (tabBarFocused) {
                tabBarFocused = false;
            } else {
                tabBarFocused = true;
            }
        }
        // Left on the tab bar wraps from the first tab to the last; the soft labels drop the left
        // caption on the info tab, and the scrolling labels restart.
        if (tabBarFocused && (ConnectTask.checkKey(2, true))) {
            --tabIndex;
            if (tabIndex < 0) {
                tabIndex = tabNames.length - 1;
            }
            if (tabIndex == 0) {
                setLabels(null,
                 "\u8fd4\u56de");
            } else {
                setLabels("\u8be6\u60c5",
                 "\u8fd4\u56de");
            }
            if (nicknameLabel != null) {
                nicknameLabel.reset();
            }
            if (guildLabel != null) {
                guildLabel.reset();
            }
            if (titleLabel != null) {
                titleLabel.reset();
            }

        } else if (tabBarFocused && (ConnectTask.checkKey(3, true))) {
            ++tabIndex;
            if (tabIndex >= tabNames.length) {
                tabIndex = 0;
            }
            if (tabIndex == 0) {
                setLabels(null,
                "\u8fd4\u56de");
            } else {
                setLabels("\u8be6\u60c5",
                "\u8fd4\u56de");
            }
            if (nicknameLabel != null) {
                nicknameLabel.reset();
            }
            if (guildLabel != null) {
                guildLabel.reset();
            }
            if (titleLabel != null) {
                titleLabel.reset();
            }
        }

        if(tabIndex == 1) {
            // Keys 2 and 3 also switch tabs; tabBarFocused decides which meaning applies. From row
            // 1, col 3 a right move gives col 4 and index 8, so it wraps to row 2, col 0.
            if(!tabBarFocused && (ConnectTask.checkKey(3, true) || ConnectTask.checkKey(17, true))) {
                selCol++;
                //item overflow
                if(selectedIndex() >= gridCapacity) {
                    selCol = 0;
                    selRow = 0;
                } else {
                    //col overflow
                    if(selCol >= gridCols) {
                        selCol = 0;
                        //row goto next line
                        if(selRow < gridRows - 1) {
                            selRow++;
                        } else {
                            //row goto first row
                            selRow = 0;
                        }
                    }
                }
                changed = true;
            } else if(!tabBarFocused && (ConnectTask.checkKey(2, true) || ConnectTask.checkKey(15, true))) {
                // From 0, 0 the index becomes -1 and wraps to row 3, col 16 / 4 - 1 = 3; from row
                // 2, col 0 it wraps to row 1, col 3.
                selCol--;
                if(selectedIndex() < 0) {
                    selRow = gridRows - 1;
                    selCol = (gridCapacity / gridCols) - 1;
                } else {
                    if(selCol < 0) {
                        selCol = gridCols - 1;
                        if(selRow > 0) {
                            selRow--;
                        } else {
                            selRow = gridRows - 1;
                        }
                    }
                }
                changed = true;
            } else if(!tabBarFocused && (ConnectTask.checkKey(0, true) || ConnectTask.checkKey(13, true))) {
                // Up wraps from the top row to the bottom; the column clamp matters only when the
                // bottom row is partly filled, which 16 slots in four columns never leave.
                if(selRow > 0) {
                    selRow--;
                } else {
                    selRow = gridRows - 1;
                    if(selectedIndex() >= gridCapacity) {
                        selCol = (gridCapacity % gridCols) - 1;
                    }
                }
                changed = true;
            } else if(!tabBarFocused && (ConnectTask.checkKey(1, true) || ConnectTask.checkKey(19, true))) {
                // Down wraps from the bottom row to the top, with the same clamp for a partly
                // filled bottom row.
                if(selRow < gridRows - 1) {
                    selRow++;
                    if(selectedIndex() >= gridCapacity) {
                        selCol = (gridCapacity % gridCols) - 1;
                    }
                } else {
                    selRow = 0;
                }
                changed = true;
            }

            // Recomputed on every pass, so render always sees the cell the keys or taps last
            // chose.
            selectedItemId = selectedIndex();
            ItemInfo item = findItem(selectedItemId);
            // The description is replaced and its scroll restarted only when the selection
            // changed, then the flag is cleared so the text is set once per change.
            if(changed) {
                itemDescLabel.reset();
                if (item != null) {
                    itemDescLabel.setText(item.description);
                    changed = false;
                } else {
                    itemDescLabel.setText("");
                    changed = false;
                }
            }
            itemDescLabel.scroll();
            guildLabel.scroll();
            nicknameLabel.scroll();
            titleLabel.scroll();

            // Details are requested only when the selected slot holds an item; key presses and the
            // detail button press share this path.
            if((ConnectTask.checkKey(9, true) || ConnectTask.checkKey(4, true)
                    || detailPressed) && item != null) {
                // The item is stored in the shared SlotScreen field before the request goes out,
                // and a wait dialog is shown first; an exception is printed and the screen stays
                // as it is.
                SlotScreen.selectedItem = item;
                try {
                    com.melmelix.crown.ui3.UiManager.showDialog("\u8bf7\u7a0d\u5019...", false);
                    Item.requestItemDetail(item.typeId, item.serial);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Without an item this stays set until the next tap resets it.
                detailPressed = false;
            }
        }
    }

    /**
     * Draws the header and tab bar, then the content of the current tab; the equipment branch also
     * fills hitBoxes for onTap.
     */
    @Override
    public final void render(final Graphics graphics) {
        final int origin = 0;
        drawSectionHeader(graphics, origin, origin, "");
        // Local copy so stepping by width + 10 leaves the field untouched, matching onTap's tab
        // offsets.
        int tabStartX = this.tabStartX;
        int tabColor = 13682880;
        for (int i = 0; i < tabNames.length; ++i) {
            // Only the selected tab gets a filled box with an outline behind its caption.
            if (i == tabIndex) {
                tabColor = 16777215;
                graphics.setColor(9002575);
                graphics.fillRect(tabStartX - 2, tabY + 2, tabWidths[i] + 2, ConnectTask.fontHeight - 3);
                graphics.setColor(16559727);
                graphics.drawRect(tabStartX - 2, tabY + 2, tabWidths[i] + 2, ConnectTask.fontHeight - 3);
            } else {
                tabColor = 13682880;
            }
            UiManager.drawStyledText(graphics, tabNames[i], tabStartX, tabY + tabRowHeight - 1, tabColor, 991291, 36);
            tabStartX += tabWidths[i] + 10;
        }
        switch (tabIndex) {
            case 0: {
                // Sprite sits in the left half: at width 240, x is (120 - 18) / 2 = 51; y is half
                // the height minus 30 on screens up to 320 tall, minus 40 on taller ones.
                final int spriteX = (GameCanvas.screenWidth >> 1) - 18 >> 1;
                final int spriteY = GameCanvas.screenHeight <= 320 ? (GameCanvas.screenHeight >> 1) - 30
                        : (GameCanvas.screenHeight >> 1) - 40;
                graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Sprite sheet slots are refreshed from the player's fields before each draw, and
                // the animation advances only when spawnX is -1.
                if (active) {
                    this.playerData.sprite.sheet.helmetSlot = this.playerData.skinId;
                    this.playerData.sprite.sheet.clothSlot = this.playerData.weaponId;
                    this.playerData.sprite.sheet.weaponSlot = this.playerData.hatId;
                    this.playerData.sprite.sheet.shieldSlot = this.playerData.shieldFlag;
                    this.playerData.sprite.sheet.rideSlot = this.playerData.weaponSlot;
                    this.playerData.sprite.sheet.defaultHelmet = this.playerData.accessoryA;
                    this.playerData.sprite.sheet.defaultCloth = this.playerData.accessoryB;
                    this.playerData.sprite.sheet.defaultWeapon = this.playerData.accessoryC;
                    this.playerData.sprite.sheet.defaultShield = this.playerData.accessoryD;
                    this.playerData.sprite.sheet.defaultRide = this.playerData.accessoryE;
                    this.playerData.sprite.drawAt(graphics, spriteX, spriteY);
                    if (this.playerData.spawnX == -1) {
                        this.playerData.sprite.nextFrame();
                    }
                    graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (active) {
                        final int lineHeight = ConnectTask.lineHeight;
                        // Each bar shows its value as current/max text beside an icon.
                        final String healthText = String.valueOf(playerData.体力) + "/" + playerData.防;
                        final String manaText = String.valueOf(playerData.攻) + "/" + playerData.速度;
                        // At width 240 the bars are 117 wide starting at x 113, the same column as
                        // halfWidth in the constructor.
                        final int barWidth = (GameCanvas.screenWidth >> 1) - 3;
                        final int barX = (GameCanvas.screenWidth >> 1) - (GameCanvas.screenWidth >> 5);

                        // Health bar
                        final int healthY = lineHeight + (ConnectTask.lineHeight << 1);
                        UiManager.mainUiImages.draw(graphics, 20, barX, healthY, 0, 36);
                        UiManager.drawGlyphString(healthText, graphics, barX + 26, healthY, 36, -1);
                        graphics.setColor(991291);
                        graphics.drawRect(barX, healthY + 3, barWidth, 5.0F);
                        graphics.setColor(4680544);
                        graphics.fillRect(barX + 1, healthY + 4, barWidth - 1, 4.0F);
                        // Fill length is value * barWidth / max - 1, shaded as four 1-pixel rows;
                        // 50 of 100 with a 117-pixel bar gives 57 pixels, and below 1% nothing is
                        // filled.
                        if (playerData.体力 * 100 / playerData.防 > 0) {
                            graphics.setColor(14177844);
                            graphics.fillRect(barX + 1, healthY + 4, playerData.体力 * barWidth / playerData.防 - 1, 1.0F);
                            graphics.setColor(13764878);
                            graphics.fillRect(barX + 1, healthY + 6, playerData.体力 * barWidth / playerData.防 - 1, 1.0F);
                            graphics.setColor(9438729);
                            graphics.fillRect(barX + 1, healthY + 7, playerData.体力 * barWidth / playerData.防 - 1, 1.0F);
                            graphics.setColor(16114135);
                            graphics.fillRect(barX + 1, healthY + 5, playerData.体力 * barWidth / playerData.防 - 1, 1.0F);
                        }

                        // Mana bar
                        final int manaY = healthY + (ConnectTask.lineHeight + (ConnectTask.lineHeight >> 2));
                        UiManager.mainUiImages.draw(graphics, 21, barX, manaY, 0, 36);
                        UiManager.drawGlyphString(manaText, graphics, barX + 26, manaY, 36, -1);
                        graphics.setColor(991291);
                        graphics.drawRect(barX, manaY + 3, barWidth, 5.0F);
                        graphics.setColor(4680544);
                        graphics.fillRect(barX + 1, manaY + 4, barWidth - 1, 4.0F);
                        // Same scaling and shading as the health bar, using 攻 over 速度.
                        if (playerData.攻 * 100 / playerData.速度 > 0) {
                            graphics.setColor(2591677);
                            graphics.fillRect(barX + 1, manaY + 4, playerData.攻 * barWidth / playerData.速度 - 1, 1.0F);
                            graphics.setColor(617396);
                            graphics.fillRect(barX + 1, manaY + 6, playerData.攻 * barWidth / playerData.速度 - 1, 1.0F);
                            graphics.setColor(273275);
                            graphics.fillRect(barX + 1, manaY + 7, playerData.攻 * barWidth / playerData.速度 - 1, 1.0F);
                            graphics.setColor(14281453);
                            graphics.fillRect(barX + 1, manaY + 5, playerData.攻 * barWidth / playerData.速度 - 1, 1.0F);
                        }

                        // Small screens place the text block a fixed 75 below the mana bar; taller
                        // ones anchor it 20 below the vertical centre.
                        final int nickY;
                        if (GameCanvas.screenHeight <= 320) {
                            nickY = manaY + 75;
                        } else {
                            nickY = (GameCanvas.screenHeight >> 1) + 20;
                        }
                        final int textX = barX + 10;
                        // Frame starts a line plus 5 above the nickname row and is six font
                        // heights tall, covering both text columns.
                        Widget.drawPressedFrame(graphics, 5, nickY - ConnectTask.lineHeight - 5, GameCanvas.screenWidth - 8,
                                ConnectTask.fontHeight * 6);
                        final int nickCaptionWidth = ConnectTask.fontMetrics.stringWidth("\u6635\u79f0  ");
                        UiManager.drawStyledText(graphics, "\u6635\u79f0  ", textX, nickY, 16777215, 991291, 36);
                        if (nicknameLabel != null) {
                            nicknameLabel.drawAligned(graphics, textX + nickCaptionWidth, nickY, 15792814, 991291, 36);
                        }
                        final int teamY = nickY + ConnectTask.lineHeight;
                        // team, gender and jobCode index the name tables directly, so each must be
                        // within its table's range.
                        UiManager.drawStyledText(graphics, "\u9635\u8425  " + Player.raceNames[playerData.team], textX, teamY,
                                16777215, 991291, 36);
                        final int genderY = teamY + ConnectTask.lineHeight;
                        UiManager.drawStyledText(graphics, "\u6027\u522b  " + Player.genderNames[playerData.gender], textX, genderY,
                                16777215, 991291, 36);
                        final int classY = genderY + ConnectTask.lineHeight;
                        UiManager.drawStyledText(graphics, "\u804c\u4e1a  " + Player.classNames[playerData.jobCode], textX, classY,
                                16777215, 991291, 36);
                        final int levelY = classY + ConnectTask.lineHeight;
                        ConnectTask.fontMetrics.stringWidth("\u7b49\u7ea7  ");
                        UiManager.drawStyledText(graphics, "\u7b49\u7ea7  ", textX, levelY, 16777215, 991291, 36);
                        // The level number is drawn as glyphs 13 pixels right of the caption and 3
                        // up so it lines up with the styled text.
                        UiManager.drawGlyphString(String.valueOf(playerData.level), graphics,
                                ConnectTask.fontMetrics.stringWidth("\u7b49\u7ea7  ") + textX + 13, levelY - 3, 33, -1);

                        // Guild, title and pk records are listed in the upper left area
                        final int guildY = levelY - ConnectTask.lineHeight * 4;
                        // An empty guild name draws a longer caption instead, and the label beside
                        // it has no text to draw.
                        UiManager.drawStyledText(graphics,
                                !"".equals(playerData.guildName) ? "\u9a91\u58eb\u56e2  "
                                : "\u9a91\u58eb\u56e2  \u672a\u52a0\u5165", 15, guildY, 16751001, 991291, 36);
                        if (guildLabel != null) {
                            guildLabel.drawAligned(graphics, ConnectTask.fontMetrics.stringWidth("\u9a91\u58eb\u56e2  ") + 15, guildY, 15792814, 4068355, 36);
                        }
                        final int titleY = guildY + ConnectTask.lineHeight;
                        UiManager.drawStyledText(graphics,
                                !"".equals(playerData.titleName) ? "\u79f0    \u53f7  " : "\u79f0    \u53f7  \u65e0", 15, titleY,
                                16751001, 991291, 36);
                        if (titleLabel != null) {
                            // Offset by the guild caption width so the title text starts in the
                            // same column as the guild text.
                            titleLabel.drawAligned(graphics, ConnectTask.fontMetrics.stringWidth("\u9a91\u58eb\u56e2  ") + 15, titleY, 15792814, 4068355, 36);
                        }
                        final int winsY = titleY + ConnectTask.lineHeight;
                        ConnectTask.fontMetrics.stringWidth("pk\u80dc\u6570  ");
                        UiManager.drawStyledText(graphics, "pk\u80dc\u6570  ", 15, winsY, 65280, 991291, 36);
                        UiManager.drawGlyphString(String.valueOf(playerData.正攻), graphics,
                                ConnectTask.fontMetrics.stringWidth("pk\u80dc\u6570  ") + 15 + 13, winsY - 3, 33, -1);
                        final int rateY = winsY + ConnectTask.lineHeight;
                        ConnectTask.fontMetrics.stringWidth("pk\u80dc\u7387  ");
                        UiManager.drawStyledText(graphics, "pk\u80dc\u7387  ", 15, rateY, 65280, 991291, 36);
                        // Win rate is wins * 100 / (wins + losses) in whole percent, 30 and 10
                        // giving 75, and 0 when both are zero.
                        UiManager.drawGlyphString(String.valueOf(playerData.正攻 + playerData.防御力 != 0
                                ? playerData.正攻 * 100 / (playerData.正攻 + playerData.防御力) : 0), graphics,
                                ConnectTask.fontMetrics.stringWidth("pk\u80dc\u7387  ") + 15 + 13, rateY - 3, 33, -1);
                        final int threatY = rateY + ConnectTask.lineHeight;
                        ConnectTask.fontMetrics.stringWidth("\u7f6a\u6076\u70b9  ");
                        UiManager.drawStyledText(graphics, "\u7f6a\u6076\u70b9  ", 15, threatY, 16711680, 991291, 36);
                        UiManager.drawGlyphString(String.valueOf(playerData.危险度), graphics,
                                ConnectTask.fontMetrics.stringWidth("\u7f6a\u6076\u70b9  ") + 15 + 14, threatY - 3, 33, -1);
                    }
                }
                break;
            }
            case 1: {
                // A fresh array of 64 ints is made only while visible is set; the flag is cleared
                // after the loop, so later frames keep the same boxes.
                if (visible) {
                    hitBoxes = new int[gridRows * gridCols << 2];
                }
                // Shift binds after subtraction: at width 240 this is ((240 - 144) >> 1) - 60 =
                // -12, so each row starts at x 48 - 38 = 10.
                final int gridLeft = (GameCanvas.screenWidth - (cellSize + 6) * 4 >> 1) - cellSize * 2;
                int cellY = BAR_HEIGHT + 15;

                int cellX = cellSize * 2 + gridLeft;
                int avatarX = 0;
                int avatarY = 0;
                for (int i = 0; i < gridRows; ++i) {
                    // True for all four rows, so every row starts one cell step left of the base
                    // x.
                    if (i == 1 || i == 2 || i == 0 || i == 3) {
                        cellX -= cellSize + 8;
                    }
                    for (int j = 0; j < gridCols; ++j) {
                        final int slot = gridCols * i + j;
                        if (slot >= gridCapacity) {
                            break;
                        }
                        final ItemInfo def = findItem((byte)slot);
                        // The middle of each row is left free for the character preview
                        if ((i == 1 || i == 2 || i == 0 || i == 3) && j == 2) {
                            cellX += cellSize + 8 << 1;
                        }
                        // The preview is placed from row 3, col 1: at cellX 48 it lands at x 76 +
                        // 48 - 10 = 114, 16 above that row's top.
                        if (i == 3 && j == 1) {
                            avatarX = (cellSize + 8 << 1) + cellX - 10;
                            avatarY = cellY - 16;
                        }
                        graphics.setColor(1906751);
                        graphics.fillRect(cellX + 5, cellY + 5, cellSize - 9, cellSize - 9);
                        graphics.setColor(3420764);
                        graphics.drawRect(cellX + 4, cellY + 4, cellSize - 8, cellSize - 8);
                        graphics.setColor(3431901);
                        graphics.drawRect(cellX + 3, cellY + 3, cellSize - 6, cellSize - 6);
                        // The selected cell gets extra outlines, and the inner one's colour shows
                        // whether the slot holds an item.
                        if (i == selRow && j == selCol) {
                            graphics.setColor(4068355);
                            graphics.drawRect(cellX + 2, cellY + 2, cellSize - 4, cellSize - 4);
                            if (def != null) {
                                graphics.setColor(UiManager.getPaletteColor(2));
                            }
                            else {
                                graphics.setColor(65535);
                            }
                            final float outlineX = cellX + 1;
                            final float outlineY = cellY + 1;
                            graphics.drawRect(outlineX, outlineY, cellSize - 2, cellSize - 2);
                            graphics.setColor(4068355);
                            graphics.drawRoundRectOutline(cellX, cellY, cellSize, cellSize, 3.0f, 3.0f);
                        }
                        else {
                            graphics.setColor(4068355);
                        }
                        if (def != null) {
                            // Icon is centred in the cell.
                            def.drawItemIcon(graphics, (cellSize >> 1) + cellX, (cellSize >> 1) + cellY, 3);
                        }
                        if (visible) {
                            this.hitBoxes[slot * 4 + 0] = cellX;
                            this.hitBoxes[slot * 4 + 1] = cellY;
                            this.hitBoxes[slot * 4 + 2] = cellSize;
                            this.hitBoxes[slot * 4 + 3] = cellSize;
                        }

                        cellX += cellSize + 8;
                    }
                    // Each row restarts at the base x and moves down 38 pixels.
                    cellX = cellSize * 2 + gridLeft;
                    cellY += cellSize + 8;
                }

                // Cleared so hitBoxes is only rebuilt when visible is set again.
                visible = false;
                contentWidth = 150;
                contentHeight = 160;

                // Same slot mapping as on the info tab, without the default slots.
                this.playerData.sprite.sheet.helmetSlot = this.playerData.skinId;
                this.playerData.sprite.sheet.clothSlot = this.playerData.weaponId;
                this.playerData.sprite.sheet.weaponSlot = this.playerData.hatId;
                this.playerData.sprite.sheet.shieldSlot = this.playerData.shieldFlag;
                this.playerData.sprite.sheet.rideSlot = this.playerData.weaponSlot;
                // Frame image sits 13 left and 10 above the sprite.
                UiManager.frameImages.draw(graphics, 5, avatarX - 13,
                        avatarY - 10);

                this.playerData.sprite.drawAt(graphics, avatarX, avatarY);
                if (this.playerData.spawnX == -1) {
                    this.playerData.sprite.nextFrame();
                }

                // Panel is 50 narrower than the screen, centred (x 25 at width 240), starting 30
                // below the vertical centre.
                final int panelWidth = GameCanvas.screenWidth - 50;

                int panelX = GameCanvas.screenWidth - panelWidth >> 1;
                int panelY = (GameCanvas.screenHeight >> 1) + 30;

                ItemInfo iteminfo = findItem(selectedItemId);
                // Title text comes from selectedItemId and is rebuilt each frame, empty when the
                // slot has no item.
                ScrollingText itemTitle = iteminfo != null
                        ? new ScrollingText(iteminfo.name, GameCanvas.screenWidth >> 1, 2, (byte)0)
                        : new ScrollingText("", GameCanvas.screenWidth >> 1, 2, (byte)0);

                Widget.drawPanelWithItem(graphics, itemTitle, panelX, panelY, panelWidth, 90);
                itemDescLabel.drawAt(graphics, panelX + 8, panelY + 40, 16777215, 991291);
                // Same geometry as detailX, detailY, detailWidth and detailHeight, so onTap's
                // button test matches this box.
                final int buttonWidth = GameCanvas.screenWidth - 20 >> 1;
                final int buttonHeight = ConnectTask.lineHeight + 6;
                drawTitledBox(graphics, "\u8be6  \u60c5", GameCanvas.screenWidth - buttonWidth >> 1, GameCanvas.screenHeight - 5 - buttonHeight, buttonWidth, buttonHeight);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Lets callers tell which tab is showing: 0 for info, 1 for equipment.
     */
    public final int getTabIndex() {
        return tabIndex;
    }

    /**
     * Computed from selRow and selCol rather than selectedItemId, so it is current even before
     * onTap has run on the equipment tab; null for an empty slot.
     */
    public final ItemInfo getSelectedItem() {
        return findItem(selectedIndex());
    }
}
