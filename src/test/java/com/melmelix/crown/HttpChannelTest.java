/*
 * Checks the login round trip over the HTTP channel, byte for byte, and the way back after the
 * connection is lost. The test logs in until the character page has started and HttpChannel is the
 * active handler. It rebuilds the expected login frame with DataReader and compares it to what the
 * server got. It then stops the server and follows the relogin page back to login.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net.HttpChannel;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The login message goes through net.HttpChannel (HOGP frame over HTTP) to the server on
 * 127.0.0.1 and arrives whole; the server's reply reaches the login page's handler, which opens
 * the character page. When the server goes away, the channel's failure leads to the relogin page
 * and from there back to the login page.
 */
@RunWith(MidpTestRunner.class)
public class HttpChannelTest {
    @Test
    public void loginThereAndBack() throws Exception {
        Play play = new Play();
        GameServer server = Play.server();
        assertTrue(play.waitUntil(() -> Play.shown("login"), 8000));
        play.fill(180, 170, "账号1");
        play.fill(180, 210, "pw");
        play.logIn();
        assertTrue("reply handled", play.waitUntil(() -> Play.shown("character"), 5000));
        // Only a reply that came through HttpChannel leaves it as the active handler; another
        // channel class would fail here.
        assertTrue(ConnectTask.activeHandler instanceof HttpChannel);

        // Builds the frame the client should have sent: major 10, minor 1, the account then the
        // password, encoded the same way.
        DataReader sent = new DataReader((byte) 10, (byte) 1);
        sent.writeString("账号1");
        sent.writeString("pw");
        sent.encode();
        // Takes the first 10.1 message the server received; orElse(null) turns a missing login
        // into an assertion failure rather than an exception.
        assertArrayEquals(sent.data, server.received.stream().filter(m -> m[0] == 10 && m[1] == 1).findFirst().orElse(null));

        // the server goes away: the channel fails, the relogin page says so, its button leads back
        // to the login page
        server.stop();
        assertTrue("relogin page", play.waitUntil(() -> Play.shown("relogin"), 10000));
        // The failed channel clears the active handler, so nothing is left sending to the dead
        // server.
        assertNull(ConnectTask.activeHandler);
        play.waitFor(500);
        play.tap(85, 271);
        assertTrue(play.waitUntil(() -> !UiManager.isPageOpen("relogin") && UiManager.isPageOpen("login"), 5000));
        // The relogin button leads straight to login; the character page must not be left open
        // under it.
        assertFalse(UiManager.isPageOpen("character"));
    }
}
