package ai.simulate.localtree;

import ai.dao.asynchron.FrequencyTable;
import ai.edge.impl.EdgeData;
import ai.simulate.montecarlo.MonteCarloNode;
import ai.simulate.montecarlo.MonteCarloPath;

import edu.uci.ics.jung.graph.DelegateTree;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class BuildArticleMonteCarloPath  implements MonteCarloPath {

    private DelegateTree<Integer, EdgeData> tree;
    
    private double logLikelihood;
    
    private ConcurrentMap<String, Collection<EdgeData>> cache;

    private FrequencyTable<Double> table;    
    
    private Set<Integer> candidates;
    
    private EdgeData newEdge;
    
    public BuildArticleMonteCarloPath(DelegateTree<Integer, EdgeData> tree, 
            double logLikelihood, ConcurrentMap<String, Collection<EdgeData>> cache,
            FrequencyTable<Double> table,  Set<Integer> candidates, EdgeData newEdge) {
        this.tree = tree;
        this.logLikelihood = logLikelihood;
        this.cache = cache;
        this.table = table;
        this.candidates = candidates;
        this.newEdge = newEdge;
    }

    @Override
    public MonteCarloNode getSrc() {
        // No source node is kept for this path.
        return null;    // not really that useful in this case
    }

    /**
     * Changes the tree and candidate set that all sibling paths share, so taking one path commits
     * its edge for every one of them. The child is removed from the candidates so it can never be
     * attached twice. On an empty tree the edge's parent becomes the root and leaves the
     * candidates too.
     */
    @Override
    public MonteCarloNode getTarget() {
        if(tree.getRoot() == null){
            tree.addVertex(newEdge.getParentId());
            candidates.remove(newEdge.getParentId());
        }
        tree.addChild(newEdge, newEdge.getParentId(), newEdge.getChildId());
        candidates.remove(newEdge.getChildId()); // remove the candidate
        return new BuildArticleMonteCarloNode(tree, logLikelihood, cache, table, candidates);
    }
    
}
