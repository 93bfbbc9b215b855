/*
 * Runnable that attaches the shared GameScreen text field to a FormField for editing. It places
 * the field at the stored bounds, caps its length at the owner's index, clears it, makes it
 * visible and focused, and chooses single- or multi-line and an input mode from the owner's kind
 * and style. Any text the owner already holds is loaded back with the caret at its end.
 */
package com.melmelix.crown.ui2;

import android.text.Editable;
import android.text.Selection;

import javax.microedition.ui.GameScreen;

final class EditTextTask implements Runnable {
   private FormField owner;
   private final int x;
   private final int y;
   private final int height;
   private final int width;

   EditTextTask(FormField owner, int x, int y, int width, int height) {
      this.owner = owner;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   @Override
   public final void run() {
      this.owner.textField = GameScreen.getTextField();
      this.owner.textField.setMaxLength(this.owner.index);
      this.owner.textField.setLayoutBounds(this.x, this.y, this.width, this.height);
      this.owner.textField.setText("");
      this.owner.textField.setVisibility(0);
      this.owner.textField.setFocusable(true);
      this.owner.textField.requestFocus();
      this.owner.textField.setFocusableInTouchMode(true);
      if(this.owner.kind == 1) {
         this.owner.textField.setSingleLine(false);
         this.owner.textField.setGravity(48);
      } else {
         this.owner.textField.setSingleLine(true);
      }

      // Styles 1 to 3 pass the same number as the input mode; every other style falls back to mode
      // 0.
      if(this.owner.style == 3) {
         this.owner.textField.setInputMode(3);
      } else if(this.owner.style == 1) {
         this.owner.textField.setInputMode(1);
      } else if(this.owner.style == 2) {
         this.owner.textField.setInputMode(2);
      } else {
         this.owner.textField.setInputMode(0);
      }

      if(this.owner.text != null) {
         this.owner.textField.setTextKeepState(this.owner.text);
         Editable editable = this.owner.textField.getText();
         Selection.setSelection(editable, editable.length());
      }

   }
}
