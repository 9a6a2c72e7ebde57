/*
 * Re-runs a MaxLikelihoodTreeSearch inside one candidate tree as a map step. myMapping gives every
 * vertex of the candidate a weight, searches with those weights and returns at most limit results.
 * Each returned result is multiplied by the candidate's own weight before the list is handed on,
 * for example to MaxLikelyExpansionReducer, so expansions of a low-weight candidate rank lower
 * than the same expansions of a high-weight one.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;

import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaxLikelyExpansionMapper extends BaseMapper implements IMapper {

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

    private TreeSearchResult candidate;
    private Map<Integer, Double> hitMap;
    private MaxLikelihoodTreeSearch maxLikelySearcher;
    private int limit;

    public MaxLikelyExpansionMapper(TreeSearchResult candidate, Map<Integer, Double> hitMap,
                                    int limit, MaxLikelihoodTreeSearch maxLikelySearcher) {
        this.candidate = candidate;
        this.hitMap = hitMap;
        this.limit = limit;
        this.maxLikelySearcher = maxLikelySearcher;
    }


    public List<?> myMapping() {
        List<TreeSearchResult> result = new ArrayList<>();

        Tree<Integer, EdgeData> tree = candidate.getTree();
        double wtree = candidate.getWeight();
        Collection<Integer> nodes = tree.getVertices();

        if (_DEBUG_4) System.out.println((new StringBuilder()).append("[DEBUG-4] 1.2 --- nodes Size : ").append(nodes.size()).toString());

        Map<Integer, Double> tMap = new HashMap<>();

        // Stays Double.MAX_VALUE when no vertex of the tree is a hit, and then every vertex gets
        // that value in the loop below.
        double minWeight = Double.MAX_VALUE;

        for (Integer i : nodes) {
            if (hitMap.containsKey(i)) {
                double whit = hitMap.get(i);
                tMap.put(i, whit);
                if (whit < minWeight) {
                    minWeight = whit;
                }
            }
        }//for

        // Vertices that are not hits get the smallest hit weight in the tree: for vertices {1, 2,
        // 3} and hits {1: 0.4, 2: 0.1}, tMap becomes {1: 0.4, 2: 0.1, 3: 0.1}.
        for (Integer i : nodes) {
            if (!tMap.containsKey(i)) {
                tMap.put(i, minWeight);
            }
        }

        List<TreeSearchResult> tSearch = maxLikelySearcher.searchTree(tMap, limit);

        for (TreeSearchResult t : tSearch) {
            // The returned results are rescaled in place: an expansion weighted 0.5 from a
            // candidate weighted 0.2 ends at 0.1.
            t.setWeight(t.getWeight() * wtree);
        }

        result.addAll(tSearch);


        return result;
    }
}
