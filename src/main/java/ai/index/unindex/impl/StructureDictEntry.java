package ai.index.unindex.impl;

import ai.learn.struct.EncodingTreeUtil;

import java.util.List;
import java.util.Set;

/**
 * A learned structure, one line of structs.txt: its id (kid, from 1), its uid encoding, its
 * frequency, the ids of the stored edges that make it up and the uid sequence (words) it was
 * learned from.
 */
public class StructureDictEntry {

	private final long kid;
	private final String structEncoding;
	private final double freq;
	private final List<Integer> edges;
	private final List<Integer> words;
	private final Set<Integer> nodes;

	public StructureDictEntry(long kid, String structEncoding, double freq, List<Integer> edges, List<Integer> words) {
		this.kid = kid;
		this.structEncoding = structEncoding;
		this.freq = freq;
		this.edges = List.copyOf(edges);
		this.words = List.copyOf(words);
		this.nodes = Set.copyOf(EncodingTreeUtil.encoding2NodeList(structEncoding));
	}

	public long getKid() {
		return kid;
	}

	public String getStructEncoding() {
		return structEncoding;
	}

	public double getFreq() {
		return freq;
	}

	public List<Integer> getEdges() {
		return edges;
	}

	public List<Integer> getWords() {
		return words;
	}

	/**
	 * The uids of the structure's nodes.
	 */
	public Set<Integer> getNodes() {
		return nodes;
	}
}
