/*
 * Finds the vertices that connect one boundary vertex back to the start set, using a step-bounded
 * depth-first search. The start set is a snapshot of the cache keys taken at construction. explore
 * fetches missing edges into the shared cache. It also records in the shared stepTracker the
 * largest step budget seen for each vertex, where Integer.MAX_VALUE marks a vertex already known
 * to reach the start set. Many mappers share the cache and the tracker concurrently, and myMapping
 * returns the found vertices as a list.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeFinder;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConstraintExpansionMapper extends BaseMapper implements IMapper {
	private ConcurrentMap<Integer, Collection<EdgeData>> cache;
	private ConcurrentMap<Integer, AtomicInteger> stepTracker;
	private Set<Integer> startSet;
	private Set<Integer> limit;
	private int vertex;
	private int maxStep;

	public ConstraintExpansionMapper(int vertex, ConcurrentMap<Integer, Collection<EdgeData>> cache,
	        ConcurrentMap<Integer, AtomicInteger> stepTracker, int maxStep, Set<Integer> limit) {
		this.vertex = vertex;
		this.cache = cache;
		this.stepTracker = stepTracker;
		this.maxStep = maxStep;
		this.limit = limit;
		// The keys are copied before explore adds entries to the cache, so vertices fetched later
		// never count as start vertices.
		this.startSet = new HashSet<>(cache.keySet());
	}

	public List<?> myMapping() {
		Set<Integer> result = new HashSet<>();
		// Each neighbour outside the start set is explored with one step spent. Because of the
		// short-circuit, the child is skipped once the parent succeeds, and the loop stops at the
		// first edge that leads back.
		for (EdgeData e : cache.get(vertex)) {
			if ((!startSet.contains(e.getParentId()) && explore(cache, e.getParentId(), limit, maxStep - 1, result))
			        || (!startSet.contains(e.getChildId()) && explore(cache, e.getChildId(), limit, maxStep - 1, result)))
				break;
		}
		return new ArrayList<>(result);
	}

	private boolean explore(ConcurrentMap<Integer, Collection<EdgeData>> cache, int vertex, Set<Integer> limit,
	        int maxStep, Set<Integer> result) {
		if (maxStep < 0)
			return false;

		// The first visit records its budget. Later visits compete with it through
		// continueExplore.
		stepTracker.putIfAbsent(vertex, new AtomicInteger(maxStep));

		if (!cache.containsKey(vertex)) {
			cache.putIfAbsent(vertex, EdgeFinder.generatePaths(vertex, limit));
		}

		// A visit goes deeper only if its budget is at least the largest budget any earlier visit
		// stored for this vertex.
		if (continueExplore(stepTracker.get(vertex), maxStep)) {
			for (EdgeData e : cache.get(vertex)) {
				// A direct neighbour in the start set marks the vertex with MAX_VALUE and ends the
				// visit at once.
				if (startSet.contains(e.getParentId()) || startSet.contains(e.getChildId())) {
					result.add(vertex);
					stepTracker.get(vertex).set(Integer.MAX_VALUE);
					return true;
				}

				// Unlike myMapping, both ends of every edge are explored and the loop keeps going
				// after a success, so every connecting vertex within range is collected.
				if (explore(cache, e.getParentId(), limit, maxStep - 1, result)) {
					stepTracker.get(vertex).set(Integer.MAX_VALUE);
					result.add(vertex);
				}
					
				if (explore(cache, e.getChildId(), limit, maxStep - 1, result)) {
					stepTracker.get(vertex).set(Integer.MAX_VALUE);
					result.add(vertex);
				}

			}
		} else {
			// A visit skipped for a smaller budget still counts when an earlier visit already
			// marked the vertex.
			if (stepTracker.get(vertex).get() == Integer.MAX_VALUE) {
				result.add(vertex);
				return true;
			}
		}

		// A vertex marked above, by this visit or another, reaches the start set.
		return stepTracker.get(vertex).get() == Integer.MAX_VALUE;
	}

	/**
	 * Atomically raises the stored budget to current when current is not lower. For example,
	 * stored 3 and current 2 returns false, while stored 2 and current 3 stores 3 and returns
	 * true. A lost compare-and-set is retried until another thread has stored a larger value. No
	 * budget exceeds MAX_VALUE, so a marked vertex is never explored again.
	 */
	private boolean continueExplore(AtomicInteger step, final int current) {
		int prevMax = step.get();
		if (current < prevMax)
			return false;

		do {
			if (step.compareAndSet(prevMax, current))
				return true;
			prevMax = step.get();
		} while (current >= prevMax);
		return false;
	}

}
