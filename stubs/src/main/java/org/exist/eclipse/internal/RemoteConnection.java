package org.exist.eclipse.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.exist.eclipse.exception.ConnectionException;

/**
 * Stand-in for the remote database connection of eXist's Eclipse plug-in. open() asks the XML-RPC address that
 * the URI names (xmldb:exist://host:port/path) over HTTP, and the connection is open when the server answers.
 * It sends no queries and does not log in.
 */
public class RemoteConnection {
	private final String uri;
	private boolean open;

	public RemoteConnection(String name, String user, String password, String uri) {
		this.uri = uri;
	}

	public void open() throws ConnectionException {
		try {
			URI address = URI.create(uri.replaceFirst("^xmldb:", ""));
			HttpURLConnection http = (HttpURLConnection) new URL("http", address.getHost(), address.getPort(), address.getPath()).openConnection();
			int status = http.getResponseCode();
			http.disconnect();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status);
			}
			open = true;
		} catch (IOException | IllegalArgumentException e) {
			throw new ConnectionException("No eXist server answers at " + uri, e);
		}
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		open = false;
	}
}
