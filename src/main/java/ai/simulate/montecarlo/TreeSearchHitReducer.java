/*
 * Collects element 0 of each mapper's output, one hit graph per explorer, into the list that
 * getResult returns. At debug level 3 it prints the mean and standard deviation of the graphs'
 * vertex counts.
 */
package ai.simulate.montecarlo;

import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;
import ai.simulate.AiGlobalSim;
import ai.simulate.search.Link;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class TreeSearchHitReducer extends BaseReducer implements IReducer {
	
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	static {
		if (AiGlobalSim._DEBUG_LEVEL >= 5) _DEBUG_5 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 4) _DEBUG_4 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 3) _DEBUG_3 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 2) _DEBUG_2 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 1) _DEBUG_1 = true;
	}
	
	private List<DirectedGraph<MonteCarloNodeHit, Link>> result;
	
	public TreeSearchHitReducer() {
		this.result = new ArrayList<>();
	}

	public void myReducing(String id, List<?> list, int priority) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void myReducing(List<?> list) {
		// Cleared first so that a second call replaces the result rather than extending it.
		// getResult hands out this same list object, so callers holding it see the change.
		this.result.clear();
		List<List<Object>> mapperList = (List<List<Object>>)list;
		
		DescriptiveStatistics stat = new DescriptiveStatistics();
		for (List<Object> l : mapperList) {
			// Element 0 of each mapper output has to be the graph; any other type fails this cast.
			DirectedGraph<MonteCarloNodeHit, Link> nt = (DirectedGraph<MonteCarloNodeHit, Link>)l.get(0);
			stat.addValue(nt.getVertexCount());
			this.result.add(nt);
		}
		if (_DEBUG_3) 
			System.out.println(String.format("[DEBUG-3] Average init stage tree size: %f, std: %f", stat.getMean(), stat.getStandardDeviation()));
	}

	@Override
	public List<?> getResult() {
		return this.result;
	}

}
