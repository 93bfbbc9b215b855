/*
 * Walks one hero through several world panels in a single session, sharing the server, the Play
 * driver and the hero state. Each section opens a page, checks what the game did with the server's
 * answers, and closes it with close() before the next. Quest and pet steps read the hero's lists.
 * The top-up steps read ConnectTask's charge records and mark the order paid on the server between
 * checks. The try/finally stops the server whichever assertion fails.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.actor.Player;
import com.melmelix.crown.actor.Stage;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Point;
import com.melmelix.crown.battle.Quest;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.ui.PetPanel;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Panels from the world, as the player opens them: the quest accepted at
 * enter (its NPC marked, done by walking to its step), the task list ('5'; the quest given up),
 * the pet (toolbar; its details asked for by the panel), the partner, the friend list, and a
 * top-up order that the billing stand-in keeps unpaid until the test itself marks it paid.
 */
@RunWith(MidpTestRunner.class)
public class PanelsTest {
    /**
     * Kept in a field so opens() and close() can use it; it is set at the start of the test.
     */
    private Play play;

    private boolean opens(String page) {
        return play.waitUntil(() -> Play.shown(page), 5000);
    }

    /** Soft-R once no dialog is shown (a dialog takes the key); again once if the page stays. */
    private void close(String page) {
        play.waitUntil(() -> UiManager.currentDialog == null, 3000);
        play.key(7);
        // One extra soft key press only, when the first was taken before the page could react.
        if (!play.waitUntil(() -> !UiManager.isPageOpen(page), 5000)) {
            play.key(7);
        }
        assertTrue(play.waitUntil(() -> !UiManager.isPageOpen(page), 5000));
    }

    @Test
    public void panels() throws Exception {
        play = new Play();
        GameServer server = Play.server();
        try {
            play.enterWorld("panel1", "Panel");
            assertTrue("the world is loaded", MapManager.mapLoaded);
            // GameConfig.flags is the hero, whose quests, pets and partner the checks below read.
            Player hero = GameConfig.flags;
            // quest 1 came at enter, its NPC marked (20.9); walking to its step completes it
            // (21.92 -> 20.12 step and quest, 20.9 hand-in marker), which offers the way back (取消)
            Quest quest = hero.findCompanion(1);
            assertEquals("初入江湖", quest.name);
            // The NPC object with id 201 carries the quest marker in direction2: 2 once the quest
            // is accepted, 3 once it can be handed in.
            assertTrue(play.waitUntil(() -> MapManager.find(201).direction2 == 2, 3000));
            play.tap(310, 160);
            // Walking to the step can take a while, hence 12 s for the quest level to reach 3.
            assertTrue(play.waitUntil(() -> quest.level == 3, 12000));
            assertEquals(3, quest.findStep(1).stepState);
            assertTrue(play.waitUntil(() -> MapManager.find(201).direction2 == 3, 3000));
            assertTrue(play.waitUntil(() -> UiManager.currentDialog != null, 3000));
            play.tap(220, 270);
            assertTrue(play.waitUntil(() -> UiManager.currentDialog == null, 3000));
            // '5' lists it; 放弃 and 是 give it up (20.3 -> 20.2 remove)
            play.key(53);
            assertTrue(opens("tasklist"));
            // The script's asking flag turns true once the give-up button has put the question up;
            // only then is the answer tapped.
            play.tapUntil(80, 450, () -> Boolean.TRUE.equals(Play.var("tasklist", "asking")));
            play.tap(85, 271);
            assertTrue(play.waitUntil(() -> hero.findCompanion(1) == null, 3000));
            close("tasklist");
            // the pet icon; the info tab makes the panel ask for the details (46.1 -> 46.2)
            play.tapUntil(248, 454, () -> Play.shown("pet"));
            play.tap(80, 20);
            // hasExtended turns true on the first pet once the details the info tab asked for have
            // arrived.
            assertTrue(play.waitUntil(() -> ((Stage) hero.skills.elementAt(0)).hasExtended, 3000));
            close("pet");
            // with an empty row chosen, the arrow right of the tabs keeps the first tab and says why
            play.tapUntil(248, 454, () -> Play.shown("pet"));
            Object panel = Play.var("pet", "screen");
            // Row index 1 is the empty row chosen for the check below.
            play.tapUntil(160, 185, () -> Play.field(PetPanel.class, "selectedIndex", panel).equals(1));
            // Three taps on the arrow: with no pet behind the row, none of them may move the tab
            // off 0.
            for (int i = 0; i < 3; i++) {
                play.tap(310, 10);
            }
            assertTrue(play.waitUntil(() -> "您选择的宠物不存在。".equals(Play.dialog()), 3000));
            assertEquals(0, Play.field(PetPanel.class, "selectedTab", panel));
            play.tapUntil(160, 271, () -> UiManager.currentDialog == null);
            close("pet");
            // top-up: order 10 (28.80); the check (28.82 -> 28.81) finds it unpaid, then paid
            play.tapUntil(38, 454, () -> Play.shown("addvalue"));
            play.tap(80, 450);
            // One charge record and the order's dialog must both be there before the record is
            // read.
            assertTrue(play.waitUntil(() -> ConnectTask.chargeRecords.size() == 1 && UiManager.currentDialog != null, 5000));
            // The order's x is its number, passed to the server below; its y turns to 1 once a
            // check finds it paid.
            Point order = (Point) ConnectTask.chargeRecords.elementAt(0);
            play.tapUntil(160, 271, () -> UiManager.currentDialog == null);
            close("addvalue");
            // Marked paid on the server only after the first check has found it unpaid, so both
            // answers are seen.
            server.panels.setPaid(order.x);
            play.tapUntil(87, 411, () -> Play.tab() == 1);
            play.tapUntil(77, 454, () -> Play.shown("chargecheck"));
            // the answer's notice (a dialog that takes the keys) is closed first
            assertTrue(play.waitUntil(() -> order.y == 1 && UiManager.currentDialog != null, 3000));
            play.tapUntil(160, 271, () -> UiManager.currentDialog == null);
            close("chargecheck");
            // the orders kept on leaving the game are read back at the next start
            ConnectTask.saveChargeRecords();
            ConnectTask.chargeRecords.removeAllElements();
            // The load runs on a daemon thread, which cannot keep the JVM alive if it hangs; join
            // caps the wait at 10 s.
            Thread load = new Thread(ConnectTask::loadChargeRecords);
            load.setDaemon(true);
            load.start();
            load.join(10000);
            assertEquals(1, ConnectTask.chargeRecords.size());
            Point kept = (Point) ConnectTask.chargeRecords.elementAt(0);
            assertEquals(order.x, kept.x);
            assertEquals(order.y, kept.y);
            // the social tab's partner (50.5 -> 50.6) and friend list (32.1)
            play.tapUntil(286, 411, () -> Play.tab() == 3);
            play.tapUntil(162, 454, () -> Play.shown("partner"));
            // The partner is filled in from the server's answer, so the test waits for it rather
            // than reading it at once.
            assertTrue(play.waitUntil(() -> hero.partner != null, 3000));
            assertEquals("小红", hero.partner.getIcon());
            close("partner");
            play.tapUntil(77, 454, () -> Play.shown("friendlist"));
            close("friendlist");
        } finally {
            server.stop();
        }
    }
}
