/*
 * A walkable node whose neighbours are weighted outgoing paths.
 */
package ai.simulate.montecarlo;

import java.util.Collection;

import org.apache.commons.lang3.tuple.Pair;

public interface MonteCarloNode{
	public Collection<Pair<Double, MonteCarloPath>> getNeighbors();
}
