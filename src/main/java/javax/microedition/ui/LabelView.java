/*
 * Text label that shows a title followed by body text but reports only the body from getText.
 */
package javax.microedition.ui;

import android.view.View;
import android.widget.TextView;

import javax.microedition.midlet.MIDlet;

public final class LabelView extends TextView implements Viewable {

	private String title;
	private String body;

	/**
	 * 获得一个带标题的文字描述标签
	 * 
	 * @param s1
	 *            标签描述文字的标题
	 * @param s2
	 *            标签描述的文字文本
	 */
	private LabelView(String s1, String s2) {
		super(MIDlet.getContext());

		title = s1;
		body = s2;
		// Title and body are joined with no separator: "Score:" and "10" show as "Score:10".
		super.setText(title + body);
	}

	public LabelView(String s1, String s2, byte debugFlag) {
		this(s1, s2);
	}

	@Override
	public final View getView() {
		return this;
	}

	@Override
	public final CharSequence getText() {
		return body;
	}
}
