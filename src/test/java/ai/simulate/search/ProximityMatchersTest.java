/*
 * Runs proximity matcher types 1 to 5 over four keywords against the nodes of the category
 * "energy", with one shared parameter map. Each type must find nodes 1 and 2, give positive
 * weights, and return only nodes from that category. The per-row results of PROXIMITY_BY_MATCH and
 * a stored structure resolved by PROXIMITY_BY_STRUCT are then checked separately.
 */
package ai.simulate.search;

import static org.junit.jupiter.api.Assertions.*;

import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.joins.FactorsDao;
import ai.dao.store.NodeRepository;
import ai.index.unindex.impl.UniHash;
import ai.learning.select.ResidNodeFilterParam;
import ai.simulate.AiGlobalSim;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ProximityMatchersTest {

	@Test
	void everyTypeFindsTheNodesOfTheKeywords() {
		Collection<Integer> energy = new NodeRepository().findNodesByCategory("energy");
		// Nodes 1 and 2 are "solar energy" and "solar panel", node 4 "battery storage"; the last
		// keyword also names nodes 20 and 21 of another category.
		List<String> keywords = List.of("solar energy and solar panel", "battery storage", "quantum foam", "electric car battery");
		Map<String, Object> params = Map.of("freqTable", new StructNodeFreqTable(), "unihash", new UniHash(),
				"factorsDao", new FactorsDao(), "residParam", new ResidNodeFilterParam(1.23));
		// Types 1 through 5 each get the same params map.
		for (int type = 1; type <= 5; type++) {
			Map<Integer, Double> hits = InputProximityMatchers.getProximityMatcher(String.class, type, params).match(keywords, energy);
			assertTrue(hits.keySet().containsAll(Set.of(1, 2)), "type " + type);
			assertTrue(hits.values().stream().allMatch(w -> w > 0));
			// Nodes 20 and 21, named by "electric car battery", lie outside the candidate set and
			// must not appear.
			assertTrue(energy.containsAll(hits.keySet()), "type " + type);
		}
		List<Map<Integer, Double>> rows = InputProximityMatchers.getProximityMatcher(String.class, AiGlobalSim.PROXIMITY_BY_MATCH, params).matchByRow(keywords, energy);
		// Row i holds the hits of keyword i, so the first keyword yields nodes 1 and 2.
		assertEquals(Set.of(1, 2), rows.get(0).keySet());
		assertEquals(Set.of(4), rows.get(1).keySet());
		// "quantum foam" names no node, so its row stays empty.
		assertTrue(rows.get(2).isEmpty());
		// the stored structure (3)((4)) resolves to its root as well as its leaf
		Map<Integer, Double> structured = InputProximityMatchers.getProximityMatcher(String.class, AiGlobalSim.PROXIMITY_BY_STRUCT, params)
				.match(List.of("energy storage with battery storage"), energy);
		assertEquals(Set.of(3, 4), structured.keySet());
	}
}
