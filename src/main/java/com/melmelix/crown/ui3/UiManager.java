/*
 * Keeps the game's one current UI layer and one global popup dialog in static fields, and routes
 * each frame's update, paint and input to them. openPage and loadPage put pages on a UiStack,
 * creating a new stack as the current layer when the current layer isn't a stack; the new stack
 * remembers the layer that was current before it. paintAll draws the layer first and the global
 * dialog over it, and update drops the dialog once it reports closed. UiPage also uses the dialog
 * factories here for its per-page dialogs.
 */
package com.melmelix.crown.ui3;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Quest;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.ui.PopupMenu;

import javax.microedition.ui.Graphics;

public final class UiManager {
	/**
	 * Global dialog drawn above every layer, or null when there is none; each show method replaces
	 * it without closing the old one.
	 */
	public static PopupMenu currentDialog;

	/**
	 * Layer that receives update, paint and input; it may be a UiStack or another UiLayer.
	 */
	private static UiLayer currentLayer;

	private static boolean busy = false;

	/**
	 * The width leaves 20 pixels of the screen width (240 gives 220), and the height is eight text
	 * lines (lineHeight shifted left by 3); back is always enabled.
	 */
	public static PopupMenu createDialog(String message, byte style, String[] buttons) {
		PopupMenu menu = new PopupMenu(message, GameCanvas.screenWidth - 20,
				ConnectTask.lineHeight << 3, style, buttons);
		menu.setBackEnabled();
		return menu;
	}

	/**
	 * When backable, dismissBtn picks closing on a tap over closing by back, and the shared
	 * PopupMenu.redrawPending flag is set true; otherwise the flag is set false. withTimer adds a
	 * 2000 ms timeout.
	 */
	public static PopupMenu createDialogFlags(String message, boolean backable, boolean dismissBtn, boolean withTimer) {
		PopupMenu menu = new PopupMenu(message, GameCanvas.screenWidth - 20,
				ConnectTask.lineHeight << 3, (byte) -1, null);
		if (backable) {
			if (dismissBtn) {
				menu.setDismissOnTap();
			} else {
				menu.setBackEnabled();
			}
			PopupMenu.redrawPending = true;
		} else {
			PopupMenu.redrawPending = false;
		}
		if (withTimer) {
			menu.setTimeout(2000L);
		}
		return menu;
	}

	/**
	 * Marks every page of a current stack except the top one disposed; the stack removes them on
	 * its next update.
	 */
	public static void hideLayers() {
		setLayersHidden(false);
	}

	public static void hideOthers(String pageName) {
		if (currentLayer != null && currentLayer instanceof UiStack) {
			((UiStack) currentLayer).hideOthers(pageName);
		}
	}

	/**
	 * cancel goes to setIndex on a style-3 choice dialog.
	 */
	public static void showChoice(String message, String[] options, int cancel) {
		currentDialog = createDialog(message, (byte) 3, options);
		currentDialog.setIndex(cancel);
	}

	public static void showDialog(String message, boolean withTimer) {
		currentDialog = createDialogFlags(message, true, true, withTimer);
	}

	public static void loadPage(String pageName, byte[] data) {
		System.out.println("load ui from byte[]");
		// Unlike openPage, this builds and starts the page at once on the calling thread from the
		// given bytes.
		if (currentLayer != null && currentLayer instanceof UiStack) {
			((UiStack) currentLayer).addPage(pageName, data);
		} else {
			UiStack stack = new UiStack();
			currentLayer = stack;
			stack.addPage(pageName, data);
		}
	}

	public static void setLayer(UiLayer layer) {
		currentLayer = layer;
	}

	/**
	 * removeLast true disposes the top page too, and false keeps it; only a UiStack is affected.
	 */
	public static void setLayersHidden(boolean removeLast) {
		if (currentLayer != null && currentLayer instanceof UiStack) {
			((UiStack) currentLayer).hideLayers(removeLast);
		}
	}

	public static void forwardInput(DataReader input) {
		if (currentLayer != null) {
			currentLayer.onInput(input);
		}
	}

	public static void paintAll(Graphics g) {
		if (currentLayer != null) {
			currentLayer.paint(g);
		}
		if (currentDialog != null) {
			currentDialog.paint(g);
		}
	}

	public static void clearDialog() {
		currentDialog = null;
		PopupMenu.redrawPending = true;
	}

	public static void showChoiceFromStart(String message, String[] options, int cancel) {
		showChoice(message, options, cancel);
		// Moves the cursor to the first option after setIndex has run.
		currentDialog.selected = 0;
	}

	public static boolean isPageOpen(String pageName) {
		return currentLayer != null && currentLayer instanceof UiStack ? ((UiStack) currentLayer).isPageOpen(pageName)
				: false;
	}

	public static void update() {
		if (currentDialog != null) {
			currentDialog.update();
			if (currentDialog.isClosed()) {
				currentDialog = null;
			}
		}
		if (currentLayer != null) {
			currentLayer.update();
		}
		// While not auto-walking and both a quest position and hint are set, the yes/no auto-path
		// prompt opens whenever no global dialog is open, so it returns on the next frame after
		// being closed until those conditions change.
		if (!GameConfig.flags.isAutoWalking() && Quest.fallbackPos != null && Quest.hintText != null) {
			if (currentDialog == null || currentDialog.isClosed()) {
				showChoiceFromStart("完成任务：<cff9900>" + Quest.hintText + "</c>，是否自动寻路？",
						new String[] { "是", "否" }, 3);
			}
		}
	}

	public static void openPage(String pageName) {
		System.out.println("load ui :" + pageName);
		// Any page other than "loading" turns the canvas loading flag off, which also keeps the
		// stack from showing its progress dialog.
		if (!pageName.equals("loading")) {
			GameCanvas.loadingShown = false;
		}
		if (currentLayer != null && currentLayer instanceof UiStack) {
			((UiStack) currentLayer).queuePage(pageName);
		} else {
			UiStack stack = new UiStack();
			currentLayer = stack;
			stack.queuePage(pageName);
		}
	}

	public static boolean isIdle() {
		if (currentLayer == null) {
			return true;
		}
		// For a UiStack, topVisibleIndex gives the highest hidden page, so this is true when there
		// are no pages or none of them is hidden.
		return currentLayer.getPageCount() == 0 || currentLayer.topVisibleIndex() < 0;
	}

	public static boolean isIdleBottom() {
		if (currentLayer == null) {
			return true;
		}
		// For a UiStack, firstPaintIndex is below zero when every page is transparent.
		return currentLayer.getPageCount() == 0 || currentLayer.firstPaintIndex() < 0;
	}

	public static UiLayer getLayer() {
		return currentLayer;
	}

	public static void startLoadingDialog() {
		// Same size as the other dialogs but with no text or buttons, showing progress;
		// UiStack.run removes it through clearDialog.
		currentDialog = new PopupMenu("", GameCanvas.screenWidth - 20, ConnectTask.lineHeight << 3, (byte) -1,
				null);
		currentDialog.showProgress();
		PopupMenu.redrawPending = false;
	}
}
