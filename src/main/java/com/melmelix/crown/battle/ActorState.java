/*
 * Holds per-actor battle values such as position, hit points, range and an owner object, with a
 * state code that changes how hits are counted and a finish call that moves the state to 4.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.ui.TextPager;

public final class ActorState {
    private int originX;
    private int hp;
    private int state;
    private Object owner;
    private int range;
    private int speed;
    public boolean visible = true;

    public ActorState(int originX, int state, Object owner, int range) {
        this.originX = originX;
        this.state = state;
        this.owner = owner;
        this.range = range;
        // Speed starts equal to the starting x value until setSpeed replaces it.
        speed = originX;
    }

    public final int getRange() { return range; }

    public final void setHp(int hp) { this.hp = hp; }

    public final void setOwner(Object owner) { this.owner = owner; }
    public final Object getOwner() { return owner; }

    public final void setOriginX(int originX) { this.originX = originX; }

    /**
     * In state 3 the owner must be a TextPager and its line count is returned; any other state
     * counts as a single hit.
     */
    public final int getHitCount() {
        return state == 3 ? ((TextPager) owner).getLineCount() : 1;
    }

    public final void setSpeed(int speed) { this.speed = speed; }

    public final int getHp() { return hp; }
    public final int getOriginX() { return originX; }
    public final int getState() { return state; }

    public final void finish() { state = 4; }
}
