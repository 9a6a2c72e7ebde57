/*
 * Merges edge sets from MergeToGraphMapper into size directed graphs, one per index. Outputs that
 * share an index combine into one graph, and every pair becomes an edge running from parent to
 * child. getResult returns the graphs in index order, with any index that received no output left
 * as an empty graph.
 */
package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;
import ai.simulate.AiGlobalSim;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class MergeToGraphReducer extends BaseReducer implements IReducer {
	/**
	 * Each flag is switched on when the global debug level is at least its number, so level 3
	 * turns on flags 1 to 3.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	static {
		// set _DEBUG vars
		if (AiGlobalSim._DEBUG_LEVEL >= 5) {
			_DEBUG_5 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 4) {
			_DEBUG_4 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 3) {
			_DEBUG_3 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 2) {
			_DEBUG_2 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 1) {
			_DEBUG_1 = true;
		}
	}

	private List<DirectedGraph<Integer, EdgeData>> result;
	private int size;

	public MergeToGraphReducer(int size) {
		this.size = size;
	}

	public void myReducing(String id, List<?> list, int priority) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void myReducing(List<?> list) {
		// The graphs are recreated on each call, so results from earlier calls are discarded.
		result = new ArrayList<DirectedGraph<Integer, EdgeData>>();
		if (_DEBUG_5) {
			System.out.println("[DEBUG-5] List size@MergeToGraphReducer: " + list.size());
		}
		// All size graphs are created before any output is read, so an output can target any index
		// from 0 to size - 1 in any order; an index outside that range makes get throw.
		for (int i = 0; i < size; ++i) {
			result.add(new DirectedSparseGraph<Integer, EdgeData>());
		}
		for (Object o : list) {
			List<?> l = (List<?>) o;
			int idx = (Integer) l.get(0);
			@SuppressWarnings("unchecked")
			Collection<Pair<Integer, Integer>> edges = (Collection<Pair<Integer, Integer>>) l.get(1);
			DirectedGraph<Integer, EdgeData> g = result.get(idx);
			for (Pair<Integer, Integer> e : edges) {
				g.addVertex(e.getKey());
				g.addVertex(e.getValue());
				EdgeData edge = new EdgeData(-1, e.getKey(), e.getValue(), EdgeDirection.PARENT_TO_CHILD);
				g.addEdge(edge, e.getKey(), e.getValue());
			}
		}

	}

	@Override
	public List<?> getResult() {
		return result;
	}

}
