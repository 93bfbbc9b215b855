/*
 * Abstract base for UI widgets. It combines static drawing helpers (boxes, frames, bars, headers,
 * a progress bar) with per-instance state for a bottom row that shows a label and a value. The row
 * starts at the screen bottom and slideRow moves it up; setLabels or reset must run first, because
 * slideStep stays 0 until then. arm, isReleased and reset form a press cycle: isReleased is true
 * once armed while not active. Subclasses implement render and may override the empty hooks and
 * default getters.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import javax.microedition.ui.Graphics;

public abstract class Widget {
	public boolean active;
	public boolean armed;
	public boolean enabled;
	public String label;
	/**
	 * Right-hand text of the row; changed only through applyLabels.
	 */
	private String value;
	public boolean changed;
	private int labelWidth;
	private int labelX;
	private int valueWidth;
	/**
	 * Set to screenWidth minus valueWidth when a value first appears; drawRow offsets the value
	 * text from it.
	 */
	private int valueX;
	/**
	 * Starts at screenHeight, just below the visible area, and is lowered by slideRow.
	 */
	private int rowY;
	/**
	 * Pixels moved per slideRow call; 0 until applyLabels sets it to 5.
	 */
	private int slideStep;
	public static boolean sLocked;
	/**
	 * Computed once when the class loads, so ConnectTask.lineHeight must already hold its value by
	 * then.
	 */
	public static final int BAR_HEIGHT;
	protected boolean visible;
	/**
	 * Stay -1 until drawCounter stores the position it last drew at.
	 */
	public int posX;
	public int posY;
	/**
	 * -1 means unset; drawRow replaces it with 10000 the first time it draws while active.
	 */
	protected int delay;

	static {
		BAR_HEIGHT = ConnectTask.lineHeight + 6;
	}

	public Widget() {
		this.active = false;
		this.armed = false;
		this.enabled = true;
		this.label = null;
		this.value = null;
		this.changed = false;
		this.rowY = GameCanvas.screenHeight;
		this.delay = -1;
		this.visible = true;
		this.posX = -1;
		this.posY = -1;
	}

	/**
	 * Fills with colour n5 and outlines; the box starts at n-1 and is n3-2 wide, so it ends at
	 * n+n3-3.
	 */
	public static void drawSmallBox(final Graphics graphics, final int n,
			final int n2, final int n3, final int n4, final int n5) {
		graphics.setColor(n5);
		graphics.fillRoundRect(n - 1, n2, n3 - 2, n4, 8, 8);
		graphics.setColor(991291);
		graphics.drawRoundRectOutline(n - 1, n2, n3 - 2, n4, 8.0f, 8.0f);
	}

	/**
	 * Fill colour n6, outline n5; the box is inset 3 from x, 5 narrower and 2 taller than
	 * requested.
	 */
	public static void drawDot(final Graphics graphics, final int n, final int n2,
			final int n3, final int n4, final int n5, final int n6) {
		graphics.setColor(n6);
		graphics.fillRoundRect(n + 3, n2, n3 - 5, n4 + 2, 5, 5);
		graphics.setColor(n5);
		graphics.drawRoundRectOutline(n + 3, n2, n3 - 5, n4 + 2, 5.0f, 5.0f);
	}

	/**
	 * n8 shifts the box vertically: 16 moves it down 5, 32 moves it up 5, and any other value
	 * (such as the 0 from drawProgressBar) leaves it in place. Example: y=100 and n8=16 draw at
	 * 105. Lines in n6 along the top and left edges give a highlight, and a short n5 stroke marks
	 * the bottom-right corner.
	 */
	public static void drawBevelBox(final Graphics graphics, final int n,
			final int n2, final int n3, final int n4, final int n5, final int n6,
			final int n7, final int n8) {
		int n9 = n2;
		if (n8 == 16) {
			n9 += 5;
		} else if (n8 == 32) {
			n9 -= 5;
		}
		graphics.setColor(n7);
		graphics.fillRect(n + 1, n9 + 1, n3 - 1, n4 - 1);
		graphics.setColor(n5);
		graphics.drawRoundRectOutline(n, n9, n3, n4, 2.0f, 2.0f);
		graphics.setColor(n6);
		graphics.drawLine((float) (n + 2), (float) (n9 + 1),
				(float) (n + n3 - 2), (float) (n9 + 1));
		graphics.drawLine((float) (n + 1), (float) (n9 + 2), (float) (n + 1),
				(float) (n9 + n4 - 2));
		graphics.setColor(n5);
		graphics.drawLine((float) (n + n3 - 1), (float) (n9 + n4 - 1),
				(float) (n + n3), (float) (n9 + n4));
	}

	public static void drawSlotList(final Graphics graphics, final int n,
			final int n2, final int n3, final int n4, final boolean b, final int n5) {
		// i advances one lineHeight per slot bar, so bars stack downward from y+5. Example: y=50,
		// lineHeight 20 and n5=3 give bars at 55, 75 and 95.
		int i = n2;
		// When b is true the frame extends 4 above and 4 below the area, and the bars are narrower
		// (n3-30) and start at n+6.
		if (b) {
			graphics.setColor(202270);
			graphics.drawRect(n - 1, i - 4, n3 - 1, n4 + 8);
			graphics.setColor(271409);
			graphics.drawRect(n, i - 3, n3 - 1, n4 + 8);
			graphics.setColor(11107679);
			graphics.fillRect(n - 1, i - 4, n3 - 2, n4 + 8);
			graphics.setColor(251064232);
			graphics.drawRect(n - 1, i - 4, n3 - 2, n4 + 8);
			int j = 0;
			while (j < n5) {
				graphics.setColor(11325341);
				graphics.fillRect(n + 6, i + 5, n3 - 30, ConnectTask.fontHeight);
				i += ConnectTask.lineHeight;
				++j;
			}
		} else {
			graphics.setColor(202270);
			graphics.drawRect(n - 1, i + 1, n3 - 2, n4);
			graphics.setColor(271409);
			graphics.drawRect(n - 1, i + 1, n3 - 2, n4);
			graphics.setColor(11107679);
			graphics.fillRect(n - 1, i, n3 - 2, n4);
			graphics.setColor(251064232);
			graphics.drawRect(n - 1, i, n3 - 4, n4);
			int k = 0;
			while (k < n5) {
				graphics.setColor(11325341);
				graphics.fillRect(n + 5, i + 5, n3 - 15, ConnectTask.fontHeight);
				i += ConnectTask.lineHeight;
				++k;
			}
		}
	}

	/**
	 * Covers the screen from x=n down with the background and draws a BAR_HEIGHT strip at y=0
	 * whatever n2 is. The title is centred: x = n + (screenWidth - textWidth)/2, so width 240 and
	 * text 60 give n+90.
	 */
	public static void drawSectionHeader(final Graphics graphics, final int n,
			final int n2, final String s) {
		graphics.setColor(74802);
		graphics.fillRect(n, 0.0f, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setColor(5912103);
		graphics.fillRect(n, 0.0f, GameCanvas.screenWidth, Widget.BAR_HEIGHT);
		graphics.setColor(2892322);
		graphics.drawRect(n - 1, 0.0f, GameCanvas.screenWidth + 2, Widget.BAR_HEIGHT);
		graphics.setColor(16559727);
		graphics.drawRect(n - 1, 1.0f, GameCanvas.screenWidth + 2, Widget.BAR_HEIGHT);
		UiManager.drawStyledText(graphics, s,
				n + (GameCanvas.screenWidth - ConnectTask.fontMetrics.stringWidth(s) >> 1), n2 + 6, 11134198, 2892322, 20);
		// Only for this one title, an extra frame image is drawn 35 pixels left of the centred
		// text.
		if (s.equals("\u6280\u80fd")) {
			UiManager.frameImages.draw(graphics, 3,
					(GameCanvas.screenWidth >> 1) - (ConnectTask.fontMetrics.stringWidth("\u6280\u80fd") >> 1) - 35, n2);
		}
		UiManager.mainUiImages.draw(graphics, 38, 1, 1);
	}

	/**
	 * Draws a rounded panel with two outlines and a light strip inset 5. The scrolling text, when
	 * non-null, is drawn 20 in and 3 down.
	 */
	public static void drawPanelWithItem(final Graphics graphics,
			final ScrollingText scrollingText, final int n, final int n2, final int n3, final int n4) {
		graphics.setColor(9002575);
		graphics.fillRoundRect(n, n2, n3, n4, 5, 5);
		graphics.setColor(991291);
		graphics.drawRoundRectOutline(n - 1, n2 - 1, n3 + 1, n4 + 1, 5.0f, 5.0f);
		graphics.setColor(16559727);
		graphics.drawRoundRectOutline(n, n2, n3, n4, 5.0f, 5.0f);
		graphics.setColor(15984063);
		graphics.fillRoundRect(n + 5, n2 + 5, n3 - 10, ConnectTask.fontHeight - 4, 5, 5);
		if (scrollingText != null) {
			scrollingText.drawAligned(graphics, n + 20, n2 + 3, 11134198, 2892322, 20);
		}
	}

	/**
	 * n is the text width used to centre a String: x + n4/2 - n/2. A ScrollingText is instead
	 * drawn left-aligned at x+5 and ignores n; any other value draws only the box. Vertical offset
	 * is (n5 - fontHeight)/2, so height 30 with fontHeight 16 puts text 7 below y.
	 */
	public static void drawLabeledCell(final Graphics graphics, final Object value,
			final int n, final int n2, final int n3, final int n4, final int n5, final int n6,
			final int n7, final int color, final int color2) {
		drawInsetBox(graphics, n2, n3, n4, n5, n6, n7);
		int n8 = (n4 >> 1) + n2 - (n >> 1);
		if (value instanceof String) {
			UiManager.drawStyledText(graphics, value.toString(), n8, n3 + (n5 - ConnectTask.fontHeight >> 1), color, color2, 20);
		} else if (value instanceof ScrollingText) {
			((ScrollingText) value).drawAligned(graphics, n2 + 5, n3 + (n5 - ConnectTask.fontHeight >> 1), color, color2, 20);
		}
	}

	/**
	 * Inset box with fixed colours and its string centred both ways, measured with fontMetrics.
	 */
	public static void drawTitledBox(final Graphics graphics, final String s, final int n,
			final int n2, final int n3, final int n4) {
		drawInsetBox(graphics, n, n2, n3, n4, 16369268, 16183208);
		UiManager.drawStyledText(graphics, s, (n3 >> 1) + n - (ConnectTask.fontMetrics.stringWidth(s) >> 1), n2 + (n4 - ConnectTask.fontHeight >> 1), 11134198, 2892322, 20);
	}

	/**
	 * Indeterminate progress: an 80-wide track centred horizontally, with x = (screenWidth-80)/2,
	 * so a width of 240 gives 80. Fill width is n % 80 + 10, so n=85 gives 15 and the bar restarts
	 * every 80 steps.
	 */
	public static void drawProgressBar(final Graphics graphics, final String s, final long n) {
		final int n2 = GameCanvas.screenWidth - 80 >> 1;
		final int n3 = GameCanvas.screenHeight >> 1;
		drawBevelBox(graphics, n2 - 5, n3 - 4 - ConnectTask.lineHeight, 90, ConnectTask.lineHeight + 11, 991291, 15984063, 13411183, 0);
		UiManager.drawStyledText(graphics, s, n2 - 6 + (80 - ConnectTask.fontMetrics.stringWidth(s) >> 1), n3 - 5, -1, 2892322, 36);
		graphics.setColor(538728);
		graphics.fillRect(n2, n3 - 2, 80.0f, 5.0f);
		graphics.setColor(991291);
		graphics.fillRect(n2 + 1, n3 - 1, 78.0f, 3.0f);
		final int n4 = (int) (n % 80L + 10L);
		// The clip limits the 10-89 wide fill to the 78x5 interior. It stays narrowed after
		// return, so later drawing on this Graphics is clipped unless the caller resets it.
		graphics.clipRect(n2 + 1, n3 - 2, 78, 5);
		graphics.setColor(65280);
		graphics.fillRect(n2, n3 - 1, n4, 3.0f);
	}

	/**
	 * Width 75 is applied to any non-null text. Positions are reset only when a slot goes from
	 * null to non-null: labelX becomes 0 and valueX becomes screenWidth-75, so 240 gives 165.
	 * Passing null clears the text but keeps the old width and position. slideStep is always reset
	 * to 5.
	 */
	private void applyLabels(final String label, final String value) {
		if (label != null) {
			this.labelWidth = 75;
		}
		if (value != null) {
			this.valueWidth = 75;
		}
		if (label != null && this.label == null) {
			this.labelX = 0;
		}
		if (value != null && this.value == null) {
			this.valueX = GameCanvas.screenWidth - this.valueWidth;
		}
		this.slideStep = 5;
		this.label = label;
		this.value = value;
	}

	public static void drawFrame(final Graphics graphics, final int n, final int n2,
			final int n3, final int n4) {
		graphics.setColor(13863752);
		graphics.fillRoundRect(n, n2, n3, n4, 5, 5);
		graphics.setColor(16495213);
		graphics.drawRoundRectOutline(n, n2, n3, n4, 5.0f, 5.0f);
		graphics.setColor(5912103);
		graphics.drawRoundRectOutline(n - 1, n2 - 1, n3 + 2, n4 + 2, 5.0f, 5.0f);
	}

	/**
	 * Same outer geometry as drawSmallBox with a fixed outer outline, plus an inner outline in n6
	 * one pixel in and 4 narrower.
	 */
	public static void drawInsetBox(final Graphics graphics, final int n, final int n2,
			final int n3, final int n4, final int n5, final int n6) {
		graphics.setColor(n5);
		graphics.fillRoundRect(n - 1, n2, n3 - 2, n4, 8, 8);
		graphics.setColor(5912103);
		graphics.drawRoundRectOutline(n - 1, n2, n3 - 2, n4, 8.0f, 8.0f);
		graphics.setColor(n6);
		graphics.drawRoundRectOutline(n, n2 + 1, n3 - 4, n4 - 2, 8.0f, 8.0f);
	}

	/**
	 * Filled tag with a double outline and an inner strip 5 shorter than the font; the text sits
	 * at x+10, y+2.
	 */
	public static void drawTagBox(final Graphics graphics, final String s, final int n,
			final int n2, final int n3, final int n4) {
		graphics.setColor(13411183);
		graphics.fillRoundRect(n, n2, n3, n4, 5, 5);
		graphics.setColor(15984063);
		graphics.drawRoundRectOutline(n + 1, n2 + 1, n3 - 1, n4 - 1, 5.0f, 5.0f);
		graphics.setColor(2892322);
		graphics.drawRoundRectOutline(n, n2, n3, n4, 5.0f, 5.0f);
		graphics.setColor(9002575);
		graphics.fillRoundRect(n + 6, n2 + 5, n3 - 10, ConnectTask.fontHeight - 5, 2, 2);
		graphics.setColor(2892322);
		graphics.drawRoundRectOutline(n + 6, n2 + 5, n3 - 10, ConnectTask.fontHeight - 5, 2.0f, 2.0f);
		UiManager.drawStyledText(graphics, s, n + 10, n2 + 2, 11134198, 2892322, 0);
	}

	public static void drawPressedFrame(final Graphics graphics, final int n, final int n2,
			final int n3, final int n4) {
		graphics.setColor(7230025);
		graphics.fillRoundRect(n - 1, n2, n3 - 2, n4, 5, 5);
		graphics.setColor(2892322);
		graphics.drawRoundRectOutline(n - 1, n2, n3 - 2, n4, 5.0f, 5.0f);
		graphics.setColor(13411183);
		graphics.drawRoundRectOutline(n, n2 + 1, n3 - 4, n4 - 2, 5.0f, 5.0f);
	}

	/**
	 * Rounded rectangle whose fill uses corner 15 and whose three nested outlines use 10, 8 and 6,
	 * each 1 pixel further in.
	 */
	public static void drawCircle(final Graphics graphics, final int n, final int n2,
			final int n3, final int n4) {
		graphics.setColor(15984063);
		graphics.fillRoundRect(n, n2, n3, n4, 15, 15);
		graphics.setColor(991291);
		graphics.drawRoundRectOutline(n, n2, n3, n4, 10.0f, 10.0f);
		graphics.setColor(13411183);
		graphics.drawRoundRectOutline(n + 1, n2 + 1, n3 - 2, n4 - 2, 8.0f, 8.0f);
		graphics.setColor(13411183);
		graphics.drawRoundRectOutline(n + 2, n2 + 2, n3 - 4, n4 - 4, 6.0f, 6.0f);
	}

	public static void drawEdgeBox(final Graphics graphics, final int n, final int n2,
			final int n3, final int n4) {
		graphics.setColor(5912103);
		graphics.fillRoundRect(n, n2, n3, n4, 5, 5);
		graphics.setColor(16559727);
		graphics.drawRoundRectOutline(n, n2, n3, n4, 5.0f, 5.0f);
		graphics.setColor(2892322);
		graphics.drawRoundRectOutline(n + 1, n2 + 1, n3 - 2, n4 - 2, 5.0f, 5.0f);
	}

	public static void drawSeparator(final Graphics graphics, final int n, final int n2,
			final int n3, final int n4) {
		graphics.setColor(553096);
		graphics.fillRect(n, n2, n3, n4);
		graphics.setColor(991291);
		graphics.drawRect(n, n2, n3, n4);
		graphics.setColor(561288);
		graphics.drawRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
		graphics.setColor(538728);
		graphics.drawLine(0.0f, n2 + n4 + 1, GameCanvas.screenWidth, n2 + n4 + 1);
		graphics.drawLine(0.0f, n2 + n4 + 2, GameCanvas.screenWidth, n2 + n4 + 2);
	}

	public static void drawPlainFrame(final Graphics graphics, final int n, final int n2,
			final int n3, final int n4) {
		graphics.setColor(13411183);
		graphics.fillRect(n, n2, n3, n4);
		graphics.setColor(2892322);
		graphics.drawRect(n, n2, n3, n4);
		graphics.setColor(16559727);
		graphics.drawRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
	}

	/**
	 * Default hooks do nothing; subclasses override those they need.
	 */
	public void onTap() {
	}

	public void onUpdate() {
	}

	public void onIndexChanged(final int n) {
	}

	public abstract void render(final Graphics p0);

	final public void setLabels(final String s, final String s2) {
		this.applyLabels(s, s2);
	}

	/**
	 * Draws image 5 twice, 16 apart, then the text "n3/n4" (for example "2/5") 32 to the right. It
	 * records x and y in posX and posY.
	 */
	public void drawCounter(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		UiManager.mainUiImages.draw(graphics, 5, n + 1, n2 + 6 - 3, 3, 6);
		UiManager.mainUiImages.draw(graphics, 5, n + 17, n2 + 6 - 3, 0, 6);
		UiManager.drawGlyphString(new StringBuilder().append(n3).append("/").append(n4).toString(), graphics, n + 32, n2 + 13, 36, -1);
		this.posX = n;
		this.posY = n2;
	}

	public void onFlagsChanged(final boolean[] array) {
	}

	/**
	 * Draws a full-width bar fontHeight+2 tall at (labelX, rowY). The label goes at labelX+15 and
	 * the value at valueX+65-2*charWidth, so valueX 165 and charWidth 8 give 214.
	 */
	final protected void drawRow(final Graphics graphics) {
		if (this.active && this.delay == -1) {
			this.delay = 10000;
		}
		graphics.setColor(5912103);
		graphics.fillRect(this.labelX, this.rowY, GameCanvas.screenWidth, ConnectTask.fontHeight + 2);
		graphics.setColor(16559727);
		graphics.drawRect(this.labelX - 1, this.rowY, GameCanvas.screenWidth + 2, ConnectTask.fontHeight + 2);
		if (this.label != null) {
			UiManager.drawOutlinedText(graphics, this.label, this.labelX + 15, this.rowY + 1, 11134198, 2892322);
		}
		if (this.value != null) {
			UiManager.drawOutlinedText(graphics, this.value, this.valueX + 65 - (ConnectTask.charWidth << 1), this.rowY + 1, 11134198, 2892322);
		}
	}

	final public boolean isActive() {
		return this.active;
	}

	final public boolean isArmed() {
		return this.armed;
	}

	public void arm() {
		this.armed = true;
	}

	/**
	 * Default values for subclasses that lack the concept; getBarIndex uses -1 while the others
	 * use 0.
	 */
	public int getExtraHeight() {
		return 0;
	}

	public int getState() {
		return 0;
	}

	public int getValue() {
		return 0;
	}

	public int getIconId() {
		return 0;
	}

	public int getBarIndex() {
		return -1;
	}

	/**
	 * Clears the press state but keeps both texts; rowY and delay are left as they are.
	 */
	public void reset() {
		this.active = false;
		this.armed = false;
		final String label = this.label;
		final String value = this.value;
		// Clearing first resets the label positions before the texts are applied again
		this.applyLabels(null, null);
		this.applyLabels(label, value);
	}

	final public boolean isReleased() {
		return !this.active && this.armed;
	}

	/**
	 * The row rises by slideStep and stops at one lineHeight above the bottom. Example:
	 * screenHeight 320, lineHeight 20, rowY 303 and step 5 give 298, which is below 300, so rowY
	 * is set to 300.
	 */
	final protected void slideRow() {
		if (this.rowY - this.slideStep >= GameCanvas.screenHeight - ConnectTask.lineHeight) {
			this.rowY -= this.slideStep;
		} else {
			this.rowY = GameCanvas.screenHeight - ConnectTask.lineHeight;
		}
	}
}
