/*
 * Chooses a NodeRegionMerger implementation from an integer merge type. getMerger() reads the
 * configured AiGlobalSim.MERGE_TYPE, and getMerger(int) compares the type against the DFS, naive
 * multithread and JUNG constants. A type that matches none of them throws
 * UnsupportedOperationException.
 */
package ai.index.cluster;

import ai.simulate.AiGlobalSim;

public final class NodeRegionMergers {
    
    /* Debug */
    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;
    
    static {
        // A debug level of n turns on flags 1 through n.
        if (AiGlobalSim._DEBUG_LEVEL >= 5 ) {
            _DEBUG_5 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 4 ) {
            _DEBUG_4 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 3 ) {
            _DEBUG_3 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 2 ) {
            _DEBUG_2 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 1) {
            _DEBUG_1 = true;
        }
    }
    
    /**
     * The class holds only static members, so it is never instantiated.
     */
    private NodeRegionMergers() {
        // Void Private Constructor
    }
    
    public static NodeRegionMerger getMerger() {
        return getMerger(AiGlobalSim.MERGE_TYPE);
    }
    
    /**
     * Each call builds a new merger; the checks run in order, so if two constants share a value
     * the first branch wins.
     */
    public static NodeRegionMerger getMerger(final int type) {
        if (type == AiGlobalSim.STD_DFS_MERGE) {
            if (_DEBUG_1) {
                System.out.println("[DEBUG-1] Coming into Standard DFS ...");
            }
            return new DFSNodeRegionMerger();
        } else if (type == AiGlobalSim.NAIVE_MULTITHREAD_MERGE) {
        	if (_DEBUG_1) {
        		System.out.println("[DEBUG-1] Coming into Naive Multithread ...");
        	}
            return new NaiveNodeRegionMerger();
        } else if (type == AiGlobalSim.JUNG_IMPL) {
        	if (_DEBUG_1) {
        		System.out.println("[DEBUG-1] Coming into JUNG Library Impl ...");
        	}
        	return new JUNGNodeRegionMerger();
        } else {
            throw new UnsupportedOperationException("Unsupported merge type");
        }
    }
}
