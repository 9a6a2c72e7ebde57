package ai.utils;

/**
 * Text helpers for structure encodings.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * The unescaped label of the encoding's root, the node's own text: "(a)((b))" gives "a" and
	 * "(a\(1\))" gives "a(1)".
	 */
	public static String toPlainText(String encoding) {
		StringBuilder result = new StringBuilder();
		for (int i = encoding.startsWith("(") ? 1 : 0; i < encoding.length() && encoding.charAt(i) != ')'; i++) {
			char c = encoding.charAt(i);
			result.append(c == '\\' && i + 1 < encoding.length() ? encoding.charAt(++i) : c);
		}
		return result.toString();
	}
}
