/*
 * Runnable that sets the chat input field's hint to the private target in angle brackets (for
 * example "<x>"). It enables the field only when channelLabel is non-null and non-empty. It reads
 * inputField without a null check, so it needs a live field.
 */
package com.melmelix.crown.ui;

final class TextHintTask implements Runnable
{
    public final void run() {
        ChatState.inputField.setHint("<"+ChatState.privateTarget+">");
        if(ChatState.channelLabel != null && !ChatState.channelLabel.equals("")){
            ChatState.inputField.setEnabled(true);
        }else{
            ChatState.inputField.setEnabled(false);
        }
    }
}
