/*
 * Loads every edge of one vertex and stores it in a shared cache. putIfAbsent keeps the first
 * entry if several mappers load the same vertex. The mapping returns null because its only output
 * is the cache.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeFinder;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class PreloadEdgeMapper extends BaseMapper implements IMapper {
	
	private int vertex;
	
	private ConcurrentMap<Integer,Collection<EdgeData>> cache;

	public PreloadEdgeMapper(int vertex, ConcurrentMap<Integer, Collection<EdgeData>> cache) {
		super();
		this.vertex = vertex;
		this.cache = cache;
	}

	public List<?> myMapping() {
		Collection<EdgeData> edges = EdgeFinder.getAllEdgeData(vertex);
		this.cache.putIfAbsent(vertex, edges );
		return null;
	}
	
	

}
