/*
 * Keeps a synchronized count that acquire raises and release lowers, each returning the new value,
 * next to an owner reference.
 */
package com.melmelix.crown.sprite;

final class RefCounter {
    private int count;
    public Object owner;

    public final synchronized int acquire() {
        this.count += 1;
        return this.count;
    }

    public final synchronized int release() {
        this.count-=1;
        return this.count;
    }
}
