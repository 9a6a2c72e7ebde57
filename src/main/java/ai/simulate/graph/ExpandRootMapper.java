/*
 * Computes, as one map step, the total "freq" weight of the tree grown from a single root.
 * myMapping reads the root, the source graph and the vertex-to-edges map from its parameters and
 * builds the tree with MaxSpanningTreeFinder.extractFinalTree. It then sums the tree's edge
 * weights and returns the root and that sum as a two-element list.
 */
package ai.simulate.graph;

import ai.edge.impl.EdgeData;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.Tree;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ExpandRootMapper extends BaseMapper implements IMapper
{
	/**
	 * Just Used for debug
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;

	/**
	 * Same cumulative scheme as in DelegationTreeFinder: each flag is on once the global level
	 * reaches its number, fixed when the class loads.
	 */
	static
	{
		if(AiGlobalSim._DEBUG_LEVEL >= 5) _DEBUG_5=true;
		if(AiGlobalSim._DEBUG_LEVEL >= 4) _DEBUG_4=true;
		if(AiGlobalSim._DEBUG_LEVEL >= 3) _DEBUG_3=true;
		if(AiGlobalSim._DEBUG_LEVEL >= 2) _DEBUG_2=true;
		if(AiGlobalSim._DEBUG_LEVEL >= 1) _DEBUG_1=true;
	}

	/**
	 * The parameters must hold "currentRoot" as an Integer, "sourceGraph" as a directed graph and
	 * "associationMatrix" as a vertex-to-edges map, or the casts fail; a tree with no edges gives
	 * weight 0.0.
	 */
	@Override
	public List<?> myMapping()
	{
		Integer root = (Integer) getParameters().get("currentRoot");
		DirectedGraph<Integer, EdgeData> og = (DirectedGraph<Integer,EdgeData>)getParameters().get("sourceGraph");
		Map<Integer, Collection<EdgeData>> edges = (Map<Integer, Collection<EdgeData>>) getParameters().get("associationMatrix");
		//生成扩展后的树：
		Tree<Integer, EdgeData> tree = MaxSpanningTreeFinder.extractFinalTree(og, edges, root);
		double weight = 0;
		for(EdgeData e : tree.getEdges())
		{
			weight += e.get("freq",Double.class);
		}
		return Arrays.asList(root,weight);
	}
}
