/*
 * Finds, for one region position, the higher positions it should absorb and writes them into the
 * shared mergeTracker. NaiveNodeRegionMerger runs one mapper per position, with higher positions
 * in earlier batches, so forwardLooking can read the targets already recorded for them.
 */
package ai.index.cluster;

import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class NodeRegionMatchMapper extends BaseMapper implements IMapper {

    public List<?> myMapping() {
        Map<Integer, Set<Integer>> associationMatrix = (Map<Integer, Set<Integer>>) getParameters().get("associationMatrix");
        int thisRegion = (int) getParameters().get("currentRegion");
        Map<Integer, Set<Integer>> mergeTracker = (Map<Integer, Set<Integer>>) getParameters().get("mergeTracker");
        int forwardLevel = (int) getParameters().get("forwardLookingLvl");
        
        // Each target set is concurrent because other mappers may read it through forwardLooking
        // while this one adds to it.
        if (!mergeTracker.containsKey(thisRegion)) {
            mergeTracker.put(thisRegion, Collections.newSetFromMap(new ConcurrentHashMap<>()));
        }
        
        Set<Integer> associatedNodes = associationMatrix.get(thisRegion);
        
        Set<Integer> forbiddenSet = new HashSet<>();
        // Scans every higher position; the matrix keys run from 0 to size-1. A position sharing an
        // element with this one becomes a target unless it is reachable from an earlier target,
        // since absorbing that target brings it along. Example: if 5 overlaps and already targets
        // 7, then 7 is skipped even when it overlaps too.
        for (int j=thisRegion+1; j < associationMatrix.size(); j++) {
            if (!forbiddenSet.contains(j)) {
                Set<Integer> region2Test = associationMatrix.get(j);
                if (!Collections.disjoint(associatedNodes, region2Test)) {
                    // has overlapping nodes! Merge!
                    forbiddenSet.addAll(forwardLooking(mergeTracker, j, forwardLevel));
                    mergeTracker.get(thisRegion).add(j);
                }
            }
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 3) {
            System.out.println(String.format("Completed Finding Matches for: %d", thisRegion));
        }
        
        // Results go into mergeTracker, so the mapping returns an empty list.
        return new ArrayList<>();
    }
    
    /**
     * Depth-limited walk over mergeTracker starting at current. The targets of current are
     * collected at level 0, and a collected position is followed while the next level stays at
     * most level. With level 1, the walk collects the targets of current and of those targets, and
     * nothing deeper; a position with no entry adds nothing.
     */
    private Set<Integer> forwardLooking(Map<Integer, Set<Integer>> mergeTracker, int current, int level) {
        Stack<Pair<Integer, Integer>> tracker = new Stack<>();
        Set<Integer> result = new HashSet<Integer>();
        tracker.push(new ImmutablePair<Integer, Integer>(0, current));
        while (tracker.size() != 0) {
            Pair<Integer, Integer> next = tracker.pop();
            if (mergeTracker.containsKey(next.getRight())) {
                int nextLevel = next.getLeft() + 1;
                for (Integer i: mergeTracker.get(next.getRight())) {
                    result.add(i);
                }
                if (nextLevel <= level) {
                    for (Integer i: mergeTracker.get(next.getRight())) {
                        tracker.push(new ImmutablePair<Integer, Integer>(nextLevel, i));
                    }
                    
                }
            }
        }
        return result;
    }
}
