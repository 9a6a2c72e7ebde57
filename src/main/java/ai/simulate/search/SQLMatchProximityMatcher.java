/*
 * For each input keyword, one SQLMatchProximityMapper is registered in a QueryContainer and given
 * the keyword and a hit map through its parameter map. Running the container fills those maps, and
 * afterwards only ids in limit are kept. match pools every keyword into one map, while matchByRow
 * gives each keyword its own map in input order.
 */
package ai.simulate.search;

import ai.mr.IContainer;
import ai.mr.IMapper;
import ai.mr.container.QueryContainer;
import ai.simulate.AiGlobalSim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

@SuppressWarnings("unused")
public class SQLMatchProximityMatcher implements InputProximityMatcher<String> {

	/**
	 * These flags are set once from AiGlobalSim._DEBUG_LEVEL, and a higher level turns on every
	 * lower flag as well, so level 3 sets _DEBUG_3, _DEBUG_2 and _DEBUG_1.
	 */
	private static boolean _DEBUG_5 = false,_DEBUG_4 = false,_DEBUG_3 = false,_DEBUG_2 = false,_DEBUG_1 = false;
	static {
		if (AiGlobalSim._DEBUG_LEVEL>=5) _DEBUG_5 = true;
		if (AiGlobalSim._DEBUG_LEVEL>=4) _DEBUG_4 = true;
		if (AiGlobalSim._DEBUG_LEVEL>=3) _DEBUG_3 = true;
		if (AiGlobalSim._DEBUG_LEVEL>=2) _DEBUG_2 = true;
		if (AiGlobalSim._DEBUG_LEVEL>=1) _DEBUG_1 = true;
	}

	@Override
	@SneakyThrows
	public Map<Integer, Double> match(Collection<? extends String> input, Collection<Integer> limit) {
		Map<Integer, Double> result = new HashMap<>();
		try(QueryContainer container = new QueryContainer()){
			for (String keyword : input) {
				IMapper mapper = new SQLMatchProximityMapper();
				Map<String, Object> param = new HashMap<>();
				// Every mapper gets the same result map, so hits from all keywords land in one
				// map; how two keywords' scores for one id combine is left to the mapper.
				param.put("hitMap", result);
				param.put("KEYWORD", keyword);
				mapper.setParameters(param);

				container.registerMapper(mapper);
			}
			container.run();
		}
		// Filtering runs after the container has finished, so mappers may write ids outside limit
		// and retainAll drops them; an empty limit yields an empty map.
		result.keySet().retainAll(limit);
		return result;
	}

	@Override
	@SneakyThrows
	public List<Map<Integer, Double>> matchByRow(List<? extends String> input, Collection<Integer> limit) {
		List<Map<Integer, Double>> result = new ArrayList<>();
		for (int i=0; i < input.size(); i++) {
			// The buffers are created before any mapper runs so that result index i always matches
			// input index i, even for a keyword with no hits.
			Map<Integer, Double> buffer = new HashMap<>();
			result.add(buffer);
		}
		try(QueryContainer container = new QueryContainer()){
			for (int i=0;i<input.size();i++) {
				String keyword = input.get(i);
				Map<Integer, Double> buffer = result.get(i);

				IMapper mapper = new SQLMatchProximityMapper();
				Map<String, Object> param = new HashMap<>();
				param.put("hitMap", buffer);
				param.put("KEYWORD", keyword);
				mapper.setParameters(param);

				container.registerMapper(mapper);
			}
			container.run();
		}
		for (Map<Integer, Double> m : result)
			m.keySet().retainAll(limit);
		return result;
	}

}
