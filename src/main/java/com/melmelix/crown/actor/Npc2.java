/*
 * Keeps a map character in step with server data and draws its name plate, titles and speech
 * bubble. Three readers fill it: readFullUpdate and readShortUpdate read from a DataReader, and
 * readFromStream reads from a DataInputStream. Each reader sets gender and jobCode before calling
 * the part setters and choosing the action set, because those steps derive offsets and sprite
 * choices from them. setAttribute mirrors selected attribute ids into fields, and addAttribute
 * clamps ids 44 and 45 against 42 and 43. Every tick rotates the titles that refreshChat built
 * into chatBuffer and expires the bubble. paintLayer stacks everything above the head and returns
 * a vertical offset.
 */
package com.melmelix.crown.actor;

import com.melmelix.crown.sprite.EquipSprite;
import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.ui.ScrollingText;
import com.melmelix.crown.ui.Widget;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Character shown on the map and kept in step by server updates. Appearance fields gender, team and
 * jobCode select one of twelve reserved action sets, so they must be set before any sprite is built.
 */
public final class Npc2 extends BattleUnit {

    /**
     * Maps a situation code, used as the index, to a bubble message id. A -1 entry, or a code past
     * the end of the array, shows no bubble. It must be set through setSituationTable before the
     * first non-zero situation code arrives, because setSituation indexes it without a null check.
     */
    private static byte[] situationTable;

    /** Number of logic ticks each title stays on screen. */
    private static int chatCycleTicks = 100;

    /**
     * refreshChat leaves out any title equal to this line. Nothing in this class reassigns it.
     */
    private static String lastChatLine = "";

    public byte 二角目标;

    private short zoneId;
    private int typeId2;

    /**
     * Counts ticks from 0 to chatCycleTicks - 1. Whenever it is 0, tick loads the next title into
     * chatBuffer.
     */
    private int chatTimer;

    /**
     * Index into chatLines of the title in chatBuffer. refreshChat resets it to 0, and tick
     * increments it before reading. With three titles the rotation therefore starts at index 1;
     * with a single title it wraps back to 0.
     */
    private int chatIndex;

    public int 正攻;
    public int 防御力;
    private int l速度;

    /**
     * Pixel widths cached by readFullUpdate and readFromStream after name is read. readShortUpdate
     * leaves the name alone, so the cached values stay valid across short updates.
     */
    private int iconWidth;
    private int nameWidth;

    /**
     * Null while no bubble is shown. bubbleStart and bubbleDuration are in milliseconds of
     * System.currentTimeMillis, and tick clears the bubble once the duration has passed.
     */
    private ScrollingText bubbleText;
    private long bubbleStart;
    private long bubbleDuration;

    /**
     * gender is expected to be 0 or 1 and jobCode 0 to 2. Any other combination leaves the part
     * ids and bodyType unchanged and yields a null action set.
     */
    public byte gender;
    public byte jobCode;
    public int level;

    public int 体力;
    public int 攻;
    public int 防;
    public int 速度;
    public int r道具;
    public int r状态;
    public int 危险度;

    /**
     * Added to speedBase by getSpeed. Both update readers set it, but readFromStream does not.
     */
    public byte 上下位置;

    /** The two titles of the full update; with the partner line they are shown in turn. */
    public String guildName;
    public String titleName;
    public int statusValue;
    /** The situation code whose bubble is shown; 0 shows none. */
    private byte situation;

    /**
     * The partner line: a name read from the stream, plus a suffix chosen by key. It is the third
     * title in the rotation, and paintLayer marks it with icon 14 when it is shown.
     */
    private StringBuffer sn = new StringBuffer();
    /**
     * -1 appends no suffix, 0 appends one suffix, and any other value appends the other.
     */
    private byte key = -1;

    /**
     * The title currently drawn in angle brackets. While it is empty, paintLayer draws no title
     * line.
     */
    private StringBuffer chatBuffer = new StringBuffer();

    /**
     * Raw Vector of the String titles that tick cycles through.
     */
    private Vector chatLines = new Vector();

    private int 关键s = 0;

    private int 位顶置账号 = -1;
    private int 位顶置次计 = -1;

    /**
     * spawnX and actorType start at -1 so the first update never matches and always places the unit
     * instead of adding a waypoint.
     */
    public Npc2() {
        spawnX = -1;
        actorType = -1;
        visible = true;
    }

    public static void setSituationTable(byte[] data) {
        // The array is copied, so later changes to the caller's array do not affect bubble
        // lookups.
        situationTable = new byte[data.length];
        System.arraycopy(data, 0, situationTable, 0, data.length);
    }

    /* Rebuilds the list of titles that are shown in turn above the name. */
    private void refreshChat() {
        // Clearing first keeps repeated updates from growing the list.
        chatLines.removeAllElements();
        if (!lastChatLine.equals(guildName)) {
            chatLines.addElement(guildName);
        }
        if (!lastChatLine.equals(titleName)) {
            chatLines.addElement(titleName);
        }
        if (!lastChatLine.equals(sn.toString())) {
            chatLines.addElement(sn.toString());
        }

        // Resetting the timer to 0 makes the next tick load a title from the new list at once.
        chatTimer = 0;
        chatIndex = 0;
    }

    private void setSituation(byte key2) {
        // A repeated code does nothing, so a bubble already showing is not recreated on every
        // update.
        if (key2 != situation) {
            situation = key2;
            // Any previous situation bubble is removed first, so code 0 just clears it.
            removeBubble("situation");
            if (key2 != 0) {
                byte current = situation;
                byte msgID;
                // With a four-entry table, code 2 shows message table[2], while code 7 becomes -1
                // and shows nothing.
                if (current < situationTable.length) {
                    msgID = situationTable[current];
                } else {
                    msgID = -1;
                }
                if (msgID != -1) {
                    showBubble("situation", msgID);
                }
            }
        }
    }

    @Override
    public final int paintLayer(javax.microedition.ui.Graphics g, int variable) {
        // When map flag byte 10 equals 1, all name plates are hidden and the method returns an
        // offset of 0.
        if (MapManager.flagBytes != null && MapManager.flagBytes[10] == 1) {
            return 0;
        }
        int status = variable;
        String name = this.name;
        // y starts at the top of the sprite, and every line below is drawn above it.
        int y = getScreenY() - getHeight();
        int stringwidth = nameWidth;
        // When the quest list's current actor is this unit, the block is widened by the quest icon
        // plus a 2 px gap so the centring covers both.
        if (GameConfig.questList != null && GameConfig.questList.current == this) {
            stringwidth += iconWidth + 2;
        }
        // speech bubble above the head
        if (bubbleText != null) {
            // Centres a box 10 px wider than the text on getScreenX() + 8. For a 60 px text, the
            // box is 70 px and bubbleX is screenX + 8 - 35.
            int bubbleX = getScreenX() + 8 - (bubbleText.getWidth() + 10 >> 1);
            y -= ConnectTask.lineHeight;
            Widget.drawSmallBox(g, bubbleX - 4, y, bubbleText.getWidth() + 10, ConnectTask.lineHeight, 0x26662F);
            bubbleText.drawText(g, bubbleX, y + 2, 0xFFFF63);
            // The caller's value is discarded here. The offset restarts at one font height above
            // the bubble.
            status = 0 - ConnectTask.fontHeight;
        }
        // With nameWidth 40 and no icon, x = screenX + 8 - 20, which centres the name.
        int x = getScreenX() + 8 - (stringwidth >> 1);
        int bgColor;
        int fgColor;
        // The unit stored as nearestMonster gets a yellow background with blue text when 危险度 is 0
        // or less, and a cyan background with red text otherwise.
        if (this == GameConfig.flags.nearestMonster) {
            if (危险度 <= 0) {
                bgColor = 0xFFFF00;
                fgColor = 0x0000FF;
            } else {
                bgColor = 0x00FFFF;
                fgColor = 0xFF0000;
            }
        } else if (this instanceof Npc2) {
            // findById(spriteIndex) returning an entry gives blue text. Otherwise, a team
            // different from GameConfig.flags.team gives red text, and the same team gives pale
            // yellow text.
            if (GameConfig.questList.findById(spriteIndex) != null) {
                bgColor = 0x202000;
                fgColor = 0x5AC4FF;
            } else if (GameConfig.flags.team != team) {
                bgColor = 0x202000;
                fgColor = 0xFF5858;
            } else {
                bgColor = 0x202000;
                fgColor = 0xFFFFDD;
            }
        } else if (role == 1) {
            bgColor = 0x202000;
            fgColor = 0xFF3300;
        } else {
            bgColor = 0x202000;
            fgColor = 0xFFFFDD;
        }

        if (GameConfig.questList != null && GameConfig.questList.current == this) {
            UiManager.mainUiImages.draw(g, 26, nameWidth + x + iconWidth - 5, y - (ConnectTask.fontHeight >> 1) - 2, 0, 6);
            // Shifting x by iconWidth - 6 moves the name right. The icon, drawn with the old x at
            // nameWidth + iconWidth - 5, then ends up 1 px after the name's right edge.
            x = iconWidth - 6 + x;
        }
        // the name colour of other characters follows their danger value
        int nameColor;
        // Danger bands are 5 to 20, 21 to 40, 41 to 80 and above 80, each a darker red. For
        // example, 危险度 30 gives 0xFF3333, and 4 or less keeps the role colour.
        if (this != GameConfig.flags.nearestMonster) {
            if (危险度 > 4 && 危险度 <= 20) {
                nameColor = 0xFF9999;
            } else if (危险度 > 20 && 危险度 <= 40) {
                nameColor = 0xFF3333;
            } else if (危险度 > 40 && 危险度 <= 80) {
                nameColor = 0xEE0000;
            } else if (危险度 > 80) {
                nameColor = 0x990000;
            } else {
                nameColor = fgColor;
            }
        } else {
            nameColor = fgColor;
        }
        // The name sits one font height above y, and the level digits are drawn below it at y.
        UiManager.drawOutlinedText(g, name, x, y - ConnectTask.fontHeight, nameColor, bgColor);
        // Icon 17 needs bit 1 of displayFlags. While a quest list exists, it also needs focus on this unit
        // or a group other than 1.
        if ((GameConfig.questList == null || GameConfig.questList.current == this || role != 1) && (displayFlags & 2) != 0) {
            UiManager.mainUiImages.draw(g, 17, nameWidth + x, y - ConnectTask.fontHeight);
        }

        UiManager.drawGlyphString(new Integer(level).toString(), g, x - 12, y, 20, -1);

        // Teams 0 and 1 get camp logo frames 4 and 5. Any other team draws no logo.
        if (team == 0) {
            UiManager.campLogoImages.draw(g, 4, x - 15, y - 16);
        } else if (team == 1) {
            UiManager.campLogoImages.draw(g, 5, x - 15, y - 16);
        }

        // The title is centred on the same axis as the name, one line above it, including the
        // bracket characters.
        if (!"".equals(chatBuffer.toString())) {
            int xx = getScreenX() + 8 - (ConnectTask.fontMetrics.stringWidth("< " + chatBuffer.toString() + " >") >> 1);
            int yy = y - ConnectTask.fontHeight;
            UiManager.drawOutlinedText(g, "< " + chatBuffer.toString() + " >", xx, yy - ConnectTask.fontHeight, fgColor, bgColor);
            // Icon 14 is placed just left of the bracketed text, using its own frame width, when
            // the shown title equals the partner line.
            if (chatBuffer.toString().equals(sn.toString())) {
                UiManager.mainUiImages.draw(g, 14, xx - UiManager.mainUiImages.getFrameWidth(14), yy - ConnectTask.fontHeight, 0, 20);
            }
            // The title line costs one more font height.
            status -= ConnectTask.fontHeight;
        }
        // The result is the starting offset minus one font height for the name, or minus two when
        // a title is also shown.
        return status - ConnectTask.fontHeight;
    }

    @Override
    public final void addAttribute(byte i, int var) {
        // Adds var to the current value. Id 44 is clamped to the range 0 to attribute 42, and id
        // 45 to the range 0 to attribute 43; other ids are not clamped. For example, with 44 at 30
        // and 42 at 50, adding 40 gives 70, which is clamped to 50; adding -40 gives -10, which
        // becomes 0.
        int value = getAttribute(i) + var;
        if (i == 44) {
            if (value > getAttribute((byte) 42))
                value = getAttribute((byte) 42);
            if (value < 0)
                value = 0;
        } else if (i == 45) {
            if (value > getAttribute((byte) 43))
                value = getAttribute((byte) 43);
            if (value < 0)
                value = 0;
        }
        setAttribute(i, value);
    }

    /**
     * Reads a full record in a fixed field order. Every field must be consumed, including ignored
     * ones, or all later reads shift.
     */
    public final void readFullUpdate(DataReader in) {

        ready = true;
        visible = true;
        loopMode = 2;

        typeId2 = in.readByte();
        zoneId = in.readShort();
        short spawnX = in.readShort();
        int speed = in.readInt();
        short lx = in.readShort();
        short ly = in.readShort();
        // The same spawnX and actorType as the last update means the unit moved within the same
        // base, so the position is queued as a waypoint. Any other pair places the unit directly
        // at lx, ly.
        if (this.spawnX == spawnX && this.actorType == speed) {
            addWaypoint(lx, ly);
        } else {
            placeTarget();
            this.spawnX = spawnX;
            this.posX = lx;
            this.posY = ly;
        }
        // Stored in both branches, so the next update compares against this one.
        this.actorType = speed;
        setSituation(in.readByte());
        level = in.readInt();
        // team, jobCode and gender must be read before the part setters and the action set choice
        // below, which all depend on them.
        team = in.readByte();
        jobCode = in.readByte();
        name = in.readString();
        gender = in.readByte();
        二角目标 = in.readByte();
        guildName = in.readString();
        statusValue = in.readInt();
        in.readInt();
        titleName = in.readString();
        体力 = in.readInt();
        攻 = in.readInt();
        防 = in.readInt();
        速度 = in.readInt();
        // Mirrors the stats into the attribute map: 44 from 体力, 42 from 防, 45 from 攻, 43 from 速度,
        // and 57 from level. setAttribute writes the same values back into the fields.
        setAttribute((byte) 44, 体力);
        setAttribute((byte) 42, 防);
        setAttribute((byte) 45, 攻);
        setAttribute((byte) 43, 速度);
        setAttribute((byte) 57, level);
        // Look, frame, hat and shield offsets depend on gender and jobCode, which must already be read
        // above.
        setLook2(in.readByte());
        setFrame(in.readByte());
        setHeadPart(in.readByte());
        setHairPart(in.readByte());
        weaponSlot = in.readByte();
        accessoryA = in.readByte();
        accessoryB = in.readByte();
        accessoryC = in.readByte();
        accessoryD = in.readByte();
        accessoryE = in.readByte();
        setPoseIndex();
        // Twelve gender, team and jobCode combinations each pick one action set. For example,
        // gender 1, team 0 and jobCode 2 pick reserveActionThird; anything else passes null.
        sprite = FrameCursor.create(gender == 0 && team == 0 && jobCode == 0 ? UiManager.reserveActionFourth
                : gender == 1 && team == 0 && jobCode == 0 ? UiManager.reserveActionFirst
                : gender == 0 && team == 1 && jobCode == 0 ? UiManager.reserveActionTenth
                : gender == 1 && team == 1 && jobCode == 0 ? UiManager.reserveActionSeventh
                : gender == 0 && team == 0 && jobCode == 1 ? UiManager.reserveActionFifth
                : gender == 1 && team == 0 && jobCode == 1 ? UiManager.reserveActionSecond
                : gender == 0 && team == 1 && jobCode == 1 ? UiManager.reserveActionEleventh
                : gender == 1 && team == 1 && jobCode == 1 ? UiManager.reserveActionEighth
                : gender == 0 && team == 0 && jobCode == 2 ? UiManager.reserveActionSixth
                : gender == 1 && team == 0 && jobCode == 2 ? UiManager.reserveActionThird
                : gender == 0 && team == 1 && jobCode == 2 ? UiManager.reserveActionTwelfth
                : gender == 1 && team == 1 && jobCode == 2 ? UiManager.reserveActionNinth : null, getFacing(), posX, posY, true);
        r道具 = in.readInt();
        r状态 = in.readInt();
        正攻 = in.readInt();
        防御力 = in.readInt();
        // 危险度 selects the name colour band in paintLayer.
        危险度 = in.readInt();
        l速度 = in.readInt();
        上下位置 = in.readByte();
        // All six attachment fields are read even when flameIco is -1, which keeps the stream
        // aligned.
        int flameIco = in.readInt();
        String flameID = in.readString();
        int inUseSprite = in.readInt();
        int spinx = in.readInt();
        int spinx_com = in.readInt();
        int spiny_com = in.readInt();

        if (flameIco == -1) {
            attachTarget(null);
        } else {
            // spiny_com serves both as the box height and as a byte code. Values above 127 wrap in
            // the byte: 200 becomes -56.
            Stage stage = new Stage();
            stage.setSpriteIndex(flameIco);
            stage.areaKey = flameID;
            stage.usedSprite = (byte) inUseSprite;
            stage.spin = spinx;
            stage.setBoxWidth(spinx_com);
            stage.setBoxHeight(spiny_com);
            stage.boxHeightCode = (byte) spiny_com;
            attachTarget(stage);
        }

        // The partner line is rebuilt from scratch on every full update.
        sn.delete(0, sn.length());
        sn.append(in.readString());

        key = in.readByte();
        if (key != -1) {
            if (key == 0) {
                sn.append("的老婆");
            } else {
                sn.append("的老公");
            }
        }

        // Bit 1 of displayFlags enables icon 17 next to the name in paintLayer.
        displayFlags = in.readInt();
        // Measured only after name is read, for centring in paintLayer.
        nameWidth = ConnectTask.fontMetrics.stringWidth(name);
        iconWidth = UiManager.mainUiImages.getFrameWidth(26);
        // The rotation is rebuilt after guildName, titleName and sn all hold new values.
        refreshChat();
        translate(0, 0);
    }

    @Override
    public final void paint(javax.microedition.ui.Graphics g) {
        super.paint(g);
    }

    /**
     * Maps -1 to 0, then adds an offset for the gender and jobCode pair: 1/0 adds 0, 1/1 adds 1,
     * 1/2 adds 2, 0/0 adds 3, 0/1 adds 4 and 0/2 adds 5. For example, 2 with gender 0 and jobCode
     * 1 gives weaponId 6. Other pairs leave weaponId unchanged. The compound assignment wraps in
     * the byte, so 125 + 5 becomes -126.
     */
    public final void setFrame(byte targs) {

        byte val;
        if (targs == -1)
            targs = 0;
        val = targs;

        if (gender == 1 && jobCode == 0) {
            weaponId = val;
        } else if (gender == 1 && jobCode == 1) {
            val += 1;
            weaponId = val;
        } else if (gender == 1 && jobCode == 2) {
            val += 2;
            weaponId = val;
        } else if (gender == 0 && jobCode == 0) {
            val += 3;
            weaponId = val;
        } else if (gender == 0 && jobCode == 1) {
            val += 4;
            weaponId = val;
        } else if (gender == 0 && jobCode == 2) {
            val += 5;
            weaponId = val;
        }

    }

    @Override
    public final void setAttribute(byte i, int j) {

        // Every write is recorded in statusValues, including ids that do not map to a field.
        statusValues.put(new Byte(i), new Integer(j));

        // Ids 42 to 45 map to 防, 速度, 体力 and 攻. Ids 49, 50 and 51 map to team, jobCode and gender,
        // and 57 maps to level. Changing 49 to 51 here neither rebuilds the sprite nor re-offsets
        // the part ids.
        switch (i) {
        case 42:
            防 = j;
            break;
        case 43:
            速度 = j;
            break;
        case 44:
            体力 = j;
            break;
        case 45:
            攻 = j;
            break;
        case 49:
            team = (byte) j;
            break;
        case 50:
            jobCode = (byte) j;
            break;
        case 51:
            gender = (byte) j;
            break;
        case 57:
            level = j;
            break;
        default:
            break;
        }
    }

    /**
     * Short periodic update. Its field order differs from readFullUpdate, and it omits name and titles.
     */
    public final void readShortUpdate(DataReader in) {
        typeId2 = in.readByte();
        zoneId = in.readShort();
        short i = in.readShort();
        int j = in.readInt();
        short lx = in.readShort();
        short ly = in.readShort();
        // Within the same base, the queue is capped at five waypoints. A sixth waypoint drops the
        // oldest one.
        if (i == spawnX && j == actorType) {
            addWaypoint(lx, ly);
            if (waypoints.size() > 5) {
                waypoints.removeElementAt(0);
            }
        } else {
            this.spawnX = i;
            this.actorType = j;
            // A jump discards queued waypoints and stores the new position before placeTarget
            // runs.
            waypoints = null;
            this.posX = lx;
            this.posY = ly;
            placeTarget();
            translate(0, 0);
        }
        // The code is held here and applied last, after the attachment has been replaced.
        byte situationCode = in.readByte();
        level = in.readInt();
        // gender is not part of this record, so the previous value stays in effect for the offsets
        // below.
        team = in.readByte();
        jobCode = in.readByte();
        // The fields are written directly, so the attribute map keeps its earlier entries for ids
        // 42 to 45. The sprite is not rebuilt either, so a changed team or jobCode changes the
        // action set only at the next full update or createSprite call.
        体力 = in.readInt();
        攻 = in.readInt();
        防 = in.readInt();
        速度 = in.readInt();
        setLook2(in.readByte());
        setFrame(in.readByte());
        setHeadPart(in.readByte());
        setHairPart(in.readByte());
        weaponSlot = in.readByte();
        accessoryA = in.readByte();
        accessoryB = in.readByte();
        accessoryC = in.readByte();
        accessoryD = in.readByte();
        accessoryE = in.readByte();
        上下位置 = in.readByte();
        setPoseIndex();
        int flameIco = in.readInt();
        String flameID = in.readString();
        int inUseSprite = in.readInt();
        int spinx = in.readInt();
        int spinx_com = in.readInt();
        int spiny_com = in.readInt();
        if (flameIco != -1) {
            Stage stage = new Stage();
            stage.setSpriteIndex(flameIco);
            stage.areaKey = flameID;
            stage.usedSprite = (byte) inUseSprite;
            stage.spin = spinx;
            stage.setBoxWidth(spinx_com);
            stage.setBoxHeight(spiny_com);
            stage.boxHeightCode = (byte) spiny_com;
            attachTarget(stage);
        } else {
            attachTarget(null);
        }
        setSituation(situationCode);
    }

    public final void readFromStream(DataInputStream in) throws IOException {
        // Strings use readUTF here. gender, team and jobCode come right after the name, so the
        // setters below already see them.
        name = in.readUTF();
        gender = in.readByte();
        team = in.readByte();
        jobCode = in.readByte();
        // level is a single signed byte in this format, which limits it to -128 to 127.
        level = in.readByte();
        体力 = in.readInt();
        防 = in.readInt();
        攻 = in.readInt();
        速度 = in.readInt();
        r道具 = in.readInt();
        r状态 = in.readInt();
        正攻 = in.readInt();
        防御力 = in.readInt();
        危险度 = in.readInt();
        l速度 = in.readInt();
        guildName = in.readUTF();
        titleName = in.readUTF();
        setAttribute((byte) 44, 体力);
        setAttribute((byte) 42, 防);
        setAttribute((byte) 45, 攻);
        setAttribute((byte) 43, 速度);
        setAttribute((byte) 57, level);
        setLook2(in.readByte());
        setFrame(in.readByte());
        setHeadPart(in.readByte());
        setHairPart(in.readByte());
        weaponSlot = in.readByte();
        accessoryA = in.readByte();
        accessoryB = in.readByte();
        accessoryC = in.readByte();
        accessoryD = in.readByte();
        accessoryE = in.readByte();
        setPoseIndex();
        // All six attachment fields are always read, which keeps the stream aligned.
        int flameIco = in.readInt();
        String flameID = in.readUTF();
        int inUseSprite = in.readInt();
        int spinx = in.readInt();
        int spinx_com = in.readInt();
        int spiny_com = in.readInt();

        if (spinx == -1) {
            attachTarget(null);
        } else {
            Stage stage = new Stage();
            stage.setSpriteIndex(flameIco);
            stage.areaKey = flameID;
            stage.usedSprite = (byte) inUseSprite;
            stage.spin = spinx;
            stage.setBoxWidth(spinx_com);
            stage.setBoxHeight(spiny_com);
            stage.boxHeightCode = (byte) spiny_com;
            attachTarget(stage);
        }

        sn.delete(0, sn.length());
        sn.append(in.readUTF());

        key = in.readByte();
        if (key != -1) {
            if (key == 0) {
                sn.append("的老婆");
            } else {
                sn.append("的老公");
            }
        }
        displayFlags = in.readInt();
        // The same twelve-way choice as readFullUpdate and createSprite. Any of the three tables
        // must be kept in step when a combination is added.
        EquipSprite def = gender == 0 && team == 0 && jobCode == 0 ? UiManager.reserveActionFourth
                : gender == 1 && team == 0 && jobCode == 0 ? UiManager.reserveActionFirst
                : gender == 0 && team == 1 && jobCode == 0 ? UiManager.reserveActionTenth
                : gender == 1 && team == 1 && jobCode == 0 ? UiManager.reserveActionSeventh
                : gender == 0 && team == 0 && jobCode == 1 ? UiManager.reserveActionFifth
                : gender == 1 && team == 0 && jobCode == 1 ? UiManager.reserveActionSecond
                : gender == 0 && team == 1 && jobCode == 1 ? UiManager.reserveActionEleventh
                : gender == 1 && team == 1 && jobCode == 1 ? UiManager.reserveActionEighth
                : gender == 0 && team == 0 && jobCode == 2 ? UiManager.reserveActionSixth
                : gender == 1 && team == 0 && jobCode == 2 ? UiManager.reserveActionThird
                : gender == 0 && team == 1 && jobCode == 2 ? UiManager.reserveActionTwelfth
                : gender == 1 && team == 1 && jobCode == 2 ? UiManager.reserveActionNinth : null;
        sprite = null;
        sprite = FrameCursor.create(def, getFacing(), posX, posY, true);
        // updateFrame runs after the new cursor is built.
        updateFrame();

        // Widths are re-measured because the name may have changed.
        nameWidth = ConnectTask.fontMetrics.stringWidth(name);
        iconWidth = UiManager.mainUiImages.getFrameWidth(26);
        refreshChat();
        translate(0, 0);
    }

    /* Shows a scrolling speech bubble; an empty text removes it. */
    public final void setBubbleText(String text) {
        if (text.equals("")) {
            bubbleText = null;
        } else {
            int width = ConnectTask.fontMetrics.stringWidth(text);
            // The bubble lives 150 ms for each pixel of text width. A 60 px text, for example,
            // stays for 9000 ms.
            bubbleDuration = width * 150;
            bubbleStart = System.currentTimeMillis();
            // Texts 90 px or wider get a width argument of 90; narrower texts pass their own
            // width.
            if (width >= 90) {
                bubbleText = new ScrollingText(text, 90, 2, (byte) 0);
            } else {
                bubbleText = new ScrollingText(text, width, 2, (byte) 0);
            }
            bubbleText.reset();
        }
    }

    @Override
    public final FrameCursor createSprite() {
        // def stays null when no combination matches, and that null goes to FrameCursor.create.
        EquipSprite def = null;
        if (gender == 0 && team == 0 && jobCode == 0) {
            def = UiManager.reserveActionFourth;
        } else if (gender == 1 && team == 0 && jobCode == 0) {
            def = UiManager.reserveActionFirst;
        } else if (gender == 0 && team == 1 && jobCode == 0) {
            def = UiManager.reserveActionTenth;
        } else if (gender == 1 && team == 1 && jobCode == 0) {
            def = UiManager.reserveActionSeventh;
        } else if (gender == 0 && team == 0 && jobCode == 1) {
            def = UiManager.reserveActionFifth;
        } else if (gender == 1 && team == 0 && jobCode == 1) {
            def = UiManager.reserveActionSecond;
        } else if (gender == 0 && team == 1 && jobCode == 1) {
            def = UiManager.reserveActionEleventh;
        } else if (gender == 1 && team == 1 && jobCode == 1) {
            def = UiManager.reserveActionEighth;
        } else if (gender == 0 && team == 0 && jobCode == 2) {
            def = UiManager.reserveActionSixth;
        } else if (gender == 1 && team == 0 && jobCode == 2) {
            def = UiManager.reserveActionThird;
        } else if (gender == 0 && team == 1 && jobCode == 2) {
            def = UiManager.reserveActionTwelfth;
        } else if (gender == 1 && team == 1 && jobCode == 2) {
            def = UiManager.reserveActionNinth;
        }
        // The new cursor replaces the stored sprite and is also returned.
        sprite = FrameCursor.create(def, getFacing(), posX, posY, true);
        return sprite;
    }

    /**
     * These five setters store raw values with no gender or jobCode offset, unlike setHeadPart,
     * setHairPart, setLook2 and setFrame.
     */
    public final void setFacePart(byte val) {
        weaponSlot = val;
    }

    public final void setBackPart(byte val) {
        accessoryE = val;
    }

    public final void setFootPart(byte val) {
        accessoryD = val;
    }

    public final void setLegPart(byte val) {
        accessoryC = val;
    }

    public final void setHandPart(byte val) {
        accessoryB = val;
    }

    public final void setBodyPart(byte val) {
        accessoryA = val;
    }

    public final void setHeadPart(byte val) {
        // -1 is kept as -1 without an offset. Other values get the same offsets as setFrame: 3
        // with gender 0 and jobCode 2 gives hatId 8. The byte cast wraps values above 127.
        if (val == -1) {
            hatId = -1;
        } else if (gender == 1 && jobCode == 0) {
            hatId = val;
        } else if (gender == 1 && jobCode == 1) {
            hatId = (byte) (val + 1);
        } else if (gender == 1 && jobCode == 2) {
            hatId = (byte) (val + 2);
        } else if (gender == 0 && jobCode == 0) {
            hatId = (byte) (val + 3);
        } else if (gender == 0 && jobCode == 1) {
            hatId = (byte) (val + 4);
        } else if (gender == 0 && jobCode == 2) {
            hatId = (byte) (val + 5);
        }
    }

    public final void setHairPart(byte val) {
        // Uses the same rule as setHeadPart, applied to shieldFlag.
        if (val == -1) {
            shieldFlag = -1;
        } else if (gender == 1 && jobCode == 0) {
            shieldFlag = val;
        } else if (gender == 1 && jobCode == 1) {
            shieldFlag = (byte) (val + 1);
        } else if (gender == 1 && jobCode == 2) {
            shieldFlag = (byte) (val + 2);
        } else if (gender == 0 && jobCode == 0) {
            shieldFlag = (byte) (val + 3);
        } else if (gender == 0 && jobCode == 1) {
            shieldFlag = (byte) (val + 4);
        } else if (gender == 0 && jobCode == 2) {
            shieldFlag = (byte) (val + 5);
        }
    }

    public final void setLook2(byte val) {
        int val2;
        // Unlike setHeadPart, -1 becomes 0 and still gets the offset.
        if (val == -1) {
            val2 = 0;
        } else
            val2 = val;
        // For example, -1 with gender 1 and jobCode 2 becomes 0 + 2, giving skinId 2.
        if (gender == 1 && jobCode == 0) {
            skinId = (byte) val2;
        } else if (gender == 1 && jobCode == 1) {
            val2++;
            skinId = (byte) val2;
        } else if (gender == 1 && jobCode == 2) {
            val2 += 2;
            skinId = (byte) val2;
        } else if (gender == 0 && jobCode == 0) {
            val2 += 3;
            skinId = (byte) val2;
        } else if (gender == 0 && jobCode == 1) {
            val2 += 4;
            skinId = (byte) val2;
        } else if (gender == 0 && jobCode == 2) {
            val2 += 5;
            skinId = (byte) val2;
        }
    }

    public final void setPoseIndex() {
        // bodyType follows the same pair order as the part offsets, 0 to 5. Unmatched pairs keep
        // the previous value.
        if (gender == 1 && jobCode == 0) {
            bodyType = 0;
        } else if (gender == 1 && jobCode == 1) {
            bodyType = 1;
        } else if (gender == 1 && jobCode == 2) {
            bodyType = 2;
        } else if (gender == 0 && jobCode == 0) {
            bodyType = 3;
        } else if (gender == 0 && jobCode == 1) {
            bodyType = 4;
        } else if (gender == 0 && jobCode == 2) {
            bodyType = 5;
        }
    }

    @Override
    public final int getSpeed() {
        // With an active quest list and role 1, the bonus comes from the list's current actor:
        // this unit's own 上下位置, the player's speedBonus, or that Npc2's 上下位置. The casts assume the
        // current actor is one of those types.
        if (GameConfig.questList.isActive() && role == 1) {
            Actor au = GameConfig.questList.current;
            if (au.spriteIndex == spriteIndex)
                return speedBase + 上下位置;
            else if (au.spriteIndex == GameConfig.flags.spriteIndex)
                return speedBase
                        + ((Player) au).speedBonus;
            else
                return speedBase
                        + ((Npc2) au).上下位置;

        } else {
            // For example, speedBase 4 with 上下位置 2 gives a speed of 6.
            return speedBase + 上下位置;
        }
    }

    @Override
    public final void tick() {
        // switch to the next title when a display period starts
        if (chatTimer == 0) {
            // The buffer is emptied before the next title is appended.
            int sl = chatBuffer.length();
            chatBuffer.delete(0, sl);
            chatIndex++;
            if (chatIndex >= chatLines.size()) {
                chatIndex = 0;
            }
            // With an empty list the buffer stays empty, and paintLayer draws no title line.
            if (chatLines.size() > 0) {
                chatBuffer.append(chatLines.elementAt(chatIndex));
            }
        }
        chatTimer++;
        // With chatCycleTicks at 100, the timer runs from 0 to 99, so each title stays for 100
        // ticks.
        if (chatTimer == chatCycleTicks) {
            chatTimer = 0;
        }

        if (bubbleText != null) {
            // The bubble is dropped once the elapsed time exceeds bubbleDuration; until then it
            // scrolls one step per tick.
            if (System.currentTimeMillis() - bubbleStart > bubbleDuration) {
                bubbleText = null;
            } else {
                bubbleText.scroll();
            }
        }
    }
}
