package ai.learning.select;

/**
 * The threshold of the residual test that keeps a tree's significant candidates.
 */
public class ResidNodeFilterParam {

	private final double threshold;

	public ResidNodeFilterParam(double threshold) {
		this.threshold = threshold;
	}

	public double getThreshold() {
		return threshold;
	}
}
