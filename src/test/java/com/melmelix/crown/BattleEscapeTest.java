/*
 * Starts a battle by tapping the wolf, waits for the battle page, taps the 逃跑 button and checks
 * the aftermath: no experience, a cooldown of 1, the wolf still on the map, no win music and the
 * main music played last. The server is stopped in finally, so a failed wait does not leave it
 * running.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.actor.Npc;
import com.melmelix.crown.battle.BattleManager;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The battle's other way out: 逃跑 (24.10 command 3) ends the battle with no reward; the wolf stays on
 * the map and leaves the hero alone (cooldown) until he picks a fight himself.
 */
@RunWith(MidpTestRunner.class)
public class BattleEscapeTest {
    @Test
    public void escape() throws Exception {
        List<String> played = Play.sounds();
        Play play = new Play();
        GameServer server = Play.server();
        try {
            play.enterWorld("hero1", "Alice");
            Npc wolf = MapManager.find(206);
            // Offsets 8 pixels into the wolf's drawn position so the tap lands on it.
            play.tap(wolf.getScreenX() + 8, wolf.getScreenY() + 8);
            assertTrue("battle", play.waitUntil(() -> BattleManager.summonUnits != null
                    && Play.shown("battle"), 15000));
            // Gives the battle page time to accept input before the button is tapped.
            play.waitFor(1500);
            play.tap(267, 355);
            assertTrue("escaped", play.waitUntil(() -> BattleManager.battleState == -1
                    && !UiManager.isPageOpen("battle"), 20000));
            assertEquals(0, GameConfig.flags.exp);
            assertEquals(1, GameConfig.flags.cooldown);
            assertNotNull("the wolf stays", MapManager.find(206));
            assertFalse(played.contains("win.mid"));
            assertEquals("main.mid", played.get(played.size() - 1));
        } finally {
            server.stop();
        }
    }
}
