/*
 * Stand-in for the platform library that provides ej.util.message (not served
 * by any registry). Only the members that the library calls.
 */
package ej.util.message;

/**
 * Logs messages made of a level, a category, a numeric id and arguments.
 */
public interface MessageLogger {

	/**
	 * Logs a message.
	 *
	 * @param level
	 *            the level of the message
	 * @param category
	 *            the category of the message
	 * @param id
	 *            the numeric id of the message
	 * @param arguments
	 *            the arguments of the message
	 */
	void log(char level, String category, int id, Object... arguments);

	/**
	 * Logs a message and a throwable.
	 *
	 * @param level
	 *            the level of the message
	 * @param category
	 *            the category of the message
	 * @param id
	 *            the numeric id of the message
	 * @param t
	 *            the throwable to log
	 * @param arguments
	 *            the arguments of the message
	 */
	void log(char level, String category, int id, Throwable t, Object... arguments);
}
