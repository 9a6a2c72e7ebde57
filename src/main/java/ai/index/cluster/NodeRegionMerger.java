/*
 * Contract for building merged node regions, either from a category's nodes or from given node
 * ids.
 */
package ai.index.cluster;

import java.util.Collection;

public interface NodeRegionMerger {
    Collection<NodeRegion> merge(String category);
    Collection<NodeRegion> merge(Collection<Integer> nodes);
}
