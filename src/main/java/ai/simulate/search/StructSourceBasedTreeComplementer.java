/*
 * Narrows a set of candidate trees to those whose weights stand out, then derives from each the
 * subtree spanning its significant nodes that are not already hits. complementTrees pairs each
 * input tree with a weight from TreeUtil.sumWeight over edgeCounts, filters those pairs with a
 * studentized-residual selector when there are more than three, and builds one common subtree per
 * kept tree. filterNodes, used by both public methods, picks a tree's significant nodes from
 * per-node weights. complementTree applies the same steps to a single tree, without the fallback.
 */
package ai.simulate.search;

import ai.calc.select.PairwiseStudentizedTResidSelector;
import ai.calc.select.Selector;
import ai.edge.impl.EdgeData;
import ai.simulate.AiGlobalSim;
import ai.utils.TreeUtil;

import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class StructSourceBasedTreeComplementer extends ComplementTreeSearch {
	private static boolean _DEBUG_1 = false; // unused
	private static boolean _DEBUG_2 = false; // unused
	private static boolean _DEBUG_3 = false; 
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	static {
		// The levels are cumulative: a level of 3 turns on flags 1 through 3, so a higher level
		// prints everything a lower one does.
		if(AiGlobalSim._DEBUG_LEVEL>=5){
			_DEBUG_5 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL>=4){
			_DEBUG_4 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL>=3){
			_DEBUG_3 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL>=2){
			_DEBUG_2 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL>=1){
			_DEBUG_1 = true;
		}	
	}
	@Override
	public Collection<Tree<Integer, EdgeData>> complementTrees(
			Collection<Tree<Integer, EdgeData>> input, Map<Integer, Double> hits, 
			Map<Integer, Double> edgeCounts) {
		
		// A mutable copy of the weighted pairs, which the selector branch may replace.
		Collection<Pair<Tree<Integer, EdgeData>, Double>> currentSet = 
				new ArrayList<Pair<Tree<Integer, EdgeData>, Double>>(TreeUtil.sumWeight(input, edgeCounts));
		if(_DEBUG_5){
			for(Pair<Tree<Integer, EdgeData>, Double> p : currentSet){
				System.out.println(String.format("Found tree with root %d, weight %f", p.getLeft().getRoot(), p.getRight()));
			}
		}
		// With three or fewer trees the selector is skipped and every tree is kept; for example,
		// two input trees both go on to complementing.
		if(currentSet.size()>3){
			Selector<Pair<Tree<Integer, EdgeData>, Double>> selector = new PairwiseStudentizedTResidSelector(AiGlobalSim.COMPLEMENT_TREE_SOURCE_REQUIRED_T);
			// Wrapping the result in a HashSet collapses pairs that are equal in both tree and
			// weight into one.
			currentSet = new HashSet<Pair<Tree<Integer, EdgeData>, Double>>(selector.select(currentSet));
			
		}
		
		if(_DEBUG_3){
			System.out.println(String.format("[DEBUG-3] Filtered trees from %d to %d by sources", input.size(), currentSet.size()));
		}
		if(_DEBUG_4){
			for(Pair<Tree<Integer, EdgeData>, Double> c: currentSet){
				System.out.println(String.format("[DEBUG-4] Found raw relevant tree with edge sum: %f", c.getRight()));
			}	
		}

		// A set, so complements that are equal under the tree's equals are returned once.
		Set<Tree<Integer, EdgeData>> complementedRaw = new HashSet<Tree<Integer, EdgeData>>();
		for(Pair<Tree<Integer, EdgeData>, Double> p: currentSet){
			// trimmed is a separate copy, so kr keeps all the significant nodes for the fallback
			// below.
			List<Integer> kr = filterNodes(p.getKey(), edgeCounts); 
			List<Integer> trimmed = new ArrayList<Integer>(kr);
			if(_DEBUG_5){
				System.out.println(String.format("[DEBUG-5] Found %d filtered node for tree with source sum: %f before removing hits", 
						kr.size(), p.getRight()));
			}

			trimmed.removeAll(hits.keySet());
			if(_DEBUG_5){
				System.out.println(String.format("[DEBUG-5] Found %d filtered node for tree with source sum: %f after removing hits", trimmed.size(), p.getRight()));
			}

			// At least two unhit nodes are needed. For example, kr = [4, 7, 9] with 7 and 9 hit
			// leaves [4], so the subtree is built from all of kr instead.
			if(trimmed.size()>1){
				complementedRaw.add(TreeUtil.findCommonSubtree(p.getKey(), trimmed));
			} else{ 
				// too few unhit nodes, fall back to all significant nodes
				// TODO: Test returning list of nodes
				if(_DEBUG_4){
					System.out.println("[DEBUG-4] Trying backup, adding significant nodes");
				}
				complementedRaw.add(TreeUtil.findCommonSubtree(p.getKey(), kr));
			}
		}
		if(_DEBUG_3){
			System.out.println(String.format("[DEBUG-3] Created %d raw complementary tree from relevant trees", 
					complementedRaw.size()));
		}
		if(_DEBUG_4){
			for(Tree<Integer, EdgeData> c:complementedRaw){
				System.out.println("[DEBUG-4] Found raw complement tree with nodes: " + c.getVertices());
			}
			return complementedRaw;
		}
		return complementedRaw;
	}
	
	@Override
	public Tree<Integer, EdgeData> complementTree(Tree<Integer, EdgeData> tree,
			Map<Integer, Double> hits, Map<Integer, Double> edgeCounts) {
		
		Set<Integer> uids = hits.keySet();
		// Unlike complementTrees, this removes hits from kr itself and has no fallback: one
		// remaining node is enough, and zero returns null, which callers must handle.
		List<Integer> kr = filterNodes(tree, edgeCounts); 
		kr.removeAll(uids);
		if(kr.size()>0){
			return TreeUtil.findCommonSubtree(tree, kr);
		}
		
		return null;
	}
	
	/**
	 * A node's weight is the sum of edgeCounts over the edges whose child it is, and edges missing
	 * from edgeCounts count as 0. For example, edges with counts 3 and none into nodes 2 and 3
	 * give {2: 3.0, 3: 0.0}; the root is no edge's child, so it never appears. Surviving ids come
	 * back in no fixed order.
	 */
	private List<Integer> filterNodes(Tree<Integer, EdgeData> tree, Map<Integer, Double> edgeCounts){
		Map<Integer, Double> nodeWeights = new HashMap<Integer, Double>();
		for(EdgeData e: tree.getEdges()){
			int child = e.getChildId();
			Double weight = edgeCounts.get(e.getUID());
			if(weight == null){
				weight = 0.0;
			}
			if(!nodeWeights.containsKey(child)){
				nodeWeights.put(child, weight);
			}
			else{
				nodeWeights.put(child, nodeWeights.get(child)+weight);
			}
		}
		
		Collection<Pair<Integer, Double>> filterSet = new HashSet<Pair<Integer, Double>>();
		for(Map.Entry<Integer, Double> e:nodeWeights.entrySet()){
			filterSet.add(new ImmutablePair<Integer, Double>(e.getKey(), e.getValue()));
		}
		Selector<Pair<Integer, Double>> selector = new PairwiseStudentizedTResidSelector(AiGlobalSim.NODE_TREE_SELECT_THRESHOLD);
		filterSet = selector.select(filterSet);
		List<Integer> result = new ArrayList<Integer>();
		for(Pair<Integer, Double> p:filterSet){
			result.add(p.getKey());
		}
		return result;
	}
}
