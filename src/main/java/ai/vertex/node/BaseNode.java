package ai.vertex.node;

import ai.dao.store.NodeRepository;

import java.io.IOException;

public class BaseNode {

	/** The description of a stored node, or null for an unknown id. */
	public static String getNodeDesc(int nid) {
		try {
			return new NodeRepository().getVertex(nid).getDesc();
		} catch (IOException e) {
			return null;
		}
	}
}
