/*
 * Checks single steps of the tree-building Monte Carlo walks. Each step from a node carries its
 * own grown graph, an empty article tries every candidate pair as a first edge, and a jump with
 * nothing left to attach has no steps.
 */
package ai.simulate.localtree;

import static org.junit.jupiter.api.Assertions.*;

import ai.dao.asynchron.StructNodeFreqTable;
import ai.edge.impl.EdgeData;
import ai.index.rank.SampleStore;
import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.montecarlo.MonteCarloPath;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class MonteCarloWalkTest {

	@Test
	void eachStepGrowsItsOwnTree() throws IOException {
		ClusterRankDAO dao = SampleStore.energy();
		// Both node types start at node 3 over an empty graph.
		for (BuildTreeMonteCarloNode start : List.of(
				new BuildTreeMonteCarloNode(new DirectedSparseGraph<>(), new ConcurrentHashMap<>(), 3, dao, new HashSet<>(), 0),
				new SubstitutedArticleMonteCarloNode(new DirectedSparseGraph<>(), new ConcurrentHashMap<>(), 3, dao,
						new HashSet<>(), Map.of()))) {
			// The stored edges at 3 (2->3, 3->1, 3->4) give the steps 3->2, 3->1 and 3->4, all taken here.
			Map<Integer, BuildTreeMonteCarloNode> next = new HashMap<>();
			// Keys each step's target by the node at the right of its direction.
			for (Pair<Double, MonteCarloPath> p : start.getNeighbors())
				next.put(((BuildTreeMonteCarloPath) p.getRight()).getDirection().getRight(),
						(BuildTreeMonteCarloNode) p.getRight().getTarget());
			assertEquals(Set.of(1, 2, 4), next.keySet());
			// The start keeps size 0, while the step to 4 has size 1 and an edge 3->4 in its own
			// graph.
			assertEquals(0, start.getSize());
			BuildTreeMonteCarloNode to4 = next.get(4);
			assertEquals(1, to4.getSize());
			assertTrue(to4.getGraph().isSuccessor(3, 4));
		}
	}

	@Test
	void anEmptyArticleTriesEachCandidateAsItsRoot() {
		DelegateTree<Integer, EdgeData> tree = new DelegateTree<>();
		BuildArticleMonteCarloNode node = new BuildArticleMonteCarloNode(tree, 0, new ConcurrentHashMap<>(),
				new StructNodeFreqTable(), new HashSet<>(Set.of(2, 3, 4)));
		// Of the six pairs, only "(2)((3))" and "(3)((4))" are stored structures.
		Map<String, Double> found = new HashMap<>();
		// Records each generated edge's freq under its "parent>child" name.
		for (EdgeData e : node.generateEdges())
			found.put(e.getParentId() + ">" + e.getChildId(), e.get("freq", Double.class));
		// The freqs 3 and 5 equal the stored frequencies of (2)((3)) and (3)((4)).
		assertEquals(Map.of("2>3", 3.0, "3>4", 5.0), found);
		// Generating the edges leaves the tree untouched.
		assertEquals(0, tree.getVertexCount());
		// The first step roots the tree at the edge's parent.
		node.getNeighbors().iterator().next().getRight().getTarget();
		assertEquals(1, tree.getEdgeCount());
	}

	@Test
	void aJumpWithNoChildToAttachEndsTheWalk() throws IOException {
		DirectedGraph<Integer, EdgeData> graph = new DirectedSparseGraph<>();
		graph.addVertex(3);
		// Jumps always; 1 may be attached but is not in the tree yet, and the root takes no parent.
		BuildTreeMonteCarloNode node = new BuildTreeMonteCarloNode(3, graph, new ConcurrentHashMap<>(),
				new HashSet<>(Set.of(3)), new HashSet<>(Set.of(1, 3)), new HashSet<>(), SampleStore.energy(), 1.0);
		assertTrue(node.getNeighbors().isEmpty());
	}
}
