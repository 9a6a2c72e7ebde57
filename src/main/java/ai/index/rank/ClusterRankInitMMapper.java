/*
 * Writes one row of a shared sparse matrix from a nested weight map. All inputs come from the
 * mapper parameters. The row UID and each child UID are turned into matrix indices through
 * indexTranslator. The result is the write into MATRIX, and the method returns null.
 */
package ai.index.rank;

import ai.index.utils.SparseMatrixUtils;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.ujmp.core.Matrix;

public class ClusterRankInitMMapper extends BaseMapper implements IMapper
{

	public ClusterRankInitMMapper()
	{
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<?> myMapping()
	{
		Map<Integer, Map<Integer, Double>> weightMap = (Map<Integer, Map<Integer, Double>>) super.getParameters().get("WEIGHT_VALUE_MAP");
		Map<Integer, Integer> translator = (Map<Integer, Integer>) super.getParameters().get("indexTranslator");
		Matrix M = (Matrix) super.getParameters().get("MATRIX");
		int rowUID = (Integer) super.getParameters().get("initUID");
		// initUID must be a key of indexTranslator, because unboxing a missing entry throws.
		int row = translator.get(rowUID);
		Map<Integer, Double> childMap = weightMap.get(rowUID);
		if (childMap != null)
		{
			for (Map.Entry<Integer, Double> pWeight : childMap.entrySet())
			{
				// Children with no matrix index are skipped, so weights to nodes outside the
				// matrix are dropped.
				if (translator.containsKey(pWeight.getKey()))
				{
					int col = translator.get(pWeight.getKey());
					SparseMatrixUtils.setMatrixValue(M, pWeight.getValue(), row, col);
				}
			}
		}

		return null;
	}
}
