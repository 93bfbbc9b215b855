/*
 * Adds the request method and the status code to a connection's stream access.
 */
package javax.microedition.io;

import java.io.IOException;

/**
 * An HTTP request and its response.
 */
public interface HttpConnection extends StreamAccess {

	/** "GET" or "POST" */
	public void setRequestMethod(String method) throws IOException;

	public int getResponseCode() throws IOException;
}
