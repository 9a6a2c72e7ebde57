/*
 * Contract for finding trees from weighted features, bounded by an int limit.
 */
package ai.simulate.search;

import java.util.List;
import java.util.Map;

public interface TreeLocater<N, W> {
	List<TreeSearchResult> searchTree(Map<N,W> featureWeights, int limit);
}
