/*
 * A labelled input row whose kind decides its behaviour. Kind 2 shows fixed text and cannot take
 * focus, kind 4 opens a choice dialog on the Android UI thread when tapped, kind 3 puts an icon
 * before the text area, and other kinds are editable text. layout must run before paint or
 * setText, because it computes the label and text columns and creates the TextPager that renders
 * the text. When an editable field becomes active, paint posts an EditTextTask to open a native
 * edit box over the text area, and the field stops drawing its own text while textField is set.
 */
package com.melmelix.crown.ui2;

import android.app.AlertDialog;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.ui.TextPager;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class FormField extends Widget {
    private int borderColor;
    private boolean wasFocused;
    private String label;
    private int labelX;
    private int textX;
    int textWidth;
    int kind;
    private int iconId;
    private int iconHeight;
    private int iconWidth;
    int style;
    String text;
    Vector items;
    TextPager editor;
    javax.microedition.ui.EditField textField;
    AlertDialog.Builder dialogBuilder;
    int index;

    /**
     * Kinds 2 and 4 ignore the style argument and leave style 0, so only other kinds can be masked
     * as passwords with style 3.
     */
    public FormField(String label, String text, int index, int style, int kind) {
        this.text = "";
        this.label = "";
        this.items = new Vector();
        this.index = index;
        if (kind == 2) {
            this.text = text;
            this.label = label;
            this.kind = kind;
            this.setFocusable(false);
        } else if (kind == 4) {
            this.text = text;
            this.label = label;
            this.kind = kind;
        } else {
            this.style = style;
            this.kind = kind;
            this.text = text;
            this.label = label;
        }

    }

    /**
     * Like the first constructor, but also stores an icon frame, which layout and paint use for
     * kind 3; kind 2 again ignores style.
     */
    public FormField(String label, String text, int index, int style, int kind, int iconId) {
        this.text = "";
        this.label = "";
        this.items = new Vector();
        this.index = index;
        if (kind == 2) {
            this.text = text;
            this.label = label;
            this.kind = kind;
            this.iconId = iconId;
            this.setFocusable(false);
        } else {
            this.style = style;
            this.kind = kind;
            this.text = text;
            this.label = label;
            this.iconId = iconId;
        }

    }

    public final void layout() {
        this.labelX = this.x;
        // Kind 3 starts the text after the icon's frame width. Other kinds start it 3 pixels past
        // the label and narrow it by the label width plus 5. Example: width 150 and a 40-pixel
        // label give textX = x + 43 and textWidth 105.
        if (this.kind == 3) {
            this.textX = this.x + UiManager.mainUiImages.getFrameWidth(this.iconId);
            this.textWidth = this.width - UiManager.mainUiImages.getFrameWidth(this.iconId);
            this.iconHeight = UiManager.mainUiImages.getFrameHeight(this.iconId);
            this.iconWidth = UiManager.mainUiImages.getFrameWidth(this.iconId);
        } else {
            this.textX = this.x + ConnectTask.fontMetrics.stringWidth(this.label) + 3;
            this.textWidth = this.width - ConnectTask.fontMetrics.stringWidth(this.label) - 5;
        }

        // The editor is rebuilt from the current text on every layout, and setText relies on it
        // existing.
        this.editor = new TextPager(this.text, this.textWidth, this.height);
    }

    @Override
    public final void onPress(int x, int y) {

        // Coordinates of -1 are ignored.
        if (x == -1 || y == -1) {
            return;
        }

        if (this.contains(x, y)) {
            // Taps act only when the parent and the field are enabled and the field is visible and
            // focusable; kind 4 then also opens its choice dialog on the Android UI thread.
            if (this.getParent().isEnabled() && this.isEnabled() && this.isVisible() && this.isFocusable()) {
                if (this.kind == 4) {
                    Menu.setCurrent(this);

                    MIDlet.getActivity().runOnUiThread(new ShowChoiceDialog(this));

                } else {
                    Menu.setCurrent(this);
                }
            }
        } else {
            // A tap outside the field within the top-left 30-pixel corner posts the commit prompt.
            if (x < 30 && y < 30) {
                this.showPrompt();
            }

        }
    }

    public final void addItem(String item) {
        this.items.add(new String(item));
    }

    @Override
    public final void paint(javax.microedition.ui.Graphics g) {
        if (this.active) {
            this.extra = 16559727;
            // wasFocused holds the active state from the previous paint, so the native edit box is
            // requested once per switch to active. It is requested only for editable kinds without
            // an existing textField.
            if (this.wasFocused != this.active) {
                this.wasFocused = this.active;
                if (this.kind != 2 && this.kind != 4 && this.textField == null) {
                    int boxY;
                    int boxHeight;
                    // Screens wider than 240 pixels get a larger box, starting 4 pixels higher and
                    // 8 pixels taller; others start 2 higher and 2 taller.
                    if (GameCanvas.screenWidth > 240) {
                        boxY = this.y - 4;
                        boxHeight = this.height + 8;
                    } else {
                        boxY = this.y - 2;
                        boxHeight = this.height + 2;
                    }

                    MIDlet.getActivity().runOnUiThread(new EditTextTask(this, this.textX - 3, boxY, this.textWidth + 8, boxHeight));
                }
            }
        } else {
            this.extra = 9002575;
        }

        // Updated on every paint, so losing focus re-arms the request for the next activation.
        this.wasFocused = this.active;
        this.borderColor = 4068355;
        if (this.kind == 3) {
            g.setColor(this.extra);
            g.fillRect(this.labelX, this.y, this.width, this.height);
            UiManager.mainUiImages.draw(g, this.iconId, this.labelX + 2, this.y + (this.height - this.iconHeight >> 1), 0);
        } else if (this.kind == 4) {
            if (this.active) {
                g.setColor(-1);
                g.drawRect(this.textX - 1, this.y - 1, this.textWidth, this.height);
                g.setColor(0);
                g.drawRect(this.textX, this.y, this.textWidth, this.height);
            }

            g.setColor(this.extra);
            g.fillRect(this.textX, this.y, this.textWidth, this.height);
            UiManager.mainUiImages.draw(g, 5, this.textX + this.textWidth - 2, this.y + (this.height - 10 >> 1), 5, 24);
        } else {
            g.setColor(-1);
            g.drawString(this.label, this.labelX, this.y + (this.height - ConnectTask.fontHeight >> 1), 20);
            g.setColor(this.extra);
            g.fillRect(this.textX, this.y, this.textWidth, this.height);
        }

        if (this.kind != 2 && this.kind != 4) {
            // The field skips drawing its own text while a native text field exists. Kind 1 draws
            // from 5 pixels below the top; other kinds centre one line vertically.
            if (this.editor != null && this.textField == null) {
                g.clipRect(this.textX, this.y, this.textWidth, this.height);
                if (this.kind == 1) {
                    this.editor.drawAt(g, this.textX + 3, this.y + 5, this.borderColor);
                } else {
                    if (this.style == 3) {
                        // password fields show a mask instead of the text
                        if (!this.text.equals("")) {
                            g.setColor(0);
                            g.drawString("******", this.textX + 3, this.y + (this.height - ConnectTask.fontHeight >> 1), 0);
                        }
                    } else {
                        this.editor.drawAt(g, this.textX + 3, this.y + (this.height - ConnectTask.fontHeight >> 1), this.borderColor);
                    }

                }
            }
        } else {
            if (this.text != null && this.textField == null) {
                g.clipRect(this.textX, this.y, this.textWidth, this.height);
                g.setColor(this.borderColor);
                g.drawString(this.text, this.textX + 3, this.y + (this.height - ConnectTask.fontHeight >> 1), 20);
            }

        }
        // Restores the full-screen clip narrowed above.
        g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    @Override
    public final void update() {
        if (!ConnectTask.checkKey(4, true)) {
            ConnectTask.checkKey(16, true);
        }
    }

    public final void setText(String text) {
        this.text = text;
        // Requires layout to have run first, since the editor is created there.
        this.editor.setText(text);
    }

    public final String getText() {
        return this.text;
    }

    public final void showPrompt() {
        // Posts CommitTextTask to the Android UI thread and returns without waiting for it.
        MIDlet.getActivity().runOnUiThread(new CommitTextTask(this));

    }
}
