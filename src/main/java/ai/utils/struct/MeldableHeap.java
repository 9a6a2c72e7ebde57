package ai.utils.struct;

import java.util.Comparator;
import java.util.Random;

/**
 * A randomized meldable heap.
 * 
 * 
 * @param <T>
 */
public class MeldableHeap<T> {

  private Random rand;

  private static class Node<T> {
    Node<T> left, right;
    T x;

    public Node(Node<T> parent, Node<T> left, Node<T> right, T x) {

      this.left = left;
      this.right = right;
      this.x = x;
    }

  }

  private Node<T> root = null;
  private int n;
  private Comparator<? super T> comp;

  public MeldableHeap(Comparator<? super T> comp) {
    this.rand = new Random();
    this.n = 0;
    this.comp = comp;
  }

  /**
   * 
   * @return true if the heap is empty
   */
  public boolean isEmpty() {
    if (this.root == null) {
      return true;
    }
    return false;
  }

  /**
   * Removes all elements from the heap.
   */
  public void makeEmpty() {
    this.root = null;
    this.rand = new Random();
    this.n = 0;
  }

  /**
   * 
   * @return the amount of elements in the heap
   */
  public int getSize() {
    return this.n;
  }

  /**
   * Adds an element to the heap.
   * 
   * @param x
   */
  public void add(T x) {
    Node<T> u = new Node<T>(null, null, null, x);

    this.root = this.meld(u, this.root);
    this.n++;

  }

  /**
   * Removes the top element from the heap
   * @return the element
   */
  public T remove() {
    // Requires a non-empty heap: on empty, root is null and this throws NullPointerException.
    T x = this.root.x;
    this.root = meld(this.root.left, this.root.right);
    this.n--;
    return x;
  }

  /**
   * Merges two heaps into a new heap
   * @param other
   * @return the merged heap
   */
  public MeldableHeap<T> meld(MeldableHeap<T> other) {
    MeldableHeap<T> result = new MeldableHeap<T>(this.comp);
    // Both heaps' nodes are linked in place, so the source heaps share and are changed by this
    // merge.
    result.n = n + other.n;
    result.rand = this.rand;
    result.root = meld(this.root, other.root);
    return result;
  }

  /**
   * Merges two nodes of heaps.
   * @param q1
   * @param q2
   * @return the merged node.
   */
  public Node<T> meld(Node<T> q1, Node<T> q2) {
    if (q1 == null)
      return q2;
    if (q2 == null)
      return q1;
    // Keeps the root that the comparator ranks lower on top; ties leave q1 as root.
    if (comp.compare(q2.x,q1.x)<0)
      return meld(q2, q1);
    // A random side per step keeps the expected path length logarithmic without balance data.
    if (rand.nextBoolean())
      q1.left = meld(q1.left, q2);
    else
      q1.right = meld(q1.right, q2);
    return q1;

  }

  /**
   * Example usage.
   * @param argv
   */
  public static void main(String[] argv) {
    MeldableHeap<Integer> intHeap = new MeldableHeap<Integer>(new Comparator<Integer>() {

      @Override
      public int compare(Integer o1, Integer o2) {
        return Integer.compare(o1, o2);
      }
    });

    intHeap.add(1);
    intHeap.add(2);
    intHeap.add(3);
    intHeap.add(4);

    // Prints 1, 2, 3, 4: the natural-order comparator makes this a min-heap.
    while (!intHeap.isEmpty()) {
      System.out.println(intHeap.remove());
    }

  }
}
