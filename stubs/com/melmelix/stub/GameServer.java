package com.melmelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game server stand-in, for local runs and tests only: not the game's server, a plain one
 * on 127.0.0.1 (JDK com.sun.net.httpserver) with a small world of its own, kept in memory while
 * it runs. It answers only the messages the client's pages send; no game rules beyond what makes
 * an answer true.
 *
 * <p>Transport, as net/HttpChannel writes and reads it. Any GET answers 200 with no body (the
 * channel handshake, ProxyDetector's probes, a ConnectTask fetch). A POST body is a run of
 * request frames, big-endian: "HOGP", i32 clientId (-1 until the server gives one), i32 seq,
 * i32 length, i16 count (1), the messages, u8 XOR of all preceding frame bytes. Every request
 * frame gets one reply frame of the same layout that echoes its seq, carries the clientId of its
 * channel and holds 0..n messages. A message is as net/DataReader encodes it: u8 major, u8 minor,
 * u8 status (0 ok), i32 payload length, payload; an error reply has status 1 and the payload
 * i32 code + UTF text.
 *
 * <p>Messages. The 10.x requests are the page scripts' own (src/main/pages/login.js,
 * character.js); 10.21 and 10.23 are read by core/PacketHandler and actor/Player.load.
 * <pre>
 * 10.1  login   -> UTF account, UTF password         &lt;- 10.1 empty | error 1 (wrong password)
 *                  (an account not seen before is created with that password)
 * 10.3  list    -> nothing                           &lt;- 10.3 list
 * 10.5  create  -> UTF name, i8 gender, i8 race, i8 job &lt;- 10.5 list | error 2 (name taken), 3 (four characters)
 * 10.7  delete  -> i32 roleId                        &lt;- 10.7 list | error 4 (no such character)
 * 10.9  enter   -> i32 roleId                        &lt;- 10.21 account, 10.23 hero (map 1), 20.92 topology,
 *                                                       20.72 loading on (one frame) | error 4
 * 10.25 settings -> 32 bytes (setting page)         &lt;- 10.25 empty; the next 10.23 carries them
 * 22.1  chat -> i32 0, UTF "", i32 channel, UTF "", UTF text ("/NAME text" whispers), i32 x3, i32 horn
 *             &lt;- 22.1 line to the sender and the hearers | error 6 (NAME not online)
 * 80.4  keep-alive -> i32                            &lt;- 80.4 the same i32
 * Map effects (Effects.java): on entering 20.85 markers (i32 length, i8 layer,
 *       i8 n, n x (i32 id, i32 mode, i32 anim, i64 start, i64 duration, i32 repeats, i32 frame
 *       limit, i64 repeat delay, i32 variant, i32 x, i32 y, i32 direction)); on the town's 20.41
 *       20.86 particles (i32
 *       icon, i32 count, i32 lifetime, i32 motion, i32 min step, i32 max step, bool tiled)
 * 20.20 animation -> i32 animId                     &lt;- 20.21 i32 animId, i32 length, i8 n,
 *                  n x (UTF file, i32 length, bytes) (for Effects.MARKER_ANIM only)
 * 21.55 icon    -> i32 iconId                       &lt;- 21.56 i32 iconId, i32 length, PNG
 *                  (for Effects.PARTICLE_ICON only)
 * Battles (Battle.java; the battle page src/main/pages/battle.js):
 * 24.1  fight   -> i32 npcId (the monster that touched the hero) &lt;- 24.3 battle (BattleManager.loadBattle)
 * 24.10 command -> i8 command (1 attack, 2 skill, 3 escape), i32 targetId
 *                  &lt;- [24.21 reward, 20.62 i32 npcId gone, when won] 24.10 round: i8 n,
 *                  n x (i32 length, a BattleAction.parse record)
 * 24.21 reward  = a PacketParser.handlePacket packet (u8 type 1, i8 n, n x (i32 length, bytes))
 * 80.1 poll, 80.3 bye, anything else                 &lt;- nothing
 * list = i8 n, n x (i32 roleId, UTF name, i8 gender (0 female, 1 male), i8 race, i8 job, i8 level, UTF scene)
 * 10.3 to 10.9 before a login on the channel: error 5
 * line = i32 sender id, UTF name, i32 channel (0 system, -1 world, -2 area, -3 guild, -5 team,
 *        -11 faction, -6 whisper), UTF target, UTF text, i32 -1, i32 0, i32 -1, i32 horn (1 marquee)
 * Pushed with the next reply frame (Notices.dialog, message, tip, system; after the first 20.41 of an entered hero a welcome
 * dialog and system line):
 * 20.51 dialog  UTF title, UTF text, i8 style, i32 duration ms (0 stays), i32 choice (1 choice box)
 * 21.21 message i8 type 10, UTF text, i32 0, i32 0
 * 21.51 tip     i32 0, UTF text, i32 0 x3
 * 22.1  line    channel 0: a system notice
 * </pre>
 * The hero's things (Items.java; pages bag, itemdetail, equipment, playerinfo, myskilltree,
 * itemskill, compounditem). 10.23 carries the skills; after it the enter also sends 21.85 (the bag)
 * (two mounts among its items) and a 21.1 (bag size, points, skill points, hp, coins, a worn ring, a title). 21.1 "hero update" is
 * core/PacketParser's layout (i8 type, i8 n, n x bytes sub-packet), read by PacketHandler.
 * <pre>
 * 21.30 use item  -> i32 serial                      &lt;- 21.1 (count change 4, hp 44) | worn: 21.1 (10 worn), 21.85 | error 6
 * 21.20 take off  -> i8 slot                         &lt;- 21.21 (0, text, typeId, 0), 21.85
 * 21.53 detail    -> bool, i32 serial, i32 typeId, bool press &lt;- 21.54 (Item.requestItemDetail / PacketHandler)
 * 21.55 icon      -> i32 icon                        &lt;- 21.56 i32 icon, bytes PNG
 * 21.97 skill name -> i32 id, i8 sub                 &lt;- 21.98 i32 id, i8 sub, UTF name
 * 21.99 add points -> 5 x i32 (力量 灵敏 智慧 体魄 精神) &lt;- 21.99 empty, 21.1 (points 58) | error 7 (too few points)
 * 21.100 title    -> i32 titleId, bool on            &lt;- nothing
 * 42.6 train skill -> i32 skillId                    &lt;- 42.6 i32 -1 (the hero), i32 skillId, i8 1, i32 level, i32 0;
 *                  21.1 (skill points 59) | error 10 (no skill points left)
 * 21.72 craft list -> i8 tab (0-2 forge, 3 compose)  &lt;- 21.72 i8 n, n x (i32 group, i32 icon, UTF name, UTF text,
 *                  i16 level, i16 points, 5 x i32 needed attributes, bool enabled, i32 itemId, i8 tier)
 * 21.73 craft     -> i32 itemId                      &lt;- 21.1 (2 new item, 81 coins -100)
 * mounts (page ride): grade-10 bag items (stamina = Item tier/category); riding is 21.30 (put on as
 * worn slot 10, a time left &gt; 0 shows it), getting off 21.20 slot 10
 * 21.36 feed mount -> i32 serial                     &lt;- stamina +2: 21.1 (10 worn) when ridden, else 21.85 | error 6
 * </pre>
 * The panels (Panels.java; pages tasklist, pet, partner, friendlist, knightage, ranklist,
 * addvalue, charge, chargecheck). 20.2, 20.12, 46.x and 50.6 are read by core/PacketHandler, the
 * rest by the pages:
 * <pre>
 * (after 10.23)                                      &lt;- 20.2 quest 1 accepted, 46.3 the pet
 * 20.2  quest   i32 questId, i32 n + n bytes (battle.Quest.read), i8 0 accepted | 1 removed
 * 20.3  give up -> i32 questId                       &lt;- 20.2 questId, no bytes, 1 (removed)
 * 20.41 map loaded (World answers it)               &lt;- with the next reply: 20.9 (村长 201: 2 quest running, 3 done)
 * 21.92 position -> i32 map, x, y, dir               &lt;- at quest 1's step (320,160) once: 20.12 step, 20.12 quest, 20.9 (3)
 * 20.12 progress i32 taskId (quest &lt;&lt; 16 | step, or quest), UTF text, i32 value (-1 quest),
 *               i8 state (3 done), i16 map, x, y (hand-in place; map -1 none)
 * 20.9  NPC quest markers: bool all, i32 n + n x i32 NPC id, i32 n + n x i8 marker (Npc.frameSequence index)
 * 46.1  pet details -> i32 petId                     &lt;- 46.2 the pet with its details (actor/Stage.loadFrom)
 * 46.3  pet added: actor/Stage.loadFrom without details
 * 50.5  partner -> nothing                           &lt;- 50.6 the partner (actor/UnitTemplate.load); none after a divorce
 * 32.1 friends, 32.3 guild, 32.5 ranking -> nothing  &lt;- same minor: i8 n, n x (UTF name, i32 level, UTF note)
 * 28.80 top-up order -> i32 amount                   &lt;- 28.80 i32 orderId, UTF text (the order is unpaid)
 * 28.82 order check -> i32 orderId                   &lt;- 28.81 i32 orderId, i32 status (0 unpaid, 1 paid), UTF text
 * 50.15 wedding -> i8 op 1 + i32 playerId (propose) | 2 (divorce)
 *                  &lt;- op 1 taken (the walker, no partner yet): 50.6 him, 50.16 | already wed: 50.6 the partner, 50.16 failed
 *                  &lt;- op 2: 50.16 (with no partner: failed)
 * 50.16 wedding result: i8 op, i32 0, bool ok, UTF text ("" when ok), then the partner's state while there is a partner
 * 50.8  partner's state, pushed to the walker's spouse when he leaves town (offline) or comes back (online)
 * partner's state = bool online, i32 0, UTF scene, i16 x, i16 y, 4 x i32, 4 x i8 (the end of 50.6)
 * </pre>
 * With the walker (Social.java; pages playermenu, f2ftrade, roundplayer, teammenu), who agrees at once:
 * <pre>
 * 28.28 trade -> i32 playerId                        &lt;- 28.28 i32 tradeId, UTF title; 28.29 his thing (狼牙) | error 8
 * 28.29 offer -> i32 tradeId, i32 serial, i32 bag cell &lt;- 28.29 (the hero's side, next row) | error 9 (no trade)
 * 28.29 slot  i32 tradeId, bool hero's side, bool filled, i32 serial, i32 serial, i32 row, i32 bag cell,
 *             i32 n + n bytes (Item record) (battle.SlotManager.applyUpdate)
 * 28.30 deal  -> i32 tradeId                         &lt;- 28.81 tradeId, 1, UTF text; 21.85 the bag
 * 28.27 cancel -> i32 tradeId                        &lt;- 28.27 tradeId, 0, UTF text
 * 32.14 team invite -> i32 playerId                  &lt;- 32.15 i8 1 (whole), i32 0, ints ids (hero, walker), strings names,
 *                                                       ints roles, shorts maps; 32.11 walker, 1 (follows) | error 8
 * 32.6  leave team -> nothing                        &lt;- 32.7 i8 1 (whole team gone), ints none
 * (ints, shorts, strings = i32 n, n values)
 * </pre>
 * The world (World.java) once a hero has entered; 20.41 and 21.43 are the page scripts' own
 * (loading.js, playermenu.js), the rest are read by core/PacketHandler and the classes it calls.
 * <pre>
 * 20.41 map loaded -> nothing          &lt;- 20.42 header, 20.64 NPCs and portals, 20.91 path nodes
 * 20.65 talk    -> i32 npc, i8, i32    &lt;- the chief (Talk.java): 20.50 "npctalk", bytes{} (opens the page
 *                                         npctalk.js) | any other NPC: error 8 (ends the talk)
 * 20.67 talk text -> i32 npc (npctalk.js) &lt;- 20.67 i32 npc, UTF text, i8 n, n x UTF option; 20.66 talk over
 * 20.68 option  -> i32 npc, i8 option  &lt;- 0: 20.51 dialog (a short reply, style 1) | 1: 20.50 "close" (no bytes)
 * 20.70 portal  -> i32 portal          &lt;- 20.40 enter map (its loading page then sends 20.41)
 * 21.43 details -> i32 player          &lt;- 21.44 (the walker's)
 * 21.92 position -> i32 map, i32 x, i32 y, i32 facing   (its map is kept)
 * any message of a hero on map 1, at most one every 1.5 s: the walker 21.41 appears, 21.40 steps,
 *                                                           21.42 leaves, in turn
 * 20.40 = i16 map, i16 x, i16 y, i8 silent (0: loading page), i32 floor
 * 20.42 = i16 map, bytes{i32 team mode, i32 score, i32 score, UTF name, UTF subtitle}
 * 20.64 = u8 n, n x bytes{Npc.load}, u8 m, m x bytes{Decoration.readFrom}, bool
 * 20.72 = UTF text, bool loading        20.91 = bytes{PointLookup.load}
 * 20.92 = bytes{i32 version, MapTopology.readBlocks}
 * 21.40 / 21.41 = i32 id, Npc2.readShortUpdate / readFullUpdate        21.42 = i32 id
 * 21.44 = i32 id, i32 1, bytes{i16 0}, bytes{Npc2.readFromStream}
 * </pre>
 */
public final class GameServer {

    private static final byte[] MAGIC = { 72, 79, 71, 80 };

    static final String SCENE = "新手村";

    private final HttpServer http;

    /** Bag, worn items, skills, titles, points and crafting (21.x). */
    public final Items items = new Items();

    /** Trade and team with the walker (Social.java). */
    private final Social social = new Social(this.items);

    /** The panels' answers (Panels.java); tests reach its billing stand-in here. */
    public final Panels panels = new Panels();

    private final Map<String, Account> accounts = new HashMap<>();

    /** Battles (Battle.java). */
    private final Battle battle = new Battle();

    /** The maps, NPCs and other players (World.java). */
    final World world = new World();

    /** The account logged in on each channel, by client id. */
    private final Map<Integer, Account> logins = new HashMap<>();

    /** Every message received, whole (DataReader header + payload), in order: what tests read. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    /** Chat, notices and settings (Notices.java). */
    public final Notices notices = new Notices(this);

    private int nextClient = 1;
    private int nextAccount = 1;
    private int nextRole = 1;

    private static final class Account {
        int id;
        String password;
        List<Role> roles = new ArrayList<>();
    }

    static final class Role {
        int id;
        String name;
        byte gender;
        byte race;
        byte job;
        byte level = 1;
        /** The 32 setting bytes of 10.23; 15 and 16 on, as Player.load defaults them (10.25 sets them). */
        final byte[] settings = new byte[32];
        {
            settings[15] = 1;
            settings[16] = 1;
        }
    }

    /** A reply message: the payload is written to out, encode adds the DataReader header. */
    static final class Message {
        final int major;
        final int minor;
        final int status;
        final ByteArrayOutputStream payload = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(this.payload);

        Message(int major, int minor, int status) {
            this.major = major;
            this.minor = minor;
            this.status = status;
        }

        byte[] encode() throws IOException {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(whole);
            d.writeByte(this.major);
            d.writeByte(this.minor);
            d.writeByte(this.status);
            d.writeInt(this.payload.size());
            this.payload.writeTo(whole);
            return whole.toByteArray();
        }
    }

    public GameServer(int port) throws IOException {
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.http.createContext("/", this::handle);
    }

    public void start() {
        this.http.start();
    }

    public void stop() {
        this.http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if ("POST".equals(exchange.getRequestMethod())) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            // a new channel's first POST may hold several frames, all with client id -1
            int newClient = -1;
            while (in.available() > 0) {
                in.skipBytes(4);
                int client = in.readInt();
                int seq = in.readInt();
                in.readInt();
                int count = in.readShort();
                if (client == -1) {
                    if (newClient == -1) {
                        newClient = this.nextClient++;
                    }
                    client = newClient;
                }
                List<Message> answers = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    int major = in.readUnsignedByte();
                    int minor = in.readUnsignedByte();
                    int status = in.readByte();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    ByteArrayOutputStream whole = new ByteArrayOutputStream();
                    DataOutputStream w = new DataOutputStream(whole);
                    w.write(new byte[] { (byte) major, (byte) minor, (byte) status });
                    w.writeInt(payload.length);
                    w.write(payload);
                    this.received.add(whole.toByteArray());
                    answer(client, major, minor, new DataInputStream(new ByteArrayInputStream(payload)), answers);
                }
                this.world.tick(client, answers);
                this.panels.follow(client, answers);
                in.readByte();
                writeFrame(reply, client, seq, answers);
            }
        }
        exchange.sendResponseHeaders(200, reply.size() == 0 ? -1 : reply.size());
        if (reply.size() > 0) {
            reply.writeTo(exchange.getResponseBody());
        }
        exchange.close();
    }

    private static void writeFrame(ByteArrayOutputStream reply, int client, int seq, List<Message> messages) throws IOException {
        ByteArrayOutputStream messageBytes = new ByteArrayOutputStream();
        for (Message m : messages) {
            messageBytes.write(m.encode());
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(frame);
        d.write(MAGIC);
        d.writeInt(client);
        d.writeInt(seq);
        d.writeInt(messageBytes.size() + 18);
        d.writeShort(messages.size());
        messageBytes.writeTo(frame);
        byte checksum = 0;
        for (byte b : frame.toByteArray()) {
            checksum ^= b;
        }
        d.writeByte(checksum);
        frame.writeTo(reply);
    }

    private void answer(int client, int major, int minor, DataInputStream in, List<Message> out) throws IOException {
        if (this.notices.answer(client, major, minor, in, out)) {
            return;
        }
        if (major == 80 && minor == 4) {
            Message echo = new Message(80, 4, 0);
            echo.out.writeInt(in.readInt());
            out.add(echo);
            return;
        }
        if (this.battle.answer(client, major, minor, in, out) || Effects.answer(major, minor, in, out)
                || Talk.answer(major, minor, in, out)) {
            return;
        }
        if (major == 21 && this.items.answer(client, minor, in, out)
                || major == 42 && minor == 6 && this.items.train(client, in, out)) {
            return;
        }
        if (this.social.answer(client, major, minor, in, out)) {
            return;
        }
        if (this.panels.answer(client, major, minor, in, out)) {
            return;
        }
        if (major != 10) {
            this.world.answer(client, major, minor, in, out);
            return;
        }
        if (minor == 1) {
            String name = in.readUTF();
            String password = in.readUTF();
            Account account = this.accounts.get(name);
            if (account == null) {
                account = new Account();
                account.id = this.nextAccount++;
                account.password = password;
                this.accounts.put(name, account);
            }
            if (!account.password.equals(password)) {
                out.add(error(10, 1, 1, "密码错误"));
            } else {
                this.logins.put(client, account);
                out.add(new Message(10, 1, 0));
            }
            return;
        }
        Account account = this.logins.get(client);
        if (account == null) {
            out.add(error(10, minor, 5, "请先登录"));
            return;
        }
        switch (minor) {
            case 3:
                out.add(list(3, account));
                break;
            case 5: {
                Role role = new Role();
                role.name = in.readUTF();
                role.gender = in.readByte();
                role.race = in.readByte();
                role.job = in.readByte();
                if (nameTaken(role.name)) {
                    out.add(error(10, 5, 2, "该名字已被使用"));
                } else if (account.roles.size() >= 4) {
                    out.add(error(10, 5, 3, "角色已满"));
                } else {
                    role.id = this.nextRole++;
                    account.roles.add(role);
                    out.add(list(5, account));
                }
                break;
            }
            case 7:
            case 9: {
                Role role = find(account, in.readInt());
                if (role == null) {
                    out.add(error(10, minor, 4, "角色不存在"));
                } else if (minor == 7) {
                    account.roles.remove(role);
                    out.add(list(7, account));
                } else {
                    out.add(accountInfo(account, role));
                    out.add(hero(account, role));
                    this.world.enter(client, out);
                    this.items.enter(client, out);
                    this.panels.enter(client, out);
                    this.social.enter(client, role.id);
                    Effects.enter(out);
                    this.battle.enter(client, role.id, 100);
                }
                break;
            }
            default:
                break;
        }
    }

    static Message error(int major, int minor, int code, String text) throws IOException {
        Message m = new Message(major, minor, 1);
        m.out.writeInt(code);
        m.out.writeUTF(text);
        return m;
    }

    private boolean nameTaken(String name) {
        for (Account account : this.accounts.values()) {
            for (Role role : account.roles) {
                if (role.name.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Role find(Account account, int roleId) {
        for (Role role : account.roles) {
            if (role.id == roleId) {
                return role;
            }
        }
        return null;
    }

    private static Message list(int minor, Account account) throws IOException {
        Message m = new Message(10, minor, 0);
        m.out.writeByte(account.roles.size());
        for (Role role : account.roles) {
            m.out.writeInt(role.id);
            m.out.writeUTF(role.name);
            m.out.writeByte(role.gender);
            m.out.writeByte(role.race);
            m.out.writeByte(role.job);
            m.out.writeByte(role.level);
            m.out.writeUTF(SCENE);
        }
        return m;
    }

    /** 10.21 as PacketHandler reads it into GameConfig.account. */
    private static Message accountInfo(Account account, Role role) throws IOException {
        Message m = new Message(10, 21, 0);
        m.out.writeInt(account.id);
        m.out.writeUTF(role.name);
        m.out.writeUTF("");
        m.out.writeUTF("");
        m.out.writeInt(role.level);
        m.out.writeInt(role.job);
        m.out.writeBoolean(false);
        m.out.writeBoolean(role.gender == 1);
        return m;
    }

    /** 10.23 in the order Player.load reads it: a fresh hero with nothing carried or learnt. */
    private static Message hero(Account account, Role role) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(record);
        s.writeByte(role.gender);
        s.writeByte(role.race);
        s.writeByte(role.job);
        s.writeByte(role.level);
        s.writeByte(0);
        // hp, maxHp, mp, maxMp, experience
        s.writeInt(100);
        s.writeInt(100);
        s.writeInt(50);
        s.writeInt(50);
        s.writeInt(0);
        s.writeShort(0);
        s.writeShort(0);
        // stat1..stat5, speedBonus, stat6..stat46
        for (int i = 0; i < 47; i++) {
            s.writeInt(0);
        }
        s.writeByte(0);
        s.writeByte(0);
        // honor, fame, pkValue, pkCount
        for (int i = 0; i < 4; i++) {
            s.writeInt(0);
        }
        // equipment, companions (bytes); skill slots, bag, status entries (shorts)
        Items.skills(s);
        s.writeByte(0);
        s.writeShort(0);
        s.writeShort(0);
        s.writeShort(0);
        // quest entries, skipped entries, titles
        s.writeByte(0);
        s.writeByte(0);
        s.writeByte(0);
        s.writeInt(0);
        s.writeInt(0);
        s.writeUTF("");
        // active events
        s.writeByte(0);
        // the 32 setting bytes
        s.write(role.settings);
        // skills, then no target skill
        s.writeByte(0);
        s.writeInt(-1);

        Message m = new Message(10, 23, 0);
        m.out.writeInt(role.id);
        m.out.writeUTF(role.name);
        m.out.writeShort(World.TOWN);
        m.out.writeInt(0);
        m.out.writeShort(World.START_X);
        m.out.writeShort(World.START_Y);
        m.out.writeInt(record.size());
        record.writeTo(m.out);
        m.out.writeInt(account.id);
        m.out.writeInt(role.id);
        return m;
    }

    /** The character roleId of the account logged in on the channel, or null. */
    Role role(int client, int roleId) {
        Account account = this.logins.get(client);
        return account == null ? null : find(account, roleId);
    }
}
