/*
 * Finds local trees over a list of nodes by Monte Carlo simulation. A weighted table of
 * placeholder edges is built first: edge jobs are registered for each ordered pair in the sequence
 * and run in one container. Any node that gets no outgoing entries then falls back to fixed
 * weights based on its distance in the sequence and on whether both nodes share a cluster. Start
 * nodes are drawn by their positive node weight, each seeds a new search state, and the simulated
 * states are turned into weighted trees.
 */
package ai.simulate.localtree;

import ai.dao.asynchron.FrequencyTable;
import ai.edge.impl.EdgeData;
import ai.index.StructureDict;
import ai.index.cluster.NodeRegionMerger;
import ai.index.rank.dao.ClusterRankDAO;
import ai.mr.IContainer;
import ai.mr.IMapper;
import ai.mr.container.QueryContainer;
import ai.simulate.AiGlobalSim;
import ai.simulate.montecarlo.MonteCarloNode;
import ai.simulate.montecarlo.MonteCarloSimulator;
import ai.utils.LinkedTree;
import ai.utils.struct.RandomCollection;

import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.SneakyThrows;

public class SubstitutedStringClusteringLocalTreeFinder extends RivetingLocalTreeFinder{
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	static {
		if (AiGlobalSim._DEBUG_LEVEL >= 5) {
			_DEBUG_5 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 4) {
			_DEBUG_4 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 3) {
			_DEBUG_3 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 2) {
			_DEBUG_2 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 1) {
			_DEBUG_1 = true;
		}
	}
	/**
	 * Frequency table used both for lookups and by each edge job.
	 */
	private FrequencyTable<Double> structFreq;
	
	
	public SubstitutedStringClusteringLocalTreeFinder(NodeRegionMerger merger, StructureDict structDict,
			ClusterRankDAO dao, FrequencyTable<Double> structFreq, MonteCarloSimulator simulator) {
		super(simulator, merger, structDict, dao);
		this.structFreq = structFreq;
	}

	@Override
	public double findFrequency(String lookup) {
		return structFreq.getFrequency(lookup);
	}

	@SneakyThrows
	private Map<Integer, Map<Integer, Double>> generateClusterEdges(Map<Integer, Integer> uidMap, List<Integer> sequence) {
		Map<Integer, Map<Integer, Double>> result = new HashMap<>();
		
    	try (IContainer container = new QueryContainer();) {
    		for (int i = 0; i < sequence.size(); i++) {
			    int first = sequence.get(i);
			    int firstCluster = uidMap.get(first);
				// Outer keys are all inserted before container.run(), so the jobs only need to
				// fill the inner maps, which are concurrent maps.
				if (!result.containsKey(first)) {
					result.put(first, new ConcurrentHashMap<Integer, Double>());
				}
			    // Only pairs with i < j get a job, so with n nodes there are n*(n-1)/2 jobs, each
			    // given both nodes, their positions and whether they share a cluster.
			    for (int j = i+1; j < sequence.size(); j++) {
				    int secon = sequence.get(j);
				    int seconCluster = uidMap.get(secon);
					if (!result.containsKey(secon)) {
						result.put(secon, new ConcurrentHashMap<Integer, Double>());
					}
					IMapper mapper = new GenerateExtendedEdgeMapper();
					Map<String, Object> param = new HashMap<>();
					param.put("srcNode", first);
					param.put("endNode", secon);
					param.put("srcIdx", i);
					param.put("endIdx", j);
					param.put("inCluster", firstCluster == seconCluster);
					param.put("RESULT",result);
					param.put("structTable", structFreq);
				    mapper.setParameters(param);
					container.registerMapper(mapper);
			    }
		    }
			container.run();
    	}
		
    	for (int i = 0; i < sequence.size(); i++) {
		    int first = sequence.get(i);
		    int firstCluster = uidMap.get(first);
		    // The fallback only applies to a node whose map is still empty after the jobs run, and
		    // it links that node to every other position in the sequence.
		    if (result.get(first).isEmpty()) {
			    for (int j = 0; j < sequence.size(); j++) {
				    int secon = sequence.get(j);
				    int seconCluster = uidMap.get(secon);
				    double weight = 0.05;
				    // For example, with sequence [a, b, c] where a and b share a cluster: a gets
				    // the neighbour fraction weight toward b and the separated intercluster weight
				    // toward c, and gets no weight toward itself.
				    if (i != j) {
				    	if(firstCluster == seconCluster) {
				    		if (Math.abs(i-j) == 1) {
				    			weight = AiGlobalSim.LOCAL_TEXT_SEARCH_TEMP_EDGE_NEIGHBOR_WEIGHT_FRACTION;
				    		} else {
				    			weight = AiGlobalSim.LOCAL_TEXT_SEARCH_TEMP_EDGE_SEP_WEIGHT_FRACTION;
				    		}
				    	} else {
				    		if (Math.abs(i-j) == 1) {
				    			weight = AiGlobalSim.LOCAL_TEXT_SEARCH_TEMP_EDGE_NEIGHBOR_WEIGHT_INTERCLUSTER;
				    		} else {
				    			weight = AiGlobalSim.LOCAL_TEXT_SEARCH_TEMP_EDGE_SEP_WEIGHT_INTERCLUSTER;
				    		}
				    	}
						result.get(first).put(secon, weight);
				    }
			    }
		    }
    	}
    	return result;
	}
	
	@Override
	protected List<LinkedTree> generateLocalTrees(List<Integer> nodes, Map<Integer, Integer> uidMap) {
		Map<Integer, Map<Integer, Double>> placeholderEdges = generateClusterEdges(uidMap, nodes);
		if (_DEBUG_1) {
			System.out.println("[DEBUG-5] placeholderEdges: " + placeholderEdges);
		}
        Collection<MonteCarloNode> dist = new ArrayList<>();
        ConcurrentMap<Integer, Collection<EdgeData>> edgeCache = new ConcurrentHashMap<>();
        Map<Integer, Double> nodeDist = generateNodeDist(nodes, dao);
        RandomCollection<Integer> startPicker = new RandomCollection<>();        
        // Only nodes with a weight above zero can be picked as starting points.
        for(Integer n : nodeDist.keySet()) {
        	double weight = nodeDist.get(n);
        	if (weight > 0) {
        		startPicker.add(weight, n);
        	}
        }
        // The number of seeds is derived from the number of candidate start nodes, with 128 as the
        // second argument.
        int amount = calculateSeedAmount(startPicker.size(), 128);
        for (int i = 0; i < amount; i++) {
        	// Each seed starts from an empty graph and gets the full node list plus the shared
        	// edge cache and placeholder edges.
        	int randomNode = startPicker.next().getRight();
        	dist.add(new SubstitutedArticleMonteCarloNode(new DirectedSparseGraph<>(), 
        			edgeCache, randomNode, dao, new HashSet<>(nodes), placeholderEdges));        	
        }

        // A value of 100 is passed as the simulation limit.
        return simulating(dist, 100);
	}

	private List<LinkedTree> simulating(Collection<MonteCarloNode> dist, int limit) {
        return calculateSubtreeWeights(simulateMonteCarlo(dist, limit));
	}

}
