/*
 * Carves subtrees out of a JUNG tree of integer vertices joined by EdgeData edges, then scores and
 * deduplicates them. extractMinTree rebuilds the union of root-to-vertex paths. extractTrees and
 * findCommonSubtree first choose a root with a lowest-common-ancestor finder and then call
 * extractMinTree. sumWeight and mergeDupTrees work on finished trees: the first totals per-edge
 * counts, and the second merges search results that share the same vertices and edges.
 */
package ai.utils;

import ai.edge.impl.EdgeData;
import ai.simulate.AiGlobalSim;
import ai.simulate.search.TreeSearchResult;
import ai.utils.struct.BinaryLiftingLCAFinder;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.Tree;
import edu.uci.ics.jung.graph.util.EdgeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings({"hiding", "unused"})
public class TreeUtil {

	// The static block turns each flag on when the global debug level is at least the flag's
	// number, so level 3 enables flags 1 to 3.
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;

	private static boolean _DEBUG_5 = false;

	static {
		if (AiGlobalSim._DEBUG_LEVEL >= 5) {
			_DEBUG_5 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 4) {
			_DEBUG_4 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 3) {
			_DEBUG_3 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 2) {
			_DEBUG_2 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 1) {
			_DEBUG_1 = true;
		}
	}

	// Walks breadth-first from root and copies every child edge of each dequeued vertex. It stops
	// once every vertex in minimal has been dequeued or the queue runs dry, so the result holds
	// whole levels, including vertices outside minimal. The check runs only before a dequeue, so
	// the children of the last minimal vertex are still added. minimal is copied so the caller's
	// set is not emptied, and an empty minimal yields just root.
	public static Tree<Integer, EdgeData> extractBreadthTree(Tree<Integer, EdgeData> tree, int root, Set<Integer> minimal) {
		minimal = new HashSet<Integer>(minimal);
		List<Integer> queue = new ArrayList<>();
		DelegateTree<Integer, EdgeData> result = new DelegateTree<>();
		queue.add(root);
		result.setRoot(root);

		while (!queue.isEmpty() && !minimal.isEmpty()) {
			int next = queue.remove(0);
			minimal.remove(next);

			Collection<EdgeData> edges = tree.getChildEdges(next);
			for (EdgeData e : edges) {
				result.addChild(e, next, e.getChildId(), EdgeType.DIRECTED);
				queue.add(e.getChildId());
			}
		}

		return result;
	}

	// Builds the smallest tree rooted at root that holds every vertex in minimal, by walking
	// parent edges upward from each one. Each vertex must sit at or below root, because the walk
	// stops only on reaching root.
	public static Tree<Integer, EdgeData> extractMinTree(Tree<Integer, EdgeData> tree, Integer root, Set<Integer> minimal) {
		DelegateTree<Integer, EdgeData> result = new DelegateTree<Integer, EdgeData>();
		result.setRoot(root);
		for (int current : minimal) {
			List<EdgeData> path = new ArrayList<>();
			while (current != root) {
				EdgeData edge = tree.getParentEdge(current);
				current = edge.getParentId();
				path.add(edge);
			}
			// Edges were gathered bottom-up, so reversing them adds them top-down and each edge's
			// parent vertex is already present when addChild runs.
			Collections.reverse(path);
			for (EdgeData e : path) {
				// Paths from different vertices share their upper edges, so only the first path
				// adds those edges.
				if (!result.containsEdge(e)) {
					result.addChild(e, e.getParentId(), e.getChildId());
				}
			}
		}
		return result;
	}

	// Splits hits into groups that share a common ancestor and returns one minimal tree per group.
	// Each round seeds a group with an arbitrary remaining hit, which is always removed, so the
	// loop ends.
	public static Collection<Tree<Integer, EdgeData>> extractTrees(Collection<Integer> hits, Tree<Integer, EdgeData> clusterTree,
	        LCA<Integer, EdgeData> commonAncestorFinder) {
		Set<Integer> hitSet = new HashSet<>(hits);
		Collection<Tree<Integer, EdgeData>> trees = new ArrayList<>();
		while (!hitSet.isEmpty()) {
			List<Integer> buffer = new ArrayList<>(hitSet);
			Set<Integer> minimalSet = new HashSet<>();
			int ancestor = buffer.get(0);
			hitSet.remove(buffer.get(0));
			minimalSet.add(buffer.get(0));

			if (_DEBUG_3) {
				System.out.println("[DEBUG-3] Found ancestor: " + ancestor);
			}

			// The running ancestor is folded through getLCA with each remaining hit, and a null
			// answer leaves that hit for a later round. For example, with getLCA(3, 7) = 1 and
			// getLCA(1, 9) = null, hits {3, 7, 9} give a tree rooted at 1 holding 3 and 7, then a
			// tree holding only 9.
			for (int i = 1; i < buffer.size(); i++) {
				Integer ancestorTemp = commonAncestorFinder.getLCA(ancestor, buffer.get(i));
				if (ancestorTemp != null) {
					ancestor = ancestorTemp;
					hitSet.remove(buffer.get(i));
					minimalSet.add(buffer.get(i));
				}
			}
			Tree<Integer, EdgeData> subTree = extractMinTree(clusterTree, ancestor, minimalSet);
			trees.add(subTree);
		}
		return trees;
	}

	// Folds the LCA pairwise across nodes with a binary-lifting finder built fresh on each call,
	// then returns the minimal tree under that ancestor. An empty list returns the input tree
	// itself.
	public static Tree<Integer, EdgeData> findCommonSubtree(Tree<Integer, EdgeData> tree, List<Integer> nodes) {
		if (nodes.size() == 0) {
			return tree;
		}
		LCA<Integer, EdgeData> lca = new BinaryLiftingLCAFinder<>(tree, tree.getRoot());
		int ancestor = nodes.get(0);
		for (int i = 1; i < nodes.size(); i++) {
			ancestor = lca.getLCA(ancestor, nodes.get(i));
		}
		return extractMinTree(tree, ancestor, new HashSet<Integer>(nodes));
	}

	// Scores each tree by adding the edgeCounts entry for every edge's UID, with a missing entry
	// counting as zero. The results go into a HashSet, so their order is unspecified and equal
	// tree-and-sum pairs collapse.
	public static Collection<Pair<Tree<Integer, EdgeData>, Double>> sumWeight(Collection<Tree<Integer, EdgeData>> trees,
	        Map<Integer, Double> edgeCounts) {
		Set<Pair<Tree<Integer, EdgeData>, Double>> result = new HashSet<>();
		for (Tree<Integer, EdgeData> t : trees) {
			double sum = 0;
			for (EdgeData e : t.getEdges()) {
				Double count = edgeCounts.get(e.getUID());
				if (count == null)
					count = 0d;
				sum += count;
			}
			result.add(new ImmutablePair<>(t, sum));
		}
		return result;
	}

	// Merges results whose trees have the same vertex set and edge set, adding their weights; for
	// example, two matching results weighted 0.5 and 0.25 become one weighted 0.75. sums maps
	// vertices to edges to total weight, and sumt keeps the last tree seen per key. Output order
	// follows hash map iteration, not input order.
	public static List<TreeSearchResult> mergeDupTrees(List<TreeSearchResult> tmpResult) {
		List<TreeSearchResult> result = new ArrayList<>();

		Map<Pair<Set<Integer>, Set<EdgeData>>, Tree<Integer, EdgeData>> sumt = new HashMap<>();
		Map<Set<Integer>, Map<Set<EdgeData>, Double>> sums = new HashMap<>();
		for (TreeSearchResult tsr : tmpResult) {
			Tree<Integer, EdgeData> tree = tsr.getTree();
			double treeWeight = tsr.getWeight();

			Set<Integer> nodes = new HashSet<>(tree.getVertices());
			Set<EdgeData> edges = new HashSet<EdgeData>(tree.getEdges());

			if (_DEBUG_5) {
				System.out.println("[DEBUG-5] 1.1 ---- nodes: " + nodes);
				int count = 0;
				for (EdgeData edge : edges) {
					System.out.println("[DEBUG-5] " + String.format("1.2.%d --- edge: ", ++count) + edge);
				}
			}

			// remove duplications. Var: sums
			if (!sums.containsKey(nodes)) {
				sums.put(nodes, new HashMap<Set<EdgeData>, Double>());
			}
			if (!sums.get(nodes).containsKey(edges)) {
				sums.get(nodes).put(edges, 0d);
			}
			double weight = sums.get(nodes).get(edges) + treeWeight;
			sums.get(nodes).put(edges, weight);
			sumt.put(new ImmutablePair<>(nodes, edges), tree);
		}

		if (_DEBUG_5) {
			System.out.println("[DEBUG-5] 2.0 --- sums Size: " + sums.size());
			int count = 0;
			for (Set<Integer> nodes : sums.keySet()) {
				System.out.println("[DEBUG-5] 2.1 --- nodes: " + nodes);
				Map<Set<EdgeData>, Double> list = sums.get(nodes);
				System.out.println("[DEBUG-5] " + String.format("2.1.%d --- list Size: ", ++count) + list.size());
			}

			System.out.println("[DEBUG-5] 3.0 --- sumt Size: " + sumt.size());

		}

		for (Set<Integer> nodes : sums.keySet()) {
			Map<Set<EdgeData>, Double> list = sums.get(nodes);
			for (Set<EdgeData> edges : list.keySet()) {
				Tree<Integer, EdgeData> tree = sumt.get(new ImmutablePair<>(nodes, edges));
				double weight = list.get(edges);
				result.add(new TreeSearchResult(tree, weight));
			}
		}
		return result;
	}

}
