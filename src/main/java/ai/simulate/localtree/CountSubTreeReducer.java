/*
 * Merges the subtree-count maps produced by the mappers into one map by summing the count for each
 * encoding, and exposes that map as a one-element list.
 */
package ai.simulate.localtree;

import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountSubTreeReducer extends BaseReducer implements IReducer {
	private List<Object> result;

	/**
	 * The keyed, prioritised form of reducing is not supported here.
	 */
	public void myReducing(String id, List<?> list, int priority) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void myReducing(List<?> list) {
		Map<String, Integer> finalCounts = new HashMap<String, Integer>();
		result = new ArrayList<Object>();
		// Each element must be a list whose first item is a map from encoding to count, as the
		// mapper emits. For example, {A:3} and {A:2, B:1} merge to {A:5, B:1}.
		for (Object o : list) {
			@SuppressWarnings("unchecked")
			List<Object> l = (List<Object>) o;
			@SuppressWarnings("unchecked")
			Map<String, Integer> c = (Map<String, Integer>) l.get(0);

			for (Map.Entry<String, Integer> e : c.entrySet()) {
				if (finalCounts.containsKey(e.getKey())) {
					finalCounts.put(e.getKey(),
							finalCounts.get(e.getKey()) + e.getValue());
				} else {
					finalCounts.put(e.getKey(), e.getValue());
				}
			}
		}
		result.add(finalCounts);
	}

	@Override
	public List<?> getResult() {
		return result;
	}

}
