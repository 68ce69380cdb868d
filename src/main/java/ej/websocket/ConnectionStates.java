package ej.websocket;

/**
 * connect() only starts from NEW, so an instance can be connected only once.
 */
public enum ConnectionStates {
	/**
	 * The initial state, after construction and before connecting.
	 */
	NEW,
	/**
	 * While connecting and performing the opening handshake.
	 */
	CONNECTING,
	/**
	 * After a successful opening handshake.
	 */
	OPEN,
	/**
	 * After receiving a close message or having initiated one.
	 */
	CLOSING,
	/**
	 * After the connection was closed, whether it is initiated by the server or
	 * the client.
	 */
	CLOSED;
}
