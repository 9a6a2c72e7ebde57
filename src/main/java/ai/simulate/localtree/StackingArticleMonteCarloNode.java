package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Passes limit and dao to the parent in swapped order, and fixes the last argument at 0.5.
 */
public class StackingArticleMonteCarloNode extends BuildTreeMonteCarloNode {

	public StackingArticleMonteCarloNode(
			DirectedGraph<Integer, EdgeData> prev,
			ConcurrentMap<Integer, Collection<EdgeData>> edgeCache, int start,
			Set<Integer> limit, ClusterRankDAO dao) {
		super(prev, edgeCache, start, dao, limit, 0.5);
	}

}
