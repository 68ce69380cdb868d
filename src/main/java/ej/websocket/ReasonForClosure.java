package ej.websocket;

/**
 * An object holding a reason and code for closing. It can be used for
 * {@link WebSocket#close(ReasonForClosure)} or
 * {@link Endpoint#onClose(WebSocket, ReasonForClosure)}.
 *
 * @see WebSocket#close(ReasonForClosure)
 * @see Endpoint#onClose(WebSocket, ReasonForClosure)
 */
public final class ReasonForClosure {

	/**
	 * A null reason is replaced by this, so getCloseReason never returns null and toString can
	 * build on it.
	 */
	private static final String RFC_EMPTY_STRING = "";

	private int code;

	@SuppressWarnings("javadoc")
	private String reason;

	/**
	 * Constructor to create an object for closure.
	 *
	 * @param code
	 *            {@link CloseCodes}. Only codes that can be used in a close
	 *            frame must be used here (see
	 *            {@link CloseCodes#canBeUsedInCloseFrame(int)})
	 * @param reason
	 *            Any reason for closing that can be converted in UTF-8. Might
	 *            be null, in which case an empty string is used.
	 */
	public ReasonForClosure(int code, String reason) {
		// The code is stored as given. Callers choose a code that canBeUsedInCloseFrame accepts.
		this.code = code;
		setReason(reason);
	}

	public int getCloseCode() {
		return code;
	}

	public ReasonForClosure setCode(int code) {
		this.code = code;
		return this;
	}

	public String getCloseReason() {
		return reason;
	}

	public ReasonForClosure setReason(String reason) {
		if (reason == null) {
			reason = RFC_EMPTY_STRING;
		}
		this.reason = reason;
		return this;
	}

	@Override
	public String toString() {
		// A reason of "bye" with code 1000 gives "bye(1000)". An empty reason gives "(1000)".
		return new StringBuilder(reason).append('(').append(code).append(')').toString();
	}
}
