/*
 * Parses a packed archive held in memory into a table of byte arrays keyed by path with a leading
 * slash, for lookup and removal by that key.
 */
package com.melmelix.crown.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class ResourceArchive {

    private Hashtable resources;

    public ResourceArchive(byte[] data) throws IOException {
        this.resources = new Hashtable();
        resources.clear();

        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream      = new DataInputStream(byteStream);

        // A header string and an int are read and discarded; then come a short count, all paths,
        // and one int-length-prefixed blob per path in the same order.
        dataStream.readUTF();
        dataStream.readInt();
        int count     = dataStream.readShort();

        String[] paths = new String[count];

        for (int i = 0; i < count; i++) {
            paths[i] = dataStream.readUTF();
        }

        for (int i = 0; i < count; i++) {
            byte[] entryData = new byte[dataStream.readInt()];
            dataStream.readFully(entryData);
            resources.put("/" + paths[i], entryData);
        }

        try {
            dataStream.close();
            byteStream.close();
        } catch (Exception e) {}
    }

    public final byte[] getResource(String key) {
        // Returns null when the key is absent or was removed.
        return (byte[]) resources.get(key);
    }

    public final void removeResource(String key) {
        resources.remove(key);
    }
}
