package com.melmelix.crown.battle;

/**
 * Marker holds two flags, a caption and a public sort order set in its constructor.
 */
public final class Marker {
	private boolean important;
	private boolean hidden;
	public int order;
	private String caption;

	public Marker(boolean important, boolean hidden, int order, String caption) {
		this.important = important;
		this.hidden = hidden;
		this.order = order;
		this.caption = caption;
	}
}
