/*
 * Builds a form of input fields with confirm and close buttons, plus a separate error dialog, and
 * checks each field's text against its kind when confirm is selected. The constructor builds the
 * error dialog once. show adds the two buttons to the main form and displays it. Selections from
 * both forms arrive in onItemSelected. Close, or a confirm where every field passes, returns to
 * GameCanvas.instance and can send a key code. A failing field switches to the error dialog, and
 * either button there switches back to the main form.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;

import java.util.Vector;

public final class InputDialog implements javax.microedition.ui.SelectionListener {
    private javax.microedition.ui.CommandButton closeButton;
    private javax.microedition.ui.CommandButton confirmButton;
    private javax.microedition.ui.FormContainer mainDialog;
    private javax.microedition.ui.FormContainer errorDialog;
    private javax.microedition.ui.LabelView errorText;
    private javax.microedition.ui.CommandButton okCommand;
    private javax.microedition.ui.CommandButton closeCommand;
    /**
     * When true, closing sends key code 7 and a fully valid confirm sends key code 6 through
     * ConnectTask.pressKey; when false, both just return to the canvas.
     */
    private boolean returnOnClose;
    /**
     * InputField entries in the order they were added; the confirm check walks them in this order
     * and stops at the first one that fails.
     */
    private Vector items;

    public InputDialog(String title, boolean returnOnClose) {
        mainDialog = new javax.microedition.ui.FormContainer(title, (byte) 0);
        errorDialog = new javax.microedition.ui.FormContainer("\u8f93\u5165\u9519\u8bef", (byte) 0);
        errorText = new javax.microedition.ui.LabelView("\u63d0\u793a\uff1a", "\u60a8\u8f93\u5165\u7684\u5b57\u7b26\u4e0d\u5408\u6cd5", (byte) 0);
        okCommand = new javax.microedition.ui.CommandButton("\u786e\u5b9a", 5);
        closeCommand = new javax.microedition.ui.CommandButton("\u5173\u95ed", 1);
        errorDialog.addItem(errorText);
        errorDialog.addItem(okCommand);
        errorDialog.addItem(closeCommand);
        // Registering this object on the error dialog lets its two buttons be handled by the same
        // onItemSelected as the main form.
        errorDialog.setListener(this);
        this.returnOnClose = returnOnClose;
        items = new Vector();
    }

    public final void show() {
        // The buttons are created here rather than in the constructor; onItemSelected matches them
        // by reference, so it compares against the instances made by the latest call.
        closeButton = new javax.microedition.ui.CommandButton("\u5173\u95ed", 1);
        confirmButton = new javax.microedition.ui.CommandButton("\u786e\u5b9a", 5);
        mainDialog.addItem(confirmButton);
        mainDialog.addItem(closeButton);
        mainDialog.setListener(this);
        javax.microedition.ui.Display.setCurrent(mainDialog);
    }

    public final void addItem(InputField field) {
        if (field != null) {
            items.addElement(field);
            // A field with no input widget is still kept in items and validated on confirm, but
            // nothing is added to the form for it.
            if (field.getInput() != null) {
                mainDialog.addItem(field.getInput());
            }
        }
    }

    @Override
    public final void onItemSelected(javax.microedition.ui.CommandButton button) {
        if (button == closeButton) {
            javax.microedition.ui.Display.setCurrent(GameCanvas.instance);
            if (returnOnClose) {
                ConnectTask.pressKey(7);
            }
        } else if (button == confirmButton) {
            // index only advances while fields pass; allValid becomes true only when index reaches
            // items.size(), so an empty list is accepted at once.
            int index = 0;
            boolean allValid;
            while (true) {
                if (index < items.size()) {
                    InputField field = (InputField) items.elementAt(index);
                    int kind = field.getKind();
                    String text = field.getText();
                    boolean valid = false;
                    // Kind 0 accepts any text, kind 1 needs digits only, and kinds 2 and 3 both
                    // use MessageBox.isAlphanumeric; any other kind leaves valid false and fails
                    // the confirm.
                    switch (kind) {
                        case 0:
                            valid = true;
                            break;
                        case 1:
                            // Calling toCharArray on a null text throws NullPointerException. An
                            // empty string has no characters, so it passes as digits; "12a" fails
                            // at 'a'.
                            char[] chars = text.toCharArray();
                            valid = true;
                            for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                                if (!Character.isDigit(chars[charIndex])) {
                                    valid = false;
                                    break;
                                }
                            }
                            break;
                        case 2:
                            valid = MessageBox.isAlphanumeric(text);
                            break;
                        case 3:
                            valid = MessageBox.isAlphanumeric(text);
                            break;
                    }
                    if (valid) {
                        index++;
                    } else {
                        allValid = false;
                        break;
                    }
                } else {
                    allValid = true;
                    break;
                }
            }
            if (allValid) {
                javax.microedition.ui.Display.setCurrent(GameCanvas.instance);
                if (returnOnClose) {
                    ConnectTask.pressKey(6);
                }
            } else {
                // The main form's contents stay as they are, and okCommand or closeCommand on the
                // error dialog returns to it.
                javax.microedition.ui.Display.setCurrent(errorDialog);
            }
        } else if (button == okCommand || button == closeCommand) {
            javax.microedition.ui.Display.setCurrent(mainDialog);
        }
    }
}
