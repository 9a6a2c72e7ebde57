/*
 * Pairs a found tree with its weight. The tree is fixed at construction, while setWeight changes
 * the weight and returns this for chaining.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;

import edu.uci.ics.jung.graph.Tree;

public class TreeSearchResult {
	private Tree<Integer, EdgeData> tree;
	private double weight;
	
	public TreeSearchResult(Tree<Integer, EdgeData> tree, double weight) {
		super();
		this.tree = tree;
		this.weight = weight;
	}
	
	public Tree<Integer, EdgeData> getTree() {
		return tree;
	}
	
	public double getWeight() {
		return weight;
	}
	
	public TreeSearchResult setWeight(double weight) {
		this.weight = weight;
		return this;
	}
}
