package ai.simulate.localtree;

import ai.dao.asynchron.StructProbEntry;
import ai.utils.LinkedTree;
import ai.utils.NodeConverter;

import java.util.Collection;
import java.util.List;

/**
 * Interface for a local tree finder.
 */
public interface LocalTreeFinder<T> {

	/**
	 * Returns all the local trees of nodes and their expected Frequency
	 * 
	 * @param nodes
	 */
	public List<StructProbEntry> findTrees(List<? extends T> nodes);

	/**
	 * Returns all the local trees of nodes and their expected Frequency
	 * 
	 * @param nodes
	 * @param weights
	 */
	public List<StructProbEntry> findTrees(List<? extends T> nodes, List<Double> weights);

	/**
	 * Returns all local trees of nodes, using the given converter
	 * 
	 * @param nodes
	 * @param converter
	 */
	public Collection<LinkedTree> findTrees(List<? extends T> nodes, NodeConverter<T> converter);

	/**
	 * Gets the frequency for this tree
	 * 
	 * @param tree
	 */
	public double findFrequency(String tree);

}
