package com.melmelix.stub;

import com.melmelix.stub.GameServer.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's answers for the hero's panels: quests (tasklist), the pet (pet), the partner
 * (partner), the friend, guild and ranking lists, and top-up orders (addvalue, charge,
 * chargecheck). Every character has the same: quest 1 with one step, pet 1, a partner. The
 * billing stand-in answers every order unpaid; only a test's own setPaid call changes that. Its
 * messages are listed in GameServer's top comment.
 */
public final class Panels {

    static final int QUEST = 1;
    /** Where quest 1's step is done: on the start map, right of the start point. */
    static final short STEP_X = 320;
    static final short STEP_Y = 160;
    static final int PET = 1;

    /** Order id -> paid, as the billing stand-in knows it. */
    private final Map<Integer, Boolean> orders = new HashMap<>();
    private int nextOrder = 1001;
    /** Clients whose quest 1 step is done. */
    private final Map<Integer, Boolean> stepDone = new HashMap<>();
    /** Clients whose map has loaded (20.41): the NPC quest markers go with their next reply. */
    private final Map<Integer, Boolean> markersDue = new HashMap<>();
    /** Each client's partner by name: 小红 from the enter on, none after a divorce, 路人甲 once wed. */
    private final Map<Integer, String> spouses = new HashMap<>();
    /** Quest 1's NPC (the town's 村长) and its marker: 2 while the quest runs, 3 to hand it in. */
    static final int QUEST_NPC = 201;

    /** Marks an order paid; for tests only, the billing stand-in never does. */
    public synchronized void setPaid(int orderId) {
        this.orders.put(orderId, true);
    }

    /** What the hero gets after 10.23: quest 1 accepted (20.2) and the pet (46.3). */
    void enter(int client, List<Message> out) throws IOException {
        this.stepDone.remove(client);
        this.spouses.put(client, "小红");
        Message quest = new Message(20, 2, 0);
        quest.out.writeInt(QUEST);
        byte[] data = quest(false);
        quest.out.writeInt(data.length);
        quest.out.write(data);
        quest.out.writeByte(0);
        out.add(quest);
        Message pet = new Message(46, 3, 0);
        pet(pet.out, false);
        out.add(pet);
    }

    /** Answers the messages of the panels; false for any other. */
    synchronized boolean answer(int client, int major, int minor, DataInputStream in, List<Message> out) throws IOException {
        if (this.markersDue.remove(client) != null) {
            out.add(markers(this.stepDone.containsKey(client) ? 3 : 2));
        }
        if (major == 20 && minor == 41) {
            this.markersDue.put(client, true);
            return false;
        } else if (major == 20 && minor == 3) {
            // give up a quest: 20.2 with the remove flag
            Message m = new Message(20, 2, 0);
            m.out.writeInt(in.readInt());
            m.out.writeInt(0);
            m.out.writeByte(1);
            out.add(m);
        } else if (major == 21 && minor == 92) {
            // the position sync: reaching quest 1's step completes it (read again by GameServer)
            in.mark(16);
            in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            in.reset();
            if (!this.stepDone.containsKey(client) && Math.abs(x - STEP_X) < 48 && Math.abs(y - STEP_Y) < 48) {
                this.stepDone.put(client, true);
                out.add(progress(QUEST << 16 | 1, "到达村口 1/1", 1, 3));
                out.add(progress(QUEST, "初入江湖：已完成", -1, 3));
                out.add(markers(3));
            }
            return false;
        } else if (major == 46 && minor == 1) {
            Message m = new Message(46, 2, 0);
            in.readInt();
            pet(m.out, true);
            out.add(m);
        } else if (major == 50 && minor == 5) {
            if (this.spouses.get(client) != null) {
                out.add(partner(this.spouses.get(client), true));
            }
        } else if (major == 50 && minor == 15) {
            wedding(client, in.readByte(), in, out);
        } else if (major == 32 && (minor == 1 || minor == 3 || minor == 5)) {
            out.add(list(minor));
        } else if (major == 28 && minor == 80) {
            Message m = new Message(28, 80, 0);
            int amount = in.readInt();
            int order = this.nextOrder++;
            this.orders.put(order, false);
            m.out.writeInt(order);
            m.out.writeUTF("订单" + order + "：充值" + amount + "元，等待支付");
            out.add(m);
        } else if (major == 28 && minor == 82) {
            int order = in.readInt();
            Message m = new Message(28, 81, 0);
            boolean paid = Boolean.TRUE.equals(this.orders.get(order));
            m.out.writeInt(order);
            m.out.writeInt(paid ? 1 : 0);
            m.out.writeUTF("订单" + order + (paid ? "：已支付" : "：未支付"));
            out.add(m);
        } else {
            return false;
        }
        return true;
    }

    /** Quest.read layout, quest 1 with its one step. */
    private byte[] quest(boolean done) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(QUEST);
        d.writeInt(0);
        d.writeByte(0);
        d.writeByte(done ? 3 : 0);
        d.writeInt(1);
        d.writeUTF("初入江湖");
        d.writeUTF("去村口看看，熟悉一下新手村。");
        d.writeByte(1);
        d.writeInt(1);
        d.writeUTF("到达村口 0/1");
        d.writeInt(0);
        d.writeByte(done ? 3 : 0);
        d.writeShort(World.TOWN);
        d.writeShort(STEP_X);
        d.writeShort(STEP_Y);
        return bytes.toByteArray();
    }

    /** 20.9: bool all (old markers cleared), i32 n + n NPC ids, i32 n + n marker bytes (Npc.frameSequence index). */
    private static Message markers(int marker) throws IOException {
        Message m = new Message(20, 9, 0);
        m.out.writeBoolean(true);
        m.out.writeInt(1);
        m.out.writeInt(QUEST_NPC);
        m.out.writeInt(1);
        m.out.writeByte(marker);
        return m;
    }

    /** 20.12 as PacketHandler reads it; a completed quest (value -1, state 3) is handed in at the start point. */
    private static Message progress(int taskId, String text, int value, int state) throws IOException {
        Message m = new Message(20, 12, 0);
        m.out.writeInt(taskId);
        m.out.writeUTF(text);
        m.out.writeInt(value);
        m.out.writeByte(state);
        m.out.writeShort(value == -1 ? World.TOWN : -1);
        m.out.writeShort(World.START_X);
        m.out.writeShort(World.START_Y);
        return m;
    }

    /** Stage.loadFrom layout; the details (46.2) carry the extended block with no skills, items or effects. */
    private static void pet(DataOutputStream d, boolean details) throws IOException {
        d.writeInt(PET);
        d.writeUTF("小白兔");
        d.writeUTF("一只温顺的兔子。");
        d.writeByte(1);
        d.writeByte(5);
        // depth, boxWidth, boxHeight, health, maxHealth, baseArmor, baseSpeed, x, y, zoom; flags
        for (int i = 0; i < 10; i++) {
            d.writeInt(i == 3 || i == 4 ? 100 : 10);
        }
        d.writeInt(0);
        d.writeUTF("");
        d.writeBoolean(details);
        if (details) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream e = new DataOutputStream(bytes);
            e.writeByte(1);
            e.writeByte(0);
            e.writeByte(5);
            e.writeByte(0);
            for (int i = 0; i < 43; i++) {
                e.writeInt(10 + i);
            }
            e.writeByte(0);
            e.writeShort(0);
            e.writeByte(0);
            d.writeInt(bytes.size());
            bytes.writeTo(d);
        }
    }

    /**
     * 50.15 op 1 (i32 playerId): a proposal, which the walker takes: 50.6 him, 50.16 op 1 with
     * the partner's state; already wed, 50.6 the partner and a failed 50.16. Op 2: a divorce,
     * 50.16 op 2 (no state follows: the client drops the partner); with no partner a failed one.
     */
    private void wedding(int client, byte op, DataInputStream in, List<Message> out) throws IOException {
        String spouse = this.spouses.get(client);
        boolean ok = op == 1 ? spouse == null && in.readInt() == World.WALKER : spouse != null;
        if (op == 1 && (ok || spouse != null)) {
            out.add(partner(ok ? "路人甲" : spouse, true));
        }
        this.spouses.put(client, op == 1 ? (ok ? "路人甲" : spouse) : null);
        Message m = new Message(50, 16, 0);
        m.out.writeByte(op);
        m.out.writeInt(0);
        m.out.writeBoolean(ok);
        m.out.writeUTF(ok ? "" : op == 1 ? (spouse != null ? "你已经有伴侣了" : "对方不在附近") : "你还没有伴侣");
        if (this.spouses.get(client) != null) {
            partnerState(m.out, true);
        }
        out.add(m);
    }

    /**
     * Added to a reply to the walker's wife or husband that shows him leaving the town or coming
     * back (World's 21.42, 21.41): 50.8, the partner's state, offline or online.
     */
    synchronized void follow(int client, List<Message> out) throws IOException {
        for (int i = out.size() - 1; i >= 0; i--) {
            Message walker = out.get(i);
            if ("路人甲".equals(this.spouses.get(client)) && walker.major == 21 && (walker.minor == 41 || walker.minor == 42)) {
                Message m = new Message(50, 8, 0);
                partnerState(m.out, walker.minor == 41);
                out.add(m);
                return;
            }
        }
    }

    /** 50.6 in UnitTemplate.load order: the partner (路人甲 a soldier, else a mage). */
    private static Message partner(String name, boolean online) throws IOException {
        Message m = new Message(50, 6, 0);
        DataOutputStream d = m.out;
        d.writeInt(120);
        d.writeInt(3);
        d.writeInt(200);
        d.writeUTF("2024-05-20 12:00");
        d.writeInt(0);
        d.writeUTF(name);
        d.writeInt(10);
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte("路人甲".equals(name) ? 0 : 1);
        d.writeInt(0);
        partnerState(d, online);
        return m;
    }

    /** The partner's state, the end of 50.6 and all of 50.8: online, where, look. */
    private static void partnerState(DataOutputStream d, boolean online) throws IOException {
        d.writeBoolean(online);
        d.writeInt(0);
        d.writeUTF(online ? GameServer.SCENE : "");
        d.writeShort(0);
        d.writeShort(0);
        for (int i = 0; i < 4; i++) {
            d.writeInt(0);
        }
        for (int i = 0; i < 4; i++) {
            d.writeByte(0);
        }
    }

    /** 32.1 friends, 32.3 guild members, 32.5 ranking: i8 n, n x (UTF name, i32 level, UTF note). */
    private static Message list(int minor) throws IOException {
        String[][] rows = minor == 1
                ? new String[][] { { "小红", "12", "在线" }, { "阿强", "8", "不在线" } }
                : minor == 3
                ? new String[][] { { "团长老王", "30", "团长" }, { "小红", "12", "团员" } }
                : new String[][] { { "剑圣", "60", "第1名" }, { "老王", "30", "第2名" }, { "小红", "12", "第3名" } };
        Message m = new Message(32, minor, 0);
        m.out.writeByte(rows.length);
        for (String[] row : rows) {
            m.out.writeUTF(row[0]);
            m.out.writeInt(Integer.parseInt(row[1]));
            m.out.writeUTF(row[2]);
        }
        return m;
    }
}
