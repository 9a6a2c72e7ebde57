/*
 * Keeps every given edge and adds a child-to-parent edge where the graph lacks one. The added
 * edge's frequency is summed from the direct weight table, not a constant, and nothing is added
 * when that sum is zero. The table is fetched once from EdgeFinder when the class is loaded and is
 * shared by all instances. The graph is only read, and each reverse edge follows its original in
 * the returned list.
 */
package ai.simulate.montecarlo;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.edge.impl.EdgeFinder;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class RefineStronglyConnectedMapper extends BaseMapper implements IMapper {
	
	private Collection<EdgeData> edges;
	
	private DirectedGraph<Integer, EdgeData> graph;
	
	private static Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> weights = EdgeFinder.getAllDirectWeightValues();
	
	public RefineStronglyConnectedMapper(Collection<EdgeData> edges, DirectedGraph<Integer, EdgeData> graph) {
		this.edges = edges;
		this.graph = graph;
	}
	
	public List<?> myMapping() {
		List<EdgeData> toAdd = new ArrayList<>();
		for (EdgeData e : this.edges) {
			toAdd.add(e);
			// Edges whose parent is already a successor of the child get no reverse edge.
			if (this.graph.isSuccessor(e.getChildId(), e.getParentId())) {
			} else {
				int parent = e.getParentId();
				int child = e.getChildId();
				Pair<Integer, Integer> pc = new ImmutablePair<>(parent, child);
				Pair<Integer, Integer> cp = new ImmutablePair<>(child, parent);
				Collection<Triple<Integer, EdgeDirection, Integer>> weightPC = weights.get(pc);
				Collection<Triple<Integer, EdgeDirection, Integer>> weightCP = weights.get(cp);
				// Example: for edge 3->7, weights {(3,7): [(2, CHILD_TO_PARENT, 5)], (7,3): [(4,
				// BOTH_DIRECTION, 1)]} give 5 from the right of the first entry and 4 from the
				// left of the second, so a 7->3 edge with freq 9 is added.
				int tempWeight = 0;
				if (weightPC != null) {
					for (Triple<Integer, EdgeDirection, Integer> weight : weightPC) {
						EdgeDirection dir = weight.getMiddle();
						switch (dir) {
						case CHILD_TO_PARENT:
						case BOTH_DIRECTION:
							tempWeight += weight.getRight();
							break;
						default:
						}
					}
				}
				if (weightCP != null) {
					for (Triple<Integer, EdgeDirection, Integer> weight : weightCP) {
						EdgeDirection dir = weight.getMiddle();
						switch (dir) {
						case PARENT_TO_CHILD:
						case BOTH_DIRECTION:
							tempWeight += weight.getLeft();
							break;
						default:
						}
					}
				}
				// With no entries for either pair, or only entries of other directions, the sum
				// stays 0 and no reverse edge is added. Unlike the constant variant, freq is
				// stored as an int here.
				if (tempWeight > 0) {
					EdgeData tempEdge = new EdgeData(-1, e.getChildId(), e.getParentId(), EdgeDirection.PARENT_TO_CHILD);
					tempEdge.set("freq", tempWeight);
					tempEdge.set("parent_weight", 1);
					tempEdge.set("child_weight", 1);
					toAdd.add(tempEdge);
				}
			}
		}
		return toAdd;
	}

}
