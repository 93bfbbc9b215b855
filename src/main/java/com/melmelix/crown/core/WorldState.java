package com.melmelix.crown.core;

/**
 * World-wide switches.
 */
public final class WorldState {

    /** While set, monsters on the map do not start a chase. */
    public static boolean aggroSuppressed;
}
