/*
 * Holds static state shared across the game: the hero, the party, a login summary and a Hashtable
 * of named values. init must run before anything reads flags or questList, since both start null;
 * each call swaps in fresh objects and drops the old ones. Named values are stored as Integer or
 * String in the same table.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.actor.Player;
import java.util.Hashtable;

/**
 * The game's globals: the local hero, the party, the login summary and a small table of named
 * values (page parameters and flags) that reads 0 for a missing key.
 */
public final class GameConfig {

    /** The local hero. */
    public static Player flags;

    /** The party (team) list. */
    public static EntityList questList;

    /** The account summary of login answer 10.21. */
    public static Account account = new Account();

    /**
     * Keys read with getInt must have been stored with setInt; a String put by setProperty under
     * that key would fail the Integer cast.
     */
    private static Hashtable props = new Hashtable();

    public static final class Account {
        public int accountId;
        public String nickname;
        public String guildName;
        public String titleName;
        public int level;
        public int job;
        public boolean vip;
        public boolean male;
    }

    /**
     * Creates the hero and the party, as ConnectTask.resetToLogin does on every return to login.
     */
    public static void init() {
        questList = new EntityList();
        flags = new Player();
    }

    public static int getInt(String key) {
        Object value = props.get(key);
        return value == null ? 0 : ((Integer) value).intValue();
    }

    public static void setInt(String key, int value) {
        props.put(key, new Integer(value));
    }

    public static void setProperty(String key, String value) {
        props.put(key, value);
    }
}
