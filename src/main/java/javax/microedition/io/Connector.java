/*
 * Chooses the connection type by URL prefix alone; the check is case-sensitive, so any other
 * spelling of the file scheme goes to HTTP.
 */
package javax.microedition.io;

import java.io.IOException;

import javax.microedition.file.FileHandle;

/**
 * Opens connections by URL: "file://" gives a FileHandle, anything else an HTTP connection.
 */
public final class Connector {

	private Connector() {
	}

	public static StreamAccess open(String url) throws IOException {
		if (url.startsWith("file://")) {
			return new FileHandle(url);
		}
		return new UrlHttpConnection(url);
	}
}
