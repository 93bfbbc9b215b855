package javax.microedition.ui;

import android.view.View;
import android.widget.EditText;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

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
		FutureTask<Void> task = new FutureTask<Void>(setTextPresentation, null);
		// The creator runs once on the UI thread and is waited for, so editText is set on return.
		MIDlet.getActivity().runOnUiThread(task);

		/** 等待界面线程执行完成,保证返回前视图已创建 */
		try {
			task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getCause());
		}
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
