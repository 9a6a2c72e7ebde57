/*
 * Holds one move in the words-article search: a single edge plus the state needed to build the
 * next node. Producing the target adds the edge to the stored graph instance itself, without
 * copying it, and wraps that graph in a new node that has the same node map, cache and edge cap.
 */
package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.simulate.montecarlo.MonteCarloNode;
import ai.simulate.montecarlo.MonteCarloPath;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class WordsArticleMonteCarloPath implements MonteCarloPath{
	private EdgeData newEdge;
    private ConcurrentMap<Integer, Collection<EdgeData>> edgeCache;
	private Map<Integer, Double> nodes;
	private int maxEdgeCount;
	private DirectedGraph<Integer, EdgeData> prev;

    public WordsArticleMonteCarloPath(EdgeData newEdge, ConcurrentMap<Integer, Collection<EdgeData>> edgeCache,
                                      Map<Integer, Double> nodes, int maxEdgeCount,
                                      DirectedGraph<Integer, EdgeData> prev) {
        this.newEdge = newEdge;
        this.edgeCache = edgeCache;
        this.nodes = nodes;
		this.maxEdgeCount = maxEdgeCount;
        this.prev = prev;
    }

	@Override
	public MonteCarloNode getSrc() {
		return null;
	}

	@Override
	public MonteCarloNode getTarget() {
	    // The edge is added straight to prev with its parent and child ids, so any holder of this
	    // graph instance sees the new edge.
	    prev.addEdge(newEdge, newEdge.getParentId(), newEdge.getChildId());
		return new WordsArticleMonteCarloNode(prev, nodes, edgeCache, maxEdgeCount);
	}

}
