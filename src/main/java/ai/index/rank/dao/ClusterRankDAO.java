/*
 * Declares the store for cluster rank data: lookups of matrices, rank arrays, trees and LCA
 * structures by an integer or string id, by node id or by a collection of node ids, plus save,
 * delete and bulk clear and reset operations. It extends AutoCloseable but narrows close to throw
 * only IOException, so try-with-resources callers need to catch only IOException.
 */
package ai.index.rank.dao;

import ai.edge.impl.EdgeData;
import ai.index.cluster.NodeRegion;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.ujmp.core.Matrix;

/**
 * Rank DAO are tied to local region clusters.
 */
public interface ClusterRankDAO extends AutoCloseable {

  /**
   * FileDirectoryClusterRankReader returns the category the caller asked for when it is linked to
   * a shared one, so this need not match the directory actually read.
   */
  String getCategory();

  Matrix findMatrix (Integer id) throws IOException;

  double[] findArray(Integer id) throws IOException;

  Tree<Integer, EdgeData> findTree (Integer id) throws IOException;

  Tree<Integer, EdgeData> findTree (String id) throws IOException;

  Map<Integer, Integer> translate2Matrix (Collection<Integer> ids) throws
      IOException;

  /**
   * The read-only FileDirectoryClusterRankReader throws UnsupportedOperationException here, as it
   * does for delete, clear and reset, so writes need a writable implementation.
   */
  int save (NodeRegion id, Matrix val, Collection<Tree<Integer,
            EdgeData >> trees) throws IOException;

  /**
   * Removes the pointer from a previously stored cluster index.
   */
  void delete(Integer id) throws IOException;

  Matrix findMatrixByNode (Integer nid) throws IOException;

  double[] findArrayByNode(Integer nid) throws IOException;

  int findIdByNode(Integer nid) throws IOException;

  Collection<String> findIdByNode(String nid) throws IOException;

  List<Integer> findNodesById (Integer idx) throws IOException;

  Map<Integer, Matrix> findMatrixByNode(Collection<Integer> nids) throws
      IOException;

  LCA<Integer, EdgeData> findLCA(Integer nid) throws IOException;

  LCA<Integer, EdgeData> findLCA(String nid) throws IOException;

  Collection<Integer> findIdByNode (Collection<Integer> nids) throws
      IOException;

  double findRankByNode(int nid) throws IOException;

  Map<Integer, Double> findNormRankByNode (Collection<Integer> nids) throws
      IOException;

  Map<Integer, Double> findRankByNode (Collection<Integer> nids) throws
      IOException;

  /**
   * Close the read pointers to the database.
   */
  void close() throws IOException;

  /** Removes all stored clusters from the file system */
  void clear() throws IOException;

  void reset() throws IOException;

}
