/*
 * Checks two spanning-tree finders on small weighted directed graphs. Every vertex must land in a
 * tree with one parent, and the maximum branching must pick the heaviest in-edges.
 */
package ai.simulate.graph;

import static org.junit.jupiter.api.Assertions.*;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Tree;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TreeFinderTest {

	/** A tail 0->1 into the cycle 1->2->3->1. */
	private static DirectedGraph<Integer, EdgeData> tailAndCycle() {
		return graph(new int[][] { { 0, 1, 1 }, { 1, 2, 5 }, { 2, 3, 4 }, { 3, 1, 3 } });
	}

	/** Edges as { parent, child, freq }. */
	private static DirectedGraph<Integer, EdgeData> graph(int[][] edges) {
		DirectedGraph<Integer, EdgeData> g = new DirectedSparseGraph<>();
		for (int[] e : edges) {
			EdgeData d = new EdgeData(-1, e[0], e[1], EdgeDirection.PARENT_TO_CHILD);
			d.set("freq", (double) e[2]);
			g.addEdge(d, e[0], e[1]);
		}
		return g;
	}

	/**
	 * A tree passes when it spans 0 to 3, its root has no in-edge, and every other vertex has
	 * exactly one.
	 */
	private static void assertSpanning(Collection<Tree<Integer, EdgeData>> trees) {
		assertFalse(trees.isEmpty());
		for (Tree<Integer, EdgeData> t : trees) {
			assertEquals(Set.of(0, 1, 2, 3), new HashSet<>(t.getVertices()));
			for (Integer v : t.getVertices())
				assertEquals(v.equals(t.getRoot()) ? 0 : 1, t.getInEdges(v).size());
		}
	}

	@Test
	void everyVertexEndsInATreeWithOneParent() {
		assertSpanning(new MaxSpanningTreeFinder().maxBranchingTree(tailAndCycle()));
		assertSpanning(DelegationTreeFinder.treeMatrixDelegate(tailAndCycle()));
	}

	@Test
	void theTreeTakesTheHeaviestInEdges() {
		// Taking each vertex's best in-edge gives the cycles 1->2->3->1 and 4->5->4. Dropping 2->3
		// roots the tree at 3, and taking 3->4 breaks the second cycle, so 5 + 4 + 1 + 3 = 13.
		int[][] edges = { { 1, 2, 4 }, { 2, 3, 2 }, { 3, 1, 5 }, { 3, 4, 1 }, { 4, 5, 3 }, { 5, 4, 2 }, { 1, 5, 1 } };
		// Twenty runs check that the same tree comes back each time.
		for (int run = 0; run < 20; run++) {
			Collection<Tree<Integer, EdgeData>> trees = new MaxSpanningTreeFinder().maxBranchingTree(graph(edges));
			assertEquals(1, trees.size());
			Tree<Integer, EdgeData> tree = trees.iterator().next();
			assertEquals(3, tree.getRoot());
			assertEquals(13.0, tree.getEdges().stream().mapToDouble(e -> e.get("freq", Double.class)).sum(), 1e-6);
		}
	}
}
