package ai.mr.mapper.pr;

import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.Arrays;
import java.util.List;

import org.ujmp.core.Matrix;

/**
 * Multiplies one vector strip by one block of the matrix and returns the column block index j
 * with the product.
 */
public class MatrixMultiplyMapper extends BaseMapper implements IMapper {

	@Override
	public List<?> myMapping() {
		Matrix partK = (Matrix) getParameters().get("PART_MATRIX_K");
		Matrix partM = (Matrix) getParameters().get("PART_MATRIX_M");
		Integer j = (Integer) getParameters().get("INDEX_J");
		return Arrays.asList(j, partK.mtimes(partM));
	}
}
