package ai.utils.struct;

import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Last common ancestor by binary lifting. Depths are counted here from the root through the
 * children, since a tree that wraps a prebuilt graph knows only the depth of its root. A vertex
 * not reached from the root has no ancestor, and the finder is not changed after construction.
 * 
 * @param <V>
 * @param <E>
 */
public class BinaryLiftingLCAFinder<V, E> implements LCA<V, E> {

	/** Vertex to its position in breadth-first order from the root. */
	private final Map<V, Integer> index = new HashMap<>();
	private final List<V> vertices = new ArrayList<>();
	private final int[] depth;
	/** up[k][i] is the 2^k-th ancestor of vertex i; the root is its own ancestor. */
	private final int[][] up;

	public BinaryLiftingLCAFinder(Tree<V, E> tree, V root) {
		List<Integer> parents = new ArrayList<>();
		if (tree.containsVertex(root)) {
			index.put(root, 0);
			vertices.add(root);
			parents.add(0);
			for (int i = 0; i < vertices.size(); i++) {
				for (V child : tree.getChildren(vertices.get(i))) {
					index.put(child, vertices.size());
					vertices.add(child);
					parents.add(i);
				}
			}
		}
		int n = vertices.size();
		int levels = 1;
		while ((1 << levels) < n) {
			levels++;
		}
		depth = new int[n];
		up = new int[levels][n];
		for (int i = 0; i < n; i++) {
			up[0][i] = parents.get(i);
			depth[i] = i == 0 ? 0 : depth[parents.get(i)] + 1;
		}
		for (int k = 1; k < levels; k++) {
			for (int i = 0; i < n; i++) {
				up[k][i] = up[k - 1][up[k - 1][i]];
			}
		}
	}

	/** Returns null when either vertex is not in the tree. */
	@Override
	public V getLCA(V u1, V u2) {
		Integer a = index.get(u1);
		Integer b = index.get(u2);
		if (a == null || b == null) {
			return null;
		}
		if (depth[a] < depth[b]) {
			Integer t = a;
			a = b;
			b = t;
		}
		for (int k = up.length - 1; k >= 0; k--) {
			if (depth[a] - (1 << k) >= depth[b]) {
				a = up[k][a];
			}
		}
		if (a.equals(b)) {
			return vertices.get(a);
		}
		for (int k = up.length - 1; k >= 0; k--) {
			if (up[k][a] != up[k][b]) {
				a = up[k][a];
				b = up[k][b];
			}
		}
		return vertices.get(up[0][a]);
	}
}
