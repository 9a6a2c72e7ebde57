/*
 * Tree search over raw input elements, with overloads that optionally restrict results to a limit
 * collection and cap them at topN.
 */
package ai.simulate.search;

import java.util.Collection;
import java.util.List;

public interface TreeSearch<E, N, W> extends TreeLocater<N, W> {
	List<TreeSearchResult> searchTree(Collection<? extends E> input, Collection<? extends E> limit, int topN);
	List<TreeSearchResult> searchTree(Collection<? extends E> input, int topN);
	List<TreeSearchResult> searchTree(Collection<? extends E> input);
}
