package ej.websocket.example;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * A WebSocket server that sends each text and binary message back to its
 * sender. The tests and the example talk to it.
 */
public class EchoServer extends WebSocketServer {

	/**
	 * @param port
	 *            the port to listen on, 0 for any free port
	 */
	public EchoServer(int port) {
		// Port 0 lets the system choose a port, which the tests read with getPort once the server
		// has started.
		super(new InetSocketAddress(port));
		// Allows binding a port still held by a recently closed socket.
		setReuseAddr(true);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		// nothing to do
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		// nothing to do
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		// Text is echoed as text and binary as binary.
		conn.send(message);
	}

	@Override
	public void onMessage(WebSocket conn, ByteBuffer message) {
		conn.send(message);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}

	@Override
	public void onStart() {
		System.out.println("Echo server listening on port " + getPort());
	}

	/**
	 * Starts an echo server.
	 *
	 * @param args
	 *            the port to listen on
	 */
	public static void main(String[] args) {
		// args[0] is required, and 0 picks any free port.
		new EchoServer(Integer.parseInt(args[0])).start();
	}
}
