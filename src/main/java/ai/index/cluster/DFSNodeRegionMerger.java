/*
 * Groups a set of node IDs into regions of linked nodes by depth-first search. Each node first
 * becomes a single-node NodeRegion in a map keyed by node ID. One InitNodeRegionsMapper per node,
 * run through a QueryContainer, then fills in each region's neighbor set from that shared map. The
 * single-node regions are turned into an index-based adjacency map, which an iterative depth-first
 * search walks, and each component it finds becomes one new NodeRegion of node IDs. The steps must
 * run in this order, because the adjacency map reads the neighbors that the mappers set.
 */
package ai.index.cluster;

import ai.dao.store.NodeRepository;
import ai.mr.IContainer;
import ai.mr.container.QueryContainer;
import ai.simulate.AiGlobalSim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public class DFSNodeRegionMerger implements NodeRegionMerger{
	/**
	 * The flags are set once at class load from AiGlobalSim._DEBUG_LEVEL; a level turns on its own
	 * flag and every lower one, so level 3 enables _DEBUG_1 through _DEBUG_3 and leaves 4 and 5
	 * off.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	static{
		if(AiGlobalSim._DEBUG_LEVEL >= 5)
			_DEBUG_5 = true;
		if(AiGlobalSim._DEBUG_LEVEL >= 4)
			_DEBUG_4 = true;
		if(AiGlobalSim._DEBUG_LEVEL >= 3)
			_DEBUG_3 = true;
		if(AiGlobalSim._DEBUG_LEVEL >= 2)
			_DEBUG_2 = true;
		if(AiGlobalSim._DEBUG_LEVEL >= 1)
			_DEBUG_1 = true;
	}
	@Override
	public Collection<NodeRegion> merge(String category) {
		//TODO Use Region List ?
		Set<Integer> nodeList = new HashSet<Integer>();
		nodeList.addAll(new NodeRepository().findNodesByCategory(category));
		return merge(nodeList);
	}

	@Override
	public Collection<NodeRegion> merge(Collection<Integer> nodes) {//TODO add overwrite functionality
		return mergeByDFS(nodes);
	}
	private Set<NodeRegion> mergeByDFS(Collection<Integer> nodes){
		/**
		 * Step 1: initialize region list
		 */
		List<NodeRegion> regions = initDFSRegions(nodes);
		if(_DEBUG_3)
			System.out.println(String.format("[Debug-3] Finished Initializing %d Regions", regions.size()));
		/**
		 * Step 2: generate neighbors matrix(association matrix)
		 */
		Map<Integer, Set<Integer>> associationMatrix = generateDFSNeighbors(regions);
		if(_DEBUG_3)
			System.out.println(String.format("[Debug-3] Finished Generating Association Matrix of Size: %d", associationMatrix.size()));
		/**
		 * Step 3: re-aggregate based on neighbors
		 */
		return mergeRegionsByDFS(regions, associationMatrix);
	}
	@SneakyThrows
	private List<NodeRegion> initDFSRegions(Collection<Integer> nodes){
		/**
		 * MR framework
		 */
		Map<Integer, NodeRegion> nidRegionMap = new HashMap<Integer, NodeRegion>();
		// The map is keyed by node ID, so duplicate IDs in the input collapse into one region, and
		// each region holds exactly one node, which generateDFSNeighbors relies on.
		for(Integer nd:nodes){
			Set<Integer> nodeSet = new HashSet<Integer>(Arrays.asList(new Integer[]{nd}));
			NodeRegion newRegion = new NodeRegion(nodeSet);
			nidRegionMap.put(nd, newRegion);
		}
		if(_DEBUG_3){
			System.out.println(new StringBuilder("[DEBUG-3] Initial Node Regions Number : ").append(nidRegionMap.size()).toString());
			System.out.println("[DEBUG-3] Starting Parallel Exploring ...");
		}
		// Every mapper shares the same rawMap and sets only the neighbor set of the region stored
		// under its own key; the regions are read back only after run() and the container's close.
		try(IContainer<Object> container = new QueryContainer()){//Mapper Initialization
			Iterator<Map.Entry<Integer, NodeRegion>> nit = nidRegionMap.entrySet().iterator();
			while(nit.hasNext()){
				InitNodeRegionsMapper mapper = new InitNodeRegionsMapper();
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("currentRegion", nit.next().getKey());
				params.put("rawMap", nidRegionMap);
				mapper.setParameters(params);
				container.registerMapper(mapper);
			}
			container.run();
		}
		// The order of this list fixes the region indices used by the association matrix and by
		// the DFS marks.
		return new ArrayList<NodeRegion>(nidRegionMap.values());
	}
	private Map<Integer, Set<Integer>> generateDFSNeighbors(List<NodeRegion> regions){
		Map<Integer, Set<Integer>> result =  new HashMap<Integer, Set<Integer>>();
		/**
		 * Create index map
		 */
		Map<Integer, Integer> translator = new HashMap<Integer, Integer>();
		// Each region still has a single node, so its first node is its ID, and the translator
		// maps that ID to the region's list position.
		for(int i=0;i<regions.size();i++){
			translator.put(regions.get(i).getNodes().iterator().next(), i);
		}
		/**
		 * Create association matrix
		 */
		for(int i=0;i<regions.size();i++){
			NodeRegion r = regions.get(i);
			// Every index gets an entry, even a region with no neighbors, so isolated regions map
			// to an empty set.
			if(!result.containsKey(i)){
				result.put(i, new HashSet<Integer>());
			}
			Set<Integer> neighborIndices = result.get(i);
			Set<Integer> neighbors = r.getNeighbors();
			Iterator<Integer> nit = neighbors.iterator();
			while(nit.hasNext()){
				// The mapper kept only neighbor IDs from the input nodes, so each one has a
				// translator entry. Example: regions [10, 20, 30], where 10 and 20 are neighbors,
				// give {0:{1}, 1:{0}, 2:{}}.
				neighborIndices.add(translator.get(nit.next()));//add index instead of node ID
			}
		}
		return result;
	}
	private Set<NodeRegion> mergeRegionsByDFS(List<NodeRegion> regions,Map<Integer, Set<Integer>> associationMatrix){
		List<NodeRegion> resultList = new ArrayList<NodeRegion>();
		Set<Set<Integer>> connectedComponents = connectedComponents(regions, associationMatrix);
		if(_DEBUG_3)
			System.out.println(new StringBuilder("[DEBUG-3] Found Connected Components: ").append(connectedComponents.size()).toString());
		Iterator<Set<Integer>> sit = connectedComponents.iterator();
		while(sit.hasNext()){
			// A component is a set of node IDs rather than indices, so it becomes a multi-node
			// region directly.
			resultList.add(new NodeRegion(sit.next()));
		}
		if(_DEBUG_3){
			System.out.println(String.format("[DEBUG-3] Reduced Regions to: %d", resultList.size()));
		}
		return new HashSet<NodeRegion>(resultList);
	}
	///////////////////////////////////////// Connected Components Finder (After Simplified Association Matrix)
	/**
	 * Finds the connected components of the association matrix.
	 * Each List Entry represents one region; the association matrix maps
	 * region indices to the indices of their neighbors.
	 * @param regionlist
	 * @param associationMatrix
	 * @return sets of node IDs, one per connected component
	 */
	private Set<Set<Integer>> connectedComponents(List<NodeRegion> regionlist,Map<Integer, Set<Integer>> associationMatrix){
		if (regionlist.size() == 0)
			return new HashSet<Set<Integer>>();
		Set<Set<Integer>> result = new HashSet<Set<Integer>>();
		boolean[] marked = new boolean[regionlist.size()];
		Arrays.fill(marked, false);
		// An index reached by an earlier search is skipped, so each region lands in exactly one
		// component. With {0:{1}, 1:{0}, 2:{}}, starting at 0 yields {10, 20}, index 1 is skipped,
		// and index 2 yields {30}.
		for(int i=0;i<regionlist.size();i++){
			if(!marked[i]){
				//Another search
				Set<Integer> current = dfs(i, regionlist, associationMatrix, marked);
				if(current.size() != 0){//confirm non-empty region
					if(_DEBUG_5)
						System.out.println(new StringBuilder("[DEBUG-5] Exploring: ").append(i).append(" with Found Cluster of size: ").append(current.size()).toString());
					result.add(current);
				}
			}else{
				if(_DEBUG_5)
					System.out.println(new StringBuilder("[DEBUG-5] Skipping: ").append(i).toString());
			}
		}
		return result;
	}
	private Set<Integer> dfs(Integer start, List<NodeRegion> regions, Map<Integer, Set<Integer>> associationMatrix, boolean[] marked){
		// The list is used as a stack: items are pushed and popped at the front, which gives
		// depth-first order.
		List<Integer> stack = new ArrayList<Integer>();
		stack.add(start);
		Set<Integer> result = new HashSet<Integer>();
		while(!stack.isEmpty()){
			Integer next = stack.remove(0);
			//Current Marked
			marked[next] = true;
			// The component collects node IDs, taken from each region's single node, rather than
			// list indices.
			result.add(regions.get(next).getNodes().iterator().next());
			Set<Integer> neighbors = associationMatrix.get(next);
			if(neighbors != null){
				for(Integer n:neighbors){
					if(!marked[n])
						stack.add(0, n);
				}
			}
		}
		return result;
	}
}
