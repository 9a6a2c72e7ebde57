/*
 * Performs one random walk as a mapper. Starting from the given node, it moves up to limit times
 * to a neighbour picked by weight. It then returns a single hit record for the node where the walk
 * ended, keeping no record of the path taken.
 */
package ai.simulate.montecarlo;

import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;
import ai.utils.struct.RandomCollection;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;

/**
 * explorer mapper
 */
public class UntrackingMonteCarloExplorer extends BaseMapper implements IMapper {
	
	private MonteCarloNode node;
	
	private int limit;
	
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	static {
		if (AiGlobalSim._DEBUG_LEVEL >= 5) _DEBUG_5 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 4) _DEBUG_4 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 3) _DEBUG_3 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 2) _DEBUG_2 = true;
		if (AiGlobalSim._DEBUG_LEVEL >= 1) _DEBUG_1 = true;
	}
	
	public UntrackingMonteCarloExplorer(MonteCarloNode node, int limit) {
		super();
		this.node = node;
		this.limit = limit;
	}

	/**
	 * Execute Map-Reduce task
	 */
	public List<?> myMapping() {
		MonteCarloNode current = this.node;
		int currentIter = 0;
		// The post-increment allows at most limit steps: limit 3 runs the body with currentIter 0,
		// 1 and 2, and limit 0 or less returns the start node. The walk also ends early at a node
		// with no neighbour of non-zero weight.
		while (currentIter++ < limit) {
			Collection<Pair<Double, MonteCarloPath>> possibilities = null;
			possibilities = current.getNeighbors();
			if (_DEBUG_4) System.out.println("[DEBUG-4] Possibilities : " + possibilities.size());
			Pair<Double, MonteCarloPath> pathPair = selectNext(possibilities);
			if (pathPair == null) break;
			MonteCarloPath path = pathPair.getRight();
			current = path.getTarget();
		}
		MonteCarloNodeHit hit = new MonteCarloNodeHit(new AtomicInteger(1), new AtomicInteger(-1), new AtomicInteger(1), current);
		return Arrays.asList(new MonteCarloNodeHit[] { hit });
	}
	
	/**
	 * Builds a weighted selector from the neighbours, skipping those with weight exactly 0, and
	 * returns null when none remain so the walk stops.
	 */
	private Pair<Double, MonteCarloPath> selectNext(Collection<Pair<Double, MonteCarloPath>> possibilities) {
		RandomCollection<MonteCarloPath> random = new RandomCollection<>();
		for (Pair<Double, MonteCarloPath> p : possibilities) {
			if (p.getLeft().doubleValue() == 0) continue;
			random.add(p.getLeft(), p.getRight());
		}
		if (random.size()==0) return null;
		return random.next();
	}

}
