/*
 * Drives the WebSocket client end to end against two kinds of peer. One is an EchoServer subclass
 * started once for the class; its callbacks push server-side connections into OPENED, and push
 * pongs and closes into SERVER_EVENTS, but only for the connection that the current test paired
 * through open. The other is a bare ServerSocket whose peer answers the handshake by hand, then
 * writes chosen frame bytes and reads the client's answers with FrameScanner. Recorder turns every
 * Endpoint callback into a string on a queue, and each test asserts the order of those strings;
 * poll fails after five seconds instead of hanging.
 */
package ej.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ej.websocket.example.EchoServer;
import ej.websocket.frame.FrameScanner;
import ej.websocket.frame.RawFrame;

/**
 * The jobs of the library, against a Java-WebSocket echo server on loopback,
 * or against a peer that answers with bytes of the test's choosing.
 */
@Timeout(10)
class WebSocketTest {

	/**
	 * The %s is filled in by peer with the accept value computed from the client's key.
	 */
	private static final String SWITCHING = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
			+ "Connection: Upgrade\r\nSec-WebSocket-Accept: %s\r\n\r\n";

	/** What the echo server saw on the connection of the test: pongs and closes. */
	private static final BlockingQueue<String> SERVER_EVENTS = new LinkedBlockingQueue<>();
	private static final BlockingQueue<org.java_websocket.WebSocket> OPENED = new LinkedBlockingQueue<>();
	/**
	 * Volatile because the server's callbacks read it on their own threads; filtering on it keeps
	 * events from the connections of earlier tests out of SERVER_EVENTS.
	 */
	private static volatile org.java_websocket.WebSocket connection;
	private static final CountDownLatch STARTED = new CountDownLatch(1);
	private static EchoServer server;

	@BeforeAll
	static void startServer() throws InterruptedException {
		// Port 0 lets the system pick a free port, read later through getPort.
		server = new EchoServer(0) {
			@Override
			public void onStart() {
				STARTED.countDown();
			}

			@Override
			public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) {
				OPENED.add(conn);
			}

			@Override
			public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata f) {
				if (conn == connection) {
					// The payload is decoded as UTF-8, so a ping sent with "a" shows up as
					// "pong:a".
					SERVER_EVENTS.add("pong:" + StandardCharsets.UTF_8.decode(f.getPayloadData()));
				}
			}

			@Override
			public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {
				if (conn == connection) {
					SERVER_EVENTS.add("close:" + code + ":" + reason);
				}
			}
		};
		server.start();
		// Waits for onStart, so the server is listening before any test connects.
		assertTrue(STARTED.await(5, TimeUnit.SECONDS));
	}

	@AfterAll
	static void stopServer() throws InterruptedException {
		server.stop();
	}

	/** Records the callbacks; answers a message once, with "re:" before it. */
	static class Recorder implements Endpoint {
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();

		@Override
		public String onTextMessage(WebSocket ws, String textMessage) {
			events.add("text:" + textMessage);
			// Answers only messages without the "re:" prefix, so the echo of the answer gets null
			// and the exchange stops: "héllo" is answered with "re:héllo", whose echo is not
			// answered.
			return textMessage.startsWith("re:") ? null : "re:" + textMessage;
		}

		@Override
		public byte[] onBinaryMessage(WebSocket ws, byte[] binaryMessage) {
			events.add("binary:" + Arrays.toString(binaryMessage));
			// A one-byte message is answered with that byte and a zero; the two-byte echo of that
			// answer gets null.
			return binaryMessage.length > 1 ? null : new byte[] { binaryMessage[0], 0 };
		}

		@Override
		public void onOpen(WebSocket ws) {
			events.add("open");
		}

		@Override
		public void onClose(WebSocket ws, ReasonForClosure reason) {
			events.add("close:" + reason.getCloseCode() + ":" + reason.getCloseReason());
		}

		@Override
		public void onError(WebSocket ws, Throwable error) {
			events.add("error");
		}

		@Override
		public void onPing(byte[] pingPayload) {
			events.add("ping:" + new String(pingPayload, StandardCharsets.UTF_8));
		}

		@Override
		public void onPong(byte[] pongPayload) {
			events.add("pong:" + new String(pongPayload, StandardCharsets.UTF_8));
		}

		String next() throws InterruptedException {
			return poll(events);
		}
	}

	private static String poll(BlockingQueue<String> events) throws InterruptedException {
		// A missing event becomes a failure instead of a test that waits forever.
		String event = events.poll(5, TimeUnit.SECONDS);
		assertNotNull(event, "timed out");
		return event;
	}

	private static WebSocket open(Recorder recorder) throws Exception {
		// Cleared before connecting so that a connection left by an earlier test can't be taken as
		// this one's.
		OPENED.clear();
		WebSocket ws = new WebSocket(new WebSocketURI("localhost", server.getPort(), "/chat"), recorder);
		ws.connect();
		// The client must report the opening before the server side is paired with it.
		assertEquals("open", recorder.next());
		connection = OPENED.poll(5, TimeUnit.SECONDS);
		// Cleared after pairing, so only events from this connection stay.
		SERVER_EVENTS.clear();
		return ws;
	}

	@Test
	void connect() throws Exception {
		WebSocket ws = open(new Recorder());
		assertEquals(ConnectionStates.OPEN, ws.getCurrentState());
		// A second connect on an open WebSocket is expected to throw.
		assertThrows(IllegalStateException.class, ws::connect);
		assertThrows(NullPointerException.class, () -> new WebSocket(null, new Recorder()));
		ws.close();
	}

	@Test
	void textMessages() throws Exception {
		Recorder recorder = new Recorder();
		try (WebSocket ws = open(recorder)) {
			// A non-ASCII character checks the UTF-8 coding both ways.
			ws.sendText("héllo");
			assertEquals("text:héllo", recorder.next());
			// The first event is the server's echo, the second the echo of the Recorder's answer.
			assertEquals("text:re:héllo", recorder.next());
		}
	}

	@Test
	void binaryMessages() throws Exception {
		Recorder recorder = new Recorder();
		try (WebSocket ws = open(recorder)) {
			ws.sendBinary(new byte[] { 7 });
			assertEquals("binary:[7]", recorder.next());
			// The echo of the Recorder's answer [7, 0], which gets no answer in turn.
			assertEquals("binary:[7, 0]", recorder.next());
		}
	}

	@Test
	void pingPong() throws Exception {
		Recorder recorder = new Recorder();
		try (WebSocket ws = open(recorder)) {
			ws.ping("a".getBytes());
			assertEquals("pong:a", recorder.next());
			// A ping with no payload is expected to bring back an empty pong.
			ws.ping();
			assertEquals("pong:", recorder.next());
			PingFrame ping = new PingFrame();
			ping.setPayload(ByteBuffer.wrap("b".getBytes()));
			// The server pings the client, which is expected to answer with a pong carrying "b"
			// and also report the ping through onPing; the two queues are separate, so their
			// relative order is not checked.
			connection.sendFrame(ping);
			assertEquals("pong:b", poll(SERVER_EVENTS));
			assertEquals("ping:b", recorder.next());
			// A pong sent without any ping is expected to reach the server as it is.
			ws.pong("c".getBytes());
			assertEquals("pong:c", poll(SERVER_EVENTS));
		}
	}

	@Test
	void closeFromClient() throws Exception {
		Recorder recorder = new Recorder();
		WebSocket ws = open(recorder);
		// 4001 lies in the span of codes that can be sent; the server must see the code and
		// reason, then the client reports the same.
		ws.close(new ReasonForClosure(4001, "done"));
		assertEquals("close:4001:done", poll(SERVER_EVENTS));
		assertEquals("close:4001:done", recorder.next());
		assertEquals(ConnectionStates.CLOSED, ws.getCurrentState());
		// Once closed, sending is expected to throw, while the second close below is expected not
		// to.
		assertThrows(IllegalStateException.class, () -> ws.sendText("late"));
		ws.close();
	}

	@Test
	void closeFromServer() throws Exception {
		Recorder recorder = new Recorder();
		WebSocket ws = open(recorder);
		// The non-ASCII reason checks that the close reason is decoded as UTF-8.
		connection.close(4000, "byé");
		assertEquals("close:4000:byé", recorder.next());
		assertEquals(ConnectionStates.CLOSED, ws.getCurrentState());
	}

	@Test
	void logging() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Everything printed during the test is captured, so silence can be checked while logging
		// is off.
		System.setOut(new PrintStream(printed, true));
		try {
			Recorder recorder = new Recorder();
			open(recorder).close();
			// A plain close is reported as code 1000 with an empty reason.
			assertEquals("close:1000:", recorder.next());
			assertEquals("", printed.toString());
			Messages.log(true);
			open(new Recorder()).close();
			// With logging on, the printed record holds the level F, the category and the message
			// id.
			assertTrue(printed.toString().contains("F:ej.websocket:" + Messages.OPENING_HANDSHAKE + ":"));
		} finally {
			// Restored in finally so that a failure doesn't leave logging on or System.out
			// swapped.
			Messages.log(false);
			System.setOut(out);
		}
	}

	@Test
	void socketOfTheCallersOwn() throws Exception {
		Recorder recorder = new Recorder();
		Socket socket = new Socket("localhost", server.getPort());
		// Nothing listens on the URI's port: the connection runs over the socket handed in.
		WebSocket ws = new WebSocket(new WebSocketURI("localhost", 1, "/"), recorder) {
			{
				// Set in the initializer of the subclass, so the socket is in place before connect
				// runs.
				setSocket(socket);
			}
		};
		ws.connect();
		assertEquals("open", recorder.next());
		ws.sendText("x");
		assertEquals("text:x", recorder.next());
		ws.close();
	}

	/**
	 * Accepts one connection, answers its handshake with the response (where %s
	 * stands for the right Sec-WebSocket-Accept) and hands the socket over.
	 */
	private static CompletableFuture<Socket> peer(ServerSocket listener, String response) {
		// Runs on another thread, so accept can wait while the test thread calls connect.
		return CompletableFuture.supplyAsync(() -> {
			try {
				Socket socket = listener.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String key = null;
				for (String line; !(line = in.readLine()).isEmpty();) {
					if (line.startsWith("Sec-WebSocket-Key: ")) {
						// 19 is the length of "Sec-WebSocket-Key: ", so what is left is the key
						// itself.
						key = line.substring(19);
					}
				}
				// The accept value is the Base64 of the SHA-1 of the key followed by the fixed
				// GUID of the WebSocket handshake.
				byte[] sha1 = MessageDigest.getInstance("SHA-1")
						.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes());
				// A response without %s passes through String.format unchanged.
				socket.getOutputStream().write(String.format(response, Base64.getEncoder().encodeToString(sha1)).getBytes());
				return socket;
			} catch (Exception e) {
				// Wraps the checked exceptions so they can leave the Supplier.
				throw new CompletionException(e);
			}
		});
	}

	/**
	 * Connects the WebSocket to a peer on the listener that answers its handshake
	 * rightly, and hands the peer's socket over.
	 */
	private static Socket connect(ServerSocket listener, WebSocket ws) throws Exception {
		// The peer must answer while connect runs, so it is started first.
		CompletableFuture<Socket> peer = peer(listener, SWITCHING);
		ws.connect();
		// Waits until the peer has written its response and returns its side of the connection.
		return peer.get();
	}

	private static int closeCode(RawFrame frame) {
		assertEquals(8, frame.getOpcode());
		byte[] payload = frame.getPayload(true);
		// The code is read high byte first, so 0x03 and 0xE8 give 1000; the payload must hold at
		// least two bytes.
		return (payload[0] & 0xFF) << 8 | payload[1] & 0xFF;
	}

	@Test
	void badHandshakes() throws Exception {
		ServerSocket listener = new ServerSocket(0);
		WebSocketURI uri = new WebSocketURI("localhost", listener.getLocalPort(), "/");
		try (listener) {
			peer(listener, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n");
			WebSocket ws = new WebSocket(uri, new Recorder());
			// The status of the refused handshake is expected on the exception, and the WebSocket
			// is expected to end CLOSED.
			assertEquals(404, assertThrows(ServerException.class, ws::connect).getHttpStatusCode());
			assertEquals(ConnectionStates.CLOSED, ws.getCurrentState());
			// A well-formed 101 response whose accept value does not match the key must still be
			// refused.
			peer(listener, SWITCHING.replace("%s", "AAAAAAAAAAAAAAAAAAAAAAAAAAA="));
			assertThrows(ServerException.class, new WebSocket(uri, new Recorder())::connect);
		}
		// nothing listens anymore
		assertThrows(WebSocketException.class, new WebSocket(uri, new Recorder())::connect);
	}

	@Test
	void fragmentedMessageWithPingBetween() throws Exception {
		try (ServerSocket listener = new ServerSocket(0)) {
			Recorder recorder = new Recorder();
			WebSocketURI uri = new WebSocketURI("localhost", listener.getLocalPort(), "/");
			Socket socket = connect(listener, new WebSocket(uri, recorder));
			OutputStream out = socket.getOutputStream();
			// A non-final text frame "Hel", a final ping "x", a non-final continuation "lo", then
			// a final continuation "!": the ping between fragments is handled at once and the
			// message arrives whole.
			out.write(new byte[] { 0x01, 3, 'H', 'e', 'l', (byte) 0x89, 1, 'x', 0x00, 2, 'l', 'o', (byte) 0x80, 1, '!' });
			assertEquals("open", recorder.next());
			assertEquals("ping:x", recorder.next());
			assertEquals("text:Hello!", recorder.next());
			FrameScanner scanner = new FrameScanner(socket.getInputStream());
			// The client's frames come back in order: first the one carrying the ping's payload,
			// then the Recorder's answer.
			assertEquals("x", new String(scanner.getFrame().getPayload(true)));
			assertEquals("re:Hello!", new String(scanner.getFrame().getPayload(true)));
		}
	}

	@Test
	void closeFromServerWithoutPayload() throws Exception {
		try (ServerSocket listener = new ServerSocket(0)) {
			Recorder recorder = new Recorder();
			WebSocketURI uri = new WebSocketURI("localhost", listener.getLocalPort(), "/");
			Socket socket = connect(listener, new WebSocket(uri, recorder));
			// A final close frame with an empty payload, so it carries no code.
			socket.getOutputStream().write(new byte[] { (byte) 0x88, 0 });
			RawFrame answer = new FrameScanner(socket.getInputStream()).getFrame();
			assertEquals(8, answer.getOpcode());
			assertEquals(0, answer.getLength());
			// After its own empty close frame the client ends the TCP connection, so the next read
			// gives -1.
			assertEquals(-1, socket.getInputStream().read());
			assertEquals("open", recorder.next());
			// With no code in the frame, onClose is expected to report 1005 with an empty reason.
			assertEquals("close:1005:", recorder.next());
		}
	}

	@Test
	void closeTimeOut() throws Exception {
		try (ServerSocket listener = new ServerSocket(0)) {
			Recorder recorder = new Recorder();
			WebSocket ws = new WebSocket(new WebSocketURI("localhost", listener.getLocalPort(), "/"), recorder);
			Socket socket = connect(listener, ws);
			assertEquals("open", recorder.next());
			long start = System.nanoTime();
			// The peer never answers the close, so the client stays CLOSING until its wait runs
			// out.
			ws.close();
			assertEquals(ConnectionStates.CLOSING, ws.getCurrentState());
			assertEquals(CloseCodes.NORMAL_CLOSURE, closeCode(new FrameScanner(socket.getInputStream()).getFrame()));
			assertEquals("close:1006:", recorder.next());
			// onClose must not come before about 900 ms of waiting for the peer's close frame.
			assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(900));
			assertEquals(ConnectionStates.CLOSED, ws.getCurrentState());
		}
	}

	@Test
	void protocolErrors() throws Exception {
		// text that is not UTF-8, then RSV bits set: the client closes with 1007, then 1002
		byte[][] frames = { { (byte) 0x81, 1, (byte) 0xFF }, { (byte) 0xC1, 1, 'a' } };
		// The codes match the frames of the same index.
		int[] codes = { CloseCodes.RECEIVED_INCONSISTENT_DATA, CloseCodes.PROTOCOL_ERROR };
		try (ServerSocket listener = new ServerSocket(0)) {
			WebSocketURI uri = new WebSocketURI("localhost", listener.getLocalPort(), "/");
			for (int i = 0; i < frames.length; i++) {
				Socket socket = connect(listener, new WebSocket(uri, new Recorder()));
				socket.getOutputStream().write(frames[i]);
				assertEquals(codes[i], closeCode(new FrameScanner(socket.getInputStream()).getFrame()));
				// Closes the peer's side before the next round.
				socket.close();
			}
			// a masked frame from the server
			Recorder recorder = new Recorder();
			Socket socket = connect(listener, new WebSocket(uri, recorder));
			// The second byte sets the mask bit with a length of 1; the key is 1, 2, 3, 4 and the
			// payload is 'a' masked with its first byte.
			socket.getOutputStream().write(new byte[] { (byte) 0x81, (byte) 0x81, 1, 2, 3, 4, 'a' ^ 1 });
			assertEquals("open", recorder.next());
			assertEquals("error", recorder.next());
			// After the error the connection is expected to end with 1006 and an empty reason.
			assertEquals("close:1006:", recorder.next());
		}
	}
}
