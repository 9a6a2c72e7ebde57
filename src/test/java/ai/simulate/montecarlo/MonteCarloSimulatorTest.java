/*
 * Checks on a small hand-built walk graph that simulated walks end only at nodes with no steps,
 * and that the terminal shares sum to 1.
 */
package ai.simulate.montecarlo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class MonteCarloSimulatorTest {

	/** A node of a small walk graph: weighted steps to its targets. */
	static class Node implements MonteCarloNode {
		final String name;
		/**
		 * Returned as is by getNeighbors, so steps added later are seen too.
		 */
		final List<Pair<Double, MonteCarloPath>> next = new ArrayList<>();

		Node(String name) {
			this.name = name;
		}

		void to(Node target, double weight) {
			// Captured so that the step reports this node as its source.
			Node src = this;
			next.add(Pair.of(weight, new MonteCarloPath() {
				public MonteCarloNode getSrc() {
					return src;
				}

				public MonteCarloNode getTarget() {
					return target;
				}
			}));
		}

		@Override
		public Collection<Pair<Double, MonteCarloPath>> getNeighbors() {
			return next;
		}
	}

	@Test
	void walksEndAtTerminalNodes() {
		Node a = new Node("a"), b = new Node("b"), c = new Node("c"), d = new Node("d"), e = new Node("e");
		a.to(b, 1);
		b.to(c, 3);
		b.to(d, 1);
		// A zero-weight step, so e is never reached.
		b.to(e, 0);
		Map<MonteCarloNodeHit, Double> shares = new MonteCarloSimulator<Node>()
				.simulateTerminalNodes(Collections.nCopies(200, a), 10);
		double sum = 0;
		for (Map.Entry<MonteCarloNodeHit, Double> hit : shares.entrySet()) {
			// a and b have steps, so only c or d can end a walk.
			assertTrue(hit.getKey().getNode() == c || hit.getKey().getNode() == d);
			sum += hit.getValue();
		}
		assertEquals(1.0, sum, 1e-9);
		assertEquals(2, shares.size());

		// A walk from a node with no steps ends where it starts and takes the whole share.
		Map<MonteCarloNodeHit, Double> stuck = new MonteCarloSimulator<Node>()
				.simulateTerminalNodes(List.of(c, c, c), 5);
		assertEquals(1.0, stuck.values().iterator().next(), 1e-9);
		assertSame(c, stuck.keySet().iterator().next().getNode());
	}
}
