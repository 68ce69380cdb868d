package ej.websocket;

/**
 * The address of a WebSocket server: its host, its port and the resource name
 * sent in the opening handshake.
 */
public class WebSocketURI {

	private final String host;
	private final int port;
	private final String resourceName;

	/**
	 * Creates a WebSocket URI.
	 *
	 * @param host
	 *            the host of the server
	 * @param port
	 *            the port of the server
	 * @param resourceName
	 *            the path sent in the request line of the opening handshake,
	 *            such as <code>/chat</code>
	 */
	public WebSocketURI(String host, int port, String resourceName) {
		// Both values are kept as given, with no check for a null host or a port outside 0 to
		// 65535.
		this.host = host;
		this.port = port;
		this.resourceName = resourceName;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getResourceName() {
		return resourceName;
	}
}
