/*
 * Clicking the dialog button passes the owner's input field text to ChatState.setPrivateTarget,
 * then clears the field so the dialog reopens empty.
 */
package com.melmelix.crown.ui;

import android.content.DialogInterface;

final class InputConfirmListener implements DialogInterface.OnClickListener {
    
    private  ChatScreen owner;

    InputConfirmListener(ChatScreen owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        ChatState.setPrivateTarget(this.owner.inputField.getText().toString());
        this.owner.inputField.setText("");
    }
}
