/*
 * Computes a weight for each node in a set of UIDs, for a given category. The strategy is chosen
 * by _APPROACH_SUB_MATRIX and draws on precomputed cluster-rank data read through a
 * ClusterRankDAO. The tree strategy runs a constrained Monte Carlo tree search, which reads a
 * per-thread edge cache. init fills that cache in parallel mappers, so init should run on the same
 * thread before subMatrixWeighted for the preload to be seen. Every path falls back to a uniform
 * distribution when the prepared data is disabled or fails.
 */
package ai.index.rank;

import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeFinder;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.mr.IMapper;
import ai.mr.container.QueryContainer;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;
import ai.simulate.search.ConstraintMonteCarloTreeSearch;
import ai.simulate.search.TreeRanker;
import ai.utils.TreeUtil;
import ai.utils.struct.LCA;

import com.google.common.collect.Sets;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.SneakyThrows;

public class ClusterRankUtils
{
	private static boolean			_DEBUG_1				= false;
	private static boolean			_DEBUG_2				= false;
	private static boolean			_DEBUG_3				= false;
	private static boolean			_DEBUG_4				= false;
	private static boolean			_DEBUG_5				= false;
	
	/**
	 * Debug flags are cumulative: a level of 3 turns on _DEBUG_1 through _DEBUG_3.
	 */
	static
	{
		if (AiGlobalSim._DEBUG_LEVEL >= 5)
		{
			_DEBUG_5 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 4)
		{
			_DEBUG_4 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 3)
		{
			_DEBUG_3 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 2)
		{
			_DEBUG_2 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 1)
		{
			_DEBUG_1 = true;
		}
	}

	/**
	 * Selects the weighting strategy in subMatrixWeighted; init does work only when this is
	 * SUB_MATRIX_BY_TREE.
	 */
	private static int				_APPROACH_SUB_MATRIX	= AiGlobalSim.SUB_MATRIX_BY_DEFAULT;

	/**
	 * Per-thread map from node UID to its generated edge paths. Each thread gets its own map, so a
	 * cache filled by init is only visible to calls made later on that same thread.
	 */
	private static ThreadLocal<ConcurrentMap<Integer, Collection<EdgeData>>>	edgeCacheLocal	= new ThreadLocal<ConcurrentMap<Integer, Collection<EdgeData>>>()
			{
				@Override
				protected ConcurrentMap<Integer, Collection<EdgeData>> initialValue()
				{
					return new ConcurrentHashMap<Integer, Collection<EdgeData>>();
				}
			};

	private ClusterRankUtils()
	{
	}

	@SneakyThrows
	public static void init(Set<Integer> uids, String category)
	{
		if (_APPROACH_SUB_MATRIX != AiGlobalSim.SUB_MATRIX_BY_TREE)
		{
			return;
		}
		
		// Local, so that calls on other threads do not overwrite the start time
		Date initStart = null;
		if (_DEBUG_3)
		{
			initStart = new Date();
		}

		// The map is captured here and handed to every mapper, so mapper writes land in the
		// calling thread's cache whatever thread runs them. This is also why a concurrent map is
		// used.
		ConcurrentMap<Integer, Collection<EdgeData>> edgeCache = edgeCacheLocal.get();
		// The category's nodes are copied once into a set shared read-only by all mappers as path
		// targets.
		Collection<Integer> nodes = new HashSet<Integer>(new NodeRepository().findNodesByCategory(category));
		// One mapper per UID. A UID already cached is skipped inside the mapper, and run()
		// executes the mappers before the container is closed.
		try (QueryContainer container = new QueryContainer())
		{
			for (Integer i : uids)
			{
				container.registerMapper(new PreLoadMapper(i, nodes, edgeCache));
			}
			container.run();
		}

		if (_DEBUG_3)
		{
			Date initEnd = new Date();
			System.out.println(String.format("Init took %d millis", (initEnd.getTime() - initStart.getTime())));
		}
	}

	/**
	 * Falls back to uniform weights in three cases: when prepared cluster-rank data is disabled,
	 * when the reader throws an IOException, or when the chosen strategy yields null.
	 */
	@SneakyThrows
	public static Map<Integer, Double> subMatrixWeighted(Set<Integer> uids, String category)
	{
		Map<Integer, Double> result = null;

		if (AiGlobalSim.IS_CLUSTERANK_PREPAIRED_SENSIBLE)
		{
			try (ClusterRankDAO dao = new FileDirectoryClusterRankReader(Paths.get(AiGlobalSim.CLUSTER_RANK_FILE_DIR), category))
			{
				switch (_APPROACH_SUB_MATRIX)
				{
				case AiGlobalSim.SUB_MATRIX_BY_CLUSTER:
				{
					result = subMatrixWeightedByPriors(uids, dao);
					break;
				}
				case AiGlobalSim.SUB_MATRIX_BY_TREE:
				{
					Date treeStart = null;
					if (_DEBUG_3)
					{
						treeStart = new Date();
					}
					
					result = subMatrixWeightedByTree(uids, dao);
					
					if (_DEBUG_3)
					{
						Date treeEnd = new Date();
						System.out.println(String.format("Tree took %d millis", (treeEnd.getTime() - treeStart.getTime())));
					}
					break;
				}
				default:
				{
					result = subMatrixWeightedByUniform(uids);
					break;
				}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// This discards a result already computed if closing the reader fails, so the
				// uniform fallback below applies.
				result = null;
			}
		}

		if (result == null)
		{
			result = subMatrixWeightedByUniform(uids);
		}

		return result;
	}

	public static Map<Integer, Double> subMatrixWeightedByPriors(Set<Integer> uids, ClusterRankDAO dao) throws IOException
	{
		Map<Integer, Double> result = dao.findNormRankByNode(uids);

		// Nodes the DAO has no rank for get 0.0, so every UID appears in the result. The DAO's map
		// is changed in place.
		fillMissingWithZero(result, uids);

		return result;
	}

	public static Map<Integer, Double> subMatrixWeightedByTree(Set<Integer> uids, ClusterRankDAO dao) throws IOException
	{
		// The search reads paths from the calling thread's cache that init filled.
		TreeRanker<Integer, Double> ranker = new ConstraintMonteCarloTreeSearch(dao, AiGlobalSim.LOCAL_RANK_TRIES, AiGlobalSim.LOCAL_RANK_SAMPLE, edgeCacheLocal.get());
		return ranker.rankNodes(uids);
	}

	/**
	 * Each UID gets 1/n. For example, with 3 UIDs each gets 0.333…, and an empty set yields an
	 * empty map.
	 */
	public static Map<Integer, Double> subMatrixWeightedByUniform(Set<Integer> uids)
	{
		Map<Integer, Double> uniform = new HashMap<Integer, Double>();
		for (Integer i : uids)
		{
			uniform.put(i, (1.0 / (uids.size() * 1.0)));
		}
		return uniform;
	}

	/**
	 * Scores each UID by the summed, sanitized "freq" weight of its incoming edges in each cluster
	 * tree that contains it. The scores are not normalized. UIDs in no cluster are absent from the
	 * result, and nodes with no incoming edge score 0.0.
	 */
	@SneakyThrows
	public static Map<Integer, Double> subMatrixWeightedByTree(Set<Integer> uids, String category)
	{
		Map<Integer, Double> result = new HashMap<Integer, Double>();

		try (ClusterRankDAO dao = new FileDirectoryClusterRankReader(Paths.get(AiGlobalSim.CLUSTER_RANK_FILE_DIR), category))
		{
			Map<String, Collection<Integer>> regionSets = initClusterMap(uids, dao);
			for (String cid : regionSets.keySet())
			{
				Tree<Integer, EdgeData> clusterTree = dao.findTree(cid);
				LCA<Integer, EdgeData> clusterLCA = dao.findLCA(cid);
				Collection<Integer> clusterNode = regionSets.get(cid);
				Collection<Tree<Integer, EdgeData>> subTrees = TreeUtil.extractTrees(clusterNode, clusterTree, clusterLCA);
				Map<Integer, Double> inEdges = new HashMap<Integer, Double>();
				for (Tree<Integer, EdgeData> t : subTrees)
				{
					Collection<Integer> nodes = new HashSet<Integer>(clusterNode);
					// Only this cluster's input nodes lying in the subtree are scored. A node in
					// several subtrees has its in-edges added once per subtree.
					nodes.retainAll(t.getVertices());
					if (_DEBUG_4)
					{
						System.out.println(new StringBuilder("[DEBUG-4]").append(nodes).toString());
					}
					for (Integer nid : nodes)
					{
						// In-edges come from the whole cluster tree, not from the extracted
						// subtree.
						Collection<EdgeData> edges = clusterTree.getInEdges(nid);
						if (edges.isEmpty())
						{
							inEdges.put(nid, 0.0);
							continue;
						}
						// sum the sanitized "freq" weights of all incoming edges
						for (EdgeData e : clusterTree.getInEdges(nid))
						{
							double weight = e.get("freq", Double.class);
							// Infinite weights count as 1.0, and NaN or negative weights count as
							// 0.0. For example, in-edges of +inf, NaN, -2 and 0.5 sum to 1.5.
							if (weight == Double.POSITIVE_INFINITY)
							{
								weight = 1.0;
							}
							if (Double.isNaN(weight))
							{
								weight = 0.0;
							}
							if (weight < 0.0)
							{
								weight = 0.0;
							}
							if (!inEdges.containsKey(nid))
							{
								inEdges.put(nid, weight);
							}
							else
							{
								inEdges.put(nid, inEdges.get(nid) + weight);
							}
						}
					}
				}
				// A node found in several clusters keeps the value of whichever cluster is visited
				// last in the map's iteration order.
				for (Integer nid : inEdges.keySet())
				{
					result.put(nid, inEdges.get(nid));
				}
			}
		}
		catch (IOException e)
		{
			// An IOException returns whatever was gathered so far, which may be partial or empty.
			e.printStackTrace();
		}

		return result;
	}

	// share of the combined weight carried by nodes present in both maps
	public static double distanceTree(Map<Integer, Double> streeA, Map<Integer, Double> streeB)
	{
		double result = 0.0;
		double sum = 0.0;
		// Copied because Sets.intersection returns a live view. For example, A={1:2, 2:2} and
		// B={1:1, 3:3} share node 1, so result=2+1=3, sum=8, and the return is 0.375.
		Set<Integer> intersection = new HashSet<Integer>(Sets.intersection(streeA.keySet(), streeB.keySet()));
		for (Map.Entry<Integer, Double> entry : streeA.entrySet())
		{
			int uid = entry.getKey();
			double weight = entry.getValue();
			if (intersection.contains(uid))
			{
				result += weight;
			}
			sum += weight;
		}
		for (Map.Entry<Integer, Double> entry : streeB.entrySet())
		{
			int uid = entry.getKey();
			double weight = entry.getValue();
			if (intersection.contains(uid))
			{
				result += weight;
			}
			sum += weight;
		}
		// Two empty or all-zero maps give 0.0 instead of dividing by zero.
		if (sum == 0.0)
		{
			sum = 1.0;
		}
		return (result / (sum * 1.0));
	}

	/**
	 * Inverts node-to-cluster lookups into cluster id → node UIDs. A node in several clusters is
	 * listed under each. A failed or empty lookup leaves the node out of every cluster.
	 */
	public static Map<String, Collection<Integer>> initClusterMap(Collection<Integer> nodes, ClusterRankDAO dao)
	{
		Map<String, Collection<Integer>> clusterNodes = new HashMap<String, Collection<Integer>>();
		for (Integer i : nodes)
		{
			Collection<String> cids;
			try
			{
				cids = dao.findIdByNode(i.toString());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				cids = new HashSet<String>();
			}
			if (cids != null && cids.size() > 0)
			{
				for (String cid : cids)
				{
					if (!clusterNodes.containsKey(cid))
					{
						clusterNodes.put(cid, new HashSet<Integer>());
					}
					clusterNodes.get(cid).add(i);
				}
			}
		}
		return clusterNodes;
	}

	private static void fillMissingWithZero(Map<Integer, Double> original, Collection<Integer> nodes)
	{
		Collection<Integer> nonOverlapping = new HashSet<Integer>(nodes);
		nonOverlapping.removeAll(original.keySet());
		for (Integer i : nonOverlapping)
		{
			original.put(i, 0.0);
		}
	}

	/**
	 * Generates and caches edge paths from one UID to the given nodes, unless the shared cache
	 * already holds them.
	 */
	private static final class PreLoadMapper extends BaseMapper implements IMapper
	{
		private int									uid;
		private Collection<Integer>					nodes;
		private Map<Integer, Collection<EdgeData>>	cache;

		public PreLoadMapper(int uid, Collection<Integer> nodes, Map<Integer, Collection<EdgeData>> cache)
		{
			this.uid = uid;
			this.nodes = nodes;
			this.cache = cache;
		}

		@Override
		public List<?> myMapping()
		{
			if (!this.cache.containsKey(this.uid))
			{
				Collection<EdgeData> edges = EdgeFinder.generatePaths(uid, nodes);
				this.cache.put(this.uid, edges);
			}
			return null;
		}
	}
}
