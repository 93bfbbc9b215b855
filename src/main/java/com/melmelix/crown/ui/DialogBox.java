/*
 * Reports true only while UiManager holds a dialog that is not closed; a null dialog counts as not
 * showing.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.ui3.UiManager;

/**
 * The global dialog box (UiManager.currentDialog) seen from the world: while it is open, a tap on
 * the nearest NPC does not count as the interact key.
 */
public final class DialogBox {
	public static boolean isShowing() {
		return UiManager.currentDialog != null && !UiManager.currentDialog.isClosed();
	}
}
