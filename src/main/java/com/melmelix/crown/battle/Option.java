/*
 * Plain data record for one option: id, priority, label, color and alpha.
 */
package com.melmelix.crown.battle;

public final class Option {
    public int    id;
    public int    priority;
    public String label;
    public byte   colorIndex;
    public byte   alpha;
}
