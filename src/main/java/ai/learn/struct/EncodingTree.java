package ai.learn.struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * An immutable labelled tree. Its encoding is "(label)" for a leaf and "(label)(" followed by the
 * children's encodings and ")" otherwise, so parent 3 with child 8 is "(3)((8))". Children are kept
 * sorted by encoding, so one shape gives one encoding, and trees are equal when their encodings are.
 * The characters \, ( and ) in a label are escaped with a backslash.
 */
public class EncodingTree {

	private final String root;
	private final List<EncodingTree> children;
	private final String encoding;

	public EncodingTree(String root, List<? extends EncodingTree> children) {
		this.root = root;
		List<EncodingTree> sorted = new ArrayList<>(children);
		sorted.sort((x, y) -> x.getEncoding().compareTo(y.getEncoding()));
		this.children = Collections.unmodifiableList(sorted);

		StringBuilder sb = new StringBuilder("(").append(root.replaceAll("([\\\\()])", "\\\\$1")).append(")");
		if (!sorted.isEmpty()) {
			sb.append("(");
			for (EncodingTree c : sorted) {
				sb.append(c.getEncoding());
			}
			sb.append(")");
		}
		this.encoding = sb.toString();
	}

	public String getRoot() {
		return root;
	}

	public List<EncodingTree> children() {
		return children;
	}

	/**
	 * The encoding of the subtree rooted here.
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * A copy in which a node keeps only one of several equal child subtrees, at every level.
	 */
	public EncodingTree compact() {
		LinkedHashSet<EncodingTree> compacted = new LinkedHashSet<>();
		for (EncodingTree c : children) {
			compacted.add(c.compact());
		}
		return new EncodingTree(root, new ArrayList<>(compacted));
	}

	/**
	 * Every subtree, this one included, in pre-order.
	 */
	public List<EncodingTree> dfsTraverse() {
		List<EncodingTree> result = new ArrayList<>();
		result.add(this);
		for (EncodingTree c : children) {
			result.addAll(c.dfsTraverse());
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EncodingTree && encoding.equals(((EncodingTree) o).encoding);
	}

	@Override
	public int hashCode() {
		return encoding.hashCode();
	}

	@Override
	public String toString() {
		return encoding;
	}
}
