/*
 * Reads one phenotype per individual and a list of IBD pairs of individuals, then computes a
 * per-marker case/control pairwise statistic with a sampled p-value and/or per-individual "virtual
 * marker" counts, writing every result to files named from the output prefix. handleArguments
 * parses the options into static fields, and doIt then reads the inputs, maps identifiers to
 * indices and, for multi-marker input, sweeps markers left to right while keeping a set of active
 * pairs. The observed statistic, permutation and importance sampling all share computeStatistic,
 * and computePvalue picks the scheme and refines it adaptively. handleArguments must run before
 * doIt, which sets random_, N_, numCases_ and numControls_ before any statistic is computed.
 */
import buhmlib.BuhmFileReader;
import buhmlib.BuhmFileWriter;
import buhmlib.BuhmMisc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class GraphIBD {

	/**
	 * Input paths: -single fills ibdFile_ and phenotypeFile_ together, and -beagle fills
	 * beagleFile_ and fibdFile_ together. After handleArguments exactly one of ibdFile_ and
	 * fibdFile_ is non-null, and doIt branches on that.
	 */
	private static String ibdFile_ = null;
	private static String phenotypeFile_ = null;
	private static String fibdFile_ = null;
	private static String beagleFile_ = null;
	private static String avgVmarkerFile_ = null;
	private static String outFile_ = "outfile";
	/**
	 * Either "CN" or "CC" once parsed; computeStatistic uses it to choose which rate becomes
	 * contValue.
	 */
	private static String pairwiseMethod_ = "CN";
	private static String samplingScheme_ = "isample";
	private static Boolean pairwiseAutoAvgAdjust_ = false;
	private static Boolean vmarkerAutoAvgAdjust_ = false;
	/**
	 * Base number of draws per p-value; adaptive reruns replace it with larger counts.
	 */
	private static long numSampling_ = 1000;
	private static double pairwiseAvgCase_ = 0.0;
	private static double pairwiseAvgCont_ = 0.0;
	/**
	 * Per-individual offsets that getVmarkers subtracts; null means no offset. When loaded from a
	 * file its size must equal N_.
	 */
	private static ArrayList<Double> vmarkerAvg_ = null;
	/**
	 * Parallel lists filled pairwise from -pw_adaptive_num_sampling; thresholds strictly decrease
	 * and counts strictly increase, as checked during parsing.
	 */
	private static ArrayList<Double> adaptiveThreshold_ = new ArrayList<Double>();
	private static ArrayList<Long> adaptiveNumSampling_ = new ArrayList<Long>();
	private static Integer seed_ = null;
	private static Boolean verbose_ = false;
	private static Boolean noPvalue_ = false;
	private static Boolean doPairwise_ = false;
	private static Boolean doVirtualMarker_ = false;

	/**
	 * numCases_ and numControls_ are set only in pairwise mode. N_ is the number of individuals
	 * and sizes every per-individual list.
	 */
	private static int numCases_;
	private static int numControls_;
	private static int N_;
	/**
	 * Single generator shared by permuteBooleans and importanceSampling; created in doIt, so
	 * sampling before doIt has run would find it null.
	 */
	private static Random random_;
	/**
	 * Starting tilt of the importance-sampling weights; scaleFactorAdjUnit_ is added to a local
	 * copy each time a 100-draw window stays below the observed statistic.
	 */
	private final static double scaleFactor_ = 2.0;
	private final static double scaleFactorAdjUnit_ = 0.5;
	/**
	 * Raw arguments joined with a leading space each, e.g. {"-pairwise","-out","x"} becomes "
	 * -pairwise -out x"; printed when verbose and written to the log.
	 */
	private static String argsSummary_;

	public static void main(String[] args) {
		// Milliseconds held in a double so that the difference divided by 60000 prints fractional
		// minutes.
		double startTime = System.currentTimeMillis();
		
		handleArguments(args);
		System.err.println("----- Running GraphIBD");
		doIt();
		System.err.println("----- Finished");
		
		double endTime = System.currentTimeMillis();
		System.err.printf("----- Elapsed time: %.2f minutes\n", ((endTime - startTime) / 60000.0f));
	}

	/**
	 * Builds the option table, copies each parsed value into the static fields and validates value
	 * counts and allowed names. It then checks that a mode and exactly one input source were
	 * chosen.
	 */
	private static void handleArguments(String[] args) {
		if(args.length == 0) {
			BuhmMisc.quit("No argument. Please type 'java -jar GraphIBD.jar -help' to see a list of options");
		}

		CommandLineParser parser = new PosixParser();

		Options option_list = new Options();
		
		// OptionBuilder is a static builder: each withX/hasArg call configures one pending option,
		// which create() consumes and resets. The calls for one option must therefore all come
		// before its create().
		OptionBuilder.withLongOpt("single");
		OptionBuilder.withDescription("Single marker IBD information files");
		// hasArgs accepts any number of values, so the exact count of two is checked by hand after
		// parsing.
		OptionBuilder.hasArgs();
		OptionBuilder.withArgName("ibd_file phenotype_file");
		option_list.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("beagle");
		OptionBuilder.withDescription("Beagle format file with phenotype row and fastIBD result file");
		OptionBuilder.hasArgs();
		OptionBuilder.withArgName("beagle_file fibd_file");
		option_list.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("out");
		OptionBuilder.withDescription("Output file prefix (default=\"outfile\")");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("file");
		option_list.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("pairwise");
		OptionBuilder.withDescription("Perform pairwise test (default=false)");
		option_list.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("pw_num_sampling");
		OptionBuilder.withDescription("Pairwise test: Number of permutation or isampling (default=1000)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("INT");
		option_list.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("pw_method");
		OptionBuilder.withDescription("Pairwise test: testing method (CN, CC) (default=CN)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("name");
		option_list.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("pw_sampling_scheme");
		OptionBuilder.withDescription("Pairwise test: Sampling scheme (isample, permute) (default=isample)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("name");
		option_list.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("pw_auto_avg_adjust");
		OptionBuilder.withDescription("Pairwise test: Automatically adjust for genomic average using all SNPs in file (default=false)");
		option_list.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("pw_manual_avg_adjust");
		OptionBuilder.withDescription("Pairwise test: Adjust for genomic average of cases and controls with these specified values (default= 0 0)");
		OptionBuilder.hasArgs();
		OptionBuilder.withArgName("CASE_ADJ CONT_ADJ");
		option_list.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("pw_adaptive_num_sampling");
		OptionBuilder.withDescription("Pairwise test: Adaptive sampling which, given P and N pairs, samples N times if p-value is < P (default=none)");
		OptionBuilder.hasArgs();
		OptionBuilder.withArgName("P1 N1 P2 N2 ...");
		option_list.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("vmarker");
		OptionBuilder.withDescription("Generate virtual markers (default=false)");
		option_list.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("vm_auto_avg_adjust");
		OptionBuilder.withDescription("Virtual marker: Automatically adjust for genomic average of virtual marker (default=false)");
		option_list.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("vm_manual_avg_adjust");
		OptionBuilder.withDescription("Virtual marker: Adjust for genomic average for each marker with the values in the file");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FILE");
		option_list.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("seed");
		OptionBuilder.withDescription("Seed for random number generator (default=current time)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("INT");
		option_list.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("verbose");
		OptionBuilder.withDescription("Print verbosely (default=false)");
		option_list.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("pw_no_pvalue");
		OptionBuilder.withDescription("Pairwise test: Do not compute p-values, compute just statistics (default=false)");
		option_list.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("Print help");
		option_list.addOption(OptionBuilder.create());
		
        try 
        {
            CommandLine line = parser.parse( option_list, args );
            {
                if (line.hasOption("single"))
                {
                	String[] values = line.getOptionValues("single");
                	// With one value or three the paired files cannot be assigned, so anything
                	// other than two is rejected.
                	if(values.length != 2) {
            			BuhmMisc.quit("Exactly two values are required for single option, but the values given are " + values.length);
                	}
                	ibdFile_ = values[0];
                	phenotypeFile_ = values[1];
                }
                if (line.hasOption("beagle"))
                {
                	String[] values = line.getOptionValues("beagle");
                	if(values.length != 2) {
            			BuhmMisc.quit("Exactly two values are required for beagle option");
                	}
                	beagleFile_ = values[0];
                	fibdFile_ = values[1];
                }
                if (line.hasOption("out"))
                {
                	outFile_ = line.getOptionValue("out");
                }
                if (line.hasOption("pairwise"))
                {
                	doPairwise_ = true;
                }
                if (line.hasOption("pw_method"))
                {
                	pairwiseMethod_ = line.getOptionValue("pw_method");
                	if(!(pairwiseMethod_.equals("CN") || pairwiseMethod_.equals("CC"))) {
                		BuhmMisc.quit("pw_method requires 'CN' or 'CC'");
                	}
                }
                if (line.hasOption("pw_sampling_scheme"))
                {
                	samplingScheme_ = line.getOptionValue("pw_sampling_scheme");
                	if(!(samplingScheme_.equals("isample") || samplingScheme_.equals("permute"))) {
                		BuhmMisc.quit("pw_sampling_scheme option requires 'isample' or 'permute'");
                	}
                }
                if (line.hasOption("pw_num_sampling"))
                {
                	numSampling_ = Long.valueOf(line.getOptionValue("pw_num_sampling"));
                }
                if (line.hasOption("pw_auto_avg_adjust"))
                {
                	pairwiseAutoAvgAdjust_ = true;
                }
                if (line.hasOption("pw_manual_avg_adjust"))
                {
                	String[] values = line.getOptionValues("pw_manual_avg_adjust");
                	if(values.length != 2) {
            			BuhmMisc.quit("Exactly two values are required for pw_manual_avg_adjust option");
                	}
                	pairwiseAvgCase_ = Double.valueOf(values[0]);
                	pairwiseAvgCont_ = Double.valueOf(values[1]);
                }
                if (line.hasOption("pw_adaptive_num_sampling"))
                {
                	String[] values = line.getOptionValues("pw_adaptive_num_sampling");
                	// Values must come as threshold/count pairs, e.g. "0.01 10000 0.001 100000"
                	// gives two pairs, while one or three values are rejected.
                	if((values.length < 2) || (values.length % 2 == 1)) {
            			BuhmMisc.quit("{Multiple of two} values are required for pw_adaptive_num_sampling option");
                	}
                	// Pair i reads values 2i and 2i+1 and is compared with pair i-1 just after
                	// being added, so the ordering check covers every neighbouring pair.
                	for(int i = 0 ; i < values.length / 2 ; i++) {
                		adaptiveThreshold_.add(Double.valueOf(values[2 * i]));
                		adaptiveNumSampling_.add(Long.valueOf(values[2 * i + 1]));
                		if(i > 0) {
                			// Check that two consecutive pairs obey (P2 < P1 && N2 > N1)
                			if(adaptiveThreshold_.get(i) >= adaptiveThreshold_.get(i - 1) ||
                					adaptiveNumSampling_.get(i) <= adaptiveNumSampling_.get(i - 1)) {
                        		BuhmMisc.quit("For pw_adaptive_num_sampling option, P should decrease and N should increase for multiple pairs");
                			}
                		}
                	}
                }
                if (line.hasOption("vmarker"))
                {
                	doVirtualMarker_ = true;
                }
                if (line.hasOption("vm_auto_avg_adjust"))
                {
                	vmarkerAutoAvgAdjust_ = true;                	
                }
                if (line.hasOption("vm_manual_avg_adjust"))
                {
                	avgVmarkerFile_ = line.getOptionValue("vm_manual_avg_adjust");
                }
                if (line.hasOption("seed"))
                {
                	seed_ = Integer.valueOf(line.getOptionValue("seed"));
                }
                if (line.hasOption("verbose"))
                {
                	verbose_ = true;
                }
                if (line.hasOption("pw_no_pvalue"))
                {
                	noPvalue_ = true;
                }
                if (line.hasOption("help"))
                {
                	HelpFormatter myHelpFormatter = new HelpFormatter();
                	// Long options are shown with a single dash, matching the form used in the
                	// messages and the usage line.
                	myHelpFormatter.setLongOptPrefix("-");
                	myHelpFormatter.setWidth(100);
                    // sort option to make help according to addition order 
                	myHelpFormatter.setOptionComparator(null);
                	myHelpFormatter.printHelp("java -jar GraphIBD.jar [options]", option_list);
                    System.out.println("----------------------------------------------------");
                    System.out.println(" For detailed description of usage, please visit");
                    System.out.println("  http://project.example/usage");
                    System.out.println("----------------------------------------------------");
                    System.out.println();
                    // Help output is followed by an exit with status -1, so no analysis runs when
                    // -help is present.
                    System.exit(-1);
                }
            }
        }
        catch( ParseException exp )
        {
            // Parse errors from commons-cli (for example an unknown option) print the parser's
            // message and exit with -1.
            System.err.println( exp.getMessage() );
            System.exit(-1);
        }
		
        // Check flags
        if(!doPairwise_ && !doVirtualMarker_) {
        	BuhmMisc.quit("At least one of (-pairwise | -vmarker) option must be used");
        }
        // Identical pairs are set together, so testing ibdFile_ and fibdFile_ decides the source;
        // requiring exactly one lets doIt branch on them without a third case.
        if(ibdFile_ == null && fibdFile_ == null) {
        	BuhmMisc.quit("Either -beagle or -single option must be used");
        }
        if(ibdFile_ != null && fibdFile_ != null) {
        	BuhmMisc.quit("Only one of -beagle and -single options can be used");
        }
        
        // Verbosely print used arguments
        argsSummary_ = "";
        for(String arg : args) {
        	argsSummary_ = argsSummary_ + " " + arg;
        }
        if(verbose_) {
            System.err.printf("Running Pairwise IBD with the following arguments:\n");        
            System.err.printf("%s\n", argsSummary_);
            System.err.printf("Input IBD file: %s\n", (ibdFile_ == null ? fibdFile_ : ibdFile_));
            System.err.printf("Input phenotype file: %s\n", (phenotypeFile_ == null ? beagleFile_ : phenotypeFile_));
            System.err.printf("Pairwise Method: %s\n", pairwiseMethod_.toUpperCase());
            System.err.printf("Sampling approach: %s\n", samplingScheme_);
            System.err.printf("Number of sampling: %d\n", numSampling_);
            if(seed_ != null) {
            	System.err.printf("Seed: %d\n", seed_);
            }
        }
	}
	
	/**
	 * Seeds the generator, loads identifiers and phenotypes, builds the identifier-to-index map,
	 * reads the IBD pairs and the optional average file, and then runs the pairwise test and/or
	 * virtual-marker generation. All outputs start with outFile_ and the log is closed last.
	 */
	private static void doIt() {
		
		if(verbose_) {
			System.err.printf("Reading files\n");
		}
		
		// Seeding for random number generator
		if(seed_ != null) {
			// A given seed makes the permutations and importance samples repeatable between runs.
			random_ = new Random(seed_);
		} else {
			random_ = new Random();
		}
			
		// Prepare id and phenotype
		ArrayList<String> ids = null;
		ArrayList<String> phenotypes = null;
		ArrayList<String> rsids = null;
		if(phenotypeFile_ != null) {
			// Read phenotype file
			BuhmFileReader reader = new BuhmFileReader(phenotypeFile_);
			// Positions of ID and phenotype in phenotype file
			int idIndex = 1;
			int phenotypeIndex = 2;
			// Columns 1 and 2 as counted by BuhmFileReader hold the identifier and the phenotype;
			// the two lists are read separately but stay aligned by row.
			ids = reader.extractColumnStringFromFile(idIndex);
			phenotypes = reader.extractColumnStringFromFile(phenotypeIndex);
		} else if(beagleFile_ != null) {
			// Read beagle file
			BuhmFileReader reader = new BuhmFileReader(beagleFile_);
			// Read everything except actual genotypes
			reader.readBeagleFormatFileExceptActualGenotypes();
			// ID, phenotype, and rsid are extracted from Beagle format file
			ids = reader.getSampleIdsAfterReadingBeagleFormatFile();
			phenotypes = reader.getPhenotypeAfterReadingBeagleFormatFile();
			// Marker names exist only on the beagle path; the single path leaves rsids null, and
			// every later use of rsids sits inside a fibdFile_ branch.
			rsids = reader.getRsidsAfterReadingBeagleFormatFile();
			if(phenotypes.size() == 0) {
				BuhmMisc.quit("Phenotype ('A' row) in Beagle format file is not defined or problematic");
			}
		} else {
			assert(false): "Can't reach here";
		}
		
		if(doPairwise_) {
			// Count cases and controls
			numCases_ = 0;
			numControls_ = 0;
			for(String phenotype : phenotypes) {
				// Only "1" (control) and "2" (case) are allowed, and N_ is their sum. Later code
				// sizes per-individual arrays by N_ and marks every non-"1" phenotype as a case.
				if(phenotype.equals("1")) {
					numControls_++;
				} else if(phenotype.equals("2")) {
					numCases_++;
				} else {
					// 'Missing' and 'other phenotype index' stop the run
					BuhmMisc.quit(String.format("With pairwise option, phenotype must be 1 or 2, but %s is given", phenotype));
				}
			}
			// E.g. phenotypes {"2","1","2","1","1"} give 2 cases, 3 controls and N_ = 5.
			N_ = numCases_ + numControls_;
			if(verbose_) {
				System.err.printf("#Case: %d , #Control: %d\n", numCases_, numControls_);
			}
		} else { // with doVirtualMarker option
			// Without the pairwise test, phenotypes are not checked and every row counts as an
			// individual.
			N_ = phenotypes.size();
		}
		
		// Prepare mapping between id name and index
		HashMap<String, Integer> idToIndex = new HashMap<String, Integer>(ids.size());
		for(int i = 0 ; i < ids.size() ; i++) {
			String id = ids.get(i);
			if(!idToIndex.containsKey(id)) {
				idToIndex.put(id, i);
			} else {
				BuhmMisc.quit(String.format("Individual identifier %s occurs more than once in phenotype file", id));
			}
		}
		
		// Read IBD file
		ArrayList<IbdPair> pairs = new ArrayList<IbdPair>();
		
		// auxiliary hash maps to capture starting and ending pair of each SNP
		HashMap<Integer, ArrayList<Integer> > pairsStartingAt = new HashMap<Integer, ArrayList<Integer> >();
		HashMap<Integer, ArrayList<Integer> > pairsEndingAt = new HashMap<Integer, ArrayList<Integer> >();
		if(ibdFile_ != null) {
			// Handle single marker fibd file
			BuhmFileReader reader = new BuhmFileReader(ibdFile_);
			
			// Positions of identifiers in IBD file
			int [] ibdIdIndex = new int[] { 1, 2 };
			ArrayList<ArrayList<String> > ibdIds = reader.extractStringListsFromFile(ibdIdIndex);
			
			for(ArrayList<String> idPair : ibdIds) {
				IbdPair pair = new IbdPair();
				
				// Check and store identifier in the first of pair
				String stringId = idPair.get(0);
				if(idToIndex.containsKey(stringId)) {
					pair.index1 = idToIndex.get(stringId);
				} else {
					BuhmMisc.quit(String.format("Individual identifier %s is in ibd file but not in phenotype file\n", stringId));
				}
				
				// Check and store identifier in the second of pair
				stringId = idPair.get(1);
				if(idToIndex.containsKey(stringId)) {
					pair.index2 = idToIndex.get(stringId);
				} else {
					BuhmMisc.quit(String.format("Individual identifier %s is in ibd file but not in phenotype file\n", stringId));
				}
				
				// Add to collection
				pairs.add(pair);
			}
			
		} else if(fibdFile_ != null) {
			// Handle multiple marker fibd file
			BufferedReader reader = null;
			try {
				String line;
				reader = new BufferedReader(new FileReader(fibdFile_));
				// pairIndex always equals pairs.size() before the add, so the numbers stored in
				// the start and end maps are valid positions in pairs.
				int pairIndex = 0;
				while((line = reader.readLine()) != null) {
					// Read each line and split by whitespace
					String [] splitLine = line.split("\\s+");
					int index1 = -1;
					int index2 = -1;

					// Check and store identifier in the first of pair
					String stringId = splitLine[0];
					// A known sample ID is used first. Otherwise Beagle column labels of the form
					// col.N map to (N-3)/2 with integer division, e.g. col.3 and col.4 give 0 and
					// col.5 gives 1.
					if(idToIndex.containsKey(stringId)) {
						index1 = idToIndex.get(stringId);
					} else if(stringId.startsWith("col")) {
						// Replace column id to individual index
						index1 = (Integer.valueOf(stringId.split("\\.")[1]) - 3) / 2;
					} else {
						BuhmMisc.quit(String.format("Individual %s is in ibd file but not in phenotype file\n", stringId));
					}

					// Check and store identifier in the second of pair
					stringId = splitLine[1];
					if(idToIndex.containsKey(stringId)) {
						index2 = idToIndex.get(stringId);
					} else if(stringId.startsWith("col")) {
						// Replace column id to individual index
						index2 = (Integer.valueOf(stringId.split("\\.")[1]) - 3) / 2;
					} else {
						BuhmMisc.quit(String.format("Individual %s is in ibd file but not in phenotype file\n", stringId));
					}
					
					// Marker indices into rsids; the sweeps only visit keys 0 to rsids.size()-1,
					// so pairs keyed beyond that range never take effect.
					int startIndex = Integer.valueOf(splitLine[2]);
					int endIndex = Integer.valueOf(splitLine[3]);
					
					// Add to collection
					IbdPair pair = new IbdPair();
					pair.index1 = index1;
					pair.index2 = index2;
					pairs.add(pair);
					if(!pairsStartingAt.containsKey(startIndex)) {
						// When it's the first pair that starts at this index, create new ArrayList
						ArrayList<Integer> pairIndices = new ArrayList<Integer>(1);
						pairIndices.add(pairIndex);
						pairsStartingAt.put(startIndex, pairIndices);
					} else {
						// Otherwise, add to existing ArrayList
						pairsStartingAt.get(startIndex).add(pairIndex);
					}
					if(!pairsEndingAt.containsKey(endIndex)) {
						// When it's the first pair that ends at this index, create new ArrayList
						ArrayList<Integer> pairIndices = new ArrayList<Integer>(1);
						pairIndices.add(pairIndex);
						pairsEndingAt.put(endIndex, pairIndices);
					} else {
						// Otherwise, add to existing ArrayList
						pairsEndingAt.get(endIndex).add(pairIndex);
					}					
					pairIndex++;
				}
				reader.close();
				if(verbose_) {
					System.err.printf("%d IBD pairs are read\n", pairs.size());
				}
			} catch(Exception e) {
				System.err.printf("ERROR: errors while reading file %s\n", fibdFile_);
				System.exit(-1);
			}
		} else {
			assert(false): "Can't reach here";
		}

		// Read average vmarker file 
		if(avgVmarkerFile_ != null) {
			BuhmFileReader reader = new BuhmFileReader(avgVmarkerFile_);
			
			// Position of the average value in averageVmarker file
			int avgVmarkerIndex = 3;
			// Column 3 as counted by BuhmFileReader holds one average per individual, in the same
			// order as the phenotype rows.
			vmarkerAvg_ = reader.extractColumnDoubleFromFile(avgVmarkerIndex);
			// Check consistency with main IBD file
			if(vmarkerAvg_.size() != N_) {
				BuhmMisc.quit("Average vmarker file contains different number of individuals than the main file");
			}
		}

		// The log is opened before either analysis and collects the arguments, the adjustment
		// values and the marker counts.
		PrintWriter writer = BuhmFileWriter.openWriter(outFile_ + ".log");

		// Log arguments
		writer.printf("Arguments: %s\n", argsSummary_);

		// Computing pairwise statistic
		if(doPairwise_) {
			
			// For adjustment
			double avgCase = 0.0;
			double avgCont = 0.0;
			
			// Set up cases and controls
			ArrayList<Boolean> samples = new ArrayList<Boolean>();
			for(String phenotype : phenotypes) {
				if(phenotype.equals("1")) {
					// Controls are set at False
					samples.add(false);
				} else {
					// Cases are set at True
					samples.add(true);
				}
			}
			
			// Prepare result file
			PrintWriter pwPrinter = BuhmFileWriter.openWriter(outFile_ + ".pairwise");

			// Compute and print result
			if(ibdFile_ != null) {
				// Handle single marker fibd file

				// Compute test statistic
				StatisticResult statResult = computeStatistic(pairs, samples, pairwiseAvgCase_, pairwiseAvgCont_);
				
				// Compute p-value
				double pvalue = -1.0;
				if(!noPvalue_) {
					pvalue = computePvalue(statResult, pairs, samples);
				}
				
				// Write result
				printSnpResult(pwPrinter, "SNP1", statResult, pvalue);
			} else if (fibdFile_ != null) {
				// Handle multiple marker fibd file

				// Automatic genomic average adjustment 
				if(pairwiseAutoAvgAdjust_) {
					// Automatic adjustment runs the same marker sweep as the main loop with zero
					// offsets and averages the raw case and contrast rates over all rsids.size()
					// markers.
					double sumCase = 0;
					double sumCont = 0;
					
					ArrayList<Boolean> activeIndicator = new ArrayList<Boolean>(pairs.size());
					for(IbdPair pair : pairs) {
						activeIndicator.add(false);
					}
					
					// Pairs starting at marker 0 are switched on first; end keys are only
					// processed from marker 1 onward.
					if(pairsStartingAt.containsKey(0)) {
						for(Integer pairId : pairsStartingAt.get(0)) {
							activeIndicator.set(pairId, true);
						}
					}
					StatisticResult sr = computeStatistic(getActiveIbdPairs(pairs, activeIndicator), samples, 0.0, 0.0);
					sumCase += sr.caseValue;
					sumCont += sr.contValue;
					for(int index = 1 ; index < rsids.size() ; index++) {

						// Starts are applied before ends at each marker, so a pair is counted on
						// markers start through end-1. E.g. start 2, end 5 is active at markers 2,
						// 3 and 4.
						if(pairsStartingAt.containsKey(index)) {
							for(Integer pairId : pairsStartingAt.get(index)) {
								activeIndicator.set(pairId, true);
							}
						}
						if(pairsEndingAt.containsKey(index)) {
							for(Integer pairId : pairsEndingAt.get(index)) {
								activeIndicator.set(pairId, false);
							}
						}
						sr = computeStatistic(getActiveIbdPairs(pairs, activeIndicator), samples, 0.0, 0.0);
						sumCase += sr.caseValue;
						sumCont += sr.contValue;
					}
					
					// Every marker contributes one value, including markers whose active set is
					// unchanged.
					avgCase = sumCase / rsids.size();
					avgCont = sumCont / rsids.size();
					
					writer.printf("Automatic correction: Genomic average of Case value: %.5e\n", avgCase);
					writer.printf("Automatic correction: Genomic average of Contrasting value: %.5e\n", avgCont);
				} else {
					avgCase = pairwiseAvgCase_;
					avgCont = pairwiseAvgCont_;
				}
				
				// Compute test statistic
				ArrayList<StatisticResult> statResults = new ArrayList<StatisticResult>(rsids.size());
				ArrayList<Double> pvalues = new ArrayList<Double>(rsids.size());
				double pvalue = -1.0;

				{
					ArrayList<Boolean> activeIndicator = new ArrayList<Boolean>(pairs.size());
					for(IbdPair pair : pairs) {
						activeIndicator.add(false);
					}
					
					if(pairsStartingAt.containsKey(0)) {
						for(Integer pairId : pairsStartingAt.get(0)) {
							activeIndicator.set(pairId, true);
						}
					}
					// Compute statistic and p-value
					StatisticResult statResult = computeStatistic(getActiveIbdPairs(pairs, activeIndicator), samples, avgCase, avgCont);
					if(!noPvalue_) {
						pvalue = computePvalue(statResult, getActiveIbdPairs(pairs, activeIndicator), samples);
					}
					statResults.add(statResult);
					pvalues.add(pvalue);
					for(int index = 1 ; index < rsids.size() ; index++) {
						// The statistic and p-value are recomputed only where some pair starts or
						// ends. Otherwise the previous marker's result object and p-value are
						// appended again, which avoids repeating the costly sampling.
						if(pairsStartingAt.containsKey(index) || pairsEndingAt.containsKey(index)) {
							if(pairsStartingAt.containsKey(index)) {
								for(Integer pairId : pairsStartingAt.get(index)) {
									activeIndicator.set(pairId, true);
								}
							}
							if(pairsEndingAt.containsKey(index)) {
								for(Integer pairId : pairsEndingAt.get(index)) {
									activeIndicator.set(pairId, false);
								}
							}
							// Compute statistic and p-value
							statResult = computeStatistic(getActiveIbdPairs(pairs, activeIndicator), samples, avgCase, avgCont);
							if(!noPvalue_) {
								pvalue = computePvalue(statResult, getActiveIbdPairs(pairs, activeIndicator), samples);
							}
							statResults.add(statResult);
							pvalues.add(pvalue);
						} else {
							statResults.add(statResult);
							pvalues.add(pvalue);
						}
					}
				}
				// Write result
				printAllSnpResult(pwPrinter, rsids, statResults, pvalues);
				
				// Compute genomic average adjustment for logging
				double sumCase = 0;
				double sumCont = 0;
				for(int index = 0 ; index < rsids.size() ; index++) {
					sumCase += statResults.get(index).caseValue;
					sumCont += statResults.get(index).contValue;
				}
				double genomicAvgCase = sumCase / rsids.size();
				double genomicAvgCont = sumCont / rsids.size();
				writer.printf("Genomic average of Case value: %.5e\n", genomicAvgCase);
				writer.printf("Genomic average of Contrasting value: %.5e\n", genomicAvgCont);
			}
			// Single-marker input always counts as one tested marker.
			writer.printf("Number of SNPs tested for pairwise method: %d\n", (fibdFile_ != null ? rsids.size() : 1));
			BuhmFileWriter.closeWriter(pwPrinter);
		}
		
		// Generate virtual marker
		if(doVirtualMarker_) {
			// Prepare result file
			PrintWriter vmPrinter = BuhmFileWriter.openWriter(outFile_ + ".vmarker.tped");

			if(ibdFile_ != null) {
				// Handle single marker fibd file
				
				ArrayList<Double> virtualMarker = getVmarkers(pairs);

				// Write result
				printTped(vmPrinter, "SNP1", virtualMarker);
			} else if (fibdFile_ != null) {
				// Handle multiple marker fibd file

				// Automatic genomic average adjustment 
				if(vmarkerAutoAvgAdjust_) {
					ArrayList<Boolean> activeIndicator = new ArrayList<Boolean>(pairs.size());
					for(IbdPair pair : pairs) {
						activeIndicator.add(false);
					}

					// Sum of virtual markers
					ArrayList<Double> sumOfVmarkers = null;
					
					// Initialize and add virtual markers
					if(pairsStartingAt.containsKey(0)) {
						for(Integer pairId : pairsStartingAt.get(0)) {
							activeIndicator.set(pairId, true);
						}
					}
					// getVmarkers subtracts vmarkerAvg_ when set, so a manual average is dropped
					// here and the automatic average is computed from unadjusted counts.
					vmarkerAvg_ = null;
					// The first marker's vector becomes the accumulator, and addArrayList then
					// adds each later marker into it in place.
					sumOfVmarkers = getVmarkers(getActiveIbdPairs(pairs, activeIndicator));
					for(int index = 1 ; index < rsids.size() ; index++) {
						if(pairsStartingAt.containsKey(index)) {
							for(Integer pairId : pairsStartingAt.get(index)) {
								activeIndicator.set(pairId, true);
							}
						}
						if(pairsEndingAt.containsKey(index)) {
							for(Integer pairId : pairsEndingAt.get(index)) {
								activeIndicator.set(pairId, false);
							}
						}
						addArrayList(sumOfVmarkers, getVmarkers(getActiveIbdPairs(pairs, activeIndicator)));
					}
					
					// Replaces any manually loaded averages; e.g. an individual summing to 30 over
					// 10 markers gets the offset 3.0.
					vmarkerAvg_ = new ArrayList<Double>(N_);
					// Compute adjustment for each virtual marker
					for(int i = 0 ; i < N_ ; i++) {
						vmarkerAvg_.add(sumOfVmarkers.get(i) / rsids.size());
					}
				}
				
				// Generate virtual markers with adjustment
				ArrayList<Boolean> activeIndicator = new ArrayList<Boolean>(pairs.size());
				for(IbdPair pair : pairs) {
					activeIndicator.add(false);
				}
				
				if(pairsStartingAt.containsKey(0)) {
					for(Integer pairId : pairsStartingAt.get(0)) {
						activeIndicator.set(pairId, true);
					}
				}
				// Second sweep with the offsets now in vmarkerAvg_; each marker's vector is
				// written as soon as it is built.
				ArrayList<Double> virtualMarker = getVmarkers(getActiveIbdPairs(pairs, activeIndicator));
				printTped(vmPrinter, rsids.get(0), virtualMarker);
				// The accumulator is the marker-0 list itself. It has already been printed, and
				// virtualMarker is later bound to a fresh list each marker, so adding into it
				// changes no printed output.
				ArrayList<Double> sumOfVmarkers = virtualMarker;
				for(int index = 1 ; index < rsids.size() ; index++) {
					if(pairsStartingAt.containsKey(index)) {
						for(Integer pairId : pairsStartingAt.get(index)) {
							activeIndicator.set(pairId, true);
						}
					}
					if(pairsEndingAt.containsKey(index)) {
						for(Integer pairId : pairsEndingAt.get(index)) {
							activeIndicator.set(pairId, false);
						}
					}
					virtualMarker =  getVmarkers(getActiveIbdPairs(pairs, activeIndicator));
					printTped(vmPrinter, rsids.get(index), virtualMarker);
					addArrayList(sumOfVmarkers, virtualMarker);
				}
				
				// Print average of virtual markers
				PrintWriter avgWriter = BuhmFileWriter.openWriter(outFile_ + ".vmarker.avg");
				// Writes the average of the adjusted values, which can be loaded by a later run's
				// -vm_manual_avg_adjust since column 3 holds the average.
				printAvgVmarker(avgWriter, sumOfVmarkers, rsids.size());
				BuhmFileWriter.closeWriter(avgWriter);
			}
			writer.printf("Number of SNPs that virtual markers are generated: %d\n", (fibdFile_ != null ? rsids.size() : 1));
			
			// Prepare tfam and pheno file
			PrintWriter tfamPrinter = BuhmFileWriter.openWriter(outFile_ + ".vmarker.tfam");
			PrintWriter phenoPrinter = BuhmFileWriter.openWriter(outFile_ + ".vmarker.pheno");
			printTfam(tfamPrinter, phenotypes);
			printPheno(phenoPrinter, phenotypes);
			BuhmFileWriter.closeWriter(tfamPrinter);
			BuhmFileWriter.closeWriter(phenoPrinter);
			
			// Close tped file
			BuhmFileWriter.closeWriter(vmPrinter);
		}
		
		// Close log file
		BuhmFileWriter.closeWriter(writer);
	}

	/**
	 * Returns the pairs whose flag is true, in their original order; activeIndicator must be at
	 * least as long as wholePairs.
	 */
	private static ArrayList<IbdPair> getActiveIbdPairs(ArrayList<IbdPair> wholePairs, ArrayList<Boolean> activeIndicator) {
		ArrayList<IbdPair> activePairs = new ArrayList<IbdPair>(wholePairs.size());
		for(int i = 0 ; i < wholePairs.size() ; i++) {
			if(activeIndicator.get(i)) {
				activePairs.add(wholePairs.get(i));
			}
		}
		return activePairs;
	}

	/**
	 * Counts pairs with both ends cases (caseIbd), pairs that are not both cases (hasCaseIbd) and
	 * pairs with both ends controls (contIbd), then divides each by its number of possible pairs.
	 * E.g. 3 cases, 2 controls, pairs {case-case, case-control, control-control}: caseIbdRate 1/3,
	 * hasCaseIbdRate 2/(10-3)=2/7 and contIbdRate 1/1, so CN gives 0.048 and CC gives -0.667
	 * before offsets.
	 */
	private static StatisticResult computeStatistic(ArrayList<IbdPair> pairs, ArrayList<Boolean> samples, double avgCase, double avgCont) {
		
		long caseIbd = 0;
		long contIbd = 0;
		long hasCaseIbd = 0;
		long caseWeightSum = 0;
		for(IbdPair pair : pairs) {
			if(samples.get(pair.index1) && samples.get(pair.index2)) {
				caseIbd++;
			} else {
				hasCaseIbd++;
				if(!samples.get(pair.index1) && !samples.get(pair.index2)) {
					contIbd++;
				}
			}
			// caseWeightSum counts case endpoints, so a case-case pair adds 2 and a case-control
			// pair adds 1.
			if(samples.get(pair.index1)) {
				caseWeightSum++;
			}
			if(samples.get(pair.index2)) {
				caseWeightSum++;
			}
		}
		
		// The long cast keeps n(n-1) from overflowing int, e.g. 70000 cases give about 4.9e9
		// before halving.
		double caseIbdRate = (double)caseIbd / (((long)numCases_ * (numCases_ - 1)) / 2);
		double contIbdRate = (double)contIbd / (((long)numControls_ * (numControls_ - 1)) / 2);
		double hasCaseIbdRate = (double)hasCaseIbd / (((long)N_ * (N_ - 1)) / 2 - ((long)numCases_ * (numCases_ - 1)) / 2);

		StatisticResult result = new StatisticResult();
		if(pairwiseMethod_.equals("CN")) {
			result.caseValue = caseIbdRate - avgCase;
			result.contValue = hasCaseIbdRate - avgCont;
		} else {
			result.caseValue = caseIbdRate - avgCase;
			result.contValue = contIbdRate - avgCont;
		}
		result.statistic = result.caseValue - result.contValue;
		result.caseWeightSum = caseWeightSum;
		return result;
	}

	/**
	 * Runs the chosen scheme once with numSampling_, then walks the adaptive pairs in order. Each
	 * threshold the current p-value beats triggers a fresh run with that pair's count, whose
	 * result replaces the old one. E.g. thresholds 0.01/0.001 with 1e4/1e5 and a first p of 0.005
	 * rerun with 1e4, and only a new p below 0.001 reruns with 1e5.
	 */
	private static double computePvalue(StatisticResult stat, ArrayList<IbdPair> pairs, ArrayList<Boolean> samples) {
		double pvalue = 1.0;
		if(samplingScheme_.equals("permute")) {
			pvalue = permutation(stat, pairs, samples, numSampling_);
		} else {
			pvalue = importanceSampling(stat, pairs, samples, numSampling_);
		}
		
		for(int i = 0 ; (adaptiveThreshold_.size() > i) ; i++) {
			if(pvalue < adaptiveThreshold_.get(i)) {
				if(samplingScheme_.equals("permute")) {
					pvalue = permutation(stat, pairs, samples, adaptiveNumSampling_.get(i));
				} else {
					pvalue = importanceSampling(stat, pairs, samples, adaptiveNumSampling_.get(i));
				}
			} else {
				break;
			}
		}
		return pvalue;
	}
	
	/**
	 * Shuffles case labels among individuals, so the case count never changes, and returns the
	 * share of shuffles whose statistic is at least the observed one. E.g. 37 of 1000 gives 0.037.
	 * The observed adjusted statistic is compared with unadjusted permuted ones.
	 */
	private static double permutation(StatisticResult stat, ArrayList<IbdPair> pairs, ArrayList<Boolean> samples, long numSampling) {
		double caseWeightSum = 0;
		long permToOverStat = 0;
		ArrayList<Boolean> permutedSamples = new ArrayList<Boolean>(N_);
		// Prepare permutation array
		for(Boolean sample : samples) {
			// A copy is shuffled so the caller's samples list stays in the observed order.
			permutedSamples.add(sample);
		}
		
		// Permutation test approach
		for(long i = 0 ; i < numSampling ; i++) {
			// Compute statistic
			permuteBooleans(permutedSamples);
			StatisticResult permStat = computeStatistic(pairs, permutedSamples, 0.0, 0.0);

			// Add to counter
			if(permStat.statistic >= stat.statistic) {
				permToOverStat++;
			}
			caseWeightSum += permStat.caseWeightSum / numSampling;
		}
		// return p-value
		return (double)permToOverStat / numSampling;
	}

	// Fisher-Yates shuffle
	private static void permuteBooleans(ArrayList<Boolean> values) {
		// Each position i takes a uniform pick from positions 0..i, which makes every ordering
		// equally likely.
		for(int i = values.size() - 1 ; i >= 1 ; i--) {
			// Bound of nextInt is exclusive
			int swap = random_.nextInt(i + 1);
			Boolean tmp = values.get(i);
			values.set(i, values.get(swap));
			values.set(swap, tmp);
		}
	}
	
	/**
	 * Draws case sets with probability tilted toward individuals in many active pairs and weights
	 * each hit by the ratio of uniform to tilted probability. The mean of these weights over all
	 * draws estimates the p-value, since tail case sets are reached more often.
	 */
	private static double importanceSampling(StatisticResult stat, ArrayList<IbdPair> pairs, ArrayList<Boolean> samples, long numSampling) {
		
		// Compute IBD degree
		ArrayList<Integer> ibdDegree = new ArrayList<Integer>(N_);
		for(int i = 0 ; i < N_ ; i++) {
			ibdDegree.add(0);
		}
		// ibdDegree[i] is the number of given pairs containing individual i; two per pair, so the
		// degree sum is twice the pair count.
		for(IbdPair pair : pairs) {
			ibdDegree.set(pair.index1, ibdDegree.get(pair.index1) + 1);
			ibdDegree.set(pair.index2, ibdDegree.get(pair.index2) + 1);
		}
		
		// Compute various sums
		double ibdDegSum1 = 0.0;
		double ibdDegSum2 = 0.0;
		double caseDegSum = 0.0;
		for(int i = 0 ; i < N_ ; i++) {
			ibdDegSum1 += ibdDegree.get(i);
			ibdDegSum2 += ibdDegree.get(i) * ibdDegree.get(i);
			if(samples.get(i)) {
				caseDegSum += ibdDegree.get(i);
			}
		}
		// Compute averaged case degree
		double truedegree = caseDegSum / numCases_;
		// mu is positive only when the case mean degree lies strictly between the mean degree and
		// sumOfSquares/sum. E.g. degrees {3,1,1,1,0,0} with cases 0-3: truedegree 1.5 and mu =
		// (9-6)/(12-9) = 1.
		double mu = (truedegree * N_ - ibdDegSum1) / (ibdDegSum2 - truedegree * ibdDegSum1);
		// When the average case degree equals sumOfSquares/sum, mu is infinite, and sampling is
		// uniform as it is above that.
		if(Double.isInfinite(mu)) {
			mu = 0.0;
		}
		
		double scaleFactor = scaleFactor_;
		
		// Accumulate weights for virtual sampling
		ArrayList<Double> weight = new ArrayList<Double>(N_);
		ArrayList<Double> accumWeight = new ArrayList<Double>(N_);
		for(int i = 0 ; i < N_ ; i++) {
			double w = 1.0;
			// Zero, negative or NaN mu keeps uniform weights. With the example mu of 1 and scale 2
			// the weights are {7,3,3,3,1,1}, total 18.
			if(mu > 0.0) {
				w = 1.0 + scaleFactor * mu * ibdDegree.get(i);
			}
			weight.add(w);
			if(i == 0) {
				accumWeight.add(w);
			} else {
				accumWeight.add(accumWeight.get(i - 1) + w);
			}
		}
		
		// isample versus virtual sampling
		ArrayList<Boolean> virtualSamples = new ArrayList<Boolean>(N_);
		for(Boolean sample : samples) {
			virtualSamples.add(sample);
		}
		double pvalue = 0;
		double statSum = 0;
		long windowSize = 100;
		for(long i = 0 ; i < numSampling ; i++) {
			double remainingWeight = accumWeight.get(N_ - 1);
			double importanceWeight = 1.0;

			// Reset to logical value
			for(int j = 0 ; j < N_ ; j++) {
				virtualSamples.set(j, false);
			}
			// Case samples are virtually sampled in O(k log n) time complexity
			for(int j = 0 ; j < numCases_ ; j++) {
				int index = -1;
				do {
					// The dice spans the full total, so an individual already drawn can be hit and
					// is simply redrawn; this keeps accumWeight unchanged within one sample.
					double dice = random_.nextDouble() * accumWeight.get(N_ - 1);
					index = binarySearchIndex(dice, accumWeight);
				} while (virtualSamples.get(index));
				// Multiplies by the ratio of uniform to tilted probability of this pick. In the
				// example, first picking individual 0 gives (1/6)/(7/18) = 3/7.
				importanceWeight *= (1.0 / (N_ - j) / (weight.get(index) / remainingWeight));
				virtualSamples.set(index, true);
				// Removing the chosen weight makes the next pick's tilted probability relative to
				// those not yet drawn, e.g. 18-7 = 11 after individual 0.
				remainingWeight -= weight.get(index);
			}
			StatisticResult virtualStat = computeStatistic(pairs, virtualSamples, 0.0, 0.0);
			if(virtualStat.statistic >= stat.statistic) {
				// Adding weight/numSampling for each hit gives the average importance weight over
				// all draws.
				pvalue += importanceWeight / numSampling;
			}
			// Division by windowSize makes statSum the mean of the statistics since the last
			// reset. The first window, up to i=100, holds 101 samples.
			statSum += virtualStat.statistic / windowSize;
			
			if(mu > 0.0) {
				// Every 100 samples, if the recent mean statistic is still below the observed one,
				// the weights are tilted further toward high-degree individuals by raising the
				// scale by 0.5. remainingWeight is re-read each iteration, so a rebuild never mixes
				// old and new weights within one sample.
				if(i % windowSize == 0 && i > 0) {
					
					// A recent mean below the observed statistic means the draws rarely reach the
					// tail, so the weights are tilted harder.
					if(statSum < stat.statistic) {
						scaleFactor += scaleFactorAdjUnit_;
					}
					for(int j = 0 ; j < N_ ; j++) {
						double w = 1.0 + scaleFactor * mu * ibdDegree.get(j);
						weight.set(j, w);
						if(j == 0) {
							accumWeight.set(j, w);
						} else {
							accumWeight.set(j, accumWeight.get(j - 1) + w);
						}
					}
					statSum = 0.0;
				}
			}
		}
		
		// The weighted estimate can exceed 1, so it is capped at 1.
		return Math.min(pvalue, 1.0);
	}
	

	/**
	 * For value above accumWeight[0], returns the smallest index whose cumulative weight is at
	 * least value. E.g. {7,10,13,16,17,18} and 8.5: bottom 0, top 5, middle 2 sets top to 2,
	 * middle 1 sets top to 1, then return 1.
	 */
	private static int binarySearchIndex(double value, ArrayList<Double> accumWeight) {
		// Handle exceptional case
		if(value < accumWeight.get(0)) {
			return 0;
		}

		// Perform binary search
		int bottom = 0;
		int top = accumWeight.size() - 1;
		while(top - bottom > 1) {
			// Take middle point
			int middle = (top + bottom) / 2;
			// Search range is halved to either [bottom, middle] or [middle, top]
			if(value > accumWeight.get(middle)) {
				bottom = middle;
			} else {
				top = middle;
			}
		}
		return top;
	}
	
	/**
	 * Writes one tab-separated line: marker name, p-value or NA for a negative value, caseValue
	 * and contValue, numbers in %.5e.
	 */
	private static void printSnpResult(PrintWriter writer, String snp, StatisticResult result, double pvalue) {
		writer.printf("%s", snp);
		if(pvalue < 0.0) {
			writer.printf("\tNA");
		} else {
			writer.printf("\t%.5e", pvalue);
		}
		writer.printf("\t%.5e\t%.5e", result.caseValue, result.contValue);
		writer.printf("\n");
	}
	
	private static void printAllSnpResult(PrintWriter writer, ArrayList<String> snps, ArrayList<StatisticResult> results, ArrayList<Double> pvalues) {
		// snps, results and pvalues must have equal length; doIt adds exactly one entry per marker
		// to each.
		for(int index = 0 ; index < snps.size() ; index++) {
			printSnpResult(writer, snps.get(index), results.get(index), pvalues.get(index));
		}
		return ;
	}
	
	/**
	 * Each individual starts at minus its offset (or 0) and gains 1 for every active pair
	 * containing it. E.g. pairs (0,1),(0,2) with an offset of 0.5 for individual 0 give 1.5 for it
	 * and 1 for individuals 1 and 2.
	 */
	private static ArrayList<Double> getVmarkers(ArrayList<IbdPair> activePairs) {

		ArrayList<Double> virtualMarkers = new ArrayList<Double>();
		
		// Set adjustments
		for(int i = 0 ; i < N_ ; i++) {
			if(vmarkerAvg_ != null) {
				virtualMarkers.add(-vmarkerAvg_.get(i));
			} else {
				virtualMarkers.add(0.0);
			}
		}

		for(IbdPair pair : activePairs) {
			virtualMarkers.set(pair.index1, virtualMarkers.get(pair.index1) + 1.0);
			virtualMarkers.set(pair.index2, virtualMarkers.get(pair.index2) + 1.0);
		}
		return virtualMarkers;
	}
	
	private static void printTped(PrintWriter writer, String snp, ArrayList<Double> virtualMarkers) {
		// Each line is "1 <marker> 0 0" followed by N_ values with ten decimals, one per
		// individual in row order.
		writer.printf("1 %s 0 0", snp);
		for(int individual = 0 ; individual < N_ ; individual++) {
			writer.printf(" %.10f", virtualMarkers.get(individual));
		}
		writer.printf("\n");
	}
	
	private static void addArrayList(ArrayList<Double> target, ArrayList<Double> source) {
		// Adds source into target element by element in place; target must not be shorter than
		// source.
		assert(target.size() == source.size());
		for(int i = 0 ; i < target.size() ; i++) {
			target.set(i, target.get(i) + source.get(i));
		}
	}
	
	private static void printTfam(PrintWriter writer, ArrayList<String> phenotypes) {
		for(int i = 0 ; i < N_ ; i++) {
			// Family and individual identifiers are both the 1-based row position, parents are 0,
			// the sex column is 1 and the phenotype string is written as read.
			writer.printf("%d %d 0 0 1 %s\n", i + 1, i + 1, phenotypes.get(i));
		}
	}
	
	private static void printPheno(PrintWriter writer, ArrayList<String> phenotypes) {
		for(int i = 0 ; i < N_ ; i++) {
			writer.printf("%d %d %s\n", i + 1, i + 1, phenotypes.get(i));
		}
	}
	
	private static void printAvgVmarker(PrintWriter writer, ArrayList<Double> sumOfVmarkers, int snpSize) {
		for(int i = 0 ; i < N_ ; i++) {
			// Average over snpSize markers, e.g. a sum of 30 over 10 markers prints
			// 3.0000000000E+00.
			writer.printf("%d %d %.10E\n", i + 1, i + 1, sumOfVmarkers.get(i) / snpSize);
		}
	}
	
}
