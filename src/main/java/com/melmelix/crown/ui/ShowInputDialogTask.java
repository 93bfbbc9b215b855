/*
 * Shows a MessageBox as a text-input AlertDialog. The dialog and its edit field are built on the
 * first run and cached on the MessageBox.
 */
package com.melmelix.crown.ui;

import android.app.AlertDialog;

import javax.microedition.midlet.MIDlet;

final class ShowInputDialogTask implements Runnable {

	private MessageBox messageBox = null;

	ShowInputDialogTask(MessageBox messageBox) {
		this.messageBox = messageBox;
	}

	@Override
	public final void run() {
		// Later runs reuse the cached dialog, so its buttons and listeners are created only once.
		if (messageBox.dialog == null) {
			messageBox.view = new javax.microedition.ui.EditField();
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MIDlet.getContext());
			builder.setTitle(messageBox.title);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setView(messageBox.view);
			builder.setPositiveButton("确定", new InputDialogListener(messageBox));
			builder.setNegativeButton("取消", new ConfirmClickListener(messageBox));
			messageBox.dialog = builder.create();
		}
		// These fields are reapplied on each run, so a reused dialog shows the MessageBox's
		// current values.
		messageBox.view.setHint(messageBox.body);
		messageBox.view.setText(messageBox.message);
		messageBox.view.setInputMode(messageBox.mode);
		messageBox.dialog.show();
	}
}
