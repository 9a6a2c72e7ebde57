/*
 * A SimulatingTreeSearch built from a string proximity matcher and a rank DAO. It binds an
 * LCATreeSearch over the same DAO, with Integer.MAX_VALUE as its second argument, as its support
 * search.
 */
package ai.simulate.search;

import ai.index.rank.dao.ClusterRankDAO;
import ai.simulate.AiGlobalSim;

public class KGTreeSearch extends SimulatingTreeSearch
{
    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;

    static
    {
        if (AiGlobalSim._DEBUG_LEVEL >= 5)
            _DEBUG_5 = true;
        if (AiGlobalSim._DEBUG_LEVEL >= 4)
            _DEBUG_4 = true;
        if (AiGlobalSim._DEBUG_LEVEL >= 3)
            _DEBUG_3 = true;
        if (AiGlobalSim._DEBUG_LEVEL >= 2)
            _DEBUG_2 = true;
        if (AiGlobalSim._DEBUG_LEVEL >= 1)
            _DEBUG_1 = true;
    }

    public KGTreeSearch(InputProximityMatcher<? super String> matcher, ClusterRankDAO dao)
    {
        super(matcher, dao);
        // The support search is bound in the constructor, right after super, so it is in place
        // once the object is constructed.
        this.bindSupportTreeSearch(new LCATreeSearch(dao, Integer.MAX_VALUE));
    }

}
