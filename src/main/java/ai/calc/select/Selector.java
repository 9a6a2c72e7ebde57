package ai.calc.select;

import java.util.Collection;

/**
 * Selects a subset of its input, as the same objects.
 */
public interface Selector<T> {

	Collection<T> select(Collection<T> input);
}
