/*
 * Loads a set of stored points from a stream and, for a start and end position, finds the stored
 * point nearest each one, or takes a direct route when that is shorter by squared distance. load
 * must run first; until then updateNearest returns false and clears pickIndex.
 */
package com.melmelix.crown.battle;

import java.io.DataInputStream;
import java.io.IOException;

public final class PointLookup {
    public int   fromIndex;
    private short fromX;
    private short fromY;
    public int   toIndex;
    public short toX;
    public short toY;
    public int   lastIndex = -1;
    public short pickIndex = -1;
    public short[] xs = null;
    public short[] ys = null;

    public final void load(DataInputStream stream) {
        try {
            pickIndex = stream.readShort();
            // Count is one signed byte, and all x values come before all y values in the stream.
            byte count = stream.readByte();
            xs = new short[count];
            ys = new short[count];
            for (int i = 0; i < count; i++) {
                xs[i] = stream.readShort();
            }
            for (int i = 0; i < count; i++) {
                ys[i] = stream.readShort();
            }
        } catch (IOException ignore) {}
    }

    public final boolean updateNearest(short fx, short fy, short tx, short ty) {
        fromX = fx;
        fromY = fy;
        toX = tx;
        toY = ty;

        int dxTo = fx > tx ? fx - tx : tx - fx;
        int dyTo = fy > ty ? fy - ty : ty - fy;
        int toDist2 = dxTo * dxTo + dyTo * dyTo;

        fromIndex = 0;
        if (ys == null || xs == null) {
            pickIndex = -1;
            return false;
        }

        // If no point lies within this squared distance the index stays 0; the search for the end
        // point uses a smaller limit.
        int bestFrom = 20480000;
        for (int i = 0; i < xs.length; i++) {
            int dx = xs[i] > fx ? xs[i] - fx : fx - xs[i];
            int dy = ys[i] > fy ? ys[i] - fy : fy - ys[i];
            int d = dx * dx + dy * dy;
            if (d < bestFrom) {
                fromIndex = i;
                bestFrom = d;
            }
        }

        toIndex = 0;
        int bestTo = 10240000;
        for (int i = 0; i < xs.length; i++) {
            int dx = xs[i] > tx ? xs[i] - tx : tx - xs[i];
            int dy = ys[i] > ty ? ys[i] - ty : ty - ys[i];
            int d = dx * dx + dy * dy;
            if (d < bestTo) {
                toIndex = i;
                bestTo = d;
            }
        }

        // A direct path is shorter than going through the nearest points
        if (toDist2 < bestFrom + bestTo) {
            fromIndex = -1;
            toIndex = -1;
        }

        lastIndex = -1;
        return true;
    }
}
