/*
 * Event is a tagged record: a type byte followed by a payload that depends on the type. readFrom
 * decodes it, and serialize writes the type byte and the payloads for types 1, 2 and 4 to 9 in the
 * same field order into a new byte array. Type 1 carries amount; types 2, 6, 8, 9, 11 and 13 carry
 * value; type 4 carries an item's typeId, iconId and name plus value; type 5 carries text plus
 * value; type 7 carries only text.
 */
package com.melmelix.crown.battle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Event {
    private byte type;
    private int amount;
    private int value;
    private Item item;
    private String text;

    /**
     * For a type with no case, only the type byte is consumed. An IOException partway through a
     * payload is ignored, leaving the fields partly updated.
     */
    public final void readFrom(DataInputStream stream) {
        try {
            type = stream.readByte();
            switch (type) {
                case 1:
                    amount = stream.readInt();
                    break;
                case 2:
                    value = stream.readInt();
                    break;
                case 4:
                    // The Item built here holds only typeId, iconId and name; every other Item
                    // field keeps its default.
                    item = new Item();
                    item.typeId = stream.readInt();
                    item.iconId = stream.readInt();
                    item.name = stream.readUTF();
                    value = stream.readInt();
                    break;
                case 5:
                    text = stream.readUTF();
                    value = stream.readInt();
                    break;
                case 6:
                    value = stream.readInt();
                    break;
                case 7:
                    text = stream.readUTF();
                    break;
                default:
                    switch (type) {
                        case 8:
                            value = stream.readInt();
                            break;
                        case 9:
                            value = stream.readInt();
                            break;
                        case 11:
                            value = stream.readInt();
                            break;
                        case 13:
                            value = stream.readInt();
                            break;
                    }
                    break;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns null if writing fails before toByteArray. Type 4 reads item's fields, so item must
     * be set, as readFrom does for that type.
     */
    public final byte[] serialize() {
        byte[] bytes = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeByte(type);
            switch (type) {
                case 1:
                    out.writeInt(amount);
                    break;
                case 2:
                    out.writeInt(value);
                    break;
                case 4:
                    out.writeInt(item.typeId);
                    out.writeInt(item.iconId);
                    out.writeUTF(item.name);
                    out.writeInt(value);
                    break;
                case 5:
                    out.writeUTF(text);
                    out.writeInt(value);
                    break;
                case 6:
                    out.writeInt(value);
                    break;
                case 7:
                    out.writeUTF(text);
                    break;
                default:
                    switch (type) {
                        case 8:
                            out.writeInt(value);
                            break;
                        case 9:
                            out.writeInt(value);
                    }
            }

            // The bytes are copied out before the streams are closed; nothing more is written
            // afterwards.
            bytes = buffer.toByteArray();
            out.close();
            buffer.close();
        } catch (IOException e) {
        }

        return bytes;
    }
}
