/*
 * Ranks the energy category into the cluster-rank directory on the first call and hands every
 * later caller the same reader. The method is synchronized, so concurrent test classes trigger the
 * ranking only once.
 */
package ai.index.rank;

import ai.index.cluster.NodeRegionMergers;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.simulate.AiGlobalSim;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The cluster-rank store of the sample's energy category, ranked once under ai.dir.
 */
public final class SampleStore {

	private static ClusterRankDAO energy;

	public static synchronized ClusterRankDAO energy() throws IOException {
		if (energy == null) {
			Path root = Paths.get(AiGlobalSim.CLUSTER_RANK_FILE_DIR);
			// The try block closes the writer before the reader is created over the same
			// directory.
			try (FileDirectoryClusterRankDAO writer = new FileDirectoryClusterRankDAO(root, "energy").init()) {
				new ClusterRank(writer).rankM(NodeRegionMergers.getMerger().merge("energy"));
			}
			energy = new FileDirectoryClusterRankReader(root, "energy");
		}
		return energy;
	}
}
