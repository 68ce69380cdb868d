package ej.websocket.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import ej.websocket.Endpoint;
import ej.websocket.ReasonForClosure;
import ej.websocket.WebSocket;
import ej.websocket.WebSocketURI;

/**
 * Connects to a WebSocket server, sends each line of the standard input as a
 * text message and prints what comes back. At the end of the input, closes the
 * WebSocket and waits for the server's answer.
 */
public class Example {

	/**
	 * @param args
	 *            the URI of the server, such as <code>ws://localhost:8887/</code>
	 * @throws Exception
	 *             if the connection fails
	 */
	public static void main(String[] args) throws Exception {
		// The first argument is required; with none, args[0] throws
		// ArrayIndexOutOfBoundsException.
		URI uri = new URI(args[0]);
		// Only onClose counts this down, so main waits for the closure to be reported.
		CountDownLatch closed = new CountDownLatch(1);
		Endpoint endpoint = new Endpoint() {
			@Override
			public void onOpen(WebSocket ws) {
				System.out.println("open");
			}

			@Override
			public String onTextMessage(WebSocket ws, String textMessage) {
				System.out.println("text: " + textMessage);
				return null;
			}

			@Override
			public byte[] onBinaryMessage(WebSocket ws, byte[] binaryMessage) {
				System.out.println("binary: " + Arrays.toString(binaryMessage));
				return null;
			}

			@Override
			public void onPing(byte[] pingPayload) {
				System.out.println("ping: " + Arrays.toString(pingPayload));
			}

			@Override
			public void onPong(byte[] pongPayload) {
				System.out.println("pong: " + Arrays.toString(pongPayload));
			}

			@Override
			public void onClose(WebSocket ws, ReasonForClosure reason) {
				System.out.println("close: " + reason.getCloseCode() + " " + reason.getCloseReason());
				closed.countDown();
			}

			@Override
			public void onError(WebSocket ws, Throwable error) {
				System.out.println("error: " + error);
			}
		};
		String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
		// A URI without a port gives -1, so port 80 is used.
		WebSocket ws = new WebSocket(new WebSocketURI(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort(), path),
				endpoint);
		ws.connect();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Lines are sent without their terminators; readLine gives null at the end of the input.
		for (String line; (line = in.readLine()) != null;) {
			ws.sendText(line);
		}
		ws.close();
		// Blocks until onClose runs; if it never does, this waits forever.
		closed.await();
	}
}
