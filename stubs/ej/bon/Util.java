/*
 * Stand-in for the platform library that provides ej.bon.Util (not served by
 * any registry). Only the member that the library calls.
 */
package ej.bon;

/**
 * Platform utilities.
 */
public final class Util {

	private Util() {
		// prevent instantiation
	}

	/**
	 * Gets the platform time, a monotonic clock.
	 *
	 * @return the platform time in milliseconds
	 */
	public static long platformTimeMillis() {
		return System.nanoTime() / 1000000;
	}
}
