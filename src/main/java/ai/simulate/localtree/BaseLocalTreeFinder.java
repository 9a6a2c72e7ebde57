/*
 * Supplies shared helpers for local tree finders built on a Monte Carlo simulator: rank-weighted
 * node distributions, a bounded simulation run, and three ways of turning its terminal hits into
 * results. The hit map returned by simulateMonteCarlo is the input that calculateSubtreeWeights,
 * calculateOccurences and calculateEdgeProbs take. Two of these read each hit's node as an
 * EdgeBasedMonteCarloNode. The weighted and converter-based findTrees variants throw here, so the
 * unweighted call only succeeds when a subclass overrides the weighted one. Debug output is gated
 * by flags fixed once from the global debug level.
 */
package ai.simulate.localtree;

import ai.dao.asynchron.StructProbEntry;
import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.learning.text.SubstitutionString;
import ai.mr.container.PRCalcContainer;
import ai.simulate.AiGlobalSim;
import ai.simulate.montecarlo.MonteCarloNode;
import ai.simulate.montecarlo.MonteCarloNodeHit;
import ai.simulate.montecarlo.MonteCarloSimulator;
import ai.utils.LinkedTree;
import ai.utils.NodeConverter;
import ai.utils.struct.RandomCollection;

import edu.uci.ics.jung.graph.DelegateTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public abstract class BaseLocalTreeFinder implements LocalTreeFinder<SubstitutionString> {

    /**
     * Levels are cumulative: the static block sets every flag at or under the global level, so
     * level 3 turns on flags 1 to 3 and leaves 4 and 5 off.
     */
    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;
    static {
        if (AiGlobalSim._DEBUG_LEVEL >= 5)                    
            _DEBUG_5 = true;
        if (AiGlobalSim._DEBUG_LEVEL >= 4)                    
            _DEBUG_4 = true;
        if (AiGlobalSim._DEBUG_LEVEL >= 3)                    
            _DEBUG_3 = true;
        if (AiGlobalSim._DEBUG_LEVEL >= 2)                    
            _DEBUG_2 = true;
        if (AiGlobalSim._DEBUG_LEVEL >= 1)                    
            _DEBUG_1 = true;
    }
    
    /**
     * Stays null unless a subclass assigns it; toString falls back to a fixed label in that case.
     */
    protected ClusterRankDAO dao = null;    
    
    protected MonteCarloSimulator simulator;
    
    public BaseLocalTreeFinder(MonteCarloSimulator simulator){
        this.simulator = simulator;
    }

    @Override
    public List<StructProbEntry> findTrees(List<? extends SubstitutionString> sentences) {
        // Every sentence gets weight 1.0, so three sentences become [1.0, 1.0, 1.0] before the
        // weighted overload is called.
        List<Double> weights = new ArrayList<>();
        for(int i = 0 ; i < sentences.size(); i++)
            weights.add(i, 1d);
        return findTrees(sentences, weights);
    }

    @Override
    public List<StructProbEntry> findTrees(List<? extends SubstitutionString> sentences, List<Double> weights) {
        throw new UnsupportedOperationException("UnSupport...Please Try subclass like ProbablisticLocalTreeFinder!");
    }

    @Override
    public Collection<LinkedTree> findTrees(List<? extends SubstitutionString> sentences,
            NodeConverter<SubstitutionString> converter) {
        throw new UnsupportedOperationException("UnSupport...Please Try subclass like SubstitutedStringClusteringLocalTreeFinder!");
    }    
    
    protected static Map<Integer, Double> generateNodeDist(
            Collection<Integer> nodes, ClusterRankDAO dao){
        Map<Integer, Double> result = new HashMap<>();
        // Ranks are summed per node, so a node listed twice with rank 0.5 ends at 1.0. An
        // occurrence whose rank lookup throws IOException adds nothing, after its stack trace is
        // printed.
        for(Integer i : nodes){
            try {
                if(result.containsKey(i)){
                    result.put(i, result.get(i) + dao.findRankByNode(i));
                } else {
                    result.put(i, dao.findRankByNode(i));
                }                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    protected Map<MonteCarloNodeHit, Double> simulateMonteCarlo(Collection<MonteCarloNode> dist, int limit){
        if (_DEBUG_3)
            System.out.println(String.format("[DEBUG-3] Simulating with %d nodes", dist.size()));
        // The limit is passed straight to the simulator; each terminal hit in the returned map
        // carries the value the other helpers use as its weight.
        Map<MonteCarloNodeHit, Double> simularResult = simulator.simulateTerminalNodes(dist, limit);
        if (_DEBUG_3)
            System.out.println(String.format("[DEBUG-3] Found %d terminal states", simularResult.size()));        
        return simularResult;
    }
    
    protected List<LinkedTree> calculateSubtreeWeights(Map<MonteCarloNodeHit, Double> simularResult){
        List<LinkedTree> result = new ArrayList<>();
        for (Map.Entry<MonteCarloNodeHit, Double> entry : simularResult.entrySet()) {
            // The cast throws ClassCastException if the simulator returned hits on any other node
            // type.
            EdgeBasedMonteCarloNode n = (EdgeBasedMonteCarloNode) entry.getKey().getNode();
            double factor = entry.getValue();
            DelegateTree<Integer, EdgeData> nt = new DelegateTree<>(n.getGraph());
            try {
                // Only the first tree from the conversion is kept and scaled by the hit's value; a
                // hit whose graph yields no tree is skipped, and an IOException drops that hit
                // after printing its trace.
                List<LinkedTree> trees = LinkedTree.asLinkedTree(nt, 1);
                if(trees == null || trees.size() <= 0)
                    continue;
                LinkedTree tree = trees.get(0);
                tree = tree.multiplyWeight(factor);
                result.add(tree);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * SneakyThrows lets checked exceptions from the container, including from closing it, pass
     * through without a throws clause.
     */
    @SneakyThrows
    protected Map<String, Integer> calculateOccurences(Map<MonteCarloNodeHit, Double> simularResult){
        
        Map<String, Integer> result = new HashMap<>();
        try(PRCalcContainer<Map<String, Integer>> container = new PRCalcContainer<>()){
            // One mapper per hit and a single reducer; only the first result of the run is
            // returned, replacing the empty map made above.
            for(MonteCarloNodeHit h : simularResult.keySet())
                container.registerMapper(new CountSubTreeMapper(h));
            container.registerReducer(new CountSubTreeReducer());
            result = container.Init().running().get(0);
        }
        return result;
    }
    
    /**
     * Sums hit values per edge, so an edge found in hits worth 0.2 and 0.3 maps to 0.5; EdgeData's
     * equals and hashCode decide which edges count as the same.
     */
    protected Map<EdgeData, Double> calculateEdgeProbs(Map<MonteCarloNodeHit, Double> simularResult){
        Map<EdgeData, Double> result = new HashMap<>();
        for(Map.Entry<MonteCarloNodeHit, Double> e : simularResult.entrySet()){
            EdgeBasedMonteCarloNode n = (EdgeBasedMonteCarloNode) e.getKey().getNode();
            for(EdgeData edge : n.getEdges()){
                if(result.containsKey(edge))
                    result.put(edge, result.get(edge) + e.getValue());
                else
                    result.put(edge, e.getValue());
            }
        }
        return result;
    }
    
    private static final int _SEARCH_MULTIPLIER = 8; 
    /**
     * Returns the smaller of limit and size * 8: size 5 with limit 100 gives 40, with limit 30
     * gives 30.
     */
    public static int calculateSeedAmount(int size, int limit){
        int amount = limit;
        int scope = size * _SEARCH_MULTIPLIER;
        if(amount >= scope){
            amount = scope;
        }
        return amount;
    }

    /**
     * Multiplies the sizes of all samplers, counting an empty one as 1 so it does not zero the
     * product: sizes 3, 0 and 4 give 12. An empty list gives 1. The debug line prints the product
     * before the current factor.
     */
    protected long computePermutations(List<RandomCollection<StructProbEntry>> sampler) {
        long result = 1;
        for (RandomCollection<StructProbEntry> r : sampler) {
            if(_DEBUG_5)
                System.out.println("[DEBUG-5] Permutations@SamplingLocalTreeFinder: " + Long.toString(result));
            result *= Math.max(r.size(), 1);
        }        
        return result;
    }
    
    /**
     * Shows the DAO's category when a DAO is set, else a fixed label.
     */
    public String toString(){
        String indicator = "[StackingProducer]";
        if(dao != null)
            indicator = "[Handled: " + dao.getCategory() + "]";
        return indicator;        
    }

}
