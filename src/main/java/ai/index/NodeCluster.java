package ai.index;

/**
 * A cluster of nodes with the probability it carries.
 */
public class NodeCluster {

	private double probability;

	public double getProbability() {
		return probability;
	}
}
