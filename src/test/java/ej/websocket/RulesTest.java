/*
 * Checks the frame and handshake layers without a network. Frames built by ClientFrameBuilder are
 * turned into bytes with getBytes and read back through FrameScanner, so both ends of the wire
 * format are checked against each other. Hand-written byte sequences are scanned and judged by
 * isValid, close codes are probed at the edges of what CloseCodes accepts, and HttpResponse parses
 * a response held in memory.
 */
package ej.websocket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.jupiter.api.Test;

import ej.websocket.frame.ClientFrameBuilder;
import ej.websocket.frame.FrameScanner;
import ej.websocket.frame.RawFrame;
import ej.websocket.http.HttpResponse;

/**
 * The rules that the jobs rest on: frames, close codes and the handshake
 * response.
 */
class RulesTest {

	/**
	 * Takes ints so that header bytes above 127, such as 0x88, can be written without casts; each
	 * value keeps only its low eight bits.
	 */
	private static RawFrame scan(int... bytes) throws IOException {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			b[i] = (byte) bytes[i];
		}
		// A new scanner reads just the first frame of the array and ignores any bytes after it.
		return new FrameScanner(new ByteArrayInputStream(b)).getFrame();
	}

	@Test
	void lengthsAndMasking() throws IOException {
		// Each length takes a different branch of getBytes: 125 fits in the seven-bit field, 126
		// is the first to need the two-byte extension, and 65536 is above 0xFFFF, so it needs the
		// eight-byte one.
		for (int length : new int[] { 125, 126, 65536 }) {
			byte[] payload = new byte[length];
			// Seeding with the length gives the same payload on every run.
			new Random(length).nextBytes(payload);
			byte[] bytes = new ClientFrameBuilder().buildBinaryFrame(payload).getBytes();
			// 0x82 is FIN set, RSV bits clear and opcode 2, binary.
			assertEquals(0x82, bytes[0] & 0xFF);
			int extended = length == 125 ? 0 : length == 126 ? 2 : 8;
			// The high bit is the mask bit, set on every client frame; the low seven bits hold the
			// length or the marker 126 or 127.
			assertEquals(0x80 | (extended == 0 ? 125 : extended == 2 ? 126 : 127), bytes[1] & 0xFF);
			// getShort is signed, but 126 fits; for 65536 the eight bytes read as the long 65536.
			assertEquals(length, extended == 2 ? ByteBuffer.wrap(bytes, 2, 2).getShort()
					: extended == 8 ? ByteBuffer.wrap(bytes, 2, 8).getLong() : length);
			// Two header bytes, then the extension, then the four key bytes; for a length of 126
			// the key starts at 4 and the payload at 2 + 2 + 4 = 8.
			int offset = 2 + extended + 4;
			assertEquals(offset + length, bytes.length);
			for (int i = 0; i < length; i++) {
				// Each wire byte is the payload byte XORed with key byte i mod 4; for i = 5 that
				// is the second key byte.
				assertEquals(payload[i] ^ bytes[offset - 4 + i % 4], bytes[offset + i]);
			}
			RawFrame frame = new FrameScanner(new ByteArrayInputStream(bytes)).getFrame();
			assertTrue(frame.isMasked());
			assertArrayEquals(payload, frame.getPayload(true));
		}
		// the stream ends within a frame; a 64-bit length that does not fit in an array
		assertThrows(IOException.class, () -> scan(0x81, 5, 'a'));
		// The eight length bytes give 4294967296, above Integer.MAX_VALUE, so getFrame throws
		// before it allocates the payload.
		assertThrows(IOException.class, () -> scan(0x82, 127, 0, 0, 0, 1, 0, 0, 0, 0));
	}

	@Test
	void closeFrames() throws IOException {
		ClientFrameBuilder builder = new ClientFrameBuilder();
		RawFrame frame = scanBuilt(builder.buildCloseFrame(new ReasonForClosure(CloseCodes.NORMAL_CLOSURE, "bye")));
		// The code goes high byte first: 0x03E8 is 1000, then the reason follows in UTF-8.
		assertArrayEquals(new byte[] { 0x03, (byte) 0xE8, 'b', 'y', 'e' }, frame.getPayload(true));
		// This code is refused by canBeUsedInCloseFrame, so the builder sends an empty payload and
		// drops the reason.
		frame = scanBuilt(builder.buildCloseFrame(new ReasonForClosure(CloseCodes.NO_STATUS_PROVIDED, "x")));
		assertEquals(0, frame.getLength());

		assertTrue(CloseCodes.canBeUsedInCloseFrame(1000));
		assertTrue(CloseCodes.canBeUsedInCloseFrame(1003));
		assertTrue(CloseCodes.canBeUsedInCloseFrame(1007));
		assertTrue(CloseCodes.canBeUsedInCloseFrame(1011));
		assertTrue(CloseCodes.canBeUsedInCloseFrame(4999));
		// 999 and 5000 lie just outside the span that the accepted 1000 and 4999 bound.
		for (int code : new int[] { 999, 1004, 1005, 1006, 1015, 2999, 5000 }) {
			assertFalse(CloseCodes.canBeUsedInCloseFrame(code), String.valueOf(code));
		}
	}

	/**
	 * Round-trips a built frame through getBytes and getFrame, as a server would receive it.
	 */
	private static RawFrame scanBuilt(RawFrame frame) throws IOException {
		return new FrameScanner(new ByteArrayInputStream(frame.getBytes())).getFrame();
	}

	@Test
	void validity() throws IOException {
		assertTrue(scan(0x88, 5, 0x03, 0xE8, 'b', 'y', 'e').isValid());
		// a control frame longer than 125 bytes, or not final
		int[] longPing = new int[4 + 126];
		// A final ping whose two-byte length is 0x007E, 126 bytes, one more than a control frame
		// may carry; the zeros of the array serve as its payload.
		longPing[0] = 0x89;
		longPing[1] = 126;
		longPing[3] = 126;
		assertFalse(scan(longPing).isValid());
		// 0x09 is a ping with FIN clear, which a control frame may not have.
		assertFalse(scan(0x09, 0).isValid());
		// text, or a close reason, that is not UTF-8
		assertThrows(UnsupportedEncodingException.class, () -> scan(0x81, 2, 0xC3, 0x28).isValid());
		// The code 1000 passes, then checkUTF8(2) meets 0xFF, which never appears in UTF-8.
		assertThrows(UnsupportedEncodingException.class, () -> scan(0x88, 3, 0x03, 0xE8, 0xFF).isValid());
		// a close code that can't be used in a close frame
		assertEquals(IOException.class, assertThrows(IOException.class, () -> scan(0x88, 2, 0x03, 0xED).isValid())
				.getClass());
	}

	@Test
	void handshakeResponse() throws IOException {
		InputStream in = new ByteArrayInputStream(
				"HTTP/1.1 101 Switching Protocols\r\nupgrade:  websocket \r\n\r\n!".getBytes());
		HttpResponse response = new HttpResponse(in);
		assertEquals(101, response.getStatusLine().getStatusCode());
		// The name is matched without regard to case, and the value loses the spaces around it.
		assertEquals("websocket", response.getHeader("Upgrade").getValue());
		assertNull(response.getHeader("Connection"));
		// readLine reads one byte at a time, so the byte after the empty line is still in the
		// stream.
		assertEquals('!', in.read(), "the bytes after the empty line are left to the receiver");

		// The stream ends before the empty line, so readLine reads -1 and throws.
		assertThrows(IOException.class, () -> new HttpResponse(new ByteArrayInputStream("HTTP/1.1 101 OK\r\n".getBytes())));
		// HTTP/1.0 fails the version check although the response is complete.
		assertThrows(IOException.class, () -> new HttpResponse(new ByteArrayInputStream("HTTP/1.0 200 OK\r\n\r\n".getBytes())));
	}
}
