/*
 * A static factory that picks a proximity matcher by input type and implementation code. Only
 * String inputs are supported, and any other type or unknown code throws
 * UnsupportedOperationException. The default overload uses AiGlobalSim.PROXIMITY_TYPE_DEFAULT. The
 * structured variant takes its dependencies from the params map.
 */
package ai.simulate.search;

import ai.dao.asynchron.FrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.index.unindex.impl.UniHash;
import ai.learning.select.ResidNodeFilterParam;
import ai.simulate.AiGlobalSim;

import java.util.Map;

public final class InputProximityMatchers
{
    /**
     * A private constructor, so the class is only used through its static methods.
     */
    private InputProximityMatchers()
    {

    }

    public static <E> InputProximityMatcher<? super E> getProximityMatcher(Class<? extends E> type, Map<String, Object> param)
    {
        return getProximityMatcher(type, AiGlobalSim.PROXIMITY_TYPE_DEFAULT, param);
    }

    public static <E> InputProximityMatcher<? super E> getProximityMatcher(Class<? extends E> type, int impl, Map<String, Object> params)
    {
        // String is final, so this passes only when the type is String itself.
        if (String.class.isAssignableFrom(type))
        {
            if (impl == AiGlobalSim.PROXIMITY_BY_LCS)
            {
                // The casts are unchecked; they compile because each matcher is returned under the
                // wildcard type.
                return (InputProximityMatcher<? super E>) new StringLCSProximityMatcher();
            }
            else if (impl == AiGlobalSim.PROXIMITY_BY_MATCH)
            {
                return (InputProximityMatcher<? super E>) new SQLMatchProximityMatcher();
            }
            else if (impl == AiGlobalSim.PROXIMITY_BY_MATCH_LCS)
            {
                return (InputProximityMatcher<? super E>) new SQLMatchLCSProximityMatcher();
            }
            else if (impl == AiGlobalSim.PROXIMITY_BY_SUBSTITUTION)
            {
                return (InputProximityMatcher<? super E>) new SubstitutionProximityMatcher();
            }
            else if (impl == AiGlobalSim.PROXIMITY_BY_STRUCT)
            {
                // These values are read from the "freqTable", "unihash", "factorsDao" and
                // "residParam" keys; a missing key passes null to the matcher, and a value of the
                // wrong type throws ClassCastException.
                FrequencyTable<Double> freqTable = (FrequencyTable<Double>) params.get("freqTable");
                UniHash uniHash = (UniHash) params.get("unihash");
                FactorsDao dao = (FactorsDao) params.get("factorsDao");
                ResidNodeFilterParam param = (ResidNodeFilterParam)params.get("residParam");
                return (InputProximityMatcher<? super E>) new StructuredInputProximityMatcher(freqTable, dao, uniHash,param);
            }
        }
        throw new UnsupportedOperationException("Unsupported Proximity Type");
    }
}
