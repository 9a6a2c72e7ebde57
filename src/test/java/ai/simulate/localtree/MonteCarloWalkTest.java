package ai.simulate.localtree;

import static org.junit.jupiter.api.Assertions.*;

import ai.edge.impl.EdgeData;
import ai.index.rank.SampleStore;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class MonteCarloWalkTest {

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
