/*
 * A PRCalcContainer over plain objects that adds no members of its own.
 */
package ai.index.cluster;

import ai.mr.container.PRCalcContainer;

public class NodeMergeContainer extends PRCalcContainer<Object> {
}
