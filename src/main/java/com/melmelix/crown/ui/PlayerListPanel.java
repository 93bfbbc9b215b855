/*
 * Shows a centred, modal-style panel listing up to six actors from a Vector, with a title row
 * above one row per actor. The constructor measures each label, turns labels too wide for a row
 * into ScrollingText, and then lays out one hit box per row. On each onTap call, keys move the
 * selection with wraparound and confirm it, and a pointer tap either selects the row under it or,
 * outside the panel, clears touch state. Choosing an entry sends an action to an Npc, or locks an
 * Npc2 as target and opens the player menu. Most exits set the inherited armed flag.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.actor.Actor;
import com.melmelix.crown.actor.Npc;
import com.melmelix.crown.actor.Npc2;
import com.melmelix.crown.actor.Player;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.ui3.UiManager;
import java.util.Vector;

public final class PlayerListPanel extends Widget {
    private Actor[] entries;
    /**
     * Each slot holds either a plain String or a ScrollingText, depending on whether the label
     * fits labelWidth.
     */
    private Object[] labels;
    private int[] nameWidths;
    private int selected;
    private String title;
    private int width;
    private int height;
    private int top;
    private int left;
    private int titleWidth;
    /**
     * Font line height plus 10 px of padding, shared by the title row and every entry row.
     */
    private int rowHeight;
    private int labelWidth;
    // x, y, width and height of each row
    private int[] hitBoxes;

    public PlayerListPanel(String string, Vector vector) {
        int n2;
        this.selected = 0;
        int min = vector.size();
        // Only the first six actors are kept; any further ones in the Vector are ignored.
        int n3 = min <= 6 ? min : 6;
        n2 = n3;
        this.entries = new Actor[n3];
        this.nameWidths = new int[n3];
        this.labels = new Object[n3];
        this.title = string;
        this.titleWidth = ConnectTask.fontMetrics.stringWidth(string);
        this.rowHeight = ConnectTask.lineHeight + 10;
        // One extra row for the title plus 8 px of margin; with lineHeight 20 the rows are 30 px
        // tall, and six entries give 30 * 7 + 8 = 218.
        this.height = this.rowHeight * (n2 + 1) + 8;
        this.width = GameCanvas.screenWidth >> 1;
        this.labelWidth = this.width - 8;
        // Width is half the screen, so left is a quarter of the screen width, and the panel is
        // centred both ways.
        this.left = (GameCanvas.screenWidth >> 1) - (this.width >> 1);
        this.top = (GameCanvas.screenHeight >> 1) - (this.height >> 1);
        int i = 0;
        while (i < n2) {
            this.entries[i] = (Actor)vector.elementAt(i);
            if (this.entries[i] instanceof Npc) {
                this.nameWidths[i] = ConnectTask.fontMetrics.stringWidth("NPC : " + this.entries[i].name);
            } else {
                this.nameWidths[i] = ConnectTask.fontMetrics.stringWidth("\u73a9\u5bb6 : " + this.entries[i].name);
            }
            // labels too wide for the row scroll
            if (this.nameWidths[i] > this.labelWidth) {
                if (this.entries[i] instanceof Npc) {
                    this.labels[i] = new ScrollingText("NPC : " + this.entries[i].name, this.labelWidth - 10, 2, (byte) 0);
                } else {
                    this.labels[i] = new ScrollingText("\u73a9\u5bb6 : " + this.entries[i].name, this.labelWidth - 10, 2, (byte) 0);
                }
            } else if (this.entries[i] instanceof Npc) {
                this.labels[i] = "NPC : " + this.entries[i].name;
            } else {
                this.labels[i] = "\u73a9\u5bb6 : " + this.entries[i].name;
            }
            ++i;
        }
        // Must run last because the hit boxes depend on left, top, rowHeight and labelWidth
        // computed above.
        this.layoutRows();
    }

    /**
     * An index beyond the list does nothing; otherwise armed is set even when the entry is neither
     * an Npc nor an Npc2.
     */
    private void selectEntry() {
        if (this.selected < this.entries.length) {
            if (this.entries[this.selected] != null) {
                Actor actor = this.entries[this.selected];
                if (actor instanceof Npc) {
                    ((Npc) actor).handleAction(4);
                } else if (actor instanceof Npc2) {
                    GameConfig.flags.lockedTarget = actor;
                    UiManager.openPage("playermenu");
                    // Keys 4 and 16 are released so the confirming press is not read again by the
                    // page just opened.
                    ConnectTask.releaseKey(4);
                    ConnectTask.releaseKey(16);
                }
            }
            this.armed = true;
        }
    }

    /**
     * Builds four ints per row (x, y, width, height), starting one row below the title; with top
     * 100 and rowHeight 30, row 0 spans y 134 to 164 and row 1 spans 164 to 194.
     */
    private void layoutRows() {
        int n = this.entries.length;
        this.hitBoxes = new int[n << 2];
        int n2 = this.left + 7;
        int n3 = this.top + 4 + this.rowHeight;
        int i = 0;
        while (i < n) {
            this.hitBoxes[(i << 2) + 0] = n2;
            this.hitBoxes[(i << 2) + 1] = n3 + this.rowHeight * i;
            this.hitBoxes[(i << 2) + 2] = this.labelWidth;
            this.hitBoxes[(i << 2) + 3] = this.rowHeight;
            ++i;
        }
    }

    @Override
    public final void onTap() {
        int i;
        // refreshFlag sets armed on every tap while it is set, without blocking the key handling
        // below.
        if (GameConfig.flags.refreshFlag) {
            this.armed = true;
        }
        // Up at the first row wraps to the last, and down at the last wraps to the first.
        if (ConnectTask.checkKey(0, true)) {
            if (this.selected > 0) {
                --this.selected;
            } else {
                this.selected = this.entries.length - 1;
            }
        } else if (ConnectTask.checkKey(1, true)) {
            if (this.selected < this.entries.length - 1) {
                ++this.selected;
            } else {
                this.selected = 0;
            }
        } else if (ConnectTask.checkKey(9, true) || ConnectTask.checkKey(4, true)) {
            this.selectEntry();
        } else if (ConnectTask.checkKey(10, true)) {
            this.armed = true;
        }
        // Only the selected label scrolls; every other ScrollingText is reset, so it starts from
        // the beginning when it is selected again.
        i = 0;
        while (i < this.labels.length) {
            if (this.labels[i] instanceof ScrollingText) {
                if (i == this.selected) {
                    ((ScrollingText)this.labels[i]).scroll();
                } else {
                    ((ScrollingText)this.labels[i]).reset();
                }
            }
            ++i;
        }
        int n = GameCanvas.pointerX;
        int n2 = GameCanvas.pointerY;
        // A coordinate of -1 means no pending pointer tap, so key-only input ends here.
        if (n == -1 || n2 == -1) {
            return;
        }
        if (this.left <= n && n <= this.left + this.width && this.top <= n2 && n2 <= this.top + this.height) {
            int index = 0;
            i = 0;
            while (i < this.hitBoxes.length / 4) {
                // Bounds are strict, so a tap exactly on a row edge selects nothing, while a tap
                // inside the panel but outside every row does nothing.
                if (n > this.hitBoxes[index] && n < this.hitBoxes[index] + this.hitBoxes[index + 2] && n2 > this.hitBoxes[index + 1] && n2 < this.hitBoxes[index + 1] + this.hitBoxes[index + 3]) {
                    if (i < this.entries.length) {
                        this.selected = i;
                    }
                    this.selectEntry();
                    // The pointer is consumed so the same tap is not handled again on the next
                    // call.
                    GameCanvas.pointerX = -1;
                    GameCanvas.pointerY = -1;
                    break;
                }
                index += 4;
                i = (byte)(i + 1);
            }
        } else {
            // a tap outside the panel closes it
            GameCanvas.clearTouchState();
            this.armed = true;
        }
    }

    @Override
    public final void render(javax.microedition.ui.Graphics g) {
        if (!this.isReleased()) {
            this.drawFrame(g, this.left, this.top, this.width, this.height);
            // rowY starts at the title row and advances by rowHeight before each entry, matching
            // the y values in layoutRows.
            int rowY = this.top + 4;
            g.setColor(5912103);
            g.fillRect(this.left + 2, rowY, this.width - 4, this.rowHeight - 7);
            g.setColor(2892322);
            g.drawRect(this.left + 2, rowY, this.width - 4, this.rowHeight - 7);
            // A width of zero or less is remeasured here before the title is centred.
            if (this.titleWidth <= 0) {
                this.titleWidth = ConnectTask.fontMetrics.stringWidth(this.title);
            }
            // The shift applies to the difference, giving (width - titleWidth) / 2 as the title's
            // offset from left.
            int titleX = this.width - this.titleWidth >> 1;
            com.melmelix.crown.net2.UiManager.drawStyledText(g, this.title, this.left + titleX, rowY + (this.rowHeight >> 1) + (ConnectTask.fontHeight >> 1), 11134198, 991291, 36);
            int index = 0;
            while (index < this.entries.length) {
                int x = this.left + 5;
                rowY += this.rowHeight;
                // The selected row uses its own colour set, including a third colour that
                // unselected rows pass as -1.
                if (index == this.selected) {
                    this.drawLabeledCell(g, this.labels[index], this.nameWidths[index], x + 2, rowY, this.labelWidth, this.rowHeight - 4, 16183208, 16369268, 8978312, 0);
                } else {
                    this.drawLabeledCell(g, this.labels[index], this.nameWidths[index], x + 2, rowY, this.labelWidth, this.rowHeight - 4, 11562040, 16495213, -1, 0);
                }
                ++index;
            }
        }
    }

    @Override
    public final void arm() {
        this.armed = true;
    }

    @Override
    public final void reset() {
        super.reset();
    }

    /**
     * Returns the panel's top edge.
     */
    @Override
    public final int getExtraHeight() {
        return this.top;
    }

    /**
     * Returns the panel's left edge.
     */
    @Override
    public final int getIconId() {
        return this.left;
    }
}
