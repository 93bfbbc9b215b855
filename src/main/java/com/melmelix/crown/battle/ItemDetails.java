/*
 * Holds an item's display text, type, quantity, price and flags as plain public fields.
 */
package com.melmelix.crown.battle;

public final class ItemDetails {

    public String title;
    public String iconName;
    public String description;
    public int typeId;
    public int quantity;
    public boolean equipable;
    public int price;
    public boolean stackable;
}
