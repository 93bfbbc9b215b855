/*
 * Requirement is one cost entry decoded by Item.readFromStream; describe gives its display text,
 * and isSatisfied checks it against a player.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.actor.Player;

public final class Requirement {
	public int refId;
	public int amount;
	public int quantity;
	public int secondAmount;
	public int kind;
	public String itemName;
	public Item item;

	public final String describe() {
		String description = "";
		switch(this.kind) {
		case 0:
			description = "金币 ";
			break;
		case 1:
			description = new StringBuilder(String.valueOf(itemName)).append(" x ").append(amount).toString();
			break;
		case 2:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		default:
			break;
		case 3:
		case 4:
			description = "白金币";
		}

		return description;
	}

	/**
	 * Kind 1 adds up stackCount over the items that getSkillsInPage(refId) returns and compares
	 * the total with amount; kind 0 compares experience with amount; kinds 3 and 4 always pass,
	 * and any other kind fails.
	 */
	public final boolean isSatisfied(Player player) {
		if(kind == 1) {
			Item[] items = player.getSkillsInPage(refId);
			int totalQuantity = 0;

			for(int i = 0; i < items.length; ++i) {
				totalQuantity += items[i].stackCount;
			}

			return totalQuantity >= this.amount;
		}
		else 
			
			if(kind == 0) 
			{
				return player.experience >= amount;
			}
			else {
				return kind == 4 || kind == 3;
			}
	}
}
