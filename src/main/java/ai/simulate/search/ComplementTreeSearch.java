/*
 * Implements the tree complementer as a pass-through that leaves trees unchanged. Both methods
 * return their input and ignore the hit and rank maps.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.simulate.AiGlobalSim;

import edu.uci.ics.jung.graph.Tree;

import java.util.Collection;
import java.util.Map;

public class ComplementTreeSearch implements TreeComplementer<Integer, EdgeData, Double> {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	static {
		if (AiGlobalSim._DEBUG_LEVEL >= 5)
			_DEBUG_5 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 4)
			_DEBUG_4 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 3)
			_DEBUG_3 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 2)
			_DEBUG_2 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 1)
			_DEBUG_1 = true;
	}
	/**
	 * Returns the same collection instance, so any later change to the result also changes the
	 * caller's input.
	 */
	@Override
	public Collection<Tree<Integer, EdgeData>> complementTrees(
	        Collection<Tree<Integer, EdgeData>> trees,
			Map<Integer, Double> hitmap, Map<Integer, Double> edgeRanks) {
		return trees;
	}

	/**
	 * The argument tree is returned as is, with no edges or vertices added.
	 */
	@Override
	public Tree<Integer, EdgeData> complementTree(Tree<Integer, EdgeData> tree, Map<Integer, Double> hits,
			Map<Integer, Double> edgeCounts) {
		return tree;
	}

}
