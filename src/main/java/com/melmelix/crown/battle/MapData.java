/*
 * Reads map resources through PackageStore and turns them into arrays for callers. A
 * worldmap<id>.map file holds a UTF name, a short width and height, then width*height shorts in
 * row order; a cell with bit 0x4000 set is followed by an int and a UTF string, and every cell
 * reader consumes them to stay aligned. The tile, position, string and name readers each reopen
 * that file and parse it on their own, and only loadTiles updates the static width and height. A
 * worldmapobj<id>.map file holds triples of shorts, and a mapArea resource maps map ids to area
 * ids, which is loaded once and cached.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.core.PackageStore;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class MapData {

    /**
     * Set only by loadTiles from the last map it read; the other readers parse into local
     * variables of the same names and leave these unchanged.
     */
    public static int width;
    public static int height;

    /**
     * Map id to area id, built on the first areaFor call and reused after that; null until then.
     */
    private static Hashtable areaTable;

    /**
     * Returns the area for a map, or 0 when the id is absent or nothing could be read. The mapArea
     * resource is an int count followed by that many int key/value pairs. If reading fails
     * partway, the pairs read so far stay in the table, and because the table is no longer null
     * the resource is not read again.
     */
    public static int areaFor(int mapId) {
        if (areaTable == null) {
            areaTable = new Hashtable();
            try {
                DataInputStream tempInput = new DataInputStream(PackageStore.openResource("mapArea"));
                int count = tempInput.readInt();
                for (int i = 0; i < count; i++) {
                    int key = tempInput.readInt();
                    int value = tempInput.readInt();
                    areaTable.put(new Integer(key), new Integer(value));
                }
                tempInput.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (areaTable != null) {
            Integer value = (Integer) areaTable.get(new Integer(mapId));
            if (value != null) {
                return value.intValue();
            }
        }
        return 0;
    }

    /**
     * Collects one int per flagged cell in row-major order. For type 0 it is the cell position
     * packed as (row << 16) + col, so row 3, col 5 gives 196613; for any other type it is the int
     * stored after the cell. On a read failure the values gathered before it are still returned.
     */
    public static int[] loadPositions(int mapId, int type) {
        DataInputStream tempInput = null;
        Vector positions = new Vector();
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("worldmap").append(mapId).append(".map");
            tempInput = new DataInputStream(PackageStore.openResource(sb.toString()));
            // The map name is read and dropped because the header must be consumed before the
            // cells.
            tempInput.readUTF();
            short width = tempInput.readShort();
            short height = tempInput.readShort();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int value = tempInput.readShort();
                    // flag 0x4000 marks a cell followed by an id and a text
                    if ((value & 16384) != 0) {
                        int cellId = tempInput.readInt();
                        // The text is read even though it is unused, or the next cell would be
                        // read from the wrong offset.
                        tempInput.readUTF();
                        if (type == 0) {
                            positions.addElement(new Integer((row << 16) + col));
                        } else {
                            positions.addElement(new Integer(cellId));
                        }
                    }
                }
            }
            tempInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int[] result = new int[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            result[i] = ((Integer) positions.elementAt(i)).intValue();
        }
        return result;
    }

    /**
     * Reads only the leading UTF name of the map file; returns null when the resource cannot be
     * opened or read.
     */
    public static String loadName(int mapId) {
        String s = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("worldmap").append(mapId).append(".map");
            DataInputStream tempInput = new DataInputStream(PackageStore.openResource(sb.toString()));
            s = tempInput.readUTF();
            tempInput.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return s;
    }

    /**
     * Returns one column of the object file: a short count followed by count records of three
     * shorts, where slot 0, 1 or 2 picks which short of each record is kept. With count 2 and slot
     * 1 the result holds the second short of both records. For any other slot the array keeps
     * count zeros, and it stays null if the read fails before the count is known.
     */
    public static short[] loadObjects(int mapId, int slot) {
        InputStream tempInputStream = null;
        DataInputStream tempDataStream = null;
        short[] result = null;

        try {
            StringBuffer sb = new StringBuffer();
            sb.append("worldmapobj").append(mapId).append(".map");
            tempInputStream = PackageStore.openResource(sb.toString());
            tempDataStream = new DataInputStream(tempInputStream);
            int count = tempDataStream.readShort();
            result = new short[count];
            int idx = 0;
            for (int i = 0; i < count; i++) {
                int v0 = tempDataStream.readShort();
                if (0 == slot) {
                    result[idx++] = (short) v0;
                }
                int v1 = tempDataStream.readShort();
                if (1 == slot) {
                    result[idx++] = (short) v1;
                }
                int v2 = tempDataStream.readShort();
                if (2 == slot) {
                    result[idx++] = (short) v2;
                }
            }

            tempDataStream.close();
            tempInputStream.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the grid indexed [row][col] and stores the dimensions in the static width and height
     * before filling it.
     */
    public static short[][] loadTiles(int mapId) {
        InputStream tempInputStream = null;
        DataInputStream tempDataStream = null;
        short[][] result = null;

        try {
            StringBuffer sb = new StringBuffer();
            sb.append("worldmap").append(mapId).append(".map");
            tempInputStream = PackageStore.openResource(sb.toString());
            tempDataStream = new DataInputStream(tempInputStream);
            tempDataStream.readUTF();
            width = tempDataStream.readShort();
            height = tempDataStream.readShort();
            result = new short[height][width];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int v2 = tempDataStream.readShort();

                    // Flagged cells keep only the low 14 bits (v2 & 16383), which drops the flag,
                    // and their trailing int and text are read and discarded; unflagged cells keep
                    // the full short.
                    if ((v2 & 16384) == 0) {
                        result[row][col] = (short) v2;
                    } else {
                        result[row][col] = (short) (v2 & 16383);
                        tempDataStream.readInt();
                        tempDataStream.readUTF();
                    }

                }
            }

            tempDataStream.close();
            tempInputStream.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the texts of flagged cells in the same row-major order loadPositions uses, so when
     * both reads succeed, index i in the two arrays refers to the same cell.
     */
    public static String[] loadStrings(int mapId) {
        DataInputStream tempInput = null;
        Vector strings = new Vector();
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("worldmap").append(mapId).append(".map");
            tempInput = new DataInputStream(PackageStore.openResource(sb.toString()));
            tempInput.readUTF();
            short width = tempInput.readShort();
            short height = tempInput.readShort();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int cellType = tempInput.readShort();
                    if ((cellType & 16384) != 0) {
                        tempInput.readInt();
                        String text = tempInput.readUTF();
                        strings.addElement(text);
                    }
                }
            }
            tempInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] result = new String[strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            result[i] = (String) strings.elementAt(i);
        }
        return result;
    }
}
