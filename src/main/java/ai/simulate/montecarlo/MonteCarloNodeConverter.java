/*
 * Converts an object of type T into a walkable MonteCarloNode.
 */
package ai.simulate.montecarlo;

public interface MonteCarloNodeConverter<T> {
	public MonteCarloNode convert(T object);
}
