/*
 * Runs a Monte Carlo tree search whose start nodes are drawn straight from the hit map, with no
 * expansion into cluster regions. The constructor hands the base search the set of nodes in the
 * DAO's category. For each requested seed, a start node is drawn at random from the hits with
 * positive weight. A search node is then built on an empty directed graph, with an edge cache
 * shared by every seed of the call and an empty option set. An empty hit map yields no seeds.
 */
package ai.simulate.search;

import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.AiGlobalSim;
import ai.utils.struct.RandomCollection;

import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class OpenMonteCarloTreeSearch extends MonteCarloTreeSearch{

	/**
	 * Debug flags are set once from the global debug level. Level n switches on flags 1 through n.
	 */
	private static boolean _DEBUG_1;

	private static boolean _DEBUG_2;

	private static boolean _DEBUG_3;

	private static boolean _DEBUG_4;

	@SuppressWarnings("unused")
	private static boolean _DEBUG_5;

	static{
		_DEBUG_1 = false;

		_DEBUG_2 = false;

		_DEBUG_3 = false;

		_DEBUG_4 = false;

		_DEBUG_5 = false;

		if(AiGlobalSim._DEBUG_LEVEL >= 5){
			_DEBUG_5 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL >= 4){
			_DEBUG_4 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL >= 3){
			_DEBUG_3 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL >= 2){
			_DEBUG_2 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL >= 1){
			_DEBUG_1 = true;
		}
	}

	private ClusterRankDAO dao;

	public OpenMonteCarloTreeSearch(ClusterRankDAO dao, int maxIter) {
		super(new HashSet<Integer>(new NodeRepository().findNodesByCategory(dao.getCategory())), maxIter);
		this.dao = dao;
	}

	@Override
	protected Collection<SearchTreeMonteCarloNode> generateInitSeeds(Map<Integer, Double> hits,
			Set<Integer> limit, int amount) {
		if(hits.size() == 0){
			return new ArrayList<>();
		}

		// Created once per call and handed to every seed, so edges loaded for a vertex by one seed
		// are available to the others.
		ConcurrentMap<Integer,Collection<EdgeData>> cache = new ConcurrentHashMap<>();

		List<SearchTreeMonteCarloNode> startSet = new ArrayList<>();

		for(int i = 0 ; i < amount ; i ++){
			
			// The hits are used unchanged, so the picker below is rebuilt with the same contents
			// on every iteration.
			Map<Integer,Double> expanded = hits;
			
			if(expanded.size() == 0){
				return new ArrayList<>();
			}

			RandomCollection<Integer> startPicker = new RandomCollection<>();
			
			for(Integer n : expanded.keySet()){
				
			    double weight = expanded.get(n);
			    
			    if(weight > 0)
			    	startPicker.add(weight, n);
			    
			}

			int start = startPicker.next().getRight();

			if(_DEBUG_5){
				System.out.println(new StringBuilder("[DEBUG-5]").append(String.format(" 3.%d : rootPicker size : %d with root : %d", i , startPicker.size(), start)).toString());
			}

			// The option set is left empty for this variant.
			startSet.add(new SearchTreeMonteCarloNode(new DirectedSparseGraph(), cache , start, this.dao, new HashSet<Integer>()));
		}

		if(_DEBUG_4){
			System.out.println(new StringBuilder("[DEBUG-4] startSet size : ").append(startSet.size()).toString());
		}

		return startSet;

	}

}
