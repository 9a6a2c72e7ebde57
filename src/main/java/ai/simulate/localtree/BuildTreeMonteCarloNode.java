/*
 * Grows a directed tree graph from one start vertex as a Monte Carlo node, where each getNeighbors
 * call offers weighted paths that each add one edge. Candidate paths come from the inherited
 * getNeighbors(-1); generatePaths and generateNextPaths override parent hooks that supply edges
 * and turn them into paths. Candidates are filtered against the graph, the optional vertex limit
 * and the tree rules, and with probability about jumpProb are replaced by a random edge that hangs
 * a parentless vertex under an eligible parent. The graph, edge cache, eligible sets, limit and
 * consideredPath list are handed by reference to every BuildTreeMonteCarloPath, so filtering and
 * pruning here change state those paths share. Equality and hashing depend only on the set of
 * edges.
 */
package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.edge.impl.EdgeFinder;
import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.montecarlo.MonteCarloPath;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class BuildTreeMonteCarloNode extends EdgeBasedMonteCarloNode {

    /**
     * Vertices that may still be attached as a child; filterPaths removes any that already has a
     * parent, and the set is shared with every path built here.
     */
    protected Set<Integer> eligibleChilds;
    
    /**
     * Vertices a random jump may pick as parent.
     */
    protected Set<Integer> eligibleParents;
    
    /**
     * Empty means no restriction; otherwise both ends of every accepted edge must be in it, and
     * the node stops offering paths once the graph holds as many vertices as it.
     */
    protected Set<Integer> limit;
    
    // Rank access object used to weight the candidate nodes
    protected ClusterRankDAO dao;
    
    /**
     * Directions accepted by filterPaths, handed to each path built here; cleared whenever the
     * node falls back to a random jump or runs out of paths.
     */
    protected Collection<Pair<Integer, Integer>> consideredPath;
    
    /**
     * The start vertex; chooseRandomPath never picks it as child, and filterPaths rejects edges
     * into it from a vertex already in the graph.
     */
    protected int root;
    
    /**
     * Chance of a random jump per getNeighbors call: a roll at or below it takes the random
     * branch, so 0.1 jumps about one call in ten.
     */
    protected double jumpProb;
    
    public BuildTreeMonteCarloNode(
            DirectedGraph<Integer, EdgeData> prev, 
            ConcurrentMap<Integer, Collection<EdgeData>> edgeCache, 
            int start, ClusterRankDAO dao, Set<Integer> limit, double jumpProb) {
        // The node distribution is built while parents are still empty and children hold only
        // start, so it carries start's rank once; start becomes a parent only afterwards.
        this(start, prev, edgeCache, new ArrayList<Integer>(), Arrays.asList(start), dao, limit, jumpProb);
        eligibleParents.add(start);
        prev.addVertex(start);
    }    
    


    protected BuildTreeMonteCarloNode(int root,
            DirectedGraph<Integer, EdgeData> prev, 
            ConcurrentMap<Integer, Collection<EdgeData>> edgeCache, 
            List<Integer> eligibleParents, List<Integer> eligibleChilds, ClusterRankDAO dao, Set<Integer> limit, double jumpProb) {
        // Copying into HashSets makes the sets mutable and detaches them from the caller's lists;
        // the fixed-size Arrays.asList from the public constructor would reject the removals done
        // later.
        this(root, prev, edgeCache, new HashSet<>(eligibleParents), new HashSet<>(eligibleChilds), limit, dao, jumpProb);
    }
    
    protected BuildTreeMonteCarloNode(int root,
            DirectedGraph<Integer, EdgeData> prev, 
            ConcurrentMap<Integer, Collection<EdgeData>> edgeCache, 
            Set<Integer> eligibleParents, 
            Set<Integer> eligibleChilds, Set<Integer> limit, ClusterRankDAO dao, double jumpProb) {        
        super(prev, generateNodeDist(eligibleParents, eligibleChilds, dao), edgeCache);
        this.eligibleChilds = eligibleChilds;
        this.eligibleParents = eligibleParents;
        this.dao = dao;
        this.jumpProb = jumpProb;
        this.limit = limit;
        this.consideredPath = new ArrayList<>();
        this.root = root;
    }    
    
    @Override
    public Collection<Pair<Double, MonteCarloPath>> getNeighbors(){
        
        // With a limit, reaching its size means every allowed vertex is in the graph, so no path
        // is offered.
        if(!limit.isEmpty() && getGraph().getVertexCount() == limit.size()) // full coverage
            return new HashSet<>();
        
        Random rand = new Random();
        double roll = rand.nextDouble();
        if(roll > jumpProb){
            
            // get the egde
            Pair<Integer, ? extends Collection<Pair<Double, MonteCarloPath>>> neighbors = super.getNeighbors(-1);
            
            // no vertexes on graph yet
            if(neighbors.getKey() == -1 && !canRandomize()) 
                return new HashSet<>();
            
            Collection<Pair<Double, MonteCarloPath>> c = new ArrayList<>(neighbors.getRight());
            c.addAll(getExtendedEdges(neighbors.getLeft()));
            c = filterPaths(c);
            int count = 0; // guard against an infinite loop
            // Each round drops the vertex whose paths all failed and asks again; the bound is
            // rechecked against the node collection as it shrinks, so the loop stops once
            // candidates run out. Extended edges are not re-added in these rounds.
            while(c.isEmpty() && count < getNodes().size()){
                // now invocate next round search
                pruneCandidate(neighbors.getKey());
                neighbors = super.getNeighbors(-1);
                c = neighbors.getRight();
                c = filterPaths(c);
                count ++;
            }
            
            // if there are no more paths to consider
            // then jump out
            if(c.isEmpty()){
                // The last chosen vertex is dropped too, then a random jump is tried; if
                // chooseRandomPath finds no child, the empty collection is returned.
                pruneCandidate(neighbors.getKey());
                if(canRandomize()){
                     this.consideredPath.clear();
                     Pair<Double, MonteCarloPath> p = new ImmutablePair<> (1d, chooseRandomPath());                                  
                     return p.getRight() == null ? c : Arrays.asList(p);
                } else {
                    this.consideredPath.clear();
                    return c;
                }
            } else {
                return c;
            }                             

        } else {
            this.consideredPath.clear();
            if(canRandomize()){
                 // A random jump carries weight 1; an empty result tells the caller there is
                 // nowhere to go.
                 Pair<Double, MonteCarloPath> p = new ImmutablePair<> (1d, chooseRandomPath());                                  
                 return p.getRight() == null ? new HashSet<>() : Arrays.asList(p);                 
            } else {
                // return empty
                return new HashSet<>();                                                              
            }
        }
        
    }
    
    @Override
    public Collection<EdgeData> generatePaths(int startingVertex){
        // Without a limit every edge of the vertex is a candidate; with one, the edge search is
        // given the limit.
        if(limit.isEmpty())
            return EdgeFinder.getAllEdgeData(startingVertex);
        else
            return EdgeFinder.generatePaths(startingVertex, limit);
    }
    
    /**
     * Hook for subclasses to add extra paths for the chosen vertex before filtering; returns none
     * here.
     */
    protected Collection<Pair<Double, MonteCarloPath>> getExtendedEdges(int node) {
        // nothing to do
        // protected for subclasses to override
        return new ArrayList<>();
    }

    public int getRoot() {
        return root;
    }

    /**
     * Returns the live list, so callers see and can change what filterPaths recorded.
     */
    protected Collection<Pair<Integer, Integer>> getConsideredPath() {
        return consideredPath;
    }    
    
    protected Set<Integer> getEligibleChilds(){
        return eligibleChilds;
    }
    
    protected Set<Integer> getEligibleParents(){
        return eligibleParents;
    }
    
    /**
     * Integer.valueOf makes sure the vertex id is removed as a value even if the collection is a
     * List.
     */
    private void pruneCandidate(int node){
        getNodes().remove(Integer.valueOf(node));
    }
    
    private Collection<Pair<Double, MonteCarloPath>> filterPaths(Collection<Pair<Double, MonteCarloPath>> c) {
        
        Collection<Pair<Double, MonteCarloPath>> results = new ArrayList<>();        
        DirectedGraph<Integer, EdgeData> graph = getGraph();
        for(Pair<Double, MonteCarloPath> p : c){
            BuildTreeMonteCarloPath path = (BuildTreeMonteCarloPath) p.getRight();
            Pair<Integer, Integer> ed = path.getDirection();
            // An edge is dropped if either end lies outside a non-empty limit, if neither end is
            // in the graph yet, or if the graph already has that edge.
            if(
                    // outside of the limit
                    (!limit.isEmpty() && 
                        (!limit.contains(ed.getLeft()) || !limit.contains(ed.getRight()))) ||
                    // not connected to the graph
                    (!graph.containsVertex(ed.getLeft()) && !graph.containsVertex(ed.getRight())) ||
                    // already exist
                    (graph.findEdge(ed.getLeft(), ed.getRight()) != null)
                    ){
                continue;                
            }
            
            // tree violation
            if(graph.containsVertex(ed.getRight()) && graph.getInEdges(ed.getRight()).size() != 0){
                // if the a node is a child
                // 1. can never choose as parent
                // 2. can never choose as child
                eligibleChilds.remove(ed.getRight());
                continue;
            }
            // An existing vertex may not become the root's parent.
            if(graph.containsVertex(ed.getLeft()) && ed.getRight() == root){ // root cannot have parents
                continue;
            }
            // Accepted directions go into the list shared with the paths.
            this.consideredPath.add(ed);
            results.add(p);
        }
        return results;
    }    
    
    /**
     * Call this only when canRandomize() holds. If no eligible child is in the graph without a
     * parent and apart from the root and the chosen parent, there is no random path: null.
     */
    private MonteCarloPath chooseRandomPath(){

        // rand.nextInt would throw on an empty parent set, which canRandomize rules out.
        Random rand = new Random();
        
        // choose parent
        // first start with parent
        int parentIdx = rand.nextInt(eligibleParents.size());
        // Picks a uniform position in an ordered copy of the set; the set's own iteration order
        // decides which id that is.
        int nid =  new ArrayList<>(eligibleParents).get(parentIdx);
        
        // limit the child
        List<Integer> possibleChilds = new ArrayList<>();
        DirectedGraph<Integer, EdgeData> graph = getGraph();
        // Children must already be in the graph with no parent, so a random jump links an existing
        // parentless vertex rather than adding a new one; excluding the root and the chosen parent
        // avoids a parent for the root and a self loop.
        for(Integer i : eligibleChilds)
            if(i != root && i != nid && graph.containsVertex(i) && graph.getInEdges(i).size() == 0) //anyone sans root
                possibleChilds.add(i);            
        if(possibleChilds.isEmpty())
            return null;
        
        int childIdx = rand.nextInt(possibleChilds.size());
        int childId = possibleChilds.get(childIdx);

        // The edge id -1 and the (parent, child) pair take the same form as in generateNextPaths,
        // and the path gets the same shared state.
        return new BuildTreeMonteCarloPath(root, new EdgeData(-1, nid, childId, EdgeDirection.PARENT_TO_CHILD), new ImmutablePair<Integer, Integer>(nid, childId), 
                getEdgeCache(), eligibleParents, eligibleChilds, dao, getGraph(), limit, consideredPath, jumpProb);
    
    }    
    
    /**
     * False when either set is empty or both hold the same ids; after the public constructor both
     * are {start}, so the first steps cannot jump.
     */
    private boolean canRandomize(){
        if(eligibleChilds.isEmpty() || 
                eligibleParents.isEmpty() || 
                eligibleChilds.equals(eligibleParents)) // may be a subtree
            return false;
        return true;
    }
    
    /**
     * Each parent's rank goes in first, then each child that is not also a parent, so a vertex in
     * both sets is counted once: parents {1} and children {1, 2} give ranks for 1 and 2 only. A
     * failed rank lookup leaves that vertex out.
     */
    private static Map<Integer, Double> generateNodeDist(
            Collection<Integer> eligibleParents, Collection<Integer> eligibleChilds, ClusterRankDAO dao){
        Map<Integer, Double> result = new HashMap<>();
        for(Integer i : eligibleParents)
            try {
                if(result.containsKey(i)){
                    result.put(i, result.get(i) + dao.findRankByNode(i));
                } else {
                    result.put(i, dao.findRankByNode(i));
                }                
            } catch (IOException e) {
                e.printStackTrace();
            }
        for(Integer i : eligibleChilds)
            if(eligibleParents.contains(i))
                continue;
            else
            {
                try {
                    if(result.containsKey(i)){
                        result.put(i, result.get(i) + dao.findRankByNode(i));
                    } else {
                        result.put(i, dao.findRankByNode(i));
                    }                
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        return result;
    }

    @Override
    protected Collection<Pair<Double, MonteCarloPath>> generateNextPaths(
            EdgeData e, int startingVertex) {
        Collection<Pair<Double, MonteCarloPath>> result = new ArrayList<>();
        MonteCarloPath path = null;
        double weight;
        // A vertex that is the edge's parent proposes the pair as stored, weighted by
        // parent_weight; one that is the child proposes the reversed pair (start, other end),
        // weighted by child_weight, so the start vertex takes the parent side in both cases. Self
        // loops yield no path.
        if (e.getParentId() == startingVertex) {
            
            // pick those with childs
            weight = e.get("parent_weight", Integer.class);
            if(e.getChildId() != startingVertex){
                path = new BuildTreeMonteCarloPath(root, e, new ImmutablePair<Integer, Integer>(e.getParentId(), e.getChildId()), 
                        getEdgeCache(), eligibleParents, eligibleChilds, this.dao ,this.getGraph(), this.limit, this.consideredPath, jumpProb);
                result.add(new ImmutablePair<Double, MonteCarloPath>(weight, path));
            }
        }

        if (e.getChildId() == startingVertex) {
            
            // pick those with parents
            weight = e.get("child_weight", Integer.class);
            if(e.getParentId() != startingVertex){
                path = new BuildTreeMonteCarloPath(root, e, new ImmutablePair<Integer, Integer>(e.getChildId(), e.getParentId()), 
                        getEdgeCache(), eligibleParents, eligibleChilds, this.dao ,this.getGraph(), this.limit, this.consideredPath, jumpProb);
                result.add(new ImmutablePair<Double, MonteCarloPath>(weight, path));
            }
        }
        return result;
    } 
    
    /**
     * Hashes the edge set, so nodes with the same edges in any order hash alike, consistent with
     * equals.
     */
    public int hashCode(){
        Collection<EdgeData> edges = new HashSet<>(this.getEdges());        
        return edges.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Besides the parent's own check and a class match, two nodes are equal only if their edge
        // sets match, regardless of edge order.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        BuildTreeMonteCarloNode other = (BuildTreeMonteCarloNode) obj;
        
            Collection<EdgeData> thisEdges = new HashSet<>(this.getEdges());
            Collection<EdgeData> otherEdges = new HashSet<>(other.getEdges());
            return thisEdges.equals(otherEdges);
    }    
    
}
