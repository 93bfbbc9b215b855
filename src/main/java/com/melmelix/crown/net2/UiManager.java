/*
 * Holds the shared UI sprites and action sets as static fields, which loadResources fills, and
 * gives drawing helpers that read them. Number strings are drawn glyph by glyph from the
 * small-number sprite. measureText computes their width from the same frame table, so callers can
 * centre or right-align them. The coin routines split an amount into base-100 parts and pair each
 * number with an icon frame of mainUiImages. Text helpers stack offset draws through
 * drawTextWithOutline, and non-opaque fills reuse a cached pixel row or overlay strip.
 * loadResources must run before any helper that reads smallNumberImages or mainUiImages, since
 * those fields stay null until it runs.
 */
package com.melmelix.crown.net2;

import com.melmelix.crown.actor.Actor;
import com.melmelix.crown.battle.BattleManager;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.core.ResourceArchive;
import com.melmelix.crown.model.ScriptVm;
import com.melmelix.crown.sprite.EquipSprite;
import com.melmelix.crown.sprite.Sprite;
import com.melmelix.crown.ui.TextPager;
import com.melmelix.crown.ui.Widget;

import java.util.Random;

import javax.microedition.ui.Graphics;
import javax.microedition.ui.BitmapImage;

public final class UiManager {

    public static EquipSprite emoteActionSet;
    public static EquipSprite monsterActionSet;
    public static EquipSprite objectActionSet;
    public static EquipSprite npcActionSet;

    public static Sprite dieImages;
    public static Sprite petImages;

    /**
     * Values returned by getFlagValue, one per flag bit; bit 25 has no field and maps to -1 there.
     */
    public static int flagValueBit20;
    public static int flagValueBit21;
    public static int flagValueBit22;
    public static int flagValueBit24;
    public static int flagValueBit27;
    public static int extraFlagValue;
    public static int flagValueBit26;
    public static int flagValueBit28;
    public static int flagValueBit29;
    public static int flagValueBit31;
    public static int flagValueBit30;
    public static int flagValueBit19;
    public static int flagValueBit18;

    public static int[][] layoutTable;

    private static Sprite equipShadowImages;
    private static Sprite smallNumberImages;

    /**
     * One row of ARGB pixels reused by fillColorRect; its length is the last width drawn and
     * element 0 the last colour, and together they decide whether it is rebuilt.
     */
    private static int[] tintBuffer;

    public static EquipSprite emoteFaceActionSet;
    public static EquipSprite levelUpActionSet;

    public static Sprite sysMenuImages;
    public static Sprite mainUiImages;
    public static Sprite frameImages;
    public static Sprite pointerImages;
    public static Sprite arrowImages;
    public static Sprite campLogoImages;
    public static Sprite doorImages;
    public static Sprite doorInstanceImages;
    public static Sprite defaultIconImages;
    public static Sprite battleSelectImages;
    public static Sprite npcTouchImages;

    public static int tickCounter = 0;
    /**
     * Passed by drawOutlinedText as the anchor argument, not as the outline style.
     */
    private static int defaultOutlineStyle = 20;

    public static EquipSprite reserveActionFirst = null;
    public static EquipSprite reserveActionSecond = null;
    public static EquipSprite reserveActionThird = null;
    public static EquipSprite reserveActionFourth = null;
    public static EquipSprite reserveActionFifth = null;
    public static EquipSprite reserveActionSixth = null;
    public static EquipSprite reserveActionSeventh = null;
    public static EquipSprite reserveActionEighth = null;
    public static EquipSprite reserveActionNinth = null;
    public static EquipSprite reserveActionTenth = null;
    public static EquipSprite reserveActionEleventh = null;
    public static EquipSprite reserveActionTwelfth = null;

    /**
     * Seeded from the clock, so randomRange sequences differ between runs.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * An index at or past the palette's end falls back to entry 0, so idx 9 returns
     * colorPalette[0]; a negative idx is not caught and throws ArrayIndexOutOfBoundsException.
     */
    public static int getPaletteColor(int idx) {
        if (idx < colorPalette.length) {
            return colorPalette[idx];
        } else {
            return colorPalette[0];
        }
    }

    /**
     * Returns a value in [min, max): for min 3 and max 7 the modulus of 4 yields 0..3, giving
     * 3..6. An empty or inverted range returns min.
     */
    public static int randomRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        return (Math.abs(random.nextInt()) % (max - min)) + min;
    }

    /**
     * Draws the gold, silver and copper groups at three separate right edges (startX, endX,
     * lineWidth) rather than in a row. Each number starts its width plus 10 px left of its edge,
     * and its icon starts 10 px left of the edge. Gold and silver are skipped when their strings
     * are empty, while copper is always drawn. The returned width adds icon and number widths plus
     * 5 px padding.
     */
    public static int drawCoins(Graphics g, int amount, int startX, int endX, int lineWidth, int y) {
        // split the amount into gold, silver and copper parts
        int remainder = amount % 100;
        // Base-100 split: 12345 gives remainder 45, midPart 23 and topPart 1.
        int midPart = (amount / 100) % 100;
        int topPart = amount / 10000;

        String remainderStr = (remainder == 0) ? "" : String.valueOf(remainder);
        // The silver string stays non-empty whenever there is gold, so 10005 shows "0" silver
        // between the gold and copper groups.
        String midPartStr = (midPart == 0 && topPart == 0) ? "" : String.valueOf(midPart);
        String topPartStr = (topPart == 0) ? "" : String.valueOf(topPart);

        Sprite icons = mainUiImages;

        // Icon widths come from mainUiImages frames 7, 8 and 9 and are cached in static fields; a
        // width that measures 0 is measured again on every call.
        if (goldIconWidth == 0) {
            goldIconWidth = icons.getFrameWidth(7);
        }
        if (silverIconWidth == 0) {
            silverIconWidth = icons.getFrameWidth(8);
        }
        if (copperIconWidth == 0) {
            copperIconWidth = icons.getFrameWidth(9);
        }

        int goldWidth = goldIconWidth;
        int silverWidth = silverIconWidth;
        int copperWidth = copperIconWidth;

        int totalWidth = 0;

        boolean hasTopIcon = true;
        if (topPartStr.equals("")) {
            goldWidth = 0;
            hasTopIcon = false;
        }

        boolean hasMidIcon = true;
        if (midPartStr.equals("")) {
            silverWidth = 0;
            hasMidIcon = false;
        }

        // The copper number is taken from remainder itself, so it is drawn as "0" even when
        // remainderStr is empty.
        String digitStr = String.valueOf(remainder);

        int topNumWidth = measureText(topPartStr);
        int midNumWidth = measureText(midPartStr);
        int digitWidth = measureText(digitStr);

        totalWidth = silverWidth + goldWidth + copperWidth
                + topNumWidth + midNumWidth + digitWidth + 5;

        g.setColor(0);

        if (hasTopIcon) {
            int drawX = startX - (topNumWidth + 10);
            drawGlyphString(topPartStr, g, drawX, y, 36, -1);
            icons.draw(g, 7, drawX + topNumWidth, y, 0, 36);
        }

        if (hasMidIcon) {
            int drawX = endX - (midNumWidth + 10);
            drawGlyphString(midPartStr, g, drawX, y, 36, -1);
            icons.draw(g, 8, drawX + midNumWidth, y, 0, 36);
        }

        {
            int drawX = lineWidth - (digitWidth + 10);
            drawGlyphString(digitStr, g, drawX, y, 36, -1);
            icons.draw(g, 9, drawX + digitWidth, y, 0, 36);
        }

        return totalWidth;
    }

    /**
     * Lays the shown groups out left to right from one start point and returns the row width.
     * Anchor bit 1 shifts x left by half that width and bit 8 by the full width. Either bit is
     * then cleared and bit 4 set, so each glyph and icon is placed from its left edge while x
     * advances.
     */
    public static int drawCoins(Graphics g, int amount, int x, int y, int color, int anchor, boolean showAll) {
        int remainder = amount % 100;
        int midPart = (amount / 100) % 100;
        int topPart = amount / 10000;

        String remainderStr = (remainder == 0) ? "" : String.valueOf(remainder);
        String midPartStr = (midPart == 0 && topPart == 0) ? "" : String.valueOf(midPart);
        String topPartStr = (topPart == 0) ? "" : String.valueOf(topPart);

        boolean showLow = false;
        boolean showMid = true;
        boolean showHigh = true;

        Sprite icons = mainUiImages;

        if (goldIconWidth == 0) {
            goldIconWidth = icons.getFrameWidth(7);
        }
        if (silverIconWidth == 0) {
            silverIconWidth = icons.getFrameWidth(8);
        }
        if (copperIconWidth == 0) {
            copperIconWidth = icons.getFrameWidth(9);
        }

        int totalWidth = 0;

        int topW = goldIconWidth;
        int midW = silverIconWidth;
        int botW = copperIconWidth;

        if (midPartStr.equals("")) {
            midW = 0;
            showMid = false;
        }
        if (topPartStr.equals("")) {
            topW = 0;
            showHigh = false;
        }

        // Copper is hidden only when it is zero, a higher part is shown and showAll is false;
        // otherwise it is forced on. So amount 0 draws "0" with the copper icon, and 10000 draws
        // "1" gold and "0" silver with no copper.
        if (remainderStr.equals("") && (showMid || showHigh) && !showAll) {
            botW = 0;
            showLow = false;
        } else {
            remainderStr = String.valueOf(remainder);
            showLow = true;
        }

        // very large amounts show only the gold part
        if (topPartStr.length() >= 4 && !showAll) {
            // Four gold digits means topPart is at least 1000, i.e. an amount of 10,000,000 or
            // more; 12345678 shows only "1234" and the gold icon.
            showMid = false;
            showLow = false;
            midPartStr = "";
            remainderStr = "";
            botW = 0;
            midW = 0;
        }

        int topNumW = measureText(topPartStr);
        int midNumW = measureText(midPartStr);
        int botNumW = measureText(remainderStr);

        // The 5 px padding is counted in the returned width and in the centring shift but is never
        // drawn.
        totalWidth = topW + midW + botW + topNumW + midNumW + botNumW + 5;

        if ((anchor & 1) != 0) {
            x -= totalWidth >> 1;
            anchor &= ~1;
        } else if ((anchor & 8) != 0) {
            x -= totalWidth;
            anchor &= ~8;
        }

        anchor |= 4;
        g.setColor(color);

        if (showHigh) {
            drawGlyphString(topPartStr, g, x, y, anchor, -1);
            x += topNumW;
            icons.draw(g, 7, x, y, 0, anchor);
            x += topW;
        }
        if (showMid) {
            drawGlyphString(midPartStr, g, x, y, anchor, -1);
            x += midNumW;
            icons.draw(g, 8, x, y, 0, anchor);
            x += midW;
        }
        if (showLow) {
            drawGlyphString(remainderStr, g, x, y, anchor, -1);
            x += botNumW;
            icons.draw(g, 9, x, y, 0, anchor);
        }

        return totalWidth;
    }

    /**
     * When the record is missing or the archive constructor throws, GameCanvas.loader is
     * left as it was.
     */
    public static void loadUiArchive() {
        // Called first by loadResources, ahead of every sprite load.
        byte[] data = ScriptVm.loadRecord("ui");
        if (data != null) {
            try {
                GameCanvas.loader = new ResourceArchive(data);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws one small-number frame per character: digits use frames 0-9, the symbols % + - / : = ~
     * use frames 10-16, and any other character falls back to frame 0. Anchor bits 1 and 8 are
     * turned into a left-anchored x using measureText, as in drawCoins. A colour of -1 leaves the
     * tint alone.
     */
    public static void drawGlyphString(String text, Graphics g, int x, int y, int anchor, int color) {
        Sprite numbers = smallNumberImages;

        int totalWidth = measureText(text);

        if ((anchor & 1) != 0) {
            x -= totalWidth >> 1;
            anchor = (anchor & ~1) | 4;
        } else if ((anchor & 8) != 0) {
            x -= totalWidth;
            anchor = (anchor & ~8) | 4;
        }

        int len = text.length();
        // offsetX is where the current glyph is drawn and currentX where the next begins; for "12"
        // the "1" lands at x and the "2" at x plus the width of frame 1.
        int offsetX = 0;
        int currentX = 0;

        for (int i = 0; i < len; i++) {
            int frame = 0;
            char ch = text.charAt(i);

            if (ch > '9' || ch < '0') {
                switch (ch) {
                    case ' ':
                        // A space draws nothing and moves both positions on by the width of frame
                        // 0.
                        offsetX = numbers.getFrameWidth(0) + currentX;
                        currentX = offsetX;
                        continue;
                    case '%':
                        frame = 13;
                        break;
                    case '+':
                        frame = 10;
                        break;
                    case '-':
                        frame = 11;
                        break;
                    case '/':
                        frame = 14;
                        break;
                    case ':':
                        frame = 15;
                        break;
                    case '=':
                        frame = 16;
                        break;
                    case '~':
                        frame = 12;
                        break;
                    default:
                        frame = 0;
                        break;
                }
                currentX += numbers.getFrameWidth(frame);
            } else {
                frame = (ch - '0');
                currentX += numbers.getFrameWidth(frame);
            }

            if (color != -1) {
                numbers.animation.setTint(color);
            }
            numbers.draw(g, frame, x + offsetX, y, 0, anchor);
            offsetX = currentX;
        }
    }

    /**
     * Covers the screen by tiling one cached strip, screenWidth wide and 16 rows tall, filled with
     * a single ARGB colour. The strip is built on first use from the screenWidth of that moment.
     * Only screenHeight / 16 whole strips are drawn, so a height of 250 covers the top 240 rows.
     */
    public static void drawOverlay(Graphics g) {
        try {
            if (overlayImage == null) {
                int sliceHeight = 16;
                int[] slice = new int[GameCanvas.screenWidth * sliceHeight];
                int overlayColor = 0xC2225577;
                for (int i = 0; i < slice.length; i++) {
                    slice[i] = overlayColor;
                }
                overlayImage = BitmapImage.fromPixels(slice, GameCanvas.screenWidth, sliceHeight);
            }

            int curY = 0;
            int count = GameCanvas.screenHeight / 16;
            for (int i = 0; i < count; i++) {
                g.drawImage(overlayImage, 0.0f, curY, 20);
                curY += 16;
            }
        } catch (Exception e) {
            // Dropping the cache makes the next call rebuild the strip.
            overlayImage = null;
        }
    }

    /**
     * Draws a fixed 70 px rule: four frame-11 glyphs 8 px apart, a frame-14 glyph raised 2 px,
     * then four more frame-11 glyphs. In measureText's table these are the "-" and "/" frames.
     */
    public static void drawSeparator(Graphics g, int x, int y) {
        Sprite sprite = smallNumberImages;
        int curX = x;

        for (int i = 0; i < 4; i++) {
            sprite.draw(g, 11, curX, y);
            curX += 8;
        }
        sprite.draw(g, 14, curX, y - 2);
        curX += 6;
        for (int i = 0; i < 4; i++) {
            sprite.draw(g, 11, curX, y);
            curX += 8;
        }
    }

    /**
     * The low four bits of preset choose the value passed as the draw call's last argument. Only
     * presets 0 and 2 draw anything, using frames 10 and 12 with values 10 and 2; any other preset
     * returns without drawing.
     */
    public static final void drawStatusIcon(Graphics g, int x, int y, int preset) {
        int variant = 0;

        switch (preset & 0xF) {
            case 0:
                variant = 10;
                break;
            case 1:
                variant = 33;
                break;
            case 2:
                variant = 2;
                break;
            case 3:
                variant = 1;
                break;
            default:
                variant = 0;
                break;
        }

        if (preset == 0) {
            mainUiImages.draw(g, 10, x, y, 0, variant);
        } else if (preset == 2) {
            mainUiImages.draw(g, 12, x, y, 0, variant);
        }
    }

    /**
     * Draws a bevelled panel holding the pager's text near x, y + offsetY and flips it to stay
     * inside the given area; a null pager draws nothing.
     */
    public static void drawPopupPanel(Graphics g, TextPager pager, int x, int y,
            int offsetX, int offsetY, int areaX, int areaY, int areaWidth, int areaHeight) {
        if (pager == null) {
            return;
        }

        // One lineHeight per pager line plus 6; the box later grows by another 12 for its margins.
        int totalHeight = pager.getLineCount() * ConnectTask.lineHeight + 6;
        int totalWidth = pager.getLineWidth();

        int top = y + offsetY;

        // flip the panel above or to the left when it would leave the area
        if (top + totalHeight >= areaY + areaHeight) {
            // Example: an area from 0 with height 320, y 300, offsetY 10 and four 16 px lines
            // gives totalHeight 70 and top 310; 380 reaches 320, so top becomes 310 - 86 = 224.
            top -= offsetY + totalHeight + 6;
        }
        if (x + totalWidth >= areaX + areaWidth) {
            x = x + offsetX - (totalWidth + 6);
        }
        // A position still negative after flipping is set to a 10 px margin, not to 0.
        if (top < 0) {
            top = 10;
        }
        if (x < 0) {
            x = 10;
        }

        // Adds a 6 px margin on each side; the text below is drawn inset by the same 6 px.
        totalWidth += 12;
        totalHeight += 12;

        Widget.drawBevelBox(g, x, top, totalWidth, totalHeight, 991291, 15984063, 13411183, 20);

        pager.drawShadowed(g, x + 6, top + 6, 4068355, 12762787, true);
    }

    /**
     * With align 4, draws a bar lineHeight up from the bottom of the screen and places the title
     * at x 7. Any other align draws only the title, ending 10 px from the right edge with anchor
     * 40. Both use style + 15 as the text's y.
     */
    public static void drawTitleBar(Graphics g, String title, int style, int align) {
        if (align == 4) {
            g.setColor(5912103);
            g.fillRect(0.0f, GameCanvas.screenHeight - ConnectTask.lineHeight, GameCanvas.screenWidth, ConnectTask.fontHeight + 2);
            g.setColor(16559727);
            // The border starts at -1 and is 2 px wider than the screen, so its side edges fall
            // off-screen and only the top and bottom lines show.
            g.drawRect(-1.0f, GameCanvas.screenHeight - ConnectTask.lineHeight, GameCanvas.screenWidth + 2, ConnectTask.fontHeight + 2);
            drawStyledText(g, title, 7, style + 15, 11134198, 2892322, 36);
        } else {
            drawStyledText(g, title, GameCanvas.screenWidth - 10, style + 15, 11134198, 2892322, 40);
        }
    }

    public static void drawTextAt(Graphics g, String text, int x, int y, int anchor) {
        // Every text draw in this class passes through here, so ConnectTask.offset moves all of it
        // by the same vertical amount.
        g.drawString(text, x, y - ConnectTask.offset, anchor);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outline) {
        // defaultOutlineStyle goes in as the anchor; the outline style itself comes from
        // currentOutlineStyle through drawStyledText.
        drawStyledText(g, text, x, y, color, outline, defaultOutlineStyle);
    }

    public static void drawStyledText(Graphics g, String text, int x, int y, int color, int outline, int anchor) {
        drawTextWithOutline(g, text, x, y, color, outline, anchor, currentOutlineStyle);
    }

    /**
     * Draws the outline pass in the outline colour first, then the text in its own colour on top.
     * Style 0 draws eight copies one pixel off in every direction, style 1 the four straight
     * neighbours, and style 2 one copy at +1,+1 as a drop shadow. Other styles draw no outline. An
     * outline value of 1 skips outlining, so colour 1 cannot serve as an outline.
     */
    public static void drawTextWithOutline(Graphics g, String text, int x, int y, int color, int outline, int anchor, int style) {
        if (outline == 1) {
            g.setColor(color);
            drawTextAt(g, text, x, y, anchor);
            return;
        }

        switch (style) {
            case 0:
                g.setColor(outline);
                drawTextAt(g, text, x + 1, y - 1, anchor);
                drawTextAt(g, text, x - 1, y + 1, anchor);
                drawTextAt(g, text, x - 1, y - 1, anchor);
                drawTextAt(g, text, x + 1, y + 1, anchor);
                drawTextAt(g, text, x, y - 1, anchor);
                drawTextAt(g, text, x, y + 1, anchor);
                drawTextAt(g, text, x - 1, y, anchor);
                drawTextAt(g, text, x + 1, y, anchor);
                break;

            case 1:
                g.setColor(outline);
                drawTextAt(g, text, x, y - 1, anchor);
                drawTextAt(g, text, x, y + 1, anchor);
                drawTextAt(g, text, x - 1, y, anchor);
                drawTextAt(g, text, x + 1, y, anchor);
                break;

            case 2:
                g.setColor(outline);
                drawTextAt(g, text, x + 1, y + 1, anchor);
                break;
        }

        g.setColor(color);
        drawTextAt(g, text, x, y, anchor);
    }

    /**
     * Compares the text from the first ":" (included) up to the last ":" of each string, so
     * "a:b:c" yields ":b". A string with one ":" yields an empty segment, so "x:1" and "y:2"
     * match. A string with no ":" makes indexOf return -1 and substring throw
     * StringIndexOutOfBoundsException.
     */
    public static boolean sameSegment(String a, String b) {
        int idxA1 = a.indexOf(58);
        int idxA2 = a.lastIndexOf(58);
        String segA = a.substring(idxA1, idxA2);

        int idxB1 = b.indexOf(58);
        int idxB2 = b.lastIndexOf(58);
        String segB = b.substring(idxB1, idxB2);

        return segA.equals(segB);
    }

    public static String[] splitLines(String text) {
        return splitByChar(text, '\n');
    }

    public static String[] splitByChar(String text, char ch) {
        // Passes the character to ConnectTask.splitString as a one-character separator string.
        return ConnectTask.splitString(text, String.valueOf(ch));
    }

    /**
     * Sums small-number frame widths with the same character-to-frame table as drawGlyphString,
     * except that a space counts as a fixed 8 px. Empty text measures 0, which the coin routines
     * use for hidden groups.
     */
    public static int measureText(String text) {
        Sprite sprite = smallNumberImages;
        int len = text.length();
        int total = 0;
        int frame;

        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);

            if (c > '9' || c < '0') {
                switch (c) {
                    case ' ':
                        total += 8;
                        continue;
                    case '%':
                        frame = 13;
                        break;
                    case '+':
                        frame = 10;
                        break;
                    case '-':
                        frame = 11;
                        break;
                    case '/':
                        frame = 14;
                        break;
                    case ':':
                        frame = 15;
                        break;
                    case '=':
                        frame = 16;
                        break;
                    case '~':
                        frame = 12;
                        break;
                    default:
                        frame = 0;
                        break;
                }
            } else {
                frame = c - 48;
            }

            total += sprite.getFrameWidth(frame);
        }
        return total;
    }

    public static int drawCoinsPlain(Graphics g, int amount, int x, int y, int color, int anchor) {
        // Uses showAll false, so zero copper is hidden when a higher part shows, and amounts of
        // 10,000,000 or more show gold only.
        return drawCoins(g, amount, x, y, color, anchor, false);
    }

    /**
     * Finds an Actor by id in the source chosen by type: 0 the map, 4 the skills of
     * GameConfig.flags, and 10 and 11 BattleManager's player and friend units. Type 8 ignores id
     * and returns GameConfig.flags; any other type returns null.
     */
    public static final Actor getObjectByType(int id, int type) {
        Actor result = null;
        switch (type) {
            case 0:
                result = MapManager.find(id);
                break;
            case 4:
                result = GameConfig.flags.findSkillById(id);
                break;
            case 8:
                result = GameConfig.flags;
                break;
            case 10:
                result = BattleManager.findPlayerUnit(id);
                break;
            case 11:
                result = BattleManager.findFriendUnit(id);
                break;
        }
        return result;
    }

    /**
     * Writes each non-zero part followed by its unit character: 10203 gives 1, 2 and 3 each with a
     * suffix, and 10003 leaves out the middle part. An amount of 0 returns an empty string.
     */
    public static String formatCoins(int amount) {
        int remainder = amount % 100;
        int midPart = (amount / 100) % 100;
        int topPart = amount / 10000;

        StringBuffer sb = new StringBuffer();
        if (topPart != 0) {
            sb.append(topPart).append("\u91d1");
        }
        if (midPart != 0) {
            sb.append(midPart).append("\u94f6");
        }
        if (remainder != 0) {
            sb.append(remainder).append("\u94dc");
        }
        return sb.toString();
    }

    /**
     * Must run before the drawing helpers, since it fills every sprite field that measureText and
     * the glyph and coin routines read. It also fills the emote, monster, object, NPC, level-up
     * and face action sets. Each Sprite gets animation.prepare() right after it is built.
     */
    public static void loadResources() {
        loadUiArchive();

        petImages = new Sprite("/pet.idg");
        petImages.animation.prepare();

        equipShadowImages = new Sprite("/equipshodow.idg");
        equipShadowImages.animation.prepare();

        arrowImages = new Sprite("/arrow.idg");
        arrowImages.animation.prepare();

        smallNumberImages = new Sprite("/numsmall.idg");
        smallNumberImages.animation.prepare();

        pointerImages = new Sprite("/pointer.idg");
        pointerImages.animation.prepare();

        battleSelectImages = new Sprite("/battleSelet.idg");
        battleSelectImages.animation.prepare();

        sysMenuImages = new Sprite("/sysMenu.idg");
        sysMenuImages.animation.prepare();

        mainUiImages = new Sprite("/uimain.idg");
        mainUiImages.animation.prepare();

        frameImages = new Sprite("/uiframe.idg");
        frameImages.animation.prepare();

        campLogoImages = new Sprite("/camplogo.idg");
        campLogoImages.animation.prepare();

        doorImages = new Sprite("/door.idg");
        doorImages.animation.prepare();

        doorInstanceImages = new Sprite("/doorInstance.idg");
        doorInstanceImages.animation.prepare();

        defaultIconImages = new Sprite("/defaultIcon.idg");
        defaultIconImages.animation.prepare();

        dieImages = new Sprite("/die.idg");
        dieImages.animation.prepare();

        npcTouchImages = new Sprite("/npctouch.idg");
        npcTouchImages.animation.prepare();

        emoteActionSet = new EquipSprite(GameCanvas.loadResource("/emote.act", false), false);
        // The emote, level-up and emote-face sets are hidden once loaded, while the monster,
        // object and NPC sets get resetParts instead.
        emoteActionSet.hide();

        monsterActionSet = new EquipSprite(GameCanvas.loadResource("/defmonster.act", false), false);
        objectActionSet = new EquipSprite(GameCanvas.loadResource("/defobject.act", false), false);
        npcActionSet = new EquipSprite(GameCanvas.loadResource("/npc.act", false), false);

        monsterActionSet.resetParts();
        objectActionSet.resetParts();
        npcActionSet.resetParts();

        levelUpActionSet = new EquipSprite(GameCanvas.loadResource("/levelup.act", false), false);
        levelUpActionSet.hide();

        emoteFaceActionSet = new EquipSprite(GameCanvas.loadResource("/emoteface.act", false), false);
        emoteFaceActionSet.hide();
    }

    /**
     * Draws numbers with BattleManager.redNumAnim and draws nothing while that sprite is null. Its
     * frame order differs from the small-number sprite: digits 1-9 use frames 0-8 and 0 uses frame
     * 9, "+" and "-" use frames 10 and 11, and other characters draw frame 0. Alignment still uses
     * measureText, which measures with the small-number sprite.
     */
    public static void drawSmallText(String text, Graphics g, int x, int y, int anchor, int color) {
        Sprite sprite = BattleManager.redNumAnim;
        if (sprite == null) {
            return;
        }

        int totalWidth = measureText(text);

        if ((anchor & 1) != 0) {
            x -= totalWidth >> 1;
            anchor = (anchor & ~1) | 4;
        } else if ((anchor & 8) != 0) {
            x -= totalWidth;
            anchor = (anchor & ~8) | 4;
        }

        int len = text.length();
        int offsetX = 0;
        int currentX = 0;

        for (int i = 0; i < len; i++) {
            int frame;
            char ch = text.charAt(i);

            if (ch < '0' || ch > '9') {
                switch (ch) {
                    case ' ':
                        offsetX = sprite.getFrameWidth(0) + currentX;
                        currentX = offsetX;
                        continue;
                    case '+':
                        currentX += sprite.getFrameWidth(10);
                        frame = 10;
                        break;
                    case '-':
                        currentX += sprite.getFrameWidth(11);
                        frame = 11;
                        break;
                    default:
                        frame = 0;
                        break;
                }
            } else {
                // digits 1-9 use frames 0-8, digit 0 uses frame 9
                frame = (ch - 48) - 1;
                if (frame < 0) {
                    frame = 9;
                }
                currentX += sprite.getFrameWidth(frame);
            }

            if (color != -1) {
                sprite.animation.setTint(color);
            }
            sprite.draw(g, frame, x + offsetX, y, 0, anchor);
            offsetX = currentX;
        }
    }

    /**
     * Returns the value for the first set bit in a fixed priority order: bits 20, 21, 22, 24, 25,
     * 26 to 29, 31, 30, 19, then 18. Bit 25 yields -1, and flags with none of these bits, bit 23
     * alone included, yield 0. For example, 0x00300000 has bits 20 and 21 set and returns
     * flagValueBit20.
     */
    public static int getFlagValue(int flags) {
        int result = 0;
        if ((0x100000 & flags) != 0) {
            result = flagValueBit20;
        } else if ((0x200000 & flags) != 0) {
            result = flagValueBit21;
        } else if ((0x400000 & flags) != 0) {
            result = flagValueBit22;
        } else if ((0x1000000 & flags) != 0) {
            result = flagValueBit24;
        } else if ((0x2000000 & flags) != 0) {
            result = -1;
        } else if ((0x4000000 & flags) != 0) {
            result = flagValueBit26;
        } else if ((0x8000000 & flags) != 0) {
            result = flagValueBit27;
        } else if ((0x10000000 & flags) != 0) {
            result = flagValueBit28;
        } else if ((0x20000000 & flags) != 0) {
            result = flagValueBit29;
        } else if ((0x80000000 & flags) != 0) {
            result = flagValueBit31;
        } else if ((0x40000000 & flags) != 0) {
            result = flagValueBit30;
        } else if ((0x80000 & flags) != 0) {
            result = flagValueBit19;
        } else if ((0x40000 & flags) != 0) {
            result = flagValueBit18;
        }
        return result;
    }

    /**
     * Takes an ARGB colour: alpha 0 draws nothing, alpha 0xFF fills with the RGB part, and any
     * other alpha draws through drawRGB.
     */
    public static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        if ((color & 0xff000000) == 0) {
            return;
        }

        // opaque colours are filled directly, translucent ones are drawn from a cached row
        if ((color & ~0xffffff) == 0xff000000) {
            g.setColor(0xffffff & color);
            g.fillRect(x, y, width, height);
        } else {
            boolean needRebuild = false;
            // The row is rebuilt when the width or colour changes, or when width is 0; repeated
            // fills of the same width and colour reuse it.
            if (tintBuffer == null || width != tintBuffer.length || width == 0 || color != tintBuffer[0]) {
                needRebuild = true;
            }
            if (needRebuild) {
                tintBuffer = new int[width];
                for (int i = 0; i < width; i++) {
                    tintBuffer[i] = color;
                }
            }
            // Only one width-long row is kept; a scan length of 0 hands that same row to each of
            // the height lines.
            g.drawRGB(tintBuffer, 0, 0, x, y, width, height);
        }
    }

    private static BitmapImage overlayImage = null;
    /**
     * Outline style read by drawStyledText and so by drawOutlinedText; drawTextWithOutline handles
     * values 0, 1 and 2.
     */
    public static int currentOutlineStyle = 0;

    public static String[] soundFiles = new String[]{
        "main.mid",
        "fp.mid",
        "fight.mid",
        "win.mid",
        "lose.mid",
        "hit.wav",
        "skill.wav"
    };

    /**
     * Filled by the coin routines on first use; 0 means not yet measured.
     */
    private static int goldIconWidth = 0;
    private static int silverIconWidth = 0;
    private static int copperIconWidth = 0;

    /**
     * Seven colours read through getPaletteColor.
     */
    private static int[] colorPalette = new int[]{
        12632256,
        16777215,
        7399792,
        7322617,
        13058047,
        16754688,
        15643650
    };

    public static String[] tipTexts = new String[]{
        "锻造的装备有更优秀的性能",
        "合成物品会给你带来惊喜",
        "宠物饿了会偷懒",
        "坐骑饿了会躲猫猫",
        "孤独吗？找个老婆吧",
        "不要忘了修理装备",
        "买个坐骑体验下兜风感觉",
        "交个好友组队闯关更容易",
        "加点可永久提升你的实力",
        "没房没车也能结婚",
        "教堂是举办婚礼的最佳场所",
        "买个戒指，组个队，结婚吧",
        "星号井号键可定义为快捷键",
        "合成的食材有着更为神奇的效果",
        "宠物性格决定了宠物成长",
        "玩副本打首领怪爆神器",
        "强悍的召唤兽是你的好助手",
        "监狱只为危险人物开放",
        "建个骑士团攻城略地",
        "精英和首领怪可爆宠物装备"
    };
}
