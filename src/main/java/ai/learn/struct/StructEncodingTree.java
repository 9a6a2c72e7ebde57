package ai.learn.struct;

import java.util.List;

/**
 * An encoding tree of a stored structure, labelled by node uids (or by their plain texts).
 */
public class StructEncodingTree extends EncodingTree {

	public StructEncodingTree(String root, List<? extends EncodingTree> children) {
		super(root, children);
	}
}
