/*
 * Scores candidate nodes by the word count of the common sequence their plain-text description
 * shares with a keyword. calculateHits reads the keyword, candidate ids and a shared description
 * cache from the mapper parameters and fills the cache on misses. It returns a map from node id to
 * a score scaled by the shorter of the two texts' word counts, and leaves zero scores out.
 */
package ai.simulate.search;

import ai.core.matrix.LCS;
import ai.keywords.SubstitutionUtil;
import ai.mr.IMapper;
import ai.simulate.AiGlobalSim;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * This mapper search for targetUIDs that contains most common sub-sequence.
 * The higher the length of common sub-sequence, the higher the probability weight.
 */
public class LCSProximityMatcherMapper extends FilteringProximityMapper implements IMapper {

    @Override
    protected Map<Integer, Double> calculateHits() {
        String keyword = (String) getParameters().get("KEYWORD");
        Collection<Integer> uids = (Collection<Integer>) getParameters().get("initUID");
        ConcurrentMap<Integer, String> cache = (ConcurrentMap<Integer, String>) getParameters().get("descCache");

        Map<Integer, Double> hitMap = new HashMap<>();

        keyword = keyword.toLowerCase();

        for (Integer u : uids) {
            //get description of the current node
            String desc = cache.get(u);
            if (desc == null){
                String pureDesc = SubstitutionUtil.getPlainText(u);
                if (pureDesc == null) continue;
                desc = pureDesc;
                // putIfAbsent keeps a description another mapper already cached; nodes with no
                // plain text are skipped, never cached, and looked up again on the next call.
                cache.putIfAbsent(u, desc);
            }

            double k = lcsSimilarity(keyword, desc);

            //Normalize to [0,1]
            int keywordLength = keyword.split(" ").length;
            int descLength = desc.split(" ").length;
            // The score is divided by the smaller word count: if the first LCS entry for a 3-word
            // keyword and a 6-word description is the 2-word "neural network", k = 2 / 3 ≈ 0.667.
            if (keywordLength > descLength) {
                k /= descLength;
            } else {
                k /= keywordLength;
            }

            //filter small weights
            if (k < Double.MIN_NORMAL) {
                // With Double.MIN_NORMAL as the bound this drops nodes that scored 0, so they
                // never reach the hit map.
                continue;
            }

            hitMap.put(u, k);
        }

        return hitMap;
    }

    private double lcsSimilarity(String keyword, String desc) {
        // The keyword arrives already lowercased; the cached description keeps its original case
        // and is lowercased here on every call.
        desc = desc.toLowerCase();
        String[] lcs = LCS.lcs(keyword, desc, " ", true);
        if (lcs.length > 0) {
            return lcs[0].split(" ").length;
        } else {
            return 0;
        }
    }


    @Override
    protected double significanceLevel() {
        return AiGlobalSim.SIM_TREE_LCS_PROXIMITY_SIG_LEVEL;
    }

    @Override
    protected int windowSize() {
        return AiGlobalSim.SIM_TREE_LCS_PROXIMITY_WINDOW_SIZE;
    }

    @Override
    protected double hardThreshold() {
        return -1;
    }
}
