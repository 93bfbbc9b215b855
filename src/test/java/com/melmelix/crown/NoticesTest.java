/*
 * Pushes each kind of server notice while the hero is in the world and checks how the client shows
 * it. After entering, the test waits out the welcome, since a later dialog would otherwise be
 * replaced by it. Dialogs are read through Play.dialog, and the system line through the message
 * log. Each push waits for its own text before the next is sent.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * What the server pushes reaches the player in the game: a dialog (20.51) that closes
 * itself after its duration, one that stays, a server message (21.21 type 10), a tip
 * (21.51) and a system line for the scroller and the marquee.
 */
@RunWith(MidpTestRunner.class)
public class NoticesTest {
    @Test
    public void pushed() throws Exception {
        Play play = new Play();
        GameServer server = Play.server();
        // entering waits for the welcome: a dialog that closes after 3 s, then a system line
        play.enterWorld("hero1", "Alice");
        // A 1500 ms duration means the dialog closes itself, so the next wait gives it 3 s to go.
        server.notices.dialog("限时活动开始了", 1500);
        assertTrue(play.waitUntil(() -> "限时活动开始了".equals(Play.dialog()), 5000));
        assertTrue("1.5 s and it closes", play.waitUntil(() -> Play.dialog() == null, 3000));
        // A duration of 0 means no duration: the dialog stays until the player closes it.
        server.notices.dialog("服务器将于今晚维护", 0);
        assertTrue(play.waitUntil(() -> "服务器将于今晚维护".equals(Play.dialog()), 5000));
        // Waits 3.5 s, longer than the welcome's 3 s, then checks the dialog is still the same
        // text.
        play.waitFor(3500);
        assertEquals("no duration: it stays", "服务器将于今晚维护", Play.dialog());
        play.shot("shots/t-notice.png");
        server.notices.message("你的装备已修理");
        assertTrue(play.waitUntil(() -> "你的装备已修理".equals(Play.dialog()), 5000));
        server.notices.tip("组队打怪经验更多");
        assertTrue(play.waitUntil(() -> "组队打怪经验更多".equals(Play.dialog()), 5000));
        server.notices.system("双倍经验活动开始");
        // A system line does not show as a dialog; it is found by its text in the message log.
        assertTrue(play.waitUntil(() -> Play.logged("双倍经验活动开始"), 5000));
        server.stop();
    }
}
