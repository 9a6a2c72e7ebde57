/*
 * A base mapper whose subclass computes a hit map from node id to score. When there are 32 or more
 * hits, a sliding-window t-test picks out the significant high scores. The retained scores are
 * added into the shared "hitMap" parameter map under a lock. The method returns null, so the
 * shared map is the only output.
 */
package ai.simulate.search;

import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.inference.TestUtils;

public abstract class FilteringProximityMapper extends BaseMapper implements IMapper
{
    public List<?> myMapping()
    {
        Map<Integer, Double> result = (Map<Integer, Double>) getParameters().get("hitMap");
        Map<Integer, Double> hitMap = calculateHits();
        Set<Integer> toRetain = hitMap.keySet();
        // With fewer than 32 hits no test runs, so every hit is kept and hardThreshold is not
        // applied.
        if (hitMap.size() >= 32)
        {
            toRetain = new HashSet<Integer>(filterByWindowedTest(hitMap));
        }

        // Locking the shared map keeps merges from concurrent mappers from interleaving; an id
        // with a previous 1.0 and a current 0.5 ends at 1.5.
        synchronized (result)
        {
            for (Integer i : toRetain)
            {
                Double prev = result.get(i);
                Double current = hitMap.get(i);
                if (prev != null)
                    current += prev;
                result.put(i, current);
            }
        }

        return null;
    }

    protected abstract Map<Integer, Double> calculateHits();

    protected abstract double significanceLevel();

    protected abstract int windowSize();
    
    protected abstract double hardThreshold();
    
    /**
     * Scores are sorted ascending, and the top windowSize() values form the reference window. A
     * window of the same length then slides down one position at a time and is t-tested against
     * the reference. The first window whose p-value beats the corrected level sets the threshold
     * to its mean. Hits are kept when they are at or above that threshold and strictly above
     * hardThreshold().
     */
    private Collection<Integer> filterByWindowedTest(Map<Integer, Double> hits)
    {
        // filter out insignificant nodes
        List<Double> hitList = new ArrayList<Double>(hits.values());
        Collections.sort(hitList);
        // For example, with 40 hits and a window of 10, the reference covers indices 30 to 39, and
        // the windows tested are 30 to 39, 29 to 38, and so on down to 0 to 9.
        int startingPoint = Math.max(hitList.size() - windowSize(), 0);
        int endingPoint = hitList.size();
        int testPerformed = 1;
        // If no test is significant, the threshold stays -1, so in practice only hardThreshold()
        // filters.
        double threshold = -1;

        List<Double> referenceWindow = hitList.subList(startingPoint, hitList.size());

        DescriptiveStatistics referenceStat = initStat(referenceWindow);

        while (startingPoint >= 0)
        {
            // Both indices are post-decremented, so the subList uses their current values; the
            // loop ends once startingPoint passes 0.
            List<Double> nextWindow = hitList.subList(startingPoint--, endingPoint--);

            DescriptiveStatistics nextWindowStat = initStat(nextWindow);

            // The Commons Math tTest on two summaries returns a two-sided p-value for an
            // unequal-variance t-test; the first comparison is the reference against itself.
            double significance = TestUtils.tTest(referenceStat, nextWindowStat);

            // Bonferroni-style correction over the number of tests performed
            if (significance < significanceLevel() / (testPerformed++))
            {
                threshold = nextWindowStat.getMean();
                break;
            }
        }

        Set<Integer> result = new HashSet<Integer>();

        for (Entry<Integer, Double> e : hits.entrySet())
        {
            if (e.getValue() >= threshold && e.getValue() > hardThreshold())
            {
                result.add(e.getKey());
            }
        }

        return result;
    }

    private DescriptiveStatistics initStat(Collection<Double> data)
    {
        DescriptiveStatistics stat = new DescriptiveStatistics();
        for (Double d : data)
        {
            stat.addValue(d);
        }
        return stat;
    }

}
