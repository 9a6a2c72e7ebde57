package ai.index.unindex.impl;

/**
 * The components of a node: a short encoding that lists their uids, e.g. "(7)(9)", or "" when the
 * node has none.
 */
public class UniHashEntry {

	private final String shortEncoding;

	public UniHashEntry(String shortEncoding) {
		this.shortEncoding = shortEncoding;
	}

	public String getShortEncoding() {
		return shortEncoding;
	}
}
