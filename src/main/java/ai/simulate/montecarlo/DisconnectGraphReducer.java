/*
 * Collects each mapper's [root, subgraph] pair into one map from root to subgraph. The map is
 * returned as the only element of the result list. The keyed reduce variant ignores its input.
 */
package ai.simulate.montecarlo;

import ai.edge.impl.EdgeData;
import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisconnectGraphReducer extends BaseReducer implements IReducer{
	private Map<Integer, DirectedGraph<Integer, EdgeData>> result;

	@Override
	public void myReducing(String reducingKey, List<?> mapperResult, int reducerID) {
		//do nothing
	}

	@SuppressWarnings("unchecked")
	@Override
	public void myReducing(List<?> mapperResult) {
		result = new HashMap<>();
		for(Object o: mapperResult){
			List<Object> pair = (List<Object>) o;
			// If two pairs share a root, the later one in mapperResult replaces the earlier.
			result.put((Integer) pair.get(0), (DirectedGraph<Integer, EdgeData>) pair.get(1));
		}
	}

	@Override
	public List<?> getResult() {
		 return Arrays.asList(result);
	}

}
