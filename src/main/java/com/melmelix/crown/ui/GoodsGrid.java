/*
 * Shows a grid of item cells with a selection cursor, a description panel under it, a price or
 * requirement line and a footer bar. The items come either from a caller's Vector or from one of
 * the player's own lists in GameConfig.flags. The constructor and setItems fix the item count,
 * columns and rows and build the cell bounds. onTap runs once per input tick: it handles taps on
 * the materials popup, the scroll bar and the cells, then the arrow keys, then refreshes the
 * description and the scroll window. render only draws the state onTap leaves. The inherited
 * visible flag marks the cell bounds as stale: buildCellBounds runs only while it is set and
 * clears it, and cell taps are hit-tested only once it is clear.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.ItemInfo;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import java.util.Vector;
import javax.microedition.ui.Graphics;

/**
 * Several Widget getters are overridden to expose layout. getIconId returns the left edge,
 * getState the width, getValue the height plus extraHeight, and getExtraHeight the top.
 */
public final class GoodsGrid extends Widget {
   /**
    * Y of the grid frame's top edge. Cells start 5 pixels below it, and the description panel,
    * footer offsets and tooltip clamping are all measured from it.
    */
   private int top;
   /**
    * Compared against the mode constants below. Mode 0 draws no price line, while any nonzero mode
    * takes two font lines from the description panel for a price or requirement row.
    */
   private int mode;
   private static int modePrice = 0;
   private static int modeBuy = 1;
   private static int modeSell = 2;
   private static int modeRepair = 3;
   /**
    * When this is 0, render draws the detail button at the right end of the panel's title strip.
    */
   private byte kind;
   private int width;
   private int height;
   private int rowCount;
   private int columnCount;
   private int footerY;
   /**
    * Number of rows the frame can hold, (height - 10) / cellSize, lowered to rowCount when there
    * are fewer rows than that.
    */
   private int visibleRows;
   /**
    * Row drawn at the top of the frame. onTap moves it so selectedRow stays within firstRow to
    * firstRow + visibleRows - 1.
    */
   private int firstRow;
   /**
    * True only when rowCount exceeds visibleRows. It moves every cell 3 pixels left and makes
    * render draw the scroll bar.
    */
   private boolean scrollable = false;
   private int extraHeight;
   /**
    * Item that setBounds was last called on. Clearing it makes the next onTap call setBounds
    * again.
    */
   private Item lastItem = null;
   private Vector items;
   private String equippedText;
   /**
    * Cleared at the start of each panel draw in render and set again when the selected item has a
    * kind 1 or 2 requirement. onTap reads the value from the last frame to decide whether the
    * materials button can be tapped.
    */
   private boolean needsMaterials = false;
   /**
    * While set, onTap ignores grid taps and keys, and render draws the requirement popup over
    * everything else.
    */
   private boolean popupShown = false;
   private String itemName;
   private int tipX;
   private int tipY;
   private int tipWidth;
   /**
    * Despite its name, this holds the palette color for the equipped-item text in the tooltip, not
    * a width.
    */
   private int tipTextWidth;
   // four entries per cell: x, y, width, height
   private int[] cellBounds;
   /**
    * Absolute row, not relative to firstRow. The item index is selectedRow * columnCount +
    * selectedCol.
    */
   private int selectedRow;
   private int selectedCol;
   private int itemCount;
   /**
    * Last cell picked by a tap. A tap on a different cell sets enabled so that the description
    * reloads.
    */
   private int lastRow = -1;
   private int lastCol = -1;
   private int cellSize = 30;
   /**
    * Index passed to setBounds last time. -1 forces the call after setItems.
    */
   private int lastItemIndex = -1;
   /**
    * 1 or 0. It is copied into the selected item's hasMoreInfo each tick, gates the equipped
    * tooltip in render, and is forced to 1 by arrow keys in nonzero modes.
    */
   private int detailFlag = 0;
   /**
    * Scroll track height. It is rounded down to a whole number of rowPixels so the thumb ends
    * exactly at the track bottom.
    */
   private int contentHeight = 0;
   private int rowPixels = 0;
   private String detailLabel = "详情";
   private int buttonWidth;
   private int buttonHeight;
   private int buttonPadding;
   private int left = 3;
   private int panelHeight;
   /**
    * X where a title too wide for its field is drawn. It moves 2 pixels left per frame and wraps
    * back.
    */
   private int nameScrollX;
   private ScrollingText descPanel;
   /**
    * Width of the money area in the footer. moneyX places that area 5 pixels from the right screen
    * edge.
    */
   private int moneyWidth;
   private int moneyX;

   /**
    * Draws the popup listing the selected item's requirements, over a box centered on screen that
    * is 240 wide on screens wider than 240 and 200 otherwise. The clip set here stays in effect
    * until render resets it to the full screen.
    */
   private static void drawRequirements(Graphics g, Item item) {
      int boxWidth = GameCanvas.screenWidth > 240?240:200;
      int boxHeight = GameCanvas.screenHeight - 110;
      int boxX = (GameCanvas.screenWidth - boxWidth >> 1);
      int boxY = (GameCanvas.screenHeight - boxHeight >> 1);
      g.clipRect(boxX - 1, boxY - 1, boxWidth + 3, boxHeight + 3);
      g.setColor(13863752);
      g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 5, 5);
      g.setColor(16495213);
      g.drawRoundRectOutline(boxX, boxY, boxWidth, boxHeight, 5.0F, 5.0F);
      g.setColor(5912103);
      g.drawRoundRectOutline(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2, 5.0F, 5.0F);
      int labelWidth = ConnectTask.fontMetrics.stringWidth("需要");
      int lineY = boxY + 4 + ConnectTask.fontHeight;
      int lineX = boxX + 5;

      // Each requirement picks one color when isSatisfied fails for the player and another when it
      // passes.
      for(int i = 0; i < item.requirements.length; ++i) {
         String text = item.requirements[i].describe();
         int color;
         if(!item.requirements[i].isSatisfied(GameConfig.flags)) {
            color = 16711680;
         } else {
            color = '\uff00';
         }

         // Only kinds 1 and 2 produce a line here. Each of them advances lineY by lineHeight + 5
         // and resets lineX, and any other kind draws nothing.
         switch(item.requirements[i].kind) {
         case 1:
            UiManager.drawStyledText(g, "需要", lineX, lineY, 15792814, 991291, 36);
            String requiredName = item.requirements[i].item.name;
            // Owned amount is the sum of stackCount over every item that getSkillsInPage returns
            // for refId. For example, stacks of 3 and 4 against an amount of 10 show as "7/10".
            Item[] owned = GameConfig.flags.getSkillsInPage(item.requirements[i].refId);
            int ownedCount = 0;

            for(int j = 0; j < owned.length; ++j) {
               ownedCount += owned[j].stackCount;
            }

            int iconX = lineX + labelWidth;
            item.requirements[i].item.drawItemIcon(g, iconX, lineY - 1, 36);
            UiManager.drawGlyphString(ownedCount + "/" + item.requirements[i].amount, g, iconX + 15, lineY - 1, 36, -1);
            // The name goes after the icon (15 pixels) and the measured "owned/amount" text, plus
            // a 3-pixel gap.
            UiManager.drawStyledText(g, requiredName, iconX + (15 + UiManager.measureText(ownedCount + "/" + item.requirements[i].amount)) + 3, lineY, color, 991291, 36);
            lineY = 5 + ConnectTask.lineHeight + lineY;
            lineX = boxX + 5;
            break;
         case 2:
            UiManager.drawStyledText(g, "需要 " + text, lineX, lineY, 15792814, 991291, 36);
            lineY = 5 + ConnectTask.lineHeight + lineY;
            lineX = boxX + 5;
            break;
         default:
            break;
         }
      }

      int backWidth = boxWidth >> 1;
      int backHeight = ConnectTask.lineHeight + 6;
      // onTap computes the back button's hit box with this same formula, (boxWidth + boxX -
      // backWidth) >> 1, so the two must be changed together.
      drawTitledBox(g, "返回", boxWidth + boxX - backWidth >> 1, boxY + boxHeight - backHeight - 5, backWidth, backHeight);
   }

   public final void setTop(int top) {
      this.top = top;
   }

   @Override
   public final int getBarIndex() {
      // Returns the selected index, or -1 when itemAt finds no item there (index out of range or a
      // null element).
      int index = this.selectedIndex();
      return this.itemAt(index) == null?-1:index;
   }

   /**
    * Returns null for an out-of-range index instead of throwing, which lets callers test the
    * selection without bounds checks.
    */
   private Item itemAt(int index) {
      return index >= 0 && index < this.items.size()?(Item)this.items.elementAt(index):null;
   }

   @Override
   public final int getExtraHeight() {
      return this.top;
   }

   /**
    * Does nothing when the selected cell is empty. Otherwise it flips detailFlag between 0 and 1
    * and clears lastItem so the next onTap calls setBounds again.
    */
   public final void toggleDetail() {
      if(this.itemAt(this.selectedIndex()) != null) {
         this.detailFlag = 1 - this.detailFlag;
         this.lastItem = null;
      }
   }

   public GoodsGrid(int top, int width, int height, int count, Vector items, int mode, byte kind) {
      this.top = top;
      this.mode = mode;
      this.kind = kind;
      this.detailFlag = 1;
      this.width = width;
      this.height = height;
      // buttonPadding is assigned inside this expression and used later by render to place the
      // panel. For example, with screen height 320, top 40, height 130 and lineHeight 16, padding
      // is 22 and panelHeight is 320 - 40 - 130 - 22 - 45 = 83.
      this.panelHeight = GameCanvas.screenHeight - top - height - (this.buttonPadding = ConnectTask.lineHeight + 6) - 20 - 25;
      // One line is kept free for the title strip. With panelHeight 83 and fontHeight 16 this
      // gives 83 / 16 - 1 = 4 lines, and in a nonzero mode 83 - 32 = 51 gives 2 lines.
      int descLines = this.panelHeight / ConnectTask.fontHeight - 1;
      if(mode != 0) {
         this.panelHeight -= ConnectTask.fontHeight << 1;
         descLines = this.panelHeight / ConnectTask.fontHeight - 1;
      }

      this.descPanel = new ScrollingText("", width - 20, descLines * ConnectTask.fontHeight);
      this.buttonWidth = ConnectTask.fontMetrics.stringWidth(this.detailLabel) + 20;
      this.buttonHeight = ConnectTask.lineHeight;
      this.enabled = true;
      // sLocked is inherited. Clearing it here and setting enabled means the first onTap loads the
      // description.
      sLocked = false;
      this.setItems(count, items);
      if(OptionMenu.wrapText) {
         String statusValue = String.valueOf(GameConfig.flags.statusText);
         if(OptionMenu.compactLayout) {
            this.moneyWidth = UiManager.measureText(String.valueOf(GameConfig.flags.experience)) + ConnectTask.fontHeight + 14;
         } else {
            int groups;
            // Allows 13 pixels for each two characters of the status text, capped at 3 groups. A
            // 5-character value gives (5 + 1) >> 1 = 3 groups, and 8 characters are still capped
            // at 3.
            if((groups = statusValue.length() + 1 >> 1) > 3) {
               groups = 3;
            }

            this.moneyWidth = UiManager.measureText(statusValue) + groups * 13 + ConnectTask.fontHeight;
         }

         this.moneyX = GameCanvas.screenWidth - this.moneyWidth - 5;
      }

   }

   /**
    * Row-major index. With 6 columns, row 2 and column 1 give index 13.
    */
   private int selectedIndex() {
      return this.selectedRow * this.columnCount + this.selectedCol;
   }

   /**
    * The track is three quarters of the frame height, split evenly per row. For example, height
    * 100 gives 75; with 4 rows rowPixels is 18 and contentHeight becomes 72.
    */
   private void updateScroll() {
      if(this.rowCount > this.visibleRows) {
         this.scrollable = true;
         this.contentHeight = this.height - (this.height >> 2);
         this.rowPixels = this.contentHeight / this.rowCount;
         this.contentHeight = this.rowPixels * this.rowCount;
      } else {
         this.scrollable = false;
      }
   }

   /**
    * Runs only while the bounds are marked stale (visible) and the widget is active. It fills
    * entries only for the visible rows and leaves the rest of the array zeroed.
    */
   private void buildCellBounds() {
      if(this.visible && this.active) {
         // The array is sized for every row, not just the visible ones, because entries are stored
         // at the absolute item index times 4.
         this.cellBounds = new int[(this.rowCount * this.columnCount << 2)];
         int cellX = this.left + 15;
         int cellY = this.top + 5;
         if(this.scrollable) {
            cellX -= 3;
         }

         int row = this.firstRow;

         while(true) {
            // Leaving through this check is the only exit from the loop. It clears the stale mark
            // so onTap starts hit-testing cells.
            if(row >= this.firstRow + this.visibleRows) {
               this.visible = false;
               return;
            }

            int col = 0;

            while(true) {
               if(col >= this.columnCount) {
                  break;
               }

               int index;
               // Stops the row at the last item, so cells past itemCount get no bounds and cannot
               // be tapped.
               if((index = this.columnCount * row + col) >= this.itemCount) {
                  break;
               }

               int offset = index << 2;
               this.cellBounds[offset + 0] = cellX;
               this.cellBounds[offset + 1] = cellY;
               this.cellBounds[offset + 2] = this.cellSize;
               this.cellBounds[offset + 3] = this.cellSize;
               cellX += this.cellSize;
               ++col;
            }

            cellX = this.left + 15;
            if(this.scrollable) {
               cellX -= 3;
            }
            cellY += this.cellSize;
            ++row;
         }
      }
   }

   @Override
   public final void onTap() {
      int pointerX = GameCanvas.pointerX;
      int pointerY = GameCanvas.pointerY;
      // pointerX or pointerY equal to -1 means there is no tap. The materials button exists only
      // when the last render set needsMaterials.
      if(pointerX != -1 && pointerY != -1 && this.needsMaterials) {
         int materialsWidth = ConnectTask.fontMetrics.stringWidth("所需材料") + 20;
         int materialsHeight = ConnectTask.lineHeight + 6;
         int materialsX = (GameCanvas.screenWidth - materialsWidth >> 1);
         int materialsY = GameCanvas.screenHeight - 20 - materialsHeight - 5;
         // This hit box must match where render draws the materials button at the bottom center of
         // the screen.
         if(pointerX > materialsX && pointerX < materialsWidth + materialsX && pointerY > materialsY && pointerY < materialsY + materialsHeight) {
            this.popupShown = true;
         }

         if(this.popupShown) {
            int boxWidth = GameCanvas.screenWidth > 240?240:200;
            int boxHeight = GameCanvas.screenHeight - 110;
            int boxX = (GameCanvas.screenWidth - boxWidth >> 1);
            int boxY = (GameCanvas.screenHeight - boxHeight >> 1);
            int backWidth = boxWidth >> 1;
            int backHeight = ConnectTask.lineHeight + 6;
            int backX = boxWidth + boxX - backWidth >> 1;
            int backY = boxHeight + boxY - backHeight - 5;
            // Uses the same geometry as drawRequirements' back button. A tap inside it closes the
            // popup, and on that same tick the grid handling below runs as well.
            if(pointerX > backX && pointerX < backX + backWidth && pointerY > backY && pointerY < backY + backHeight) {
               this.popupShown = false;
            }
         }
      }

      if(!this.popupShown) {
         // In mode 0 a changed bag size replaces the item count and marks the bounds stale so they
         // are rebuilt below.
         if(this.mode == 0 && GameConfig.flags.bagSizeChanged) {
            this.itemCount = GameConfig.flags.bagSize;
            GameConfig.flags.bagSizeChanged = false;
            this.visible = true;
         }

         // Ceiling division. For example, 14 items in 6 columns give 2 rows plus 1 for the
         // remainder, so 3 rows.
         this.rowCount = this.itemCount / this.columnCount;
         this.visibleRows = (this.height - 10) / this.cellSize;
         if(this.itemCount % this.columnCount != 0) {
            ++this.rowCount;
         }

         if(this.rowCount <= this.visibleRows) {
            this.visibleRows = this.rowCount;
         }

         this.updateScroll();
         // Bounds are rebuilt after rowCount and visibleRows are recomputed above, so they use
         // the current layout.
         this.buildCellBounds();
         if(this.scrollable) {
            // upper half of the scroll bar pages up, lower half pages down
            int barY = this.top + (this.height >> 3) - 15;
            int barX = this.left + this.width - 30;
            int barHeight = this.contentHeight + 35;
            if(GameCanvas.pointerX >= barX && GameCanvas.pointerX <= barX + 30) {
               // Tapping the upper half of the track plus its arrows selects the row above
               // firstRow, clamped to 0. The firstRow adjustment at the end of this method then
               // scrolls the view up one row.
               if(GameCanvas.pointerY >= barY && GameCanvas.pointerY <= barY + (barHeight >> 1)) {
                  this.selectedRow = this.firstRow - 1;
                  if(this.selectedRow < 0) {
                     this.selectedRow = 0;
                  }

                  this.lastRow = -1;
               } else if(GameCanvas.pointerY > (barHeight >> 1) + barY && GameCanvas.pointerY <= barHeight + barY) {
                  // Tapping the lower half selects the row two past the last visible row, clamped
                  // to the last row, and the scroll check below then moves firstRow forward.
                  this.selectedRow = this.firstRow + this.visibleRows + 1;
                  if(this.selectedRow >= this.rowCount) {
                     this.selectedRow = this.rowCount - 1;
                  }

                  this.lastRow = -1;
               }
            }
         }

         if(this.active && !this.visible) {
            int gridX = this.left + 15;
            if(this.scrollable) {
               gridX -= 3;
            }

            // Checks first that the pointer is inside the visible grid rectangle and only then
            // tests each visible cell. index starts at the first visible item because cellBounds
            // is indexed by absolute item index.
            if(GameCanvas.pointerX > gridX && GameCanvas.pointerX < gridX + this.columnCount * this.cellSize && GameCanvas.pointerY > this.top + 5 && GameCanvas.pointerY < this.top + 5 + this.visibleRows * this.cellSize) {
               int index = this.firstRow * this.columnCount;

               for(int row = 0; row < this.visibleRows; ++row) {
                  for(int col = 0; col < this.columnCount; ++col) {
                     int offset = index << 2;
                     if(this.cellBounds[offset + 0] < GameCanvas.pointerX && this.cellBounds[offset + 0] + this.cellBounds[offset + 2] > GameCanvas.pointerX && this.cellBounds[offset + 1] < GameCanvas.pointerY && this.cellBounds[offset + 1] + this.cellBounds[offset + 3] > GameCanvas.pointerY) {
                        this.selectedCol = col;
                        this.selectedRow = this.firstRow + row;
                        if(this.lastRow == -1 && this.lastCol == -1 || this.lastRow != this.selectedRow || this.lastCol != this.selectedCol) {
                           this.lastRow = this.selectedRow;
                           this.lastCol = this.selectedCol;
                           this.enabled = true;
                        }
                     }

                     ++index;
                  }
               }
            }
         }

         // Key codes 3 or 17 move right, 2 or 15 left, 0 or 13 up, and 1 or 19 down. Only the
         // first matching pair is handled each tick.
         if(!ConnectTask.checkKey(3, true) && !ConnectTask.checkKey(17, true)) {
            if(!ConnectTask.checkKey(2, true) && !ConnectTask.checkKey(15, true)) {
               if(!ConnectTask.checkKey(0, true) && !ConnectTask.checkKey(13, true)) {
                  if(ConnectTask.checkKey(1, true) || ConnectTask.checkKey(19, true)) {
                     // Moving down from the last row wraps to row 0. Moving into a short last row
                     // snaps the column to the last item there: with 14 items in 6 columns, row 1
                     // column 4 moves to row 2 column 1.
                     if(this.selectedRow < this.rowCount - 1) {
                        ++this.selectedRow;
                        if(this.selectedIndex() >= this.itemCount) {
                           this.selectedCol = this.itemCount % this.columnCount - 1;
                        }
                     } else {
                        this.selectedRow = 0;
                     }

                     if(this.mode != 0) {
                        this.detailFlag = 1;
                     }

                     this.enabled = true;
                  }
               } else {
                  if(this.selectedRow > 0) {
                     --this.selectedRow;
                  } else {
                     // Moving up from row 0 wraps to the last row, with the same snap to the last
                     // item when that row is short.
                     this.selectedRow = this.rowCount - 1;
                     if(this.selectedIndex() >= this.itemCount) {
                        this.selectedCol = this.itemCount % this.columnCount - 1;
                     }
                  }

                  if(this.mode != 0) {
                     this.detailFlag = 1;
                  }

                  this.enabled = true;
               }
            } else {
               --this.selectedCol;
               // Left from index 0 wraps to the last item. With 14 items in 6 columns that is row
               // 2 column 1, and with 12 items the remainder gives -1, which becomes column 5.
               if(this.selectedIndex() < 0) {
                  this.selectedRow = this.rowCount - 1;
                  this.selectedCol = this.itemCount % this.columnCount - 1;
                  if(this.selectedCol < 0) {
                     this.selectedCol = this.columnCount - 1;
                  }
               } else if(this.selectedCol < 0) {
                  this.selectedCol = this.columnCount - 1;
                  if(this.selectedRow > 0) {
                     --this.selectedRow;
                  } else {
                     this.selectedRow = this.rowCount - 1;
                  }
               }

               if(this.mode != 0) {
                  this.detailFlag = 1;
               }

               this.enabled = true;
            }
         } else {
            ++this.selectedCol;
            // Right past the last item wraps to the first cell. Right past the last column moves
            // to column 0 of the next row, or of row 0 from the last row.
            if(this.selectedIndex() >= this.itemCount) {
               this.selectedCol = 0;
               this.selectedRow = 0;
            } else if(this.selectedCol >= this.columnCount) {
               this.selectedCol = 0;
               if(this.selectedRow < this.rowCount - 1) {
                  ++this.selectedRow;
               } else {
                  this.selectedRow = 0;
               }
            }

            if(this.mode != 0) {
               this.detailFlag = 1;
            }

            this.enabled = true;
         }

         Item item;
         // Only type 0 items look up an entry in statusByType, keyed by their grade boxed as a
         // Byte. That entry gives the equipped-item tooltip text, its width (text width plus 10)
         // and its color.
         if((item = this.itemAt(this.selectedIndex())) != null && item.type == 0) {
            ItemInfo info;
            if((info = (ItemInfo)GameConfig.flags.statusByType.get(new Byte(item.grade))) != null) {
               this.equippedText = "(已装备)" + info.name;
               this.tipWidth = ConnectTask.fontMetrics.stringWidth(this.equippedText) + 10;
               this.tipTextWidth = UiManager.getPaletteColor(info.colorIndex);
            } else {
               this.equippedText = null;
            }
         } else {
            this.equippedText = null;
         }

         // enabled serves here as a "selection changed" flag. The description panel reloads only
         // then, with each newline turned into ": ", and both flags are cleared afterwards.
         if(this.enabled || sLocked) {
            this.descPanel.reset();
            if(item != null) {
               String description = item.description;
               description.indexOf(10);
               String text = StringUtil.replace(description, "\n", ": ");
               this.descPanel.setText(text);
            }

            this.enabled = false;
            sLocked = false;
         }

         if(item != null) {
            item.hasMoreInfo = this.detailFlag;
            // Advances the description scroll once per tick while a cell holds an item.
            this.descPanel.scroll();
         }

         // setBounds runs only when the selected index or the item object changes, not on every
         // tick. Its last argument uses getValue, which is height plus extraHeight.
         if(this.lastItemIndex != this.selectedIndex() || this.lastItem != item) {
            this.lastItemIndex = this.selectedIndex();
            this.lastItem = item;
            if(item != null) {
               item.setBounds(this.left + 5, this.top + 5, this.selectedCol * this.cellSize + 11 - this.left - 5, this.width - 10, this.getValue() - 10 - (ConnectTask.lineHeight >> 1));
            }
         }

         // Keeps the selection on screen. For example, with 3 visible rows and row 4 selected,
         // firstRow becomes 2, and the bounds are marked stale because the visible rows moved.
         if(this.firstRow + this.visibleRows <= this.selectedRow) {
            this.firstRow = this.selectedRow - this.visibleRows + 1;
            this.visible = true;
         }

         if(this.firstRow > this.selectedRow) {
            this.firstRow = this.selectedRow;
            this.visible = true;
         }

      }
   }

   // negative counts select one of the player's own item lists
   public final void setItems(int count, Vector items) {
      this.items = items;
      this.lastItemIndex = -1;
      this.selectedRow = this.selectedCol = this.firstRow = 0;
      // A 240-pixel-wide screen gets 6 columns. Any other width gets one column fewer than fits,
      // so width 230 gives (220 / 30) - 1 = 6.
      this.columnCount = GameCanvas.screenWidth != 240?(this.width - 10) / this.cellSize - 1:6;
      this.rowCount = count / this.columnCount;
      this.visibleRows = (this.height - 10) / this.cellSize;
      if(count == -1) {
         count = items.size();
         this.visible = true;
      }

      if(count == -2) {
         count = GameConfig.flags.bagSize;
         this.items = GameConfig.flags.skillSlotList;
         this.visible = true;
      }

      if(count == -3) {
         count = GameConfig.flags.warehouseSize;
         this.items = GameConfig.flags.bagSlots;
         this.visible = true;
      }

      if(count == -4) {
         count = GameConfig.flags.equipItems.size() + GameConfig.flags.statusByType.size();
         if(GameConfig.flags.skillSlotList.size() == 0) {
            this.items = GameConfig.flags.skillSlotList;
         } else {
            this.items = GameConfig.flags.equipItems;
         }

         this.visible = true;
      }

      if(count == -5) {
         count = GameConfig.flags.treasures.size();
         if(GameConfig.flags.skillSlotList.size() == 0) {
            this.items = GameConfig.flags.skillSlotList;
         } else {
            this.items = GameConfig.flags.treasures;
         }

         this.visible = true;
      }

      this.rowCount = count / this.columnCount;
      this.itemCount = count;
      if(count % this.columnCount != 0) {
         ++this.rowCount;
      }

      this.firstRow = 0;
      if(this.rowCount <= this.visibleRows) {
         this.visibleRows = this.rowCount;
      }

      this.updateScroll();
      // Marks the bounds stale unconditionally so buildCellBounds below lays out the new list,
      // provided the widget is active.
      this.visible = true;
      this.buildCellBounds();
   }

   public final void setItemList(Vector items) {
      this.items = items;
   }

   @Override
   public final void render(Graphics g) {
      // Cells are drawn in the same positions buildCellBounds records, including the 3-pixel shift
      // when scrollable, so taps and drawing line up.
      drawPressedFrame(g, this.left, this.top, this.width, this.height);
      int cellX = this.left + 15;
      int cellY = this.top + 5;
      if (this.scrollable)
        cellX -= 3;
      int rowStart = this.firstRow * this.columnCount;
      for (int row = this.firstRow; row < this.firstRow + this.visibleRows; row++) {
        for (int col = 0; col < this.columnCount; col++) {
          int index = rowStart + col;
          if (index >= this.itemCount)
            break;
          Item cellItem = itemAt(index);
          // Items with a stack that the player can't use get a warning fill. That is the case when
          // the required level is above the player's level, or the job or camp bit mask lacks the
          // player's bit. For example, jobCode 2 tests bit value 4, which a requiredJob of 5
          // includes.
          if ((cellItem != null) && (cellItem.stackCount > 0) && ((cellItem.requiredLevel > GameConfig.flags.level) || ((cellItem.requiredJob & 1 << GameConfig.flags.jobCode) == 0) || ((cellItem.requiredCamp & 1 << GameConfig.flags.team) == 0))) {
            g.setColor(8000256);
            g.fillRect(cellX + 3, cellY + 3, this.cellSize - 5, this.cellSize - 5);
          } else if ((cellItem != null) && (cellItem.type == 4)) {
            g.setColor(16744448);
            g.fillRect(cellX + 3, cellY + 3, this.cellSize - 5, this.cellSize - 5);
          } else {
            g.setColor(4601665);
            g.fillRect(cellX + 5, cellY + 5, this.cellSize - 9, this.cellSize - 9);
            g.setColor(3615283);
            g.drawRect(cellX + 4, cellY + 4, this.cellSize - 8, this.cellSize - 8);
            g.setColor(2892322);
            g.drawRect(cellX + 3, cellY + 3, this.cellSize - 6, this.cellSize - 6);
          }
          if ((row == this.selectedRow) && (col == this.selectedCol)) {
            g.setColor(991291);
            g.drawRect(cellX + 2, cellY + 2, this.cellSize - 4, this.cellSize - 4);
            if (cellItem != null)
              g.setColor(UiManager.getPaletteColor(cellItem.colorIndex));
            else
              g.setColor(16567952);
            // The outer cursor frame alternates between two sizes every 5 frames of frameCounter,
            // which makes it pulse.
            if (GameCanvas.frameCounter % 10L < 5L)
              g.drawRect(cellX + 1, cellY + 1, this.cellSize - 2, this.cellSize - 2);
            else
              g.drawRect(cellX, cellY, this.cellSize, this.cellSize);
            g.setColor(991291);
            g.drawRect(cellX - 1, cellY - 1, this.cellSize + 2, this.cellSize + 2);
            this.tipX = cellX;
            this.tipY = (cellY + this.cellSize);
            // Keeps the tooltip on screen. For example, with a screen 240 wide, tipX 200 and
            // tipWidth 80, tipX moves left by 50 to 150, so its right edge sits at 230.
            if (this.tipX + this.tipWidth > GameCanvas.screenWidth)
              this.tipX -= this.tipX + this.tipWidth - GameCanvas.screenWidth + 10;
            // When a two-line tooltip would pass the frame's bottom, it is moved up by three cells
            // so it sits above the cursor.
            if (this.tipY + (ConnectTask.lineHeight << 1) > this.top + this.height)
              this.tipY -= 3 * this.cellSize;
          } else {
            g.setColor(991291);
            g.drawRect(cellX + 2, cellY + 2, this.cellSize - 4, this.cellSize - 4);
          }
          if (cellItem != null) {
            cellItem.drawItemIcon(g, cellX + (this.cellSize >> 1), cellY + (this.cellSize >> 1), 3);
            if (cellItem.stackCount > 1)
              UiManager.drawGlyphString(String.valueOf(cellItem.stackCount), g, cellX + this.cellSize, cellY + this.cellSize, 40, -1);
            int cureWait = GameConfig.getInt("MedicalCureWait");
            // The cooldown overlay appears on non-type-0 items of grade 1 only while the BATTLEFLG
            // config equals 1 and MedicalCureWait is positive. Its number is shown only below 100.
            if ((cellItem.type != 0) && (cellItem.grade == 1) && (GameConfig.getInt("BATTLEFLG") == 1) && (cureWait > 0)) {
              UiManager.mainUiImages.draw(g, 32, cellX + (this.cellSize >> 1), cellY + (this.cellSize >> 1), 0, 3);
              if (cureWait < 100)
                UiManager.drawGlyphString(String.valueOf(cureWait), g, cellX + (this.cellSize >> 1), cellY + (this.cellSize >> 1), 0, -1);
            }
          }
          if ((cellItem != null) && (cellItem.stackCount > 1))
            UiManager.drawGlyphString(String.valueOf(cellItem.stackCount), g, cellX + this.cellSize, cellY + this.cellSize, 40, -1);
          cellX += this.cellSize;
        }
        rowStart += this.columnCount;
        cellX = this.left + 15;
        if (this.scrollable)
          cellX -= 3;
        cellY += this.cellSize;
      }
      int barLeft = this.left;
      int barTop = this.top + (this.height >> 3) + 3;
      if (this.scrollable) {
        UiManager.mainUiImages.draw(g, 5, barLeft + this.width - 22, barTop - 7, 6, 6);
        UiManager.mainUiImages.draw(g, 5, barLeft + this.width - 22, barTop + this.contentHeight + 11, 5, 6);
        g.setColor(2892322);
        g.fillRect(barLeft + this.width - 20, barTop + 2, 10.0F, this.contentHeight);
        g.setColor(538728);
        g.drawRect(barLeft + this.width - 20 - 1, barTop + 2, 11.0F, this.contentHeight);
        // The thumb's offset and length are in rowPixels per row. For example, with rowPixels 15,
        // firstRow 2 and 3 visible rows, the thumb starts 30 pixels down and is 45 tall.
        int thumbY = barTop + this.firstRow * this.rowPixels;
        int thumbHeight = this.visibleRows * this.rowPixels;
        g.setColor(16771473);
        g.fillRect(barLeft + this.width - 20, thumbY + 2, 10.0F, thumbHeight - 2);
      }
      Item selected = itemAt(selectedIndex());
      this.needsMaterials = false;
      // The panel sits below the grid, past the button padding and two 10-pixel gaps, matching the
      // panelHeight computed in the constructor.
      int panelY = this.top + this.height + 10 + (this.buttonPadding + 10);
      int textX = this.left + 10;
      drawInsetBox(g, this.left, panelY, this.width - 1, this.panelHeight, 13411183, 15984063);
      g.setColor(2892322);
      g.drawRect(this.left + 3, panelY + 3, this.width - 10, ConnectTask.fontHeight + 1);
      g.setColor(9002575);
      g.fillRect(this.left + 4, panelY + 4, this.width - 11, ConnectTask.fontHeight);
      if (this.kind == 0) {
        int detailX = GameCanvas.screenWidth - this.buttonWidth - 8;
        drawPressedFrame(g, detailX, panelY + 2, this.buttonWidth, this.buttonHeight);
        UiManager.drawStyledText(g, this.detailLabel, detailX + 10, panelY + 3, 11134198, 2892322, 20);
      }
      int nameColor;
      if (selected != null) {
        StringBuffer titleBuffer = new StringBuffer(selected.name);
        this.itemName = selected.name;
        titleBuffer.append(" X ").append(selected.stackCount);
        nameColor = UiManager.getPaletteColor(selected.colorIndex);
        String title = titleBuffer.toString();
        boolean scrolling = false;
        int titleWidth = ConnectTask.fontMetrics.stringWidth(title);
        // titles wider than the field scroll to the left
        if (titleWidth > this.width - this.buttonWidth * 2 - 8) {
          this.nameScrollX -= 2;
          scrolling = true;
        }
        // Once the title has moved left by more than half its width, it restarts just inside the
        // text field.
        if (this.nameScrollX < -(titleWidth >> 1))
          this.nameScrollX = (textX + 3);
        // This clip stays in effect for the description and price drawing that follows.
        g.clipRect(textX, panelY, this.width - this.buttonWidth * 2 - 15, ConnectTask.fontHeight);
        if (scrolling)
          UiManager.drawStyledText(g, title, this.nameScrollX, panelY + 4, nameColor, 2892322, 20);
        else
          UiManager.drawStyledText(g, title, textX, panelY + 4, nameColor, 2892322, 20);
      } else {
        nameColor = 0;
      }
      int descY = panelY + ConnectTask.lineHeight;
      int descX = textX - 10;
      if ((selected != null) && (this.descPanel != null)) {
        descY += 5;
        this.descPanel.drawLines(g, descX + 10, descY);
        int priceY = GameCanvas.screenHeight - 20;
        int priceX = descX + 10;
        if (this.mode != 0) {
          // An empty stack in a nonzero mode returns here, so the tooltip, materials button, popup
          // and footer are not drawn that frame.
          if ((selected == null) || (selected.stackCount == 0))
            return;
          if (this.mode > 0) {
            // Requirement kinds are drawn on one row. Kind 0 draws the price with coins and
            // switches the label for later entries. Kinds 1 and 2 only enable the materials
            // button. Kinds 3 and 4 draw their amount and description one after another, moving
            // valueX right as they go.
            if (selected.requirements != null) {
              int labelWidth = ConnectTask.fontMetrics.stringWidth("需要") + 13;
              int valueX = this.left + labelWidth;
              this.needsMaterials = false;
              String label = "需要";
              for (int i = 0; i < selected.requirements.length; i++) {
                selected.requirements[i].describe();
                int color;
                if (!selected.requirements[i].isSatisfied(GameConfig.flags))
                  color = 16711680;
                else
                  color = 65280;
                switch (selected.requirements[i].kind) {
                case 0:
                  UiManager.drawStyledText(g, "价格", this.left + 10, priceY, color, 991291, 36);
                  if (valueX != this.left + labelWidth)
                    valueX = this.left + labelWidth;
                  UiManager.drawCoins(g, selected.requirements[i].amount, valueX + 5, priceY - 5, -1, 36, false);
                  label = "价格";
                  break;
                case 1:
                case 2:
                  this.needsMaterials = true;
                  break;
                case 3:
                case 4:
                  UiManager.drawStyledText(g, label, this.left + 10, priceY, 15792814, 991291, 36);
                  if (valueX != this.left + labelWidth)
                    valueX = this.left + labelWidth;
                  valueX += 5;
                  UiManager.drawGlyphString(String.valueOf(selected.requirements[i].amount), g, valueX, priceY - 5, 36, -1);
                  valueX += UiManager.measureText(String.valueOf(selected.requirements[i].amount));
                  UiManager.drawStyledText(g, " " + selected.requirements[i].describe(), valueX, priceY, color, 991291, 36);
                  valueX += ConnectTask.fontMetrics.stringWidth(" " + selected.requirements[i].describe()) + 4;
                  break;
                default:
                  break;
                }
              }
            } else if (this.mode == modeBuy) {
              UiManager.drawStyledText(g, "购买价格", priceX, priceY, 15792814, 991291, 36);
              UiManager.drawCoins(g, selected.price, priceX + ConnectTask.fontMetrics.stringWidth(" 购买价格"), priceY - 3, -1, 36, false);
            } else if (this.mode == modeSell) {
              UiManager.drawStyledText(g, "出售价格", priceX, priceY, 15792814, 991291, 36);
              UiManager.drawCoins(g, selected.power, priceX + ConnectTask.fontMetrics.stringWidth(" 出售价格"), priceY - 3, -1, 36, false);
            } else if (this.mode == modeRepair) {
              UiManager.drawStyledText(g, "修理价格", priceX, priceY, 15792814, 991291, 36);
              UiManager.drawCoins(g, selected.value, priceX + ConnectTask.fontMetrics.stringWidth(" 修理价格"), priceY - 3, -1, 36, false);
            }
          }
        }
      }
      // The tooltip uses tipX and tipY from this frame's cursor cell, and the item name and color
      // of the current selection.
      if ((this.detailFlag == 1) && (this.equippedText != null)) {
        drawBevelBox(g, this.tipX, this.tipY, this.tipWidth, ConnectTask.lineHeight << 1, 991291, 15984063, 13411183, 0);
        UiManager.drawStyledText(g, this.itemName, this.tipX + 5, this.tipY + 1, nameColor, 0, 20);
        UiManager.drawOutlinedText(g, this.equippedText, this.tipX + 5, this.tipY + ConnectTask.lineHeight, this.tipTextWidth, 0);
      }
      if (this.needsMaterials) {
        int materialsWidth = ConnectTask.fontMetrics.stringWidth("所需材料") + 20;
        int materialsHeight = ConnectTask.lineHeight + 6;
        drawTitledBox(g, "所需材料", GameCanvas.screenWidth - materialsWidth >> 1, GameCanvas.screenHeight - 20 - materialsHeight - 5, materialsWidth, materialsHeight);
      }
      if (this.popupShown) {
        // The popup is drawn last so it covers the grid and panel. Resetting the clip afterwards
        // undoes the clip set inside drawRequirements.
        drawRequirements(g, selected);
        g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }
      if (OptionMenu.compactLayout) {
        this.footerY = (GameCanvas.screenHeight - 20 - 5);
        g.setColor(16771473);
        g.fillRect(this.moneyX + 8, this.footerY - 15, 100.0F, 18.0F);
        UiManager.mainUiImages.draw(g, 41, this.moneyX + 9, this.footerY, 0, 36);
        UiManager.drawGlyphString(String.valueOf(GameConfig.flags.experience), g, this.moneyX + 22, this.footerY, 36, -1);
      }
      int footerTop = GameCanvas.screenHeight - 20;
      g.setColor(16771473);
      g.fillRect(0.0F, footerTop, GameCanvas.screenWidth, 20.0F);
      int barY = footerTop + 5;
      // Splits the footer into three equal bars with 10-pixel gaps. On a 240-wide screen each bar
      // is 4 + 200 / 3 = 70 wide, starting at x 5, 85 and 165.
      int barWidth = 4 + (GameCanvas.screenWidth - 40) / 3;
      g.setColor(2892322);
      g.fillRect(5.0F, barY, barWidth, 10.0F);
      int secondX = 5 + (10 + barWidth);
      g.setColor(2892322);
      g.fillRect(secondX, barY, barWidth, 10.0F);
      int thirdX = 10 + barWidth + secondX;
      g.setColor(2892322);
      g.fillRect(thirdX, barY, barWidth, 10.0F);
      UiManager.drawOutlinedText(g, GameConfig.flags.statusText, secondX - 10, thirdX - 10, thirdX + barWidth, barY + 10);
    }

   @Override
   public final int getIconId() {
      return this.left;
   }

   @Override
   public final int getState() {
      return this.width;
   }

   @Override
   public final int getValue() {
      return this.height + this.extraHeight;
   }

   public final Vector getItems() {
      return this.items;
   }
}
