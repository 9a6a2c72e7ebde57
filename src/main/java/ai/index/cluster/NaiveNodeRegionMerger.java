/*
 * Groups node ids into merged regions. It first builds one single-node region per node and gives
 * each region's list position a set of its nodes plus its neighbors. Positions whose sets overlap
 * are matched by NodeRegionMatchMapper, merged inside fixed-size blocks by NodeRegionMergeMapper,
 * and then merged across blocks in one sequential pass. The steps share two concurrent maps,
 * passed to the mappers as parameters: mergeTracker, from a position to the higher positions it
 * should absorb, and an index translator, from an absorbed position to the position that absorbed
 * it. Positions come from the list order that initNaiveRegions returns, so every later step
 * depends on that one list.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

public class NaiveNodeRegionMerger implements NodeRegionMerger {
	
	/* Debug */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	static {
		// A debug level of n turns on flags 1 through n, so each higher level adds output on top
		// of the lower ones.
		if (AiGlobalSim._DEBUG_LEVEL >= 5 ) {
			_DEBUG_5 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 4 ) {
			_DEBUG_4 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 3 ) {
			_DEBUG_3 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 2 ) {
			_DEBUG_2 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 1) {
			_DEBUG_1 = true;
		}
	}

	@Override
	public Collection<NodeRegion> merge(String category) {
		// Collecting the ids into a set drops duplicates returned by findNodesByCategory before
		// one region is built per id.
		Set<Integer> nodeList = new HashSet<Integer>();
		nodeList.addAll(new NodeRepository().findNodesByCategory(category));
		return merge(nodeList);
	}

	@Override
	public Set<NodeRegion> merge(Collection<Integer> nodes) {
		return mergeNaiveMultithread(nodes);
	}
	
	/**
	 * Runs the three stages in order; the association matrix is keyed by positions in regions, so
	 * the same list must be passed on to the merge stage.
	 */
	private Set<NodeRegion> mergeNaiveMultithread(Collection<Integer> nodes) {
		List<NodeRegion> regions = initNaiveRegions(nodes);
		if (_DEBUG_1) {
			System.out.println(String.format("[Debug-1] Finished Initializing %d Regions", regions.size()));
		}
		Map<Integer, Set<Integer>> associationMatrix = generateAssociatedMatrix(regions);
		if (_DEBUG_1) {
			System.out.println(String.format("[Debug-1] Finished Generating Association Matrix of Size: %d", associationMatrix.size()));
		}
		return mergeRegionsNaive(regions, associationMatrix);
	}
	
	/**
	 * Lombok's SneakyThrows lets checked exceptions from the container escape without a throws
	 * clause.
	 */
	@SneakyThrows
	private List<NodeRegion> initNaiveRegions(Collection<Integer> nodes) {
		// The map is keyed by node id, so a repeated id in nodes still yields one region.
		Map<Integer, NodeRegion> nidRegionMap = new HashMap<Integer, NodeRegion>();
		for (Integer nd: nodes) {
			Set<Integer> nodeSet = new HashSet<Integer>(Arrays.asList(nd));
			NodeRegion newRegion = new NodeRegion(nodeSet);
			nidRegionMap.put(nd, newRegion);
		}
		// Seed InitNodeRegionsMapper
		try (IContainer container = new QueryContainer()) {
			// Each node gets its own InitNodeRegionsMapper, which receives that node id and the
			// whole shared map; run() is called only after all mappers are registered.
			for (Map.Entry<Integer, NodeRegion> entry: nidRegionMap.entrySet()) {
				InitNodeRegionsMapper mapper = new InitNodeRegionsMapper();
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("currentRegion", entry.getKey());
				params.put("rawMap", nidRegionMap);
				mapper.setParameters(params);
				container.registerMapper(mapper);
			}
			container.run();
		}
		// The list follows the map's iteration order, and that order fixes each region's position,
		// which serves as its index in the matrix, the tracker and the translator.
		return new ArrayList<NodeRegion>(nidRegionMap.values());
	}
	
	/**
	 * Maps position i to the union of that region's nodes and neighbors, so two positions are
	 * associated when they share a node or a neighbor, or when one's node is the other's neighbor.
	 * Example: region {1} with neighbors {2} gives {1,2}, which overlaps region {2} because both
	 * contain 2.
	 */
	private Map<Integer, Set<Integer>> generateAssociatedMatrix(List<NodeRegion> regions) {
		Map<Integer, Set<Integer>> result = new HashMap<Integer, Set<Integer>>();
		for (int i = 0; i < regions.size(); i++) {
			NodeRegion r = regions.get(i);
			if (!result.containsKey(i)) {
				result.put(i, new HashSet<Integer>());
			}
			Set<Integer> neighborSet = result.get(i);
			// defensive copy
			neighborSet.addAll(r.getNodes());
			neighborSet.addAll(r.getNeighbors());
		}
		return result;
	}
	
	// for each co-appeared nodes in the same partition, generate associated regions
	private Set<NodeRegion> mergeRegionsNaive(List<NodeRegion> regions, Map<Integer, Set<Integer>> associationMatrix) {
		// Copying regions leaves the caller's list untouched while slots in resultList are merged
		// and nulled.
		List<NodeRegion> resultList = new ArrayList<NodeRegion>(regions);
		Map<Integer, Set<Integer>> mergeTracker = matchRegionsMR(regions, associationMatrix);
		resultList = mergeNaive(mergeTracker, resultList);
		if (_DEBUG_1) {
			System.out.println(String.format("[Debug-1] Reduced Regions to: %d", resultList.size()));
		}
		// The set collapses regions with equal node sets, since NodeRegion equality looks only at
		// nodes.
		return new HashSet<NodeRegion>(resultList);
	}
	
	@SneakyThrows
	private Map<Integer, Set<Integer>> matchRegionsMR(List<NodeRegion> regionlist, Map<Integer, Set<Integer>> associationMatrix) {
		// Mappers fill this map from several threads, hence a concurrent map.
		Map<Integer, Set<Integer>> result = new ConcurrentHashMap<Integer, Set<Integer>>();
		// Setup Constant for running batch
		int MAX = AiGlobalSim.CLUSTER_MATCHING_BATCH_SIZE;
		
		// Positions are split into full batches of MAX plus a remainder, and MAX must be positive
		// or the division throws. Example: 10 regions with MAX 4 give batchCount 2 and
		// remainderSize 2, processed as 9..8, then 7..4, then 3..0.
		int batchCount = regionlist.size() / MAX;
		int remainderSize = regionlist.size() % MAX;
		// Process remaing region
		try (IContainer container = new NodeMergeContainer()) {
			// The tail is handled first, and each container runs to completion before the next
			// lower batch starts. As a result, when a mapper looks forward through mergeTracker,
			// the entries for higher positions from earlier batches are already there.
			for (int j=regionlist.size()-1; j>=regionlist.size()-remainderSize; j--) {
				NodeRegionMatchMapper mapper = new NodeRegionMatchMapper();
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("associationMatrix", associationMatrix);
				params.put("currentRegion", j);
				params.put("mergeTracker", result);
				params.put("forwardLookingLvl", AiGlobalSim.FORWARD_LOOKING_LEVEL);
				
				mapper.setParameters(params);
				container.registerMapper(mapper);
			}
			container.run();
		}
		// Batches go from the highest block down to block 0, and each gets its own container so
		// its mappers finish before lower positions are matched.
		for (int k=batchCount; k > 0; k--) {
			try (IContainer container = new NodeMergeContainer()) {
				for (int i = k*MAX-1; i >= (k-1)*MAX; i--) {
					NodeRegionMatchMapper mapper = new NodeRegionMatchMapper();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("associationMatrix", associationMatrix);
					params.put("currentRegion", i);
					params.put("mergeTracker", result);
					params.put("forwardLookingLvl", AiGlobalSim.FORWARD_LOOKING_LEVEL);
					
					mapper.setParameters(params);
					container.registerMapper(mapper);
				}
				container.run();
			}
		} // end finding associated Regions
		return result;
	}

	// for the set of regions to be merged, start merging
	private List<NodeRegion> mergeNaive(Map<Integer, Set<Integer>> mergeTracker, List<NodeRegion> regionList) {
		// The translator is shared by the parallel block merge and the final pass, so positions
		// absorbed inside a block are redirected correctly afterwards.
		Map<Integer, Integer> translator = new ConcurrentHashMap<>();
		mergeByBlockNaive(regionList, mergeTracker, translator);
		return finalMergeNaive(regionList, mergeTracker, translator);
	}
	
	// for each consecutive block of region, generate merges in parallel
	@SneakyThrows
	private void mergeByBlockNaive(final List<NodeRegion> regionList, final Map<Integer, Set<Integer>> mergeTracker, Map<Integer, Integer> translator) {
		// Setup Constant
		int BATCH = AiGlobalSim.CLUSTER_MERGING_BATCH_SIZE;
		// Example: 10 regions with BATCH 4 give blocks 0-3 and 4-7 plus a remainder 8-9 starting
		// at offset 8. With no remainder, the first mapper gets an empty view and merges nothing.
		int blockCount = regionList.size() / BATCH;
		int remainderSize = regionList.size() % BATCH;
		
		try (IContainer container = new NodeMergeContainer()) {
			// subList returns views, so mappers that write merged or null slots write straight
			// into regionList; the blocks and the remainder do not overlap.
			List<NodeRegion> remainderSublist = regionList.subList(regionList.size()-remainderSize, regionList.size());
			NodeRegionMergeMapper firstMapper = new NodeRegionMergeMapper();
			Map<String, Object> firstParam = new HashMap<String, Object>();
			firstParam.put("mergeSublist", remainderSublist);
			firstParam.put("indexTranslator", translator);
			firstParam.put("startOffset", regionList.size()-remainderSize);
			firstParam.put("mergeTracker", mergeTracker);
			firstMapper.setParameters(firstParam);
			container.registerMapper(firstMapper);
			
			if (_DEBUG_3) {
				System.out.println(String.format("Going to merge %d to %d in parallel", regionList.size()-remainderSize, regionList.size()));
			}
			for (int i=0; i<blockCount; i++) {
				List<NodeRegion> subList = regionList.subList(i*BATCH, (i+1)*BATCH);
				NodeRegionMergeMapper mapper = new NodeRegionMergeMapper();
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("mergeSublist", subList);
				param.put("indexTranslator", translator);
				param.put("startOffset", i*BATCH);
				param.put("mergeTracker", mergeTracker);
				
				mapper.setParameters(param);
				container.registerMapper(mapper);
				if (_DEBUG_3) {
					System.out.println(String.format("Going to merge %d to %d in parallel", i*BATCH, (i+1)*BATCH));
				}
			}
			// All block mappers are registered before run(), and the container is closed before
			// the final pass reads regionList.
			container.run();
		}
	}
	
	// for each leftover regions, keep merging till no more can be merged
	private List<NodeRegion> finalMergeNaive(List<NodeRegion> regionList, Map<Integer, Set<Integer>> mergeTracker, Map<Integer, Integer> translator) {
		// Walks positions from high to low. The leftover targets of j are added to the set of
		// position i, which now holds j's region, so targets that a block merge could not handle
		// follow the absorbed region.
		List<NodeRegion> result = new ArrayList<>();
		for (int j=regionList.size()-1; j>=0; j--) {
			int i = translateIndex(translator, j);
			Set<Integer> origMergeTargets = mergeTracker.get(j);
			// Positions with no tracker entry, including those a block mapper emptied and removed,
			// get an empty set.
			if (origMergeTargets == null) {
				origMergeTargets = new HashSet<>();
			}
			Set<Integer> currentMergeTargets = mergeTracker.get(i);
			if (currentMergeTargets == null) {
				currentMergeTargets = new HashSet<>();
			}
			// When i has a stored entry this adds into the shared set itself; otherwise the
			// addition lives only for this loop.
			currentMergeTargets.addAll(origMergeTargets);
			NodeRegion currentRegion = regionList.get(i);
			for (Integer index : currentMergeTargets) {
				if (_DEBUG_1) {
					System.out.println(String.format("[Debug] Planning to merge with index: %d", index));
				}
				// A target may have been absorbed already, so each one is resolved to its current
				// holder, and a holder equal to i is skipped so a region never merges with itself.
				index = translateIndex(translator, index);
				if (index == i) {
					continue;
				}
				NodeRegion mergeRegion = regionList.get(index);
				if (_DEBUG_1) {
					System.out.println(String.format("[Debug] Merging: %s and %s", currentRegion.toString(), mergeRegion.toString()));
				}
				NodeRegion newRegion = currentRegion.merge(mergeRegion);
				regionList.set(i, newRegion);
				// Recording index to i before nulling the slot lets later lookups of index, and of
				// anything already pointing at it, reach the merged region.
				translator.put(index, i);
				currentRegion = newRegion;
				regionList.set(index, null);
			}
		}
		// The survivors are exactly the positions never recorded as absorbed, because a position
		// becomes a translator key only when it is absorbed.
		for (int i = 0; i < regionList.size(); i++) {
			if (!translator.containsKey(i)) {
				result.add(regionList.get(i));
			}
		}
		return result;
	}
	
	/**
	 * Follows the chain of absorptions to its end and stores the final holder back under index, so
	 * later calls take one step. Example: with {5:3, 3:1}, translateIndex(5) returns 1 and stores
	 * 5:1, while an index with no entry is returned unchanged. The chain must not loop back on
	 * itself, or the walk never ends.
	 */
	public static Integer translateIndex(Map<Integer, Integer> translator, int index) {
		Integer next = translator.get(index);
		Integer prev = null;
		while (next != null) {
			prev = next;
			next = translator.get(next);
		}
		if (prev != null) {
			translator.put(index, prev);
			return prev;
		}
		return index;
	}
}
