package ai.dao.asynchron;

import java.util.Collection;
import java.util.Map;

/**
 * A frequency table whose structures also have ids (kids, from 1).
 *
 * @param <T> the frequency type
 */
public interface IndexedFrequencyTable<T> extends FrequencyTable<T> {

	/**
	 * The frequency of the structure with this id, or null for an unknown id.
	 */
	T getFrequency(long idx);

	/**
	 * The encodings of the known ids among idxs; unknown ids are left out.
	 */
	Map<Long, String> getByIdx(Collection<Long> idxs);
}
