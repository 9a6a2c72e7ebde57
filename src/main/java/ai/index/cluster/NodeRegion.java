/*
 * Holds a set of node ids and a set of neighbor ids as one cluster, which NaiveNodeRegionMerger
 * combines through merge; merge returns a new region each time. Equality and hashing use the node
 * set alone.
 */
package ai.index.cluster;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public final class NodeRegion implements Serializable {
    
    private static final long serialVersionUID = -5937561739950615649L;
    private Set<Integer> nodes;
    private Set<Integer> neighbors;

    public NodeRegion(Set<Integer> nodes) {
        this(nodes, new HashSet<Integer>());
    }
    
    /**
     * Both sets are copied into new HashSets, so later changes to the caller's sets do not reach
     * this region.
     */
    public NodeRegion(Set<Integer> nodes, Set<Integer> neighbors) {
        // Soft copy only
        this.nodes = new HashSet<Integer>(nodes);
        this.neighbors = new HashSet<Integer>(neighbors);
    }

    /**
     * Returns a copy, whereas getNeighbors hands back the stored set itself, so changes made
     * through getNeighbors do affect this region.
     */
    public Set<Integer> getNodes() {
        return new HashSet<Integer>(nodes);
    }

    public void setNeighbors(Set<Integer> neighbors) {
        this.neighbors = new HashSet<Integer>(neighbors);
    }

    public Set<Integer> getNeighbors() {
        return neighbors;
    }

    /**
     * Unions both node sets and both neighbor sets, then drops the merged nodes from the
     * neighbors. Example: {1} with neighbors {2,3} merged with {2} with neighbors {1,4} gives
     * nodes {1,2} and neighbors {3,4}.
     */
    public NodeRegion merge(NodeRegion other) {
        Set<Integer> newNodes = new HashSet<Integer>(other.nodes);
        newNodes.addAll(nodes);

        Set<Integer> newNeighbors = new HashSet<Integer>(other.neighbors);
        newNeighbors.addAll(neighbors);
        newNeighbors.removeAll(newNodes);

        return new NodeRegion(newNodes, newNeighbors);
    }

    /**
     * Hashes only the nodes, matching equals, so regions with equal node sets hash alike whatever
     * their neighbors.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((nodes == null) ? 0 : nodes.hashCode());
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
        NodeRegion other = (NodeRegion) obj;
        if (nodes == null) {
            if (other.nodes != null)
                return false;
        } else if (!nodes.equals(other.nodes))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("NodeRegion [nodes=").append(nodes).append("]").toString();
    }
}
