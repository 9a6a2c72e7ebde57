/*
 * Scores one graph by summing the edgeDist values of its edges that appear in the map and dividing
 * by the graph's edge count, then returns [graphIdx, score] in the shape MatchGraphReducer reads.
 */
package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MatchGraphMapper extends BaseMapper implements IMapper {
	private DirectedGraph<Integer, EdgeData> graph;
	private Map<EdgeData, Double> edgeDist;
	private int graphIdx;

	public MatchGraphMapper(DirectedGraph<Integer, EdgeData> graph, Map<EdgeData, Double> edgeDist, int graphIdx) {
		this.graph = graph;
		this.edgeDist = edgeDist;
		this.graphIdx = graphIdx;
	}

	public List<?> myMapping() {
		double matchingCount = calcWeight(graph, edgeDist);
		return Arrays.asList(graphIdx, matchingCount);
	}

	public static double calcWeight(DirectedGraph<Integer, EdgeData> graph, Map<EdgeData, Double> edgeDist) {
		double matchingCount = 0;
		// The edge count is floored at 1 so an empty graph scores 0 instead of dividing by zero;
		// for example, 4 edges with two found at 0.5 and 1.0 score 1.5 / 4 = 0.375.
		double totalCount = Math.max(graph.getEdgeCount(), 1);
		for (EdgeData e : graph.getEdges()) {
			if (edgeDist.containsKey(e)) {
				matchingCount += edgeDist.get(e);
			}
		}
		matchingCount /= totalCount;
		return matchingCount;
	}

}
