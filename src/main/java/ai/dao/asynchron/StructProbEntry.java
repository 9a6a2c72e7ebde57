package ai.dao.asynchron;

import java.util.List;

/**
 * A candidate structure: its uid encoding, its nodes and its probability. Entries are changed in
 * place by their users and compare by identity.
 */
public class StructProbEntry {

	private String encoding;
	private List<Integer> nodeSet;
	private double conditionalProb;

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public List<Integer> getNodeSet() {
		return nodeSet;
	}

	public void setNodeSet(List<Integer> nodeSet) {
		this.nodeSet = nodeSet;
	}

	public double getConditionalProb() {
		return conditionalProb;
	}

	public void setConditionalProb(double conditionalProb) {
		this.conditionalProb = conditionalProb;
	}

	@Override
	public String toString() {
		return String.format("%s [encoding=%s, nodeSet=%s, conditionalProb=%s]", getClass().getSimpleName(), encoding,
				nodeSet, conditionalProb);
	}
}
