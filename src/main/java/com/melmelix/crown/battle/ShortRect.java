/*
 * Mutable rectangle holding its four edges as short coordinates.
 */
package com.melmelix.crown.battle;

public final class ShortRect {
  public short top;
  public short left;
  public short right;
  public short bottom;
}
