/*
 * Gathers per-graph scores from [index, score] pairs into a list sized at construction, where each
 * score lands at its index and any graph with no output stays at 0.
 */
package ai.simulate.localtree;

import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;

import java.util.ArrayList;
import java.util.List;

public class MatchGraphReducer extends BaseReducer implements IReducer {
	private List<Double> result;
	private int size;
	
	public MatchGraphReducer(int size) {
		this.size = size;
	}

	public void myReducing(String id, List<?> list, int priority) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void myReducing(List<?> list) {
		// The list is rebuilt on each call, so getResult is null before the first call; an index
		// at or beyond size makes set throw, and a repeated index keeps the last score.
		result = initWeight(this.size);
		for (Object o : list) {
			@SuppressWarnings("unchecked")
			List<Object> l = (List<Object>) o;
			int graphIdx = (Integer) l.get(0);
			double sim = (Double) l.get(1);
			setWeight(result, graphIdx, sim);
		}
	}

	@Override
	public List<?> getResult() {
		return result;
	}
	
	public static List<Double> initWeight(int size) {
		List<Double> result = new ArrayList<Double>();
		for (int i = 0; i < size; ++i) {
			result.add(0D);
		}
		return result;
	}
	public static List<Double> setWeight(List<Double> result, int idx, double sim) {
		result.set(idx, sim);
		return result;
	}

}
