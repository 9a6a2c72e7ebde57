package ai.simulate.search;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Contract for proximity matchers that score input items against integer ids, giving one map for
 * the whole input or one map per row.
 */
public interface InputProximityMatcher<E>
{
    public Map<Integer, Double> match(Collection<? extends E> input, Collection<Integer> limit);
    
    public List<Map<Integer,Double>> matchByRow(List<? extends E> input, Collection<Integer> limit);
}
