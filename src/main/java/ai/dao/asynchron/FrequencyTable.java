package ai.dao.asynchron;

/**
 * Frequencies of structures keyed by their uid encoding, e.g. "(3)((8))".
 *
 * @param <T> the frequency type
 */
public interface FrequencyTable<T> {

	/**
	 * The frequency of the structure with this encoding; 0 for an unknown one, never null.
	 */
	T getFrequency(String encoding);
}
