/*
 * Tests a union-find with path compression and a heap that can be melded and is ordered by a
 * comparator.
 */
package ai.utils.struct;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StructTest {

	@Test
	void unionFindJoinsSets() {
		PathCompressionUnionFind<Integer> uf = new PathCompressionUnionFind<>();
		for (int i = 1; i <= 5; i++)
			uf.add(i);
		uf.union(1, 2);
		// 3 joins the set that already holds 1 and 2.
		uf.union(3, 2);
		uf.union(4, 5);
		// 1 and 3 are already in one set, so this union changes nothing.
		uf.union(1, 3);
		assertTrue(uf.isUnion(1, 3));
		assertFalse(uf.isUnion(3, 4));
		Set<Set<Integer>> sets = new HashSet<>();
		for (var u : uf.unions())
			sets.add(new HashSet<>(u));
		assertEquals(Set.of(Set.of(1, 2, 3), Set.of(4, 5)), sets);
		// 9 was never added, so the union throws.
		assertThrows(IllegalArgumentException.class, () -> uf.union(1, 9));
	}

	@Test
	void heapRemovesInOrderAfterMeld() {
		MeldableHeap<Integer> a = new MeldableHeap<>(Integer::compare);
		MeldableHeap<Integer> b = new MeldableHeap<>(Integer::compare);
		for (int x : new int[] { 5, 1, 8 })
			a.add(x);
		for (int x : new int[] { 4, 2, 7 })
			b.add(x);
		// The melded heap holds all six elements from both heaps.
		MeldableHeap<Integer> heap = a.meld(b);
		assertEquals(6, heap.getSize());
		List<Integer> out = new ArrayList<>();
		while (!heap.isEmpty())
			out.add(heap.remove());
		// With Integer::compare the smallest element comes out first, so the elements leave in
		// ascending order.
		assertEquals(List.of(1, 2, 4, 5, 7, 8), out);
	}
}
