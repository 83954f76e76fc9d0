/*
 * Ends the program on errors; exit status -1 appears as 255 to a parent process.
 */
package buhmlib;

public class BuhmMisc {

	/**
	 * Prints the message as an error and ends the program with exit status -1.
	 */
	public static void quit(String message) {
		System.err.printf("ERROR: %s\n", message);
		System.exit(-1);
	}
}
