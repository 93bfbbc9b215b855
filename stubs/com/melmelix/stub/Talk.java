package com.melmelix.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * The stand-in's NPC talk (see GameServer's top comment): the village chief talks through the page
 * src/main/pages/npctalk.js; every other NPC refuses with an error, which also ends the talk
 * (core/PacketHandler.dispatch).
 */
final class Talk {

    static final int CHIEF = 201;

    static final String GREETING = "年轻人，欢迎来到新手村！村里最近不太平，你想知道些什么？";
    static final String[] OPTIONS = { "打听消息", "告辞" };
    static final String REPLY = "村口的野狼越来越多了，出门要小心。";

    /** 20.65 talk, 20.67 talk text, 20.68 option. */
    static boolean answer(int major, int minor, DataInputStream in, List<GameServer.Message> out) throws IOException {
        if (major != 20 || minor < 65 || minor == 66 || minor > 68) {
            return false;
        }
        int npc = in.readInt();
        if (npc != CHIEF) {
            out.add(GameServer.error(20, minor, 8, "他没有什么想说的"));
        } else if (minor == 65) {
            GameServer.Message page = new GameServer.Message(20, 50, 0);
            page.out.writeUTF("npctalk");
            page.out.writeInt(0);
            out.add(page);
        } else if (minor == 67) {
            GameServer.Message text = new GameServer.Message(20, 67, 0);
            text.out.writeInt(npc);
            text.out.writeUTF(GREETING);
            text.out.writeByte(OPTIONS.length);
            for (String option : OPTIONS) {
                text.out.writeUTF(option);
            }
            out.add(text);
            out.add(new GameServer.Message(20, 66, 0));
        } else if (in.readByte() == 0) {
            GameServer.Message reply = new GameServer.Message(20, 51, 0);
            reply.out.writeUTF("");
            reply.out.writeUTF(REPLY);
            // style 1: a tap closes it (0 would stay until its time runs out)
            reply.out.writeByte(1);
            reply.out.writeInt(0);
            reply.out.writeInt(0);
            out.add(reply);
        } else {
            GameServer.Message close = new GameServer.Message(20, 50, 0);
            close.out.writeUTF("close");
            out.add(close);
        }
        return true;
    }
}
