/*
 * Runnable that shows the ChatScreen owner's text-entry dialog, building it on the first run and
 * reusing it after that. Confirming hands control to an InputConfirmListener bound to the same
 * owner.
 */
package com.melmelix.crown.ui;

import android.app.AlertDialog;
import android.widget.ImageView;

import javax.microedition.midlet.MIDlet;

final class InputDialogTask implements Runnable {
  private ChatScreen owner;

  InputDialogTask(ChatScreen owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // The null check means construction happens once. The field, background view and dialog are
    // all stored on the owner, so other code reaches the same instances.
    if (this.owner.inputDialog == null) {
      this.owner.inputField = new javax.microedition.ui.EditField();
      this.owner.inputField.setHint("\u8bf7\u8f93\u5165\u73a9\u5bb6\u59d3\u540d");
      this.owner.inputBackground = new ImageView(MIDlet.getContext());
      this.owner.inputBackground.setBackgroundColor(-65536);
      AlertDialog.Builder builder = new AlertDialog.Builder(MIDlet.getContext());
      builder.setTitle("\u8bf7\u8f93\u5165");
      builder.setView(this.owner.inputBackground);
      builder.setView(this.owner.inputField);
      builder.setPositiveButton("\u786e\u5b9a", new InputConfirmListener(this.owner));
      builder.setNegativeButton("\u53d6\u6d88", null);
      this.owner.inputDialog = builder.create();
    }

    this.owner.inputDialog.show();
  }
}
