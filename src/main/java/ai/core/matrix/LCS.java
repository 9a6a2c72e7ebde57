package ai.core.matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Longest common subsequences over tokens. A subsequence keeps the order of both inputs but may
 * skip items, e.g. [3,5] is common to [3,5] and [3,4,5]. Results are distinct, and nothing in common
 * gives an empty result.
 */
public final class LCS {

	private LCS() {
	}

	/**
	 * Splits both strings on the delimiter (taken literally) and returns each longest common token
	 * sequence joined by the delimiter. With all false at most one is returned.
	 */
	public static String[] lcs(String a, String b, String delimiter, boolean all) {
		Collection<List<String>> found = lcs(tokens(a, delimiter), tokens(b, delimiter), all);
		List<String> result = new ArrayList<>();
		for (List<String> l : found) {
			result.add(String.join(delimiter, l));
		}
		return result.toArray(new String[0]);
	}

	/**
	 * With all true every distinct longest common subsequence of a and b, otherwise at most one.
	 */
	public static <T> Collection<List<T>> lcs(List<T> a, List<T> b, boolean all) {
		// len[i][j] is the LCS length of the suffixes a[i..] and b[j..]
		int[][] len = new int[a.size() + 1][b.size() + 1];
		for (int i = a.size() - 1; i >= 0; i--) {
			for (int j = b.size() - 1; j >= 0; j--) {
				len[i][j] = a.get(i).equals(b.get(j)) ? len[i + 1][j + 1] + 1 : Math.max(len[i + 1][j], len[i][j + 1]);
			}
		}
		if (len[0][0] == 0) {
			return new ArrayList<>();
		}
		Set<List<T>> found = collect(a, b, len, 0, 0, all, new HashMap<>());
		return new ArrayList<>(found);
	}

	// The sequences are memoised per suffix pair, so shared tails are built once.
	private static <T> Set<List<T>> collect(List<T> a, List<T> b, int[][] len, int i, int j, boolean all,
			Map<Integer, Set<List<T>>> memo) {
		Set<List<T>> result = new LinkedHashSet<>();
		if (len[i][j] == 0) {
			result.add(new ArrayList<>());
			return result;
		}
		int key = i * len[0].length + j;
		if (memo.containsKey(key)) {
			return memo.get(key);
		}
		if (a.get(i).equals(b.get(j))) {
			// Every longest sequence here starts with this match.
			for (List<T> tail : collect(a, b, len, i + 1, j + 1, all, memo)) {
				List<T> l = new ArrayList<>();
				l.add(a.get(i));
				l.addAll(tail);
				result.add(l);
			}
		} else {
			if (len[i + 1][j] == len[i][j]) {
				result.addAll(collect(a, b, len, i + 1, j, all, memo));
			}
			if (len[i][j + 1] == len[i][j] && (all || result.isEmpty())) {
				result.addAll(collect(a, b, len, i, j + 1, all, memo));
			}
		}
		memo.put(key, result);
		return result;
	}

	private static List<String> tokens(String s, String delimiter) {
		List<String> result = new ArrayList<>(Arrays.asList(s.split(Pattern.quote(delimiter))));
		result.removeIf(String::isEmpty);
		return result;
	}
}
