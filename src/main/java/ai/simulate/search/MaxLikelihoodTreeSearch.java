/*
 * Base for tree searches that turn weighted hit nodes into a ranked list of candidate trees.
 * searchTree passes the hit map and the node set given at construction to the subclass's
 * simulateAgents. It then merges equal trees, sorts them with TreeSearchResultComparator and
 * returns at most limit results. normHit lets subclasses scale weights to a sum of 1, and
 * complementer holds the ComplementTreeSearch that subclasses use to expand trees.
 */
package ai.simulate.search;

import ai.simulate.AiGlobalSim;
import ai.utils.TreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MaxLikelihoodTreeSearch implements TreeLocater<Integer, Double> {

    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;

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

    private Set<Integer> uids;

    /**
     * Defaults to a new ComplementTreeSearch; setComplementSearch replaces it and returns this so
     * calls can be chained.
     */
    protected ComplementTreeSearch complementer = new ComplementTreeSearch();

    private Date startSim;
    private Date endSim;

    public MaxLikelihoodTreeSearch(Set<Integer> uids) {
        this.uids = uids;
    }

    @Override
    public List<TreeSearchResult> searchTree(Map<Integer, Double> hitMap, int limit) {
        if (_DEBUG_1) startSim = new Date();

        // Walks that end in equal trees give one result of their summed weight.
        List<TreeSearchResult> result = TreeUtil.mergeDupTrees(simulateAgents(hitMap, uids));

        if (_DEBUG_1) {
            endSim = new Date();
            System.out.print(String.format("[DEBUG-1] Ended with %d NodeClusters", result.size()));
            System.out.println(String.format(", Took %d millis @MaxLikelihoodTreeSearch", endSim.getTime() - startSim.getTime()));
        }

        //Descending order sort
        Collections.sort(result, new TreeSearchResultComparator());

        // The copy gives the caller a list not backed by result; with 7 results and limit 5 the
        // first 5 come back, limit 0 gives an empty list and a negative limit makes subList throw.
        return new ArrayList<>(result.subList(0, Math.min(limit, result.size())));
    }

    protected abstract List<TreeSearchResult> simulateAgents(Map<Integer, Double> hitMap, Set<Integer> uids);


    /**
     * Divides each weight by the sum of all weights, so {1: 2.0, 2: 6.0} becomes {1: 0.25, 2:
     * 0.75}; a zero sum gives NaN or infinite values, and the input map is not modified.
     */
    protected Map<Integer, Double> normHit(Map<Integer, Double> hitMap) {
        Map<Integer, Double> result = new HashMap<>();

        double total = 0;

        for (Double d : hitMap.values()) {
            total += d;
        }

        for (Integer k : hitMap.keySet()) {
            result.put(k, hitMap.get(k) / total);
        }

        return result;
    }

    public MaxLikelihoodTreeSearch setComplementSearch(ComplementTreeSearch treeSearch) {
        complementer = treeSearch;

        return this;
    }
}
