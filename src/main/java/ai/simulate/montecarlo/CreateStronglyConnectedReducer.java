/*
 * Merges the edge lists produced by the mappers into one directed graph, wiring each edge from its
 * parent id to its child id. That graph is returned as the only element of the result list. Only
 * the list-only reduce is supported; the keyed variant throws.
 */
package ai.simulate.montecarlo;

import ai.edge.impl.EdgeData;
import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.ArrayList;
import java.util.List;

public class CreateStronglyConnectedReducer extends BaseReducer implements IReducer{
	/**
	 * Holds null until myReducing(List) runs; after that it holds exactly one graph.
	 */
	private List<DirectedGraph<Integer, EdgeData>> result;
	
	@Override
	public void myReducing(String reducingKey, List<?> mapperResult, int reducerID) {
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void myReducing(List<?> mapperResult) {
		// Unchecked cast: each mapper output element must itself be a list of EdgeData, otherwise
		// a ClassCastException occurs while iterating.
		List<List<EdgeData>> edges = (List<List<EdgeData>>) mapperResult;
		DirectedGraph<Integer,EdgeData> graph = new DirectedSparseGraph<Integer,EdgeData>();
		for(List<EdgeData> l: edges){
			for(EdgeData e: l){
				// JUNG adds any missing endpoint vertex, so vertices exist only where some edge
				// touches them.
				graph.addEdge(e, e.getParentId(), e.getChildId());
			}
		}
		this.result = new ArrayList<DirectedGraph<Integer, EdgeData>>();
		this.result.add(graph);
	}

	@Override
	public List<?> getResult() {
		return this.result;
	}


}
