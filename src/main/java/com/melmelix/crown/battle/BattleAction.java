/*
 * Turns binary battle-event packets into timed actions and plays them back one frame per tick.
 * parse reads a leading type byte, then a common header (value, duration, actor id resolved
 * through BattleManager.findUnit) and the fields for that type. Some types create effects, post
 * messages or change unit buff lists while parsing, before the action ever runs. A caller then
 * calls start once, tick once per frame (which advances elapsedFrames and sets finished when
 * elapsedFrames reaches duration), and render to draw panels, numbers, banners and effects. State
 * shared across actions lives in the static battleOver and orderCounter and in BattleManager's
 * unit tables and shakeX/shakeY.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.actor.BattleUnit;
import com.melmelix.crown.actor.Npc2;
import com.melmelix.crown.actor.Wanderer;
import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.sprite.Sprite;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.ui.Widget;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.model.ScriptVm;

import javax.microedition.ui.Graphics;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One instance per decoded event. actionType picks the branch in both tick and render, and many
 * private fields are reused with a different meaning per type: offsetX is a per-frame step in
 * types 0 and 2, a blink period in 8 and 12, and a split distance or jump multiplier in 6.
 */
public final class BattleAction {
    /**
     * The packet type byte. readHeader stores it, and types 9 and 13 set it directly because they
     * have no header.
     */
    public int actionType;
    /**
     * Header short. parse halves it while BattleManager.battleLoading is set.
     */
    public int value;
    /**
     * Length of the action in ticks. Exactly duration frames run (elapsedFrames 0 to duration-1).
     * It is also the divisor for per-frame steps in centerOnTargets, type 2 and readAttrs.
     */
    public int duration;
    /**
     * Sequence offset added to the actor's facing in prepareAttack; -1 selects the default offset
     * 4, or 6.
     */
    public byte align;
    public byte auxWidth;
    /**
     * Meaning depends on type: in 1 it gates the sequence switch in prepareAttack, in 3 and 7 it
     * holds the effect type byte, and in 6 a value of 2..8 picks an icon frame.
     */
    public int subType;
    /**
     * In type 6 it is the number style passed to drawText (0 green, 1 red, 2 blue). In type 13 it
     * is the colour given to g.setColor.
     */
    private int align2;
    private int auxWidth2;
    /**
     * Third colour argument of the type 13 bevel box.
     */
    private int colorValue;
    public BattleUnit actor;
    /**
     * Parallel to targetIds. A slot stays null when findUnit misses, and centerOnTargets and
     * prepareAttack look it up again by id.
     */
    private BattleUnit[] targets;
    private int[] targetIds;
    private String label;
    /**
     * Signed number shown by type 6; its absolute value is drawn, with a "+" prefix when it is not
     * negative.
     */
    private int amount;
    /**
     * Index into motionKinds, range-checked in parse. When it is non-zero, motionIndex-1 is also
     * the battleTextAnim frame to draw.
     */
    private int motionIndex;
    private boolean isSpecial;
    private boolean attackFlag;
    /**
     * attrIds, attrValues and damageValues are parallel arrays with one entry per attribute change
     * in type 5.
     */
    private byte[] attrIds;
    private int[] attrValues;
    /**
     * Per-frame share of each attrValues entry, rounded toward zero; tick adds the leftover on the
     * last frame.
     */
    private int[] damageValues;
    /**
     * Sprite sequence saved on frame 0 by types 1 and 10 and restored on their last frame.
     */
    private int savedState;
    private int offsetX;
    private int offsetY;
    /**
     * posX/posY are the screen position of panels, flying numbers and the type 9 banner;
     * width/height size the panels.
     */
    private int posX;
    private int posY;
    private int width;
    private int height;
    /**
     * Set while the type 7 bob has the actor displaced by 2 px, so the last frame knows whether to
     * move it back.
     */
    private boolean toggled;
    private int extraParam;
    private boolean reverse;
    private boolean useAltLeft;
    private boolean useAltRevive;
    private boolean isLeftSide;
    private int targetId;
    private BattleUnit target;
    /**
     * Pixels per frame that type 11 text moves. readBuff lowers it by one on odd
     * GameCanvas.frameCounter, so it is 1 or 2.
     */
    private int step = 2;
    private boolean buffAdded;
    private boolean isPositive;
    private int buffId;
    private String buffText;
    private int textX;
    private int textY;
    /**
     * These three flags start true and are cleared after their ScriptVm call, so each call happens
     * at most once per action.
     */
    private boolean playedAttackSound = true;
    private boolean playedSkillSound = true;
    private boolean playedEndSound = true;
    /**
     * Movement style per motionIndex: 0 makes the image split and rejoin, 1 makes it jump along
     * jumpSteps, 2 makes it slide along shakeOffsets. Index 0, the plain number, has style 1.
     */
    private static final byte[] motionKinds = new byte[]{1, 2, 0, 0, 0, 0, 0, 2, 2, 0, 1, 1};
    private int elapsedFrames;
    public boolean finished;
    public boolean started;
    private static final String[] textLabels = new String[]{"", "\u95ea\u8eb2", "\u653b\u51fb", "\u6280\u80fd", "\u9003\u8dd1", "\u9003\u8dd1\u6210\u529f", "\u9003\u8dd1\u5931\u8d25", "\u514d\u75ab", "\u62b5\u6297", "\u53cd\u51fb", "\u6218\u6597\u80dc\u5229", "\u6218\u6597\u5931\u8d25"};
    /**
     * Vertical steps for frames 1..18 of style 1, multiplied by offsetX. The first eight sum to
     * zero (-5-5-3-1+1+3+5+5), and so does the whole table, so the text ends where it started.
     */
    private static final byte[] jumpSteps = new byte[]{-5, -5, -3, -1, 1, 3, 5, 5, -3, -2, 2, 3, -2, 2, -1, 1, 0, 0};
    /**
     * Horizontal steps for frames 1..21 of style 2, mirrored by facing. They start forward (9, 6,
     * 4, ...) and then speed up the other way; the net drift is -227 px.
     */
    private static final byte[] shakeOffsets = new byte[]{9, 6, 4, 3, 2, 1, 0, -1, -2, -3, -4, -6, -7, -9, -15, -20, -25, -30, -36, -44, -50};
    /**
     * Set on every tick of a running type 9 action; this class never clears it.
     */
    public static boolean battleOver = false;
    /**
     * Extra vertical steps for frames 4..14 of a non-left type 9 banner. The pairs cancel (-12+12,
     * -8+8, -3+3), so the banner settles where the drop ended.
     */
    private static final int[] arcOffsets = new int[]{-12, 12, -8, 8, -3, 3, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Grows by ConnectTask.fontHeight for every parsed buff event and wraps, since it is a short.
     */
    private static short orderCounter;
    /**
     * FrameCursor effects that tick advances and render draws; each one is dropped once its
     * finished flag is set.
     */
    private Vector effects = new Vector();
    /**
     * Type 7 message, posted to BattleManager on the first running tick and then cleared.
     */
    private String pendingMessage;

    // Maps '1'..'9', '0', '+' and '-' to frames 0..11 of the number sprite.
    private static int charToIndex(char ch) {
        // Computed as ch - '1', so '7' gives 6; '0' is then moved past '9' to index 9.
        int index = ch == '0' ? 9 : ch - 1 - '0';
        if (ch == '+') {
            index = 10;
        } else if (ch == '-') {
            index = 11;
        }

        return index;
    }

    /**
     * Type 1 layout: header, target list, subType byte, attackFlag boolean, align byte, auxWidth
     * byte.
     */
    private static BattleAction readCompact(DataInputStream stream) throws IOException {
        BattleAction action = new BattleAction();
        readHeader(stream, action, 1);
        readTargets(stream, action);
        action.subType = stream.readByte();
        action.attackFlag = stream.readBoolean();
        action.align = stream.readByte();
        action.auxWidth = stream.readByte();
        // Returns null only after the whole record is read, so an unknown actor still consumes the
        // stream.
        return action.actor == null ? null : action;
    }

    /**
     * Returns null for unknown types, for records whose actor id is not found (except types 6, 9,
     * 13 and 15, which keep a null actor), for the batch type 20, and on any read error.
     */
    public static BattleAction parse(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(byteStream);
            BattleAction action = null;
            // This byte selects both the field layout below and the loading-time adjustments after
            // the switch. Types 14 and 16 to 19 have no case here and give null.
            byte type = stream.readByte();
            switch(type) {
                case 0:
                    action = new BattleAction();
                    readHeader(stream, action, 0);
                    readTargets(stream, action);
                    if (action.actor == null) {
                        action = null;
                    }
                    break;
                case 1:
                    action = readCompact(stream);
                    break;
                case 2:
                    action = new BattleAction();
                    readHeader(stream, action, 2);
                    if (action.actor == null) {
                        action = null;
                    }
                    break;
                case 3: {
                    action = new BattleAction();
                    readHeader(stream, action, 3);
                    action.label = stream.readUTF();
                    // The panel is 10 px wider than the label and centred on screen: a 100 px
                    // label on a 240-wide screen gives width 110 and posX 65.
                    action.width = 10 + ConnectTask.fontMetrics.stringWidth(action.label);
                    action.height = ConnectTask.lineHeight + 4;
                    action.posX = (GameCanvas.screenWidth - action.width) / 2;
                    action.posY = (GameCanvas.screenHeight - action.height) / 2;
                    // Both effect bytes are read before the actor check so the stream stays
                    // aligned even when the action is discarded.
                    byte effectId = stream.readByte();
                    byte effectType = stream.readByte();
                    if (action.actor == null) {
                        action = null;
                    } else {
                        action.subType = effectType;
                        // The effect is anchored at the actor's horizontal centre, half its height
                        // above its screen Y.
                        FrameCursor effect = BattleManager.createEffectAt(effectId, effectType, action.actor.getLook(), action.actor.getScreenX() + action.actor.getWidth() / 2, action.actor.getScreenY() - action.actor.getHeight() / 2);
                        action.effects.addElement(effect);
                    }
                    break;
                }
                case 4:
                    action = new BattleAction();
                    readHeader(stream, action, 4);
                    readTargets(stream, action);
                    action.label = stream.readUTF();
                    action.width = 10 + ConnectTask.fontMetrics.stringWidth(action.label);
                    action.height = ConnectTask.lineHeight + 4;
                    action.posX = (GameCanvas.screenWidth - action.width) / 2;
                    action.posY = (GameCanvas.screenHeight - action.height) / 2;
                    if (action.actor == null) {
                        action = null;
                    }
                    break;
                case 5:
                    action = readAttrs(stream);
                    break;
                case 6:
                    action = new BattleAction();
                    readHeader(stream, action, 6);
                    action.amount = stream.readInt();
                    action.motionIndex = stream.readByte();
                    // Checked before motionKinds is indexed here and in tick and render; a bad
                    // index ends in the IOException path and parse returns null.
                    if (action.motionIndex < 0 || action.motionIndex >= motionKinds.length) {
                        throw new IOException("Invalid motion index: " + action.motionIndex);
                    }
                    action.isSpecial = stream.readBoolean();
                    action.align2 = stream.readByte();
                    action.subType = stream.readByte();
                    // Jump and slide styles get five extra frames and a text label. Index 0 has
                    // style 1, so a plain number with duration 14 runs 19 frames.
                    if (motionKinds[action.motionIndex] != 0) {
                        action.duration += 5;
                        action.label = String.valueOf(action.amount);
                    }
                    break;
                case 7: {
                    action = new BattleAction();
                    readHeader(stream, action, 7);
                    byte effectId = stream.readByte();
                    byte effectType = stream.readByte();
                    byte effectParam = stream.readByte();
                    // The message is read before the actor check, so a discarded record still
                    // consumes it.
                    action.pendingMessage = stream.readUTF();
                    if (action.actor == null) {
                        action = null;
                    } else {
                        action.subType = effectType;
                        action.extraParam = effectParam;
                        // Unlike type 3, this effect sits at the actor's screen Y with no upward
                        // shift.
                        FrameCursor effect = BattleManager.createEffect(effectId, effectType, effectParam, action.actor.getLook(), action.actor.getScreenX() + action.actor.getWidth() / 2, action.actor.getScreenY());
                        action.effects.addElement(effect);
                    }
                    break;
                }
                case 8:
                    action = new BattleAction();
                    readHeader(stream, action, 8);
                    // reverse chooses the visibility the actor is left with at the end of the type
                    // 8 blink.
                    if (stream.readBoolean()) {
                        action.reverse = true;
                    } else {
                        action.reverse = false;
                    }

                    if (stream.readBoolean()) {
                        action.useAltLeft = true;
                    } else {
                        action.useAltLeft = false;
                    }

                    // Starting blink period for the death blink; offsetY starts at 0 and counts
                    // frames within the period.
                    action.offsetX = 5;
                    if (action.actor == null) {
                        action = null;
                    }
                    break;
                case 9:
                    action = new BattleAction();
                    // Type 9 has no header or actor: value short, duration short, side flag.
                    action.actionType = 9;
                    action.value = stream.readShort();
                    action.duration = stream.readShort();
                    if (stream.readBoolean()) {
                        action.isLeftSide = true;
                    } else {
                        action.isLeftSide = false;
                    }

                    action.offsetX = 0;
                    action.offsetY = 0;
                    // The banner starts centred horizontally, at the bottom edge when isLeftSide
                    // is set and at the top edge otherwise.
                    action.posX = GameCanvas.screenWidth >> 1;
                    if (action.isLeftSide) {
                        action.posY = GameCanvas.screenHeight;
                    } else {
                        action.posY = 0;
                    }
                    break;
                case 10:
                    action = new BattleAction();
                    readHeader(stream, action, 10);
                    if (stream.readBoolean()) {
                        action.isLeftSide = true;
                    } else {
                        action.isLeftSide = false;
                    }

                    if (action.actor == null) {
                        action = null;
                    }
                    break;
                case 11:
                    action = readBuff(stream);
                    break;
                case 12:
                    action = new BattleAction();
                    readHeader(stream, action, 12);
                    if (stream.readBoolean()) {
                        action.reverse = true;
                    } else {
                        action.reverse = false;
                    }

                    if (stream.readBoolean()) {
                        action.useAltRevive = true;
                    } else {
                        action.useAltRevive = false;
                    }

                    action.offsetX = 5;
                    if (action.actor == null) {
                        action = null;
                    }
                    break;
                case 13:
                    action = new BattleAction();
                    // Type 13 also has no actor: value, duration, label, then text colour, an int
                    // stored in auxWidth2, and box colour.
                    action.actionType = 13;
                    action.value = stream.readShort();
                    action.duration = stream.readShort();
                    action.label = stream.readUTF();
                    action.align2 = stream.readInt();
                    action.auxWidth2 = stream.readInt();
                    action.colorValue = stream.readInt();
                    // Pads the label by 20 px rather than 10, leaving room for the 10 px text
                    // inset used in render.
                    action.width = 20 + ConnectTask.fontMetrics.stringWidth(action.label);
                    action.height = ConnectTask.lineHeight + 4;
                    action.posX = (GameCanvas.screenWidth - action.width) / 2;
                    action.posY = (GameCanvas.screenHeight - action.height) / 2;
                    break;
                case 15:
                    action = new BattleAction();
                    readHeader(stream, action, 15);
                    action.targetId = stream.readInt();
                    // The target unit is looked up by id in BattleManager.pendingUnits during
                    // tick, not here.
                    action.target = null;
                    break;
                case 20:
                    // The batch changes units at once and queues no action.
                    applyBatch(stream);
                    action = null;
                    break;
                default:
                    action = null;
            }

            stream.close();
            byteStream.close();
            // While the battle is loading, timings are shortened and several types are dropped, so
            // queued events catch up quickly.
            if (BattleManager.battleLoading && action != null) {
                switch(type) {
                    case 0:
                    case 2:
                        // With duration 1, a move covers its whole distance in one tick: value 40
                        // becomes 20.
                        action.value /= 2;
                        action.duration = 1;
                        break;
                    case 1:
                    case 7:
                    case 10:
                    case 14:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    default:
                        // Attacks (1), effects (7) and escapes (10) are discarded during loading;
                        // any buff, effect or message side effects from parsing have already
                        // happened.
                        action = null;
                        break;
                    case 3:
                    case 4:
                        action.value /= 2;
                        // Example: duration 30 becomes 10 and value 30 becomes 15.
                        action.duration /= 3;
                        break;
                    case 5:
                        action.value /= 2;
                        break;
                    case 6:
                    case 11:
                    case 13:
                        action.value /= 2;
                        action.duration /= 2;
                        break;
                    case 8:
                    case 12:
                        action.value /= 2;
                        action.duration = 1;
                        break;
                    case 9:
                        action.value /= 2;
                        break;
                    case 15:
                    case 20:
                        action.value /= 2;
                        action.duration /= 2;
                }
            }

            return action;
        } catch (IOException e) {
            // A truncated packet or a rejected count ends here, and the whole record is lost.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A count byte followed by that many int unit ids. A negative count is rejected before any
     * array is allocated.
     */
    private static void readTargets(DataInputStream stream, BattleAction action) throws IOException {
        byte count = stream.readByte();
        if (count < 0) {
            throw new IOException("Invalid target count: " + count);
        }
        action.targets = new BattleUnit[count];
        action.targetIds = new int[count];

        for(int i = 0; i < count; ++i) {
            int id = stream.readInt();
            action.targetIds[i] = id;
            // A miss stores null but keeps the id in targetIds for a later lookup.
            action.targets[i] = BattleManager.findUnit(id);
        }

    }

    /**
     * Common prefix: value short, duration short, actor id int. An unknown id is only logged, so
     * callers keep reading the rest of the record.
     */
    private static void readHeader(DataInputStream stream, BattleAction action, int type) throws IOException {
        action.actionType = type;
        action.value = stream.readShort();
        action.duration = stream.readShort();
        int sourceId = stream.readInt();
        action.actor = BattleManager.findUnit(sourceId);
        if (action.actor == null) {
            System.out.println("SrcId = " + sourceId);
        }

    }

    /**
     * Draws digits centred on x using one of three number sprites. Any other style returns without
     * drawing. With bounce, after frame 8 the glyphs drop away one at a time, left to right.
     */
    private void drawText(Graphics g, String text, int x, int y, int style, boolean bounce) {
        char[] chars = text.toCharArray();
        Sprite font;
        if (style == 2) {
            font = BattleManager.blueNumAnim;
        } else if (style == 1) {
            font = BattleManager.redNumAnim;
        } else {
            if (style != 0) {
                return;
            }

            font = BattleManager.greenNumAnim;
        }

        // The summed frame widths centre the string: a total of 33 px puts the left edge at x-16.
        int totalWidth = 0;
        for(int i = 0; i < chars.length; ++i) {
            totalWidth += font.getFrameWidth(charToIndex(chars[i]));
        }

        int drawX = x - (totalWidth >> 1);
        int bounceIndex;
        int bounceOffset;
        // bounceIndex picks the glyph that is falling and the phase picks its drop. At
        // elapsedFrames 15, (15-8)/5 = 1 and phase 2, so glyph 1 is 18 px lower, glyph 0 is no
        // longer drawn, and glyphs from 2 on stay in place.
        if (bounce && this.elapsedFrames > 8) {
            bounceIndex = (this.elapsedFrames - 8) / 5;
            switch((this.elapsedFrames - 8) % 5) {
                case 0:
                    bounceOffset = 3;
                    break;
                case 1:
                    bounceOffset = 8;
                    break;
                case 2:
                    bounceOffset = 18;
                    break;
                case 3:
                    bounceOffset = 36;
                    break;
                case 4:
                    bounceOffset = 60;
                    break;
                default:
                    bounceOffset = 0;
                    break;
            }
        } else {
            bounceIndex = 0;
            bounceOffset = 0;
        }

        for(int i = 0; i < chars.length; ++i) {
            int frame = charToIndex(chars[i]);
            // Glyphs before bounceIndex are skipped, so the string empties from the left as the
            // bounce goes on.
            if (bounce) {
                if (bounceIndex == i && bounce) {
                    font.draw(g, frame, drawX, y + bounceOffset, 0, 36);
                } else if (i > bounceIndex) {
                    font.draw(g, frame, drawX, y, 0, 36);
                }
            } else {
                font.draw(g, frame, drawX, y, 0, 36);
            }

            // The cursor still moves past skipped glyphs, so the remaining ones keep their places.
            drawX = font.getFrameWidth(frame) + drawX;
        }

    }

    /**
     * Type 11 layout: header, added flag, positive flag, buffId int, text. The buff list change is
     * applied while parsing, not in tick, so it takes effect even if loading drops the action
     * afterwards.
     */
    private static BattleAction readBuff(DataInputStream stream) throws IOException {
        BattleAction action = new BattleAction();
        readHeader(stream, action, 11);
        if (stream.readBoolean()) {
            action.buffAdded = true;
        } else {
            action.buffAdded = false;
        }

        if (stream.readBoolean()) {
            action.isPositive = true;
        } else {
            action.isPositive = false;
        }

        action.buffId = stream.readInt();
        action.buffText = stream.readUTF();
        boolean found;
        // Wanderer actors are matched by spriteIndex, first in summonUnits and then in enemyUnits;
        // only the first match is changed.
        if (action.actor instanceof Wanderer) {
            found = false;
            int buffIndex = 0;

            int unitIndex;
            for(unitIndex = 0; unitIndex < BattleManager.summonUnits.length; ++unitIndex) {
                if (action.actor.spriteIndex == BattleManager.summonUnits[unitIndex].spriteIndex) {
                    // A removal drops markers whose order equals buffId and posts buffText as a
                    // message when it is not empty. An addition appends a new Marker and posts
                    // nothing.
                    if (!action.buffAdded) {
                        for(buffIndex = 0; buffIndex < BattleManager.summonUnits[unitIndex].buffs.size(); ++buffIndex) {
                            if (action.buffId == ((Marker)BattleManager.summonUnits[unitIndex].buffs.elementAt(buffIndex)).order) {
                                BattleManager.summonUnits[unitIndex].buffs.removeElementAt(buffIndex);
                            }
                        }

                        if (action.buffText != null && action.buffText.length() != 0) {
                            BattleManager.addMessage(action.buffText);
                        }
                    } else {
                        BattleManager.summonUnits[unitIndex].buffs.addElement(new Marker(action.buffAdded, action.isPositive, action.buffId, action.buffText));
                    }

                    found = true;
                    break;
                }
            }

            if (!found) {
                for(unitIndex = 0; unitIndex < BattleManager.enemyUnits.length; ++unitIndex) {
                    if (action.actor.spriteIndex == BattleManager.enemyUnits[unitIndex].spriteIndex) {
                        if (!action.buffAdded) {
                            for(buffIndex = 0; buffIndex < BattleManager.enemyUnits[unitIndex].buffs.size(); ++buffIndex) {
                                if (action.buffId == ((Marker)BattleManager.enemyUnits[unitIndex].buffs.elementAt(buffIndex)).order) {
                                    BattleManager.enemyUnits[unitIndex].buffs.removeElementAt(buffIndex);
                                }
                            }

                            if (action.buffText != null && action.buffText.length() != 0) {
                                BattleManager.addMessage(action.buffText);
                            }
                        } else {
                            BattleManager.enemyUnits[unitIndex].buffs.addElement(new Marker(action.buffAdded, action.isPositive, action.buffId, action.buffText));
                        }
                        break;
                    }
                }
            }
        } else if (action.actor instanceof Npc2) {
            found = false;
            int buffIndex = 0;

            int unitIndex;
            for(unitIndex = 0; unitIndex < BattleManager.heroUnits.length; ++unitIndex) {
                if (action.actor.name.equals(BattleManager.heroUnits[unitIndex].name)) {
                    if (!action.buffAdded) {
                        for(buffIndex = 0; buffIndex < BattleManager.heroUnits[unitIndex].buffs.size(); ++buffIndex) {
                            if (action.buffId == ((Marker)BattleManager.heroUnits[unitIndex].buffs.elementAt(buffIndex)).order) {
                                BattleManager.heroUnits[unitIndex].buffs.removeElementAt(buffIndex);
                            }
                        }

                        if (action.buffText != null && action.buffText.length() != 0) {
                            BattleManager.addMessage(action.buffText);
                        }
                    } else {
                        BattleManager.heroUnits[unitIndex].buffs.addElement(new Marker(action.buffAdded, action.isPositive, action.buffId, action.buffText));
                    }

                    found = true;
                    break;
                }
            }

            if (!found) {
                for(unitIndex = 0; unitIndex < BattleManager.friendUnits.length; ++unitIndex) {
                    if (action.actor.name.equals(BattleManager.friendUnits[unitIndex].name)) {
                        if (!action.buffAdded) {
                            for(buffIndex = 0; buffIndex < BattleManager.friendUnits[unitIndex].buffs.size(); ++buffIndex) {
                                if (action.buffId == ((Marker)BattleManager.friendUnits[unitIndex].buffs.elementAt(buffIndex)).order) {
                                    BattleManager.friendUnits[unitIndex].buffs.removeElementAt(buffIndex);
                                }
                            }

                            if (action.buffText != null && action.buffText.length() != 0) {
                                BattleManager.addMessage(action.buffText);
                            }
                        } else {
                            BattleManager.friendUnits[unitIndex].buffs.addElement(new Marker(action.buffAdded, action.isPositive, action.buffId, action.buffText));
                        }
                        break;
                    }
                }
            }
        }

        orderCounter = (short)(orderCounter + ConnectTask.fontHeight);
        if (action.actor == null) {
            action = null;
        } else {
            // The text starts at the actor's position, 10 px above it for positive buffs and 40 px
            // above for negative ones; tick then moves positive text up and negative text down.
            action.textX = action.actor.posX;
            if (action.isPositive) {
                action.textY = action.actor.posY - 10;
            } else {
                action.textY = action.actor.posY - 40;
            }
            // Uses the parity of GameCanvas.frameCounter, so step becomes 1 on odd frames and
            // stays 2 on even ones.
            action.step -= (int)(GameCanvas.frameCounter & 1L);
        }
        return action;
    }

    /**
     * Works out the per-frame step that moves the actor beside its targets. Each resolved target's
     * side anchor is moved by half the actor's width minus 8 toward the facing side and lowered by
     * 5, then the anchors are averaged.
     */
    private void centerOnTargets() {
        int sumX = 0;
        int sumY = 0;
        int count = 0;

        for(int i = 0; i < this.targets.length; ++i) {
            if (this.targets[i] == null) {
                this.targets[i] = BattleManager.findUnit(this.targetIds[i]);
            }

            if (this.targets[i] != null) {
                int[] foot = this.targets[i].getSideAnchor();
                if (this.targets[i].getFacing() == 0) {
                    // Example: anchor (100, 80), actor width 20, target facing 0 gives a goal of
                    // (82, 85).
                    foot[0] = foot[0] - (this.actor.getWidth() >> 1) - 8;
                } else {
                    foot[0] = foot[0] + (this.actor.getWidth() >> 1) - 8;
                }

                foot[1] += 5;
                ++count;
                sumX += foot[0];
                sumY += foot[1];
            }
        }

        // With no resolved target the goal is the actor's own position, so the step is zero.
        if (count == 0) {
            sumX = this.actor.posX;
            sumY = this.actor.posY;
        } else {
            sumX /= count;
            sumY /= count;
        }
        // Integer division can leave the actor short of the goal: 62 px over 10 frames moves 6 per
        // frame, which is 60 px, and type 0 does not snap to the goal afterwards.
        this.offsetX = (sumX - this.actor.posX) / this.duration;
        this.offsetY = (sumY - this.actor.posY) / this.duration;
        // Called before any translate, so it runs at the starting position; type 2 later walks
        // back to actor.lastX/lastY.
        this.actor.saveLastPosition();
    }

    private void drawEffects(Graphics g) {
        for(int i = 0; i < this.effects.size(); ++i) {
            ((FrameCursor)this.effects.elementAt(i)).draw(g);
        }

    }

    /**
     * Type 5 layout: header, count byte, then for each entry an id byte checked against
     * BattleUnit.attributeNames and a value int.
     */
    private static BattleAction readAttrs(DataInputStream stream) throws IOException {
        BattleAction action = new BattleAction();
        readHeader(stream, action, 5);
        byte count = stream.readByte();
        if (count < 0) {
            throw new IOException("Invalid attribute count: " + count);
        }
        action.attrIds = new byte[count];
        action.attrValues = new int[count];
        action.damageValues = new int[count];

        for(int i = 0; i < count; ++i) {
            action.attrIds[i] = stream.readByte();
            if (action.attrIds[i] < 0 || action.attrIds[i] >= BattleUnit.attributeNames.length) {
                throw new IOException("Invalid attribute id: " + action.attrIds[i]);
            }
            action.attrValues[i] = stream.readInt();
            // Per-frame share, rounded toward zero: value 25 over duration 4 gives 6 per frame,
            // and tick adds the remaining 1 on the last frame. A value of -25 gives -6 and a
            // remainder of -1.
            action.damageValues[i] = action.attrValues[i] / action.duration;
        }

        return action.actor == null ? null : action;
    }

    /**
     * On frame 0 this marks the resolved targets as started, saves the current sequence and starts
     * an attack sequence at frame 0. The last frame restores the saved sequence.
     */
    private void prepareAttack() {
        if (this.elapsedFrames == 0) {
            for(int i = 0; i < this.targets.length; ++i) {
                if (this.targets[i] == null) {
                    this.targets[i] = BattleManager.findUnit(this.targetIds[i]);
                }

                if (this.targets[i] != null) {
                    this.targets[i].started = true;
                }
            }

            this.savedState = this.actor.sprite.getSequence();
            if (this.align != -1) {
                this.actor.sprite.setSequence(this.actor.getFacing() + this.align);
            } else {
                this.actor.sprite.setSequence(this.actor.getFacing() + 4);
                // nextFrame is called only to test the frame count; setFrame(0) below rewinds
                // whatever it advanced.
                if (this.subType != 1 && this.actor.sprite.nextFrame() > 7) {
                    this.actor.sprite.setSequence(this.actor.getFacing() + 6);
                }
            }

            this.actor.sprite.setFrame(0);
        }

        if (this.isLastFrame()) {
            this.actor.sprite.setSequence(this.savedState);
        }

    }

    /**
     * Used by types 3 and 4: a bevel box with the label drawn in colour 0, inset 4 px.
     */
    private void drawPanel(Graphics g) {
        Widget.drawBevelBox(g, this.posX, this.posY, this.width, this.height, 991291, 15984063, 13411183, 0);
        g.setColor(0);
        g.drawString(this.label, this.posX + 4, this.posY + 4, 20);
    }

    /**
     * Count int, then all unit ids, then all values. Each pair is 8 bytes, so a count of 3 needs
     * at least 24 bytes left, and a larger count is rejected before allocation.
     */
    private static BattleAction applyBatch(DataInputStream stream) throws IOException {
        int count = stream.readInt();
        if (count < 0 || count > stream.available() / 8) {
            throw new IOException("Invalid batch count: " + count);
        }
        int[] unitIds = new int[count];
        int[] attrValues = new int[count];

        int i;
        for(i = 0; i < count; ++i) {
            unitIds[i] = stream.readInt();
        }

        for(i = 0; i < count; ++i) {
            attrValues[i] = stream.readInt();
        }

        for(i = 0; i < count; ++i) {
            BattleUnit unit = BattleManager.findUnit(unitIds[i]);
            if (unit != null) {
                // Applied at once to every unit found; ids that are not found are skipped.
                unit.addAttribute((byte)44, attrValues[i]);
            }
        }

        return null;
    }

    /**
     * Since elapsedFrames increases after each running tick, this is true during the duration-th
     * tick.
     */
    private boolean isLastFrame() {
        return this.elapsedFrames == this.duration - 1;
    }

    /**
     * Does nothing once the action has started or finished, so it cannot restart an action.
     */
    public final void start() {
        if (!this.started && !this.finished) {
            this.started = true;
            this.elapsedFrames = 0;
        }

    }

    /**
     * The finished check runs before the type branch, so the tick that would reach elapsedFrames
     * == duration only sets finished. The frame number is used only in the log text.
     */
    public final void tick(int frame) {
        String log;
        if (this.elapsedFrames >= this.duration && (this.actionType != 11 || !this.finished)) {
            this.finished = true;
        }

        if (this.started) {
            // Effects keep advancing after the action finishes as long as it has started. Finished
            // ones are collected first and removed after the loop so the indexes stay valid.
            Vector done = new Vector();

            int i;
            for(i = 0; i < this.effects.size(); ++i) {
                FrameCursor effect = (FrameCursor)this.effects.elementAt(i);
                effect.nextFrame();
                if (effect.finished) {
                    done.addElement(effect);
                } else if (this.elapsedFrames == 0) {
                    // On frame 0, effects that are still running are moved to the actor's current
                    // position.
                    effect.setOffset(this.actor.getScreenX() + this.actor.getWidth()/ 2, this.actor.getScreenY());
                }
            }

            for(i = 0; i < done.size(); ++i) {
                FrameCursor effect = (FrameCursor)done.elementAt(i);
                this.effects.removeElement(effect);
            }
        }

        // The log text is built during the tick and printed only on the last frame.
        if (this.elapsedFrames == 0) {
            log = "[\u6218\u6597\u4fe1\u606f]" + frame + "\u5e27\uff1a";
        } else if (this.elapsedFrames == this.duration) {
            log = "[\u7ed3\u675f\u4fe1\u606f]" + frame + "\u5e27\uff1a";
        } else {
            log = "";
        }

        int index;
        if (this.started && !this.finished) {
            switch(this.actionType) {
                case 0:
                    log = log + this.actor.name + "[\u79fb\u52a8]";
                    if (this.elapsedFrames == 0) {
                        // The step is computed once; each later frame just translates by it.
                        this.centerOnTargets();
                    }

                    this.actor.translate(this.offsetX, this.offsetY);
                    break;
                case 1:
                    log = log + this.actor.name + "[\u653b\u51fb]";

                    for(index = 0; index < this.targets.length; ++index) {
                        if (this.targets[index] != null) {
                            log = log + this.targets[index].name + " ";
                        }
                    }

                    this.prepareAttack();
                    if (this.playedAttackSound) {
                        ScriptVm.clearEntryTwo(5);
                        this.playedAttackSound = false;
                    }
                    break;
                case 2:
                    log = log + this.actor.name + "[\u56de\u5230\u539f\u4f4d\u7f6e]";
                    if (this.elapsedFrames == 0) {
                        // The return step comes from the recorded last position, with the same
                        // truncation as centerOnTargets.
                        short lastX = this.actor.lastX;
                        short lastY = this.actor.lastY;
                        this.offsetX = (lastX - this.actor.posX) / this.duration;
                        this.offsetY = (lastY - this.actor.posY) / this.duration;
                    }

                    this.actor.translate(this.offsetX, this.offsetY);
                    if (this.isLastFrame()) {
                        // Snaps to the exact spot to absorb the rounding: 62 px over 10 frames
                        // moves 60 px, then snaps the last 2.
                        this.actor.setPosition(this.actor.lastX, this.actor.lastY);
                    }
                    break;
                case 3:
                    log = log + this.actor.name + "[\u4f7f\u7528\u6280\u80fd][" + this.label + "]";
                    if (this.playedSkillSound) {
                        ScriptVm.clearEntryTwo(6);
                        this.playedSkillSound = false;
                    }
                    break;
                case 4:
                    log = log + this.actor.name + "[\u4f7f\u7528\u7269\u54c1] [" + this.label + "] \u5bf9 ";

                    for(index = 0; index < this.targets.length; ++index) {
                        if (this.targets[index] != null) {
                            log = log + this.targets[index].name + " ";
                        }
                    }
                    break;
                case 5:
                    // Shows the actor's bar and stamps lastSeenTime once, on frame 0.
                    if (this.elapsedFrames == 0) {
                        this.actor.barVisible=true;
                        this.actor.lastSeenTime = System.currentTimeMillis();
                    }

                    log = log + this.actor.name;

                    for(index = 0; index < this.attrIds.length; ++index) {
                        log = log + " [\u5c5e\u6027][" + BattleUnit.attributeNames[this.attrIds[index]] + "]";
                        if (this.attrValues[index] > 0) {
                            log = log + "+";
                        }

                        log = log + this.attrValues[index];
                    }

                    // Adds each per-frame share. Ids 44 and 45 are also passed to GameConfig.flags
                    // when the actor's spriteIndex matches it, and id 44 goes to the flags
                    // target's health when actor.kind matches.
                    for(index = 0; index < this.attrIds.length; ++index) {
                        this.actor.addAttribute(this.attrIds[index], this.damageValues[index]);
                        if (this.actor.spriteIndex == GameConfig.flags.spriteIndex) {
                            if (this.attrIds[index] == 44) {
                                GameConfig.flags.setBubblePos(this.damageValues[index]);
                            } else if (this.attrIds[index] == 45) {
                                GameConfig.flags.addMp(this.damageValues[index]);
                            }
                        }

                        if (this.actor.kind == GameConfig.flags.spriteIndex) {
                            if (this.attrIds[index] == 44 && GameConfig.flags.getTarget() != null) {
                                GameConfig.flags.getTarget().adjustHealth(this.damageValues[index]);
                            }
                        }
                    }

                    // Adds the leftover that truncation kept from the per-frame shares, through
                    // the same forwarding rules, so the total equals attrValues.
                    if (this.isLastFrame()) {
                        for(index = 0; index < this.attrIds.length; ++index) {
                            int remainder = this.attrValues[index] - this.damageValues[index] * this.duration;
                            this.actor.addAttribute(this.attrIds[index], remainder);
                            if (this.actor.spriteIndex == GameConfig.flags.spriteIndex) {
                                if (this.attrIds[index] == 44) {
                                    GameConfig.flags.setBubblePos(remainder);
                                } else if (this.attrIds[index] == 45) {
                                    GameConfig.flags.addMp(remainder);
                                }
                            }

                            if (this.actor.kind == GameConfig.flags.spriteIndex) {
                                if (this.attrIds[index] == 44 && GameConfig.flags.getTarget() != null) {
                                    GameConfig.flags.getTarget().adjustHealth(remainder);
                                }
                            }
                        }
                    }
                    break;
                case 6:
                    log = log + this.actor.name + " [FLYSTRING] " + this.label;
                    // Keeps the actor's started flag set for every frame but the last.
                    this.actor.started = !this.isLastFrame();
                    if (this.elapsedFrames == 0) {
                        // Starting point: 7 px right of the actor's centre and 15 px below its
                        // half-height mark, moved left by half the label width when there is a
                        // label.
                        this.posX = this.actor.getScreenX() + (this.actor.getWidth() >> 1) + 7;
                        this.posY = this.actor.getScreenY() - (this.actor.getHeight() >> 1) + 15;
                        if (this.label != null) {
                            this.posX -= ConnectTask.fontMetrics.stringWidth(this.label) >> 1;
                        }

                        // Style 0 starts the two halves 30 px apart. Style 1 takes a jump
                        // multiplier from ConnectTask.randomInRange(1, 3), or 2 for special hits.
                        if (motionKinds[this.motionIndex] == 0) {
                            this.offsetX = 30;
                            this.offsetY = 0;
                        } else if (motionKinds[this.motionIndex] == 1) {
                            this.offsetX = ConnectTask.randomInRange(1, 3);
                            if (this.isSpecial) {
                                this.offsetX = 2;
                            }
                        }
                    } else if (motionKinds[this.motionIndex] == 0) {
                        // Style 0 over frames 1..12: offsetX goes 30 to 0 over frames 1-2 and then
                        // to -30 over frames 11-12, while offsetY rises by 90 over frames 3-5 and
                        // falls back to 0 by frame 10.
                        if (this.elapsedFrames < 3) {
                            this.offsetX -= 15;
                        } else if (this.elapsedFrames < 6) {
                            this.offsetY += 30;
                        } else if (this.elapsedFrames < 11) {
                            this.offsetY -= 18;
                        } else if (this.elapsedFrames < 13) {
                            this.offsetX -= 15;
                        }
                    } else if (motionKinds[this.motionIndex] == 1) {
                        // A non-negative plain number just rises 4 px per frame. Other style 1
                        // text jumps along jumpSteps scaled by offsetX and, unless special, drifts
                        // 2 px per frame against the facing.
                        if (this.amount >= 0 && this.motionIndex == 0) {
                            this.posY -= 4;
                        } else {
                            if (!this.isSpecial) {
                                if (this.actor.getFacing() == 1) {
                                    this.posX -= 2;
                                } else {
                                    this.posX += 2;
                                }
                            }

                            // jumpSteps is indexed by elapsedFrames-1, so the table covers frames
                            // 1 to 18.
                            this.posY += jumpSteps[this.elapsedFrames - 1] * this.offsetX;
                        }
                    } else if (motionKinds[this.motionIndex] == 2) {
                        if (this.amount >= 0 && this.motionIndex == 0) {
                            this.posY -= 4;
                        } else if (this.actor.getFacing() == 1) {
                            // Facing 1 mirrors the slide, so the large negative tail of
                            // shakeOffsets carries the text the other way.
                            this.posX -= shakeOffsets[this.elapsedFrames - 1];
                        } else {
                            this.posX += shakeOffsets[this.elapsedFrames - 1];
                        }
                    }

                    // Special hits make BattleManager.shakeY swing between 2 and -2 for the first
                    // six frames, then clear both shake offsets.
                    if (this.isSpecial) {
                        if (this.elapsedFrames < 6) {
                            if (BattleManager.shakeY < 0) {
                                BattleManager.shakeY = 2;
                            } else {
                                BattleManager.shakeY = -2;
                            }
                        } else {
                            BattleManager.shakeX = 0;
                            BattleManager.shakeY = 0;
                        }

                        if (this.isLastFrame()) {
                            BattleManager.shakeX = 0;
                            BattleManager.shakeY = 0;
                        }
                    }
                    break;
                case 7:
                    // With subType 0 and a positive extraParam, the screen shakes near the end.
                    // Otherwise, from frame 3 on, a living actor bobs 2 px on alternate frames,
                    // with the direction and the kind value set by getLook.
                    if (this.subType == 0) {
                        if (this.extraParam > 0) {
                            if (this.isLastFrame()) {
                                BattleManager.shakeX = 0;
                                BattleManager.shakeY = 0;
                            } else if (this.elapsedFrames > this.duration - 7) {
                                if (BattleManager.shakeY < 0) {
                                    BattleManager.shakeY = 2;
                                } else {
                                    BattleManager.shakeY = -2;
                                }
                            }
                        } else if (this.elapsedFrames > 2 && !this.actor.isDead()) {
                            if (this.actor.getLook() == 0) {
                                if (!this.toggled) {
                                    this.actor.translate(0, -2);
                                    this.actor.kind = 2;
                                    this.toggled = true;
                                } else {
                                    this.actor.translate(0, 2);
                                    this.actor.kind = 0;
                                    this.toggled = false;
                                }
                            } else if (!this.toggled) {
                                this.actor.translate(0, 2);
                                this.actor.kind = -2;
                                this.toggled = true;
                            } else {
                                this.actor.translate(0, -2);
                                this.actor.kind = 0;
                                this.toggled = false;
                            }
                        }

                        // If the last frame lands mid-bob, the actor is moved back and kind
                        // returns to 0, so no offset is left behind.
                        if (this.isLastFrame() && this.toggled) {
                            if (this.actor.getLook() == 0) {
                                this.actor.translate(0, 2);
                            } else {
                                this.actor.translate(0, -2);
                            }

                            this.toggled = false;
                            this.actor.kind = 0;
                        }
                    }

                    // Posted on the first running tick; clearing the field keeps later ticks from
                    // posting it again.
                    if (this.pendingMessage != null && !this.pendingMessage.equals("")) {
                        BattleManager.addMessage(this.pendingMessage);
                        this.pendingMessage = null;
                    }
                    break;
                case 8:
                    log = log + this.actor.name + " [\u6302\u4e86...]";
                    this.actor.barVisible = false;
                    // The blink speeds up. offsetY counts frames and the visibility toggles when
                    // it resets to 0; each reset shortens the period by one, down to 1. Starting
                    // from period 5, toggles fall on frames 0, 5, 9, 12, 14 and then every frame.
                    if (this.offsetY == this.offsetX) {
                        this.offsetY = 0;
                        --this.offsetX;
                        if (this.offsetX <= 0) {
                            this.offsetX = 1;
                        }
                    }

                    if (this.offsetY == 0) {
                        if (this.useAltLeft) {
                            this.actor.fireEffect = !this.actor.fireEffect;
                        } else {
                            this.actor.ready=!this.actor.ready;
                        }
                    }

                    ++this.offsetY;
                    // In the last three frames the final state is forced: with useAltLeft
                    // fireEffect follows reverse and the bar shows only when reverse is false;
                    // otherwise ready and the bar both follow reverse.
                    if (this.isLastFrame() || this.duration - this.elapsedFrames < 3) {
                        if (this.useAltLeft) {
                            this.actor.fireEffect = this.reverse;
                            if (this.reverse) {
                                this.actor.barVisible = false;
                            } else {
                                this.actor.barVisible = true;
                            }
                        } else {
                            this.actor.fireEffect = false;
                            this.actor.ready=this.reverse;
                            this.actor.barVisible=this.reverse;
                        }
                    }
                    break;
                case 9:
                    log = log + "[\u6218\u6597\u7ed3\u675f...]";
                    if (this.isLeftSide) {
                        if (this.elapsedFrames < 8) {
                            // The left-side banner rises from the bottom edge in eight equal
                            // steps; on a 320-high screen that is 27 px per frame, ending at posY
                            // 104.
                            this.posY -= ((GameCanvas.screenHeight >> 1) + 60) / 8;
                        }
                    } else if (this.elapsedFrames < 4) {
                        // The other banner drops from the top edge in four steps (40 px each on a
                        // 320-high screen), then bounces along arcOffsets during frames 4 to 14.
                        this.posY += (GameCanvas.screenHeight >> 1) / 4;
                    } else if (this.elapsedFrames < 15) {
                        this.posY += arcOffsets[this.elapsedFrames - 4];
                    }

                    battleOver = true;
                    if (this.isLeftSide) {
                        if (this.playedEndSound) {
                            // Which ScriptVm entry is cleared depends on the side; the flag limits
                            // it to one call.
                            ScriptVm.clearEntry(3);
                            this.playedEndSound = false;
                        }
                    } else if (this.playedEndSound) {
                        ScriptVm.clearEntry(4);
                        this.playedEndSound = false;
                    }
                    break;
                case 10:
                    log = log + "[\u9003\u8dd1...]";
                    if (this.elapsedFrames == 0) {
                        this.savedState = this.actor.sprite.getSequence();
                        // (facing+1)%2 picks the other one of sequences 0 and 1.
                        int sequence = (this.actor.getFacing() + 1) % 2;
                        this.actor.sprite.setSequence(sequence);
                        this.actor.sprite.setFrame(0);
                    }

                    this.actor.sprite.nextFrame();
                    // From frame 10 on a left-side action moves the actor 10 px per frame, to the
                    // left when it faces 1.
                    if (this.isLeftSide && this.elapsedFrames >= 10) {
                        int dx = this.actor.getFacing() == 1 ? -10 : 10;
                        this.actor.translate(dx, 0);
                    }

                    if (this.isLastFrame()) {
                        this.actor.sprite.setSequence(this.savedState);
                        if (this.isLeftSide) {
                            // The actor's ready flag is cleared on the last frame of a left-side
                            // escape.
                            this.actor.ready = false;
                        }
                    }
                    break;
                case 11:
                    log = log + "[Buff\u72b6\u6001\u6539\u53d8...]";
                    if (this.isPositive) {
                        // Positive buff text floats up and negative text sinks, by step pixels per
                        // frame.
                        this.textY -= this.step;
                    } else {
                        this.textY += this.step;
                    }
                    break;
                case 12:
                    log = log + this.actor.name + " [\u590d\u6d3b\u4e86...]";
                    this.actor.barVisible = true;
                    this.actor.fireEffect = false;
                    // Same speeding blink as type 8, but it toggles hitEffect or ready. The last
                    // three frames leave ready set, hitEffect cleared and the bar following
                    // reverse.
                    if (this.offsetY == this.offsetX) {
                        this.offsetY = 0;
                        --this.offsetX;
                        if (this.offsetX <= 0) {
                            this.offsetX = 1;
                        }
                    }

                    if (this.offsetY == 0) {
                        if (this.useAltRevive) {
                            this.actor.hitEffect = !this.actor.hitEffect;
                        } else {
                            this.actor.ready=!this.actor.ready;
                        }
                    }

                    ++this.offsetY;
                    if (this.isLastFrame() || this.duration - this.elapsedFrames < 3) {
                        this.actor.hitEffect = false;
                        this.actor.ready=true;
                        this.actor.barVisible=this.reverse;
                    }
                    break;
                case 13:
                    break;
                case 15:
                    // Looks for the unit in BattleManager.pendingUnits under its lock on every
                    // tick until found. It is then added through addUnit, taken out of the pending
                    // list and its bar hidden.
                    if (this.target == null) {
                        synchronized(BattleManager.pendingUnits) {
                            for(int unitIndex = 0; unitIndex < BattleManager.pendingUnits.size(); ++unitIndex) {
                                BattleUnit unit = (BattleUnit)BattleManager.pendingUnits.elementAt(unitIndex);
                                if (unit != null && unit.spriteIndex == this.targetId) {
                                    BattleManager.addUnit(unit.elementType, unit);
                                    BattleManager.pendingUnits.removeElementAt(unitIndex);
                                    this.target = unit;
                                    this.target.barVisible = false;
                                    break;
                                }
                            }
                        }
                    }

                    // If the unit has not arrived yet the frame still counts, and the blink below
                    // is skipped.
                    if (this.target == null) {
                        break;
                    }

                    // ready flips every frame to blink; the last frame leaves it set with its bar
                    // shown.
                    if (this.target.ready) {
                        this.target.ready = false;
                    } else {
                        this.target.ready = true;
                    }

                    if (this.isLastFrame()) {
                        this.target.ready = true;
                        this.target.barVisible = true;
                    }
                    break;
                default:
                    break;
            }

            if (this.isLastFrame()) {
                System.out.println(log);
            }

            ++this.elapsedFrames;
        }

    }

    /**
     * Draws the part owned by each action type. It then resets the clip to the full screen and
     * draws the effects last, on top.
     */
    public final void render(Graphics g) {
        switch(this.actionType) {
            case 3:
                this.drawPanel(g);
                break;
            case 4:
                this.drawPanel(g);
                break;
            case 6:
                // A non-zero motionIndex draws a battleTextAnim frame instead of digits. Style 0
                // draws it twice through two clips, the upper band moved left by offsetX and the
                // lower band moved right, so it looks split.
                if (this.motionIndex != 0) {
                    int frameWidth = BattleManager.battleTextAnim.getFrameWidth(this.motionIndex - 1);
                    int frameHeight = BattleManager.battleTextAnim.getFrameHeight(this.motionIndex - 1);
                    if (motionKinds[this.motionIndex] == 0) {
                        g.setClip(this.posX - this.offsetX - (frameWidth >> 1), this.posY - frameHeight, frameWidth, (frameHeight >> 1) + 1);
                        BattleManager.battleTextAnim.draw(g, this.motionIndex - 1, this.posX - this.offsetX, this.posY, 0, 0x21);
                        g.setClip(this.posX + this.offsetX - (frameWidth >> 1), this.posY - (frameHeight >> 1), frameWidth, frameHeight >> 1);
                        BattleManager.battleTextAnim.draw(g, this.motionIndex - 1, this.offsetX + this.posX, this.posY, 0, 0x21);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    } else {
                        BattleManager.battleTextAnim.draw(g, this.motionIndex - 1, this.offsetX + this.posX, this.posY, 0, 0x21);
                    }
                } else {
                    // A plain number may draw effect frame 0 behind it for special hits; for
                    // styles other than 0 and 2 the digits are also raised.
                    int textTop = this.posY;
                    if (this.align2 == 0) {
                        if (this.isSpecial) {
                            BattleManager.battleTextEffectAnim.draw(g, 0, this.posX, textTop - 7, 0, 3);
                        }
                    } else if (this.align2 == 2) {
                        if (this.isSpecial) {
                            BattleManager.battleTextEffectAnim.draw(g, 0, this.posX, textTop - 7, 0, 3);
                        }
                    } else if (this.isSpecial) {
                        BattleManager.battleTextEffectAnim.draw(g, 0, this.posX, textTop - 7, 0, 3);
                        textTop -= (BattleManager.redNumAnim.getFrameHeight(24) >> 1) - 8;
                    }

                    // Negative amounts are drawn without a minus sign and with the bounce;
                    // non-negative ones get "+" and stay still.
                    String text = String.valueOf(Math.abs(this.amount));
                    if (this.amount >= 0) {
                        text = "+" + text;
                        this.drawText(g, text, this.posX, textTop, this.align2, false);
                    } else {
                        this.drawText(g, text, this.posX, textTop, this.align2, true);
                    }

                    // subType 2..8 adds icon frame 1..7 beside the number, assuming 11 px per
                    // character. "+125" has a half-width of 22, so the icon goes at posX+26 when
                    // facing 1 and at posX-50 otherwise.
                    if (this.subType >= 2 && this.subType <= 8) {
                        int iconFrame = this.subType - 1;
                        int iconX;
                        if (this.actor.getFacing() == 1) {
                            iconX = (text.length() * 11 >> 1) + this.posX + 4;
                        } else {
                            iconX = this.posX - (text.length() * 11 >> 1) - 28;
                        }

                        BattleManager.battleTextEffectAnim.draw(g, iconFrame, iconX, textTop + 5, 0, 36);
                    }
                }
                break;
            case 9:
                int frame;
                // Frame 9 is used when isLeftSide is set and frame 10 otherwise.
                if (this.isLeftSide) {
                    frame = this.isLeftSide?9:10;
                    BattleManager.battleTextAnim.draw(g, frame, this.posX, this.posY, 0, 1 | 16);
                } else {
                    frame = this.isLeftSide?9:10;
                    BattleManager.battleTextAnim.draw(g, frame, this.posX, this.posY, 0, 1 | 16);
                }
                break;
            case 11:
                // Only added buffs draw text, with one colour pair for positive and one for
                // negative, moved left or right depending on the actor's look.
                if (this.buffAdded) {
                    if (this.isPositive) {
                        if (this.actor.getLook() == 0) {
                            UiManager.drawTextWithOutline(g, this.buffText, this.textX - 10, this.textY, 16777062, 2271846, 0x21, 0);
                        } else {
                            UiManager.drawTextWithOutline(g, this.buffText, this.textX + 6, this.textY, 16777062, 2271846, 0x21, 0);
                        }
                    } else if (this.actor.getLook() == 0) {
                        UiManager.drawTextWithOutline(g, this.buffText, this.textX - 10, this.textY, 0, 14509670, 0x21, 0);
                    } else {
                        UiManager.drawTextWithOutline(g, this.buffText, this.textX + 6, this.textY, 0, 14509670, 0x21, 0);
                    }
                }
                break;
            case 13:
                // Type 13 uses its packet colours: colorValue for the box and align2 for the text,
                // inset 10 px.
                Widget.drawBevelBox(g, this.posX, this.posY, this.width, this.height, 991291, 561288, this.colorValue, 0);
                g.setColor(this.align2);
                g.drawString(this.label, this.posX + 10, this.posY + 4, 20);
        }

        // Clears any clip left by type 6 so effects and later drawing are not cut off.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawEffects(g);
    }
}
