package ai.index;

import ai.dao.store.NodeRepository;
import ai.index.unindex.impl.StructureDictEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The learned structures of structs.txt in AI_DIRS[0], one a line: kid, encoding, freq, edge ids
 * (comma-separated) and word uids (comma-separated), separated by tabs. The file is read once on
 * first use and shared by every instance.
 */
public class StructureDict {

	private static class Store {
		static final List<StructureDictEntry> ENTRIES = load();
	}

	/**
	 * The structures whose nodes all lie in nodes, keyed by their node set.
	 */
	public Map<Collection<Integer>, Collection<StructureDictEntry>> findByNodes(Collection<Integer> nodes) {
		Set<Integer> within = new HashSet<>(nodes);
		Map<Collection<Integer>, Collection<StructureDictEntry>> result = new HashMap<>();
		for (StructureDictEntry e : entries()) {
			if (within.containsAll(e.getNodes())) {
				result.computeIfAbsent(e.getNodes(), k -> new ArrayList<>()).add(e);
			}
		}
		return result;
	}

	/**
	 * Every stored structure, in file order.
	 */
	public static List<StructureDictEntry> entries() {
		return Store.ENTRIES;
	}

	private static List<StructureDictEntry> load() {
		List<StructureDictEntry> result = new ArrayList<>();
		for (String[] f : NodeRepository.readRecords("structs.txt")) {
			result.add(new StructureDictEntry(Long.parseLong(f[0].trim()), f[1].trim(), Double.parseDouble(f[2].trim()),
					uids(f[3]), uids(f[4])));
		}
		return Collections.unmodifiableList(result);
	}

	private static List<Integer> uids(String field) {
		List<Integer> result = new ArrayList<>();
		for (String s : field.split(",")) {
			if (!s.isBlank()) {
				result.add(Integer.parseInt(s.trim()));
			}
		}
		return result;
	}
}
