/*
 * Parses encodings back into trees by recursive descent over one shared cursor, and lists an
 * encoding's integer labels. Both public parsers share one routine, which differs only in the tree
 * class it builds; the whole string must form one tree, or IllegalArgumentException is thrown.
 */
package ai.learn.struct;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the encodings written by EncodingTree. After a label's ")", the characters "((" open the
 * children group, while "(" followed by anything else starts a sibling.
 */
public final class EncodingTreeUtil {

	/**
	 * Matches only a parenthesised integer, so text labels are skipped.
	 */
	private static final Pattern UID = Pattern.compile("\\((-?\\d+)\\)");

	private EncodingTreeUtil() {
	}

	public static EncodingTree parseNodeTree(String encoding) {
		return parse(encoding, false);
	}

	public static StructEncodingTree parseStructTree(String encoding) {
		return (StructEncodingTree) parse(encoding, true);
	}

	/**
	 * All uid labels, root included, in pre-order; also for a forest such as "(7)(9)". "" gives [].
	 */
	public static List<Integer> encoding2NodeList(String encoding) {
		List<Integer> result = new ArrayList<>();
		Matcher m = UID.matcher(encoding);
		while (m.find()) {
			result.add(Integer.parseInt(m.group(1)));
		}
		return result;
	}

	private static EncodingTree parse(String s, boolean struct) {
		int[] pos = { 0 };
		EncodingTree result = parseNode(s, pos, struct);
		// parseNode stops after the first tree, so "(7)(9)" fails here.
		if (pos[0] != s.length()) {
			throw new IllegalArgumentException("Not a single tree: " + s);
		}
		return result;
	}

	private static EncodingTree parseNode(String s, int[] pos, boolean struct) {
		expect(s, pos, '(');
		StringBuilder label = new StringBuilder();
		while (pos[0] < s.length() && s.charAt(pos[0]) != ')') {
			// A backslash makes the next character literal, so "\)" does not end the label; a
			// final lone backslash is kept.
			if (s.charAt(pos[0]) == '\\' && pos[0] + 1 < s.length()) {
				pos[0]++;
			}
			label.append(s.charAt(pos[0]++));
		}
		expect(s, pos, ')');
		List<EncodingTree> children = new ArrayList<>();
		// In "(3)((8))" the cursor is at index 3 on "((": skip the group's "(" so the child parse
		// starts at "(8)".
		if (s.startsWith("((", pos[0])) {
			pos[0]++;
			while (pos[0] < s.length() && s.charAt(pos[0]) != ')') {
				children.add(parseNode(s, pos, struct));
			}
			expect(s, pos, ')');
		}
		return struct ? new StructEncodingTree(label.toString(), children) : new EncodingTree(label.toString(), children);
	}

	private static void expect(String s, int[] pos, char c) {
		if (pos[0] >= s.length() || s.charAt(pos[0]) != c) {
			throw new IllegalArgumentException(String.format("Expected '%c' at %d in: %s", c, pos[0], s));
		}
		pos[0]++;
	}
}
