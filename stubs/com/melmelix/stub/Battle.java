package com.melmelix.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Battles of the stand-in (see GameServer): the hero against one monster, turn by turn. 24.3 is
 * written as battle/BattleManager.loadBattle reads it (after PacketHandler has read the type byte
 * and read the header again, so the type byte is read a second time as the side); each round is a
 * run of battle/BattleAction.parse records. The hero hits for 30 (a skill for 60), the monster
 * hits back for 8; the monster has 60 HP. An escape always succeeds. Winning sends 24.21, a
 * core/PacketParser update (type 1: 20 experience), and 20.62 (the beaten NPC leaves the map)
 * before the round that ends the battle.
 */
final class Battle {

    /**
     * The map NPC that fights (World's town, off the paths): hostile (team 2, level 10), it runs at
     * a hero who comes within 20 pixels or taps it, and touching him opens the battle page (24.1).
     */
    static final int WOLF = 206;

    static final int MONSTER = 5001;
    static final String MONSTER_NAME = "野狼";
    /** ani-3-ani.act of the client's assets. */
    static final int MONSTER_ANIM = 3;
    static final int MONSTER_HP = 60;

    private static final class Fight {
        int hero;
        int heroHp;
        int monsterHp = MONSTER_HP;
        int experience;
        /** The map NPC that started the fight; removed from the map (20.62) once beaten. */
        int npc;
    }

    /** The hero of each channel (id, hp, experience), by client id; a fight is on while listed. */
    private final Map<Integer, Fight> heroes = new HashMap<>();
    private final Map<Integer, Fight> fights = new HashMap<>();

    /** On entering the game: the hero's id and HP (as 10.23 gave them). */
    void enter(int client, int heroId, int hp) {
        Fight f = new Fight();
        f.hero = heroId;
        f.heroHp = hp;
        this.heroes.put(client, f);
    }

    /** 24.1 and 24.10; says whether it answered. */
    boolean answer(int client, int major, int minor, DataInputStream in, List<GameServer.Message> out) throws IOException {
        Fight hero = this.heroes.get(client);
        if (major != 24 || hero == null) {
            return false;
        }
        if (minor == 1) {
            Fight f = new Fight();
            f.npc = in.readInt();
            f.hero = hero.hero;
            f.heroHp = hero.heroHp;
            f.experience = hero.experience;
            this.fights.put(client, f);
            out.add(start(f));
        } else if (minor == 10 && this.fights.containsKey(client)) {
            Fight f = this.fights.get(client);
            byte command = in.readByte();
            in.readInt();
            List<byte[]> round = new java.util.ArrayList<>();
            if (command == 3) {
                round.add(action(10, f.hero, d -> d.writeBoolean(true), 12));
                round.add(end(false));
            } else {
                int damage = command == 2 ? 60 : 30;
                hit(round, f.hero, MONSTER, damage, command == 2);
                f.monsterHp = Math.max(0, f.monsterHp - damage);
                if (f.monsterHp == 0) {
                    round.add(action(8, MONSTER, d -> {
                        d.writeBoolean(false);
                        d.writeBoolean(false);
                    }, 10));
                    round.add(end(true));
                    hero.experience += 20;
                    out.add(reward(hero.experience));
                    GameServer.Message gone = new GameServer.Message(20, 62, 0);
                    gone.out.writeInt(f.npc);
                    out.add(gone);
                } else {
                    hit(round, MONSTER, f.hero, 8, false);
                    f.heroHp -= 8;
                }
            }
            if (f.monsterHp == 0 || command == 3) {
                this.fights.remove(client);
            }
            GameServer.Message m = new GameServer.Message(24, 10, 0);
            m.out.writeByte(round.size());
            for (byte[] a : round) {
                m.out.writeInt(a.length);
                m.out.write(a);
            }
            out.add(m);
        } else {
            return false;
        }
        return true;
    }

    private interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    /** type, then the common header (value, duration, source id), then the body. */
    private static byte[] action(int type, int source, Body body, int duration) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(type);
        d.writeShort(0);
        d.writeShort(duration);
        d.writeInt(source);
        body.write(d);
        return bytes.toByteArray();
    }

    /** Type 9 has no source: value, duration, won. */
    private static byte[] end(boolean won) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(9);
        d.writeShort(0);
        d.writeShort(30);
        d.writeBoolean(won);
        return bytes.toByteArray();
    }

    /** Move up (0), attack (1) or cast (3), the hit (7), the number (6), the HP (5), back (2). */
    private static void hit(List<byte[]> round, int from, int to, int damage, boolean skill) throws IOException {
        Body target = d -> {
            d.writeByte(1);
            d.writeInt(to);
        };
        if (skill) {
            round.add(action(3, from, d -> {
                d.writeUTF("火球术");
                d.writeByte(5);
                d.writeByte(0);
            }, 10));
        } else {
            round.add(action(0, from, target, 5));
            round.add(action(1, from, d -> {
                target.write(d);
                d.writeByte(1);
                d.writeBoolean(true);
                d.writeByte(-1);
                d.writeByte(0);
            }, 6));
        }
        round.add(action(7, to, d -> {
            d.writeByte(skill ? 5 : 1);
            d.writeByte(0);
            d.writeByte(0);
            d.writeUTF("");
        }, 6));
        round.add(action(6, to, d -> {
            d.writeInt(-damage);
            d.writeByte(0);
            d.writeBoolean(false);
            d.writeByte(1);
            d.writeByte(0);
        }, 10));
        round.add(action(5, to, d -> {
            d.writeByte(1);
            d.writeByte(44);
            d.writeInt(-damage);
        }, 4));
        if (!skill) {
            round.add(action(2, from, d -> { }, 5));
        }
    }

    /** 24.21: PacketParser type 1, one sub-packet 1 (attributes) with 65 = experience. */
    private static GameServer.Message reward(int experience) throws IOException {
        GameServer.Message m = new GameServer.Message(24, 21, 0);
        m.out.writeByte(1);
        m.out.writeByte(1);
        m.out.writeInt(7);
        m.out.writeByte(1);
        m.out.writeByte(1);
        m.out.writeByte(65);
        m.out.writeInt(experience);
        return m;
    }

    /** 24.3 in loadBattle's order: the hero in heroUnits, the monster in summonUnits (no owner). */
    private static GameServer.Message start(Fight f) throws IOException {
        GameServer.Message m = new GameServer.Message(24, 3, 0);
        DataOutputStream d = m.out;
        d.writeByte(1);          // type, read again as the side
        d.writeInt(1);           // battle state
        d.writeShort(0);         // mode
        d.writeByte(0);          // flag
        d.writeShort(0);         // seed
        // friend units: none
        d.writeByte(0);
        ints(d);
        strings(d);
        for (int i = 0; i < 4; i++) {
            ints(d);
        }
        bytes(d);
        ints(d);
        for (int i = 0; i < 14; i++) {
            bytes(d);
        }
        // summon units: the monster
        d.writeByte(1);
        ints(d, MONSTER);
        strings(d, MONSTER_NAME);
        ints(d, 0);              // skipped block
        ints(d, MONSTER_HP);     // 44 hp
        ints(d, MONSTER_HP);     // 42 max hp
        ints(d, 0);              // 45 mp
        ints(d, 0);              // 43 max mp
        bytes(d, 10);            // 57 level group
        ints(d, MONSTER_ANIM);   // animation id
        bytes(d, 0);             // form
        ints(d, -1);             // owner: none
        bytes(d, 0);             // rank
        // hero units: the hero
        d.writeByte(1);
        ints(d, f.hero);
        strings(d, "");
        ints(d, f.heroHp);       // 44
        ints(d, 100);            // 42
        ints(d, 50);             // 45
        ints(d, 50);             // 43
        bytes(d, 0);             // 57
        ints(d, 0);              // unit kind
        for (int i = 0; i < 14; i++) {
            bytes(d, 0);         // effect set, force, costume, look ... back, rank
        }
        // enemy units (the hero side's pets): none
        d.writeByte(0);
        ints(d);
        strings(d);
        for (int i = 0; i < 5; i++) {
            ints(d);
        }
        bytes(d);
        ints(d);
        bytes(d);
        bytes(d);
        d.writeByte(0);          // MedicalCureWait
        return m;
    }

    private static void ints(DataOutputStream d, int... values) throws IOException {
        d.writeInt(values.length);
        for (int v : values) {
            d.writeInt(v);
        }
    }

    private static void strings(DataOutputStream d, String... values) throws IOException {
        d.writeInt(values.length);
        for (String v : values) {
            d.writeUTF(v);
        }
    }

    private static void bytes(DataOutputStream d, int... values) throws IOException {
        d.writeInt(values.length);
        for (int v : values) {
            d.writeByte(v);
        }
    }
}
