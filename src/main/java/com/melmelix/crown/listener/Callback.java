/*
 * Empty marker interface; implementers have no methods to provide.
 */
package com.melmelix.crown.listener;

public interface Callback {
}
