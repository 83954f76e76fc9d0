/*
 * Checks BuhmFileReader against small files in a temporary folder: column extraction across tabs,
 * runs of spaces, leading blanks and an empty line, and the Beagle read that keeps one value per
 * individual, ignores other row types and leaves phenotypes empty without an A row.
 */
package buhmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuhmFileReaderTest {

	@Rule
	public TemporaryFolder folder_ = new TemporaryFolder();

	private BuhmFileReader reader(String text) throws IOException {
		File file = folder_.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return new BuhmFileReader(file.getPath());
	}

	@Test
	public void columnsCountFromOneOverNonEmptyLines() throws IOException {
		// The empty line and leading spaces must produce neither rows nor empty fields; -1e-2
		// checks that scientific notation parses.
		BuhmFileReader reader = reader("a\tb  0.5\n\n  c d -1e-2\n");
		assertEquals(Arrays.asList("a", "c"), reader.extractColumnStringFromFile(1));
		assertEquals(Arrays.asList(0.5, -0.01), reader.extractColumnDoubleFromFile(3));
		// Columns come back in the requested order, not in file order.
		assertEquals(Arrays.asList(Arrays.asList("b", "a"), Arrays.asList("d", "c")),
				reader.extractStringListsFromFile(new int[] { 2, 1 }));
	}

	@Test
	public void beagleKeepsOneValuePerIndividualAndMarkersInOrder() throws IOException {
		// The C row is stored nowhere, and markers keep file order rather than sorted order.
		BuhmFileReader reader = reader("I id x x y y\nA disease 2 2 1 1\nC cov 5 5 6 6\nM rs7 A C A A\nM rs3 C C A C\n");
		reader.readBeagleFormatFileExceptActualGenotypes();
		assertEquals(Arrays.asList("x", "y"), reader.getSampleIdsAfterReadingBeagleFormatFile());
		assertEquals(Arrays.asList("2", "1"), reader.getPhenotypeAfterReadingBeagleFormatFile());
		assertEquals(Arrays.asList("rs7", "rs3"), reader.getRsidsAfterReadingBeagleFormatFile());

		reader = reader("I id x x\nM rs1 A C\n");
		reader.readBeagleFormatFileExceptActualGenotypes();
		// Without an A row the phenotype list keeps its empty initial value.
		assertTrue(reader.getPhenotypeAfterReadingBeagleFormatFile().isEmpty());
	}
}
