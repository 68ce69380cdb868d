package ej.websocket;

import ej.websocket.frame.FrameScanner;
import ej.websocket.frame.RawFrame;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * Receiver is to be used as a thread.
 *
 * <p>
 * Note that the receiver will terminate itself when there is an error. On
 * errors while the connection is open, it calls
 * {@link Endpoint#onClose(WebSocket, ReasonForClosure)}.
 *
 * @see Runnable
 */
class Receiver implements Runnable {

	/**
	 * The parent WebSocket which owns the parser and endpoint.
	 */
	private final WebSocket ws;
	/**
	 * The Receiver is created after the handshake, so the stream already sits at the first frame.
	 */
	private final FrameScanner scanner;

	Receiver(WebSocket ws) {
		this.ws = ws;
		this.scanner = new FrameScanner(ws.getInputStream());
	}

	@Override
	public void run() {
		Messages.LOGGER.log('F', Messages.CATEGORY, Messages.RECEIVER_START, new Object[] {this});
		RawFrame fullFrame = null;
		try {
			// The loop ends only when the state is CLOSED, or when an exception is raised. Closing
			// the streams makes a blocked getFrame throw.
			while (ws.getCurrentState() != ConnectionStates.CLOSED) {
				boolean isComplete = true;
				RawFrame f = scanner.getFrame();
				Messages.LOGGER.log('G', Messages.CATEGORY, Messages.RECEIVER_FRAME_RECEIVED, new Object[] {this});
				// With FIN 0, a frame with a non-zero opcode starts a message, and an opcode 0
				// frame continues the pending one. Both are buffered. Any other FIN 0 combination
				// keeps isComplete true and is handled as a single frame.
				switch (f.getFIN()) {
				case 0:
					// receiving a fragmented frame:
					if (fullFrame == null && f.getOpcode() != 0) {
						// first part:
						fullFrame = f;
						isComplete = false;
					} else if (fullFrame != null && f.getOpcode() == 0) {
						// part of a fragmented part:
						fullFrame.append(f);
						isComplete = false;
					}
					break;
				case 1:
					// With FIN 1 while a message is pending, opcode 0 completes it. A close, ping
					// or pong frame is handled at once and the partial message stays pending. Any
					// other opcode ends the receiver with an error.
					if (fullFrame != null) {
						if (f.getOpcode() == 0) {
							// last part of the frame
							fullFrame.append(f);
							// The assembled message keeps the opcode of its first fragment.
							f = fullFrame;
							fullFrame = null;
						} else if (f.getOpcode() == 8 || f.getOpcode() == 9
								|| f.getOpcode() == 10) {
							// Close frames, Ping and Pong can be in the middle
							// of a fragmented frame!
						} else {
							throw new IOException(Messages.BUILDER.buildMessage('S', Messages.CATEGORY,
									Messages.INVALID_SEQUENCE));
						}
					}
					break;
				}
				if (isComplete) {
					handleFrame(f);
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop. The receiver is not restarted.
			handleError(e);
		}
		Messages.LOGGER.log('F', Messages.CATEGORY, Messages.RECEIVER_TERMINATED, new Object[] {this});
	}

	private void handleError(Exception e) {
		// Receiving Error :
		if (ws.getCurrentState() == ConnectionStates.OPEN) {
			Messages.LOGGER.log('S', Messages.CATEGORY, Messages.ERROR_UNKNOWN, e, new Object[] {this});

			WebSocketException wse = new WebSocketException(e);
			ws.getEndpoint().onError(ws, wse);
			ws.getEndpoint().onClose(ws, new ReasonForClosure(CloseCodes.CONNECTION_CLOSED_ABNORMALLY, null));
		} else {
			Messages.LOGGER.log('F', Messages.CATEGORY, Messages.TIMEOUT, e, new Object[] {this});
		}
		// Runs in every case, so the socket is released and the state becomes CLOSED.
		ws.closeUnderlyingTCPConnection();
	}

	/**
	 * Validates and manages the frames.
	 * <ul>
	 * <li>Validates frames. Frames with UTF-8 errors will generate a close
	 * frame.</li>
	 * <li>Manages frames with Ping and Close opcode.</li>
	 * <li>Calls corresponding {@link Endpoint} methods.</li>
	 * </ul>
	 *
	 * @param f
	 *            the frame to handle
	 * @throws IOException
	 * @throws WebSocketException
	 */
	private void handleFrame(RawFrame f) throws IOException, WebSocketException {
		// An invalid frame has already triggered a close frame in validate and is dropped.
		if (validate(f)) {
			try {
				handle(f);
			} catch (IllegalStateException e) {
				/*
				 * Either send* or pong has been called while the
				 * WebSocket isn't in open state
				 */
				Messages.LOGGER.log('I', Messages.CATEGORY, Messages.VALID_PACKET_CONNECTION_CLOSED, e, new Object[] {this});
			}
		} else {
			Messages.LOGGER.log('W', Messages.CATEGORY, Messages.INVALID_FRAME, new Object[] {this});
		}
	}

	/**
	 * Handle a single frame.
	 *
	 * @param f
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws WebSocketException
	 */
	private void handle(RawFrame f) throws IOException, IllegalStateException, WebSocketException {
		switch (f.getOpcode()) {
		case 1: // text
			Messages.LOGGER.log('G', Messages.CATEGORY, Messages.RECEIVED_TEXT_FRAME, new Object[] {this});
			String text = new String(f.getPayload(true), StandardCharsets.UTF_8);
			String response = ws.getEndpoint().onTextMessage(ws, text);
			if (response != null) {
				ws.sendText(response);
			}
			break;
		case 2: // binary
			Messages.LOGGER.log('G', Messages.CATEGORY, Messages.RECEIVED_BINARY_FRAME, new Object[] {this});
			byte[] binary = f.getPayload(true);
			byte[] binaryResponse = ws.getEndpoint().onBinaryMessage(ws, binary);
			if (binaryResponse != null) {
				ws.sendBinary(binaryResponse);
			}
			break;
		case 8: // close
			Messages.LOGGER.log('G', Messages.CATEGORY, Messages.RECEIVED_CLOSE_FRAME, new Object[] {this});
			// With no payload, the code is 1005 and the reason is empty.
			ReasonForClosure reasonForClosure = new ReasonForClosure(CloseCodes.NO_STATUS_PROVIDED, null);
			if (f.getLength() != 0) {
				byte[] payload = f.getPayload(true);
				// A one-byte payload is treated as a protocol error (1002).
				if (payload.length >= 2) {
					// get close code:
					int msb = payload[0] & 0xFF;
					int lsb = payload[1] & 0xFF;
					// The code is big-endian. Bytes 0x03 0xE8 give 3 * 256 + 232 = 1000.
					int code = (msb << 8) + lsb;
					// the reason
					String reason = new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8);
					reasonForClosure.setCode(code);
					reasonForClosure.setReason(reason);
				} else {
					// a close payload must hold at least a two-byte close code
					reasonForClosure.setCode(CloseCodes.PROTOCOL_ERROR);
				}
			}

			// This uses the same monitor as close(), so a concurrent close() cannot slip in
			// between the state check and the reply.
			synchronized (ws) {
				// This side sent the close frame first, so the server's frame completes the
				// handshake. Marking the closer stops it from closing again or reporting 1006.
				if (ws.getCurrentState() == ConnectionStates.CLOSING) {
					// The closing handshake started by this side is complete.
					OnTimeOutCloser closer = ws.getOnTimeOutCloser();
					// In CLOSING, close() has already created the closer.
					synchronized (closer) {
						ws.closeUnderlyingTCPConnection();
						closer.setClosed(true);
					}

				} else {
					// The server started the close. Its code and reason are echoed back, then TCP
					// is dropped.
					ws.respondToClosingHandshake(reasonForClosure);// response
				}
			}

			// In both cases, the endpoint receives the code and reason the server sent.
			ws.getEndpoint().onClose(ws, reasonForClosure);
			break;
		case 9: // ping
			Messages.LOGGER.log('G', Messages.CATEGORY, Messages.RECEIVED_PING_FRAME, new Object[] {this});
			// The pong is sent before onPing, as the Endpoint contract states.
			ws.pong(f.getPayload(true));
			ws.getEndpoint().onPing(f.getPayload(true));
			break;
		case 10: // pong
			Messages.LOGGER.log('G', Messages.CATEGORY, Messages.RECEIVED_PONG_FRAME, new Object[] {this});
			/*
			 * The SDK can't tell apart an normal and empty pong frame, so the
			 * payload is handed to the user.
			 */
			ws.getEndpoint().onPong(f.getPayload(true));
			break;
		default:
			Messages.LOGGER.log('S', Messages.CATEGORY, Messages.OPCODE_NOT_MANAGED, new Object[] {this});
			// The exception reaches run(), which ends the receiver through handleError.
			throw new WebSocketException(Messages.BUILDER.buildMessage('S', Messages.CATEGORY, Messages.OPCODE_NOT_MANAGED));
		}
	}

	/**
	 * Validate the raw frame. The frame must not be masked, no RSV set. So, the
	 * only headers to be considered to verify a raw frames is the length and
	 * opcode value number.
	 *
	 * @param f
	 * @return true if is a valid
	 * @throws IOException
	 */
	private boolean validate(RawFrame f) throws IOException {
		// isValid reports invalid UTF-8 through UnsupportedEncodingException, which maps to 1007.
		// Other IO errors map to 1002.
		try {
			if (!f.isValid()) {
				// close() sends a close frame and starts the timer. The receiver keeps reading for
				// the server's reply.
				ws.close(new ReasonForClosure(CloseCodes.PROTOCOL_ERROR, null));
				return false;
			}
		} catch (UnsupportedEncodingException e) {
			Messages.LOGGER.log('F', Messages.CATEGORY, Messages.INVALID_UTF8, e, new Object[] {this});
			ws.close(new ReasonForClosure(CloseCodes.RECEIVED_INCONSISTENT_DATA, e.getMessage()));
			return false;
		} catch (IOException e) {
			Messages.LOGGER.log('F', Messages.CATEGORY, Messages.ERROR_UNKNOWN, e, new Object[] {this});
			ws.close(new ReasonForClosure(CloseCodes.PROTOCOL_ERROR, e.getMessage()));
			return false;
		}

		// RSV must be all 0 when negociation extensions are not used.
		if (f.getRSV() != 0) {
			ws.close(new ReasonForClosure(CloseCodes.PROTOCOL_ERROR, null));
			return false;
		}

		// Masked frames are not supported.
		if (f.isMasked()) {
			// This is not caught in handleFrame, so it ends the receiver through run().
			throw new UnsupportedOperationException(Messages.BUILDER.buildMessage('S', Messages.CATEGORY,
					Messages.UNSUPPORTED_MASKED));
		}
		return true;
	}
}
