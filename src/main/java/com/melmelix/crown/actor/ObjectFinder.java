/*
 * Gathers encoded references to tile-layer entries inside a pixel rectangle into the shared static
 * foundObjects array and returns how many were kept. The rectangle comes from refreshBounds,
 * shifted by the given offsets, and a negative return from refreshBounds ends the search with 0.
 * In this class refreshBounds returns 1 and writes nothing, so areaBounds keeps whatever it
 * already holds. Each call overwrites the shared results of the previous one.
 */
package com.melmelix.crown.actor;

import com.melmelix.crown.core.MapManager;

import java.util.Vector;

public class ObjectFinder {
    /**
     * Holds at most 100 results; only the first foundCount entries belong to the latest call.
     */
    public static int[] foundObjects = new int[100];
    public static int foundCount = 0;
    /**
     * Pixel rectangle as x, y, width, height, filled by refreshBounds.
     */
    private static int[] areaBounds = new int[4];
    private static Vector resultBuffer = new Vector(30, 10);

    public final int collectInArea(int offsetX, int offsetY, byte layerType) {
        resultBuffer.removeAllElements();
        
        // On this early return, foundCount and foundObjects keep their previous contents.
        if (this.refreshBounds(areaBounds) < 0) {
            return 0;
        }

        // Pixels become tiles by dividing by 16, e.g. bounds (32, 48, 64, 32) with zero offsets
        // give rows 3 to 5 and columns 2 to 6.
        int yTop = offsetY / 16;
        int yMin = (areaBounds[1] + offsetY) / 16;
        int yMax = (areaBounds[1] + offsetY + areaBounds[3]) / 16;
        int xMin = (areaBounds[0] + offsetX) / 16;
        int xMax = (areaBounds[0] + offsetX + areaBounds[2]) / 16;
        
        // Index of the bottom-right cell; the scan walks leftward through each row, then moves up
        // one map width per row.
        short gridIdx = (short)(MapManager.mapWidthTiles * yMax + xMax);
        
        for (int row = yMax; row >= yMin; --row) {
            short colIdx = gridIdx;
            // The colIdx >= 0 test stops the scan before indices that fall below the start of
            // tileLayers.
            for (int col = xMax; col >= xMin && colIdx >= 0; --col) {
                if (colIdx < MapManager.tileLayers.length) {
                    short[] cell = MapManager.tileLayers[colIdx];
                    for (int i = cell.length - 1; i >= 0; --i) {
                        int objY = MapManager.depthOffset(cell[i]);
                        // Keeps an entry when its depthOffset is positive and, added to the row,
                        // reaches below the top row of the offset.
                        if (objY > 0 && objY + row > yTop) {
                            // Packs the cell index in the low 16 bits, the entry index in bits 16
                            // to 23 and layerType in the top byte. E.g. cell 300, entry 2, layer 1
                            // gives 0x0102012C.
                            resultBuffer.addElement(new Integer(colIdx | i << 16 | layerType << 24));
                        }
                    }
                }
                --colIdx;
            }
            gridIdx -= MapManager.mapWidthTiles;
        }

        foundCount = resultBuffer.size();
        // Results beyond 100 are dropped, keeping the first 100 found in scan order.
        if (foundCount > 100) {
            foundCount = 100;
        }
        
        for (int i = foundCount - 1; i >= 0; --i) {
            foundObjects[i] = (Integer)resultBuffer.elementAt(i);
        }
        return foundCount;
    }

    /**
     * Returns true for any input, and collectInArea never calls it.
     */
    public boolean isAcceptable(String descreption) {
        return true;
    }

    /**
     * Returns 1 without writing to bounds.
     */
    public int refreshBounds(int[] bounds) {
        return 1;
    }
}
