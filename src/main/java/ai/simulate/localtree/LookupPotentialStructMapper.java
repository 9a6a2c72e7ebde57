/*
 * Proposes candidate tree structures for a phrase. The phrase's word uids look up stored
 * word-to-structure entries, and only the entries whose whole word list matches the phrase at the
 * greatest length survive. Each survivor is then rescored from the frequency tables and the
 * weight. Entries whose structure is missing, has a single node, or uses a node outside limit are
 * dropped. When nothing survives, random trees over the translated words are generated as equally
 * weighted backups, and the result is returned as an [idx, RandomCollection] pair.
 */
package ai.simulate.localtree;

import ai.core.matrix.LCS;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructProbEntry;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.asynchron.WordStructProbEntry;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.keywords.SubstitutionUtil;
import ai.learn.struct.EncodingTreeUtil;
import ai.learning.text.SubstitutionString;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;
import ai.utils.LinkedTree;
import ai.utils.TreeXmlUtil;
import ai.utils.joins.StructureUtil;
import ai.utils.struct.RandomCollection;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class LookupPotentialStructMapper extends BaseMapper implements IMapper {
	/**
	 * Each flag is switched on when the global debug level is at least its number, so level 3
	 * turns on flags 1 to 3.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	static {
		// set _DEBUG vars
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

	private static int _APPROACH_UID = 1;

	private StructWordProbTable wordTable;
	private StructNodeFreqTable nodeTable;
	private IndexedFrequencyTable<Double> freqTable;
	private SubstitutionString phrase;
	private Collection<Integer> limit;
	private double weight;
	private int idx;

	public LookupPotentialStructMapper(StructWordProbTable wordTable, StructNodeFreqTable nodeTable,
			IndexedFrequencyTable<Double> freqTable, SubstitutionString phrase, double weight, Collection<Integer> limit,
			int idx) {
		this.wordTable = wordTable;
		this.nodeTable = nodeTable;
		this.freqTable = freqTable;
		this.phrase = phrase;
		this.weight = weight;
		this.idx = idx;
		this.limit = limit;
	}

	public List<?> myMapping() {
		Map<Long, String> structs = new HashMap<Long, String>();
		List<Integer> uids = SubstitutionUtil.substitutedStringtoUidList(phrase);
		// Only uids that appear as keys in translate are flagged as must-include in the lookup
		// below; the same map later drives the backup structures.
		Map<Integer, Integer> translate = SubstitutionUtil.generateTranslator(uids, limit, _APPROACH_UID);

		Map<Integer, Boolean> lookupQuery = new HashMap<Integer, Boolean>();
		for (Integer w : uids) {
			lookupQuery.put(w, translate.containsKey(w));
		}

		if (_DEBUG_3) {
			System.out.println(String.format("[DEBUG-3] Found words: %s in: %s -- must_include: %s", uids,
					phrase.toFullString(), lookupQuery));
		}

		List<StructProbEntry> entries = wordTable.lookupByWords(lookupQuery);

		if (_DEBUG_3) {
			System.out.println("[DEBUG-3] Found matching word entries: " + entries);
		}

		// Keeps only the entries whose whole word list is matched against uids, and of those only
		// the longest ones; no match gives an empty list.
		Collection<StructProbEntry> trimmed = getMaxLengthLCSEntries(entries, uids);

		if (_DEBUG_2 && trimmed != null && trimmed.size() > 0) {
			System.out.println("[DEBUG-2] Found final matching words: " + trimmed);
		}

		// Kid ids are gathered first so that all structures come from freqTable in one batch call.
		Set<Long> kids = new HashSet<Long>();
		for (StructProbEntry e : trimmed) {
			WordStructProbEntry we = (WordStructProbEntry) e;
			kids.add(we.getKid());
		}

		// get all the structs
		if (!kids.isEmpty()) {
			structs.putAll(freqTable.getByIdx(kids));
		}

		// keep only structs whose nodes all lie within the limit
		RandomCollection<StructProbEntry> result = new RandomCollection<StructProbEntry>();

		// Removing through the iterator edits the list returned by getMaxLengthLCSEntries, so
		// afterwards trimmed holds only the kept entries.
		for (Iterator<StructProbEntry> trimmedIter = trimmed.iterator(); trimmedIter.hasNext();) {
			WordStructProbEntry e = (WordStructProbEntry) trimmedIter.next();
			Double freq = freqTable.getFrequency(e.getKid());
			String struct = structs.get(e.getKid());
			if (struct == null) {
				// missing/deleted for some reason
				if (_DEBUG_1) {
					System.out.println("[DEBUG-1] Missing kid: " + e.getKid());
				}
				trimmedIter.remove();
				continue;
			}
			List<Integer> nodes = EncodingTreeUtil.encoding2NodeList(struct);
			if (_DEBUG_4) {
				System.out.println("[DEBUG-4] Found nodes:" + nodes);
			}
			if (!limit.containsAll(nodes)) {
				// we don't support this structure
				trimmedIter.remove();
				continue;
			}
			// we skip trivial single node suggestions for now.
			if (nodes.size() == 1) {
				trimmedIter.remove();
				continue;
			}
			// Worked example: conditional prob 0.5, frequency 3, node frequency 12 and weight 2
			// give 0.5 * (3 / 12) * 2 = 0.25.
			double totalCount = nodeTable.getFreq(nodes);
			if (freq == null) {
				freq = (double) 0;
			}
			// The floor keeps the division finite when the node set has no recorded frequency; a
			// null frequency was already turned into 0, which makes the score 0.
			if (totalCount < 1e-7) {
				totalCount = 1e-7;
			}
			e.setConditionalProb(e.getConditionalProb() * (freq / totalCount) * weight);
			e.setNodeSet(nodes);
			e.setEncoding(struct);

			result.add(e.getConditionalProb(), e);
		}

		// generate backup structures.
		if (result.size() == 0) {
			result = generateBackupStructs(uids, translate);
			if (_DEBUG_3) {
				System.out.println("[DEBUG-3] Generated fallback structs: " + result);
			}
		}

		if (_DEBUG_3) {
			System.out.println("[DEBUG-3] result@LookupPotentialStructMapper.myMapping(): " + result);
		}

		return Arrays.asList(idx, result);
	}

	/**
	 * Collects the distinct translated values of the uids found in translate, plus the positions
	 * of the first and last such uid. For example, uids [7, 8, 9] with only 7 and 9 translated
	 * give first 0 and last 2, so every entry gets words [7, 8, 9]. With fewer than two distinct
	 * nodes no tree can be built and an empty collection is returned. Otherwise up to
	 * LOCAL_TREE_BACKUP_SAMPLE_COUNT random trees are drawn, and each is scored 1 / counts *
	 * weight, so all backups weigh the same.
	 */
	private RandomCollection<StructProbEntry> generateBackupStructs(List<Integer> uids,
			Map<Integer, Integer> translate) {
		RandomCollection<StructProbEntry> result = new RandomCollection<StructProbEntry>();
		int first = -1, last = 0, current = 0;

		Set<Integer> nodeSet = new HashSet<Integer>();
		for (Integer d : uids) {
			if (translate.containsKey(d)) {
				if (first == -1) {
					first = current;
				}
				last = current;
				nodeSet.add(translate.get(d));
			}
			current++;
		}

		if (nodeSet.size() < 2) {
			return result;
		}

		List<Integer> nodes = new ArrayList<Integer>(nodeSet);
		long counts = StructureUtil.getSubstitutedPerm(nodes.size());
		long sample = Math.min(counts, AiGlobalSim.LOCAL_TREE_BACKUP_SAMPLE_COUNT);
		double denom = counts;

		// Sorting happens before the loop, so every entry gets its node set in ascending order.
		Collections.sort(nodes);

		for (int i = 0; i < sample; ++i) {
			Tree<Integer, EdgeData> t = generateRandomTree(nodes);
			try {
				String encoding = TreeXmlUtil.tree2EncodingStructure(LinkedTree.asLinkedTree(t)).getEncoding();

				WordStructProbEntry e = new WordStructProbEntry();
				e.setConditionalProb(1. / denom * weight);
				e.setNodeSet(nodes);
				// negative status.
				e.setKid(AiGlobalSim.STRUCT_KID_BACKUP);
				e.setEncoding(encoding);
				e.setWords(new ArrayList<Integer>(uids.subList(first, last + 1)));

				result.add(e.getConditionalProb(), e);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	// root == parent and child is after. topological sorted.
	private Tree<Integer, EdgeData> generateRandomTree(List<Integer> nodes) {
		// Starts from a random root and repeatedly attaches one unplaced node under a randomly
		// chosen node that is already placed. As a result every edge runs from an earlier-placed
		// node to a later one, and the graph stays connected.
		Random rand = new Random();
		int rootIdx = rand.nextInt(nodes.size());
		int root = nodes.get(rootIdx);
		List<Integer> parents = new ArrayList<Integer>();
		List<Integer> selections = new ArrayList<Integer>(nodes);
		parents.add(root);
		selections.remove(rootIdx);

		DirectedGraph<Integer, EdgeData> g = new DirectedSparseGraph<Integer, EdgeData>();

		while (!selections.isEmpty()) {
			Set<Integer> filter = new HashSet<Integer>(selections);
			// Stops once the only value left is already placed, which can only happen when nodes
			// repeats a value; removing nextParent from filter likewise keeps a node from becoming
			// its own child.
			if (filter.size() == 1 && parents.contains(selections.get(0))) {
				break;
			}
			int nextParent = parents.get(rand.nextInt(parents.size()));
			filter.remove(nextParent);
			List<Integer> randomPicker = new ArrayList<Integer>(filter);
			int nextChild = randomPicker.get(rand.nextInt(randomPicker.size()));
			// Removing by the found position matters here: passing the int value directly would
			// call remove(int) and treat the value as an index.
			selections.remove(selections.indexOf(nextChild));
			parents.add(nextChild);
			g.addEdge(new EdgeData(-1, nextParent, nextChild, EdgeDirection.PARENT_TO_CHILD), nextParent, nextChild);
		}

		DelegateTree<Integer, EdgeData> tree = new DelegateTree<Integer, EdgeData>(g);
		tree.setRoot(root);
		return tree;
	}

	/**
	 * Buckets entries by the size of each full-length sequence LCS.lcs reports between the entry's
	 * words and uids, then returns the bucket with the largest key. For example, matches of sizes
	 * 2 and 3 return only the size-3 entries. An entry is added once per full-length sequence
	 * reported.
	 */
	private List<StructProbEntry> getMaxLengthLCSEntries(Collection<StructProbEntry> src, List<Integer> uids) {
		SortedMap<Integer, List<StructProbEntry>> resultTmp = new TreeMap<Integer, List<StructProbEntry>>();
		for (StructProbEntry e : src) {
			WordStructProbEntry ue = (WordStructProbEntry) e;
			if (_DEBUG_4) {
				System.out.println(
						String.format("[DEBUG-4] Checking incoming uids %s against uid entry %s", uids, ue.getWords()));
			}
			// An entry longer than uids cannot be matched in full, so it is skipped before calling
			// LCS.lcs.
			if (ue.getWords().size() > uids.size()) {
				if (_DEBUG_4) {
					System.out.println("[DEBUG-4] Word entry bigger than uids, skipping..." + ue.getWords());
				}
				continue;
			}
			Collection<List<Integer>> strings = LCS.lcs(ue.getWords(), uids, true);
			for (List<Integer> l : strings) {
				if (_DEBUG_4) {
					System.out.println(String.format("[DEBUG-4] Matching LCS %s against uids %s", l, uids));
				}
				// A sequence shorter than the entry's word list means some of its words went
				// unmatched.
				if (l.size() != ue.getWords().size()) {
					continue;
				}
				if (!resultTmp.containsKey(l.size())) {
					resultTmp.put(l.size(), new ArrayList<StructProbEntry>());
				}
				resultTmp.get(l.size()).add(ue);
			}
		}

		if (_DEBUG_4) {
			System.out.println("[DEBUG-4] Found candidates: " + resultTmp);
		}

		// With no match a new mutable list is returned, so the iterator removals in myMapping
		// still work.
		if (resultTmp.isEmpty()) {
			return new ArrayList<StructProbEntry>();
		} else {
			return resultTmp.get(resultTmp.lastKey());
		}
	}

}
