/*
 * Nodes are scored against keywords in two container stages. preFilterNodes splits the keywords
 * into groups and runs one GetKeywordsNidMapper per group, filling a shared map from each keyword
 * to its candidate node ids, and match then trims each of those sets to limit. initHits runs one
 * LCSProximityMatcherMapper per keyword in a PRMatrixContainer, passing that keyword's id set, a
 * shared concurrent hit map and a shared description cache. matchByRow is not supported and
 * throws.
 */
package ai.simulate.search;

import ai.mr.IContainer;
import ai.mr.IMapper;
import ai.mr.container.PRMatrixContainer;
import ai.mr.container.QueryContainer;
import ai.mr.mapper.pr.GetKeywordsNidMapper;
import ai.simulate.AiGlobalSim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.SneakyThrows;

@SuppressWarnings("unused")
public class StringLCSProximityMatcher implements InputProximityMatcher<String> {

	private static boolean _DEBUG_5 = false,_DEBUG_4 = false,_DEBUG_3 = false,_DEBUG_2 = false,_DEBUG_1 = false;
	static {
		if (AiGlobalSim._DEBUG_LEVEL>=5) _DEBUG_5 = true;
		if (AiGlobalSim._DEBUG_LEVEL>=4) _DEBUG_4 = true;
		if (AiGlobalSim._DEBUG_LEVEL>=3) _DEBUG_3 = true;
		if (AiGlobalSim._DEBUG_LEVEL>=2) _DEBUG_2 = true;
		if (AiGlobalSim._DEBUG_LEVEL>=1) _DEBUG_1 = true;
	}

	@Override
	public Map<Integer, Double> match(Collection<? extends String> input, Collection<Integer> limit) {
		List<String> keywords = new ArrayList<>(input);

		Date startPreFilter = new Date();
		// Keeps only the prefiltered ids inside limit and counts them. The count is used only in
		// the debug output below.
		Map<String, Set<Integer>> nidMap = preFilterNodes(keywords);

		Collection<Integer> usedNodes = new HashSet<>();
		for (Set<Integer> s : nidMap.values()) {
			// retainAll trims the sets stored inside nidMap itself, and that is what restricts
			// initHits to ids in limit.
			s.retainAll(limit);
			for (Integer i : s) {
				if (limit.contains(i))
					usedNodes.add(i);
			}
		}
		Date endPreFilter = new Date();
		if (_DEBUG_1) {
			System.out.println(new StringBuilder("[DEBUG-1] Filtered nodes to #:").append(usedNodes.size()).toString());
			System.out.println(String.format("Took %d millis", endPreFilter.getTime()-startPreFilter.getTime()));
		}

		Date startInitK = new Date();
		Map<Integer, Double> hitMap = initHits(keywords, nidMap);
		Date endInitK = new Date();
		if (_DEBUG_1) {
			System.out.println(String.format("[DEBUG-1] Hit Map Size: %d", hitMap.size()));
			System.out.println(String.format("Took: %d millis", endInitK.getTime()-startInitK.getTime()));
		}

		return hitMap;
	}

	@Override
	public List<Map<Integer, Double>> matchByRow(List<? extends String> input, Collection<Integer> limit) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@SneakyThrows
	private Map<String, Set<Integer>> preFilterNodes(List<? extends String> keywords) {
		Map<String, Set<Integer>> nidMap = new ConcurrentHashMap<>();

		// Keywords are split into at most 8 groups, one mapper per group
		int groupSize = (int) Math.ceil(keywords.size() / 8.0);
		Set<String> keywordSet = new HashSet<>();
		try (QueryContainer container = new QueryContainer()) {

			for (int i = 0; i < keywords.size(); i++) {
				// The i!=0 check keeps an empty first group from being flushed. At each boundary
				// the filled set is handed to a new mapper, and a fresh set is started with
				// keyword i.
				if (i!=0 && i%groupSize==0) {
					GetKeywordsNidMapper mapper = new GetKeywordsNidMapper();
					Map<String, Object> parameters = new HashMap<>();
					parameters.put("KEYWORD", keywordSet);
					parameters.put("RESULT", nidMap);
					mapper.setParameters(parameters);
					container.registerMapper(mapper);

					keywordSet = new HashSet<>();
					keywordSet.add(keywords.get(i));
				} else
					keywordSet.add(keywords.get(i));
			}

			// The last group is registered after the loop in every case, and with no keywords this
			// is a mapper with an empty set.
			GetKeywordsNidMapper mapper = new GetKeywordsNidMapper();
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("KEYWORD", keywordSet);
			parameters.put("RESULT", nidMap);
			mapper.setParameters(parameters);
			container.registerMapper(mapper);
			container.run();
			container.close();
		}
		return nidMap;
	}

	@SneakyThrows
	private Map<Integer, Double> initHits(List<? extends String> keywords, Map<String, Set<Integer>> nidMap) {
		// The hit map and the description cache are each created once and handed to every mapper,
		// so all keywords write their scores into the same map.
		Map<Integer, Double> result = new ConcurrentHashMap<>();
		ConcurrentMap<Integer, String> descCache = new ConcurrentHashMap<>();
		try(PRMatrixContainer container = new PRMatrixContainer()){
			for (int i = 0; i < keywords.size(); i++) {
				String keyword = keywords.get(i);

				// get returns null when the prefilter stored no entry for this keyword, and that
				// null is passed on as initUID; a repeated keyword gets one mapper per occurrence,
				// each with the same set.
				Set<Integer> nidSet = nidMap.get(keyword);

				IMapper mapper = new LCSProximityMatcherMapper();
				Map<String, Object> parameters = new HashMap<>();
				parameters.put("KEYWORD", keyword);
				parameters.put("hitMap", result);
				parameters.put("initUID", nidSet);
				parameters.put("descCache", descCache);

				mapper.setParameters(parameters);
				container.registerMapper(mapper);
			}
			container.run();
		}
		return result;
	}

}
