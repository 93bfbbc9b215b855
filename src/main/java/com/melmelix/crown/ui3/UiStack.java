/*
 * Holds an ordered list of UiPages drawn bottom to top over the layer that was current when the
 * stack was made, and loads named pages on a background thread. queuePage adds a name and sets
 * loadState to 0; the next update shows the loading dialog if the canvas asks for it, sets state 1
 * and starts run, which reads each queued page's resources, adds the page through addPage and
 * returns to state -1. In state -1, update advances the pages, removes disposed ones and hands the
 * current layer back once the stack is empty and has a base layer, or is no longer current. Every
 * page walk locks the pages Vector, because run adds pages from its own thread.
 */
package com.melmelix.crown.ui3;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net2.ConnectTask;

import java.util.Vector;

import javax.microedition.ui.Graphics;

public final class UiStack extends UiLayer implements Runnable {
	/**
	 * Bottom to top: index size-1 is painted last and receives input first.
	 */
	private Vector pages = new Vector();

	/**
	 * Page names waiting for run, taken from the front.
	 */
	private Vector pendingFiles = new Vector();

	/**
	 * Read at construction, before UiManager makes this stack current, so it holds the previous
	 * layer, or null for the first stack.
	 */
	private UiLayer baseLayer = UiManager.getLayer();

	/**
	 * -1 idle, 0 pages queued with the loader not started, 1 loader thread running; update does
	 * nothing in state 1.
	 */
	private byte loadState = (byte) -1;

	@Override
	public final void update() {
		boolean chatUpdated = false;
		synchronized (this.pages) {
			int size = this.pages.size();
			switch (this.loadState) {
				case -1: {
					// The first stack has no layer below it to restore: it stays, empty, as the
					// layer GameCanvas asks for its page count.
					if (size <= 0 && this.baseLayer != null || UiManager.getLayer() != this) {
						UiManager.setLayer(this.baseLayer);
						break;
					}
					// a live chat page is updated together with the topmost other page
					UiPage lastPage = null;
					// Walks top down: every page is resumed, but only the highest non-chat page is
					// updated, followed by a chat page seen above it. With [A, B, chat], chat is
					// held, B is updated and then chat, and A is only resumed. Removing at i while
					// counting down keeps the lower indices valid.
					for (int i = size - 1; i >= 0; i--) {
						UiPage page = (UiPage) this.pages.elementAt(i);
						page.resume();
						if (page.pageName.toLowerCase().equals("chat")) {
							if (page.isDisposed()) {
								page.destroy();
								this.pages.removeElementAt(i);
							} else {
								lastPage = page;
							}
							continue;
						}
						if (!chatUpdated) {
							page.update();
							if (lastPage != null) {
								lastPage.update();
								lastPage = null;
							}
							if (page.isVisible()) {
								ConnectTask.clearMasks();
							}
							chatUpdated = true;
						}
						if (page.isDisposed()) {
							page.destroy();
							this.pages.removeElementAt(i);
						}
					}
					// Covers a chat page that is the only page or lies below the updated page, so
					// it is still updated once.
					if (lastPage != null) {
						lastPage.update();
						break;
					}
					break;
				}
				case 0: {
					// The progress dialog shows only when the canvas loading flag is set; openPage
					// clears that flag for any page except "loading".
					if (GameCanvas.loadingShown) {
						UiManager.startLoadingDialog();
					}
					// The state moves to 1 before the thread starts, so later updates don't start
					// a second loader.
					this.loadState = (byte) 1;
					if (GameCanvas.loadingShown) {
						GameCanvas.loadingDone = false;
					}
					new Thread(this).start();
					break;
				}
			}
		}
	}

	@Override
	public final void onInput(DataReader input) {
		synchronized (this.pages) {
			for (int i = this.pages.size() - 1; i >= 0; i--) {
				UiPage page = (UiPage) this.pages.elementAt(i);
				// Each page sees the input from its start; the walk stops at the first page that
				// marks it handled, and the base layer only gets it if none does.
				input.reset();
				page.pause();
				if (input.handled) {
					return;
				}
			}
			if (this.baseLayer != null) {
				this.baseLayer.onInput(input);
			}
		}
	}

	public final void hideOthers(String except) {
		synchronized (this.pages) {
			// Starts one below the top, so the topmost page is always kept, along with any page
			// named except.
			for (int i = this.pages.size() - 2; i >= 0; i--) {
				UiPage page = (UiPage) this.pages.elementAt(i);
				if (!page.pageName.equals(except)) {
					page.markDisposed();
				}
			}
		}
	}

	public final void addPage(String pageName, byte[] data) {
		try {
			// The page is built and decoded outside the lock; only the list change and start hold
			// it.
			UiPage page = new UiPage(pageName, data);
			synchronized (this.pages) {
				if (this.pages.size() > 0) {
					UiPage top = (UiPage) this.pages.elementAt(this.pages.size() - 1);
					// A new page goes just below a top "chat" page so chat stays on top; this
					// comparison is case-sensitive, while update lowercases the name before its
					// chat check.
					if (top.pageName.equals("chat")) {
						this.pages.insertElementAt(page, this.pages.size() - 1);
						System.out.println("inster ui " + pageName + "at:" + (this.pages.size() - 2));
					} else {
						this.pages.addElement(page);
						System.out.println("else add ui " + pageName);
					}
				} else {
					this.pages.addElement(page);
					System.out.println("add ui " + pageName);
				}
				System.out.println("init vm: " + pageName);
				// start runs the script's code-0 entry with the lock held, so update, paint and
				// input wait until it finishes.
				page.start();
				System.out.println("init vm end: " + pageName);
				System.out.println("add ui: " + pageName);
			}
		} catch (Exception e) {
			// If construction fails, nothing is added; if start fails, the page stays in the list.
			e.printStackTrace();
		}
	}

	@Override
	public final void paint(Graphics g) {
		synchronized (this.pages) {
			int total = this.pages.size();
			// Painting starts at the highest page that isn't transparent (its backdrop hides what
			// lies below); when every page is transparent the base layer is drawn first and every
			// page follows. All dialogs are drawn after all pages.
			int start = firstPaintIndex();
			if (start < 0) {
				if (this.baseLayer != null) {
					this.baseLayer.paint(g);
				}
				start = 0;
			}
			for (int i = start; i < total; i++) {
				UiPage page = (UiPage) this.pages.elementAt(i);
				page.paint(g);
			}
			for (int i = start; i < total; i++) {
				((UiPage) this.pages.elementAt(i)).paintDialog(g);
			}
		}
	}

	public final void hideLayers(boolean removeLast) {
		synchronized (this.pages) {
			// removeLast true starts at the top page; false starts one below it and keeps the top
			// page.
			for (int i = this.pages.size() - (removeLast ? 1 : 2); i >= 0; i--) {
				((UiPage) this.pages.elementAt(i)).markDisposed();
			}
		}
	}

	@Override
	public final int topVisibleIndex() {
		synchronized (this.pages) {
			int i;
			// Counts down past pages that aren't hidden, so it returns the index of the highest
			// hidden page, or -1 when none is hidden.
			for (i = this.pages.size() - 1; i >= 0 && !((UiPage) this.pages.elementAt(i)).isHidden(); i--) {
			}
			return i;
		}
	}

	public final boolean isPageOpen(String pageName) {
		synchronized (this.pages) {
			for (int i = this.pages.size() - 1; i >= 0; i--) {
				UiPage page = (UiPage) this.pages.elementAt(i);
				// Pages that are disposed but stay in the list until the next update count as
				// closed.
				if (page.pageName.equals(pageName) && !page.isDisposed()) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public final int firstPaintIndex() {
		synchronized (this.pages) {
			int i;
			// Returns the highest page that isn't transparent, or -1 when all of them are.
			for (i = this.pages.size() - 1; i >= 0 && ((UiPage) this.pages.elementAt(i)).isTransparent(); i--) {
			}
			return i;
		}
	}

	public final void queuePage(String pageName) {
		this.pendingFiles.addElement(pageName);
		// State 0 makes the next update start the loader thread.
		this.loadState = (byte) 0;
	}

	@Override
	public final int getState() {
		return this.loadState;
	}

	@Override
	public final int getPageCount() {
		return this.pages.size();
	}

	@Override
	public final void run() {
		try {
			while (this.pendingFiles.size() > 0) {
				String pageName = (String) this.pendingFiles.elementAt(0);
				this.pendingFiles.removeElementAt(0);
				String uiFile;
				String scriptFile;
				// "bag.ui" gives /bag.ui and /bag.etd, and "bag" gives the same two paths.
				if (pageName.endsWith(".ui")) {
					uiFile = "/" + pageName;
					// Cuts the ".ui" ending off the name for the script file.
					scriptFile = "/" + pageName.substring(0, pageName.length() - 3) + ".etd";
				} else {
					uiFile = "/" + pageName + ".ui";
					scriptFile = "/" + pageName + ".etd";
				}
				System.out.println("load " + uiFile);
				String lower = pageName.toLowerCase();
				if (lower.equals("chat") || lower.equals("login") || lower.equals("logo")) {
					// Both branches load the .ui bytes and the .etd resource; only the .ui bytes
					// reach addPage as the page script.
					byte[] uiData = GameCanvas.loadResource(uiFile, true);
					GameCanvas.loadResource(scriptFile, true);
					addPage(pageName, uiData);
				} else {
					byte[] uiData = GameCanvas.loadResource(uiFile, true);
					GameCanvas.loadResource(scriptFile, true);
					addPage(pageName, uiData);
				}
			}
			// Removes the global loading dialog once every queued name has been added.
			UiManager.clearDialog();
		} catch (Exception e) {
			e.printStackTrace();
			// A failure abandons the rest of the queue and shows an error dialog that closes on a
			// timer; pages already added stay.
			UiManager.showDialog("界面错误", true);
		}
		// Runs after both success and failure, so update returns to its normal page walk.
		this.loadState = (byte) -1;
	}
}
