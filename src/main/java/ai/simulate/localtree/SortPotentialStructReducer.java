/*
 * Reassembles per-index results into one ordered list. Each input element is a two-item list
 * holding an Integer index and a RandomCollection, and that collection is stored at its index.
 * getResult hands back the list built by the latest myReducing call, or null before any call.
 */
package ai.simulate.localtree;

import ai.dao.asynchron.StructProbEntry;
import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;
import ai.simulate.AiGlobalSim;
import ai.utils.struct.RandomCollection;

import java.util.ArrayList;
import java.util.List;

public class SortPotentialStructReducer extends BaseReducer implements
		IReducer {

	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;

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

	private List<RandomCollection<StructProbEntry>> result;

	/**
	 * Only the single-argument overload does the work; this variant always throws.
	 */
	public void myReducing(String id, List<?> list, int priority) {
		// We wont do this one
		throw new UnsupportedOperationException();
	}

	/**
	 * The result has exactly as many slots as there are input elements, and each slot first holds
	 * an empty collection. Indices must lie in 0..size-1 or set throws. A repeated index keeps the
	 * last collection and leaves some other slot empty. For example, elements [1, a] and [0, b]
	 * give [b, a].
	 */
	@Override
	public void myReducing(List<?> list) {
		result = new ArrayList<RandomCollection<StructProbEntry>>();
		for (int i = 0; i < list.size(); i++) {
			result.add(new RandomCollection<StructProbEntry>());
		}
		for (Object element : list) {
			@SuppressWarnings("unchecked")
			List<Object> entryList = (List<Object>) element;
			int idx = (Integer) entryList.get(0);
			@SuppressWarnings("unchecked")
			RandomCollection<StructProbEntry> entry = (RandomCollection<StructProbEntry>) entryList
					.get(1);
			result.set(idx, entry);
		}
	}

	@Override
	public List<?> getResult() {
		return result;
	}

}
