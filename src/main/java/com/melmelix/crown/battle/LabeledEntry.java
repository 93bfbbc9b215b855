/*
 * Mutable record pairing a label with a count, index and enabled flag.
 */
package com.melmelix.crown.battle;

public final class LabeledEntry {
  public String label;
  public int count;
  public int index;
  public boolean enabled;
}
