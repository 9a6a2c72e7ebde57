/*
 * Groups the node uids found in a batch of sentences into regions, then passes the node sequence
 * and a uid-to-region map to a subclass that builds the local trees. findTrees keeps only nodes of
 * the DAO's category and lets the merger form the first regions. mergeRegion then joins regions in
 * two stages. The first is a union-find pass over structures that the dictionary finds in windows
 * of up to 13 nodes. The second repeats passes that absorb short runs of one region sandwiched
 * inside another. Between stages, regions are renumbered by createNodeRegionIdMap and
 * createUidToNodeRegionMap, so a region id is valid only for the map it came from.
 */
package ai.simulate.localtree;

import ai.dao.store.NodeRepository;
import ai.index.StructureDict;
import ai.index.cluster.NodeRegion;
import ai.index.cluster.NodeRegionMerger;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.unindex.impl.StructureDictEntry;
import ai.learning.text.SubstitutionString;
import ai.simulate.AiGlobalSim;
import ai.simulate.montecarlo.MonteCarloSimulator;
import ai.utils.LinkedTree;
import ai.utils.NodeConverter;
import ai.utils.struct.PathCompressionUnionFind;
import ai.utils.struct.UnionFind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings("unused")
public abstract class RivetingLocalTreeFinder extends BaseLocalTreeFinder {
    /**
     * Verbosity flags. The static block sets every flag whose number is at or below
     * AiGlobalSim._DEBUG_LEVEL, so level 3 enables flags 1 to 3. They are fixed once, when the
     * class loads.
     */
    private static boolean      _DEBUG_1    = false;
    private static boolean      _DEBUG_2    = false;
    private static boolean      _DEBUG_3    = false;
    private static boolean      _DEBUG_4    = false;
    private static boolean      _DEBUG_5    = false;
    static {
        if (AiGlobalSim._DEBUG_LEVEL >= 5) {
            _DEBUG_5 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 4) {
            _DEBUG_4 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 3) {
            _DEBUG_3 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 2) {
            _DEBUG_2 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 1) {
            _DEBUG_1 = true;
        }
    }

    /**
     * Forms the first regions from the filtered node list in findTrees.
     */
    private NodeRegionMerger    merger;
    /**
     * Queried with each window of the sequence in mergeRegionByStruct, to find structures whose
     * nodes should end up in one region.
     */
    private StructureDict       dict;

    /**
     * Constructor
     * @param simulator         the parent simulator
     * @param merger            the merger
     * @param structDict        the structure dictionary
     * @param dao               the data access object
     */
    public RivetingLocalTreeFinder(MonteCarloSimulator simulator,
                                    NodeRegionMerger merger,
                                    StructureDict structDict,
                                    ClusterRankDAO dao) {
        super(simulator);

        this.merger = merger;
        // The inherited dao supplies the category whose uids findTrees keeps.
        this.dao = dao;
        this.dict = structDict;
    }


    @Override
    public Collection<LinkedTree>
    findTrees(List<? extends SubstitutionString> sentences,
                NodeConverter<SubstitutionString> converter)
    {
        //Load desired UIDs
        List<LinkedTree> result = new ArrayList<>();

        //---Load UIDs
        Set<Integer> uids = new HashSet<>(new NodeRepository().findNodesByCategory(this.dao.getCategory()));

        //---Extract nodes
        List<Integer> nodes = new ArrayList<>(converter.extractNodes(sentences));
        // retainAll keeps the converter's order and duplicates and drops only nodes outside the
        // category. The order matters because hole detection walks this list as a sequence.
        nodes.retainAll(uids);
        // With no matching nodes, the empty list is returned and neither the merger nor
        // generateLocalTrees is called.
        if (nodes == null || nodes.size() == 0) {
            return result;
        }

        if (_DEBUG_3) {
            System.out.println(String.format("[DEBUG-3] Extracted %d nodes from %s", nodes.size(), sentences));
        }

        //---Merge
        Collection<NodeRegion> clusters = merger.merge(nodes);
        if (_DEBUG_2) {
            System.out.println(String.format("[DEBUG-2] Found %d clusters", clusters.size()));
        }

        //---Merge again according to dict
        Pair<Map<Integer, NodeRegion>, Map<NodeRegion, Integer>> nodeRegionMapping =
                createNodeRegionIdMap(clusters);

        Map<Integer, NodeRegion> forwardNodeRegionMap       = nodeRegionMapping.getKey();
        Map<NodeRegion, Integer> reverseNodeRegionMap       = nodeRegionMapping.getValue();
        // Every node in nodes needs an entry in the uid map here, since each lookup downstream is
        // unboxed to int and an unmapped node would fail.
        clusters = mergeRegion(
                forwardNodeRegionMap,
                this.createUidToNodeRegionMap(reverseNodeRegionMap),
                nodes);

        if (_DEBUG_1) {
            System.out.println(String.format("[DEBUG-1] Merged to %d clusters", clusters.size()));
        }

        //---Map uids to the merged clusters
        nodeRegionMapping = createNodeRegionIdMap(clusters);
        forwardNodeRegionMap        = nodeRegionMapping.getKey();
        reverseNodeRegionMap        = nodeRegionMapping.getValue();

        Map<Integer, Integer> uidMap = createUidToNodeRegionMap(reverseNodeRegionMap);
        return generateLocalTrees(nodes, uidMap);
    }

    /**
     * Runs the structure merge and then the neighbour merge. The neighbour stage needs fresh ids
     * and a fresh uid map because the structure stage returns new region objects.
     */
    private Collection<NodeRegion> mergeRegion(
            Map<Integer, NodeRegion> forwardMap,
            Map<Integer, Integer> uidMap,
            List<Integer> sequence) {

        //---Merge by struct information
        Collection<NodeRegion> regions = this.mergeRegionByStruct(forwardMap, uidMap, sequence);

        //---Recreate necessary maps, merge by neighbor
        Pair<Map<Integer, NodeRegion>, Map<NodeRegion, Integer>> nodeRegionMapping =
                createNodeRegionIdMap(regions);

        Map<Integer, NodeRegion> forwardNodeRegionMap       = nodeRegionMapping.getKey();
        Map<NodeRegion, Integer> reverseNodeRegionMap       = nodeRegionMapping.getValue();

        uidMap = this.createUidToNodeRegionMap(reverseNodeRegionMap);

        return mergeRegionByNeighbor(forwardNodeRegionMap, uidMap, sequence);
    }

    /**
     * Joins region ids in a union-find whenever one dictionary structure has nodes in more than
     * one region, then builds one NodeRegion per union. Region ids touched by no structure are
     * added as singletons so those regions are kept.
     */
    private Collection<NodeRegion> mergeRegionByStruct(
                                                Map<Integer, NodeRegion> forwardNodeRegionMap,
                                                Map<Integer, Integer> uidMap,
                                                List<Integer> sequence) {
        //---Initialize
        UnionFind<Integer> unions = new PathCompressionUnionFind<>();
        // Only nodes present in the sequence count; structure nodes outside it are dropped before
        // merging.
        Set<Integer> containedNode = new HashSet<>(sequence);
        // Windows cover at most 13 consecutive nodes and slide by one. With 15 nodes the loop runs
        // i = 13, 14, 15 and looks up positions 0-12, 1-13 and 2-14. With 5 nodes it runs once
        // over all 5, and an empty sequence gives one empty window.
        Set<Collection<Integer>> processedStructs = new HashSet<>();
        //--Sliding window, one window over a sequence of 13 nodes or fewer
        for (int i = Math.min(13, sequence.size());i <= sequence.size();i++) {
            //---Lookup
            List<Integer> subseq = sequence.subList(Math.max(0, i-13), i);
            //---Extract nodes
            Map<Collection<Integer>, Collection<StructureDictEntry>> entries = this.dict.findByNodes(subseq);
            if (_DEBUG_5) {
                System.out.println(String.format("[DEBUG-5] Found %d structs contained by: %s", entries.size(), subseq));
            }
            for (Collection<Integer> nodes: entries.keySet()) {
                // Repeating a union is harmless, so this check only saves work for structures
                // reported again by overlapping windows.
                if (processedStructs.contains(nodes)) {
                    continue;
                }

                //---Intersect nodes and remove the outsiders
                nodes = new HashSet<>(nodes);
                nodes.retainAll(containedNode);
                // A structure with no node in this sequence contributes nothing.
                if (nodes.isEmpty()) {
                    continue;
                }

                //---Merge
                Iterator<Integer> iter = nodes.iterator();
                // Each remaining node's region is unioned with the first node's region, so all
                // regions the structure touches end in one set; for example, nodes in regions 2, 5
                // and 7 join {2, 5, 7}.
                int first = iter.next();
                int firstCluster = uidMap.get(first);
                // Region ids enter the union-find only when first touched.
                if (!unions.contains(firstCluster)) {
                    unions.add(firstCluster);
                }
                while (iter.hasNext()) {
                    int uid = iter.next();
                    int uidCluster = uidMap.get(uid);
                    if (!unions.contains(uidCluster)) {
                        unions.add(uidCluster);
                    }
                    unions.union(firstCluster, uidCluster);
                } //End while
                processedStructs.add(nodes);
            }
        } //End for scan over sequence

        //---Merged
        for (Integer existing: uidMap.values()) {
            if (!unions.contains(existing)) {
                unions.add(existing);
            }
        }

        Collection<NodeRegion> result = new HashSet<>();
        for (Collection<Integer> u: unions.unions()) {
            // Each union's regions are folded into an initially empty region. The result is a
            // HashSet, so equal merged regions collapse into one.
            NodeRegion merged = new NodeRegion(new HashSet<>());
            for (Integer i: u) {
                NodeRegion region = forwardNodeRegionMap.get(i);
                merged = merged.merge(region);
            }
            result.add(merged);
        }

        if (_DEBUG_3) {
            System.out.println(String.format("[DEBUG-3] Found %d contained structs", processedStructs.size()));
            System.out.println(String.format("[DEBUG-3] Merged to %d clusters", result.size()));
        }

        return result;
    }

    /**
     * Repeats hole detection and merging until a pass leaves the number of distinct regions
     * unchanged. After each pass it renumbers the regions and rebuilds the uid map, so the next
     * identifyHoles sees the new clusters. If the first pass changes nothing, the loop body never
     * runs. mergeRegionOnce writes into the map it receives, so forwardMap is modified by the
     * first pass.
     */
    private Collection<NodeRegion> mergeRegionByNeighbor(Map<Integer, NodeRegion> forwardMap,
                                Map<Integer, Integer> uidMap,
                                List<Integer> sequence) {
        int prevCount = forwardMap.size();
        Map<Collection<Integer>, Collection<Integer>> potentialHoles =
                this.identifyHoles(sequence, uidMap);
        Collection<NodeRegion> merged = this.mergeRegionOnce(forwardMap, potentialHoles, uidMap);

        Pair<Map<Integer, NodeRegion>, Map<NodeRegion, Integer>> nodeRegionMapping =
                createNodeRegionIdMap(merged);

        Map<Integer, NodeRegion> forwardNodeRegionMap       = nodeRegionMapping.getKey();
        uidMap                                              =
                this.createUidToNodeRegionMap(nodeRegionMapping.getRight());

        while (forwardNodeRegionMap.size() != prevCount) {
            if (_DEBUG_3) {
                System.out.println(String.format("[DEBUG-3] Found %d potential holes", potentialHoles.size()));
                System.out.println(String.format("[DEBUG-3] Merged to %d clusters", merged.size()));
            }

            prevCount = forwardNodeRegionMap.size();
            potentialHoles  = this.identifyHoles(sequence, uidMap);
            merged          = this.mergeRegionOnce(forwardNodeRegionMap, potentialHoles, uidMap);

            nodeRegionMapping                                   = createNodeRegionIdMap(merged);
            forwardNodeRegionMap                                = nodeRegionMapping.getKey();
            uidMap                                              =
                    this.createUidToNodeRegionMap(nodeRegionMapping.getRight());
        }

        return merged;
    }

    /**
     * Merges a hole's region with the region around it when the hole is small relative to its
     * surroundings: the surroundings must hold more than twice as many distinct nodes as the hole.
     * A 1-node hole with 3 surrounding nodes merges (3/1 > 2), while a 2-node hole with 4 does not
     * (4/2 = 2).
     */
    private Collection<NodeRegion> mergeRegionOnce(
            Map<Integer, NodeRegion> forwardNodeRegionMap,
            Map<Collection<Integer>, Collection<Integer>> potentialHoles,
            Map<Integer, Integer> uidMap) {
        Set<Pair<Integer, Integer>> merged = new HashSet<>();

        //---Merge when necessary
        for (Map.Entry<Collection<Integer>, Collection<Integer>> holePair: potentialHoles.entrySet()) {
            Collection<Integer> holes = holePair.getKey();
            Collection<Integer> surroundings = holePair.getValue();
            if (((double) surroundings.size()) / holes.size() > 2) {
                // One element stands for each set: identifyHoles builds a hole from a single
                // region and its surroundings from the enclosing region, so any node gives the
                // right region id.
                int firstCluster = uidMap.get(holes.iterator().next());
                int secondCluster = uidMap.get(surroundings.iterator().next());
                // The ordered pair of region ids keeps the same two regions from being merged
                // twice in one pass.
                Pair<Integer, Integer> mergePair = new ImmutablePair<>(firstCluster, secondCluster);
                if (merged.contains(mergePair)) {
                    continue;
                }

                NodeRegion first = forwardNodeRegionMap.get(firstCluster);
                NodeRegion second = forwardNodeRegionMap.get(secondCluster);
                NodeRegion newRegion = first.merge(second);
                // The merged region is stored under both ids in the caller's map, and only
                // distinct values are returned, so two ids holding the same region count once.
                // uidMap is not updated during the pass, so later holes still resolve to the ids
                // as they were at its start.
                forwardNodeRegionMap.put(firstCluster, newRegion);
                forwardNodeRegionMap.put(secondCluster, newRegion);
                merged.add(mergePair);
            }
        } //End for hole pairs

        return new HashSet<>(forwardNodeRegionMap.values());
    }

    /**
     * Numbers the regions 0, 1, 2 and so on in the collection's iteration order. It returns
     * id-to-region on the left and region-to-id on the right; the ids carry no meaning beyond this
     * call.
     */
    private Pair<Map<Integer, NodeRegion>, Map<NodeRegion, Integer>>
            createNodeRegionIdMap(Collection<NodeRegion> regions) {
        int id = 0;
        Map<Integer, NodeRegion> result = new HashMap<>();
        Map<NodeRegion, Integer> reverse = new HashMap<>();
        for (NodeRegion r: regions) {
            result.put(id, r);
            reverse.put(r, id++);
        }
        return new ImmutablePair<>(result, reverse);
    }

    /**
     * Inverts region ids into a uid-to-region-id map. If a uid belonged to two regions, the region
     * iterated last would win.
     */
    private Map<Integer, Integer> createUidToNodeRegionMap(Map<NodeRegion, Integer> reverse) {
        Map<Integer, Integer> result = new HashMap<>();
        for (Map.Entry<NodeRegion, Integer> e: reverse.entrySet()) {
            for (Integer uid: e.getKey().getNodes()) {
                result.put(uid, e.getValue());
            }
        }

        return result;
    }

    /**
     * Finds holes: runs of one region that interrupt a run of another. Each hole's node set is
     * mapped to the nodes around it. For clusters A A B A, the B at index 2 is a hole that ends at
     * index 3. The prior run gives the two A nodes and the posterior run gives the last A, so the
     * hole maps to three surrounding nodes. Identical hole sets at different places pool their
     * surroundings under one key.
     */
    private Map<Collection<Integer>, Collection<Integer>> identifyHoles(
                        List<Integer> sequence,
                        Map<Integer, Integer> uidMap) {
        Map<Collection<Integer>, Collection<Integer>> result = new HashMap<>();
        // An empty sequence has no holes, and this guard keeps get(0) from failing.
        if (sequence.size() == 0) {
            return result;
        }

        int current                 = sequence.get(0);
        // lookPrior holds the current region's nodes seen before a hole; they become the hole's
        // left surroundings.
        List<Integer> lookPrior     = new ArrayList<>();
        lookPrior.add(current);
        int currentCluster          = uidMap.get(current);

        for (int i = 1;i < sequence.size();i++) {
            int next                = sequence.get(i);
            int nextCluster         = uidMap.get(next);

            if (nextCluster != currentCluster) {
                //---Extract information
                //Left: nodes
                //Right: next unmatched index
                Pair<Collection<Integer>, Integer> holeInfo =
                        extractHole(sequence, uidMap, i, currentCluster);
                int jumpTgt             = holeInfo.getRight();

                // A third region appearing before the run returns to the current one means there
                // is no hole. Scanning then restarts from the new region with a fresh prior run.
                if (jumpTgt == -1) {
                    //Not a hole, move on
                    current             = next;
                    currentCluster      = nextCluster;
                    lookPrior.clear();
                    lookPrior.add(next);

                    continue;
                }

                Collection<Integer> holeNodes = holeInfo.getKey();
                //i will auto increase, so let it minus 1
                i                       = jumpTgt - 1;

                //Start looking at jump target index
                Pair<Collection<Integer>, Integer> posteriorInfo =
                        extractPosteriorSequence(sequence, uidMap, jumpTgt);

                // lookPrior is not cleared after a hole, and scanning resumes at the wrapper node.
                // That node and later nodes of the same region are appended to it and count as
                // prior surroundings for any following hole.
                Set<Integer> surroundings = new HashSet<>(lookPrior);
                surroundings.addAll(posteriorInfo.getKey());

                //---Put it into map
                if (!result.containsKey(holeNodes)) {
                    result.put(holeNodes, new HashSet<>());
                }

                result.get(holeNodes).addAll(surroundings);
            } //End if not same cluster
            else {
                lookPrior.add(next);
            }
        } //End for each uid

        return result;
    }

    //---Supportive methods
    private Pair<Collection<Integer>, Integer> extractHole(
            List<Integer> seq,
            Map<Integer, Integer> uidMap,
            int start,
            int wrapper) {
        // Collects the run of one region that begins at start and returns its node set with the
        // index of the first node back in the wrapper region. Meeting any other region returns an
        // empty set and -1. If the sequence ends inside the run, the loop leaves end at
        // seq.size(), so a trailing run counts as a hole with an empty posterior side.
        int end                             = -1;
        Set<Integer>            hole        = new HashSet<>();
        int next                            = seq.get(start);
        hole.add(next);
        int holeCluster                     = uidMap.get(next);

        for (end = start + 1;end < seq.size();end++) {
            next                            = seq.get(end);
            int nextCluster                 = uidMap.get(next);

            if (nextCluster == wrapper) {
                break;
            }

            if (nextCluster != holeCluster) {
                end                         = -1;
                hole.clear();
                break;
            }

            hole.add(next);
        }

        return new ImmutablePair<>(hole, end);
    }

    /**
     * Collects the run of nodes sharing seq[start]'s region and returns them as a set with the
     * index just after the run. When called at a wrapper node, it gives a hole's right
     * surroundings. At the end of the sequence it returns an empty set and start.
     */
    private Pair<Collection<Integer>, Integer>
            extractPosteriorSequence(
                    List<Integer> seq,
                    Map<Integer, Integer> uidMap,
                    int start) {
        if (start == seq.size()) {
            return new ImmutablePair<>(
                    new HashSet<>(), start);
        }

        List<Integer>       posterior           = new ArrayList<>();

        int posteriorCluster                    = uidMap.get(seq.get(start));
        posterior.add(seq.get(start));
        int end;

        for (end = start + 1;end < seq.size();end++) {
            int next                            = seq.get(end);
            int nextCluster                     = uidMap.get(next);

            if (nextCluster != posteriorCluster) {
                break;
            }

            posterior.add(next);
        }

        return new ImmutablePair<>(new HashSet<>(posterior), end);
    }

    /**
     * Receives the filtered node sequence and the uid-to-region-id map built from the final
     * regions.
     */
    protected abstract List<LinkedTree> generateLocalTrees(
            List<Integer> nodes,
            Map<Integer, Integer> uidMap);
}
