package ai.learning.text;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A text in which spans have been substituted by node uids. toString() gives the text and
 * toFullString() the text with each substituted span replaced by {uid}: "the cat sat" with "cat" as
 * uid 2 gives "the {2} sat".
 */
public class SubstitutionString {

	private final String text;
	// start of each substituted span -> its uid, and -> its matched text, in text order
	private final TreeMap<Integer, Integer> positions = new TreeMap<>();
	private final TreeMap<Integer, String> spans = new TreeMap<>();

	SubstitutionString(String text) {
		this.text = text;
	}

	void substitute(int position, int uid, String span) {
		positions.put(position, uid);
		spans.put(position, span);
	}

	/**
	 * Start position -> uid, in text order.
	 */
	public Map<Integer, Integer> getSubsitutionPositions() {
		return positions;
	}

	/**
	 * uid -> the text it was matched on.
	 */
	public Map<Integer, String> getSubstitutionWords() {
		Map<Integer, String> result = new HashMap<>();
		for (Map.Entry<Integer, Integer> e : positions.entrySet()) {
			result.put(e.getValue(), spans.get(e.getKey()));
		}
		return result;
	}

	public String toFullString() {
		StringBuilder result = new StringBuilder();
		int last = 0;
		for (Map.Entry<Integer, Integer> e : positions.entrySet()) {
			result.append(text, last, e.getKey()).append('{').append(e.getValue()).append('}');
			last = e.getKey() + spans.get(e.getKey()).length();
		}
		return result.append(text.substring(last)).toString();
	}

	@Override
	public String toString() {
		return text;
	}
}
