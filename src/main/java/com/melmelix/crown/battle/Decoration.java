/*
 * Decoration holds one map decoration placed on a tile: readFrom fills it from a server stream,
 * draw paints an animated door sprite (the sheet is chosen by style) and drawLabel paints its
 * label when the player is near. collectVisible scans the tiles covered by the current animation
 * frame and leaves packed references to map entries in the shared static visibleIds/visibleCount.
 * The frame size depends on GameCanvas.frameCounter, so draw, getFrameWidth and collectVisible
 * should run in the same frame to agree.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;

import javax.microedition.ui.Graphics;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Decoration {
	/**
	 * Shared by all decorations and overwritten by each collectVisible call; each value packs the
	 * entry index in the high 16 bits and the tile index in the low 16 bits, and only the first
	 * visibleCount slots are valid.
	 */
	public static int[] visibleIds = new int[50];
	public static int visibleCount = 0;
	public int spriteId;
	public short shape;
	public String tooltip;
	public boolean hasTooltip;
	public boolean persistent;
	public short tileX;
	public short tileY;
	private String label;
	private int labelWidth;
	private byte style;
	private short width;
	private short height;

	// collects the map entries under the decoration's frame that lie below its base row
	public final int collectVisible() {
		// The frame is centred on the tile: with tileX 3 and a frame 20 pixels wide, 48 + 8 - 10
		// gives a left edge of 46.
		int col_startX = tileX * 16 + 8 - (getFrameWidth() >> 1);
		int col_startY = tileY * 16 + 16;
		Vector objects = new Vector();
		// Adding the start's offset inside its tile lets the column count cover partial tiles: 20
		// + 46 % 16 = 34 pixels, which rounds up to 3 columns.
		int col_pixelLeft = getFrameWidth() + col_startX % 16;
		int col_pixelTop = style == 0? UiManager.doorImages.getFrameHeight((int)(GameCanvas.frameCounter >> 1) % 5):UiManager.doorInstanceImages.getFrameHeight((int)(GameCanvas.frameCounter >> 1) % 5);
		// col_startY is always a multiple of 16, so this adds one full extra tile of height; a
		// 40-pixel frame becomes 56 pixels, which rounds up to 4 rows.
		col_pixelTop += 16 - col_startY % 16;
		int col_columnStart = col_startX / 16;
		int col_rowStart = col_startY / 16;
		int col_totalColumns = col_pixelLeft / 16;
		int col_totalRows = col_pixelTop / 16;
		if(col_pixelLeft % 16 != 0) {
			++col_totalColumns;
		}

		if(col_pixelTop % 16 != 0) {
			++col_totalRows;
		}

		// rowIndex 0 is the base row, and larger indices go up the map because they are subtracted
		// from col_rowStart.
		for(int rowIndex = col_totalRows - 1; rowIndex >= 0; --rowIndex) {
			short col_rowTileIndex = (short)((col_rowStart - rowIndex) * MapManager.mapWidthTiles + col_columnStart);

			for(int columnIndex = col_totalColumns - 1; columnIndex >= 0; --columnIndex) {
				short col_tileIndex = (short)(col_rowTileIndex + columnIndex);
				// Indices outside tileLayers are skipped, which covers rows above the top of the
				// map.
				if(col_tileIndex >= 0 && col_tileIndex < MapManager.tileLayers.length) {
					int col_tileRow = col_tileIndex / MapManager.mapWidthTiles;
					short[] col_tileEntries = MapManager.tileLayers[col_tileIndex];

					for(int col_entryIndex = col_tileEntries.length - 1; col_entryIndex >= 0; --col_entryIndex) {
						int col_entryRow = col_tileRow + MapManager.depthOffset(col_tileEntries[col_entryIndex]);
						// depthOffset moves each entry to its own row, and only entries that end
						// up strictly below the decoration's base row are kept.
						if(col_entryRow > col_rowStart) {
							objects.addElement(new Integer(col_entryIndex << 16 | col_tileIndex));
						}
					}
				}
			}
		}

		visibleCount = objects.size();
		// Only the first 50 entries in scan order are kept, to match the size of visibleIds.
		if(visibleCount > 50) {
			visibleCount = 50;
		}

		for(int i = visibleCount - 1; i >= 0; --i) {
			visibleIds[i] = ((Integer)objects.elementAt(i)).intValue();
		}

		return visibleCount;
	}

	public final void readFrom(DataInputStream stream) {
		try {
			this.spriteId = stream.readInt();
			this.tileX = stream.readShort();
			this.tileY = stream.readShort();
			this.shape = stream.readShort();
			this.label = stream.readUTF();
			this.width = stream.readShort();
			this.height = stream.readShort();
			this.style = stream.readByte();
			this.tooltip = stream.readUTF();
			// An empty tooltip string marks the decoration as having no tooltip.
			this.hasTooltip = !this.tooltip.equals("");
			// The width is cached once here so drawLabel can centre and clamp the label without
			// measuring it each frame; ConnectTask.fontMetrics must already be set.
			this.labelWidth = ConnectTask.fontMetrics.stringWidth(this.label);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public final void draw(Graphics canvas) {
		if(style == 0) {
			// The animation advances one frame every two ticks of frameCounter, cycling 9 frames
			// for style 0 and 7 otherwise; tile coordinates become screen coordinates by
			// subtracting the map scroll.
			UiManager.doorImages.draw(canvas, (int)(GameCanvas.frameCounter >> 1) % 9, tileX * 16 - MapManager.mapX + 8, tileY * 16 - MapManager.getMapY() + 16, 0, 33);
		} else {
			UiManager.doorInstanceImages.draw(canvas, (int)(GameCanvas.frameCounter >> 1) % 7, tileX * 16 - MapManager.mapX + 8, tileY * 16 - MapManager.getMapY() + 16, 0, 33);
		}

	}

	public final int getFrameWidth() {
		return this.style == 0?
				UiManager.doorImages.getFrameWidth((int)(GameCanvas.frameCounter >> 1) % 5):
				UiManager.doorInstanceImages.getFrameWidth((int)(GameCanvas.frameCounter >> 1) % 5);
	}

	public final void drawLabel(Graphics canvas) {
		int playerCenterX = GameConfig.flags.posX + (GameConfig.flags.getWidth() >> 1);
		short playerY = GameConfig.flags.posY;
		int tileCenterX = tileX * 16 + 8;
		int tileBottomY = tileY * 16;
		// only labels within 100 pixels of the player are drawn
		if((playerCenterX - tileCenterX) * (playerCenterX - tileCenterX) + (playerY - tileBottomY) * (playerY - tileBottomY) < 10000) {
			int labelX = tileCenterX - MapManager.mapX;
			int labelY = tileBottomY - MapManager.mapY;
			int drawX = labelX - (this.labelWidth >> 1);
			drawX = drawX <= 1? 1:drawX;
			// The label is kept on screen: the left edge is at least 1, and a label running past
			// the right edge is shifted so that it ends at screenWidth. For example, width 60 at x
			// 200 on a 240-pixel screen moves to 180.
			drawX = drawX + this.labelWidth > GameCanvas.screenWidth? drawX - (this.labelWidth + drawX - GameCanvas.screenWidth):drawX;
			// The text is raised two font heights above the row at tileY * 16.
			labelY -= ConnectTask.fontHeight << 1;
			UiManager.drawOutlinedText(canvas, this.label, drawX, labelY, 65535, 0);
		}

	}
}
