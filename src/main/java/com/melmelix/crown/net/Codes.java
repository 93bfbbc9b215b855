/*
 * Message codes (major shifted left eight, OR minor) exempt from reply-timeout tracking.
 */
package com.melmelix.crown.net;

public final class Codes {

	/**
	 * @描述 不做超时跟踪的信号编码
	 */
	public static int[] knownCodes = { 0x155C, 0x1601, 0x180B, 0x180A, 0x2001, 0x151E, 0x181E, 0x1564, 0x1C50, 0x145A };
	
	
}
