/*
 * Stand-in for the platform library that provides ej.util.message.basic (not
 * served by any registry). Only the members that the library calls.
 */
package ej.util.message.basic;

import ej.util.message.MessageLogger;

/**
 * Prints each message, built by {@link BasicMessageBuilder}, on the standard
 * output, and a throwable's stack trace after it.
 */
public class BasicMessageLogger implements MessageLogger {

	/**
	 * The instance to use.
	 */
	public static final BasicMessageLogger INSTANCE = new BasicMessageLogger();

	@Override
	public void log(char level, String category, int id, Object... arguments) {
		System.out.println(BasicMessageBuilder.INSTANCE.buildMessage(level, category, id, arguments));
	}

	@Override
	public void log(char level, String category, int id, Throwable t, Object... arguments) {
		log(level, category, id, arguments);
		t.printStackTrace(System.out);
	}
}
