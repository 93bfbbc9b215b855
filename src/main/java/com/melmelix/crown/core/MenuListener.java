/*
 * Callback interface through which a menu reports a chosen integer action.
 */
package com.melmelix.crown.core;

public interface MenuListener {

    public abstract void handleAction(int action);
}
