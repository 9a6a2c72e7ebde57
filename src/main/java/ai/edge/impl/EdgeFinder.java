package ai.edge.impl;

import ai.dao.store.NodeRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Reads the stored edges of the knowledge base. They come from edges.txt in AI_DIRS[0], one edge a
 * line: uid, parent, child, direction, parent_weight, child_weight, separated by tabs. The file is
 * read once on first use. Every call hands out fresh copies, which callers may change.
 */
public final class EdgeFinder {

	/** Stored edges by uid, in file order. */
	private static Map<Integer, EdgeData> edges;
	/** Stored edges by node id, as parent or child. */
	private static Map<Integer, List<EdgeData>> incident;

	private EdgeFinder() {
	}

	private static synchronized Map<Integer, List<EdgeData>> load() {
		if (incident == null) {
			Map<Integer, EdgeData> byUid = new LinkedHashMap<>();
			Map<Integer, List<EdgeData>> byNode = new HashMap<>();
			for (String[] f : NodeRepository.readRecords("edges.txt")) {
				EdgeData e = new EdgeData(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
						Integer.parseInt(f[2].trim()), EdgeDirection.valueOf(f[3].trim()));
				e.set("parent_weight", Integer.parseInt(f[4].trim()));
				e.set("child_weight", Integer.parseInt(f[5].trim()));
				byUid.put(e.getUID(), e);
				byNode.computeIfAbsent(e.getParentId(), k -> new ArrayList<>()).add(e);
				if (e.getChildId() != e.getParentId()) {
					byNode.computeIfAbsent(e.getChildId(), k -> new ArrayList<>()).add(e);
				}
			}
			edges = byUid;
			incident = byNode;
		}
		return incident;
	}

	/** Every stored edge with the given id; unknown ids are skipped. */
	public static Collection<EdgeData> getEdgeData(Collection<Integer> edgeIds) {
		load();
		List<EdgeData> result = new ArrayList<>();
		for (Integer id : edgeIds) {
			EdgeData e = edges.get(id);
			if (e != null) {
				result.add(e.copy());
			}
		}
		return result;
	}

	/** Every stored edge that has uid as parent or child. */
	public static Collection<EdgeData> getAllEdgeData(int uid) {
		List<EdgeData> result = new ArrayList<>();
		for (EdgeData e : load().getOrDefault(uid, new ArrayList<>())) {
			result.add(e.copy());
		}
		return result;
	}

	/** The stored edges of uid whose other end is in limit. */
	public static Collection<EdgeData> generatePaths(int uid, Collection<Integer> limit) {
		List<EdgeData> result = new ArrayList<>();
		for (EdgeData e : load().getOrDefault(uid, new ArrayList<>())) {
			int other = e.getParentId() == uid ? e.getChildId() : e.getParentId();
			if (limit.contains(other)) {
				result.add(e.copy());
			}
		}
		return result;
	}

	/**
	 * The weights of every stored edge: (parent, child) to one (parent_weight, direction,
	 * child_weight) per edge.
	 */
	public static Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> getAllDirectWeightValues() {
		load();
		return directWeightValues(edges.values());
	}

	/** As getAllDirectWeightValues(), over the stored edges with at least one end in nodes. */
	public static Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> getAllDirectWeightValues(
			Collection<Integer> nodes) {
		Map<Integer, EdgeData> found = new LinkedHashMap<>();
		Map<Integer, List<EdgeData>> byNode = load();
		for (Integer n : new HashSet<>(nodes)) {
			for (EdgeData e : byNode.getOrDefault(n, new ArrayList<>())) {
				found.put(e.getUID(), e);
			}
		}
		return directWeightValues(found.values());
	}

	private static Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> directWeightValues(
			Collection<EdgeData> from) {
		Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> result = new HashMap<>();
		for (EdgeData e : from) {
			result.computeIfAbsent(new ImmutablePair<>(e.getParentId(), e.getChildId()), k -> new ArrayList<>())
					.add(new ImmutableTriple<>(e.get("parent_weight", Integer.class), e.getDirection(),
							e.get("child_weight", Integer.class)));
		}
		return result;
	}

	/**
	 * A new map with one triple per pair: the parent-to-child weights summed over PARENT_TO_CHILD
	 * and BOTH_DIRECTION, the child-to-parent weights over CHILD_TO_PARENT and BOTH_DIRECTION.
	 */
	public static Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> combineWeightMap(
			Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> raw) {
		Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> result = new HashMap<>();
		for (Map.Entry<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> entry : raw.entrySet()) {
			int left = 0;
			int right = 0;
			Set<EdgeDirection> seen = new HashSet<>();
			for (Triple<Integer, EdgeDirection, Integer> t : entry.getValue()) {
				seen.add(t.getMiddle());
				if (t.getMiddle() == EdgeDirection.PARENT_TO_CHILD || t.getMiddle() == EdgeDirection.BOTH_DIRECTION) {
					left += t.getLeft();
				}
				if (t.getMiddle() == EdgeDirection.CHILD_TO_PARENT || t.getMiddle() == EdgeDirection.BOTH_DIRECTION) {
					right += t.getRight();
				}
			}
			boolean p2c = seen.contains(EdgeDirection.PARENT_TO_CHILD);
			boolean c2p = seen.contains(EdgeDirection.CHILD_TO_PARENT);
			EdgeDirection dir = seen.contains(EdgeDirection.BOTH_DIRECTION) || (p2c && c2p) ? EdgeDirection.BOTH_DIRECTION
					: p2c ? EdgeDirection.PARENT_TO_CHILD : c2p ? EdgeDirection.CHILD_TO_PARENT : EdgeDirection.NO_DIRECTION;
			Collection<Triple<Integer, EdgeDirection, Integer>> combined = new ArrayList<>();
			combined.add(new ImmutableTriple<>(left, dir, right));
			result.put(entry.getKey(), combined);
		}
		return result;
	}

	/**
	 * Source node to target node to summed weight: the left weight from parent to child, the right
	 * weight from child to parent, by the same rule as DelegationTreeFinder.weights2Graph.
	 */
	public static Map<Integer, Map<Integer, Double>> convertWeightMap(
			Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> w) {
		Map<Integer, Map<Integer, Double>> result = new HashMap<>();
		for (Map.Entry<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> entry : w.entrySet()) {
			int parent = entry.getKey().getLeft();
			int child = entry.getKey().getRight();
			for (Triple<Integer, EdgeDirection, Integer> t : entry.getValue()) {
				if (t.getMiddle() == EdgeDirection.PARENT_TO_CHILD || t.getMiddle() == EdgeDirection.BOTH_DIRECTION) {
					result.computeIfAbsent(parent, k -> new HashMap<>()).merge(child, (double) t.getLeft(), Double::sum);
				}
				if (t.getMiddle() == EdgeDirection.CHILD_TO_PARENT || t.getMiddle() == EdgeDirection.BOTH_DIRECTION) {
					result.computeIfAbsent(child, k -> new HashMap<>()).merge(parent, (double) t.getRight(), Double::sum);
				}
			}
		}
		return result;
	}

	public static Map<Integer, Map<Integer, Double>> getAllWeightMap() {
		return convertWeightMap(combineWeightMap(getAllDirectWeightValues()));
	}
}
