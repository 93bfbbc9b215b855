/*
 * Holds one battle's client-side state in static fields. This includes four unit lists paired as
 * heroes with enemies and friends with summons, lazily loaded hit and heal animations, and a short
 * message banner that slides down from the top edge. loadBattle parses a battle snapshot from a
 * DataReader in a fixed field order and fills all four lists. It then builds friendOrder and
 * enemyOrder, which list each unit followed by the units whose kind holds its spriteIndex. Units
 * that join later are parsed by readUnit into pendingUnits and can be appended with addUnit, and
 * lookups search the lists by spriteIndex. Several methods index the arrays without null checks,
 * so they need a loaded battle, and reset releases the animations and nulls every list.
 */
package com.melmelix.crown.battle;

import java.util.Vector;
import com.melmelix.crown.actor.BattleUnit;
import com.melmelix.crown.actor.Npc;
import com.melmelix.crown.actor.Npc2;
import com.melmelix.crown.actor.Wanderer;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.core.PacketParser;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.sprite.EquipSprite;
import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.sprite.ImageCache;
import com.melmelix.crown.sprite.Sprite;
import com.melmelix.crown.ui.TextPager;
import com.melmelix.crown.ui3.UiManager;

// Battle state, unit lists, hit effects and the scrolling message log
public final class BattleManager {
    /**
     * The Npc recorded by setCurrentAction; reset puts it in state 4 before dropping the
     * reference.
     */
    public static Npc currentAction;
    /**
     * Npc2 units built by loadHeroUnits with look 0, paired with enemyUnits in countUnits and
     * rebuildOrder, and null after reset.
     */
    public static BattleUnit[] heroUnits;
    public static BattleUnit[] friendUnits;
    /**
     * Wanderer units, or the local player's own instances from findSkillById, whose kind holds the
     * spriteIndex of their owner; rebuildOrder treats kind -1 as a unit with no owner.
     */
    public static BattleUnit[] enemyUnits;
    /**
     * Wanderer units with look 1 whose kind names an owning friend, another summon, or -1 for
     * none.
     */
    public static BattleUnit[] summonUnits;
    /**
     * Filled from the stream by loadBattle, but every rebuildOrder call replaces it with an empty
     * array.
     */
    public static int[] enemyIds;
    public static int[] summonIds;
    /**
     * Built by rebuildOrder: each friend followed by its summons, then each ownerless summon
     * followed by its own.
     */
    public static int[] friendOrder;
    public static int[] enemyOrder;

    public static short battleMode;
    /**
     * -1 means no battle, both initially and after reset; setCurrentAction sets 0, while
     * loadBattle and init take it from their input.
     */
    public static int battleState = -1;
    public static byte battleSide = 0;
    public static byte battleFlag = -1;
    public static short battleSeed = 0;
    /**
     * Incremented by each rebuildOrder, so once per loadBattle and once per addUnit; nothing here
     * sets it back.
     */
    public static int turnCount = 0;
    public static int roundCount = 0;
    /**
     * Set by setActiveUnit; it keeps the previous unit when the argument matches no list, and
     * reset does not clear it.
     */
    public static BattleUnit activeUnit;

    /**
     * Hit and heal animations, loaded on first use by pickEffectAnim or up front by loadEffects,
     * then released and nulled by reset.
     */
    private static EquipSprite attackAct, magicAct, iceHit1Act, iceHit2Act, iceHit3Act;
    private static EquipSprite fireHit1Act, fireHit2Act, fireHit3Act;
    private static EquipSprite thunderHit1Act, thunderHit2Act, thunderHit3Act;
    private static EquipSprite darkHit1Act, darkHit2Act, lightHitAct, poisonHitAct;
    private static EquipSprite addHpEffectAct, beatAct, addHpAct;
    /**
     * Number and text sprites loaded by loadEffects; reset frees their source images.
     */
    public static Sprite redNumAnim, greenNumAnim, blueNumAnim, battleTextAnim, battleTextEffectAnim;
    public static EquipSprite waitingAct;
    /**
     * init swaps in a new empty Vector each time it is called.
     */
    private static Vector effectQueue = new Vector();

    /**
     * 0 is hidden, 1 is sliding down or shown, and 2 is sliding back up; updateMessages sets it
     * and drawMessages reads it.
     */
    private static byte scrollState = 0;
    /**
     * Rest position of the banner: its two-line height plus 13 pixels above the top edge. For
     * example, lineHeight 16 gives -(32) - 13 = -45. As a static initializer it uses
     * ConnectTask.lineHeight as it stands when this class is initialized.
     */
    private static int scrollMin = -(ConnectTask.lineHeight << 1) - 13;
    private static int scrollPos = scrollMin;
    /**
     * Each entry is an Object[2] pairing a wrapped TextPager with the Long time it was added.
     */
    private static Vector messages = new Vector();
    public static short shakeX = 0;
    public static short shakeY = 0;
    private static short cursorX = 0;
    private static short cursorY = 0;

    private static int[] statusMasks = {
        0, 65793, 0, 65793, 0, 65793,
        0, 65793, 0, 65793, 0, 65793
    };

    /**
     * Units read by readUnit that are in none of the four lists; findUnit searches them last and
     * reset empties it.
     */
    public static Vector pendingUnits = new Vector();
    private static Vector pendingEvents = new Vector();
    public static boolean battleActive = false;
    public static boolean portalRequested;
    public static boolean battleLoading = false;

    /**
     * With isHero true it tallies heroUnits plus enemyUnits, otherwise friendUnits plus
     * summonUnits. A unit with negative kind always counts, and the rest count only when
     * includeAll is set, so includeAll true returns the two lengths summed. For example, enemies
     * with kinds -1, 5 and 7 add 1 with includeAll false and 3 with it true. Both arrays of the
     * chosen pair must be non-null.
     */
    public static int countUnits(boolean isHero, boolean includeAll) {
        int count;
        if (isHero) {
            count = 0;
            for (int i = 0; i < heroUnits.length; i++) {
                if (heroUnits[i].kind < 0) count++;
                else if (includeAll) count++;
            }
            for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].kind < 0) count++;
                else if (includeAll) count++;
            }
            return count;
        }
        count = 0;
        for (int i = 0; i < friendUnits.length; i++) {
            if (friendUnits[i].kind < 0) count++;
            else if (includeAll) count++;
        }
        for (int i = 0; i < summonUnits.length; i++) {
            if (summonUnits[i].kind < 0) count++;
            else if (includeAll) count++;
        }
        return count;
    }

    /**
     * Chooses an animation in a fixed priority. Target 1 picks a heal animation, then type 1 picks
     * an attack one, then isSelf 0 picks the magic one, and only after that do type and variant
     * pick an element hit. Each choice is loaded through ImageCache once, gets
     * setPartsVisible(true), and stays in its static field, so later calls return the same object
     * until reset nulls it.
     */
    private static EquipSprite pickEffectAnim(byte type, byte target, byte isSelf, int variant) {
        // Target 1 is checked before type, so a heal never shows an element hit whatever type
        // says.
        if (target == 1) {
            if (isSelf == 0) {
                if (addHpEffectAct == null) {
                    addHpEffectAct = ImageCache.loadImage("/addhpEffect.act", true);
                    addHpEffectAct.setPartsVisible(true);
                }
                return addHpEffectAct;
            }
            if (addHpAct == null) {
                addHpAct = ImageCache.loadImage("/addhp.act", true);
                addHpAct.setPartsVisible(true);
            }
            return addHpAct;
        }
        if (type == 1) {
            if (isSelf == 0) {
                if (attackAct == null) {
                    attackAct = ImageCache.loadImage("/attackEffect.act", true);
                    attackAct.setPartsVisible(true);
                }
                return attackAct;
            }
            if (beatAct == null) {
                beatAct = ImageCache.loadImage("/beatEffect.act", true);
                beatAct.setPartsVisible(true);
            }
            return beatAct;
        }
        // This is the last check before element hits; past it, isSelf is nonzero and type is not
        // 1, which is where createEffect lands for non-heal, non-attack types.
        if (isSelf == 0) {
            if (magicAct == null) {
                magicAct = ImageCache.loadImage("/magicEffect.act", true);
                magicAct.setPartsVisible(true);
            }
            return magicAct;
        }

        EquipSprite chosen;
        if (type == 6) {
            // Ice, fire and thunder each have three variants: 0, 1, and any other value for the
            // third. For example, variant 5 with type 6 gives icehit3.
            if (variant == 0) {
                if (iceHit1Act == null) { iceHit1Act = ImageCache.loadImage("/icehit1.act", true); iceHit1Act.setPartsVisible(true); }
                chosen = iceHit1Act;
            } else if (variant == 1) {
                if (iceHit2Act == null) { iceHit2Act = ImageCache.loadImage("/icehit2.act", true); iceHit2Act.setPartsVisible(true); }
                chosen = iceHit2Act;
            } else {
                if (iceHit3Act == null) { iceHit3Act = ImageCache.loadImage("/icehit3.act", true); iceHit3Act.setPartsVisible(true); }
                chosen = iceHit3Act;
            }
        } else if (type == 5) {
            if (variant == 0) {
                if (fireHit1Act == null) { fireHit1Act = ImageCache.loadImage("/firehit1.act", true); fireHit1Act.setPartsVisible(true); }
                chosen = fireHit1Act;
            } else if (variant == 1) {
                if (fireHit2Act == null) { fireHit2Act = ImageCache.loadImage("/firehit2.act", true); fireHit2Act.setPartsVisible(true); }
                chosen = fireHit2Act;
            } else {
                if (fireHit3Act == null) { fireHit3Act = ImageCache.loadImage("/firehit3.act", true); fireHit3Act.setPartsVisible(true); }
                chosen = fireHit3Act;
            }
        } else if (type == 7) {
            if (variant == 0) {
                if (thunderHit1Act == null) { thunderHit1Act = ImageCache.loadImage("/thunderhit1.act", true); thunderHit1Act.setPartsVisible(true); }
                chosen = thunderHit1Act;
            } else if (variant == 1) {
                if (thunderHit2Act == null) { thunderHit2Act = ImageCache.loadImage("/thunderhit2.act", true); thunderHit2Act.setPartsVisible(true); }
                chosen = thunderHit2Act;
            } else {
                if (thunderHit3Act == null) { thunderHit3Act = ImageCache.loadImage("/thunderhit3.act", true); thunderHit3Act.setPartsVisible(true); }
                chosen = thunderHit3Act;
            }
        } else if (type == 3) {
            // Dark has two variants: variant 0, and anything else for the second.
            if (variant == 0) {
                if (darkHit1Act == null) { darkHit1Act = ImageCache.loadImage("/darkhit1.act", true); darkHit1Act.setPartsVisible(true); }
                chosen = darkHit1Act;
            } else {
                if (darkHit2Act == null) { darkHit2Act = ImageCache.loadImage("/darkhit2.act", true); darkHit2Act.setPartsVisible(true); }
                chosen = darkHit2Act;
            }
        } else if (type == 2) {
            if (lightHitAct == null) { lightHitAct = ImageCache.loadImage("/lighthit.act", true); lightHitAct.setPartsVisible(true); }
            chosen = lightHitAct;
        } else if (type == 4) {
            if (poisonHitAct == null) { poisonHitAct = ImageCache.loadImage("/poisonhit.act", true); poisonHitAct.setPartsVisible(true); }
            chosen = poisonHitAct;
        } else {
            if (beatAct == null) { beatAct = ImageCache.loadImage("/beatEffect.act", true); beatAct.setPartsVisible(true); }
            chosen = beatAct;
        }
        return chosen;
    }

    /**
     * Builds a FrameCursor at (x, y) on the isSelf variant of the chosen animation. Frame 1 is
     * wanted when pos is 0, and frame 0 otherwise. The two checks below pull the index back inside
     * the animation. For example, a one-frame animation with pos 0 starts at frame 1, stays 1
     * after the modulo, then fails the second check and becomes 0.
     */
    public static FrameCursor createEffect(byte type, byte target, byte variant, byte pos, int x, int y) {
        int frame = 1;
        EquipSprite anim = pickEffectAnim(type, target, (byte)1, variant);
        if (pos != 0) frame = 0;
        if (frame >= anim.getFrameCount()) {
            frame %= 2;
        }
        if (frame >= anim.getFrameCount()) {
            frame = 0;
        }
        return FrameCursor.create(anim, frame, x, y, false);
    }

    /**
     * Uses the isSelf 0 animation with variant 0, so only target 1 and type 1 change the choice
     * from the magic animation. Frame 1 is used only when pos is 0 and the animation has more than
     * one frame; every other case starts at frame 0.
     */
    public static FrameCursor createEffectAt(byte type, byte target, byte pos, int x, int y) {
        EquipSprite anim = pickEffectAnim(type, target, (byte)0, 0);
        byte frame = 0;
        if (pos == 0 && anim.getFrameCount() > 1) {
            frame = 1;
        }
        return FrameCursor.create(anim, frame, x, y, false);
    }

    /**
     * Linear search by spriteIndex through friendUnits, then summonUnits. Either array may be
     * null, the first match wins if an id appears twice, and the result is null when nothing
     * matches.
     */
    public static BattleUnit findFriendUnit(int id) {
        if (friendUnits != null) {
            for (int i = 0; i < friendUnits.length; i++) {
                if (friendUnits[i].spriteIndex == id) return friendUnits[i];
            }
        }
        if (summonUnits != null) {
            for (int i = 0; i < summonUnits.length; i++) {
                if (summonUnits[i].spriteIndex == id) return summonUnits[i];
            }
        }
        return null;
    }

    /**
     * Tears down a battle. screenFixed is cleared on heroes and enemies before enemy and summon
     * units are released; heroes and friends are only dropped, not released. Every cached
     * animation has its names released and its cache entry freed before the field is nulled, so
     * the next pickEffectAnim or loadEffects loads it again. Messages and pending units are
     * emptied, and the banner returns to its hidden position.
     */
    public static void reset() {
        if (currentAction != null) {
            // State 4 must be set while the reference is still held, since it is nulled right
            // after.
            currentAction.setState((byte)4);
        }
        currentAction = null;
        battleState = -1;
        GameConfig.flags.refreshInterval = 4000;
        MapManager.hasLayers = false;
        if (heroUnits != null) for (int i = 0; i < heroUnits.length; i++) heroUnits[i].screenFixed = false;
        if (enemyUnits != null) for (int i = 0; i < enemyUnits.length; i++) enemyUnits[i].screenFixed = false;
        // Each slot is nulled after release, so the array holds no released unit even for the
        // brief time before the field itself is nulled.
        if (enemyUnits != null) {
            for (int i = 0; i < enemyUnits.length; i++) {
                enemyUnits[i].release();
                enemyUnits[i] = null;
            }
        }
        if (summonUnits != null) {
            for (int i = 0; i < summonUnits.length; i++) {
                summonUnits[i].release();
                summonUnits[i] = null;
            }
        }
        heroUnits = null;
        enemyUnits = null;
        friendUnits = null;
        summonUnits = null;
        GameConfig.flags.screenFixed = false;
        GameConfig.flags.clearState();
        PacketParser.flushQueued();
        if (attackAct != null) { attackAct.releaseNames(); ImageCache.releaseImage(attackAct.name); }
        if (magicAct != null) { magicAct.releaseNames(); ImageCache.releaseImage(magicAct.name); }
        if (iceHit1Act != null) { iceHit1Act.releaseNames(); ImageCache.releaseImage(iceHit1Act.name); }
        if (iceHit2Act != null) { iceHit2Act.releaseNames(); ImageCache.releaseImage(iceHit2Act.name); }
        if (iceHit3Act != null) { iceHit3Act.releaseNames(); ImageCache.releaseImage(iceHit3Act.name); }
        if (fireHit1Act != null) { fireHit1Act.releaseNames(); ImageCache.releaseImage(fireHit1Act.name); }
        if (fireHit2Act != null) { fireHit2Act.releaseNames(); ImageCache.releaseImage(fireHit2Act.name); }
        if (fireHit3Act != null) { fireHit3Act.releaseNames(); ImageCache.releaseImage(fireHit3Act.name); }
        if (thunderHit1Act != null) { thunderHit1Act.releaseNames(); ImageCache.releaseImage(thunderHit1Act.name); }
        if (thunderHit2Act != null) { thunderHit2Act.releaseNames(); ImageCache.releaseImage(thunderHit2Act.name); }
        if (thunderHit3Act != null) { thunderHit3Act.releaseNames(); ImageCache.releaseImage(thunderHit3Act.name); }
        if (darkHit1Act != null) { darkHit1Act.releaseNames(); ImageCache.releaseImage(darkHit1Act.name); }
        if (darkHit2Act != null) { darkHit2Act.releaseNames(); ImageCache.releaseImage(darkHit2Act.name); }
        if (lightHitAct != null) { lightHitAct.releaseNames(); ImageCache.releaseImage(lightHitAct.name); }
        if (poisonHitAct != null) { poisonHitAct.releaseNames(); ImageCache.releaseImage(poisonHitAct.name); }
        if (addHpEffectAct != null) { addHpEffectAct.releaseNames(); ImageCache.releaseImage(addHpEffectAct.name); }
        if (beatAct != null) { beatAct.releaseNames(); ImageCache.releaseImage(beatAct.name); }
        if (addHpAct != null) { addHpAct.releaseNames(); ImageCache.releaseImage(addHpAct.name); }
        if (waitingAct != null) { waitingAct.releaseNames(); ImageCache.releaseImage(waitingAct.name); }
        // These sprites are freed through their source image rather than by name.
        if (redNumAnim != null) ImageCache.releaseImage(redNumAnim.source);
        if (greenNumAnim != null) ImageCache.releaseImage(greenNumAnim.source);
        if (blueNumAnim != null) ImageCache.releaseImage(blueNumAnim.source);
        if (battleTextEffectAnim != null) ImageCache.releaseImage(battleTextEffectAnim.source);
        if (battleTextAnim != null) ImageCache.releaseImage(battleTextAnim.source);
        attackAct = null; magicAct = null;
        iceHit1Act = null; iceHit2Act = null; iceHit3Act = null;
        fireHit1Act = null; fireHit2Act = null; fireHit3Act = null;
        thunderHit1Act = null; thunderHit2Act = null; thunderHit3Act = null;
        darkHit1Act = null; darkHit2Act = null; lightHitAct = null; poisonHitAct = null;
        beatAct = null; addHpAct = null; addHpEffectAct = null; waitingAct = null;
        redNumAnim = null; greenNumAnim = null; blueNumAnim = null;
        battleTextAnim = null; battleTextEffectAnim = null;
        messages.removeAllElements();
        pendingUnits.removeAllElements();
        // scrollState 0 with scrollPos at scrollMin is the hidden banner that updateMessages
        // starts from.
        scrollPos = scrollMin;
        scrollState = 0;
        BattleAction.battleOver = false;
        MapManager.releaseMapImage();
    }

    /**
     * Appends unit to one list by copying that list into an array one slot longer: type 0 is
     * heroes, 1 friends, 2 enemies and 3 summons. Any other type changes no list but still
     * rebuilds the order arrays. rebuildOrder reads all four arrays, so all must be non-null; each
     * call also bumps turnCount and empties enemyIds and summonIds.
     */
    public static void addUnit(int type, BattleUnit unit) {
        BattleUnit[] arr;
        if (type == 0) {
            arr = new BattleUnit[heroUnits.length + 1];
            System.arraycopy(heroUnits, 0, arr, 0, heroUnits.length);
            arr[heroUnits.length] = unit;
            heroUnits = arr;
        } else if (type == 2) {
            arr = new BattleUnit[enemyUnits.length + 1];
            System.arraycopy(enemyUnits, 0, arr, 0, enemyUnits.length);
            arr[enemyUnits.length] = unit;
            enemyUnits = arr;
        } else if (type == 1) {
            arr = new BattleUnit[friendUnits.length + 1];
            System.arraycopy(friendUnits, 0, arr, 0, friendUnits.length);
            arr[friendUnits.length] = unit;
            friendUnits = arr;
        } else if (type == 3) {
            arr = new BattleUnit[summonUnits.length + 1];
            System.arraycopy(summonUnits, 0, arr, 0, summonUnits.length);
            arr[summonUnits.length] = unit;
            summonUnits = arr;
        }
        rebuildOrder();
    }

    /**
     * Sets state and mode without touching the unit lists, and starts a new empty effectQueue.
     */
    public static void init(int state, short mode) {
        battleState = state;
        battleMode = mode;
        effectQueue = new Vector();
    }

    /**
     * Replaces friendUnits with count new Npc2 units, each taking index i from every parallel
     * array. Every array therefore needs at least count entries, or an
     * ArrayIndexOutOfBoundsException stops the loop part way. The array is freshly allocated, so
     * the null check always creates a new Npc2 and the Npc2 casts below hold. Friends get look 1,
     * while loadHeroUnits does the same with look 0.
     */
    public static void loadFriendUnits(
            int count, int[] ids, String[] names,
            int[] attr44, int[] attr45, int[] attr42, int[] attr43,
            byte[] typeGroup, int[] unitKinds, byte[] effectSet,
            byte[] looks, byte[] frames, byte[] heads, byte[] hairs, byte[] faces,
            byte[] bodies, byte[] hands, byte[] legs, byte[] feet, byte[] backs,
            byte[] forces, byte[] costumes, byte[] rhythms) {
        friendUnits = new BattleUnit[count];
        for (int i = 0; i < count; i++) {
            if (friendUnits[i] == null) {
                friendUnits[i] = new Npc2();
            }
            // spriteIndex is the id that the find methods, rebuildOrder and the kind owner links
            // all match against.
            friendUnits[i].spriteIndex = ids[i];
            friendUnits[i].setAttribute((byte)44, attr44[i]);
            friendUnits[i].setAttribute((byte)45, attr45[i]);
            friendUnits[i].setAttribute((byte)42, attr42[i]);
            friendUnits[i].setAttribute((byte)43, attr43[i]);
            friendUnits[i].setAttribute((byte)57, typeGroup[i]);
            friendUnits[i].setAttribute((byte)49, forces[i]);
            friendUnits[i].setAttribute((byte)50, costumes[i]);
            friendUnits[i].name = names[i];
            friendUnits[i].ready = true;
            friendUnits[i].screenFixed = true;
            friendUnits[i].barVisible = false;
            // For friends and heroes unitKinds feeds setDepth, while loadBattle feeds the summon
            // and enemy counterparts to setBoxWidth.
            friendUnits[i].setDepth((short)unitKinds[i]);
            friendUnits[i].setAttribute((byte)51, effectSet[i]);
            friendUnits[i].setLook((byte)1);
            friendUnits[i].typeId = rhythms[i];
            ((Npc2)friendUnits[i]).setLook2(looks[i]);
            ((Npc2)friendUnits[i]).setFrame(frames[i]);
            ((Npc2)friendUnits[i]).setHeadPart(heads[i]);
            ((Npc2)friendUnits[i]).setHairPart(hairs[i]);
            ((Npc2)friendUnits[i]).setFacePart(faces[i]);
            ((Npc2)friendUnits[i]).setBodyPart(bodies[i]);
            ((Npc2)friendUnits[i]).setHandPart(hands[i]);
            ((Npc2)friendUnits[i]).setLegPart(legs[i]);
            ((Npc2)friendUnits[i]).setFootPart(feet[i]);
            ((Npc2)friendUnits[i]).setBackPart(backs[i]);
            ((Npc2)friendUnits[i]).setPoseIndex();
            ((Npc2)friendUnits[i]).createSprite();
        }
    }

    /**
     * Clears the focused NPC, hides every UI page but the battle one, parses the battle from r,
     * and then opens the battle page. battleLoading is false when it returns.
     */
    public static void beginAction(DataReader r) {
        Npc.activeNpc = null;
        Npc.activated = false;
        UiManager.hideOthers("battle");
        loadBattle(r);
        MapManager.createSnapshot();
        loadEffects();
        battleLoading = false;
        UiManager.openPage("battle");
    }

    /**
     * Compares by reference across all four lists, highlighting only the unit that is the argument
     * and clearing the flag on every other. activeUnit becomes that unit; with null, or a unit in
     * no list, every highlight is cleared and activeUnit keeps its old value. All four arrays must
     * be non-null.
     */
    public static void setActiveUnit(BattleUnit unit) {
        for (int i = 0; i < heroUnits.length; i++) {
            heroUnits[i].highlighted = unit == heroUnits[i];
            if (heroUnits[i].highlighted) activeUnit = heroUnits[i];
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].highlighted = unit == enemyUnits[i];
            if (enemyUnits[i].highlighted) activeUnit = enemyUnits[i];
        }
        for (int i = 0; i < friendUnits.length; i++) {
            friendUnits[i].highlighted = unit == friendUnits[i];
            if (friendUnits[i].highlighted) activeUnit = friendUnits[i];
        }
        for (int i = 0; i < summonUnits.length; i++) {
            summonUnits[i].highlighted = unit == summonUnits[i];
            if (summonUnits[i].highlighted) activeUnit = summonUnits[i];
        }
    }

    /**
     * Records the Npc for this battle, sets battleState to 0 and clears battleOver, then hides UI
     * layers and shows the battle page.
     */
    public static void setCurrentAction(Npc npc) {
        currentAction = npc;
        battleState = 0;
        BattleAction.battleOver = false;
        UiManager.hideLayers();
        UiManager.openPage("battle");
    }

    /**
     * Wraps text to the screen width less 20 pixels and stamps it with the current time.
     * updateMessages slides the banner in while any entry remains and drops each one 5000 ms after
     * this call.
     */
    public static void addMessage(String text) {
        TextPager pager = new TextPager(text, GameCanvas.screenWidth - 20, -1);
        Object[] entry = { pager, new Long(System.currentTimeMillis()) };
        messages.addElement(entry);
    }

    /**
     * Draws nothing while scrollState is 0; otherwise it fills a strip two lines high at
     * scrollPos, then draws messages from newest to oldest.
     */
    public static void drawMessages(javax.microedition.ui.Graphics g) {
        if (scrollState != 0) {
            com.melmelix.crown.net2.UiManager.fillColorRect(g, -1879048192, 0, scrollPos, GameCanvas.screenWidth, ConnectTask.lineHeight << 1);
            int idx = messages.size() - 1;
            int lines = 0;
            int count = 0;
            // newest messages first, until two text lines are filled
            while (idx >= 0 && count < 2) {
                Object[] entry = (Object[])messages.elementAt(idx);
                TextPager pager = (TextPager)entry[0];
                // count adds each pager's line count while lines adds one per message, so each
                // message gets one row. For example, if the two newest messages each have 1 line,
                // they are drawn at scrollPos and scrollPos + lineHeight, count reaches 2, and the
                // loop stops. A newest pager with 2 lines is drawn alone.
                count += pager.getLinesPerPage();
                pager.draw(g, scrollPos + ConnectTask.lineHeight * lines);
                idx--;
                lines++;
            }
        }
    }

    /**
     * Sets overlay -1 on units that cannot act and on every unit while animating, and 0 on units
     * that can act otherwise. With animating false, only units whose canAct is true end up at 0.
     * All four arrays must be non-null.
     */
    public static void refreshUnits(boolean animating) {
        for (int i = 0; i < heroUnits.length; i++) {
            if (!heroUnits[i].canAct()) heroUnits[i].setOverlay((byte)-1);
            else { if (animating) heroUnits[i].setOverlay((byte)-1); else heroUnits[i].setOverlay((byte)0); }
        }
        for (int i = 0; i < friendUnits.length; i++) {
            if (!friendUnits[i].canAct()) friendUnits[i].setOverlay((byte)-1);
            else { if (animating) friendUnits[i].setOverlay((byte)-1); else friendUnits[i].setOverlay((byte)0); }
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            if (!enemyUnits[i].canAct()) enemyUnits[i].setOverlay((byte)-1);
            else { if (animating) enemyUnits[i].setOverlay((byte)-1); else enemyUnits[i].setOverlay((byte)0); }
        }
        for (int i = 0; i < summonUnits.length; i++) {
            if (!summonUnits[i].canAct()) summonUnits[i].setOverlay((byte)-1);
            else { if (animating) summonUnits[i].setOverlay((byte)-1); else summonUnits[i].setOverlay((byte)0); }
        }
    }

    /**
     * True only for a Wanderer found by findUnit whose kind, the owner id set by loadBattle or
     * readUnit, equals playerId; Npc2 units and unknown ids give false.
     */
    public static boolean isSummonOf(int summonId, int playerId) {
        BattleUnit unit = findUnit(summonId);
        return unit != null && unit instanceof Wanderer && unit.kind == playerId;
    }

    /**
     * Same search as findFriendUnit, over heroUnits and then enemyUnits; either may be null.
     */
    public static BattleUnit findPlayerUnit(int id) {
        if (heroUnits != null) {
            for (int i = 0; i < heroUnits.length; i++) {
                if (heroUnits[i].spriteIndex == id) return heroUnits[i];
            }
        }
        if (enemyUnits != null) {
            for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].spriteIndex == id) return enemyUnits[i];
            }
        }
        return null;
    }

    /**
     * Moves the banner 8 pixels per call and then expires old messages. The state is chosen before
     * expiry, so a list emptied during this call only starts retracting on the next one.
     */
    public static void updateMessages() {
        if (messages.size() > 0) {
            // While any message remains, the banner slides down and then holds at 0.
            scrollState = 1;
        } else if (scrollPos <= scrollMin) {
            scrollState = 0;
            scrollPos = scrollMin;
        } else {
            scrollState = 2;
        }
        switch (scrollState) {
            case 1:
                // Stops exactly at 0. With scrollMin -45 the positions go -37, -29, -21, -13, -5,
                // and then 0 instead of 3.
                if (scrollPos + 8 < 0) scrollPos += 8;
                else scrollPos = 0;
                break;
            case 2:
                scrollPos -= 8;
                break;
        }
        // Old entries are gathered first and removed after the scan, so removal never shifts the
        // indices being walked.
        Vector dead = new Vector();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Object[] entry = (Object[])messages.elementAt(i);
            long start = ((Long)entry[1]).longValue();
            // Each message lives 5000 ms from its addMessage call, measured with
            // System.currentTimeMillis.
            if (System.currentTimeMillis() - start > 5000L) {
                dead.addElement(entry);
            }
        }
        for (int i = 0; i < dead.size(); i++) {
            messages.removeElement(dead.elementAt(i));
        }
    }

    /**
     * Mirror of loadFriendUnits that fills heroUnits and gives each unit look 0. The same rule
     * holds: every parallel array needs at least count entries.
     */
    public static void loadHeroUnits(
            int count, int[] ids, String[] names,
            int[] attr44, int[] attr45, int[] attr42, int[] attr43,
            byte[] typeGroup, int[] unitKinds, byte[] effectSet,
            byte[] looks, byte[] frames, byte[] heads, byte[] hairs, byte[] faces,
            byte[] bodies, byte[] hands, byte[] legs, byte[] feet, byte[] backs,
            byte[] forces, byte[] costumes, byte[] rhythms) {
        heroUnits = new BattleUnit[count];
        for (int i = 0; i < count; i++) {
            if (heroUnits[i] == null) {
                heroUnits[i] = new Npc2();
            }
            heroUnits[i].spriteIndex = ids[i];
            heroUnits[i].setAttribute((byte)44, attr44[i]);
            heroUnits[i].setAttribute((byte)45, attr45[i]);
            heroUnits[i].setAttribute((byte)42, attr42[i]);
            heroUnits[i].setAttribute((byte)43, attr43[i]);
            heroUnits[i].setAttribute((byte)57, typeGroup[i]);
            heroUnits[i].setAttribute((byte)49, forces[i]);
            heroUnits[i].setAttribute((byte)50, costumes[i]);
            heroUnits[i].name = names[i];
            heroUnits[i].ready = true;
            heroUnits[i].screenFixed = true;
            heroUnits[i].barVisible = false;
            heroUnits[i].setDepth((short)unitKinds[i]);
            heroUnits[i].setAttribute((byte)51, effectSet[i]);
            heroUnits[i].setLook((byte)0);
            heroUnits[i].typeId = rhythms[i];
            ((Npc2)heroUnits[i]).setLook2(looks[i]);
            ((Npc2)heroUnits[i]).setFrame(frames[i]);
            ((Npc2)heroUnits[i]).setHeadPart(heads[i]);
            ((Npc2)heroUnits[i]).setHairPart(hairs[i]);
            ((Npc2)heroUnits[i]).setFacePart(faces[i]);
            ((Npc2)heroUnits[i]).setBodyPart(bodies[i]);
            ((Npc2)heroUnits[i]).setHandPart(hands[i]);
            ((Npc2)heroUnits[i]).setLegPart(legs[i]);
            ((Npc2)heroUnits[i]).setFootPart(feet[i]);
            ((Npc2)heroUnits[i]).setBackPart(backs[i]);
            ((Npc2)heroUnits[i]).setPoseIndex();
            ((Npc2)heroUnits[i]).createSprite();
        }
    }

    /**
     * Loads the attack, magic, heal and waiting animations and the five number and text sprites at
     * once, so pickEffectAnim finds those fields already set. Parts visibility and frame
     * precaching are applied only after every load has been made.
     */
    private static void loadEffects() {
        attackAct = ImageCache.loadImage("/attackEffect.act", true);
        magicAct = ImageCache.loadImage("/magicEffect.act", true);
        addHpEffectAct = ImageCache.loadImage("/addhpEffect.act", true);
        waitingAct = ImageCache.loadImage("/waiting.act", true);
        redNumAnim = ImageCache.getSprite("BattleNumRed.idg");
        greenNumAnim = ImageCache.getSprite("BattleNumGreen.idg");
        blueNumAnim = ImageCache.getSprite("BattleNumBlue.idg");
        battleTextAnim = ImageCache.getSprite("battleText.idg");
        battleTextEffectAnim = ImageCache.getSprite("BattleTextEffect.idg");
        attackAct.setPartsVisible(true);
        addHpEffectAct.setPartsVisible(true);
        magicAct.setPartsVisible(true);
        waitingAct.setPartsVisible(true);
        redNumAnim.animation.precacheFrames(true);
        greenNumAnim.animation.precacheFrames(true);
        blueNumAnim.animation.precacheFrames(true);
        battleTextAnim.animation.precacheFrames(true);
        battleTextEffectAnim.animation.precacheFrames(true);
    }

    /**
     * Parses a full battle snapshot, and the reads must stay in this exact order. A header of
     * side, state, mode, flag and seed comes first. Then come blocks for friends, summons, heroes
     * and enemies, each starting with a signed count byte, so a negative count makes the array
     * allocation throw NegativeArraySizeException. A final byte is stored as MedicalCureWait.
     * Inside each block attributes arrive as 44, 42, 45, 43 and are passed on by name, so the load
     * methods' different parameter order does not matter.
     */
    public static void loadBattle(DataReader r) {
        battleSide = r.readByte();
        battleState = r.readInt();
        battleMode = r.readShort();
        battleFlag = r.readByte();
        battleSeed = r.readShort();
        Npc.activeNpc = null;
        BattleAction.battleOver = false;
        UiManager.hideOthers("battle");
        MapManager.createSnapshot();
        loadEffects();
        battleLoading = false;
        // Marks the player's own screenFixed flag for the battle; reset clears it again.
        GameConfig.flags.screenFixed = true;

        // Friend units
        int friendCount = r.readByte();
        int[] ids = r.readInts();
        String[] names = r.readStrings();
        int[] attr44 = r.readInts();
        int[] attr42 = r.readInts();
        int[] attr45 = r.readInts();
        int[] attr43 = r.readInts();
        byte[] typeGroup = r.readBytes();
        int[] unitKinds = r.readInts();
        byte[] effectSet = r.readBytes();
        byte[] forces = r.readBytes();
        byte[] costumes = r.readBytes();
        byte[] looks = r.readBytes();
        byte[] frames = r.readBytes();
        byte[] heads = r.readBytes();
        byte[] hairs = r.readBytes();
        byte[] faces = r.readBytes();
        byte[] bodies = r.readBytes();
        byte[] hands = r.readBytes();
        byte[] legs = r.readBytes();
        byte[] feet = r.readBytes();
        byte[] backs = r.readBytes();
        byte[] rhythms = r.readBytes();
        loadFriendUnits(friendCount, ids, names, attr44, attr45, attr42, attr43, typeGroup, unitKinds, effectSet, looks, frames, heads, hairs, faces, bodies, hands, legs, feet, backs, forces, costumes, rhythms);

        // Summon units
        int summonCount = r.readByte();
        // Stays in summonIds only until rebuildOrder below empties it; the loop reads these ids
        // through sIds.
        summonIds = r.readInts();
        String[] sNames = r.readStrings();
        // One block after the names is skipped without being stored, but it must still be consumed
        // to keep later reads aligned.
        r.skipBlock();
        int[] s44 = r.readInts();
        int[] s42 = r.readInts();
        int[] s45 = r.readInts();
        int[] s43 = r.readInts();
        byte[] sTypeGroup = r.readBytes();
        int[] sUnitKinds = r.readInts();
        byte[] sForces = r.readBytes();
        int[] sKind = r.readInts();
        byte[] sRhythms = r.readBytes();
        int[] sIds = summonIds;
        summonUnits = new BattleUnit[summonCount];
        for (int i = 0; i < summonCount; i++) {
            if (summonUnits[i] == null) {
                summonUnits[i] = new Wanderer();
            }
            summonUnits[i].spriteIndex = sIds[i];
            summonUnits[i].setAttribute((byte)44, s44[i]);
            summonUnits[i].setAttribute((byte)45, s45[i]);
            summonUnits[i].setAttribute((byte)42, s42[i]);
            summonUnits[i].setAttribute((byte)43, s43[i]);
            summonUnits[i].setAttribute((byte)57, sTypeGroup[i]);
            summonUnits[i].name = sNames[i];
            summonUnits[i].ready = true;
            summonUnits[i].screenFixed = true;
            summonUnits[i].barVisible = false;
            // Summons take a size through setBoxWidth and a frame through animFrame instead of the
            // Npc2 part setters.
            summonUnits[i].setBoxWidth(sUnitKinds[i]);
            summonUnits[i].animFrame = sForces[i];
            summonUnits[i].setLook((byte)1);
            // kind holds the owner's spriteIndex, or -1 for a summon with no owner; rebuildOrder,
            // isSummonOf and isOwnedSummon all rely on it.
            summonUnits[i].kind = sKind[i];
            summonUnits[i].typeId = sRhythms[i];
        }

        // Hero units
        int heroCount = r.readByte();
        int[] hIds = r.readInts();
        String[] hNames = r.readStrings();
        int[] h44 = r.readInts();
        int[] h42 = r.readInts();
        int[] h45 = r.readInts();
        int[] h43 = r.readInts();
        byte[] hTypeGroup = r.readBytes();
        int[] hUnitKinds = r.readInts();
        byte[] hEffectSet = r.readBytes();
        byte[] hForces = r.readBytes();
        byte[] hCostumes = r.readBytes();
        byte[] hLooks = r.readBytes();
        byte[] hFrames = r.readBytes();
        byte[] hHeads = r.readBytes();
        byte[] hHairs = r.readBytes();
        byte[] hFaces = r.readBytes();
        byte[] hBodies = r.readBytes();
        byte[] hHands = r.readBytes();
        byte[] hLegs = r.readBytes();
        byte[] hFeet = r.readBytes();
        byte[] hBacks = r.readBytes();
        byte[] hRhythms = r.readBytes();
        loadHeroUnits(heroCount, hIds, hNames, h44, h45, h42, h43, hTypeGroup, hUnitKinds, hEffectSet, hLooks, hFrames, hHeads, hHairs, hFaces, hBodies, hHands, hLegs, hFeet, hBacks, hForces, hCostumes, hRhythms);

        // Enemy units
        int enemyCount = r.readByte();
        enemyIds = r.readInts();
        String[] eNames = r.readStrings();
        // In this block the owner ids come before the attributes, unlike the other three blocks.
        int[] eOwners = r.readInts();
        int[] e44 = r.readInts();
        int[] e42 = r.readInts();
        int[] e45 = r.readInts();
        int[] e43 = r.readInts();
        byte[] eTypeGroup = r.readBytes();
        int[] eUnitKinds = r.readInts();
        byte[] eFormIdx = r.readBytes();
        byte[] eElements = r.readBytes();
        int[] eIds = enemyIds;
        enemyUnits = new BattleUnit[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            // units owned by the local player reuse the player's existing instance
            if (eOwners[i] == GameConfig.flags.spriteIndex) {
                enemyUnits[i] = GameConfig.flags.findSkillById(eIds[i]);
            }
            // Also covers a null from findSkillById, so every slot ends up filled before the
            // setters run.
            if (enemyUnits[i] == null) {
                enemyUnits[i] = new Wanderer();
            }
            enemyUnits[i].spriteIndex = eIds[i];
            enemyUnits[i].setAttribute((byte)44, e44[i]);
            enemyUnits[i].setAttribute((byte)45, e45[i]);
            enemyUnits[i].setAttribute((byte)42, e42[i]);
            enemyUnits[i].setAttribute((byte)43, e43[i]);
            enemyUnits[i].setAttribute((byte)57, eTypeGroup[i]);
            enemyUnits[i].name = eNames[i];
            enemyUnits[i].ready = true;
            enemyUnits[i].screenFixed = true;
            enemyUnits[i].barVisible = false;
            enemyUnits[i].kind = eOwners[i];
            enemyUnits[i].setBoxWidth(eUnitKinds[i]);
            enemyUnits[i].animFrame = eFormIdx[i];
            enemyUnits[i].setLook((byte)0);
            enemyUnits[i].typeId = eElements[i];
        }
        // refreshUnits and rebuildOrder index all four lists, so they can only run after the last
        // block is built.
        refreshUnits(false);
        rebuildOrder();
        // The last byte of the snapshot, read only after all four lists are complete.
        GameConfig.setInt("MedicalCureWait", r.readByte());
    }

    /**
     * Searches heroes, enemies, friends, summons and then pendingUnits, returning the first unit
     * whose spriteIndex is id, or null if none matches.
     */
    public static BattleUnit findUnit(int id) {
        BattleUnit unit = findPlayerUnit(id);
        if (unit == null) unit = findFriendUnit(id);
        if (unit == null) {
            for (int i = 0; i < pendingUnits.size(); i++) {
                unit = (BattleUnit)pendingUnits.elementAt(i);
                if (unit.spriteIndex == id) return unit;
            }
            return null;
        }
        return unit;
    }

    // Reads one unit joining the battle and queues it in pendingUnits
    public static void readUnit(DataReader r) {
        // Kinds 0 and 1 build an Npc2 with look 0 and 1, and kinds 2 and 3 build a Wanderer with
        // look 0 and 1. This matches addUnit's type codes and the looks loadBattle gives heroes,
        // friends, enemies and summons. Any other kind returns after reading only this byte,
        // leaving the rest of the record unread.
        byte kind = r.readByte();
        BattleUnit u;
        if (kind == 1 || kind == 0) {
            Npc2 n = new Npc2();
            n.spriteIndex = r.readInt();
            n.name = r.readString();
            n.setAttribute((byte)44, r.readInt());
            n.setAttribute((byte)42, r.readInt());
            n.setAttribute((byte)45, r.readInt());
            n.setAttribute((byte)43, r.readInt());
            n.setAttribute((byte)57, r.readByte());
            n.setDepth((short)r.readInt());
            n.setAttribute((byte)51, r.readByte());
            n.setAttribute((byte)49, r.readByte());
            n.setAttribute((byte)50, r.readByte());
            n.setLook2(r.readByte());
            n.setFrame(r.readByte());
            n.setHeadPart(r.readByte());
            n.setHairPart(r.readByte());
            n.setFacePart(r.readByte());
            n.setBodyPart(r.readByte());
            n.setHandPart(r.readByte());
            n.setLegPart(r.readByte());
            n.setFootPart(r.readByte());
            n.setBackPart(r.readByte());
            n.setPoseIndex();
            n.createSprite();
            n.ready = true;
            n.screenFixed = true;
            n.barVisible = false;
            n.elementType = kind;
            if (kind == 1) {
                n.setLook((byte)1);
            } else {
                n.setLook((byte)0);
            }
            // These reads only advance the stream past fields this unit does not keep; dropping
            // one would shift typeId onto the wrong byte.
            r.skip();
            r.readByte();
            r.readInt();
            n.typeId = r.readByte();
            u = n;
        } else if (kind == 3 || kind == 2) {
            Wanderer w = new Wanderer();
            w.spriteIndex = r.readInt();
            w.name = r.readString();
            w.setAttribute((byte)44, r.readInt());
            w.setAttribute((byte)42, r.readInt());
            w.setAttribute((byte)45, r.readInt());
            w.setAttribute((byte)43, r.readInt());
            w.setAttribute((byte)57, r.readByte());
            w.setBoxWidth(r.readInt());
            // Thirteen bytes and one skipped field are discarded so that animFrame, kind and
            // typeId are read from the right place.
            r.readByte();
            r.readByte();
            r.readByte();
            r.readByte();
            r.readByte();
            r.readByte();
            r.readByte();
            r.readByte();
            r.readByte();
            r.readByte();
            r.readByte();
            r.readByte();
            r.readByte();
            r.skip();
            w.animFrame = r.readByte();
            w.kind = r.readInt();
            w.typeId = r.readByte();
            w.ready = true;
            w.screenFixed = true;
            // Unlike every other unit built in this class, a Wanderer read here shows its bar.
            w.barVisible = true;
            w.elementType = kind;
            if (kind == 3) {
                w.setLook((byte)1);
            } else {
                w.setLook((byte)0);
            }
            u = w;
        } else {
            return;
        }
        // The unit is queued and in none of the four lists, so the order arrays ignore it until it
        // goes through addUnit; findUnit can still reach it.
        pendingUnits.addElement(u);
    }

    // Lists each unit id followed by the ids of the summons it owns
    private static void rebuildOrder() {
        // Arrays are sized to the list totals. For example, friends 10 and 11 with summons 20
        // (kind 10), 21 (kind -1) and 22 (kind 21) give friendOrder 10, 20, 11, 21, 22. A summon
        // whose kind is neither -1 nor the id of a friend or of a kind -1 summon is left out, and
        // zeros fill the trailing slots.
        int[] order = new int[friendUnits.length + summonUnits.length];
        int pos = 0;
        for (int i = 0; i < friendUnits.length; i++) {
            order[pos++] = friendUnits[i].spriteIndex;
            for (int j = 0; j < summonUnits.length; j++) {
                if (summonUnits[j].kind == friendUnits[i].spriteIndex) {
                    order[pos++] = summonUnits[j].spriteIndex;
                }
            }
        }
        for (int i = 0; i < summonUnits.length; i++) {
            if (summonUnits[i].kind == -1) {
                order[pos++] = summonUnits[i].spriteIndex;
                for (int j = 0; j < summonUnits.length; j++) {
                    if (summonUnits[j].kind == summonUnits[i].spriteIndex) {
                        order[pos++] = summonUnits[j].spriteIndex;
                    }
                }
            }
        }
        friendOrder = order;
        // Same scheme for heroes and the enemies whose kind names them, followed by ownerless
        // enemies and the enemies they own.
        order = new int[heroUnits.length + enemyUnits.length];
        pos = 0;
        for (int i = 0; i < heroUnits.length; i++) {
            order[pos++] = heroUnits[i].spriteIndex;
            for (int j = 0; j < enemyUnits.length; j++) {
                if (enemyUnits[j].kind == heroUnits[i].spriteIndex) {
                    order[pos++] = enemyUnits[j].spriteIndex;
                }
            }
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].kind == -1) {
                order[pos++] = enemyUnits[i].spriteIndex;
                for (int j = 0; j < enemyUnits.length; j++) {
                    if (enemyUnits[j].kind == enemyUnits[i].spriteIndex) {
                        order[pos++] = enemyUnits[j].spriteIndex;
                    }
                }
            }
        }
        enemyOrder = order;
        // Both id lists are emptied on every rebuild, including the one at the end of loadBattle.
        enemyIds = new int[0];
        summonIds = new int[0];
        turnCount++;
    }

    /**
     * True for a Wanderer whose kind, its owner id, is the local player's spriteIndex.
     */
    public static boolean isOwnedSummon(int id) {
        BattleUnit unit = findUnit(id);
        return unit != null && unit instanceof Wanderer && unit.kind == GameConfig.flags.spriteIndex;
    }

    /**
     * True for any Wanderer that has an owner, that is, whose kind is not -1; Npc2 units and
     * unknown ids give false.
     */
    public static boolean isSummonActive(int id) {
        BattleUnit unit = findUnit(id);
        return unit != null && unit instanceof Wanderer && unit.kind != -1;
    }
}
