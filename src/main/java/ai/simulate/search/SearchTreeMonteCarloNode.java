/*
 * Builds a Monte Carlo tree node for search by passing the previous graph, the shared edge cache,
 * the start node, the rank DAO and the node limit to BuildTreeMonteCarloNode, with its last
 * argument fixed at -1.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.localtree.BuildTreeMonteCarloNode;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class SearchTreeMonteCarloNode extends BuildTreeMonteCarloNode {

	public SearchTreeMonteCarloNode(DirectedGraph<Integer, EdgeData> prev,
			ConcurrentMap<Integer, Collection<EdgeData>> edgeCache, int start, ClusterRankDAO dao, Set<Integer> limit) {
		super(prev, edgeCache, start, dao, limit, -1D);
	}

}
