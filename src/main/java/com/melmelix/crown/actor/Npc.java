/*
 * Represents a map NPC or monster: load fills it from a server record, paintLayer draws its name,
 * title and label above it, handleAction reacts to action 4, and tick and onAnimationEnd drive a
 * chase of the player. When canPass(GameConfig.flags) is true, action 4 sends a request and
 * records this NPC in the shared static activeNpc. Otherwise the NPC behaves as a monster: tick or
 * action 4 can put it into state 5 with raised speed. onAnimationEnd then steps it toward the
 * player, and on contact it hands itself to BattleManager. Both tick and onAnimationEnd return it
 * to state 4 with a re-randomised speed.
 */
package com.melmelix.crown.actor;

import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.battle.BattleManager;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.ui.ScrollingText;
import com.melmelix.crown.ui.Widget;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.ui.Graphics;

public final class Npc extends Actor implements com.melmelix.crown.core.MenuListener {
    /**
     * Base detection radius in pixels for tick. Tick caps it at 5, 11 or 14 as the player's rank
     * outgrows hitTimer. It is halved when facing is 0 and the player is to the right, or facing
     * is 1 and the player is to the left.
     */
    private short aggroRange = 20;
    /**
     * Contact radius in pixels; onAnimationEnd compares squared distance against its square, 36.
     */
    private short contactRange = 6;
    /**
     * Time when the current chase began; tick ends a chase in state 5 once more than 6000 ms have
     * passed since then.
     */
    private long lastActionTime;
    public byte direction2;
    /**
     * Measured in load from the bare name, so it does not include the "[level]" prefix that
     * paintLayer may add.
     */
    private int nameWidth;
    private int subtitleWidth;
    /**
     * Set by handleAction after a successful request; while it is non-null, action 4 is ignored by
     * every Npc.
     */
    public static Npc activeNpc = null;
    public static boolean activated = false;
    public static final byte[] frameSequence = {1, 1, 0, 2};
    /**
     * Null when load reads an empty label text; otherwise a ScrollingText whose width is capped at
     * 100 px.
     */
    private ScrollingText label;
    private String labelText;
    /**
     * When set, the next tick resets the label's scroll and clears the flag.
     */
    public boolean needsRefresh;
    /** The NPC level, read by load. */
    public byte hitTimer;
    /** The text after "&" in the name. */
    public String title = "";
    /** Set while the player has touched this NPC; draws the highlight colours and the label. */
    public boolean highlighted;
    private static int bracketWidth = com.melmelix.crown.net2.ConnectTask.fontMetrics.charWidth('[');
    /**
     * Static initialisers read ConnectTask.fontMetrics at class initialisation, so it must be set
     * before Npc is first used.
     */
    private static int levelMarkWidth1 = com.melmelix.crown.net2.ConnectTask.fontMetrics.charWidth('精');
    private static int levelMarkWidth2 = com.melmelix.crown.net2.ConnectTask.fontMetrics.charWidth('首');
    private static int bracketWidth2 = com.melmelix.crown.net2.ConnectTask.fontMetrics.charWidth('[');

    // returns the vertical offset taken by the lines drawn above the actor
    @Override
    public final int paintLayer(Graphics g, int type) {
        // Anchor point: 8 px right of the screen x, and the top of the actor (screen y minus
        // height).
        int x = getScreenX();
        x += 8;
        int y = getScreenY();
        y -= getHeight();
        
        String name = this.name;
        // Monster mode shows the level before the name, e.g. hitTimer 12 and "Wolf" give
        // "[12]Wolf".
        if (!canPass(com.melmelix.crown.battle.GameConfig.flags)) {
            StringBuffer sb = new StringBuffer();
            sb.append("[").append((int)hitTimer).append("]").append(name);
            name = sb.toString();
        }
        
        int l = nameWidth;
        // The party-leader icon adds its frame width plus 2 pixels, so name and icon are centred
        // together.
        if (com.melmelix.crown.battle.GameConfig.questList != null && com.melmelix.crown.battle.GameConfig.questList.current == this) {
            l += com.melmelix.crown.net2.UiManager.mainUiImages.getFrameWidth(26) + 2;
        }
        // Centres on the anchor, e.g. nameWidth 40 starts the text at screenX + 8 - 20.
        x -= l >> 1;
        
        // Defaults, overridden below: the nearest monster gets 0xFF on yellow; team 3 is amber, a
        // foreign team red and the own team green; highlighted brightens the text and sets a
        // coloured outline.
        int fg = 0xFFFFDD;
        int bg = 0x202000;
        
        if (this == com.melmelix.crown.battle.GameConfig.flags.nearestMonster) {
            fg = 0xFF;
            bg = 0xFFFF00;
        } else if (this instanceof Npc) {
            fg = 0x33FF33;
            if (team == 3) {
                fg = 0xFFC976;
                if (highlighted) {
                    fg = 0xFFF9C6;
                    bg = 0x666666;
                } else {
                    bg = 0x202000;
                }
            } else if (team != com.melmelix.crown.battle.GameConfig.flags.team) {
                fg = 0xFF5858;
                if (highlighted) {
                    fg = 0xFFC8C8;
                    bg = 0xFF0000;
                } else {
                    bg = 0x202000;
                }
            } else if (highlighted) {
                fg = 0xCCFFCC;
                bg = 0x226622;
            } else {
                bg = 0x202000;
            }
        }
        
        // draw name
        int ty = y - com.melmelix.crown.net2.ConnectTask.fontHeight;
        // Non-monster branch: the name uses fg/bg, then a mark glyph is drawn left of it for
        // typeId 1 or 2. The camp logo for team 0 or 1 goes 15 px left of the current x, so it
        // lands left of any mark.
        if (canPass(com.melmelix.crown.battle.GameConfig.flags)) {
            com.melmelix.crown.net2.UiManager.drawOutlinedText(g, name, x, ty, fg, bg);
            
            if (typeId == 1) {
                x -= levelMarkWidth1;
                int[] pal = colorPairs[6];
                com.melmelix.crown.net2.UiManager.drawOutlinedText(g, "精", x, ty, pal[0], pal[1]);
            } else if (typeId == 2) {
                x -= levelMarkWidth2;
                int[] pal = colorPairs[7];
                com.melmelix.crown.net2.UiManager.drawOutlinedText(g, "首", x, ty, pal[0], pal[1]);
            }
            
            if (team == 0) {
                com.melmelix.crown.net2.UiManager.campLogoImages.draw(g, 4, x - 15, ty + com.melmelix.crown.net2.ConnectTask.fontHeight - 4, 0, 36);
            } else if (team == 1) {
                com.melmelix.crown.net2.UiManager.campLogoImages.draw(g, 5, x - 15, ty + com.melmelix.crown.net2.ConnectTask.fontHeight - 4, 0, 36);
            }
        } else {
            // Level minus player rank picks the colorPairs row: above 9 gives 2, 5 to 9 gives 1,
            // -4 to 4 gives 0, and -5 or less gives 4. E.g. level 20 against rank 12 is 8, giving
            // row 1. A chasing NPC (state 5) always uses row 5.
            long rankDiff = (long)((int)hitTimer - (int)com.melmelix.crown.battle.GameConfig.flags.rank);
            int level;
            if (rankDiff > 9L) {
                level = 2;
            } else if (rankDiff > 4L) {
                level = 1;
            } else if (rankDiff > -5L) {
                level = 0;
            } else {
                level = 4;
            }
            
            if (getState() == 5) {
                level = 5;
            }
            
            if (team == 0) {
                com.melmelix.crown.net2.UiManager.campLogoImages.draw(g, 4, x - 15, ty + com.melmelix.crown.net2.ConnectTask.fontHeight - 4, 0, 36);
            } else if (team == 1) {
                com.melmelix.crown.net2.UiManager.campLogoImages.draw(g, 5, x - 15, ty + com.melmelix.crown.net2.ConnectTask.fontHeight - 4, 0, 36);
            }
            
            if (typeId == 0) {
                int[] pal = colorPairs[level];
                // Here the pair is used reversed (pal[1] as text, pal[0] as outline), and the
                // fg/bg chosen above apply only to the title.
                com.melmelix.crown.net2.UiManager.drawOutlinedText(g, name, x, ty, pal[1], pal[0]);
            } else if (typeId == 1) {
                int[] pal = colorPairs[level];
                com.melmelix.crown.net2.UiManager.drawOutlinedText(g, name, x, ty, pal[1], pal[0]);
                x -= levelMarkWidth1;
                pal = colorPairs[6];
                com.melmelix.crown.net2.UiManager.drawOutlinedText(g, "精", x, ty, pal[0], pal[1]);
            } else if (typeId == 2) {
                int[] pal = colorPairs[level];
                com.melmelix.crown.net2.UiManager.drawOutlinedText(g, name, x, ty, pal[1], pal[0]);
                x -= levelMarkWidth2;
                pal = colorPairs[7];
                com.melmelix.crown.net2.UiManager.drawOutlinedText(g, "首", x, ty, pal[0], pal[1]);
            }
        }
        
        // draw title
        int top = -com.melmelix.crown.net2.ConnectTask.fontHeight;
        // A title exists only when load found "&" in the name.
        if (!title.equals("")) {
            x = getScreenX();
            x += 8;
            x -= subtitleWidth >> 1;
            ty -= com.melmelix.crown.net2.ConnectTask.fontHeight;
            com.melmelix.crown.net2.UiManager.drawOutlinedText(g, title, x, ty, fg, 0x202000);
            top -= com.melmelix.crown.net2.ConnectTask.fontHeight;
        }
        
        // draw label box
        if (highlighted && label != null) {
            x = getScreenX();
            x += 8;
            // The shift parses as (width + 10) >> 1, e.g. a 60 px label moves x left by 35; the
            // box is 10 px wider than the text and starts 4 px left of it.
            x -= label.getWidth() + 10 >> 1;
            ty -= com.melmelix.crown.net2.ConnectTask.lineHeight;
            Widget.drawSmallBox(g, x - 4, ty, 10 + label.getWidth(), com.melmelix.crown.net2.ConnectTask.lineHeight, 0xF6F66C);
            label.drawText(g, x, ty + 2, 0x553300);
            top -= com.melmelix.crown.net2.ConnectTask.fontHeight;
        }
        
        // Negative height of the lines drawn, e.g. -3 * fontHeight with both a title and a label.
        return top;
    }
    
    @Override
    public final void handleAction(int action) {
        // Only action 4 is handled, and only while no NPC is active.
        if (action == 4 && activeNpc == null) {
            if (canPass(com.melmelix.crown.battle.GameConfig.flags)) {
                try {
                    // The request carries spriteIndex, a zero byte and a zero int. If any step
                    // throws, activeNpc stays unset, so a later action 4 can try again.
                    DataReader out = new DataReader((byte)20, (byte)0x41);
                    out.writeInt(spriteIndex);
                    out.writeByte((byte)0);
                    out.writeInt(0);
                    out.finish();
                    com.melmelix.crown.net2.ConnectTask.executeTask(out);
                    activeNpc = this;
                    activated = true;
                    com.melmelix.crown.net2.ConnectTask.clearMasks();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Starts a chase exactly as tick does: saves the position, sets state 5, and
                // raises speed by 2 with a floor of 4 (1 becomes 4, 3 becomes 5).
                saveLastPosition();
                setState((byte)5);
                speedBase += 2;
                if (speedBase < 4) {
                    speedBase = 4;
                }
                lastActionTime = System.currentTimeMillis();
                // Clearing the cooldown allows later aggro checks in tick to fire.
                com.melmelix.crown.battle.GameConfig.flags.cooldown = 0;
            }
        }
    }
    
    @Override
    public final void load(DataInputStream in) throws IOException {
        // Fields are read in a fixed wire order; any change must match the sender's layout byte
        // for byte.
        spriteIndex = in.readInt();
        name = in.readUTF();
        setBoxWidth(in.readShort());
        tileX = (byte)in.readByte();
        tileY = (byte)in.readByte();
        posX = (short)(16 * tileX);
        // The pixel y is the bottom edge of the tile row, e.g. tileY 3 gives 64.
        posY = (short)(16 * (tileY + 1));
        setLook((byte)in.readByte());
        team = in.readByte();
        statusFlags = in.readInt();
        // Bits 1 to 3 of statusFlags give the frame, e.g. 0x0B gives 5; bit 0 is tested below when
        // choosing a sprite.
        animFrame = (byte)(statusFlags >> 1 & 7);
        hitTimer = in.readByte();
        speedOriginal = in.readByte();
        
        // Speed is nudged up or down from speedOriginal by randomInRange(0, 1); lowering is
        // skipped when speedOriginal is 1 or less. The same pattern recurs wherever a chase ends.
        if (com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1) == 0) {
            speedBase = speedOriginal + com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1);
        } else if (speedOriginal > 1) {
            speedBase = speedOriginal - com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1);
        } else {
            speedBase = speedOriginal;
        }
        
        int wpCount = in.readByte();
        for (int i = 0; i < wpCount; ++i) {
            setTilePos((byte)in.readByte(), (byte)in.readByte());
        }
        
        if (waypoints != null) {
            // Waypoint values pack x in the high 16 bits and y in the low 16. Matching first and
            // last points select loopMode 0, other paths loopMode 1.
            if ((int)waypoints.elementAt(0) == (int)waypoints.elementAt(waypoints.size() - 1)) {
                loopMode = 0;
            } else {
                loopMode = 1;
            }
            if (waypoints.size() > 1) {
                // Picks a random start index from 1 upward. In half the cases the actor is moved
                // onto that waypoint, with x shifted by half its width and the tile coordinates
                // recomputed.
                waypointIndex = com.melmelix.crown.net2.ConnectTask.randomInRange(1, waypoints.size() - 1);
                if (com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1) == 0) {
                    waypointDir = 1;
                } else {
                    waypointDir = -1;
                }
                if (com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1) == 0) {
                    int pos = (int)waypoints.elementAt(waypointIndex);
                    posX = (short)((pos >> 16) + (getWidth() >> 1));
                    posY = (short)(pos & 0xFFFF);
                    tileX = (byte)(posX / 16);
                    tileY = (byte)(posY / 16);
                }
            }
        }
        
        ready = true;
        moveMode = (byte)in.readByte();
        // Bit 4 of moveMode removes the sprite, and bit 8 uses the object action set. Otherwise
        // the monster set is used when bit 0 of statusFlags is set or a path exists; in the
        // remaining case the sprite is left as it was.
        if ((moveMode & 4) != 0) {
            sprite = null;
        } else if ((moveMode & 8) != 0) {
            sprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.objectActionSet, getFacing(), posX, posY, true);
        } else if ((statusFlags & 1) != 0 || waypoints != null) {
            sprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.monsterActionSet, getFacing(), posX, posY, true);
        }
        
        // Splits "Name&Title", e.g. "Guard&Captain" gives name "Guard" and title "Captain".
        int idx = name.indexOf("&");
        if (idx >= 0) {
            title = name.substring(idx + 1);
            name = name.substring(0, idx);
        }
        
        typeId = in.readByte();
        labelText = in.readUTF();
        if (labelText.equals("")) {
            label = null;
        } else {
            int lw = com.melmelix.crown.net2.ConnectTask.fontMetrics.stringWidth(labelText);
            // Texts 100 px or wider get a 100 px window, so longer labels scroll in it.
            if (lw >= 100) {
                label = new ScrollingText(labelText, 100, 2, (byte)0);
            } else {
                label = new ScrollingText(labelText, lw, 2, (byte)0);
            }
        }
        
        // Measured after the split, so the title text is not included in nameWidth.
        nameWidth = com.melmelix.crown.net2.ConnectTask.fontMetrics.stringWidth(name);
        subtitleWidth = com.melmelix.crown.net2.ConnectTask.fontMetrics.stringWidth(title);
        direction2 = -1;
    }
    
    @Override
    public final void tick() {
        int range = aggroRange;
        if (!canPass(com.melmelix.crown.battle.GameConfig.flags)) {
            if (speechBubble != null) {
                clearBubbles();
            }
            // Caps the range as the player outranks the NPC, e.g. level 8 against rank 15 fails ">
            // 18" but passes "> 12", giving a cap of 11.
            if (com.melmelix.crown.battle.GameConfig.flags.rank > (int)hitTimer + 10) {
                if (range > 5) range = 5;
            } else if (com.melmelix.crown.battle.GameConfig.flags.rank > (int)hitTimer + 4) {
                if (range > 11) range = 11;
            } else if (com.melmelix.crown.battle.GameConfig.flags.rank > (int)hitTimer + 2) {
                if (range > 14) range = 14;
            }
            
            // Only NPCs above level 4, in state 0 or 2, and with aggro not globally suppressed can
            // start a chase.
            if (hitTimer > 4 && !com.melmelix.crown.core.WorldState.aggroSuppressed
                    && (getState() == 0 || getState() == 2) && getState() != 4 && range > 0) {
                // Horizontal gap to the player's centre when the NPC is to the right; when it is
                // to the left, the NPC's half width is subtracted instead.
                int pdx;
                if (posX > com.melmelix.crown.battle.GameConfig.flags.posX) {
                    pdx = com.melmelix.crown.battle.GameConfig.flags.posX + (com.melmelix.crown.battle.GameConfig.flags.getWidth() >> 1) - posX;
                } else {
                    pdx = com.melmelix.crown.battle.GameConfig.flags.posX - posX - (getWidth() >> 1);
                }
                int dy = com.melmelix.crown.battle.GameConfig.flags.getPosY() - posY;
                if (dy < 0) dy = -dy;
                int dist2 = pdx * pdx + dy * dy;
                if ((getFacing() == 0 && posX < com.melmelix.crown.battle.GameConfig.flags.posX) ||
                    (getFacing() == 1 && posX > com.melmelix.crown.battle.GameConfig.flags.posX)) {
                    range >>= 1;
                }
                // Needs a vertical gap of at most 16 px, squared distance under range squared, and
                // no cooldown. E.g. range 20 with gaps 12 and 10 gives 244 < 400, which triggers.
                if (dy <= 16 && dist2 < range * range && com.melmelix.crown.battle.GameConfig.flags.cooldown == 0) {
                    if (com.melmelix.crown.battle.GameConfig.flags.role == 1 &&
                        com.melmelix.crown.battle.GameConfig.questList.currentIndex != -1) {
                        return;
                    }
                    // In player state 2 a chase starts only when randomInRange(0, 2) returns 1; in
                    // state 7 only when randomInRange(0, 1) returns 0.
                    if (com.melmelix.crown.battle.GameConfig.flags.getState() == 2) {
                        if (com.melmelix.crown.net2.ConnectTask.randomInRange(0, 2) == 1) {
                            saveLastPosition();
                            setState((byte)5);
                            speedBase += 2;
                            if (speedBase < 4) speedBase = 4;
                            lastActionTime = System.currentTimeMillis();
                        }
                    } else if (com.melmelix.crown.battle.GameConfig.flags.getState() == 7) {
                        if (com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1) == 0) {
                            saveLastPosition();
                            setState((byte)5);
                            speedBase += 2;
                            if (speedBase < 4) speedBase = 4;
                            lastActionTime = System.currentTimeMillis();
                        }
                    } else {
                        saveLastPosition();
                        setState((byte)5);
                        speedBase += 2;
                        if (speedBase < 4) speedBase = 4;
                        lastActionTime = System.currentTimeMillis();
                    }
                }
            } else if (getState() == 5 && System.currentTimeMillis() - lastActionTime > 6000L) {
                setState((byte)4);
                if (com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1) == 0) {
                    speedBase = speedOriginal + com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1);
                } else if (speedOriginal > 1) {
                    speedBase = speedOriginal - com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1);
                } else {
                    speedBase = speedOriginal;
                }
            }
        }
        
        // Label reset and scrolling run every tick in either mode.
        if (needsRefresh && label != null) {
            label.reset();
            needsRefresh = false;
        }
        if (label != null) {
            label.scroll();
        }
    }
    
    @Override
    public final FrameCursor createSprite() {
        // NPCs built here use the NPC action set, unlike the object or monster sets chosen in
        // load.
        sprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.npcActionSet, getFacing(), posX, posY, true);
        return sprite;
    }
    
    @Override
    protected final void onAnimationEnd() {
        int px = com.melmelix.crown.battle.GameConfig.flags.getPosX();
        int py = com.melmelix.crown.battle.GameConfig.flags.getPosY();
        int dx;
        // Turns toward the player: facing 0 switches to look 1 when the player is to the right,
        // and the other facing switches to look 0 when the player is left of the NPC's centre.
        if (getFacing() == 0) {
            dx = px - posX;
            if (dx > 0) {
                setLook((byte)1);
            }
        } else {
            dx = px - posX - (getWidth() >> 1);
            if (dx < 0) {
                setLook((byte)0);
            }
        }
        int dy = py - posY;
        moveTowards(px, py);
        int dist2 = dx * dx + dy * dy;
        int r = contactRange;
        // Contact, e.g. gaps of 4 and 4 give 32 ≤ 36, hands this NPC to BattleManager only if no
        // battle is active, then ends the chase.
        if (dist2 <= r * r && !BattleManager.battleActive) {
            BattleManager.setCurrentAction(this);
            setState((byte)4);
            if (com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1) == 0) {
                speedBase = speedOriginal + com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1);
            } else if (speedOriginal > 1) {
                speedBase = speedOriginal - com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1);
            } else {
                speedBase = speedOriginal;
            }
        }
        // Any running battle or a running cooldown also ends the chase, even when there was no
        // contact.
        if (com.melmelix.crown.battle.GameConfig.flags.cooldown != 0 || BattleManager.battleState != -1) {
            setState((byte)4);
            if (com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1) == 0) {
                speedBase = speedOriginal + com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1);
            } else if (speedOriginal > 1) {
                speedBase = speedOriginal - com.melmelix.crown.net2.ConnectTask.randomInRange(0, 1);
            } else {
                speedBase = speedOriginal;
            }
        }
    }
}
