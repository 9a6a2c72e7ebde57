/*
 * Runs a Monte Carlo tree search restricted to a node set, along two paths. generateInitSeeds
 * prefetches the hits' edges and takes the longest hop distance among the hits as a step budget.
 * It then expands the boundary hits in parallel mappers and draws weighted start nodes for search
 * trees. rankNodes simulates from rank-weighted starts and counts the edges of all hits in batched
 * mappers. It then credits each edge's count to its child node and normalizes the totals to sum to
 * 1.
 */
package ai.simulate.search;

import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.mr.container.PRCalcContainer;
import ai.mr.container.QueryContainer;
import ai.simulate.AiGlobalSim;
import ai.simulate.localtree.BuildTreeMonteCarloNode;
import ai.simulate.montecarlo.MonteCarloNodeHit;
import ai.simulate.montecarlo.MonteCarloSimulator;
import ai.utils.struct.RandomCollection;

import edu.uci.ics.jung.algorithms.shortestpath.DijkstraDistance;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.UndirectedSparseGraph;

import lombok.SneakyThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConstraintMonteCarloTreeSearch extends MonteCarloTreeSearch implements TreeRanker<Integer, Double> {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	static {
		if (AiGlobalSim._DEBUG_LEVEL >= 5)
			_DEBUG_5 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 4)
			_DEBUG_4 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 3)
			_DEBUG_3 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 2)
			_DEBUG_2 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 1)
			_DEBUG_1 = true;
	}

	@Override
	protected Collection<SearchTreeMonteCarloNode> generateInitSeeds(Map<Integer, Double> hits, Set<Integer> limit,
	        int amount) {
		if (hits.size() == 0)
			return new ArrayList<>();

		ConcurrentMap<Integer, Collection<EdgeData>> cache = new ConcurrentHashMap<>();
		List<SearchTreeMonteCarloNode> startSet = new ArrayList<>();
		Map<Integer, Double> expanded = expand(hits, cache, limit);
		if (_DEBUG_3)
			System.out.println(
			        "[DEBUG-3]" + String.format(" 2.1 Expanded from %d hits to %d nodes", hits.size(), expanded.size()));

		if (expanded.size() == 0)
			return new ArrayList<>();

		RandomCollection<Integer> startPicker = new RandomCollection<>();

		for (Integer n : expanded.keySet()) {
			double weight = expanded.get(n);
			// Only nodes with a positive expanded weight enter the picker.
			if (weight > 0) {
				startPicker.add(weight, n);
			}
		}

		// The requested amount is replaced by calculateSeedAmount, which receives the picker size.
		amount = calculateSeedAmount(startPicker.size(), amount);

		for (int i = 0; i < amount; i++) {
			int start = startPicker.next().getRight();

			if (_DEBUG_5)
				System.out.println("[DEBUG-5]"
				        + String.format(" 3.%d : rootPicker size : %d with start : %d", i, startPicker.size(), start));

			// Each seed gets its own copy of the options, while all seeds share the same edge
			// cache.
			Set<Integer> optionsSet = new HashSet<>(expanded.keySet());
			startSet.add(new SearchTreeMonteCarloNode(new DirectedSparseGraph<>(), cache, start, this.dao, optionsSet));
		}

		if (_DEBUG_4)
			System.out.println("[DEBUG-4] startSet size : " + startSet.size());

		return startSet;
	}

	private MonteCarloSimulator<BuildTreeMonteCarloNode> sim;
	/**
	 * This cache is shared by every seed that createSeeds builds, across calls to rankNodes.
	 */
	private ConcurrentMap<Integer, Collection<EdgeData>> edgeCache;
	private ClusterRankDAO dao;
	private int iters;

	/**
	 * maxIter is passed as both iters and sample.
	 */
	public ConstraintMonteCarloTreeSearch(ClusterRankDAO dao, int maxIter) {
		this(dao, maxIter, maxIter);
	}

	public ConstraintMonteCarloTreeSearch(ClusterRankDAO dao, int iters, int sample) {
		this(dao, iters, sample, new ConcurrentHashMap<>());
	}

	public ConstraintMonteCarloTreeSearch(ClusterRankDAO dao, int iters, int sample,
	        ConcurrentMap<Integer, Collection<EdgeData>> edgeCache) {
		// The superclass receives every node in the dao's category, along with iters.
		super(new HashSet<>(new NodeRepository().findNodesByCategory(dao.getCategory())), iters);
		this.sim = new MonteCarloSimulator<>();
		this.edgeCache = edgeCache;
		this.dao = dao;
		this.iters = iters;
	}

	@Override
	@SneakyThrows
	public Map<Integer, Double> rankNodes(Collection<Integer> uids) {
		// With fewer than two uids there is no simulation: each uid gets 1.0, and an empty input
		// gives an empty map.
		if (uids.size() < 2) {
			Map<Integer, Double> result = new HashMap<>();
			for (Integer i : uids) {
				result.put(i, 1.0);
			}
			return result;
		}

		Collection<BuildTreeMonteCarloNode> seeds = createSeeds(uids);

		Map<MonteCarloNodeHit, Double> result = sim.simulateTerminalNodes(seeds, Integer.MAX_VALUE);

		Map<Integer, Double> edgeMap = new HashMap<>();
		Map<Integer, EdgeData> edges = new HashMap<>();

		try (PRCalcContainer container = new PRCalcContainer()) {
			// A single id counter starting at -1 is shared by all batch mappers.
			AtomicInteger idTracker = new AtomicInteger(-1);
			List<Map.Entry<MonteCarloNodeHit, Double>> entries = new ArrayList<>(result.entrySet());
			// Entries are split into views of at most SEARCH_COUNT_BATCH. For example, with a
			// batch of 100 and 250 entries, the views are [0,100), [100,200) and [200,250), giving
			// three mappers.
			for (int i = 0; i < entries.size(); i += AiGlobalSim.SEARCH_COUNT_BATCH) {
				int end = Math.min(i + AiGlobalSim.SEARCH_COUNT_BATCH, entries.size());
				List<Map.Entry<MonteCarloNodeHit, Double>> batch = entries.subList(i, end);
				container.registerMapper(new CountEdgeMapper(batch, false, idTracker));
			}
			container.registerReducer(new AccumulateEdgeReducer());
			@SuppressWarnings("unchecked")
			List<Object> containerResult = (List<Object>) container.Init().running();
			// Index 0 holds the summed counts and index 1 the edges, in the order
			// AccumulateEdgeReducer writes them.
			edgeMap = (Map<Integer, Double>) containerResult.get(0);
			edges = (Map<Integer, EdgeData>) containerResult.get(1);
		}

		return calcNodeWeights(edgeMap, edges);
	}

	/**
	 * Parents gain weight only when they are the child of another edge. For example, edge e1 into
	 * B with count 2, e2 into B with 1 and e3 into C with 1 give B 3 and C 1, which normalize to
	 * 0.75 and 0.25.
	 */
	private Map<Integer, Double> calcNodeWeights(Map<Integer, Double> edgeMap, Map<Integer, EdgeData> edges) {
		Map<Integer, Double> resultRaw = new HashMap<>();
		for (Integer i : edgeMap.keySet()) {
			EdgeData edge = edges.get(i);
			/* Credit each edge's weight to its child node */
			int node = edge.getChildId();
			double weight = edgeMap.get(i);

			if (!resultRaw.containsKey(node)) {
				resultRaw.put(node, weight);
			} else {
				resultRaw.put(node, resultRaw.get(node) + weight);
			}
		}

		Map<Integer, Double> normedResult = new HashMap<>();

		double total = 0;
		for (Double d : resultRaw.values()) {
			total += d;
		}

		for (Map.Entry<Integer, Double> e : resultRaw.entrySet()) {
			normedResult.put(e.getKey(), e.getValue() / total);
		}

		return normedResult;
	}

	/**
	 * Builds iters seeds, each with a fresh graph, the shared edgeCache, and the uids as the
	 * limit.
	 */
	private Collection<BuildTreeMonteCarloNode> createSeeds(Collection<Integer> uids) {
		Set<Integer> limit = new HashSet<>(uids);
		Collection<BuildTreeMonteCarloNode> result = new ArrayList<>();
		for (int i = 0; i < iters; i++) {
			int start = pickStart(uids);
			result.add(new SearchTreeMonteCarloNode(new DirectedSparseGraph<>(), this.edgeCache, start, dao, limit));
		}
		return result;
	}

	/**
	 * Picks a start in proportion to dao rank. A failed lookup leaves the weight at -1, so that
	 * node is left out.
	 */
	private int pickStart(Collection<Integer> sample) {
		RandomCollection<Integer> picker = new RandomCollection<>();
		for (Integer i : sample) {
			double weight = -1;
			try {
				weight = dao.findRankByNode(i);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (weight > 0) {
				picker.add(weight, i);
			}
		}

		if (picker.size() == 0) {
			// When no node has a positive rank, the first node in iteration order is used.
			return sample.iterator().next();
		}

		return picker.next().getRight();
	}

	/**
	 * The cache must be filled before findMaxStep and removeInteriors, because both read only
	 * cached vertices and their edges.
	 */
	private Map<Integer, Double> expand(Map<Integer, Double> hitmap, ConcurrentMap<Integer, Collection<EdgeData>> cache,
	        Set<Integer> limit) {
		/* prefetch the edges. */
		initCache(cache, hitmap.keySet());

		int maxStep = findMaxStep(cache);

		if (_DEBUG_5)
			System.out.println("[DEBUG-5] cache size " + cache.size() + " with assigned maxStep: " + maxStep);

		Collection<Integer> boundary = removeInteriors(cache);
		return expandFromBoundary(hitmap, boundary, cache, limit, maxStep);
	}

	@SneakyThrows
	private Map<Integer, Double> expandFromBoundary(Map<Integer, Double> hitmap, Collection<Integer> boundary,
	        ConcurrentMap<Integer, Collection<EdgeData>> cache, Set<Integer> constraint, int maxStep) {
		// A fresh tracker is created for each expansion and shared by all of its mappers.
		ConcurrentMap<Integer, AtomicInteger> stepTracker = new ConcurrentHashMap<>();

		try (PRCalcContainer container = new PRCalcContainer()) {
			for (Integer i : boundary) {
				container.registerMapper(new ConstraintExpansionMapper(i, cache, stepTracker, maxStep, constraint));
			}
			container.registerReducer(new ConstraintExpansionReducer(hitmap));
			@SuppressWarnings("unchecked")
			Map<Integer, Double> expandedMap = (Map<Integer, Double>) container.Init().running().get(0);
			return expandedMap;
		}
	}

	/**
	 * Builds an undirected graph from the edges whose two ends are both cached, adding each vertex
	 * pair once. With no weights given, every edge counts as 1, so the largest finite distance is
	 * the hop count: a path A-B-C gives 2. With no such edges the graph is empty and -1 is
	 * returned, which makes every mapper's first explore return false.
	 */
	private int findMaxStep(ConcurrentMap<Integer, Collection<EdgeData>> edges) {
		UndirectedSparseGraph graph = new UndirectedSparseGraph();
		for (Collection<EdgeData> col : edges.values()) {
			for (EdgeData e : col) {
				if (edges.containsKey(e.getParentId()) && edges.containsKey(e.getChildId())
				        && graph.findEdge(e.getParentId(), e.getChildId()) == null) {
					graph.addEdge(e.getUID(), e.getParentId(), e.getChildId());
				}
			}
		}
		DijkstraDistance distance = new DijkstraDistance(graph, true);
		Double maxStep = -1.0;
		for (Integer i : (Collection<Integer>) graph.getVertices()) {
			for (Integer j : (Collection<Integer>) graph.getVertices()) {
				Double distance2 = (Double) distance.getDistance(i, j);
				if (distance2 != null && distance2 > maxStep)
					maxStep = distance2;
			}
		}

		return (int) Math.ceil(maxStep);
	}

	/**
	 * Keeps the cached vertices that have at least one edge reaching outside the cache. Vertices
	 * whose edges all stay inside, or that have no edges, are dropped.
	 */
	private Collection<Integer> removeInteriors(ConcurrentMap<Integer, Collection<EdgeData>> cache) {
		Collection<Integer> nonInterior = new HashSet<>();
		for (Map.Entry<Integer, Collection<EdgeData>> e : cache.entrySet()) {
			for (EdgeData data : e.getValue()) {
				if (!cache.containsKey(data.getParentId()) || !cache.containsKey(data.getChildId())) {
					nonInterior.add(e.getKey());
					break;
				}
			}
		}
		return nonInterior;
	}

	@SneakyThrows
	private void initCache(ConcurrentMap<Integer, Collection<EdgeData>> cache, Collection<Integer> uids) {
		try (QueryContainer container = new QueryContainer()) {
			for (Integer i : uids) {
				container.registerMapper(new PreloadEdgeMapper(i, cache));
			}
			container.run();
		}
	}

}
