package ai.index.unindex.impl;

import ai.dao.store.NodeRepository;
import ai.learn.struct.EncodingTreeUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The components of composite nodes, from unihash.txt in AI_DIRS[0], one node a line: uid and short
 * encoding, separated by a tab. A phrase node lists the nodes of its words, e.g. "(7)(9)". The file
 * is read once on first use and shared by every instance.
 */
public class UniHash {

	private static class Store {
		static final Map<Integer, UniHashEntry> ENTRIES = load();
	}

	/**
	 * Never null: a uid not listed has an empty entry.
	 */
	public UniHashEntry findByUid(int uid) {
		UniHashEntry entry = Store.ENTRIES.get(uid);
		return entry == null ? new UniHashEntry("") : entry;
	}

	/**
	 * Whether child is a component of parent.
	 */
	public boolean isComposited(int parent, int child) {
		return EncodingTreeUtil.encoding2NodeList(findByUid(parent).getShortEncoding()).contains(child);
	}

	private static Map<Integer, UniHashEntry> load() {
		Map<Integer, UniHashEntry> result = new HashMap<>();
		for (String[] f : NodeRepository.readRecords("unihash.txt")) {
			result.put(Integer.parseInt(f[0].trim()), new UniHashEntry(f[1].trim()));
		}
		return result;
	}
}
