/*
 * Keeps, for each cluster of graph nodes, a rank row, the cluster's membership and the prior trees
 * saved with it, as three zip files (index, data and tree shortcuts) under a directory named by
 * the category. init reads all three files into in-memory maps. save updates the membership maps
 * at once but holds rank rows and trees in buffers until a batch flush; delete rewrites the files
 * right away. Rank lookups go node, then cluster id, then a cached row, with the buffer and then
 * the data file as fallbacks. The row is indexed by node2Index, which is the node's position in
 * the sorted node list of its cluster.
 */
package ai.index.rank.dao.impl;

import ai.bp.IGraph;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.exception.StoreException;
import ai.index.cluster.NodeRegion;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.utils.SparseMatrixUtils;
import ai.simulate.AiGlobalSim;
import ai.utils.MonitorUtils;
import ai.utils.eigens.MapGraph;
import ai.utils.struct.BinaryLiftingLCAFinder;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Tree;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.ujmp.core.Matrix;
import org.ujmp.core.SparseMatrix;

public class FileDirectoryClusterRankDAO extends MapGraph implements ClusterRankDAO, IGraph<double[]> {
	
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	static {
		// Each flag turns on when the global level is at least its number, so level 3 enables
		// _DEBUG_1 through _DEBUG_3.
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
	 * Sampling state for the tree writer's debug output; the count is static, so it carries on
	 * across calls and instances.
	 */
	private static int _DEBUG_COUNT = 0;
	private static int _DEBUG_BATCH = 32;
	private static int _DEBUG_SAMPLE = 1024;
	
	/**
	 * One lock object per file path string; being static, it is shared by every instance that
	 * touches the same path.
	 */
	private static ConcurrentMap<String, Object> IO_LOCKS = new ConcurrentHashMap<>();
	
	/**
	 * Node id to the cluster id that holds it; a node belongs to one cluster at a time.
	 */
	private Map<Integer, Integer> clusterReverseLookup;
	/**
	 * Node id to the keys ("cid" or "cid.n") of every stored tree that contains the node.
	 */
	private Map<Integer, Collection<String>> clusterTreeLookup;
	/**
	 * Cluster id to its node set; this map is not written to the index file and is rebuilt from
	 * the node lines on load.
	 */
	private Map<Integer, Set<Integer>> clusterForwardLookup;
	/**
	 * Rank row of a cluster as a 1×n sparse matrix; it is filled on load or reload and evicted on
	 * save and delete.
	 */
	private Map<Integer, org.ujmp.core.Matrix> entryCache;
	private Map<Integer, double[]> arrayCache;
	/**
	 * Node id to its column in its cluster's rank row, i.e. its position in the cluster's sorted
	 * node list.
	 */
	private Map<Integer, Integer> node2Index;
	/**
	 * Rank rows saved since the last flush, keyed by the cid string; reload checks this map before
	 * the data file.
	 */
	private Map<String, double[]> buffer;
	/**
	 * Trees keyed by tree key, both those saved since the last flush and those read back from the
	 * tree file.
	 */
	private Map<String, Tree<Integer, EdgeData>> treeBuffer;
	/**
	 * LCA finders per tree key; only loadTreeMap fills it, for trees read from the file.
	 */
	private Map<String, LCA<Integer, EdgeData>> lcaCache;
	private Path dirPath;
	private String category;
	/**
	 * Next cluster id to hand out; init sets it one past the largest id in the index file.
	 */
	private AtomicInteger nextId;
	/**
	 * Saves since the last batch flush.
	 */
	private AtomicInteger writeCount;

	/**
	 * Touches no files; init must run before any lookup, or the maps stay empty.
	 */
	public FileDirectoryClusterRankDAO(Path rootPath, String category) {
		clusterTreeLookup = new ConcurrentHashMap<>();
		clusterReverseLookup = new ConcurrentHashMap<>();
		clusterForwardLookup = new ConcurrentHashMap<>();
		entryCache = new ConcurrentHashMap<>();
		arrayCache = new ConcurrentHashMap<>();
		lcaCache = new ConcurrentHashMap<>();
		nextId = new AtomicInteger(0);
		writeCount = new AtomicInteger(0);
		dirPath = rootPath.resolve(category);
		buffer = new ConcurrentHashMap<>();
		treeBuffer = new ConcurrentHashMap<>();
		node2Index = new HashMap<>();

		this.category = category;
	}
	
	/**
	 * Creates the directory and the three files if they are missing, then fills the maps from
	 * them. Each IOException from a StoreException is rethrown wrapped.
	 */
	public FileDirectoryClusterRankDAO init() throws IOException {
		if (!Files.exists(dirPath)) {
			Files.createDirectories(dirPath);
		}
		Path mapPath = dirPath.resolve(MAP_FILE_CLUSTER_INDEX);
		if (!Files.exists(mapPath)) {
			Files.createFile(mapPath);
		}
		Path dataPath = dirPath.resolve(MAP_FILE_CLUSTER_DATA);
		if (!Files.exists(dataPath)) {
			Files.createFile(dataPath);
		}
		Path shortPath = dirPath.resolve(MAP_FILE_CLUSTER_SHORT_DATA);
		if (!Files.exists(shortPath)) {
			Files.createFile(shortPath);
		}

		// Load exist map
		Map<String, double[]> entries = new HashMap<String, double[]>();
		try {

			// Garden the index
			int maxCid = this.loadIndexMap(clusterReverseLookup, clusterForwardLookup, clusterTreeLookup, mapPath.toString());
			// An index whose largest cid is 4 gives nextId 5; an empty index gives 0, so ids start
			// at 1.
			nextId.set(maxCid);
			nextId.incrementAndGet();
			
			// Garden the index 2
			initNode2Index();

			// Garden the data
			this.loadMap(entries, dataPath.toString());
			for (Entry<String, double[]> e : entries.entrySet()) {
				// Data-file keys are cid strings, turned back into integers for both caches.
				arrayCache.put(Integer.parseInt(e.getKey()), e.getValue());
				entryCache.put(Integer.parseInt(e.getKey()), arr2Mat(e.getValue()));
			}

			// Garden the shortcut
			if (AiGlobalSim.IS_CLUSTERANK_PREPAIRED_SENSIBLE) {
				// Unless this flag is set, trees and LCA finders load lazily on the first miss in
				// findTree or findLCA.
				loadTreeMap(treeBuffer, shortPath.toString());
			}
		} catch (StoreException e) {
			throw new IOException(e);
		}

		return this;
	}

	
	@Override
	public String getCategory() {
		return category;
	}
	
	@Override
	public Map<Integer, Integer> translate2Matrix(Collection<Integer> nodes) throws IOException {
		// Nodes with no known column are left out of the result.
		Map<Integer, Integer> result = new HashMap<>();
		for (Integer i : nodes) {
			if (node2Index.containsKey(i)) {
				result.put(i, node2Index.get(i));
			}
		}
		return result;
	}
	
	@Override
	public Tree<Integer, EdgeData> findTree(Integer id) throws IOException {
		return findTree(id.toString());
	}
	
	@Override 
	public Tree<Integer, EdgeData> findTree(String id) throws IOException {
		// Check if there is buffered data that can be used.
		Tree<Integer, EdgeData> tree = treeBuffer.get(id);
		if (tree != null) {
			return tree;
		}

		// No succeeded cache entries were found, do physical I/O to retrieve
		// data
		try {
			// Rereads the whole tree file. Entries from the file replace in-memory entries with
			// the same key, and the result is null if the key is in neither.
			loadTreeMap(treeBuffer, dirPath.resolve(MAP_FILE_CLUSTER_SHORT_DATA).toString());
			tree = treeBuffer.get(id);
			return tree;
		} catch (StoreException e) {
			throw new IOException(e);
		}
	}

	@Override
	public LCA<Integer, EdgeData> findLCA(Integer cid) throws IOException {
		return findLCA(cid.toString());
	}
	
	@Override
	public LCA<Integer, EdgeData> findLCA(String cid) throws IOException {
		// Check if there is buffered data that can be used.
		LCA<Integer, EdgeData> lca = lcaCache.get(cid);
		if (lca != null) {
			return lca;
		}

		// No succeeded cache entries were found, do physical I/O to retrieve
		// data
		try {
			// Loading the tree file builds an LCA finder for each tree key in it, so this returns
			// null for a key that is not in the file.
			loadTreeMap(treeBuffer, dirPath.resolve(MAP_FILE_CLUSTER_SHORT_DATA).toString());
			lca = lcaCache.get(cid);
			return lca;
		} catch (StoreException e) {
			throw new IOException(e);
		}
	}

	
	@Override
	public org.ujmp.core.Matrix findMatrix(Integer id) throws IOException {
		org.ujmp.core.Matrix mat = entryCache.get(id);
		if (mat != null) {
			return mat;
		}
		// reload fills both caches when the cid is known, so the second lookup here is served from
		// the cache.
		reload(id);
		return entryCache.get(id);
	}
	
	@Override
	public double[] findArray(Integer id) throws IOException {
		double[] arr = arrayCache.get(id);
		if (arr != null) {
			return arr;
		}
		reload(id);
		return arrayCache.get(id);
	}
	
	/**
	 * Fills the caches only for a cid present in the forward map; for any other cid nothing
	 * changes and the callers get null.
	 */
	private boolean reload(Integer cid) throws IOException {
		boolean result = true;
		try {
			// Garden the data
			if (clusterForwardLookup.containsKey(cid)) {
				// Unflushed rows exist only in the buffer, so it is checked before the data file
				// is read.
				double[] entry = this.buffer.get(cid.toString());
				if (entry == null) {
					Map<String, double[]> loadedMap = new HashMap<String, double[]>();
					Path dataPath = dirPath.resolve(MAP_FILE_CLUSTER_DATA);
					this.loadMap(loadedMap, dataPath.toString());
					entry = loadedMap.get(cid.toString());
				}
				arrayCache.put(cid, entry);
				entryCache.put(cid, arr2Mat(entry));
			}
		} catch (StoreException e) {
			result = false;
			throw new IOException(e);
		}
		return result;
	}
	
	@Override
	public int save(NodeRegion cluster, org.ujmp.core.Matrix clusterRankM, 
			Collection<Tree<Integer, EdgeData>> priorTrees) throws IOException {

		// Get the cluster data
		Set<Integer> clusterNodes = cluster.getNodes();

		// Generate the next available cid
		Collection<Integer> existing = this.findIdByNode(clusterNodes);
		// Any cluster that already holds one of these nodes is deleted, and the last such id is
		// reused. For example, if the nodes sit in clusters 3 and 8, both are removed and
		// whichever comes last in the set becomes the new cid; with no overlap a fresh id is
		// taken.
		int cid = -1;
		if (!existing.isEmpty()) {
			for (Integer i : existing) {
				delete(i);
				cid = i;
			}
		} else {
			cid = nextId.getAndIncrement();
		}

		// Set the value to the index with locking
		synchronized (this) {
			// Index updates run under the instance lock, the same one delete takes.
			for (Integer i : clusterNodes) {
				clusterReverseLookup.put(i, cid);
			}
			clusterForwardLookup.put(cid, clusterNodes);
			// Each node's slot in the rank array, as initNode2Index gives it
			List<Integer> orderedNids = findNodesById(cid);
			for (int i = 0; i < orderedNids.size(); i++) {
				node2Index.put(orderedNids.get(i), i);
			}
		}

		// Set the data entry
		double[][] twoDArray = clusterRankM.toDoubleArray();
		// Only the first row of the rank matrix is stored; its columns follow node2Index.
		buffer.put(Integer.toString(cid), twoDArray[0]);
		
		// Set the shortcut entry treeBuffer
		int shift = 0;
		// With one tree the key is the cid itself, e.g. "7". With three, the keys are "7.1", "7.2"
		// and "7.3". With none, no tree key is made.
		if (priorTrees.size() > 1) {
			// Start shift count from 1, due to 0 will occuply the value 'cid' itself
			shift ++;
		}
		for (Tree<Integer, EdgeData> priorTree : priorTrees) {
			String treeKey = Integer.toString(cid);
			if (shift >= 1) {
				treeKey += "." + shift ++;
			}
			treeBuffer.put(treeKey, priorTree);
			Collection<Integer> tnodes = priorTree.getVertices();
			for (Integer i : tnodes) {
				// Every vertex of the tree, including nodes outside this cluster, gets the key
				// recorded.
				if (!clusterTreeLookup.containsKey(i)) {
					clusterTreeLookup.put(i, new HashSet<>());
				}
				clusterTreeLookup.get(i).add(treeKey);
			}
		}

		// Flush all the buffered data into persistent storage if it has too
		// much updates
		if (writeCount.incrementAndGet() > AiGlobalSim.FILE_CLUSTER_DAO_BATCH_SIZE.intValue()) {
			writeCount.set(0);
			flush();
		}

		// Evict the old vm cache
		entryCache.remove(cid);
		arrayCache.remove(cid);

		return cid;
	}

	@Override
	public void delete(Integer id) throws IOException {
		// Lock to remove existing value from the index
		synchronized (this) {
			// Membership entries are removed by the cluster's own node ids, so nodes of other
			// clusters keep their tree keys.
			clusterTreeLookup.keySet().removeAll(clusterForwardLookup.get(id));
			clusterReverseLookup.keySet().removeAll(clusterForwardLookup.get(id));
			clusterForwardLookup.remove(id);
			entryCache.remove(id);
			arrayCache.remove(id);
		}

		// Remove the data
		Map<String, double[]> toStore = new HashMap<String, double[]>();
		Map<String, Tree<Integer, EdgeData>> toStoreTree = new HashMap<String, Tree<Integer, EdgeData>>();
		Path dataPath = dirPath.resolve(MAP_FILE_CLUSTER_DATA);
		Path matPath = dirPath.resolve(MAP_FILE_CLUSTER_SHORT_DATA);
		Path indexPath = dirPath.resolve(MAP_FILE_CLUSTER_INDEX);
		try {
			// The index file is rewritten from the live maps straight away, including any
			// unflushed saves of other clusters.
			storeIndexMap(clusterReverseLookup, clusterTreeLookup, indexPath.toString());

			// The row is dropped from the buffer first, so a later flush cannot bring it back.
			buffer.remove(id.toString());
			this.loadMap(toStore, dataPath.toString());
			toStore.remove(id.toString());
			this.storeMap(toStore, dataPath.toString());
			
			// Tree keys are either the cid itself or "cid.shift"
			Collection<String> ids = new HashSet<String>();
			String idp = id.toString();
			// Matching on "idp." keeps cid 7 from matching keys of cid 70, such as "70" or "70.1".
			Predicate<String> ofCluster = key -> key.equals(idp) || key.startsWith(idp + ".");
			for (String key : treeBuffer.keySet()) {
				if (ofCluster.test(key)) {
					ids.add(key);
				}
			}
			for (String sid : ids) {
				treeBuffer.remove(sid);
			}
			
			// The file and the LCA cache may hold keys of the cid that are no longer buffered
			this.loadTreeMap(toStoreTree, matPath.toString());
			// The tree file is rewritten without the cluster's trees, and their LCA finders go
			// too.
			toStoreTree.keySet().removeIf(ofCluster);
			lcaCache.keySet().removeIf(ofCluster);
			this.storeTreeMap(toStoreTree, matPath.toString());
		} catch (StoreException e) {
			throw new IOException(e);
		}

	}

	@Override
	public org.ujmp.core.Matrix findMatrixByNode(Integer nid) throws IOException {
		// A node in no cluster gives cid -1, which has no row, so the result is null.
		int cid = findIdByNode(nid);
		return findMatrix(cid);
	}
	
	@Override
	public double[] findArrayByNode(Integer nid) throws IOException {
		int cid = findIdByNode(nid);
		return findArray(cid);
	}

	@Override
	public int findIdByNode(Integer nid) throws IOException {
		if (!clusterReverseLookup.containsKey(nid)) {
			return -1;
		}
		return clusterReverseLookup.get(nid);
	}

	@Override
	public Collection<String> findIdByNode(String nid) throws IOException {
		return clusterTreeLookup.get(Integer.parseInt(nid));
	}
	
	@Override
	public Map<Integer, org.ujmp.core.Matrix> findMatrixByNode(Collection<Integer> nids) throws IOException {
		Map<Integer, org.ujmp.core.Matrix> result = new HashMap<Integer, org.ujmp.core.Matrix>();
		// The ids come from a set, so a cluster shared by several of the nodes appears once.
		for (Integer cid : findIdByNode(nids)) {
			if (cid != -1) {
				result.put(cid, findMatrix(cid));
			}
		}
		return result;
	}

	@Override
	public Collection<Integer> findIdByNode(Collection<Integer> nids) throws IOException {
		Set<Integer> result = new HashSet<Integer>();
		for (Integer i : nids) {
			int id = findIdByNode(i);
			if (id != -1) {
				result.add(id);
			}
		}
		return result;
	}

	
	@Override
	public List<Integer> findNodesById(Integer cid) throws IOException {
		// Sorted ascending: this is the order that gives each node its column in the rank row.
		Set<Integer> resultSet = clusterForwardLookup.get(cid);
		if (resultSet == null) {
			return new ArrayList<>();
		}
		List<Integer> resultList = new ArrayList<>(resultSet);
		Collections.sort(resultList);
		return resultList;
	}
	
	/**
	 * Returns -1 for a node with no cluster row. For nodes {12, 5, 30}, the sorted order is [5,
	 * 12, 30], so node 30 reads column 2.
	 */
	public double findMatrixRankByNode(int nid) throws IOException {
		org.ujmp.core.Matrix block = findMatrixByNode(nid);
		if (block == null) {
			return -1D;
		}
		return block.getAsDouble(0, node2Index.get(nid));
	}
	
	@Override
	public double findRankByNode(int nid) throws IOException {
		double[] block = findArrayByNode(nid);
		if (block == null) {
			return -1D;
		}
		return block[node2Index.get(nid)];
	}
	
	@Override
	public Map<Integer, Double> findRankByNode(Collection<Integer> nids) throws IOException {
		Map<Integer, Double> result = new HashMap<Integer, Double>();
		for (Integer i : nids) {
			double weight = findRankByNode(i);
			if (weight > 0D) {
				result.put(i, weight);
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Double> findNormRankByNode(Collection<Integer> nids) throws IOException {
		Map<Integer, Double> result = new HashMap<Integer, Double>();
		Map<Integer, Double> raw = findRankByNode(nids);
		double total = 0D;
		for (Entry<Integer, Double> e : raw.entrySet()) {
			total += e.getValue();
		}
		for (Entry<Integer, Double> e : raw.entrySet()) {
			result.put(e.getKey(), e.getValue() / total);
		}
		return result;
	}

	/**
	 * Merges the buffers into the files and empties them. The buffers are always cleared only
	 * after a successful write, so a failed write leaves them for the next flush.
	 */
	public void flush() throws IOException {
		
		Map<Integer, Integer> loadedIdxR = new HashMap<>();
		Map<Integer, Set<Integer>> loadedIdxF = new HashMap<>();
		Map<Integer, Collection<String>> loadedIdxT = new HashMap<>();
		Map<String, double[]> loadedMap = new HashMap<>();
		Map<String, Tree<Integer, EdgeData>> loadedTree = new HashMap<>();
		Path indexPath = dirPath.resolve(MAP_FILE_CLUSTER_INDEX);
		Path matPath = dirPath.resolve(MAP_FILE_CLUSTER_SHORT_DATA);
		Path dataPath = dirPath.resolve(MAP_FILE_CLUSTER_DATA);
		try {

			// The index is written while saves are pending (delete writes it at once). For a node
			// found both on disk and in memory, the live cid wins; the loaded entries only fill in
			// nodes the live maps lack. The index maps are kept, so lookups still work after the
			// flush.
			if (buffer != null && buffer.size() > 0) {
				loadIndexMap(loadedIdxR, loadedIdxF, loadedIdxT, indexPath.toString());
				loadedIdxR.forEach(clusterReverseLookup::putIfAbsent);
				loadedIdxF.forEach(clusterForwardLookup::putIfAbsent);
				loadedIdxT.forEach(clusterTreeLookup::putIfAbsent);
				storeIndexMap(clusterReverseLookup, clusterTreeLookup, indexPath.toString());
			}

			// The file is read and then overlaid, so buffered rows replace stored rows with the
			// same cid and the other rows are kept.
			if (buffer != null && buffer.size() > 0) {
				this.loadMap(loadedMap, dataPath.toString());
				loadedMap.putAll(buffer);
				storeMap(loadedMap, dataPath.toString());
				buffer.clear();
			}

			// After this clear, findTree and findLCA fall back to rereading the tree file.
			if (treeBuffer != null && treeBuffer.size() > 0) {
				loadTreeMap(loadedTree, matPath.toString());
				loadedTree.putAll(treeBuffer);
				storeTreeMap(loadedTree, matPath.toString());
				treeBuffer.clear();
			}

		} catch (StoreException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * @return the maximum id found in the index file
	 */
	private int loadIndexMap(Map<Integer, Integer> mapReverse, Map<Integer, Set<Integer>> mapForward, 
			Map<Integer, Collection<String>> mapTree, String mapFile) throws IOException {
		int result = 0;
		Path loadPath = Paths.get(mapFile);
		String[] entry;
		Integer nid, cid;
		String sub;
		List<String> reverseLoopupIndex = readLineFromZip(loadPath);
		if (_DEBUG_3) {
			System.out.println("[DEBUG-3]readLineFromZip size: " + reverseLoopupIndex.size());
		}
		// A leading empty line is skipped.
		if (reverseLoopupIndex.size() > 0
		        && reverseLoopupIndex.get(0).length() == 0) {
			reverseLoopupIndex.remove(0);
		}
		for (String line : reverseLoopupIndex) {
			// A line reads "nid cid keys", e.g. "12 3 3.1,3.2". With no keys, the trailing space
			// is dropped by split, so entry has length 2.
			entry = line.split(" ");
			nid = Integer.parseInt(entry[0]);
			cid = Integer.parseInt(entry[1]);
			sub = null;
			if (entry.length > 2) {
				sub = entry[2];
			}
			if (cid > result) {
				result = cid;
			}
			// The forward map is rebuilt here by grouping node lines on their cid.
			mapReverse.put(nid, cid);
			if (!mapForward.containsKey(cid)) {
				mapForward.put(cid, new HashSet<Integer>());
			}
			mapForward.get(cid).add(nid);
			if (sub != null && sub.length() > 0) {
				String[] subs = sub.split(",");
				for (String ss : subs) {
					if (!mapTree.containsKey(nid)) {
						mapTree.put(nid, new HashSet<String>());
					}
					mapTree.get(nid).add(ss);
				}
			}
		}
		return result;
	}

	/**
	 * Writes one line per node from the reverse map, with its tree keys joined by commas. The
	 * forward map is not passed because it can be derived from these lines.
	 */
	private void storeIndexMap(Map<Integer, Integer> map, Map<Integer, Collection<String>> sub, String mapFile) throws IOException {
		StringBuilder sb = new StringBuilder();
		Path mapPath = Paths.get(mapFile);
		for (Entry<Integer, Integer> e : map.entrySet()) {
			StringBuilder sbt = new StringBuilder();
			Collection<String> subs = sub.get(e.getKey());
			if (subs == null) {
				subs = new ArrayList<>();
			}
			for (String ss : subs) {
				sbt.append(ss).append(",");
			}
			if (sbt.length() > 0) {
				sbt.deleteCharAt(sbt.length() - 1);
			}
			sb.append(e.getKey()).append(" ").append(e.getValue()).append(" ")
					.append(sbt.toString()).append('\n');
		}
		// The last newline is removed, so the file ends without an empty line.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		Files.write(mapPath, compress2Bytes(sb.toString(), MAP_FILE_CLUSTER_INDEX));
	}

	/**
	 * Each line is the key and then the values, separated by spaces. The text is built outside the
	 * lock, and only the write is serialized per path.
	 */
	public boolean storeMap(Map<String, double[]> map, String mapFile) throws StoreException {
		IO_LOCKS.putIfAbsent(mapFile, new Object());
		StringBuilder sb = new StringBuilder();
		Path mapPath = Paths.get(mapFile);

		for (Entry<String, double[]> d : map.entrySet()) {
			sb.append(d.getKey()).append(" ");
			for (double dv : d.getValue()) {
				sb.append(dv).append(" ");
			}
			// Removes the space after the last value; for an empty array it removes the space
			// after the key, so the line is the key alone.
			sb.deleteCharAt(sb.length() - 1);
			sb.append("\n");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		synchronized (IO_LOCKS.get(mapFile)) {
			try {
				Files.write(mapPath, compress2Bytes(sb.toString(), MAP_FILE_CLUSTER_DATA));
			} catch (IOException e1) {
				e1.printStackTrace();
				throw new StoreException(e1);
			}
		}
		return true;
	}

	public boolean loadMap(Map<String, double[]> map, String mapFile) throws StoreException {
		IO_LOCKS.putIfAbsent(mapFile, new Object());
		Path loadPath = Paths.get(mapFile);

		List<String> lines;
		// Only the read is under the lock, and parsing happens after it is released.
		synchronized (IO_LOCKS.get(mapFile)) {
			try {
				lines = readLineFromZip(loadPath);
			} catch (IOException e) {
				e.printStackTrace();
				throw new StoreException(e);
			}
		}

		for (int i = 0; i < lines.size(); i++) {
			String[] segments = lines.get(i).split(" ");
			// A line holding only a key gives an empty array.
			double[] current = new double[segments.length - 1];
			String key = segments[0];
			for (int j = 1; j < segments.length; j++) {
				current[j - 1] = Double.parseDouble(segments[j]);
			}
			map.put(key, current);
		}
		return true;
	}

	public boolean storeTreeMap(Map<String, Tree<Integer, EdgeData>> map, String mapFile)
			throws StoreException {
		IO_LOCKS.putIfAbsent(mapFile, new Object());
		Path mapPath = Paths.get(mapFile);

		synchronized (IO_LOCKS.get(mapFile)) {
			try {
				// Closing the zip stream also closes the file stream, and the outer try closes it
				// again.
				try (FileOutputStream out = new FileOutputStream(mapPath.toFile())) {
					compress2Bytes(map, out);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw new StoreException(ioe);
			}
		}
		return true;
	}

	/**
	 * Reads every tree in the file, builds a binary-lifting LCA finder rooted at each tree's root,
	 * and merges the trees into the given map.
	 */
	public boolean loadTreeMap(Map<String, Tree<Integer, EdgeData>> map, String mapFile)
			throws StoreException {
		IO_LOCKS.putIfAbsent(mapFile, new Object());
		Path loadPath = Paths.get(mapFile);

		synchronized (IO_LOCKS.get(mapFile)) {
			try {
				Map<String, Tree<Integer, EdgeData>> result = readTreesFromZip(loadPath);
				for (String cid : result.keySet()) {
					Tree<Integer, EdgeData> tree = result.get(cid);
					LCA<Integer, EdgeData> lca = new BinaryLiftingLCAFinder<Integer, EdgeData>(tree,
							tree.getRoot());
					// A finder already cached for the key is kept, even if the file holds a newer
					// tree for it.
					if (!lcaCache.containsKey(cid)) {
						lcaCache.put(cid, lca);
					}
				}
				map.putAll(result);
			} catch (IOException e) {
				e.printStackTrace();
				throw new StoreException(e);
			}
		}

		return true;
	}

	@Override
	public void clear() throws IOException {
		clusterTreeLookup.clear();
		clusterReverseLookup.clear();
		clusterForwardLookup.clear();
		entryCache.clear();
		arrayCache.clear();
		lcaCache.clear();
		buffer.clear();
		treeBuffer.clear();
		node2Index.clear();
	}

	@Override
	public void reset() throws IOException {
		clusterTreeLookup = new ConcurrentHashMap<>();
		clusterReverseLookup = new ConcurrentHashMap<>();
		clusterForwardLookup = new ConcurrentHashMap<>();
		entryCache = new ConcurrentHashMap<Integer, Matrix>();
		arrayCache = new ConcurrentHashMap<Integer, double[]>();
		lcaCache = new ConcurrentHashMap<>();
		nextId = new AtomicInteger(0);
		writeCount = new AtomicInteger(0);
		buffer = new ConcurrentHashMap<String, double[]>();
		treeBuffer = new ConcurrentHashMap<>();
		node2Index = new HashMap<>();
		
		Path mapPath = dirPath.resolve(MAP_FILE_CLUSTER_INDEX);
		Path dataPath = dirPath.resolve(MAP_FILE_CLUSTER_DATA);
		Path shortPath = dirPath.resolve(MAP_FILE_CLUSTER_SHORT_DATA);

		Files.deleteIfExists(mapPath);
		Files.deleteIfExists(dataPath);
		Files.deleteIfExists(shortPath);

		if (!Files.exists(mapPath)) {
			Files.createFile(mapPath);
		}
		if (!Files.exists(dataPath)) {
			Files.createFile(dataPath);
		}
		if (!Files.exists(shortPath)) {
			Files.createFile(shortPath);
		}
		if (_DEBUG_1) { 
			System.gc();
			MonitorUtils.printVM("reset()");
		}
	}

	@Override
	public void close() throws IOException {
		flush();
	}

	@Override
	protected void finalize() throws Throwable {
		flush();
	}

	/**
	 * Builds a 1×n sparse row matrix whose column i holds array[i].
	 */
	private Matrix arr2Mat(double[] array) {
		SparseMatrix matrix = SparseMatrix.Factory.zeros(1, array.length);
		for (int i = 0; i < array.length; i++) {
			SparseMatrixUtils.setMatrixValue(matrix, array[i], 0, i);
		}
		return matrix;
	}
	
	/**
	 * Gives each node its position in its cluster's sorted node list; save repeats this for the
	 * cluster it writes.
	 */
	private void initNode2Index() {
		for (Set<Integer> s : this.clusterForwardLookup.values()) {
			List<Integer> orderedNids = new ArrayList<Integer>(s);
			Collections.sort(orderedNids);
			for (int i = 0; i < orderedNids.size(); i++) {
				node2Index.put(orderedNids.get(i), i);
			}
		}
	}

	/**
	 * Wraps the text in a one-entry zip held in memory. On an IOException the trace is printed and
	 * whatever was written is returned.
	 */
	private byte[] compress2Bytes(String content, String entryName) {
		// Store the content into the stream
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		try (ZipOutputStream zipOut = new ZipOutputStream(byteOut)) {
			zipOut.putNextEntry(new ZipEntry(entryName));
			zipOut.write(content.getBytes(StandardCharsets.UTF_8));
			zipOut.closeEntry();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return byteOut.toByteArray();
	}
	
	/**
	 * Writes one zip entry per tree key, holding that tree's serialized text.
	 */
	private void compress2Bytes(Map<String, Tree<Integer, EdgeData>> map, OutputStream out) throws IOException {
		// Store the content into the stream
		if (_DEBUG_1 && _DEBUG_BATCH * _DEBUG_SAMPLE < map.size()) {
			// The sampling step grows so that about 32 trees are reported per write. For example,
			// 65536 trees exceed 32 × 1024, so every 2048th tree is printed.
			_DEBUG_SAMPLE = map.size() / _DEBUG_BATCH;
		}
		try (ZipOutputStream zipOut = new ZipOutputStream(out)) {
			for (Entry<String, Tree<Integer, EdgeData>> entry : map.entrySet()) {
				if (_DEBUG_1) {
					if (_DEBUG_COUNT++ % _DEBUG_SAMPLE == 0) { 
						System.out.println(String.format("[DEBUG-1][SAMPLING] Writing tree with %d edges", 
								entry.getValue().getEdgeCount()));
					}
				}
				zipOut.putNextEntry(new ZipEntry(entry.getKey()));
				byte[] serialized = serializeTree(entry.getValue());
				zipOut.write(serialized);
				zipOut.closeEntry();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
	}
	
	/**
	 * Returns the lines of every entry in the zip joined into one list. Closing the reader also
	 * closes the zip and file streams.
	 */
	private List<String> readLineFromZip(Path path) throws IOException {
		ZipInputStream zipIn = null;
		ZipEntry entry = null;
		BufferedReader reader = null;
		List<String> lines = new ArrayList<String>();

		try {
			zipIn = new ZipInputStream(new FileInputStream(path.toFile()));
			reader = new BufferedReader(new InputStreamReader(zipIn, StandardCharsets.UTF_8));

			while ((entry = zipIn.getNextEntry()) != null) {
				String line = reader.readLine();
				while (line != null) {
					lines.add(line);
					line = reader.readLine();
				}
				zipIn.closeEntry();
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return lines;
	}
	
	/**
	 * A missing file gives an empty map. Each entry is read as one line, which holds because
	 * serialized trees contain no newline.
	 */
	private Map<String, Tree<Integer, EdgeData>> readTreesFromZip(Path path) throws IOException {
		ZipInputStream zipIn = null;
		ZipEntry entry = null;
		BufferedReader reader = null;
		Map<String, Tree<Integer, EdgeData>> result = new HashMap<>();

		try {
			if (!Files.exists(path)) {
				return result;
			}
			zipIn = new ZipInputStream(new FileInputStream(path.toFile()));
			reader = new BufferedReader(new InputStreamReader(zipIn, StandardCharsets.UTF_8));

			while ((entry = zipIn.getNextEntry()) != null) {
				byte[] bytes = reader.readLine().getBytes(StandardCharsets.UTF_8);
				// The entry name becomes the tree key, "cid" or "cid.n".
				result.put(entry.getName(), deserializeTree(bytes));
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return result;
	}
	
	/**
	 * A tree rooted at 3 with edge 3→5 and freq 0.5 is written as "3=3,5,0.5".
	 */
	private byte[] serializeTree(Tree<Integer, EdgeData> tree) {
		Collection<EdgeData> edges = tree.getEdges();
		// Layout is "root=parent,child,freq,parent,child,freq,...". A freq within 1e-7 of zero is
		// written as -1 and read back as 0, so a stored -1 also reads back as 0. A tree with no
		// edge loses the trailing '=' as well and is written as its root alone.
		StringBuilder sb = new StringBuilder();
		sb.append(tree.getRoot()).append("=");
		for (EdgeData edge : edges) {
			double value = edge.get("freq", Double.class);
			if (Math.abs(value) < 1e-7d) {
				value = -1D;
			}
			sb.append(edge.getParentId()).append(",")
					.append(edge.getChildId()).append(",")
					.append(value).append(",");
		}
		// Removes the comma after the last triple, or the '=' when there are no edges.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
	
	private Tree<Integer, EdgeData> deserializeTree(byte[] bytes) {
		String str = new String(bytes, StandardCharsets.UTF_8);
		String[] firstParts = str.split(Pattern.quote("="));
		Integer root = Integer.parseInt(firstParts[0]);
		DirectedGraph<Integer, EdgeData> result = new DirectedSparseGraph<>();

		// Text with no '=' gives just the root and no edges.
		String[] commaSep = firstParts.length > 1 ? firstParts[1].split(",") : new String[0];
		// Reads triples of parent, child and freq. Every edge gets id -1, and vertices come from
		// edges and the root.
		for (int i = 0; i < commaSep.length; i += 3) {
			int parent = Integer.parseInt(commaSep[i]);
			int child = Integer.parseInt(commaSep[i + 1]);
			double val = Double.parseDouble(commaSep[i + 2]);
			// Values within 1e-7 of -1 are read back as 0.
			if (Math.abs(val + 1d) <= 1e-07d) {
				val = 0D;
			}
			EdgeData edge = new EdgeData(-1, parent, child, EdgeDirection.PARENT_TO_CHILD);
			edge.set("freq", val);
			result.addEdge(edge, parent, child);
		}

		// Wrapping the graph in a DelegateTree and setting the root lets LCA finders start from
		// that root.
		DelegateTree<Integer, EdgeData> tree = new DelegateTree<>(result);
		tree.setRoot(root);
		return tree;
	} 

}
