/*
 * Loads sprites by resource name and shares each loaded sprite through a reference-counted table,
 * so repeated loads of one name return the same object until its count runs out. A second set of
 * tables tracks animation ids: which resource name each id maps to, which ids are still waiting on
 * the server, and a use ticket per name that grows with every use. requestImage asks the server
 * for an unknown id and registerName records the answer. evictUnused later uses the tickets to
 * drop resource data for the least recently used names.
 */
package com.melmelix.crown.sprite;

import com.melmelix.crown.actor.ObjectFinder;
import com.melmelix.crown.net.DataReader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ImageCache {
    /**
     * Maps a name to a RefCounter whose owner is the loaded sprite; an entry stays until
     * releaseImage drops its count to zero or below, or clear() runs.
     */
    private static Hashtable cache = new Hashtable();
    private static Hashtable pendingRequests = new Hashtable();
    /**
     * Maps an animation id, as an Integer, to the resource name received for it.
     */
    private static Hashtable imageNames = new Hashtable();
    /**
     * Maps a name to the last ticket from useCounter, so a larger ticket means a more recent use.
     */
    private static Hashtable useCounts = new Hashtable();
    private static int useCounter = 0;

    /**
     * Returns the cached sprite and takes one more reference, or else loads "/"+name. A missing
     * resource returns null and caches nothing, so the next call tries again. The key is the name
     * as passed, so "hero.png" and "/hero.png" load the same path but hold separate entries.
     */
    public static EquipSprite getImage(String name, boolean baked) {
        RefCounter refRef = (RefCounter)cache.get(name);
        EquipSprite result;
        if (refRef == null) {
            String path = name.startsWith("/") ? name : "/" + name;
            byte[] data = com.melmelix.crown.core.GameCanvas.loadResource(path);
            if (data == null) {
                result = null;
            } else {
                EquipSprite spr = new EquipSprite(data, baked);
                RefCounter rc = new RefCounter();
                rc.owner = spr;
                spr.name = name;
                rc.acquire();
                cache.put(name, rc);
                result = spr;
            }
        } else {
            refRef.acquire();
            result = (EquipSprite)refRef.owner;
        }
        return result;
    }

    public static Sprite getSprite(String name) {
        return createSprite(name);
    }

    /**
     * Empties only the sprite table; names, tickets and pending ids stay, and no counter is
     * released.
     */
    public static void clear() {
        cache.clear();
    }

    /**
     * Stores the name for an id, stamps it as used and drops its pending entry, so a later
     * requestImage for that id gets past the pending check.
     */
    public static void registerName(int animId, String name) {
        synchronized (pendingRequests) {
            imageNames.put(new Integer(animId), name);
            recordUse(name);
            pendingRequests.get(new Integer(animId));
            pendingRequests.remove(new Integer(animId));
        }
    }

    /**
     * Returns true when the caller can go on, false when the id is waiting on the server.
     */
    public static boolean requestImage(int animId, ObjectFinder animator) {
        // Once more than 120 sprites are cached, this reports true without any lookup or request.
        if (cache.size() > 120) {
            return true;
        }
        Object nameObj = imageNames.get(new Integer(animId));
        if (nameObj != null) {
            String name = (String)nameObj;
            if (animator.isAcceptable(name)) {
                recordUse(name);
                return true;
            }
        }
        synchronized (pendingRequests) {
            Object slot = pendingRequests.get(new Integer(animId));
            // A pending entry means a request was already sent, so returning false here avoids
            // sending a second one.
            if (slot != null) {
                return false;
            }
        }
        // For example, id 7 gives "ani-7-ani.act".
        String fallback = "ani-" + Integer.toString(animId) + "-ani.act";
        if (animator.isAcceptable(fallback)) {
            return true;
        }
        try {
            // The id is marked pending only after the task is handed off, so if this throws
            // IOException nothing is recorded and the next call sends again.
            DataReader r = new DataReader((byte)0x14, (byte)0x14);
            r.writeInt(animId);
            com.melmelix.crown.net2.ConnectTask.executeTask(r);
            Vector waiters = new Vector();
            waiters.addElement(animator);
            pendingRequests.put(new Integer(animId), waiters);
            System.out.println("request image: " + animId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Works like getImage except that it calls the two-argument loadResource with false.
     */
    public static EquipSprite loadImage(String name, boolean baked) {
        RefCounter refRef = (RefCounter)cache.get(name);
        EquipSprite result;
        if (refRef == null) {
            String path = name.startsWith("/") ? name : "/" + name;
            byte[] data = com.melmelix.crown.core.GameCanvas.loadResource(path, false);
            if (data == null) {
                result = null;
            } else {
                EquipSprite spr = new EquipSprite(data, baked);
                RefCounter rc = new RefCounter();
                rc.owner = spr;
                spr.name = name;
                rc.acquire();
                cache.put(name, rc);
                result = spr;
            }
        } else {
            refRef.acquire();
            result = (EquipSprite)refRef.owner;
        }
        return result;
    }

    public static Sprite loadSprite(String name) {
        return createSprite(name);
    }

    /**
     * Runs only when at least 24 names have tickets. It keeps the 15 most recent names and evicts
     * the rest; with 30 names, positions 15 to 29 are evicted.
     */
    public static void evictUnused() {
        Enumeration keys = useCounts.keys();
        Vector nameVec = new Vector();
        Vector countVec = new Vector();
        int size = 0;
        while (keys.hasMoreElements()) {
            String s = (String)keys.nextElement();
            nameVec.addElement(s);
            countVec.addElement(useCounts.get(s));
            size++;
        }
        if (size < 24) return;
        String[] nameArr = new String[size];
        Integer[] countArr = new Integer[size];
        for (int i = 0; i < size; i++) {
            nameArr[i] = (String)nameVec.elementAt(i);
            countArr[i] = (Integer)countVec.elementAt(i);
        }
        // most recently used first
        for (int i = 0; i < size; i++) {
            for (int j = i + 1; j < size; j++) {
                if (countArr[j].intValue() > countArr[i].intValue()) {
                    String tmpS = nameArr[j];
                    nameArr[j] = nameArr[i];
                    nameArr[i] = tmpS;
                    Integer tmpI = countArr[j];
                    countArr[j] = countArr[i];
                    countArr[i] = tmpI;
                }
            }
        }
        for (int i = 15; i < size; i++) {
            // Only names that some id maps to are evicted, and the break after the first match
            // leaves any other id with the same name in imageNames.
            Enumeration ke = imageNames.keys();
            while (ke.hasMoreElements()) {
                Integer k = (Integer)ke.nextElement();
                String s = (String)imageNames.get(k);
                if (s.equals(nameArr[i])) {
                    imageNames.remove(k);
                    useCounts.remove(s);
                    String rem = nameArr[i];
                    if (!rem.startsWith("/")) {
                        rem = "/" + rem;
                    }
                    com.melmelix.crown.core.GameCanvas.removeCachedResource(rem);
                    String resKey = rem + ".res";
                    String resData = (String)com.melmelix.crown.core.GameCanvas.resourceCache.get(resKey);
                    // the .res entry lists dependent resources separated by commas
                    int start = 0;
                    // For "a,b,c" this removes a and b. The text after the last comma stays,
                    // because indexOf then returns -1, which is below start. Empty segments are
                    // skipped.
                    while (true) {
                        int comma = resData.indexOf(44, start);
                        if (comma < start) {
                            break;
                        }
                        String entry = resData.substring(start, comma);
                        if (entry.length() > 0) {
                            com.melmelix.crown.core.GameCanvas.removeCachedResource(entry);
                        }
                        start = comma + 1;
                    }
                    com.melmelix.crown.core.GameCanvas.removeCachedResource(resKey);
                    break;
                }
            }
        }
    }

    /**
     * Drops one reference and removes the entry once release returns zero or less, so the next
     * load reads the resource again.
     */
    public static void releaseImage(String name) {
        if (name == null) return;
        Object ref = cache.get(name);
        if (ref != null) {
            RefCounter rc = (RefCounter)ref;
            if (rc != null && rc.release() <= 0) {
                cache.remove(name);
            }
        }
    }

    /**
     * Works like getImage but builds a Sprite, sets its source and always adds a leading "/".
     */
    private static Sprite createSprite(String name) {
        RefCounter refRef = (RefCounter)cache.get(name);
        Sprite result;
        if (refRef == null) {
            byte[] data = com.melmelix.crown.core.GameCanvas.loadResource("/" + name, false);
            if (data == null) {
                result = null;
            } else {
                Sprite spr = new Sprite(data);
                RefCounter rc = new RefCounter();
                rc.owner = spr;
                spr.source = name;
                rc.acquire();
                cache.put(name, rc);
                result = spr;
            }
        } else {
            refRef.acquire();
            result = (Sprite)refRef.owner;
        }
        return result;
    }

    /**
     * Each call overwrites the name's ticket with a higher one, which is why sorting by ticket
     * orders names by recency.
     */
    private static void recordUse(String name) {
        useCounter++;
        Integer ticket = new Integer(useCounter);
        useCounts.put(name, ticket);
    }
}
