/*
 * Turns a list of weighted sentences into candidate local trees with conditional probabilities.
 * findTrees calls simulateTrees, which collects node ids from the sentences, keeps only those in
 * limit and builds one directed graph. When at least two ids remain, three passes raise edge
 * frequencies: consecutive ids, dictionary structures of adjacent sentence pairs, and Monte Carlo
 * walks from rank-weighted seeds. Trees are then derived from that graph. Every pass mutates the
 * same graph through adjustGraphEdge, so the order of the passes decides which factors multiply
 * which edges. translateLocalTrees then spreads the summed sentence weight over each tree.
 */
package ai.simulate.localtree;

import ai.dao.asynchron.EdgeStructProbEntry;
import ai.dao.asynchron.StructProbEntry;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.edge.impl.EdgeFinder;
import ai.index.StructureDict;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.unindex.impl.StructureDictEntry;
import ai.keywords.SubstitutionUtil;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;
import ai.learning.text.SubstitutionString;
import ai.simulate.AiGlobalSim;
import ai.simulate.graph.DelegationTreeFinder;
import ai.simulate.montecarlo.MonteCarloNode;
import ai.simulate.montecarlo.MonteCarloSimulator;
import ai.utils.TreeXmlUtil;
import ai.utils.joins.StructureUtil;
import ai.utils.struct.RandomCollection;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class StackingLocalTreeFinder extends BaseLocalTreeFinder {

	/**
	 * Cumulative switches set once at class load: a debug level of 3, for instance, turns on
	 * _DEBUG_1 to _DEBUG_3 and leaves 4 and 5 off.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;

	private static boolean _DEBUG_5 = false;

	/**
	 * Allowed node ids; simulateTrees drops every sentence id not in this collection before
	 * building the graph.
	 */
	private Collection<Integer> limit;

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
	 * dao goes into the inherited field and is later used both for seed ranks and by every Monte
	 * Carlo node.
	 */
	public StackingLocalTreeFinder(Collection<Integer> limit,
			ClusterRankDAO dao, MonteCarloSimulator sim) {
		super(sim);
		this.dao = dao;
		this.limit = limit;
	}

	/**
	 * The probability mass handed to translateLocalTrees is the plain sum of all weights, e.g.
	 * [0.5, 1.5] gives 2.0, which each tree then divides by its own denominator.
	 */
	@Override
	public List<StructProbEntry> findTrees(
			List<? extends SubstitutionString> sentences, List<Double> weights) {
		Collection<Tree<Integer, EdgeData>> trees = simulateTrees(sentences,
				weights);
		double weight = 0.0;
		for (Double w : weights) {
			weight += w;
		}
		return translateLocalTrees(trees, weight);
	}

	@Override
	public double findFrequency(String lookup) {
		throw new UnsupportedOperationException("UnSupport...To be finished!");
	}

	/**
	 * Returns an empty collection when fewer than two ids survive the limit filter; initGraph
	 * still runs first in that case.
	 */
	public Collection<Tree<Integer, EdgeData>> simulateTrees(
			List<? extends SubstitutionString> sentences, List<Double> weights) {
		Collection<Tree<Integer, EdgeData>> result = new ArrayList<Tree<Integer, EdgeData>>();
		List<Integer> nodes = new ArrayList<Integer>();
		// 1. Extract nodes
		for (SubstitutionString phrase : sentences) {
			// Ids keep sentence order and duplicates, and retainAll below preserves both;
			// enhanceWithRecur links neighbours in exactly this order.
			List<Integer> uids = SubstitutionUtil
					.substitutedStringtoUidList(phrase);
			nodes.addAll(uids);
		}
		nodes.retainAll(limit);
		// 2. Init the Graph with direct link weights
		DirectedGraph<Integer, EdgeData> superGraph = initGraph(nodes);
		if (nodes != null && nodes.size() >= 2) {
			superGraph = enhanceWithRecur(superGraph, nodes);
			// 3. Extract Structs
			Collection<StructProbEntry> structs = extractStructs(sentences,
					weights);
			if (structs != null && structs.size() > 0) {
				superGraph = enhanceWithRivet(superGraph, structs);
			}
			if (_DEBUG_3) {
				System.out.println(String.format(
						"[DEBUG-3] Extracted %d structs for %d sentences",
						structs.size(), sentences.size()));
			}
			// 4. Init the start nodes
			RandomCollection<Integer> startingSet = generateInitSeeds(nodes,
					AiGlobalSim.LOCAL_TREE_MAX_SAMPLE);
			// generateInitSeeds falls back to weight 1.0 for every node when no rank is positive,
			// so ranked and unranked inputs both reach the Monte Carlo step.
			if (startingSet != null && startingSet.size() > 0) {
				// 5. enhanceWithSeeds
				superGraph = enhanceWithSeeds(superGraph, startingSet, nodes);
			}
			// 6. generateLocalTrees
			result.addAll(generateLocalTrees(superGraph));
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Links each id to the next one in list order with a PARENT_TO_CHILD edge: ids [5, 7, 9] yield
	 * 5 to 7 and 7 to 9. Through adjustGraphEdge with factor 1.0, an existing edge keeps its freq
	 * and a missing one is added with freq 1.0.
	 */
	public DirectedGraph<Integer, EdgeData> enhanceWithRecur(
			DirectedGraph<Integer, EdgeData> graph, List<Integer> nodes) {
		DirectedGraph<Integer, EdgeData> result = graph;
		int counts = nodes.size();
		double freq = 1.0 / counts;

		for (int i = 0; i < counts - 1; i++) {
			int j = i + 1;
			int parentId = nodes.get(i);
			int childId = nodes.get(j);
			EdgeData tempEdge = new EdgeData(-1, parentId, childId,
					EdgeDirection.PARENT_TO_CHILD);
			tempEdge.set("freq", freq);
			tempEdge.set("parent_weight", 1);
			tempEdge.set("child_weight", 1);
			adjustGraphEdge(graph, tempEdge, 1.0);
		}
		return result;
	}

	/**
	 * Every struct must be an EdgeStructProbEntry, as extractStructs produces. The edges it names
	 * are boosted by 10240, so a graph edge of freq 0.5 becomes 5120 and an absent one enters at
	 * 10240.
	 */
	public DirectedGraph<Integer, EdgeData> enhanceWithRivet(
			DirectedGraph<Integer, EdgeData> graph,
			Collection<StructProbEntry> structs) {
		DirectedGraph<Integer, EdgeData> result = graph;

		for (StructProbEntry spe : structs) {
			EdgeStructProbEntry espe = (EdgeStructProbEntry) spe;
			Collection<EdgeData> edges = EdgeFinder.getEdgeData(espe.getEdges());
			for (EdgeData ed : edges) {
				adjustGraphEdge(graph, ed, 10240.0);
			}
		}
		return result;
	}

	/**
	 * Looks up graph edges matching ed's endpoints in the orientation its direction gives;
	 * BOTH_DIRECTION collects both orientations. Matches have their freq multiplied by factor in
	 * place. With no match, ed itself is stored as a new edge with freq equal to factor, so the
	 * caller's object becomes part of the graph and is mutated by later calls.
	 */
	public DirectedGraph<Integer, EdgeData> adjustGraphEdge(
			DirectedGraph<Integer, EdgeData> graph, EdgeData ed,
			double factor) {
		List<EdgeData> gedges = new ArrayList<EdgeData>();
		int parentId = ed.getParentId();
		int childId = ed.getChildId();
		EdgeDirection dir = ed.getDirection();
		Collection<EdgeData> es = null;
		switch (dir) {
		case PARENT_TO_CHILD:
			if ((es = graph.findEdgeSet(parentId, childId)) != null) {
				gedges.addAll(es);
			}
			break;
		case CHILD_TO_PARENT:
			if ((es = graph.findEdgeSet(childId, parentId)) != null) {
				gedges.addAll(es);
			}
			break;
		case BOTH_DIRECTION:
			if ((es = graph.findEdgeSet(childId, parentId)) != null) {
				gedges.addAll(es);
			}
			if ((es = graph.findEdgeSet(parentId, childId)) != null) {
				gedges.addAll(es);
			}
			break;
		default:
			break;
		}

		if (gedges != null && gedges.size() > 0) {
			for (EdgeData ged : gedges) {
				if (_DEBUG_2) {
					System.out.println("[DEBUG-2] Frequency : " + ged);
				}
				// Each matched edge must already carry a freq readable as Double.
				double freq = ged.get("freq", Double.class);
				ged.set("freq", freq * factor);
			}
		} else {
			// Start with 1.0 as base.
			ed.set("freq", 1.0 * factor);
			// The new edge always runs from parent to child, even when the data's direction is
			// CHILD_TO_PARENT.
			graph.addEdge(ed, ed.getParentId(), ed.getChildId());
		}
		return graph;
	}

	/**
	 * Builds the starting graph over the given ids from their direct weight values, merged by
	 * EdgeFinder.combineWeightMap and turned into a graph by DelegationTreeFinder.
	 */
	public DirectedGraph<Integer, EdgeData> initGraph(List<Integer> nodes) {
		Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> edges = EdgeFinder
				.getAllDirectWeightValues(nodes);
		Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> edgesNorm = EdgeFinder
				.combineWeightMap(edges);
		if (_DEBUG_2) {
			System.out
					.println(String.format(
							"[DEBUG-2] Created Weight Mapping of Size: %d",
							edgesNorm.size()));
		}
		// The graph is built from the combined weight map.
		return DelegationTreeFinder
				.weights2Graph(edgesNorm, nodes);
	}

	/**
	 * Slides over adjacent sentence pairs (0,1), (1,2) and so on. Each pair's ids are matched
	 * against a fresh StructureDict, and every dictionary hit yields one candidate per struct
	 * encoding. Candidates are then merged by encoding: weights are summed, while edges and node
	 * set come from the first candidate. Fewer than two sentences give an empty result, and
	 * weights must be at least as long as sentences.
	 */
	protected Collection<StructProbEntry> extractStructs(
			List<? extends SubstitutionString> sentences, List<Double> weights) {
		Set<StructProbEntry> result = new HashSet<StructProbEntry>();
		Map<String, Collection<StructProbEntry>> encodingMap = new HashMap<String, Collection<StructProbEntry>>();
		for (int current = 0; current < sentences.size() - 1; current++) {
			SubstitutionString stringH = sentences.get(current);
			Double weight = weights.get(current);
			SubstitutionString stringT = sentences.get(current + 1);
			// A pair's weight is the sum of both sentences' weights.
			weight = weight + weights.get(current + 1);
			List<Integer> uids = SubstitutionUtil
					.substitutedStringtoUidList(stringH);
			uids.addAll(SubstitutionUtil.substitutedStringtoUidList(stringT));
			StructureDict dict = new StructureDict();
			Map<Collection<Integer>, Collection<StructureDictEntry>> entries = dict
					.findByNodes(uids);
			for (Map.Entry<Collection<Integer>, Collection<StructureDictEntry>> entry : entries
					.entrySet()) {
				List<Integer> snodes = new ArrayList<Integer>(entry.getKey());
				// Each entry starts from the pair's weight. Weights 1+1 with 6 uids: a 4-node entry
				// gives 2*1.5/2 = 1.5, and so does a second 4-node entry.
				Double entryWeight = weight * (uids.size() * 1.0 / snodes.size());
				entryWeight = entryWeight / 2.0;
				for (StructureDictEntry sde : entry.getValue()) {
					String encoding = sde.getStructEncoding();
					EdgeStructProbEntry spe = new EdgeStructProbEntry(
							encoding, entryWeight);
					spe.setEdges(sde.getEdges()).setNodeSet(snodes);
					if (!encodingMap.containsKey(encoding)) {
						encodingMap.put(encoding,
								new ArrayList<StructProbEntry>());
					}
					encodingMap.get(encoding).add(spe);
				}
			}
		}
		for (Map.Entry<String, Collection<StructProbEntry>> entry : encodingMap
				.entrySet()) {
			String encoding = entry.getKey();
			Iterator<StructProbEntry> iter = entry.getValue().iterator();
			// Every list holds at least one entry, because a list is only created right before
			// adding to it.
			EdgeStructProbEntry spe = (EdgeStructProbEntry) iter.next();
			Double weight = spe.getConditionalProb();
			List<Integer> snodes = spe.getNodeSet();
			Collection<Integer> edges = spe.getEdges();
			while (iter.hasNext()) {
				spe = (EdgeStructProbEntry) iter.next();
				weight = weight + spe.getConditionalProb();
			}
			EdgeStructProbEntry nspe = new EdgeStructProbEntry(encoding, weight);
			nspe.setEdges(edges).setNodeSet(snodes);
			result.add(nspe);
		}
		return result;
	}

	/**
	 * Picks start nodes weighted by their dao rank, skipping ranks of zero or below. The break
	 * follows the increment, so up to amount+1 nodes are ranked: with amount 2 the third node is
	 * still ranked before the loop stops. If no rank is positive, every node, not just the ranked
	 * ones, gets weight 1.0. An IOException from the DAO is rethrown unchecked.
	 */
	protected RandomCollection<Integer> generateInitSeeds(List<Integer> nodes,
			int amount) {
		if (_DEBUG_3) {
			System.out.println("[DEBUG-3] Sample Size: " + amount);
		}
		RandomCollection<Integer> startPicker = new RandomCollection<Integer>();
		try {
			int count = 0;
			for (Integer i : nodes) {
				double weight = dao.findRankByNode(i);
				if (weight > 0) {
					startPicker.add(weight, i);
				}
				if (++count > amount) {
					break;
				}
			}
		} catch (IOException e) {
			if (_DEBUG_1) {
				System.out.println("[DEBUG-1]Error when getting node Rank: "
						+ e.getMessage());
			}
			throw new UncheckedIOException(e);
		}
		if (startPicker.size() == 0) {
			for (Integer i : nodes) {
				startPicker.add(1.0, i);
			}
			return startPicker;
		} else {
			return startPicker;
		}
	}

	/**
	 * Runs startingSet.size() times LOCAL_TEXT_SEARCH_AGENT_PER_NODE walkers and scales each edge
	 * they report by its count times 512, e.g. a count of 0.25 multiplies freq by 128. The limit
	 * parameter here is the caller's node list, not the field. An IOException can come only while
	 * creating walkers, before any edge is touched, so the graph is then returned unchanged.
	 */
	protected DirectedGraph<Integer, EdgeData> enhanceWithSeeds(
			DirectedGraph<Integer, EdgeData> graph,
			RandomCollection<Integer> startingSet, Collection<Integer> limit) {
		DirectedGraph<Integer, EdgeData> result = graph;
		try {
			if (_DEBUG_2) {
				System.out.println(String.format(
						"[DEBUG-2] Asssembling tree from %d startingSets",
						startingSet.size()));
			}
			Collection<MonteCarloNode> nodes = asMonteCarloNodes(startingSet,
					startingSet.size() * AiGlobalSim.LOCAL_TEXT_SEARCH_AGENT_PER_NODE, limit);
			Map<EdgeData, Double> counts = simulating(nodes, Integer.MAX_VALUE);
			if (_DEBUG_2) {
				System.out.println("[DEBUG-2] Found subtree counts: "
						+ counts.size());
			}
			
			for (Map.Entry<EdgeData, Double> count : counts
					.entrySet()) {
				EdgeData ed = count.getKey();
				Double factor = count.getValue() * 512.0;
				adjustGraphEdge(graph, ed, factor);
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Draws start ids from picker and wraps each in a StackingArticleMonteCarloNode with its own
	 * empty graph and its own copy of limit; all of them share one edge cache. The loop stops
	 * early once picker reports size 0.
	 */
	private Collection<MonteCarloNode> asMonteCarloNodes(
			RandomCollection<Integer> picker, int size, Collection<Integer> limit)
			throws IOException {
		Collection<MonteCarloNode> result = new ArrayList<MonteCarloNode>();
		ConcurrentMap<Integer, Collection<EdgeData>> edgeCache = new ConcurrentHashMap<Integer, Collection<EdgeData>>();
		for (int i = 0; i < size && picker.size() != 0; i++) {
			Pair<Double, Integer> next = picker.next();
			result.add(new StackingArticleMonteCarloNode(
					new DirectedSparseGraph<Integer, EdgeData>(), edgeCache,
					next.getRight(), new HashSet<Integer>(limit), dao));
		}
		return result;
	}

	/**
	 * Runs the walkers with Integer.MAX_VALUE as limit and turns the outcome into per-edge values
	 * through calculateEdgeProbs.
	 */
	private Map<EdgeData, Double> simulating(Collection<MonteCarloNode> dist,
			int limit) {
		return calculateEdgeProbs(simulateMonteCarlo(dist, limit));
	}

	protected Collection<Tree<Integer, EdgeData>> generateLocalTrees(
			DirectedGraph<Integer, EdgeData> graph) {
		return DelegationTreeFinder
				.treeMatrixDelegate(graph);
	}

	/**
	 * Each tree's probability is weight divided by StructureUtil.getSubstitutedPerm of its node
	 * count: weight 2.0 with a value of 6 gives about 0.333.
	 */
	protected List<StructProbEntry> translateLocalTrees(
			Collection<Tree<Integer, EdgeData>> trees, double weight) {
		List<StructProbEntry> result = new ArrayList<StructProbEntry>();
		for (Tree<Integer, EdgeData> tree : trees) {
			StructProbEntry e = new StructProbEntry();
			StructEncodingTree structTree = TreeXmlUtil
					.tree2EncodingStructure(tree);
			String encoding = structTree.getEncoding();
			e.setEncoding(encoding);
			List<Integer> nodes = EncodingTreeUtil.encoding2NodeList(encoding);
			e.setNodeSet(nodes);
			long denom = StructureUtil.getSubstitutedPerm(nodes.size());
			e.setConditionalProb((1.0 / denom) * weight);
			result.add(e);
		}
		return result;
	}
}
