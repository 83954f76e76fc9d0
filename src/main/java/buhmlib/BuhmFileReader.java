/*
 * Reads a whitespace-separated text file either by column, as strings or doubles, or as the header
 * rows of a Beagle file kept in three lists on the object. Every public read opens the file anew
 * through openReader and pulls tokens line by line through nextFields, which closes the reader
 * once the end is reached. getField turns a 1-based column into an array index and ends the
 * program when a line is too short. The Beagle getters return whatever the last
 * readBeagleFormatFileExceptActualGenotypes call filled, so they are only meaningful after it.
 */
package buhmlib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads whitespace separated text files line by line. Empty lines are skipped and columns are
 * counted from 1.
 */
public class BuhmFileReader {

	private String fileName_;
	private ArrayList<String> sampleIds_ = new ArrayList<String>();
	private ArrayList<String> phenotypes_ = new ArrayList<String>();
	/**
	 * Grows by one name per M row in file order; unlike the other two lists it is appended to, not
	 * replaced.
	 */
	private ArrayList<String> rsids_ = new ArrayList<String>();

	public BuhmFileReader(String fileName) {
		fileName_ = fileName;
	}

	/**
	 * Each non-empty line contributes exactly one value, so the result has one entry per such
	 * line.
	 */
	public ArrayList<String> extractColumnStringFromFile(int column) {
		ArrayList<String> values = new ArrayList<String>();
		for(ArrayList<String> fields : extractStringListsFromFile(new int[] { column })) {
			values.add(fields.get(0));
		}
		return values;
	}

	public ArrayList<Double> extractColumnDoubleFromFile(int column) {
		ArrayList<Double> values = new ArrayList<Double>();
		for(String value : extractColumnStringFromFile(column)) {
			// Double.valueOf throws NumberFormatException on a non-numeric field, and nothing here
			// catches it.
			values.add(Double.valueOf(value));
		}
		return values;
	}

	/**
	 * Returns, for each line, the fields in the given columns in the given order.
	 */
	public ArrayList<ArrayList<String> > extractStringListsFromFile(int[] columns) {
		ArrayList<ArrayList<String> > lists = new ArrayList<ArrayList<String> >();
		BufferedReader reader = openReader();
		String[] fields;
		while((fields = nextFields(reader)) != null) {
			ArrayList<String> list = new ArrayList<String>(columns.length);
			for(int column : columns) {
				list.add(getField(fields, column));
			}
			lists.add(list);
		}
		return lists;
	}

	/**
	 * Reads the I (sample ID), A (affection status) and M (marker) rows of a Beagle format file.
	 * After the row type and the row name, each individual has two fields, one per haplotype, so
	 * one of the two is kept. Genotypes and other row types are not kept.
	 */
	public void readBeagleFormatFileExceptActualGenotypes() {
		BufferedReader reader = openReader();
		String[] fields;
		while((fields = nextFields(reader)) != null) {
			if(fields[0].equals("I")) {
				sampleIds_ = getFirstOfEachIndividual(fields);
			} else if(fields[0].equals("A")) {
				phenotypes_ = getFirstOfEachIndividual(fields);
			} else if(fields[0].equals("M")) {
				rsids_.add(getField(fields, 2));
			}
		}
	}

	public ArrayList<String> getSampleIdsAfterReadingBeagleFormatFile() {
		return sampleIds_;
	}

	public ArrayList<String> getPhenotypeAfterReadingBeagleFormatFile() {
		return phenotypes_;
	}

	public ArrayList<String> getRsidsAfterReadingBeagleFormatFile() {
		return rsids_;
	}

	private static ArrayList<String> getFirstOfEachIndividual(String[] fields) {
		ArrayList<String> values = new ArrayList<String>();
		for(int i = 2 ; i < fields.length ; i += 2) {
			values.add(fields[i]);
		}
		return values;
	}

	private BufferedReader openReader() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(fileName_));
		} catch(IOException e) {
			// quit exits the JVM, so the initial null is never handed back to a caller.
			BuhmMisc.quit(String.format("Cannot open file %s", fileName_));
		}
		return reader;
	}

	/**
	 * Returns the fields of the next non-empty line, or null after closing the file at its end.
	 */
	private String[] nextFields(BufferedReader reader) {
		try {
			String line;
			while((line = reader.readLine()) != null) {
				// Trimming first keeps leading spaces from producing an empty first token in
				// split.
				line = line.trim();
				if(!line.isEmpty()) {
					return line.split("\\s+");
				}
			}
			// Closed only at end of file; every public read loops until null, so each one drains
			// and closes its reader.
			reader.close();
		} catch(IOException e) {
			BuhmMisc.quit(String.format("Errors while reading file %s", fileName_));
		}
		return null;
	}

	private String getField(String[] fields, int column) {
		// column counts from 1, so a line with exactly column fields passes and yields the last
		// field.
		if(fields.length < column) {
			BuhmMisc.quit(String.format("File %s has fewer than %d columns in line: %s", fileName_, column, String.join(" ", fields)));
		}
		return fields[column - 1];
	}
}
