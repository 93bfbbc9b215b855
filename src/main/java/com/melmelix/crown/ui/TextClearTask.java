/*
 * Runnable that empties the chat text through ChatState.showText, but only while an input field
 * exists.
 */
package com.melmelix.crown.ui;

final class TextClearTask implements Runnable
{
    public final void run() {
        if(ChatState.inputField != null){
            ChatState.showText("");
        }
    }
}
