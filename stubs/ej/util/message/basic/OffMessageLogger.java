/*
 * Stand-in for the platform library that provides ej.util.message.basic (not
 * served by any registry). Only the members that the library calls.
 */
package ej.util.message.basic;

import ej.util.message.MessageLogger;

/**
 * Logs nothing.
 */
public class OffMessageLogger implements MessageLogger {

	/**
	 * The instance to use.
	 */
	public static final OffMessageLogger INSTANCE = new OffMessageLogger();

	@Override
	public void log(char level, String category, int id, Object... arguments) {
		// logging is off
	}

	@Override
	public void log(char level, String category, int id, Throwable t, Object... arguments) {
		// logging is off
	}
}
