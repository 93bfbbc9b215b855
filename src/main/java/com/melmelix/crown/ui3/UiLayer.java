/*
 * Abstract contract for the layer the game canvas drives each frame: update, onInput with server
 * data and paint, plus the page queries that tell which pages are hidden and where drawing begins.
 */
package com.melmelix.crown.ui3;

import com.melmelix.crown.net.DataReader;

import javax.microedition.ui.Graphics;

/**
 * A layer that GameCanvas updates, feeds with server input and draws under the global dialog
 * (UiManager.getLayer()). UiStack, the page stack, is the only kind.
 */
public abstract class UiLayer {
	public abstract void update();

	public abstract void onInput(DataReader input);

	public abstract void paint(Graphics g);

	/**
	 * Index of the highest hidden page, or -1 if none is hidden.
	 */
	public abstract int topVisibleIndex();

	/**
	 * The page that painting starts from; -1 draws the base layer first (UiStack.paint).
	 */
	public abstract int firstPaintIndex();

	/**
	 * -1 idle, 0 pages queued, 1 page loader running.
	 */
	public abstract int getState();

	public abstract int getPageCount();
}
