/*
 * Non-focusable widget that paints either an image from UiManager.mainUiImages, when imageId is
 * not -1, or its text in the stored colour, clipped to its bounds. font2 is passed as the last
 * draw argument in both cases, and the clip is reset to the whole screen afterwards.
 */
package com.melmelix.crown.ui2;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.UiManager;

import javax.microedition.ui.Graphics;

public final class LabelWidget extends Widget {
   private int color;
   private int imageId;
   private int font2;
   private String text = "";

   public LabelWidget(int imageId, String text, int font2, int color) {
      this.text = text;
      this.imageId = imageId;
      this.font2 = font2;
      this.color = color;
      this.setFocusable(false);
   }

   public final void setText(String text) {
      this.text = text;
   }

   @Override
   public final void paint(Graphics graphics) {
      if(this.imageId != -1) {
         graphics.clipRect(this.x, this.y, this.width, this.height);
         UiManager.mainUiImages.draw(graphics, this.imageId, this.x, this.y, 0, this.font2);
      } else if(this.text != null) {
         graphics.clipRect(this.x, this.y, this.width, this.height);
         graphics.setColor(this.color);
         graphics.drawString(this.text, this.x, this.y, this.font2);
      }

      graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }
}
