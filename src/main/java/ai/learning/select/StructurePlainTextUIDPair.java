package ai.learning.select;

/**
 * One structure in two forms: labelled by plain texts and labelled by uids.
 */
public class StructurePlainTextUIDPair {

	private final String plainTextEncoding;
	private final String fullUidEncoding;

	public StructurePlainTextUIDPair(String plainTextEncoding, String fullUidEncoding) {
		this.plainTextEncoding = plainTextEncoding;
		this.fullUidEncoding = fullUidEncoding;
	}

	public String getPlainTextEncoding() {
		return plainTextEncoding;
	}

	public String getFullUidEncoding() {
		return fullUidEncoding;
	}
}
