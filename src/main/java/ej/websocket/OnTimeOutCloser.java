package ej.websocket;

import ej.bon.Util;
import ej.util.concurrent.SingleThreadExecutor;

/**
 * Class to close immediately the underlying TCP connection after a certain time
 * as specified on the WebSocket RFC.
 *
 * <p>
 * The tasks of all instances share a single executor thread, which is stopped
 * when no task is pending anymore.
 *
 * <p>
 * From the RFC :
 *
 * <p>
 * As defined in Section 5.5.1, the server typically expects that the client
 * will close the TCP connection after receiving a Close frame. If, after
 * sending a Close frame, the endpoint does not receive a TCP Close from the
 * client within an arbitrary period of time (e.g., 1 second), it MAY proceed to
 * close the TCP connection itself.
 *
 *
 */
class OnTimeOutCloser implements Runnable {

	/**
	 * The value in milli-seconds.
	 */
	private static final long TIMEOUT_BEFORE_FORCING_TO_CLOSE = 1000;

	/**
	 * A object to synchronize elements on the static side.
	 */
	private static final Object mutex = new Object();

	/**
	 * The static object shared across instances to allocate a single thread
	 * running the pending closers.
	 */
	private static SingleThreadExecutor EXECUTOR;

	/**
	 * The number indicating how many tasks are pending in the
	 * static {@link SingleThreadExecutor EXECUTOR}.
	 */
	private static int PENDING;

	/**
	 * The {@link WebSocket} to close.
	 */
	private final WebSocket ws;
	/**
	 * Set by the Receiver thread and read by the executor thread, hence volatile.
	 */
	private volatile boolean closed;

	/**
	 * @return true if the websocket had received the close frame the server has
	 *         sent before TIMEOUT_BEFORE_FORCING_TO_CLOSE expired.
	 */
	boolean isClosed() {
		return closed;
	}

	/**
	 * When the WebSocket received the close frame from server.
	 *
	 * @param closed
	 *            true if the connection has been closed normally
	 */
	void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * The timeout, in milli-seconds. Calculated when scheduling, added up by the
	 * static constant: TIMEOUT_BEFORE_FORCING_TO_CLOSE
	 */
	private long timeout;

	OnTimeOutCloser(WebSocket ws) {
		this.ws = ws;
		closed = false;
	}

	@Override
	public void run() {
		Messages.LOGGER.log('F', Messages.CATEGORY, Messages.TIMEOUT_START, new Object[]{this});
		try {
			// timeout is an absolute time, so a task that starts late sleeps only for what
			// remains. For example, a task scheduled at 5000 has a timeout of 6000; if it runs at
			// 5400, it sleeps 600. A value of 0 or less skips the sleep.
			long sleep = timeout - Util.platformTimeMillis();
			if(sleep > 0) {
				Thread.sleep(sleep);
			}

			// The Receiver sets closed when the server answered the close frame in time. Nothing
			// more is done in that case.
			if (closed) {
				Messages.LOGGER.log('G', Messages.CATEGORY, Messages.TIMEOUT_NORMAL_CLOSE, new Object[]{this});
			} else {
				Messages.LOGGER.log('I', Messages.CATEGORY, Messages.TIMEOUT, new Object[]{this});
				// The connection is closed before onClose, so the endpoint sees the CLOSED state.
				ws.closeUnderlyingTCPConnection();
				ws.getEndpoint().onClose(ws, new ReasonForClosure(CloseCodes.CONNECTION_CLOSED_ABNORMALLY, ""));
			}
		} catch (InterruptedException ie) {
			Messages.LOGGER.log('S', Messages.CATEGORY, Messages.TIMEOUT_INTERRUPTED, new Object[] {this});
			ws.getEndpoint().onError(ws, ie);
			ws.closeUnderlyingTCPConnection();
		}

		// The last pending task stops the shared thread. A later schedule() creates a new
		// executor.
		synchronized (mutex) {
			PENDING--;
			if (PENDING <= 0 && EXECUTOR != null) {
				EXECUTOR.shutdown();
				EXECUTOR = null;
			}
		}
	}

	public void schedule() {
		// The deadline is fixed when scheduling, not when the task starts running.
		timeout = Util.platformTimeMillis() + TIMEOUT_BEFORE_FORCING_TO_CLOSE;
		synchronized (mutex) {
			if (EXECUTOR == null) {
				EXECUTOR = new SingleThreadExecutor();
				// A fresh executor starts with no pending task.
				PENDING = 0;
			}
			PENDING++;
		}
		EXECUTOR.execute(this);
	}
}
