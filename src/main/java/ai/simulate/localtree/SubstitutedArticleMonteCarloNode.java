package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.AiGlobalSim;
import ai.simulate.montecarlo.MonteCarloPath;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Walk node that expands only along the extendedEdge map, passing 0.0 as the parent's last
 * argument.
 */
public class SubstitutedArticleMonteCarloNode extends BuildTreeMonteCarloNode {

	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;

	private static boolean _DEBUG_5 = false;

	/**
	 * Outer key is the node being expanded, used as parent; inner keys are child ids mapped to
	 * freq.
	 */
	private Map<Integer, Map<Integer, Double>> extendedEdge;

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

	/**
	 * Top level node, starting from the given node.
	 * 
	 * @param dao
	 *            a DAO implementation that returns a double rank value for node
	 *            id.
	 * @param extendedEdge
	 *            extended edge frequencies per node, keyed by child id
	 */
	public SubstitutedArticleMonteCarloNode(
			DirectedGraph<Integer, EdgeData> prev,
			ConcurrentMap<Integer, Collection<EdgeData>> edgeCache, int start,
			ClusterRankDAO dao, Set<Integer> limit,
			Map<Integer, Map<Integer, Double>> extendedEdge) {
		super(prev, edgeCache, start, dao, limit, 0.0);
		this.extendedEdge = extendedEdge;
	}

	/**
	 * Node below the given root.
	 * 
	 * @param root
	 *            id of the root node
	 * @param prev
	 *            the graph built so far
	 */
	protected SubstitutedArticleMonteCarloNode(
			int root,
			DirectedGraph<Integer, EdgeData> prev,
			ConcurrentMap<Integer, Collection<EdgeData>> edgeCache,
			Set<Integer> eligibleParents, Set<Integer> eligibleChilds,
			ClusterRankDAO dao, Set<Integer> limit,
			Map<Integer, Map<Integer, Double>> extendedEdge) {
		super(root, prev, edgeCache, eligibleParents, eligibleChilds, limit,
				dao, 0.0);
		this.extendedEdge = extendedEdge;
	}

	/**
	 * Builds the next paths from the extended edges of the given node.
	 */
	@Override
	protected Collection<Pair<Double, MonteCarloPath>> getExtendedEdges(
			int node) {
		Collection<Pair<Double, MonteCarloPath>> result = new ArrayList<Pair<Double, MonteCarloPath>>();
		// A node with no entry, or an empty one, yields no paths.
		Map<Integer, Double> edges = extendedEdge.get(node);
		if (edges != null && edges.size() > 0) {
			for (int child : edges.keySet()) {
				EdgeData data = new EdgeData(-1, node, child,
						EdgeDirection.PARENT_TO_CHILD);
				data.set("freq", edges.get(child));
				// Parent and child weights are fixed at 1, so every child is an equally weighted
				// step and the map value travels only as freq.
				data.set("parent_weight", 1);
				data.set("child_weight", 1);
				result.addAll(generateNextPaths(data, node));
			}
		}
		return result;
	}

	@Override
	protected Collection<Pair<Double, MonteCarloPath>> generateNextPaths(
			EdgeData e, int startingVertex) {
		Collection<Pair<Double, MonteCarloPath>> result = new ArrayList<Pair<Double, MonteCarloPath>>();

		// Each case skips a self-loop, so one edge yields at most one path here unless it is a
		// self-loop, which yields none.
		if (e.getParentId() == startingVertex) {
			// Case 1: Given Node is parent of the edge

			// follow path e if the given node is the parent
			double weight = e.get("parent_weight", Integer.class);
			if (e.getChildId() != startingVertex) {
				// Don't generate circle
				MonteCarloPath path = new SubstitutedArticleMonteCarloPath(
						root,
						e,
						new ImmutablePair<Integer, Integer>(e.getParentId(), e
								.getChildId()), getEdgeCache(), eligibleParents,
						eligibleChilds, dao, getGraph(), limit, consideredPath,
						extendedEdge);
				result.add(new ImmutablePair<Double, MonteCarloPath>(weight,
						path));
			}
		}
		if (e.getChildId() == startingVertex) {
			// Case 2: Given Node is child of the edge
			// follow path e if the given node is the child
			double weight = e.get("child_weight", Integer.class);
			if (e.getParentId() != startingVertex) {
				// Don't generate circle
				MonteCarloPath path = new SubstitutedArticleMonteCarloPath(
						root,
						e,
						new ImmutablePair<Integer, Integer>(e.getChildId(), e
								.getParentId()), getEdgeCache(), eligibleParents,
						eligibleChilds, dao, getGraph(), limit, consideredPath,
						extendedEdge);
				result.add(new ImmutablePair<Double, MonteCarloPath>(weight,
						path));
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Built from the edge set, ignoring order and duplicates, to stay consistent with equals.
		Collection<EdgeData> edges = new HashSet<EdgeData>(getEdges());
		return edges.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Equality also needs the parent's equals to hold, not just equal edge sets.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SubstitutedArticleMonteCarloNode other = (SubstitutedArticleMonteCarloNode) obj;
		Collection<EdgeData> thisEdges = new HashSet<EdgeData>(this.getEdges());
		Collection<EdgeData> otherEdges = new HashSet<EdgeData>(
				other.getEdges());
		return thisEdges.equals(otherEdges);
	}

}
