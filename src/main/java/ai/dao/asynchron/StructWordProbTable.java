package ai.dao.asynchron;

import ai.index.StructureDict;
import ai.index.unindex.impl.StructureDictEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored structures (see StructureDict) by the words they were learned from, with the
 * probability of each structure given its word list.
 */
public class StructWordProbTable {

	private final Map<List<Integer>, Double> wordTotals = new HashMap<>();

	public StructWordProbTable() {
		for (StructureDictEntry e : StructureDict.entries()) {
			wordTotals.merge(e.getWords(), e.getFreq(), Double::sum);
		}
	}

	/**
	 * A fresh entry for each structure whose words are all keys of words, at least one of them
	 * mapped to true. Its conditionalProb is its freq over the summed freq of the structures with the
	 * same word list; kid and words are set, encoding and node set are left to the caller.
	 */
	public List<StructProbEntry> lookupByWords(Map<Integer, Boolean> words) {
		List<StructProbEntry> result = new ArrayList<>();
		for (StructureDictEntry e : StructureDict.entries()) {
			if (!words.keySet().containsAll(e.getWords()) || e.getWords().stream().noneMatch(words::get)) {
				continue;
			}
			WordStructProbEntry w = new WordStructProbEntry();
			w.setKid(e.getKid());
			w.setWords(new ArrayList<>(e.getWords()));
			w.setConditionalProb(e.getFreq() / wordTotals.get(e.getWords()));
			result.add(w);
		}
		return result;
	}
}
