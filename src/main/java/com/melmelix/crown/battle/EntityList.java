/*
 * Keeps a party as a leader plus two Vectors of actors, and answers id lookups, removals and
 * who-follows-whom questions over them. currentIndex doubles as the active flag, so isActive is
 * true only once it leaves -1. Lookups check the leader first, then front, then back, so an id
 * present in several places resolves to the first of those. findTarget walks the front list in
 * order, which is what makes front the marching line behind current.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.actor.Actor;
import java.util.Vector;

/**
 * The party, built by PacketHandler.handleObjectList (major 32). current is the leader and goes
 * into neither list; front holds the members with role 1, which follow in line behind the leader,
 * and back the members with role 0.
 */
public final class EntityList {

    /** Set when someone else leads and the local player does not follow. */
    public static boolean locked;

    public Actor current;

    /** -1 while there is no party. */
    public int currentIndex = -1;

    public Vector front = new Vector();

    public Vector back = new Vector();

    public final boolean isActive() {
        return currentIndex != -1;
    }

    /**
     * Looks the id up among the leader and both lists; null when it is not in the party.
     */
    public final Actor findById(int id) {
        if (current != null && current.spriteIndex == id) {
            return current;
        }
        for (int i = 0; i < front.size(); i++) {
            Actor actor = (Actor) front.elementAt(i);
            if (actor.spriteIndex == id) {
                return actor;
            }
        }
        for (int i = 0; i < back.size(); i++) {
            Actor actor = (Actor) back.elementAt(i);
            if (actor.spriteIndex == id) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Drops the member from both lists. Its role is left alone, because the caller still checks
     * whether the local player was following.
     */
    public final void removeById(int id) {
        // Walks backwards so removing element i does not shift the ones still to be checked; every
        // match is removed, not just the first.
        for (int i = front.size() - 1; i >= 0; i--) {
            if (((Actor) front.elementAt(i)).spriteIndex == id) {
                front.removeElementAt(i);
            }
        }
        for (int i = back.size() - 1; i >= 0; i--) {
            if (((Actor) back.elementAt(i)).spriteIndex == id) {
                back.removeElementAt(i);
            }
        }
    }

    /**
     * The member that walks behind the given actor: the first of front behind the leader, the next
     * of front behind a front member, otherwise null.
     */
    public final Actor findTarget(Actor actor) {
        int index = 0;
        // The leader maps to index 0, the head of front; a front member at index k maps to k+1,
        // e.g. the third member (k = 2) is followed by front[3] when front has at least four
        // members.
        if (actor != current) {
            index = front.indexOf(actor);
            // Members of back, and actors outside the party, have nobody behind them.
            if (index < 0) {
                return null;
            }
            index++;
        }
        return index < front.size() ? (Actor) front.elementAt(index) : null;
    }
}
