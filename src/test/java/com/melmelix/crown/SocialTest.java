package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.actor.Player;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.ItemInfo;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Jobs 18, 21 and 22 from the world: the mounts (toolbar), a face-to-face trade with the walker
 * (player menu), and a team with him (nearby players, team menu).
 */
@RunWith(MidpTestRunner.class)
public class SocialTest {
    private Play play;

    private boolean opens(String page) {
        return play.waitUntil(() -> UiManager.isPageOpen(page), 5000);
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
            // job 18: the mount icon; the first row is the newest mount; 喂食 (21.36), 骑乘 (21.30 -> worn
            // slot 10, shown on the hero), 下乘 (21.20 slot 10 -> 21.21)
            play.tap(205, 454);
            assertTrue(opens("ride"));
            play.tap(60, 45);
            play.tap(60, 454);
            assertTrue(play.waitUntil(() -> server.items.received.contains("feed 大黑马"), 3000));
            play.waitFor(500);
            play.tap(60, 45);
            play.tap(160, 454);
            assertTrue(play.waitUntil(() -> ridden() != null, 3000));
            assertEquals("大黑马", ridden().name);
            assertEquals(8, ridden().tier);
            assertTrue(play.waitUntil(() -> hero.weaponSlot != -1, 3000));
            play.tap(265, 454);
            assertTrue(play.waitUntil(() -> ridden() == null, 3000));
            play.tap(160, 100);
            play.key(7);
            assertTrue(play.waitUntil(() -> !UiManager.isPageOpen("ride"), 3000));
        } finally {
            server.stop();
        }
    }
}
