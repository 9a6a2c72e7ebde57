/*
 * Checks the distinct longest common subsequences of integer lists, and of strings split on a
 * separator.
 */
package ai.core.matrix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LCSTest {

	@Test
	void findsDistinctSubsequences() {
		assertEquals(List.of(List.of(3, 5)), LCS.lcs(List.of(3, 5), List.of(3, 4, 5), true));
		// [1,2,1] against [2,1,2] reaches [2,1] on two paths, listed once.
		assertEquals(Set.of(List.of(1, 2), List.of(2, 1)), Set.copyOf(LCS.lcs(List.of(1, 2, 1), List.of(2, 1, 2), true)));
		// Two entries, not three, confirm that the double path to [2, 1] is counted once.
		assertEquals(2, LCS.lcs(List.of(1, 2, 1), List.of(2, 1, 2), true).size());
		assertTrue(LCS.lcs(List.of(1), List.of(2), true).isEmpty());
		// The shared words come back joined by the separator.
		assertArrayEquals(new String[] { "energy storage" }, LCS.lcs("solar energy storage", "energy and storage", " ", true));
		assertEquals(0, LCS.lcs("wind farm", "solar panel", " ", true).length);
	}
}
