/**
 * A pair of individuals that share a segment identical by descent, given as their indices in the
 * sample list.
 */
public class IbdPair {
	/**
	 * Both indices are plain public fields with no ordering or range check between them.
	 */
	public int index1;
	public int index2;
}
