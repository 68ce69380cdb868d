package ej.websocket.frame;

import ej.websocket.Messages;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the frames that come on a stream, one whole frame at a time.
 */
public class FrameScanner {

	private final DataInputStream is;

	/**
	 * @param is
	 *            the stream to read the frames from
	 */
	public FrameScanner(InputStream is) {
		this.is = new DataInputStream(is);
	}

	/**
	 * Blocks until a whole frame is read.
	 *
	 * @return the frame
	 * @throws IOException
	 *             if the stream ends or fails, or if the length of the payload
	 *             does not fit in an array
	 */
	public RawFrame getFrame() throws IOException {
		int b0 = is.readUnsignedByte();
		int b1 = is.readUnsignedByte();
		// A value of 0 to 125 is the length itself. 126 and 127 announce a 16-bit or 64-bit length
		// that follows.
		long length = b1 & 0x7F;
		if (length == 126) {
			length = is.readUnsignedShort();
		} else if (length == 127) {
			length = is.readLong();
			// readLong is signed. A negative length, or one above Integer.MAX_VALUE, can't size an
			// array, so it is refused before any allocation.
			if (length < 0 || length > Integer.MAX_VALUE) {
				throw new IOException(Messages.BUILDER.buildMessage('S', Messages.CATEGORY,
						Messages.UNSUPPORTED_VERY_EXTENDED_LENGTH, length));
			}
		}
		byte[] maskingKey = null;
		if ((b1 & 0x80) != 0) {
			maskingKey = new byte[4];
			is.readFully(maskingKey);
		}
		byte[] payload = new byte[(int) length];
		is.readFully(payload);
		// b0 is read unsigned, so b0 >> 7 is the FIN bit alone (0x81 >> 7 = 1). The payload is
		// unmasked here, so RawFrame holds application data.
		return new RawFrame(b0 >> 7, b0 >> 4 & 0x7, b0 & 0xF, maskingKey, RawFrame.mask(maskingKey, payload));
	}
}
