/*
 * Serves read-only cluster rank lookups from a per-category directory by delegating to a
 * FileDirectoryClusterRankDAO that all readers of the same root path and category share through a
 * static map. The constructor picks the category directory, falling back to the default category
 * in share mode when either file is missing. It then builds or rebuilds the shared DAO whenever
 * the index or data file's modification time is newer than the one recorded. Each lookup fetches
 * the DAO from the map at call time, so a rebuild triggered by any later reader is seen by earlier
 * ones; writes, clear and reset throw, and close does nothing.
 */
package ai.index.rank.dao.impl;

import ai.edge.impl.EdgeData;
import ai.index.cluster.NodeRegion;
import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.AiGlobalSim;
import ai.utils.MonitorUtils;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.ujmp.core.Matrix;

public class FileDirectoryClusterRankReader implements ClusterRankDAO {

  /**
   * Levels are cumulative: a _DEBUG_LEVEL of 3 turns on _DEBUG_1, _DEBUG_2 and _DEBUG_3 and leaves
   * 4 and 5 off; only _DEBUG_1 is read in this class.
   */
  private static boolean _DEBUG_1 = false,
      _DEBUG_2 = false,
      _DEBUG_3 = false,
      _DEBUG_4 = false,
      _DEBUG_5 = false;
  static {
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
   * File names come from FileDirectoryClusterRankDAO, so the timestamps checked here belong to the
   * same files the shared DAO reads.
   */
  private static String
      _FILE_INDEX = FileDirectoryClusterRankDAO.MAP_FILE_CLUSTER_INDEX,
      _FILE_DATA = FileDirectoryClusterRankDAO.MAP_FILE_CLUSTER_DATA;

  /**
   * Holds the resolved category, which may be the default one, so readers whose requested
   * categories all fell back share one DAO.
   */
  private Pair<Path, String> key;

  /**
   * Static, so one DAO per root path and category is shared by every reader in the JVM.
   */
  private static ConcurrentMap <Pair <Path, String>, ClusterRankDAO > objFactory
                        = new ConcurrentHashMap<>();
  /**
   * Keyed by absolute file path; values are the modification times in milliseconds at which the
   * current shared DAO was built.
   */
  private static ConcurrentMap <String, Long> timeStamps
                        = new ConcurrentHashMap<>();
  /**
   * Becomes true whenever share mode is on, even if no fallback took place.
   */
  private boolean isLinked = false;
  private String namedCategory = "";

  /**
   * A variation of the proxy pattern <Br>
   * The object for accessing the clusterRank files can be shared among
   * categories. <Br>
   * Under the shared mode, if the index or data file of the given category is
   * missing, the default category is used instead.
   */
  public FileDirectoryClusterRankReader(Path rootPath, String ncategory)
      throws IOException {

    String category = ncategory;

    if (AiGlobalSim.IS_CATEGORY_SHARE_SENSIBLE) {
    }

    // Paths are resolved first against the requested category; the absolute path strings serve as
    // timeStamps keys.
    Path idxPath = rootPath.resolve(category).resolve(_FILE_INDEX),
        datPath = rootPath.resolve(category).resolve(_FILE_DATA);

    String idxFile = idxPath.toAbsolutePath()+"",
        datFile = datPath.toAbsolutePath()+"";

    if (AiGlobalSim.IS_CATEGORY_SHARE_SENSIBLE) {
      // Example: if only the index file exists for ncategory, both paths switch to the default
      // category's files, so the two files never come from different categories.
      if (!(Files.exists(idxPath) && Files.exists(datPath))) {
        category = AiGlobalSim.CATEGORY_DEFAULT;
        idxPath = rootPath.resolve(category).resolve(_FILE_INDEX);
        datPath = rootPath.resolve(category).resolve(_FILE_DATA);
        idxFile = idxPath.toAbsolutePath()+"";
        datFile = datPath.toAbsolutePath()+"";
      }
      isLinked = true;
    }

    // Files.getLastModifiedTime throws IOException when a file does not exist, so a missing file,
    // even after the fallback, fails construction.
    Long oldStampIdx =  timeStamps.get(idxFile),
      oldStampDat = timeStamps.get(datFile),
      newStampIdx = Files.getLastModifiedTime(idxPath).to(TimeUnit.MILLISECONDS),
      newStampDat = Files.getLastModifiedTime(datPath).to(TimeUnit.MILLISECONDS);

    key = new ImmutablePair<>(rootPath, category);

    // The DAO is rebuilt when either file has never been recorded or its modification time is
    // newer than the recorded one. A stale DAO is replaced by a fresh one before it is cleared, so
    // readers that share it never find the key without a DAO.
    if (oldStampIdx == null || newStampIdx > oldStampIdx
        || oldStampDat == null || newStampDat > oldStampDat) {
      // Replacement happens only here, for a DAO already in the map; when none exists, the block
      // below builds the first one and records the timestamps.
      ClusterRankDAO impl =  objFactory.get(key);
      if (impl != null) {
        objFactory.put(key, new FileDirectoryClusterRankDAO(rootPath, category).init());
        timeStamps.put(idxFile, newStampIdx);
        timeStamps.put(datFile, newStampDat);
        impl.clear();
      }

      if (_DEBUG_1) {
        MonitorUtils.printVM("FileDirectoryClusterRankReader");
      }
    }

    // Also reached right after a stale check when no DAO existed yet, which is how the first
    // reader of a key builds it.
    if (objFactory.get(key) == null) {
      // not ready in the factory
      ClusterRankDAO impl = new FileDirectoryClusterRankDAO(rootPath, category).
          init();
      // A reader built at the same time may have put one first; that one is kept for all
      if (objFactory.putIfAbsent(key, impl) != null) {
        // The spare instance built here is cleared and dropped.
        impl.clear();
      }
      timeStamps.put(idxFile, newStampIdx);
      timeStamps.put(datFile, newStampDat);
    }

    // namedCategory keeps the caller's category for getCategory, while key keeps the one actually
    // read.
    if (isLinked) {
      namedCategory = ncategory;
    }

  }

  @Override
  public String getCategory() {
    // Example: with share mode on and category a falling back to the default, this returns a,
    // whereas the shared DAO would report the default.
    if (AiGlobalSim.IS_CATEGORY_SHARE_SENSIBLE && isLinked) {
      return namedCategory;
    }
    return getImpl().getCategory();
  }

  @Override
  public Map<Integer, Integer> translate2Matrix(Collection<Integer> ids)
      throws IOException {
    return getImpl().translate2Matrix(ids);
  }

  @Override
  public Tree<Integer, EdgeData> findTree(Integer id) throws IOException {
    return getImpl().findTree(id);
  }

  @Override
  public Tree<Integer, EdgeData> findTree(String id) throws IOException {
    return getImpl().findTree(id);
  }

  @Override
  public Matrix findMatrix(Integer id) throws IOException {
    return getImpl().findMatrix(id);
  }

  @Override
  public double[] findArray(Integer id) throws IOException {
    return getImpl().findArray(id);
  }

  /**
   * The underlying DAO is shared, so this operation is DISABLED
   */
  @Override
  public int save(NodeRegion id, Matrix val, Collection<Tree<Integer,
      EdgeData>> trees)
      throws IOException {
    throw new UnsupportedOperationException("Reader does not support safe write");
  }

  @Override
  public void delete(Integer id) throws IOException {
    throw new UnsupportedOperationException("Reader does not support safe delete");
  }

  @Override
  public Matrix findMatrixByNode(Integer nid) throws IOException {
    return getImpl().findMatrixByNode(nid);
  }

  @Override
  public double[] findArrayByNode(Integer nid) throws IOException {
    return getImpl().findArrayByNode(nid);
  }

  @Override
  public int findIdByNode(Integer nid) throws IOException {
    return getImpl().findIdByNode(nid);
  }

  @Override
  public Collection<String> findIdByNode(String nid) throws IOException {
    return getImpl().findIdByNode(nid);
  }

  @Override
  public Map<Integer, Matrix> findMatrixByNode(Collection<Integer> nids)
      throws IOException {
    return getImpl().findMatrixByNode(nids);
  }

  @Override
  public Collection<Integer> findIdByNode(Collection<Integer> nids)
      throws IOException {
    return getImpl().findIdByNode(nids);
  }

  @Override
  public List<Integer> findNodesById(Integer id) throws IOException {
    return getImpl().findNodesById(id);
  }

  @Override
  public double findRankByNode(int nid) throws IOException {
    return getImpl().findRankByNode(nid);
  }

  @Override
  public Map<Integer, Double> findRankByNode(Collection<Integer> nids)
      throws IOException {
    return getImpl().findRankByNode(nids);
  }

  @Override
  public Map<Integer, Double> findNormRankByNode(Collection<Integer> nids)
      throws IOException {
    return getImpl().findNormRankByNode(nids);
  }

  @Override
  public void clear() throws IOException {
    // clear and reset are refused as well, because the shared DAO is cleared only by the
    // constructor when it is replaced.
    throw new UnsupportedOperationException();
  }

  @Override
  public void reset() throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Dummy Close Operation, since multiple readers can access the same directory
   */
  @Override
  public void close() throws IOException {
  }

  @Override
  public LCA<Integer, EdgeData> findLCA(Integer cid) throws IOException {
    return getImpl().findLCA(cid);
  }

  @Override
  public LCA<Integer, EdgeData> findLCA(String cid) throws IOException{
    return getImpl().findLCA(cid);
  }

  /**
   * Reads the map on every call instead of caching the DAO, so lookups follow a replacement made
   * by any later constructor.
   */
  private ClusterRankDAO getImpl(){
    return objFactory.get(key);
  }

}
