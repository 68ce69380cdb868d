/*
 * Stand-in for the platform library that provides ej.util.message.basic (not
 * served by any registry). Only the member that the library calls.
 */
package ej.util.message.basic;

import ej.util.message.MessageBuilder;

/**
 * Builds a line of the level, the category, the numeric id and the arguments.
 */
public class BasicMessageBuilder implements MessageBuilder {

	/**
	 * The instance to use.
	 */
	public static final BasicMessageBuilder INSTANCE = new BasicMessageBuilder();

	@Override
	public String buildMessage(char level, String category, int id, Object... arguments) {
		StringBuilder sb = new StringBuilder().append(level).append(':').append(category).append(':').append(id);
		for (Object argument : arguments) {
			sb.append(':').append(argument);
		}
		return sb.toString();
	}
}
