/*
 * Plays a whole winning battle against the stub server and checks hp, experience and the exact
 * order of sounds from the fight music on. Before the real commands it builds two round records by
 * hand with record, in the byte layout BattleAction.parse reads. It runs each record through start
 * and tick until finished, showing that neither one moves the hero. The server is stopped in
 * finally.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.actor.BattleUnit;
import com.melmelix.crown.actor.Npc;
import com.melmelix.crown.battle.BattleAction;
import com.melmelix.crown.battle.BattleManager;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A battle with its music: the hero taps the wolf in the town, it runs at him, the battle (24.3)
 * opens with the fight music; an attack (a hit sound each way) and a skill (skill sound) beat it, the win
 * music plays, the experience held back during the battle is applied at its end, the wolf leaves
 * the map and the main music comes back.
 */
@RunWith(MidpTestRunner.class)
public class BattleTest {
    @Test
    public void beatTheWolf() throws Exception {
        List<String> played = Play.sounds();
        Play play = new Play();
        GameServer server = Play.server();
        try {
            play.enterWorld("hero1", "Alice");
            Npc wolf = MapManager.find(206);
            play.tap(wolf.getScreenX() + 8, wolf.getScreenY() + 8);
            assertTrue("battle", play.waitUntil(() -> BattleManager.summonUnits != null
                    && UiManager.isPageOpen("battle"), 15000));
            // The wolf starts at 60 hp; one attack leaves 30, and the skill then wins the battle.
            assertEquals(60, BattleManager.summonUnits[0].getHp());
            play.waitFor(1500);
            // a move with no target and an item used on a unit not in the battle play to their end, the hero staying put
            BattleUnit hero = BattleManager.heroUnits[0];
            int x = hero.posX;
            int y = hero.posY;
            // Type 0 with no targets, and type 4 aimed at id 999, a unit absent from the battle.
            for (BattleAction a : new BattleAction[] { record(0, hero.spriteIndex), record(4, hero.spriteIndex, 999) }) {
                a.start();
                // The frame number counts up from 0 for each action until the action reports
                // finished.
                for (int frame = 0; !a.finished; frame++) {
                    a.tick(frame);
                }
            }
            assertEquals(x, hero.posX);
            assertEquals(y, hero.posY);
            play.tap(53, 355);
            assertTrue("attacked", play.waitUntil(() -> BattleManager.summonUnits[0].getHp() == 30, 20000));
            // Leaves time for the round's animations and the reply before the next command.
            play.waitFor(8000);
            play.tap(160, 355);
            assertTrue("won", play.waitUntil(() -> BattleManager.battleState == -1
                    && !UiManager.isPageOpen("battle"), 30000));
            // Checked only after the battle ends, since experience is held back while it runs.
            assertEquals(20, GameConfig.flags.exp);
            assertFalse(played.contains("lose.mid"));
            // Counting from fight.mid ignores any sound played before the battle.
            assertEquals(Arrays.asList("fight.mid", "hit.wav", "hit.wav", "skill.wav", "win.mid", "main.mid"),
                    played.subList(played.indexOf("fight.mid"), played.size()));
        } finally {
            server.stop();
        }
    }

    /** A round's record as the battle page parses it: type, value, 5 frames, actor, targets, the item's name. */
    private static BattleAction record(int type, int actor, int... targets) throws IOException {
        // Layout: byte type, short value 0, short 5 frames, int actor, byte target count, one int
        // per target, then the name in modified UTF-8; record(4, a, 999) takes 1+2+2+4+1+4+11 = 25
        // bytes, the name's three characters taking 3 bytes each plus a 2-byte length.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(type);
        d.writeShort(0);
        d.writeShort(5);
        d.writeInt(actor);
        d.writeByte(targets.length);
        for (int t : targets) {
            d.writeInt(t);
        }
        d.writeUTF("红药水");
        return BattleAction.parse(bytes.toByteArray());
    }
}
