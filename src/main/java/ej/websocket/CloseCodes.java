package ej.websocket;

/**
 * This class defines many of the closing codes defined for close frames. The
 * remark "Reserved" before close code informs on whether it could be used in
 * a close frame.
 * <ul>
 * <li>Between 0-999. They may not be used.
 * <li>Between 1000-2999. They are reserved to be defined by the WebSocket
 * protocol. But some of them are not valid in close frames (see
 * {@link #canBeUsedInCloseFrame(int)}).
 * <li>3000-4999. They are reserved for libraries, frameworks, and
 * applications.
 * <li>&ge;5000. They should not be sent or received in close frame into the
 * WebSocket protocol.
 * </ul>
 * See <a
 * href="https://www.iana.org/assignments/websocket/websocket.xhtml">WebSocket
 * Close Code Number Registry</a> for information on reserved.
 */
public final class CloseCodes {

	/**
	 * Only static members are used, so no instance is ever needed.
	 */
	private CloseCodes() {
		// do not instantiate.
	}

	/**
	 * The purpose for which the connection was established has been fulfilled.
	 */
	public static final int NORMAL_CLOSURE = 1000;
	/**
	 * Indicates that an endpoint is "going away", such as a server going down or
	 * a browser having gone away.
	 */
	public static final int GOING_AWAY = NORMAL_CLOSURE + 1;
	/**
	 * Indicates that an endpoint is terminating the connection due to a protocol
	 * error.
	 */
	public static final int PROTOCOL_ERROR = NORMAL_CLOSURE + 2;
	/**
	 * Indicates that an endpoint is terminating the connection because it has
	 * received a type of data it cannot accept (e.g., an endpoint that
	 * understands only text data MAY send this if it receives a binary
	 * message).
	 */
	public static final int INVALID_INCOMING_DATA_TYPE = NORMAL_CLOSURE + 3;
	/**
	 * Reserved. The specific meaning might be defined in the future.
	 */
	public static final int RESERVED_1004 = NORMAL_CLOSURE + 4;
	/**
	 * No status code was actually present.
	 */
	public static final int NO_STATUS_PROVIDED = NORMAL_CLOSURE + 5;
	/**
	 * Connection was closed abnormally (that is, with no close frame being sent)
	 * when a status code is expected.
	 */
	public static final int CONNECTION_CLOSED_ABNORMALLY = NORMAL_CLOSURE + 6;
	/**
	 * An endpoint is terminating the connection because it has received data
	 * within a message that was not consistent with the type of the message
	 * (e.g., non-UTF-8 [RFC3629] data within a text message).
	 */
	public static final int RECEIVED_INCONSISTENT_DATA = NORMAL_CLOSURE + 7;
	/**
	 * An endpoint is terminating the connection because it has received a
	 * message that violates its policy. This is a generic status code that can
	 * be returned when there is no other more suitable status code (e.g., 1003
	 * or 1009) or if there is a need to hide specific details about the policy.
	 */
	public static final int POLICY_VIOLATION = NORMAL_CLOSURE + 8;
	/**
	 * An endpoint is terminating the connection because it has received a
	 * message that is too big for it to process (see 5.4 at <a
	 * href=
	 * "https://tools.ietf.org/html/rfc6455">https://tools.ietf.org/html/rfc6455</a>
	 * about fragmentation).
	 */
	public static final int MESSAGE_TO_BIG = NORMAL_CLOSURE + 9;
	/**
	 * An endpoint (client) is terminating the connection because it has
	 * expected the server to negotiate one or more extension, but the server
	 * didn't return them in the response message of the WebSocket handshake. The
	 * list of extensions that are needed SHOULD appear in the /reason/ part of
	 * the Close frame. Note that this status code is not used by the server,
	 * because it can fail the WebSocket handshake instead.
	 */
	public static final int CLIENT_EXPECTED_EXTENSIONS_FROM_SERVER = NORMAL_CLOSURE + 10;
	/**
	 * A server is terminating the connection because it encountered an
	 * unexpected condition that prevented it from fulfilling the request.
	 */
	public static final int SERVER_CANNOT_FULFILL_REQUEST = NORMAL_CLOSURE + 11;
	/**
	 * Reserved. The connection was closed due to a failure to perform a TLS
	 * handshake (e.g., the server certificate can't be verified). The
	 * application should not send it.
	 */
	public static final int TLS_HANDSHAKE_FAILED = NORMAL_CLOSURE + 15;

	/**
	 * Tells whether a close code is not reserved and can be used in a CLOSE
	 * frame.
	 *
	 * @param closeCode
	 *            the close code to check
	 * @return true if the close code can be used in a close frame
	 */
	public static boolean canBeUsedInCloseFrame(int closeCode) {
		// Codes 0 to 999 are not allowed in a close frame.
		boolean isInvalid = closeCode >= 0 && closeCode < NORMAL_CLOSURE;
		// Within 1000 to 2999, only 1000 to 1003 and 1007 to 1011 pass. For example, 1005 is above
		// 1003 and below 1007, so it is rejected. 1015 and 1012 to 2999 are above 1011, so they
		// are rejected too.
		isInvalid |= closeCode >= NORMAL_CLOSURE && //
				closeCode <= 2999 && //
				closeCode > INVALID_INCOMING_DATA_TYPE //
				&& (closeCode < RECEIVED_INCONSISTENT_DATA || closeCode > SERVER_CANNOT_FULFILL_REQUEST); //
		// Values from 3000 to 4999 match none of the clauses and are accepted.
		isInvalid |= closeCode >= 5000;
		return !isInvalid;
	}
}
