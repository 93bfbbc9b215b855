/*
 * Keeps static upper and lower slot lists of Item objects and applies slot updates to them.
 * applyUpdate reads a fixed header and records the slot id as activeSlot or lastSlot. It then
 * either parses an Item from a byte blob into the given row or nulls that row. Upper updates also
 * enable or disable column panelCol on listener, so listener must be set first. clearSlots and
 * clearAll empty both lists.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.ui2.ListWidget;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds the upper and lower slot lists and applies slot updates
 * read from a data packet.
 */
public final class SlotManager {

  public static int activeSlot;
  public static int lastSlot;
  public static Vector upperSlots = new Vector();
  public static Vector lowerSlots = new Vector();
  private static int slotCount = 8;
  /**
   * These hold the slotIndex for each row; with 8 entries, panelRow must stay below 8 whenever
   * hasData is set.
   */
  private static int[] upperSlotIds = new int[8];
  private static int[] lowerSlotIds = new int[slotCount];
  public static ListWidget listener = null;
  public static String message;
  public static int pageIndex;

  public static void clearSlots() {
    for (int i = 0; i < SlotManager.upperSlots.size(); ++i)
      SlotManager.upperSlots.removeElementAt(i);
    for (int i = 0; i < SlotManager.lowerSlots.size(); ++i)
      SlotManager.lowerSlots.removeElementAt(i);
    SlotManager.upperSlots.removeAllElements();
    SlotManager.lowerSlots.removeAllElements();
  }

  public static void applyUpdate(DataReader data) {
    // The header must be read in the order the sender writes it: an unused int, the upper flag,
    // the data flag, slot id, slot index, row and column.
    data.readInt();
    boolean isUpper = data.readBoolean();
    boolean hasData = data.readBoolean();
    int slotId = data.readInt();
    int slotIndex = data.readInt();
    int panelRow = data.readInt();
    int panelCol = data.readInt();

    if (isUpper)
      activeSlot = slotId;
    else
      lastSlot = slotId;

    // A negative row only updates activeSlot or lastSlot and leaves the lists untouched.
    if (panelRow >= 0) {
      if (isUpper) {
        if (hasData) {
          upperSlotIds[panelRow] = slotIndex;
          try {
            byte[] itemData = data.readBytes();
            ByteArrayInputStream bais = new ByteArrayInputStream(itemData);
            DataInputStream dis = new DataInputStream(bais);
            Item item = new Item();
            item.readFromStream(dis);
            // An existing row is replaced in place, and a row past the end is appended: with size
            // 2, an item for row 5 lands at index 2.
            if (panelRow < upperSlots.size()) {
              SlotManager.upperSlots.removeElementAt(panelRow);
              SlotManager.upperSlots.insertElementAt(item, panelRow);
            } else {
              SlotManager.upperSlots.addElement(item);
            }
            dis.close();
            bais.close();
          } catch (IOException ex) {
            ex.printStackTrace();
          }
          // The column is enabled even when parsing failed, because the IOException is caught
          // above.
          listener.enableCell(panelCol);
        } else {
          if (panelRow < upperSlots.size())
            SlotManager.upperSlots.setElementAt(null, panelRow);
          listener.disableCell(panelCol);
        }
      } else if (hasData) {
        lowerSlotIds[panelRow] = slotIndex;
        try {
          byte[] itemData = data.readBytes();
          ByteArrayInputStream bais = new ByteArrayInputStream(itemData);
          DataInputStream dis = new DataInputStream(bais);
          Item item = new Item();
          item.readFromStream(dis);
          if (panelRow < lowerSlots.size()) {
            SlotManager.lowerSlots.removeElementAt(panelRow);
            SlotManager.lowerSlots.insertElementAt(item, panelRow);
          } else {
            SlotManager.lowerSlots.addElement(item);
          }
          dis.close();
          bais.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      } else {
        if (panelRow < lowerSlots.size())
          SlotManager.lowerSlots.setElementAt(null, panelRow);
      }
    }
  }

  public static void clearAll() {
    SlotManager.lowerSlots.removeAllElements();
    SlotManager.upperSlots.removeAllElements();
  }
}
