/*
 * Merges the regions inside one block of the region list in place, using the shared mergeTracker
 * and index translator. The block arrives as a subList view, so writes reach the merger's full
 * list. Targets outside the block stay in mergeTracker for NaiveNodeRegionMerger's final pass.
 */
package ai.index.cluster;

import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NodeRegionMergeMapper extends BaseMapper implements IMapper {

	public List<?> myMapping() {
        List<NodeRegion> subList = (List<NodeRegion>) getParameters().get("mergeSublist");
        int startOffset = (int) getParameters().get("startOffset");
        Map<Integer, Integer> indexTranslator = (Map<Integer, Integer>) getParameters().get("indexTranslator");
        Map<Integer, Set<Integer>> mergeTracker = (Map<Integer, Set<Integer>>) getParameters().get("mergeTracker");

        // startOffset is the global position of subList[0], and upperBound is one past the block's
        // last global position.
        int upperBound = startOffset + subList.size();
        // Going from the top of the block down lets a lower region absorb higher ones after they
        // have already taken in their own targets.
        for (int i=subList.size()-1; i>=0; i--) {
            if (mergeTracker.containsKey(i+startOffset)) {
                NodeRegion currentRegion = subList.get(i);
                Iterator<Integer> iter = mergeTracker.get(i+startOffset).iterator();
                while (iter.hasNext()) {
                    Integer index = iter.next();
                    if (AiGlobalSim._DEBUG_LEVEL == 1) {
                        System.out.println(String.format("[Debug] Planning to merge with index: %d", index));
                    }
                    index = NaiveNodeRegionMerger.translateIndex(indexTranslator, index);
                    // Skips a target that resolves to this region or lies beyond the block; only
                    // skipped targets are left in this position's tracker set.
                    if (index == i+startOffset || index >= upperBound) {
                        continue;
                    }
                    NodeRegion mergeRegion = subList.get(index-startOffset);
                    if (AiGlobalSim._DEBUG_LEVEL == 1) {
                        System.out.println(String.format("[Debug] Merging: %s and %s", currentRegion.toString(), mergeRegion.toString()));
                    }
                    currentRegion = currentRegion.merge(mergeRegion);
                    // Recording the absorption and removing the handled target keeps the final
                    // pass from merging it again.
                    indexTranslator.put(index, i+startOffset);
                    subList.set(index-startOffset, null);
                    iter.remove();
                }
                subList.set(i, currentRegion);
                // Dropping an emptied entry lets the final pass treat the position as having no
                // targets.
                if (mergeTracker.get(i+startOffset).isEmpty()) {
                    mergeTracker.remove(i+startOffset);
                }
            }
        }
        return null;
	}
}
