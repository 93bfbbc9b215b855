package com.melmelix.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Map effects of the stand-in (see GameServer): one marker beside the start point, sent on
 * entering, and a particle effect over the town, sent when the town is loaded. The marker's animation is not in the client's
 * assets, so the client asks for it (20.20) and gets it as a bundle (20.21); the particles' icon
 * comes the same way as an item icon (21.55 / 21.56). Readers: core/PacketHandler 20.21, 20.85
 * (core/MapManager.loadMarkers), 20.86 (battle/ParticleEmitter), 21.56.
 */
final class Effects {

    /** The marker's animation id; the bundle carries an animation drawn for the client's assets. */
    static final int MARKER_ANIM = 50;
    static final String MARKER_FILE = "levelup.act";
    static final String MARKER_PART = "levelup_part.idg";

    /** The particles' icon id, answered by 21.56 with a small PNG. */
    static final int PARTICLE_ICON = 900;

    private Effects() {
    }

    /** 20.85 one looping marker at (200, 150) on layer 0, once on entering (maps keep markers). */
    static void enter(List<GameServer.Message> out) throws IOException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(block);
        b.writeByte(0);
        b.writeByte(1);
        b.writeInt(1);              // id
        b.writeInt(0);              // play mode 0: loops for the duration
        b.writeInt(MARKER_ANIM);
        b.writeLong(0);             // starts now
        b.writeLong(3600000);       // lasts an hour
        b.writeInt(0);              // repeat count
        b.writeInt(0);              // frame limit
        b.writeLong(0);             // repeat delay
        b.writeInt(0);              // variant
        b.writeInt(200);
        b.writeInt(150);
        b.writeInt(0);              // direction
        GameServer.Message markers = new GameServer.Message(20, 85, 0);
        markers.out.writeInt(block.size());
        block.writeTo(markers.out);
        out.add(markers);
    }

    /** 20.86 falling particles, on each loading of the town (loading a map stops them). */
    static void particles(List<GameServer.Message> out) throws IOException {
        GameServer.Message effect = new GameServer.Message(20, 86, 0);
        effect.out.writeInt(PARTICLE_ICON);
        effect.out.writeInt(12);    // particles
        effect.out.writeInt(400);   // lifetime in 15-frame steps
        effect.out.writeInt(0);     // motion: falling from the top
        effect.out.writeInt(2);     // step range
        effect.out.writeInt(6);
        effect.out.writeBoolean(false);
        out.add(effect);
    }

    /** 20.20 for the marker's animation, 21.55 for the particles' icon; says whether it answered. */
    static boolean answer(int major, int minor, DataInputStream in, List<GameServer.Message> out) throws IOException {
        if (major == 20 && minor == 20) {
            in.mark(4);
            int anim = in.readInt();
            if (anim != MARKER_ANIM) {
                in.reset();
                return false;
            }
            ByteArrayOutputStream bundle = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(bundle);
            b.writeByte(2);
            for (String name : new String[] { MARKER_FILE, MARKER_PART }) {
                byte[] data = Files.readAllBytes(Paths.get("src/main/assets", name));
                b.writeUTF(name);
                b.writeInt(data.length);
                b.write(data);
            }
            GameServer.Message m = new GameServer.Message(20, 21, 0);
            m.out.writeInt(anim);
            m.out.writeInt(bundle.size());
            bundle.writeTo(m.out);
            out.add(m);
            return true;
        }
        if (major == 21 && minor == 55) {
            in.mark(4);
            if (in.readInt() != PARTICLE_ICON) {
                in.reset();
                return false;
            }
            BufferedImage dot = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < 16; i++) {
                dot.setRGB(i % 4, i / 4, 0xFFFFFFFF);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(dot, "png", png);
            GameServer.Message m = new GameServer.Message(21, 56, 0);
            m.out.writeInt(PARTICLE_ICON);
            m.out.writeInt(png.size());
            png.writeTo(m.out);
            out.add(m);
            return true;
        }
        return false;
    }
}
