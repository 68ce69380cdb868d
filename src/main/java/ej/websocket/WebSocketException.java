package ej.websocket;

/**
 * Exception that occurred and will be thrown automatically by the {@link WebSocket}. But
 * also documented for the users who might need to do further processing in
 * these cases (e.g. {@link WebSocket#close(ReasonForClosure)})
 *
 * {@link Endpoint#onError(WebSocket, Throwable)} will be used to signal internal exception
 * that are not handled by the {@link Endpoint}.
 *
 *
 *
 * @see WebSocket#close(ReasonForClosure)
 */
public class WebSocketException extends Exception {

	// Version
	private static final long serialVersionUID = 4400806274202577310L;

	/**
	 * Instantiates a new exception with a message.
	 *
	 * @param message
	 *            the message
	 */
	public WebSocketException(String message) {
		super(message);
	}

	/**
	 * Creates a new exception, to signal that there was an error.
	 * @param message
	 * @param cause
	 */
	public WebSocketException(String message, Exception cause) {
		// Keeps both a message of its own and the original cause.
		super(message, cause);
	}

	/**
	 * Creates a new exception with a cause.
	 */
	public WebSocketException(Exception cause) {
		// Wraps IO errors from socket setup, the handshake and the Receiver. Without a message of
		// its own, getMessage returns the cause's toString().
		super(cause);
	}
	
	/**
	 * Instantiates a new exception without a message.
	 */
	public WebSocketException() {
		// ServerException() relies on this, so its message is null.
		super();
	}

}
