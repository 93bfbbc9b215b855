package com.melmelix.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's chat, notices and settings (see GameServer's top comment): 22.1 lines go to the
 * sender and, for a whisper ("/NAME text"), to NAME; 10.25 keeps the hero's 32 setting bytes for
 * the next 10.23; server notices wait in a channel's outbox and go with the next reply frame (the
 * client polls at least every 3 s). Each message is written as core/PacketHandler and
 * src/main/pages/chat.js read it.
 */
public final class Notices {

    private final GameServer server;

    /** The hero in the game on each channel, by client id. */
    private final Map<Integer, GameServer.Role> heroes = new HashMap<>();

    private final Map<Integer, List<GameServer.Message>> outbox = new HashMap<>();

    /** Clients whose hero has entered (10.9) and whose map is not loaded yet: the welcome waits. */
    private final Set<Integer> welcome = new HashSet<>();

    Notices(GameServer server) {
        this.server = server;
    }

    /**
     * Handles 22.1 and 10.25; notes the hero of 10.9 (GameServer answers it); drains the outbox.
     * The welcome goes out once the map of the entered hero is loaded (20.41, World answers it):
     * the chat page that shows its line is open by then, and the loading page is gone.
     */
    synchronized boolean answer(int client, int major, int minor, DataInputStream in, List<GameServer.Message> out)
            throws IOException {
        List<GameServer.Message> waiting = this.outbox.remove(client);
        if (waiting != null) {
            out.addAll(waiting);
        }
        GameServer.Role hero = this.heroes.get(client);
        if (major == 10 && minor == 9) {
            in.mark(4);
            hero = this.server.role(client, in.readInt());
            in.reset();
            if (hero != null) {
                this.heroes.put(client, hero);
                this.welcome.add(client);
            }
            return false;
        }
        if (major == 20 && minor == 41 && this.welcome.remove(client)) {
            // the welcome: a dialog for 3 s, then a system line, with the next reply
            send(client, dialogMessage("欢迎来到" + GameServer.SCENE + "！", 3000));
            send(client, chat(0, "系统", 0, "", "欢迎" + hero.name + "进入游戏", 0));
            return false;
        }
        if (major == 10 && minor == 25 && hero != null) {
            in.readFully(hero.settings);
            out.add(new GameServer.Message(10, 25, 0));
            return true;
        }
        if (major != 22 || minor != 1 || hero == null) {
            return false;
        }
        in.readInt();
        in.readUTF();
        int channel = in.readInt();
        in.readUTF();
        String text = in.readUTF();
        in.readInt();
        in.readInt();
        in.readInt();
        int horn = in.readInt();
        if (!text.startsWith("/")) {
            GameServer.Message line = chat(hero.id, hero.name, channel, "", text, horn);
            out.add(line);
            for (int other : this.heroes.keySet()) {
                if (other != client && channel != -5) {
                    send(other, line);
                }
            }
            return true;
        }
        int space = text.indexOf(' ');
        String target = space < 0 ? text.substring(1) : text.substring(1, space);
        text = space < 0 ? "" : text.substring(space + 1);
        for (Map.Entry<Integer, GameServer.Role> e : this.heroes.entrySet()) {
            if (e.getValue().name.equals(target)) {
                GameServer.Message line = chat(hero.id, hero.name, -6, target, text, 0);
                out.add(line);
                if (e.getKey() != client) {
                    send(e.getKey(), line);
                }
                return true;
            }
        }
        out.add(GameServer.error(22, 1, 6, "玩家" + target + "不在线"));
        return true;
    }

    /** Queues a message for every hero in the game. */
    private void notice(GameServer.Message m) {
        for (int client : this.heroes.keySet()) {
            send(client, m);
        }
    }

    /** Pushes a 20.51 dialog to every hero. */
    public synchronized void dialog(String text, int duration) throws IOException {
        notice(dialogMessage(text, duration));
    }

    /** Pushes a 21.21 type 10 message to every hero. */
    public synchronized void message(String text) throws IOException {
        GameServer.Message m = new GameServer.Message(21, 21, 0);
        m.out.writeByte(10);
        m.out.writeUTF(text);
        m.out.writeInt(0);
        m.out.writeInt(0);
        notice(m);
    }

    /** Pushes a 21.51 tip to every hero. */
    public synchronized void tip(String text) throws IOException {
        GameServer.Message m = new GameServer.Message(21, 51, 0);
        m.out.writeInt(0);
        m.out.writeUTF(text);
        m.out.writeInt(0);
        m.out.writeInt(0);
        m.out.writeInt(0);
        notice(m);
    }

    /** Pushes a system line (22.1 channel 0) to every hero. */
    public synchronized void system(String text) throws IOException {
        notice(chat(0, "系统", 0, "", text, 0));
    }

    private void send(int client, GameServer.Message m) {
        this.outbox.computeIfAbsent(client, c -> new ArrayList<>()).add(m);
    }

    private static GameServer.Message chat(int id, String name, int channel, String target, String text, int horn)
            throws IOException {
        GameServer.Message m = new GameServer.Message(22, 1, 0);
        m.out.writeInt(id);
        m.out.writeUTF(name);
        m.out.writeInt(channel);
        m.out.writeUTF(target);
        m.out.writeUTF(text);
        m.out.writeInt(-1);
        m.out.writeInt(0);
        m.out.writeInt(-1);
        m.out.writeInt(horn);
        return m;
    }

    /** 20.51: UTF title, UTF text, i8 style, i32 duration ms (0 stays), i32 choice (1 a choice box). */
    private static GameServer.Message dialogMessage(String text, int duration) throws IOException {
        GameServer.Message m = new GameServer.Message(20, 51, 0);
        m.out.writeUTF("");
        m.out.writeUTF(text);
        m.out.writeByte(0);
        m.out.writeInt(duration);
        m.out.writeInt(0);
        return m;
    }
}
