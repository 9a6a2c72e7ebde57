/*
 * Runs one random walk from the node given as parameter "initUID", taking at most "timeBound"
 * steps. At each step it passes the current node's non-zero-weighted paths to RandomCollection,
 * whose next() picks the move. Visits are recorded as a graph of MonteCarloNodeHit vertices joined
 * by Link edges, and a repeated transition raises its link count. The walk stops early when no
 * path has a non-zero weight. The node where the walk stops gets its termination count raised, and
 * the graph is returned as the only list element.
 */
package ai.simulate.montecarlo;

import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;
import ai.simulate.search.Link;
import ai.utils.struct.RandomCollection;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;

public class MonteCarloExplorerMapper extends BaseMapper implements IMapper {
	private static boolean _DEBUG_1 = false, _DEBUG_2 = false, _DEBUG_3 =false;
	private static boolean _DEBUG_4 = false, _DEBUG_5 = false;
	
	static{
		if(AiGlobalSim._DEBUG_LEVEL >= 5){ _DEBUG_5 = true; }
		if(AiGlobalSim._DEBUG_LEVEL >= 4){ _DEBUG_4 = true; }
		if(AiGlobalSim._DEBUG_LEVEL >= 3){ _DEBUG_3 = true; }
		if(AiGlobalSim._DEBUG_LEVEL >= 2){ _DEBUG_2 = true; }
		if(AiGlobalSim._DEBUG_LEVEL >= 1){ _DEBUG_1 = true; }
	}
	@Override
	public List<?> myMapping() {
		MonteCarloNode startingNode = 
				(MonteCarloNode) this.getParameters().get("initUID");
		// Must be an Integer; zero or a negative value means no step is taken and the walk ends at
		// the start node.
		int iterLimit = ((Integer) this.getParameters().get("timeBound")).intValue();
		
		Map<MonteCarloNode, MonteCarloNodeHit> hitTracker = new HashMap<>();
		MonteCarloNode current = startingNode;
		MonteCarloNodeHit startingHit = 
				new MonteCarloNodeHit(new AtomicInteger(1),new AtomicInteger(1), 
						new AtomicInteger(0), current);
		DirectedGraph<MonteCarloNodeHit, Link> graph = new DirectedSparseGraph<>();
		graph.addVertex(startingHit);
		// Revisits are recognised only when nodes compare equal under the node type's equals and
		// hashCode.
		hitTracker.put(current, startingHit);
		int currentIter = 0;
		// With iterLimit 3, the checks 0<3, 1<3 and 2<3 pass and 3<3 fails, so at most three steps
		// are taken.
		while(currentIter++ < iterLimit){
			Collection<Pair<Double, MonteCarloPath>> possibilities = null;
			// The timestamps are only used for the debug-5 timing line.
			Date neighborStart = new Date();
			possibilities = current.getNeighbors();
			Date neighborEnd = new Date();
			if(_DEBUG_5){
				System.out.println(String.format("[DEBUG-5] Finding neighbors took: %d milis", 
						neighborEnd.getTime()-neighborStart.getTime()));
			}
			Pair<Double, MonteCarloPath> pathPair = this.selectNext(possibilities);
			if(pathPair == null){
				// terminal node reached, random walk ended
				break;
			}
			MonteCarloPath path = pathPair.getRight();
			MonteCarloNode oldCurrent = current;
			current = path.getTarget();

			MonteCarloNodeHit newhit = hitTracker.get(current);
			// Always present, because every node that becomes current is put into hitTracker
			// first.
			MonteCarloNodeHit oldHit = hitTracker.get(oldCurrent);
			if(newhit == null){
				newhit = new MonteCarloNodeHit(new AtomicInteger(1),new AtomicInteger(0), 
						new AtomicInteger(0), current);
				hitTracker.put(current, newhit);
			}
			else{
				newhit.getHitCount().incrementAndGet();
			}
			// findEdge reuses the link already joining these two records, so a repeated transition
			// increments a count rather than adding a parallel edge.
			Link link = graph.findEdge(oldHit, newhit);
			if(link == null){
				link = new Link(oldCurrent, current, path);
				graph.addEdge(link, oldHit, newhit);
			}
			else{
				link.incrementCount();
			}
		}
		// current is the last node reached, whether the limit ran out or a dead end stopped the
		// walk; its record always exists.
		MonteCarloNodeHit hit = hitTracker.get(current);
		hit.getTermCount().incrementAndGet();
		return Arrays.asList(graph);
	}
	private Pair<Double, MonteCarloPath> selectNext(
			Collection<Pair<Double, MonteCarloPath>> possibilities){
		RandomCollection<MonteCarloPath> random = new RandomCollection<>();
		for(Pair<Double, MonteCarloPath> p: possibilities){
			// Unboxing the weight compares it numerically, so zero-weight paths are never
			// candidates.
			if(p.getLeft() == 0)
				continue;
			random.add(p.getLeft(), p.getRight());
		}
		// No usable path, including an empty neighbour collection, yields null, which ends the
		// walk.
		if(random.size() == 0){
			return null;
		}
		return random.next();
	}

}
