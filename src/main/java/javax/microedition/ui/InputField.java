package javax.microedition.ui;

import android.view.View;
import android.widget.EditText;

import javax.microedition.midlet.MIDlet;

public final class InputField implements Viewable {

	public EditText editText = null;

	/**
	 * 
	 * @param title 编辑文本的文本主标题
	 * @param content 要编辑的文本的呈现
	 * @param inType 编辑文本的输入类型
	 */
	public InputField(String title, String content, int inType) {
		hint = title;
		this.content = content;
		Runnable setTextPresentation = new TextFieldCreator(this, inType);
		// The creator is posted to the UI thread and also run here, so editText is set on return;
		// the later UI-thread run replaces it, so getView can return different objects over time.
		MIDlet.getActivity().runOnUiThread(setTextPresentation);

		/** 同时在当前线程直接执行一次,保证返回前视图已创建 */
		setTextPresentation.run();
	}

	/**
	 * These are assigned in the constructor before the creator runs, which reads them.
	 */
	String hint;
	String content;

	/**
	 * 获得一个文本输入框
	 * 
	 * @return 属性对应的视图
	 */
	@Override
	public final View getView() {
		return editText;
	}
}
