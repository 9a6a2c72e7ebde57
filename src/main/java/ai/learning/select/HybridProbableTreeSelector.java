package ai.learning.select;

import ai.calc.select.PairwiseStudentizedTResidSelector;
import ai.dao.asynchron.FrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.index.StructureDict;
import ai.index.unindex.impl.StructureDictEntry;
import ai.index.unindex.impl.UniHash;
import ai.keywords.SubstitutionUtil;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.EncodingTreeUtil;
import ai.learning.text.SubstitutionString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Selects the stored structures that a text most likely stands for. The text is substituted to
 * node uids, the stored structures over those uids are scored by the frequency table, and the ones
 * whose score stands out (a residual test at the threshold of the filter parameter) are kept.
 */
public class HybridProbableTreeSelector {

	private FrequencyTable<Double> freqTable;
	private FactorsDao dao;
	private UniHash uniHash;
	private ResidNodeFilterParam param;

	public HybridProbableTreeSelector(FrequencyTable<Double> freqTable, FactorsDao dao, UniHash uniHash, ResidNodeFilterParam param) {
		this.freqTable = freqTable;
		this.dao = dao;
		this.uniHash = uniHash;
		this.param = param;
	}

	/**
	 * One entry per input: its selected structures as node-tree encodings labelled by the nodes'
	 * plain texts, each with its frequency. An input over no stored structure gets an empty list.
	 */
	public Map<String, Collection<Pair<String, Double>>> filterWithScore(Collection<String> inputs) {
		StructureDict dict = new StructureDict();
		Map<String, Collection<Pair<String, Double>>> result = new HashMap<>();
		for (String input : inputs) {
			SubstitutionString s = SubstitutionUtil.substituteUID(Collections.singletonList(input)).get(0);
			List<Pair<String, Double>> scored = new ArrayList<>();
			for (Collection<StructureDictEntry> entries : dict.findByNodes(s.getSubstitutionWords().keySet()).values()) {
				for (StructureDictEntry e : entries) {
					scored.add(new ImmutablePair<>(e.getStructEncoding(), freqTable.getFrequency(e.getStructEncoding())));
				}
			}
			List<Pair<String, Double>> selected = new ArrayList<>();
			for (Pair<String, Double> p : new PairwiseStudentizedTResidSelector<String>(param.getThreshold()).select(scored)) {
				selected.add(new ImmutablePair<>(toPlainTextTree(EncodingTreeUtil.parseNodeTree(p.getLeft())).getEncoding(), p.getRight()));
			}
			result.put(input, selected);
		}
		return result;
	}

	/**
	 * The same tree with each uid label replaced by the node's plain text, where it has one.
	 */
	private static EncodingTree toPlainTextTree(EncodingTree tree) {
		List<EncodingTree> children = new ArrayList<>();
		for (EncodingTree c : tree.children()) {
			children.add(toPlainTextTree(c));
		}
		String text = SubstitutionUtil.getPlainText(Integer.parseInt(tree.getRoot()));
		return new EncodingTree(text == null ? tree.getRoot() : text, children);
	}
}
