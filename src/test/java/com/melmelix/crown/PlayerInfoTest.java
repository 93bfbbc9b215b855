/*
 * Drives the player-info page from a fresh world entry: the sheet is opened, two ability points go
 * to the first attribute and are confirmed, then the first title is worn. Both the client fields
 * and the stub server's request log are checked. Every step taps until the screen's own state
 * changes, so a tap that lands while a page is still opening is simply repeated. The server log is
 * compared once, at the end, because it holds both requests in order.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.LabeledEntry;
import com.melmelix.crown.ui.AttributeUpgradeScreen;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * From steps/items.txt: the portrait opens the character sheet; two points go to 力量 and are
 * taken by the server (21.99); 戴上称号 wears the title (21.100).
 */
@RunWith(MidpTestRunner.class)
public class PlayerInfoTest {
    @Test
    public void pointsAndTitle() throws Exception {
        Play play = new Play();
        GameServer server = Play.server();
        play.enterWorld("pi1", "Sage");
        // The world starts the hero with five points, so the drop from 5 to 3 below shows that
        // exactly the two raised points were taken.
        assertEquals(5, GameConfig.flags.abilityPoints);
        play.tapUntil(25, 25, () -> Play.shown("playerinfo"));
        play.waitFor(500);
        play.tapUntil(188, 12, () -> screen().getSelectedTab() == 3);
        // Each raise waits for its own value, 1 and then 2, so a retried tap cannot pass the check
        // in between unnoticed.
        play.tapUntil(250, 113, () -> screen().getAttrValues()[0] == 1);
        play.tapUntil(250, 113, () -> screen().getAttrValues()[0] == 2);
        // This is a single tap rather than tapUntil, because the confirm must reach the server
        // once: the final log holds only one "points 2". The wait after it gives the answer up to
        // 3 s.
        play.tap(160, 452);
        assertTrue(play.waitUntil(() -> GameConfig.flags.abilityPoints == 3, 3000));
        assertEquals(2, GameConfig.flags.stat1);

        play.tapUntil(150, 12, () -> screen().getSelectedTab() == 2);
        play.tap(100, 240);
        play.tapUntil(80, 202, () -> ((LabeledEntry) GameConfig.flags.titles.elementAt(0)).enabled);
        play.waitFor(1000);
        assertTrue(((LabeledEntry) GameConfig.flags.titles.elementAt(0)).enabled);
        assertTrue(play.waitUntil(() -> server.items.received.size() == 2, 3000));
        assertEquals("[points 2, title 1 true]", server.items.received.toString());
        server.stop();
    }

    /** The character sheet of the playerinfo page. */
    private static AttributeUpgradeScreen screen() {
        // The screen is read afresh on every call, so each condition above sees the screen the
        // page holds at that moment.
        return (AttributeUpgradeScreen) Play.var("playerinfo", "screen");
    }
}
