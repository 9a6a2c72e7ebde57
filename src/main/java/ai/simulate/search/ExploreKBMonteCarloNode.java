/*
 * A Monte Carlo search node that only explores edges whose two endpoints are in a given category
 * set of vertex ids. generatePaths walks the encoding tree breadth-first from a starting vertex
 * and collects the in-category edges that leave the tree. generateNextPath turns one such edge
 * into a weighted ExploreKBMonteCarloPath. That path shares this node's edge cache, graph,
 * category and DAO, and gets this node's getNodes() result as its starting set. Equality and
 * hashing depend only on the node's set of edges.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeFinder;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.learn.struct.EncodingTreeUtil;
import ai.simulate.AiGlobalSim;
import ai.simulate.localtree.EdgeBasedMonteCarloNode;
import ai.simulate.montecarlo.MonteCarloPath;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class ExploreKBMonteCarloNode extends EdgeBasedMonteCarloNode
{

    private Set<Integer> category;
    private ClusterRankDAO dao;

    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;

    static
    {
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

    public ExploreKBMonteCarloNode(DirectedGraph<Integer, EdgeData> graph, Map<Integer, Double> startingSet, Set<Integer> cat, ConcurrentMap<Integer, Collection<EdgeData>> edgeCache, ClusterRankDAO dao)
    {
        super(graph, startingSet, edgeCache);
        this.category = cat;
        this.dao = dao;
    }

    public Set<Integer> getCategory()
    {
        return this.category;
    }

    public ClusterRankDAO getDao()
    {
        return this.dao;
    }

    @Override
    protected Pair<Double, MonteCarloPath> generateNextPath(EdgeData e, int startingVertex)
    {
        // An edge with either endpoint outside the category yields null, so it is never expanded.
        if (category.contains(e.getParentId()) && category.contains(e.getChildId()))
        {

            if (_DEBUG_4)
                System.out.println(String.format("[DEBUG-4] Examining edge %d -> %d, starting vertex: %d",
                        e.getParentId(), e.getChildId(), startingVertex));

            double weight = 0.0;

            ExploreKBMonteCarloPath path = null;

            // Edges whose parent is the starting vertex also yield null, because no path is built
            // for them.
            if (e.getParentId() != startingVertex)
            {
                // The edge's "child_weight" property is read as an Integer and widened to a double
                // to become the path's weight.
                weight = e.get("child_weight", Integer.class);

                if (e.getParentId() != startingVertex)
                {
                    path = new ExploreKBMonteCarloPath(getEdgeCache(), getNodes(), category, dao, e, getGraph());
                }
            }

            if (path != null)
            {
                return new ImmutablePair<Double, MonteCarloPath>(weight, path);
            }

        }

        return null;
    }

    @Override
    public Collection<EdgeData> generatePaths(int startingVertex)
    {
        // Walk the encoding tree from the starting vertex, collecting in-category edges
        UniHash uniHash = new UniHash();
        List<EdgeData> result = new ArrayList<EdgeData>();
        List<Integer> nodes2Examine = new ArrayList<Integer>();

        Set<Integer> examined = new HashSet<Integer>();
        nodes2Examine.add(startingVertex);

        // Because nodes are taken from the front and children are appended, the walk is
        // breadth-first, and the examined set makes repeated ids end the loop instead of being
        // revisited.
        while (!nodes2Examine.isEmpty())
        {
            int nextId = nodes2Examine.remove(0);

            if (examined.contains(nextId))
                continue;
            Collection<EdgeData> incidentEdges = EdgeFinder.getAllEdgeData(nextId);

            UniHashEntry entry = uniHash.findByUid(nextId);

            // The node's short encoding is expanded into its child ids; the HashSet removes
            // duplicates and gives fast contains checks below.
            Collection<Integer> childs = new HashSet<Integer>(EncodingTreeUtil.encoding2NodeList(entry.getShortEncoding()));

            for (EdgeData e : incidentEdges)
            {
                // An edge is kept only if both its ends are in the category and its child is not
                // an encoding child of this vertex. For example, if vertex 5 has children {6, 7},
                // then edge 5->6 is skipped and edge 5->9 is kept when 5 and 9 are in the
                // category.
                if ((getCategory().contains(e.getParentId()) && getCategory().contains(e.getChildId())) && !childs.contains(e.getChildId()))
                    result.add(e);
            }

            // Children are queued whether or not they are in the category, so the walk follows the
            // encoding tree and the category only filters edges.
            nodes2Examine.addAll(childs);
            examined.add(nextId);
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Copying into a HashSet makes the hash ignore edge order and duplicates, the same way
        // equals compares, so equal nodes hash alike.
        Collection<EdgeData> edges = new HashSet<EdgeData>(getEdges());
        return edges.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;

        ExploreKBMonteCarloNode other = (ExploreKBMonteCarloNode) obj;

        Collection<EdgeData> thisEdges = new HashSet<EdgeData>(getEdges());
        Collection<EdgeData> otherEdges = new HashSet<EdgeData>(other.getEdges());
        // Category and DAO are not compared; two nodes with the same edge set are equal if
        // super.equals agrees.
        return thisEdges.equals(otherEdges);
    }

}
