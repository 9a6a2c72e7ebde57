package ai.simulate.localtree;

import ai.dao.asynchron.FrequencyTable;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.simulate.montecarlo.MonteCarloNode;
import ai.simulate.montecarlo.MonteCarloPath;
import ai.utils.TreeXmlUtil;

import edu.uci.ics.jung.graph.DelegateTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class BuildArticleMonteCarloNode  implements MonteCarloNode {

    private DelegateTree<Integer, EdgeData> tree;
    
    private double logLikelihood;
    
    private ConcurrentMap<String, Collection<EdgeData>> cache;
    
    private FrequencyTable<Double> table;            
    
    private Set<Integer> candidates;
    
    public BuildArticleMonteCarloNode(DelegateTree<Integer, EdgeData> tree, 
            double logLikelihood, ConcurrentMap<String, Collection<EdgeData>> cache,
            FrequencyTable<Double> table, Set<Integer> candidates) {
        this.tree = tree;
        this.logLikelihood = logLikelihood;
        this.cache = cache;
        this.table = table;
        this.candidates = candidates;
    }

    @Override
    public Collection<Pair<Double, MonteCarloPath>> getNeighbors() {
        // An edgeless tree is cached under the empty string instead of an encoded structure.
        String encoding = "";
        if(tree.getEdgeCount() != 0)
            encoding = TreeXmlUtil.tree2EncodingStructure(tree).getEncoding();
        Collection<EdgeData> edges = null;
        if(cache.containsKey(encoding))
            edges = cache.get(encoding);
        else {
            edges = generateEdges();
            // Two callers may build edges for the same key at once. The first list stored wins,
            // and this call still uses its own list.
            cache.putIfAbsent(encoding, edges);
        }
        Collection<Pair<Double, MonteCarloPath>> result = new ArrayList<>();
        for(EdgeData e : edges){
            
            // fetch the frequency              
            double weight = e.get("freq", Double.class);
            result.add(new ImmutablePair<Double, MonteCarloPath>(weight, 
                    new BuildArticleMonteCarloPath(tree, logLikelihood + Math.log(weight), cache, table, candidates, e)));
                                
        }
        return result;
    }

    /**
     * Tries every parent-child pair by adding the edge to the shared tree for a moment and looking
     * up the frequency of the resulting encoding. Because the tree changes during the loop, no one
     * else may use it at the same time. On an empty tree, every candidate is tried as the parent,
     * and the tree stays empty.
     */
    public Collection<EdgeData> generateEdges() {
        
        List<Integer> candidatesList = new ArrayList<>(candidates);
        List<Integer> nodeSet = new ArrayList<>(tree.getVertices());
        if(nodeSet.isEmpty()) // root insertion case
            nodeSet = candidatesList;
        
        List<EdgeData> result = new ArrayList<>();
        
        for(Integer i : nodeSet)           
            for(Integer j : candidatesList){
                if(i.equals(j)) // avoid self loop               
                    continue;
                EdgeData tempEdge = new EdgeData(-1, i, j, EdgeDirection.PARENT_TO_CHILD);
                // A tree keeps its first root, so each root is tried on a new tree of its own.
                DelegateTree<Integer, EdgeData> trial = tree.containsVertex(i) ? tree : new DelegateTree<>();
                if(!trial.containsVertex(i)) // handle root case
                    trial.addVertex(i);                
                trial.addChild(tempEdge, i, j);
                String tempTree = TreeXmlUtil.tree2EncodingStructure(trial).getEncoding();
                double weight = table.getFrequency(tempTree);
                // Pairs whose resulting structure has zero frequency are dropped.
                if(weight > 0){
                    tempEdge.set("freq", weight);
                    result.add(tempEdge);
                }
                trial.removeChild(j);
            }
                               
        return result;
    }
    
}
