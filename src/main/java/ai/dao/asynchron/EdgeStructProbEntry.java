package ai.dao.asynchron;

import java.util.Collection;

/**
 * A dictionary structure with the ids of the stored edges that make it up.
 */
public class EdgeStructProbEntry extends StructProbEntry {

	private Collection<Integer> edges;

	public EdgeStructProbEntry(String encoding, double conditionalProb) {
		setEncoding(encoding);
		setConditionalProb(conditionalProb);
	}

	public Collection<Integer> getEdges() {
		return edges;
	}

	public EdgeStructProbEntry setEdges(Collection<Integer> edges) {
		this.edges = edges;
		return this;
	}
}
