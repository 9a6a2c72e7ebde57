package ai.utils.eigens;

/**
 * The file names of a cluster store: its index, its rank data and its trees.
 */
public class MapGraph {

	public static final String MAP_FILE_CLUSTER_INDEX = "cluster.idx";

	public static final String MAP_FILE_CLUSTER_DATA = "cluster.dat";

	public static final String MAP_FILE_CLUSTER_SHORT_DATA = "cluster.tree";
}
