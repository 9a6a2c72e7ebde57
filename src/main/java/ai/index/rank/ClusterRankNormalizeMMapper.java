/*
 * Turns entries of matrix M into shares of M's total absolute weight. The shares are written into
 * row INDEX_I of RESULT. The indices and both matrices come from the mapper parameters, and only
 * the write into RESULT matters, since it returns null.
 */
package ai.index.rank;

import ai.index.utils.SparseMatrixUtils;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.List;

import org.ujmp.core.Matrix;

public class ClusterRankNormalizeMMapper extends BaseMapper implements IMapper
{

	public ClusterRankNormalizeMMapper()
	{
	}

	@Override
	public List<?> myMapping()
	{
		Matrix M = (Matrix) super.getParameters().get("MATRIX");
		Matrix N = (Matrix) super.getParameters().get("RESULT");
		int i = (Integer) super.getParameters().get("INDEX_I");
		normalizeMRow(i, M, N);
		return null;
	}

	public static void normalizeMRow(int i, Matrix M, Matrix N)
	{
		// The divisor is the absolute sum over all of M, not just one row.
		double sum = M.getAbsoluteValueSum();
		for (long[] c : M.availableCoordinates())
		{
			// The value is read at the swapped coordinate (column, row) but written at column c[0]
			// of row i.
			double weightProb = M.getAsDouble(new long[]
			{ c[1], c[0] }) / sum;
			SparseMatrixUtils.setMatrixValue(N, weightProb, i, (int) c[0]);
		}
	}

}
