package ai.calc.select;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Keeps the elements whose value stands out above the rest: the externally studentized residual
 * of each value, taken against the mean and deviation of all the other values, must be above the
 * threshold. Fewer than three values, or values of no spread, are all kept.
 */
public class PairwiseStudentizedTResidSelector<K> implements Selector<Pair<K, Double>> {

	private final double threshold;

	public PairwiseStudentizedTResidSelector(double threshold) {
		this.threshold = threshold;
	}

	@Override
	public Collection<Pair<K, Double>> select(Collection<Pair<K, Double>> input) {
		int n = input.size();
		double sum = 0, sumSq = 0, min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (Pair<K, Double> p : input) {
			double x = p.getRight();
			sum += x;
			sumSq += x * x;
			min = Math.min(min, x);
			max = Math.max(max, x);
		}
		if (n < 3 || min == max)
			return input;
		List<Pair<K, Double>> result = new ArrayList<>();
		for (Pair<K, Double> p : input) {
			double x = p.getRight();
			double restMean = (sum - x) / (n - 1);
			double restVar = Math.max(0, (sumSq - x * x - (n - 1) * restMean * restMean) / (n - 2));
			double t = (x - restMean) / (Math.sqrt(restVar) * Math.sqrt(1 + 1.0 / (n - 1)));
			if (t > threshold)
				result.add(p);
		}
		return result;
	}
}
