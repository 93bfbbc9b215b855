/*
 * Holds a sprite's position, timing and playback fields and draws it through a FrameCursor built
 * from a cached image. isAcceptable loads an image by path and installs it as the cursor, keeping
 * the old cursor's sequence. refreshBounds and release then work on that cursor, and refreshBounds
 * needs one to be loaded first. Screen coordinates come from posX and posY, offset by the map
 * scroll unless the screen is fixed.
 */
package com.melmelix.crown.actor;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.sprite.EquipSprite;
import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.sprite.ImageCache;

public final class SpriteEntity extends ObjectFinder {

   public int drawOrder;
   public int frameCount;
   public int hitWidth;
   public int hitHeight;
   public FrameCursor cursor;
   public byte state = 0;
   public boolean loaded;
   public int pivotY;
   public int speed;
   public long nextTick;
   public int pixelDelta;
   public int layerIndex = 0;
   public long lastTick;
   public long createdTick;
   public int posX;
   public int posY;
   public int maxHealth;
   public int id;
   public int playMode;
   public int imageId;
   public int repeatCount;
   public int frameLimit;
   public int variant;
   public int playCount;
   public byte direction;
   public long startTime;
   public long endTime;
   public long repeatDelay;

   @Override
   public final boolean isAcceptable(String s) {
      boolean flag;
      EquipSprite image;
      FrameCursor newCursor;
              // The name gets a leading "/" before lookup; if the cache returns null, the cursor
              // and the loaded flag stay unchanged and false is returned.
              if( (image = ImageCache.getImage("/" + s, true)) != null) {
                  newCursor = FrameCursor.create(image, 0, posX, posY, false);
                  // carry the current sequence over to the replacement cursor
                  if(cursor != null) {
                      newCursor.setSequence(cursor.getSequence());
                      cursor.sheet = null;
                      cursor = null;
                  }

                  cursor = newCursor;
                  loaded = true;
                  image.hide();
                  flag = true;
              }
      else {
            flag = false;
      }
      return flag;
   }

   public final int getScreenX() {
      if(GameConfig.flags.screenFixed) {
         return posX;
      }

      // For example, posX 300 with mapX 120 gives screen x 180.
      return posX - MapManager.mapX;
   }

   public final int getScreenY() {
      return GameConfig.flags.screenFixed?posY:posY - MapManager.getMapY();
   }

   @Override
   public final int refreshBounds(int[] bounds) {
      // Uses the cursor's current sequence and frame to fill bounds, and returns fillCell's result
      // unchanged.
      return cursor.fillCell(cursor.getSequence(), cursor.getFrame(), bounds);
   }

   public final void release() {
      if(this.cursor != null) {
         // The sheet's names are released before the image itself is released from the cache under
         // the sheet's name.
         this.cursor.sheet.releaseNames();
         ImageCache.releaseImage(this.cursor.sheet.name);
      }

   }

}
