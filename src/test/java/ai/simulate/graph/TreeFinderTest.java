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
		DirectedGraph<Integer, EdgeData> g = new DirectedSparseGraph<>();
		int[][] edges = { { 0, 1, 1 }, { 1, 2, 5 }, { 2, 3, 4 }, { 3, 1, 3 } };
		for (int[] e : edges) {
			EdgeData d = new EdgeData(-1, e[0], e[1], EdgeDirection.PARENT_TO_CHILD);
			d.set("freq", (double) e[2]);
			g.addEdge(d, e[0], e[1]);
		}
		return g;
	}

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
}
