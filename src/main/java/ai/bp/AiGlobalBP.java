package ai.bp;

/**
 * Global settings shared by the library. The arrays are read once, when this interface is
 * initialized; the data directory comes from the system property ai.dir.
 */
public interface AiGlobalBP {

	/** AI_DIRS[0] holds the knowledge base and, per category, the cluster-rank store. */
	String[] AI_DIRS = { System.getProperty("ai.dir", "data") };

	/** [10]: read the stored cluster ranks; the other triggers are off. */
	boolean[] _TRIGGER_LEVELS = { false, false, false, false, false, false, false, false, false, false, true };

	/** [14]: the debug level; 0 prints nothing. */
	int[] _DEBUG_LEVELS = new int[15];

	String CATEGORY_DEFAULT = "default";
}
