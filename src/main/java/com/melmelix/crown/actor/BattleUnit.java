/*
 * Keeps a unit's attributes in a table keyed by Byte code with Integer values, and a status
 * bitmask in statusFlags2 that drives isDead, canAct and the bracketed tags drawn beside the name.
 * getAttribute returns 0 for any code never set, and addAttribute keeps current HP (44) and MP
 * (45) between 0 and their maxima (42, 43). paint draws a selection marker under the sprite, then
 * the actor itself through super.paint, then (when screenFixed) the gauges and the name line above
 * it. Gauges hide themselves once lastSeenTime is more than 2500 ms old, unless the unit is
 * highlighted.
 */
package com.melmelix.crown.actor;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base for battle units; keeps attribute values in a table and draws the gauges, name and status tags.
 */
public abstract class BattleUnit extends Actor {
    public static final String[] attributeNames = {
            "\u4fdd\u7559",
            "\u529b\u91cf",
            "\u7075\u654f",
            "\u667a\u6167",
            "\u4f53\u9b44",
            "\u7cbe\u795e",
            "\u6700\u5c0f\u780d\u4f24",
            "\u6700\u5c0f\u523a\u4f24",
            "\u6700\u5927\u780d\u4f24",
            "\u6700\u5927\u523a\u4f24 ",
            "\u780d\u9632",
            "\u523a\u9632",
            "\u9b54\u6cd5\u6700\u5c0f\u653b\u51fb\u503c",
            "\u9b54\u6cd5\u6700\u5927\u653b\u51fb\u503c",
            "\u62a4\u7532",
            "\u7834\u7532",
            "\u6444\u9b42",
            "\u5148\u624b",
            "\u547d\u4e2d",
            "\u7cbe\u51c6",
            "\u6b66\u6280",
            "\u79d8\u6280",
            "\u683c\u6321",
            "\u8eb2\u95ea",
            "\u62db\u67b6",
            "\u5f3a\u97e7",
            "\u5149\u6297",
            "\u6697\u6297",
            "\u6bd2\u6297",
            "\u706b\u6297",
            "\u51b0\u6297",
            "\u96f7\u6297",
            "\u62b5\u6297",
            "\u6b7b\u4ea1\u62b5\u6297",
            "\u5c01\u9b54\u62b5\u6297",
            "\u6df7\u4e71\u62b5\u6297",
            "\u660f\u7761\u62b5\u6297",
            "\u7f34\u68b0\u62b5\u6297",
            "\u5931\u660e\u62b5\u6297",
            "\u77f3\u5316\u62b5\u6297",
            "\u56de\u547d\u901f\u5ea6",
            "\u56de\u6c14\u901f\u5ea6",
            "\u547d\u6570\u4e0a\u9650",
            "\u6c14\u6570\u4e0a\u9650",
            "\u5f53\u524d\u547d\u6570",
            "\u5f53\u524d\u6c14\u6570",
            "\u79fb\u52a8\u901f\u5ea6",
            "\u666e\u653b\u66b4\u51fb\u500d\u7387",
            "\u6280\u80fd\u66b4\u51fb\u500d\u7387",
            "\u9635\u8425",
            "\u804c\u4e1a",
            "\u6027\u522b",
            "\u6f5c\u529b\u70b9",
            "\u6280\u80fd\u70b9",
            "\u9b45\u529b\u7b49\u7ea7",
            "\u5347\u9b45\u6d3b\u529b",
            "\u5f53\u524d\u6d3b\u529b",
            "\u7b49\u7ea7",
            "\u5347\u7ea7\u7ecf\u9a8c",
            "\u5f53\u524d\u7ecf\u9a8c",
            "\u6bb5\u4f4d",
            "\u79cd\u65cf",
            "\u529b\u91cf\u4fee\u6b63",
            "\u7075\u654f\u4fee\u6b63",
            "\u667a\u6167\u4fee\u6b63",
            "\u4f53\u9b44\u4fee\u6b63",
            "\u7cbe\u795e\u4fee\u6b63"
    };
    /**
     * Gauge geometry in pixels: the fill may run 25 pixels from x+1, inside a black frame at x and
     * x+26 horizontally and y-1 and y+3 vertically.
     */
    private static final int BAR_START_X = 1;
    private static final int BAR_WIDTH = 25;
    private static final int BAR_HEIGHT = 4;
    private static final int NAME_CENTER_X = 8;
    /**
     * paint clears barVisible once the current time is more than this many milliseconds past
     * lastSeenTime.
     */
    private static final int BAR_TIMEOUT_MS = 2500;
    /**
     * Colour triples for the HP and MP gauges, as ints passed to setColor: one for the top line,
     * one for the fill and one for the bottom edge of the bar.
     */
    private static final int COLOR_HP_LINE = 16729156;
    private static final int COLOR_HP_FILL = 16364724;
    private static final int COLOR_HP_EDGE = 13833239;
    private static final int COLOR_MP_LINE = 4885503;
    private static final int COLOR_MP_FILL = 12178172;
    private static final int COLOR_MP_EDGE = 7022580;
    /**
     * Text colours: orange is used for highlighted units, yellow for unhighlighted names that
     * carry status tags.
     */
    private static final int COLOR_ORANGE = 16736352;
    private static final int COLOR_YELLOW = 16772744;
    private static String[] elementNames = {
            "\u5149", "\u6697", "\u6bd2", "\u706b", "\u51b0", "\u96f7",
            "\u5384\u8fd0", "\u6c89\u9ed8", "\u6df7\u4e71", "\u6c89\u7761",
            "\u675f\u7f1a", "\u5931\u660e", "\u77f3\u5316"
    };
    /**
     * Holds 13 codes, the same count as elementNames, so the two arrays can be paired by index.
     */
    private static byte[] elementCodes = {26, 27, 28, 29, 30, 31, 33, 34, 35, 36, 37, 38, 39};
    private static String[] immunityNames = {
            "\u6b7b\u4ea1", "\u9003\u8dd1", "\u88ab\u6293",
            "\u5168\u90e8\u653b\u51fb\u5c01\u5370", "\u7269\u7406\u653b\u51fb\u5c01\u5370",
            "\u5149\u5c5e\u6027\u653b\u51fb\u5c01\u5370", "\u6697\u5c5e\u6027\u653b\u51fb\u5c01\u5370",
            "\u6bd2\u5c5e\u6027\u653b\u51fb\u5c01\u5370", "\u706b\u5c5e\u6027\u653b\u51fb\u5c01\u5370",
            "\u51b0\u5c5e\u6027\u653b\u51fb\u5c01\u5370", "\u96f7\u5c5e\u6027\u653b\u51fb\u5c01\u5370",
            "\u7729\u6655", "\u9b45\u60d1", "\u7269\u7406\u514d\u75ab",
            "\u9b54\u6cd5\u514d\u75ab", "\u6c89\u7761", "\u6df7\u4e71",
            "\u5149\u9b54\u6cd5\u514d\u75ab", "\u6697\u9b54\u6cd5\u514d\u75ab",
            "\u6bd2\u9b54\u6cd5\u514d\u75ab", "\u706b\u9b54\u6cd5\u514d\u75ab",
            "\u51b0\u9b54\u6cd5\u514d\u75ab", "\u96f7\u9b54\u6cd5\u514d\u75ab",
            "\u84c4\u529b"
    };
    private static String[] aptitudeNames = {
            "\u603b\u8d44\u8d28", "\u529b\u91cf", "\u7075\u654f",
            "\u667a\u6167", "\u4f53\u9b44", "\u7cbe\u795e"
    };
    public int baseArmor;
    public int baseSpeed;
    public int baseSkill;
    public byte tier;
    public int statusFlags2;
    public Vector buffs = new Vector();
    /**
     * Fixed at 11 by the constructor and never reassigned, since it is final.
     */
    private final int maxLevel;
    /**
     * Added to the gauge's left edge in paint to shift both bars sideways.
     */
    private int drawOffset = 0;
    public int pendingAction = 0;
    /**
     * Gauges draw while this is true or the unit is highlighted; paint sets it false after the
     * timeout, so setting it true with a fresh lastSeenTime shows them for another 2500 ms.
     */
    public boolean barVisible = true;
    private boolean ready2;
    /**
     * Millisecond timestamp in System.currentTimeMillis terms, compared against the clock in
     * paint.
     */
    public long lastSeenTime = 0L;
    private boolean alive = true;
    /**
     * When set, paint draws the animated selection marker, forces the gauges on and uses orange
     * text.
     */
    public boolean highlighted = false;
    public boolean selected2 = false;
    /** Set while a battle action runs on this unit. */
    public boolean started;
    public byte elementType = 0;
    /**
     * Compared with GameConfig.flags.spriteIndex to pick the local player's layout: bars raised 5
     * pixels and a second gauge drawn; the default -1 normally matches no unit.
     */
    public int kind = -1;
    /**
     * Maps Byte attribute codes to Integer values; Byte keys match by value, so a fresh Byte from
     * setAttribute finds the same entry.
     */
    public Hashtable statusValues = new Hashtable();

    public BattleUnit() {
        this.maxLevel = 11;
        this.ready2 = true;
    }

    /**
     * Draws a frame whose four sides stop short of the corners, then a fill scaled to current/max
     * of the 25-pixel width.
     */
    private static void drawGauge(javax.microedition.ui.Graphics g, int x, int y, int current, int max, int lineColor, int fillColor, int edgeColor) {
        // A zero maximum, such as an attribute never set, would divide by zero below, so nothing
        // is drawn at all.
        if (max == 0) {
            return;
        }
        // Integer division truncates: current 30 of max 120 gives 750/120 = 6 pixels, while 4 of
        // 120 gives 0 and no fill is drawn.
        int barLen = (current * BAR_WIDTH) / max;
        g.setColor(0);
        g.drawLine((float) (x + BAR_START_X), (float) (y - 1), (float) (x + BAR_WIDTH), (float) (y - 1));
        g.drawLine((float) (x + BAR_START_X), (float) (y + BAR_HEIGHT - 1), (float) (x + BAR_WIDTH), (float) (y + BAR_HEIGHT - 1));
        g.drawLine((float) x, (float) y, (float) x, (float) (y + BAR_HEIGHT - 2));
        g.drawLine((float) (x + BAR_WIDTH + BAR_START_X), (float) y, (float) (x + BAR_WIDTH + BAR_START_X), (float) (y + BAR_HEIGHT - 2));
        if (barLen > 0) {
            g.setColor(lineColor);
            g.drawLine((float) (x + BAR_START_X), (float) y, (float) (x + barLen), (float) y);
            g.setColor(fillColor);
            g.fillRect(x + BAR_START_X, y + BAR_START_X, barLen, 2.0f);
            g.setColor(edgeColor);
            // The edge line goes on row y+2, drawn over the lower of the two rows just filled.
            g.drawLine((float) (x + BAR_START_X), (float) (y + BAR_HEIGHT - 2), (float) (barLen + x), (float) (y + BAR_HEIGHT - 2));
        }
    }

    public final int getHp() {
        return getAttribute((byte)44);
    }

    /** Codes 45 and 43 hold the current and maximum qi, next to HP's 44 and 42. */
    public final int getCurrentQi() {
        return getAttribute((byte)45);
    }

    public final int getMaxQi() {
        return getAttribute((byte)43);
    }

    /**
     * Replaces the whole mask at once; no single bit is merged in.
     */
    public final void setStatusFlags(int n) {
        this.statusFlags2 = n;
    }

    @Override
    public void paint(javax.microedition.ui.Graphics g) {
        if (!ready) {
            return;
        }
        int nameH = 0;
        if (screenFixed && highlighted) {
            // Centres the marker over a 16-pixel cell: a 24-pixel frame gives (16-24)>>1 = -4,
            // since the subtraction binds before the shift. The frame index steps every two
            // counter ticks through 0..3, so counter 9 gives frame 0.
            int selX = 16 - UiManager.battleSelectImages.getFrameWidth(0) >> 1;
            int frame = (int)(GameCanvas.frameCounter >> 1) % 4;
            UiManager.battleSelectImages.draw(g, frame, getScreenX() + selX, getScreenY(), 0, 6);
        }
        // Drawn after the marker so the unit appears over it.
        super.paint(g);
        if (screenFixed) {
            // Places the bar 3 pixels above the top of the sprite, measured by getHeight.
            int barY = getScreenY() - getHeight() - 3;
            // Units owned by the local player draw a second gauge, so the bar is raised 5 pixels.
            if (kind == GameConfig.flags.spriteIndex) {
                barY -= 5;
            }
            int barX0 = getScreenX() - 6 + drawOffset;
            if (barVisible || highlighted) {
                int hpMax = getAttribute((byte)42);
                int hpCur = getAttribute((byte)44);
                int mpMax = getAttribute((byte)43);
                int mpCur = getAttribute((byte)45);

                drawGauge(g, barX0, barY, hpCur, hpMax,
                        COLOR_HP_LINE, COLOR_HP_FILL, COLOR_HP_EDGE);
                // Only non-Wanderer units owned by the local player show the MP gauge, placed
                // directly below the HP gauge.
                if (!(this instanceof Wanderer) && kind == GameConfig.flags.spriteIndex) {
                    drawGauge(g, barX0, barY + BAR_HEIGHT, mpCur, mpMax,
                            COLOR_MP_LINE, COLOR_MP_FILL, COLOR_MP_EDGE);
                }
                // The timeout only runs while barVisible is true; a highlighted unit keeps drawing
                // gauges after the flag drops.
                if (barVisible && System.currentTimeMillis() - lastSeenTime > BAR_TIMEOUT_MS) {
                    barVisible = false;
                }
            }
            // octagramCount counts the tags added. The first five checks add their tags
            // unconditionally, while each later tag from 0x10 to 0x400 is added only while fewer
            // than two exist. For example, flags 0x800|0x10|0x20 give one tag from 0x800, a second
            // from 0x10, and none from 0x20.
            StringBuffer label = new StringBuffer();
            int octagramCount = 0;
            if (typeId == 1) {
                label.append("[\u7cbe]");
            } else if (typeId == 2) {
                label.append("[\u9996]");
            }
            label.append(name);
            if ((statusFlags2 & 0x800000) != 0) {
                label.append("[\u84c4\u529b]");
                octagramCount++;
            }
            // Either bit, or both, yields a single tag.
            if ((statusFlags2 & 0x800) != 0 || (statusFlags2 & 0x8000) != 0) {
                label.append("[\u660f]");
                octagramCount++;
            }
            if ((statusFlags2 & 0x10000) != 0) {
                label.append("[\u4e71]");
                octagramCount++;
            }
            if ((statusFlags2 & 0x1000) != 0) {
                label.append("[\u60d1]");
                octagramCount++;
            }
            if ((statusFlags2 & 8) != 0) {
                label.append("[\u5c01]");
                octagramCount++;
            }
            if ((statusFlags2 & 0x10) != 0 && octagramCount < 2) {
                label.append("[\u5c01\u653b]");
                octagramCount++;
            }
            if ((statusFlags2 & 0x20) != 0 && octagramCount < 2) {
                label.append("[\u5c01\u5149]");
                octagramCount++;
            }
            if ((statusFlags2 & 0x40) != 0 && octagramCount < 2) {
                label.append("[\u5c01\u6697]");
                octagramCount++;
            }
            if ((statusFlags2 & 0x80) != 0 && octagramCount < 2) {
                label.append("[\u5c01\u6bd2]");
                octagramCount++;
            }
            if ((statusFlags2 & 0x100) != 0 && octagramCount < 2) {
                label.append("[\u5c01\u706b]");
                octagramCount++;
            }
            if ((statusFlags2 & 0x200) != 0 && octagramCount < 2) {
                label.append("[\u5c01\u51b0]");
                octagramCount++;
            }
            if ((statusFlags2 & 0x400) != 0 && octagramCount < 2) {
                label.append("[\u5c01\u96f7]");
                octagramCount++;
            }
            // The name is drawn here only when at least one status tag exists. Otherwise only Npc2
            // units other than the local player get a name here, in white, with a team logo.
            if (octagramCount > 0) {
                // Marks that a name line was drawn, so the highlighted block below does not draw
                // another.
                nameH = 1;
                String str = label.toString();
                // Centres the text on the sprite's x+8 by subtracting half its measured width, at
                // the bar's y.
                UiManager.drawTextWithOutline(g, str,
                        getScreenX() + NAME_CENTER_X - (ConnectTask.fontMetrics.stringWidth(str) >> 1),
                        barY, highlighted ? COLOR_ORANGE : COLOR_YELLOW, 0, 36, 0);
            } else if (this instanceof Npc2 && spriteIndex != GameConfig.flags.spriteIndex) {
                nameH = 1;
                String str = label.toString();
                int nx = getScreenX() + NAME_CENTER_X - (ConnectTask.fontMetrics.stringWidth(str) >> 1);
                UiManager.drawTextWithOutline(g, str, nx, barY,
                        highlighted ? COLOR_ORANGE : 0xFFFFFF, 0, 36, 0);
                // Teams 0 and 1 each get a logo frame to the left of the name; other team values
                // draw none.
                if (team == 0) {
                    UiManager.campLogoImages.draw(g, 4,
                            nx - ConnectTask.charWidth - 5,
                            barY - ConnectTask.fontHeight + 2);
                } else if (team == 1) {
                    UiManager.campLogoImages.draw(g, 5,
                            nx - ConnectTask.charWidth - 5,
                            barY - ConnectTask.fontHeight + 2);
                }
            }
        }
        // Rebuilds the prefix and name without status tags, placed 4 pixels above the sprite (5
        // more for the local player's units). It is drawn only for a Wanderer whose name was not
        // already drawn, one font height higher. Since nameH is only set inside the screenFixed
        // block, a unit that is not screen-fixed always passes that check.
        if (highlighted) {
            int nx = getScreenX() + NAME_CENTER_X;
            StringBuffer label = new StringBuffer();
            if (typeId == 1) {
                label.append("[\u7cbe]");
            } else if (typeId == 2) {
                label.append("[\u9996]");
            }
            label.append(name);
            String str = label.toString();
            nx -= ConnectTask.fontMetrics.stringWidth(str) >> 1;
            int ny = getScreenY() - getHeight() - 4;
            if (kind == GameConfig.flags.spriteIndex) {
                ny -= 5;
            }
            if (nameH == 0 && this instanceof Wanderer) {
                UiManager.drawTextWithOutline(g, str, nx, ny - ConnectTask.fontHeight,
                        COLOR_ORANGE, 0, 20, 0);
            }
        }
    }

    /** Adds delta to an attribute; current HP (44) and MP (45) are clamped to 0 and their maximum (42, 43). */
    public void addAttribute(byte type, int delta) {
        int val = getAttribute(type) + delta;
        if (type == 44) {
            if (val > getAttribute((byte)42)) {
                val = getAttribute((byte)42);
            }
            if (val < 0) {
                val = 0;
            }
        } else if (type == 45) {
            if (val > getAttribute((byte)43)) {
                val = getAttribute((byte)43);
            }
            if (val < 0) {
                val = 0;
            }
        }
        setAttribute(type, val);
    }

    public final int getMaxHp() {
        return getAttribute((byte)42);
    }

    /**
     * Returns 0 for a missing code, so an unset maximum makes drawGauge skip its bar.
     */
    public final int getAttribute(byte type) {
        Integer val = (Integer)statusValues.get(new Byte(type));
        return val == null ? 0 : val.intValue();
    }

    /**
     * Bit 0x1 of the status mask alone decides death.
     */
    public final boolean isDead() {
        return (statusFlags2 & 1) != 0;
    }

    /** True unless dead, stunned, asleep, charmed, confused or charging. */
    public final boolean canAct() {
        return !isDead()
            && (statusFlags2 & 0x800) == 0
            && (statusFlags2 & 0x8000) == 0
            && (statusFlags2 & 0x1000) == 0
            && (statusFlags2 & 0x10000) == 0
            && (statusFlags2 & 0x800000) == 0;
    }

    @Override
    public final int getWidth() {
        // Npc2 units use a size from their weaponSlot type only when one is set and they are not
        // screen-fixed; otherwise they use fixed sizes (18 by 50). Other units read frame 0 of
        // sprite sequence 2.
        if (this instanceof Npc2) {
            if (weaponSlot != -1 && !screenFixed) {
                return getWidthForType(weaponSlot) - 10;
            }
            return 18;
        }
        return sprite.getFrameSize(2, 0);
    }

    @Override
    public final int getHeight() {
        if (this instanceof Npc2) {
            if (weaponSlot != -1 && !screenFixed) {
                return getHeightForType(weaponSlot) - 5;
            }
            return 50;
        }
        return sprite.getCellHeight(2, 0);
    }

    /**
     * Stores without clamping; use addAttribute when HP or MP must stay within range.
     */
    public void setAttribute(byte type, int val) {
        statusValues.put(new Byte(type), new Integer(val));
    }
}
