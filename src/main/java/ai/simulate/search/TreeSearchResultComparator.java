/*
 * Orders results by descending weight: the arguments are swapped, so sorting puts the heaviest
 * tree first.
 */
package ai.simulate.search;

import java.util.Comparator;

public class TreeSearchResultComparator implements Comparator<TreeSearchResult> {

	@Override
	public int compare(TreeSearchResult o1, TreeSearchResult o2) {
		return Double.compare(o2.getWeight(), o1.getWeight());
	}

}
