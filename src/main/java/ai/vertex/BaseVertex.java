package ai.vertex;

/**
 * A node of the knowledge base: its id, display name, alias and description (its plain text).
 */
public class BaseVertex {

	private final int nid;
	private final String name;
	private final String alias;
	private final String desc;

	public BaseVertex(int nid, String name, String alias, String desc) {
		this.nid = nid;
		this.name = name;
		this.alias = alias;
		this.desc = desc;
	}

	public int getNid() {
		return nid;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getDesc() {
		return desc;
	}
}
