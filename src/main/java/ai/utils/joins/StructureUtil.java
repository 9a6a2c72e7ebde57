package ai.utils.joins;

/**
 * Counting helpers for structures over substituted nodes.
 */
public final class StructureUtil {

	private StructureUtil() {
	}

	/**
	 * The permutation count n! of n nodes: 3 gives 6. It is 0 for n below 1 and stays at
	 * Long.MAX_VALUE once n! no longer fits.
	 */
	public static long getSubstitutedPerm(int n) {
		if (n < 1) {
			return 0;
		}
		long result = 1;
		for (int i = 2; i <= n; i++) {
			if (result > Long.MAX_VALUE / i) {
				return Long.MAX_VALUE;
			}
			result *= i;
		}
		return result;
	}
}
