package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.SkillInfo;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Jobs 16 and 15 (steps/items.txt), the toolbar's third tab: the skill list gets its names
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
        play.tap(232, 410);
        play.tap(34, 450);
        assertTrue(play.waitUntil(() -> Play.shown("myskilltree"), 5000));
        SkillInfo first = (SkillInfo) GameConfig.flags.equipItems.elementAt(0);
        assertTrue(play.waitUntil(() -> "重击".equals(first.getName()), 3000));
        assertEquals(1, GameConfig.flags.skillPoints);
        play.tap(160, 455);
        assertTrue(play.waitUntil(() -> first.level == 2 && GameConfig.flags.skillPoints == 0, 5000));
        assertTrue(play.waitUntil(() -> UiManager.currentDialog == null, 3000));
        play.tap(160, 455);
        assertTrue("the error shows", play.waitUntil(() -> UiManager.currentDialog != null
                && UiManager.currentDialog.state != 0, 5000));
        assertEquals(2, first.level);
        assertEquals(0, GameConfig.flags.skillPoints);
        play.waitUntil(() -> UiManager.currentDialog == null, 5000);
        play.tap(15, 10);

        play.tap(77, 450);
        assertTrue(play.waitUntil(() -> Play.shown("itemskill"), 5000));
        play.waitFor(1000);
        play.tap(40, 445);
        assertTrue(play.waitUntil(() -> GameConfig.flags.skillSlotList.size() == 7, 3000));
        assertEquals("铜剑", ((Item) GameConfig.flags.skillSlotList.lastElement()).name);
        play.tap(15, 10);

        play.tap(120, 450);
        assertTrue(play.waitUntil(() -> Play.shown("compounditem"), 5000));
        play.waitFor(1000);
        assertEquals("[train 301, train 301, craft list 0, craft 401, craft list 3]", server.items.received.toString());
        server.stop();
    }
}
