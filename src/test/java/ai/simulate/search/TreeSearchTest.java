/*
 * Exercises three tree searches, the constraint Monte Carlo node ranker and the constraint
 * expansion mapper against the energy sample store, which is loaded once for all tests. A shared
 * helper checks each search's trees: they must be distinct, touch the expected path, and come in
 * descending weight. The ranker must return weights over its input set that sum to one. The mapper
 * must collect the vertices of a path that leaves its start set and comes back to it.
 */
package ai.simulate.search;

import static org.junit.jupiter.api.Assertions.*;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.rank.SampleStore;
import ai.index.rank.dao.ClusterRankDAO;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class TreeSearchTest {

	private static ClusterRankDAO dao;

	@BeforeAll
	static void rankEnergy() throws IOException {
		dao = SampleStore.energy();
	}

	/** Every tree holds a node of path, no tree comes twice, and the best tree comes first. */
	private static void assertTreesOver(Set<Integer> path, List<TreeSearchResult> results) {
		Set<Object> trees = new HashSet<>();
		for (int i = 0; i < results.size(); i++) {
			// A tree is identified by its edge set, so a repeated tree makes Set.add return false.
			assertTrue(trees.add(new HashSet<>(results.get(i).getTree().getEdges())));
			assertFalse(Collections.disjoint(path, results.get(i).getTree().getVertices()));
			// The first result is skipped, and each later weight may equal the one before it but
			// never exceed it.
			assertTrue(i == 0 || results.get(i - 1).getWeight() >= results.get(i).getWeight());
		}
	}

	@Test
	@Timeout(120)
	void searchesReturnTreesOverTheHits() {
		// The matcher is built from an empty parameter map.
		InputProximityMatcher<? super String> matcher = InputProximityMatchers.getProximityMatcher(String.class, new HashMap<>());
		// Hits 2 ("solar panel") and 5 ("lithium battery") are joined by 2-3-4-5 in the stored tree.
		List<String> keywords = List.of("solar panel", "lithium battery");
		// The wildcard drops hit 5 and leaves 2 and 3 ("energy storage").
		List<String> more = List.of("solar panel", "energy storage", "lithium battery");
		List<String> wildcards = List.of("lithium battery");
		// Each of the three searches must pass the same checks.
		for (SimulatingTreeSearch search : List.of(new KGTreeSearch(matcher, dao), new PRTreeSearch(matcher, dao),
				new QATreeSearch(matcher, dao))) {
			List<TreeSearchResult> all = search.searchTree(keywords);
			assertFalse(all.isEmpty());
			assertTreesOver(Set.of(2, 3, 4, 5), all);
			// The second argument caps the number of results at one.
			List<TreeSearchResult> top = search.searchTree(keywords, 1);
			assertEquals(1, top.size());
			assertTreesOver(Set.of(2, 3, 4, 5), top);
			// This form takes the full keyword list, the wildcard keywords and the cap.
			List<TreeSearchResult> wild = search.searchTree(more, wildcards, 1);
			assertFalse(wild.isEmpty());
			assertTreesOver(Set.of(2, 3), wild);
		}
		KGTreeSearch kg = new KGTreeSearch(matcher, dao);
		// The best KG tree is exactly the stored path 2-3-4-5.
		assertEquals(Set.of(2, 3, 4, 5), new HashSet<>(kg.searchTree(keywords).get(0).getTree().getVertices()));
		assertEquals(Set.of(2, 3), new HashSet<>(kg.searchTree(more, wildcards, 1).get(0).getTree().getVertices()));
		// Hits 2 and 7 lie in two regions, so two trees are found and the cap keeps one.
		assertEquals(1, kg.searchTree(List.of("solar panel", "wind turbine"), wildcards, 1).size());
	}

	@Test
	void ranksTheNodesOfASet() {
		ConstraintMonteCarloTreeSearch ranker = new ConstraintMonteCarloTreeSearch(dao, 100, 100);
		Set<Integer> ids = Set.of(1, 2, 3, 4, 5, 6);
		Map<Integer, Double> weights = ranker.rankNodes(ids);
		assertFalse(weights.isEmpty());
		assertTrue(ids.containsAll(weights.keySet()));
		// A tolerance of 1e-9 absorbs floating-point rounding in the sum.
		assertEquals(1.0, weights.values().stream().mapToDouble(Double::doubleValue).sum(), 1e-9);
		// A set of one node gets the whole weight of 1.0.
		assertEquals(Map.of(7, 1.0), ranker.rankNodes(Set.of(7)));
		// The constructor with two arguments must also produce a ranking.
		assertFalse(new ConstraintMonteCarloTreeSearch(dao, 100).rankNodes(ids).isEmpty());
	}

	@Test
	void expansionCollectsEveryVertexOfAPathBackToTheStartSet() {
		// Start set {0, 9}; the path 0-1-2-3-4-9 leaves it and comes back.
		ConcurrentMap<Integer, Collection<EdgeData>> cache = new ConcurrentHashMap<>();
		cache.put(0, List.of(edge(0, 1)));
		cache.put(9, List.of(edge(4, 9)));
		// The cache holds only the start set's edges at this point; the later puts give the
		// outside vertices their edges.
		ConstraintExpansionMapper mapper = new ConstraintExpansionMapper(0, cache, new ConcurrentHashMap<>(), 5, Set.of());
		// Edges of the outside vertices, loaded after the start set is taken; 1 tries 2 first.
		cache.put(1, List.of(edge(1, 2), edge(0, 1)));
		cache.put(2, List.of(edge(1, 2), edge(2, 3)));
		cache.put(3, List.of(edge(2, 3), edge(3, 4)));
		cache.put(4, List.of(edge(3, 4), edge(4, 9)));
		// Only the outside vertices 1 to 4 are expected; the start vertices 0 and 9 are left out.
		assertEquals(Set.of(1, 2, 3, 4), new HashSet<>(mapper.myMapping()));
	}

	/**
	 * Builds a parent-to-child edge between the given ids directly, without reading it from the
	 * store.
	 */
	private static EdgeData edge(int parent, int child) {
		return new EdgeData(-1, parent, child, EdgeDirection.PARENT_TO_CHILD);
	}
}
