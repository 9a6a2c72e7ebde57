package ai.dao.asynchron;

import ai.index.StructureDict;
import ai.index.unindex.impl.StructureDictEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The frequencies of the stored structures (see StructureDict): by encoding, by kid and summed over
 * a node set.
 */
public class StructNodeFreqTable implements IndexedFrequencyTable<Double> {

	private final Map<String, Double> byEncoding = new HashMap<>();
	private final Map<Long, StructureDictEntry> byKid = new HashMap<>();
	private final Map<Set<Integer>, Double> byNodes = new HashMap<>();

	public StructNodeFreqTable() {
		for (StructureDictEntry e : StructureDict.entries()) {
			byEncoding.merge(e.getStructEncoding(), e.getFreq(), Double::sum);
			byKid.put(e.getKid(), e);
			byNodes.merge(e.getNodes(), e.getFreq(), Double::sum);
		}
	}

	@Override
	public Double getFrequency(String encoding) {
		return byEncoding.getOrDefault(encoding, 0d);
	}

	@Override
	public Double getFrequency(long idx) {
		StructureDictEntry e = byKid.get(idx);
		return e == null ? null : e.getFreq();
	}

	@Override
	public Map<Long, String> getByIdx(Collection<Long> idxs) {
		Map<Long, String> result = new HashMap<>();
		for (Long idx : idxs) {
			if (byKid.containsKey(idx)) {
				result.put(idx, byKid.get(idx).getStructEncoding());
			}
		}
		return result;
	}

	/**
	 * The summed frequency of the structures over exactly these nodes, in any order; 0 if none.
	 */
	public double getFreq(List<Integer> nodes) {
		return byNodes.getOrDefault(new HashSet<>(nodes), 0d);
	}
}
