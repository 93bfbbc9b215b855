/*
 * Shows the player's partner on a read-only panel. The constructor reads GameConfig.flags.partner
 * once and prepares every display string, the heart count and the layout sizes. When there is no
 * partner, placeholder strings are used instead. render then draws these values each frame, top to
 * bottom, stepping down by fontHeight - lineGap per line, and paints the partner sprite only when
 * a partner was found. onTap sets active to the opposite of armed.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.actor.UnitTemplate;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;

public final class CompanionView extends Widget {

	private int intimacy = 0;
	private boolean hasHalfStep = false;
	private int panelWidth = 0;
	private int panelHeight = 0;
	private int innerWidth = 0;
	private int innerHeight = 0;
	private int textWidth = 0;
	private int lineGap = 3;
	/**
	 * Footer box width: half of the screen width after a 20 px margin, e.g. a 240 px screen gives
	 * 110.
	 */
	private int iconSize = GameCanvas.screenWidth - 20 >> 1;
	/**
	 * Footer box height; it is also subtracted when sizing the main panel.
	 */
	private int headerHeight = ConnectTask.lineHeight + 6;
	private UnitTemplate partner;
	private String loveLevelText;
	private String nicknameText;
	private String nextLevelText;
	private String onlineText;
	private String positionText;
	private String jobText;
	private int heartCount;
	private StringBuffer effectText;
	private byte paletteA;
	private byte paletteB;
	private int titleX;
	private String marriageDateText;
	private StringBuffer extraEffectText;
	private String footerLabel = "返  回";

	public CompanionView() {
		partner = GameConfig.flags.partner;
		int o = 0;
		if (partner != null) {
			o = partner.getLimit();
			// Each two limit points make one full heart, and an odd remainder adds a half heart,
			// e.g. 5 gives two hearts plus a half.
			heartCount = o / 2;
			if (o % 2 != 0) {
				hasHalfStep = true;
			}
			effectText = new StringBuffer();
			effectText.append("伴侣效果 : ");
			// The team-exp bonus rises with the limit: 1 gives +3%, 2 gives +4%, and 3 or more
			// gives +5%. Above 3 a second line shows the limit itself as an MP percent, e.g. 4
			// gives "MP上限+4%". A limit of 0 or below leaves only the prefix.
			if (o == 1) {
				effectText.append("组队打怪经验+3%");
			} else if (o == 2) {
				effectText.append("组队打怪经验+4%");
			} else if (o >= 3) {
				effectText.append("组队打怪经验+5%");
				if (o > 3) {
					extraEffectText = new StringBuffer();
					extraEffectText.append("MP上限+");
					extraEffectText.append(o);
					extraEffectText.append("%");
				}
			}
			loveLevelText = String.valueOf(partner.getLimit());
			nicknameText = "伴侣爱称 : " + partner.getIcon();
			// Needs getTitle() to return at least ten characters, or substring throws.
			marriageDateText = "结婚时间 : " + partner.getTitle().substring(0, 10);
			loveLevelText = "爱情等级 : " + loveLevelText;
			// The gap between rank and category is the remaining intimacy. For example, 500 - 320
			// gives "还有180点"; any gap of 100000 or more shows the max-level text.
			int i = partner.getRank() - partner.getCategory();
			if (i < 100000) {
				nextLevelText = "距下一级 : 还有" + i + "点亲密度";
			} else {
				nextLevelText = "距下一级 : 已是最高级别";
			}
			onlineText = new StringBuilder("伴侣状态 : ").append(partner.isEnabled() ? "在线" : "不在线").toString();
			positionText = "伴侣位置 : " + partner.getDetail();
			intimacy = partner.getCategory();
			byte l = partner.getVariant();
			// Variant 0 and 1 map to their own jobs, and any other value falls to the third.
			if (l == 0) {
				jobText = "伴侣职业 : 战士";
			} else if (l == 1) {
				jobText = "伴侣职业 : 法师";
			} else {
				jobText = "伴侣职业 : 游侠";
			}
			// The sprite must exist before its accessory bytes are copied, since render writes
			// them back onto the sprite sheet.
			partner.createSprite();
			paletteA = partner.accessoryA;
			paletteB = partner.accessoryB;
			// Sprite x: the centred start of the "我的伴侣" title, shifted 30 px left.
			titleX = (GameCanvas.screenWidth >> 1) - (ConnectTask.fontMetrics.stringWidth("我的伴侣") >> 1) - 30;
		} else {
			effectText = new StringBuffer();
			nicknameText = "伴侣爱称 :  无";
			marriageDateText = "结婚时间 :  无";
			loveLevelText = "爱情等级 :  无";
			nextLevelText = "距下一级 :  无";
			effectText.append("伴侣效果 :  无");
			onlineText = "伴侣状态 :  无";
			jobText = "伴侣职业 :  无";
			positionText = "伴侣位置 :  无";
		}
		panelWidth = GameCanvas.screenWidth - 6;
		// Panel height leaves room for the top bar, the footer box and small margins.
		panelHeight = GameCanvas.screenHeight - BAR_HEIGHT - 5 - headerHeight - 10;
		innerWidth = panelWidth - 12;
		innerHeight = ConnectTask.fontHeight >> 1;
		// The column width is measured from a sample line, so that all text lines share one left
		// edge centred on screen.
		textWidth = ConnectTask.fontMetrics.stringWidth("伴侣状态 : 组队打怪经验+3%");
	}

	@Override
	public final void onTap() {
		super.onTap();
		if (armed) {
			active = false;
		} else {
			active = true;
		}
	}

	@Override
	public final void render(javax.microedition.ui.Graphics graphics) {
		drawSectionHeader(graphics, 0, 0, "我的伴侣");
		int yOffset = BAR_HEIGHT + 5;
		graphics.setColor(14799841);
		graphics.fillRect(3.0F, yOffset, panelWidth, panelHeight);
		// Inset of 1/32 of the panel width plus the 3 px panel margin; this x also starts the left
		// divider run later.
		int xOffset = (panelWidth >> 5) + 3;
		int yOffset2 = yOffset + (panelHeight >> 5);
		graphics.setColor(10442637);
		graphics.fillRect(xOffset, yOffset2, innerWidth, innerHeight);
		UiManager.drawStyledText(graphics, "伴   侣", (GameCanvas.screenWidth >> 1)
				- (ConnectTask.fontMetrics.stringWidth("伴   侣") >> 1), (innerHeight >> 1) + yOffset2
				- (ConnectTask.fontHeight >> 1), 16771486, 4724760, 20);
		int textX = (GameCanvas.screenWidth >> 1) - (textWidth >> 1);
		int txtOffset = yOffset2 + (ConnectTask.fontHeight - lineGap);
		UiManager.drawStyledText(graphics, nicknameText, textX, txtOffset, 7543905, 16573132, 20);
		txtOffset += (ConnectTask.fontHeight - lineGap);
		UiManager.drawStyledText(graphics, marriageDateText, textX, txtOffset, 7543905, 16573132, 20);
		txtOffset += (ConnectTask.fontHeight - lineGap);
		UiManager.drawStyledText(graphics, loveLevelText, textX, txtOffset, 7543905, 16573132, 20);
		txtOffset += (ConnectTask.fontHeight - lineGap);
		UiManager.drawStyledText(graphics, "亲  密  度:", textX, txtOffset, 7543905, 16573132, 20);
		// Hearts start where label values start, i.e. after the width of a "伴侣爱称 :  " prefix.
		int heartX = textX + ConnectTask.fontMetrics.stringWidth("伴侣爱称 :  ");
		for (int j = 0; j < heartCount; j++) {
			UiManager.mainUiImages.draw(graphics, 14, heartX, txtOffset + 5);
			heartX += UiManager.mainUiImages.getFrameWidth(14) + (ConnectTask.charWidth >> 2);
		}
		// Checks the current global partner rather than the cached one, so the half heart is
		// hidden once that global is cleared.
		if (hasHalfStep && GameConfig.flags.partner != null) {
			UiManager.mainUiImages.draw(graphics, 15, heartX, txtOffset + 5);
		}
		txtOffset += (ConnectTask.fontHeight - lineGap);
		UiManager.drawStyledText(graphics, nextLevelText, textX, txtOffset, 7543905, 16573132, 20);
		txtOffset += (ConnectTask.fontHeight - lineGap);
		UiManager.drawStyledText(graphics, effectText.toString(), textX, txtOffset, 7543905, 16573132, 20);
		// Present only for a limit above 3; it takes an extra line, indented to the value column.
		if (extraEffectText != null) {
			txtOffset += (ConnectTask.fontHeight - lineGap);
			UiManager.drawStyledText(graphics, extraEffectText.toString(),
					textX + ConnectTask.fontMetrics.stringWidth("伴侣爱称 :  "), txtOffset, 7543905, 16573132, 20);
		}
		txtOffset += (ConnectTask.fontHeight - lineGap);
		UiManager.drawStyledText(graphics, onlineText, textX, txtOffset, 7543905, 16573132, 20);
		txtOffset += (ConnectTask.fontHeight - lineGap);
		UiManager.drawStyledText(graphics, jobText, textX, txtOffset, 7543905, 16573132, 20);
		txtOffset += (ConnectTask.fontHeight - lineGap);
		UiManager.drawStyledText(graphics, positionText, textX, txtOffset, 7543905, 16573132, 20);
		// The divider row sits two line steps below the last text line.
		yOffset2 = txtOffset + (ConnectTask.fontHeight - lineGap);
		yOffset2 += (ConnectTask.fontHeight - lineGap);
		// Frame 46 is centred horizontally, and frame 16 tiles fill the space to its left and
		// right.
		int xOffset3 = (GameCanvas.screenWidth >> 1) - (UiManager.mainUiImages.getFrameWidth(46) >> 1);
		UiManager.mainUiImages.draw(graphics, 46, xOffset3, yOffset2 - 15);
		int xOffset2 = xOffset3 - ConnectTask.charWidth;
		// Left tiles stop one charWidth short of the centre image.
		for (; xOffset < xOffset2; xOffset += ConnectTask.charWidth) {
			UiManager.mainUiImages.draw(graphics, 16, xOffset, yOffset2 - 5);
		}
		// Skips the centre image plus one charWidth gap on each side before tiling the right half.
		xOffset2 += (ConnectTask.charWidth << 1) + UiManager.mainUiImages.getFrameWidth(46);
		int xOffset4 = innerWidth + (GameCanvas.screenWidth - panelWidth >> 1) + (panelWidth >> 5);
		for (; xOffset2 < xOffset4; xOffset2 += ConnectTask.charWidth) {
			UiManager.mainUiImages.draw(graphics, 16, xOffset2, yOffset2 - 5);
		}
		if (partner != null) {
			// Restore the palette captured right after the sprite was created
			partner.sprite.sheet.defaultHelmet = paletteA;
			partner.sprite.sheet.defaultCloth = paletteB;
			partner.paintAt(graphics, titleX, 1);
		}
		// The footer box is centred horizontally and placed 5 px above the bottom edge.
		int boxX = GameCanvas.screenWidth - iconSize >> 1;
		int boxY = GameCanvas.screenHeight - 5 - headerHeight;
		drawTitledBox(graphics, footerLabel, boxX, boxY, iconSize, headerHeight);
	}
}
