package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.actor.Player;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.SlotManager;
import com.melmelix.crown.battle.ItemInfo;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.ui.ChatState;
import com.melmelix.crown.ui.StableScreen;
import com.melmelix.crown.ui2.Menu;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * From the world: the mounts (toolbar), and with the walker (World.java):
 * a face-to-face trade and a whisper (his player menu), a team (nearby players, team page), and a
 * wedding after a divorce (partner page, his player menu).
 */
@RunWith(MidpTestRunner.class)
public class SocialTest {
    private Play play;

    /**
     * Waits for the walker to come into town anew: he stays for his five steps (a step with each
     * of the client's polls, 1.5 to 3 s apart), then is gone for one, so what is asked of him from
     * now on finds him there.
     */
    private void walkerArrives() {
        assertTrue(play.waitUntil(() -> MapManager.netPlayers.size() == 0, 20000));
        assertTrue(play.waitUntil(() -> MapManager.netPlayers.size() > 0, 8000));
    }

    /** From the social tab: nearby players, the first row (the walker, once he is in town), 菜单. */
    private void playerMenu() {
        walkerArrives();
        play.tapUntil(34, 454, () -> Play.shown("roundplayer"));
        play.tap(60, 72);
        play.tapUntil(160, 462, () -> Play.shown("playermenu"));
    }

    /** The notice that the answer shows, tapped away outside it. */
    private void dismiss() {
        assertTrue(play.waitUntil(() -> UiManager.currentDialog != null, 3000));
        play.tapUntil(160, 100, () -> UiManager.currentDialog == null);
    }

    /** The mount selected on the ride page, or null. */
    private static Item horse() {
        return ((StableScreen) Play.var("ride", "screen")).getSelectedHorse();
    }
    private ItemInfo ridden() {
        return (ItemInfo) GameConfig.flags.statusByType.get(Byte.valueOf((byte) 10));
    }

    @Test
    public void social() throws Exception {
        play = new Play();
        GameServer server = Play.server();
        try {
            play.enterWorld("social1", "Social");
            assertTrue(MapManager.mapLoaded);
            Player hero = GameConfig.flags;
            // the mount icon; the first row is the newest mount; 喂食 (21.36), 骑乘 (21.30 -> worn
            // slot 10, shown on the hero), 下乘 (21.20 slot 10 -> 21.21)
            play.tapUntil(205, 454, () -> Play.shown("ride"));
            play.tapUntil(60, 45, () -> horse() != null);
            Object unfed = Play.var("ride", "screen");
            play.tap(60, 454);
            // the page builds its screen again once the answer is in; then the mount is selected anew
            assertTrue(play.waitUntil(() -> server.items.received.contains("feed 大黑马")
                    && Play.var("ride", "screen") != unfed, 5000));
            play.tapUntil(60, 45, () -> horse() != null);
            play.tap(160, 454);
            assertTrue(play.waitUntil(() -> ridden() != null, 3000));
            assertEquals("大黑马", ridden().name);
            assertEquals(8, ridden().tier);
            assertTrue(play.waitUntil(() -> hero.weaponSlot != -1, 3000));
            play.tapUntil(265, 454, () -> ridden() == null);
            dismiss();
            play.key(7);
            assertTrue(play.waitUntil(() -> !UiManager.isPageOpen("ride"), 3000));

            // trade: the walker's menu (nearby players, 菜单), 交易: his 狼牙 is put up (28.28, 28.29);
            // a bag cell (two taps: focus, select) and 放入 offer 红药水 (28.29), then 蓝药水; 确定 closes
            // the deal (28.30 -> 28.81, the bag)
            play.tapUntil(286, 411, () -> Play.tab() == 3);
            playerMenu();
            play.tapUntil(160, 142, () -> Play.shown("f2ftrade"));
            assertTrue(play.waitUntil(() -> SlotManager.lowerSlots.size() == 1, 3000));
            play.tapUntil(21, 158, () -> Menu.getCurrent() == SlotManager.listener);
            play.tapUntil(21, 158, () -> SlotManager.listener.getSelected() == 0);
            play.tap(55, 441);
            assertTrue(play.waitUntil(() -> SlotManager.upperSlots.size() == 1, 3000));
            assertEquals("红药水", ((Item) SlotManager.upperSlots.elementAt(0)).name);
            assertTrue("the offered cell is marked", SlotManager.listener.isCellEnabled(0));
            // the hero's row 0 is emptied (28.29 with no thing): the next offer keeps its own row 1
            DataReader taken = new DataReader((byte) 28, (byte) 29);
            taken.writeInt(SlotManager.pageIndex);
            taken.writeBoolean(true);
            taken.writeBoolean(false);
            for (int i = 0; i < 4; i++) {
                taken.writeInt(0);
            }
            taken.encode();
            SlotManager.applyUpdate(taken);
            play.tapUntil(43, 158, () -> SlotManager.listener.getSelected() == 1);
            play.tapUntil(55, 441, () -> SlotManager.upperSlots.size() == 2);
            assertEquals("蓝药水", ((Item) SlotManager.upperSlots.elementAt(1)).name);
            play.tap(160, 441);
            assertTrue(play.waitUntil(() -> !UiManager.isPageOpen("f2ftrade"), 3000));
            assertTrue(play.waitUntil(() -> "狼牙".equals(((Item) hero.skillSlotList.lastElement()).name), 3000));
            assertEquals("铁剑", ((Item) hero.skillSlotList.elementAt(0)).name);
            dismiss();

            // the whisper: 私聊 in his menu opens the chat on its private tab, to him
            playerMenu();
            play.tap(160, 294);
            assertTrue(play.waitUntil(() -> "路人甲".equals(ChatState.privateTarget)
                    && UiManager.getLayer().topVisibleIndex() >= 0, 3000));
            play.key(7);
            assertTrue(play.waitUntil(() -> UiManager.getLayer().topVisibleIndex() == -1, 3000));

            // 组队 on the nearby list: a team the hero leads, the walker following (32.15,
            // 32.11); the team page's 离队 ends it (32.6 -> 32.7)
            walkerArrives();
            play.tapUntil(34, 454, () -> Play.shown("roundplayer"));
            play.tap(60, 72);
            play.tap(55, 462);
            assertTrue(play.waitUntil(() -> GameConfig.questList.isActive(), 3000));
            assertSame(hero, GameConfig.questList.current);
            assertTrue(play.waitUntil(() -> GameConfig.questList.front.size() == 1, 3000));
            play.tapUntil(249, 454, () -> Play.shown("teammenu"));
            play.tap(85, 462);
            assertTrue(play.waitUntil(() -> !GameConfig.questList.isActive(), 3000));
            play.key(7);
            assertTrue(play.waitUntil(() -> !UiManager.isPageOpen("teammenu"), 3000));

            // the partner page's 离婚, 是 (50.15 op 2 -> 50.16); then 求婚 in the walker's menu
            // (50.15 op 1 -> 50.6, 50.16); when he leaves the town his state says offline (50.8)
            play.tapUntil(163, 454, () -> Play.shown("partner"));
            assertTrue(play.waitUntil(() -> hero.partner != null, 3000));
            play.tapUntil(40, 462, () -> Boolean.TRUE.equals(Play.var("partner", "asking")));
            play.tap(85, 271);
            assertTrue(play.waitUntil(() -> hero.partner == null, 3000));
            dismiss();
            play.key(7);
            assertTrue(play.waitUntil(() -> !UiManager.isPageOpen("partner"), 3000));
            playerMenu();
            play.tap(160, 218);
            assertTrue(play.waitUntil(() -> hero.partner != null, 3000));
            assertEquals("路人甲", hero.partner.getIcon());
            assertTrue(hero.partner.isEnabled());
            assertTrue(play.waitUntil(() -> !hero.partner.isEnabled(), 25000));
        } finally {
            server.stop();
        }
    }
}
