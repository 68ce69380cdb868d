package ej.websocket.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP response of the server to the opening handshake: its status line
 * and its header fields. The body, if any, is not read.
 */
public class HttpResponse {

	private static final String HTTP_VERSION = "HTTP/1.1"; //$NON-NLS-1$

	private final StatusLine statusLine;
	private final List<Header> headers = new ArrayList<>();

	/**
	 * Reads the status line and the header lines, up to the empty line. The
	 * stream is read one byte at a time so that nothing after the empty line is
	 * consumed.
	 *
	 * @param is
	 *            the stream to read the response from
	 * @throws IOException
	 *             if the stream ends before the empty line, or if the status
	 *             line is not <code>HTTP/1.1 code reason</code>
	 */
	public HttpResponse(InputStream is) throws IOException {
		String line = readLine(is);
		// The limit of 3 keeps the spaces inside the reason phrase, as in "Switching Protocols".
		String[] parts = line.split(" ", 3); //$NON-NLS-1$
		// Only HTTP/1.1 is accepted. "HTTP/1.1 101" with no space after the code has two parts and
		// fails.
		if (parts.length != 3 || !parts[0].equals(HTTP_VERSION)) {
			throw new IOException(line);
		}
		try {
			statusLine = new StatusLine(Integer.parseInt(parts[1]));
		} catch (NumberFormatException e) {
			throw new IOException(line, e);
		}
		while (!(line = readLine(is)).isEmpty()) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				throw new IOException(line);
			}
			// Only the first colon splits, so a value keeps any colons it holds. Duplicate names
			// are all kept, and getHeader returns the first.
			headers.add(new Header(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
		}
	}

	/**
	 * Reads a line ended by CRLF.
	 */
	private static String readLine(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		// Each byte becomes one char, so bytes above 127 are read as ISO-8859-1.
		while ((c = is.read()) != '\n') {
			if (c == -1) {
				throw new IOException();
			}
			sb.append((char) c);
		}
		int length = sb.length();
		// A bare LF also ends a line.
		if (length > 0 && sb.charAt(length - 1) == '\r') {
			sb.setLength(length - 1);
		}
		return sb.toString();
	}

	public StatusLine getStatusLine() {
		return statusLine;
	}

	/**
	 * Gets a header field.
	 *
	 * @param name
	 *            the name of the header field, matched without regard to case
	 * @return the header field, or null if the response has none of that name
	 */
	public Header getHeader(String name) {
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header;
			}
		}
		return null;
	}
}
