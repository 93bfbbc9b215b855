/*
 * Draws a grid of item cells from the shared skill slot list in GameConfig.flags and moves a
 * cursor over it by keys, cell taps or scroll bar taps. computeLayout fits columns into the width
 * and visible rows into the height, which paint and update rely on. paint draws the visible rows
 * and records each cell's rectangle in cellBounds, which update hit-tests. update moves the
 * cursor, wrapping sideways on its own and handing vertical edge moves to the parent through
 * onAction, then scrolls firstRow to keep the cursor row in view.
 */
package com.melmelix.crown.ui2;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;

import java.util.Vector;

import javax.microedition.ui.Graphics;

public final class ListWidget extends Widget {
   /**
    * Four ints per layout cell at index times 4, written by paint and hit-tested by update, so
    * paint must run once before a pointer reaches the grid.
    */
   private int[] cellBounds;
   private int cellSize = 22;
   private int columnCount;
   private int contentHeight = 0;
   private int cursorColumn;
   private int cursorRow;
   private int drawOffset = 0;
   /**
    * One flag per itemCount cell, false at first; it only picks the fill of a cell that holds an
    * item.
    */
   private boolean[] enabledCells;
   /**
    * Set by cursor moves and cleared when a move goes to the parent; the tooltip needs it set.
    */
   private boolean moving = false;
   private boolean needsRebuild = true;
   private int pendingColumn = -1;
   private int pendingRow = -1;
   private int totalCount;
   /**
    * Cell count from the caller; it fixes the layout and bounds cursor moves, apart from the
    * list's own size.
    */
   private int itemCount;
   /**
    * Time of the last move; the tooltip waits 600 ms after it.
    */
   private long scrollTimer = 0L;
   private boolean scrollable;
   private int thumbStep;
   /**
    * Height of the scroll track, visible rows times the cell size; thumbStep is its share per row.
    */
   private int thumbTop;
   private int visibleRows;
   private int rowCount;
   private int firstRow;
   private int highlightColor;
   private Item lastItem = null;
   private int lastCursor = -1;
   /**
    * The shared list itself, so getCount and itemAt see later changes.
    */
   private Vector items;

   /**
    * The shared skill slot list must exist here, since its size is read at once.
    */
   public ListWidget(String name, int itemCount) {
      this.name = name;
      this.highlightColor = 16773120;
      this.items = GameConfig.flags.skillSlotList;
      this.totalCount = this.items.size();
      this.itemCount = itemCount;
      this.enabledCells = new boolean[this.itemCount];

      for(int i = 0; i < this.enabledCells.length; ++i) {
         this.enabledCells[i] = false;
      }

   }

   private int cursorIndex() {
      return this.cursorRow * this.columnCount + this.cursorColumn;
   }

   /**
    * Needs width and height already set. If all cells do not fit the width, columns are what fits
    * after keeping 20 px free, e.g. width 200 gives (200 - 20) / 22 = 8; otherwise one row holds
    * every cell.
    */
   public final void computeLayout() {
      if(this.cellSize * this.itemCount > this.width) {
         this.columnCount = (this.width - 20) / this.cellSize;
      } else {
         this.columnCount = this.itemCount;
      }

      // Rounded up, e.g. 20 cells in 8 columns give 3 rows.
      this.rowCount = this.itemCount / this.columnCount;
      if(this.itemCount % this.columnCount != 0) {
         ++this.rowCount;
      }

      this.firstRow = 0;
      this.contentHeight = this.height;
      // Visible rows are whole cells that fit the height, at most rowCount, e.g. height 50 gives
      // 2; scrolling is on only when rows are hidden.
      this.visibleRows = this.contentHeight / this.cellSize;
      if(this.rowCount <= this.visibleRows) {
         this.visibleRows = this.rowCount;
      }

      if(this.rowCount > this.visibleRows) {
         this.scrollable = true;
         this.thumbTop = this.cellSize * this.visibleRows;
         this.thumbStep = this.thumbTop / this.rowCount;
      } else {
         this.scrollable = false;
      }

   }

   /**
    * Becomes the current menu widget when the press is inside its bounds, the parent is enabled,
    * and this widget is enabled, visible and focusable.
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
      // index starts at the first cell of firstRow and counts each drawn cell in row-major order.
      int index = this.firstRow * this.columnCount;
      if(this.needsRebuild) {
         this.cellBounds = new int[4 * (this.rowCount * this.columnCount)];
      }

      int row = this.firstRow;
      int cellY = top;
      int cellsInRow = 0;

      // With 10 cells, 4 columns, firstRow 1 and two visible rows, the last row stops after 4 - (3
      // * 4 - 10) = 2 cells; a full last row gives 4 - 0 and is drawn whole, because cellsInRow
      // resets to 0 at columnCount.
      while(row < this.firstRow + this.visibleRows) {
         int cellX = left;

         // on the last row, stop once the remaining cells are drawn
         for(int column = 0; column < this.columnCount && (row != -1 + this.rowCount || cellsInRow != this.columnCount - ((this.firstRow + this.visibleRows) * this.columnCount - this.itemCount)); ++column) {
            Item item = this.itemAt(index);
            // A cell with an item and an enabled flag gets one plain fill; empty or disabled cells
            // get the layered frame.
            if(item != null && this.isCellEnabled(index)) {
               graphics.setColor(8947848);
               graphics.fillRect(cellX + 3, cellY + 3, this.cellSize - 5, this.cellSize - 5);
            } else {
               graphics.setColor(4795695);
               graphics.fillRect(cellX + 5, cellY + 5, this.cellSize - 9, this.cellSize - 9);
               graphics.setColor(1906714);
               graphics.drawRect(cellX + 4, cellY + 4, this.cellSize - 8, this.cellSize - 8);
               graphics.setColor(11107679);
               graphics.drawRect(cellX + 3, cellY + 3, this.cellSize - 6, this.cellSize - 6);
            }

            // The cursor cell adds an outer frame and a middle one tinted from the item's palette
            // index, or a fixed colour when empty.
            if(this.active && row == this.cursorRow && column == this.cursorColumn) {
               graphics.setColor(991291);
               graphics.drawRect(cellX + 2, cellY + 2, this.cellSize - 4, this.cellSize - 4);
               if(item != null) {
                  graphics.setColor(UiManager.getPaletteColor(item.colorIndex));
               } else {
                  graphics.setColor(65535);
               }

               float innerX = (float)(cellX + 1);
               float innerY = (float)(cellY + 1);
               graphics.drawRect(innerX, innerY, this.cellSize - 2, this.cellSize - 2);
               graphics.setColor(991291);
               graphics.drawRect(cellX, cellY, this.cellSize, this.cellSize);
            } else {
               graphics.setColor(991291);
               graphics.drawRect(cellX + 2, cellY + 2, this.cellSize - 4, this.cellSize - 4);
            }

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
            ++index;
            ++cellsInRow;
            if(cellsInRow >= this.columnCount) {
               cellsInRow = 0;
            }
         }

         cellY += this.cellSize;
         ++row;
      }

      this.needsRebuild = false;
      // The track is drawn at x + width, right of the widget's width, with the thumb lowered
      // thumbStep per row scrolled off the top.
      if(this.scrollable) {
         graphics.setColor(-1);
         graphics.fillRect(this.width + left, top + 2, 5.0F, -2 + this.thumbTop);
         int thumbY = top + this.firstRow * this.thumbStep;
         graphics.setColor(16748310);
         graphics.fillRect(this.width + left + 1, thumbY + 3, 3.0F, -2 + this.thumbStep * this.visibleRows);
      }

      Item selected = this.itemAt(this.cursorIndex());
      int tipX = left + 5;
      int tipY = top + 5;
      // The tooltip goes one cell below the cursor's visible row, shown 600 ms after the last move
      // while moving is set and the widget top is on screen.
      if(this.moving && selected != null && selected.stackCount > 0 && System.currentTimeMillis() - this.scrollTimer > 600L) {
         if(top < GameCanvas.screenHeight) {
            selected.drawTooltip(graphics, tipX, tipY + (this.cursorRow - this.firstRow + 1) * this.cellSize);
         }
      }

   }

   @Override
   public final void update() {
      if(GameCanvas.pointerX != -1 && GameCanvas.pointerY != -1) {
         // Hit test over the whole grid as in ItemGrid, but a repeat tap on the pending cell sends
         // no select key; taps only move the cursor and record the cell.
         if(GameCanvas.pointerX > this.x && GameCanvas.pointerX < this.x + this.cellSize * this.columnCount && GameCanvas.pointerY > this.y && GameCanvas.pointerY < this.y + this.cellSize * this.rowCount) {
            int cell = 0;

            for(int row = 0; row < this.rowCount; ++row) {
               for(int column = 0; column < this.columnCount; ++column) {
                  if(this.cellBounds[0 + (cell << 2)] < GameCanvas.pointerX && this.cellBounds[0 + (cell << 2)] + this.cellBounds[2 + (cell << 2)] > GameCanvas.pointerX && this.cellBounds[1 + (cell << 2)] < GameCanvas.pointerY && this.cellBounds[1 + (cell << 2)] + this.cellBounds[3 + (cell << 2)] > GameCanvas.pointerY) {
                     this.cursorColumn = column;
                     this.cursorRow = row;
                     if(this.pendingRow == -1 && this.pendingColumn == -1 || this.pendingRow != this.cursorRow || this.pendingColumn != this.cursorColumn) {
                        this.pendingRow = this.cursorRow;
                        this.pendingColumn = this.cursorColumn;
                     }
                  }

                  ++cell;
               }
            }
         }

         // Scroll bar taps at or right of x + width - 10: from the thumb top to the track bottom
         // step down a row like the down key, above the thumb step up a row, e.g. y 100, firstRow
         // 1 and thumbStep 14 split at 114 with the bottom at 144.
         if(this.scrollable) {
            int barTop = this.y;
            int thumbY = barTop + this.firstRow * this.thumbStep;
            int barX = this.x + this.width - 10;
            int barBottom = barTop + this.thumbTop;
            if(GameCanvas.pointerX >= barX && GameCanvas.pointerX <= GameCanvas.screenWidth) {
               if(GameCanvas.pointerY >= thumbY && GameCanvas.pointerY <= barBottom) {
                  this.moving = true;
                  if(this.cursorRow < -1 + this.rowCount && this.active) {
                     ++this.cursorRow;
                     // On a short last row the cursor goes to its last cell, e.g. 10 cells in 4
                     // columns gives column 1.
                     if(this.cursorIndex() >= this.itemCount) {
                        this.cursorColumn = -1 + this.itemCount % this.columnCount;
                     }
                  } else {
                     this.moving = false;
                     this.parent.onAction(1);
                     this.cursorRow = -1 + this.rowCount;
                  }

                  this.scrollTimer = System.currentTimeMillis();
               } else if(GameCanvas.pointerY > barTop && GameCanvas.pointerY <= thumbY) {
                  this.moving = true;
                  if(this.cursorRow > 0 && this.active) {
                     --this.cursorRow;
                  } else {
                     this.moving = false;
                     this.parent.onAction(0);
                     this.cursorColumn = 0;
                  }

                  this.scrollTimer = System.currentTimeMillis();
               }
            }
         }
      }

      // Column-advancing keys wrap inside the grid without telling the parent: past the last cell
      // to cell 0, past the last column to column 0 of the next row, or of row 0 from the last
      // row.
      if(ConnectTask.checkKey(3, true) || ConnectTask.checkKey(17, true)) {
         this.moving = true;
         ++this.cursorColumn;
         if(this.cursorIndex() >= this.itemCount && this.active) {
            this.cursorRow = 0;
            this.cursorColumn = 0;
         } else if(this.cursorColumn >= this.columnCount && this.active) {
            this.cursorColumn = 0;
            if(this.cursorRow < -1 + this.rowCount) {
               ++this.cursorRow;
            } else {
               this.cursorRow = 0;
            }
         }

         this.scrollTimer = System.currentTimeMillis();
      } else if(ConnectTask.checkKey(2, true) || ConnectTask.checkKey(15, true)) {
         this.moving = true;
         --this.cursorColumn;
         if(this.cursorIndex() < 0 && this.active) {
            this.cursorRow = 0;
            this.cursorColumn = 0;
         } else if(this.cursorColumn < 0 && this.active) {
            this.cursorColumn = -1 + this.columnCount;
            if(this.cursorRow > 0) {
               --this.cursorRow;
            } else {
               this.cursorRow = -1 + this.rowCount;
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
            // Same short-row snap as the scroll-bar path.
            if(this.cursorIndex() >= this.itemCount) {
               this.cursorColumn = -1 + this.itemCount % this.columnCount;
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

      // Layout bounds are reset only when the cursor index or item changes, with the same box as
      // ItemGrid: a 5 px inset, a column-based offset and a height cut by half a line.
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

      // Keeps the cursor row in view; any change makes paint reallocate cellBounds.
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
    * Indices outside the flag array, negatives included, count as enabled.
    */
   public final boolean isCellEnabled(int index) {
      boolean enabled;
      if(index >= 0 && index < this.enabledCells.length) {
         enabled = this.enabledCells[index];
      } else {
         enabled = true;
      }

      return enabled;
   }

   /**
    * Cursor index, or -1 when no item is stored there.
    */
   @Override
   public final int getSelected() {
      int index = this.cursorIndex();
      if(this.itemAt(index) == null) {
         index = -1;
      }

      return index;
   }

   /**
    * Out-of-range indices are ignored, here and in disableCell.
    */
   public final void enableCell(int index) {
      if(index >= 0 && index < this.enabledCells.length) {
         this.enabledCells[index] = true;
      }

   }

   /**
    * Current size of the shared list, which can differ from itemCount.
    */
   public final int getCount() {
      return this.items.size();
   }

   public final void disableCell(int index) {
      if(index >= 0 && index < this.enabledCells.length) {
         this.enabledCells[index] = false;
      }

   }

   /**
    * Null outside the list, so cells past its end draw as empty.
    */
   public final Item itemAt(int index) {
      Item item;
      if(index >= 0 && index < this.items.size()) {
         item = (Item)this.items.elementAt(index);
      } else {
         item = null;
      }

      return item;
   }
}
