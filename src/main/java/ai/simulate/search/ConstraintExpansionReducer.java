/*
 * Merges the mappers' vertex lists into a copy of the hit map. Each new vertex gets the smallest
 * hit weight, and existing hits keep their own value.
 */
package ai.simulate.search;

import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConstraintExpansionReducer extends BaseReducer implements IReducer {
	private Map<Integer, Double> hitMap;
	private Map<Integer, Double> expandedMap;

	public ConstraintExpansionReducer(Map<Integer, Double> hitMap) {
		this.hitMap = hitMap;
	}

	/**
	 * Keyed reduction is intentionally empty.
	 */
	public void myReducing(String id, List<?> list, int priority) {/* No based key. */
	}

	@Override
	public void myReducing(List<?> allResults) {
		expandedMap = new HashMap<>(hitMap);
		// Collections.min throws on an empty map. generateInitSeeds returns before expanding when
		// there are no hits. For example, hits {1:0.4, 2:0.1} with lists [3] and [1,3] give
		// {1:0.4, 2:0.1, 3:0.1}.
		double minHit = Collections.min(hitMap.values());
		for (Object o : allResults) {
			@SuppressWarnings("unchecked")
			List<Integer> cur = (List<Integer>) o;
			for (Integer i : cur) {
				if (!expandedMap.containsKey(i))
					expandedMap.put(i, minHit);
			}
		}
	}

	@Override
	public List<?> getResult() {
		return Collections.singletonList(expandedMap);
	}

}
