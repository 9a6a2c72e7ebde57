/*
 * Ranks node regions with ClusterRank and checks the file store that keeps the results. Two tests
 * rank the energy and music categories into the shared AiGlobalBP directory and read ranks, ids,
 * trees and common ancestors back through a reader. One test ranks a region in memory. Two drive a
 * DAO in a temporary directory through save, flush and reopen, and through a failing flush.
 */
package ai.index.rank;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ai.bp.AiGlobalBP;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.cluster.NodeRegion;
import ai.index.cluster.NodeRegionMergers;
import ai.index.rank.dao.impl.FileDirectoryClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ujmp.core.Matrix;

class ClusterRankTest {

	/**
	 * At the fixed point with damping 0.8 the ranks sum to 1 - 4 * (rank of the nodes without
	 * out-weight), whose rows stay zero; node 5 is the only such node of the sample.
	 */
	private static double expectedSum(double sinkRank) {
		return 1 - 4 * sinkRank;
	}

	@Test
	void ranksRegionsIntoTheStoreAndReadsThemBack() throws Exception {
		Path root = Paths.get(AiGlobalBP.AI_DIRS[0]);
		Collection<NodeRegion> regions = NodeRegionMergers.getMerger().merge("energy");
		FileDirectoryClusterRankDAO dao = new FileDirectoryClusterRankDAO(root, "energy").init();
		Collection<Integer> cids = new ClusterRank(dao).rankM(regions);
		dao.close();
		// Only the two regions of more than one node get ids: the cycle 7, 8, 9 and nodes 1 to 6.
		assertEquals(2, cids.size());

		FileDirectoryClusterRankReader reader = new FileDirectoryClusterRankReader(root, "energy");
		int cycle = reader.findIdByNode(7);
		int main = reader.findIdByNode(1);
		assertEquals(Set.of(cycle, main), Set.copyOf(cids));
		assertEquals(List.of(7, 8, 9), reader.findNodesById(cycle));
		// The string form of findIdByNode gives the keys of stored trees that hold the node; the
		// tree holding 8 spans the whole cycle.
		assertEquals(Set.of(7, 8, 9), Set.copyOf(reader.findTree(reader.findIdByNode("8").iterator().next()).getVertices()));
		for (double r : reader.findArray(cycle))
			assertEquals(1.0 / 3, r, 1e-3);
		double sum = 0;
		for (int n = 1; n <= 6; n++) {
			assertTrue(reader.findRankByNode(n) > 0);
			sum += reader.findRankByNode(n);
		}
		assertEquals(expectedSum(reader.findRankByNode(5)), sum, 1e-2);
		// one-node regions are not stored
		assertEquals(-1, reader.findRankByNode(10));
		assertEquals(-1, reader.findIdByNode(11));

		String key = reader.findIdByNode("5").iterator().next();
		Tree<Integer, EdgeData> tree = reader.findTree(key);
		assertEquals(6, tree.getRoot());
		assertEquals(6, tree.getVertexCount());
		LCA<Integer, EdgeData> lca = reader.findLCA(key);
		// A node and its parent meet at the parent, and the root 6 is an ancestor of 4.
		assertEquals(tree.getParent(5), lca.getLCA(5, tree.getParent(5)));
		assertEquals(6, lca.getLCA(6, 4));
		// Node 7 lies in the cycle's tree, not in this one, so there is no common ancestor.
		assertNull(lca.getLCA(5, 7));
	}

	@Test
	void ranksOneRegionInMemory() {
		// With a null DAO, the ranks and trees are read from the returned result.
		ClusterRankResult result = new ClusterRank(null).rankM(new NodeRegion(Set.of(1, 2, 3, 4, 5, 6)));
		Matrix rank = result.getLongTermFreq();
		assertEquals(6, rank.getColumnCount());
		// Column 4 is node 5, the only node without out-weight, and column 5 is node 6.
		assertEquals(expectedSum(rank.getAsDouble(0, 4)), rank.getValueSum(), 1e-2);
		Tree<Integer, EdgeData> tree = result.getPriorTree().iterator().next();
		assertEquals(1, result.getPriorTree().size());
		assertEquals(Set.of(1, 2, 3, 4, 5, 6), Set.copyOf(tree.getVertices()));
		// an edge weighs the normalised weight times the rank of its parent: 6 has only 6->1
		assertEquals(rank.getAsDouble(0, 5), tree.getParentEdge(1).get("freq", Double.class), 1e-9);
	}

	/** The music region's only parentless node, 36, does not reach 31 to 34. */
	@Test
	void noNodeLiesInTwoStoredTreesOfARegion() throws Exception {
		Path root = Paths.get(AiGlobalBP.AI_DIRS[0]);
		try (FileDirectoryClusterRankDAO dao = new FileDirectoryClusterRankDAO(root, "music").init()) {
			new ClusterRank(dao).rankM(NodeRegionMergers.getMerger().merge("music"));
		}
		FileDirectoryClusterRankReader reader = new FileDirectoryClusterRankReader(root, "music");
		// Each of nodes 31 to 37 must appear under exactly one stored tree key, including the
		// nodes that 36 does not reach.
		for (int n = 31; n <= 37; n++)
			assertEquals(1, reader.findIdByNode(String.valueOf(n)).size(), "node " + n);
	}

	private static Matrix row(double... ranks) {
		return Matrix.Factory.linkToArray(new double[][] { ranks });
	}

	/**
	 * Builds a star of the root and its children, each edge with freq 0.5; tree(6) gives a lone
	 * root.
	 */
	private static Tree<Integer, EdgeData> tree(int root, int... children) {
		DelegateTree<Integer, EdgeData> tree = new DelegateTree<>();
		tree.setRoot(root);
		for (int child : children) {
			EdgeData edge = new EdgeData(-1, root, child, EdgeDirection.PARENT_TO_CHILD);
			edge.set("freq", 0.5);
			tree.addChild(edge, root, child);
		}
		return tree;
	}

	/** A writer serves its clusters across flushes and re-saves; a new store reads them back. */
	@Test
	void keepsClustersAcrossFlushesAndResaves(@TempDir Path root) throws Exception {
		FileDirectoryClusterRankDAO dao = new FileDirectoryClusterRankDAO(root, "c").init();
		// Ranks pair with the nodes in ascending order, so node 2 gets 0.6, readable both before
		// and after the flush.
		int a = dao.save(new NodeRegion(Set.of(1, 2)), row(0.4, 0.6), List.of(tree(1, 2)));
		assertEquals(0.6, dao.findRankByNode(2));
		dao.flush();
		assertEquals(0.6, dao.findRankByNode(2));
		// Saves two trees for one region; the second is kept under the key b + ".2".
		int b = dao.save(new NodeRegion(Set.of(4, 5)), row(0.5, 0.5), List.of(tree(4, 5), tree(6)));
		dao.flush();
		// {2, 3} overlaps {1, 2}, which it replaces under the same id
		assertEquals(a, dao.save(new NodeRegion(Set.of(2, 3)), row(0.3, 0.7), List.of(tree(3, 2))));
		assertNull(dao.findTree("99"));
		assertEquals(3, dao.findTree(a).getRoot());
		dao.flush();
		assertEquals(3, dao.findLCA(a).getLCA(2, 3));

		// A second DAO on the same directory reads what was flushed. Node 1 is gone with the
		// replaced region {1, 2}, and node 3 now has 0.7.
		FileDirectoryClusterRankDAO again = new FileDirectoryClusterRankDAO(root, "c").init();
		assertEquals(0.7, again.findRankByNode(3));
		assertEquals(-1, again.findIdByNode(1));
		assertEquals(b, again.findIdByNode(5));
		assertEquals(Set.of(6), Set.copyOf(again.findTree(b + ".2").getVertices()));
	}

	/** A tree file that cannot be written fails the flush, and the trees stay buffered. */
	@Test
	void flushReportsAFailedTreeWrite(@TempDir Path root) throws Exception {
		// Writes to /dev/full fail for lack of space; the test is skipped where the device is
		// absent.
		Path full = Paths.get("/dev/full");
		assumeTrue(Files.exists(full));
		FileDirectoryClusterRankDAO dao = new FileDirectoryClusterRankDAO(root, "c").init();
		Path trees = root.resolve("c").resolve(FileDirectoryClusterRankDAO.MAP_FILE_CLUSTER_SHORT_DATA);
		// Swaps the tree file for a link to /dev/full, so writing the trees fails.
		Files.delete(trees);
		Files.createSymbolicLink(trees, full);
		int a = dao.save(new NodeRegion(Set.of(1, 2)), row(0.4, 0.6), List.of(tree(1, 2)));
		assertThrows(IOException.class, dao::flush);
		// The unwritten tree is still served from the buffer.
		assertEquals(1, dao.findTree(a).getRoot());
	}
}
