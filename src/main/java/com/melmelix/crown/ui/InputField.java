/*
 * Wraps a platform InputField and keeps the caller's input type for getKind. Type 1 builds the
 * field with mode 2, and any other type builds it with mode 0.
 */
package com.melmelix.crown.ui;

/** 文本编辑框 */
public final class InputField {
	private javax.microedition.ui.InputField input;
	private int kind;

	/**
	 * 创建输入框
	 * @param label 标签名称
	 * @param initial 初始内容
	 * @param inputType 输入类型
	 */
	public InputField(String label, String initial, int inputType) {
		if (inputType == 1) {
			this.input = new javax.microedition.ui.InputField(label, initial, 2);
		} else {
			this.input = new javax.microedition.ui.InputField(label, initial, 0);
		}

		this.kind = inputType;
	}

	public final int getKind() {
		return this.kind;
	}

	public final void setText(String initial) {
		if(input != null) {
			this.input.editText.setText(initial);
		}
	}

	public final javax.microedition.ui.InputField getInput() {
		return this.input;
	}

	/**
	 * 获取输入串
	 * @return String
	 */
	public final String getText() {
		// Leading and trailing whitespace is removed, so an entry of only spaces comes back as an
		// empty string.
		return input.editText.getText().toString().trim();
	}
}
