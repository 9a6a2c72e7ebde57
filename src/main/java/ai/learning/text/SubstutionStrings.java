package ai.learning.text;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Builds substituted strings.
 */
public final class SubstutionStrings {

	private SubstutionStrings() {
	}

	/**
	 * Scans the text from left to right and substitutes the longest key of the translator that
	 * starts at each position by its uid, then goes on after it. Keys match anywhere, also inside
	 * words, since texts may be joined with no separator. A null text gives an empty string.
	 */
	public static SubstitutionString parseTextWithSubstitution(String text, Map<String, Integer> translator) {
		SubstitutionString result = new SubstitutionString(text == null ? "" : text);
		if (text == null) {
			return result;
		}
		TreeSet<Integer> lengths = new TreeSet<>(Comparator.reverseOrder());
		for (String key : translator.keySet()) {
			if (key != null && !key.isEmpty()) {
				lengths.add(key.length());
			}
		}
		for (int i = 0; i < text.length();) {
			int step = 1;
			for (int len : lengths) {
				Integer uid = i + len <= text.length() ? translator.get(text.substring(i, i + len)) : null;
				if (uid != null) {
					result.substitute(i, uid, text.substring(i, i + len));
					step = len;
					break;
				}
			}
			i += step;
		}
		return result;
	}
}
