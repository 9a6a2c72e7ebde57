package ai.utils.struct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Path compression implementation of union find.
 * 
 * 
 * @param <E>
 */
public class PathCompressionUnionFind<E> implements UnionFind<E> {

	/**
	 * Maps each element to its parent; a null value marks a root.
	 */
	private Map<E, E> nodes;

	public PathCompressionUnionFind() {
		this.nodes = new HashMap<>();

	}

	@Override
	public void add(E node) {
		if (this.contains(node)) {
			return;
		}
		this.nodes.put(node, null);

	}

	@Override
	public void union(E n1, E n2) {
		if (!this.contains(n1) || !this.contains(n2)) {
			throw new IllegalArgumentException("Parameters not in union find");
		}

		// Linking a root beneath a node of its own tree would form a cycle and make root lookups
		// loop forever.
		if (this.isUnion(n1, n2)) {
			return;
		}

		// A coin flip, not rank, picks which root is hung beneath the other element.
		Random rand = new Random();
		double next = rand.nextDouble();
		if (next < 0.5) {
			E root = pathCompressFindRoot(n1);

			this.nodes.put(root, n2);
		} else {
			E root = pathCompressFindRoot(n2);

			this.nodes.put(root, n1);
		}
	}

	@Override
	public boolean isUnion(E n1, E n2) {

		if (!this.contains(n1) || !this.contains(n2)) {
			throw new IllegalArgumentException("Parameters not in union find");
		}

		return pathCompressFindRoot(n1).equals(pathCompressFindRoot(n2));
	}

	@Override
	public Collection<? extends Collection<E>> unions() {

		Map<E, List<E>> buffer = new HashMap<>();

		for (E n : this.nodes.keySet()) {
			E root = pathCompressFindRoot(n);
			if (!buffer.containsKey(root)) {
				buffer.put(root, new ArrayList<E>());
			}
			buffer.get(root).add(n);
		}

		// Each inner list holds one set; set order follows HashMap iteration.
		return new ArrayList<List<E>>(buffer.values());

	}

	@Override
	public boolean contains(E node) {
		// containsKey is needed because roots are stored with a null value.
		return this.nodes.containsKey(node);
	}

	/**
	 * finds the root of the set containing child, but also sets the nodes traversed on the way to the root to
	 * immediate children of the root
	 * 
	 * @param child
	 * @return the root of the set containing child
	 */
	private E pathCompressFindRoot(E child) {

		E current = this.nodes.get(child);
		List<E> toLink = new ArrayList<>();

		if (current == null) {
			return child;
		}

		while (this.nodes.get(current) != null) {
			toLink.add(current);
			current = this.nodes.get(current);
		}

		for (E n : toLink) {
			this.nodes.put(n, current);
		}

		this.nodes.put(current, null);
		return current;

	}

}
