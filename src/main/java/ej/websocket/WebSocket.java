package ej.websocket;

import ej.websocket.frame.ClientFrameBuilder;
import ej.websocket.frame.RawFrame;
import ej.websocket.http.Header;
import ej.websocket.http.HttpResponse;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Random;

/**
 * <p>
 * This class encapsulates a web socket connection. It also contains all the
 * necessary methods and logic to deal with the web socket protocol. It is the
 * case for connecting, sending and receiving messages.
 *
 * <p>
 * This class plays the role of the client in the WebSocket protocol.
 *
 * <p>
 * In this library, to send and receive messages you should implement the
 * {@link Endpoint} interface.
 *
 * <p>
 * This class can be:
 * <ul>
 * <li>ended either server or client. A web socket close frame must be sent to
 * {@link #close()}, {@link #close(ReasonForClosure)},
 * {@link Endpoint#onClose(WebSocket, ReasonForClosure)} should be used to
 * reply.
 * <li>the underlying TCP connection closed by the server. The web socket tries
 * to close it cleanly as asked in the Web Socket Protocol.
 * <li>the underlying TCP connection closed abnormally by a network time out or
 * similar.
 * </ul>
 *
 *
 *
 */
public class WebSocket implements AutoCloseable {

	/**
	 * The end of a line read as define in the HTTP format in the RFC.
	 */
	private static final String HTTP_END_OF_LINE = "\r\n";

	/**
	 * The version indicated for the hand shaking.
	 */
	private static final String RFC_WEBSOCKET_VERSION = "13";

	/**
	 * The length of the nonce to be sent to the server, also known as the key to
	 * indicate in the header the websocket version to be used. The length is
	 * fixed for the 13 version.
	 */
	private static final int RFC_NONCE_KEY_LENGTH = 16;

	/**
	 * The GUID appended to the key to compute the Sec-WebSocket-Accept value.
	 */
	private static final String RFC_WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"; //$NON-NLS-1$

	// Connection management
	/**
	 * The buffered stream to read the incoming bytes from the underlying socket.
	 */
	private InputStream is;

	/**
	 * The underlying socket according to the uri.
	 */
	private Socket socket;

	/**
	 * The OutputStream to write the bytes on the underlying socket.
	 */
	private OutputStream os;

	/**
	 * Changed by the caller thread, the Receiver thread and the OnTimeOutCloser thread.
	 */
	private ConnectionStates currentState;

	// Associated objects
	private final WebSocketURI uri;
	private final Endpoint endpoint;
	private final ClientFrameBuilder frameBuilder;
	/**
	 * The {@link OnTimeOutCloser} scheduled by the last
	 * {@link #close(ReasonForClosure)} call. It is null as long as
	 * {@link #close(ReasonForClosure)} has not sent a close frame.
	 */
	private OnTimeOutCloser onTimeOutCloser;

	/**
	 * Create a new WebSocket to be used as a client.
	 *
	 * @param uri
	 *            the uri of the client to connect, can't be null
	 * @param endpoint
	 *            a class handling the logic of incoming and new outgoing text
	 *            frames
	 * @throws NullPointerException
	 *             if any of the parameters is null
	 */
	public WebSocket(WebSocketURI uri, Endpoint endpoint) throws NullPointerException {
		// Both arguments are checked before any field is set, so a failed construction leaves no
		// partial object.
		if (endpoint == null) {
			throw new NullPointerException();
		}
		if (uri == null) {
			throw new NullPointerException();
		}

		this.uri = uri;
		this.endpoint = endpoint;
		this.currentState = ConnectionStates.NEW;
		frameBuilder = new ClientFrameBuilder();
	}

	/**
	 * Attempts to establish a connection to the given server / port with the WebSocket
	 * protocol.
	 *
	 * @throws IllegalArgumentException
	 * @throws WebSocketException
	 * @throws ServerException
	 *             The server's response was not a compatible handshake
	 *             response.
	 */
	public void connect() throws IllegalArgumentException, WebSocketException, ServerException {
		// Only a NEW instance may connect. After a failure, the state is CLOSED, so a new
		// WebSocket is needed.
		if (currentState != ConnectionStates.NEW) {
			throw new IllegalStateException();
		}

		currentState = ConnectionStates.CONNECTING;
		try {
			setupSocket();
		} catch (IOException e) {
			// This releases whatever setupSocket opened and moves the state to CLOSED.
			closeUnderlyingTCPConnection();
			throw new WebSocketException(e);
		}

		// Handshake failures close TCP inside performOpeningHandshake and leave the state CLOSED.
		performOpeningHandshake();
		// Message Receiver
		currentState = ConnectionStates.OPEN;
		// OPEN is set before the receiver starts, so onOpen can send. Incoming frames may reach
		// the endpoint while onOpen is still running.
		new Thread(new Receiver(this), "Websocket Receiver").start();
		endpoint.onOpen(this);
	}

	/**
	 * By default {@link #connect()} will setup the {@link Socket} according to the {@link WebSocketURI}.
	 * This creates a socket with the host and the port of the URI. After that it will get the {@link InputStream} and {@link OutputStream} of it.
	 * But it is possible to set the {@link Socket} with {@link #setSocket(Socket)} before connecting a WebSocket.
	 * This method will allow the use of TLS Sockets for example.
	 * @throws IOException
	 */
	protected void setupSocket() throws IOException {
		// A socket given through setSocket before connect is kept, for example a TLS socket.
		if (socket == null) {
			setSocket(new Socket(uri.getHost(), uri.getPort()));
		}
	}
	
	/**
	 * Used by {@link #setupSocket()}. This method will set the socket and get the {@link InputStream} and {@link OutputStream} of it. 
	 * This allows to set a specific socket to use for a web socket. 
	 */
	protected void setSocket(Socket socket) throws IOException {
		this.socket = socket;
		is = new BufferedInputStream(socket.getInputStream());
		os = socket.getOutputStream();
	}

	public ConnectionStates getCurrentState() {
		return currentState;
	}

	public Endpoint getEndpoint() {
		return endpoint;
	}

	InputStream getInputStream() {
		return is;
	}

	OnTimeOutCloser getOnTimeOutCloser() {
		return onTimeOutCloser;
	}

	/**
	 * Returns the URI used to create this WebSocket.
	 *
	 * @return the URI of the socket
	 */
	public WebSocketURI getURI() {
		return uri;
	}

	/**
	 * Sends the close handshake. The underlying connection is closed when the
	 * server answers with a close frame, or by an {@link OnTimeOutCloser} if it
	 * does not answer in time.
	 *
	 * @param reasonForClosure
	 *            the code and reason sent in the close frame
	 * @throws IOException
	 *             fail the send
	 */
	public synchronized void close(ReasonForClosure reasonForClosure) throws IOException {
		// Every sender is synchronized on this object, so frames written by user threads and
		// Receiver replies never interleave on os.
		Messages.LOGGER.log('F', Messages.CATEGORY, Messages.CLOSE, new Object[] { this, reasonForClosure });
		// check states
		checkOpen();

		// send packet
		RawFrame f = frameBuilder.buildCloseFrame(reasonForClosure);
		os.write(f.getBytes());
		// don't close connection right away.
		currentState = ConnectionStates.CLOSING;

		// start timer
		onTimeOutCloser = new OnTimeOutCloser(this);
		// checkOpen allows this only once per connection, so at most one closer is created.
		onTimeOutCloser.schedule();
	}

	/**
	 * Note, that according the web socket protocol the underlying socket is not
	 * properly closed. You should wait for the server to send a frame before
	 * closing it. If the server can't be reached the {@link #close()} will
	 * timeout after {@link OnTimeOutCloser#TIMEOUT_BEFORE_FORCING_TO_CLOSE}
	 * milliseconds after the WebSocket it will {@link #closeUnderlyingTCPConnection()}.
	 *
	 * <p>Calling this method assuming that the corresponding {@link #connect()} has been
	 * called. Otherwise, you will face a {@link IllegalStateException} (not
	 * propagated)
	 */
	@Override
	public synchronized void close() throws IOException {
		try {
			// In any state other than OPEN, the IllegalStateException is logged and swallowed.
			// IOException still propagates.
			close(new ReasonForClosure(CloseCodes.NORMAL_CLOSURE, null));
		} catch (IllegalStateException e) {
			Messages.LOGGER.log('G', Messages.CATEGORY, Messages.ALREADY_CLOSE, e, new Object[] { this });
		}
	}

	/**
	 * Sends a ping and expect a pong from the server.
	 *
	 * @throws IllegalStateException
	 *             if the connection is not in {@link ConnectionStates#OPEN}
	 *             state.
	 * @throws IOException
	 *             IO exception occurred
	 */
	public synchronized void ping(byte[] payload) throws IllegalStateException, IOException {
		Messages.LOGGER.log('F', Messages.CATEGORY, Messages.PING, new Object[] { this });
		// check states
		checkOpen();

		// send packet.
		RawFrame f = frameBuilder.buildPingFrame(payload);
		os.write(f.getBytes());
	}

	/**
	 * Sends a ping and expect a pong from the server.
	 *
	 * @throws IllegalStateException
	 *             if the connection is not in {@link ConnectionStates#OPEN}
	 *             state.
	 * @throws IOException
	 *             IO exception occurred
	 */
	public synchronized void ping() throws IllegalStateException, IOException {
		ping(null);
	}

	/**
	 * Sends a pong unsolicited.
	 *
	 * @throws IllegalStateException
	 *             if the connection is not in open state.
	 * @throws IOException
	 *             IO exception occurred
	 */
	public synchronized void pong(byte[] payload) throws IllegalStateException, IOException {
		Messages.LOGGER.log('F', Messages.CATEGORY, Messages.PONG, new Object[] { this });
		// check states
		checkOpen();
		// send packet
		RawFrame f = frameBuilder.buildPongFrame(payload);
		os.write(f.getBytes());
	}

	/**
	 * Sends a pong unsolicited.
	 *
	 * @throws IllegalStateException
	 *             if the connection is not in open state.
	 * @throws IOException
	 *             IO exception occurred
	 */
	public synchronized void pong() throws IllegalStateException, IOException {
		pong(null);
	}

	/**
	 * Sends a binary frame to the server.
	 *
	 * @param binary
	 *            the payload to send
	 * @throws IllegalStateException
	 *             if the connection is not in open state.
	 * @throws IOException
	 *             IO exception occurred
	 */
	public synchronized void sendBinary(byte[] binary) throws IllegalStateException, IOException {
		Messages.LOGGER.log('F', Messages.CATEGORY, Messages.SEND_BINARY, new Object[] { this, binary });
		// check states
		checkOpen();
		// send packet
		RawFrame f = frameBuilder.buildBinaryFrame(binary);
		try {
			os.write(f.getBytes());
		} catch (IOException e) {
			// Set to closed
			closeUnderlyingTCPConnection();
			endpoint.onClose(this, new ReasonForClosure(CloseCodes.CONNECTION_CLOSED_ABNORMALLY, ""));
			throw e;
		}
	}

	/**
	 * Sends a text frame to the server.
	 *
	 * @param text
	 *            the text to send
	 * @throws IllegalStateException
	 *             if the connection is not in open state.
	 * @throws IOException
	 *             IO exception occurred
	 */
	public synchronized void sendText(String text) throws IllegalStateException, IOException {
		Messages.LOGGER.log('F', Messages.CATEGORY, Messages.SEND_TEXT, new Object[] { this, text });

		// check states
		checkOpen();

		// send packet
		RawFrame f = frameBuilder.buildTextFrame(text);
		try {
			os.write(f.getBytes());
		} catch (IOException e) {
			// Set to closed
			closeUnderlyingTCPConnection();
			endpoint.onClose(this, new ReasonForClosure(CloseCodes.CONNECTION_CLOSED_ABNORMALLY, ""));
			throw e;
		}
	}

	/**
	 * Answers a close frame received from the server, then closes the
	 * underlying connection. Invoked by the {@link Receiver}.
	 *
	 * @param reasonForClosure
	 * @throws IOException
	 */
	void respondToClosingHandshake(ReasonForClosure reasonForClosure) throws IOException {
		// This method is not synchronized itself. The Receiver calls it while holding this
		// object's monitor.
		Messages.LOGGER.log('F', Messages.CATEGORY, Messages.RESPOND_CLOSING, new Object[] { this });
		// sending the close
		RawFrame f = frameBuilder.buildCloseFrame(reasonForClosure);
		os.write(f.getBytes());

		// CLOSING lasts only until the next line, which sets CLOSED.
		currentState = ConnectionStates.CLOSING;
		closeUnderlyingTCPConnection();
	}

	/**
	 * Close the underlying socket for this WebSocket.
	 *
	 * Put it into the "CLOSED" state.
	 */
	void closeUnderlyingTCPConnection() {
		Messages.LOGGER.log('F', Messages.CATEGORY, Messages.CLOSE_TCP, new Object[] { this });
		// Set status
		currentState = ConnectionStates.CLOSED;

		// Attempt to close, ignore any errors, as there are nothing to do
		try {
			// Each resource is closed in its own try, so one failure does not skip the others.
			// They are null if no socket was ever set.
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			Messages.LOGGER.log('G', Messages.CATEGORY, Messages.ERROR_UNKNOWN, new Object[] { this, e });
		}
		try {
			if (os != null) {
				os.close();
			}
		} catch (IOException e) {
			Messages.LOGGER.log('G', Messages.CATEGORY, Messages.ERROR_UNKNOWN, new Object[] { this, e });
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Messages.LOGGER.log('G', Messages.CATEGORY, Messages.ERROR_UNKNOWN, new Object[] { this, e });
		}
	}

	private void checkOpen() {
		if (currentState != ConnectionStates.OPEN) {
			throw new IllegalStateException();
		}
	}

	private boolean isUsingDefaultPort() {
		// Only port 80 is left out of the Host header. Port 8080 gives "Host: host:8080".
		if (uri.getPort() == 80) {
			return true;
		}

		return false;
	}

	/**
	 * Through blocking I/O methods, performs the WebSocket opening handshake.
	 * The method blocks until handshake completed.
	 *
	 * @throws ServerException
	 *             the server's response is not a valid handshake response
	 * @throws WebSocketException
	 *             any unknown exception
	 */
	private void performOpeningHandshake() throws WebSocketException, ServerException {
		// prepare handshake:
		byte[] nonceBytes = new byte[RFC_NONCE_KEY_LENGTH];
		// 16 random bytes give a 24-character Base64 key, ending in "==".
		new Random(System.currentTimeMillis()).nextBytes(nonceBytes);
		String nonce = Base64.getEncoder().encodeToString(nonceBytes);

		// send opening handshake:
		try {
			sendOpeningHandshake(nonce);
		} catch (IOException e) {
			// The state becomes CLOSED, and the caller of connect() gets the wrapped IO error.
			closeUnderlyingTCPConnection();
			throw new WebSocketException(e);
		}

		// get server handshake:
		HttpResponse response;
		try {
			response = new HttpResponse(is);
			Messages.LOGGER.log('G', Messages.CATEGORY, Messages.RECEIVE, new Object[] { this, response });
		} catch (IOException e) {
			closeUnderlyingTCPConnection();
			throw new WebSocketException(e);
		}

		// check if server handshake is valid:
		if (!validateResponse(response, nonce)) {
			closeUnderlyingTCPConnection();
			ServerException se = new ServerException();
			// The status is recorded even when it was 101 and a header check failed.
			se.setHttpStatusCode(response.getStatusLine().getStatusCode());
			throw se;
		}
	}

	/**
	 * Sends the HTTP opening handshake based on the nonce given.
	 *
	 * @param nonce
	 * @throws IOException
	 *             on IO error
	 */
	private void sendOpeningHandshake(String nonce) throws IOException {
		Messages.LOGGER.log('F', Messages.CATEGORY, Messages.OPENING_HANDSHAKE, new Object[] { this });

		StringBuilder sb = new StringBuilder();
		sb.append("GET "); //$NON-NLS-1$
		sb.append(uri.getResourceName());
		sb.append(" HTTP/1.1"); //$NON-NLS-1$
		sb.append(HTTP_END_OF_LINE);
		sb.append("Host: "); //$NON-NLS-1$
		sb.append(uri.getHost());
		if (!isUsingDefaultPort()) {
			sb.append(':');
			sb.append(uri.getPort());
		}
		sb.append(HTTP_END_OF_LINE);
		sb.append("Upgrade: websocket"); //$NON-NLS-1$
		sb.append(HTTP_END_OF_LINE);
		sb.append("Connection: Upgrade"); //$NON-NLS-1$
		sb.append(HTTP_END_OF_LINE);
		sb.append("Sec-WebSocket-Key: "); //$NON-NLS-1$
		sb.append(nonce);
		sb.append(HTTP_END_OF_LINE);
		sb.append("Sec-WebSocket-Version: "); //$NON-NLS-1$
		sb.append(RFC_WEBSOCKET_VERSION);
		sb.append(HTTP_END_OF_LINE);
		// An empty line ends the request headers.
		sb.append(HTTP_END_OF_LINE);

		Messages.LOGGER.log('G', Messages.CATEGORY, Messages.SENDING, new Object[] { this, sb });
		os.write(sb.toString().getBytes());
		// The request is flushed before blocking on the response.
		os.flush();
	}

	/**
	 * Computes the Sec-WebSocket-Accept value that the server must answer the
	 * key with: the Base64 of the SHA-1 of the key followed by the GUID of RFC
	 * 6455.
	 *
	 * @param nonce
	 *            the key sent in the opening handshake
	 * @return the expected value
	 */
	private static String expectedAccept(String nonce) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
			// The 20-byte SHA-1 digest encodes to a 28-character Base64 string.
			return Base64.getEncoder().encodeToString(sha1.digest((nonce + RFC_WEBSOCKET_GUID).getBytes()));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has SHA-1.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Checks the handshake response as defined by the WebSocket RFC.
	 * <ul>
	 * <li>The status code is 101 - 'Switching Protocols'.
	 * <li>The headers Upgrade, Connection, and Sec-WebSocket-Accept exists.
	 * <li>Sec-WebSocket-Accept matches the key sent.
	 * </ul>
	 *
	 * @param response
	 * @param nonce
	 * @return true if the response is valid
	 */
	private boolean validateResponse(HttpResponse response, String nonce) {

		// Any status other than 101, including another 1xx or a redirect, fails the handshake.
		if (response.getStatusLine().getStatusCode() != 101) {
			Messages.LOGGER.log('W', Messages.CATEGORY, Messages.INVALID_STATUS, new Object[] { this });
			return false;
		}

		Header upgrade = response.getHeader("Upgrade");
		// The whole header value must equal the token, ignoring case.
		if (upgrade == null || upgrade.getValue().compareToIgnoreCase("websocket") != 0) {
			Messages.LOGGER.log('W', Messages.CATEGORY, Messages.INVALID_UPGRADE, new Object[] { this });
			return false;
		}

		Header connection = response.getHeader("Connection");
		if (connection == null || connection.getValue().compareToIgnoreCase("upgrade") != 0) {
			Messages.LOGGER.log('W', Messages.CATEGORY, Messages.INVALID_CONNECTION, new Object[] { this });
			return false;
		}

		Header secWebsocketAccept = response.getHeader("Sec-WebSocket-Accept");
		// The comparison is exact and case-sensitive, because Base64 is case-sensitive.
		if (secWebsocketAccept == null || !secWebsocketAccept.getValue().equals(expectedAccept(nonce))) {
			Messages.LOGGER.log('W', Messages.CATEGORY, Messages.INVALID_SEC_WEBSOCKET_ACCEPT,
					new Object[] { this });
			return false;
		}

		return true;
	}
}
