/*
 * Base Monte Carlo state that holds a directed graph, weighted vertices and an edge cache shared
 * between nodes. getNeighbors picks a start vertex at random by weight and loads that vertex's
 * adjacent edges, computing them only when the cache lacks them. It then asks a subclass hook to
 * turn each edge into zero or more weighted paths. Subclasses must override generateNextPath or
 * generateNextPaths. Debug flags are derived once from the global debug level.
 */
package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeFinder;
import ai.simulate.AiGlobalSim;
import ai.simulate.montecarlo.MonteCarloNode;
import ai.simulate.montecarlo.MonteCarloPath;
import ai.utils.struct.RandomCollection;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public abstract class EdgeBasedMonteCarloNode implements MonteCarloNode {
	private ConcurrentMap<Integer, Collection<EdgeData>> edgeCache;
	private Map<Integer, Double> nodes;
	private DirectedGraph<Integer, EdgeData> graph;

	/**
	 * The static block below sets these flags so that level n enables flags 1 through n.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	static {
		if (AiGlobalSim._DEBUG_LEVEL >= 5) {
			_DEBUG_5 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 4) {
			_DEBUG_4 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 3) {
			_DEBUG_3 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 2) {
			_DEBUG_2 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 1) {
			_DEBUG_1 = true;
		}
	}

	public EdgeBasedMonteCarloNode(DirectedGraph<Integer, EdgeData> graph,
			Map<Integer, Double> nodes,
			ConcurrentMap<Integer, Collection<EdgeData>> edgeCache) {
		this.nodes = nodes;
		this.edgeCache = edgeCache;
		this.graph = graph;
	}

	@Override
	public Collection<Pair<Double, MonteCarloPath>> getNeighbors() {
		return getNeighbors(-1).getRight();
	}

	public Pair<Integer, ? extends Collection<Pair<Double, MonteCarloPath>>> getNeighbors(
			int failID) {
		// With no weighted vertices, failID is returned together with an empty set; the
		// no-argument form passes -1.
		if (nodes.isEmpty()) {
			return new ImmutablePair<Integer, Collection<Pair<Double, MonteCarloPath>>>(
					failID, new HashSet<Pair<Double, MonteCarloPath>>());
		}
		int startingVertex = selectVertex();
		Collection<Pair<Double, MonteCarloPath>> existentPaths = new HashSet<Pair<Double, MonteCarloPath>>();
		// putIfAbsent keeps the first stored edge set if another thread filled the same vertex
		// meanwhile. The following get then reads whichever set was stored.
		if (!edgeCache.containsKey(startingVertex)) {
			Collection<EdgeData> edges = generatePaths(startingVertex);

			if (_DEBUG_4) {
				System.out.println(String.format(
						"[DEBUG-4] Found %d edges from %d", edges.size(),
						startingVertex));
			}
			edgeCache.putIfAbsent(startingVertex, edges);
		}
		existentPaths = createMontePaths(edgeCache.get(startingVertex),
				startingVertex);
		// The chosen start vertex is returned on the left so callers know where the paths begin.
		return new ImmutablePair<Integer, Collection<Pair<Double, MonteCarloPath>>>(
				startingVertex, existentPaths);
	}

	public ConcurrentMap<Integer, Collection<EdgeData>> getEdgeCache() {
		return edgeCache;
	}

	public Map<Integer, Double> getNodes() {
		return nodes;
	}

	public DirectedGraph<Integer, EdgeData> getGraph() {
		return graph;
	}

	/**
	 * Returns a fresh list, so callers can change it without touching the graph.
	 */
	public Collection<EdgeData> getEdges() {
		Collection<EdgeData> result = new ArrayList<EdgeData>();
		for (EdgeData e : graph.getEdges()) {
			result.add(e);
		}
		return result;
	}

	/**
	 * Size is the number of edges, not vertices.
	 */
	public int getSize() {
		return graph.getEdgeCount();
	}

	/**
	 * Select the vertex at which we start the next jump, weighted by the node
	 * weights (nodes without positive weight are skipped)
	 */
	public int selectVertex() {
		RandomCollection<Integer> rand = new RandomCollection<Integer>();
		for (Integer i : nodes.keySet()) {
			double weight = 0.0d;
			weight = nodes.get(i);
			// Vertices with zero or negative weight are never drawn. If none has positive weight,
			// the first key in the map's iteration order is used.
			if (weight <= 0) {
				continue;
			}
			rand.add(weight, i);
		}
		if (rand.size() > 0) {
			return rand.next().getRight();
		} else {
			return nodes.keySet().iterator().next();
		}
	}

	private Collection<Pair<Double, MonteCarloPath>> createMontePaths(
			Collection<EdgeData> edges, int startingVertex) {
		// Kept as a list, so equal paths produced from different edges are not merged.
		List<Pair<Double, MonteCarloPath>> paths = new ArrayList<Pair<Double, MonteCarloPath>>();
		for (EdgeData e : edges) {
			paths.addAll(generateNextPaths(e, startingVertex));

		}
		return paths;
	}

	/**
	 * Candidate neighbours are limited to the vertices in the weight map.
	 */
	public Collection<EdgeData> generatePaths(int startingVertex) {

		// Retrieve the edges adjacent to the selected vertex
		return EdgeFinder.generatePaths(startingVertex, nodes.keySet());
	}

	/**
	 * EdgeData based MonteCarloPath paths MUST be of size 1!
	 */
	protected Pair<Double, MonteCarloPath> generateNextPath(EdgeData edge,
			int startingVertex) {
		throw new UnsupportedOperationException(
				"Please implement this method or generateNextPaths");
	};

	/**
	 * When generateNextPath returns null, that edge contributes no path.
	 */
	protected Collection<Pair<Double, MonteCarloPath>> generateNextPaths(
			EdgeData edge, int startingVertex) {
		Pair<Double, MonteCarloPath> path = generateNextPath(edge,
				startingVertex);
		if (path != null) {
			return Collections.singleton(path);
		} else {
			return new ArrayList<Pair<Double, MonteCarloPath>>();
		}
	}
}
