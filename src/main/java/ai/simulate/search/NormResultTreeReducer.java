/*
 * Gathers the (tree, weight) pairs produced by the tree mapper and turns them into
 * TreeSearchResult objects, each scored by its weight divided by the sum of all weights. Pairs
 * whose weight is 0 or less are dropped. Only the list form of reducing is supported; the keyed
 * form throws.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;

import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class NormResultTreeReducer extends BaseReducer implements IReducer{

	private List<TreeSearchResult> result ;
	
	public void myReducing(String id,
			List<?> list,
			int priority) {
		throw new UnsupportedOperationException()	;
	}

	@Override
	public void myReducing(List<?> list) {
		// Rebuilt on every call, so getResult reflects only the last reduction.
		result = new ArrayList<>();
		double totalWeight = 0;
		List<Pair<Tree<Integer, EdgeData>, Double>> buffer = new ArrayList<>();
		for(Object o : list){
			@SuppressWarnings("unchecked")
			List<Object> l = (List<Object>) o;
			@SuppressWarnings("unchecked")
			Tree<Integer,EdgeData> tree = (Tree<Integer, EdgeData>) l.get(0);
			double weight = (double) l.get(1);
			totalWeight += weight;
			buffer.add(new ImmutablePair<>(tree, weight));
		}
		// Avoids dividing by zero in the loop below.
		if(totalWeight == 0){
			totalWeight = 1;
		}
		// Weights 2 and 6 give scores 0.25 and 0.75.
		for(Pair<Tree<Integer, EdgeData>, Double> p : buffer){
			if(p.getValue() > 0)
				result.add(new TreeSearchResult(p.getKey(), p.getValue() / totalWeight));
		}
	}

	@Override
	public List<?> getResult() {
		return result;
	}
}
