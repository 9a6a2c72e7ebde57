/*
 * Merges one batch of explorer hit graphs into a single graph inside a map-reduce mapper. The
 * batch comes from the agentResults parameter, which has to be set before mapping. The merged
 * graph is returned as the only element of the list, and the merge reducer reads it at index 0.
 */
package ai.simulate.montecarlo;

import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;
import ai.simulate.search.Link;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.Arrays;
import java.util.List;

public class SimulatingTreeSearchMergeMapper extends BaseMapper implements IMapper {
	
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

	public SimulatingTreeSearchMergeMapper() {
		super();
	}

	@SuppressWarnings("unchecked")
	public List<?> myMapping() {
		List<DirectedGraph<MonteCarloNodeHit, Link>> agentResult = (List<DirectedGraph<MonteCarloNodeHit, Link>>)this.getParameters().get("agentResults");
		DirectedGraph<MonteCarloNodeHit, Link> graph = TrackingMonteCarloSimulator.mergeGraphs(agentResult);
		if (_DEBUG_3) System.out.println(String.format("[DEBUG-3] Monte Carlo States: %d", graph.getVertexCount()));
		// A one-element list is returned because the reducers take element 0 of each mapper's
		// output.
		return Arrays.asList(new DirectedGraph[]{ graph });
	}

}
