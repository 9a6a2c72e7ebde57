/*
 * Scores one node pair as a temporary edge. It picks a weight from whether the pair lies in one
 * cluster and whether their indices are adjacent. It then looks up the structure frequency of each
 * direction and stores weight times frequency in the shared result map. The returned value is
 * null; all output goes through that map.
 */
package ai.simulate.localtree;

import ai.dao.asynchron.FrequencyTable;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.AiGlobalSim;

import java.util.List;
import java.util.Map;

public class GenerateExtendedEdgeMapper extends BaseMapper implements IMapper {

	public List<?> myMapping() {
		int startNode = (int) getParameters().get("srcNode");
		int endNode = (int) getParameters().get("endNode");
		int startIdx = (int) getParameters().get("srcIdx");
		int endIdx = (int) getParameters().get("endIdx");
		boolean inCluster = (boolean) getParameters().get("inCluster");

		@SuppressWarnings("unchecked")
		Map<Integer, Map<Integer, Double>> result = (Map<Integer, Map<Integer, Double>>) getParameters().get(
				"RESULT");
		@SuppressWarnings("unchecked")
		FrequencyTable<Double> structTable = (FrequencyTable<Double>) getParameters().get(
				"structTable");

		double weight = 0.0d;
		if (inCluster) {
			// Indices that differ by exactly 1 count as neighbours. For example, 4 and 5 take the
			// neighbour weight, while 4 and 7 take the separated weight.
			if (Math.abs(startIdx - endIdx) == 1) {
				weight = AiGlobalSim.LOCAL_TEXT_SEARCH_TEMP_EDGE_NEIGHBOR_WEIGHT_FRACTION;
			} else {
				weight = AiGlobalSim.LOCAL_TEXT_SEARCH_TEMP_EDGE_SEP_WEIGHT_FRACTION;
			}
		} else {
			if (Math.abs(startIdx - endIdx) == 1) {
				weight = AiGlobalSim.LOCAL_TEXT_SEARCH_TEMP_EDGE_NEIGHBOR_WEIGHT_INTERCLUSTER;
			} else {
				weight = AiGlobalSim.LOCAL_TEXT_SEARCH_TEMP_EDGE_SEP_WEIGHT_INTERCLUSTER;
			}
		}
		// Keys are built by this format, so start node 3 and end node 8 give "(3)((8))", and the
		// reverse lookup swaps the two.
		String format = "(%d)((%d))";

		double freqForward = structTable.getFrequency(String.format(format, startNode, endNode));
		double freqReverse = structTable.getFrequency(String.format(format, endNode, startNode));

		// Only positive frequencies are written. The result map must already hold an inner map for
		// each node written here.
		if (freqForward > 0) {
			result.get(startNode).put(endNode, weight * freqForward);
		}
		if (freqReverse > 0) {
			result.get(endNode).put(startNode, weight * freqReverse);
		}

		return null;
	}
}
