package ai.simulate.montecarlo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the walks that reached a node: visits, starts there and walks that ended there. Hits are
 * equal only to themselves.
 */
public class MonteCarloNodeHit {

	private final AtomicInteger hitCount;

	private final AtomicInteger srcHit;

	private final AtomicInteger termCount;

	private final MonteCarloNode node;

	public MonteCarloNodeHit(AtomicInteger hitCount, AtomicInteger srcHit, AtomicInteger termCount, MonteCarloNode node) {
		this.hitCount = hitCount;
		this.srcHit = srcHit;
		this.termCount = termCount;
		this.node = node;
	}

	public AtomicInteger getHitCount() {
		return hitCount;
	}

	public AtomicInteger getSrcHit() {
		return srcHit;
	}

	public AtomicInteger getTermCount() {
		return termCount;
	}

	public MonteCarloNode getNode() {
		return node;
	}
}
