/*
 * Message channel: enqueue returns an id; close and start2 control lifecycle.
 */
package com.melmelix.crown.net;

public interface Channel {

	int enqueue(DataReader data);

	void close();
	
	void start2();
}
