/*
 * Turns one structure entry's encoding into the set of (parent, child) uid pairs of its tree and
 * returns them as [idx, edges], the shape MergeToGraphReducer reads.
 */
package ai.simulate.localtree;

import ai.dao.asynchron.StructProbEntry;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class MergeToGraphMapper extends BaseMapper implements IMapper {
	private StructProbEntry entry;
	private int idx;

	public MergeToGraphMapper(StructProbEntry entry, int idx) {
		this.entry = entry;
		this.idx = idx;
	}

	public List<?> myMapping() {
		StructEncodingTree tree = EncodingTreeUtil.parseStructTree(entry.getEncoding());
		Set<Pair<Integer, Integer>> edges = new HashSet<Pair<Integer, Integer>>();
		traverseTree(tree, edges);
		return Arrays.asList(idx, edges);
	}

	/**
	 * Walks the tree depth-first, adding an edge from each node to each of its children before
	 * descending into that child. Every node label must parse as an integer or parseInt throws,
	 * and the Set drops repeated pairs.
	 */
	private void traverseTree(EncodingTree tree, Collection<Pair<Integer, Integer>> result) {
		for (EncodingTree t : tree.children()) {
			Integer uid = Integer.parseInt(t.getRoot());
			Integer parent = Integer.parseInt(tree.getRoot());
			result.add(new ImmutablePair<Integer, Integer>(parent, uid));
			traverseTree(t, result);
		}

	}

}
