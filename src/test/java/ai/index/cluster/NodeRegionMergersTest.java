/*
 * Checks that merger types 1 to 3 all split the energy category into the same weakly connected
 * components, given either the category name or a node list. Type 4 must be refused.
 */
package ai.index.cluster;

import static org.junit.jupiter.api.Assertions.*;

import ai.dao.store.NodeRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NodeRegionMergersTest {

	/**
	 * Keeps only the node sets, so region order and region ids do not matter.
	 */
	private static Set<Set<Integer>> nodesOf(Iterable<NodeRegion> regions) {
		Set<Set<Integer>> result = new HashSet<>();
		for (NodeRegion r : regions)
			result.add(r.getNodes());
		return result;
	}

	@Test
	void everyMergerGivesTheWeakComponentsOfTheCategory() {
		// The edge 5->21 leaves the category and is dropped; 10 has no edge, 11 only one to "transport".
		Set<Set<Integer>> expected = Set.of(Set.of(1, 2, 3, 4, 5, 6), Set.of(7, 8, 9), Set.of(10), Set.of(11));
		List<Integer> nodes = new ArrayList<>(new NodeRepository().findNodesByCategory("energy"));
		// Adds 9 and 1 a second time; the duplicates must not change the components.
		nodes.addAll(List.of(9, 1));
		for (int type = 1; type <= 3; type++) {
			NodeRegionMerger merger = NodeRegionMergers.getMerger(type);
			assertEquals(expected, nodesOf(merger.merge("energy")), "type " + type);
			assertEquals(expected, nodesOf(merger.merge(nodes)), "type " + type + " with duplicates");
		}
		assertThrows(UnsupportedOperationException.class, () -> NodeRegionMergers.getMerger(4));
	}
}
