/*
 * Represents one state in a Monte Carlo search that grows a directed graph over a fixed node map,
 * edge by edge. Expansion stops once the edge count reaches the cap or fewer than two nodes exist.
 * Otherwise, with roughly an 80% chance, the moves come from the inherited edge-based neighbor
 * search, with a single random edge as fallback. In the remaining cases one random edge is used
 * directly. Two states are equal when their edge sets match, ignoring order.
 */
package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.simulate.montecarlo.MonteCarloPath;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class WordsArticleMonteCarloNode extends EdgeBasedMonteCarloNode{
    /**
     * Edge count at or above which getNeighbors returns no moves.
     */
    private int maxEdgeCount;

    public WordsArticleMonteCarloNode(
		DirectedGraph<Integer, EdgeData> graph, Map<Integer, Double> nodes, 
		ConcurrentMap<Integer, Collection<EdgeData>> edgeCache, int maxEdgeCount) {
		super(graph, nodes, edgeCache);
		this.maxEdgeCount = maxEdgeCount;
	}

	@Override
	public Collection<Pair<Double, MonteCarloPath>> getNeighbors() {
        Collection<Pair<Double, MonteCarloPath>> result = new HashSet<>();
        if (getSize() >= maxEdgeCount) {
        	return result;
        }
        if (getNodes().size() < 2) {
        	return result;
        }
        // With probability about 0.8 the inherited neighbor search is tried first; otherwise a
        // random edge is used directly.
        if (new Random().nextDouble() > 0.2) {
	        result = super.getNeighbors();
	        // If the inherited search finds nothing, a random edge keeps the search from stalling.
	        if(result.size() == 0) {
	        	result = new ArrayList<>(Arrays.asList(
	        		new ImmutablePair<Double, MonteCarloPath>(1D, generateRandomPath())));
	        }
        } else {
	        result = new ArrayList<>(Arrays.asList(
	            		new ImmutablePair<Double, MonteCarloPath>(1D, generateRandomPath())));
        }
		return result;
	}

	private MonteCarloPath generateRandomPath() {
		// finalSelector is never empty: at least two nodes exist here, and at most one of them is
		// removed as the start vertex.
		List<Integer> selector = new ArrayList<>(getNodes().keySet());
		List<Integer> finalSelector = new ArrayList<>();
		int startVtx = selectVertex();
		for (Integer i : selector) {
			if (startVtx != i) {
				finalSelector.add(i);
			}
		}
		int nextIdx = new Random().nextInt(finalSelector.size());
		return new WordsArticleMonteCarloPath(constructEdge(startVtx, finalSelector.get(nextIdx)),
                getEdgeCache(),
                getNodes(),
                maxEdgeCount,
                getGraph());
	}
	
	@Override
	protected Pair<Double, MonteCarloPath> generateNextPath(EdgeData e, int startingVertex) {
		double weight = 0;
		WordsArticleMonteCarloPath path = null;
        // Weight comes from parent_weight when the start vertex is the parent and from
        // child_weight otherwise, and the new edge keeps the parent-to-child direction.
        if (e.getParentId() == startingVertex) {
        	weight = e.get("parent_weight", Integer.class);
        	// A self-loop yields no path, so this method then returns null.
        	if (e.getChildId() != startingVertex) {
        		path = new WordsArticleMonteCarloPath(constructEdge(startingVertex, e.getChildId()),
                        getEdgeCache(),
                        getNodes(),
                        maxEdgeCount,
                        getGraph());
            }
        } else {
        	weight = e.get("child_weight", Integer.class);
        	if (e.getParentId() != startingVertex) {
        		path = new WordsArticleMonteCarloPath(constructEdge(e.getParentId(), startingVertex),
                        getEdgeCache(),
                        getNodes(),
                        maxEdgeCount,
                        getGraph());
            }
        }
        if (path != null) {
            return new ImmutablePair<>(weight, path);
        }
	    return null;
	}

	private EdgeData constructEdge(int src, int target) {
        // New edges get id -1 and always point parent to child.
        return new EdgeData(-1, src, target, EdgeDirection.PARENT_TO_CHILD);
    }
	
    @Override
	public int hashCode() {
		// Hashing a set of the edges makes the hash independent of edge order, matching equals.
		Collection<EdgeData> edges = new HashSet<>(getEdges());
		return edges.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		WordsArticleMonteCarloNode other = (WordsArticleMonteCarloNode) obj;
		Collection<EdgeData> thisEdges = new HashSet<>(getEdges());
		Collection<EdgeData> otherEdges = new HashSet<>(other.getEdges());
		return thisEdges.equals(otherEdges);
	}

}
