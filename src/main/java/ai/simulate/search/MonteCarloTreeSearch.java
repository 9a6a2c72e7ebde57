/*
 * Finds candidate trees by Monte Carlo walks from seed states built from the hits. simulateAgents
 * normalizes the hit weights, asks the subclass for at most 128 seeds and runs a
 * TrackingMonteCarloSimulator for maxIter iterations to collect terminal states. extractTrees
 * tallies edge weights over those states and makes one tree per state. complementTrees then
 * expands the trees through the inherited complementer. Last, filterTrees scores the expanded
 * trees against the hits and edge weights. Both container steps use try-with-resources, so each
 * PRCalcContainer is closed once its results are read.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.mr.container.PRCalcContainer;
import ai.simulate.AiGlobalSim;
import ai.simulate.localtree.BaseLocalTreeFinder;
import ai.simulate.localtree.BuildTreeMonteCarloNode;
import ai.simulate.montecarlo.MonteCarloNodeHit;
import ai.simulate.montecarlo.MonteCarloSimulator;
import ai.simulate.montecarlo.TrackingMonteCarloSimulator;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 1) Instantiate {@link SearchTreeMonteCarloNode SearchTreeMonteCarloNode(s)} with {@link #generateInitSeeds(Map, Set, int) generateInitSeeds}
 * 2) Use {@link TrackingMonteCarloSimulator TrackingMonteCarloSimulator} to find the terminal nodes
 * 3) Use {@link CountEdgeMapper CountEdgeMapper} and {@link AccumulateEdgeReducer AccumulateEdgeReducer} to calculate the weight of each edge
 * 4) Use {@link #extractTrees(Map, Map, Set) extractTrees} to return all Tree(s) found in the simulation
 * 5) Use {@link ComplementTreeSearch ComplementTreeSearch} to expand the result
 * 6) Normalize with {@link NormResultTreeMapper NormResultTreeMapper} and {@link NormResultTreeReducer NormResultTreeReducer} and return
 */
public abstract class MonteCarloTreeSearch extends MaxLikelihoodTreeSearch {

    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;

    static {
        if (AiGlobalSim._DEBUG_LEVEL >= 5) {
            _DEBUG_5 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 4) {
            _DEBUG_4 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 3) {
            _DEBUG_3 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 2) {
            _DEBUG_2 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 1) {
            _DEBUG_1 = true;
        }
    }

    /**
     * Iteration budget given to simulateTerminalNodes on every search.
     */
    protected int maxIter;

    public MonteCarloTreeSearch(Set<Integer> uids, int maxIter) {
        super(uids);
        this.maxIter = maxIter;
    }


    @Override
    protected List<TreeSearchResult> simulateAgents(Map<Integer, Double> hitMap, Set<Integer> limit) {
        if (_DEBUG_4) System.out.println((new StringBuilder()).append("[DEBUG-4] 1.3 --- hitMap Size@MonteCarloTreeSearch : ").append(hitMap.size()).toString());

        hitMap = normHit(hitMap);

        MonteCarloSimulator<SearchTreeMonteCarloNode> simulator = new TrackingMonteCarloSimulator<>();

        //initialize seeds
        Collection<SearchTreeMonteCarloNode> seeds = generateInitSeeds(hitMap, limit, 128);

        Map<MonteCarloNodeHit, Double> terminals = simulator.simulateTerminalNodes(seeds, maxIter);

        Pair<Collection<Tree<Integer, EdgeData>>, Map<Integer, Double>> otrees = extractTrees(terminals, hitMap, limit);

        // Complementing needs the edge weights tallied in extractTrees, so these steps must run in
        // this order.
        Collection<Tree<Integer, EdgeData>> ctrees = complementTrees(otrees.getLeft(), hitMap, otrees.getRight());

        return filterTrees(hitMap, ctrees, otrees.getRight());
    }


    @SneakyThrows
    protected List<TreeSearchResult> filterTrees(Map<Integer, Double> hits, Collection<Tree<Integer, EdgeData>> trees, Map<Integer, Double> edges) {
        List<TreeSearchResult> result;
        if (_DEBUG_4) System.out.println(String.format("[DEBUG-4] Found %d trees", trees.size()));
        try (PRCalcContainer container = new PRCalcContainer()) {
            for (Tree<Integer, EdgeData> e : trees) {
                // One mapper per tree, each given the same hits and edge weights; the reducer's
                // combined output is returned as the search results.
                container.registerMapper(new NormResultTreeMapper(e, edges, hits));
            }

            container.registerReducer(new NormResultTreeReducer());

            result = container.Init().running();
        }

        return result;
    }

    @SneakyThrows
    protected Pair<Collection<Tree<Integer, EdgeData>>, Map<Integer, Double>> extractTrees(Map<MonteCarloNodeHit, Double> terminals,
                                                                                           Map<Integer, Double> hits, Set<Integer> limit) {
        if (_DEBUG_2) System.out.println(String.format("[DEBUG-2] Found %d terminal states", terminals.size()));

        Map<Integer, Double> edgeMap = new HashMap<>();
        Map<Integer, EdgeData> edges = new HashMap<>();
        try (PRCalcContainer container = new PRCalcContainer()) {
            List<Map.Entry<MonteCarloNodeHit, Double>> entries = new ArrayList<>(terminals.entrySet());

            // Terminal entries are split into SEARCH_COUNT_BATCH-sized views of a copied list, one
            // CountEdgeMapper each; with 250 entries and a batch of 100 the mappers get [0, 100),
            // [100, 200) and [200, 250).
            for (int i = 0; i < entries.size(); i += AiGlobalSim.SEARCH_COUNT_BATCH) {
                int end = Math.min(i + AiGlobalSim.SEARCH_COUNT_BATCH, entries.size());
                List<Map.Entry<MonteCarloNodeHit, Double>> batch = entries.subList(i, end);
                container.registerMapper(new CountEdgeMapper(batch));
            }
            container.registerReducer(new AccumulateEdgeReducer());

            List<Object> result = container.Init().running();

            // The result list holds the edge weights at index 0 and the edge data at index 1; only
            // the weights leave this method, and the edge data feed just the debug count.
            edgeMap = (Map<Integer, Double>) result.get(0);
            edges = (Map<Integer, EdgeData>) result.get(1);
        }//PR Container

        if (_DEBUG_3) System.out.println(String.format("[DEBUG-3] Found %d edges", edges.size()));

        //Construct Tree
        Collection<Tree<Integer, EdgeData>> originalTrees = new ArrayList<>();
        for (MonteCarloNodeHit h : terminals.keySet()) {
            // The cast requires every terminal state to be a BuildTreeMonteCarloNode; any other
            // node type throws ClassCastException here.
            BuildTreeMonteCarloNode node = (BuildTreeMonteCarloNode) h.getNode();
            // Each tree wraps the terminal state's graph with its recorded root, one tree per
            // terminal state.
            DelegateTree<Integer, EdgeData> tree = new DelegateTree<>(node.getGraph());
            tree.setRoot(node.getRoot());
            originalTrees.add(tree);
        }

        return new ImmutablePair<>(originalTrees, edgeMap);
    }

    protected Collection<Tree<Integer, EdgeData>> complementTrees(Collection<Tree<Integer, EdgeData>> input, Map<Integer, Double> hits, Map<Integer, Double> edges) {
        return complementer.complementTrees(input, hits, edges);
    }

    protected abstract Collection<SearchTreeMonteCarloNode> generateInitSeeds(Map<Integer, Double> hitMap, Set<Integer> uids, int maxSeeds);

    protected int calculateSeedAmount(int size, int limit) {
        // Delegates so subclasses compute seed counts by BaseLocalTreeFinder's rule.
        return BaseLocalTreeFinder.calculateSeedAmount(size, limit);
    }

}
