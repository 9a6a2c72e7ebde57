/*
 * Merges partial edge-count results into a single pair of maps. Each input is a two-element list:
 * a map from edge id to count, and a map from edge id to edge data. Counts for the same id are
 * summed, and the edge data maps are merged. getResult returns null until myReducing(List) has
 * run.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;
import ai.simulate.AiGlobalSim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccumulateEdgeReducer extends BaseReducer implements IReducer {
	/**
	 * The static block sets these flags once from the global level, so a level of 3 turns on flags
	 * 1 to 3.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	static {
		if (AiGlobalSim._DEBUG_LEVEL >= 5)
			_DEBUG_5 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 4)
			_DEBUG_4 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 3)
			_DEBUG_3 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 2)
			_DEBUG_2 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 1)
			_DEBUG_1 = true;
	}
	private List<Object> result;

	/**
	 * Keyed reduction is not supported and always throws.
	 */
	public void myReducing(String key, List<?> value, int partition) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void myReducing(List<?> values) {
		result = new ArrayList<>();
		@SuppressWarnings("unchecked")
		Map<Integer, Double> accum = new ConcurrentHashMap<>();
		Map<Integer, EdgeData> edgeMap = new ConcurrentHashMap<>();

		for (Object cur : values) {
			@SuppressWarnings("unchecked")
			List<Object> cast = (List<Object>) cur;
			@SuppressWarnings("unchecked")
			Map<Integer, Double> part = (Map<Integer, Double>) cast.get(0);
			@SuppressWarnings("unchecked")
			Map<Integer, EdgeData> edges = (Map<Integer, EdgeData>) cast.get(1);

			if (_DEBUG_4) {
				System.out.println("[DEBUG-4]part : " + part.size() + " -- edges : " + edges.size());
			}

			// When an id repeats, the edge data from the later input replaces the earlier one.
			edgeMap.putAll(edges);

			// Counts are summed per id, for example {5:1.0} followed by {5:2.5} gives 5:3.5.
			for (Map.Entry<Integer, Double> e : part.entrySet()) {
				if (!accum.containsKey(e.getKey())) {
					accum.put(e.getKey(), e.getValue());
				} else {
					accum.put(e.getKey(), accum.get(e.getKey()) + e.getValue());
				}
			}

			if (_DEBUG_3) {
				System.out.println("[DEBUG-3]accum : " + accum.size() + " -- edgeMap : " + edgeMap.size());
			}
		}

		// Callers read index 0 as the counts and index 1 as the edges, so this order must stay.
		result.add(accum);
		result.add(edgeMap);
	}

	@Override
	public List<?> getResult() {
		return this.result;
	}

}
