/*
 * Runs a Monte Carlo exploration in two map-reduce rounds and returns one graph of node hits.
 * simulate draws start nodes from a weighted selector built by initSelector and runs one explorer
 * mapper per start node, and TreeSearchHitReducer gathers their graphs. Those graphs are split
 * into batches that SimulatingTreeSearchMergeMapper merges, then SimTreeNodeTreeMergeReducer
 * merges the batch graphs into one. Both merge steps use mergeGraphs.
 */
package ai.simulate.montecarlo;

import ai.mr.IMapper;
import ai.mr.container.PRCalcContainer;
import ai.simulate.AiGlobalSim;
import ai.simulate.search.Link;
import ai.utils.struct.RandomCollection;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Simulation CLass for Monte-Carlo-tree like simulation on Map-Reduce
 * @param <S> must implements MonteCarloNode interface
 */
public class TrackingMonteCarloSimulator<S extends MonteCarloNode> extends MonteCarloSimulator<S> {
	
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
	
	/**
	 * The first vertex seen for a node goes into the result, and later vertices of that node add
	 * their hit, source-hit and term counters into it, so the result reuses input vertex objects.
	 * Edges run after their own graph's vertices, so both endpoints are already mapped. An
	 * existing edge between the merged endpoints gets the new count added; otherwise the input
	 * Link itself is added. An empty collection yields an empty graph.
	 */
	public static DirectedGraph<MonteCarloNodeHit, Link> mergeGraphs(Collection<DirectedGraph<MonteCarloNodeHit, Link>> graphs) {
		DirectedGraph<MonteCarloNodeHit, Link> result = new DirectedSparseGraph<>();
		Map<MonteCarloNode, MonteCarloNodeHit> vertices = new HashMap<>();
		for (DirectedGraph<MonteCarloNodeHit, Link> g : graphs) {
			for (MonteCarloNodeHit v : g.getVertices()) {
				if (vertices.containsKey(v.getNode())) {
					vertices.get(v.getNode()).getHitCount().addAndGet(v.getHitCount().get());
					vertices.get(v.getNode()).getSrcHit().addAndGet(v.getSrcHit().get());
					vertices.get(v.getNode()).getTermCount().addAndGet(v.getTermCount().get());
				} else {
					vertices.put(v.getNode(), v);
					result.addVertex(v);
				}
			}
			for (Link l : g.getEdges()) {
				MonteCarloNodeHit srcNode = vertices.get(l.getSrc());
				MonteCarloNodeHit targetNode = vertices.get(l.getTarget());
				Link existent = result.findEdge(srcNode, targetNode);
				if (existent != null) {
					existent.incrementCount(l.getCount());
				} else {
					result.addEdge(l, srcNode, targetNode);
				}
			}
		}
		return result;
	}
	
	public TrackingMonteCarloSimulator() {
		super();
	}
	
	/**
	 * 
	 * @param dist weights of the starting candidates
	 * @param startingSample number of starting nodes to draw
	 * @param iteration time bound of each explorer
	 * @return merged hit graph
	 */
	@SneakyThrows
	public DirectedGraph<MonteCarloNodeHit, Link> simulate(Map<MonteCarloNode, Double> dist, int startingSample, int iteration) {
		RandomCollection<MonteCarloNode> randSelector = this.initSelector(dist);
		List<MonteCarloNode> nodes = new ArrayList<>();
		// startingSample draws give one explorer mapper each below.
		for (int i = 0; i < startingSample; i++) {
			nodes.add(randSelector.next().getValue());
		}
		List<DirectedGraph<MonteCarloNodeHit, Link>> agentResults;
		try (PRCalcContainer container = new PRCalcContainer()) {
			for (MonteCarloNode node : nodes) {
				IMapper mapper = new MonteCarloExplorerMapper();
				Map<String, Object> param = new HashMap<>();
				param.put("initUID", node);
				param.put("timeBound", iteration);
				mapper.setParameters(param);
				container.registerMapper(mapper);
			}
			
			// Registered after the mappers. The reducer passes each explorer's graph through, so
			// agentResults holds one graph per mapper.
			container.registReducer(TreeSearchHitReducer.class.getCanonicalName(), 1, new HashMap<>());
			Date startSim = new Date();
			agentResults = container.Init().running();
			Date endSim = new Date();
			if (_DEBUG_3) System.out.println(String.format("[DEBUG-3] Simulation took %d mili seconds", (endSim.getTime() - startSim.getTime())));
			
			if (_DEBUG_1) System.out.println(String.format("[DEBUG-2] Finished with %d raw trees", agentResults.size()));
		}
		DirectedGraph<MonteCarloNodeHit, Link> result = null;
		try (PRCalcContainer container = new PRCalcContainer()) {
			int current = 0;
			// Trees per merge mapper is the result count divided by SIM_TREE_MERGE_BATCH, at least
			// 1. Example with 10 trees and batchSize 3: the loop registers [0,3), [3,6) and [6,9)
			// and stops at current 9, and the remainder mapper takes [9,10). With 9 trees the
			// remainder is [9,9), which merges to an empty graph.
			int batchSize = (int)Math.ceil(agentResults.size() / AiGlobalSim.SIM_TREE_MERGE_BATCH);
			if (batchSize == 0) batchSize = 1;
			int next = Math.min(batchSize, agentResults.size());
			while (next <= agentResults.size()) {
				IMapper mapper = new SimulatingTreeSearchMergeMapper();
				Map<String, Object> param = new HashMap<>();
				param.put("agentResults", agentResults.subList(current, next));
				mapper.setParameters(param);
				container.registerMapper(mapper);
				current = next;
				next = current + batchSize;
			}
			// remaining trees that do not fill a whole batch
			IMapper mapper = new SimulatingTreeSearchMergeMapper();
			Map<String, Object> param = new HashMap<>();
			param.put("agentResults", agentResults.subList(current, Math.min(current + batchSize, agentResults.size())));
			mapper.setParameters(param);
			container.registerMapper(mapper);
			
			Map<String, Object> reducerParam = new HashMap<>();
			container.registReducer(SimTreeNodeTreeMergeReducer.class.getCanonicalName(), 1, reducerParam);
			Date startMerge = new Date();
			// The merge reducer leaves one merged graph, so element 0 is the final result.
			result = (DirectedGraph<MonteCarloNodeHit, Link>)container.Init().running().get(0);
			Date endMerge = new Date();
			if (_DEBUG_3) System.out.println(String.format("[DEBUG-3] Merge took %d mili seconds", (endMerge.getTime() - startMerge.getTime())));
		}
		return result;
	}
	
	/**
	 * Each candidate enters the selector with its map value as its weight.
	 */
	private RandomCollection<MonteCarloNode> initSelector(Map<MonteCarloNode, Double> hitMap) {
		if (_DEBUG_2) System.out.println("[DEBUG-2] Monte Carlo Starting Candidates: " + hitMap.keySet());
		RandomCollection<MonteCarloNode> result = new RandomCollection<>();
		for (Map.Entry<MonteCarloNode, Double> e : hitMap.entrySet()) {
			result.add(e.getValue().doubleValue(), e.getKey());
		}
		return result;
	}

}
