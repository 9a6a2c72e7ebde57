/*
 * Map step that blends one strip of a shared vector list toward a uniform value: the strip at
 * INDEX_I is replaced by beta times itself plus (1 − beta) times a matrix filled with
 * DAMPING_FACTOR.
 */
package ai.index.rank;

import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.List;

import org.ujmp.core.Matrix;
import org.ujmp.core.SparseMatrix;

public class ClusterRankAddDampingFactorMapper extends BaseMapper implements IMapper {

	@SuppressWarnings("unchecked")
	@Override
	public List<?> myMapping() {
		List<Matrix> currentList = (List<Matrix>)this.getParameters().get("MATRIX_LIST");
		double dampingFactor = (double)this.getParameters().get("DAMPING_FACTOR");
		int index = (int)this.getParameters().get("INDEX_I");
		double beta = (double) this.getParameters().get("DUMPING_FACTOR_BETA");
		
		Matrix current = currentList.get(index);
		Matrix factorMat = SparseMatrix.Factory.fill(dampingFactor, current.getRowCount(), current.getColumnCount());
		// With beta 0.8 and damping factor 0.25, an entry of 0.5 becomes 0.4 + 0.05 = 0.45.
		currentList.set(index, current.times(beta).plus(factorMat.times(1-beta)));
		
		return null;
	}

}
