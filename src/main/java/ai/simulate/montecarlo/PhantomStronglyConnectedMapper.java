/*
 * For every given edge, emits the edge itself and, when the graph lacks the reverse link, a new
 * child-to-parent edge, so a walk along the result can get back from child to parent. The caller
 * supplies the edge batch and the graph those edges belong to. The graph is only read. The
 * returned list holds the originals in their given order, each followed by its reverse edge when
 * one was added.
 */
package ai.simulate.montecarlo;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhantomStronglyConnectedMapper extends BaseMapper implements IMapper {
	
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
	 * Frequency given to the added reverse edges
	 */
	private static double tempWeight = 0.0000001;
	
	private Collection<EdgeData> edges;
	private DirectedGraph<Integer, EdgeData> graph;
	
	public PhantomStronglyConnectedMapper(Collection<EdgeData> edges, DirectedGraph<Integer, EdgeData> graph) {
		this.edges = edges;
		this.graph = graph;
	}

	public List<?> myMapping() {
		List<EdgeData> toAdd = new ArrayList<>();
		for (EdgeData e : this.edges) {
			int parentId = e.getParentId();
			int childId = e.getChildId();
			double freq = e.get("freq", Double.class).doubleValue();
			e.set("freq", freq);
			if (_DEBUG_5) System.out.println("[DEBUG-5]Edge : " + e);
			if (_DEBUG_5) System.out.println("[DEBUG-5]Child " + childId + " Successor : " + this.graph.getSuccessors(childId));
			if (_DEBUG_5) System.out.println("[DEBUG-5]Parent " + parentId + " Successor : " + this.graph.getSuccessors(parentId));
			toAdd.add(e);
			// JUNG returns null successors when the child is not a vertex of the graph. Such
			// edges, and edges whose parent already follows the child, get no reverse edge.
			if (this.graph.getSuccessors(childId) == null) {
			} else if (this.graph.isSuccessor(childId, parentId)) {
			} else {
				if (_DEBUG_4) System.out.println("[DEBUG-4] Adding edge in Strongly Connected : " + e.getChildId() + "->" + e.getParentId());
				// The reverse edge has id -1 and swapped endpoints, so it runs child to parent,
				// with both endpoint weights set to 1.
				EdgeData tempEdge = new EdgeData(-1, e.getChildId(), e.getParentId(), EdgeDirection.PARENT_TO_CHILD);
				// Every reverse edge gets the same constant freq of 1e-7, whatever the original
				// edge's own freq is.
				tempEdge.set("freq", tempWeight);
				tempEdge.set("parent_weight", 1);
				tempEdge.set("child_weight", 1);
				toAdd.add(tempEdge);
			}
		}
		return toAdd;
	}

}
