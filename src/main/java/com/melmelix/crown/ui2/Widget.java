/*
 * Base for the menu widgets: keeps screen bounds, a name, a parent link and state flags, and gives
 * empty press, action, paint and update handlers that subclasses override. contains tests a point
 * against the bounds with edges included, so a widget of width 100 at x 10 accepts x from 10 to
 * 110. getSelected returns -1 unless overridden.
 */
package com.melmelix.crown.ui2;

import java.util.Vector;

import javax.microedition.ui.TextMetrics;
import javax.microedition.ui.Graphics;

public abstract class Widget {
   private static TextMetrics font = TextMetrics.create();
   /**
    * Set from outside; subclasses draw and move their cursor only while it is true.
    */
   protected boolean active = false;
   private Vector children = new Vector();
   protected int extra;
   protected int height;
   private boolean enabled = true;
   private int focusIndex = -1;
   private boolean focusable = true;
   private int lastIndex = -1;
   private boolean visible = true;
   protected int width;
   protected int x;
   protected int y;
   public String name = "";
   /**
    * Null by default; subclasses call onAction on it and read getParent().isEnabled(), so it must
    * be set before they receive input.
    */
   protected Widget parent = null;

   public void onAction(int action) {
   }

   public void onPress(int px, int py) {
   }

   public final void setBounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public void paint(Graphics graphics) {
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   public void update() {
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void setFocusable(boolean focusable) {
      this.focusable = focusable;
   }

   public int getSelected() {
      return -1;
   }

   public final boolean contains(int px, int py) {
      boolean inside;
      if(px >= this.x && px <= this.x + this.width && py >= this.y && py <= this.y + this.height) {
         inside = true;
      } else {
         inside = false;
      }

      return inside;
   }

   public final int getHeight() {
      return this.height;
   }

   public final String getName() {
      return this.name;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public final boolean isFocusable() {
      return this.focusable;
   }

   public final Widget getParent() {
      return this.parent;
   }

   public final void clearChildren() {
      for(int i = -1 + this.children.size(); i >= 0; --i) {
         this.children.elementAt(i);
      }

   }
}
