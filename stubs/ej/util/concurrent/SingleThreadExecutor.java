/*
 * Stand-in for the platform library that provides
 * ej.util.concurrent.SingleThreadExecutor (not served by any registry). Only the
 * members that the library calls; it hands on to java.util.concurrent.
 */
package ej.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An executor whose single thread runs the tasks in turn.
 */
public class SingleThreadExecutor {

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Queues a task; it runs once the tasks queued before it have ended.
	 *
	 * @param task
	 *            the task to run
	 */
	public void execute(Runnable task) {
		executor.execute(task);
	}

	/**
	 * Runs the tasks already queued, accepts no new one, then stops the thread.
	 * It may be called from a running task, which still ends normally.
	 */
	public void shutdown() {
		executor.shutdown();
	}
}
