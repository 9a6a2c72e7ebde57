/*
 * Fills in the neighbor set of one single-node region. It reads the shared region map and the node
 * ID from its parameters, asks SubAspect for that node's neighbors, and keeps only those that are
 * in the map and differ from the node itself.
 */
package ai.index.cluster;

import ai.index.subindex.impl.SubAspect;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InitNodeRegionsMapper extends BaseMapper implements IMapper{
	@SuppressWarnings("unchecked")
	@Override
	public List<?> myMapping() {
		Map<Integer, NodeRegion> rawMap = (Map<Integer, NodeRegion>)getParameters().get("rawMap");
		Integer thisId = (Integer)getParameters().get("currentRegion");
		NodeRegion currentRegion = rawMap.get(thisId);
		/**
		 * Get neighbors (filtered by the original set)
		 */
		Set<Integer> neighborNid = new SubAspect().getNeighborsById(thisId);
		Set<Integer> neighborSet = new HashSet<Integer>();
		Iterator<Integer> nit = neighborNid.iterator();
		while(nit.hasNext()){
			Integer i = nit.next();
			if(rawMap.containsKey(i) && !i.equals(thisId))//filter itself and non-existing areas
				neighborSet.add(i);
		}
		// The region inside the shared map is changed in place, and this change is the mapper's
		// only output.
		currentRegion.setNeighbors(neighborSet);
		/**
		 * No need for reducer
		 */
		return null;
	}
}
