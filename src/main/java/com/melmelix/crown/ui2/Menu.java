/*
 * A container widget that holds child widgets, passes them touch, update and paint calls, and
 * keeps a grid used for directional focus movement. Children added before layout() wait in a
 * Vector. layout() moves them into an array, shifts them by the menu's origin and recurses into
 * nested menus; after that, add() grows the array directly and painting is enabled. The static
 * current field is one focused widget shared by every Menu, and setCurrent switches the active
 * flag between widgets. The grid navigation methods find current in this menu's grid and return
 * the neighbouring cell without moving focus themselves.
 */
package com.melmelix.crown.ui2;

import com.melmelix.crown.listener.Callback;
import com.melmelix.crown.ui3.UiPage;

import java.util.Vector;

public class Menu extends Widget {
   /**
    * Shared across all menus: the widget most recently made current, or null.
    */
   private static Widget current;
   private Widget[] children2 = new Widget[0];
   private Vector pending = new Vector();
   private boolean enabled5 = true;
   protected byte kind;
   private UiPage style;
   private Widget[][] grid;
   private boolean laidOut;
   private Callback layout;

   public static void setCurrent(Widget widget) {
      if(current != null) {
         current.active = false;
         // A FormField losing focus is told to show its prompt before focus moves.
         if(current instanceof FormField) {
            ((FormField)current).showPrompt();
         }
      }

      current = widget;
      if(current != null) {
         current.active = true;
      }

   }

   public static Widget getCurrent() {
      return current;
   }

   // Returns {row, column} of the current widget in the grid, or {-1, -1} if it is not there.
   private int[] locateCurrent() {
      int[] index = new int[]{-1, -1};
      if(this.grid != null) {
         for(int rowIndex = 0; rowIndex < this.grid.length; ++rowIndex) {
            for(int colIndex = 0; colIndex < this.grid[rowIndex].length; ++colIndex) {
               // Matching is by identity, and the first hit in row-major order wins.
               if(this.grid[rowIndex][colIndex] == current) {
                  index[0] = rowIndex;
                  index[1] = colIndex;
                  return index;
               }
            }
         }
      }

      return index;
   }

   public final void layout() {
      int childCount = this.pending.size();
      this.children2 = new Widget[childCount];
      this.pending.copyInto(this.children2);
      this.pending.removeAllElements();
      // Dropping pending means later add calls take the laid-out branch and append to children2.
      this.pending = null;
      // Child coordinates are relative to the menu until this point; for a menu at (10, 20), a
      // child at (5, 5) moves to (15, 25). Setting a layout callback skips this shift.
      if(this.layout == null) {
         for(int childIndex = this.children2.length - 1; childIndex >= 0; --childIndex) {
            if(this.children2[childIndex].parent != null) {
               this.children2[childIndex].setPosition(this.x + this.children2[childIndex].x, this.y + this.children2[childIndex].y);
            }
         }
      }

      // Nested menus are laid out after the shift above, so their own children are offset from the
      // nested menu's new absolute origin.
      for(int childIndex = childCount - 1; childIndex >= 0; --childIndex) {
         if(this.children2[childIndex] instanceof Menu) {
            ((Menu)this.children2[childIndex]).layout();
         }
      }

      this.laidOut = true;
   }

   @Override
   public void onAction(int keyCode) {
   }

   @Override
   public void onPress(int px, int py) {
      if(this.children2 != null) {
         // Presses go to every enabled child from last to first and do not stop at the first child
         // that reacts.
         for(int childIndex = this.children2.length - 1; childIndex >= 0; --childIndex) {
            if(this.children2[childIndex].isEnabled()) {
               this.children2[childIndex].onPress(px, py);
            }
         }
      }

   }

   public final void add(Widget child) {
      child.parent = this;
      boolean found = false;
      // Adding a child that is already present is ignored, but its parent is still set to this
      // menu.
      if(this.laidOut) {
         for(int childIndex = 0; childIndex < this.children2.length; ++childIndex) {
            if(this.children2[childIndex] == child) {
               found = true;
               break;
            }
         }
      } else {
         int pendingCount = this.pending.size();

         for(int pendingIndex = 0; pendingIndex < pendingCount; ++pendingIndex) {
            if(this.pending.elementAt(pendingIndex) == child) {
               found = true;
               break;
            }
         }
      }

      if(!found) {
         if(this.laidOut) {
            Widget[] grown = new Widget[this.children2.length + 1];
            System.arraycopy(this.children2, 0, grown, 0, this.children2.length);
            grown[this.children2.length] = child;
            this.children2 = grown;
         } else {
            this.pending.addElement(child);
         }
      }

   }

   public final void setCell(Widget widget, int row, int col) {
      // setRows and allocRow must have built the row first; indices outside the grid are ignored.
      if(row >= 0 && row < this.grid.length) {
         if(col >= 0 && col < this.grid[row].length) {
            this.grid[row][col] = widget;
         }

      }
   }

   public final void setStyle(UiPage style) {
      this.style = style;
   }

   @Override
   public void paint(javax.microedition.ui.Graphics g) {
      this.paintChildren(g);
   }

   @Override
   public void update() {
      if(this.children2 != null) {
         for(int childIndex = this.children2.length - 1; childIndex >= 0; --childIndex) {
            // Only enabled children that are active, normally the current widget, get update each
            // frame.
            if(this.children2[childIndex].isEnabled() && this.children2[childIndex].active) {
               this.children2[childIndex].update();
            }
         }
      }

   }

   public final void setRows(int rowCount) {
      // Rows stay null until allocRow fills them, so rows can have different lengths.
      this.grid = new Widget[rowCount][];
   }

   public void paintChildren(javax.microedition.ui.Graphics g) {
      // Nothing is painted before layout(); children paint in insertion order, so later ones draw
      // on top.
      if(this.laidOut && this.children2 != null) {
         int childCount = this.children2.length;

         for(int childIndex = 0; childIndex < childCount; ++childIndex) {
            this.children2[childIndex].paint(g);
         }
      }

   }

   public final void setEnabled(boolean flag) {
      this.enabled5 = flag;
   }

   public final Widget previousRow() {
      // With no current widget, moving up starts from the last cell of the last row.
      if(current == null) {
         if(this.grid != null) {
            int rowCount = this.grid.length;
            if(rowCount != 0) {
               int colCount = this.grid[rowCount - 1].length;
               if(colCount != 0) {
                  return this.grid[rowCount - 1][colCount - 1];
               }
            }
         }
      } else {
         int[] index = this.locateCurrent();
         if(index[0] != -1 && index[1] != -1) {
            int previousRow = index[0] - 1;
            if(previousRow >= 0) {
               // Moving between rows always lands on column 0, whatever column current was in.
               return this.grid[previousRow][0];
            }
         }
      }

      return null;
   }

   public final void allocRow(int row, int cols) {
      if(row >= 0 && row < this.grid.length) {
         this.grid[row] = new Widget[cols];
      }
   }

   public final Widget nextRow() {
      if(current == null) {
         if(this.grid != null) {
            // With no current widget, moving down starts at the first cell.
            return this.grid[0][0];
         }
      } else {
         int[] index = this.locateCurrent();
         if(index[0] != -1 && index[1] != -1) {
            int nextRow = index[0] + 1;
            if(nextRow < this.grid.length) {
               return this.grid[nextRow][0];
            }
         }
      }

      return null;
   }

   public final Widget previousCell() {
      // Movement stays within the current row; the result is null at the row's first column or
      // when current is not in the grid.
      int[] index = this.locateCurrent();
      if(index[0] != -1 && index[1] != -1) {
         int previousCol = index[1] - 1;
         if(previousCol >= 0) {
            return this.grid[index[0]][previousCol];
         }
      }

      return null;
   }

   public final Widget nextCell() {
      int[] index = this.locateCurrent();
      if(index[0] != -1 && index[1] != -1) {
         int nextCol = index[1] + 1;
         // The result is null past the row's last cell.
         if(nextCol < this.grid[index[0]].length) {
            return this.grid[index[0]][nextCol];
         }
      }

      return null;
   }

   /**
    * Reports the flag set by setEnabled; onPress and update filter children with isEnabled
    * instead.
    */
   public final boolean isEnabled2() {
      return this.enabled5;
   }
}
