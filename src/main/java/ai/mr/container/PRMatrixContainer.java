/*
 * Adds nothing to PRCalcContainer; its results are plain object lists.
 */
package ai.mr.container;

public class PRMatrixContainer extends PRCalcContainer<Object> {
}
