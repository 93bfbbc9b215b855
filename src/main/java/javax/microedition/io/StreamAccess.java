/*
 * Common stream interface for the file and HTTP connections that Connector.open returns; the Data
 * variants wrap the plain streams, and close ends the connection.
 */
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection that reads and writes through streams.
 */
public interface StreamAccess {

	public DataInputStream openDataInputStream() throws IOException;

	public InputStream openInputStream() throws IOException;

	public DataOutputStream openDataOutputStream() throws IOException;

	public OutputStream openOutputStream() throws IOException;

	public void close() throws IOException;
}
