/*
 * Runs the whole game from a steps file under the test runner, for manual sessions rather than
 * assertions. Sounds are hooked up first. Then either the local server is started, or, with no
 * server, the client is pointed at the same port. The server is always stopped at the end.
 */
package com.melmelix.crown;

import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;


/**
 * The start command: runs the game against the server stand-in and follows the steps file named
 * by -Dsteps (see README); -Dnoserver=true starts no server, so nothing listens on the port.
 * Left out of the plain test run.
 */
@RunWith(MidpTestRunner.class)
public class GameRun {
    @Test
    public void play() throws Exception {
        // Hooks up the sound assets before the activity starts, so the game's first player already
        // finds its media.
        Play.sounds();
        Play play = new Play();
        GameServer server = null;
        // Boolean.getBoolean is true only when the system property is exactly "true", case
        // ignored.
        if (Boolean.getBoolean("noserver")) {
            ConnectTask.baseUrl = "http://127.0.0.1:" + Integer.getInteger("port", 8350) + "/";
        } else {
            server = Play.server();
        }
        try {
            play.run(System.getProperty("steps", "steps/login.txt"));
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
