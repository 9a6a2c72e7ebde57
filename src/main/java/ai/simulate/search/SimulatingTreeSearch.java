/*
 * Keywords are turned into a hit map of node ids and scores by the matcher, limited to the nodes
 * of the DAO's category, and the map is then passed through a chain of optional tree searchers.
 * The min-support searcher runs first, if one is bound. If it finds trees, each tree is expanded
 * by the max-likelihood searcher in parallel mappers and the results are reduced; if it finds
 * none, the max-likelihood searcher runs on the raw hit map. Searchers are attached with the
 * fluent bind methods before searching, and the final list is sorted by TreeSearchResultComparator
 * and cut to limit. The debug timers are shared fields of the instance.
 */
package ai.simulate.search;

import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.keywords.SubstitutionUtil;
import ai.mr.IRContainer;
import ai.mr.container.PRCalcContainer;
import ai.simulate.AiGlobalSim;
import ai.utils.TreeUtil;

import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public abstract class SimulatingTreeSearch implements TreeSearch<String, Integer, Double> {
	
	private static boolean _DEBUG_5 = false,_DEBUG_4 = false,_DEBUG_3 = false,_DEBUG_2 = false,_DEBUG_1 = false;
	static {
		if (AiGlobalSim._DEBUG_LEVEL>=5) _DEBUG_5 = true;
		if (AiGlobalSim._DEBUG_LEVEL>=4) _DEBUG_4 = true;
		if (AiGlobalSim._DEBUG_LEVEL>=3) _DEBUG_3 = true;
		if (AiGlobalSim._DEBUG_LEVEL>=2) _DEBUG_2 = true;
		if (AiGlobalSim._DEBUG_LEVEL>=1) _DEBUG_1 = true;
	}

	private Set<Integer> uids;
	private ClusterRankDAO dao = null;
	private InputProximityMatcher<? super String> matcher = null;
	protected MinSupportTreeSearch minSupportSearcher = null;
	protected MaxLikelihoodTreeSearch maxLikelySearcher = null;
	protected ComplementTreeSearch complementSearcher = null;

	public SimulatingTreeSearch(InputProximityMatcher<? super String> matcher, ClusterRankDAO dao) {
		this.matcher = matcher;
		this.dao = dao;
		// The id set is loaded once, when the object is built, and every matcher call uses it as
		// the limit.
		this.uids = new HashSet<>( new NodeRepository().findNodesByCategory(dao.getCategory()) );
	}

	public SimulatingTreeSearch bindSupportTreeSearch(MinSupportTreeSearch treeSearch) {
		minSupportSearcher = treeSearch;
		return this;
	}

	public SimulatingTreeSearch bindLikelihoodSearch(MaxLikelihoodTreeSearch treeSearch) {
		maxLikelySearcher = treeSearch;
		return this;
	}

	public SimulatingTreeSearch bindComplementSearch(ComplementTreeSearch treeSearch) {
		complementSearcher = treeSearch;
		return this;
	}

	@Override
	public List<TreeSearchResult> searchTree(Map<Integer, Double> hitMap, int limit) {
		List<TreeSearchResult> result = new ArrayList<>();

		if (_DEBUG_1) startTime = new Date();

		// With no min-support searcher the result stays empty, so the likelihood branch searches
		// hitMap directly.
		if(minSupportSearcher != null) result = minSupportSearcher.searchTree(hitMap, limit);
		if (_DEBUG_4) {
			endTime = new Date();
			System.out.println(String.format("[DEBUG-4] Minimal Support SubTree, took %d millis", endTime.getTime()-startTime.getTime()));
			startTime = new Date();
		}

		if (maxLikelySearcher != null){
			// The complement searcher is set on the likelihood searcher on every call, before
			// either branch uses it.
			if(complementSearcher!=null)
				maxLikelySearcher.setComplementSearch(complementSearcher);

			if (result.size() == 0)
				result = maxLikelySearcher.searchTree(hitMap, limit);
			else
				result = searchLikelyTree(result, hitMap, limit);
		}

		if (_DEBUG_1) {
			endTime = new Date();
			System.out.print(String.format("[DEBUG-1] Ended with %d NodeClusters", result.size()));
			System.out.println(String.format(", Took %d millis @SimulatingTreeSearch", endTime.getTime()-startTime.getTime()));
		}

		// Sorting comes before truncation so that limit keeps the first results in comparator
		// order. Copying into a new ArrayList means the caller gets an independent list rather
		// than a subList view, and a limit of 0 yields an empty list.
		Collections.sort(result, new TreeSearchResultComparator());
		return new ArrayList<>(
				result.subList(0, Math.min(limit, result.size()))
				);
	}

	@Deprecated
	private List<TreeSearchResult> searchLikelyTreeLooply(List<TreeSearchResult> candidates, Map<Integer, Double> hitMap, int limit) {
		List<TreeSearchResult> tmpResult = new ArrayList<>();
		for (TreeSearchResult candidate : candidates) {
			Tree<Integer, EdgeData> tree = candidate.getTree();
			double wtree = candidate.getWeight();
			Collection<Integer> nodes = tree.getVertices();

			if (_DEBUG_4)
				System.out.println("[DEBUG-4] 1.2 --- nodes Size : "+nodes.size());

			Map<Integer, Double> tMap = new HashMap<>();
			double minWeight = Double.MAX_VALUE;
			// Tree nodes that have no hit get the smallest hit found in the tree. For example,
			// nodes {1,2,3} with hits 1→0.4 and 2→0.2 give 3→0.2. If no node of the tree was hit,
			// minWeight stays Double.MAX_VALUE.
			for (Integer i : nodes)
				if (hitMap.containsKey(i)) {
					double whit = hitMap.get(i);
					tMap.put(i, whit);
					if (whit < minWeight) minWeight = whit;
				}
			for (Integer i : nodes)
				if(!tMap.containsKey(i))
					tMap.put(i, minWeight);

			List<TreeSearchResult> tSearch = maxLikelySearcher.searchTree(tMap, limit);
			for (TreeSearchResult t : tSearch)
				t.setWeight(t.getWeight() * wtree);
			tmpResult.addAll(tSearch);
		}

		return TreeUtil.mergeDupTrees(tmpResult);

	}

	@SneakyThrows
	private List<TreeSearchResult> searchLikelyTree(List<TreeSearchResult> candidates, Map<Integer, Double> hitMap, int limit) {
		try(PRCalcContainer container = new PRCalcContainer()){
			for (TreeSearchResult candidate : candidates) {
				// One mapper is registered per candidate tree, and the reducer combines their
				// outputs; Init() is called on the container before running() returns the reduced
				// list.
				container.registerMapper(new MaxLikelyExpansionMapper(candidate, hitMap, limit, maxLikelySearcher));
			}
			container.registerReducer(new MaxLikelyExpansionReducer());
			return container.Init().running();
		}
	}

	@Override
	public List<TreeSearchResult> searchTree(Collection<? extends String> keywords) {
		// Passing Integer.MAX_VALUE as the limit keeps every result.
		return searchTree(keywords, Integer.MAX_VALUE);
	}

	private Date startTime, endTime;

	@Override
	public List<TreeSearchResult> searchTree(Collection<? extends String> input, Collection<? extends String> wildcards, int limit) {
		List<TreeSearchResult> result = new ArrayList<>();

		Map<Integer, Double> hitMap = matcher.match(input, uids);

		// A null or empty hit map returns an empty list without running any tree search.
		if (hitMap==null || hitMap.size()==0) return result;

		// An explicit iterator is used so that nodes with no plain text, or whose plain text is
		// itself a wildcard, can be removed while the loop scans the map.
		for (Iterator<Integer> it = hitMap.keySet().iterator(); it.hasNext();) {
			Integer uid = it.next();
			String plainText = SubstitutionUtil.getPlainText(uid);
			if (plainText!=null && !wildcards.contains(plainText)) {
				// Boost nodes whose text appears joined to a wildcard in an input word
				for (String wildcard : wildcards) {
					String leftStr = new StringBuilder(plainText).append(wildcard).toString();
					String rightStr = new StringBuilder(String.valueOf(wildcard)).append(plainText).toString();
					for (String word : input) {
						if (word.contains(leftStr) || word.contains(rightStr)) {
							// The score is multiplied by 8 for each matching wildcard and word
							// pair, so boosts compound. For example, plain text "ab", wildcard "*"
							// and input word "ab*" contains "ab*", so 0.5 becomes 4.0, and a
							// second matching word raises it to 32.0.
							hitMap.put(uid, hitMap.get(uid)*8d);
						}
					}
				}
			} else {
				it.remove();
			}
		}
		result = searchTree(hitMap, limit);
		
		return result;
	}

	@Override
	public List<TreeSearchResult> searchTree(Collection<? extends String> input, int limit) {
		if (_DEBUG_1) startTime = new Date();

		Map<Integer, Double> hitMap = matcher.match(input, uids);

		if (_DEBUG_1) {
			endTime = new Date();
			System.out.println(String.format("[DEBUG-1] Hit: %d nodes, took %d millis", hitMap.size(), endTime.getTime()-startTime.getTime()));
		}

		// On this path the hits go straight to the tree search, with no wildcard filtering or
		// boosting.
		return searchTree(hitMap, limit);
	}

}
