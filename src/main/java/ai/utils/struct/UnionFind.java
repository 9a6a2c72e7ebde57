package ai.utils.struct;

import java.util.Collection;

/**
 * Interfaces for union find.
 * 
 * 
 * @param <E>
 */
public interface UnionFind<E> {
  /**
   * Adds a singular element to the union find.
   * 
   * @param node
   */
  void add(E node);

  /**
   * Unifies the two sets.
   * 
   * @param n1
   * @param n2
   */
  void union(E n1, E n2);

  /**
   * Returns true if the two nodes are in the same subset.
   * 
   * @param n1
   * @param n2
   * 
   * @return true if both nodes share a subset
   */
  boolean isUnion(E n1, E n2);

  /**
   * Returns the list of all subsets.
   * 
   * @return the list of all subtrees
   */
  Collection<? extends Collection<E>> unions();
  
  /**
   * Returns true if the element was added to the union find.
   * 
   * @param node
   * @return true if the element is present
   */
  boolean contains(E node);

}
