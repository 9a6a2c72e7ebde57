package ai.edge.impl;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An edge between two node ids with a direction and named attributes ("freq", "parent_weight",
 * "child_weight"). Equality and hash use only parent, child and direction, so the uid and the
 * attributes can change while the edge sits in a graph or a hash set.
 */
public class EdgeData {

	private int uid;
	private final int parentId;
	private final int childId;
	private final EdgeDirection direction;
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	public EdgeData(int uid, int parentId, int childId, EdgeDirection direction) {
		this.uid = uid;
		this.parentId = parentId;
		this.childId = childId;
		this.direction = direction;
	}

	/** A fresh edge with the same uid, ends, direction and attributes. */
	EdgeData copy() {
		EdgeData result = new EdgeData(uid, parentId, childId, direction);
		result.attributes.putAll(attributes);
		return result;
	}

	public int getUID() {
		return uid;
	}

	public void setUID(int uid) {
		this.uid = uid;
	}

	public int getParentId() {
		return parentId;
	}

	public int getChildId() {
		return childId;
	}

	public EdgeDirection getDirection() {
		return direction;
	}

	/**
	 * Returns null for an absent key. A number is converted to the requested Double or Integer.
	 */
	public <T> T get(String key, Class<T> type) {
		Object value = attributes.get(key);
		if (value instanceof Number) {
			if (type == Double.class) {
				value = ((Number) value).doubleValue();
			} else if (type == Integer.class) {
				value = ((Number) value).intValue();
			}
		}
		return type.cast(value);
	}

	/** A null value removes the key. */
	public void set(String key, Object value) {
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof EdgeData)) {
			return false;
		}
		EdgeData other = (EdgeData) obj;
		return parentId == other.parentId && childId == other.childId && direction == other.direction;
	}

	@Override
	public int hashCode() {
		return Objects.hash(parentId, childId, direction);
	}

	@Override
	public String toString() {
		return "[" + uid + ":" + parentId + "->" + childId + " " + direction + " " + attributes + "]";
	}
}
