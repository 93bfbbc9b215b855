/*
 * Has the hero walk next to two NPCs and tap them, checking the talk request in the stub server's
 * raw message log. The chief's talk opens npctalk: the first option brings a reply dialog and the
 * second closes the page. The merchant's talk is refused, and afterwards the hero must still be
 * free to walk. Taps are given in world pixels and turned into screen pixels by tapWorld, using
 * the camera at that moment.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.actor.Npc;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * From the start (steps/talk.txt): the hero walks up to the village chief, a tap on him
 * talks (20.65), his words and options show in the page npctalk; one option brings a reply, the
 * other ends the talk. An NPC the server refuses (an error on 20.65) ends the talk too.
 */
@RunWith(MidpTestRunner.class)
public class TalkTest {
    private final Play play = new Play();

    /** Taps the map at a world pixel: the screen shows the world less the camera. */
    private void tapWorld(int x, int y) {
        // For example, with mapX 100 a world x of 228 is tapped at screen x 128.
        play.tap(x - MapManager.mapX, y - MapManager.getMapY());
    }

    /** Whether the server received this message with this first int. */
    private boolean received(GameServer server, int major, int minor, int first) {
        for (byte[] m : server.received) {
            // The first two bytes give the message kind. The first int is read big-endian from
            // bytes 7 to 10, and messages shorter than 11 bytes are skipped. All but the top byte
            // are masked to 0-255 so sign extension cannot spill over. For example, bytes 0, 0, 0,
            // 0xC9 give 201, where an unmasked 0xC9 would give -55.
            if (m[0] == major && m[1] == minor && m.length >= 11
                    && (m[7] << 24 | (m[8] & 255) << 16 | (m[9] & 255) << 8 | m[10] & 255) == first) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void talkToTheChief() throws Exception {
        GameServer server = Play.server();
        play.enterWorld("talker", "Bob");
        // Both the chief, found by id 201, and the end of loading are required before the world is
        // tapped.
        assertTrue("town", play.waitUntil(() -> MapManager.find(201) != null && !UiManager.isPageOpen("loading"), 10000));
        // the welcome dialog passes
        play.waitFor(3000);
        Npc chief = MapManager.find(201);
        // Tapping next to him walks the hero there, and interactTarget becomes the chief on
        // arrival.
        tapWorld(128, 256);
        assertTrue("beside the chief", play.waitUntil(() -> GameConfig.flags.interactTarget == chief, 8000));

        // a tap on him talks: 20.65, the page npctalk shows his words and options; the talk is over
        tapWorld(chief.posX + 8, chief.posY - 8);
        // activeNpc going back to null shows the client has ended the talk state while the page
        // stays up.
        assertTrue("talk page", play.waitUntil(() -> Play.shown("npctalk") && Npc.activeNpc == null, 5000));
        assertTrue(received(server, 20, 65, 201));
        play.waitFor(500);

        // 打听消息: a reply in a dialog, which a tap beside it closes
        play.tap(160, 170);
        assertTrue("reply", play.waitUntil(() -> UiManager.currentDialog != null, 3000));
        play.tapUntil(160, 320, () -> UiManager.currentDialog == null);
        // 告辞: the server closes the page (20.50 "close"); chat stays
        play.tap(160, 205);
        assertTrue("talk closed", play.waitUntil(() -> !UiManager.isPageOpen("npctalk"), 3000));
        assertTrue(UiManager.isPageOpen("chat"));

        // the merchant has nothing to say: the error on 20.65 ends the talk, the hero walks again
        Npc merchant = MapManager.find(202);
        tapWorld(240, 240);
        assertTrue("beside the merchant", play.waitUntil(() -> GameConfig.flags.interactTarget == merchant, 8000));
        tapWorld(merchant.posX + 8, merchant.posY - 8);
        // with the other player near too, the tap opens the nearby list, the merchant first: fire
        // picks him
        play.waitUntil(() -> received(server, 20, 65, 202) || MapManager.playerSprite != null, 3000);
        // Either outcome of the wait above is allowed. If the request already went out, no key is
        // pressed; otherwise key 5 picks the first row of the list.
        if (MapManager.playerSprite != null) {
            play.key(5);
        }
        assertTrue(play.waitUntil(() -> received(server, 20, 65, 202), 3000));
        assertTrue("talk ended", play.waitUntil(() -> Npc.activeNpc == null, 3000));
        tapWorld(240, 288);
        // posY reaching 288 shows that walking is not blocked after the refused talk.
        assertTrue("walks", play.waitUntil(() -> GameConfig.flags.posY == 288, 5000));
        assertEquals(false, UiManager.isPageOpen("npctalk"));
        server.stop();
    }
}
