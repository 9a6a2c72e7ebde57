package ai.mr.mapper.pr;

import ai.keywords.SubstitutionUtil;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Looks up the candidate node ids of each keyword of the KEYWORD set: the nodes whose plain text
 * contains the keyword or lies inside it, ignoring case. Every keyword, as given, gets a set in the
 * shared RESULT map, an empty one when no node matches.
 */
public class GetKeywordsNidMapper extends BaseMapper implements IMapper {

	@SuppressWarnings("unchecked")
	public List<?> myMapping() {
		Set<String> keywords = (Set<String>) getParameters().get("KEYWORD");
		Map<String, Set<Integer>> result = (Map<String, Set<Integer>>) getParameters().get("RESULT");
		for (String keyword : keywords) {
			result.put(keyword, new HashSet<>(SubstitutionUtil.matchHitByPlainTextFuzzy(keyword.toLowerCase()).keySet()));
		}
		// The RESULT map is the only output.
		return null;
	}
}
