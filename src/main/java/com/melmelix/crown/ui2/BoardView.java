/*
 * Shows a tile map as a scrollable grid with a cursor cell, keeping a window of visibleRows by
 * visibleCols cells that starts at scrollRow and scrollCol. The constructor calls setMap to derive
 * pixel and cell sizes, then decides whether each scrollbar is needed. update reads key state from
 * ConnectTask and does one of three things: moves the cursor, scrolls the window, or jumps between
 * cells given to setCells. When the cursor or window hits an edge it hands an action from 0 to 3
 * to the parent. paint draws the tiles or a prebuilt map image, overlay sprites clipped to the
 * view, the scrollbars and the cursor pointer, and records the origin that cellRect and onPress
 * rely on. onPress turns touches into cell selection and emulated key presses.
 */
package com.melmelix.crown.ui2;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.Sprite;
import com.melmelix.crown.sprite.SpriteSheet;

import javax.microedition.ui.BitmapImage;

public final class BoardView extends NavScreen {
    private int cursorRow;
    private int cursorCol;
    private int cols;
    private int rows;
    private boolean showBorder;
    private int borderColor;
    private int accentColor;
    private int viewMode;
    /**
     * Either of these two flags lets update repeat the last direction key while it is held;
     * keyRepeatArmed is public so code outside this class can set it.
     */
    private static boolean keyRepeatHeld;
    public static boolean keyRepeatArmed;
    /**
     * Counts update calls in cursor mode. A direction press sets it to -1, so the first repeat
     * fires on the third update after the press and then on every second update.
     */
    private byte holdTicks;
    private int tileWidth;
    private int tileHeight;
    private BitmapImage buffer;
    private boolean useBuffer;
    private int viewWidth;
    private int viewHeight;
    private int mode;
    private Sprite tileset;
    private short[][] tiles;
    private int originX;
    private int originY;
    /**
     * The previous tapped cell for double-tap detection, -1 when there is none; lastRow stores the
     * column and lastCol the row, and onPress compares them in the same crossed way.
     */
    private int lastRow;
    private int lastCol;
    private int mapWidthPx;
    private int mapHeightPx;
    private boolean skillTreeMode;
    private int panelWidth;
    private int headerHeight;
    private int panelX;
    private int panelY;
    /**
     * Scrollbar track lengths in pixels and the number of pixels the thumb moves per row or
     * column; the constructor sets them only when the map exceeds the view on that axis.
     */
    private int vTrackLength;
    private int hTrackLength;
    private int vThumbStep;
    private int hThumbStep;
    private int cellCount;
    /**
     * Scratch list of candidate cells, refilled by each directional search in update; setCells
     * sizes it to the cell list so every candidate fits.
     */
    private int[] sortedCells;
    /**
     * Overlay sprite positions in map pixels, parallel to overlayIds; paint draws them only when
     * all three arrays and the sheet are set.
     */
    private short[] overlayX;
    private short[] overlayY;

    private short[] overlayIds;
    private SpriteSheet overlayLayer;
    private int visibleRows;
    private int visibleCols;
    private int scrollRow;
    private int scrollCol;
    private boolean hasVScroll;
    private boolean hasHScroll;
    /**
     * Selectable cells, each packed as row and column; null means the keys move a free cursor or
     * scroll the window.
     */
    private int[] cells;

    /**
     * The second argument is the tile height, width is the view width in pixels and viewHeight the
     * view height; setMap fills rows, cols, visibleRows and visibleCols, which the scrollbar setup
     * below depends on.
     */
    public BoardView(String title, int tileSize, int height, int width, int viewHeight, short[][] layout, Sprite sprite, int screenType, int viewMode) {
        super((byte) 0);
        this.borderColor = UiManager.flagValueBit22;
        this.accentColor = UiManager.flagValueBit24;
        this.viewMode = -1;
        this.holdTicks = 0;
        this.useBuffer = false;
        this.lastRow = -1;
        this.lastCol = -1;
        this.showBorder = true;
        this.skillTreeMode = false;
        // Centres a panel that is half the screen width minus 20: a 240-pixel screen gives
        // panelWidth 110 and panelX 65. The panel sits 10 pixels plus the header height above the
        // bottom.
        this.panelWidth = GameCanvas.screenWidth - 20 >> 1;
        this.headerHeight = ConnectTask.lineHeight + 6;
        this.panelX = GameCanvas.screenWidth - this.panelWidth >> 1;
        this.panelY = GameCanvas.screenHeight - 10 - this.headerHeight;
        this.name = title;
        // skillTreeMode must be set before setMap, which uses it to snap the view height.
        if (this.name.equals("SkillTree")) this.skillTreeMode = true;
        this.width = width;
        this.height = viewHeight;
        this.viewMode = viewMode;
        this.setMap(tileSize, height, width, viewHeight, layout, sprite, screenType);
        this.scrollRow = 0;
        // The visible row count never exceeds the map's rows, so a short map gets no vertical bar.
        if (this.rows <= this.visibleRows) this.visibleRows = this.rows;
        if (this.rows > this.visibleRows) {
            this.hasVScroll = true;
            // Example: tile height 24, 7 visible rows and 10 rows give a 168-pixel track and a
            // 16-pixel step. The remainder of the division is absorbed because paint stretches the
            // thumb when the last rows are shown.
            this.vTrackLength = height * this.visibleRows;
            this.vThumbStep = this.vTrackLength / this.rows;
        } else {
            this.hasVScroll = false;
        }
        if (this.cols > this.visibleCols) {
            this.hasHScroll = true;
            // Works like the vertical bar, but along columns and using the tile width; visibleCols
            // is not clamped to cols here.
            this.hTrackLength = tileSize * this.visibleCols;
            this.hThumbStep = this.hTrackLength / this.cols;
        } else {
            this.hasHScroll = false;
        }
    }

    /**
     * The row count comes from layout.length and the column count from the first row's length, so
     * the layout needs at least one row; paint fills any cell missing from a shorter later row.
     * Always returns 1.
     */
    public final int setMap(int tileSize, int height, int width, int viewHeight, short[][] layout, Sprite sprite, int screenType) {
        this.mode = screenType;
        this.tileWidth = tileSize;
        this.tileHeight = height;
        this.tiles = layout;
        this.mapHeightPx = layout.length * height;
        this.mapWidthPx = layout[0].length * tileSize;
        int viewWidth = width;
        // In skill-tree mode the view height snaps. Up to 240 becomes 168. From 320, it becomes
        // 312 when the height exceeds the header plus 327 pixels, else 216. Values from 241 to 319
        // stay as given. Example: header 20 and height 400 give 312.
        if (this.skillTreeMode) {
            if (viewHeight <= 240) {
                viewHeight = 168;
            } else if (viewHeight >= 320) {
                if (viewHeight > this.headerHeight + 312 + 15) {
                    viewHeight = 312;
                } else {
                    viewHeight = 216;
                }
            }
        }
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.cols = this.mapWidthPx / tileSize;
        this.rows = this.mapHeightPx / height;
        // visibleRows follows the possibly snapped viewHeight, while visibleCols uses the width
        // argument.
        this.visibleRows = viewHeight / height;
        this.visibleCols = width / tileSize;
        this.cellCount = this.rows * this.cols;
        // These fixed colours replace the ones the constructor read from UiManager.
        this.borderColor = 4068355;
        this.accentColor = 4668708;
        this.tileset = sprite;
        // Dropping the buffer makes paint rebuild the full-map image for the new layout when
        // buffering is on.
        this.buffer = null;
        // When buffering is on, the calling thread blocks for about 600 ms around two garbage
        // collections before returning.
        if (this.useBuffer)
            try {
                System.gc();
                Thread.sleep(200L);
                System.gc();
                Thread.sleep(400L);
            } catch (Exception e) {
            }
        return 1;
    }

    /**
     * Writes the left, top, right and bottom of a cell in screen pixels, using the origin from the
     * last paint and the scroll offset. Only the row is checked for visibility, and the method
     * returns 0 in that case, else 1. Example: origin (10,20), 24-pixel tiles, scrollRow 1,
     * scrollCol 0 and cell (2,3) give 82, 44, 106, 68.
     */
    public final int cellRect(int row, int col, int[] output, boolean onlyIfVisible) {
        if (onlyIfVisible && (row >= this.scrollRow + this.visibleRows || row < this.scrollRow))
            return 0;
        output[0] = this.originX + (col - this.scrollCol) * this.tileWidth;
        output[1] = this.originY + (row - this.scrollRow) * this.tileHeight;
        output[2] = output[0] + this.tileWidth;
        output[3] = output[1] + this.tileHeight;
        return 1;
    }

    @Override
    public final void onPress(int x, int y) {
        // Bounds are strict, so a touch on the grid's top or left edge counts as outside. An
        // outside touch clears the tap record, and the branch below then records the current
        // cursor cell instead.
        if (y <= this.y || y >= this.y + this.visibleRows * this.tileHeight || x <= this.x || x >= this.x + this.visibleCols * this.tileWidth) {
            this.lastRow = -1;
            this.lastCol = -1;
        } else {
            // Adds the scrolled-off pixels before dividing: a touch 50 pixels below the top with
            // scrollRow 2 and 24-pixel tiles gives row (50+48)/24 = 4.
            this.cursorRow = ((y - this.y) + this.scrollRow * this.tileHeight) / this.tileHeight;
            this.cursorCol = ((x - this.x) + this.scrollCol * this.tileWidth) / this.tileWidth;
        }
        // A first tap records the cell. A second tap on the same cell raises key 5 and clears the
        // record. A tap on another cell records that cell and resets the shared pointer position
        // to -1.
        if (this.lastRow == -1 && this.lastCol == -1) {
            this.lastRow = this.cursorCol;
            this.lastCol = this.cursorRow;
        } else if (this.lastCol == this.cursorRow && this.lastRow == this.cursorCol) {
            // a second tap on the same cell acts as the select key
            ConnectTask.setKey(5, true);
            this.lastRow = -1;
            this.lastCol = -1;
        } else {
            this.lastCol = this.cursorRow;
            this.lastRow = this.cursorCol;
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
        }

        // On wide screens, fixed edge zones emulate keys. The left 40-pixel strip below y 70
        // raises key 1 in its upper half and key 2 in its lower half, stopping 40 pixels above the
        // bottom.
        if (GameCanvas.screenWidth > GameCanvas.widthThreshold) {
            if (x >= 0 && x <= 40) {
                if (y <= GameCanvas.screenHeight >> 1 && y > 70) {
                    ConnectTask.setKey(1, true);
                } else if (y > GameCanvas.screenHeight >> 1 && y < GameCanvas.screenHeight - 40) {
                    ConnectTask.setKey(2, true);
                }
            }

            // Within 50 pixels of the vertical centre, a strip 100 to 150 pixels from the right
            // edge raises key 3, and the rightmost 50 pixels raise key 4.
            if (y >= (GameCanvas.screenHeight >> 1) - 50 && y <= (GameCanvas.screenHeight >> 1) + 50) {
                if (x <= GameCanvas.screenWidth - 100 && x >= GameCanvas.screenWidth - 150) {
                    ConnectTask.setKey(3, true);
                }

                if (x <= GameCanvas.screenWidth && x >= GameCanvas.screenWidth - 50) {
                    ConnectTask.setKey(4, true);
                }
            }
        }

        // Taps right of the view beside the vertical track raise key 1 in its upper half and key 2
        // in its lower half. These checks run in addition to the cell selection above, so one tap
        // can do both.
        if (x > this.originX + this.viewWidth && x < GameCanvas.screenWidth) {
            if (y > this.originY && y < this.originY + (this.vTrackLength >> 1)) {
                ConnectTask.setKey(1, true);
            } else if (y > this.originY + (this.vTrackLength >> 1) && y < this.originY + this.vTrackLength) {
                ConnectTask.setKey(2, true);
            }
        }

        // A 20-pixel strip under the view raises key 3 on its left half and key 4 on its right
        // half.
        if (y > this.originY + this.viewHeight && y < this.originY + this.viewHeight + 20) {
            if (x > this.originX && x < this.originX + (this.viewWidth >> 1)) {
                ConnectTask.setKey(3, true);
            } else if (x > this.originX + (this.viewWidth >> 1) && x < this.originX + this.viewWidth) {
                ConnectTask.setKey(4, true);
            }
        }
    }

    /**
     * Keeps the sprite's animation sheet rather than the sprite itself; entries are matched by
     * index across the three arrays.
     */
    public final void setOverlay(Sprite overlay, short[] indices, short[] xPositions, short[] yPositions) {
        this.overlayLayer = overlay.animation;
        this.overlayX = xPositions;
        this.overlayY = yPositions;
        this.overlayIds = indices;
    }

    @Override
    public final void paint(javax.microedition.ui.Graphics g) {
        g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The origin is refreshed on every paint, so cellRect and the touch zones in onPress use
        // the last painted position.
        this.originX = this.x;
        this.originY = this.y;
        if (this.viewMode == 9) {
            // The offset runs 0,1,2,3,4,2,1,0 over eight frames, so the two arrows beside the
            // panel bob outward and back.
            int bobOffset = (int) (GameCanvas.frameCounter % 8L);
            if (bobOffset > 4) bobOffset = 7 - bobOffset;
            UiManager.mainUiImages.draw(g, 37, this.panelX - 25 - bobOffset, this.panelY + 2, 6);
            UiManager.mainUiImages.draw(g, 37, this.panelX + this.panelWidth + 5 + bobOffset, this.panelY + 2, 5);
        }

        // Built once: the whole map is rendered into an image the size of the map, and cells
        // missing from short rows are filled with the current colour.
        if (this.useBuffer && this.buffer == null) {
            this.buffer = BitmapImage.createBlank(this.mapWidthPx, this.mapHeightPx);
            javax.microedition.ui.Graphics bufferGraphics = this.buffer.getGraphics();
            int tileY = 0;
            for (int bufferRow = 0; bufferRow < this.rows; ++bufferRow) {
                int tileX = 0;
                for (int bufferCol = 0; bufferCol < this.cols; ++bufferCol) {
                    if (bufferCol < this.tiles[bufferRow].length && bufferRow < this.tiles.length) {
                        short bufferTile = this.tiles[bufferRow][bufferCol];
                        this.tileset.draw(bufferGraphics, bufferTile, tileX, tileY);
                    } else {
                        bufferGraphics.fillRect(tileX, tileY, this.tileWidth, this.tileHeight);
                    }
                    tileX += this.tileWidth;
                }
                tileY += this.tileHeight;
            }
        }

        int drawX = this.originX;
        int drawY = this.originY;
        int cursorX = -1;
        int cursorY = -1;
        int row;
        int col;
        if (this.showBorder) {
            g.setColor(this.borderColor);
            // The frame sits one pixel outside the view and grows by 4 pixels in width or height
            // when the vertical or horizontal bar is present.
            g.drawRect(drawX - 1, drawY - 1, this.viewWidth + 1 + (this.hasVScroll ? 4 : 0), this.viewHeight + 1 + (this.hasHScroll ? 4 : 0));
        }

        boolean colorToggle;
        short tile;
        if (!this.useBuffer) {
            // Without a buffer, only the visible window of cells is drawn, stepping drawX and
            // drawY one tile at a time from the origin.
            for (row = this.scrollRow; row < this.scrollRow + this.visibleRows; ++row) {
                for (col = this.scrollCol; col < this.scrollCol + this.visibleCols; ++col) {
                    if (col < this.tiles[row].length && row < this.tiles.length) {
                        tile = this.tiles[row][col];
                        if (this.skillTreeMode) {
                            // Skill-tree cells get a checkerboard backdrop whose colour depends on
                            // whether the row and column have the same parity.
                            if (row % 2 == 0) {
                                colorToggle = (col % 2 == 0);
                                g.setColor(colorToggle ? 9730890 : 8087615);
                                g.fillRect(drawX, drawY, this.tileWidth, this.tileHeight);
                            } else {
                                colorToggle = (col % 2 == 0);
                                g.setColor(colorToggle ? 8087615 : 9730890);
                                g.fillRect(drawX, drawY, this.tileWidth, this.tileHeight);
                            }
                        }

                        this.tileset.draw(g, tile, drawX, drawY);
                    } else {
                        // Cells beyond the end of a short row are filled with whatever colour was
                        // last set.
                        float fillX = (float) drawX;
                        float fillY = (float) drawY;
                        g.fillRect(fillX, fillY, this.tileWidth, this.tileHeight);
                    }

                    // The cursor's screen position is recorded only if it lies in the window;
                    // otherwise it stays -1 and the pointer is not drawn.
                    if (col == this.cursorCol && row == this.cursorRow) {
                        cursorY = drawY;
                        cursorX = drawX;
                    }

                    drawX += this.tileWidth;
                }

                drawX = this.originX;
                drawY += this.tileHeight;
            }
        } else {
            g.clipRect(this.originX, this.originY, this.viewWidth, this.viewHeight);
            // The buffer is shifted by the scroll offset and clipped to the view. The cursor
            // position is computed directly and may fall outside the view.
            g.drawImage(this.buffer, this.originX - this.scrollCol * this.tileWidth, this.originY - this.scrollRow * this.tileHeight, 20);
            cursorX = this.originX + (this.cursorCol - this.scrollCol) * this.tileWidth;
            cursorY = this.originY + (this.cursorRow - this.scrollRow) * this.tileHeight;
        }

        int left = this.originX;
        int top = this.originY;
        // mapLeft and mapTop are the screen position of map pixel (0,0), and overlay positions are
        // added to them.
        int mapLeft = left - this.scrollCol * this.tileWidth;
        int right = this.viewWidth + left;
        int mapTop = top - this.scrollRow * this.tileHeight;
        int bottom = this.viewHeight + top;
        g.clipRect(left, top, this.viewWidth, this.viewHeight);
        if (this.overlayLayer != null && this.overlayX != null && this.overlayY != null && this.overlayIds != null) {
            for (int index = 0; index < this.overlayIds.length; ++index) {
                int objWidth = this.overlayLayer.getWidth(this.overlayIds[index]);
                int objHeight = this.overlayLayer.getHeight(this.overlayIds[index]);
                // Skips overlays whose box misses the view. Example: mapLeft -38, overlay x 30 and
                // width 16 give a left edge of -8 and a right edge of 8, so the overlay is drawn
                // and clipped.
                if (objWidth + (this.overlayX[index] + mapLeft) > 0 && this.overlayX[index] + mapLeft < right && this.overlayY[index] + mapTop + objHeight > 0 && this.overlayY[index] + mapTop < bottom) {
                    short layerX = this.overlayX[index];
                    this.overlayLayer.draw(g, this.overlayIds[index], layerX + mapLeft, this.overlayY[index] + mapTop);
                }
            }
        }

        g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.skillTreeMode) {
            g.setColor(2892322);
            g.drawRect(this.x - 2, this.y - 2, this.viewWidth + 4, this.viewHeight + 2);
            g.setColor(16559727);
            g.drawRect(this.x - 1, this.y - 1, this.viewWidth + 3, this.viewHeight);
        }

        int thumbPos;
        if (this.hasVScroll) {
            g.setColor(991291);
            // The vertical bar is an 8-pixel track right of the view. The thumb starts scrollRow
            // steps down and spans visibleRows steps, except when the last row is visible, where
            // it stretches to the view's bottom. Example: 10 rows, 7 visible, step 16 and
            // scrollRow 3 reach the end, so the thumb runs from top+48 to the bottom.
            g.fillRect(this.viewWidth + left, top - 1, 8.0F, this.vTrackLength + 1);
            thumbPos = this.scrollRow * this.vThumbStep + top;
            g.setColor(16748310);
            if (this.visibleRows + this.scrollRow >= this.rows) {
                g.fillRect(this.viewWidth + left + 1, thumbPos, 5.0F, this.viewHeight + top - thumbPos - 1);
            } else {
                g.fillRect(this.viewWidth + left + 1, thumbPos, 5.0F, this.visibleRows * this.vThumbStep - 1);
            }
        }

        if (this.hasHScroll) {
            g.setColor(991291);
            // The horizontal bar mirrors the vertical one below the view, along columns.
            g.fillRect(left - 1, this.viewHeight + top, this.hTrackLength + 1, 8.0F);
            thumbPos = this.scrollCol * this.hThumbStep + left;
            g.setColor(16748310);
            if (this.visibleCols + this.scrollCol >= this.cols) {
                g.fillRect(thumbPos, top + this.viewHeight + 1, left + this.viewWidth - thumbPos - 1, 5.0F);
            } else {
                g.fillRect(thumbPos, top + this.viewHeight + 1, this.visibleCols * this.hThumbStep - 1, 5.0F);
            }
        }

        // Only cursor mode draws the pointer, at the cursor cell's lower-right corner, and only
        // when both coordinates are positive.
        if (this.mode == 0 && cursorX > 0 && cursorY > 0) {
            UiManager.pointerImages.draw(g, 0, cursorX + this.tileWidth - 5, cursorY + this.tileHeight - 5);
        }
    }

    // each cell packs its row in the high 16 bits and its column in the low 16 bits
    public final void setCells(int[] cells) {
        this.cells = cells;
        // The scratch array matches the cell list in size so any filtered subset fits.
        this.sortedCells = new int[cells.length];
        if (this.cells.length > 0) {
            int col = this.cells[0] & '\uffff';
            // Example: 0x00030005 gives row 3 and column 5. The arithmetic shift makes rows from
            // 32768 negative, and selectCell rejects those, as it does any cell off the grid,
            // leaving the cursor unchanged. An empty list selects nothing.
            int row = (this.cells[0] & -65536) >> 16;
            this.selectCell(row, col);
        }

    }

    @Override
    public final void update() {
        int count;
        int index;
        int cell;
        int coord;
        if (this.cells == null) {
            if (this.mode == 0) {
                ++this.holdTicks;
                // The right key is tested apart from the chain below. Movement needs the view to
                // be active, but holdTicks is reset either way. At the last column the cursor
                // stays put and the parent gets action 3.
                if (ConnectTask.checkKey(3, true) || ConnectTask.checkKey(17, true)) {
                    if (this.active) {
                        ++this.cursorCol;
                        if (this.cursorCol > this.cols - 1) {
                            this.cursorCol = this.cols - 1;
                            this.parent.onAction(3);
                        }
                    }

                    this.holdTicks = -1;
                }
                if (!ConnectTask.checkKey(2, true) && !ConnectTask.checkKey(15, true)) {
                    if (!ConnectTask.checkKey(0, true) && !ConnectTask.checkKey(13, true)) {
                        if (!ConnectTask.checkKey(1, true) && !ConnectTask.checkKey(19, true)) {
                            // repeat the last direction while a key is held
                            if (this.holdTicks == 2 && (keyRepeatHeld || keyRepeatArmed)) {
                                this.holdTicks = 0;
                                if (ConnectTask.getLastKey() != 3 && ConnectTask.getLastKey() != 17) {
                                    if (ConnectTask.getLastKey() != 2 && ConnectTask.getLastKey() != 15) {
                                        if (ConnectTask.getLastKey() != 0 && ConnectTask.getLastKey() != 13) {
                                            if (ConnectTask.getLastKey() == 1 || ConnectTask.getLastKey() == 19) {
                                                ++this.cursorRow;
                                                if (this.cursorRow > this.rows - 1) {
                                                    if (this.active) this.parent.onAction(1);
                                                    this.cursorRow = this.rows - 1;
                                                }
                                            }
                                        } else {
                                            --this.cursorRow;
                                            if (this.cursorRow < 0) {
                                                if (this.active) this.parent.onAction(0);
                                                this.cursorRow = 0;
                                            }
                                        }
                                    } else {
                                        --this.cursorCol;
                                        if (this.cursorCol < 0) {
                                            if (this.active) this.parent.onAction(2);
                                            this.cursorCol = 0;
                                        }
                                    }
                                } else {
                                    ++this.cursorCol;
                                    if (this.cursorCol >= this.cols) {
                                        if (this.active) this.parent.onAction(3);
                                        this.cursorCol = this.cols - 1;
                                    }
                                }
                            }
                        } else {
                            if (this.active) {
                                ++this.cursorRow;
                                if (this.cursorRow > this.rows - 1) {
                                    this.parent.onAction(1);
                                    this.cursorRow = this.rows - 1;
                                }
                            }

                            this.holdTicks = -1;
                        }
                    } else {
                        if (this.active) {
                            --this.cursorRow;
                            if (this.cursorRow < 0) {
                                this.parent.onAction(0);
                                this.cursorRow = 0;
                            }
                        }

                        this.holdTicks = -1;
                    }
                } else {
                    if (this.active) {
                        --this.cursorCol;
                        if (this.cursorCol < 0) {
                            this.parent.onAction(2);
                            this.cursorCol = 0;
                        }
                    }

                    this.holdTicks = -1;
                }

                // Keeps the cursor inside the window. Example: 5 visible rows, scrollRow 0 and
                // cursorRow 5 give scrollRow 1.
                if (this.scrollRow + this.visibleRows <= this.cursorRow) this.scrollRow = this.cursorRow - this.visibleRows + 1;
                if (this.scrollRow > this.cursorRow) this.scrollRow = this.cursorRow;
                if (this.scrollCol + this.visibleCols <= this.cursorCol) this.scrollCol = this.cursorCol - this.visibleCols + 1;
                if (this.scrollCol > this.cursorCol) this.scrollCol = this.cursorCol;
            } else if (!ConnectTask.checkKey(3, true) && !ConnectTask.checkKey(17, true)) {
                if (!ConnectTask.checkKey(2, true) && !ConnectTask.checkKey(15, true)) {
                    if (!ConnectTask.checkKey(0, true) && !ConnectTask.checkKey(13, true)) {
                        if (ConnectTask.checkKey(1, true) || ConnectTask.checkKey(19, true)) {
                            if (this.scrollRow + this.visibleRows < this.rows) ++this.scrollRow;
                            else this.parent.onAction(1);
                        }
                    } else if (this.scrollRow > 0) --this.scrollRow;
                    else this.parent.onAction(0);
                } else if (this.scrollCol > 0) --this.scrollCol;
                else this.parent.onAction(2);
            } else if (this.scrollCol + this.visibleCols < this.cols) ++this.scrollCol;
            else this.parent.onAction(3);
        } else if (!ConnectTask.checkKey(0, true) && !ConnectTask.checkKey(13, true)) {
            if (!ConnectTask.checkKey(1, true) && !ConnectTask.checkKey(19, true)) {
                if (ConnectTask.checkKey(2, true) || ConnectTask.checkKey(15, true)) {
                    count = 0;

                    // Left keeps only cells in columns before the cursor. If there are none, the
                    // cursor stays where it is and nothing goes to the parent.
                    for (index = 0; index < this.cells.length; ++index) {
                        cell = this.cells[index];
                        coord = cell & '\uffff';
                        if (coord < this.cursorCol) {
                            this.sortedCells[count] = cell;
                            ++count;
                        }
                    }

                    int bestScore = 100000;
                    int bestIndex = -1;

                    for (index = 0; index < count; ++index) {
                        cell = this.sortedCells[index];
                        coord = (cell & -65536) >> 16;
                        int score = (Math.abs(coord - this.cursorRow) << 8) + Math.abs(this.cursorCol - (cell & '\uffff'));
                        if (score < bestScore) {
                            bestScore = score;
                            bestIndex = index;
                        }
                    }

                    if (bestIndex >= 0) {
                        int selCell = this.sortedCells[bestIndex];
                        coord = (selCell & -65536) >> 16;
                        int selCol = selCell & '\uffff';
                        this.selectCell(coord, selCol);
                    }
                } else if (ConnectTask.checkKey(3, true) || ConnectTask.checkKey(17, true)) {
                    count = 0;

                    for (index = 0; index < this.cells.length; ++index) {
                        cell = this.cells[index];
                        coord = cell & '\uffff';
                        if (coord > this.cursorCol) {
                            this.sortedCells[count] = cell;
                            ++count;
                        }
                    }

                    int bestScore = 100000;
                    int bestIndex = -1;

                    for (index = 0; index < count; ++index) {
                        cell = this.sortedCells[index];
                        coord = (cell & -65536) >> 16;
                        int score = (Math.abs(coord - this.cursorRow) << 8) + Math.abs((cell & '\uffff') - this.cursorCol);
                        if (score < bestScore) {
                            bestScore = score;
                            bestIndex = index;
                        }
                    }

                    if (bestIndex >= 0) {
                        int selCell = this.sortedCells[bestIndex];
                        coord = (selCell & -65536) >> 16;
                        int selCol = selCell & '\uffff';
                        this.selectCell(coord, selCol);
                    }
                }
            } else {
                // Down searches only rows below the cursor and is skipped on the last row.
                int lastRowIndex = this.rows - 1;
                if (this.cursorRow < lastRowIndex) {
                    count = 0;

                    for (index = 0; index < this.cells.length; ++index) {
                        cell = this.cells[index];
                        coord = (cell & -65536) >> 16;
                        if (coord > this.cursorRow) {
                            this.sortedCells[count] = cell;
                            ++count;
                        }
                    }

                    int bestScore = 100000;
                    int bestIndex = -1;

                    for (index = 0; index < count; ++index) {
                        cell = this.sortedCells[index];
                        coord = (cell & -65536) >> 16;
                        int score = Math.abs(this.cursorRow - coord) + (Math.abs(this.cursorCol - (cell & '\uffff')) << 8);
                        if (score < bestScore) {
                            bestScore = score;
                            bestIndex = index;
                        }
                    }

                    if (bestIndex >= 0) {
                        int selCell = this.sortedCells[bestIndex];
                        coord = (selCell & -65536) >> 16;
                        int selCol = selCell & '\uffff';
                        this.selectCell(coord, selCol);
                    }
                }
            }
        } else if (this.cursorRow > 0) {
            // Up collects cells in rows above the cursor and is skipped when the cursor is on row
            // 0.
            count = 0;

            for (index = 0; index < this.cells.length; ++index) {
                cell = this.cells[index];
                coord = (cell & -65536) >> 16;
                if (coord < this.cursorRow) {
                    this.sortedCells[count] = cell;
                    ++count;
                }
            }

            int bestScore = 100000;
            int bestIndex = -1;

            for (index = 0; index < count; ++index) {
                cell = this.sortedCells[index];
                coord = (cell & -65536) >> 16;
                int score = Math.abs(this.cursorRow - coord) + (Math.abs(this.cursorCol - (cell & '\uffff')) << 8);
                if (score < bestScore) {
                    bestScore = score;
                    bestIndex = index;
                }
            }

            if (bestIndex >= 0) {
                int selCell = this.sortedCells[bestIndex];
                coord = (selCell & -65536) >> 16;
                int selCol = selCell & '\uffff';
                this.selectCell(coord, selCol);
            }
        }

    }

    public final void setShowBorder(boolean show) {
        if (!this.useBuffer) this.buffer = null;
        this.showBorder = show;
    }

    /**
     * Out-of-range coordinates return 0 and change nothing. Otherwise the cursor moves, and each
     * scroll offset is advanced or pulled back just enough to show it, returning 1. Example:
     * scrollRow 0, 5 visible rows and row 7 give scrollRow 3.
     */
    public final int selectCell(int row, int col) {
        if (row < this.rows && row >= 0 && col < this.cols && col >= 0) {
            this.cursorRow = row;
            this.cursorCol = col;
            if (this.cursorRow >= this.scrollRow) {
                while (this.cursorRow >= this.scrollRow + this.visibleRows) {
                    ++this.scrollRow;
                }
            } else {
                this.scrollRow = this.cursorRow;
            }

            if (this.cursorCol >= this.scrollCol) {
                while (this.cursorCol >= this.scrollCol + this.visibleCols) {
                    ++this.scrollCol;
                }
            } else {
                this.scrollCol = this.cursorCol;
            }

            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Axis 0 maps a horizontal map-pixel offset to screen x, and any other axis maps a vertical
     * offset to screen y, using the widget position and scroll. Example: x 10, scrollCol 2,
     * 24-pixel tiles and value 60 give 22.
     */
    public final int axisToScreen(int axis, int value) {
        return axis == 0 ? this.x + value - this.scrollCol * this.tileWidth : this.y + value - this.scrollRow * this.tileHeight;
    }

    /**
     * Returns the map's row count.
     */
    public final int locateCurrent() {
        return this.rows;
    }

    public final int getCursorRow() {
        return this.cursorRow;
    }

    public final int getCursorCol() {
        return this.cursorCol;
    }

}
