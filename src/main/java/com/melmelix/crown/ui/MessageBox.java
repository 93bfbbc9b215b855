/*
 * Holds the title, body, initial text, input mode and result text for an input dialog. show()
 * turns off auto repaint, posts a ShowInputDialogTask to the activity's UI thread and returns null
 * at once. The entered text arrives later through setMessage and is read back with getMessage.
 */
package com.melmelix.crown.ui;

import android.app.AlertDialog;

import javax.microedition.midlet.MIDlet;

/**
 * 弹出对话框类
 */
public final class MessageBox {
	/**
	 * 标题 */
	String title;
	/** 正文 */
	String body;
	/** 初始输入 */
	private String name;
	private int level;
	/** 输入模式 */
	int mode;
	/** 输入信息 */
	String message = "";
	javax.microedition.ui.EditField view;
	AlertDialog dialog;
	/**
	 * Read by ConfirmClickListener to decide whether a click also sends a key press.
	 */
	boolean cancelable;

	public MessageBox(String title, String body, String name, int level, int mode, boolean cancelable) {
		this.title = title;
		this.body = body;
		this.name = name;
		this.level = level;
		this.mode = mode;
		// Until setMessage is called, getMessage returns the initial name rather than an empty
		// string.
		message = name;
		this.cancelable = cancelable;
	}

	/**
	 * 检测输入串是否符合规范（字母或数字）
	 * @param s 待检测的字符串
	 * @return 符合要求则true，否则false
	 */
	public static boolean isAlphanumeric(String s) {
		// Only ASCII digits and letters pass: "ab3" gives true and "a_b" gives false. An empty
		// string gives true, and a null string throws.
		char[] arr = s.toCharArray();
		for (int i = 0; i < arr.length; i++) {
			if (((arr[i] < '0') || (arr[i] > '9'))
					&& ((arr[i] < 'A') || (arr[i] > 'Z'))
					&& ((arr[i] < 'a') || (arr[i] > 'z'))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 显示键盘输入框
	 * @return 总是返回null
	 */
	public final javax.microedition.ui.FormContainer show() {
		javax.microedition.ui.GameScreen.setAutoRepaint(false);
		MIDlet.getActivity().runOnUiThread(new ShowInputDialogTask(this));
		return null;
	}

	/**
	 * 设置输入串
	 * @param message String
	 */
	public final void setMessage(String message) {
		this.message = message;
	}

	/**
	 * 获取输入串
	 * @return String
	 */
	public final String getMessage() {
		return this.message;
	}
}
