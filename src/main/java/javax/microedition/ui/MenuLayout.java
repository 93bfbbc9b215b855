/*
 * A RelativeLayout with a title label and CommandButtons kept sorted by command id, then by index.
 * Each addItem removes all the buttons and re-adds them with view ids 1 to n and fresh layout
 * rules. Command ids up to 4 are chained along the bottom from the left, and id 5 sits at the
 * bottom right. Higher ids form a row that runs left to right and sits above view 1 when the first
 * button's id is at most 5. Clicks go to the listener from setListener, which must be set before
 * any click.
 */
package javax.microedition.ui;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public abstract class MenuLayout extends RelativeLayout implements
		View.OnClickListener, ViewProvider {

	private Vector items;
	private SelectionListener listener;

	public MenuLayout() {
		this("");
	}

	MenuLayout(String title) {
		super(MIDlet.getContext());
		LabelView titleView = new LabelView(title, "", (byte) 0);
		// Id 100 keeps the title apart from the button ids 1 to n.
		titleView.setId(100);
		addView(titleView);
		this.items = new Vector();
	}

	@Override
	public final View getView() {
		return this;
	}

	public final void addItem(CommandButton button) {
		// Null or already added buttons are ignored.
		if ((button == null)
				|| (this.items.contains(button)))
			return;
		int j;
		// Every button is detached so that all can be re-added in their sorted order.
		for (int i = 0; i < this.items.size(); i++)
			removeView((CommandButton) this.items.get(i));
		// buttons stay sorted by command id, then by index
		for (j = 0; j < this.items.size(); j++) {
			CommandButton existing = (CommandButton) this.items
					.get(j);
			if ((button.getCommandId() < existing
					.getCommandId())
					|| ((button.getCommandId() == existing
							.getCommandId()) && (button.getIndex() < existing
							.getIndex())))
				break;
		}
		// Inserts at the first slot whose button sorts after the new one; for existing ids 2 and
		// 6, a new id 5 lands at slot 1.
		this.items.add(j, button);
		// j is reused as a flag that marks whether the first high-id button has been placed.
		j = 0;
		for (int k = 0; k < this.items.size(); k++) {
			CommandButton current = (CommandButton) this.items
					.get(k);
			// Ids are one-based, so the RIGHT_OF rule with anchor k points at the previous button.
			current.setId(k + 1);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					-2, -2);
			if (current.getCommandId() <= 4) {
				if (k == 0) {
					// 12 is ALIGN_PARENT_BOTTOM, 9 is ALIGN_PARENT_LEFT, 1 is RIGHT_OF, 11 is
					// ALIGN_PARENT_RIGHT and 2 is ABOVE; -1 means true.
					params.addRule(12);
					params.addRule(9, -1);
				} else {
					params.addRule(12);
					params.addRule(1, k);
				}
			} else if (current.getCommandId() <= 5) {
				params.addRule(12);
				params.addRule(11, -1);
			} else {
				if (((CommandButton) this.items.get(0)).getCommandId() <= 5)
					params.addRule(2, 1);
				else {
					params.addRule(12);
				}
				if (j == 0) {
					params.addRule(9, -1);
					j = 1;
				} else {
					params.addRule(1, k);
				}
			}
			addView(current, params);

			current.setOnClickListener(this);
		}
	}

	public final void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View item) {
		for (int i = 0; i < this.items.size(); i++) {
			// Matching is by identity against the stored buttons.
			if ((CommandButton) this.items.elementAt(i) == item) {
				this.listener
						.onItemSelected((CommandButton) this.items.elementAt(i));
			}
		}
	}
}
