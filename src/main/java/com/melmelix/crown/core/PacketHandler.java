/*
 * Applies decoded server messages to shared client state. dispatch reads the header from a
 * DataReader, logs error replies and returns, and otherwise switches on the major code. Small
 * messages are handled inline, while majors 20, 21, 24, 32 and 46 go to private handlers that
 * switch on the minor code. Fields are taken from the reader one after another, so each case must
 * read them in wire order, including the ones it discards. Nothing is returned; results are
 * written to static state in GameConfig, MapManager, BattleManager, UiManager, SlotScreen and
 * GameCanvas.
 */
package com.melmelix.crown.core;

import com.melmelix.crown.ui.SlotScreen;
import com.melmelix.crown.ui.PetPanel;
import com.melmelix.crown.ui.PlayerInfoScreen;
import com.melmelix.crown.battle.ItemInfo;
import com.melmelix.crown.battle.BattleManager;
import com.melmelix.crown.battle.ParticleEmitter;
import com.melmelix.crown.battle.ShortRect;
import com.melmelix.crown.battle.SlotManager;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.Decoration;
import com.melmelix.crown.battle.Step;
import com.melmelix.crown.battle.Option;
import com.melmelix.crown.battle.PointLookup;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.ScrollNotice;
import com.melmelix.crown.battle.SkillInfo;
import com.melmelix.crown.battle.Quest;
import com.melmelix.crown.battle.KeyHandlerScreen;
import com.melmelix.crown.battle.EntityList;
import com.melmelix.crown.battle.MapTopology;
import com.melmelix.crown.battle.TierInfo;
import com.melmelix.crown.actor.Actor;
import com.melmelix.crown.actor.BattleUnit;
import com.melmelix.crown.actor.Npc;
import com.melmelix.crown.actor.Npc2;
import com.melmelix.crown.actor.Stage;
import com.melmelix.crown.actor.UnitTemplate;
import com.melmelix.crown.sprite.ImageCache;
import com.melmelix.crown.sprite.Sprite;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.crown.net.DataReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Has only static members. Each private handler is called after dispatch has read the header, so
 * r.major and r.minor are already set and the reader is at the first payload field.
 */
public final class PacketHandler {
    /**
     * Set true at the start and false at the end of the 20.72 handler; no other code in this class
     * changes it.
     */
    private static boolean inStatusUpdate = false;
    
    /**
     * The header is read first, so the major code, minor code and error flag are known before any
     * payload field. Majors and minors with no case fall through to a break and leave their
     * payload unread.
     */
    public static void dispatch(DataReader r) {
        r.readHeader();
        if (r.isError()) {
            // An error reply carries an int code and a string after the header. Both are consumed,
            // but only the header fields and errorText go into the log line.
            int n2 = r.readInt();
            System.out.println("Error Type[" + n2 + "]: " + r.major + "." + r.minor + " , " + r.errorText);
            r.readString();
            // Only an error for 20.65 changes state. It drops the active NPC in the same way as
            // the 20.66 message.
            if (r.major == 20 && r.minor == 65) {
                Npc.activeNpc = null;
                Npc.activated = false;
            }
            return;
        }
        
        switch (r.major) {
            
            case 10: {
                switch (r.minor) {
                    
                    case 21: {
                        // The eight fields are written straight into GameConfig.account without
                        // checks, so a later 10.21 simply overwrites them.
                        GameConfig.account.accountId = r.readInt();
                        GameConfig.account.nickname = r.readString();
                        GameConfig.account.guildName = r.readString();
                        GameConfig.account.titleName = r.readString();
                        GameConfig.account.level = r.readInt();
                        GameConfig.account.job = r.readInt();
                        GameConfig.account.vip = r.readBoolean();
                        GameConfig.account.male = r.readBoolean();
                        break;
                    }
                    
                    case 23: {
                        System.out.println("player login ok");
                        try {
                            // A failure while loading GameConfig.flags is only logged. The lines
                            // after it still enable drawing and set PLAYERLOGIN, so login
                            // completes even with partly loaded data.
                            GameConfig.flags.load(r);
                        } catch (Exception ex5) {
                            ex5.printStackTrace();
                            System.out.println("player init error");
                        }
                        System.out.println("player init ok");
                        MapManager.drawEnabled = true;
                        GameConfig.setProperty("PLAYERLOGIN", "true");
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            
            case 20: {
                handleGameUpdate(r);
                break;
            }
            
            case 21: {
                handlePlayerUpdate(r);
                break;
            }
            
            case 22: {
                switch (r.minor) {
                    
                    case 1: {
                        // Only the player id and the fifth field, the bubble text, are kept. The
                        // other seven fields are read just to step past them.
                        int n = r.readInt();
                        r.readString();
                        r.readInt();
                        r.readString();
                        String s3 = r.readString();
                        r.readInt();
                        r.readInt();
                        r.readInt();
                        r.readInt();
                        
                        // The lookup and the update run under the netPlayers lock, so the list
                        // can't change during the search. The break leaves the inner switch.
                        synchronized (MapManager.netPlayers) {
                            Npc2 pa3 = MapManager.findPlayerById(n);
                            if (pa3 != null) {
                                pa3.setBubbleText(s3);
                            }
                            break;
                        }
                    }
                    default:
                        break;
                }
                break;
            }
            
            case 24: {
                handleTaskUpdate(r);
                break;
            }
            
            case 32: {
                handleObjectList(r);
                break;
            }
            
            case 38: {
                switch (r.minor) {
                    
                    case 1: {
                        // Mode 0 replaces the mail count. Mode 1 adds to it and posts a notice
                        // when the increase is positive. Any other mode changes nothing. Example:
                        // with a count of 3, mode 1 with m = 2 gives 5 and a notice, while mode 0
                        // with m = 0 resets the count to 0.
                        byte b = r.readByte();
                        int m = r.readInt();
                        if (b == 0) {
                            MapManager.mailCount = m;
                        } else if (b == 1) {
                            MapManager.mailCount += m;
                            if (m > 0) {
                                ScrollNotice.addMessage("[\u7cfb]", "\u60a8\u6536\u5230\u4e86\u4e00\u5c01\u65b0\u7684\u90ae\u4ef6", 16776960, 0);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            
            case 46: {
                handleListUpdate(r);
                break;
            }
            
            case 50: {
                switch (r.minor) {
                    
                    case 6: {
                        // The partner record is created on first use and then loaded. The return
                        // skips the shared trailing block, which only minors 8 and 16 reach.
                        if (GameConfig.flags.partner == null) {
                            GameConfig.flags.partner = new UnitTemplate();
                        }
                        GameConfig.flags.partner.load(r);
                        GameConfig.flags.refreshChat();
                        return;
                    }
                    
                    // Minor 8 has no fields of its own and goes straight to the trailing block.
                    case 8: {
                        break;
                    }
                    
                    case 16: {
                        // Reads a mode, an ignored int, a success flag and a server message. For
                        // modes 1 and 2 the dialog is one of three texts: a fixed success text,
                        // the server message when it is non-empty, or a fixed failure text.
                        byte b5 = r.readByte();
                        r.readInt();
                        boolean serverSuccess = r.readBoolean();
                        String msgText = r.readString();
                        
                        if (b5 == 1) {
                            if (serverSuccess) {
                                UiManager.showDialog("\u606d\u559c\u4f60\u4eec\u5728\u8fd9\u7279\u522b\u7684\u65e5\u5b50\u91cc,\u7ed3\u4e3a\u592b\u59bb!", false);
                            } else if (!"".equals(msgText)) {
                                UiManager.showDialog(msgText, false);
                            } else {
                                UiManager.showDialog("\u6ca1\u80fd\u7ed3\u6210\u5a5a\u592a\u53ef\u60dc\u4e86!", false);
                            }
                        } else if (b5 == 2) {
                            if (serverSuccess) {
                                UiManager.showDialog("\u5728\u8fd9\u6837\u7684\u65e5\u5b50\u91cc,\u4f60\u4eec\u5c31\u8fd9\u6837\u5206\u624b\u4e86...", false);
                                // Clearing the partner here also causes the trailing block below
                                // to be skipped, because that block runs only while a partner
                                // exists.
                                GameConfig.flags.partner = null;
                                GameConfig.flags.refreshChat();
                            } else if (!"".equals(msgText)) {
                                UiManager.showDialog(msgText, false);
                            } else {
                                UiManager.showDialog("\u6ca1\u80fd\u5206\u624b,\u96be\u9053\u6211\u4eec\u7684\u795e\u7ed9\u4e86\u53e6\u4e00\u6b21\u673a\u4f1a...", false);
                            }
                        }
                        break;
                    }
                    default:
                        return;
                }
                // minors 8 and 16 carry the marriage details after their own data
                if (GameConfig.flags.partner != null) {
                    UnitTemplate ua = GameConfig.flags.partner;
                    ua.setEnabled(r.readBoolean());
                    ua.setCount(r.readInt());
                    ua.setDetail(r.readString());
                    ua.setCooldown(r.readShort());
                    ua.setSpeed(r.readShort());
                    ua.setRange(r.readInt());
                    ua.setCost(r.readInt());
                    ua.setPower(r.readInt());
                    ua.setCharge(r.readInt());
                    ua.setPrimaryTier(r.readByte());
                    ua.setSecondaryTier(r.readByte());
                    ua.accessoryA = r.readByte();
                    ua.accessoryB = r.readByte();
                }
                break;
            }
            
            case 80: {
                switch (r.minor) {
                    
                    case 4: {
                        // Minor 4 only consumes a single int.
                        r.readInt();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            
            case 28: {
                switch (r.minor) {
                    
                    case 27: {
                        // After the slots are cleared, this minor continues into the shared record
                        // update at the end of this case.
                        SlotManager.clearAll();
                        break;
                    }
                    
                    case 28: {
                        // Stores the page index and message, then hides all layers before opening
                        // the trade page. The return means the trailing record block is not read.
                        SlotManager.pageIndex = r.readInt();
                        SlotManager.message = r.readString();
                        GameConfig.setInt("uiChatInit", 8);
                        UiManager.hideLayers();
                        UiManager.openPage("f2ftrade");
                        return;
                    }
                    
                    case 29: {
                        SlotManager.applyUpdate(r);
                        return;
                    }
                    
                    case 81: {
                        break;
                    }
                    default:
                        return;
                }
                // minors 27 and 81 end with a record update and a notice
                int n = r.readInt();
                int n2 = r.readInt();
                String s = r.readString();
                ConnectTask.updateRecord(n, n2);
                UiManager.showDialog(s, false);
                break;
            }
            
            case 42: {
                switch (r.minor) {
                    
                    case 5: {
                        // The second int is skipped. Id -1 sends the raw bytes to addEquipment.
                        // Any other id names a Stage in GameConfig.flags, whose entries get a
                        // SkillInfo parsed from the bytes. If no Stage has that id, the bytes are
                        // dropped.
                        int n = r.readInt();
                        r.readInt();
                        byte[] bArr = r.readBytes();
                        
                        if (n == -1) {
                            GameConfig.flags.addEquipment(bArr);
                        } else {
                            Stage h = GameConfig.flags.findSkillById(n);
                            if (h != null) {
                                SkillInfo sa = new SkillInfo();
                                ByteArrayInputStream bais = new ByteArrayInputStream(bArr);
                                DataInputStream dis = new DataInputStream(bais);
                                sa.readFrom(dis);
                                h.entries.addElement(sa);
                                // Closing in-memory streams releases nothing that needs handling,
                                // so any exception here is ignored.
                                try {
                                    dis.close();
                                    bais.close();
                                } catch (Exception ex) {
                                }
                            }
                        }
                        break;
                    }
                    
                    case 6: {
                        // Reads a stage id, an entry id, a new sub id, a level, and one ignored
                        // int. The level is narrowed from int to short, so 70000 becomes 4464.
                        int n = r.readInt();
                        int n12 = r.readInt();
                        byte b2 = r.readByte();
                        short s3 = (short) r.readInt();
                        r.readInt();
                        
                        // Id -1 targets the companion state on GameConfig.flags instead of a
                        // Stage.
                        if (n == -1) {
                            GameConfig.flags.setCompanionState(n12, b2, s3);
                        } else {
                            Stage h = GameConfig.flags.findSkillById(n);
                            if (h != null) {
                                SkillInfo sa = h.findActorById(n12);
                                if (sa != null) {
                                    // Sub id 0 removes the entry. Any other value rewrites the
                                    // entry and clears its cached name and its infoRequested flag.
                                    // An unknown stage or entry id changes nothing.
                                    if (b2 == 0) {
                                        h.entries.removeElement(sa);
                                    } else {
                                        sa.subId = b2;
                                        sa.name = null;
                                        sa.level = s3;
                                        sa.infoRequested = false;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Handles major 20: quests, task labels, resource bundles, map entry and layout, UI pages and
     * dialogs, NPC lists, loading state, particles and path data. Most minors wrap embedded byte
     * blocks in a DataInputStream and parse them with the target object's own reader.
     */
    private static void handleGameUpdate(DataReader r) {
        switch (r.minor) {
            case 2: {
                // Reads an id, a quest block and a flag byte. Flag 0 adds the quest parsed from
                // the block. Any other flag removes the companion with that id and ignores the
                // block.
                int n = r.readInt();
                byte[] data = r.readBytes();
                if (r.readByte() == 0) {
                    Quest q = new Quest();
                    q.read(new DataInputStream(new ByteArrayInputStream(data)));
                    GameConfig.flags.addQuest(q);
                    // Fires event 0 for the new task and installs a KeyHandlerScreen for it on the
                    // canvas.
                    KeyHandlerScreen.handleEvent(q.taskId, 0);
                    GameCanvas.keyScreen = new KeyHandlerScreen(q.taskId);
                    // Quests of kind 0 get the other prefix; every other kind keeps this default.
                    String prefix = "[\u652f\u7ebf]";
                    if (q.kind == 0) {
                        prefix = "[\u4e3b\u7ebf]";
                    }
                    // When byte 0x13 of MapManager.flagBytes equals 1, the notice is a plain
                    // dialog. Otherwise, and also when flagBytes is null, a route is computed. The
                    // two-option choice is offered only if that route yields a target.
                    if (MapManager.flagBytes != null) {
                        if (MapManager.flagBytes[0x13] == 1) {
                            UiManager.showDialog(prefix + "\u63a5\u53d7\u4efb\u52a1\uff1a" + q.name, true);
                        } else {
                            // Quest.targetPos is cleared first so that only a target set by this
                            // quest's updateRoute can select the choice prompt. Without this, a
                            // value left over from an earlier quest would trigger the prompt.
                            if (Quest.targetPos != null) {
                                Quest.targetPos = null;
                            }
                            q.updateRoute();
                            if (Quest.targetPos != null) {
                                UiManager.showChoiceFromStart(prefix + "\u63a5\u53d7\u4efb\u52a1\uff1a" + q.name + "\uff0c\u662f\u5426\u81ea\u52a8\u5bfb\u8def\uff1f", new String[]{"\u662f", "\u5426"}, 2);
                            } else {
                                UiManager.showDialog(prefix + "\u63a5\u53d7\u4efb\u52a1\uff1a" + q.name, true);
                            }
                        }
                    } else {
                        // This is the same route check as above, but when flagBytes is null the
                        // prompt goes through showChoice instead of showChoiceFromStart.
                        if (Quest.targetPos != null) {
                            Quest.targetPos = null;
                        }
                        q.updateRoute();
                        if (Quest.targetPos != null) {
                            UiManager.showChoice(prefix + "\u63a5\u53d7\u4efb\u52a1\uff1a" + q.name + "\uff0c\u662f\u5426\u81ea\u52a8\u5bfb\u8def\uff1f", new String[]{"\u662f", "\u5426"}, 2);
                        } else {
                            UiManager.showDialog(prefix + "\u63a5\u53d7\u4efb\u52a1\uff1a" + q.name, true);
                        }
                    }
                } else {
                    GameConfig.flags.removeCompanion(n);
                }
            }
            break;
            case 9: {
                // A true flag first removes all task labels, so the list replaces the existing
                // labels instead of adding to them.
                boolean global = r.readBoolean();
                int[] ids = r.readInts();
                byte[] dirArr = r.readBytes();
                if (global) {
                    MapManager.clearTaskLabels();
                }
                // Ids and direction bytes are paired up to the length of the shorter array. A
                // direction outside 0 to frameSequence.length - 1 skips that NPC. A valid
                // direction picks the frameSequence entry plus 2 as the label value, so an entry
                // of 5 gives 7, and the direction is also stored as direction2.
                for (int i = 0; i < ids.length && i < dirArr.length; i++) {
                    Npc npc = MapManager.find(ids[i]);
                    if (npc != null && dirArr[i] >= 0 && dirArr[i] < Npc.frameSequence.length) {
                        npc.showBubble("TASK_LABEL", (byte) (Npc.frameSequence[dirArr[i]] + 2));
                        npc.direction2 = dirArr[i];
                    }
                }
            }
            break;
            case 12: {
                // Reads a task id, a text, a step value, a state byte and three shorts. A step
                // value of -1 marks a quest-level update. Any other value targets one step, whose
                // index is in the low 16 bits of the task id.
                int taskId = r.readInt();
                String s = r.readString();
                int n5 = r.readInt();
                byte b = r.readByte();
                short n6 = r.readShort();
                short n7 = r.readShort();
                short n8 = r.readShort();
                // Progress text is pushed only for step updates that carry non-empty text.
                if (!s.equals("") && n5 != -1) {
                    Quest.updateProgress(taskId, s);
                }
                // A state byte of -1 means no quest or step is changed.
                if (b != -1) {
                    // Example: task id 0x00030002 with a step value other than -1 gives quest 3
                    // and step 2. With a step value of -1, the whole id is the quest id and width
                    // is not used.
                    int questId = (n5 != -1) ? (taskId >> 16) : taskId;
                    int width = 0xFFFF & taskId;
                    Quest q2 = GameConfig.flags.findCompanion(questId);
                    if (q2 != null) {
                        if (n5 == -1) {
                            // For a quest-level update, the state byte becomes the quest level and
                            // the text becomes its description.
                            q2.level = b;
                            q2.description = s;
                            // Level 3 posts the quest name with a completion suffix and fires
                            // event 1. Unless the first short is -1, it also stores the three
                            // shorts as Quest.fallbackPos, with the quest name as the hint text.
                            if (q2.level == 3) {
                                Quest.updateProgress(taskId, q2.name + "(\u5b8c\u6210)");
                                KeyHandlerScreen.handleEvent(q2.taskId, 1);
                                if (n6 != -1) {
                                    Quest.fallbackPos = new short[3];
                                    Quest.hintText = q2.name;
                                    Quest.fallbackPos[0] = n6;
                                    Quest.fallbackPos[1] = n7;
                                    Quest.fallbackPos[2] = n8;
                                }
                            }
                        } else {
                            // A step that isn't found in the quest leaves everything unchanged.
                            Step o2 = q2.findStep(width);
                            if (o2 != null) {
                                o2.targetValue = n5;
                                o2.stepState = b;
                            }
                        }
                    }
                }
            }
            break;
            case 21: {
                // The block holds a file count, then for each file a UTF name, an int length and
                // that many bytes. Every file is cached under "/" plus its name. The first name is
                // registered for the id, and the other names are joined into a list cached under
                // the first name plus ".res". Example: files a, b and c give the list "/b,/c,"
                // under "/a.res".
                int questId3 = r.readInt();
                byte[] contentData = r.readBytes();
                ByteArrayInputStream bais = new ByteArrayInputStream(contentData);
                DataInputStream dis = new DataInputStream(bais);
                try {
                    StringBuffer resFileList = new StringBuffer("");
                    byte fileCount = dis.readByte();
                    String firstFileName = null;
                    for (int j = 0; j < fileCount; j++) {
                        String filename = dis.readUTF();
                        if (firstFileName == null) {
                            firstFileName = filename;
                        } else {
                            resFileList.append("/");
                            resFileList.append(filename);
                            resFileList.append(",");
                        }
                        int fileLength = dis.readInt();
                        // A length outside 0 to available() ends the parse with an IOException.
                        // Files cached before that point stay in the cache, but the name
                        // registration and the list entry are skipped.
                        if (fileLength < 0 || fileLength > dis.available()) {
                            throw new IOException("invalid resource length: " + fileLength);
                        }
                        byte[] fileContent = new byte[fileLength];
                        dis.read(fileContent);
                        GameCanvas.resourceCache.put("/" + filename, fileContent);
                    }
                    ImageCache.registerName(questId3, firstFileName);
                    GameCanvas.resourceCache.put("/" + firstFileName + ".res", resFileList.toString());
                    dis.close();
                    bais.close();
                } catch (IOException exq) {
                    exq.printStackTrace();
                }
            }
            break;
            case 40: {
                // Outside battle state -1 the payload is not read at all.
                if (BattleManager.battleState == -1) {
                    short mapNum = r.readShort();
                    short mapX2 = r.readShort();
                    short mapLen = r.readShort();
                    byte mapCondiID = r.readByte();
                    // The last argument reads the trailing int at call time. Arguments are
                    // evaluated left to right, so the wire order is three shorts, a byte, then
                    // that int.
                    MapManager.enterMap(mapNum, mapX2, mapLen, r.readInt(), mapCondiID);
                }
                break;
            }
            case 42: {
                // A leading short is skipped. A parse failure in readSubmap is swallowed and
                // leaves no other effect here.
                r.readShort();
                byte[] data = r.readBytes();
                try {
                    MapManager.readSubmap(data);
                } catch (Exception ex2) {
                }
                break;
            }
            case 50: {
                // Any dialog is cleared first. The page name "close" only hides the layers and
                // carries no byte block. An empty block opens an existing page by name, while a
                // non-empty block loads the page from those bytes.
                UiManager.clearDialog();
                String name = r.readString();
                if (name.equals("close")) {
                    UiManager.hideLayers();
                    return;
                }
                byte[] bArr = r.readBytes();
                try {
                    if (bArr.length == 0) {
                        UiManager.openPage(name);
                    } else {
                        UiManager.loadPage(name, bArr);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
            case 51: {
                // Reads two strings (only the second is shown), a state byte, a duration and a
                // mode. Mode 1 shows a choice with no option list; any other mode shows a dialog.
                // The state, and a timeout for a positive duration, are then set on
                // UiManager.currentDialog, which relies on the show call having set it.
                UiManager.clearDialog();
                String s = r.readString();
                String s2 = r.readString();
                byte byte0 = r.readByte();
                int duration = r.readInt();
                int serverChoice = r.readInt();
                s.equals("");
                if (serverChoice == 1) {
                    UiManager.clearDialog();
                    UiManager.showChoice(s2, null, 1);
                } else {
                    UiManager.showDialog(s2, duration > 0);
                }
                UiManager.currentDialog.state = byte0;
                if (duration > 0) {
                    UiManager.currentDialog.setTimeout((long) duration);
                }
                break;
            }
            case 60: {
                // Marks the NPC as not ready; an unknown id is ignored. Minor 61 reverses this.
                int id = r.readInt();
                Npc npc = MapManager.find(id);
                if (npc != null) {
                    npc.ready = false;
                }
                break;
            }
            case 61: {
                int id = r.readInt();
                Npc npc = MapManager.find(id);
                if (npc != null) {
                    npc.ready = true;
                }
                break;
            }
            case 62: {
                MapManager.removeNpcById(r.readInt());
                break;
            }
            case 63: {
                // Each message carries one NPC in its own block. If its load throws, the NPC is
                // not added.
                ByteArrayInputStream bais = new ByteArrayInputStream(r.readBytes());
                DataInputStream dis = new DataInputStream(bais);
                try {
                    Npc npc = new Npc();
                    npc.load(dis);
                    MapManager.addNpc(npc);
                    dis.close();
                    bais.close();
                } catch (IOException ex3) {
                }
                break;
            }
            case 64: {
                // The count is read unsigned, so a byte of 0xC8 means 200 NPCs rather than -56.
                // Each NPC comes in its own byte block, so a failed load leaves only that slot as
                // a freshly constructed Npc and the later slots still parse.
                int spriteCount = (r.readByte() & 0xFF);
                Npc[] sprites = new Npc[spriteCount];
                for (int i = 0; i < spriteCount; i++) {
                    sprites[i] = new Npc();
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(r.readBytes());
                        DataInputStream dis = new DataInputStream(bais);
                        sprites[i].load(dis);
                        dis.close();
                        bais.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The NPC array is replaced as a whole, not merged with the previous one.
                MapManager.npcs = sprites;
                
                // Decorations use the same unsigned count and per-entry blocks as the NPCs above,
                // and their array is likewise replaced as a whole.
                int unitCount = (r.readByte() & 0xFF);
                Decoration[] dUnits = new Decoration[unitCount];
                for (int i = 0; i < unitCount; i++) {
                    dUnits[i] = new Decoration();
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(r.readBytes());
                        DataInputStream dis = new DataInputStream(bais);
                        dUnits[i].readFrom(dis);
                        dis.close();
                        bais.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                MapManager.decos = dUnits;
                // Once both arrays are in place, the units are flagged as loaded, the copy-mode
                // flag is read, the command count resets to 0 and the cooldown is set to 2500.
                MapManager.unitsLoaded = true;
                MapManager.copyMode = r.readBoolean();
                MapManager.commandCount = 0;
                GameConfig.flags.cooldown = 2500;
                break;
            }
            case 66: {
                Npc.activeNpc = null;
                Npc.activated = false;
                break;
            }
            case 72: {
                // The string is kept and later shown as the dialog text when a requested portal
                // completes.
                MapManager.unusedString = r.readString();
                MapManager.loading = r.readBoolean();
                inStatusUpdate = true;
                // Loading clears mapLoaded, so 24.3 battle starts are ignored until mapLoaded is
                // true again, and opens the loading page. When loading has finished, any auto-walk
                // stops; if a portal was requested, the battle flag and the request are cleared
                // and the stored text is shown.
                if (MapManager.loading) {
                    MapManager.mapLoaded = false;
                    GameCanvas.loadingShown = true;
                    UiManager.openPage("loading");
                } else {
                    if (GameConfig.flags.isAutoWalking()) {
                        GameConfig.flags.setAutoWalk(false, (short) 0, (short) 0, (short) 0);
                    }
                    if (BattleManager.portalRequested) {
                        BattleManager.battleActive = false;
                        BattleManager.portalRequested = false;
                        UiManager.showDialog(MapManager.unusedString, false);
                    }
                }
                inStatusUpdate = false;
                break;
            }
            case 85: {
                byte[] tileInfoData = r.readBytes();
                try {
                    MapManager.loadMarkers(tileInfoData);
                } catch (Exception ex2) {
                }
                break;
            }
            case 86: {
                int imgID = r.readInt();
                // Particle count (the emitter sizes its arrays from it) and lifetime in 15-frame steps.
                GameCanvas.count = r.readInt();
                GameCanvas.particleTicks = r.readInt();
                int cmdCount = r.readInt();
                int cmdDelay = r.readInt();
                int cmdVar = r.readInt();
                boolean zigzag = r.readBoolean();
                // Any running emitter is released before it is replaced. A negative image id
                // leaves no emitter at all, which turns the effect off, although the count and
                // ticks above are still stored.
                if (GameCanvas.particleEmiter != null) {
                    GameCanvas.particleEmiter.release();
                    GameCanvas.particleEmiter = null;
                }
                if (imgID >= 0) {
                    GameCanvas.particleEmiter = new ParticleEmitter(imgID, cmdCount, cmdDelay, cmdVar, zigzag);
                }
                break;
            }
            case 91: {
                // The lookup is replaced before loading, so a load error leaves a partly filled
                // new lookup rather than the old one.
                GameConfig.flags.pathFinder = new PointLookup();
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(r.readBytes());
                    DataInputStream dis = new DataInputStream(bais);
                    GameConfig.flags.pathFinder.load(dis);
                    dis.close();
                    bais.close();
                } catch (Exception ex4) {
                    ex4.printStackTrace();
                }
                // With auto-walk on and flags not busy, state 7 is set and the next target is
                // chosen. If the topology's mapId equals spawnX, the target is the topology's x
                // and y. Otherwise it is the next waypoint rectangle's top and right fields.
                // Missing topology or no waypoint stops auto-walk, and so does a busy flag.
                if (GameConfig.flags.isAutoWalking() && !GameConfig.flags.busy) {
                    GameConfig.flags.setState((byte) 7);
                    if (MapManager.topoData == null) {
                        GameConfig.flags.setAutoWalk(false, (short) 0, (short) 0, (short) 0);
                        return;
                    }
                    if (MapManager.topoData.mapId == GameConfig.flags.spawnX) {
                        GameConfig.flags.pathFinder.updateNearest(GameConfig.flags.posX, GameConfig.flags.posY, MapManager.topoData.x, MapManager.topoData.y);
                        return;
                    }
                    ShortRect rect = MapManager.topoData.nextWaypoint();
                    if (rect != null) {
                        GameConfig.flags.pathFinder.updateNearest(GameConfig.flags.posX, GameConfig.flags.posY, rect.top, rect.right);
                    } else {
                        GameConfig.flags.setAutoWalk(false, (short) 0, (short) 0, (short) 0);
                    }
                } else if (GameConfig.flags.busy) {
                    GameConfig.flags.setAutoWalk(false, (short) 0, (short) 0, (short) 0);
                }
                break;
            }
            case 92: {
                // The version int comes first, then the blocks. The raw bytes, including the
                // version, are saved only when both reads succeed. On failure, topoData stays the
                // new, unfilled object.
                MapManager.topoData = new MapTopology();
                try {
                    byte[] data = r.readBytes();
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    MapManager.topoVersion = dis.readInt();
                    MapManager.topoData.readBlocks(dis);
                    dis.close();
                    bais.close();
                    MapManager.saveTopo(data);
                } catch (Exception ex3) {
                    ex3.printStackTrace();
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Handles major 24: battle start, unit data and unit status flags.
     */
    private static void handleTaskUpdate(DataReader r) {
        switch (r.minor) {
            case 3: {
                byte battleType = r.readByte();
                // The battle message embeds a second header, which is read here so that
                // beginAction starts at the inner payload. beginAction runs only once the map is
                // loaded; otherwise the inner payload stays unread.
                r.readHeader();
                if (battleType == 1 && MapManager.mapLoaded) {
                    UiManager.hideLayers();
                    BattleManager.beginAction(r);
                } else if (MapManager.mapLoaded) {
                    UiManager.hideLayers();
                    BattleManager.beginAction(r);
                }
                break;
            }
            case 42: {
                BattleManager.readUnit(r);
                break;
            }
            case 43: {
                // Ids and flag bytes are paired up to the length of the shorter array. Player
                // units are searched before friend units, and an id found in neither is skipped.
                int[] ids = r.readInts();
                byte[] values = r.readBytes();
                for (int i = 0; i < ids.length && i < values.length; i++) {
                    BattleUnit bu = BattleManager.findPlayerUnit(ids[i]);
                    if (bu == null) {
                        bu = BattleManager.findFriendUnit(ids[i]);
                    }
                    if (bu != null) {
                        bu.setStatusFlags(values[i]);
                    }
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Handles major 32: membership changes in GameConfig.questList and title updates. The list is
     * an EntityList with a current actor and two vectors split by role: role 1 goes to front and
     * role 0 goes to back.
     */
    private static void handleObjectList(DataReader r) {
        switch (r.minor) {
            case 7: {
                EntityList list = GameConfig.questList;
                // Mode 1 disbands the whole list and ignores the ids. Any other mode removes only
                // the listed ids. The ids are read in either mode.
                byte full = r.readByte();
                int[] ids = r.readInts();
                if (full == 1) {
                    list.current.role = -1;
                    // The role of GameConfig.flags is captured before the loops reset the members'
                    // roles. Minor 11 shows that flags can itself be a list member, so checking
                    // after the loops would see -1.
                    boolean wasFriend = GameConfig.flags.role == 1;
                    int n = list.front.size();
                    for (int i = 0; i < n; i++) {
                        Actor actor = (Actor) list.front.elementAt(i);
                        actor.role = -1;
                        actor.waypoints = null;
                    }
                    list.front.removeAllElements();
                    n = list.back.size();
                    for (int i = 0; i < n; i++) {
                        Actor actor = (Actor) list.back.elementAt(i);
                        actor.role = -1;
                        actor.waypoints = null;
                    }
                    list.back.removeAllElements();
                    // The last position is copied from list.current before current is cleared
                    // below; reversing these steps would lose it. State 4 is then set on flags.
                    if (wasFriend) {
                        GameConfig.flags.lastX = list.current.posX;
                        GameConfig.flags.lastY = list.current.posY;
                        GameConfig.flags.setState((byte) 4);
                    }
                    list.currentIndex = -1;
                    list.current = null;
                    list.front.removeAllElements();
                    list.back.removeAllElements();
                    // Fresh vectors replace the cleared ones, so any code still holding the old
                    // vectors keeps empty ones.
                    list.front = new Vector<>();
                    list.back = new Vector<>();
                } else {
                    for (int i = 0; i < ids.length; i++) {
                        list.removeById(ids[i]);
                        // If a removed id is the sprite index of GameConfig.flags while its role
                        // is 1, flags gets the current actor's position as its last position and
                        // state 4, as in the full disband.
                        if (ids[i] == GameConfig.flags.spriteIndex && GameConfig.flags.role == 1) {
                            GameConfig.flags.lastX = list.current.posX;
                            GameConfig.flags.lastY = list.current.posY;
                            GameConfig.flags.setState((byte) 4);
                        }
                    }
                }
                break;
            }
            case 11: {
                EntityList list = GameConfig.questList;
                int targetactor = r.readInt();
                int n2 = r.readInt();
                // An unknown actor ends the handler. Role 1 moves the actor from back to front.
                // Any other role moves it from front to back, clears its waypoints and sets state
                // 0. Each move happens only if the actor was in the source vector, which is locked
                // while it changes.
                Actor actor2 = list.findById(targetactor);
                if (actor2 != null) {
                    actor2.role = (byte) n2;
                    if (actor2.role == 1) {
                        synchronized (list.back) {
                            if (list.back.removeElement(actor2)) {
                                list.front.addElement(actor2);
                            }
                        }
                    } else {
                        synchronized (list.front) {
                            if (list.front.removeElement(actor2)) {
                                list.back.addElement(actor2);
                                actor2.waypoints = null;
                                actor2.setState((byte) 0);
                                // If the demoted actor is GameConfig.flags, its last position
                                // comes from list.current and state 4 overrides the state 0 set
                                // just above.
                                if (actor2 == GameConfig.flags) {
                                    actor2.lastX = list.current.posX;
                                    actor2.lastY = list.current.posY;
                                    actor2.setState((byte) 4);
                                }
                            }
                        }
                    }
                    break;
                } else {
                    return;
                }
            }
            case 15: {
                EntityList list = GameConfig.questList;
                // Parallel arrays of ids, names, roles and spawn x values are paired up to the
                // length of the shortest. Known entities are reused, and unknown ones become new
                // Npc2 records built from those fields.
                byte full = r.readByte();
                list.currentIndex = r.readInt();
                int[] np = r.readInts();
                String[] names = r.readStrings();
                int[] roles = r.readInts();
                short[] x = r.readShorts();
                for (int i = 0; i < np.length && i < names.length && i < roles.length && i < x.length; i++) {
                    Actor actor = MapManager.findEntity(np[i]);
                    if (actor == null) {
                        actor = new Npc2();
                        ((Npc2) actor).spriteIndex = np[i];
                        ((Npc2) actor).name = names[i];
                        actor.role = (byte) roles[i];
                        ((Npc2) actor).spawnX = x[i];
                    }
                    // In full mode the first entry becomes list.current and joins neither vector.
                    // Every other entry goes to back for role 0, to front for role 1, to neither
                    // for other roles, and gets that role.
                    if (i == 0 && full == 1) {
                        list.current = actor;
                    } else {
                        switch (roles[i]) {
                            case 0: {
                                synchronized (list.back) {
                                    list.back.addElement(actor);
                                    break;
                                }
                            }
                            case 1: {
                                synchronized (list.front) {
                                    list.front.addElement(actor);
                                    break;
                                }
                            }
                            default:
                                break;
                        }
                        actor.role = (byte) roles[i];
                    }
                }
                // Sets the static EntityList.locked whenever flags is neither the current actor
                // nor in role 1. Nothing in this class clears it.
                if (GameConfig.questList.current != GameConfig.flags && GameConfig.flags.role != 1) {
                    EntityList.locked = true;
                }
                break;
            }
            case 30: {
                String title = r.readString();
                GameConfig.flags.title = title;
                GameConfig.flags.refreshChat();
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Handles major 46: replacing or appending Stage entries in GameConfig.flags.skills.
     */
    private static void handleListUpdate(DataReader r) {
        switch (r.minor) {
            case 2: {
                Stage h2 = new Stage();
                h2.loadFrom(r);
                // Only the first Stage with the same spriteIndex is replaced; if none matches, the
                // new Stage is dropped. When the current target has that spriteIndex, it is
                // reattached to the new object so that it doesn't keep pointing at the old one.
                for (int j = 0; j < GameConfig.flags.skills.size(); j++) {
                    Stage cur = (Stage) GameConfig.flags.skills.elementAt(j);
                    if (h2.spriteIndex != cur.spriteIndex) continue;
                    GameConfig.flags.skills.setElementAt(h2, j);
                    if (GameConfig.flags.getTarget() != null && GameConfig.flags.getTarget().spriteIndex == ((Stage) GameConfig.flags.skills.elementAt(j)).spriteIndex) {
                        GameConfig.flags.attachTarget((Stage) GameConfig.flags.skills.elementAt(j));
                    }
                    break;
                }
                // The panel refresh flag is set even when nothing was replaced.
                PetPanel.refreshRequested = true;
                break;
            }
            case 3: {
                Stage h = new Stage();
                h.loadFrom(r);
                GameConfig.flags.skills.addElement(h);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Handles major 21: hero updates, events, appearance changes, quest entries, net players, item
     * info and icons, and skill names.
     */
    private static void handlePlayerUpdate(DataReader r) {
        switch (r.minor) {
            case 1: {
                // Hero updates in PacketParser's layout (attributes, items, equipment, titles);
                // their text lines go to the message scroller.
                String[] lines = PacketParser.handlePacket(r);
                // Empty lines are skipped; each other line is posted with the same tag and color
                // value.
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].length() > 0) {
                        ScrollNotice.addMessage("[\u7cfb]", lines[i], 16776960, 0);
                    }
                }
                break;
            }
            case 3: {
                // The tier block is parsed into a new TierInfo, which becomes the active event on
                // GameConfig.flags.
                byte[] tierData = r.readBytes();
                TierInfo tierInfo = new TierInfo();
                ByteArrayInputStream bais = new ByteArrayInputStream(tierData);
                DataInputStream dis = new DataInputStream(bais);
                tierInfo.readFrom(dis);
                GameConfig.flags.setActiveEvent(tierInfo);
                try {
                    dis.close();
                    bais.close();
                } catch (Exception ex) {
                }
                break;
            }
            case 21: {
                // Reads a type, a notice text, an id to look up (named encryptKey) and a param.
                // Only type 0 with param 0 changes the appearance, but the notice is shown in
                // every case.
                byte type = r.readByte();
                String data = r.readString();
                int encryptKey = r.readInt();
                int paramNum = r.readInt();
                if (type == 0 && paramNum == 0) {
                    int pos = -1;
                    // Finds the first statusByType entry whose typeId equals encryptKey and takes
                    // its grade as key. With no match, key stays -1. If several entries match,
                    // enumeration order decides which one is used.
                    Enumeration keys = GameConfig.flags.statusByType.keys();
                    byte key = -1;
                    while (keys.hasMoreElements()) {
                        ItemInfo ii2 = (ItemInfo) GameConfig.flags.statusByType.get(keys.nextElement());
                        if (ii2.typeId == encryptKey) {
                            key = ii2.grade;
                            break;
                        }
                    }
                    // pos is jobCode for gender 1 and jobCode + 3 for gender 0, with jobCode 0 to
                    // 2 and team 0 or 1; the team doesn't change the result. Example: team 1,
                    // gender 0, jobCode 2 gives 5. Any other combination leaves -1.
                    if (GameConfig.flags.team == 0 && GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 0) {
                        pos = 0;
                    } else if (GameConfig.flags.team == 0 && GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 1) {
                        pos = 1;
                    } else if (GameConfig.flags.team == 0 && GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 2) {
                        pos = 2;
                    } else if (GameConfig.flags.team == 0 && GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 0) {
                        pos = 3;
                    } else if (GameConfig.flags.team == 0 && GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 1) {
                        pos = 4;
                    } else if (GameConfig.flags.team == 0 && GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 2) {
                        pos = 5;
                    } else if (GameConfig.flags.team == 1 && GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 0) {
                        pos = 0;
                    } else if (GameConfig.flags.team == 1 && GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 1) {
                        pos = 1;
                    } else if (GameConfig.flags.team == 1 && GameConfig.flags.gender == 1 && GameConfig.flags.jobCode == 2) {
                        pos = 2;
                    } else if (GameConfig.flags.team == 1 && GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 0) {
                        pos = 3;
                    } else if (GameConfig.flags.team == 1 && GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 1) {
                        pos = 4;
                    } else if (GameConfig.flags.team == 1 && GameConfig.flags.gender == 0 && GameConfig.flags.jobCode == 2) {
                        pos = 5;
                    }
                    System.out.println("position = " + key);
                    // The entry stored under key is removed, then the slot it drives is reset.
                    // Keys 0 and 4 set the helmet and cloth sprites to pos, while keys 6, 7 and 10
                    // clear the weapon, shield and ride slots to -1. Each case zeroes its
                    // accessory field and sets appearanceChanged.
                    if (GameConfig.flags.statusByType.get(new Byte(key)) != null) {
                        GameConfig.flags.statusByType.remove(new Byte(key));
                        switch (key) {
                            case 0: {
                                GameConfig.flags.sprite.sheet.helmetSlot = (byte) pos;
                                GameConfig.flags.skinId = (byte) pos;
                                GameConfig.flags.accessoryA = 0;
                                GameConfig.flags.appearanceChanged = true;
                                break;
                            }
                            case 4: {
                                GameConfig.flags.sprite.sheet.clothSlot = (byte) pos;
                                GameConfig.flags.weaponId = (byte) pos;
                                GameConfig.flags.accessoryB = 0;
                                GameConfig.flags.appearanceChanged = true;
                                break;
                            }
                            case 6: {
                                GameConfig.flags.sprite.sheet.weaponSlot = -1;
                                GameConfig.flags.hatId = -1;
                                GameConfig.flags.accessoryC = 0;
                                GameConfig.flags.appearanceChanged = true;
                                break;
                            }
                            case 7: {
                                GameConfig.flags.sprite.sheet.shieldSlot = -1;
                                GameConfig.flags.shieldFlag = -1;
                                GameConfig.flags.accessoryD = 0;
                                GameConfig.flags.appearanceChanged = true;
                                break;
                            }
                            case 10: {
                                GameConfig.flags.sprite.sheet.rideSlot = -1;
                                GameConfig.flags.weaponSlot = -1;
                                GameConfig.flags.accessoryE = 0;
                                // Removing the ride also maps riding sequences back: 11 becomes 3
                                // and 10 becomes 2. Any other sequence is kept.
                                if (GameConfig.flags.sprite.getSequence() == 11) {
                                    GameConfig.flags.sprite.setSequence(3);
                                    GameConfig.flags.appearanceChanged = true;
                                    break;
                                }
                                if (GameConfig.flags.sprite.getSequence() == 10) {
                                    GameConfig.flags.sprite.setSequence(2);
                                }
                                GameConfig.flags.appearanceChanged = true;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                // Any open dialog is cleared before the notice text is shown.
                UiManager.clearDialog();
                UiManager.showDialog(data, true);
                break;
            }
            case 31: {
                int addPlayerId = r.readInt();
                String name = r.readString();
                byte armorType = r.readByte();
                byte weaponType = r.readByte();
                GameConfig.flags.addQuestEntry(addPlayerId, name, armorType, weaponType);
                break;
            }
            case 32: {
                int[] itemIds = r.readInts();
                byte[] alphas = r.readBytes();
                // Alpha values are paired with ids up to the length of the shorter array, and
                // unknown ids are skipped. Sorting runs once after all updates rather than once
                // per entry.
                for (int i = 0; i < itemIds.length && i < alphas.length; i++) {
                    Option option = GameConfig.flags.findQuestEntry(itemIds[i]);
                    if (option != null) {
                        option.alpha = alphas[i];
                    }
                }
                GameConfig.flags.sortQuests();
                break;
            }
            case 40: {
                // Net player update, add and remove each parse their own fields inside MapManager.
                MapManager.updateNetPlayer(r);
                break;
            }
            case 41: {
                MapManager.addNetPlayer(r);
                break;
            }
            case 42: {
                int id = r.readInt();
                MapManager.removeNetPlayer(id);
                break;
            }
            case 44: {
                // Reads a player id, a mode and an item block. The block holds a short count, then
                // for each item a typeId, a level stored as an int and narrowed to short, a name,
                // a grade, an icon id and a description.
                int id9 = r.readInt();
                int itemCount = r.readInt();
                byte[] data3 = r.readBytes();
                ByteArrayInputStream bais = new ByteArrayInputStream(data3);
                DataInputStream dis = new DataInputStream(bais);
                short size = 0;
                try {
                    size = dis.readShort();
                } catch (IOException ex4) {
                    ex4.printStackTrace();
                }
                // The table is emptied first, so the block replaces its earlier contents. Items
                // are keyed by grade, so two items with the same grade keep only the later one.
                if (PlayerInfoScreen.itemsById != null) {
                    PlayerInfoScreen.itemsById.clear();
                }
                for (int j = 0; j < size; ++j) {
                    ItemInfo info = new ItemInfo();
                    try {
                        info.typeId = dis.readInt();
                        info.requiredLevel = (short) dis.readInt();
                        info.name = dis.readUTF();
                        info.grade = dis.readByte();
                        info.iconId = dis.readInt();
                        info.description = dis.readUTF();
                    } catch (IOException ex5) {
                        ex5.printStackTrace();
                    }
                    PlayerInfoScreen.itemsById.put(new Byte(info.grade), info);
                }
                // Mode 1 carries a second block with the player's data, and an unknown id gets a
                // new Npc2. A player returned by the lookup but absent from netPlayers is filled
                // and then appended. Any other mode only opens the page without reading a second
                // block.
                if (itemCount == 1) {
                    Npc2 pa = MapManager.findPlayerById(id9);
                    boolean found = true;
                    if (pa == null) {
                        pa = new Npc2();
                        pa.spriteIndex = id9;
                        found = false;
                    }
                    if (found && MapManager.netPlayers.indexOf(pa) == -1) {
                        found = false;
                    }
                    byte[] data4 = r.readBytes();
                    bais = new ByteArrayInputStream(data4);
                    dis = new DataInputStream(bais);
                    try {
                        pa.readFromStream(dis);
                        dis.close();
                        bais.close();
                    } catch (Exception ex6) {
                        ex6.printStackTrace();
                    }
                    if (!found) {
                        MapManager.netPlayers.addElement(pa);
                    }
                    GameConfig.setInt("uiChatInit", 5);
                    UiManager.openPage("netplayerinfo");
                } else {
                    UiManager.openPage("netplayerinfo");
                }
                break;
            }
            case 51: {
                // Only the tip text is used; the four ints around it are consumed.
                r.readInt();
                String tipText = r.readString();
                r.readInt();
                r.readInt();
                r.readInt();
                UiManager.showDialog(tipText, true);
                break;
            }
            case 54: {
                // The item block holds a slot count byte, an item count byte, then the items. The
                // equipment block holds a count byte, then the items. An empty block leaves its
                // array null, and a read error keeps the items filled before it.
                int mode = r.readInt();
                int ownerId = r.readInt();
                boolean isPress = r.readBoolean();
                String title = r.readString();
                byte[] itemDataBytes = r.readBytes();
                String description = r.readString();
                int iconId = r.readInt();
                byte[] equipDataBytes = r.readBytes();
                byte itemCount = 0;
                Item[] items = null;
                Item[] equipItems = null;
                if (itemDataBytes.length > 0) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(itemDataBytes);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        itemCount = dis.readByte();
                        int count = dis.readByte();
                        items = new Item[count];
                        for (int j = 0; j < count; ++j) {
                            items[j] = new Item();
                            items[j].readFromStream(dis);
                        }
                        dis.close();
                        bais.close();
                    } catch (IOException ex2) {
                    }
                }
                if (equipDataBytes.length > 0) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(equipDataBytes);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        int eCount = dis.readByte();
                        equipItems = new Item[eCount];
                        for (int j = 0; j < eCount; ++j) {
                            equipItems[j] = new Item();
                            equipItems[j].readFromStream(dis);
                        }
                        dis.close();
                        bais.close();
                    } catch (IOException ex3) {
                    }
                }
                // Without the press flag, only the title is cached as a description for the owner
                // and mode, and both parsed arrays are discarded.
                if (!isPress) {
                    Item.cacheDescription(title, ownerId, mode);
                    return;
                }
                // With the press flag set, SlotScreen gets the title, the slots, the slot count,
                // the selected item's name and icon, and the equipment array.
                SlotScreen.titleText = title;
                SlotScreen.slots = items;
                SlotScreen.slotCount = itemCount;
                SlotScreen.selectedItem.name = description;
                SlotScreen.selectedItem.iconId = iconId;
                SlotScreen.equippedItems = equipItems;
                break;
            }
            case 56: {
                int iconKey = r.readInt();
                byte[] iconPng = r.readBytes();
                // The PNG bytes are cached under "/ico_" plus the key, so key 12 gives "/ico_12".
                // They are also wrapped in a Sprite that Item caches under the same key.
                GameCanvas.resourceCache.put("/ico_" + iconKey, iconPng);
                Item.cacheIcon(new Sprite(iconPng), iconKey);
                break;
            }
            case 85: {
                try {
                    // Load errors are logged and otherwise ignored.
                    GameConfig.flags.loadItemList(r);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("player init error");
                }
                break;
            }
            case 98: {
                // Stores a skill name keyed by skill id and level.
                int sid = r.readInt();
                byte lv = r.readByte();
                String sn = r.readString();
                SkillInfo.putName(sid, lv, sn);
                break;
            }
            default:
                break;
        }
    }
}
