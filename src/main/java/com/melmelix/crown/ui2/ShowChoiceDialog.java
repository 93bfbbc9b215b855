/*
 * Runnable that shows the owner's items as a list dialog titled with its name; each entry must be
 * a String. The builder is created against the MIDlet activity on first use and kept on the owner,
 * a pick is written back by ChoiceClickListener, and the negative button has no listener.
 */
package com.melmelix.crown.ui2;

import android.app.AlertDialog;

import javax.microedition.midlet.MIDlet;

final class ShowChoiceDialog implements Runnable {
   private FormField owner;

   ShowChoiceDialog(FormField owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      if(this.owner.dialogBuilder == null) {
         this.owner.dialogBuilder = new AlertDialog.Builder(MIDlet.getActivity());
      }

      this.owner.dialogBuilder.setTitle(this.owner.name);
      String[] labels = new String[this.owner.items.size()];

      for(int i = 0; i < this.owner.items.size(); ++i) {
         labels[i] = (String)this.owner.items.elementAt(i);
      }

      this.owner.dialogBuilder.setItems(labels, new ChoiceClickListener(this.owner));
      this.owner.dialogBuilder.setNegativeButton("取消", null);
      this.owner.dialogBuilder.show();
   }
}
