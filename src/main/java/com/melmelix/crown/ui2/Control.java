/*
 * A clickable widget drawn either as a rounded text button or as an image with a label beside it,
 * chosen by the type passed to the constructor. Touch input arrives through onPress and key input
 * through update, and both record their effect in the triggered and checked flags. A press also
 * makes the control Menu's shared current widget, which matters because Menu.update only forwards
 * to active children. Callers poll consumeTrigger to act once per activation and isChecked for
 * toggle state, while paint reads the same flags to pick colours and images.
 */
package com.melmelix.crown.ui2;

import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.event.Message;

public final class Control extends Widget {
   /**
    * Type codes compared against type; any other value makes paint draw nothing and update ignore
    * keys.
    */
   private static int TYPE_TEXT = 0;
   private static int TYPE_TOGGLE = 1;
   private static int TYPE_RADIO = 2;
   private int type;
   private int labelColor;
   private int frameColor;
   private int shadowColor;
   private String text = "";
   private boolean pressed;
   private boolean triggered;
   private boolean checked;
   private boolean disabled;

   public Control(String text, int type) {
      this.text = text;
      this.type = type;
      // Radio controls start checked; text and toggle controls start unchecked.
      if(this.type == TYPE_RADIO) {
         this.checked = true;
      }

      this.setFocusable(true);
   }

   @Override
   public final void onAction(int keyCode) {
   }

   @Override
   public final void onPress(int px, int py) {
      // A coordinate of -1 on either axis, like a press outside the bounds, only clears the
      // pressed look.
      if(px != -1 && py != -1) {
         if(this.contains(px, py)) {
            // Only a usable control under a usable parent reacts; it then becomes Menu's current
            // widget, so it is drawn active and receives update calls.
            if(this.getParent().isEnabled() && this.isEnabled() && this.isVisible() && this.isFocusable()) {
               this.pressed = true;
               this.checked = !this.checked;
               Menu.setCurrent(this);
               this.triggered = true;
               new Message(this, px, py);
               this.clearChildren();
            }
         } else {
            this.pressed = false;
         }
      } else {
         this.pressed = false;
      }

   }

   @Override
   public final void paint(javax.microedition.ui.Graphics g) {
      if(this.type == TYPE_TEXT) {
         // Any one of pressed, triggered, active or disabled selects the second palette.
         if(!this.pressed && !this.triggered && !this.active && !this.disabled) {
            this.extra = 5912103;
            this.labelColor = 11134198;
            this.frameColor = 16748310;
         } else {
            this.extra = 16559727;
            this.labelColor = 16777215;
            this.frameColor = 15984063;
         }

         this.shadowColor = 991291;
         g.setColor(this.extra);
         // The fill is three pixels narrower than the control and is framed by three outlines,
         // each stepped one pixel inward: dark, then the frame colour, then dark again.
         g.fillRoundRect(this.x, this.y, this.width - 3, this.height - 1, 10, 10);
         g.setColor(4724760);
         g.drawRoundRectOutline(this.x - 1, this.y, this.width, this.height - 1, 10.0F, 10.0F);
         g.setColor(this.frameColor);
         g.drawRoundRectOutline(this.x, this.y + 1, this.width - 2, this.height - 3, 10.0F, 10.0F);
         g.setColor(4724760);
         g.drawRoundRectOutline(this.x + 1, this.y + 2, this.width - 4, this.height - 5, 10.0F, 10.0F);
         if(this.text != null) {
            // The shift binds after the subtraction, so the label top sits at y + (height -
            // fontHeight) / 2; for a height of 30 and a font height of 14 that is y + 8.
            UiManager.drawStyledText(g, this.text, this.x + (this.width >> 1), this.y + (this.height - ConnectTask.fontHeight >> 1), this.labelColor, this.shadowColor, 17);
         }
      } else if(this.type == TYPE_TOGGLE || this.type == TYPE_RADIO) {
         if(this.checked) {
            // Image frame 1 is drawn when checked and frame 0 when unchecked, at the control's
            // vertical middle, with the label 20 pixels to its right.
            UiManager.mainUiImages.draw(g, 1, this.x, this.y + this.height / 2, 0, 6);
         } else {
            UiManager.mainUiImages.draw(g, 0, this.x, this.y + this.height / 2, 0, 6);
         }

         if(this.active) {
            this.labelColor = 16777215;
         } else {
            this.labelColor = 11134198;
         }

         this.shadowColor = 991291;
         if(this.text != null) {
            UiManager.drawStyledText(g, this.text, this.x + 20, this.y + this.height / 2 - 4, this.labelColor, this.shadowColor, 20);
         }
      }

   }

   /**
    * Returns whether the control was triggered since the last call and clears the flag, so each
    * activation is reported once.
    */
   public final boolean consumeTrigger() {
      boolean triggered = this.triggered;
      if(this.triggered) {
         this.triggered = false;
      }

      return triggered;
   }

   @Override
   public final void update() {
      // Key code 4 or 16 activates the control; the text type sets triggered, while toggle and
      // radio only flip checked.
      if(ConnectTask.checkKey(4, true) || ConnectTask.checkKey(16, true)) {
         if(this.type == TYPE_TEXT) {
            this.triggered = true;
         } else if(this.type == TYPE_TOGGLE || this.type == TYPE_RADIO) {
            this.checked = !this.checked;
         }
      }

   }

   public final void setDisabled(boolean flag) {
      this.disabled = flag;
   }

   public final boolean isChecked() {
      return this.checked;
   }
}
