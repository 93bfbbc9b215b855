/*
 * Runnable that replaces the chat input field's text with the string given at construction. It
 * then puts the cursor after the last character, so further typing appends to the new text.
 */
package com.melmelix.crown.ui;

import android.text.Editable;
import android.text.Selection;

final class TextSetTask implements Runnable
{
    private final String text;
    
    TextSetTask(final String text) {
        this.text = text;
    }
    
    public final void run() {
        ChatState.inputField.setText(this.text);
        final Editable text = ChatState.inputField.getText();
        Selection.setSelection(text, text.length());
    }
}
