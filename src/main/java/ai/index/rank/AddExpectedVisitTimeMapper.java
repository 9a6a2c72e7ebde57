/*
 * Map step that adds nextIter into the matrix at position idx of the shared list, replacing that
 * entry with the sum; myMapping returns null, so the result shows only through the list.
 */
package ai.index.rank;

import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.List;

import org.ujmp.core.Matrix;

public class AddExpectedVisitTimeMapper extends BaseMapper implements IMapper{
	private int idx;
	private List<Matrix> list;
	private Matrix nextIter;
	
	public AddExpectedVisitTimeMapper(int idx, List<Matrix> list, Matrix nextIter) {
		this.idx = idx;
		this.list = list;
		this.nextIter = nextIter;
	}

	@Override
	public List<?> myMapping() {
		list.set(idx, list.get(idx).plus(nextIter));
		
		return null;
	}

}
