/*
 * Maps the current encoding tree to (uid, score) pairs. The tree is compacted and walked
 * depth-first, and each subtree's encoding is turned into plain text and looked up to get a uid.
 * Every uid found gets the same current score. Texts with no uid are dropped.
 * ExtractEncodingNodesReducer sums these pairs per uid.
 */
package ai.simulate.search;

import ai.keywords.SubstitutionUtil;
import ai.learn.struct.EncodingTree;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;
import ai.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class ExtractEncodingNodesMapper extends BaseMapper implements IMapper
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

    public List<?> myMapping()
    {
        // The "currentTree" and "currentScore" parameters must be set before mapping; a missing
        // score throws NullPointerException when the cast unboxes it to double.
        EncodingTree tree = (EncodingTree) getParameters().get("currentTree");
        double score = (double) getParameters().get("currentScore");
        List<Pair<Integer, Double>> result = new ArrayList<Pair<Integer, Double>>();
        for (EncodingTree t : tree.compact().dfsTraverse())
        {
            if (_DEBUG_4)
                System.out.println("[DEBUG-4] 1.1--encoding@ExtractEncodingNodesMapper : " + t);
            String plainText = StringUtils.toPlainText(t.getEncoding());
            // Only the lookup entry for this exact plain text is used. A uid reached by several
            // subtrees appears once per subtree, each time with the full score, so the reducer
            // counts it several times.
            Integer uid = SubstitutionUtil.lookupByPlainText(plainText).get(plainText);
            if (uid != null)
                result.add(new ImmutablePair<Integer, Double>(uid, score));
        }
        return result;
    }
}
