package ai.simulate.search;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders elements by their count in the given {@link Map} `countTracker`.
 * The higher an element's count in `countTracker`, the higher its ranking.
 * In other words, the most popular elements always rank first.
 */
public class NodeClusterElementComparator implements Comparator<Integer> {

    private Map<Integer, Integer> countTracker;

    public NodeClusterElementComparator(Map<Integer, Integer> countTracker){
        this.countTracker = countTracker;
    }
    @Override
    public int compare(Integer o1, Integer o2) {
        // Arguments are swapped for descending order. An element missing from countTracker unboxes
        // null and throws NullPointerException.
        return Integer.compare(countTracker.get(o2),countTracker.get(o1));
    }
}
