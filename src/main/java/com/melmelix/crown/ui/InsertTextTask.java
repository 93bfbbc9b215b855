/*
 * Runnable that runs on the UI thread and splices text into ChatState.inputField at the start of
 * the current selection.
 */
package com.melmelix.crown.ui;

import android.text.Editable;
import android.text.Selection;

final class InsertTextTask implements Runnable {
	private final String text;

	InsertTextTask(String text) {
		this.text = text;
	}

	@Override
	public final void run() {
		// Any selected range is kept, because only the text before its start and the text after it
		// are joined around the insertion. The cursor then goes to the end of the whole text, not
		// to the end of the inserted part.
		int cursor = ChatState.inputField.getSelectionStart();
		String current = ChatState.inputField.getText().toString();
		String updated = new StringBuilder(String.valueOf(current.substring(0, cursor)))
				.append(this.text).append(current.substring(cursor)).toString();
		ChatState.inputField.setText(updated);
		Editable editable = ChatState.inputField.getText();
		Selection.setSelection(editable, editable.length());
	}
}
