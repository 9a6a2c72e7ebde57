/*
 * Contract for deriving complement trees from candidate trees, given hit weights and edge counts
 * keyed by the node type.
 */
package ai.simulate.search;

import edu.uci.ics.jung.graph.Tree;

import java.util.Collection;
import java.util.Map;

public interface TreeComplementer<U, E, W> {
	Collection<Tree<U,E>> complementTrees(Collection<Tree<U,E>> trees, Map<U,W> hits, Map<U, W> edgeCounts);
	Tree<U,E> complementTree(Tree<U, E> tree, Map<U,W> hits, Map<U, W> edgeCounts);
}
