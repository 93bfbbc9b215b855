package com.melmelix.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Collections;

/**
 * The hero's things in the stand-in's world: bag, worn items, skills, titles, attribute points
 * and crafting, one set per channel from the enter on. Messages: see GameServer's top comment.
 * Records are written as battle/Item.readFromStream, ItemInfo, SkillInfo.readFrom and
 * core/PacketParser read them.
 */
public final class Items {

    static final int BAG_SIZE = 24;

    /** One item: its Item record fields that the stand-in varies. */
    static final class Thing {
        final int typeId;
        int count;
        final String name;
        final byte type;
        final byte grade;
        final int serial;
        final String text;
        /** Item.tier and category: a mount's stamina and its most (体力 tier/category). */
        byte tier = 1;
        byte category;

        Thing(int typeId, int count, String name, int type, int grade, int serial, String text) {
            this.typeId = typeId;
            this.count = count;
            this.name = name;
            this.type = (byte) type;
            this.grade = (byte) grade;
            this.serial = serial;
            this.text = text;
        }
    }

    /** What one hero carries and wears; hp and points as the stand-in counts them. */
    static final class Hero {
        final List<Thing> bag = new ArrayList<>();
        final Map<Byte, Thing> worn = new HashMap<>();
        int hp = 40;
        int points = 5;
        int skillPoints = 1;
        /** The levels of the skills 301 and 302, as skills() writes them. */
        final int[] skillLevels = { 1, 2 };
        int nextSerial = 3000;
    }

    private final Map<Integer, Hero> heroes = new HashMap<>();

    /** The channel's hero, or null before its enter (Trade.java gives and takes its things). */
    Hero hero(int client) {
        return this.heroes.get(client);
    }

    /** What the heroes asked for, in order ("use 红药水", "unequip 铁剑", ...), for tests. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    /** Skills in the hero record (10.23): n x SkillInfo (id, kind, subId, level, flags, image, label). */
    static void skills(DataOutputStream s) throws IOException {
        s.writeByte(2);
        for (int id = 1; id <= 2; id++) {
            s.writeInt(300 + id);
            s.writeByte(1);
            s.writeByte(1);
            s.writeShort(id);
            s.writeByte(0);
            s.writeInt(id);
            s.writeUTF(id == 1 ? "物理攻击" : "法术攻击");
        }
    }

    /** At the enter (10.9): the bag (21.85), then its size, points, hp, coins, a worn item and a title (21.1). */
    void enter(int client, List<GameServer.Message> out) throws IOException {
        Hero h = new Hero();
        h.bag.add(new Thing(101, 5, "红药水", 1, 1, 1001, "恢复50点生命"));
        h.bag.add(new Thing(102, 3, "蓝药水", 1, 1, 1002, "恢复30点法力"));
        h.bag.add(new Thing(201, 1, "铁剑", 0, 6, 2001, "攻击+5"));
        h.bag.add(new Thing(202, 1, "布衣", 0, 4, 2002, "防御+3"));
        h.worn.put((byte) 2, new Thing(203, 1, "铜戒指", 0, 2, 2003, "命中+1"));
        // mounts: grade 10, put on (ridden) like worn items
        for (int i = 0; i < 2; i++) {
            Thing mount = new Thing(501 + i, 1, i == 0 ? "小白马" : "大黑马", 0, 10, 5001 + i, "移动速度+20%");
            mount.tier = 6;
            mount.category = 10;
            h.bag.add(mount);
        }
        this.heroes.put(client, h);
        out.add(bag(h));
        out.add(update(
                attributes(82, BAG_SIZE, 58, h.points, 59, h.skillPoints, 44, h.hp, 81, 1000),
                sub(10, 1, d -> worn(d, h.worn.get((byte) 2))),
                sub(9, 1, d -> {
                    d.writeInt(1);
                    d.writeInt(0);
                    d.writeUTF("新手");
                    d.writeBoolean(false);
                })));
    }

    /** 21.x requests; false when the minor is not one of this file's. */
    boolean answer(int client, int minor, DataInputStream in, List<GameServer.Message> out) throws IOException {
        Hero h = this.heroes.get(client);
        if (h == null) {
            return false;
        }
        switch (minor) {
            case 30: {
                Thing t = find(h, in.readInt());
                this.received.add("use " + (t == null ? "?" : t.name));
                if (t == null) {
                    out.add(GameServer.error(21, 30, 6, "物品不存在"));
                } else if (t.type == 0) {
                    equip(h, t, out);
                } else {
                    t.count--;
                    int slot = h.bag.indexOf(t);
                    h.hp = Math.min(100, h.hp + 50);
                    out.add(update(sub(4, 1, d -> {
                        d.writeByte(0);
                        d.writeInt(t.serial);
                        d.writeByte(t.type);
                        d.writeShort(slot);
                        d.writeByte(t.count);
                    }), attributes(44, h.hp)));
                    if (t.count == 0) {
                        h.bag.remove(t);
                        out.add(bag(h));
                    }
                }
                return true;
            }
            case 20: {
                Thing t = h.worn.remove(in.readByte());
                this.received.add("unequip " + (t == null ? "?" : t.name));
                if (t != null) {
                    h.bag.add(t);
                    GameServer.Message m = new GameServer.Message(21, 21, 0);
                    m.out.writeByte(0);
                    m.out.writeUTF("卸下了" + t.name);
                    m.out.writeInt(t.typeId);
                    m.out.writeInt(0);
                    out.add(m);
                    out.add(bag(h));
                }
                return true;
            }
            case 36: {
                // feed a mount: stamina +2 up to its most; the ridden one comes again as worn (21.1 type 10)
                int serial = in.readInt();
                Thing t = find(h, serial);
                Thing ridden = h.worn.get((byte) 10);
                Thing fed = t != null ? t : ridden != null && ridden.serial == serial ? ridden : null;
                this.received.add("feed " + (fed == null ? "?" : fed.name));
                if (fed == null) {
                    out.add(GameServer.error(21, 36, 6, "物品不存在"));
                } else {
                    fed.tier = (byte) Math.min(fed.category, fed.tier + 2);
                    out.add(fed == ridden ? update(sub(10, 1, d -> worn(d, fed))) : bag(h));
                }
                return true;
            }
            case 53: {
                in.readBoolean();
                int serial = in.readInt();
                in.readInt();
                boolean press = in.readBoolean();
                Thing found = find(h, serial);
                Thing t = found != null ? found
                        : h.worn.values().stream().filter(w -> w.serial == serial).findFirst().orElse(null);
                this.received.add("detail " + (t == null ? "?" : t.name));
                GameServer.Message m = new GameServer.Message(21, 54, 0);
                m.out.writeInt(serial);
                m.out.writeInt(t == null ? 0 : t.typeId);
                m.out.writeBoolean(press);
                m.out.writeUTF(t == null ? "" : t.name + "\n" + t.text + "\n需要等级 1");
                // sockets: two, one holding a gem; then no set items
                Thing gem = new Thing(301, 1, "红宝石", 2, 0, 3001, "生命+10");
                m.out.write(bytes(d -> {
                    d.writeByte(t != null && t.type == 0 ? 2 : 0);
                    d.writeByte(t != null && t.type == 0 ? 1 : 0);
                    if (t != null && t.type == 0) {
                        item(d, gem);
                    }
                }));
                m.out.writeUTF(t == null ? "" : t.name);
                m.out.writeInt(t == null ? 0 : t.typeId);
                m.out.write(bytes(d -> d.writeByte(0)));
                out.add(m);
                return true;
            }
            case 55: {
                int icon = in.readInt();
                GameServer.Message m = new GameServer.Message(21, 56, 0);
                m.out.writeInt(icon);
                byte[] png = icon(icon);
                m.out.writeInt(png.length);
                m.out.write(png);
                out.add(m);
                return true;
            }
            case 97: {
                int id = in.readInt();
                byte sub = in.readByte();
                GameServer.Message m = new GameServer.Message(21, 98, 0);
                m.out.writeInt(id);
                m.out.writeByte(sub);
                m.out.writeUTF(id == 301 ? "重击" : "火球术");
                out.add(m);
                return true;
            }
            case 99: {
                int spent = 0;
                for (int i = 0; i < 5; i++) {
                    spent += in.readInt();
                }
                this.received.add("points " + spent);
                if (spent > h.points) {
                    out.add(GameServer.error(21, 99, 7, "能力点不足"));
                } else {
                    h.points -= spent;
                    out.add(new GameServer.Message(21, 99, 0));
                    out.add(update(attributes(58, h.points)));
                }
                return true;
            }
            case 100: {
                int title = in.readInt();
                this.received.add("title " + title + " " + in.readBoolean());
                return true;
            }
            case 72: {
                byte tab = in.readByte();
                this.received.add("craft list " + tab);
                out.add(craftList(tab));
                return true;
            }
            case 73: {
                int id = in.readInt();
                this.received.add("craft " + id);
                Thing made = new Thing(id, 1, id == 401 ? "铜剑" : "大红药水", id == 401 ? 0 : 1, id == 401 ? 6 : 1,
                        h.nextSerial++, "打造所得");
                h.bag.add(made);
                out.add(update(sub(2, 1, d -> {
                    item(d, made);
                    d.writeInt(h.bag.size() - 1);
                }), attributes(81, -100)));
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * 42.6 train a skill: with a skill point left the skill's level goes up by one (42.6 for the
     * hero, 21.1 points 59); with none, error 10 and the level stays. False before the enter.
     */
    boolean train(int client, DataInputStream in, List<GameServer.Message> out) throws IOException {
        Hero h = this.heroes.get(client);
        if (h == null) {
            return false;
        }
        int id = in.readInt();
        this.received.add("train " + id);
        int index = id - 301;
        if (index < 0 || index >= h.skillLevels.length) {
            out.add(GameServer.error(42, 6, 10, "没有这个技能"));
        } else if (h.skillPoints == 0) {
            out.add(GameServer.error(42, 6, 10, "技能点不足"));
        } else {
            h.skillPoints--;
            h.skillLevels[index]++;
            GameServer.Message m = new GameServer.Message(42, 6, 0);
            m.out.writeInt(-1);
            m.out.writeInt(id);
            m.out.writeByte(1);
            m.out.writeInt(h.skillLevels[index]);
            m.out.writeInt(0);
            out.add(m);
            out.add(update(attributes(59, h.skillPoints)));
        }
        return true;
    }

    /** Wears t (21.1 type 10); what was worn in its slot goes back to the bag; then the bag (21.85). */
    private static void equip(Hero h, Thing t, List<GameServer.Message> out) throws IOException {
        h.bag.remove(t);
        Thing old = h.worn.put(t.grade, t);
        if (old != null) {
            h.bag.add(old);
        }
        out.add(update(sub(10, 1, d -> worn(d, t))));
        out.add(bag(h));
    }

    static Thing find(Hero h, int serial) {
        for (Thing t : h.bag) {
            if (t.serial == serial) {
                return t;
            }
        }
        return null;
    }

    /**
     * 21.72 list for a tab (0-2 forge, 3 compose): i8 n, n x (i32 group, i32 icon, UTF name,
     * UTF description, i16 level, i16 points, i32 strength, agility, intellect, constitution,
     * spirit, bool enabled, i32 itemId, i8 tier). The craft pages read it into CraftMenu.setItems.
     */
    private static GameServer.Message craftList(byte tab) throws IOException {
        GameServer.Message m = new GameServer.Message(21, 72, 0);
        String[] names = tab == 3 ? new String[] { "大红药水" } : new String[] { "铜剑", "钢剑", "铁剑" };
        m.out.writeByte(names.length);
        for (int i = 0; i < names.length; i++) {
            m.out.writeInt(tab);
            m.out.writeInt(i + 1);
            m.out.writeUTF(names[i]);
            m.out.writeUTF(tab == 3 ? "两瓶红药水合成一瓶" : "需要铁矿石 x 2，费用 100");
            m.out.writeShort(i == 0 ? 1 : 10);
            m.out.writeShort(0);
            for (int k = 0; k < 5; k++) {
                m.out.writeInt(0);
            }
            m.out.writeBoolean(i == 0);
            m.out.writeInt(tab == 3 ? 402 : 401 + i * 10);
            m.out.writeByte(1);
        }
        return m;
    }

    /** 21.85 kind 0: the whole bag. */
    static GameServer.Message bag(Hero h) throws IOException {
        GameServer.Message m = new GameServer.Message(21, 85, 0);
        m.out.writeInt(0);
        m.out.write(bytes(d -> {
            d.writeShort(h.bag.size());
            for (Thing t : h.bag) {
                item(d, t);
            }
        }));
        return m;
    }

    private interface Writer {
        void write(DataOutputStream d) throws IOException;
    }

    /** A byte[] field as DataReader.readBytes reads it: i32 length + bytes. */
    private static byte[] bytes(Writer w) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        w.write(new DataOutputStream(body));
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(whole);
        d.writeInt(body.size());
        body.writeTo(whole);
        return whole.toByteArray();
    }

    /** A PacketParser sub-packet: i8 type, i8 count, the entries. */
    private static byte[] sub(int type, int count, Writer entries) throws IOException {
        return bytes(d -> {
            d.writeByte(type);
            d.writeByte(count);
            entries.write(d);
        });
    }

    /** Sub-packet type 1: id/int pairs. */
    private static byte[] attributes(int... idValue) throws IOException {
        return sub(1, idValue.length / 2, d -> {
            for (int i = 0; i < idValue.length; i += 2) {
                d.writeByte(idValue[i]);
                d.writeInt(idValue[i + 1]);
            }
        });
    }

    /** 21.1 hero update, as PacketParser.handlePacket reads it: i8 type, i8 n, n sub-packets. */
    private static GameServer.Message update(byte[]... subs) throws IOException {
        GameServer.Message m = new GameServer.Message(21, 1, 0);
        m.out.writeByte(subs[0][4]);
        m.out.writeByte(subs.length);
        for (byte[] s : subs) {
            m.out.write(s);
        }
        return m;
    }

    /** An icon: an 18 x 18 PNG, one colour by id inside a dark frame. */
    static byte[] icon(int id) throws IOException {
        int[] colours = { 0xd03030, 0x3050d0, 0x909090, 0x8a6a3a, 0xe0c040, 0x30a050 };
        int c = colours[Math.floorMod(id * 7 + id / 100, colours.length)];
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 18; y++) {
            raw.write(0);
            for (int x = 0; x < 18; x++) {
                boolean edge = x < 2 || y < 2 || x > 15 || y > 15;
                raw.write(edge ? 0x20 : c >> 16);
                raw.write(edge ? 0x20 : (c >> 8) & 0xff);
                raw.write(edge ? 0x20 : c & 0xff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(png);
        d.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
        chunk(d, "IHDR", new byte[] { 0, 0, 0, 18, 0, 0, 0, 18, 8, 2, 0, 0, 0 });
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream def = new java.util.zip.DeflaterOutputStream(z)) {
            raw.writeTo(def);
        }
        chunk(d, "IDAT", z.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** Item.readFromStream's record. */
    static void item(DataOutputStream d, Thing t) throws IOException {
        d.writeInt(t.typeId);
        d.writeByte(t.count);
        d.writeByte(t.tier);
        d.writeByte(t.category);
        d.writeInt(0);
        d.writeUTF(t.name);
        d.writeByte(t.type);
        d.writeShort(0);
        d.writeShort(t.type == 0 ? 1 : 20);
        d.writeShort(1);
        d.writeShort(7);
        d.writeShort(3);
        d.writeByte(t.type == 0 ? 2 : 1);
        d.writeInt(10);
        d.writeInt(5);
        d.writeByte(0);
        d.writeByte(0);
        d.writeUTF("");
        d.writeUTF(t.text);
        d.writeInt(t.typeId);
        d.writeInt(t.serial);
        d.writeByte(t.grade);
        d.writeByte(0);
        d.writeInt(0);
    }

    /** ItemInfo's record: the Item record, i8 look level, i32 time left (a mount is shown while it lasts). */
    private static void worn(DataOutputStream d, Thing t) throws IOException {
        item(d, t);
        d.writeByte(0);
        d.writeInt(t.grade == 10 ? 3600 : 0);
    }
}
