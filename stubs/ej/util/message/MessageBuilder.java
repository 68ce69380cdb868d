/*
 * Stand-in for the platform library that provides ej.util.message (not served
 * by any registry). Only the member that the library calls.
 */
package ej.util.message;

/**
 * Builds a message from a level, a category, a numeric id and arguments.
 */
public interface MessageBuilder {

	/**
	 * Builds a message.
	 *
	 * @param level
	 *            the level of the message
	 * @param category
	 *            the category of the message
	 * @param id
	 *            the numeric id of the message
	 * @param arguments
	 *            the arguments of the message
	 * @return the message
	 */
	String buildMessage(char level, String category, int id, Object... arguments);
}
