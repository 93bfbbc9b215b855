/*
 * Click handler for a MessageBox dialog: it turns game-screen auto repaint back on after
 * MessageBox.show turned it off, and for a cancelable box it also passes key code 7 to
 * ConnectTask.pressKey.
 */
package com.melmelix.crown.ui;

import android.content.DialogInterface;

import com.melmelix.crown.net2.ConnectTask;

final class ConfirmClickListener implements DialogInterface.OnClickListener {

	private MessageBox dialog;

	ConfirmClickListener(MessageBox dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		javax.microedition.ui.GameScreen.setAutoRepaint(true);
		if (this.dialog.cancelable) {
			ConnectTask.pressKey(7);
		}
	}
}
