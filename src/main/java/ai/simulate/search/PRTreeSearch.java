/*
 * Configures a simulating tree search with a likelihood search only: an open Monte Carlo search
 * over the DAO's category. Its iteration cap of Integer.MAX_VALUE leaves it effectively unbounded.
 * No support or complement search is bound here.
 */
package ai.simulate.search;

import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.AiGlobalSim;

public class PRTreeSearch extends SimulatingTreeSearch {
	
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

	public PRTreeSearch(InputProximityMatcher<? super String> matcher, ClusterRankDAO dao) {
		super(matcher,dao);
		
		OpenMonteCarloTreeSearch likelihoodSearch = new OpenMonteCarloTreeSearch(dao, Integer.MAX_VALUE);

		this.bindLikelihoodSearch(likelihoodSearch);
		
	}

}
