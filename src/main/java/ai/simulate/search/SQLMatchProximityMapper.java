/*
 * Scores node hits for one keyword taken from the KEYWORD parameter and lower-cased, using fuzzy
 * plain-text matching from SubstitutionUtil. The filtering base class applies the settings this
 * mapper supplies: a significance level and window size from the global simulation constants, and
 * a hard threshold of -1.
 */
package ai.simulate.search;

import ai.index.unindex.impl.UniHash;
import ai.keywords.SubstitutionUtil;
import ai.mr.IMapper;
import ai.simulate.AiGlobalSim;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SQLMatchProximityMapper extends FilteringProximityMapper implements IMapper {

	@Override
	protected Map<Integer, Double> calculateHits() {

		// KEYWORD must be set; a missing value fails at toLowerCase.
		String keyword =(String) this.getParameters().get("KEYWORD");

		new UniHash();

		keyword = keyword.toLowerCase();

		Map<Integer, Double> queryResult = new HashMap<>();

		Collection<Integer> exactMatches = new HashSet<>();

		if(exactMatches.isEmpty()){
			
			queryResult = SubstitutionUtil.matchHitByPlainTextFuzzy(keyword);
			
		}else{
			
			for(Integer i : exactMatches){
				queryResult.put(i, 1D);
			}

			return queryResult;
		}

		return queryResult;
	}

	@SuppressWarnings("unused")
	private Map<Integer, Double> normalizeHits(Map<Integer, Double> input) {
		
		Map<Integer,Double> result = new HashMap<>();
		
		double sum = 0.0;
		
		for(Map.Entry<Integer, Double> e : input.entrySet()){
			sum += e.getValue();
		}
		
		for(Map.Entry<Integer,Double> e : input.entrySet()){
			result.put(e.getKey(), e.getValue() / sum);
		}
		
		return result;
	}

	@Override
	protected double significanceLevel() {
		return AiGlobalSim.SIM_TREE_SQL_PROXIMITY_SIG_LEVEL;
	}

	@Override
	protected int windowSize() {
		return AiGlobalSim.SIM_TREE_SQL_PROXIMITY_WINDOW_SIZE;
	}

	@Override
	protected double hardThreshold() {
		return -1.0;
	}

}
