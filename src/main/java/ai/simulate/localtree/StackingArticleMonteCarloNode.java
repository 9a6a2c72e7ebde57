package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.AiGlobalSim;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Passes limit and dao to the parent in swapped order, and fixes the last argument at STACK_TREE_JUMP_PROB.
 */
public class StackingArticleMonteCarloNode extends BuildTreeMonteCarloNode {

	public StackingArticleMonteCarloNode(
			DirectedGraph<Integer, EdgeData> prev,
			ConcurrentMap<Integer, Collection<EdgeData>> edgeCache, int start,
			Set<Integer> limit, ClusterRankDAO dao) {
		super(prev, edgeCache, start, dao, limit, AiGlobalSim.STACK_TREE_JUMP_PROB);
	}

}
