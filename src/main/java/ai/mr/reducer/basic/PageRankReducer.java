package ai.mr.reducer.basic;

import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;

import java.util.ArrayList;
import java.util.List;

import org.ujmp.core.Matrix;
import org.ujmp.core.SparseMatrix;

/**
 * Sums the block products of MatrixMultiplyMapper by column block: strip j of the result is the
 * sum over i of strip i times block (i, j). All strips but the last are NORMAL_PART_K_COLUMN wide.
 */
public class PageRankReducer extends BaseReducer implements IReducer {

	private List<Matrix> result;

	@Override
	public void myReducing(String key, List<?> values, int id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void myReducing(List<?> mapperResult) {
		long rows = (Long) getParameters().get("PART_K_ROW");
		long width = (Long) getParameters().get("NORMAL_PART_K_COLUMN");
		long lastWidth = (Long) getParameters().get("LAST_PART_K_COLUMN");
		int size = (Integer) getParameters().get("MATRIX_LIST_SIZE");
		result = new ArrayList<>();
		for (int j = 0; j < size; j++) {
			result.add(SparseMatrix.Factory.zeros(rows, j == size - 1 ? lastWidth : width));
		}
		for (Object o : mapperResult) {
			List<?> part = (List<?>) o;
			int j = (Integer) part.get(0);
			result.set(j, result.get(j).plus((Matrix) part.get(1)));
		}
	}

	@Override
	public List<?> getResult() {
		return result;
	}
}
