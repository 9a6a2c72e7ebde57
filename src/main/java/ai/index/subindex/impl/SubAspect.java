package ai.index.subindex.impl;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeFinder;

import java.util.HashSet;
import java.util.Set;

/**
 * The neighbours of a node in the knowledge base.
 */
public class SubAspect {

	/** The nodes joined to id by a stored edge, in either direction. */
	public Set<Integer> getNeighborsById(int id) {
		Set<Integer> result = new HashSet<>();
		for (EdgeData e : EdgeFinder.getAllEdgeData(id)) {
			result.add(e.getParentId() == id ? e.getChildId() : e.getParentId());
		}
		return result;
	}
}
