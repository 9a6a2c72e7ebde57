/*
 * Counts subtree shapes for one sampled Monte Carlo hit. It rebuilds a directed tree from the hit
 * node's edges and requires a single vertex with no incoming edge. It then converts the tree into
 * an encoding structure and walks it breadth-first. Each subtree encoding is credited with the
 * hit's term count, and the result is returned as a one-element list holding the map.
 */
package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.StructEncodingTree;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.montecarlo.MonteCarloNodeHit;
import ai.utils.LinkedTree;
import ai.utils.TreeXmlUtil;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountSubTreeMapper extends BaseMapper implements IMapper {
	private MonteCarloNodeHit hit;

	public CountSubTreeMapper(MonteCarloNodeHit hit) {
		this.hit = hit;
	}

	public List<?> myMapping() {
		// The cast requires the hit's node to be an EdgeBasedMonteCarloNode, since its edges are
		// read from it.
		EdgeBasedMonteCarloNode node = (EdgeBasedMonteCarloNode) hit.getNode();

		DirectedSparseGraph<Integer, EdgeData> graph = new DirectedSparseGraph<Integer, EdgeData>();
		for (EdgeData e : node.getEdges()) {
			graph.addEdge(e, e.getParentId(), e.getChildId());
		}

		DelegateTree<Integer, EdgeData> tree = new DelegateTree<Integer, EdgeData>(
				graph);
		// Every vertex with in-degree zero is counted as a root, and more than one aborts the
		// mapping.
		int rootCount = 0;
		for (Integer i : tree.getVertices()) {
			if (tree.inDegree(i) == 0) {
				tree.setRoot(i);
				rootCount++;
			}
		}
		if (rootCount > 1) {
			throw new IllegalArgumentException("Multiple Roots");
		}

		Map<String, Integer> result = new HashMap<String, Integer>();
		// A tree without edges yields an empty count map.
		if (tree.getEdgeCount() == 0)
			return Arrays.asList(result);

		try {
			LinkedTree t = LinkedTree.asLinkedTree(tree);
			StructEncodingTree structTree = TreeXmlUtil
					.tree2EncodingStructure(t);
			List<EncodingTree> queue = new ArrayList<EncodingTree>();
			queue.add(structTree);
			// Each subtree encoding gets the hit's term count added once for each place it occurs.
			// For example, with a term count of 3, two identical leaf subtrees give that encoding
			// 6.
			while (!queue.isEmpty()) {
				EncodingTree next = queue.remove(0);

				if (!result.containsKey(next.getEncoding())) {
					result.put(next.getEncoding(), hit.getTermCount().get());
				} else {
					result.put(
							next.getEncoding(),
							result.get(next.getEncoding())
									+ hit.getTermCount().get());
				}
				for (EncodingTree e : next.children()) {
					queue.add(e);
				}
			}
		} catch (IOException e1) {
			// An IOException is only printed, and whatever counts were gathered so far are still
			// returned.
			e1.printStackTrace();
		}

		return Arrays.asList(result);
	}

}
