/*
 * Loads a resource package on a background thread and, when the data did not come from the stored
 * package, writes the raw bytes to res.pkg on the device file system. The static loading flag
 * allows one load at a time, and status is 0 while running, 1 when done and 2 after a
 * SecurityException.
 */
package com.melmelix.crown.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.io.Connector;
import javax.microedition.file.FileAccess;

public final class ResourceLoader implements Runnable {

    private static boolean loading = false;

    public static int status = 0; // 0 = in progress, 1 = done, 2 = access denied

    private byte[] data;
    private Thread worker;

    private static String baseUrl   = "file://localhost/crownpkg/";
    private static boolean pkgFailed = false;

    public ResourceLoader(byte[] data) {
        // A second loader made while one is running starts no thread and leaves status as it is.
        if (loading) return;
        loading     = true;
        status      = 0;
        this.data   = data;
        this.worker = null;
        worker = new Thread(this);
        worker.start();
    }

    @Override
    public final void run() {
        boolean isCached = false;

        if (data != null) {
            try {
                // A non-empty array is parsed directly; an empty array means reading the stored
                // package, skipping its leading int, and marks the result cached so it is not
                // written back.
                if (data.length != 0) {
                    PackageStore.loadFromBytes(data);
                } else {
                    DataInputStream stream = PackageStore.openRawPackage();
                    if (stream != null) {
                        stream.readInt();
                        PackageStore.readPackage(stream);
                        stream.close();
                        isCached = true;
                    }
                }
            } catch (SecurityException e) {
                // Access denied stops the load before any file is written.
                loading = false;
                status  = 2;
                worker  = null;
                return;
            } catch (Exception ignore) {
                ignore.printStackTrace();
                isCached = false;
            }
        }

        // With an empty array whose stored package could not be opened, isCached stays false, so
        // the write step can run with zero bytes.
        if (!isCached && data != null) {
            try {
                if (MapManager.loadState == 0) {
                    FileAccess file;

                    if (PackageStore.cachedFile != null) {
                        file = PackageStore.cachedFile;
                    } else {
                        if (PackageStore.cachedFile != null) {
                            PackageStore.cachedFile.close();
                            PackageStore.cachedFile = null;
                        }
                        try {
                            file = (FileAccess) Connector.open(baseUrl + "res.pkg");
                        } catch (Exception e) {
                            if (!pkgFailed) {
                                pkgFailed = true;
                            }
                            file = null;
                        }
                    }

                    // An existing file is deleted and recreated to drop its old contents; if
                    // creating fails, the crownpkg directory is made first and the file opened
                    // again.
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
                            file = (FileAccess) Connector.open(baseUrl + "res.pkg");
                            file.create();
                        }
                    }

                    DataOutputStream out = file.openDataOutputStream();
                    out.write(data);
                    out.close();
                    file.close();
                    // Clears the shared handle so the closed file is not reused.
                    PackageStore.cachedFile = null;
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }

        // Status becomes 1 even when loading or writing failed with an ordinary exception.
        data    = null;
        loading = false;
        status  = 1;
        worker  = null;
    }
}
