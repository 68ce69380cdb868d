package ej.websocket.frame;

import ej.websocket.CloseCodes;
import ej.websocket.ReasonForClosure;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Builds the frames that a client sends: each one final and masked with a new
 * random key, as section 5.3 of RFC 6455 asks.
 */
public class ClientFrameBuilder {

	private static final int OPCODE_TEXT = 1;
	private static final int OPCODE_BINARY = 2;
	private static final int OPCODE_CLOSE = 8;
	private static final int OPCODE_PING = 9;
	private static final int OPCODE_PONG = 10;

	/**
	 * Each frame gets a new key from a SecureRandom, since RFC 6455 asks that masking keys not be
	 * predictable.
	 */
	private final Random random = new SecureRandom();

	public RawFrame buildTextFrame(String text) {
		return build(OPCODE_TEXT, text.getBytes(StandardCharsets.UTF_8));
	}

	public RawFrame buildBinaryFrame(byte[] binary) {
		return build(OPCODE_BINARY, binary);
	}

	/**
	 * Builds a close frame: the code on two bytes, then the reason in UTF-8. A
	 * code that can't be used in a close frame gives an empty payload.
	 *
	 * @param reasonForClosure
	 *            the code and reason
	 * @return the frame
	 */
	public RawFrame buildCloseFrame(ReasonForClosure reasonForClosure) {
		int code = reasonForClosure.getCloseCode();
		if (!CloseCodes.canBeUsedInCloseFrame(code)) {
			// Codes such as 1005 must not go on the wire, so the frame carries neither a code nor
			// the reason.
			return build(OPCODE_CLOSE, null);
		}
		byte[] reason = reasonForClosure.getCloseReason().getBytes(StandardCharsets.UTF_8);
		byte[] payload = new byte[2 + reason.length];
		// The code goes big-endian, so 1000 gives 0x03 then 0xE8. The cast keeps the low 8 bits of
		// each.
		payload[0] = (byte) (code >> 8);
		payload[1] = (byte) code;
		System.arraycopy(reason, 0, payload, 2, reason.length);
		return build(OPCODE_CLOSE, payload);
	}

	public RawFrame buildPingFrame(byte[] payload) {
		return build(OPCODE_PING, payload);
	}

	public RawFrame buildPongFrame(byte[] payload) {
		return build(OPCODE_PONG, payload);
	}

	/**
	 * @param payload
	 *            the payload, null for an empty one
	 */
	private RawFrame build(int opcode, byte[] payload) {
		byte[] maskingKey = new byte[4];
		random.nextBytes(maskingKey);
		// FIN is 1 and RSV is 0, so these frames are never fragments. A null payload becomes an
		// empty array, so the frame never holds null.
		return new RawFrame(1, 0, opcode, maskingKey, payload == null ? new byte[0] : payload);
	}
}
