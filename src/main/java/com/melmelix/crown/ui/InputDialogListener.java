/*
 * Handles a dialog button press: it copies the owner MessageBox's text field into its message,
 * clears the field, turns auto repaint back on, and presses key 6 when the owner is cancelable.
 */
package com.melmelix.crown.ui;

import android.content.DialogInterface;
import com.melmelix.crown.net2.ConnectTask;

final class InputDialogListener
  implements DialogInterface.OnClickListener
{
  private MessageBox owner;
  
  InputDialogListener(MessageBox mb)
  {
    this.owner = mb;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.message = this.owner.view.getText().toString();
    this.owner.view.setText("");
    javax.microedition.ui.GameScreen.setAutoRepaint(true);
    if (this.owner.cancelable) {
      ConnectTask.pressKey(6);
    }
  }
}
