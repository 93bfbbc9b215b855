/*
 * Dialog click handler that copies the entry at the clicked position in the owner field's item
 * list into that field's text.
 */
package com.melmelix.crown.ui2;

import android.content.DialogInterface;

final class ChoiceClickListener implements DialogInterface.OnClickListener {
   private FormField owner;

   ChoiceClickListener(FormField owner) {
      this(owner, (byte)0);
   }

   private ChoiceClickListener(FormField owner, byte ignored) {
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.owner.text = (String)this.owner.items.elementAt(which);
   }
}
