package ai.simulate.search;

import ai.simulate.montecarlo.MonteCarloNode;
import ai.simulate.montecarlo.MonteCarloPath;

/**
 * A transition between two nodes of a hit graph, with the number of times it was taken. Links are
 * equal only to themselves.
 */
public class Link {

	private final MonteCarloNode src;

	private final MonteCarloNode target;

	private final MonteCarloPath path;

	/** The creation is the first transition. */
	private int count = 1;

	public Link(MonteCarloNode src, MonteCarloNode target, MonteCarloPath path) {
		this.src = src;
		this.target = target;
		this.path = path;
	}

	public MonteCarloNode getSrc() {
		return src;
	}

	public MonteCarloNode getTarget() {
		return target;
	}

	public int getCount() {
		return count;
	}

	public void incrementCount() {
		count++;
	}

	public void incrementCount(int n) {
		count += n;
	}
}
