/*
 * Finds maximum-weight branchings (directed spanning trees) over integer vertices whose EdgeData
 * carry a "freq" weight, and splits such trees apart. maxBranchingEdges makes the graph strongly
 * connected, contracts it with meldable heaps of in-edges, groups the chosen in-edges by parent
 * id, then scores every candidate root in batched PRCalcContainer jobs and keeps the roots tied
 * for the top weight. subBranchingTree then turns each kept root into a DelegateTree by walking
 * that grouped edge map depth first. refineStronglyConnected, disconnectGraph and
 * disconnectFinalTree are separate steps built on the same container pattern or on threshold cuts.
 * The debug flags and timing fields are static and shared by every call.
 */
package ai.simulate.graph;

import ai.edge.impl.EdgeData;
import ai.mr.IMapper;
import ai.mr.IRContainer;
import ai.mr.container.PRCalcContainer;
import ai.simulate.AiGlobalSim;
import ai.simulate.montecarlo.CreateStronglyConnectedReducer;
import ai.simulate.montecarlo.DisconnectGraphMapper;
import ai.simulate.montecarlo.DisconnectGraphReducer;
import ai.simulate.montecarlo.FindBestTreeReducer;
import ai.simulate.montecarlo.RefineStronglyConnectedMapper;
import ai.utils.MonitorUtils;
import ai.utils.struct.MeldableHeap;

import edu.uci.ics.jung.algorithms.shortestpath.UnweightedShortestPath;
import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class MaxSpanningTreeFinder 
{
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	/**
	 * The flags are cumulative: a debug level of 3 turns on levels 1, 2 and 3 but not 4 or 5.
	 */
	static
	{
		if(AiGlobalSim._DEBUG_LEVEL >= 5) _DEBUG_5 = true;
		if(AiGlobalSim._DEBUG_LEVEL >= 4) _DEBUG_4 = true;
		if(AiGlobalSim._DEBUG_LEVEL >= 3) _DEBUG_3 = true;
		if(AiGlobalSim._DEBUG_LEVEL >= 2) _DEBUG_2 = true;
		if(AiGlobalSim._DEBUG_LEVEL >= 1) _DEBUG_1 = true;
	}
	
	/**
	 * Orders edges by weight, highest first, so the min-first MeldableHeap yields the heaviest
	 * in-edge.
	 */
	private static class LessThanLinkComparator implements Comparator<EdgeData>
	{
		/**
		 * This is the same map that contract keeps filling, so weights are worked out at
		 * comparison time from the current increments, including those of super-vertices added
		 * after the comparator was built.
		 */
		private Map<Integer, ContractingVertex> vertices;
		
		public LessThanLinkComparator (Map<Integer, ContractingVertex> vertices) 
		{
			this.vertices = vertices;
		}
	
		@Override
		public int compare(EdgeData o1, EdgeData o2) 
		{
			return Double.compare(weight(o2), weight(o1));
		}
		
		/**
		 * An edge's weight is its freq plus the increments of its child vertex and of each
		 * contracted vertex above it.
		 */
		private double weight(EdgeData edge)
		{
			double plain = edge.get("freq", Double.class);			
			
			double adjSum = 0;
			for(ContractingVertex v = vertices.get(edge.getChildId()); v != null; v = v.getParent())
			{
				adjSum += v.getIncrement();
			}
			
			return plain + adjSum;
		}
	}
	
	/**
	 * Sorts pairs by their double value, largest first, so the best-scoring roots come to the
	 * front.
	 */
	static class TreeSortComparator implements Comparator<Pair<Integer, Double>>
	{
		@Override
		public int compare(Pair<Integer, Double> o1, Pair<Integer, Double> o2) 
		{
			return -1 * Double.compare(o1.getRight(), o2.getRight());
		}
	}
	
	/**
	 * Every vertex of the source graph is a candidate root.
	 */
	public Collection<Tree<Integer, EdgeData>> maxBranchingTree(DirectedGraph<Integer, EdgeData> srcGraph)
	{
		return maxBranchingTree(srcGraph, new HashSet<Integer>(srcGraph.getVertices()));
	}
	
	/**
	 * Chains the two phases: the chosen roots and the grouped edge map from maxBranchingEdges go
	 * straight into the tree extraction.
	 */
	public Collection<Tree<Integer, EdgeData>> maxBranchingTree(DirectedGraph<Integer, EdgeData> srcGraph,
			Set<Integer> roots)
	{
		Pair<Set<Integer>, Map<Integer, Collection<EdgeData>>> edgeBuffer = 
				maxBranchingEdges(srcGraph, roots);
		
		return subBranchingTree(srcGraph, edgeBuffer.getKey(), edgeBuffer.getRight());
	}
	
	/**
	 * Returns the roots whose trees tie for the top weight, together with the parent-id-to-edges
	 * map from which those trees are later expanded.
	 */
	public Pair<Set<Integer>, Map<Integer, Collection<EdgeData>>> maxBranchingEdges(DirectedGraph<Integer, EdgeData> srcGraph,
			Set<Integer> roots)
	{
		if(_DEBUG_3) System.out.println("[DEBUG-3] 3.5 -- Coming into maxBranchingEdges("+roots+")");
		
		Pair<Map<Integer, ContractingVertex>, Map<Integer, Collection<EdgeData>>> verticesAndEdges =
				enhanceBranchingTree(srcGraph, roots);
		Map<Integer, ContractingVertex> vertices = verticesAndEdges.getLeft();
		Map<Integer, Collection<EdgeData>> edges = verticesAndEdges.getRight();
		
		Set<Integer> bests = bestBranchingTree(srcGraph, roots, vertices, edges);
		
		return new ImmutablePair<Set<Integer>, Map<Integer, Collection<EdgeData>>>(bests, edges);
	}
	
	/**
	 * Unlike maxBranchingTree, this uses every out-edge of the source graph as the adjacency map,
	 * so each result is a depth-first spanning tree of what the root reaches, not a maximum-weight
	 * one.
	 */
	public Collection<Tree<Integer, EdgeData>> allBranchingTree(DirectedGraph<Integer, EdgeData> srcGraph, 
	        Collection<Integer> roots)
	{
	    if(_DEBUG_3) { System.out.println("[DEBUG-3] 2.2 -- Coming into allBranchingTree("+roots+")"); MonitorUtils.printVM("[DEBUG-3] 2.2 -- allBranchingTree()"); }
	    
	    Map<Integer, Collection<EdgeData>> edges = new HashMap<>();
	    Collection<Integer> vertices = srcGraph.getVertices();
	    
	    for(Integer i : vertices)
        {
            edges.put(i, srcGraph.getOutEdges(i));
        }
	    
	    if(_DEBUG_5) System.out.println("[DEBUG-5] Vertices # : "+vertices.size()+" Edges # : "+edges.size());
	    
	    return subBranchingTree(srcGraph, roots, edges);
	}
	
	/**
	 * Returns the contracted vertices (original ids plus negative super-vertex ids) and, keyed by
	 * parent id, the in-edge each of them chose.
	 */
	private Pair<Map<Integer, ContractingVertex>, Map<Integer, Collection<EdgeData>>> enhanceBranchingTree(DirectedGraph<Integer, EdgeData> srcGraph,
			Set<Integer> roots)
	{
		if(_DEBUG_3) { System.out.println("[DEBUG-3] 3.6 -- Coming into enhanceBranchingTree("+roots+")"); _TIME_START = new Date(); }
		
		DirectedGraph<Integer, EdgeData> superGraph = DelegationTreeFinder.enhanceStronglyConnected(srcGraph);
		
		if(_DEBUG_3) { _TIME_END = new Date(); System.out.println(String.format("[DEBUG-3] Strongly Connect Took: %d milis", _TIME_END.getTime() - _TIME_START.getTime())); _TIME_START = new Date(); }
		
		SortedMap<Integer, ContractingVertex> vertices = contract(superGraph);
		
		if(_DEBUG_3) { _TIME_END = new Date(); System.out.println(String.format("[DEBUG-3] Contract took: %d milis", _TIME_END.getTime() - _TIME_START.getTime())); }
		
		if(_DEBUG_1) System.out.println(String.format("[DEBUG-1] Strongly Connected Has %d nodes", 
		        superGraph.getVertexCount()));
		
		Map<Integer, Collection<EdgeData>> edges = new HashMap<>();
		// A real vertex can be the child of more than one listed edge, because a super-vertex's
		// in-edge also points at a real vertex inside its cycle; expand keeps only the first edge
		// that reaches each child.
		for(Integer id : vertices.keySet())
		{
			ContractingVertex v = vertices.get(id);
			EdgeData inEdge = v.getInEdge();
			
			if(inEdge != null)
			{
				if(!edges.containsKey(inEdge.getParentId()))
				{
					edges.put(inEdge.getParentId(), new ArrayList<EdgeData>());
				}
				
				edges.get(inEdge.getParentId()).add(inEdge);
			}
		}
		
		return new ImmutablePair<Map<Integer,ContractingVertex>, Map<Integer,Collection<EdgeData>>>
			(vertices, edges);
	}
	
	/**
	 * Roots are cut into batches; each batch gets its own container with one ExpandRootMapper per
	 * root, all sharing the source graph, contracted vertices and edge map, and a single
	 * FindBestTreeReducer whose (root, weight) pairs are gathered across batches.
	 */
	@SneakyThrows
	private Set<Integer> bestBranchingTree(DirectedGraph<Integer, EdgeData> srcGraph, Set<Integer> roots,
			Map<Integer, ContractingVertex> vertices, Map<Integer, Collection<EdgeData>> edges)
	{
		Set<Integer> bests = new HashSet<>();
				
		if(_DEBUG_3) _TIME_START = new Date();
		
		//SET THE ROOTS PER WORKER HERE..
        long totalNodeCount = (long)roots.size() * srcGraph.getVertexCount();
        double batchCount = Math.ceil(totalNodeCount/AiGlobalSim.CLUSTER_RANK_BATCH_COEFFICIENT); //at most about 12M root-vertex pairs per batch
        // Example: 10 roots and a batchCount of 3 give batchSize ceil(10/3.0) = 4 and batches of
        // 4, 4 and 2 roots. With no roots batchCount is 0, no batch is built and the result set is
        // empty.
        int batchSize = (int)Math.ceil(roots.size()/batchCount);
        
        List<Set<Integer>> rootBatches = new ArrayList<>();
        List<Integer> rootList = new ArrayList<>(roots);
        // The base check stops early when rounding up the batch size uses up the roots before
        // batchCount batches are made.
        for(int i = 0; i < (int)batchCount; i++)
        {
            int base = i * batchSize;
            if(base >= rootList.size()) break;
            int ceiling = base+batchSize;
            ceiling = Math.min(ceiling, rootList.size());
            List<Integer> currentBatch = rootList.subList(base, ceiling);
            rootBatches.add(new HashSet<>(currentBatch));
        }
        
        if(_DEBUG_3) System.out.println(String.format("[DEBUG-3] Splitting %d roots into %d batches, each with %d roots", 
                roots.size(), rootBatches.size(), batchSize));
		
		List<Pair<Integer, Double>> tempResults = new ArrayList<>();
		for(Set<Integer> batch : rootBatches)
		{
    		// The container is closed after each batch, before the next batch's container is
    		// opened.
    		try (PRCalcContainer container = new PRCalcContainer())
    		{
    			for(Integer currentRoot : batch)
    			{
    				IMapper mapper = new ExpandRootMapper();
    				Map<String, Object> param = new HashMap<>();
    				param.put("currentRoot", currentRoot);
    				param.put("sourceGraph", srcGraph);
    				param.put("compactedGraph", vertices);
    				param.put("associationMatrix", edges);
    				
    				mapper.setParameters(param);
    				container.registerMapper(mapper);
    			}
    			
    			Map<String, Object> reducerParam = new HashMap<>();
    			container.registReducer(FindBestTreeReducer.class.getCanonicalName(), 1, reducerParam);
    			
    			tempResults.addAll(container.Init().running());
    		}
		}
		
		// determineBestTreeCutoff sorts tempResults in place before subList is taken, so the
		// prefix kept is the highest-weight one.
		if(!tempResults.isEmpty()) tempResults = tempResults.subList(0, determineBestTreeCutoff(tempResults));
		for(Pair<Integer, Double> t : tempResults)
		{
			if(_DEBUG_3) System.out.println(String.format("[DEBUG-3] Found best tree at root %d, with weight %f",
			        t.getKey(), t.getValue()));
			bests.add(t.getKey());
		}
		
		if(_DEBUG_3) 
		{
			_TIME_END = new Date(); 
			System.out.println(String.format("[DEBUG-3] Expand Took %d milis", _TIME_END.getTime() - _TIME_START.getTime())); 
		}
		
		return bests;
	}
	
	/**
	 * Sorts the list in place, heaviest first, and returns how many leading entries lie within
	 * 0.001 of the top weight. Example: weights 5.0, 4.9995, 3.0 give a cutoff of 2. An empty list
	 * gives 0.
	 */
	public static int determineBestTreeCutoff(List<Pair<Integer, Double>> list)
	{
	    if(list.isEmpty()) return 0;
	    Collections.sort(list, new TreeSortComparator());
	    
	    double maxWeight = list.get(0).getValue();
	    int cutoff = 0;
	    for(int i = 0; i < list.size(); i++)
	    {
	        double weight = list.get(i).getValue();
	        // After the descending sort the near-ties form a prefix, so the last match gives the
	        // prefix length.
	        if(Math.abs(weight - maxWeight) < 0.001)
	        {
	            cutoff = i + 1;
	        }
	    }
	    
	    return cutoff;
	}
	
	/**
	 * Builds one tree per given root, in the order the roots are iterated, all read from the same
	 * edge map.
	 */
	private Collection<Tree<Integer, EdgeData>> subBranchingTree(DirectedGraph<Integer, EdgeData> srcGraph, 
			Collection<Integer> roots, Map<Integer, Collection<EdgeData>> edges)
	{
		if(_DEBUG_3) System.out.println("[DEBUG-3] 3.2 -- Coming into subBranchingTree("+roots+")");
		
		Collection<Tree<Integer, EdgeData>> result = new ArrayList<>();
		for(Integer best : roots)
		{
			Tree<Integer, EdgeData> rawTree = extractFinalTree(srcGraph, 
					edges, best);
			
			result.add(rawTree);
		}
		
		if(_DEBUG_3) System.out.println(String.format("[DEBUG-3] Finalized subBranchingTree with trees # : %d", result.size()));
		
		return result;
	}
	
	/**
	 * Edges are cut into chunks of STRONGLY_CONNECTED_BATCH_SIZE, one mapper per chunk, and a
	 * single reducer merges the mappers' output into one graph.
	 */
	@SneakyThrows
	public DirectedGraph<Integer, EdgeData> refineStronglyConnected(DirectedGraph<Integer, EdgeData> graph)
	{
		try (PRCalcContainer container = new PRCalcContainer())
		{
			List<EdgeData> edges = new ArrayList<>(graph.getEdges());
			
			for(int i = 0; i < edges.size(); i+=AiGlobalSim.STRONGLY_CONNECTED_BATCH_SIZE)
			{
			    int end = i + AiGlobalSim.STRONGLY_CONNECTED_BATCH_SIZE;
			    end = Math.min(end, edges.size());
				IMapper mapper = new RefineStronglyConnectedMapper(edges.subList(i, end), graph);
				container.registerMapper(mapper);
			}
			
			container.registerReducer(new CreateStronglyConnectedReducer());
			
			// Only the first reducer output is read; it is cast to the graph type without a check.
			DirectedGraph<Integer, EdgeData> resultGraph = (DirectedGraph<Integer, EdgeData>)container.Init().running().get(0);
			
			// Runs a breadth-first distance check from every vertex to every other one, so its
			// cost grows with the square of the vertex count.
			if(_DEBUG_1)
			{
				UnweightedShortestPath<Integer, EdgeData> paths = new UnweightedShortestPath<>(resultGraph);
				for (Integer i : resultGraph.getVertices()) 
				{
					for (Integer j : resultGraph.getVertices()) 
					{
						Number dist = paths.getDistance(i, j);
						if(dist == null) System.out.println("[DEBUG-5] "+String.format("Not reachable: %d -> %d", i, j));
					}
				}
			}
			return resultGraph;
		}
	}
	
	/**
	 * Returns one subgraph per root. No roots yields an empty map; a single root gets the whole
	 * supergraph without running any mapper.
	 */
	@SneakyThrows
	public Map<Integer, DirectedGraph<Integer, EdgeData>> disconnectGraph(Collection<Integer> roots, DirectedGraph<Integer, EdgeData> supergraph)
	{
		if(_DEBUG_3) System.out.println("[DEBUG-3] Original roots # @disconnectGraph : "+roots.size());
		
		Map<Integer, DirectedGraph<Integer, EdgeData>> result = new HashMap<>();
		//PRE-HANDLE TRIVIAL CASES HERE!
		if(roots.size() == 0) return result;
		else if(roots.size() == 1)
		{
			result.put(roots.iterator().next(), supergraph);
			return result;
		}
		
		int batchSize = AiGlobalSim.CLUSTER_DISCONNCT_BATCH_SIZE;
		// Rounds up. Example: 25 roots with a batch size of 10 give 2 full batches plus 1, so 3
		// batches of 10, 10 and 5 roots.
		int batchCount = roots.size()/batchSize;
		if(roots.size()%batchSize != 0) batchCount++;
		
		List<Set<Integer>> rootBatches = new ArrayList<>();
		List<Integer> rootList = new ArrayList<>(roots);
		for(int i = 0; i < batchCount; i++)
		{
			int base = i * batchSize;
			if(base >= rootList.size()) break;
			int ceiling = base+batchSize;
			ceiling = Math.min(ceiling, rootList.size());
			List<Integer> currentBatch = rootList.subList(base, ceiling);
			rootBatches.add(new HashSet<>(currentBatch));
		}
		
		if(_DEBUG_3)
		{
			System.out.println(String.format("[DEBUG-3] @disconnectGraph -- Splitting %d roots into %d batches, each with %d roots", 
					roots.size(), rootBatches.size(), batchSize));
			
			_DEBUG_COUNT = 0;
		}
					
		for(Set<Integer> batch : rootBatches)
		{
		    if(_DEBUG_5) { if(_DEBUG_COUNT++ > 0) MonitorUtils.printVM("[DEBUG-5] Batch # @ disconnectGraph() : "+(_DEBUG_COUNT-1)); }
		    
    		try (PRCalcContainer container = new PRCalcContainer())
    		{
    			for(Integer i : batch)
    			{
    				container.registerMapper(new DisconnectGraphMapper(i, supergraph));
    			}
    			
    			container.registerReducer(new DisconnectGraphReducer());

    			// Results of all batches are merged into one map; a root appearing in a later
    			// batch replaces its earlier entry.
    			result.putAll((Map<Integer, DirectedGraph<Integer, EdgeData>>) container.Init().running().get(0));
    		}
		}
		
		return result;
	}
	
	/**
	 * Contraction for maximum branchings: starting from the first vertex, it repeatedly takes the
	 * heaviest in-edge of the current vertex, follows it back to its source's topmost
	 * super-vertex, and when that source already has an in-edge the path has closed a cycle, which
	 * is folded into a new super-vertex whose heap melds the heaps of the folded vertices.
	 */
	private SortedMap<Integer, ContractingVertex> contract(DirectedGraph<Integer, EdgeData> graph)
	{
		SortedMap<Integer, ContractingVertex> vertices = new TreeMap<>();
		Map<Integer, MeldableHeap<EdgeData>> queues = new HashMap<>(); 
		Map<Integer, ContractingVertex> jumpMap = new HashMap<>();
		LessThanLinkComparator comparator = new LessThanLinkComparator(vertices);
		
		initVertices(graph, vertices, queues, comparator);
		
		int nextId = -1;
		
		// The graph must have at least one vertex, or this next() call throws. The start is the
		// vertex with the smallest id, since the map is a TreeMap.
		ContractingVertex next = vertices.values().iterator().next();
	
		// Stops at the first current vertex whose heap is empty; vertices never reached keep a
		// null in-edge.
		while(queues.get(next.getId()).isEmpty() == false)
		{
			MeldableHeap<EdgeData> q = queues.get(next.getId());
			EdgeData edge = q.remove();
			ContractingVertex parentV = vertices.get(edge.getParentId());
			// The edge's source is resolved to its outermost super-vertex, because edges inside a
			// folded cycle must be seen as belonging to that super-vertex.
			ContractingVertex b = find(parentV, jumpMap);
			
			// When the source resolves to the current vertex the edge lies inside it and is
			// dropped.
			if(next.getId() != b.getId()) 
			{
				next.setInEdge(edge);
				next.setPrev(b);
				// A source with no in-edge yet just extends the path, so contraction moves on to
				// it. Otherwise following prev links from here leads back round a cycle.
				if(parentV.getInEdge() == null)
				{
					next = b;
				}
				else
				{
					// Super-vertex ids count down from -1, so they sort before the original ids in
					// the TreeMap.
					ContractingVertex c = new ContractingVertex(nextId--);
					vertices.put(c.getId(), c);
					queues.put(c.getId(), new MeldableHeap<>(comparator));
					
					// Walks the cycle through prev links, folding each vertex into c, and stops on
					// reaching a vertex that already has c as its parent, which is the first one
					// folded.
					while(next.getParent() == null)
					{
						next.setParent(c);
						jumpMap.put(next.getId(), c);
						// The other in-edges of the folded vertex are lowered by the weight of
						// the in-edge they would replace.
						next.addIncrement(-comparator.weight(next.getInEdge()));
						c.getChilds().add(next);
						
						MeldableHeap<EdgeData> cQueue = queues.get(c.getId());
						MeldableHeap<EdgeData> nextQueue = queues.get(next.getId());
						// The meld result is stored back under c, so c's heap ends up holding the
						// remaining in-edges of every folded vertex.
						MeldableHeap<EdgeData> newQueue = cQueue.meld(nextQueue);
						queues.put(c.getId(), newQueue);
						
						next = next.getPrev();
					}
					
					// The super-vertex becomes the current vertex and next pops its heaviest
					// remaining in-edge.
					next = c;
				}
			}
		}
		
		return vertices;
	}
	
	/**
	 * Reset and counted by disconnectGraph and disconnectFinalTree for debug output.
	 */
	@SuppressWarnings("unused")
	private static int _DEBUG_COUNT = 0;
	
	/**
	 * Static, so timings taken by one method can be overwritten by another method that runs in
	 * between.
	 */
	@SuppressWarnings("unused")
	private static Date _TIME_START, _TIME_END;
	
	/**
	 * Progress is printed once every 64 edges popped during expand.
	 */
	private static final int SAMPLE_SIZE = 64;
	
	/**
	 * Finds the outermost super-vertex above node, following jumpMap shortcuts where present and
	 * parent links otherwise, then points every id it passed directly at the result. Example: 3
	 * under -1 under -2 returns -2 and maps 3, -1 and -2 to -2.
	 */
	private ContractingVertex find(ContractingVertex node, Map<Integer, ContractingVertex> jumpMap)
	{
		Set<Integer> adjSet = new HashSet<>();
		adjSet.add(node.getId());
		ContractingVertex prev = node;
		ContractingVertex next = jumpMap.get(node.getId());
		if(next == null) next = node.getParent();
		
		while(next != null)
		{
			adjSet.add(next.getId());
			ContractingVertex jump = jumpMap.get(next.getId());
			
			prev = next;
			// The compression step also maps the top vertex to itself, so a jump equal to the
			// vertex itself must fall back to the parent link or the loop would never end.
			if(jump == null || jump == prev)
			{
				next = next.getParent();
			}
			else
			{
				next = jump;
			}
		}
		
		// The returned vertex is in adjSet too, which is where those self-entries come from.
		for(Integer i : adjSet)
		{
			jumpMap.put(i, prev);
		}
		
		return prev;
	}
	
	/**
	 * Gives each vertex an empty heap, then queues every edge at its child, so each heap holds
	 * that vertex's in-edges.
	 */
	private void initVertices(DirectedGraph<Integer, EdgeData> graph,
			Map<Integer, ContractingVertex> vertices,
			Map<Integer, MeldableHeap<EdgeData>> queues,
			LessThanLinkComparator comparator)
	{
		for(Integer i : graph.getVertices())
		{
			vertices.put(i, new ContractingVertex(i));
			queues.put(i, new MeldableHeap<EdgeData>(comparator));
		}
		
		if(_DEBUG_5) System.out.println("[DEBUG-5] vertices size : "+vertices.size());
		if(_DEBUG_5) System.out.println("[DEBUG-5] edges size : "+graph.getEdges().size());
		
		// The comparator reads increments from the vertex map, so vertices must exist before edges
		// are added.
		for(EdgeData edge : graph.getEdges())
		{
			queues.get(edge.getChildId()).add(edge);
		}
		
		if(_DEBUG_5) System.out.println("[DEBUG-5] queues size : "+queues.size());
	}
		
	/**
	 * Expands the edge map from root into a graph and wraps it as a tree rooted there. If the root
	 * has no listed out-edge the expanded graph is empty.
	 */
	public static Tree<Integer, EdgeData> extractFinalTree(DirectedGraph<Integer, EdgeData> graph, 
			Map<Integer, Collection<EdgeData>> edges, int root)
	{
		if(_DEBUG_3) System.out.println("[DEBUG-3] 3.3 -- Coming into extractFinalTree("+root+")");
		
		DirectedGraph<Integer, EdgeData> result = expand(graph, root, edges);
		try
		{
			DelegateTree<Integer, EdgeData> tree = new DelegateTree<>(result);
			tree.setRoot(root);
			
			return tree;
		} 
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}

		// On an IllegalArgumentException while building the tree, the stack trace is printed and
		// an empty tree is returned, so callers always receive a tree object.
		return new DelegateTree<>();
	}

	/**
	 * Splits a tree at every edge whose freq is at most tempWeight: the cut edge is dropped and
	 * its child roots a new graph. Graphs left with no edges, such as a cut-off leaf, are counted
	 * and left out of the result.
	 */
	public static Collection<Tree<Integer, EdgeData>> disconnectFinalTree(DirectedGraph<Integer, EdgeData> tree, int root, double tempWeight) 
	{
		Map<Integer, DirectedGraph<Integer, EdgeData>> disconnectedTrees = new HashMap<>();
		if(_DEBUG_3) _TIME_START = new Date();
		DirectedGraph<Integer, EdgeData> rootGraph = new DirectedSparseGraph<>();
		for(EdgeData e : tree.getOutEdges(root))
		{
			disconnect(tree, rootGraph, e, tempWeight, disconnectedTrees);
		}
		disconnectedTrees.put(root, rootGraph);
		if(_DEBUG_3) 
		{
			_TIME_END = new Date(); 
			System.out.println(String.format("[DEBUG-3] Disconnect to original %d trees Took %d milis",
					disconnectedTrees.size(), _TIME_END.getTime() - _TIME_START.getTime()));
			
			_DEBUG_COUNT = 0;
		}
		
		Collection<Tree<Integer, EdgeData>> nonEmptyResult = new HashSet<>();
		for(Map.Entry<Integer, DirectedGraph<Integer, EdgeData>> e : disconnectedTrees.entrySet())
		{
			// An edgeless graph cannot form a tree with its root; these are the isolated vertices
			// reported in the debug output.
			if(e.getValue().getEdgeCount() == 0) 
			{
				if(_DEBUG_3) _DEBUG_COUNT++;
				continue;
			}
			
			DelegateTree<Integer, EdgeData> resultTree = new DelegateTree<>(e.getValue());
			resultTree.setRoot(e.getKey());
			nonEmptyResult.add(resultTree);
		}
		if(_DEBUG_3) System.out.println(String.format("[DEBUG-3] Disconnect to filtered %d trees with %d isolated node", 
				nonEmptyResult.size(), _DEBUG_COUNT));
		
		return nonEmptyResult;
	}

	/**
	 * Depth-first walk of the edge map from root. Each vertex joins the result through the first
	 * popped edge that reaches it and later edges to it are skipped. Example: 1:[1→2, 1→3],
	 * 2:[2→3] gives 1→2 and 2→3; edge 1→3 is popped last and skipped.
	 */
	private static DirectedGraph<Integer, EdgeData> expand(DirectedGraph<Integer, EdgeData> graph, Integer root,
			Map<Integer, Collection<EdgeData>> edges) 
	{
		if(_DEBUG_2)_TIME_START = new Date();
		if(_DEBUG_2)System.out.println("[DEBUG-3] 3.4 -- Coming into expand("+root+")");
		
		DirectedGraph<Integer, EdgeData> result = new DirectedSparseGraph<>();
		
		List<EdgeData> stack = new ArrayList<>();
		Set<Integer> visited = new HashSet<>();
		visited.add(root);
		
		Collection<EdgeData> adj = edges.get(root);
		if(adj != null)
		{	
			stack.addAll(adj);
		}
		
		int sample = 0;
		while(stack.isEmpty() == false)
		{
			if(_DEBUG_3 && sample++%SAMPLE_SIZE == 0)
			    System.out.println("[DEBUG-3] "+String.format("Expand to %d/%d vertices from root %d with %d left in queue", 
			            visited.size(), graph.getVertexCount(), root, stack.size()));
			
			// Popping from the front and pushing new edges to the front makes the list act as a
			// stack, giving depth-first order.
			EdgeData next = stack.remove(0);
			
			int parent = next.getParentId();
			int child = next.getChildId();
			
			// A child can be queued by several edges before it is visited, so this second check is
			// needed even though edges to visited children are filtered when pushed.
			if(visited.contains(child)) continue;
			
			result.addEdge(next, parent, child);
			visited.add(child);
			adj = edges.get(child);
			
			if(adj != null)
			{
				for(EdgeData e : adj)
				{
					int adjChild = e.getChildId();
					if(visited.contains(adjChild)) continue;
					
					stack.add(0, e);
				}
			}
		}
		
		if(_DEBUG_2)
		{
			_TIME_END = new Date();
			double time = _TIME_END.getTime() - _TIME_START.getTime();
			double timePerEdge = time / graph.getEdgeCount();
			System.out.println("[DEBUG-2] "+String.format("Expanding over %d nodes took: %f millis, time per edge: %f",
			        graph.getVertexCount(), time, timePerEdge));
		}
		return result;
	}
	
	/**
	 * Recursively copies the subtree below currentEdge into buffer, switching to a fresh buffer
	 * under the child whenever the edge's freq is at most tempWeight. Out-edges are followed with
	 * no visited set, so the graph must be acyclic.
	 */
	private static void disconnect(DirectedGraph<Integer, EdgeData> graph, 
			DirectedGraph<Integer, EdgeData> buffer, EdgeData currentEdge, double tempWeight,
			Map<Integer, DirectedGraph<Integer, EdgeData>> result)
	{
		Collection<EdgeData> adjList = graph.getOutEdges(currentEdge.getChildId());

		// Example: with tempWeight 2, edge 1→2 of freq 5 is copied, while edge 2→3 of freq 1
		// starts a new graph at 3 and is not copied anywhere.
		if(currentEdge.get("freq", Double.class) <= tempWeight)
		{
			buffer = new DirectedSparseGraph<>();
			result.put(currentEdge.getChildId(), buffer);
		}
		else
		{
			buffer.addEdge(currentEdge, currentEdge.getParentId(), currentEdge.getChildId());
		}
		
		for(EdgeData e : adjList)
		{
			disconnect(graph, buffer, e, tempWeight, result);
		}
	}
	
	/**
	 * Working node of contract: an original vertex or a super-vertex made by folding a cycle.
	 * Equality and hashing use only the id.
	 */
	static class ContractingVertex 
	{
		private Integer id;
		/**
		 * Heaviest in-edge chosen while this vertex was current, or null when it was never
		 * reached.
		 */
		private EdgeData inEdge;
		/**
		 * Added to the weight of every in-edge below this vertex; folding sets it to minus the
		 * weight of this vertex's chosen in-edge.
		 */
		private double increment;
		/**
		 * Vertex that the chosen in-edge came from, resolved to its outermost super-vertex;
		 * contract follows these links to walk a cycle.
		 */
		private ContractingVertex prev;
		/**
		 * Super-vertex this vertex was folded into, or null while it is still outermost.
		 */
		private ContractingVertex parent;
		private Collection<ContractingVertex> childs;
	
		public ContractingVertex(Integer id) 
		{
			this.id = id;
			this.inEdge = null;
			this.increment = 0;
			this.prev = null;
			this.parent = null;
			this.childs = new ArrayList<>();
		}
	
		public Integer getId() 
		{
			return id;
		}
	
		public void setId(Integer id) 
		{
			this.id = id;
		}
	
		public EdgeData getInEdge() 
		{
			return inEdge;
		}
	
		public void setInEdge(EdgeData inEdge) 
		{
			this.inEdge = inEdge;
		}
	
		public double getIncrement() 
		{
			return increment;
		}
	
		public void setIncrement(double increment) 
		{
			this.increment = increment;
		}
		
		public void addIncrement(double increment) 
		{
			this.increment += increment;
		}
	
		public ContractingVertex getPrev() 
		{
			return prev;
		}
	
		public void setPrev(ContractingVertex prev) 
		{
			this.prev = prev;
		}
	
		public ContractingVertex getParent() 
		{
			return parent;
		}
	
		public void setParent(ContractingVertex parent) 
		{
			this.parent = parent;
		}
	
		public Collection<ContractingVertex> getChilds() 
		{
			return childs;
		}
	
		public void setChilds(Collection<ContractingVertex> childs) 
		{
			this.childs = childs;
		}
	
		@Override
		public int hashCode() 
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			return result;
		}
	
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ContractingVertex other = (ContractingVertex) obj;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			return true;
		}
	}
}
