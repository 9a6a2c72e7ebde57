package ai.learn.struct;

import ai.index.StructureDict;
import ai.index.unindex.impl.StructureDictEntry;
import ai.keywords.SubstitutionUtil;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Renders trees from the structure dictionary.
 */
public final class StructDictUtil {

	private StructDictUtil() {
	}

	/**
	 * The stored structures over exactly these nodes, or null if there is none.
	 */
	public static Collection<StructureDictEntry> dictable(Collection<Integer> nodes) {
		return new StructureDict().findByNodes(nodes).get(new HashSet<>(nodes));
	}

	/**
	 * The plain texts of the first structure's nodes in the order of its encoding, XML-escaped and
	 * joined with no separator; a node with no plain text gives its uid.
	 */
	public static String asText(Collection<Integer> nodes, Collection<StructureDictEntry> dicts) {
		StringBuilder result = new StringBuilder();
		for (int uid : EncodingTreeUtil.encoding2NodeList(dicts.iterator().next().getStructEncoding())) {
			String text = SubstitutionUtil.getPlainText(uid);
			result.append(StringEscapeUtils.escapeXml10(text == null ? Integer.toString(uid) : text));
		}
		return result.toString();
	}
}
