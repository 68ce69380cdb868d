package ej.websocket;

/**
 * This interface should be implemented by classes that would like to react to
 * WebSocket events : open/close/error/messages.
 */
public interface Endpoint {

	/**
	 * Whenever a binary message (an assemblage of fragmented frames is
	 * considered a single message) is received, this method is called.
	 * <p>
	 * User logic is to be implemented in this method. The message does not have
	 * to send a response.
	 *
	 * @param ws
	 *            WebSocket on which the message is received.
	 * @param binaryMessage
	 *            The payload of the message received.
	 * @return a response. It might be null if there is no response to give.
	 */
	public byte[] onBinaryMessage(WebSocket ws, byte[] binaryMessage);

	/**
	 * When the WebSocket is closed, whether the closing handshake completed or
	 * not, this method is called.
	 * <p>
	 * User logic is to be implemented in this method.
	 *
	 * @param ws
	 *            the WebSocket that closed
	 * @param reason
	 *            reason and code defining the close. If the connection was
	 *            closed without receiving a close frame, then the code will be
	 *            1006 ('connection closed abnormally') and the reason will be
	 *            empty.
	 */
	public void onClose(WebSocket ws, ReasonForClosure reason);

	/**
	 * Whenever an exception happens during receiving, handling, sending or
	 * connecting, this method is called.
	 * {@link #onClose(WebSocket, ReasonForClosure)} will be raised after error
	 * handling is done, should the connection be closed.
	 * <p>
	 * User logic is to be implemented in this method.
	 *
	 * @param ws
	 *            WebSocket on which the error happens.
	 * @param error
	 *            The error encountered.
	 */
	public void onError(WebSocket ws, Throwable error);

	/**
	 * When the handshake phase completed and the WebSocket was opened, this
	 * method is called.
	 * <p>
	 * User logic is to be implemented in this method.
	 *
	 * @param ws
	 *            the WebSocket that opened.
	 */
	public void onOpen(WebSocket ws);

	/**
	 * Whenever a pong frame has been received. This method is called.
	 *
	 * The content of a pong frame might be:
	 * <ul>
	 * <li>a reply to a previous ping frame sent from this host,
	 * <li>completely missing.
	 * </ul>
	 * User logic is to be implemented in this method.
	 *
	 * @param pongPayload
	 *            Empty Byte array if the received pong frame was empty.
	 */
	public void onPong(byte[] pongPayload);

	/**
	 * Whenever a ping frame has been received. This method is called after the
	 * SDK has responded to the ping request.
	 *
	 * The content of a ping frame might be completely missing. In such case an
	 * empty byte array will be received.
	 * <p>
	 * User logic is to be implemented in this method.
	 *
	 * @param pingPayload
	 *            Empty Byte array if the received ping frame was empty.
	 */
	public void onPing(byte[] pingPayload);

	/**
	 * Whenever a textMessage (an assemblage of fragmented frames is considered
	 * a single message) is received, this method is called.
	 * <p>
	 * User logic is to be implemented in this method.
	 *
	 * @param ws
	 *            WebSocket on which the message is received.
	 * @param textMessage
	 *            The payload of the message received.
	 * @return a response. It might be null if there is no response to give.
	 */
	public String onTextMessage(WebSocket ws, String textMessage);

}
