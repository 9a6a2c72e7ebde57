/*
 * Sums, for each edge UID, the weights of all Monte Carlo hits whose edge-based node holds that
 * edge, and keeps one EdgeData per UID. It returns a two-element list: the UID-to-total-weight map
 * first, then the UID-to-edge map. In the default mode, edges with negative UIDs are skipped. In
 * the other mode, every edge is first given a new id from a shared AtomicInteger that counts down,
 * so no edge is skipped.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;
import ai.simulate.localtree.EdgeBasedMonteCarloNode;
import ai.simulate.montecarlo.MonteCarloNodeHit;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;

public class CountEdgeMapper extends BaseMapper implements IMapper
{
    private Collection<Entry<MonteCarloNodeHit, Double>> monteCarloHits;
    private boolean requireUID;
    private AtomicInteger idTracker;

    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;

    /**
     * Runs once when the class is initialized, so later changes to the global debug level have no
     * effect here; each level also turns on all lower flags, e.g. level 3 sets _DEBUG_1 through
     * _DEBUG_3.
     */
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

    public CountEdgeMapper(Collection<Entry<MonteCarloNodeHit, Double>> hit)
    {
        this.monteCarloHits = hit;
        this.requireUID = true;
    }

    public CountEdgeMapper(Collection<Entry<MonteCarloNodeHit, Double>> hit, boolean requireUID, AtomicInteger idTracker)
    {
        this(hit);
        // This constructor always turns the skip off and gives every edge an id from idTracker; it
        // does not consult the boolean argument.
        this.requireUID = false;
        this.idTracker = idTracker;
    }

    public List<?> myMapping()
    {
        Map<Integer, Double> eids = new HashMap<Integer, Double>();
        Map<Integer, EdgeData> edgeMap = new HashMap<Integer, EdgeData>();
        for (Entry<MonteCarloNodeHit, Double> n : this.monteCarloHits)
        {
            // Every hit's node must be an EdgeBasedMonteCarloNode, or this cast throws
            // ClassCastException.
            EdgeBasedMonteCarloNode node = (EdgeBasedMonteCarloNode) (n.getKey().getNode());
            Collection<EdgeData> edges = node.getEdges();

            if (_DEBUG_3)
                System.out.println(String.format("Counting trees with %d edges", edges.size()));
            for (EdgeData e : edges)
            {
                // Without the UID requirement every edge gets a fresh id from the tracker
                if (!this.requireUID)
                {
                    // getAndDecrement hands out the current value and then lowers the counter, so
                    // a tracker at -1 yields -1, -2, -3 across edges. This writes the id into the
                    // EdgeData object itself, and the id may be negative.
                    e.setUID(idTracker.getAndDecrement());
                }
                // Negative UIDs are dropped only when requireUID is set; ids from the tracker pass
                // even when negative.
                if (e.getUID() < 0 && requireUID)
                    continue;

                Integer eUid = e.getUID();

                // The weights of hits sharing an edge accumulate: UID 7 in hits weighted 0.5 and
                // 0.25 ends at 0.75, and edgeMap keeps whichever EdgeData was seen last.
                if (eids.containsKey(eUid))
                {
                    eids.put(eUid, eids.get(eUid) + n.getValue());
                    edgeMap.put(eUid, e);
                }
                else
                {
                    eids.put(eUid, n.getValue());
                    edgeMap.put(eUid, e);
                }
            }
        }
        if (_DEBUG_3)
            System.out.println("[DEBUG-3]eids : " + eids.size() + " -- edgeMap : " + edgeMap.size());
        // Callers read this list by position: index 0 is the weight map, index 1 the edge map.
        return Arrays.asList(eids, edgeMap);
    }

}
