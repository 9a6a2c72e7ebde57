/*
 * Tags each tree edge with its frequency from the edge map under the "freq" key, using 0 for edges
 * not in the map, and sums those frequencies. It then returns the tree paired with a score. The
 * score is that sum times the total hit weight of the tree vertices found in the hit map: edge
 * frequencies 2 and 3 with hit vertices weighted 0.4 and 0.1 give 5 × 0.5 = 2.5.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import edu.uci.ics.jung.graph.Tree;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class NormResultTreeMapper extends BaseMapper implements IMapper{

	private Tree<Integer,EdgeData> tree;
	private Map<Integer,Double> edgeMap;
	private Map<Integer,Double> hits;

	public NormResultTreeMapper(Tree<Integer, EdgeData> tree, Map<Integer, Double> edgeMap, Map<Integer,Double> hits) {
		super();
		this.tree = tree;
		this.edgeMap = edgeMap;
		this.hits = hits;
	}

	public List<?> myMapping() {
		
		double totalWeight = 0;
		
		for(EdgeData e : tree.getEdges()){
			Double w = edgeMap.get(e.getUID());
			if(w == null){
				w = 0.0;
			}
			e.set("freq", w);
			totalWeight+=w;
		}
		
		// Copies the tree's vertices first so that retainAll leaves the tree itself untouched.
		Collection<Integer> hittedNodes = new HashSet<>(tree.getVertices());
		hittedNodes.retainAll(hits.keySet());
		
		double normWeight = 0;
		
		for(Integer i : hittedNodes){
			normWeight += hits.get(i) * totalWeight;
		}
		
		return Arrays.asList(tree,normWeight);
	}

}
