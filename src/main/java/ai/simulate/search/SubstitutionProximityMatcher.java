/*
 * Scores node UIDs by direct substitution: each UID that SubstitutionUtil finds in the input and
 * that is also in limit gets 100.0, with no grading between them.
 */
package ai.simulate.search;

import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubstitutionProximityMatcher implements InputProximityMatcher<String> {

	@Override
	public Map<Integer, Double> match(Collection<? extends String> input,
			Collection<Integer> limit) {
		
		Collection<SubstitutionString> substituted = SubstitutionUtil.substituteUID(input); 
		Map<Integer, Double> result = new HashMap<Integer, Double>();
		for(SubstitutionString i:substituted){
			// every substituted UID within the limit gets a full score
			for(Integer uid:i.getSubstitutionWords().keySet()){
				if(limit.contains(uid)){
					// A repeated UID overwrites the same value, so duplicates never raise its
					// score.
					result.put(uid, 100.0);
				}
			}
		}
		return result;
	}

	/**
	 * This always throws, so callers must use match.
	 */
	@Override
	public List<Map<Integer, Double>> matchByRow(
			List<? extends String> input, Collection<Integer> limit) {
		// TODO Do I really want to cross search?
		throw new UnsupportedOperationException("Not implemented");
	}

}
