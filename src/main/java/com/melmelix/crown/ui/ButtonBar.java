/*
 * Builds a horizontal bar with a 保存修改 button and a 返回游戏 button for a QuickMsgPanel. Each button
 * gets a listener built with this bar, so the save handler can reach the panel through the screen
 * field.
 */
package com.melmelix.crown.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import javax.microedition.midlet.MIDlet;

/**
 * 按钮栏类
 */
final class ButtonBar extends LinearLayout {
	/**
	 * The panel this bar belongs to. SaveClickListener reaches the panel's record store and save
	 * methods through it.
	 */
	final QuickMsgPanel screen;
	/**
	 * One layout object is shared by both buttons: each button is as wide as its label and as tall
	 * as the bar.
	 */
	private LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	private Button saveButton;
	private Button returnButton;
	private View.OnClickListener saveListener;
	private View.OnClickListener returnListener;

	public ButtonBar(QuickMsgPanel screen) {
		// All views use the context from MIDlet.getContext(), so that must be set before a bar is built.
		super(MIDlet.getContext());
		this.saveListener = new SaveClickListener(this);
		this.returnListener = new ReturnClickListener(this);
		this.saveButton = new Button(MIDlet.getContext());
		this.screen = screen;
		this.saveButton.setText("保存修改");
		this.addView(this.saveButton, this.buttonParams);
		this.returnButton = new Button(MIDlet.getContext());
		this.returnButton.setText("返回游戏");
		this.addView(this.returnButton, this.buttonParams);
		this.saveButton.setOnClickListener(this.saveListener);
		this.returnButton.setOnClickListener(this.returnListener);
	}
}
