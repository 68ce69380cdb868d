package ej.websocket.frame;

import ej.websocket.CloseCodes;
import ej.websocket.Messages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A WebSocket frame, as defined in section 5.2 of RFC 6455: the FIN bit, the
 * RSV bits, the opcode, the mask bit and masking key, and the payload.
 */
public class RawFrame {

	/**
	 * The largest payload of a control frame, and of a frame whose length fits
	 * in the first length field.
	 */
	private static final int MAX_SHORT_LENGTH = 125;

	/**
	 * fin and rsv are not final because append replaces or merges them.
	 */
	private byte fin;
	private byte rsv;
	private final int opcode;
	/**
	 * The masking key, null when the frame is not masked.
	 */
	private byte[] maskingKey;
	/**
	 * The application data, unmasked.
	 */
	private byte[] data;

	/**
	 * Creates a frame.
	 *
	 * @param fin
	 *            1 for the final fragment of a message, 0 otherwise
	 * @param rsv
	 *            the three RSV bits
	 * @param opcode
	 *            the opcode
	 * @param maskingKey
	 *            the four bytes of the masking key, or null if the frame is not
	 *            masked
	 * @param data
	 *            the application data, unmasked
	 */
	RawFrame(int fin, int rsv, int opcode, byte[] maskingKey, byte[] data) {
		this.fin = (byte) fin;
		this.rsv = (byte) rsv;
		this.opcode = opcode;
		this.maskingKey = maskingKey;
		this.data = data;
	}

	public byte getFIN() {
		return fin;
	}

	public byte getRSV() {
		return rsv;
	}

	public int getOpcode() {
		return opcode;
	}

	public boolean isMasked() {
		return maskingKey != null;
	}

	public int getLength() {
		return data.length;
	}

	/**
	 * Gets the payload.
	 *
	 * @param unmasked
	 *            true to get the application data, false to get the payload as
	 *            it goes on the wire (masked when the frame is masked)
	 * @return the payload
	 */
	public byte[] getPayload(boolean unmasked) {
		// XOR with the key is its own inverse, so masking the unmasked data again gives the wire
		// bytes back.
		return unmasked ? data : mask(maskingKey, data);
	}

	/**
	 * Adds the payload of a continuation frame to this one, and takes its FIN
	 * bit.
	 *
	 * @param frame
	 *            the continuation frame
	 */
	public void append(RawFrame frame) {
		byte[] joined = Arrays.copyOf(data, data.length + frame.data.length);
		System.arraycopy(frame.data, 0, joined, data.length, frame.data.length);
		data = joined;
		// The opcode stays that of the first fragment. The RSV bits set in any fragment stay set.
		fin = frame.fin;
		rsv |= frame.rsv;
		// The first key seen is kept. The data are already unmasked, so the key only matters for
		// isMasked and getBytes.
		if (maskingKey == null) {
			maskingKey = frame.maskingKey;
		}
	}

	/**
	 * @return the frame as it goes on the wire
	 */
	public byte[] getBytes() {
		int length = data.length;
		// Up to 125 bytes need no extended length, 126 to 65535 take 2 bytes, and 65536 or more
		// take 8.
		int extendedLength = length > 0xFFFF ? 8 : length > MAX_SHORT_LENGTH ? 2 : 0;
		int offset = 2 + extendedLength;
		byte[] bytes = new byte[offset + (isMasked() ? 4 : 0) + length];
		// fin must be 0 or 1, rsv 0 to 7 and opcode 0 to 15, or the fields overlap.
		bytes[0] = (byte) (fin << 7 | rsv << 4 | opcode);
		bytes[1] = (byte) (extendedLength == 8 ? 127 : extendedLength == 2 ? 126 : length);
		for (int i = 0; i < extendedLength; i++) {
			// The last byte is written first: 126 bytes give bytes[2] = 0 and bytes[3] = 126. The
			// long cast makes shifts of 32 and more give 0 instead of wrapping around.
			bytes[offset - 1 - i] = (byte) ((long) length >> (8 * i));
		}
		if (isMasked()) {
			bytes[1] |= 0x80;
			System.arraycopy(maskingKey, 0, bytes, offset, 4);
			offset += 4;
		}
		System.arraycopy(getPayload(false), 0, bytes, offset, length);
		return bytes;
	}

	/**
	 * Checks the frame against the rules of RFC 6455 that do not depend on the
	 * frames around it. Unknown opcodes are not checked here.
	 *
	 * @return false if a control frame is longer than 125 bytes or is not final
	 * @throws UnsupportedEncodingException
	 *             if the payload of a text frame, or the reason of a close
	 *             frame, is not valid UTF-8
	 * @throws IOException
	 *             if a close frame carries a code that can't be used in a close
	 *             frame
	 */
	public boolean isValid() throws IOException {
		// Opcodes 8 and above are control frames.
		if (opcode >= 8) {
			if (data.length > MAX_SHORT_LENGTH) {
				Messages.LOGGER.log('W', Messages.CATEGORY, Messages.INVALID_LENGTH, new Object[] { this });
				return false;
			}
			if (fin != 1) {
				Messages.LOGGER.log('W', Messages.CATEGORY, Messages.NOT_FIN, new Object[] { this });
				return false;
			}
			// Only a close payload holding both code bytes is checked.
			if (opcode == 8 && data.length >= 2) {
				int code = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
				if (!CloseCodes.canBeUsedInCloseFrame(code)) {
					throw new IOException(
							Messages.BUILDER.buildMessage('S', Messages.CATEGORY, Messages.INVALID_CLOSE_CODE, code));
				}
				checkUTF8(2);
			}
		} else if (opcode == 1) {
			checkUTF8(0);
		}
		return true;
	}

	private void checkUTF8(int offset) throws UnsupportedEncodingException {
		try {
			// A new decoder reports malformed input instead of replacing it, as new String would.
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data, offset, data.length - offset));
		} catch (CharacterCodingException e) {
			throw new UnsupportedEncodingException(
					Messages.BUILDER.buildMessage('S', Messages.CATEGORY, Messages.INVALID_UTF8));
		}
	}

	/**
	 * Masks or unmasks bytes, as defined in section 5.3 of RFC 6455.
	 *
	 * @param maskingKey
	 *            the masking key, or null to leave the bytes as they are
	 * @param bytes
	 *            the bytes to mask or unmask
	 * @return the masked or unmasked bytes
	 */
	static byte[] mask(byte[] maskingKey, byte[] bytes) {
		if (maskingKey == null) {
			// With no key, the same array is returned, not a copy.
			return bytes;
		}
		byte[] masked = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Byte i takes key byte i mod 4, so byte 5 takes key byte 1.
			masked[i] = (byte) (bytes[i] ^ maskingKey[i % 4]);
		}
		return masked;
	}
}
