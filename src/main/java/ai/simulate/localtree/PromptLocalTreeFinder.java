/*
 * Builds candidate local trees for a list of weighted sentences and turns them into scored
 * structure entries. simulateTrees gathers the node ids of the sentences, keeps those in limit,
 * builds one graph from stored edge weights, and then changes it in place in a fixed order. First
 * consecutive nodes are linked. Then edges of dictionary structures matched by adjacent sentence
 * pairs are boosted by 10240. Last, edges reached by Monte Carlo agents started from rank-weighted
 * seeds are scaled by 512 times their probability. Every boost goes through adjustGraphEdge, which
 * multiplies the freq of edges already present and adds missing ones, so later steps compound
 * earlier ones. Trees are extracted from the final graph, and each gets the total sentence weight
 * divided by a count based on its node number.
 */
package ai.simulate.localtree;

import ai.dao.asynchron.EdgeStructProbEntry;
import ai.dao.asynchron.StructProbEntry;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.edge.impl.EdgeFinder;
import ai.index.StructureDict;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.unindex.impl.StructureDictEntry;
import ai.keywords.SubstitutionUtil;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;
import ai.learning.text.SubstitutionString;
import ai.simulate.AiGlobalSim;
import ai.simulate.graph.DelegationTreeFinder;
import ai.simulate.montecarlo.MonteCarloNode;
import ai.simulate.montecarlo.MonteCarloSimulator;
import ai.utils.TreeXmlUtil;
import ai.utils.joins.StructureUtil;
import ai.utils.struct.RandomCollection;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class PromptLocalTreeFinder extends BaseLocalTreeFinder {

	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;

	static 
	{
		if (AiGlobalSim._DEBUG_LEVEL >= 5) {
			_DEBUG_5 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 4) {
			_DEBUG_4 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 3) {
			_DEBUG_3 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 2) {
			_DEBUG_2 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 1) {
			_DEBUG_1 = true;
		}
	}
	/**
	 * Node ids allowed into the graph; simulateTrees drops every other id.
	 */
	private Collection<Integer> limit;
	private final static int _SEARCH_MULTIPLIER = 8;

	public PromptLocalTreeFinder(Collection<Integer> limit, ClusterRankDAO dao, MonteCarloSimulator sim) 
	{

		super(sim);
		this.dao = dao;
		this.limit = limit;
	}

	@Override
	public List<StructProbEntry> findTrees(List<? extends SubstitutionString> sentences, List<Double> weights)
	{
		Collection<Tree<Integer,EdgeData>> trees = simulateTrees(sentences,weights);
		double weight = 0d;
		for(Double w : weights)
		{
			weight += w;
		}
		// The sum of all sentence weights is shared by every tree in translateLocalTrees.
		return translateLocalTrees(trees,weight);
	}

	
	public Collection<Tree<Integer,EdgeData>> simulateTrees(List<? extends SubstitutionString> sentences, List<Double> weights)
	{
		Collection<Tree<Integer,EdgeData>> result = new ArrayList<Tree<Integer,EdgeData>>();
		
		//build prototype final graph
		
		List<Integer> nodes = new ArrayList<Integer>();
		
		for(SubstitutionString phrase : sentences)
		{
			List<Integer> uids = SubstitutionUtil.substitutedStringtoUidList(phrase);
			// Ids keep sentence order and duplicates, and retainAll keeps that order, which
			// enhanceWithRecur relies on to link neighbours.
			nodes.addAll(uids);
		}
		
		//cut off nodes not in limit.
		nodes.retainAll(limit);
		
		DirectedGraph<Integer,EdgeData> superGraph = initGraph(nodes);
		
		//link adjacent nodes together to compensate for missing inner connections
		//when nodes do not have records. This creates artificial internal co-occurrence.
		if(nodes == null || nodes.size()<2)
		{
			// Fewer than two nodes cannot form an edge, so no trees are returned.
			return result;
		}
		
		superGraph = enhanceWithRecur(superGraph,nodes);
		
		
		//extract structures from DB
		
		Collection<StructProbEntry> structs = extractStructs(sentences,weights);
		if(structs != null && structs.size() > 0)
		{
			superGraph = enhanceWithRivet(superGraph,structs);
		}
		
		if(_DEBUG_3)
		{
			System.out.println(String.format("[DEBUG-3] Extracted %d structs for %d sentences",
							structs.size(),sentences.size()));
		}
		
		
		//generating monte-carlo starting set
		RandomCollection<Integer> startingSet = generateInitSeeds(nodes,AiGlobalSim.LOCAL_TREE_MAX_SAMPLE);

		//enhance graph with backbone
		if(startingSet != null && startingSet.size() > 0)
		{
			// Seeds come from at most LOCAL_TREE_MAX_SAMPLE + 1 ranked nodes, and the filtered
			// node list, not the limit field, is what bounds each agent.
			superGraph = enhanceWithSeeds(superGraph,startingSet,nodes);
		}
		
		//find local trees from final graph
		result.addAll(generateLocalTrees(superGraph));
		
		return result;
	}

	/**
	 * This method link adjacent nodes together to enforce connectivity
	 * 
	 * @param graph
	 * @param nodes
	 * @return
	 */
	public DirectedGraph<Integer, EdgeData> enhanceWithRecur(
			DirectedGraph<Integer, EdgeData> graph, List<Integer> nodes)
	{
		DirectedGraph<Integer, EdgeData> result = graph;
		int counts = nodes.size();
		double freq =  1.0 / counts;
		// Edge i runs from nodes[i] to nodes[i+1]. With factor 1.0, an existing edge keeps its
		// freq. A missing one is added with freq 1.0, because adjustGraphEdge sets a new edge's
		// freq to the factor.
		for(int i=0;i<counts-1;i++)
		{
			int j = i+1;
			int parentId = nodes.get(i);
			int childId = nodes.get(j);
			EdgeData tempEdge = new EdgeData(-1,parentId,childId,
					EdgeDirection.PARENT_TO_CHILD);
			tempEdge.set("freq", freq);
			tempEdge.set("parent_weight", 1);
			tempEdge.set("child_weight", 1);
			adjustGraphEdge(graph, tempEdge,1.0);
		}
		
		return result;
	}

	/**
	 * This method enhance internal connecitivity with exsting structure refs.
	 * @param graph
	 * @param structs
	 * @return
	 */
	public DirectedGraph<Integer, EdgeData> enhanceWithRivet(DirectedGraph<Integer, EdgeData> graph,
			Collection<StructProbEntry> structs)
	{
		DirectedGraph<Integer, EdgeData> result = graph;

		for (StructProbEntry spe : structs) {
			// extractStructs as shown creates only EdgeStructProbEntry objects. Each structure
			// edge already in the graph has its freq multiplied by 10240, and a missing one is
			// added with freq 10240.
			EdgeStructProbEntry espe = (EdgeStructProbEntry) spe;
			Collection<EdgeData> edges = EdgeFinder.getEdgeData(espe.getEdges());

			for (EdgeData ed : edges) {
				adjustGraphEdge(graph, ed, 10240.0);
			}
		}
		
		return result;
	}

	/**
	 * This method is used to adjust graph freq by adjust factor
	 * 
	 * If any edge is not in graph, then the edge would be added.
	 * 
	 * @param graph
	 * @param ed
	 * @param factor
	 * @return
	 */

	@SuppressWarnings({ "incomplete-switch", "null" })
	public DirectedGraph<Integer, EdgeData> adjustGraphEdge(DirectedGraph<Integer, EdgeData> graph, EdgeData ed,
			double factor)
	{
		List<EdgeData> gedges = new ArrayList<EdgeData>();
		int parentId = ed.getParentId();
		int childId = ed.getChildId();
		EdgeDirection dir = ed.getDirection();

		Collection<EdgeData> es = null;

		// The direction decides which stored orientation counts as a match. BOTH_DIRECTION
		// collects both orientations, and any other value finds nothing and falls to the add
		// branch.
		switch (dir)
		{
		case PARENT_TO_CHILD:
			if ((es = graph.findEdgeSet(parentId, childId)) != null) {
				gedges.addAll(es);
			}

			break;
		case CHILD_TO_PARENT:
			if ((es = graph.findEdgeSet(childId, parentId)) != null) {
				gedges.addAll(es);
			}

			break;
		case BOTH_DIRECTION:
			if ((es = graph.findEdgeSet(childId, parentId)) != null) {
				gedges.addAll(es);
			}

			if ((es = graph.findEdgeSet(parentId, childId)) != null) {
				gedges.addAll(es);
			}

			break;
		}

		// Matching edges are scaled in place and ed itself is not added; a freq of 2.0 with factor
		// 10240 becomes 20480.
		if (gedges != null && gedges.size() > 0)
		{

			for (EdgeData ged : gedges)
			{
				if (_DEBUG_2) {
					System.out.println("[DEBUG-2] Frequency : " + ged);
				}

				double freq = ged.get("freq", Double.class);
				ged.set("freq", freq * factor);
				
			}
		} else {

			// A new edge gets freq equal to the factor and is inserted from parent to child
			// whatever its direction.
			ed.set("freq",1.0 * factor);
			graph.addEdge(ed, ed.getParentId(), ed.getChildId());

		}

		return graph;
	}

	public DirectedGraph<Integer,EdgeData> initGraph(List<Integer> nodes)
	{
		Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> edges = 
				EdgeFinder.getAllDirectWeightValues(nodes);

		Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> edgesNorm = 
				EdgeFinder.combineWeightMap(edges);

		if (_DEBUG_2) {
			System.out.println(String.format("[DEBUG-2] Created Weight Mapping of Size: %d", edgesNorm.size()));
		}

		// Direct weights among the nodes are fetched, combined into one map, and turned into a
		// graph over the node list.
		return DelegationTreeFinder.weights2Graph(edgesNorm,nodes);
	}
	
	/**
	 * This method find rich structure candidates and their weights
	 * @param sentences
	 * @param weights
	 * @return
	 */
	protected Collection<StructProbEntry> extractStructs(
			List<? extends SubstitutionString> sentences,List<Double> weights) 
	{
		
		Set<StructProbEntry> result = new HashSet<StructProbEntry>();
		Map<String,Collection<StructProbEntry>> encodingMap =
				new HashMap<String,Collection<StructProbEntry>>();
		
		// Sentences are taken in overlapping adjacent pairs, so fewer than two sentences give an
		// empty result; weights needs an entry for every sentence. With weights 0.3, 0.5 and 0.2,
		// the pairs carry 0.8 and 0.7.
		for(int current = 0; current < sentences.size() - 1; current++)
		{
			SubstitutionString stringH = sentences.get(current);
			Double weight = weights.get(current);
			SubstitutionString stringT = sentences.get(current + 1);
			weight += weights.get(current + 1);
			
			List<Integer> uids = 
					SubstitutionUtil.substitutedStringtoUidList(stringH);
			
			uids.addAll(SubstitutionUtil.substitutedStringtoUidList(stringT));
			
			StructureDict dict = new StructureDict();
			
			// findByNodes maps each matched node set to its dictionary entries for the combined
			// ids of both sentences.
			Map<Collection<Integer>,Collection<StructureDictEntry>> entries = 
					dict.findByNodes(uids);
			
			for(Map.Entry<Collection<Integer>, Collection<StructureDictEntry>> entry :
				entries.entrySet())
			{
				List<Integer> snodes = new ArrayList<Integer>(entry.getKey());
				
				// Each entry starts from the pair's weight, scaled by uids/snodes and then halved.
				// For example, 0.8 with 6 uids and 3 nodes stays 0.8.
				Double entryWeight = weight * (uids.size() * 1.0 / snodes.size());
				
				entryWeight /= 2.0;
				
				for(StructureDictEntry sde : entry.getValue())
				{
					String encoding = sde.getStructEncoding();
					EdgeStructProbEntry spe = 
							new EdgeStructProbEntry(encoding,entryWeight);
					spe.setEdges(sde.getEdges()).setNodeSet(snodes);
					if(!encodingMap.containsKey(encoding))
					{
						encodingMap.put(encoding,new ArrayList<StructProbEntry>());
					}
					encodingMap.get(encoding).add(spe);
				}
				
			}
			
		}
		
		//collapsing resembling structures in the collection
		
		for(Map.Entry<String, Collection<StructProbEntry>> entry : encodingMap.entrySet())
		{
			String encoding = entry.getKey();
			Iterator<StructProbEntry> iter = entry.getValue().iterator();
			
			// Each group has at least one entry, because a list is created only when an entry is
			// added. The merged entry keeps the first entry's edges and node set and sums all
			// weights, so 0.8 and 0.7 under one encoding merge to 1.5.
			EdgeStructProbEntry spe = (EdgeStructProbEntry) iter.next();
			Double weight2 = spe.getConditionalProb();
			List<Integer> snodes = spe.getNodeSet();
			Collection<Integer> edges = spe.getEdges();
			
			while(iter.hasNext())
			{
				spe = (EdgeStructProbEntry) iter.next();
				weight2+=spe.getConditionalProb();
			}
			
			EdgeStructProbEntry nspe = 
					new EdgeStructProbEntry(encoding,weight2);
			nspe.setEdges(edges).setNodeSet(snodes);
			
			result.add(nspe);
		}
		
		
		return result;
		
	}
	
	
	/**
	 * This method generate seed vector for monte-carlo given nodes and distribution
	 * @param nodes It assume nodes can be handled in memory
	 * @param amount 
	 * @return
	 */
	protected RandomCollection<Integer> generateInitSeeds(List<Integer> nodes,int amount)
	{
		
		if(_DEBUG_3)
		{
			System.out.println("[DEBUG-3] Sample Size: " + amount);
		}
		
		RandomCollection<Integer> startPicker = new RandomCollection<Integer>();
		
		try
		{
			int count = 0;
			// Nodes with rank 0 or below are skipped. The ++count > amount check reads at most
			// amount + 1 nodes, for example 1025 when amount is 1024. An IOException is passed on
			// as an UncheckedIOException.
			for(Integer i:nodes)
			{
				double weight = dao.findRankByNode(i);
				
				if(weight >0)
				{
					startPicker.add(weight, i);
				}
		
				if(++count > amount)
				{
					break;
				}
			}
		} catch (IOException e)
		{
			if(_DEBUG_1)
			{
				System.out.println("[DEBUG-1]Error when getting node Rank: " + e.getMessage());
			}
			throw new UncheckedIOException(e);
		}
		
		// If no node read had a positive rank, every node in the list is added with equal weight
		// 1, not just the first amount + 1.
		if(startPicker.size() == 0)
		{
			//not in rank dao
			
			for(Integer i : nodes)
			{
				startPicker.add(1d, i);
			}
			
			return startPicker;
		}
		
		return startPicker;
	}

	
	protected DirectedGraph<Integer,EdgeData> enhanceWithSeeds(DirectedGraph<Integer,EdgeData> graph
			,RandomCollection<Integer> startingSet,Collection<Integer> limit)
	{
		//simulate for additional seeds
		DirectedGraph<Integer,EdgeData> result = graph;
		try 
		{
			if(_DEBUG_2)
			{
				System.out.println(String.format("[DEBUG-2] Asssembling tree from %d startingSets",
						startingSet.size()));
			}
			
			// The number of agents is the seed count times LOCAL_TEXT_SEARCH_AGENT_PER_NODE; 10
			// seeds at 4 per node draw 40 start nodes.
			Collection<MonteCarloNode> nodes = asMonteCarloNodes(startingSet,startingSet.size() * AiGlobalSim.LOCAL_TEXT_SEARCH_AGENT_PER_NODE,limit);
			
			Map<EdgeData,Double> counts = simulating(nodes,Integer.MAX_VALUE);
			
			if(_DEBUG_2)
			{
				System.out.println("[DEBUG-2] Found subtree counts: " + counts.size());
			}
			
			for(Map.Entry<EdgeData, Double> c:counts.entrySet())
			{
				EdgeData ed = c.getKey();
				// Probability 0.25 gives factor 128, so an edge already boosted to 10240 ends at
				// 1310720. A probability of 0 sets an existing freq to zero.
				Double factor = c.getValue() * 512;		
				adjustGraphEdge(graph, ed, factor);		
			}
			
		} catch (IOException e) 
		{

			// Only asMonteCarloNodes throws IOException, and it does so before any edge is
			// changed, so on failure the graph comes back as it was.
			e.printStackTrace();
		}
		
		return result;
	}

	private Collection<MonteCarloNode> asMonteCarloNodes(
			RandomCollection<Integer> picker,int size,Collection<Integer> limit)  throws IOException 
	{
		Collection<MonteCarloNode> result = new ArrayList<MonteCarloNode>();
		
		ConcurrentMap<Integer,Collection<EdgeData>> edgeCache =
				new ConcurrentHashMap<Integer,Collection<EdgeData>>();
		
		// Draws up to size start nodes from the rank-weighted picker and stops early once it is
		// empty. All agents of one call share edgeCache, and each gets its own copy of limit.
		for(int i=0;i<size && picker.size() != 0;i++)
		{
			Pair<Double, Integer> next = picker.next();
			result.add(new StackingArticleMonteCarloNode(new DirectedSparseGraph<Integer, EdgeData>(),
					edgeCache, next.getRight(),new HashSet<Integer>(limit),dao));
		}
		
		return result;
	}


	private Map<EdgeData,Double> simulating(Collection<MonteCarloNode> dist,int limit)
	{	
		// The agents run under the given limit, and the outcome becomes one probability per edge.
		return calculateEdgeProbs(simulateMonteCarlo(dist,limit));
	}


	protected Collection<Tree<Integer, EdgeData>> generateLocalTrees(
			DirectedGraph<Integer, EdgeData> graph)
	{
		return DelegationTreeFinder.treeMatrixDelegate(graph);
	}
	
	protected List<StructProbEntry> translateLocalTrees(Collection<Tree<Integer, EdgeData>> trees,double weight)
	{
		List<StructProbEntry> result = new ArrayList<StructProbEntry>();
		for(Tree<Integer,EdgeData> tree:trees)
		{
			
			StructProbEntry e = new StructProbEntry();
			StructEncodingTree structTree = TreeXmlUtil.tree2EncodingStructure(tree);
			String encoding = structTree.getEncoding();
			e.setEncoding(encoding);
			List<Integer> nodes = EncodingTreeUtil.encoding2NodeList(encoding);
			e.setNodeSet(nodes);
			
			// A tree's probability is the total weight divided by getSubstitutedPerm of its node
			// count; weight 1.5 and a result of 6 give 0.25.
			long denom = StructureUtil.getSubstitutedPerm(nodes.size());
			
			e.setConditionalProb(1.0 / denom * weight);
			
			result.add(e);
		}
		
		return result;
	}
	
	@Override
	public double findFrequency(String lookup) {
		throw new UnsupportedOperationException("UnSupport...To be finished!");
	}
	
}
