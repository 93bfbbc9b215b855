package com.melmelix.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's world (see GameServer): the two maps of the map package s0.pkg, drawn by
 * src/main/art/make_placeholders.py (24 x 32 tiles, a cross of paths, portals at the ends of the
 * row path), their NPCs and portals, and one other player who walks about the town. Each message
 * is written in the order the client's reader reads it (core/PacketHandler, core/MapManager,
 * actor/Npc.load, actor/Npc2, battle/Decoration.readFrom, battle/MapTopology, battle/PointLookup).
 */
final class World {

    static final short TOWN = 1;
    static final short FIELD = 2;

    /** Where a character stands when it enters the game: pixels on the town. */
    static final short START_X = 160;
    static final short START_Y = 160;

    /** The tile row of the row path. */
    private static final int ROW = 16;

    /** Map id, header name. */
    private static final Map<Integer, String> NAMES = Map.of((int) TOWN, "新手村", (int) FIELD, "郊外");

    /** Portal id, its map, its tile x, the map it leads to, the arrival pixel x. */
    private static final int[][] PORTALS = { { 101, TOWN, 22, FIELD, 64 }, { 102, FIELD, 1, TOWN, 304 } };

    /** NPC id, map, animation id (ani-N-ani.act), tile x, tile y, name; the patrol tiles of 203. */
    private static final Object[][] NPCS = { { 201, TOWN, 1, 8, 14, "村长" }, { 202, TOWN, 2, 15, 13, "商人" },
            { 203, TOWN, 3, 5, 18, "巡逻兵" }, { 204, FIELD, 4, 10, 14, "猎人" }, { 205, FIELD, 2, 16, 10, "樵夫" },
            { Battle.WOLF, TOWN, 3, 4, 6, "野狼" } };
    private static final byte[] PATROL = { 5, 18, 9, 18, 9, 19, 5, 18 };

    /** The other player: id, name, and the town pixels he walks through, one a step. */
    static final int WALKER = 9001;
    private static final String WALKER_NAME = "路人甲";
    private static final short[][] WALK = { { 192, 112 }, { 192, 176 }, { 240, 272 }, { 288, 272 }, { 192, 272 } };

    /** Milliseconds between the walker's steps; he leaves after the last step and comes back. */
    private static final long STEP_MS = 1500;

    /** Each channel's hero, by client id. */
    private final Map<Integer, Hero> heroes = new HashMap<>();

    static final class Hero {
        /** His map, as 10.23, 20.40 and 21.92 last said. */
        short map = TOWN;
        /** The map is loaded (20.41): the walker is sent. */
        boolean inWorld;
        /** When the walker last changed; the step he is at (WALK.length: gone). */
        long since;
        int walkerStep;
    }

    /** After 10.21 and 10.23 on entering: the topology, then the loading page (20.72 on). */
    void enter(int client, List<GameServer.Message> out) throws IOException {
        this.heroes.put(client, new Hero());
        GameServer.Message topo = new GameServer.Message(20, 92, 0);
        block(topo.out, s -> {
            s.writeInt(1);
            s.writeShort(PORTALS.length);
            for (int[] p : PORTALS) {
                s.writeShort(p[1]);
                s.writeByte(1);
                s.writeShort(p[3]);
                s.writeShort(p[2] * 16);
                s.writeShort((ROW + 1) * 16);
            }
        });
        out.add(topo);
        GameServer.Message loading = new GameServer.Message(20, 72, 0);
        loading.out.writeUTF("正在进入游戏");
        loading.out.writeBoolean(true);
        out.add(loading);
    }

    /** The world's requests: 20.41 map loaded, 20.70 portal, 21.43 details, 21.92 position. */
    void answer(int client, int major, int minor, DataInputStream in, List<GameServer.Message> out) throws IOException {
        Hero hero = this.heroes.get(client);
        if (hero == null) {
            return;
        }
        int code = major << 8 | minor;
        if (code == (20 << 8 | 41)) {
            mapLoaded(hero, out);
        } else if (code == (20 << 8 | 70)) {
            int id = in.readInt();
            for (int[] p : PORTALS) {
                if (p[0] == id && p[1] == hero.map) {
                    hero.map = (short) p[3];
                    hero.inWorld = false;
                    GameServer.Message enter = new GameServer.Message(20, 40, 0);
                    enter.out.writeShort(hero.map);
                    enter.out.writeShort(p[4]);
                    enter.out.writeShort((ROW + 1) * 16);
                    enter.out.writeByte(0);
                    enter.out.writeInt(0);
                    out.add(enter);
                    break;
                }
            }
        } else if (code == (21 << 8 | 43) && in.readInt() == WALKER) {
            out.add(walkerDetails());
        } else if (code == (21 << 8 | 92)) {
            hero.map = (short) in.readInt();
        }
    }

    /** 20.42 header, 20.64 NPCs and portals, 20.91 path nodes of the map the hero has loaded. */
    private void mapLoaded(Hero hero, List<GameServer.Message> out) throws IOException {
        if (hero.map == TOWN) {
            Effects.particles(out);
        }
        GameServer.Message header = new GameServer.Message(20, 42, 0);
        header.out.writeShort(hero.map);
        block(header.out, s -> {
            s.writeInt(0);
            s.writeInt(0);
            s.writeInt(0);
            s.writeUTF(NAMES.get((int) hero.map));
            s.writeUTF("");
        });
        out.add(header);

        GameServer.Message units = new GameServer.Message(20, 64, 0);
        int n = 0;
        for (Object[] npc : NPCS) {
            n += npc[1].equals(hero.map) ? 1 : 0;
        }
        units.out.writeByte(n);
        for (Object[] npc : NPCS) {
            if (npc[1].equals(hero.map)) {
                block(units.out, s -> {
                    s.writeInt((Integer) npc[0]);
                    s.writeUTF((String) npc[5]);
                    s.writeShort((Integer) npc[2]);
                    s.writeByte((Integer) npc[3]);
                    s.writeByte((Integer) npc[4]);
                    s.writeByte(0);                        // look: facing left
                    s.writeByte(npc[0].equals(Battle.WOLF) ? 2 : 0); // team: the hero's; the wolf's own
                    s.writeInt(1);                         // status: talks, on the minimap
                    s.writeByte(npc[0].equals(Battle.WOLF) ? 10 : 1); // level
                    s.writeByte(2);                        // speed
                    byte[] route = npc[0].equals(203) ? PATROL : new byte[0];
                    s.writeByte(route.length / 2);
                    s.write(route);
                    s.writeByte(0);                        // move mode
                    s.writeByte(0);                        // type
                    s.writeUTF("");                        // label
                });
            }
        }
        units.out.writeByte(1);
        for (int[] p : PORTALS) {
            if (p[1] == hero.map) {
                block(units.out, s -> {
                    s.writeInt(p[0]);
                    s.writeShort(p[2]);
                    s.writeShort(ROW);
                    s.writeShort(0);
                    s.writeUTF(NAMES.get(p[3]));
                    s.writeShort(16);
                    s.writeShort(32);
                    s.writeByte(0);
                    s.writeUTF(NAMES.get(p[3]));           // tooltip: where it leads (findway)
                });
            }
        }
        units.out.writeBoolean(false);
        out.add(units);

        // the row path: its west end, the crossing, its east end
        GameServer.Message nodes = new GameServer.Message(20, 91, 0);
        block(nodes.out, s -> {
            s.writeShort(hero.map);
            s.writeByte(3);
            for (int x : new int[] { 32, 192, 336 }) {
                s.writeShort(x);
            }
            for (int i = 0; i < 3; i++) {
                s.writeShort((ROW + 1) * 16);
            }
        });
        out.add(nodes);
        hero.inWorld = true;
        hero.walkerStep = WALK.length;
    }

    /**
     * Added to the replies to a hero in the town, one at most every STEP_MS: the walker appears
     * (21.41), takes his steps (21.40), leaves (21.42) and appears again.
     */
    void tick(int client, List<GameServer.Message> out) throws IOException {
        Hero hero = this.heroes.get(client);
        if (hero == null || !hero.inWorld || hero.map != TOWN) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - hero.since < STEP_MS) {
            return;
        }
        hero.since = now;
        int step = hero.walkerStep = (hero.walkerStep + 1) % (WALK.length + 1);
        if (step == WALK.length) {
            GameServer.Message leave = new GameServer.Message(21, 42, 0);
            leave.out.writeInt(WALKER);
            out.add(leave);
            return;
        }
        GameServer.Message m = new GameServer.Message(21, step == 0 ? 41 : 40, 0);
        DataOutputStream s = m.out;
        s.writeInt(WALKER);
        s.writeByte(0);
        s.writeShort(0);
        s.writeShort(TOWN);
        s.writeInt(1);                                     // the same route: the step is walked
        s.writeShort(WALK[step][0]);
        s.writeShort(WALK[step][1]);
        s.writeByte(0);                                    // no situation bubble
        s.writeInt(3);                                     // level
        s.writeByte(0);                                    // race
        s.writeByte(0);                                    // job: soldier
        if (step == 0) {
            s.writeUTF(WALKER_NAME);
            s.writeByte(1);                                // male
            s.writeByte(0);
            s.writeUTF("");
            s.writeInt(0);
            s.writeInt(0);
            s.writeUTF("");
        }
        for (int i = 0; i < 4; i++) {
            s.writeInt(100);                               // hp, attack, defence, speed
        }
        for (int i = 0; i < 10; i++) {
            s.writeByte(-1);                               // look parts, weapon, accessories
        }
        if (step == 0) {
            for (int i = 0; i < 6; i++) {
                s.writeInt(0);
            }
        }
        s.writeByte(0);
        s.writeInt(-1);                                    // no mount
        s.writeUTF("");
        for (int i = 0; i < 4; i++) {
            s.writeInt(0);
        }
        if (step == 0) {
            s.writeUTF("");                                // spouse
            s.writeByte(-1);
            s.writeInt(0);
        }
        out.add(m);
    }

    /** 21.44: the walker's details, no items; the record as Npc2.readFromStream reads it. */
    private static GameServer.Message walkerDetails() throws IOException {
        GameServer.Message m = new GameServer.Message(21, 44, 0);
        m.out.writeInt(WALKER);
        m.out.writeInt(1);
        block(m.out, s -> s.writeShort(0));
        block(m.out, s -> {
            s.writeUTF(WALKER_NAME);
            s.write(new byte[] { 1, 0, 0, 3 });           // male, race, soldier, level
            for (int i = 0; i < 10; i++) {
                s.writeInt(100);
            }
            s.writeUTF("");
            s.writeUTF("");
            for (int i = 0; i < 10; i++) {
                s.writeByte(-1);                           // look parts, weapon, accessories
            }
            s.writeInt(-1);                                // no mount
            s.writeUTF("");
            s.writeInt(0);
            s.writeInt(-1);
            s.writeInt(0);
            s.writeInt(0);
            s.writeUTF("");                                // spouse
            s.writeByte(-1);
            s.writeInt(0);
        });
        return m;
    }

    private interface Body {
        void write(DataOutputStream s) throws IOException;
    }

    /** Writes a length-prefixed byte block (DataReader.readBytes). */
    private static void block(DataOutputStream out, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }
}
