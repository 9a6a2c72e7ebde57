/*
 * Stores a search state as a backward-linked chain, where each node holds at most one edge and a
 * link to its predecessor. The edge list and the size are both derived by walking that chain. The
 * size is cached with -1 meaning not yet computed, and both setters reset that cache.
 */
package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.simulate.montecarlo.MonteCarloNode;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ChainedMonteCarloNode implements MonteCarloNode {
	private EdgeData newEdge;
	private ChainedMonteCarloNode prev;
	/**
	 * -1 marks the cached size as not yet computed; getSize fills it in on first use.
	 */
	private int size;

	public ChainedMonteCarloNode(EdgeData newEdge, ChainedMonteCarloNode prev) {
		this.newEdge = newEdge;
		this.prev = prev;
		size = -1;
	}

	public EdgeData getNewEdge() {
		return newEdge;
	}

	public ChainedMonteCarloNode getPrev() {
		return prev;
	}

	public void setNewEdge(EdgeData newEdge) {
		this.newEdge = newEdge;
		size = -1;
	}

	public void setPrev(ChainedMonteCarloNode prev) {
		this.prev = prev;
		size = -1;
	}

	/**
	 * Collects edges from this node back to the start of the chain, newest first. Nodes without an
	 * edge add nothing.
	 */
	public Collection<EdgeData> getEdges() {
		Collection<EdgeData> result = new ArrayList<EdgeData>();
		ChainedMonteCarloNode current = this;
		while (current != null) {
			if (current.newEdge != null) {
				result.add(current.newEdge);
			}
			current = current.getPrev();
		}
		return result;
	}

	/**
	 * Recurses through prev, counting one for each node that carries an edge. For example, a chain
	 * of edge A, then a node with no edge, then edge B has size 2.
	 */
	public int getSize() {
		if (size == -1) {
			if (prev != null) {
				if (newEdge != null) {
					size = prev.getSize() + 1;
				} else {
					size = prev.getSize();
				}
			} else {
				if (newEdge != null) {
					size = 1;
				} else {
					size = 0;
				}
			}
		}
		return size;
	}

	/**
	 * Hash and equality both follow prev recursively, so two nodes match only if their whole
	 * chains of edges match.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((newEdge == null) ? 0 : newEdge.hashCode());
		result = prime * result + ((prev == null) ? 0 : prev.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChainedMonteCarloNode other = (ChainedMonteCarloNode) obj;
		if (newEdge == null) {
			if (other.newEdge != null)
				return false;
		} else if (!newEdge.equals(other.newEdge))
			return false;
		if (prev == null) {
			if (other.prev != null)
				return false;
		} else if (!prev.equals(other.prev))
			return false;
		return true;
	}

}
