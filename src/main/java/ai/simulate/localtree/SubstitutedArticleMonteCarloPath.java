/*
 * Describes one move in a tree-building Monte Carlo search, where a move adds a single edge and
 * produces the next search state. When the target state is requested, the move widens the parent
 * set with the edge's source, drops the edge's target from the child set, and adds the edge to a
 * copy of the previous graph. If the edge points at the current root, its source becomes the new
 * root. The extended edge weights are handed unchanged to the resulting node.
 */
package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.montecarlo.MonteCarloNode;

import edu.uci.ics.jung.algorithms.filters.FilterUtils;
import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.Pair;

public class SubstitutedArticleMonteCarloPath extends BuildTreeMonteCarloPath{
	/**
	 * Weights keyed by source node and then target node, passed unchanged to every node this path
	 * creates.
	 */
	private Map<Integer, Map<Integer, Double>> extendedEdge;

	public SubstitutedArticleMonteCarloPath(int root, EdgeData newEdge, Pair<Integer, Integer> pc,
			ConcurrentMap<Integer, Collection<EdgeData>> edgeCache, Set<Integer> eligibleParents,
			Set<Integer> eligibleChilds, ClusterRankDAO dao, DirectedGraph<Integer, EdgeData> prev, Set<Integer> limit,
			Collection<Pair<Integer, Integer>> consideredPath, Map<Integer, Map<Integer, Double>> extendedEdge) {
		super(root, newEdge, pc, edgeCache, eligibleParents, eligibleChilds, dao, prev, limit, consideredPath, 0);
		this.extendedEdge = extendedEdge;
	}

	@Override
	public MonteCarloNode getSrc() {
		return null;
	}

	@Override
	public MonteCarloNode getTarget() {
		// Both sets are copied so the source state's sets stay as they were.
		Set<Integer> newParents = new HashSet<>(eligibleParents);
		Set<Integer> newChilds = new HashSet<>(eligibleChilds);
		// After this move the target has a parent, so it leaves the child pool and its source
		// joins the parent pool.
		newChilds.remove(direction.getRight());
		newParents.add(direction.getLeft());
		// prev is copied before the edge goes in, so the source state and its other paths keep their
		// graph.
		prev = FilterUtils.createInducedSubgraph(prev.getVertices(), prev);
		prev.addEdge(newEdge, direction.getLeft(), direction.getRight());
		int newRoot = root;
		// When the new edge points at the current root, its parent sits above the old root and
		// becomes the root.
		if (direction.getRight() == root) {
			newRoot = direction.getLeft();
		}
		addNewCandidates();
		return new SubstitutedArticleMonteCarloNode(newRoot, prev, edgeCache, newParents, newChilds, dao,limit, extendedEdge);
	}
	
}
