/*
 * Forwards each call to one HttpURLConnection opened at construction; the Data stream methods wrap
 * the plain ones.
 */
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HttpConnection over java.net.HttpURLConnection.
 */
final class UrlHttpConnection implements HttpConnection {

	private final HttpURLConnection connection;

	UrlHttpConnection(String url) throws IOException {
		// openConnection does not connect yet, so the method and the output flag can still be set;
		// a URL whose protocol gives no HttpURLConnection fails on this cast.
		connection = (HttpURLConnection) new URL(url).openConnection();
	}

	@Override
	public final void setRequestMethod(String method) throws IOException {
		connection.setRequestMethod(method);
	}

	@Override
	public final int getResponseCode() throws IOException {
		// Sends the request if it has not been sent yet; returns -1 when the reply is not valid
		// HTTP.
		return connection.getResponseCode();
	}

	@Override
	public final DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	@Override
	public final InputStream openInputStream() throws IOException {
		// For a status of 400 or above, HttpURLConnection throws an IOException here instead of
		// returning the body.
		return connection.getInputStream();
	}

	@Override
	public final DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	/** Writing a body needs output enabled before the request is sent. */
	@Override
	public final OutputStream openOutputStream() throws IOException {
		connection.setDoOutput(true);
		return connection.getOutputStream();
	}

	@Override
	public final void close() throws IOException {
		connection.disconnect();
	}
}
