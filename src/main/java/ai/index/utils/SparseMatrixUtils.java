package ai.index.utils;

import java.util.ArrayList;
import java.util.List;

import org.ujmp.core.Matrix;
import org.ujmp.core.SparseMatrix;

public final class SparseMatrixUtils {

	private SparseMatrixUtils() {
	}

	/** Sparse matrices are not thread-safe, so writes to one matrix are serialized on it. */
	public static void setMatrixValue(Matrix m, double value, int row, int col) {
		synchronized (m) {
			m.setAsDouble(value, row, col);
		}
	}

	/**
	 * Cuts m into blocks of rows × cols; block (i, j) holds rows from i·rows and columns from
	 * j·cols. The last block of a row or column may be narrower.
	 */
	public static List<List<Matrix>> splitMatrix(Matrix m, int rows, int cols) {
		List<List<Matrix>> result = new ArrayList<>();
		for (long r = 0; r < m.getRowCount(); r += rows) {
			List<Matrix> blockRow = new ArrayList<>();
			for (long c = 0; c < m.getColumnCount(); c += cols) {
				blockRow.add(SparseMatrix.Factory.zeros(Math.min(rows, m.getRowCount() - r),
						Math.min(cols, m.getColumnCount() - c)));
			}
			result.add(blockRow);
		}
		for (long[] x : m.nonZeroCoordinates()) {
			result.get((int) (x[0] / rows)).get((int) (x[1] / cols)).setAsDouble(m.getAsDouble(x), x[0] % rows, x[1] % cols);
		}
		return result;
	}
}
