/*
 * Splits a directed graph of integer vertices with weighted edges into a collection of trees grown
 * by MaxSpanningTreeFinder. It also builds such graphs from integer weight maps.
 * treeMatrixDelegate starts from vertices with no predecessors and cuts the graph, one batch of
 * roots at a time, into one subgraph per root. It grows trees there, deletes the used vertices
 * from the graph it was given and recurses on what is left. When every vertex has a predecessor, a
 * cost-bounded sample of roots goes to extractFinalDisconnectedTrees, which grows and splits trees
 * while filterDuplicate drops those whose vertices another tree already covers.
 */
package ai.simulate.graph;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.mr.IMapper;
import ai.mr.container.PRCalcContainer;
import ai.simulate.AiGlobalSim;
import ai.simulate.montecarlo.CreateStronglyConnectedReducer;
import ai.simulate.montecarlo.PhantomStronglyConnectedMapper;
import ai.utils.MonitorUtils;
import ai.utils.struct.RandomCollection;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class DelegationTreeFinder
{
	/**
	 * Just Used for debug
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;

	/**
	 * Each flag turns on once the global debug level reaches its number, so level 3 sets flags 1,
	 * 2 and 3 and leaves 4 and 5 off; the level is read only once, when the class loads.
	 */
	static
	{
		if(AiGlobalSim._DEBUG_LEVEL >= 5) _DEBUG_5=true;
		if(AiGlobalSim._DEBUG_LEVEL >= 4) _DEBUG_4=true;
		if(AiGlobalSim._DEBUG_LEVEL >= 3) _DEBUG_3=true;
		if(AiGlobalSim._DEBUG_LEVEL >= 2) _DEBUG_2=true;
		if(AiGlobalSim._DEBUG_LEVEL >= 1) _DEBUG_1=true;
	}

	private static Date _TIME_START;
	private static Date _TIME_END;

	/**
	 * Running total of roots handled, kept across every call of treeMatrixDelegate in the process
	 * and advanced only while _DEBUG_1 is on.
	 */
	private static int _DEBUG_COUNT = 0;

	/***
	 * 根据图的边数估算可处理的根数量，并从range中随机抽样根节点
	 *
	 * @param graph
	 *            原始图
	 * @param range
	 *            候选根节点
	 * @return 抽样得到的根节点集合
	 */
	public static Set<Integer> sampleRoots(DirectedGraph<Integer, EdgeData> graph,Collection<Integer> range)
	{
		// The root budget is the allowed time divided by an estimated cost of edge count times
		// per-edge expansion cost, rounded up: 1000 edges at a per-edge cost of 0.5 cost 500, and
		// an allowed time of 2000 gives 4 roots. With zero edges and a positive allowed time the
		// double division yields infinity, which casts to Integer.MAX_VALUE, so the whole range
		// comes back.
		double time2Complete = graph.getEdgeCount() * AiGlobalSim.MAX_BRANCHING_EXPAND_PER_EDGE;
		int sampleSize = (int)Math.ceil(AiGlobalSim.MAX_BRANCHING_TREE_ALLOWED_TIME/time2Complete);
		if(_DEBUG_4) System.out.println("[DEBUG-4] "+String.format ("Finding max tree sampling %d roots" , sampleSize));
		// When the graph or the range is smaller than the budget no sampling is done and the whole
		// range is returned, including candidates that are not vertices of the graph.
		if(graph.getVertexCount() <  sampleSize||range.size()<sampleSize){
			return new HashSet<>(range);
		}else{
			Set<Integer> result = new HashSet<>();
			RandomCollection<Integer> sampler = new RandomCollection<>();
			for(Integer i : graph.getVertices()){
				// Only candidates that are vertices of the graph enter the sampler, each with
				// equal weight 1.
				if(range.contains(i)){
					sampler.add(1,i);
				}
			}
			// Draws go into a set, so a root drawn more than once is kept once and the result can
			// hold fewer roots than the budget.
			for(int i=0;i<sampleSize;i++){
				result.add(sampler.next().getRight());
			}
			return result;
		}

	}
	public static Set<Integer> sampleRoots(DirectedGraph<Integer, EdgeData> graph)
	{
		// Same budget as the range-limited overload, but every vertex is a candidate and the
		// graph's whole vertex set is returned when it has fewer vertices than the budget.
		double time2Complete = graph.getEdgeCount() * AiGlobalSim.MAX_BRANCHING_EXPAND_PER_EDGE;
		int sampleSize = (int)Math.ceil(AiGlobalSim.MAX_BRANCHING_TREE_ALLOWED_TIME/time2Complete);
		if(_DEBUG_1) System.out.println("[DEBUG-4] "+String.format ("Finding max tree sampling %d roots" , sampleSize));

		if(graph.getVertexCount() <  sampleSize){
			return new HashSet<>(graph.getVertices());
		}else{
			Set<Integer> result = new HashSet<>();
			RandomCollection<Integer> sampler = new RandomCollection<>();
			for(Integer i : graph.getVertices()){
				sampler.add(1,i);
			}
			for(int i=0;i<sampleSize;i++){
				result.add(sampler.next().getRight());
			}
			return result;
		}

	}

	/***
	 * 生成与有向图关联的最大权重树集合(切割)
	 *
	 * @param oGraph
	 *            原始图
	 * @return 剪枝后的树级数据
	 */
	public static Collection<Tree<Integer, EdgeData>> treeMatrixDelegate(DirectedGraph<Integer, EdgeData> oGraph)
	{
		if (_DEBUG_3) System.out.println("[DEBUG-3] Origin Size @treeMatrixDelegate : " + oGraph.getVertexCount());
		Collection<Tree<Integer, EdgeData>> result = new ArrayList<>();
		MaxSpanningTreeFinder finder = new MaxSpanningTreeFinder();
		Set<Integer> rootNodes = new HashSet<>();
		// Roots are vertices without incoming edges; if there are none, every vertex has a
		// predecessor, so each lies on or is reachable from a cycle, and the else branch below
		// takes over.
		for(Integer i : oGraph.getVertices()){
			if(oGraph.getPredecessorCount(i)==0)
				rootNodes.add(i);
		}
		if (!rootNodes.isEmpty())
		{
			// 根节点按批处理
			int batchSize = AiGlobalSim.CLUSTER_DELEGATE_BATCH_SIZE;
			// Batch count is a ceiling division: 10 roots with a batch size of 4 give 3 batches of
			// 4, 4 and 2 roots, in HashSet iteration order.
			int batchCount = rootNodes.size() / batchSize;
			if (rootNodes.size() % batchSize != 0) batchCount ++;
			List<Set<Integer>> rootBatches = new ArrayList<>();
			List<Integer> buffer = new ArrayList<>(rootNodes);
			for (int i = 0; i < batchCount; i++) {
				int base = i * batchSize;
				if(base >= buffer.size()){
					break;
				}else{
					int ceiling = base + batchSize;
					ceiling = Math.min(ceiling,buffer.size());
					// subList is only a view into buffer, so each batch is copied into its own set
					// before being stored.
					List<Integer> currentBatch = buffer.subList(base,ceiling);
					rootBatches.add(new HashSet(currentBatch));
				}
			}

			if (_DEBUG_3) System.out.println(String.format("[DEBUG-3] @treeMatrixDelegate -- Splitting %d roots into %d batches, each with %d roots ", rootNodes.size(),rootBatches.size(),batchSize));
			Collection<Integer> grown = new HashSet<>();
			for (Set<Integer> batch : rootBatches) {
				// disconnectGraph maps each root of the batch to the subgraph its trees are grown
				// in; those subgraphs are changed in place below.
				Map<Integer, DirectedGraph<Integer, EdgeData>> roots = finder.disconnectGraph(batch, oGraph);
				/**
				 * Just Used for Debug
				 */
				if (_DEBUG_1) _DEBUG_COUNT += batch.size();
				if (_DEBUG_1) System.out.println("[DEBUG-1] Totally Handled roots #: " + _DEBUG_COUNT);
				if (_DEBUG_1) System.out.println("[DEBUG-1] Nodes without parents #: " + roots.size());

				for (Integer i : roots.keySet()) {
					DirectedGraph<Integer, EdgeData> graph = roots.get(i);
					// Every tree allBranchingTree grows from the single root i is kept, and its
					// vertices are then removed from the subgraph.
					Collection<Tree<Integer, EdgeData>> maxTreeIndependent = finder.allBranchingTree(graph, Arrays.asList(i));
					result.addAll(maxTreeIndependent);
					if (_DEBUG_3) System.out.println("[DEBUG-3] Root " + i + " with subgraph nodes : " + graph.getVertexCount() + " with possible tree : " + maxTreeIndependent.size() + " with result size : " + result.size());
					/** 清除所有已被使用的节点 */
					for (Tree<Integer, EdgeData> maxTree : maxTreeIndependent) {
						for (Integer v : maxTree.getVertices()) {
							graph.removeVertex(v);
							// Used vertices are collected here and removed from oGraph only after
							// all batches, so every batch is split from the same oGraph.
							grown.add(v);
						}
					}

					/**
					 * 如果还有没有独立出来的子图，那么继续做独立化
					 */
					if (graph != oGraph && graph.getVertexCount() > 1) {
						if (_DEBUG_1) System.out.println("[DEBUG-1] 2.3 -- Strange Bug Possible with Left Size: " + graph.getVertexCount());
						// A remainder with more than one vertex is split again. A single leftover
						// vertex is dropped and gets no tree. A lone root's subgraph is oGraph
						// itself, whose remainder the next pass below splits.
						result.addAll(treeMatrixDelegate(graph));
					}
				}
				roots.clear();
			}
			/** grown从oGraph移除 */
			for (Integer v : grown) {
				oGraph.removeVertex(v);
			}
			grown.clear();
			// This mutates the caller's graph: each vertex placed in a tree by any batch is gone
			// from oGraph by now, and a remainder of more than one vertex goes to a recursive call
			// whose roots are the vertices left without predecessors.
			if (oGraph.getVertexCount() > 1) {
				if (_DEBUG_3) System.out.println("[DEBUG-1] 2.4 -- Left Size @ treeMatrixDelegate: " + oGraph.getVertexCount());
				if (_DEBUG_3) MonitorUtils.printVM("[DEBUG-3] 2.4 -- treeMatrixDelegate()");
				result.addAll(treeMatrixDelegate(oGraph));
			}
			return result;
		}else{
			if (_DEBUG_1) System.out.println("[DEBUG-1] Cycled Size @treeMatrixDelegate: " + oGraph.getVertexCount());
			// With no root, sampleRoots picks starting vertices from the whole graph; this method
			// removes no vertices from oGraph on this path.
			result.addAll(extractFinalDisconnectedTrees(finder,oGraph,sampleRoots(oGraph)));
			return result;
		}
	}



	/**
	 * 表达出最终的一组树节点，可以完全分开
	 *
	 * @param graph
	 *            原始图
	 * @param finder
	 *            MaxSpanningTreeFinder使用的Finder
	 * @param candidates
	 *            逐一枚举的节点
	 * @return 最终表达的一组最终树
	 */
	public static Collection<Tree<Integer, EdgeData>> extractFinalDisconnectedTrees(MaxSpanningTreeFinder finder, DirectedGraph<Integer, EdgeData> graph, Set<Integer> candidates)
	{
		if (_DEBUG_3) System.out.println("[DEBUG-3] 2.5 -- Coming into extractFinalDisconnectedTrees(" + candidates + ")");
		if (_DEBUG_3) MonitorUtils.printVM("[DEBUG-3] 2.5 -- extractFinalDisconnectedTrees()");

		// The returned vertex set seeds one tree per vertex, and the vertex-to-edges map is what
		// extractFinalTree builds each of those trees from.
		Pair<Set<Integer>, Map<Integer, Collection<EdgeData>>> maxTree = finder.maxBranchingEdges(graph, candidates);
		Collection<Tree<Integer, EdgeData>> result = new ArrayList<>();
		for (Integer i : maxTree.getLeft())
		{
			Tree<Integer, EdgeData> tree = MaxSpanningTreeFinder.extractFinalTree(graph, maxTree.getRight(), i);
			Collection<Tree<Integer, EdgeData>> disconnected = MaxSpanningTreeFinder.disconnectFinalTree(tree, tree.getRoot(), 1E-7);
			if (_DEBUG_3) System.out.println(String.format("[DEBUG-3] Disconnected to %d trees",disconnected.size()));

			// An empty split adds nothing. Before adding, filterDuplicate checks the split trees
			// against all kept so far and may delete kept trees from result that a new tree
			// covers, so result can shrink before the survivors are appended.
			if (disconnected.size() == 0 && _DEBUG_3)	System.out.println("[DEBUG-3] All nodes are judged as isolated");
			//计算对result是否有新增
			Collection<Tree<Integer, EdgeData>> filtered = filterDuplicate(result, disconnected);
			result.addAll(filtered);

			if (_DEBUG_3) System.out.println(String.format("[DEBUG-3] Expanded from %d to %d trees, filtered to %d trees.", i, disconnected.size(), result.size()));
		}
		return result;
	}


	/**
	 * Filters candidate trees against current by vertex sets alone, ignoring edges and roots, and
	 * returns the survivors. Candidates are never compared with one another, since survivors are
	 * not added to current here.
	 */
	public static Collection<Tree<Integer, EdgeData>> filterDuplicate(Collection<Tree<Integer, EdgeData>> current, Collection<Tree<Integer, EdgeData>> trees)
	{
		List<Tree<Integer, EdgeData>> result = new ArrayList<>();
		for (Tree<Integer, EdgeData> tree : trees)
		{
			Set<Integer> tNodes = new HashSet<>(tree.getVertices());
			boolean duplicate = false;
			/**
			 * 已有树覆盖当前树则视为重复；当前树覆盖已有树则从current中移除已有树。
			 */
			Iterator<Tree<Integer, EdgeData>> iter = current.iterator();
			while (iter.hasNext())
			{
				Tree<Integer, EdgeData> next = iter.next();
				Set<Integer> nextNodes = new HashSet<>(next.getVertices());
				// A current tree holding every candidate vertex makes the candidate a duplicate,
				// so equal sets count as duplicates and an empty candidate is dropped whenever
				// current is non-empty. Otherwise a current tree lying wholly inside the candidate
				// is removed from the caller's collection: with current {1,2} and {5}, candidate
				// {1,2,3} removes {1,2}, leaves {5} and is returned.
				if (nextNodes.containsAll(tNodes))
				{
					duplicate = true;
					// The scan stops at the first covering tree, so current trees later in
					// iteration order are not checked for removal.
					break;
				}
				else if (tNodes.containsAll(nextNodes))
				{
					iter.remove();
					duplicate = false;
				}
			}

			if (!duplicate)
			{
				result.add(tree);
			}
		}
		return result;
	}

	public static DirectedGraph<Integer, EdgeData> enhanceStronglyConnected(DirectedGraph<Integer, EdgeData> graph) {
		// Edges go in chunks of STRONGLY_CONNECTED_BATCH_SIZE, one mapper per chunk: 130 edges give
		// mappers of 64, 64 and 2. The first result of the run is taken as the merged graph. The container is
		// closed when the block exits.
		try(PRCalcContainer container = new PRCalcContainer()) {
			List<EdgeData> edges = new ArrayList<>(graph.getEdges());
			for (int i = 0; i < edges.size(); i += AiGlobalSim.STRONGLY_CONNECTED_BATCH_SIZE) {
				int end = i + AiGlobalSim.STRONGLY_CONNECTED_BATCH_SIZE;
				end = Math.min(end, edges.size());
				IMapper mapper = new PhantomStronglyConnectedMapper(edges.subList(i, end), graph);
				container.registerMapper(mapper);
			}

			container.registerReducer(new CreateStronglyConnectedReducer());

			// The cast checks only the raw DirectedGraph type; a ClassCastException or any checked
			// exception from the run is caught below and rethrown unchanged.
			return (DirectedGraph<Integer, EdgeData>)container.Init().running().get(0);
		} catch (Throwable e) {
			// sneakyThrow never returns; the throw keyword only lets the compiler see that the
			// method ends here.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Builds a new graph holding only edges whose two ends are both in nodes; vertices enter only
	 * through addEdge, so a listed node with no kept edge is absent. Every stored edge has id -1
	 * and direction PARENT_TO_CHILD, with its ends in the actual edge direction and its integer
	 * weight stored as a double "freq".
	 */
	public static DirectedGraph<Integer,EdgeData> weights2Graph(Map<Pair<Integer,Integer>, Collection<Triple<Integer,EdgeDirection,Integer>>> edges,List<Integer> nodes){
		DirectedGraph<Integer,EdgeData> result = new DirectedSparseGraph<>();
		Set<Integer> nodeSet = new HashSet<>(nodes) ;
		for(Map.Entry<Pair<Integer,Integer>,Collection<Triple<Integer,EdgeDirection,Integer>>> entry : edges.entrySet()){
			Pair<Integer,Integer> edge = entry.getKey();
			Collection<Triple<Integer,EdgeDirection,Integer>> weights = entry.getValue();
			int parent = edge.getLeft();
			int child = edge.getRight();
			if(nodeSet.contains(parent)&&nodeSet.contains(child)){
				for(Triple<Integer,EdgeDirection,Integer> weight : weights){

					EdgeDirection dir = weight.getMiddle();
					EdgeData data;
					double normWeight = 0;
					// PARENT_TO_CHILD puts the left integer on a parent-to-child edge,
					// CHILD_TO_PARENT puts the right integer on a child-to-parent edge, and
					// BOTH_DIRECTION adds both. A direction with no case adds no edge, and a null
					// direction makes the switch throw NullPointerException.
					switch (dir) {
						case PARENT_TO_CHILD:
							normWeight = weight.getLeft();
							data = new EdgeData(-1,parent, child, EdgeDirection.PARENT_TO_CHILD);
							data.set("freq", normWeight);
							result.addEdge(data, parent, child);
							break;
						case CHILD_TO_PARENT:
							normWeight = weight.getRight();
							data = new EdgeData(-1,child, parent, EdgeDirection.PARENT_TO_CHILD);
							data.set("freq", normWeight);
							result.addEdge(data, child, parent);
							break;
						case BOTH_DIRECTION:
							normWeight = weight.getLeft();
							data = new EdgeData(-1,parent, child, EdgeDirection.PARENT_TO_CHILD);
							data.set("freq", normWeight);
							result.addEdge(data, parent, child);

							normWeight = weight.getRight();
							data = new EdgeData(-1,child, parent, EdgeDirection.PARENT_TO_CHILD);
							data.set("freq", normWeight);
							result.addEdge(data, child, parent);
					}

				}
			}

		}
		return result;
	}

	/** 不声明受检异常地重新抛出 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call and the erased cast is unchecked, so the
		// original Throwable, checked or not, is thrown without a throws clause and nothing is
		// ever returned.
		throw (T) thrown;
	}
}
