/*
 * Describes a skill entry parsed from a stream and resolves its display name and icon on demand.
 * Names come from a static cache keyed by itemId << 8 | subId and filled by putName; getName sends
 * one request per key and returns a placeholder until the name arrives. draw shows the icon from
 * Item.iconImages, and uses the default icon while it requests the image at most once per
 * instance.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.Sprite;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class SkillInfo {
  /**
   * Request timestamps per name key; an entry blocks repeat name requests until putName clears it.
   */
  private static Hashtable requestTimes = new Hashtable();
  private static Hashtable nameCache = new Hashtable();

  public byte kind;
  public short level;
  public String label;
  public int itemId;
  public byte subId;
  public String name;
  private int imageId;
  public byte quality;
  public boolean infoRequested = false;
  /**
   * Set once this instance has sent an image request or found one pending, after which draw stops
   * asking.
   */
  private boolean loadFailed;
  private byte flags;

  public SkillInfo() {
  }

  public SkillInfo(int itemId) {
    this.label = "技能";
    this.level = 1;
    this.quality = 1;
    this.itemId = itemId;
    this.subId = 1;
  }

  public static void putName(int itemId, byte subId, String name) {
    // Cache key combines the item id with the sub id in the low byte.
    int cacheKey = itemId << 8 | subId;
    // For example, itemId 5 and subId 2 give 5 << 8 | 2 = 1282. Clearing the request time lets a
    // later cache miss for this key ask again.
    requestTimes.remove(new Integer(cacheKey));
    nameCache.put(new Integer(cacheKey), name);
  }

  public final String getName() {
    if (this.name != null) return this.name;
    Integer cacheKey = new Integer(this.itemId << 8 | this.subId);
    String cached = (String) nameCache.get(cacheKey);
    if (cached == null) {
      try {
        // infoRequested is set only after the request call returns; an exception is swallowed and
        // leaves it false, so the next call retries.
        if (this.name == null && !this.infoRequested) {
          int itemId = this.itemId;
          byte subId = this.subId;
          Integer requestKey = new Integer(itemId << 8 | subId);
          if (requestTimes.get(requestKey) == null) {
            DataReader request = new DataReader((byte)21, (byte)97);
            request.writeInt(itemId);
            request.writeByte(subId);
            ConnectTask.executeTask(request);
            requestTimes.put(new Integer(itemId << 8 | subId), new Integer((int)System.currentTimeMillis()));
          }
          this.infoRequested = true;
        }
      } catch (Exception ex) {
      }
      return "获取信息中...";
    }
    // The cached name is kept in the field, so later calls skip the lookup.
    this.name = cached;
    return this.name;
  }

  public final void readFrom(DataInputStream in) {
    try {
      this.itemId = in.readInt();
      this.kind = in.readByte();
      this.subId = in.readByte();
      this.level = in.readShort();
      this.flags = in.readByte();
      this.imageId = in.readInt();
      this.label = in.readUTF();
      // The stream carries quality only for kind 0; other kinds keep the value they already had.
      if (this.kind == 0) {
        this.quality = in.readByte();
      }
    } catch (IOException ex) {
    }
  }

  public final void draw(javax.microedition.ui.Graphics g, int x, int y) {
    Sprite icon = (Sprite)Item.iconImages.get(new Integer(this.imageId));
    if (icon == null) {
      boolean requested = false;
      try {
        if (this.imageId != -1 && !this.loadFailed) {
          int imageId = this.imageId;
          Integer cacheKey = new Integer(imageId);
          if (Item.iconCache.get(cacheKey) == null) {
            DataReader request = new DataReader((byte)21, (byte)55);
            request.writeInt(imageId);
            int result = ConnectTask.executeTask(request);
            if (result < Integer.MAX_VALUE) {
              Item.iconCache.put(new Integer(imageId), new Integer((int)System.currentTimeMillis()));
              requested = true;
            }
          } else {
            requested = true;
          }
          if (requested) {
            this.loadFailed = true;
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      UiManager.defaultIconImages.draw(g, 0, x, y, 0, 3);
    } else {
      icon.draw(g, 0, x, y, 0, 3);
    }
  }
}
