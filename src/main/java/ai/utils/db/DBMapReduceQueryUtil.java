package ai.utils.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DBMapReduceQueryUtil {

	private DBMapReduceQueryUtil() {
	}

	/** Maps each uid to its position in the list. */
	public static Map<Integer, Integer> uidRawIndexMap(List<Integer> uids) {
		Map<Integer, Integer> result = new HashMap<>();
		for (int i = 0; i < uids.size(); i++) {
			result.put(uids.get(i), i);
		}
		return result;
	}
}
