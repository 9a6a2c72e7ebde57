/*
 * A single-step Monte Carlo path that adds one new edge when its target is requested. getTarget
 * records the ranks of the edge's endpoints in the shared starting set, adds the edge to the
 * shared graph, and then builds a new ExploreKBMonteCarloNode from that changed state. The new
 * node reuses this path's cache, category and DAO. The path has no source node.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.montecarlo.MonteCarloNode;
import ai.simulate.montecarlo.MonteCarloPath;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class ExploreKBMonteCarloPath implements MonteCarloPath
{

    private ConcurrentMap<Integer, Collection<EdgeData>> edgeCache;
    private Map<Integer, Double> startingSet;

    private Set<Integer> category;
    private ClusterRankDAO dao;
    private EdgeData newEdge;

    private DirectedGraph<Integer, EdgeData> graph;

    public ExploreKBMonteCarloPath(ConcurrentMap<Integer, Collection<EdgeData>> edgeCache, Map<Integer, Double> startingSet, Set<Integer> cat, ClusterRankDAO dao, EdgeData newEdge, DirectedGraph<Integer, EdgeData> graph)
    {
        super();
        this.edgeCache = edgeCache;
        this.startingSet = startingSet;
        this.category = cat;
        this.dao = dao;
        this.newEdge = newEdge;
        this.graph = graph;
    }

    public EdgeData getNewEdge()
    {
        return this.newEdge;
    }

    @Override
    public MonteCarloNode getSrc()
    {
        // No source is tracked; any caller of getSrc gets null.
        return null;
    }

    @Override
    public MonteCarloNode getTarget()
    {
        // Adds the new edge to the shared graph object
        this.updateStartingSet();    
        // Ranks are recorded before the edge is added, and both steps finish before the node is
        // built, so the new node sees the updated graph and starting set; every call repeats these
        // changes to the shared objects.
        this.graph.addEdge(newEdge, newEdge.getParentId(), newEdge.getChildId());
        return new ExploreKBMonteCarloNode(this.graph, startingSet, category, edgeCache, dao);
    }

    private void updateStartingSet()
    {
        double weightA = 0.0;
        double weightB = 0.0;
        
        try
        {
            // If the DAO throws IOException, the weights not yet read stay 0.0, and the endpoints
            // they belong to are not added below.
            weightA = this.dao.findRankByNode(newEdge.getParentId());
            weightB = this.dao.findRankByNode(newEdge.getChildId());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Existing entries are never overwritten, and a rank of exactly 0.0 is treated like no
        // rank, so that endpoint is not inserted.
        if (!startingSet.containsKey(newEdge.getParentId()) && weightA != 0.0)
            startingSet.put(newEdge.getParentId(), weightA);

        if (!startingSet.containsKey(newEdge.getChildId()) && weightB != 0.0)
            startingSet.put(newEdge.getChildId(), weightB);

    }

}
