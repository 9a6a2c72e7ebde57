/*
 * Drives the library end to end over one category and prints each stage. The regions from the
 * merger feed ClusterRank, which writes ranks through a writer into a fresh temporary directory.
 * The try block closes that writer before a reader opens the same directory and category. That one
 * reader then serves the cluster lookup, the keyword tree search and the local tree finder.
 */
package ai.example;

import ai.dao.asynchron.StructProbEntry;
import ai.dao.store.NodeRepository;
import ai.index.cluster.NodeRegion;
import ai.index.cluster.NodeRegionMergers;
import ai.index.rank.ClusterRank;
import ai.index.rank.dao.impl.FileDirectoryClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.keywords.SubstitutionUtil;
import ai.simulate.localtree.PromptLocalTreeFinder;
import ai.simulate.montecarlo.MonteCarloSimulator;
import ai.simulate.search.InputProximityMatchers;
import ai.simulate.search.KGTreeSearch;
import ai.simulate.search.TreeSearchResult;
import ai.utils.TreeXmlUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Runs the library on the knowledge base in ai.dir (default data): merges the nodes of a category
 * into regions, ranks them into a cluster-rank store in a temporary directory and reads one
 * cluster back, searches the trees for two keywords and finds the local tree behind a sentence.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String category = "energy";
		Collection<NodeRegion> regions = NodeRegionMergers.getMerger().merge(category);
		System.out.println("Regions of " + category + ":");
		for (NodeRegion region : regions)
			System.out.println("  " + region.getNodes());

		Path store = Files.createTempDirectory("cluster-rank");
		try (FileDirectoryClusterRankDAO writer = new FileDirectoryClusterRankDAO(store, category).init()) {
			new ClusterRank(writer).rankM(regions);
		}
		FileDirectoryClusterRankReader dao = new FileDirectoryClusterRankReader(store, category);
		// Looks up the cluster that holds node 1; its id then keys both the node list and the rank
		// array printed below.
		int cluster = dao.findIdByNode(1);
		System.out.println("Ranks of cluster " + cluster + " " + dao.findNodesById(cluster) + ": "
				+ Arrays.toString(dao.findArray(cluster)));

		List<String> keywords = List.of("solar panel", "lithium battery");
		System.out.println("Trees for " + keywords + ":");
		// The matcher compares strings and starts from an empty map; the search reads ranks
		// through the same reader.
		KGTreeSearch search = new KGTreeSearch(InputProximityMatchers.getProximityMatcher(String.class, new HashMap<>()), dao);
		for (TreeSearchResult result : search.searchTree(keywords, 3))
			System.out.println("  " + TreeXmlUtil.tree2EncodingStructure(result.getTree()).getEncoding() + " weight "
					+ result.getWeight());

		String sentence = "The solar panel feeds energy storage and battery storage.";
		System.out.println("Local trees behind \"" + sentence + "\":");
		// Only the category's node ids are handed to the finder, along with the reader and a new
		// Monte Carlo simulator.
		PromptLocalTreeFinder finder = new PromptLocalTreeFinder(new NodeRepository().findNodesByCategory(category), dao,
				new MonteCarloSimulator<>());
		for (StructProbEntry tree : finder.findTrees(SubstitutionUtil.substituteUID(List.of(sentence))))
			System.out.println("  " + tree.getEncoding() + " over " + tree.getNodeSet() + " probability "
					+ tree.getConditionalProb());
		// Closed only here, once both the search and the finder are done with it.
		dao.close();
	}
}
