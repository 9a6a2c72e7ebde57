package ai.utils.struct;

/**
 * Interface to compute the last common ancestor between two nodes in a tree.
 * 
 * 
 * @param <V>
 * @param <E>
 */
public interface LCA<V, E> {
  /**
   * Computes the last common ancestor between two nodes in a tree.
   * 
   * @param u1
   * @param u2
   * 
   * @return the last common ancestor of the two nodes
   */
  V getLCA(V u1, V u2);
}
