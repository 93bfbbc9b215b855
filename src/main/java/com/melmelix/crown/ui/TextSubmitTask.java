/*
 * Runnable that saves the input field's text into ChatState.draft, clears the field and drops the
 * field reference. The text is read before clearField runs, otherwise the saved draft would be
 * empty.
 */
package com.melmelix.crown.ui;

final class TextSubmitTask implements Runnable
{
    public final void run() {
        if(ChatState.inputField != null){          
            ChatState.draft = ChatState.inputField.getText().toString();
            ChatState.inputField.clearText();
            ChatState.inputField = null;
        }
    }
}
