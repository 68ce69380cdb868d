package ej.websocket;

import ej.util.message.MessageBuilder;
import ej.util.message.MessageLogger;
import ej.util.message.basic.BasicMessageBuilder;
import ej.util.message.basic.BasicMessageLogger;
import ej.util.message.basic.OffMessageLogger;

/**
 * This class defines the different identification code and strings for the
 * logging of the library.
 */
public final class Messages {

	/**
	 * Identification code of an unknown exception
	 */
	public static final int ERROR_UNKNOWN = -255;
	/**
	 * Identification code of an opcode not managed by the SDK.
	 * Includes: Non-Control and Control Frames as defined in Websocket RFC.
	 */
	public static final int OPCODE_NOT_MANAGED = -1;
	/**
	 * Negative codes identify errors. Zero and positive codes identify trace events.
	 */
	public static final int INVALID_UTF8 = -2;
	public static final int UNSUPPORTED_MASKED = -3;
	public static final int UNSUPPORTED_VERY_EXTENDED_LENGTH = -4;
	public static final int NOT_FIN = -5;
	public static final int INVALID_LENGTH = -6;
	public static final int INVALID_CLOSE_CODE = -7;
	/**
	 * The frames are being sent in invalid sequence.
	 */
	public static final int INVALID_SEQUENCE = -8;

	/**
	 * Each code must stay unique, because the code and CATEGORY are all that identify a message.
	 */
	public static final int TIMEOUT_START = 0;
	public static final int TIMEOUT_NORMAL_CLOSE = 1;
	public static final int TIMEOUT = 2;
	public static final int TIMEOUT_INTERRUPTED = 3;

	public static final int RECEIVER_START = 4;
	public static final int RECEIVER_FRAME_RECEIVED = 5;
	public static final int RECEIVER_TERMINATED = 6;
	/**
	 * The connection has been timed out by the {@link OnTimeOutCloser}, the
	 * {@link Receiver} is stopped.
	 */
	public static final int RECEIVER_TIMEOUT = 7;
	/**
	 * A valid frame was received but could not be handled because the
	 * connection is no longer open.
	 */
	public static final int VALID_PACKET_CONNECTION_CLOSED = 8;
	public static final int INVALID_FRAME = 9;
	public static final int RECEIVED_TEXT_FRAME = 10;
	public static final int RECEIVED_BINARY_FRAME = 11;
	public static final int RECEIVED_CLOSE_FRAME = 12;
	public static final int RECEIVED_PING_FRAME = 13;
	public static final int RECEIVED_PONG_FRAME = 14;
	public static final int CLOSE = 15;
	public static final int ALREADY_CLOSE = 16;
	public static final int SEND_TEXT = 17;
	public static final int SEND_BINARY = 18;
	public static final int PING = 19;
	public static final int PONG = 20;
	/**
	 * Responding to a received close frame.
	 */
	public static final int RESPOND_CLOSING = 21;
	/**
	 * Underlying TCP connection is being closed
	 */
	public static final int CLOSE_TCP = 22;
	/**
	 * When receiving a response to the opening handshake
	 * <ul>
	 * <li>RECEIVE</li>
	 * <li>HttpResponse</li>
	 * </ul>
	 */
	public static final int RECEIVE = 23;
	/**
	 * When performing hand shake.
	 */
	public static final int OPENING_HANDSHAKE = 24;

	public static final int SENDING = 25;

	public static final int INVALID_STATUS = 26;
	public static final int INVALID_UPGRADE = 27;
	public static final int INVALID_CONNECTION = 28;
	public static final int INVALID_SEC_WEBSOCKET_ACCEPT = 29;

	/**
	 * The category is the package name, "ej.websocket".
	 */
	public static final String CATEGORY = Messages.class.getPackage().getName();
	public static final MessageBuilder BUILDER = BasicMessageBuilder.INSTANCE;
	/**
	 * This is not final, so log(boolean) can swap it at run time. The static block sets it, so it
	 * is never null once the class is initialized.
	 */
	public static MessageLogger LOGGER;

	static {
		// Logging starts off. Call log(true) to turn it on.
		log(false);
	}

	private Messages() {
		// prevent instantiation
	}

	/**
	 * Turn on or off the logging
	 *
	 * @param log
	 *            true to turn the logging on, false to turn it off
	 */
	public static void log(boolean log) {
		if (log) {
			LOGGER = BasicMessageLogger.INSTANCE;
		} else {
			LOGGER = OffMessageLogger.INSTANCE;
		}
	}
}
