/*
 * Checks that the tracking simulator records its walks as a directed graph whose vertices are hit
 * records and whose edges are links. Walks start only from vertex 6, and the test asserts that 40
 * of them are counted. Each Vertex finds its neighbours by reading the stored edges through
 * EdgeFinder. The resulting graph is checked for walk ends, start hits, one hit per node, and the
 * steps taken.
 */
package ai.simulate.montecarlo;

import static org.junit.jupiter.api.Assertions.*;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeFinder;
import ai.simulate.search.Link;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class TrackingMonteCarloSimulatorTest {

	/** A walk over the stored edges: from the parent by parent_weight, from the child by child_weight. */
	record Vertex(int id) implements MonteCarloNode {
		@Override
		public Collection<Pair<Double, MonteCarloPath>> getNeighbors() {
			List<Pair<Double, MonteCarloPath>> result = new ArrayList<>();
			for (EdgeData e : EdgeFinder.getAllEdgeData(id)) {
				// When this vertex is the parent of a stored edge, the walk goes to the child;
				// otherwise it goes back to the parent.
				boolean fromParent = e.getParentId() == id;
				Vertex target = new Vertex(fromParent ? e.getChildId() : e.getParentId());
				// The stored weight is read as an Integer and widened to a double.
				double weight = e.get(fromParent ? "parent_weight" : "child_weight", Integer.class);
				result.add(Pair.of(weight, new MonteCarloPath() {
					public MonteCarloNode getSrc() {
						// Vertex.this is the record whose neighbours are being listed, not the
						// anonymous path.
						return Vertex.this;
					}

					public MonteCarloNode getTarget() {
						return target;
					}
				}));
			}
			return result;
		}
	}

	@Test
	void tracksWalksOverTheStoredEdges() {
		DirectedGraph<MonteCarloNodeHit, Link> graph = new TrackingMonteCarloSimulator<Vertex>()
				.simulate(Map.of(new Vertex(6), 1.0), 40, 10);
		int walks = 0;
		for (MonteCarloNodeHit hit : graph.getVertices()) {
			// Summing the end counts over all hits gives the number of finished walks.
			walks += hit.getTermCount().get();
			// Vertex 6 was the only start, so only its hit counts 40 source hits and every other
			// hit counts none.
			assertEquals(hit.getNode().equals(new Vertex(6)) ? 40 : 0, hit.getSrcHit().get());
		}
		assertEquals(40, walks);
		// There must be exactly one hit vertex for each distinct node.
		assertEquals(graph.getVertexCount(), graph.getVertices().stream().map(MonteCarloNodeHit::getNode).distinct().count());
		for (Link l : graph.getEdges()) {
			// every step follows a stored edge of positive weight: 6 leads only to 1, 1 only to 2
			if (l.getSrc().equals(new Vertex(6)))
				assertEquals(new Vertex(1), l.getTarget());
			if (l.getSrc().equals(new Vertex(1)))
				assertEquals(new Vertex(2), l.getTarget());
		}
		// Every walk starts at 6, and 6 leads only to 1, so the link from 6 to 1 carries all 40
		// walks.
		assertEquals(40, graph.findEdge(hitOf(graph, 6), hitOf(graph, 1)).getCount());
	}

	private static MonteCarloNodeHit hitOf(DirectedGraph<MonteCarloNodeHit, Link> graph, int id) {
		// findFirst().get() throws NoSuchElementException when no hit belongs to the given id.
		return graph.getVertices().stream().filter(h -> h.getNode().equals(new Vertex(id))).findFirst().get();
	}
}
