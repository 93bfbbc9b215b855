package com.melmelix.crown.battle;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A tier entry read from a data stream.
 *
 * Stores the tier number, title, two timestamps and the time the
 * entry was created.
 */
public final class TierInfo {

  public byte tier;
  public String title;
  private int value;
  private double rate;
  public long startTime;
  public long endTime;
  public long createdTime = System.currentTimeMillis();

  /**
   * Field order must match the stream. A read error leaves the remaining fields at their old
   * values.
   */
  public final void readFrom(DataInputStream in) {
    try {
      this.tier = in.readByte();
      this.title = in.readUTF();
      this.value = in.readInt();
      this.rate = in.readDouble();
      this.startTime = in.readLong();
      this.endTime = in.readLong();
    } catch (IOException ex) {
    }
  }

  /**
   * Returns display color based on tier level.
   *
   * @return packed RGB color value
   */
  public final int getColor() {
    // Tier 1 and tier 2 have their own colors. Every other value, including 0 and negatives, gets
    // the third color.
    return this.tier == 1 ? 16729381 : this.tier == 2 ? 3373055 : 16768886;
  }
}
