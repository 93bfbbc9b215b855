/*
 * Draws a grid of item cells backed by a shared SlotManager slot vector chosen by mode, and moves
 * a cursor over it by keys or pointer taps. computeLayout sets the columns, rows and scroll thumb
 * that paint and update rely on. paint draws the visible rows and records each cell's rectangle in
 * cellBounds, which update hit-tests. update moves the cursor, hands moves past a row end or past
 * the top or bottom row to the parent through onAction, sets layout bounds on the item under the
 * cursor, and scrolls firstRow to keep the cursor row in view.
 */
package com.melmelix.crown.ui2;

import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.SlotManager;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;

import java.util.Vector;

import javax.microedition.ui.Graphics;

public final class ItemGrid extends Widget {
   /**
    * Four ints per grid cell (x, y, width, height) starting at index times 4, e.g. index 5 fills
    * slots 20 to 23; paint fills it and update hit-tests against it, so paint must run once before
    * a pointer lands on the grid.
    */
   private int[] cellBounds;
   private int cellSize = 22;
   private int columnCount;
   private int cursorColumn;
   private int cursorRow;
   private int drawOffset;
   /**
    * Set by any key move and cleared when a move is handed to the parent; the tooltip is drawn
    * only while it is set.
    */
   private boolean moving;
   /**
    * True at first and whenever firstRow changes; paint then reallocates cellBounds.
    */
   private boolean needsRebuild;
   /**
    * Cell of the last pointer tap, -1 when none; edge moves also store the cell being left here so
    * it can be restored.
    */
   private int pendingColumn;
   private int pendingRow;
   /**
    * Time of the last key move; paint holds the tooltip back until 500 ms have passed.
    */
   private long scrollTimer;
   private boolean scrollable;
   /**
    * Height of the scroll track and the thumb's move per row; set only when the grid can scroll.
    */
   private int thumbHeight;
   private int thumbStep;
   private int visibleRows;
   private int rowCount;
   private int firstRow;
   /**
    * Both take the constructor count; itemCount drives the row count, totalCount limits drawing
    * and cursor moves.
    */
   private int itemCount;
   private int totalCount;
   /**
    * Middle frame colour of the cursor cell when that cell holds no item.
    */
   private int highlightColor;
   /**
    * The SlotManager vector itself, so changes to it show on the next paint.
    */
   private Vector items;
   /**
    * Cursor index and item last passed to setBounds; -1 and null force a call on the first update.
    */
   private int lastCursor;
   private Item lastItem;
   private final int largeInset;
   private int mode;
   private final int smallInset;

   public ItemGrid(String name, int itemCount, int mode) {
      this.drawOffset = 0;
      this.lastCursor = -1;
      this.lastItem = null;
      this.moving = false;
      this.needsRebuild = true;
      this.pendingRow = -1;
      this.pendingColumn = -1;
      this.smallInset = 2;
      this.largeInset = 4;
      this.scrollTimer = 0L;
      this.name = name;
      this.itemCount = itemCount;
      this.highlightColor = 16773120;
      if(mode == 1) {
         this.items = SlotManager.upperSlots;
      } else {
         this.items = SlotManager.lowerSlots;
      }

      this.totalCount = itemCount;
      this.mode = mode;
   }

   /**
    * Returns null when the vector is absent or the index is out of range, so any cursor index can
    * be passed.
    */
   private Item itemAt(int index) {
      Item item;
      if(this.items == null) {
         item = null;
      } else if(index >= 0 && index < this.items.size()) {
         item = (Item)this.items.elementAt(index);
      } else {
         item = null;
      }

      return item;
   }

   /**
    * Row-major cell index, e.g. row 1, column 2 in 4 columns gives 6.
    */
   private int cursorIndex() {
      return this.cursorRow * this.columnCount + this.cursorColumn;
   }

   /**
    * Width is half the screen and columns are how many cells fit, at most 4; a 240 px screen gives
    * width 120 and 5 columns, capped to 4.
    */
   public final void computeLayout() {
      int contentWidth = this.itemCount * this.cellSize;
      this.width = GameCanvas.screenWidth >> 1;
      this.columnCount = this.width / this.cellSize;
      if(this.columnCount > 4) {
         this.columnCount = 4;
      }

      // Ceiling division, e.g. 10 items of 22 px on a 240 px screen give 220 / 88, which rounds
      // up to 3 rows.
      this.rowCount = contentWidth / (this.columnCount * this.cellSize);
      if(contentWidth % (this.columnCount * this.cellSize) != 0) {
         ++this.rowCount;
      }

      // At least two rows are laid out, so visibleRows below always ends as 2.
      if(this.rowCount < 2) {
         this.rowCount = 2;
      }

      this.firstRow = 0;
      this.visibleRows = 2;
      if(this.rowCount <= this.visibleRows) {
         this.visibleRows = this.rowCount;
      }

      // Scrolling starts only above two rows; the track is two cells tall and thumbStep is its
      // share per row, e.g. 44 / 3 = 14 px for three rows.
      if(this.rowCount > this.visibleRows) {
         this.scrollable = true;
         this.thumbHeight = this.cellSize * this.visibleRows;
         this.thumbStep = this.thumbHeight / this.rowCount;
      } else {
         this.scrollable = false;
      }

   }

   /**
    * Becomes the current menu widget when the press is inside its bounds, the parent is enabled,
    * and this grid is enabled, visible and focusable.
    */
   @Override
   public final void onPress(int px, int py) {
      if(px != -1 && py != -1 && this.contains(px, py) && this.getParent().isEnabled() && this.isEnabled() && this.isVisible() && this.isFocusable()) {
         Menu.setCurrent(this);
      }

   }

   @Override
   public final void paint(Graphics graphics) {
      graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int left = this.x;
      int top = this.y;
      // Room for every cell of the full grid, four ints each, though only visible cells are
      // written.
      if(this.needsRebuild) {
         this.cellBounds = new int[4 * this.rowCount * this.columnCount];
      }

      int row = this.firstRow;
      int cellY = top;

      // Draws only the visible rows; an index at or past totalCount ends the row, leaving later
      // cells blank.
      for(int endRow = this.firstRow + this.visibleRows; row < endRow; ++row) {
         int cellX = left;

         for(int column = 0; column < this.columnCount; ++column) {
            int index = this.columnCount * row + column;
            if(index >= this.totalCount) {
               break;
            }

            Item item = this.itemAt(index);
            graphics.setColor(4795695);
            graphics.fillRect(cellX + 5, cellY + 5, this.cellSize - 9, this.cellSize - 9);
            graphics.setColor(1906714);
            graphics.drawRect(cellX + 4, cellY + 4, this.cellSize - 8, this.cellSize - 8);
            graphics.setColor(11107679);
            graphics.drawRect(cellX + 3, cellY + 3, this.cellSize - 6, this.cellSize - 6);
            // The cursor cell gets three nested frames, the middle one tinted from the item's
            // palette index or highlightColor when empty; other cells get only the innermost
            // frame.
            if(this.active && row == this.cursorRow && column == this.cursorColumn) {
               graphics.setColor(-1);
               graphics.drawRect(cellX + 2, cellY + 2, this.cellSize - 4, this.cellSize - 4);
               if(item != null) {
                  graphics.setColor(UiManager.getPaletteColor(item.colorIndex));
               } else {
                  graphics.setColor(this.highlightColor);
               }

               graphics.drawRect(cellX + 1, cellY + 1, this.cellSize - 2, this.cellSize - 2);
               graphics.setColor(-1);
               graphics.drawRect(cellX, cellY, this.cellSize, this.cellSize);
            } else {
               graphics.setColor(-1);
               graphics.drawRect(cellX + 2, cellY + 2, this.cellSize - 4, this.cellSize - 4);
            }

            // The icon is drawn at the cell centre when the stack is non-empty; counts above 1 are
            // drawn at the cell's bottom-right corner.
            if(item != null && item.stackCount > 0) {
               item.drawItemIcon(graphics, cellX + (this.cellSize >> 1), cellY + (this.cellSize >> 1), 3);
            }

            if(item != null && item.stackCount > 1) {
               UiManager.drawGlyphString(item.stackCount + "", graphics, cellX + this.cellSize, cellY + this.cellSize, 40, -1);
            }

            this.cellBounds[0 + (index << 2)] = cellX;
            this.cellBounds[1 + (index << 2)] = cellY;
            this.cellBounds[2 + (index << 2)] = this.cellSize;
            this.cellBounds[3 + (index << 2)] = this.cellSize;
            cellX += this.cellSize;
         }

         cellY += this.cellSize;
      }

      this.needsRebuild = false;
      Item selected = this.itemAt(this.cursorIndex());
      // The track sits just right of the last column; the thumb moves down thumbStep for each row
      // scrolled off the top.
      if(this.scrollable) {
         graphics.setColor(4668708);
         graphics.fillRect(left + this.columnCount * this.cellSize, top + 1, 5.0F, this.thumbHeight);
         int thumbY = top + this.firstRow * this.thumbStep;
         graphics.setColor(16703602);
         graphics.fillRect(left + this.columnCount * this.cellSize + 1, thumbY + 1, 3.0F, -2 + this.thumbStep * this.visibleRows);
      }

      int tipX = left + 5;
      int tipY = top + 5;
      // The tooltip goes one cell below the cursor's visible row, e.g. cursorRow 3 with firstRow 2
      // puts it 44 px below tipY.
      if(selected != null && selected.stackCount > 0 && System.currentTimeMillis() - this.scrollTimer > 500L && this.moving && top < GameCanvas.screenHeight) {
         selected.drawTooltip(graphics, tipX, tipY + (this.cursorRow - this.firstRow + 1) * this.cellSize);
      }

   }

   @Override
   public final void update() {
      // The pointer must lie strictly inside the full grid of columnCount by rowCount cells; cells
      // are then checked in row-major order, matching the indices paint used.
      if(GameCanvas.pointerX != -1 && GameCanvas.pointerY != -1 && GameCanvas.pointerX > this.x && GameCanvas.pointerX < this.x + this.cellSize * this.columnCount && GameCanvas.pointerY > this.y && GameCanvas.pointerY < this.y + this.cellSize * this.rowCount) {
         int cell = 0;

         for(int row = 0; row < this.rowCount; ++row) {
            for(int column = 0; column < this.columnCount; ++column) {
               if(this.cellBounds[0 + (cell << 2)] < GameCanvas.pointerX && this.cellBounds[0 + (cell << 2)] + this.cellBounds[2 + (cell << 2)] > GameCanvas.pointerX && this.cellBounds[1 + (cell << 2)] < GameCanvas.pointerY && this.cellBounds[1 + (cell << 2)] + this.cellBounds[3 + (cell << 2)] > GameCanvas.pointerY) {
                  this.cursorColumn = column;
                  this.cursorRow = row;
                  if((this.pendingRow != -1 || this.pendingColumn != -1) && this.pendingRow == this.cursorRow && this.pendingColumn == this.cursorColumn) {
                     // a second tap on the same cell acts as the select key
                     ConnectTask.setKey(5, true);
                  } else {
                     // A first tap, or a tap on another cell, only moves the cursor and remembers
                     // the cell.
                     this.pendingRow = this.cursorRow;
                     this.pendingColumn = this.cursorColumn;
                  }
               }

               ++cell;
            }
         }
      }

      // Column-advancing keys: stepping past the last item sends the cursor to cell 0, and past
      // the last column wraps it; either way the parent gets onAction(3) and the cell just left is
      // remembered.
      if(ConnectTask.checkKey(3, true) || ConnectTask.checkKey(17, true)) {
         ++this.cursorColumn;
         this.moving = true;
         if(this.cursorIndex() >= this.totalCount && this.active) {
            this.pendingRow = this.cursorRow;
            this.pendingColumn = -1 + this.cursorColumn;
            this.parent.onAction(3);
            this.cursorRow = 0;
            this.cursorColumn = 0;
            this.moving = false;
            // If the parent cleared active while handling the action, the cursor returns to the
            // cell it left.
            if(!this.active) {
               this.cursorColumn = this.pendingColumn;
               this.cursorRow = this.pendingRow;
            }
         } else if(this.cursorColumn >= this.columnCount && this.active) {
            this.pendingRow = this.cursorRow;
            this.pendingColumn = -1 + this.cursorColumn;
            this.parent.onAction(3);
            this.cursorColumn = 0;
            this.moving = false;
            if(this.cursorRow < -1 + this.rowCount) {
               ++this.cursorRow;
            } else {
               this.cursorRow = 0;
            }

            if(!this.active) {
               this.cursorColumn = this.pendingColumn;
               this.cursorRow = this.pendingRow;
            }
         }

         this.scrollTimer = System.currentTimeMillis();
      } else if(ConnectTask.checkKey(2, true) || ConnectTask.checkKey(15, true)) {
         --this.cursorColumn;
         this.moving = true;
         if(this.cursorIndex() < 0 && this.active) {
            this.pendingColumn = 1 + this.cursorColumn;
            this.pendingRow = this.cursorRow;
            this.parent.onAction(2);
            this.cursorRow = 0;
            this.cursorColumn = 0;
            this.moving = false;
            if(!this.active) {
               this.cursorColumn = this.pendingColumn;
               this.cursorRow = this.pendingRow;
            }
         } else if(this.cursorColumn < 0 && this.active) {
            this.pendingColumn = 1 + this.cursorColumn;
            this.pendingRow = this.cursorRow;
            this.parent.onAction(2);
            this.cursorColumn = -1 + this.columnCount;
            this.moving = false;
            if(this.cursorRow > 0) {
               --this.cursorRow;
            } else {
               this.cursorRow = -1 + this.rowCount;
            }

            if(!this.active) {
               this.cursorColumn = this.pendingColumn;
               this.cursorRow = this.pendingRow;
            }
         }

         this.scrollTimer = System.currentTimeMillis();
      } else if(ConnectTask.checkKey(0, true) || ConnectTask.checkKey(13, true)) {
         this.moving = true;
         if(this.cursorRow > 0 && this.active) {
            --this.cursorRow;
         } else {
            this.moving = false;
            this.parent.onAction(0);
            this.cursorColumn = 0;
         }

         this.scrollTimer = System.currentTimeMillis();
      } else if(ConnectTask.checkKey(1, true) || ConnectTask.checkKey(19, true)) {
         this.moving = true;
         if(this.cursorRow < -1 + this.rowCount && this.active) {
            ++this.cursorRow;
            if(this.cursorIndex() >= this.totalCount) {
               // On a short last row the cursor snaps to its last item, e.g. 10 items in 4 columns
               // gives column 1. When the row is empty it goes back to the last item above.
               this.cursorRow = (this.totalCount - 1) / this.columnCount;
               this.cursorColumn = (this.totalCount - 1) % this.columnCount;
            }
         } else {
            this.moving = false;
            this.parent.onAction(1);
            this.cursorRow = -1 + this.rowCount;
         }

         this.scrollTimer = System.currentTimeMillis();
      }

      Item current = this.itemAt(this.cursorIndex());
      if(current != null) {
         current.hasMoreInfo = this.drawOffset;
      }

      // Layout bounds change only with the cursor index or item: a box inset 5 px in the widget,
      // an offset from the cursor column, e.g. column 2 at x 10 gives 44 + 11 - 10 - 5 = 40, and a
      // height cut by half a text line.
      if(this.lastCursor != this.cursorIndex() || this.lastItem != current) {
         this.lastCursor = this.cursorIndex();
         this.lastItem = current;
         if(current != null) {
            int infoX = this.x + 5;
            int infoY = this.y + 5;
            int infoOffset = this.cursorColumn * this.cellSize + 11 - this.x - 5;
            int infoWidth = this.width - 10;
            int infoHeight = -10 + this.getHeight();
            int halfLine = ConnectTask.lineHeight >> 1;
            current.setBounds(infoX, infoY, infoOffset, infoWidth, infoHeight - halfLine);
         }
      }

      // Keeps the cursor row in view, e.g. cursor row 3 with two visible rows sets firstRow to 2.
      if(this.firstRow + this.visibleRows <= this.cursorRow) {
         this.firstRow = this.cursorRow - this.visibleRows + 1;
         this.needsRebuild = true;
      }

      if(this.firstRow > this.cursorRow) {
         this.firstRow = this.cursorRow;
         this.needsRebuild = true;
      }

   }

   /**
    * The cursor index, or -1 when no item is stored there.
    */
   @Override
   public final int getSelected() {
      int index = this.cursorIndex();
      if(this.itemAt(index) == null) {
         index = -1;
      }

      return index;
   }

   public final int getMode() {
      return this.mode;
   }
}
