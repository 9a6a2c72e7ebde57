package ai.utils.struct;

import static org.junit.jupiter.api.Assertions.*;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import org.junit.jupiter.api.Test;

class BinaryLiftingLCAFinderTest {

	@Test
	void findsTheCommonAncestorInATreeOverABuiltGraph() {
		// A chain 0->1->...->9 with a branch 4->10->11, built first and then rooted, as the
		// cluster-rank store reads its trees: the tree knows no depth but the root's.
		DirectedSparseGraph<Integer, String> g = new DirectedSparseGraph<>();
		for (int i = 0; i < 9; i++)
			g.addEdge(i + "-" + (i + 1), i, i + 1);
		g.addEdge("4-10", 4, 10);
		g.addEdge("10-11", 10, 11);
		DelegateTree<Integer, String> tree = new DelegateTree<>(g);
		tree.setRoot(0);
		LCA<Integer, String> lca = new BinaryLiftingLCAFinder<>(tree, 0);
		assertEquals(4, lca.getLCA(9, 11));
		assertEquals(4, lca.getLCA(10, 7));
		assertEquals(6, lca.getLCA(6, 9));
		assertEquals(11, lca.getLCA(11, 11));
		assertNull(lca.getLCA(3, 42));
	}
}
