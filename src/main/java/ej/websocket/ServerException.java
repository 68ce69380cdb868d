package ej.websocket;

/**
 * Thrown when the server's response to the opening handshake is not valid.
 *
 * @see WebSocket#connect()
 *
 */
public class ServerException extends WebSocketException {

	/**
	 * This stays 0 until set. performOpeningHandshake copies the response status here, which can
	 * be 101 when only a header check failed.
	 */
	private int httpStatusCode = 0;

	private static final long serialVersionUID = 6104834258602150240L;

	/**
	 * Instantiates a new exception with a message.
	 *
	 * @param message
	 *            the message
	 */
	public ServerException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new exception without a message.
	 */
	public ServerException() {
		super();
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}
}
