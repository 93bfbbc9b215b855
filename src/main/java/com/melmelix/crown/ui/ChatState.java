/*
 * Static state shared by the chat screen: the channel and message logs, the draft, the
 * private-chat target, the channel label and the Android input field. Every change to that field
 * is wrapped in a small Runnable and posted through runOnUiThread, so callers on other threads
 * never touch the view directly.
 */
package com.melmelix.crown.ui;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class ChatState {
	/**
	 * May be null before the input view exists; getInputText then returns null, and showText,
	 * insertText and the hint update in setPrivateTarget post nothing.
	 */
	static javax.microedition.ui.EditField inputField;
	public static Vector channelLog = new Vector();
	public static String privateTarget = null;
	public static Vector messageLog = new Vector();
	public static String draft = "";
	public static String channelLabel = "";
	public static boolean chatActive = false;
	public static boolean chatVisible = false;
	public static boolean chatPending = false;
	public static int pendingId = -1;
	public static int channelType = 0;
	public static int selectedChannel = -1;

	public static void refreshChat() {
		MIDlet.getActivity().runOnUiThread(new TextSubmitTask());
	}

	/**
	 * Channels 1 to 5 each get a fixed label, and any other number gets a fallback label. Channel
	 * 6 shows the private target in angle brackets when one is set and a fixed label otherwise.
	 * The bounds are handed to InputSetup on the UI thread.
	 */
	public static void switchChannel(int left, int top, int width, int height,
			int channel) {
		switch (channel) {
			case 1 :
				channelLabel = "<\u4e16\u754c\u804a\u5929>";
				break;
			case 2 :
				channelLabel = "<\u5730\u533a\u804a\u5929>";
				break;
			case 3 :
				channelLabel = "<\u9635\u8425\u804a\u5929>";
				break;
			case 4 :
				channelLabel = "<\u516c\u4f1a\u804a\u5929>";
				break;
			case 5 :
				channelLabel = "<\u5c0f\u961f\u804a\u5929>";
				break;
			case 6 :
				if (privateTarget != null && !privateTarget.equals("")) {
					channelLabel = "<" + privateTarget + ">";
					break;
				}

				channelLabel = "<\u79c1\u4eba\u804a\u5929>";
				break;
			default :
				channelLabel = "\u5176\u4ed6";
		}

		MIDlet.getActivity().runOnUiThread(new InputSetup(left, top, width, height));
	}

	public static void setPrivateTarget(String target) {
		// Null or empty targets are ignored, so the previous privateTarget stays in place.
		if (target != null && !target.equals("")) {
			privateTarget = new String(target);
			if (inputField != null) {
				MIDlet.getActivity().runOnUiThread(new TextHintTask());
			}

		}
	}

	/**
	 * Reads the field on the calling thread instead of posting to the UI thread.
	 */
	public static String getInputText() {
		return inputField != null ? inputField.getText().toString() : null;
	}

	public static void showText(String text) {
		if (text != null && inputField != null) {
			MIDlet.getActivity().runOnUiThread(new TextSetTask(text));
		}
	}

	public static void clearChat() {
		MIDlet.getActivity().runOnUiThread(new TextClearTask());
	}

	public static void insertText(String text) {
		if (inputField != null) {
			MIDlet.getActivity().runOnUiThread(new InsertTextTask(text));
		}
	}
}
