/*
 * Writes four small input files to a temporary folder before each test, then starts GraphIBD in a
 * child JVM with that folder as working directory and checks its combined output, exit code and
 * output files. The tests cover the help text, pairwise and vmarker runs from both the single and
 * Beagle inputs, their options, and errors that must end with status 255 and an ERROR line. run
 * stores output and exit code in fields, so each assertion refers to the most recent run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as it is started, each case in its own JVM, since it keeps its options in
 * static fields and ends through System.exit. Cases are s1 to s4 and controls s5 to s8.
 */
public class GraphIBDTest {

	/**
	 * The second column is the phenotype: 2 for the four cases, 1 for the four controls.
	 */
	private static final String PHENO = "s1 2\ns2 2\ns3 2\ns4 2\ns5 1\ns6 1\ns7 1\ns8 1\n";
	/**
	 * A tab and an empty line exercise the reader; the pairs give four case-case, one
	 * control-control and one case-control.
	 */
	private static final String IBD = "s1 s2\ns1 s3\ns2\ts3\ns3 s4\n\ns5 s6\ns1 s5\n";
	/**
	 * Every individual has two columns per row, one per haplotype.
	 */
	private static final String BEAGLE = "I id s1 s1 s2 s2 s3 s3 s4 s4 s5 s5 s6 s6 s7 s7 s8 s8\n"
			+ "A disease 2 2 2 2 2 2 2 2 1 1 1 1 1 1 1 1\n"
			+ "M rs1 A C A A C C A C A A C C A C A A\n"
			+ "M rs2 G T G G T T G T G G T T G T G G\n"
			+ "M rs3 A C A A C C A C A A C C A C A A\n"
			+ "M rs4 G T G G T T G T G G T T G T G G\n";
	// col.7 and col.9 are s3 and s4. Marker 0 has pairs s1s2 s1s3 s5s6, markers 1 and 2 the
	// pairs of IBD, marker 3 those without s1s3.
	private static final String FIBD = "s1 s2 0 4 10\ns1 s3 0 3 10\ns2 s3 1 4 10\ncol.7 col.9 1 4 10\n"
			+ "s5 s6 0 4 10\ns1 s5 1 4 10\n";

	@Rule
	public TemporaryFolder folder_ = new TemporaryFolder();

	/**
	 * Set by run: the child's exit status and its merged stdout and stderr.
	 */
	private int exitCode_;
	private String output_;

	@Before
	public void writeInputs() throws IOException {
		write("pheno.txt", PHENO);
		write("ibd.txt", IBD);
		write("g.bgl", BEAGLE);
		write("g.fibd", FIBD);
	}

	@Test
	public void helpListsOptionsInDeclarationOrder() throws Exception {
		run("-help");
		// A missing option gives -1 from indexOf, which is never greater than last, so it fails as
		// well.
		int last = -1;
		for(String option : new String[] { "-single", "-beagle", "-out", "-pairwise", "-pw_num_sampling", "-pw_method",
				"-pw_sampling_scheme", "-pw_auto_avg_adjust", "-pw_manual_avg_adjust", "-pw_adaptive_num_sampling",
				"-vmarker", "-vm_auto_avg_adjust", "-vm_manual_avg_adjust", "-seed", "-verbose", "-pw_no_pvalue", "-help" }) {
			// The leading indentation and trailing space tie the match to the option's own entry
			// and full name.
			int position = output_.indexOf("    " + option + " ");
			assertTrue(option, position > last);
			last = position;
		}
		// With no arguments the program exits with -1, seen here as 255.
		run();
		assertEquals(255, exitCode_);
		assertTrue(output_, output_.contains("ERROR: No argument. Please type 'java -jar GraphIBD.jar -help'"));
	}

	@Test
	public void singlePairwise() throws Exception {
		run("-single", "ibd.txt", "pheno.txt", "-pairwise", "-seed", "1");
		assertEquals(output_, 0, exitCode_);
		String[] fields = read("outfile.pairwise").get(0).split("\t");
		// 6.66667e-01 matches 4 of the 6 case-case pairs sharing IBD, and 9.09091e-02 matches 2 of
		// the other 22 pairs.
		assertEquals(Arrays.asList("SNP1", "6.66667e-01", "9.09091e-02"), Arrays.asList(fields[0], fields[2], fields[3]));
		// 2 of the 70 case sets reach 4 case-case pairs
		assertEquals(2.0 / 70, Double.valueOf(fields[1]), 0.015);
		assertEquals("Arguments:  -single ibd.txt pheno.txt -pairwise -seed 1", read("outfile.log").get(0));

		// Every case in one pair with another case: the average case degree equals the sum of
		// squared degrees over the sum of degrees. Only s1 to s4 as cases reach 2 case-case pairs.
		write("two.txt", "s1 s2\ns3 s4\n");
		run("-single", "two.txt", "pheno.txt", "-pairwise", "-seed", "1");
		assertEquals(1.0 / 70, Double.valueOf(read("outfile.pairwise").get(0).split("\t")[1]), 0.015);
	}

	@Test
	public void singlePairwiseOptions() throws Exception {
		run("-single", "ibd.txt", "pheno.txt", "-pairwise", "-pw_method", "CC", "-pw_sampling_scheme", "permute",
				"-pw_num_sampling", "100", "-pw_adaptive_num_sampling", "0.5", "4000", "-pw_manual_avg_adjust", "0.1", "0.05",
				"-seed", "1", "-out", "cc");
		String[] fields = read("cc.pairwise").get(0).split("\t");
		// CC gives 4 of 6 case-case pairs minus the manual 0.1, and 1 of 6 control-control pairs
		// minus 0.05.
		assertEquals(Arrays.asList("5.66667e-01", "1.16667e-01"), Arrays.asList(fields[2], fields[3]));
		// 5 of the 70 case sets have at least 3 more case-case than control-control pairs
		assertEquals(5.0 / 70, Double.valueOf(fields[1]), 0.015);

		run("-single", "ibd.txt", "pheno.txt", "-pairwise", "-pw_no_pvalue");
		// NA takes the place of the sampled value, while the other columns match the first run.
		assertEquals("SNP1\tNA\t6.66667e-01\t9.09091e-02", read("outfile.pairwise").get(0));

		// 46342 individuals have more than 2^31 ordered pairs
		StringBuilder pheno = new StringBuilder();
		for(int i = 0 ; i < 46342 ; i++) {
			pheno.append("i").append(i).append(i % 2 == 0 ? " 2\n" : " 1\n");
		}
		write("big.txt", pheno.toString());
		write("big.ibd", "i1 i3\n");
		run("-single", "big.ibd", "big.txt", "-pairwise", "-pw_no_pvalue");
		// Odd indices are controls, so the only pair adds nothing to cases; 1.24173e-09 is 1 over
		// the 805331276 pairs that are not both cases, counted from 2147534622 ordered pairs.
		assertEquals("SNP1\tNA\t0.00000e+00\t1.24173e-09", read("outfile.pairwise").get(0));
	}

	@Test
	public void beaglePairwise() throws Exception {
		run("-beagle", "g.bgl", "g.fibd", "-pairwise", "-pw_sampling_scheme", "permute", "-seed", "1");
		List<String> lines = read("outfile.pairwise");
		// rs1 has only s1s2 and s1s3 among cases (2/6) and s5s6 elsewhere (1/22); rs4 loses s1s3,
		// giving 3/6.
		String[][] expected = { { "rs1", "3.33333e-01", "4.54545e-02" }, { "rs2", "6.66667e-01", "9.09091e-02" },
				{ "rs3", "6.66667e-01", "9.09091e-02" }, { "rs4", "5.00000e-01", "9.09091e-02" } };
		assertEquals(expected.length, lines.size());
		for(int i = 0 ; i < expected.length ; i++) {
			String[] fields = lines.get(i).split("\t");
			assertArrayEquals(expected[i], new String[] { fields[0], fields[2], fields[3] });
		}
		// 7 of the 70 case sets reach 2 case-case pairs at rs1
		assertEquals(0.1, Double.valueOf(lines.get(0).split("\t")[1]), 0.04);

		run("-beagle", "g.bgl", "g.fibd", "-pairwise", "-pw_auto_avg_adjust", "-pw_no_pvalue");
		// The average is the mean of the four case values (1/3, 2/3, 2/3, 1/2); rs1 then gives 1/3
		// minus 0.541667 and 1/22 minus the mean contrast 0.0795455.
		assertTrue(read("outfile.log").contains("Automatic correction: Genomic average of Case value: 5.41667e-01"));
		assertEquals("rs1\tNA\t-2.08333e-01\t-3.40909e-02", read("outfile.pairwise").get(0));
	}

	@Test
	public void singleVmarker() throws Exception {
		run("-single", "ibd.txt", "pheno.txt", "-vmarker", "-out", "vm");
		// After the four leading columns, each value is an individual's number of IBD partners: s1
		// has s2, s3 and s5, while s7 and s8 have none.
		assertEquals(Arrays.asList("1 SNP1 0 0 3.0000000000 2.0000000000 3.0000000000 1.0000000000 2.0000000000 "
				+ "1.0000000000 0.0000000000 0.0000000000"), read("vm.vmarker.tped"));
		assertEquals("5 5 0 0 1 1", read("vm.vmarker.tfam").get(4));
		assertEquals("1 1 2", read("vm.vmarker.pheno").get(0));
	}

	@Test
	public void beagleVmarker() throws Exception {
		run("-beagle", "g.bgl", "g.fibd", "-vmarker", "-out", "plain");
		List<String> tped = read("plain.vmarker.tped");
		assertEquals(4, tped.size());
		// rs1 counts only the marker-0 pairs: s1 with s2 and s3, then s2, s3 and s5 with one
		// partner each, and s4 with none.
		assertTrue(tped.get(0).startsWith("1 rs1 0 0 2.0000000000 1.0000000000 1.0000000000 0.0000000000 1.0000000000"));
		// s1 has 2, 3, 3 and 2 partners over the four markers, so its mean is 10/4.
		assertEquals("1 1 2.5000000000E+00", read("plain.vmarker.avg").get(0));

		run("-beagle", "g.bgl", "g.fibd", "-vmarker", "-vm_auto_avg_adjust", "-out", "auto");
		List<String> adjusted = read("auto.vmarker.tped");
		// Each value is the rs1 count minus that individual's mean: 2-2.5 for s1, 1-1.75 for s2,
		// 1-2.25 for s3.
		assertTrue(adjusted.get(0).startsWith("1 rs1 0 0 -0.5000000000 -0.7500000000 -1.2500000000"));

		run("-beagle", "g.bgl", "g.fibd", "-vmarker", "-vm_manual_avg_adjust", "plain.vmarker.avg", "-out", "manual");
		// Feeding the first run's averages back by hand must reproduce the automatic adjustment
		// exactly.
		assertEquals(adjusted, read("manual.vmarker.tped"));
	}

	@Test
	public void errorsQuitWithMessage() throws Exception {
		write("bad.txt", "s1 s9\n");
		write("dup.txt", "s1 2\ns1 1\n");
		write("short.txt", "s1 2\ns2\n");
		// Removing the A row leaves the Beagle file without phenotypes.
		write("noa.bgl", BEAGLE.replaceAll("A disease.*\n", ""));
		// Two rows against eight individuals must trip the count check.
		write("short.avg", "1 1 0.5\n2 2 0.5\n");
		// Gives s8 a phenotype of 0, which the pairwise run rejects.
		write("missing.txt", PHENO.replace("s8 1", "s8 0"));
		String[][] cases = {
				{ "Exactly two values are required for single option", "-single", "ibd.txt", "-pairwise" },
				{ "At least one of (-pairwise | -vmarker)", "-single", "ibd.txt", "pheno.txt" },
				{ "Only one of -beagle and -single", "-single", "ibd.txt", "pheno.txt", "-beagle", "g.bgl", "g.fibd", "-vmarker" },
				{ "pw_method requires 'CN' or 'CC'", "-single", "ibd.txt", "pheno.txt", "-pairwise", "-pw_method", "XX" },
				{ "Individual identifier s9 is in ibd file but not in phenotype file", "-single", "bad.txt", "pheno.txt", "-vmarker" },
				{ "Individual identifier s1 occurs more than once", "-single", "ibd.txt", "dup.txt", "-pairwise" },
				{ "With pairwise option, phenotype must be 1 or 2, but 0 is given", "-single", "ibd.txt", "missing.txt", "-pairwise" },
				{ "File short.txt has fewer than 2 columns", "-single", "ibd.txt", "short.txt", "-vmarker" },
				{ "Cannot open file nofile", "-single", "ibd.txt", "nofile", "-vmarker" },
				{ "Phenotype ('A' row) in Beagle format file is not defined", "-beagle", "noa.bgl", "g.fibd", "-vmarker" },
				{ "Average vmarker file contains different number of individuals", "-beagle", "g.bgl", "g.fibd", "-vmarker",
					"-vm_manual_avg_adjust", "short.avg" } };
		for(String[] c : cases) {
			// The first entry of each case is the expected message; the rest are the arguments.
			run(Arrays.copyOfRange(c, 1, c.length));
			assertEquals(output_, 255, exitCode_);
			assertTrue(output_, output_.contains("ERROR: " + c[0]));
		}
	}

	private void run(String... args) throws Exception {
		// Running the same java binary with the test's class path starts the built GraphIBD class
		// without a packaged jar.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "GraphIBD"));
		command.addAll(Arrays.asList(args));
		File log = folder_.newFile();
		// Merged stdout and stderr go to a fresh file, so help text and ERROR lines are both read
		// from output_.
		Process process = new ProcessBuilder(command).directory(folder_.getRoot()).redirectErrorStream(true)
				.redirectOutput(log).start();
		boolean finished = process.waitFor(60, TimeUnit.SECONDS);
		// This stops a hung run before the timeout assertion fails; on a finished process it has
		// no effect.
		process.destroyForcibly();
		assertTrue("still running after 60 s", finished);
		output_ = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// Reached only after the assertion above, so the process has already ended.
		exitCode_ = process.exitValue();
	}

	private void write(String name, String text) throws IOException {
		Files.write(new File(folder_.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private List<String> read(String name) throws IOException {
		return Files.readAllLines(new File(folder_.getRoot(), name).toPath(), StandardCharsets.UTF_8);
	}
}
