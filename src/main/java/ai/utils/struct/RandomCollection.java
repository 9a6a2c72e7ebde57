package ai.utils.struct;

import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Draws its items at random, with replacement, each in proportion to its weight. Items of no
 * positive weight are never drawn and not counted.
 * 
 * @param <E>
 */
public class RandomCollection<E> {

	/**
	 * Maps the running total of the weights to the item that ends there, with its own weight.
	 */
	private final NavigableMap<Double, Pair<Double, E>> items = new TreeMap<>();

	private double total = 0;

	public RandomCollection() {
	}

	public void add(double weight, E item) {
		if (!(weight > 0))
			return;
		total += weight;
		items.put(total, Pair.of(weight, item));
	}

	/**
	 * @return the weight and the item drawn
	 */
	public Pair<Double, E> next() {
		if (items.isEmpty())
			throw new NoSuchElementException("No item to draw");
		Map.Entry<Double, Pair<Double, E>> entry = items.higherEntry(ThreadLocalRandom.current().nextDouble() * total);
		return entry == null ? items.lastEntry().getValue() : entry.getValue();
	}

	public int size() {
		return items.size();
	}

	@Override
	public String toString() {
		return items.values().toString();
	}
}
