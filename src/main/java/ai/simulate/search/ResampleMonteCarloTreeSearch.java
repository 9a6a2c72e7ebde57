/*
 * Runs a Monte Carlo tree search that seeds each start node from a resampled and expanded region
 * of the hit map. For every seed, expand draws as many hits as the map holds, weighted by hit
 * score. getExpandedRegion then groups the drawn nodes into clusters through the DAO and extracts
 * the subtrees that span each cluster's hit nodes, using that cluster's tree and LCA. It keeps
 * every edge endpoint with a positive DAO rank. A start node is drawn from that region by rank,
 * and the region's nodes become the seed's option set. All seeds of one call share one edge cache.
 */
package ai.simulate.search;

import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeData;
import ai.index.rank.ClusterRankUtils;
import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.AiGlobalSim;
import ai.utils.TreeUtil;
import ai.utils.struct.LCA;
import ai.utils.struct.RandomCollection;

import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.Pair;

public class ResampleMonteCarloTreeSearch extends MonteCarloTreeSearch{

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

	public ResampleMonteCarloTreeSearch(ClusterRankDAO dao, int maxIter) {
		super(new HashSet<Integer>(new NodeRepository().findNodesByCategory(dao.getCategory())), maxIter);
		this.dao = dao;
	}

	@Override
	protected Collection<SearchTreeMonteCarloNode> generateInitSeeds(Map<Integer, Double> hits,
			Set<Integer> limit, int amount) {
		if(hits.size() == 0){
			return new ArrayList<>();
		}

		// Built once over the original hits and reused for every seed, so each seed comes from an
		// independent draw of the same distribution.
		RandomCollection<Integer> hitMapSampler = new RandomCollection<Integer>();

		for(Integer i : hits.keySet()){
			hitMapSampler.add(hits.get(i), i);
		}

		if(_DEBUG_1){
			System.out.println(new StringBuilder("[DEBUG-4] 1.0 : hitMap Sample Size : ").append(hitMapSampler.size()).append(" --- amount : ").append(amount).toString());
		}

		ConcurrentMap<Integer,Collection<EdgeData>> cache = new ConcurrentHashMap<>();

		List<SearchTreeMonteCarloNode> startSet = new ArrayList<>();

		for(int i = 0 ; i < amount ; i ++){

			// Each iteration resamples and re-expands, so different seeds can start from different
			// regions.
			Map<Integer,Double> expanded = expand(hits, hitMapSampler);

			if(_DEBUG_1){
				System.out.println(new StringBuilder("[DEBUG-3]").append(String.format(" 2.%d : Expanded from %d hits to %d nodes", i , hits.size(), expanded.size())).toString());
			}

			// If any seed's region is empty, the whole call returns no seeds and discards those
			// already built.
			if(expanded.size() == 0){
				return new ArrayList<>();
			}

			RandomCollection<Integer> startPicker = new RandomCollection<>();

			for(Integer n : expanded.keySet()){

				double weight = expanded.get(n);

				if(weight > 0)
					startPicker.add(weight, n);

			}

			// Each region node is picked in proportion to its DAO rank. Ranks 3 and 1, for
			// example, give chances of 0.75 and 0.25.
			int start = startPicker.next().getRight();

			if(_DEBUG_1){
				System.out.println(new StringBuilder("[DEBUG-5]").append(String.format(" 3.%d : rootPicker size : %d with start : %d", i , startPicker.size(), start)).toString());
			}

			// Copied so that each seed owns its option set.
			Set<Integer> optionsSet = new HashSet<>(expanded.keySet());

			startSet.add(new SearchTreeMonteCarloNode(new DirectedSparseGraph(), cache , start, this.dao, optionsSet));
		}

		if(_DEBUG_1){
			System.out.println(new StringBuilder("[DEBUG-4] startSet size : ").append(startSet.size()).toString());
		}

		return startSet;

	}

	private Map<Integer, Double> expand(Map<Integer, Double> hits,
			RandomCollection<Integer> hitMapSampler) {
		Map<Integer, Double> hitMap = new HashMap<>();
		// Draws hits.size() samples. A node drawn twice keeps a single entry, so 4 hits can
		// resample to only 3 distinct nodes.
		for(int j=0;j<hits.size();j++){
			Pair<Double,Integer> next = hitMapSampler.next();
			hitMap.put(next.getRight(), next.getLeft());
		}

		return getExpandedRegion(hitMap);
	}

	private Map<Integer, Double> getExpandedRegion(Map<Integer, Double> hits) {
		if(_DEBUG_4){
			System.out.println(new StringBuilder("[DEBUG-4] hitMap with size ").append(hits.size()).append(" : ").append(hits).toString());
		}

		Map<String, Collection<Integer>> clusters = ClusterRankUtils.initClusterMap(hits.keySet(), this.dao);

		Map<Integer,Double> result = new HashMap<>();

		for(String cluster : clusters.keySet()){

			Tree<Integer, EdgeData> clusterTree = null;

			LCA<Integer, EdgeData> lca = null;

			// If the tree or LCA cannot be read, the error is printed and the null caught below
			// skips this cluster.
			try{
				clusterTree = this.dao.findTree(cluster);
				lca = this.dao.findLCA(cluster);
			}catch(IOException e){
				e.printStackTrace();
			}

			if(clusterTree == null || lca == null){
				continue;
			}

			List<Integer> hitNodes = new ArrayList<>(clusters.get(cluster)) ;

			// Only hit nodes that lie in the cluster tree can anchor the extracted subtrees.
			hitNodes.retainAll(clusterTree.getVertices());

			if(hitNodes.size() == 0){
				continue;
			}

			try {
				Collection<Tree<Integer, EdgeData>> trees = TreeUtil.extractTrees(hitNodes, clusterTree, lca);
				for(Tree<Integer, EdgeData> subTree : trees){
					for(EdgeData e : subTree.getEdges()){

						int parent = e.getParentId();
						int child = e.getChildId();
						// Nodes are scored by DAO rank, not by their hit weight. A rank of 0 or
						// less excludes the node. A node met on several edges is simply written
						// again.
						double weightP = this.dao.findRankByNode(parent);
						if(weightP > 0)
							result.put(parent,weightP);

						double weightC = this.dao.findRankByNode(child);
						if(weightC > 0)
							result.put(child,weightC);

					}
				}
			} catch (IOException e) {
				// A failed extraction or rank lookup abandons the rest of this cluster but keeps
				// what earlier clusters added.
				e.printStackTrace();
			}
		}

		return result;
	}

}
