/*
 * A roaming map unit that wanders between random points once flag is true. Each tick it picks a
 * destination with x from randomInRange(360, 1000) and y from randomInRange(160, 240), walks there
 * with moveTowards, and on success sometimes pauses for a random number of seconds. While it is
 * GameConfig.flags.nearestMonster it stands still. Attribute writes go to statusValues, and only
 * id 51 is mirrored, into tier.
 */
package com.melmelix.crown.actor;

import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.battle.GameConfig;

public final class Wanderer extends BattleUnit {
    /**
     * tick does nothing while this is false, and nothing in this class sets it.
     */
    private boolean flag = false;
    /**
     * destX -1 means no destination has been picked yet. destX -2 means pausing, with destY
     * holding the pause length in seconds.
     */
    private short destX = -1;
    private short destY = -1;
    private long pauseStart;

    public Wanderer() {
        ready = true;
    }

    @Override
    public final void addAttribute(byte i, int var) {
        // Applies the same clamping as Npc2: id 44 is limited to 0 to attribute 42, and id 45 to 0
        // to attribute 43.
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

    @Override
    public final void paint(javax.microedition.ui.Graphics g) {
        super.paint(g);
    }

    @Override
    public final void setAttribute(byte i, int j) {

        statusValues.put(new Byte(i), new Integer(j));
        if (i == 51)
            tier = (byte) j;
    }

    @Override
    public final FrameCursor createSprite() {
        // Always uses the monster action set, whatever the attributes hold.
        sprite = FrameCursor.create(UiManager.monsterActionSet, getFacing(), posX, posY, true);
        return sprite;
    }

    @Override
    public final String toString() {
        // For a name "A" and attribute 57 of 12 this gives "A [LV12]". String.valueOf turns a null
        // name into "null".
        return new StringBuilder(String.valueOf(name)).append(" [LV").append(getAttribute((byte) 57)).append("]").toString();
    }

    @Override
    public final void tick() {
        if (flag) {
            if (destX == -1) {
                destX = (short) ConnectTask.randomInRange(360, 1000);
                destY = (short) ConnectTask.randomInRange(160, 240);
            }
            // -2 marks a pause; destY then holds its length in seconds
            if (destX == -2) {
                // For a pause length of 5, the wait ends after 5000 ms. The state is still set to
                // 0 on that tick.
                if (System.currentTimeMillis() - pauseStart > destY * 1000) {
                    destX = (short) ConnectTask.randomInRange(360, 1000);
                    destY = (short) ConnectTask.randomInRange(160, 240);
                }

                byte direction = 0;
                setState(direction);
            } else if (GameConfig.flags.nearestMonster == this) {
                byte direction = 0;
                setState(direction);
            } else {
                byte direction = 1;
                setState(direction);
                if (moveTowards(destX, destY)) {
                    destX = (short) ConnectTask.randomInRange(360, 1000);
                    destY = (short) ConnectTask.randomInRange(160, 240);
                    // Values below 30 from randomInRange(1, 100) replace the new destination with
                    // a pause of randomInRange(3, 10) seconds.
                    if (ConnectTask.randomInRange(1, 100) < 30) {
                        destX = -2;
                        destY = (short) ConnectTask.randomInRange(3, 10);
                        pauseStart = System.currentTimeMillis();
                    }
                }
            }
        }
    }
}
