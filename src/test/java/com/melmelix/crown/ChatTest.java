/*
 * Checks the chat round trip in the game: the '0' key reveals the already open chat page, the
 * world tab takes a line, the server sees exactly one 22.1 whose fields are read back in order,
 * and the echoed line reaches the scroller drawn over the map. sent counts outgoing chat messages
 * in the stub's log, and lastLine reads the newest scroller entry.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.ui.ChatScreen;
import com.melmelix.crown.ui.ChatState;
import com.melmelix.crown.ui.TextPager;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * From steps/chat.txt: in the game, '0' shows the chat page; on the world tab an empty line is
 * refused, a typed one with an emote goes out as 22.1 (channel -1) and comes back to the tab and
 * the scroller over the map; soft-R hides the page again.
 */
@RunWith(MidpTestRunner.class)
public class ChatTest {
    private int sent(GameServer server) {
        int n = 0;
        for (byte[] m : server.received) {
            // Bytes 0 and 1 are each message's major and minor.
            n += m[0] == 22 && m[1] == 1 ? 1 : 0;
        }
        return n;
    }

    /** The last line of the scroller. */
    private static String lastLine() {
        // Holds the log's lock while taking the last pager and its first line.
        synchronized (ChatState.messageLog) {
            return ((TextPager) ChatState.messageLog.lastElement()).lines[0];
        }
    }

    @Test
    public void worldLine() throws Exception {
        Play play = new Play();
        GameServer server = Play.server();
        play.enterWorld("hero1", "Alice");
        assertTrue("chat page kept", UiManager.isPageOpen("chat"));
        // 48 is the character code of '0'.
        play.key(48);
        // topVisibleIndex goes from -1 to 0 when the page shows, and back to -1 once the page is
        // hidden at the end.
        assertTrue("the chat page blocks the map", play.waitUntil(() -> UiManager.getLayer().topVisibleIndex() == 0, 3000));
        play.tapUntil(100, 12, () -> ((ChatScreen) Play.var("chat", "screen")).getTabIndex() == 1);
        // (255, 98) is the send button, tapped first with the line still empty.
        play.tap(255, 98);
        play.waitFor(1000);
        assertEquals("an empty line is refused", 0, sent(server));
        play.type("大家好#1*");
        play.tap(255, 98);
        assertTrue(play.waitUntil(() -> sent(server) == 1, 3000));
        for (byte[] m : server.received) {
            if (m[0] == 22) {
                DataReader r = new DataReader(new DataInputStream(new ByteArrayInputStream(m)));
                // Fields in order: an int, a string, the channel int -1, a string, then the text
                // as typed, with the emote code included.
                r.readInt();
                r.readString();
                assertEquals(-1, r.readInt());
                r.readString();
                assertEquals("大家好#1*", r.readString());
            }
        }
        // The echo arrives as the sender's name, a full-width colon, then the text.
        assertTrue("the line comes back", play.waitUntil(() -> lastLine().contains("Alice：大家好"), 5000));
        play.shot("shots/t-chat.png");
        play.key(7);
        assertTrue("hidden again", play.waitUntil(() -> UiManager.getLayer().topVisibleIndex() == -1, 3000));
        server.stop();
    }
}
