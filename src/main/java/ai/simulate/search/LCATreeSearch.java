/*
 * Finds candidate trees for weighted hit nodes from stored cluster data instead of by simulation.
 * The constructor loads every node of the DAO's category as the node set that MinSupportTreeSearch
 * later hands to simulateBranchs. simulateBranchs groups the hit node ids by region and reads each
 * region's tree and LCA structure from the DAO. It then cuts out the subtrees spanning that
 * region's hits and passes them, all at weight 1.0, through TreeUtil.mergeDupTrees.
 */
package ai.simulate.search;

import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeData;
import ai.index.rank.ClusterRankUtils;
import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.AiGlobalSim;
import ai.utils.TreeUtil;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LCATreeSearch extends MinSupportTreeSearch {
    /**
     * Each flag is set when AiGlobalSim._DEBUG_LEVEL is at least its number, so level 3 enables
     * flags 1 to 3; the static block sets them once when the class loads.
     */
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

    protected int maxIter;

    protected ClusterRankDAO dao;

    public LCATreeSearch(ClusterRankDAO dao, int maxIter) {
        // The node set is read from NodeRepository once, at construction, and is not refreshed
        // between searches.
        super(new HashSet<>(new NodeRepository().findNodesByCategory(dao.getCategory())));
        this.maxIter = maxIter;
        this.dao = dao;
    }


    @Override
    protected List<TreeSearchResult> simulateBranchs(Map<Integer, Double> hitMap, Set<Integer> limit) {

        if (_DEBUG_4)
            System.out.println((new StringBuilder()).append("[DEBUG-4] 1.1 --- hitMap Size@LCATreeSearch: ").append(hitMap.size()).append(" As: ").append(hitMap.keySet()).toString());

        //normalize weight
        hitMap = normHit(hitMap);

        // Only the hit node ids are used from here on: each key is a region name passed to
        // dao.findTree and dao.findLCA, and its value holds the ids given to TreeUtil.extractTrees
        // for that region.
        Map<String, Collection<Integer>> regionSets = ClusterRankUtils.initClusterMap(hitMap.keySet(), dao);


        Collection<Tree<Integer, EdgeData>> otrees = new ArrayList<>();
        for (String region : regionSets.keySet()) {
            try {
                Tree<Integer, EdgeData> clusterTree = dao.findTree(region);

                LCA<Integer, EdgeData> clusterLCA = dao.findLCA(region);
                Collection<Integer> clusterNode = regionSets.get(region);

                Collection<Tree<Integer, EdgeData>> subTrees = TreeUtil.extractTrees(clusterNode, clusterTree, clusterLCA);

                otrees.addAll(subTrees);
            } catch (IOException e) {
                // A failed read for any region aborts the whole search, wrapped as unchecked
                // because simulateBranchs cannot declare IOException.
                throw new UncheckedIOException(e);
            }
        }

        if (_DEBUG_5)
            System.out.println((new StringBuilder()).append("[DEBUG-5] 1.0 --- otrees Size: ").append(otrees.size()).toString());



        List<TreeSearchResult> tmpResult = new ArrayList<>();
        for (Tree<Integer, EdgeData> tree : otrees) {
            // Every extracted tree gets the same weight 1.0 before duplicates are merged.
            tmpResult.add(new TreeSearchResult(tree, 1.0));
        }

        return TreeUtil.mergeDupTrees(tmpResult);
    }


}
