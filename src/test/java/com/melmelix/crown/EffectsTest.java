/*
 * Enters the town and waits for two assets fetched from the server: the marker animation in the
 * resource cache under /levelup.act, and icon 900 in the item icon table. Between the two waits it
 * checks that the particle emitter exists. A screenshot records the result, and the server is
 * stopped in finally.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.battle.Item;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Entering the town brings a marker whose animation the client lacks (asked for with
 * 20.20, sent as a bundle in 20.21) and falling particles whose icon comes with 21.56.
 */
@RunWith(MidpTestRunner.class)
public class EffectsTest {
    @Test
    public void markerAndParticles() throws Exception {
        Play play = new Play();
        GameServer server = Play.server();
        try {
            play.enterWorld("hero1", "Alice");
            assertTrue("bundle", play.waitUntil(() -> GameCanvas.resourceCache.get("/levelup.act") != null, 10000));
            assertNotNull(GameCanvas.particleEmiter);
            assertTrue("particle icon", play.waitUntil(() -> Item.iconImages.get(900) != null, 10000));
            play.shot("shots/effects.png");
        } finally {
            server.stop();
        }
    }
}
