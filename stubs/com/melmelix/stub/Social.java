package com.melmelix.stub;

import com.melmelix.stub.GameServer.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's answers for what the hero does with the walker (World.WALKER), who agrees to
 * everything: a face-to-face trade (28.x; the things come from and go to Items.java's bag) and a
 * team (32.x). Its messages are listed in GameServer's top comment.
 */
final class Social {

    /** What the walker puts up in every trade. */
    private static final Items.Thing FANG = new Items.Thing(601, 1, "狼牙", 2, 0, 6001, "可以卖给商人");

    private final Items items;

    /** Per client: the open trade's id and the serials of the hero's offer, in order. */
    private final Map<Integer, List<Integer>> offers = new HashMap<>();
    private final Map<Integer, Integer> trades = new HashMap<>();
    private int nextTrade = 1;
    /** Per client: the hero's role id (his sprite id), as 10.9 entered it. */
    private final Map<Integer, Integer> heroIds = new HashMap<>();

    Social(Items items) {
        this.items = items;
    }

    /** At the enter (10.9): the hero's role id; no trade open. */
    synchronized void enter(int client, int roleId) {
        this.heroIds.put(client, roleId);
        this.trades.remove(client);
    }

    /** Answers the trade and team requests; false for any other. */
    synchronized boolean answer(int client, int major, int minor, DataInputStream in, List<Message> out) throws IOException {
        Items.Hero h = this.items.hero(client);
        if (h == null || !(major == 28 && minor >= 27 && minor <= 30 || major == 32 && (minor == 6 || minor == 14))) {
            return false;
        }
        int code = major << 8 | minor;
        if (major == 32) {
            team(client, minor, in, out);
        } else if (code == (28 << 8 | 28)) {
            if (in.readInt() != World.WALKER) {
                out.add(GameServer.error(28, 28, 8, "对方不在附近"));
                return true;
            }
            int trade = this.nextTrade++;
            this.trades.put(client, trade);
            this.offers.put(client, new ArrayList<>());
            Message open = new Message(28, 28, 0);
            open.out.writeInt(trade);
            open.out.writeUTF("与路人甲交易");
            out.add(open);
            out.add(slot(trade, false, FANG, 0, 0));
        } else if (this.trades.get(client) == null) {
            out.add(GameServer.error(28, minor, 9, "没有进行中的交易"));
        } else if (code == (28 << 8 | 29)) {
            int trade = in.readInt();
            Items.Thing t = Items.find(h, in.readInt());
            int cell = in.readInt();
            List<Integer> offer = this.offers.get(client);
            if (t != null && !offer.contains(t.serial)) {
                offer.add(t.serial);
                out.add(slot(trade, true, t, offer.size() - 1, cell));
            }
        } else {
            // 28.30 confirm: the things change hands (28.81 result, the bag); 28.27 cancel
            int trade = this.trades.remove(client);
            List<Integer> offer = this.offers.remove(client);
            Message end = new Message(28, code == (28 << 8 | 30) ? 81 : 27, 0);
            end.out.writeInt(trade);
            if (code == (28 << 8 | 30)) {
                h.bag.removeIf(t -> offer.contains(t.serial));
                Items.Thing fang = new Items.Thing(FANG.typeId, 1, FANG.name, FANG.type, FANG.grade, h.nextSerial++, FANG.text);
                h.bag.add(fang);
                end.out.writeInt(1);
                end.out.writeUTF("交易成功，获得" + fang.name);
                out.add(end);
                out.add(Items.bag(h));
            } else {
                end.out.writeInt(0);
                end.out.writeUTF("交易取消");
                out.add(end);
            }
        }
        return true;
    }

    /**
     * 32.14 invite: the walker joins a team the hero leads (32.15, the hero first) and follows
     * him (32.11 role 1); 32.6 leave: the whole team is gone (32.7).
     */
    private void team(int client, int minor, DataInputStream in, List<Message> out) throws IOException {
        if (minor == 6) {
            Message gone = new Message(32, 7, 0);
            gone.out.writeByte(1);
            gone.out.writeInt(0);
            out.add(gone);
        } else if (in.readInt() != World.WALKER) {
            out.add(GameServer.error(32, 14, 8, "对方不在附近"));
        } else {
            Message team = new Message(32, 15, 0);
            DataOutputStream d = team.out;
            d.writeByte(1);
            d.writeInt(0);
            d.writeInt(2);
            d.writeInt(this.heroIds.get(client));
            d.writeInt(World.WALKER);
            d.writeInt(2);
            d.writeUTF("");
            d.writeUTF("路人甲");
            d.writeInt(2);
            d.writeInt(1);
            d.writeInt(0);
            d.writeInt(2);
            d.writeShort(World.TOWN);
            d.writeShort(World.TOWN);
            out.add(team);
            Message follow = new Message(32, 11, 0);
            follow.out.writeInt(World.WALKER);
            follow.out.writeInt(1);
            out.add(follow);
        }
    }

    /** 28.29 as SlotManager.applyUpdate reads it: one thing in row `row`, from bag cell `cell` on the hero's side. */
    private static Message slot(int trade, boolean hero, Items.Thing t, int row, int cell) throws IOException {
        Message m = new Message(28, 29, 0);
        m.out.writeInt(trade);
        m.out.writeBoolean(hero);
        m.out.writeBoolean(true);
        m.out.writeInt(t.serial);
        m.out.writeInt(t.serial);
        m.out.writeInt(row);
        m.out.writeInt(cell);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Items.item(new DataOutputStream(bytes), t);
        m.out.writeInt(bytes.size());
        bytes.writeTo(m.out);
        return m;
    }
}
