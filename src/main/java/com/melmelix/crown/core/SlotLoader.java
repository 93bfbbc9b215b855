/*
 * Loads one numbered map slot on a background thread, saves the raw bytes to a per-slot package
 * file when they were not read from it, and then reads the map data for a bank. The static loading
 * flag allows one load at a time; status is 0 while running, 1 when done and 2 after a
 * SecurityException. MapManager holds the shared state: its slot and map ids are set before any
 * parsing, and its tileCache file handle is reused or closed here.
 */
package com.melmelix.crown.core;

import com.melmelix.crown.battle.GameConfig;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.file.FileAccess;

public final class SlotLoader implements Runnable {

    private static boolean loading = false;

    public static int status = 0; // 0 = in progress, 1 = done, 2 = access denied

    private byte[] data;
    private short slotIndex;
    private short bank;
    private Thread worker;

    private static String baseUrl = "file://localhost/crownpkg/";
    private static boolean pkgFailed = false;

    public SlotLoader(byte[] data, short slotIndex, short bank) {
        if (loading) return;

        loading = true;
        status = 0;

        // A bank of -1 takes the low four bits of spawnX, so 0x23 gives bank 3 and any result lies
        // in 0 to 15.
        short resolvedBank = (bank == -1) ? (short) (GameConfig.flags.spawnX & 0x0F) : bank;

        this.data = data;
        this.slotIndex = slotIndex;
        this.bank = resolvedBank;
        this.worker = null;

        worker = new Thread(this);
        worker.start();
    }

    @Override
    public final void run() {
        boolean isBundle = false;

        MapManager.mapIndex = slotIndex;
        MapManager.currentMapId = bank;

        if (data != null) {
            try {
                // A non-empty array is parsed directly; an empty one reads the stored slot
                // package, skips its leading int and marks it as a bundle so it is not written
                // back.
                if (data.length != 0) {
                    MapManager.loadPackage(data);
                } else {
                    DataInputStream stream = MapManager.readPackage(slotIndex);
                    if (stream != null) {
                        stream.readInt();
                        MapManager.readDataFile_idg(stream);
                        stream.close();
                        isBundle = true;
                    }
                }
                // demandExit and the 300 ms pause run after either kind of load, but are skipped
                // if loading throws.
                MapManager.demandExit();
                Thread.sleep(300L);
            } catch (SecurityException e) {
                loading = false;
                status = 2;
                worker = null;
                return;
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }

        // Save data to pkg if not loaded as bundle
        if (!isBundle && data != null) {
            try {
                if (MapManager.loadState == 0) {
                    FileAccess file;

                    // Try to reuse cached file
                    if (MapManager.tileCache != null && MapManager.cachedMapId == slotIndex) {
                        file = MapManager.tileCache;
                    } else {
                        if (MapManager.tileCache != null) {
                            MapManager.tileCache.close();
                            MapManager.tileCache = null;
                        }
                        try {
                            // Slot 2 maps to s2.pkg under the base folder.
                            file = (FileAccess) Connector.open(baseUrl + "s" + slotIndex + ".pkg");
                        } catch (Exception e) {
                            if (!pkgFailed) {
                                pkgFailed = true;
                            }
                            file = null;
                        }
                    }

                    if (file.exists()) {
                        file.delete();
                        file.create();
                    } else {
                        try {
                            file.create();
                        } catch (Exception e) {
                            file.close();
                            file = (FileAccess) Connector.open(baseUrl);
                            if (!file.exists()) {
                                file.createDirectory();
                            }
                            file.close();
                            file = (FileAccess) Connector.open(baseUrl + "s" + slotIndex + ".pkg");
                            file.create();
                        }
                    }

                    DataOutputStream out = file.openDataOutputStream();
                    out.write(data);
                    out.close();
                    file.close();
                    MapManager.tileCache = null;
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }

        data = null;

        try {
            // The bank's data is read even when data was null or the earlier steps failed; only
            // the SecurityException path returns before this.
            MapManager.readDataFile_mid((int) bank);
        } catch (IOException e) {
            e.printStackTrace();
        }

        loading = false;
        status = 1;
        worker = null;
    }
}
