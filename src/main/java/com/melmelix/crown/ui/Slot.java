/*
 * One entry of an OptionDialog: an ActorState, its left, top and width, and a selected flag that
 * starts false.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.battle.ActorState;

final class Slot {
	private OptionDialog parent;
	ActorState view;
	int left;
	int top;
	int width;
	boolean selected;

	public Slot(OptionDialog dialog) {
		this.parent = dialog;
		this.selected = false;
	}
}
