package ej.websocket.http;

/**
 * The status line of an HTTP response.
 */
public class StatusLine {

	private final int statusCode;

	/**
	 * The code is whatever parseInt accepted. It is not checked to be three digits.
	 */
	StatusLine(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
