/*
 * Holds one quest step and reads it from a stream in the fixed field order listed on read. Errors
 * are not caught here, so a short stream aborts the caller's Quest.read.
 */
package com.melmelix.crown.battle;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One step of a Quest. Server 20/12 updates targetValue and stepState (3 = done, as for the
 * quest); mapId, x and y are where the step is done (mapId -1 = nowhere to walk to).
 */
public final class Step {
    public int id;
    public String text;
    public int targetValue;
    public byte stepState;
    public short mapId;
    public short x;
    public short y;

    /**
     * Layout: int id, UTF text, int targetValue, byte stepState, short mapId, short x, short y.
     */
    public final void read(DataInputStream in) throws IOException {
        // Field order must match the stream exactly; there are no tags to resync on.
        this.id = in.readInt();
        this.text = in.readUTF();
        this.targetValue = in.readInt();
        this.stepState = in.readByte();
        this.mapId = in.readShort();
        this.x = in.readShort();
        this.y = in.readShort();
    }
}
