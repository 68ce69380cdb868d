package ej.websocket.http;

/**
 * A header field of an HTTP response.
 */
public class Header {

	private final String name;
	private final String value;

	Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Package-private, because callers look headers up through getHeader, which ignores case.
	 */
	String getName() {
		return name;
	}

	/**
	 * @return the value, without the spaces around it
	 */
	public String getValue() {
		return value;
	}
}
