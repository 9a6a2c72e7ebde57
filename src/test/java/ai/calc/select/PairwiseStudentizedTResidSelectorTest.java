/*
 * Checks a selector that keeps the values whose t value, as listed below for 1 to 5, lies above
 * the threshold. Only the set of kept names is compared.
 */
package ai.calc.select;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class PairwiseStudentizedTResidSelectorTest {

	/**
	 * Names each value "v" plus its double text, so 4 becomes "v4.0". Equal values share one name
	 * and collapse in the result set.
	 */
	private static Set<String> select(double threshold, double... values) {
		List<Pair<String, Double>> input = new ArrayList<>();
		for (double v : values)
			input.add(Pair.of("v" + v, v));
		Collection<Pair<String, Double>> kept = new PairwiseStudentizedTResidSelector<String>(threshold).select(input);
		Set<String> result = new HashSet<>();
		kept.forEach(p -> result.add(p.getLeft()));
		return result;
	}

	@Test
	void keepsValuesStandingOutAboveTheRest() {
		// t = [-1.73, -0.65, 0, 0.65, 1.73]
		assertEquals(Set.of("v4.0", "v5.0"), select(0.5, 1, 2, 3, 4, 5));
		assertEquals(Set.of("v5.0"), select(1.23, 1, 2, 3, 4, 5));
		assertEquals(Set.of("v10.0"), select(1.23, 1, 1, 1, 10));
		// Fewer than three values, or no spread, are kept as they are.
		assertEquals(Set.of("v1.0", "v9.0"), select(1.23, 1, 9));
		// Three equal values are all kept but count once in the set.
		assertEquals(Set.of("v2.0"), select(1.23, 2, 2, 2));
	}
}
