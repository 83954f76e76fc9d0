/*
 * Opens buffered text writers for output files and closes them; a file that cannot be opened ends
 * the program instead of returning to the caller.
 */
package buhmlib;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class BuhmFileWriter {

	/**
	 * Creates or overwrites the file, and quits when it cannot be opened.
	 */
	public static PrintWriter openWriter(String fileName) {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
		} catch(IOException e) {
			BuhmMisc.quit(String.format("Cannot open file %s for writing", fileName));
		}
		return writer;
	}

	public static void closeWriter(PrintWriter writer) {
		writer.flush();
		writer.close();
	}
}
