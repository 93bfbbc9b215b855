/*
 * Decodes batched server update packets into client game state and returns the text notices they
 * produce. handlePacket is the entry point: it either queues a packet in pendingPackets or passes
 * it to parsePackets. parsePackets reads a count and then that many byte arrays, and dispatches
 * each array on its first byte to a private handler. Every handler wraps its array in a
 * DataInputStream, skips that type byte and reads a one-byte record count. It then updates
 * GameConfig.flags, the current target Stage or existing item objects, and returns
 * newline-terminated text, possibly empty. Queued packets are replayed by flushQueued, whose lines
 * wait in messages until drainMessages collects them.
 */
package com.melmelix.crown.core;

import com.melmelix.crown.actor.Npc2;
import com.melmelix.crown.actor.Stage;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.ItemInfo;
import com.melmelix.crown.battle.LabeledEntry;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.ui.Widget;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Every member is static, so the two queues below are shared by all callers in the process.
 */
public final class PacketParser {

    /**
     * Public static handle; none of the static parsing methods in this class read it.
     */
    public static PacketParser instance;

    /**
     * Holds DataReader objects whose update was deferred while GameConfig.flags.screenFixed was
     * set; flushQueued parses them later.
     */
    private static Vector pendingPackets = new Vector();
    /**
     * Text lines produced by flushQueued for deferred packets, held in arrival order until
     * drainMessages takes them.
     */
    private static Vector messages = new Vector();

    /**
     * Reads each record as an Item followed by a 4-byte key and stores it with insertBagSlot. It
     * returns an empty string both on success and after an IOException, so sub-packet 6 never adds
     * text. Records read before a failure stay applied.
     */
    private static String applyItems(byte[] raw) {
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);

        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            // count is a signed byte, so a count byte of 128 to 255 reads as negative and the loop
            // runs zero times; the same holds in every handler below.
            for (int i = 0; i < count; i++) {
                Item item = new Item();
                item.readFromStream(dis);
                // The key follows the item fields in the stream, so it must be read after
                // readFromStream to stay aligned with the next record.
                int key = dis.readInt();
                GameConfig.flags.insertBagSlot(item, key);
            }

            dis.close();
            bin.close();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Applies attribute records either to the player (npcId 0, fields on GameConfig.flags) or to
     * the current target Stage (any other npcId). The return value is the notice text built up for
     * selected codes. Each record is a one-byte code followed by its payload: usually a 4-byte
     * int, a UTF string for code 84, and a player id for code 86. The payload is read even when
     * the value ends up ignored, which keeps later records aligned.
     */
    private static String applyAttributes(byte[] raw, int npcId) {
        Stage npc = GameConfig.flags.getTarget();
        // Proceeds for the player, or for a target only when getTarget returned one. This
        // guarantees npc is non-null in every branch that writes npc.
        if (!(npcId == 0 || npc != null)) return new String("");
        int attr;
        int value;
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);

        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            for (int i = 0; i < count; i++) {
                attr = dis.readByte();

                // In the paired cases, npcId 0 writes the player field and any other id writes the
                // same-numbered field on npc. The null check above keeps these npc writes from
                // running without a target.
                switch (attr) {
                    case 6:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr6 = value;
                        else npc.attr6 = value;

                        break;
                    case 7:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr7 = value;
                        else npc.attr7 = value;
                        break;
                    case 8:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr8 = value;
                        else npc.attr8 = value;
                        break;
                    case 9:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr9 = value;
                        else npc.attr9 = value;
                        break;
                    case 10:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr10 = value;
                        else npc.attr10 = value;
                        break;
                    case 11:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr11 = value;
                        else npc.attr11 = value;
                        break;
                    case -20:
                        value = dis.readInt();
                        // Code -20 always writes the player field, even when npcId selects a
                        // target.
                        GameConfig.flags.attrMinus20 = value;
                        break;
                    case -4:
                        // The value is read only so the stream advances past it; nothing is
                        // stored.
                        value = dis.readInt();
                        break;
                    case -3: // 婚姻升级所需亲密度
                        value = dis.readInt();
                        GameConfig.flags.partner.setRank(value);
                        // The gap is this rank minus the stored category, for example 5000 - 3200
                        // = 1800, which is reported as remaining points. A gap of 100000 or more
                        // is reported as the top level instead. If a -1 record comes later in the
                        // same packet, this gap was computed from the old category.
                        int remaining = value - GameConfig.flags.partner.getCategory();
                        if (remaining < 100000) {
                            result.append("距离婚姻升级还有：").append(remaining).append(" 点亲密度\n");
                        } else {
                            result.append("婚姻已升为最高级!");
                        }
                        break;
                    case -2: // 婚姻级别
                        value = dis.readInt();
                        // Stores the level on the partner object through setLimit, then reports
                        // it.
                        GameConfig.flags.partner.setLimit(value);
                        result.append("当前婚姻级别：").append(value).append('\n');
                        break;
                    case -1: // 婚姻亲密度
                        value = dis.readInt();
                        // Stores the current closeness as the partner category; code -3 subtracts
                        // this value to compute its gap.
                        GameConfig.flags.partner.setCategory(value);
                        result.append("当前婚姻亲密度：").append(value).append('\n');
                        break;
                    case 14:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr14 = value;
                        else npc.attr14 = value;
                        break;
                    case 15:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr15 = value;
                        else npc.attr15 = value;
                        break;
                    case 16:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr16 = value;
                        else npc.attr16 = value;
                        break;
                    case 17:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr17 = value;
                        else npc.attr17 = value;
                        break;
                    case 18:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr18 = value;
                        else npc.attr18 = value;
                        break;
                    case 19:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr19 = value;
                        else npc.attr19 = value;
                        break;
                    case 20:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr20 = value;
                        else npc.attr20 = value;
                        break;
                    case 21:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr21 = value;
                        else npc.attr21 = value;
                        break;
                    case 22:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr22 = value;
                        else npc.attr22 = value;
                        break;
                    case 23:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr23 = value;
                        else npc.attr23 = value;
                        break;
                    case 24:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr24 = value;
                        else npc.attr24 = value;
                        break;
                    case 25:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr25 = value;
                        else npc.attr25 = value;
                        break;
                    case 26:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr26 = value;
                        else npc.attr26 = value;
                        break;
                    case 27:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr27 = value;
                        else npc.attr27 = value;
                        break;
                    case 28:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr28 = value;
                        else npc.attr28 = value;
                        break;
                    case 29:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr29 = value;
                        else npc.attr29 = value;
                        break;
                    case 30:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr30 = value;
                        else npc.attr30 = value;
                        break;
                    case 31:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr31 = value;
                        else npc.attr31 = value;
                        break;
                    case 40:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr40 = value;
                        else npc.attr40 = value;
                        break;
                    case 41:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr41 = value;
                        else npc.attr41 = value;
                        break;
                    case 42:
                        value = dis.readInt();
                        // The player gets maxHp, while a target gets maxHealth.
                        if (npcId == 0) GameConfig.flags.maxHp = value;
                        else npc.maxHealth = value;
                        break;
                    case 43:
                        value = dis.readInt();
                        // Only the player has a max MP field here; for a target the value is read
                        // and dropped.
                        if (npcId == 0) GameConfig.flags.maxMp = value;
                        break;
                    case 44: // HP
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.hp = value;
                        else npc.health = value;
                        // The HP line is appended for both player and target, unlike MP, which
                        // only reports for the player.
                        result.append("HP: ").append(value).append('\n');
                        break;
                    case 45: // MP
                        value = dis.readInt();
                        if (npcId == 0) {
                            GameConfig.flags.mp = value;
                            result.append("MP: ").append(value).append('\n');
                        }
                        break;
                    case 46:
                        value = dis.readInt();
                        // A target's value for code 46 is read and dropped.
                        if (npcId == 0) GameConfig.flags.speedBonus = value;
                        break;
                    case 55: // 阵营
                        value = dis.readInt();
                        if (npcId == 0) {
                            // The cast keeps only the low 8 bits, so for example 300 is stored as
                            // 44; codes 56 and 57 do the same.
                            GameConfig.flags.faction = (byte) value;
                            result.append("阵营: ").append(value).append('\n');
                        }
                        break;
                    case 56: // 职业
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.jobCode = (byte) value;
                        else npc.jobCode = (byte) value;
                        // The job line is appended for both player and target.
                        result.append("职业: ").append(value).append('\n');
                        break;
                    case 57: // 性别
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.gender = (byte) value;
                        else npc.gender = (byte) value;
                        result.append("性别: ").append(value).append('\n');
                        break;
                    case 58: // 能力点
                        value = dis.readInt();
                        if (npcId == 0) {
                            GameConfig.flags.abilityPoints = value;
                            result.append("能力点: ").append(value).append('\n');
                        }
                        break;
                    case 59:
                        value = dis.readInt();
                        // Narrowed to short, so values above 32767 wrap.
                        if (npcId == 0) GameConfig.flags.skillPoints = (short) value;
                        break;
                    case 60:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr60 = value;
                        break;
                    case 62:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr62 = value;
                        break;
                    case 63: // 级别
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.level = value;
                        else npc.level = (byte) value;
                        result.append("级别: ").append(value).append('\n');
                        break;
                    case 64:
                        value = dis.readInt();
                        // Code 64 feeds the player's nextExp or the target's attr64.
                        if (npcId == 0) GameConfig.flags.nextExp = value;
                        else npc.attr64 = value;
                        break;
                    case 65: // 经验
                        value = dis.readInt();
                        if (npcId == 0) {
                            // Only a gain is reported. For example, old exp 1200 and new value
                            // 1500 give "+300". A lower or equal value is stored without any text.
                            if (value > GameConfig.flags.exp) {
                                int addval = value - GameConfig.flags.exp;
                                GameConfig.flags.exp = value;
                                result.append("经验: +").append(addval).append('\n');
                            } else GameConfig.flags.exp = value;
                        } else {
                            if (value > npc.exp) {
                                int addval = value - npc.exp;
                                npc.exp = value;
                                result.append("经验: +").append(addval).append('\n');
                            } else npc.exp = value;
                        }
                        break;
                    case 68:
                        value = dis.readInt();
                        // For codes 68 to 71 the player receives attr68 to attr71, while a target
                        // receives its strength, agility, wisdom and physique bonus fields in that
                        // order.
                        if (npcId == 0) GameConfig.flags.attr68 = value;
                        else npc.strengthBonus = value;
                        break;
                    case 69:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr69 = value;
                        else npc.agilityBonus = value;
                        break;
                    case 70:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr70 = value;
                        else npc.wisdomBonus = value;
                        break;
                    case 71:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr71 = value;
                        else npc.physiqueBonus = value;
                        break;
                    case 72:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr72 = value;
                        else npc.attr72 = value;
                        break;
                    case 73:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr73 = value;
                        else npc.attr73 = value;
                        break;
                    case 74:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr74 = value;
                        else npc.attr74 = value;
                        break;
                    case 75:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr75 = value;
                        else npc.attr75 = value;
                        break;
                    case 76:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr76 = value;
                        else npc.attr76 = value;
                        break;
                    case 77:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr77 = value;
                        else npc.attr77 = value;
                        break;
                    case 78:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr78 = value;
                        else npc.attr78 = value;
                        break;
                    case 79:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr79 = value;
                        else npc.attr79 = value;
                        break;
                    case 80:
                        value = dis.readInt();
                        if (npcId == 0) GameConfig.flags.attr80 = value;
                        else npc.attr80 = value;
                        break;
                    case 81: // 游戏币
                        value = dis.readInt();
                        if (npcId == 0) {
                            // The value is a delta added to the stored total, not a new total. The
                            // sum is floored at zero: 50 plus -80 gives -30, which is stored as 0.
                            GameConfig.flags.experience += value;
                            if (GameConfig.flags.experience < 0) {
                                GameConfig.flags.experience = 0;
                            }
                            // The notice shows the delta formatted by formatCoins, not the
                            // resulting balance.
                            result.append("游戏币: ").append(UiManager.formatCoins(value)).append('\n');
                        }
                        break;
                    case 82: // 背包大小
                        value = dis.readInt();
                        if (npcId == 0) {
                            GameConfig.flags.bagSize = (short) value;
                            result.append("背包大小: ").append(value).append('\n');
                            // Sets bagSizeChanged so code reading that flag can react to the new
                            // bag size.
                            GameConfig.flags.bagSizeChanged = true;
                        }
                        break;
                    case 83: // 仓库大小
                        value = dis.readInt();
                        if (npcId == 0) {
                            GameConfig.flags.warehouseSize = (short) value;
                            result.append("仓库大小: ").append(value).append('\n');
                        }
                        break;
                    case 84:
                        // Code 84 carries a UTF string instead of an int. For either target it
                        // starts the level-up effect on the player and appends that string as a
                        // line.
                        String addString = dis.readUTF();
                        GameConfig.flags.effect = FrameCursor.create(UiManager.levelUpActionSet, 0, 0, 0, false);
                        result.append(addString).append('\n');
                        break;
                    case 86:
                        // Code 86 carries another player's id. If findPlayerById finds no match,
                        // the record is skipped; no text is produced either way.
                        int otherId = dis.readInt();
                        Npc2 npc2 = MapManager.findPlayerById(otherId);
                        if (npc2 != null)
                            npc2.effect = FrameCursor.create(UiManager.levelUpActionSet, 0, 0, 0, false);
                        break;
                    case 89: // 切磋胜数
                        value = dis.readInt();
                        if (npcId == 0) {
                            GameConfig.flags.sparWins = value;
                            result.append("切磋胜数: ").append(value).append('\n');
                        }
                        break;
                    case 90: // 切磋败数
                        value = dis.readInt();
                        if (npcId == 0) {
                            GameConfig.flags.sparLosses = value;
                            result.append("切磋败数: ").append(value).append('\n');
                        }
                        break;
                    case 92: // pk胜利次数
                        value = dis.readInt();
                        if (npcId == 0) {
                            GameConfig.flags.pkWins = value;
                            result.append("pk胜利次数: ").append(value).append('\n');
                        }
                        break;
                    case 93: // pk失败次数
                        value = dis.readInt();
                        if (npcId == 0) {
                            GameConfig.flags.pkLosses = value;
                            result.append("pk失败次数: ").append(value).append('\n');
                        }
                        break;
                    case 94: // 罪行点数
                        value = dis.readInt();
                        if (npcId == 0) {
                            GameConfig.flags.pkValue = value;
                            result.append("罪行点数: ").append(value).append('\n');
                        }
                        break;
                    case 95: // 荣誉点数
                        value = dis.readInt();
                        if (npcId == 0) {
                            GameConfig.flags.honor = value;
                            result.append("荣誉点数: ").append(value).append('\n');
                        }
                        break;
                    case 97: // 白金币数
                        value = dis.readInt();
                        if (npcId == 0) {
                            GameConfig.flags.platinumCoins = value;
                            result.append("当前白金币数：").append(value).append('\n');
                        }
                        break;
                    case 99: // 宠物活跃度
                        value = dis.readInt();
                        // Codes 99 to 102 apply only when npcId is exactly 1; for the player the
                        // value is read and discarded.
                        if (npcId == 1) {
                            npc.activity = value;
                            result.append("宠物活跃度：").append(value).append('\n');
                        }
                        break;
                    case 100: // 宠物满腹度
                        value = dis.readInt();
                        if (npcId == 1) {
                            npc.fullness = value;
                            result.append("宠物满腹度：").append(value).append('\n');
                        }
                        break;
                    case 101: // 宠物忠诚度
                        value = dis.readInt();
                        if (npcId == 1) {
                            npc.loyalty = value;
                            result.append("宠物忠诚度：").append(value).append('\n');
                        }
                        break;
                    case 102:
                        value = dis.readInt();
                        if (npcId == 1) {
                            npc.attr102 = value;
                        }
                        break;
                    default:
                        // Consuming 4 bytes for an unlisted code keeps the next record aligned.
                        // This works only while every unlisted code carries a single int.
                        value = dis.readInt();
                        break;
                }
            }

            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Returns every queued line in order and empties the queue, so each line is handed out once;
     * with nothing queued the array has length 0.
     */
    public static String[] drainMessages() {
        String[] r = new String[messages.size()];
        messages.copyInto(r);
        messages.removeAllElements();
        return r;
    }

    /**
     * The first byte of the packet marks the update type. Type 1 is deferred while screenFixed is
     * set. In that case an empty array is returned, and the text appears later through flushQueued
     * and drainMessages.
     */
    public static String[] handlePacket(DataReader dr) {
        // Reads the update-type byte. Only type 1 can be deferred, and only while screenFixed is
        // set; every other packet is parsed now.
        if (dr.readByte() == 1 && GameConfig.flags.screenFixed) {
            pendingPackets.addElement(dr);
            // The reader is queued and then reset, so that a later flushQueued can run
            // parsePackets on it from its start.
            dr.reset();
            return new String[0];
        }

        // parsePackets reads and discards the first byte itself, so the reader is reset before it
        // is passed on.
        dr.reset();
        return parsePackets(dr);
    }

    /**
     * Applies the player's equipped items, keyed by their grade byte in statusByType. Slots 0, 4, 6, 7
     * and 10 also update the appearance fields and set appearanceChanged. Emits one "穿上" line per item.
     */
    private static String applyItemSlots(byte[] raw) {
        // Each record is an ItemInfo whose grade picks the equipment slot. Slots 0, 4, 6 and 7
        // derive a sprite id from info.extra plus an offset chosen by the player's gender and
        // jobCode, and copy info.unusedByte into a matching accessory field.
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);

        ItemInfo info;
        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            for (int i = 0; i < count; i++) {
                info = new ItemInfo();
                info.readFromStream(dis);
                // The map holds one entry per grade, so a new item replaces the earlier one in the
                // same slot. The grade is boxed to a Byte because the map needs object keys.
                GameConfig.flags.statusByType.put(new Byte(info.grade), info);
                switch (info.grade) {
                    case 0:
                        // The offset table is the same for slots 0, 4, 6 and 7: gender 1 with job
                        // 0, 1, 2 adds 0, 1, 2, and gender 0 with job 0, 1, 2 adds 3, 4, 5. For
                        // example, extra 10 with gender 0 and job 1 gives 14. Any other gender or
                        // job leaves the id unchanged.
                        if (GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 0) {
                            GameConfig.flags.skinId = info.extra;
                        } else if (GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 1) {
                            GameConfig.flags.skinId = (byte) (info.extra + 1);
                        } else if (GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 2) {
                            GameConfig.flags.skinId = (byte) (info.extra + 2);
                        } else if (GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 0) {
                            GameConfig.flags.skinId = (byte) (info.extra + 3);
                        } else if (GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 1) {
                            GameConfig.flags.skinId = (byte) (info.extra + 4);
                        } else if (GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 2) {
                            GameConfig.flags.skinId = (byte) (info.extra + 5);
                        }

                        // The byte read into unusedByte becomes the slot's accessory value, here
                        // accessoryA; slots 4, 6, 7 and 10 use accessoryB to accessoryE.
                        GameConfig.flags.accessoryA = info.unusedByte;
                        GameConfig.flags.appearanceChanged = true;
                        break;
                    case 4:
                        if (GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 0) {
                            GameConfig.flags.weaponId = info.extra;
                        } else if (GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 1) {
                            GameConfig.flags.weaponId = (byte) (info.extra + 1);
                        } else if (GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 2) {
                            GameConfig.flags.weaponId = (byte) (info.extra + 2);
                        } else if (GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 0) {
                            GameConfig.flags.weaponId = (byte) (info.extra + 3);
                        } else if (GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 1) {
                            GameConfig.flags.weaponId = (byte) (info.extra + 4);
                        } else if (GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 2) {
                            GameConfig.flags.weaponId = (byte) (info.extra + 5);
                        }

                        GameConfig.flags.accessoryB = info.unusedByte;
                        GameConfig.flags.appearanceChanged = true;
                        break;
                    case 6:
                        if (GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 0) {
                            GameConfig.flags.hatId = info.extra;
                        } else if (GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 1) {
                            GameConfig.flags.hatId = (byte) (info.extra + 1);
                        } else if (GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 2) {
                            GameConfig.flags.hatId = (byte) (info.extra + 2);
                        } else if (GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 0) {
                            GameConfig.flags.hatId = (byte) (info.extra + 3);
                        } else if (GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 1) {
                            GameConfig.flags.hatId = (byte) (info.extra + 4);
                        } else if (GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 2) {
                            GameConfig.flags.hatId = (byte) (info.extra + 5);
                        }

                        GameConfig.flags.accessoryC = info.unusedByte;
                        GameConfig.flags.appearanceChanged = true;
                        break;
                    case 7:
                        if (GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 0) {
                            GameConfig.flags.shieldFlag = info.extra;
                        } else if (GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 1) {
                            GameConfig.flags.shieldFlag = (byte) (info.extra + 1);
                        } else if (GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 2) {
                            GameConfig.flags.shieldFlag = (byte) (info.extra + 2);
                        } else if (GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 0) {
                            GameConfig.flags.shieldFlag = (byte) (info.extra + 3);
                        } else if (GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 1) {
                            GameConfig.flags.shieldFlag = (byte) (info.extra + 4);
                        } else if (GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 2) {
                            GameConfig.flags.shieldFlag = (byte) (info.extra + 5);
                        }

                        GameConfig.flags.accessoryD = info.unusedByte;
                        GameConfig.flags.appearanceChanged = true;
                        break;
                    case 10:
                        // Slot 10 applies info.extra without an offset, to both the sprite sheet's
                        // rideSlot and weaponSlot.
                        GameConfig.flags.sprite.sheet.rideSlot = info.extra;
                        GameConfig.flags.weaponSlot = info.extra;
                        GameConfig.flags.appearanceChanged = true;

                        // Sprite sequence 3 is switched to 11 and sequence 2 to 10; every other
                        // sequence is left as it is.
                        if (GameConfig.flags.sprite.getSequence() == 3) {
                            GameConfig.flags.sprite.setSequence(11);
                        } else if (GameConfig.flags.sprite.getSequence() == 2) {
                            GameConfig.flags.sprite.setSequence(10);
                        }

                        GameConfig.flags.accessoryE = info.unusedByte;
                        break;
                    default:
                        break;
                }
                // Appended for every record, including grades that match no case above.
                result.append("穿上").append(info.name).append('\n');
            }

            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Replays every packet deferred by handlePacket and queues the lines they produce for
     * drainMessages.
     */
    public static void flushQueued() {
        Object[] packets;
        // Takes a snapshot and clears the queue while holding the vector's lock. Vector.addElement
        // in handlePacket synchronizes on the same vector, so a packet added meanwhile lands
        // either in this snapshot or in the next flush.
        synchronized (pendingPackets) {
            packets = new Object[pendingPackets.size()];
            pendingPackets.copyInto(packets);
            pendingPackets.removeAllElements();
        }

        // Parsing runs outside the lock, so handlePacket can keep queueing while the replay is in
        // progress.
        for (int i = 0; i < packets.length; i++) {
            DataReader dr = (DataReader) packets[i];
            String[] items = parsePackets(dr);
            for (int k = 0; k < items.length; k++) {
                messages.addElement(items[k]);
            }
        }
    }

    /**
     * Reads the update-type byte, then a sub-packet count, then that many byte arrays. It
     * concatenates the text from each handler and returns it split into lines.
     */
    private static String[] parsePackets(DataReader dr) {
        StringBuffer result = new StringBuffer(100);
        // This is the update-type byte handlePacket already looked at; it is read here only to
        // skip it.
        dr.readByte();
        // 循环打包
        byte packetCount = dr.readByte();
        // Prints the sub-packet count to standard output for each batch.
        System.out.println("Get: " + packetCount + " items");
        for (int i = 0; i < packetCount; i++) {
            // The first byte of each array selects the handler, and the handler reads that same
            // byte again as its header. Types not listed fall to the default case and are skipped.
            byte[] raw = dr.readBytes();
            switch (raw[0]) {
                case 1: // 角色属性
                    result.append(applyAttributes(raw, 0));
                    break;
                case 2: // 新的物品
                    result.append(describeGained(raw));
                    break;
                case 3: // 物品数量减少
                    result.append(describeItemLoss(raw));
                    break;
                case 4: // 物品数量变化
                    result.append(describeItemChanges(raw));
                    break;
                case 6: // 物品参数
                    // Item parameters are stored without producing any text.
                    applyItems(raw);
                    break;
                case 7: // 清空指定物品的数量
                    // Counts are reset without producing any text.
                    clearItemCounts(raw);
                    break;
                case 9: // 称号
                    result.append(describeTitles(raw));
                    break;
                case 10: // 当前装备
                    result.append(applyItemSlots(raw));
                    break;
                case 12: // 刷新当前装备属性
                    // updateSlotEntries always returns an empty string, so this case only changes
                    // state.
                    result.append(updateSlotEntries(raw));
                    break;
                case 13: // 更新属性
                    result.append(updateProperties(raw));
                    break;
                case 21: // 宠物状态指示
                    // npcId 1 sends these records to the current target and enables codes 99 to
                    // 102. The "[宠]" prefix is added only when some text came back.
                    String petAttr = applyAttributes(raw, 1);
                    if (petAttr.length() > 0) {
                        result.append("[宠]");
                        result.append(petAttr);
                    }
                    break;
                case 22: // 宠物物品减少
                    String petItemLoss = describePetItemLoss(raw);
                    if (petItemLoss.length() > 0) {
                        result.append("[宠]");
                        result.append(petItemLoss);
                    }
                    break;
                case 23: // 宠物装备
                    String petContent = describeEquipOn(raw);
                    if (petContent.length() > 0) {
                        result.append("[宠]");
                        result.append(petContent);
                    }
                    break;
                case 24: // 刷新宠物装备及其属性
                    String petContent2 = updatePetEntries(raw);
                    if (petContent2.length() > 0) {
                        result.append("[宠]");
                        result.append(petContent2);
                    }
                    break;
                case 25: // 刷新宠物物品
                    // removeItems never appends to its buffer, so this branch never adds the
                    // prefix or any text.
                    String petContent3 = removeItems(raw);
                    if (petContent3.length() > 0) {
                        result.append("[宠]");
                        result.append(petContent3);
                    }
                    break;
                case 0x7F: // 服务器消息
                    // Each server message string becomes its own line.
                    result.append(describeTextLines(raw));
                    break;
                default:
                    break;
            }
        }

        // Drops one trailing newline before splitting, for example "HP: 50\nMP: 20\n" becomes "HP:
        // 50\nMP: 20".
        int strileft = result.length();
        if (strileft > 0 && result.charAt(strileft - 1) == '\n') {
            result.deleteCharAt(strileft - 1);
        }
        String result1 = result.toString();
        System.out.println(result1);
        // The lines are split on 0x0A, the '\n' appended by each handler.
        return UiManager.splitByChar(result1, (char) 0x0A);
    }

    /**
     * Reads each gained item as an Item followed by a 4-byte key, stores it with insertSkillSlot,
     * and reports its name and stackCount.
     */
    private static String describeGained(byte[] raw) {
        StringBuffer result = new StringBuffer(100);
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);
        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            for (int i = 0; i < count; i++) {
                Item item = new Item();
                item.readFromStream(dis);
                int key = dis.readInt();
                GameConfig.flags.insertSkillSlot(item, key);
                result.append("获得 ").append(item.name).append(" x ").append(item.stackCount).append('\n');
            }

            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Updates the stack counts of items already held. Each record carries a change type, a unique
     * key, an item type, an item id and the new count.
     */
    private static String describeItemChanges(byte[] raw) {
        StringBuffer result = new StringBuffer(50);

        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);
        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            for (int i = 0; i < count; i++) {
                byte type = dis.readByte(); // 变更类型, 只有 0 时提示
                int key = dis.readInt(); // 唯一键值
                byte oldType = dis.readByte(); // 物品类型
                short itemId = dis.readShort(); // 物品ID
                // The new count is a signed byte, so 128 to 255 arrive as negative numbers.
                byte newCount = dis.readByte(); // 新的数量

                Item oldItem;
                if (type == 0) {
                    // Change type 0 looks the item up with getSkillSlot; any other type uses
                    // getBagSlot.
                    oldItem = GameConfig.flags.getSkillSlot(itemId);
                } else {
                    oldItem = GameConfig.flags.getBagSlot(itemId);
                }

                // Skips the record when no item matches or when the held item's type or serial
                // differs from the record, so a stale update cannot overwrite a different item.
                if (oldItem == null || oldItem.type != oldType || oldItem.serial != key) {
                    continue;
                }

                // The delta is the new count minus the old one. For example, 3 held and 5 received
                // gives "获得 name x 2", and 3 held and 1 received gives "失去 name x 2". The count is
                // stored whatever the change type.
                int delta = newCount - oldItem.stackCount;
                oldItem.stackCount = newCount;

                // Only change type 0 produces text and sets Widget.sLocked; the other types update
                // the count silently.
                if (type == 0) {
                    if (delta > 0) {
                        Widget.sLocked = true;
                        result.append("获得 ").append(oldItem.name).append(" x ").append(Math.abs(delta));
                    } else if (delta < 0) {
                        Widget.sLocked = true;
                        result.append("失去 ").append(oldItem.name).append(" x ").append(Math.abs(delta));
                    }
                    // For change type 0 the newline is appended even when the delta is 0.
                    result.append('\n');
                }
            }

            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    // 宠物装备
    private static String describeEquipOn(byte[] raw) {
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);
        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            ItemInfo info;
            Stage npc = GameConfig.flags.getTarget();
            for (int i = 0; i < count; i++) {
                info = new ItemInfo();
                info.readFromStream(dis);
                npc.tilesByKey.put(new Byte(info.grade), info);
                result.append("穿上").append(info.name).append('\n');
            }

            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Sets stackCount to 0 on every item found by serial. Serials with no match are skipped. The
     * method returns an empty string, so sub-packet 7 adds no text.
     */
    private static String clearItemCounts(byte[] raw) {
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);
        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            for (int i = 0; i < count; i++) {
                int key = dis.readInt(); // 唯一标识

                Item oldItem = GameConfig.flags.findItemBySerial(key);
                if (oldItem != null) {
                    oldItem.stackCount = 0;
                }
            }

            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Zeroes and reports each item found by serial. Items whose type is 0 are left untouched and
     * produce no line.
     */
    private static String describeItemLoss(byte[] raw) {
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);
        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            for (int i = 0; i < count; i++) {
                int key = dis.readInt(); // 标识

                Item oldItem = GameConfig.flags.findItemBySerial(key);
                // Widget.sLocked is set only for items that are actually zeroed and reported here.
                if (oldItem != null && oldItem.type != 0) {
                    result.append("失去 ").append(oldItem.name).append('\n');
                    Widget.sLocked = true;
                    oldItem.stackCount = 0;
                }
            }

            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Calls removeSkill with each 4-byte key. Nothing is ever appended to the result, so the
     * returned text is always empty.
     */
    private static String removeItems(byte[] raw) {
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);
        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            for (int i = 0; i < count; i++) {
                int key = dis.readInt(); // 标识
                GameConfig.flags.removeSkill(key);
            }

            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Removes target items by item type id. For each id it finds the first tilesByKey entry with
     * that typeId, removes it by grade and reports it with a "失去" line.
     */
    private static String describePetItemLoss(byte[] raw) {
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);
        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            for (int i = 0; i < count; ++i) {
                int itemId = dis.readInt(); // 物品ID

                // The target is fetched for each record. With no target the id is still read, so
                // the stream stays aligned, but nothing is removed.
                Stage npc = GameConfig.flags.getTarget();
                if (npc != null) {
                    byte key = -1;
                    ItemInfo info;
                    // Linear search over the map keys, stopping at the first entry whose typeId
                    // matches, so at most one entry is removed per id.
                    for (Enumeration e = npc.tilesByKey.keys(); e.hasMoreElements(); ) {
                        info = (ItemInfo) npc.tilesByKey.get(e.nextElement());
                        if (info.typeId == itemId) {
                            key = info.grade;
                            break;
                        }
                    }

                    // A key of -1 means the search found no entry with that type id, so nothing is
                    // removed.
                    if (key != -1) {
                        info = (ItemInfo) npc.tilesByKey.remove(new Byte(key));
                        result.append("失去 ").append(info.name).append('\n');
                    }
                }
            }

            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Appends each string record as its own line, unchanged.
     */
    private static String describeTextLines(byte[] raw) {
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);
        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            for (int i = 0; i < count; ++i) {
                // readUTF reads a 2-byte length followed by that many bytes of modified UTF-8.
                String temp = dis.readUTF(); // 消息内容
                result.append(temp).append('\n');
            }
            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    // 9. 称号更新
    private static String describeTitles(byte[] raw) {
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);
        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            for (int i = 0; i < count; i++) {
                LabeledEntry info = new LabeledEntry();
                // A read failure here is caught inside the loop, so addTitle and refreshChat still
                // run for this entry with whatever fields were filled in.
                try {
                    info.count = dis.readInt();
                    info.index = dis.readInt();
                    info.label = dis.readUTF();
                    info.enabled = dis.readBoolean();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // refreshChat runs after each title, and a notice is appended only when addTitle
                // returns true.
                boolean isNew = GameConfig.flags.addTitle(info);
                GameConfig.flags.refreshChat();
                if (isNew)
                    result.append("你获得了一个新的称号：").append(info.label).append('\n');
            }

            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    // 12. 刷新当前装备属性
    private static String updateSlotEntries(byte[] raw) {
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);
        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            ItemInfo oldItem;
            for (int i = 0; i < count; i++) {
                ItemInfo newItem = new ItemInfo();
                newItem.readFromStream(dis);
                // The whole map is scanned without breaking, so if several slots share a typeId,
                // all of them are refreshed.
                for (Enumeration e = GameConfig.flags.statusByType.keys(); e.hasMoreElements(); ) {
                    oldItem = (ItemInfo) GameConfig.flags.statusByType.get(e.nextElement());
                    if (oldItem != null && oldItem.typeId == newItem.typeId) {
                        oldItem.copyFrom(newItem);
                    }
                }
            }

            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    // 13. 某个物品的属性更改了
    private static String updateProperties(byte[] raw) {
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);

        try {
            // Skips the type byte, then reads the record count.
            dis.readByte();
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                Item newItem = new Item();
                newItem.readFromStream(dis);

                // Looks first with findSkillByPos and then with findSkillByPosIndexBag, copying
                // the new data into the first match found.
                Item oldItem = GameConfig.flags.findSkillByPos(newItem.typeId, newItem.type);
                if (null != oldItem) {
                    oldItem.copyFrom(newItem);
                } else {
                    oldItem = GameConfig.flags.findSkillByPosIndexBag(newItem.typeId, newItem.type);
                    if (null != oldItem) {
                        oldItem.copyFrom(newItem);
                    }
                }

                // The update line is appended even when neither lookup found an item to update.
                result.append("属性更新:").append(newItem.name).append('\n');
            }

            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    // 24. 刷新宠物装备属性
    private static String updatePetEntries(byte[] raw) {

        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bin);

        try {
            dis.readByte(); // 头部
            byte count = dis.readByte(); // 数量
            ItemInfo newItem;
            Stage npc = GameConfig.flags.getTarget();
            for (int i = 0; i < count; i++) {
                newItem = new ItemInfo();
                newItem.readFromStream(dis);

                // Every entry with the same typeId receives the copied data, because the scan does
                // not stop at the first match.
                for (Enumeration e = npc.tilesByKey.keys(); e.hasMoreElements(); ) {
                    ItemInfo oldItem = (ItemInfo) npc.tilesByKey.get(e.nextElement());
                    if (oldItem != null && oldItem.typeId == newItem.typeId) {
                        oldItem.copyFrom(newItem);
                    }
                }
            }

            dis.close();
            bin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }
}
