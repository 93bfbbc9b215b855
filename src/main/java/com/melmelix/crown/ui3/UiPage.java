/*
 * One screen of UI driven by a ScriptVm built from the page's decoded bytes; each lifecycle event
 * reaches the VM as a resume code: 0 on start, 1 on resume, 2 on pause, 3 on update, 4 on paint
 * and 5 on destroy. UiStack calls start once after adding the page, then resume and update each
 * frame, pause for each input, paint for drawing, and destroy after markDisposed. A page may hold
 * its own dialog, and the script sees that dialog's selection through step.
 */
package com.melmelix.crown.ui3;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.model.ScriptVm;
import com.melmelix.crown.net2.ByteCodec;
import com.melmelix.crown.ui.PopupMenu;
import com.melmelix.crown.ui2.Menu;

import java.io.IOException;

import javax.microedition.ui.Graphics;

public final class UiPage {
	private boolean disposed;

	private boolean hidden;

	public Menu overlay;

	private PopupMenu dialog;

	private boolean transparent;

	private boolean backdrop;

	private boolean enabled;

	private boolean visible;

	/**
	 * 0 while no dialog is open; otherwise the dialog's selected index plus one.
	 */
	public byte step;

	/**
	 * Set by activate; resume runs the script only after that.
	 */
	private boolean started;

	public String pageName;

	private ScriptVm scriptVm;

	public UiPage(String pageName, byte[] scriptData) throws IOException {
		this.enabled = true;
		this.visible = true;
		this.step = (byte) 0;
		this.started = false;
		this.pageName = pageName;
		this.scriptVm = new ScriptVm(this);
		// The VM loads the decoded bytes, not the raw data, and the codec is reset after each
		// decode.
		byte[] decoded = ByteCodec.decode(scriptData, -1);
		ByteCodec.reset();
		this.scriptVm.load(decoded);
	}

	public final void markDisposed() {
		this.disposed = true;
	}

	/**
	 * callback routes the dialog's result to this page's script VM.
	 */
	public final void showDialog(String message, byte style, String[] buttons, boolean callback) {
		this.dialog = UiManager.createDialog(message, style, buttons);
		if (callback) {
			this.dialog.setCallback(this.scriptVm);
		}
	}

	public final void showDialogFlags(String message, int style, boolean redraw, boolean callback) {
		// style 0 gives a dialog that can't be backed out of, 1 one that closes on a tap, and any
		// other value one closed by back; redraw is passed as the timer flag and adds a 2000 ms
		// timeout.
		this.dialog = UiManager.createDialogFlags(message, style != 0, style == 1, redraw);
		if (callback) {
			this.dialog.setCallback(this.scriptVm);
		}
	}

	public final void paint(Graphics g) {
		if (this.disposed) {
			return;
		}
		g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// A page that isn't transparent and has a backdrop is filled one pixel row at a time across
		// the full height.
		if (!this.transparent && this.backdrop) {
			for (int y = 0; y < GameCanvas.screenHeight; y++) {
				g.setColor(0);
				g.fillRect(0.0f, y, GameCanvas.screenWidth, 1.0f);
			}
		}
		if (this.scriptVm != null) {
			// The script is resumed with code 4 after the backdrop fill, so anything it draws with
			// g lands on top of the backdrop.
			this.scriptVm.resume(4);
		}
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Also turns the backdrop on and clears hidden.
	 */
	public final void activate(boolean transparent, boolean visible) {
		this.transparent = transparent;
		this.backdrop = true;
		this.visible = visible;
		this.started = true;
		this.hidden = false;
	}

	public final void closeDialog() {
		this.dialog = null;
		PopupMenu.redrawPending = true;
	}

	public final void paintDialog(Graphics g) {
		if (this.dialog != null) {
			this.dialog.paint(g);
		}
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void resume() {
		// Does nothing until activate has run, and nothing once the page is disposed.
		if (this.started && !this.disposed && this.scriptVm != null) {
			this.scriptVm.resume(1);
		}
	}

	public final void setBackdrop(boolean backdrop) {
		this.backdrop = backdrop;
	}

	public final void update() {
		if (this.disposed) {
			return;
		}
		if (this.dialog != null) {
			this.dialog.update();
			// This is read before the closed check, so the script still sees the final choice on
			// the frame the dialog closes; selected 0 gives step 1.
			this.step = (byte) (this.dialog.selected + 1);
			if (this.dialog.isClosed()) {
				this.dialog = null;
			}
		} else {
			this.step = (byte) 0;
		}
		if (this.overlay != null && this.overlay.isEnabled2()) {
			this.overlay.update();
			// While the overlay menu is enabled, each update passes it the current pointer
			// position as a press.
			this.overlay.onPress(GameCanvas.pointerX, GameCanvas.pointerY);
		}
		if (this.scriptVm != null) {
			this.scriptVm.resume(3);
		}
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Afterwards scriptVm is null, so later resume, pause, paint and update calls skip the script.
	 */
	public final void destroy() {
		if (this.scriptVm != null) {
			this.scriptVm.resume(5);
			this.scriptVm.reset();
			this.scriptVm = null;
		}
	}

	public final void start() {
		// Must run before destroy, since there is no null check on the VM here.
		this.scriptVm.resume(0);
	}

	public final boolean isVisible() {
		return this.visible;
	}

	public final boolean isDisposed() {
		return this.disposed;
	}

	public final boolean isHidden() {
		return this.hidden;
	}

	public final boolean isTransparent() {
		return this.transparent;
	}

	public final void pause() {
		if (this.scriptVm != null && !this.disposed) {
			this.scriptVm.resume(2);
		}
	}

	public final void dismissDialog() {
		// Only valid while this page has a dialog open.
		this.dialog.disableAutoClose();
	}
}
