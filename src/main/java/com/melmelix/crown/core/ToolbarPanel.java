/*
 * Draws a toolbar band and handles taps on it: two quick-item slots, four tabs, and a row of
 * action icons for the selected tab. A lazily created single instance keeps the origin and
 * selected tab, while the constructor loads the sprite into a static field. paint reads the quick
 * items and the mask flag from GameConfig.flags and draws icons from UiManager.sysMenuImages.
 * handleTap reads GameCanvas.pointerX/Y, switches tabs or opens pages, and clears touch state once
 * a tap is consumed. The two logout helpers reset login and input state in the same order.
 */
package com.melmelix.crown.core;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.Sprite;

public final class ToolbarPanel {

    private int originY;
    /**
     * Active tab, 0 to 3; it picks both the highlight frame in paint and the action table in
     * handleTap.
     */
    private int selectedTab;
    /**
     * Height of the band below originY; paint extends it 7 pixels upward, so the painted area is
     * 97 pixels tall by default.
     */
    public static int panelHeight = 90;
    private static Sprite sprite;
    private int originX;
    private static ToolbarPanel instance = null;

    /**
     * Only this constructor assigns the static sprite, so it is loaded once, on the first
     * getInstance call.
     */
    private ToolbarPanel() {
        sprite = new Sprite("/androidToolbar.idg");
        sprite.animation.prepare();
    }

    public static ToolbarPanel getInstance() {
        if (instance == null) {
            instance = new ToolbarPanel();
        }
        return instance;
    }

    /**
     * Inclusive 50 by 25 box with its top-left at (rx, ry); for a tab at x 62, taps from x 62 to
     * 112 count.
     */
    private static boolean hitTest(int touchX, int touchY, int rx, int ry) {
        return touchX >= rx && touchX <= rx + 50
                && touchY >= ry && touchY <= ry + 25;
    }

    /**
     * Empties a stored user-id property before ConnectTask.resetToLogin(true), then clears the
     * busy flag, the key-handler flags and any pending touch input.
     */
    public static void logoutWithFlag() {
        GameConfig.setProperty("CMCC_USER_ID1", "");
        ConnectTask.resetToLogin(true);
        GameConfig.flags.busy = false;
        com.melmelix.crown.battle.KeyHandlerScreen.resetFlags();
        GameCanvas.clearTouchState();
    }

    /**
     * Same sequence as logoutWithFlag, except that resetToLogin gets false.
     */
    public static void logoutWithoutFlag() {
        GameConfig.setProperty("CMCC_USER_ID1", "");
        ConnectTask.resetToLogin(false);
        GameConfig.flags.busy = false;
        com.melmelix.crown.battle.KeyHandlerScreen.resetFlags();
        GameCanvas.clearTouchState();
    }

    /**
     * originX is always reset to 0, so only the vertical position of the band can change.
     */
    public final void setOrigin(int originY) {
        originX = 0;
        this.originY = originY;
    }

    public final void paint(javax.microedition.ui.Graphics g) {

        // Limits drawing to the band that starts 7 pixels above originY; background frame 0 is
        // drawn from the same corner.
        g.clipRect(originX, originY - 7, GameCanvas.screenWidth, panelHeight + 7);
        sprite.draw(g, 0, originX, originY - 7);

        // A slot is drawn only when the item object exists and its id is not -1. The icon sits 9
        // pixels inside the cell at x 122, and the stack count goes 35 pixels in.
        if (GameConfig.flags.leftQuickItem != null && GameConfig.flags.leftQuickItemId != -1) {
            GameConfig.flags.leftQuickItem.drawItemIcon(g, originX + 122 + 9, originY - 7 + 4 + 9, 20);
            UiManager.drawGlyphString(String.valueOf(GameConfig.flags.leftQuickItem.stackCount), g, originX + 122 + 35, originY - 7 + 4 + 35, 40, -1);
        }

        // Same layout as the left slot, moved to the cell at x 164.
        if (GameConfig.flags.rightQuickItem != null && GameConfig.flags.rightQuickItemId != -1) {
            GameConfig.flags.rightQuickItem.drawItemIcon(g, originX + 164 + 9, originY - 7 + 4 + 9, 20);
            UiManager.drawGlyphString(String.valueOf(GameConfig.flags.rightQuickItem.stackCount), g, originX + 164 + 35, originY - 7 + 4 + 35, 40, -1);
        }

        // Highlight frames 1 to 4 match tabs 0 to 3 and are drawn at originY+8, while handleTap
        // tests the tab boxes from originY+15.
        switch (selectedTab) {
            case 0:
                sprite.draw(g, 1, originX + 8, originY + 8);
                break;
            case 1:
                sprite.draw(g, 2, originX + 62, originY + 8);
                break;
            case 2:
                sprite.draw(g, 3, originX + 207, originY + 8);
                break;
            case 3:
                sprite.draw(g, 4, originX + 261, originY + 8);
                break;
            default:
                break;
        }
        // icons sit in 43px wide cells, bottom-aligned to iconY
        int iconY = originY + 78;
        // Each icon's x is its cell's left edge plus half of (43 minus the frame height), and its
        // top is iconY minus that height. For example, a frame 31 pixels high in the cell at 13 is
        // drawn at x 19 with its top at originY+47.
        if (selectedTab == 0) {
            UiManager.sysMenuImages.draw(g, 15, 13 + (43 - UiManager.sysMenuImages.getFrameHeight(15)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(15));
            UiManager.sysMenuImages.draw(g, 7, 56 + (43 - UiManager.sysMenuImages.getFrameHeight(7)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(7));
            UiManager.sysMenuImages.draw(g, 3, 99 + (43 - UiManager.sysMenuImages.getFrameHeight(3)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(3));
            UiManager.sysMenuImages.draw(g, 27, 142 + (43 - UiManager.sysMenuImages.getFrameHeight(27)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(27));
            UiManager.sysMenuImages.draw(g, 8, 185 + (43 - UiManager.sysMenuImages.getFrameHeight(8)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(8));
            UiManager.sysMenuImages.draw(g, 9, 228 + (43 - UiManager.sysMenuImages.getFrameHeight(9)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(9));
            UiManager.sysMenuImages.draw(g, 29, 269 + (43 - UiManager.sysMenuImages.getFrameHeight(6)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(6));
        } else if (selectedTab == 1) {
            UiManager.sysMenuImages.draw(g, 16, 13 + (43 - UiManager.sysMenuImages.getFrameHeight(16)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(16));
            UiManager.sysMenuImages.draw(g, 17, 56 + (43 - UiManager.sysMenuImages.getFrameHeight(17)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(17));
            UiManager.sysMenuImages.draw(g, 22, 99 + (43 - UiManager.sysMenuImages.getFrameHeight(22)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(22));
            UiManager.sysMenuImages.draw(g, 24, 142 + (43 - UiManager.sysMenuImages.getFrameHeight(24)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(24));
            UiManager.sysMenuImages.draw(g, 23, 185 + (43 - UiManager.sysMenuImages.getFrameHeight(22)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(22));
            UiManager.sysMenuImages.draw(g, 21, 228 + (43 - UiManager.sysMenuImages.getFrameHeight(21)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(21));
            UiManager.sysMenuImages.draw(g, 25, 271 + (43 - UiManager.sysMenuImages.getFrameHeight(25)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(25));
        } else if (selectedTab == 2) {
            UiManager.sysMenuImages.draw(g, 18, 13 + (43 - UiManager.sysMenuImages.getFrameHeight(18)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(18));
            UiManager.sysMenuImages.draw(g, 19, 56 + (43 - UiManager.sysMenuImages.getFrameHeight(19)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(19));
            UiManager.sysMenuImages.draw(g, 20, 99 + (43 - UiManager.sysMenuImages.getFrameHeight(20)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(20));
        } else if (selectedTab == 3) {
            UiManager.sysMenuImages.draw(g, 10, 13 + (43 - UiManager.sysMenuImages.getFrameHeight(10)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(10));
            UiManager.sysMenuImages.draw(g, 11, 56 + (43 - UiManager.sysMenuImages.getFrameHeight(11)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(11));
            UiManager.sysMenuImages.draw(g, 12, 99 + (43 - UiManager.sysMenuImages.getFrameHeight(12)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(12));
            UiManager.sysMenuImages.draw(g, 13, 142 + (43 - UiManager.sysMenuImages.getFrameHeight(13)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(13));
            UiManager.sysMenuImages.draw(g, 14, 185 + (43 - UiManager.sysMenuImages.getFrameHeight(14)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(14));
            UiManager.sysMenuImages.draw(g, 28, 228 + (43 - UiManager.sysMenuImages.getFrameHeight(14)) / 2, iconY - UiManager.sysMenuImages.getFrameHeight(14));
        }

        // cover the whole toolbar area when masked
        if (GameConfig.flags.toolbarMasked) {
            // The fill runs after the icons, so the mask hides everything drawn earlier in the
            // 97-pixel band.
            g.clipRect(originX, originY - 7, GameCanvas.screenWidth, panelHeight + 7);
            g.setDefaultColor();
            g.fillRect(originX, originY - 7, GameCanvas.screenWidth, panelHeight + 7);
        }

    }

    /**
     * Handles one pending tap from GameCanvas; a coordinate of -1 means no tap, and the method
     * returns at once. The quick-slot, tab and icon-row checks run in that order against the same
     * saved coordinates.
     */
    public final void handleTap() {
        if (GameCanvas.pointerX == -1 || GameCanvas.pointerY == -1) {
            return;
        }
        int touchX = GameCanvas.pointerX;
        int touchY = GameCanvas.pointerY;
        // Strict bounds: the left slot accepts x 123 to 156 and y from originY-2 to originY+31,
        // and a hit only raises GameCanvas.cannotEvolve.
        if (touchX > originX + 122 && touchX < originX + 122 + 35 && touchY > originY - 7 + 4 && touchY < originY - 7 + 4 + 35) {
            GameCanvas.cannotEvolve = true;
            GameCanvas.clearTouchState();
        }

        // The right slot, x 165 to 198, raises GameCanvas.sixthSlotRequested instead.
        if (touchX > originX + 164 && touchX < originX + 164 + 35 && touchY > originY - 7 + 4 && touchY < originY - 7 + 4 + 35) {
            GameCanvas.sixthSlotRequested = true;
            GameCanvas.clearTouchState();
        }

        // Tab boxes start at originY+15. Their x ranges never overlap the quick slots, so a tap
        // fires at most one slot or tab check.
        if (hitTest(touchX, touchY, originX + 8, originY + 15)) {
            selectedTab = 0;
            GameCanvas.clearTouchState();
        } else if (hitTest(touchX, touchY, originX + 62, originY + 15)) {
            selectedTab = 1;
            GameCanvas.clearTouchState();
        } else if (hitTest(touchX, touchY, originX + 207, originY + 15)) {
            selectedTab = 2;
            GameCanvas.clearTouchState();
        } else if (hitTest(touchX, touchY, originX + 261, originY + 15)) {
            selectedTab = 3;
            GameCanvas.clearTouchState();
        }

        // icon row: column index picks the action of the selected tab
        if (touchX >= 10 && touchX <= 310 && touchY >= originY + 48 && touchY <= originY + 100) {
            // The column is (touchX - 13) / 43, truncated toward zero. Taps at x 10 to 12 still
            // give column 0, x 100 gives 87 / 43 = 2, and x 310 gives 6. The row spans originY+48
            // to originY+100, below the tab boxes.
            if (selectedTab == 0) {
                switch ((touchX - 13) / 43) {
                    case 0:
                        com.melmelix.crown.ui3.UiManager.openPage("addvalue");
                        break;
                    case 1:
                        com.melmelix.crown.ui3.UiManager.openPage("bag");
                        break;
                    case 2:
                        // Column 2 of tab 0 sends key code 48 through ConnectTask.setKey instead
                        // of opening a page.
                        ConnectTask.setKey(48, true);
                        break;
                    case 3:
                        com.melmelix.crown.ui3.UiManager.openPage("equipment");
                        break;
                    case 4:
                        com.melmelix.crown.ui3.UiManager.openPage("ride");
                        break;
                    case 5:
                        com.melmelix.crown.ui3.UiManager.openPage("pet");
                        break;
                    // The last column clears touch state and returns itself. Cases that break
                    // reach the shared clear after the chain, while a column with no case returns
                    // without clearing.
                    case 6:
                        com.melmelix.crown.ui3.UiManager.openPage("findway");
                        GameCanvas.clearTouchState();
                        return;
                    default:
                        return;
                }
            } else if (selectedTab == 1) {
                switch ((touchX - 13) / 43) {
                    case 0:
                        com.melmelix.crown.ui3.UiManager.openPage("charge");
                        break;
                    case 1:
                        com.melmelix.crown.ui3.UiManager.openPage("chargecheck");
                        break;
                    case 2:
                        com.melmelix.crown.ui3.UiManager.openPage("help");
                        break;
                    case 3:
                        com.melmelix.crown.ui3.UiManager.openPage("setting");
                        break;
                    case 4:
                        com.melmelix.crown.ui3.UiManager.openPage("quickmenu");
                        break;
                    case 5:
                        // Columns 5 and 6 show two-option choices tagged 4 and 5 instead of
                        // opening pages.
                        com.melmelix.crown.ui3.UiManager.showChoice("是否重新登录游戏？", new String[]{"是", "否"}, 4);
                        break;
                    case 6:
                        com.melmelix.crown.ui3.UiManager.showChoice("是否退出游戏？", new String[]{"是", "否"}, 5);
                        GameCanvas.clearTouchState();
                        return;
                    default:
                        return;
                }
            } else if (selectedTab == 2) {
                // Only columns 0 to 2 have actions here, so taps in columns 3 to 6 hit default and
                // leave touch state set.
                switch ((touchX - 13) / 43) {
                    case 0:
                        com.melmelix.crown.ui3.UiManager.openPage("myskilltree");
                        break;
                    case 1:
                        com.melmelix.crown.ui3.UiManager.openPage("itemskill");
                        break;
                    case 2:
                        com.melmelix.crown.ui3.UiManager.openPage("compounditem");
                        GameCanvas.clearTouchState();
                        return;
                    default:
                        return;
                }
            } else if (selectedTab == 3) {
                switch ((touchX - 13) / 43) {
                    case 0:
                        com.melmelix.crown.ui3.UiManager.openPage("roundplayer");
                        break;
                    case 1:
                        com.melmelix.crown.ui3.UiManager.openPage("friendlist");
                        break;
                    case 2:
                        com.melmelix.crown.ui3.UiManager.openPage("knightage");
                        break;
                    case 3:
                        com.melmelix.crown.ui3.UiManager.openPage("partner");
                        break;
                    case 4:
                        com.melmelix.crown.ui3.UiManager.openPage("ranklist");
                        break;
                    case 5:
                        // The team menu opens only when GameConfig.questList reports active;
                        // otherwise a dialog is shown, and the tap is still consumed below.
                        if (GameConfig.questList.isActive()) {
                            com.melmelix.crown.ui3.UiManager.openPage("teammenu");
                        } else {
                            com.melmelix.crown.ui3.UiManager.showDialog("您还没有组建队伍！", true);
                        }

                        break;
                    default:
                        return;
                }
            } else {
                return;
            }
            // Shared consume step for every case that ends with break.
            GameCanvas.clearTouchState();
        }
    }
}
