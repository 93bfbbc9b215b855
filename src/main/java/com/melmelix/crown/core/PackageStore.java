/*
 * Holds the named resources of a packed resource file in a static table shared by all callers.
 * readPackage parses the header and entries, and decodes compressed entries through ByteCodec.
 * loadFromBytes wraps a byte array and skips one leading int before parsing. readRawBytes reads
 * the length-prefixed bytes of the /raw_res.pkg asset and returns an empty array if the asset is
 * missing or the read fails. Lookups through loadBytes or openResource only see entries from the
 * last package read.
 */
package com.melmelix.crown.core;

import com.melmelix.crown.CrownMIDlet;
import com.melmelix.crown.net2.ByteCodec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class PackageStore {

    private static Hashtable entries = new Hashtable();
    /**
     * Stays -1 until readPackage has read the version int from a header.
     */
    private static int version = -1;
    public static int loadedId = -1;
    public static javax.microedition.file.FileAccess cachedFile = null;

    public static DataInputStream openRawPackage() {
        InputStream is = CrownMIDlet.openAsset("/raw_res.pkg");
        return is != null ? new DataInputStream(is) : null;
    }

    /**
     * Layout: a UTF header (discarded), an int version, a short (skipped), a short count and count
     * UTF names, then for each entry an int size, a compressed flag and size bytes. The table is
     * cleared only after all names are read. A failure while reading names therefore keeps the old
     * entries, while a failure while reading data leaves a partial table.
     */
    public static void readPackage(DataInputStream in) throws IOException {
        try {
            in.readUTF();
            version = in.readInt();
            in.readShort();
            short count = in.readShort();
            String[] names = new String[count];
            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
            }
            entries.clear();
            for (int i = 0; i < count; i++) {
                int size = in.readInt();
                boolean compressed = in.readBoolean();
                byte[] data = new byte[size];
                in.readFully(data);
                if (compressed) {
                    data = ByteCodec.decode(data, size);
                    // Decoder state is reset after each compressed entry, before the next one is
                    // read.
                    ByteCodec.reset();
                }
                entries.put(names[i], data);
                MapManager.updateProgress(85);
            }
            MapManager.setProgress(85, 85);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static void loadFromBytes(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(bais);
            dis.readInt();
            readPackage(dis);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                    bais.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    public static byte[] loadBytes(String name) {
        // Strips one leading slash, so "/a.png" and "a.png" find the same entry; an unknown name
        // gives null.
        return (byte[]) entries.get(name.startsWith("/") ? name.substring(1) : name);
    }

    public static InputStream openResource(String name) {
        byte[] data = (byte[]) entries.get(name);
        return new ByteArrayInputStream(data);
    }

    public static byte[] readRawBytes() {
        DataInputStream in = openRawPackage();
        if (in == null) {
            return new byte[0];
        }
        try {
            int len = in.readInt();
            byte[] buf = new byte[len];
            in.readFully(buf);
            in.close();
            return buf;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public static int getVersion() {
        return version;
    }
}
