/*
 * Holds one menu column: a label, a style code and one value per entry, and draw renders a single
 * entry by index according to the style. The constructor converts the raw entry strings once into
 * what each style draws, such as scrolling or paged text, Item instances, ActorRef instances or
 * bar sizes. Other styles keep their strings and parse them at draw time. Callers set fillColors
 * and borderColors, which are looked up per index while drawing, and selectedIndex only affects
 * style 12.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.actor.Npc2;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.ui.ScrollingText;
import com.melmelix.crown.ui.SlotScreen;
import com.melmelix.crown.ui.TextPager;
import java.util.Vector;
import javax.microedition.ui.Graphics;

public final class MenuItem {

    /**
     * Style code set by the constructor; draw switches on it, and codes without a case draw
     * nothing.
     */
    public int type;
    public String label;
    /**
     * One element per constructor entry; its runtime type depends on the style: String,
     * ScrollingText, TextPager, Item, ActorRef or null.
     */
    public Object[] values;
    public int selectedIndex;
    /**
     * Optional per-entry fill colors. colorsFor falls back to a default past its end, but style 13
     * bars index it directly, so it needs an element for each bar.
     */
    public int[] fillColors;
    public int[] borderColors;
    /**
     * Used by style 13 only: widths holds each bar's filled length and heights its full length,
     * both in pixels.
     */
    private int[] widths;
    private int[] heights;

    /**
     * itemWidth is the pixel width available to each entry and sets text wrapping and bar length.
     * Entries for styles 8, 9, 13, 14 and 21 are comma-separated numbers, and a field that is not
     * an integer makes Integer.parseInt throw out of the constructor.
     */
    public MenuItem(String label, String[] entries, int style, int itemWidth) {
        this.type = 0;
        this.label = label;
        this.values = new Object[entries.length];
        // For these styles values becomes the entries array itself, not a copy, so the strings are
        // drawn as given and the array allocated above is dropped.
        if (style == 1 || style == 2 || style == 12) {
            this.values = entries;
        } else {
            System.arraycopy(entries, 0, this.values, 0, entries.length);
        }
        this.widths = new int[entries.length];
        this.heights = new int[entries.length];
        this.type = style;
        Vector stack = new Vector();
        int i = 0;
        while (i < this.values.length) {
            // Plain style-0 text becomes a scroller when wider than itemWidth - 12 and a TextPager
            // otherwise; labels starting with desc, appenddesc or taskdesc keep raw strings, which
            // draw as outlined text.
            if (style == 0
                    && !label.startsWith("desc")
                    && !label.startsWith("appenddesc")
                    && !label.startsWith("taskdesc")) {
                String description = this.values[i].toString();
                if (ConnectTask.fontMetrics.stringWidth(description) > itemWidth - 12) {
                    ScrollingText scrollingText = new ScrollingText(
                            description,
                            itemWidth - 12,
                            2,
                            (byte) 0);
                    stack.setSize(0);
                    // "#<n> " markers are replaced by blanks and drawn as emote icons
                    if (description.indexOf("#") != -1) {
                        // Every '#' position is recorded first and then handled from last to
                        // first, so rewriting the text after a marker leaves the earlier recorded
                        // positions valid.
                        int cursor = 0;
                        while (cursor < description.length()) {
                            if (description.charAt(cursor) == '#') {
                                stack.addElement(new Integer(cursor));
                            }
                            cursor++;
                        }
                        Vector stack3 = new Vector();
                        int markIdx = stack.size() - 1;
                        while (markIdx >= 0) {
                            try {
                                int intValue = ((Integer) stack.elementAt(markIdx))
                                        .intValue();
                                // A marker runs from '#' to the next space, and the number between
                                // them is the emote sequence. For "hi #5 there" the '#' is at 3,
                                // end is 5 and the sequence is 5; the text becomes "hi " plus
                                // three blanks plus " there", and the icon x is the width of "hi "
                                // plus 3. A marker with no later space or a non-numeric body
                                // throws here and is dropped, leaving its text as it was.
                                int end = description.indexOf(" ", intValue + 1);
                                int seq = Integer.parseInt(description.substring(intValue + 1, end).trim());
                                description = description.substring(0,
                                        intValue) + "   " + description.substring(end);
                                FrameCursor shape = FrameCursor.create(UiManager.emoteFaceActionSet,
                                        0, 0, 0, true);
                                shape.setSequence(seq);
                                int width = ConnectTask.fontMetrics.stringWidth(description.substring(0,
                                        intValue))
                                        + 3;
                                Vector stack2 = new Vector();
                                stack2.addElement(shape);
                                stack2.addElement(new Integer(width));
                                // Each icon is a two-element Vector holding the FrameCursor and
                                // its x offset in pixels from the start of the text, the layout
                                // ScrollingText.drawAligned reads.
                                stack3.addElement(stack2);
                            } catch (Exception exception) {
                                stack.removeElementAt(markIdx);
                            }
                            markIdx--;
                        }
                        // The scroller is rebuilt from the rewritten text so its measured width
                        // includes the blanks that stand in place of the markers.
                        scrollingText = new ScrollingText(
                                description,
                                itemWidth - 12,
                                2,
                                (byte) 0);
                        scrollingText.enableIcons();
                        scrollingText.setIcons(stack3);
                    }
                    this.values[i] = scrollingText;
                } else {
                    TextPager textPager = new TextPager(description, itemWidth - 2, ConnectTask.lineHeight);
                    this.values[i] = textPager;
                }
            } else if (style == 8 || style == 9) {
                // Entries are "typeId,iconId,count", with count narrowed to a byte. A found Item
                // is used as is; otherwise a placeholder of type 1 carries just the two ids.
                String[] splitString0 = ConnectTask.splitString(entries[i], ",");
                int typeId = Integer.parseInt(splitString0[0]);
                int frameIdx = Integer.parseInt(splitString0[1]);
                int count = Integer.parseInt(splitString0[2]);
                Item item = GameConfig.flags.findSkillByPos(typeId, (byte) count);
                if (item == null) {
                    item = new Item();
                    item.typeId = typeId;
                    item.iconId = frameIdx;
                    item.type = 1;
                }
                this.values[i] = item;
            } else {
                if (style != 13) {
                    if (style == 14) {
                        // Entries are "overlay,direction", with the direction narrowed to a byte.
                        String[] splitString = ConnectTask.splitString(entries[i], ",");
                        int overlay = Integer.parseInt(splitString[0]);
                        int dir = Integer.parseInt(splitString[1]);
                        ActorRef actor = new ActorRef();
                        actor.overlay = overlay;
                        actor.direction = (byte) dir;
                        this.values[i] = actor;
                    } else if (style == 21) {
                        String[] splitString2 = ConnectTask.splitString(entries[i], ",");
                        // Entries with fewer than three fields become null, and drawing skips
                        // them.
                        if (splitString2.length < 3) {
                            this.values[i] = null;
                        } else {
                            int typeId2 = Integer.parseInt(splitString2[0]);
                            int iconId = Integer.parseInt(splitString2[1]);
                            Item item2 = SlotScreen.findItem(typeId2, (byte) Integer.parseInt(splitString2[2]));
                            if (item2 == null) {
                                item2 = new Item();
                                item2.typeId = typeId2;
                                item2.iconId = iconId;
                                item2.type = 1;
                            }
                            this.values[i] = item2;
                        }
                    }
                } else {
                    // Entries are "value,max". The full bar length is itemWidth - 8 and the filled
                    // length is value scaled to it, so "30,60" with itemWidth 108 gives heights
                    // 100 and widths 50. A max of 0 makes the integer division throw.
                    String[] splitString3 = ConnectTask.splitString(entries[i], ",");
                    this.widths[i] = Integer.parseInt(splitString3[0]);
                    this.heights[i] = Integer.parseInt(splitString3[1]);
                    int iconWidth = itemWidth - 8;
                    this.widths[i] = this.widths[i] * iconWidth / this.heights[i];
                    this.heights[i] = iconWidth;
                    // Every index gets the first entry; style 13 drawing reads only widths,
                    // heights and fillColors.
                    this.values[i] = entries[0];
                }
            }
            i++;
        }
    }

    /**
     * Returns {text color, outline color} for an entry. Unfocused entries get gray whatever
     * fillColors holds, and a null array or an index past its end uses the built-in default.
     */
    private int[] colorsFor(int index, boolean focused) {
        int fillColor = fillColors != null && fillColors.length > index ? fillColors[index] : 0xD0C8C0;
        int color = !focused ? 0x888888 : fillColor;
        int borderColor = borderColors != null && borderColors.length > index ? borderColors[index] : 0x0F203B;
        return new int[] { color, borderColor };
    }

    /**
     * Draws entry index inside the cell (x, y, width, height). Styles 2, 3, 4 and 5 parse their
     * stored string here, so a non-numeric value throws NumberFormatException during drawing.
     */
    public final void draw(Graphics graphics, int x, int y, int width, int height, int index, boolean focused) {
        switch (this.type) {
            case 0:
                int[] colors = colorsFor(index, focused);
                int color = colors[0];
                int borderColor = colors[1];
                // setWidth resizes the scroller's clip box and scroll bound to the current cell on
                // every draw.
                if (this.values[index] instanceof ScrollingText) {
                    ((ScrollingText) this.values[index]).setWidth(width);
                    ((ScrollingText) this.values[index]).drawAt(graphics, x + 2, y + 1,
                            color, borderColor);
                } else if (this.values[index] instanceof TextPager) {
                    ((TextPager) this.values[index]).drawColored(graphics, x + 2, y + 1,
                            color, borderColor);
                } else {
                    UiManager.drawOutlinedText(
                            graphics,
                            this.values[index].toString(),
                            x + 2,
                            y + 1,
                            color,
                            borderColor);
                }
                break;
            case 1:
                UiManager.drawGlyphString(this.values[index].toString(),
                        graphics,
                        x + (width >> 1),
                        y + (height >> 1),
                        3,
                        -1);
                break;
            case 2:
                // A negative icon id leaves the cell empty.
                int iconId = Integer.parseInt(this.values[index].toString());
                if (iconId >= 0) {
                    UiManager.mainUiImages.draw(graphics,
                            iconId,
                            x + (width >> 1),
                            y + (height >> 1),
                            0,
                            3);
                }
                break;
            case 3:
                // The amount is parsed from the stored string and drawn 5 pixels inside the right
                // edge, centered vertically.
                UiManager.drawCoinsPlain(graphics,
                        Integer.parseInt(this.values[index].toString()),
                        x + width - 5,
                        y + (height >> 1),
                        0,
                        10);
                break;
            case 5:
                // The value is a player id, and nothing is drawn when MapManager has no such
                // player.
                Npc2 npc2 = MapManager.findPlayerById(Integer.parseInt(this.values[index].toString()));
                if (npc2 != null) {
                    if (GameConfig.questList.current == npc2) {
                        UiManager.mainUiImages.draw(
                                graphics, 26, x, y + (height >> 1), 0, 6);
                        // The party leader icon shifts the facing sprite to the right.
                        x += UiManager.mainUiImages.getFrameWidth(26) + 1;
                    }
                    // Directions 1, 2 and 3 map to frames 0, 3 and 19; any other direction draws
                    // no facing sprite.
                    switch (npc2.getDirection()) {
                        case 1:
                            UiManager.emoteActionSet.drawFrame(graphics, 0, x, y + height);
                            break;
                        case 2:
                            UiManager.emoteActionSet.drawFrame(graphics, 3, x, y + height);
                            break;
                        case 3:
                            UiManager.emoteActionSet.drawFrame(graphics, 19, x, y + height);
                            break;
                    }
                }
                break;
            case 4:
                Npc2 npc22 = MapManager.findPlayerById(Integer.parseInt(this.values[index].toString()));
                if (npc22 != null) {
                    // A missing player is shown as frame 56 of the main UI images.
                    npc22.paintAt(graphics, x + 15, y - 2);
                } else {
                    UiManager.mainUiImages.draw(graphics,
                            56,
                            x + 15,
                            y + 5);
                }
                break;
            case 8:
            case 21:
                Item item = (Item) this.values[index];
                // Null items, from style-21 entries with too few fields, are skipped.
                if (item != null) {
                    item.drawItemIcon(graphics,
                            x,
                            y + (height >> 1),
                            6);
                }
                break;
            case 9:
                Item item2 = (Item) this.values[index];
                // Shows the item's stack count, or 0 when the entry is null.
                UiManager.drawGlyphString(String.valueOf(item2 != null ? (int) item2.stackCount : 0),
                        graphics,
                        x,
                        y + (height >> 1),
                        6,
                        -1);
                break;
            case 10:
                // Only null entries draw anything; any other value leaves the cell blank.
                if (this.values[index] == null) {
                    UiManager.monsterActionSet.drawCentered(graphics, x, y - 2);
                }
                break;
            case 11:
                UiManager.mainUiImages.draw(graphics, 23, x, y + (height >> 1), 0, 6);
                // The label starts 2 pixels after frame 23, whatever that frame's width is.
                int labelX = x + (UiManager.mainUiImages.getFrameWidth(23) + 2);
                UiManager.drawGlyphString(this.values[index].toString(),
                        graphics,
                        labelX,
                        y + (height >> 1),
                        6,
                        -1);
                break;
            default:
                break;
            case 12:
                UiManager.drawGlyphString(this.values[index].toString(),
                        graphics,
                        x + (width >> 1),
                        y + (height >> 1),
                        3,
                        -1);
                // The selected entry's end icons use flag 0 and the others 32; the right icon also
                // sets bit 2, which gives 2 or 34.
                UiManager.drawStatusIcon(graphics,
                        x + 7,
                        y + (height >> 1),
                        index == this.selectedIndex ? 0 : 32);
                UiManager.drawStatusIcon(graphics,
                        x + width - 7,
                        y + (height >> 1),
                        (index == this.selectedIndex ? 0 : 32) | 2);
                break;
            case 15:
                int[] colors2 = colorsFor(index, focused);
                int fillColor = colors2[0];
                int borderColor2 = colors2[1];
                int textWidth = ConnectTask.fontMetrics.stringWidth(this.values[index].toString());
                // The shift applies after the subtraction, which centers the text: width 100 and
                // text width 40 start it at x + 30.
                UiManager.drawOutlinedText(graphics,
                        this.values[index].toString(),
                        x + (width - textWidth >> 1),
                        y + 1,
                        fillColor,
                        borderColor2);
                UiManager.drawStatusIcon(graphics,
                        x,
                        y + (height >> 1),
                        0);
                UiManager.drawStatusIcon(graphics,
                        x + width,
                        y + (height >> 1),
                        2);
                break;
            case 13:
                // The outline spans heights[index] pixels, and y + (height - 7 >> 1) centers the
                // 7-pixel-tall bar, so a 20-pixel cell puts its top at y + 6.
                graphics.setColor(0x2838);
                graphics.drawRect(x + 2,
                        y + (height - 7 >> 1),
                        heights[index],
                        6.0F);
                // The fill sits 1 pixel inside the outline and is skipped when its width would be
                // zero or less.
                if (widths[index] > 1) {
                    graphics.setColor(fillColors[index]);
                    graphics.fillRect(x + 3,
                            y + (height - 7 >> 1) + 1,
                            widths[index] - 1,
                            5.0F);
                }
                break;
        }
    }
}
