/*
 * Runnable that copies the attached text field's contents into the owner field, rebuilds its
 * TextPager from that text and the owner's size, then clears and detaches the field; it does
 * nothing when no field is attached.
 */
package com.melmelix.crown.ui2;

import com.melmelix.crown.ui.TextPager;

final class CommitTextTask implements Runnable {
   private FormField owner;

   CommitTextTask(FormField owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      if(this.owner.textField != null) {
         this.owner.text = this.owner.textField.getText().toString();
         this.owner.editor = new TextPager(this.owner.text, this.owner.textWidth, this.owner.height);
         this.owner.textField.clearText();
         this.owner.textField = null;
      }

   }
}
