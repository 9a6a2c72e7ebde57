/*
 * Configures a simulating tree search with three stages bound in the constructor. These are an
 * LCA-based support search and a constraint Monte Carlo likelihood search, both capped at
 * Integer.MAX_VALUE iterations, plus a complementer built from structure sources. The base class
 * then drives these stages using the matcher and DAO passed to its constructor.
 */
package ai.simulate.search;

import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.AiGlobalSim;

public class QATreeSearch extends SimulatingTreeSearch {

	/**
	 * Debug flags are set once from the global debug level. Level n switches on flags 1 through n.
	 */
	private static boolean _DEBUG_1;

	private static boolean _DEBUG_2;

	private static boolean _DEBUG_3;

	private static boolean _DEBUG_4;

	@SuppressWarnings("unused")
	private static boolean _DEBUG_5;

	static{
		_DEBUG_1 = false;

		_DEBUG_2 = false;

		_DEBUG_3 = false;

		_DEBUG_4 = false;

		_DEBUG_5 = false;

		if(AiGlobalSim._DEBUG_LEVEL >= 5){
			_DEBUG_5 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL >= 4){
			_DEBUG_4 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL >= 3){
			_DEBUG_3 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL >= 2){
			_DEBUG_2 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL >= 1){
			_DEBUG_1 = true;
		}
	}

	public QATreeSearch(InputProximityMatcher<? super String> matcher, ClusterRankDAO dao) {
		super(matcher,dao);
		LCATreeSearch supportTreeSearch = new LCATreeSearch(dao, Integer.MAX_VALUE);		
		ConstraintMonteCarloTreeSearch likelihoodSearch = new ConstraintMonteCarloTreeSearch(dao, Integer.MAX_VALUE);
		StructSourceBasedTreeComplementer complementer = new StructSourceBasedTreeComplementer();
		
		this.bindSupportTreeSearch(supportTreeSearch);
		this.bindLikelihoodSearch(likelihoodSearch);
		this.bindComplementSearch(complementer);
		
	}

}
