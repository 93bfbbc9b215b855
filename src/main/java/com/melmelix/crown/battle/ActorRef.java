/*
 * Two public fields, filled and read directly; no behavior.
 */
package com.melmelix.crown.battle;

/**
 * The value of a style-14 menu cell: a look overlay and a facing direction.
 */
public final class ActorRef {
    public int overlay;
    public byte direction;
}
