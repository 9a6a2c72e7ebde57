package ai.edge.impl;

/**
 * Direction of a link between the parent and the child of an edge.
 */
public enum EdgeDirection {
	PARENT_TO_CHILD, CHILD_TO_PARENT, BOTH_DIRECTION, NO_DIRECTION
}
