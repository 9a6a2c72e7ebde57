package ai.utils;

import static org.junit.jupiter.api.Assertions.*;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeFinder;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.List;

import org.junit.jupiter.api.Test;

class TreeRenderingTest {

	// The stored edges as a tree; each edge runs from the given root side to the other end.
	private static DelegateTree<Integer, EdgeData> tree(int root, List<Integer> edgeIds, boolean reversed) {
		DirectedSparseGraph<Integer, EdgeData> g = new DirectedSparseGraph<>();
		for (EdgeData e : EdgeFinder.getEdgeData(edgeIds))
			g.addEdge(e, reversed ? e.getChildId() : e.getParentId(), reversed ? e.getParentId() : e.getChildId());
		DelegateTree<Integer, EdgeData> t = new DelegateTree<>(g);
		t.setRoot(root);
		return t;
	}

	@Test
	void rendersSampleTree() throws Exception {
		DelegateTree<Integer, EdgeData> nt = tree(3, List.of(104, 105), false);
		LinkedTree lt = LinkedTree.asLinkedTree(nt);
		assertEquals(List.of(3, 4, 5), lt.getNodes());
		// The nodes {3,4,5} are a stored structure, so the text comes from the dictionary.
		assertEquals("energy storagebattery storagelithium battery", TreeXmlUtil.tree2Text(lt));
		String xml = TreeXmlUtil.tree2Xml(lt);
		assertTrue(xml.startsWith("<node><uid>3</uid><name>Energy storage</name><alias>storage</alias>"), xml);
		assertTrue(xml.contains("<children><node><uid>4</uid>"), xml);

		StructEncodingTree enc = TreeXmlUtil.tree2EncodingStructure(nt);
		assertEquals("(3)((4)((5)))", enc.getEncoding());
		assertEquals(enc, EncodingTreeUtil.parseStructTree(enc.getEncoding()));
		assertEquals(List.of(3, 4, 5), EncodingTreeUtil.encoding2NodeList(enc.getEncoding()));
		assertEquals("<struct><value>3</value><children><struct><value>4</value><children><struct><value>5</value>"
				+ "<children></children></struct></children></struct></children></struct>", TreeXmlUtil.tree2Xml("struct", enc));

		LinkedTree three = new LinkedTree(3, "", "", "", 0, 0);
		three.addChild(new LinkedTree(8, "", "", "", 0, 0));
		assertEquals("(3)((8))", TreeXmlUtil.tree2EncodingStructure(three).getEncoding());

		// Wind turbine (7) is a component of wind farm (9) in unihash.txt, so the text drops it.
		assertEquals("Wind farm", TreeXmlUtil.tree2Text(tree(9, List.of(109), true)));
	}
}
