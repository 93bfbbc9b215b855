/*
 * Puts a sword on from the bag and takes it off again from the equipment page, checking the hero's
 * state and the server's item log at each step. The bag goes bag page, menu bar index 2, item tap.
 * The client must then show the weapon in slot 6, set the look, and get the bag back with five
 * entries. The equipment page works the other way: slot 6 empty, look reset to -1, the sword
 * appended as the sixth bag entry. Both steps must reach the server in order.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.ItemInfo;
import com.melmelix.crown.ui.OptionMenu;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * From steps/items.txt: a sword used in the bag is worn (21.1 type 10: slot 6 and the
 * look); the equipment page shows it, and 卸下 takes it off (21.21 resets the look) into the bag.
 */
@RunWith(MidpTestRunner.class)
public class EquipmentTest {
    @Test
    public void putOnTakeOff() throws Exception {
        Play play = new Play();
        GameServer server = Play.server();
        play.enterWorld("eq1", "Knight");
        // Retries the toolbar tap until the bag page's script has started, since an earlier tap
        // would reach the map instead.
        play.tapUntil(77, 450, () -> Play.shown("bag"));
        play.waitFor(500);
        play.tapUntil(93, 60, () -> ((OptionMenu) Play.var("bag", "menu")).getBarIndex() == 2);
        play.tap(40, 233);
        // The slot key is boxed as a Byte because an Integer 6 is not equal to a Byte 6 as a map
        // key, and the lookups would miss.
        Byte weapon = Byte.valueOf((byte) 6);
        assertTrue(play.waitUntil(() -> GameConfig.flags.statusByType.get(weapon) != null, 3000));
        assertEquals("铁剑", ((ItemInfo) GameConfig.flags.statusByType.get(weapon)).name);
        // the bag (21.85) comes in its own message after the look
        assertTrue(play.waitUntil(() -> GameConfig.flags.skillSlotList.size() == 5, 3000));
        // Any non-negative look id passes; only the reset value -1 is checked exactly, after
        // taking the sword off.
        assertTrue(GameConfig.flags.hatId >= 0);
        play.tap(15, 10);
        // The bag and any dialog must be gone before the toolbar tap below, or the tap lands on
        // them.
        assertTrue(play.waitUntil(() -> !UiManager.isPageOpen("bag") && !com.melmelix.crown.ui.DialogBox.isShowing(), 5000));

        play.tapUntil(163, 450, () -> Play.shown("equipment"));
        play.waitFor(500);
        play.tapUntil(217, 93, () -> ((OptionMenu) Play.var("equipment", "menu")).getBarIndex() == 6);
        play.tap(160, 450);
        assertTrue(play.waitUntil(() -> GameConfig.flags.statusByType.get(weapon) == null, 3000));
        assertTrue(play.waitUntil(() -> GameConfig.flags.skillSlotList.size() == 6, 3000));
        assertEquals(-1, GameConfig.flags.hatId);
        // The removed sword is appended, so it is the last of the six entries, not the first.
        Item last = (Item) GameConfig.flags.skillSlotList.lastElement();
        assertEquals("铁剑", last.name);
        // The server logs requests in arrival order, so the string also proves that use came
        // before unequip.
        assertEquals("[use 铁剑, unequip 铁剑]", server.items.received.toString());
        server.stop();
    }
}
