/*
 * Extends the base item record with a level byte and a time-left int read right after it from the
 * same stream.
 */
package com.melmelix.crown.battle;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A worn item (hero, pet or inspected player), keyed by its slot in grade: 0, 4, 6, 7 and 10 (the
 * mount) carry a look, with the style in extra and its level in unusedByte.
 */
public final class ItemInfo extends Item {

    /** Time left on a mount; it shows only while this is positive. */
    public int remaining;

    /** The value listed in the stable; the ridden mount lists storedValue. */
    public int displayValue;
    public int storedValue;

    /** The text the stable shows for this entry. */
    public String detailText;

    /**
     * The Item record followed by the byte level and the int time left.
     */
    @Override
    public void readFromStream(DataInputStream stream) {
        // The base record must be consumed first so the two extra fields are read at the right
        // offset.
        super.readFromStream(stream);
        // On a read error the trace is printed and any field not yet read keeps its previous
        // value.
        try {
            unusedByte = stream.readByte();
            remaining = stream.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
