/*
 * Base for tree searches that rank candidate trees for weighted hit nodes. searchTree hands the
 * hit map and the node set given at construction to the subclass's simulateBranchs. It sorts the
 * results with TreeSearchResultComparator and returns at most limit of them as a new list. normHit
 * is a helper subclasses can call to scale weights to a sum of 1.
 */
package ai.simulate.search;

import ai.simulate.AiGlobalSim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MinSupportTreeSearch  implements TreeLocater<Integer, Double> {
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

    private Date startSim;
    private Date endSim;

    public MinSupportTreeSearch(Set<Integer> uids) {
        this.uids = uids;
    }

    @Override
    public List<TreeSearchResult> searchTree(Map<Integer, Double> hitMap, int limit) {
        if (_DEBUG_1) startSim = new Date();

        // No duplicate merge happens here, unlike MaxLikelihoodTreeSearch.searchTree; a subclass
        // that needs one, such as LCATreeSearch, merges inside simulateBranchs.
        List<TreeSearchResult> result = simulateBranchs(hitMap, uids);

        if (_DEBUG_1) {
            endSim = new Date();
            System.out.print(String.format("[DEBUG-1] Ended with %d NodeClusters", result.size()));
            System.out.println(String.format(", Taking %d millis @MinSupportTreeSearch", endSim.getTime() - startSim.getTime()));
        }

        //Descending order sort
        Collections.sort(result, new TreeSearchResultComparator());

        return new ArrayList<>(result.subList(0, Math.min(limit, result.size())));
    }

    protected abstract List<TreeSearchResult> simulateBranchs(Map<Integer, Double> hitMap, Set<Integer> uids);

    /**
     * Same scaling as MaxLikelihoodTreeSearch.normHit: {1: 1.0, 2: 3.0} becomes {1: 0.25, 2:
     * 0.75}.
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
}
