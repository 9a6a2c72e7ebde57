/*
 * Turns mapper results of [root, weight] into (root, weight) pairs. It keeps only the first
 * entries, up to the cutoff from MaxSpanningTreeFinder.determineBestTreeCutoff, and getResult
 * returns them. The private helpers organizeResult and getMax work on (root, subgraph) pairs
 * instead. They keep the heaviest graph for each distinct vertex set, scored by summed edge
 * "freq", then group the survivors in a union-find whenever their vertex sets overlap.
 */
package ai.simulate.montecarlo;

import ai.edge.impl.EdgeData;
import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;
import ai.simulate.AiGlobalSim;
import ai.simulate.graph.MaxSpanningTreeFinder;
import ai.utils.struct.PathCompressionUnionFind;
import ai.utils.struct.UnionFind;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class FindBestTreeReducer extends BaseReducer implements IReducer{
	private List<Pair<Integer, Double>> result;
	private static boolean _DEBUG_1 = false, _DEBUG_2 = false, _DEBUG_3 =false;
	private static boolean _DEBUG_4 = false, _DEBUG_5 = false;
	
	static{
		if(AiGlobalSim._DEBUG_LEVEL >= 5){ _DEBUG_5 = true; }
		if(AiGlobalSim._DEBUG_LEVEL >= 4){ _DEBUG_4 = true; }
		if(AiGlobalSim._DEBUG_LEVEL >= 3){ _DEBUG_3 = true; }
		if(AiGlobalSim._DEBUG_LEVEL >= 2){ _DEBUG_2 = true; }
		if(AiGlobalSim._DEBUG_LEVEL >= 1){ _DEBUG_1 = true; }
	}
	
	public FindBestTreeReducer(){
		
	}
	@Override
	public void myReducing(String reducingKey, List<?> mapperResult, int reducerID) {
		// do nothing
	}

	@SuppressWarnings("unchecked")
	@Override
	public void myReducing(List<?> mapperResult) {
		if(_DEBUG_3){
			System.out.println(String.format("[DEBUG-3] Finding max from %d trees", mapperResult.size()));
		}
		// A fresh list is made on each call, so the result reflects only the latest reduce.
		this.result = new ArrayList<>();
		List<List<Object>> l = ((List<List<Object>>) mapperResult);
		for(List<Object> t : l){
			// Each element must be a list with an Integer at index 0 and a Double at index 1, or a
			// ClassCastException is thrown.
			int root = ((Integer) t.get(0));
			double weight = ((Double) t.get(1)).doubleValue();
			this.result.add(new ImmutablePair<Integer,Double>(root, weight));
		}
		// An empty input skips the cutoff call entirely and leaves an empty result.
		if(!this.result.isEmpty()){
			int cutoff = MaxSpanningTreeFinder.determineBestTreeCutoff(this.result);
			// Keeps the first cutoff entries in the list's order after the cutoff call; subList
			// returns a view backed by the full list.
			this.result = this.result.subList(0, cutoff);
		}
		if(_DEBUG_3){
			for(Pair<Integer, Double> t : this.result){
				System.out.println(String.format("[DEBUG-3] Maximum Tree Weight %f, Root: %d", 
						t.getRight(), t.getLeft()));
			}
		}
	}

	private UnionFind<Pair<Integer, DirectedGraph<Integer, EdgeData>>> 
	organizeResult(List<List<Pair<Integer, DirectedGraph<Integer, EdgeData>>>> mapperResult){
		// Equal pairs arriving from several mappers collapse into one entry here.
		Set<Pair<Integer, DirectedGraph<Integer, EdgeData>>> firstFilter = new HashSet<>();
		for(List<Pair<Integer, DirectedGraph<Integer, EdgeData>>> l: mapperResult){
			firstFilter.addAll(l);
		}
		Map<Collection<Integer>, Collection<Pair<Integer, DirectedGraph<Integer, EdgeData>>>> preFilter = 
				new HashMap<>();
		for(Pair<Integer, DirectedGraph<Integer, EdgeData>> p: firstFilter){
			// The key is the vertex set alone, so graphs with vertices {1,2,3} share a bucket
			// whatever their edges or root.
			Set<Integer> vertices = new HashSet<Integer>(p.getValue().getVertices());
			if(!preFilter.containsKey(vertices)){
				preFilter.put(vertices, new HashSet<>());
			}
			preFilter.get(vertices).add(p);
		}
		List<Pair<Integer, DirectedGraph<Integer, EdgeData>>> result = new ArrayList<>();
		for(Collection<Pair<Integer, DirectedGraph<Integer, EdgeData>>> c: preFilter.values()){
			// Keeps one representative per distinct vertex set.
			result.add(this.getMax(c));
		}
		UnionFind<Pair<Integer, DirectedGraph<Integer, EdgeData>>> resultUnion = 
				new PathCompressionUnionFind<>();
		// Every pair is compared, O(n²). Overlap is transitive through union: if A shares a vertex
		// with B and B with C, then A, B and C form one group even when A and C are disjoint.
		for(int i=0; i<result.size(); i++){
			// Adding before the inner loop makes sure the last element, or a single element, is
			// still registered.
			resultUnion.add(result.get(i));
			for(int j=i+1; j<result.size(); j++){
				resultUnion.add(result.get(j));
				if(!Collections.disjoint(result.get(i).getValue().getVertices(),
						result.get(j).getValue().getVertices())){
					resultUnion.union(result.get(i), result.get(j));
				}
			}
		}
		
		return resultUnion;
	}
	
	/**
	 * Scores each graph by summing the "freq" attribute over its edges. The strict comparison
	 * keeps the first graph met on a tie, for example two graphs at 3.0. An edgeless graph scores
	 * 0.0, which still beats negative infinity. An empty collection returns null.
	 */
	private Pair<Integer, DirectedGraph<Integer, EdgeData>> getMax(Collection<Pair<Integer, DirectedGraph<Integer, EdgeData>>> related){
		Pair<Integer, DirectedGraph<Integer, EdgeData>> max = null;
		double maxEdgeWeight = Double.NEGATIVE_INFINITY;
		for(Pair<Integer, DirectedGraph<Integer, EdgeData>> r: related){
			double edgeWeight = 0.0;
			for(EdgeData e: r.getValue().getEdges()){
				edgeWeight += e.get("freq", Double.class).doubleValue();
			}
			if(edgeWeight > maxEdgeWeight){
				maxEdgeWeight = edgeWeight;
				max = r;
			}
		}
		return max;
	}
	@Override
	public List<?> getResult() {
		return this.result;
	}

}
