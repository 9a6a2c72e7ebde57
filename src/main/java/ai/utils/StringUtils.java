package ai.utils;

/**
 * Text helpers for structure encodings.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * The labels of an encoding in pre-order, unescaped and joined with no separator: "(a)((b))"
	 * gives "ab" and "(a\(1\))" gives "a(1)".
	 */
	public static String toPlainText(String encoding) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < encoding.length(); i++) {
			char c = encoding.charAt(i);
			if (c == '\\' && i + 1 < encoding.length()) {
				result.append(encoding.charAt(++i));
			} else if (c != '(' && c != ')') {
				result.append(c);
			}
		}
		return result.toString();
	}
}
