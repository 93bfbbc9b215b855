/*
 * Drives the bottom-left system menu: one 35 px button and, beside it, a bar of six 35 px columns,
 * each with a stack of entries above it. Taps inside the bar's horizontal band either flip the
 * toggle or, while menuOpen is set, pick a column into hoveredIndex. A later tap above the bar is
 * matched against that column's stack and opens a named page, sets chat config values, or returns
 * to login. Afterwards all static state is cleared. All state except the geometry is static, so it
 * is shared by every instance and by isMenuOpen.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.KeyHandlerScreen;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.ui3.UiManager;

public final class SideMenu extends Widget {
    /**
     * Only while this is set do taps in the bar choose a column; turning the toggle off clears it.
     */
    private static boolean menuOpen;
    /**
     * Toggle state flipped by the menu button; entering the on state opens the "mainmenu" page.
     */
    private static boolean toggled;
    private static int startX = 5;
    /**
     * Computed once when the class loads, from the screen height at that moment; it is the top of
     * the 35 px bar band.
     */
    private static int startY = GameCanvas.screenHeight - 70;
    /**
     * Used as the left x of the first column, not as a y value.
     */
    private int firstRowY;
    private int gap;
    /**
     * Set when an entry fires, then cleared by the reset that follows in the same call.
     */
    private static boolean actionPending;
    private int buttonSize;
    private int panelY;
    private static SideMenu instance = null;
    /**
     * Index 0 to 5 of the column whose stack is shown, or -1 when none is.
     */
    private static byte hoveredIndex = -1;
    /**
     * The column chosen by the previous bar tap; it lets a second tap on the same column close it.
     */
    private static byte lastIndex = -1;
    /**
     * All six columns start enabled; a disabled column takes the page-opening switch instead of
     * staying open.
     */
    private boolean[] enabled;

    public static boolean isMenuOpen() {
        return menuOpen;
    }

    private SideMenu() {
        this.firstRowY = 2;
        this.gap = 30;
        this.buttonSize = 35;
        menuOpen = false;
        toggled = false;
        // Positions the panel one button size above startX, at -30 with the defaults.
        this.panelY = startX - this.buttonSize;
        this.enabled = new boolean[]{true, true, true, true, true, true};
    }

    @Override
    public final void onTap() {
        byte b;
        int x = GameCanvas.pointerX;
        int y = GameCanvas.pointerY;
        // -1 marks the absence of a pointer tap.
        if (x == -1 || y == -1) {
            return;
        }
        // Bar band: y strictly between startY and startY + 35; every tap in this band returns
        // before entry handling.
        if (y > startY && y < startY + 35) {
            // Only the button square (x from 5 to 40, exclusive) flips the toggle.
            if (x > startX && x < startX + this.buttonSize) {
                // the menu button flips the open state
                boolean opened;
                if (!toggled) {
                    opened = true;
                } else {
                    opened = false;
                }
                toggled = opened;
                if (toggled) {
                    this.panelY = startX - this.buttonSize;
                    UiManager.openPage("mainmenu");
                } else {
                    menuOpen = false;
                }
            }
            if (menuOpen) {
                // Columns start at x = 2 and are each buttonSize wide: x = 80 misses (2, 37) and
                // (37, 72), then hits (72, 107), so hoveredIndex becomes 2. An x beyond the sixth
                // column leaves it at -1.
                int menuItemX = this.firstRowY;
                hoveredIndex = -1;
                for (b = 0; b < 6; ++b) {
                    if (x > menuItemX && x < menuItemX + this.buttonSize) {
                        hoveredIndex = b;
                        break;
                    }
                    menuItemX += this.buttonSize;
                }
                if (hoveredIndex != -1) {
                    if (this.enabled[hoveredIndex]) {
                        // Tapping the column that is already open closes it by clearing
                        // hoveredIndex.
                        if (lastIndex == hoveredIndex) {
                            hoveredIndex = -1;
                        }
                    } else {
                        switch (hoveredIndex) {
                            case 6: {
                                UiManager.openPage("bag");
                                break;
                            }
                            case 7: {
                                UiManager.openPage("playerinfo");
                                break;
                            }
                            case 8: {
                                UiManager.openPage("tasklist");
                                break;
                            }
                            case 9: {
                                UiManager.openPage("worldmap");
                            }
                        }
                    }
                }
                // Records the result, including -1, so the next bar tap can detect a repeat.
                lastIndex = hoveredIndex;
            }
            return;
        }
        // a tap above the bar picks an entry from the opened column
        if (hoveredIndex != -1 && this.enabled[hoveredIndex]) {
            // Rows stack upward in 35 px bands, with the lowest band between startY - 35 and
            // startY; columns 0 to 2 have three rows, column 4 has four, and columns 3 and 5 have
            // five.
            switch (hoveredIndex) {
                case 0: {
                    // A tap outside the open column's x range matches no row and falls through to
                    // the reset.
                    if (x <= this.firstRowY || x >= this.firstRowY + this.buttonSize) break;
                    if (y > startY - this.buttonSize * 3 && y < startY - this.buttonSize * 2) {
                        UiManager.openPage("addvalue");
                        actionPending = true;
                        break;
                    }
                    if (y > startY - this.buttonSize * 2 && y < startY - this.buttonSize) {
                        UiManager.openPage("charge");
                        actionPending = true;
                        break;
                    }
                    if (y <= startY - this.buttonSize || y >= startY) break;
                    UiManager.openPage("chargecheck");
                    actionPending = true;
                    break;
                }
                case 1: {
                    if (x <= this.firstRowY + this.buttonSize * 1 || x >= this.firstRowY + this.buttonSize * 1 + this.buttonSize) break;
                    if (y > startY - this.buttonSize * 3 && y < startY - this.buttonSize * 2) {
                        UiManager.openPage("equipment");
                        actionPending = true;
                        break;
                    }
                    if (y > startY - this.buttonSize * 2 && y < startY - this.buttonSize) {
                        UiManager.openPage("ride");
                        actionPending = true;
                        break;
                    }
                    if (y <= startY - this.buttonSize || y >= startY) break;
                    UiManager.openPage("pet");
                    actionPending = true;
                    break;
                }
                case 2: {
                    if (x <= this.firstRowY + this.buttonSize * 2 || x >= this.firstRowY + this.buttonSize * 2 + this.buttonSize) break;
                    if (y > startY - this.buttonSize * 3 && y < startY - this.buttonSize * 2) {
                        UiManager.openPage("myskilltree");
                        actionPending = true;
                        break;
                    }
                    if (y > startY - this.buttonSize * 2 && y < startY - this.buttonSize) {
                        UiManager.openPage("itemskill");
                        actionPending = true;
                        break;
                    }
                    if (y <= startY - this.buttonSize || y >= startY) break;
                    UiManager.openPage("compounditem");
                    actionPending = true;
                    break;
                }
                case 3: {
                    if (x <= this.firstRowY + this.buttonSize * 3 || x >= this.firstRowY + this.buttonSize * 3 + this.buttonSize) break;
                    if (y > startY - this.buttonSize * 5 && y < startY - this.buttonSize * 4) {
                        UiManager.openPage("knightage");
                        actionPending = true;
                        break;
                    }
                    if (y > startY - this.buttonSize * 4 && y < startY - this.buttonSize * 3) {
                        UiManager.openPage("friendlist");
                        actionPending = true;
                        break;
                    }
                    if (y > startY - this.buttonSize * 3 && y < startY - this.buttonSize * 2) {
                        UiManager.openPage("roundplayer");
                        actionPending = true;
                        break;
                    }
                    if (y > startY - this.buttonSize * 2 && y < startY - this.buttonSize) {
                        UiManager.openPage("ranklist");
                        actionPending = true;
                        break;
                    }
                    if (y <= startY - this.buttonSize || y >= startY) break;
                    UiManager.openPage("partner");
                    actionPending = true;
                    break;
                }
                case 4: {
                    if (x <= this.firstRowY + this.buttonSize * 4 || x >= this.firstRowY + this.buttonSize * 4 + this.buttonSize) break;
                    if (y > startY - this.buttonSize * 4 && y < startY - this.buttonSize * 3) {
                        // The top row of column 4 stores a key value and the chat mode 1; the two
                        // rows below it store the modes 2 and 3.
                        GameConfig.setInt("nextPressKey", 48);
                        GameConfig.setInt("uiChatInit", 1);
                        actionPending = true;
                        break;
                    }
                    if (y > startY - this.buttonSize * 3 && y < startY - this.buttonSize * 2) {
                        GameConfig.setInt("nextPressKey", 35);
                        GameConfig.setInt("uiChatInit", 2);
                        actionPending = true;
                        break;
                    }
                    if (y > startY - this.buttonSize * 2 && y < startY - this.buttonSize) {
                        GameConfig.setInt("nextPressKey", 55);
                        GameConfig.setInt("uiChatInit", 3);
                        actionPending = true;
                        break;
                    }
                    if (y <= startY - this.buttonSize || y >= startY) break;
                    // The lowest row of column 4 creates a QuickMsgPanel and refreshes it instead
                    // of opening a named page.
                    new QuickMsgPanel();
                    QuickMsgPanel.refresh();
                    actionPending = true;
                    break;
                }
                case 5: {
                    if (x <= this.firstRowY + this.buttonSize * 5 || x >= this.firstRowY + this.buttonSize * 5 + this.buttonSize) break;
                    if (y > startY - this.buttonSize * 5 && y < startY - this.buttonSize * 4) {
                        UiManager.openPage("setting");
                        actionPending = true;
                        break;
                    }
                    if (y > startY - this.buttonSize * 4 && y < startY - this.buttonSize * 3) {
                        UiManager.openPage("quickmenu");
                        actionPending = true;
                        break;
                    }
                    if (y > startY - this.buttonSize * 3 && y < startY - this.buttonSize * 2) {
                        UiManager.openPage("help");
                        actionPending = true;
                        break;
                    }
                    if (y > startY - this.buttonSize * 2 && y < startY - this.buttonSize) {
                        // The two lowest rows of column 5 both clear this stored property and
                        // return to login; they differ only in the flag passed to resetToLogin.
                        GameConfig.setProperty("CMCC_USER_ID1", "");
                        ConnectTask.resetToLogin(true);
                        GameConfig.flags.busy = false;
                        KeyHandlerScreen.resetFlags();
                        actionPending = true;
                        break;
                    }
                    if (y <= startY - this.buttonSize || y >= startY) break;
                    GameConfig.setProperty("CMCC_USER_ID1", "");
                    ConnectTask.resetToLogin(false);
                    GameConfig.flags.busy = false;
                    KeyHandlerScreen.resetFlags();
                    actionPending = true;
                }
            }
            // Every tap above the bar closes the menu, whether or not it hit an entry.
            toggled = false;
            menuOpen = false;
            actionPending = false;
            hoveredIndex = -1;
            lastIndex = -1;
        } else {
            // With no open enabled column, a tap above the bar just clears the menu state.
            toggled = false;
            menuOpen = false;
            actionPending = false;
            hoveredIndex = -1;
            lastIndex = -1;
        }
    }

    @Override
    public final void render(javax.microedition.ui.Graphics g) {
        // Draws only the first system menu image at the button position; the bar and stacks are
        // not drawn here.
        com.melmelix.crown.net2.UiManager.sysMenuImages.draw(g, 0, startX, startY);
    }
}
