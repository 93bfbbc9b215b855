/*
 * Drives the bag flow end to end against the stub server: it enters the world, opens the bag from
 * the toolbar, selects cells by tapping the grid and presses the button row at BUTTON_Y. It then
 * checks potion counts, hp, the quick slot, the messages the server saw and the detail page's
 * title. cell and detail read the bag page's script state, so each step polls rather than assuming
 * a tap took effect.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.ui.OptionMenu;
import com.melmelix.crown.ui.SlotScreen;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * From steps/items.txt: the toolbar's bag icon opens the bag; 使用 uses a potion; 左键 puts it in the
 * left quick slot, whose tap on the toolbar uses it again; 详情 shows an item's details, and the
 * details of the item asked for, also when an item is asked for a second time.
 */
@RunWith(MidpTestRunner.class)
public class BagTest {
    /**
     * Height of the bag page's button row; x picks the button: 40 is 使用, 120 is 左键, 270 is 详情.
     */
    private static final int BUTTON_Y = 233;

    @Test
    public void useQuickSlotDetails() throws Exception {
        Play play = new Play();
        GameServer server = Play.server();
        play.enterWorld("bag1", "Bagger");
        Item potion = (Item) GameConfig.flags.skillSlotList.elementAt(0);
        // The starting stack of 5 becomes 4 after the use from the bag and 3 after the use from
        // the quick slot.
        assertEquals(5, potion.stackCount);

        play.tapUntil(77, 450, () -> Play.shown("bag"));
        play.waitFor(500);
        // The first row's cells sit at x 30 and 60 with y 60, giving cells 0 and 1.
        play.tapUntil(30, 60, () -> cell() == 0);
        play.tap(40, BUTTON_Y);
        // the count and the hp come in one message, the hp last
        assertTrue(play.waitUntil(() -> potion.stackCount == 4 && GameConfig.flags.hp == 90, 3000));

        play.tapUntil(120, BUTTON_Y, () -> GameConfig.flags.leftQuickItem == potion);
        assertSame(potion, GameConfig.flags.leftQuickItem);
        play.tap(15, 10);
        assertTrue(play.waitUntil(() -> !UiManager.isPageOpen("bag"), 2000));
        play.tap(140, 398);
        assertTrue(play.waitUntil(() -> potion.stackCount == 3, 3000));
        // Both uses, from the bag and from the quick slot, reached the server as the same message.
        assertEquals("[use 红药水, use 红药水]", server.items.received.toString());

        play.tapUntil(77, 450, () -> Play.shown("bag"));
        play.waitFor(500);
        detail(play, 30, 0, "恢复50点生命");
        detail(play, 60, 1, "恢复30点法力");
        // Asking for cell 0 again after cell 1 checks that the detail follows the selection and
        // not the last answer.
        detail(play, 30, 0, "恢复50点生命");

        // 详情 shows 蓝药水 also after a hover tip has asked for its description (answered first)
        Item blue = (Item) GameConfig.flags.skillSlotList.elementAt(1);
        Item tip = new Item();
        tip.typeId = blue.typeId;
        tip.serial = blue.serial;
        tip.type = 1;
        assertTrue(play.waitUntil(() -> tip.getDescription().contains("恢复30点法力"), 5000));
        detail(play, 60, 1, "恢复30点法力");

        // once the server grows the bag (24 to 36 cells), a tap on its new fourth row selects that empty cell
        GameConfig.flags.bagSize = 36;
        GameConfig.flags.bagSizeChanged = true;
        // y 150 lies in the fourth row, which exists only at 36 cells; that cell is empty, so the
        // selection reads -1.
        play.tapUntil(30, 150, () -> cell() == -1);
        server.stop();
    }

    /** The cell selected in the bag page's grid, -1 for none. */
    private static int cell() {
        return ((OptionMenu) Play.var("bag", "menu")).getBarIndex();
    }

    /** Selects the cell at x of the first row, taps 详情, checks the detail page, closes it. */
    private static void detail(Play play, int x, int cell, String text) {
        play.tapUntil(x, 60, () -> cell() == cell);
        play.tapUntil(270, BUTTON_Y, () -> Play.shown("itemdetail"));
        assertTrue(SlotScreen.titleText, SlotScreen.titleText.contains(text));
        play.tap(15, 10);
        play.waitUntil(() -> !UiManager.isPageOpen("itemdetail"), 2000);
        play.waitFor(300);
    }
}
