package org.exist.eclipse.exception;

/**
 * Stand-in for the exception of eXist's Eclipse plug-in: RemoteConnection.open could not reach the server.
 */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
