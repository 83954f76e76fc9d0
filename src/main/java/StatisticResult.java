/**
 * Pairwise test result of one marker: case value, contrasting value, and their difference.
 */
public class StatisticResult {
	/**
	 * There is no constructor, so every field starts at zero until the caller sets it.
	 */
	public double caseValue;
	public double contValue;
	public double statistic;
	// Number of case endpoints over all active pairs
	public long caseWeightSum;
}
