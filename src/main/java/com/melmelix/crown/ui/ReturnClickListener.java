/*
 * Click handler that only calls QuickMsgPanel.returnToGame and ignores the clicked view.
 */
package com.melmelix.crown.ui;

import android.view.View;

final class ReturnClickListener implements View.OnClickListener {

	private ButtonBar owner;

	ReturnClickListener(ButtonBar owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		QuickMsgPanel.returnToGame();
	}
}
