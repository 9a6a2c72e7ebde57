/*
 * Orders NodeClusters by probability, highest first, by swapping the operands of Double.compare.
 */
package ai.simulate.search;

import ai.index.NodeCluster;

import java.util.Comparator;

public class NodeClusterInverseComparator implements Comparator<NodeCluster> {

    @Override
    public int compare(NodeCluster o1, NodeCluster o2) {
        return Double.compare(o2.getProbability(), o1.getProbability());
    }
}
