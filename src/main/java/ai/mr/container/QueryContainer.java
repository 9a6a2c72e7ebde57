/*
 * A PRCalcContainer with no members of its own, typed to Object.
 */
package ai.mr.container;

public class QueryContainer extends PRCalcContainer<Object> {
}
