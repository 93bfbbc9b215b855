/*
 * Click handler that copies every edit field's text into QuickMsgPanel.messages, stores the
 * messages through the owning panel and then returns to the game.
 */
package com.melmelix.crown.ui;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {

	private ButtonBar owner;

	SaveClickListener(ButtonBar owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		for(int i = 0; i < QuickMsgPanel.messages.length; ++i) {
			QuickMsgPanel.messages[i] = QuickMsgPanel.editFields[i].getText().toString();
		}

		try {
			// An empty record store is written with saveMessages, and a store that already holds
			// records goes through saveMessagesBatch.
			if (this.owner.screen.store.getNumRecords() == 0) {
				this.owner.screen.saveMessages(QuickMsgPanel.messages);
			} else {
				this.owner.screen.saveMessagesBatch(QuickMsgPanel.messages);
			}
		} catch (Exception e) {
			// A failed save is only printed; the return to the game below still happens.
			e.printStackTrace();
		}
		QuickMsgPanel.returnToGame();
	}
}
