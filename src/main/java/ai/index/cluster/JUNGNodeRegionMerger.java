/*
 * Groups node IDs into regions by building a JUNG graph from the node pairs that carry direct
 * weight values and then taking its weakly connected components. merge(category) loads the nodes
 * of a category, merge(nodes) fetches the weight map through EdgeFinder, and the three-argument
 * merge uses only the map's keys as edges and never reads the weight triples. Weak components
 * ignore edge direction, so a pair (a, b) joins a and b just as (b, a) would. Input nodes with no
 * kept edge still become single-node regions.
 */
package ai.index.cluster;

import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeDirection;
import ai.edge.impl.EdgeFinder;
import ai.simulate.AiGlobalSim;

import edu.uci.ics.jung.algorithms.cluster.WeakComponentClusterer;
import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * TODO: Add NodeContainer
 *
 */
public class JUNGNodeRegionMerger implements NodeRegionMerger{
	/**
	 * The flags are set once at class load; each AiGlobalSim debug level turns on its own flag and
	 * all lower ones.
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
	public Collection<NodeRegion> merge(Collection<Integer> nodes) {
		/**
		 * Step 1: get all direct weight values
		 */
		Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> weights = EdgeFinder.getAllDirectWeightValues(nodes);
		Collection<NodeRegion> result = merge(nodes, weights);
		// The three-argument merge reads a live view of this map's keys, so the map is cleared
		// only after the regions are built.
		weights.clear();
		return result;
	}
	/**
	 * The key function of nodes weighted aggregation
	 * XXX Ignore the Direction of the Parent Graph
	 * XXX Duplicate Edges will NOT be excluded
	 * @param nodes
	 * @param weights
	 * @return
	 */
	public Collection<NodeRegion> merge(Collection<Integer> nodes, Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> weights){
		Collection<Pair<Integer, Integer>> wnodes = weights.keySet();
		/**
		 * Transform into Parent Graph
		 */
		DirectedGraph<Integer,Pair<Integer, Integer>> graph = weights2Graph(wnodes, nodes);//XXX Ignore the Direction of the Parent Graph
		if(_DEBUG_5){
			System.out.println(new StringBuilder("[DEBUG-5] 2Graph Node Size : ").append(graph.getVertexCount()).toString());
			System.out.println(new StringBuilder("[DEBUG-5] 2Graph Edge Size : ").append(graph.getEdgeCount()).toString());
		}
		/**
		 * Invoke Finder
		 */
		WeakComponentClusterer<Integer, Pair<Integer, Integer>> finder = new WeakComponentClusterer<Integer, Pair<Integer, Integer>>();
		// transform returns one vertex set per weakly connected component, and because the
		// vertices are node IDs, each set becomes one NodeRegion directly.
		Set<Set<Integer>> parentSets = finder.transform(graph);
		Set<NodeRegion> result = new HashSet<NodeRegion>();
		Iterator<Set<Integer>> sit = parentSets.iterator();
		while(sit.hasNext()){
			Set<Integer> s = sit.next();
			NodeRegion region = new NodeRegion(s);
			if(_DEBUG_5)
				System.out.println(new StringBuilder("[DEBUG-5] Region Size : ").append(s.size()).toString());
			result.add(region);
		}
		return result;
	}
	private DirectedGraph<Integer,Pair<Integer, Integer>> weights2Graph(Collection<Pair<Integer, Integer>> wnodes, Collection<Integer> nodes){
		DirectedGraph<Integer,Pair<Integer, Integer>> result = new DirectedSparseGraph<Integer,Pair<Integer, Integer>>();
		Iterator<Pair<Integer, Integer>> wit = wnodes.iterator();
		while(wit.hasNext()){
			Pair<Integer, Integer> p = wit.next();
			// A pair with an endpoint outside the input nodes is dropped. Example: nodes {1, 2, 3}
			// and keys (1,2) and (2,4) keep only the edge from 1 to 2.
			if(nodes.contains(p.getKey()) && nodes.contains(p.getValue()))
				result.addEdge(p,p.getKey(), p.getValue());
		}
		Collection<Integer> lnodes = result.getVertices();
		Iterator<Integer> nit = nodes.iterator();
		while(nit.hasNext()){
			Integer i = nit.next();
			// This adds node 3 in the example as its own vertex, so it forms its own component,
			// and the result is the regions {1, 2} and {3}.
			if(!lnodes.contains(i)){//keep isolated nodes as vertices
				result.addVertex(i);
			}
		}
		return result;
	}
}
