/*
 * Extends tree location with ranking, which maps each given node to a weight.
 */
package ai.simulate.search;

import java.util.Collection;
import java.util.Map;

public interface TreeRanker<N, W> extends TreeLocater<N, W> {
	Map<N, W> rankNodes(Collection<N> nodes);
}
