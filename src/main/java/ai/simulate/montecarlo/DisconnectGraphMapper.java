/*
 * Extracts the part of a source graph that can be reached from one root, following out-edges
 * breadth-first. Only edges marked parent-to-child or both-direction are kept and followed. Each
 * mapper holds one root and a source graph that may be shared between mappers. myMapping returns
 * the root and the extracted subgraph as a two-element list, which DisconnectGraphReducer turns
 * into a map keyed by root. Debug flags derived from the global level control console tracing.
 */
package ai.simulate.montecarlo;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;
import ai.vertex.node.BaseNode;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DisconnectGraphMapper extends BaseMapper implements IMapper{
	private static boolean _DEBUG_1 = false, _DEBUG_2 = false, _DEBUG_3 =false;
	private static boolean _DEBUG_4 = false, _DEBUG_5 = false;
	private final static int SAMPLE_SIZE = 4096;
	private DirectedGraph<Integer, EdgeData> graph;
	private int root;
	
	static{
		// Each level also switches on every lower flag; for example, level 3 sets flags 1, 2 and
		// 3.
		if(AiGlobalSim._DEBUG_LEVEL >= 5){ _DEBUG_5 = true; }
		if(AiGlobalSim._DEBUG_LEVEL >= 4){ _DEBUG_4 = true; }
		if(AiGlobalSim._DEBUG_LEVEL >= 3){ _DEBUG_3 = true; }
		if(AiGlobalSim._DEBUG_LEVEL >= 2){ _DEBUG_2 = true; }
		if(AiGlobalSim._DEBUG_LEVEL >= 1){ _DEBUG_1 = true; }
	}
	
	public DisconnectGraphMapper(int partitionRoot,
			DirectedGraph<Integer, EdgeData> sourceGraph){
		this.root = partitionRoot;
		this.graph = sourceGraph;
	}
	@Override
	public List<?> myMapping() {
		// remove(0) takes from the front, so the queue is first in, first out and the traversal is
		// breadth-first.
		List<Integer> queue = new LinkedList<Integer>();
		DirectedGraph<Integer, EdgeData> result = new DirectedSparseGraph<>();
		queue.add(root);
		if(_DEBUG_5){
			System.out.println("[DEBUG-5] root @ DisconnectGraphMapper : "+root);
		}
		// Guards against cycles: a node queued again through another edge is skipped when
		// dequeued, so each node's out-edges are read only once.
		Set<Integer> explored = new HashSet<Integer>();
		while(!queue.isEmpty()){
			Integer next = queue.remove(0);
			if(explored.contains(next)){
				continue;
			}
			// JUNG returns null for a vertex that is not in the graph, for example a root missing
			// from sourceGraph, and the result then stays empty.
			Collection<EdgeData> edges = graph.getOutEdges(next);
			if(edges != null && edges.size()>0){
				for(EdgeData e: edges){
					// At debug level 5, an edge whose parent is not the current node is skipped
					// and its child is not followed.
					if(_DEBUG_5 && e.getParentId() != next){
						System.out.print("[DEBUG-5]Strange Bug Possible!");
						continue;
					}
					EdgeDirection dir = e.getDirection();
					// Only two directions are listed, so an edge with any other direction is
					// neither added nor followed, and the branch behind it is cut off.
					switch(dir){
					case PARENT_TO_CHILD:
					case BOTH_DIRECTION:
						result.addEdge(e, e.getParentId(), e.getChildId());
						if(_DEBUG_5){
							String parentDesc = BaseNode.getNodeDesc(e.getParentId());
							String childDesc = BaseNode.getNodeDesc(e.getChildId());
							System.out.println("[DEBUG-5] [" + e.getParentId() +"]"+ parentDesc +"->"+
									"[" + e.getChildId() + "]" + childDesc);
						}
					// The child is queued even if it was already explored; the check at the top of
					// the loop filters it out.
					queue.add(e.getChildId());
						break;
					}
				}
			}
			explored.add(next);
			if(_DEBUG_5){
				System.out.println("[DEBUG-5] subgraph size : "+result.getVertexCount()+" after next edges : "
						+edges.size());
			}
		}
		// The root comes first and the subgraph second; the reducer reads them by index in this
		// order.
		return Arrays.asList(root, result);
	}

}
