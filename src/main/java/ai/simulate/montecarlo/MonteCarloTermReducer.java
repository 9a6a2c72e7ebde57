/*
 * Merges per-mapper lists of MonteCarloNodeHit records by node, summing their hit and termination
 * counts. Each node's termination count is then divided by the total termination count over all
 * inputs, giving the share of walks that end at that node. The resulting map is the only element
 * of the result list.
 */
package ai.simulate.montecarlo;

import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonteCarloTermReducer extends BaseReducer implements IReducer {

	private List<Object> result;
	
	@Override
	public void myReducing(String UID, List<?> mapperResult, int priority) {
		throw new UnsupportedOperationException();
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void myReducing(List<?> mapperResult) {
		
		this.result = new ArrayList<>();
		
		double sampleSize = 0;
		Map<MonteCarloNode, MonteCarloNodeHit> nodeHits = new HashMap<>();
		for(Object l: mapperResult){
			List<MonteCarloNodeHit> t = (List<MonteCarloNodeHit>)l;
			for(MonteCarloNodeHit h: t){
				// The first record seen for a node is stored as is, so later records for that node
				// are added into it.
				if(nodeHits.containsKey(h.getNode())){
					nodeHits.get(h.getNode()).getHitCount().addAndGet(h.getHitCount().get());
					nodeHits.get(h.getNode()).getTermCount().addAndGet(h.getTermCount().get());
				}
				else{
					nodeHits.put(h.getNode(), h);
				}
				// Summed per input record, so the total equals all termination counts; for
				// example, two walks ending at A and one at B give A 2/3 and B 1/3. With no
				// terminations the total is 0 and every share is NaN.
				sampleSize += h.getTermCount().get();
			}
		}
		Map<MonteCarloNodeHit, Double> resultNormed = new HashMap<>();
		for(MonteCarloNodeHit h: nodeHits.values()){
			resultNormed.put(h, h.getTermCount().doubleValue()/sampleSize);
		}
		this.result.add(resultNormed);
	}

	@Override
	public List<?> getResult() {
		return this.result;
	}

}
