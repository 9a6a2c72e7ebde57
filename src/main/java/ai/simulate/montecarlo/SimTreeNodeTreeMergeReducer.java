package ai.simulate.montecarlo;

import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;
import ai.simulate.search.Link;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Merges all partial hit graphs into one graph, held as the single element of the result.
 */
public class SimTreeNodeTreeMergeReducer extends BaseReducer implements IReducer {
	
	private List<DirectedGraph<MonteCarloNodeHit, Link>> result = new ArrayList<>();

	public void myReducing(String id, List<?> list, int priority) {
	}

	@Override
	public void myReducing(List<?> list) {
		@SuppressWarnings("unchecked")
		List<List<Object>> mapperList = (List<List<Object>>)list;
		Collection<DirectedGraph<MonteCarloNodeHit, Link>> temp = new ArrayList<>();
		for (List<Object> l : mapperList) {
			temp.add((DirectedGraph<MonteCarloNodeHit, Link>)l.get(0));
		}
		// mapperList is the local cast of the input list, so this empties the caller's list. The
		// field is replaced on the next line.
		mapperList.clear();
		this.result = new ArrayList<>();
		this.result.add(TrackingMonteCarloSimulator.mergeGraphs(temp));
	}

	@Override
	public List<?> getResult() {
		return this.result;
	}

}
