/*
 * Checks how ClusterRankUtils weighs nodes from the stored energy ranks and trees, its fallback
 * when no store exists, and its tree distance.
 */
package ai.index.rank;

import static org.junit.jupiter.api.Assertions.*;

import ai.index.rank.dao.ClusterRankDAO;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ClusterRankUtilsTest {

	@Test
	void weightsNodesFromTheStore() throws IOException {
		ClusterRankDAO dao = SampleStore.energy();
		Set<Integer> ids = Set.of(1, 2, 3, 4, 5, 6);

		// Each node's weight is its stored rank over the summed ranks of the six nodes.
		Map<Integer, Double> ranks = ClusterRankUtils.subMatrixWeighted(ids, "energy");
		double total = 0;
		for (int i : ids)
			total += dao.findRankByNode(i);
		for (int i : ids)
			assertEquals(dao.findRankByNode(i) / total, ranks.get(i), 1e-12);
		assertNotEquals(ranks.get(1), ranks.get(6));
		// With no store for the category, each node gets an equal share.
		assertEquals(Map.of(1, 0.5, 2, 0.5), ClusterRankUtils.subMatrixWeighted(Set.of(1, 2), "no-store"));

		// Node 6 roots the stored tree; every other node has an in-edge of positive freq.
		Map<Integer, Double> byTree = ClusterRankUtils.subMatrixWeightedByTree(ids, "energy");
		assertEquals(ids, byTree.keySet());
		assertEquals(0.0, byTree.get(6));
		assertTrue(byTree.get(1) > 0 && byTree.get(2) > 0 && byTree.get(3) > 0 && byTree.get(4) > 0 && byTree.get(5) > 0);
		// Ranked through the DAO, the weights cover at most the given ids and sum to 1.
		Map<Integer, Double> ranked = ClusterRankUtils.subMatrixWeightedByTree(ids, dao);
		assertTrue(ids.containsAll(ranked.keySet()));
		assertEquals(1.0, ranked.values().stream().mapToDouble(Double::doubleValue).sum(), 1e-9);

		// Maps sharing one of their three keys, all with weight 1, lie 0.5 apart; two empty maps
		// lie 0 apart.
		assertEquals(0.5, ClusterRankUtils.distanceTree(Map.of(1, 1.0, 2, 1.0), Map.of(2, 1.0, 3, 1.0)), 1e-12);
		assertEquals(0.0, ClusterRankUtils.distanceTree(Map.of(), Map.of()));
	}
}
