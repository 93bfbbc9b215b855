/*
 * Empty marker interface that declares no methods to implement.
 */
package com.melmelix.crown.event;

public interface Listener {
}
