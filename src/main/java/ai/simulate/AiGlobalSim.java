package ai.simulate;

import ai.bp.AiGlobalBP;

import java.util.concurrent.TimeUnit;

/**
 * Interface fields are implicitly public static final, so the explicit modifiers below change
 * nothing. Literal int, double and String values are compile-time constants inlined into classes
 * that use them, so changing one needs those classes recompiled. Values read from AiGlobalBP
 * arrays, such as _TRIGGER_LEVELS, AI_DIRS and _DEBUG_LEVELS, are not inlined. They are fixed once
 * this interface is initialized.
 */
public interface AiGlobalSim extends AiGlobalBP {

 /*
  * ----------------------------------
  * Region Common Keys
  * Used for Both Clustering 
  * ----------------------------------
  */
 
  /** Key for saving the region list in memory: use with compute mode*/
  String REGION_LIST = "regionList";

 /*
  * ----------------------------------
  * Edge Generation Common Keys
  * ----------------------------------
  */
  
 /** Key for association matrix during edge generation stages*/
  String ASSOCIATION_MATRIX = "associationMatrix";

 /*
  * --------------------------------------------
  * Clustering Initialization Keys
  * 
  * * Used for initially groupping together
  * * the separate clusters  
  * 
  * --------------------------------------------
  */

  /** Key for saving currently being worked on region when clustering */
  String CURRENT_REGION = "currentRegion";

  /** Key for saving the merge status between various regions*/
  String MERGE_TRACKER = "mergeTracker";

  /** Key for saving the raw map between different node. Used with compute mode */
  String RAW_REGION_MAP = "rawMap";

  /** Key for deciding the forward looking levels for the algorithm*/
  String FORWARD_LOOKING_LEVEL_KEY = "forwardLookingLvl";

  /**Used within Regular DFS search algorithms */
  String NODE_MERGE_SUBLIST = "mergeSublist";

  /** Used within Regular DFS search algorithms */
  String INDEX_TRANSLATOR = "indexTranslator";

  /**Used within Regular DFS search algorithms */
  String NODE_MERGE_START_OFFSET = "startOffset";

  /** Key for pointing to the existing memory-bounded vertex at the underlying JUNG graph*/
  String INIT_VERTEX_UID = "initUID";

  /** Key for pointing to the set of existing vertices at the underlying JUNG graph*/
  String INIT_VERTEX_SET = "resultSet";

  /** Denote the current column that we are currently working*/
  String CURRENT_COL ="currentCol";

 /*
  * ----------------------------------
  * Sparse Matrix Computation Keys
  * Used for Initial Page Rank points
  * ----------------------------------
  */

  /** Key for current matrix by the input of current rank */
  String K_MATRIX = "kMatrix";

  /** Key for stopping damping matrix
  */
  String M_DIST = "mDist";

  /** Final matrix representation that need to be saved in ClusterDAO*/
  String CLUSTER_FINAL_MATRIX = "finalMatrix";

  /**
   * Keys in this interface address shared state maps. Their string values must stay distinct
   * wherever two keys share a map.
   */
  String K_SUM_MATRIX = "kSumMatrix";

  /** Key for denoting the current row */
  String CURRENT_ROW = "currentRow";

 /*
  * ----------------------------------
  * Word2Vec Cluster Keys
  * Used for Doc Processing 
  * ----------------------------------
  */

  /** Key for saving the hits into the graph */
  String HIT_MAP = "hitMap";

  /** Key for saving the weights number into the graph */
  String WEIGHT_MAP = "weightMap";

  /** Key for storing the ClusterRankDAO where we operate*/
  String CLUSTER_RANK_DAO = "dao";

  /** Key for storing the Nodes to be doing MONTE-CARLO sampling without replace*/
  String MONTE_CARLO_NODE_CACHE = "nodeCache";

  /** Key for storing the neighbors of the Nodes to be doing MONTE-CARLO
   * co-location search */
  String MONTE_CARLO_NEIGHBOR_CACHE = "neighborCache";

  /** Key for storing the result of a bunch of MONTE_CARLO agents which has been
   * searching for the same semantic tree */
  String SIM_TREE_AGENT_RESULTS = "agentResults";

  /** Key for caching the Node descriptions for BLUE-JAY Agents context. This
   * is only for mem local tree searching*/
  String NODE_DESC_CACHE = "descCache";

  /** Key for marking number of hits required for BLUEJAY agents*/
  String SIM_AGENT_PER_HIT_STR = "agentPerHit";

 /*
  * ----------------------------------
  * Cluster Matcher Framework Related Keys
  * Used for words2vec / word2ngram withc Forward
  * ----------------------------------
  */

  /** Matching the Complementary TREE */
  String MATCHER_CURRENT_TREE = "currentTree";

  /** Final Hit Time Set on the Matched Tree */
  String MATCHER_CURRENT_SCORE = "currentScore";

  /** Denote current unihash while performing Reverse Lookup */
  String MATCHER_UNIHASH = "unihash";

  /** Denote frequency table generated during negative sampling*/
  String MATCHER_FREQ_TABLE = "freqTable";

  /** Factor DAO */
  String MATCHER_FACTORS_DAO = "factorsDao";

  /** Denote the residence parameter of complementary trees to the digraph */
  String MATCHER_RESID_PARAM = "residParam";

  /** Key for the time bound of simulated tree search */
  String SIM_MAX_TIME_BOUND_KEY = "timeBound";

  String SIM_START_TIME = "startTime";
 
 /*
  * ----------------------------------
  * GraphCompact Forword and Retrieval
  * ----------------------------------
  */
  String COMPACTED_GRAPH = "compactedGraph";

  /** KEY for local search tree */
  String CURRENT_ROOT = "currentRoot";

  /** KEY for Source graph local search */
  String SRC_GRAPH = "sourceGraph";

  /** KEY for temporary storing weights during agent search */
  String GRAPH_TEMP_WEIGHT = "tempWeight";

 /*
  * ----------------------------------
  * System Level Constant
  * ----------------------------------
  */

  /** Default levels for forward looking*/
  int FORWARD_LOOKING_LEVEL = 1;

  /** Default number when does not have kid*/
  int STRUCT_KID_NONE = -1;

  /**
   * Negative like STRUCT_KID_NONE but distinct from it, so the two markers can be told apart.
   */
  int STRUCT_KID_BACKUP = -2;

  /** Melting constants between matrix calculation*/
  int CLUSTER_MATCHING_BATCH_SIZE = 5000;
  /** Melting constants between cluster merging*/
  int CLUSTER_MERGING_BATCH_SIZE = 10000;
  /** Melting constants between cluster disconnection*/
  int CLUSTER_DISCONNCT_BATCH_SIZE = 256;
  /** Melting constants between unsettled delegation*/
  int CLUSTER_DELEGATE_BATCH_SIZE = 8192;

 /*
  * ----------------------------------
  * PageRank Constant Below
  * ----------------------------------
  */

  /** Damping factor for the key of the page rank E matrix*/
  double DAMPING_FACTOR = 0.85;

  double AMPLIFY_FACTOR = 8.0;

  /** Merge Two Different Method: Scores or Ranks  */
  double TREE_WEIGHT_FACTOR = 0.5, HITS_WEIGHT_FACTOR = 0.2,
    TREE_HITS_RATIO = 0.5;

  /** Limit the search space w.r.t. target tree and the currently generated tree
   *  as gate to accept the final solution
   */
  double COMPLEMENT_TREE_SOURCE_REQUIRED_T = (1 - TREE_HITS_RATIO),
    /** Denote the dot product required for a solution to be accepted*/
    COMPLEMENT_TREE_DOT_PRODUCT_REQUIRED_T = 1,
    /**  if not specified, maintain more optimal results*/
    COMPLEMENT_TREE_DEFAULT_SELECTION_PERCENT = 0.1;

  /** For Local Branching of the Connected Components*/
  int[] SUB_MATRIX_SIZE = {16, 32, 64, 128, 256};
  /** Merge type codes. */
  int NAIVE_MULTITHREAD_MERGE = 1;
  int STD_DFS_MERGE = 2;
  int JUNG_IMPL = 3;

  /** Default use the JUNG implementation*/
  int MERGE_TYPE = JUNG_IMPL;

 /*
  * ----------------------------------
  * Constant should only insert into rare patch
  * ----------------------------------
  */
  /** Denote Different Type of Proximity Component Of Weighted Nodes*/
  /** 1. Using Strict Regular Expression Matching Critera */
  int PROXIMITY_BY_LCS = 1 ;
  /** 2. Using Fuzzy Window Matching Critera */
  int PROXIMITY_BY_MATCH = 2;
  /** 3. BOTH */
  int PROXIMITY_BY_MATCH_LCS = 3;
  /** 4. LCS TO DO SUBSTITUTION MATCHING */
  int PROXIMITY_BY_SUBSTITUTION = 4;
  /** 5. Structural Network Material Sharing Proximity */
  int PROXIMITY_BY_STRUCT = 5;

  /** Default proximity: both match and LCS*/
  int PROXIMITY_TYPE_DEFAULT = PROXIMITY_BY_MATCH_LCS;

  /** Sub-matrix split codes. */
  int SUB_MATRIX_BY_UNIFORM = 0;
  int SUB_MATRIX_BY_CLUSTER = 1;
  int SUB_MATRIX_BY_TREE = 2;
  /** Default Use Sub-Matrix By Cluster*/
  int SUB_MATRIX_BY_DEFAULT = SUB_MATRIX_BY_CLUSTER;

  int SEARCH_TREE_ITERS = 128;
  int SEARCH_TREE_MULTIPLIER = 8;
  int SEARCH_COUNT_BATCH = 10;
  /** Thumb Rule: Do NOT expand more than this number of potential edges, since we
   * are doing BFS*/
  double MAX_BRANCHING_EXPAND_PER_EDGE = 0.040005;
  /** Thumb Rule: Please do NOT perform branching search more than this many milliseconds*/
  int MAX_BRANCHING_TREE_ALLOWED_TIME = (int) TimeUnit.HOURS.toMillis(12);
  /** Maximum Number of Tries*/
  int LOCAL_RANK_TRIES = 100;
  /**
   * Same count as LOCAL_RANK_TRIES, 100.
   */
  int LOCAL_RANK_SAMPLE = 100;
  int STRONGLY_CONNECTED_BATCH_SIZE = 64;

  /** Denote the unit is millisecond*/
  long SEARCH_MAX_TIME = 5 * 1000;
  /** Denote the unit is millisecond*/
  long LOCAL_TREE_MAX_TIME = 5000;

  /** Default DAG use match and LCS for proximity */
  int LOG_DIAG_PROX_TYPE = PROXIMITY_BY_MATCH_LCS;
  /** Default use structural proximity */
  int SEARCH_KG_PROX_TYPE = PROXIMITY_BY_STRUCT;
  /** Default use structural proximity */
  int QUESTION_KG_PROX_TYPE = PROXIMITY_BY_STRUCT;

 /*
  * ----------------------------------
  * Cluster Rank Default Setups
  * ----------------------------------
  */
  Integer FILE_CLUSTER_DAO_BATCH_SIZE = 4096 * 10;

  /** Deciding the Cluster saving dir */
  String CLUSTER_RANK_FILE_DIR = AI_DIRS[0];

  /**
   * The index and matrix separators are both a single space. The tree separator is a comma, and
   * "." is the tree link.
   */
  String CLUSTER_RANK_INDEX_SEPERATOR = " "
         , CLUSTER_RANK_MAT_SEPERATOR = " "
         , CLUSTER_RANK_TREE_SEPERATOR = ","
         , CLUSTER_RANK_TREE_LINK = ".";

  /** SigFig that we need to keep to avoid over mining*/
  int CLUSTER_RANK_STORE_SIGFIG = 6;

  int CLUSTER_RANK_HORIZON = 2;

  /**
   * Computed in int arithmetic and then widened: 4096 * 3000 = 12,288,000, well inside the int
   * range.
   */
  double CLUSTER_RANK_BATCH_COEFFICIENT = 4096 * 3000;

  double CLUSTER_RANK_EPSILON = 1E-3;

 /*
  * ----------------------------------
  * Connectivity-Analytics Sub Graph Mining
  * And Start Dense Graph Sub-Search
  * ----------------------------------
  */
  /** For Simulated Tree Search Maximum number of agents*/
  int SIM_TREE_SEARCH_MAX_AGENT = 4 * 2560;
  /**
   * Derived from the maximum: 4 * 2560 = 10240 agents, and 10240 / 10 = 1024 by integer division.
   */
  int SIM_TREE_SEARCH_MIN_AGENT = SIM_TREE_SEARCH_MAX_AGENT/10;
  int SIM_TREE_SEARCH_HIG_AGENT = 16;

  double SIM_TREE_SQL_PROXIMITY_SIG_LEVEL = 1E-3;
  double SIM_TREE_LCS_PROXIMITY_SIG_LEVEL = 0.05;

  /** Window sizes for matching positions in proximity computation*/
  int SIM_TREE_SQL_PROXIMITY_WINDOW_SIZE = 30;
  /**
   * Same window size as the SQL proximity window, 30.
   */
  int SIM_TREE_LCS_PROXIMITY_WINDOW_SIZE = 30;

  double SIM_TREE_MERGE_BATCH = 16;

  /** Only conduct sampling start from a bigger group for results*/
  int LOCAL_TREE_MAX_SAMPLE = 1024;
  /** When it falls under the bar, the sampling fails*/
  long LOCAL_TREE_BACKUP_SAMPLE_COUNT = 100L;

  double SIM_TREE_FILTER_STDEV = 2;
  double SIM_TREE_DEFAULT_STOPPING_PROB = 0.1;

  /** Instead of selecting a node that is trigger the limits, choose an
   * acceptable smaller node*/
  double SIM_TREE_WEIGHT_EPSILON = 0.9;

  /** We only search global for clusters whose surrounding node set cardinality
   * exceed this level*/
  int LOCAL_TEXT_SEARCH_MIN_SURROUNDING_NODE_MULTITUDE = 2;
  /** Ratio of Edge weight in the final search score*/
  double LOCAL_TEXT_SEARCH_TEMP_EDGE_NEIGHBOR_WEIGHT_FRACTION = 0.2;
  /** Ratio of Separation weight in the final search score*/
  double LOCAL_TEXT_SEARCH_TEMP_EDGE_SEP_WEIGHT_FRACTION = 0.1;

  /** Ratio of Neighborhood interconnecting edge's weight */
  double LOCAL_TEXT_SEARCH_TEMP_EDGE_NEIGHBOR_WEIGHT_INTERCLUSTER = 0.1;
  /** Anything outside of Neighborhood area confer a small weight */
  double LOCAL_TEXT_SEARCH_TEMP_EDGE_SEP_WEIGHT_INTERCLUSTER = 0.05;

  /** This is a multitude for the number of agents per node / until we get
   *  a hit on current tree for respect hypothesis testing.*/
  /** For BLUE-JAY AGENT, Number of Agents TO LAUNCH PER NODE HEARTBEAT*/
  int LOCAL_TEXT_SEARCH_AGENT_PER_NODE = 10;

  /** For STACK Tree Methods, we need to decide when to jump between stacks
   *  THIS parameter is to decide the jump probability, if less than WEIGHT_EPSILON
   */
  double STACK_TREE_JUMP_PROB = 0.5;

  /** Search Start Node */
  String LOCAL_TEXT_SEARCH_EXT_START = "srcNode";
  /** Search End Node */
  String LOCAL_TEXT_SEARCH_EXT_END = "endNode";
  /** Search Start  INDEX Node */
  String LOCAL_TEXT_SEARCH_EXT_START_IDX = "srcIdx";
  /** Search End INDEX Node */
  String LOCAL_TEXT_SEARCH_EXT_END_IDX = "endIdx";
  /**
   * Keys for extra local text search state, alongside the start and end node keys above.
   */
  String LOCAL_TEXT_SEARCH_IN_CLUSTER = "inCluster";
  String LOCAL_TEXT_SEARCH_STRUCT_TABLE = "structTable";

 /** ----------------------------------
  * Simple Monte Carlo Search Configuration
  * ------------------------------------
  */
  int MONTE_CARLO_LINK_EDGE = 1;
  /**
   * Link type codes continue from MONTE_CARLO_LINK_EDGE = 1 and run to 6, each distinct.
   */
  int MONTE_CARLO_LINK_HYBRID = 2;
  int MONTE_CARLO_LINK_SET = 3;
  int MONTE_CARLO_LINK_RULE = 4;
  int MONTE_CARLO_LINK_STRUCT = 5;
  int MONTE_CARLO_LINK_TEMP = 6;
  
  /** Key for storing the graph local search */
  String MONTE_CARLO_EDGE_REPO = "MONTE_CARLO_EDGE_REPO";
  /** Key for storing the node  local search */
  public static String MONTE_CARLO_NODE_REPO = "MONTE_CARLO_NODE_REPO";
  /** Key for storing the current category of the current MC search*/
  public static String MONTE_CARLO_CURRENT_CAT = "MONTE_CARLO_CURRENT_CAT";
  /** Key for storing the converter of the current MC search*/
  public static String MONTE_CARLO_CONVERTER = "MONTE_CARLO_CONV";
  /** Key for storing the rank facotr dao of current MC search */
  public static String MONTE_CARLO_CLUSTER_RANK = "MONTE_CARLO_CLUSTER_RANK";
  /** Key for storing the stopping amp for the current MC search*/
  public static String MONTE_CARLO_STOPPING_AMP = "MONTE_CARLO_STOPPING_AMP";

  /** Default Init WEIGHT for Edge seeds */
  String COMP_MONTE_NODE_EDGE_WEIGHT_KEY = "edgeWeight";
  /**
   * These weight keys pair with the default weights below.
   */
  String COMP_MONTE_NODE_HYBRID_WEIGHT_KEY = "hybridWeight";
  String COMP_MONTE_NODE_SET_WEIGHT_KEY = "setWeight";
  
  /**
   * All three default seed weights are 1.0, so edge, hybrid and set seeds start out equal.
   */
  double COMP_MONTE_NODE_EDGE_WEIGHT = 1.0d, 
      COMP_MONTE_NODE_HYBRID_WEIGHT = 1.0d,
      COMP_MONTE_NODE_SET_WEIGHT = 1.0d;

  /** Key for storing the sparsed matrix of neighbor visits*/
  String TEMP_MONTE_NEIGHBOR_MATRIX = "TEMP_MONTE_NEIGHBOR_MATRIX";

 /* **********************************************************
 *  Complete Novel Algorithms KNOWLEDGE
 */
  /** Metric for factoring in Dual Ranker Failure Threshold 
  * 			for complementary matching. */
 double NODE_TREE_SELECT_THRESHOLD = 1.23;
 
 /** Configuration Settings Complete */
 boolean IS_CLUSTERANK_PREPAIRED_SENSIBLE = _TRIGGER_LEVELS[10];
 /**
  * Read from _TRIGGER_LEVELS when the interface is initialized. FileDirectoryClusterRankReader
  * tests it to fall back to CATEGORY_DEFAULT when a category's index or data file is missing.
  */
 boolean IS_CATEGORY_SHARE_SENSIBLE = _TRIGGER_LEVELS[8];
 
 /**
  * The share levels are distinct powers of two, so a combination such as CATEGORY_SHARE_DIR |
  * CATEGORY_SHARE_MEM = 6 is unambiguous.
  */
 int CATEGORY_SHARE_DFT = 1;
 int CATEGORY_SHARE_DIR = 2;
 int CATEGORY_SHARE_MEM = 4;
 int CATEGORY_SHARE_CAT = 8;
 
 /**
  * Defaults to CATEGORY_SHARE_DFT alone, value 1.
  */
 int CATEGORY_SHARE_LEVEL = CATEGORY_SHARE_DFT;

 /** DEBUG LEVELS */
 int _DEBUG_LEVEL = _DEBUG_LEVELS[14];
}
