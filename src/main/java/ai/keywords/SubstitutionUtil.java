package ai.keywords;

import ai.dao.store.NodeRepository;
import ai.learning.text.SubstitutionString;
import ai.learning.text.SubstutionStrings;
import ai.vertex.BaseVertex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Matches text to the nodes of the knowledge base. A node's plain text is its description (desc);
 * where several nodes share one, the lowest uid stands for it. The index is built once on first use.
 */
public final class SubstitutionUtil {

	private SubstitutionUtil() {
	}

	private static class Index {
		static final Map<Integer, String> TEXTS = new HashMap<>();
		static final Map<String, Integer> EXACT = new HashMap<>();
		static final Map<String, Integer> LOWER = new HashMap<>();
		static {
			for (BaseVertex v : new NodeRepository().findAll()) {
				if (v.getDesc() != null && !v.getDesc().isEmpty()) {
					TEXTS.put(v.getNid(), v.getDesc());
					EXACT.merge(v.getDesc(), v.getNid(), Math::min);
					LOWER.merge(v.getDesc().toLowerCase(), v.getNid(), Math::min);
				}
			}
		}
	}

	/**
	 * Substitutes the node texts found in text, matched exactly, by their uids.
	 */
	public static SubstitutionString substituteNodeUID(String text) {
		return SubstutionStrings.parseTextWithSubstitution(text, Index.EXACT);
	}

	/**
	 * The uids of a substituted string in text order, repeats kept, as a fresh list.
	 */
	public static List<Integer> substitutedStringtoUidList(SubstitutionString s) {
		return new ArrayList<>(s.getSubsitutionPositions().values());
	}

	/**
	 * Substitutes each text, ignoring case, in parallel; one result per text, in order. The results
	 * hold the lower-cased texts.
	 */
	public static List<SubstitutionString> parallelFuzzySubstitution(List<? extends String> texts) {
		return texts.parallelStream().map(SubstitutionUtil::substituteIgnoreCase).collect(Collectors.toList());
	}

	/**
	 * As parallelFuzzySubstitution, one after the other.
	 */
	public static List<SubstitutionString> substituteUID(Collection<? extends String> texts) {
		return texts.stream().map(SubstitutionUtil::substituteIgnoreCase).collect(Collectors.toList());
	}

	private static SubstitutionString substituteIgnoreCase(String text) {
		return SubstutionStrings.parseTextWithSubstitution(text == null ? null : text.toLowerCase(), Index.LOWER);
	}

	/**
	 * {text -> uid} if a node's plain text equals text, else empty; never null.
	 */
	public static Map<String, Integer> lookupByPlainText(String text) {
		Integer uid = text == null ? null : Index.EXACT.get(text);
		return uid == null ? Collections.emptyMap() : Collections.singletonMap(text, uid);
	}

	/**
	 * uid -> score for every node whose lower-cased plain text contains the keyword or lies inside
	 * it; the score is the shorter length over the longer, 1.0 for equal texts. Never null.
	 */
	public static Map<Integer, Double> matchHitByPlainTextFuzzy(String keyword) {
		Map<Integer, Double> result = new HashMap<>();
		for (Map.Entry<Integer, String> e : Index.TEXTS.entrySet()) {
			String text = e.getValue().toLowerCase();
			if (!keyword.isEmpty() && (text.contains(keyword) || keyword.contains(text))) {
				result.put(e.getKey(), (double) Math.min(text.length(), keyword.length()) / Math.max(text.length(), keyword.length()));
			}
		}
		return result;
	}

	/**
	 * The node's plain text, or null if it has none.
	 */
	public static String getPlainText(int uid) {
		return Index.TEXTS.get(uid);
	}

	/**
	 * Maps each uid that lies in limit to itself (approach 1, the only one).
	 */
	public static Map<Integer, Integer> generateTranslator(List<Integer> uids, Collection<Integer> limit, int approach) {
		if (approach != 1) {
			throw new IllegalArgumentException("Unknown approach: " + approach);
		}
		Map<Integer, Integer> result = new HashMap<>();
		for (Integer u : uids) {
			if (limit.contains(u)) {
				result.put(u, u);
			}
		}
		return result;
	}
}
