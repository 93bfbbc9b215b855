/*
 * Runnable that builds the shared chat text field in ChatState the first time it runs. It takes
 * the field from GameScreen, caps it at 80 characters, places it at the given bounds, shows the
 * channel label as hint and restores ChatState.draft. Once ChatState.inputField is set, later runs
 * change nothing.
 */
package com.melmelix.crown.ui;

import android.view.View;

final class InputSetup implements Runnable {

	private final int left;
	private final int top;
	private final int width;
	private final int height;

	InputSetup(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	@Override
	public final void run() {
		if (ChatState.inputField == null) {
			ChatState.inputField = javax.microedition.ui.GameScreen.getTextField();
			ChatState.inputField.setMaxLength(80);
			ChatState.inputField.setLayoutBounds(this.left, this.top, this.width, this.height + 3);
			ChatState.inputField.setHint(ChatState.channelLabel);
			// Typing is allowed only when a channel label exists and is not <私人聊天>; a null label
			// also disables the field.
			if (ChatState.channelLabel != null && !ChatState.channelLabel.equals("<私人聊天>")) {
				ChatState.inputField.setEnabled(true);
			} else {
				ChatState.inputField.setEnabled(false);
			}
			ChatState.inputField.setVisibility(View.VISIBLE);
			ChatState.inputField.setFocusable(true);
			ChatState.inputField.requestFocus();
			ChatState.inputField.setFocusableInTouchMode(true);
			ChatState.inputField.setInputMode(0);
			ChatState.inputField.setSingleLine(true);
			ChatState.inputField.setText(ChatState.draft);
		}
	}
}
