/*
 * Declares a public class with no members beyond Java's implicit default constructor.
 */
package ai.utils.struct;

public class FindSubTrees {
  
}
