/*
 * Extends a tree under construction by one directed edge as a single Monte Carlo step. getTarget
 * copies the sets of vertices that may become parents or children and updates them for the new
 * edge. It then copies the graph and inserts the edge, moving the root when the edge points into
 * it. Finally it calls addNewCandidates and returns a BuildTreeMonteCarloNode built from the
 * copies. getTarget reassigns prev to the copied graph, and addNewCandidates writes into the sets
 * held by the fields, not into the copies made at the start.
 */
package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.montecarlo.MonteCarloNode;
import ai.simulate.montecarlo.MonteCarloPath;

import edu.uci.ics.jung.algorithms.filters.FilterUtils;
import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.Pair;

public class BuildTreeMonteCarloPath implements MonteCarloPath {
	protected EdgeData newEdge;
	protected Pair<Integer, Integer> direction;
	protected ConcurrentMap<Integer, Collection<EdgeData>> edgeCache;
	protected Set<Integer> eligibleParents;
	protected Set<Integer> eligibleChilds;
	protected ClusterRankDAO dao;
	protected DirectedGraph<Integer, EdgeData> prev;
	protected Set<Integer> limit;
	protected Collection<Pair<Integer, Integer>> choices;
	protected int root;
	protected double jumpProb;

	public BuildTreeMonteCarloPath(int root, EdgeData newEdge,
			Pair<Integer, Integer> direction,
			ConcurrentMap<Integer, Collection<EdgeData>> edgeCache,
			Set<Integer> eligibleParents, Set<Integer> eligibleChilds, ClusterRankDAO dao,
			DirectedGraph<Integer, EdgeData> prev, Set<Integer> limit,
			Collection<Pair<Integer, Integer>> choices, double jumpProb) {
		this.newEdge = newEdge;
		this.direction = direction;
		this.edgeCache = edgeCache;
		this.eligibleParents = eligibleParents;
		this.eligibleChilds = eligibleChilds;
		this.dao = dao;
		this.prev = prev;
		this.jumpProb = jumpProb;
		this.choices = choices;
		this.limit = limit;
		this.root = root;
	}

	@Override
	public MonteCarloNode getSrc() {
		// This path keeps no source node, so callers always receive null here.
		return null;
	}

	public Pair<Integer, Integer> getDirection() {
		return direction;
	}

	public EdgeData getNewEdge() {
		return newEdge;
	}

	@Override
	public MonteCarloNode getTarget() {
		// The child end now has a parent, so it leaves the child set, and the parent end joins the
		// parent set; working on copies leaves the source node's sets untouched.
		Set<Integer> newParents = new HashSet<Integer>(eligibleParents);
		Set<Integer> newChilds = new HashSet<Integer>(eligibleChilds);
		newChilds.remove(direction.getRight());
		newParents.add(direction.getLeft());
		// prev is copied before the edge goes in, so the source node and its other paths keep their
		// graph; the returned node holds the copy.
		prev = FilterUtils.createInducedSubgraph(prev.getVertices(), prev);
		prev.addEdge(newEdge, direction.getLeft(), direction.getRight());
		int newRoot = root;
		// An edge that points into the current root puts a vertex above it, so that parent becomes
		// the root. For example, with root 5 and edge (3,5) the new root is 3.
		if (direction.getRight() == root) {
			newRoot = direction.getLeft();
		}
		// This runs after prev holds the copy with the new edge, so its vertex checks already see
		// both ends of that edge.
		addNewCandidates();
		return new BuildTreeMonteCarloNode(newRoot, prev, edgeCache,
				newParents, newChilds, limit, dao, jumpProb);
	}

	/**
	 * Each choice pair is read as (parent, child). When the parent is in the graph, the child
	 * becomes eligible if it is absent or has no incoming edge yet. When the child is in the
	 * graph, the parent becomes eligible. For example, with only 1->2 in the graph, (1,4) makes 4
	 * an eligible child and (7,2) makes 7 an eligible parent.
	 */
	protected void addNewCandidates() {
		// The loop walks a list copy of the choices, and this local variable shadows the field.
		List<Pair<Integer, Integer>> choices = new ArrayList<Pair<Integer, Integer>>(this.choices); 
		for(Pair<Integer, Integer> p : choices){
			// in the previous graph
			if(prev.containsVertex(p.getLeft())){
				// The right node must not have a parent yet
				if(prev.containsVertex(p.getRight())){
					if(prev.getInEdges(p.getRight()).size() == 0){
						eligibleChilds.add(p.getRight());
					}
				}
				// OR not be in the graph at all
				if(!prev.containsVertex(p.getRight())){
					eligibleChilds.add(p.getRight());
				}
			}
			if(prev.containsVertex(p.getRight())){
				eligibleParents.add(p.getLeft());
			}
		}
	}

}
