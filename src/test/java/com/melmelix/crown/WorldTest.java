package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.melmelix.crown.actor.Npc2;
import com.melmelix.crown.actor.ObjectFinder;
import com.melmelix.crown.actor.Player;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * From the start (steps/world.txt): enter the town, the other player walks, a tap
 * walks the hero (a tap on water stops him at the shore), the position reaches the server, holding
 * the pointer steps him towards it, a portal takes him to the other map.
 */
@RunWith(MidpTestRunner.class)
public class WorldTest {
    private final Play play = new Play();
    private GameServer server;

    /** The last message of this kind the server received, rewound, or null. */
    private DataReader received(int major, int minor) throws IOException {
        DataReader last = null;
        for (byte[] m : server.received) {
            if (m[0] == major && m[1] == minor) {
                last = new DataReader(new DataInputStream(new ByteArrayInputStream(m)));
            }
        }
        return last;
    }

    /** Taps the map at a world pixel: the screen shows the world less the camera. */
    private void tapWorld(int x, int y) {
        play.tap(x - MapManager.mapX, y - MapManager.getMapY());
    }

    @Test
    public void enterWalkMeetAndCross() throws Exception {
        // a search area past the map's last column still finds the objects of the cells in the map
        // (2 x 2 tiles, one object of depth 2 in the last row)
        MapManager.mapWidthTiles = 2;
        MapManager.tileLayers = new short[][] { {}, {}, { 4 << 11 }, {} };
        ObjectFinder corner = new ObjectFinder() {
            @Override
            public int refreshBounds(int[] bounds) {
                bounds[0] = bounds[1] = 0;
                bounds[2] = 40;
                bounds[3] = 8;
                return 1;
            }
        };
        assertEquals(1, corner.collectInArea(0, 16, (byte) 0));
        MapManager.tileLayers = null;
        MapManager.mapWidthTiles = 0;

        server = Play.server();
        play.enterWorld("walker1", "Alice");

        // the loading page reads map 1 from s0.pkg; the answer to its 20.41 brings the NPCs (three
        // townsfolk and the battle's wolf) and the portal
        assertEquals("town", 4, MapManager.npcs.length);
        assertEquals(1, MapManager.decos.length);
        Player hero = GameConfig.flags;

        // the other player appears, then walks
        assertTrue("walker", play.waitUntil(() -> MapManager.findPlayerById(9001) != null, 8000));
        Npc2 walker = MapManager.findPlayerById(9001);
        int wx = walker.posX;
        int wy = walker.posY;
        assertTrue("walker moves", play.waitUntil(() -> walker.posX != wx || walker.posY != wy, 8000));

        // a tap on a free tile: the hero walks there (the centre of his 18 px to the tile's left edge)
        tapWorld(288, 272);
        assertTrue("walked", play.waitUntil(() -> hero.posX == 288 + 9 && hero.posY == 272, 8000));
        assertTrue("position sent", play.waitUntil(() -> {
            try {
                DataReader m = received(21, 92);
                return m != null && m.readInt() == 1 && m.readInt() > 200;
            } catch (IOException e) {
                return false;
            }
        }, 12000));

        // a tap on the pond: the walk stops on the last open tile before the water
        tapWorld(264, 344);
        assertTrue(play.waitUntil(() -> hero.getState() == 0, 6000));
        assertTrue("stopped at the shore", hero.posY < 336 && MapManager.isOpenCell((18 + hero.posX) >> 4, (hero.posY - 10) >> 4));

        // holding the pointer above him steps him up towards it until it is let go
        int y0 = hero.posY;
        int hx = hero.posX + 9 - MapManager.mapX;
        int hy = hero.posY - 64 - MapManager.getMapY();
        play.touch(MotionEvent.ACTION_DOWN, hx, hy);
        play.waitFor(2000);
        play.touch(MotionEvent.ACTION_UP, hx, hy);
        assertTrue("held", hero.posY < y0);
        assertTrue(play.waitUntil(() -> hero.getState() == 0, 6000));

        // a tap on the portal: 20.70 goes out, the hero enters map 2 by its portal back
        tapWorld(360, 264);
        assertTrue("map 2", play.waitUntil(() -> hero.spawnX == 2 && MapManager.mapLoaded
                && MapManager.npcs.length == 2 && !UiManager.isPageOpen("loading"), 12000));
        assertEquals(101, received(20, 70).readInt());
        assertEquals(64, hero.posX);
        server.stop();
    }
}
