/*
 * Adds nothing to PRCalcContainer; its results are plain object lists.
 */
package ai.simulate.search;

import ai.mr.container.PRCalcContainer;

public class InputProximityContainer extends PRCalcContainer<Object> {
}
