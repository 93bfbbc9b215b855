/*
 * Walks the toolbar's third tab through three pages in turn. On the skill tree, training is done
 * once with success and once with refusal. On the forge, the weapon list arrives, a weapon is
 * crafted and a row is selected. Last comes the compose page. Each page is closed with the tap at
 * (15, 10) before the next one opens. All five requests are checked together at the end against
 * the stub server's ordered log.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.SkillInfo;
import com.melmelix.crown.ui.CraftMenu;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Skills and crafting (steps/items.txt), the toolbar's third tab: the skill list gets its names
 * (21.97 / 21.98); 训练 raises the selected skill's level and spends the one skill point (42.6),
 * a second time shows the server's error and changes nothing; forging lists the weapons tab (21.72) and makes the first one (21.73) into
 * the bag; compose lists its own list (21.72, 3).
 */
@RunWith(MidpTestRunner.class)
public class SkillsCraftTest {
    @Test
    public void skillsForgeCompose() throws Exception {
        Play play = new Play();
        GameServer server = Play.server();
        play.enterWorld("sk1", "Smith");
        play.tapUntil(232, 410, () -> Play.tab() == 2);
        play.tapUntil(34, 450, () -> Play.shown("myskilltree"));
        // The skill list is read from equipItems. The wait gives the first entry's name time to
        // arrive from the server.
        SkillInfo first = (SkillInfo) GameConfig.flags.equipItems.elementAt(0);
        assertTrue(play.waitUntil(() -> "重击".equals(first.getName()), 3000));
        assertEquals(1, GameConfig.flags.skillPoints);
        // The first training has to move the level to 2 and the points from 1 to 0 together. The
        // notice it brings is then awaited until it closes.
        play.tapUntil(160, 455, () -> first.level == 2 && GameConfig.flags.skillPoints == 0);
        assertTrue(play.waitUntil(() -> UiManager.currentDialog == null, 3000));
        // The second press has no point left. The condition waits for a dialog whose state is
        // non-zero, and the asserts after it show that level and points are unchanged.
        play.tapUntil(160, 455, () -> UiManager.currentDialog != null && UiManager.currentDialog.state != 0);
        assertEquals(2, first.level);
        assertEquals(0, GameConfig.flags.skillPoints);
        // No tap is given here. The dialog is allowed up to 10 s to go away before the page is
        // closed.
        assertTrue(play.waitUntil(() -> UiManager.currentDialog == null, 10000));
        play.tapUntil(15, 10, () -> !UiManager.isPageOpen("myskilltree"));

        play.tapUntil(77, 450, () -> Play.shown("itemskill"));
        play.waitFor(1000);
        play.tap(40, 445);
        // The bag reaching seven items, with 铜剑 as the last one, shows that the crafted weapon was
        // appended.
        assertTrue(play.waitUntil(() -> GameConfig.flags.skillSlotList.size() == 7, 3000));
        assertEquals("铜剑", ((Item) GameConfig.flags.skillSlotList.lastElement()).name);
        // a tap on the lower part of the third row (drawn at y 101-126) selects the third weapon
        play.tapUntil(100, 123, () -> "铁剑".equals(((CraftMenu) Play.var("itemskill", "menu")).getSelectedName()));
        play.tapUntil(15, 10, () -> !UiManager.isPageOpen("itemskill"));

        play.tapUntil(120, 450, () -> Play.shown("compounditem"));
        // The log is compared only after five entries are in, since the compose page's list
        // request may still be on its way when the page shows.
        assertTrue(play.waitUntil(() -> server.items.received.size() == 5, 3000));
        assertEquals("[train 301, train 301, craft list 0, craft 401, craft list 3]", server.items.received.toString());
        server.stop();
    }
}
