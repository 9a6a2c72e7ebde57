/*
 * Builds a tree from four stored edges rooted at 3. It then checks extracting subtrees over hit
 * nodes, finding the common subtree of a node list, summing edge weights by edge id, and merging
 * duplicate results. A second tree built from fresh copies of the same edges shows that the merge
 * matches trees by content rather than by instance.
 */
package ai.utils;

import static org.junit.jupiter.api.Assertions.*;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeFinder;
import ai.simulate.search.TreeSearchResult;
import ai.utils.struct.BinaryLiftingLCAFinder;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class TreeUtilTest {

	/** The stored edges 3->1, 1->2, 3->4, 4->5, rooted at 3, as the store builds its trees. */
	private static Tree<Integer, EdgeData> clusterTree() {
		DirectedSparseGraph<Integer, EdgeData> g = new DirectedSparseGraph<>();
		// The edge ids 103, 101, 104 and 105 are the edges 3->1, 1->2, 3->4 and 4->5.
		for (EdgeData e : EdgeFinder.getEdgeData(List.of(103, 101, 104, 105)))
			g.addEdge(e, e.getParentId(), e.getChildId());
		DelegateTree<Integer, EdgeData> tree = new DelegateTree<>(g);
		// The root is set after the whole graph is built, on the DelegateTree that wraps it.
		tree.setRoot(3);
		return tree;
	}

	@Test
	void extractsMergesAndWeighsSubtrees() {
		Tree<Integer, EdgeData> tree = clusterTree();
		// The LCA finder works over the same tree and root that are being searched.
		Collection<Tree<Integer, EdgeData>> trees = TreeUtil.extractTrees(List.of(2, 5, 7), tree,
				new BinaryLiftingLCAFinder<>(tree, tree.getRoot()));
		Set<Set<Integer>> vertexSets = new HashSet<>();
		for (Tree<Integer, EdgeData> t : trees)
			vertexSets.add(new HashSet<>(t.getVertices()));
		// 7 is not in the tree, so it stands alone
		assertEquals(Set.of(Set.of(3, 1, 2, 4, 5), Set.of(7)), vertexSets);

		// The common ancestor of 2 and 4 is 3, so the subtree runs from 3 down to both nodes.
		Tree<Integer, EdgeData> common = TreeUtil.findCommonSubtree(tree, List.of(2, 4));
		assertEquals(3, common.getRoot());
		assertEquals(Set.of(3, 1, 2, 4), new HashSet<>(common.getVertices()));

		// Weights are keyed by edge id; the subtree holds edges 103, 101 and 104, and 103 has no
		// weight here.
		Collection<Pair<Tree<Integer, EdgeData>, Double>> weighed = TreeUtil.sumWeight(List.of(common),
				Map.of(101, 1.0, 104, 2.0, 105, 4.0));
		// Edge 101 gives 1.0 and edge 104 gives 2.0, for 3.0; edge 105 lies outside the subtree.
		assertEquals(3.0, weighed.iterator().next().getRight());

		// the same subtree taken from a second copy of the stored edges merges with the first
		List<TreeSearchResult> results = new ArrayList<>();
		results.add(new TreeSearchResult(common, 1.5));
		// Listing the nodes as 4, 2 still yields the same vertex set as 2, 4.
		results.add(new TreeSearchResult(TreeUtil.findCommonSubtree(clusterTree(), List.of(4, 2)), 2.0));
		results.add(new TreeSearchResult(TreeUtil.findCommonSubtree(tree, List.of(5)), 1.0));
		Map<Set<Integer>, Double> merged = new HashMap<>();
		for (TreeSearchResult r : TreeUtil.mergeDupTrees(results))
			merged.put(new HashSet<>(r.getTree().getVertices()), r.getWeight());
		// The two copies of the 3-1-2-4 tree merge with weight 1.5 + 2.0 = 3.5, while the
		// single-node tree of 5 keeps 1.0.
		assertEquals(Map.of(Set.of(3, 1, 2, 4), 3.5, Set.of(5), 1.0), merged);
	}
}
