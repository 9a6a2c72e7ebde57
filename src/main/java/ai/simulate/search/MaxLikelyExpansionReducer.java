package ai.simulate.search;

import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;
import ai.utils.TreeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Concatenates the mappers' result lists, merges equal trees with TreeUtil.mergeDupTrees and keeps
 * the merged list for getResult.
 */
public class MaxLikelyExpansionReducer extends BaseReducer implements IReducer {

    private List<TreeSearchResult> mergedList;

    public void myReducing(String id, List<?> list, int priority) {

    }

    @Override
    public void myReducing(List<?> list) {
        List<TreeSearchResult> tmpResult = new ArrayList<>();

        for (Object o : list) {
            // Each element must be a List of TreeSearchResult, the form
            // MaxLikelyExpansionMapper.myMapping returns.
            List<TreeSearchResult> tSearch = (List<TreeSearchResult>) o;
            tmpResult.addAll(tSearch);
        }

        mergedList = TreeUtil.mergeDupTrees(tmpResult);
    }

    @Override
    public List<?> getResult() {
        return mergedList;
    }
}
