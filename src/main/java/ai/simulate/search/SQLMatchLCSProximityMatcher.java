/*
 * Matches keywords in two stages. The SQL matcher first finds hits for each keyword. One LCS
 * proximity mapper per keyword is then registered in a PRMatrixContainer, seeded with that
 * keyword's hit ids, and the container runs them all. Every mapper writes into one shared
 * concurrent result map and shares one description cache. The map is returned once the container
 * has finished.
 */
package ai.simulate.search;

import ai.mr.IContainer;
import ai.mr.IMapper;
import ai.mr.container.PRMatrixContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SQLMatchLCSProximityMatcher implements InputProximityMatcher<String> {

	private InputProximityMatcher<String> sqlMatcher = new SQLMatchProximityMatcher();

	@Override
	public Map<Integer, Double> match(Collection<? extends String> input,
			Collection<Integer> limit) {

		List<? extends String> inputList = new ArrayList<>(input);

		// Index i below pairs keyword i with sqlHitList entry i, so matchByRow must return one map
		// per input in input order.
		List<Map<Integer, Double>> sqlHitList = sqlMatcher.matchByRow(inputList, limit);

		ConcurrentMap<Integer, String> descCache = new ConcurrentHashMap<>();

		Map<Integer,Double> result = new ConcurrentHashMap<>();

		// try-with-resources closes the container after run, including when run fails.
		try(IContainer container = new PRMatrixContainer()){

			for(int i = 0 ; i < inputList.size() ; i++){
				String keyword = inputList.get(i);
				Set<Integer> nidSet = sqlHitList.get(i).keySet();

				IMapper mapper = new LCSProximityMatcherMapper();
				Map<String,Object> parameters = new HashMap<>();
				parameters.put("KEYWORD", keyword);
				parameters.put("hitMap", result);
				parameters.put("initUID", nidSet);
				parameters.put("descCache",descCache);
				mapper.setParameters(parameters);
				container.registerMapper(mapper);
			}

			container.run();
		}catch(Exception e){
			// checked exceptions from the container are passed on unchanged
			throw rethrow(e);
		}

		return result;
	}

	@Override
	public List<Map<Integer, Double>> matchByRow(
			List<? extends String> input, Collection<Integer> limit) {
		throw new UnsupportedOperationException("not implemented");
	}

	/**
	 * Throws any throwable as is, without wrapping or declaring it, because the cast to T is
	 * erased. The RuntimeException return type only lets callers write throw rethrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
