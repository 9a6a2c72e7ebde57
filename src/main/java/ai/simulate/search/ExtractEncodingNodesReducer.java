/*
 * Merges mapper outputs, each a list of (uid, score) pairs, into one map from uid to summed score.
 * That map is kept as the single element of the result list. The overload that takes an id and a
 * priority does nothing.
 */
package ai.simulate.search;

import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;
import ai.simulate.AiGlobalSim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;

public class ExtractEncodingNodesReducer extends BaseReducer implements IReducer
{

    /**
     * Holds at most one map, which each call to myReducing(List) replaces.
     */
    private List<Map<Integer, Double>> result = new ArrayList<Map<Integer, Double>>();

    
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
    
    public void myReducing(String id, List<?> list, int priority)
    {
    }

    @Override
    public void myReducing(List<?> list)
    {
        // Clearing first keeps each reduce independent of earlier calls.
        result.clear();
        // The cast is unchecked; elements that are not lists of Pair<Integer, Double> throw
        // ClassCastException during the loops below.
        List<List<Pair<Integer, Double>>> input = (List<List<Pair<Integer, Double>>>) list;
        Map<Integer, Double> buffer = new ConcurrentHashMap<Integer, Double>();
        for (List<Pair<Integer, Double>> l : input)
        {
            for (Pair<Integer, Double> p : l)
            {
                double value = p.getRight();
                if (_DEBUG_5)
                    System.out.println("[DEBUG-5] Before--" + p.getKey() + " value@ExtractEncodingNodesReducer : " + value);
                // Scores for a repeated uid are added: pairs (4, 0.5), (4, 1.5) and (9, 1.0) give
                // {4: 2.0, 9: 1.0}; ConcurrentHashMap rejects a null uid with
                // NullPointerException.
                if (buffer.containsKey(p.getKey()))
                    value += buffer.get(p.getKey());
                buffer.put(p.getKey(), value);
                if (_DEBUG_5)
                    System.out.println("[DEBUG-5] After --" + p.getKey() +"value@ExtractEncodingNodesReducer : " + value);
            }
        }
        result.add(buffer);
    }

    @Override
    public List<?> getResult()
    {
        return result;
    }

}
