/*
 * Menu form that stacks the items added to it from top to bottom.
 */
package javax.microedition.ui;

import android.widget.RelativeLayout;

public final class FormContainer extends MenuLayout {

	private int nextId;

	private FormContainer(String title) {
		super(title);
		nextId = 100;
	}

	public FormContainer(String title, byte debugFlag) {
		this(title);
	}

	/**
	 * 向菜单中添加一个项目
	 * 
	 * @param item
	 *            要添加到菜单的项目
	 * @return 总是返回0
	 */
	public final int addItem(Viewable item) {
		// Buttons wrap their own width; other items span the row.
		int width = (Object) item instanceof CommandButton ? LayoutParams.WRAP_CONTENT
				: LayoutParams.MATCH_PARENT;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				width, LayoutParams.WRAP_CONTENT);
		// Each item sits below the view with the previous id: the first refers to id 100, and item
		// n gets id 100 + n.
		layoutParams.addRule(RelativeLayout.BELOW, nextId);
		item.getView().setId(++nextId);
		addView(item.getView(), layoutParams);
		return 0;
	}
}
