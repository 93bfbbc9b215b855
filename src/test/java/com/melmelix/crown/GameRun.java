package com.melmelix.crown;

import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;


/**
 * The start command: runs the game against the server stand-in and follows the steps file named
 * by -Dsteps (see README). Left out of the plain test run.
 */
@RunWith(MidpTestRunner.class)
public class GameRun {
    @Test
    public void play() throws Exception {
        Play play = new Play();
        GameServer server = Play.server();
        try {
            play.run(System.getProperty("steps", "steps/login.txt"));
        } finally {
            server.stop();
        }
    }
}
