/*
 * Checks the local tree finders on three sentences about energy nodes against the shared energy
 * store. The prompt and stacking finders join all named nodes into one weighted tree and weigh
 * each stored structure of a sentence pair. The probabilistic finder picks one stored structure
 * per sentence. The clustering finder grows trees from node regions, which two tests capture by
 * overriding generateLocalTrees before any tree grows.
 */
package ai.simulate.localtree;

import static org.junit.jupiter.api.Assertions.*;

import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructProbEntry;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.asynchron.WordStructProbEntry;
import ai.dao.store.NodeRepository;
import ai.index.StructureDict;
import ai.index.cluster.JUNGNodeRegionMerger;
import ai.index.cluster.NodeRegion;
import ai.index.cluster.NodeRegionMerger;
import ai.index.rank.SampleStore;
import ai.index.rank.dao.ClusterRankDAO;
import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;
import ai.simulate.montecarlo.MonteCarloSimulator;
import ai.utils.DefaultSubstitutionStringConverter;
import ai.utils.LinkedTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocalTreeFinderTest {

	/**
	 * Set once by rankEnergy before any test runs.
	 */
	static ClusterRankDAO DAO;

	// Names nodes 2, 3 | 3, 4 | 7, 8, 9 and the electric car (20), which is not an energy node.
	static final List<SubstitutionString> SENTENCES = SubstitutionUtil.substituteUID(List.of(
			"The solar panel feeds energy storage.", "Energy storage charges battery storage.",
			"The wind turbine sends wind energy from the wind farm to the electric car."));
	/**
	 * The energy nodes that the sentences name; node 20 is left out.
	 */
	static final Set<Integer> NAMED = Set.of(2, 3, 4, 7, 8, 9);
	/**
	 * The candidate nodes for the finders: the energy category.
	 */
	static final Collection<Integer> ENERGY = new NodeRepository().findNodesByCategory("energy");

	@BeforeAll
	static void rankEnergy() throws IOException {
		DAO = SampleStore.energy();
	}

	@Test
	void promptAndStackingJoinTheSentencesInOneTree() {
		for (LocalTreeFinder<SubstitutionString> finder : List.of(
				new PromptLocalTreeFinder(ENERGY, DAO, new MonteCarloSimulator<>()),
				new StackingLocalTreeFinder(ENERGY, DAO, new MonteCarloSimulator<>()))) {
			List<StructProbEntry> trees = finder.findTrees(SENTENCES);
			// All six named nodes form one tree.
			assertEquals(1, trees.size());
			assertEquals(NAMED, new HashSet<>(trees.get(0).getNodeSet()));
			// The summed weights over the 6! substituted permutations of six nodes.
			assertEquals(3.0 / 720, trees.get(0).getConditionalProb(), 1e-12);
			// The numerator is the sum of the sentence weights: 1 + 1 + 1 = 3, and 1 + 0.25 + 0.25
			// = 1.5.
			assertEquals(1.5 / 720, finder.findTrees(SENTENCES, List.of(1.0, 0.25, 0.25)).get(0).getConditionalProb(), 1e-12);
		}
	}

	@Test
	void promptAndStackingWeighEachStoredStructureOfASentencePairAlone() {
		List<Double> ones = List.of(1.0, 1.0, 1.0);
		for (Collection<StructProbEntry> structs : List.of(
				new PromptLocalTreeFinder(ENERGY, DAO, new MonteCarloSimulator<>()).extractStructs(SENTENCES, ones),
				new StackingLocalTreeFinder(ENERGY, DAO, new MonteCarloSimulator<>()).extractStructs(SENTENCES, ones))) {
			Map<String, Double> weights = new HashMap<>();
			for (StructProbEntry e : structs)
				weights.put(e.getEncoding(), e.getConditionalProb());
			// A pair's weight 2, times its uids over the structure's nodes, halved: (3)((4)) gets 2
			// from the pair [2, 3, 3, 4] and 3 from [3, 4, 7, 8, 9, 20].
			assertEquals(Map.of("(2)((3))", 2.0, "(3)((4))", 5.0, "(7)((8)((9)))", 2.0, "(9)((7))", 3.0), weights);
		}
	}

	@Test
	void probablisticPicksAStoredStructurePerSentence() {
		StructNodeFreqTable freqs = new StructNodeFreqTable();
		// The one StructNodeFreqTable is passed in both of its places.
		ProbablisticLocalTreeFinder finder = new ProbablisticLocalTreeFinder(new StructWordProbTable(), freqs, ENERGY,
				DAO, freqs, new MonteCarloSimulator<>());
		List<StructProbEntry> trees = finder.findTrees(SENTENCES);
		List<Long> kids = new ArrayList<>();
		for (StructProbEntry e : trees) {
			kids.add(((WordStructProbEntry) e).getKid());
			assertTrue(e.getConditionalProb() > 0);
		}
		// One kid per sentence, in sentence order; the third sentence's kid 8 carries the
		// structure over 7, 8 and 9.
		assertEquals(List.of(3L, 4L, 8L), kids);
		assertEquals("(7)((8)((9)))", trees.get(2).getEncoding());
		// Frequencies depend on encoding order: (4)((3)) gives 0.
		assertEquals(5.0, finder.findFrequency("(3)((4))"));
		assertEquals(0.0, finder.findFrequency("(4)((3))"));
	}

	@Test
	void clusteringGrowsTreesOverTheNamedNodes() {
		StructNodeFreqTable freqs = new StructNodeFreqTable();
		SubstitutedStringClusteringLocalTreeFinder finder = new SubstitutedStringClusteringLocalTreeFinder(
				new JUNGNodeRegionMerger(), new StructureDict(), DAO, freqs, new MonteCarloSimulator<>());
		Collection<LinkedTree> trees = finder.findTrees(SENTENCES, new DefaultSubstitutionStringConverter());
		assertFalse(trees.isEmpty());
		boolean edge = false;
		for (LinkedTree t : trees) {
			// Every tree stays within the named energy nodes; node 20 never enters.
			assertTrue(NAMED.containsAll(t.getNodes()), t.getNodes().toString());
			edge |= t.getNodes().size() > 1;
		}
		// At least one tree must hold more than one node.
		assertTrue(edge);
		assertEquals(3.0, finder.findFrequency("(2)((3))"));

		// Battery storage (4) has no edge to 1, 2 or 6 but lies between them in the node sequence
		// [1, 2, 4, 6]: a hole, merged into their region.
		List<Map<Integer, Integer>> regions = new ArrayList<>();
		// Overrides generateLocalTrees to record the uid to region map it receives and to grow
		// nothing, which exposes the regions alone.
		new SubstitutedStringClusteringLocalTreeFinder(new JUNGNodeRegionMerger(), new StructureDict(), DAO, freqs,
				new MonteCarloSimulator<>()) {
			@Override
			protected List<LinkedTree> generateLocalTrees(List<Integer> nodes, Map<Integer, Integer> uidMap) {
				regions.add(uidMap);
				return List.of();
			}
		}.findTrees(SubstitutionUtil.substituteUID(List.of("solar energy, solar panel, battery storage, renewable energy")),
				new DefaultSubstitutionStringConverter());
		// The hole 4 joins 1, 2 and 6 in the region map.
		assertEquals(Set.of(1, 2, 4, 6), regions.get(0).keySet());
		// All four nodes share one region id.
		assertEquals(1, new HashSet<>(regions.get(0).values()).size());
	}

	@Test
	void clusteringMergesByStructsAndTakesSurroundingsFromTheHolesRegion() {
		// Each node a region of its own: only the struct (7)((8)((9))) can join the three.
		NodeRegionMerger apart = new NodeRegionMerger() {
			public Collection<NodeRegion> merge(String category) {
				return null;
			}

			// Puts every node in a region of its own.
			public Collection<NodeRegion> merge(Collection<Integer> nodes) {
				List<NodeRegion> result = new ArrayList<>();
				for (Integer n : nodes)
					result.add(new NodeRegion(Set.of(n)));
				return result;
			}
		};
		// The three wind nodes end in one region, joined only through the struct.
		assertEquals(1, new HashSet<>(regionsOf(apart, "wind turbine, wind energy, wind farm").values()).size());
		// Regions of [1, 2, 3 | 7, 8 | 10]: the run 7, 8 ends at 10, which has only 7 and 8 around
		// it, too few to merge.
		assertEquals(3, new HashSet<>(regionsOf(new JUNGNodeRegionMerger(),
				"solar energy, solar panel, energy storage, wind turbine, wind energy, geothermal heat").values()).size());
	}

	/** The uid to region id map that the clustering finder grows its trees from. */
	private static Map<Integer, Integer> regionsOf(NodeRegionMerger merger, String text) {
		// Captures the map of the first generateLocalTrees call for the single sentence.
		List<Map<Integer, Integer>> regions = new ArrayList<>();
		new SubstitutedStringClusteringLocalTreeFinder(merger, new StructureDict(), DAO, new StructNodeFreqTable(),
				new MonteCarloSimulator<>()) {
			@Override
			protected List<LinkedTree> generateLocalTrees(List<Integer> nodes, Map<Integer, Integer> uidMap) {
				regions.add(uidMap);
				return List.of();
			}
		}.findTrees(SubstitutionUtil.substituteUID(List.of(text)), new DefaultSubstitutionStringConverter());
		return regions.get(0);
	}
}
