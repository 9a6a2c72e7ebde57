/*
 * Renders JUNG trees of integer vertices as text, XML or StructEncodingTree structures, and turns
 * encoded tree strings into XML. Tree conversions first go through LinkedTree.asLinkedTree and
 * then recurse over the linked form. When that step throws IOException, the stack trace is printed
 * and the tree is skipped, except in tree2EncodingStructure, which then throws. The text path
 * joins several trees into one comma-separated string, and the encoding paths parse strings with
 * EncodingTreeUtil and mark the first entry of each collection as the default.
 */
package ai.utils;

import ai.edge.impl.EdgeData;
import ai.index.unindex.impl.StructureDictEntry;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructDictUtil;
import ai.learn.struct.StructEncodingTree;
import ai.learning.select.StructurePlainTextUIDPair;
import ai.simulate.AiGlobalSim;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

public class TreeXmlUtil extends XmlUtil {
	/**
	 * Set at class load from the global debug level; each flag is on when the level is at least
	 * its number.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;

	private static boolean _DEBUG_5 = false;

	static {
		if (AiGlobalSim._DEBUG_LEVEL >= 5) {
			_DEBUG_5 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 4) {
			_DEBUG_4 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 3) {
			_DEBUG_3 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 2) {
			_DEBUG_2 = true;
		}
		if (AiGlobalSim._DEBUG_LEVEL >= 1) {
			_DEBUG_1 = true;
		}
	}

	/**
	 * Wraps the comma-joined text of the trees in an element named tag, with tag written exactly
	 * as given.
	 */
	public static String tree2Text(String tag, List<Tree<Integer, EdgeData>> ncList) {
		StringBuilder result = new StringBuilder();
		result.append(String.format("<%s>", tag));
		result.append(tree2Text(ncList));
		result.append(String.format("</%s>", tag));
		return result.toString();
	}

	/**
	 * A leaf yields its escaped name. An inner node yields its structure-dictionary text when
	 * StructDictUtil finds entries for its nodes. Otherwise it yields its escaped name followed
	 * directly, with no separator, by each child's text.
	 */
	public static String tree2Text(LinkedTree lt) {
		StringBuilder result = new StringBuilder();
		LinkedTree ttree = lt.trimText();
		if (ttree.isLeaf()) {
			result.append(StringEscapeUtils.escapeXml10(ttree.getName()));
		} else {
			// The dictionary lookup uses the nodes of the untrimmed tree, while the name and
			// children come from the trimmed one.
			Collection<Integer> myNodes = lt.getNodes();
			Collection<StructureDictEntry> dicts = StructDictUtil.dictable(myNodes);
			if (dicts == null || dicts.size() <= 0) {
				result.append(StringEscapeUtils.escapeXml10(ttree.getName()));
				for (LinkedTree l : ttree.getChilds()) {
					result.append(tree2Text(l));
				}
			} else {
				result.append(StructDictUtil.asText(myNodes, dicts));
			}
		}
		return result.toString();
	}

	/**
	 * Each tree becomes the text of the first linked tree that asLinkedTree returns with argument
	 * 1. Identical texts share one map entry, and a tree that fails to convert is skipped.
	 */
	public static String tree2Text(List<Tree<Integer, EdgeData>> ncList) {
		StringBuilder result = new StringBuilder();
		if (ncList.isEmpty()) {
			return result.toString();
		}

		Map<String, Double> texts = new HashMap<>();
		for (int i = 0; i < ncList.size(); i++) {
			Tree<Integer, EdgeData> nt = ncList.get(i);
			try {
				List<LinkedTree> trees = LinkedTree.asLinkedTree(nt, 1);
				if (trees != null && trees.size() > 0) {
					LinkedTree tree = trees.get(0);
					String text = tree2Text(tree);
					if (!texts.containsKey(text)) {
						texts.put(text, 0d);
					}
					// The value adds up sumWeight over every tree that produced this text.
					double nWeight = texts.get(text) + tree.sumWeight();
					texts.put(text, nWeight);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// With the longest text first, a text can only be contained in one that comes before it.
		List<String> candidates = new ArrayList<>(texts.keySet());
		Collections.sort(candidates, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				return o2.length() - o1.length();
			}
		});
		List<String> removable = new ArrayList<>();
		// A text found inside a longer one is dropped, and its weight is added to the longer
		// text's weight, once for each longer text that contains it. For example, from "a b c" and
		// "b", only "a b c" remains.
		for (int i = 0; i < candidates.size(); i++) {
			String texti = candidates.get(i);
			for (int j = i + 1; j < candidates.size(); j++) {
				String textj = candidates.get(j);
				if (texti.indexOf(textj) != -1) { // texti contains textj
					double nWeight = texts.get(texti) + texts.get(textj);
					texts.put(texti, nWeight);
					removable.add(textj);
				} else if (textj.indexOf(texti) != -1) { // textj contains texti
					double nWeight = texts.get(texti) + texts.get(textj);
					texts.put(textj, nWeight);
					removable.add(texti);
				}
			}
		}
		// Removal waits until all pairs are compared, because later pairs still read the weight of
		// texts already marked. A text listed twice is removed harmlessly.
		for (String text : removable) {
			texts.remove(text);
		}

		// Output order follows the hash map, not input order or weight.
		for (String text : texts.keySet()) {
			result.append(text).append(",");
		}
		// drop the trailing separator, if any text was collected
		if (result.length() > 0) {
			result.deleteCharAt(result.length() - 1);
		}
		return result.toString();
	}

	/**
	 * Uses the single-argument asLinkedTree; if conversion fails, the stack trace is printed and
	 * an empty string is returned.
	 */
	public static String tree2Text(Tree<Integer, EdgeData> nt) {
		StringBuilder result = new StringBuilder();
		try {
			LinkedTree tree = LinkedTree.asLinkedTree(nt);
			result.append(tree2Text(tree));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * A failed conversion prints its stack trace and then throws a RuntimeException, so no null is
	 * returned.
	 */
	public static StructEncodingTree tree2EncodingStructure(Tree<Integer, EdgeData> nt) {
		try {
			LinkedTree tree = LinkedTree.asLinkedTree(nt);
			if (_DEBUG_3) {
				System.out.println("[DEBUG-3] 5.0 ---LinkedTree : " + tree);
			}
			return tree2EncodingStructure(tree);
		} catch (IOException e) {
			e.printStackTrace();
		}

		throw new RuntimeException("Failed to convert Node Tree");
	}

	/**
	 * Mirrors the linked tree as StructEncodingTree nodes labelled with each vertex's root id in
	 * decimal. Names and weights are not carried over, and a leaf gets an empty child list.
	 */
	public static StructEncodingTree tree2EncodingStructure(LinkedTree lt) {
		if (_DEBUG_4) {
			System.out.println("[DEBUG-4] 5.1 ---LinkedTree : " + lt);
		}

		if (lt.getChilds().isEmpty()) {
			return new StructEncodingTree(Integer.toString(lt.getRoot()), new ArrayList<StructEncodingTree>());
		}

		List<StructEncodingTree> childs = new ArrayList<StructEncodingTree>();
		for (LinkedTree l : lt.getChilds()) {

			if (_DEBUG_4) {
				System.out.println("[DEBUG-4] 5.2---LinkedTree : " + l);
			}

			childs.add(tree2EncodingStructure(l));
		}

		return new StructEncodingTree(Integer.toString(lt.getRoot()), childs);
	}

	/**
	 * Emits one node element per tree inside an element named tag; trees that fail to convert are
	 * left out.
	 */
	public static String tree2Xml(String tag, List<Tree<Integer, EdgeData>> ncList) {
		StringBuilder result = new StringBuilder();
		result.append(String.format("<%s>", tag));

		for (Tree<Integer, EdgeData> nt : ncList) {
			try {
				LinkedTree tree = LinkedTree.asLinkedTree(nt);

				result.append(tree2Xml(tree));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		result.append(String.format("</%s>", tag));
		return result.toString();
	}

	/**
	 * Writes the node fields as child elements and the children recursively inside children. Only
	 * name and description are passed through escapeXml10.
	 */
	public static String tree2Xml(LinkedTree lt) {
		StringBuilder result = new StringBuilder("<node>");
		result.append("<uid>").append(lt.getRoot()).append("</uid>");
		result.append("<name>").append(StringEscapeUtils.escapeXml10(lt.getName())).append("</name>");
		result.append("<alias>").append(lt.getAlias()).append("</alias>");
		result.append("<description>").append(StringEscapeUtils.escapeXml10(lt.getDescription())).append("</description>");
		result.append("<terminalWeight>").append(lt.getTerminalWeight()).append("</terminalWeight>");
		result.append("<parentLinkWeight>").append(lt.getParentLinkWeight()).append("</parentLinkWeight>");
		result.append("<children>");
		for (LinkedTree l : lt.getChilds()) {
			result.append(tree2Xml(l));
		}
		result.append("</children>");

		result.append("</node>");
		return result.toString();
	}

	public static String tree2Xml(String tag, EncodingTree tree) {
		return tree2Xml(tag, "", tree);
	}

	/**
	 * meta appears only in the outermost element, because children get an empty meta. For example,
	 * root A with child B, tag node and meta M gives
	 * <node>M<value>A</value><children><node><value>B</value><children></children></node></children></node>.
	 */
	public static String tree2Xml(String tag, String meta, EncodingTree tree) {
		String template = "<%s>%s<value>%s</value><children>%s</children></%s>";
		StringBuilder sb = new StringBuilder();
		for (EncodingTree e : tree.children()) {
			sb.append(tree2Xml(tag, "", e));
		}
		String value = tree.getRoot();
		return String.format(template, tag, meta, value, sb.toString(), tag);
	}

	/**
	 * For each key, the first encoding is parsed, compacted and rendered with a default marker,
	 * and the rest without it. The result set collapses identical XML, but a later copy of the
	 * first encoding survives because the marker makes its XML differ. An empty collection maps to
	 * an empty set.
	 */
	public static Map<String, Collection<String>> tree2Xml(Map<String, ? extends Collection<String>> encodingTrees) {
		Map<String, Collection<String>> result = new HashMap<String, Collection<String>>();
		for (Map.Entry<String, ? extends Collection<String>> e : encodingTrees.entrySet()) {
			List<String> asList = new ArrayList<>(e.getValue());
			Set<String> resultSet = new HashSet<>();
			if (asList.size() > 0) {
				EncodingTree defaultTree = EncodingTreeUtil.parseNodeTree(asList.get(0));
				defaultTree = defaultTree.compact();
				String defaultXML = tree2Xml("node", "<default>true</default>", defaultTree);
				resultSet.add(defaultXML);

				for (int i = 1; i < asList.size(); i++) {
					EncodingTree tree = EncodingTreeUtil.parseNodeTree(asList.get(i));
					tree = tree.compact();
					String xml = tree2Xml("node", tree);
					resultSet.add(xml);
				}
			}

			result.put(e.getKey(), resultSet);
		}
		return result;
	}

	/**
	 * Each entry pairs a plain-text encoding with a full-UID encoding, and both are parsed into
	 * struct trees without compacting. The list keeps input order with the default first. A later
	 * entry is dropped when its plain-text XML matches one already kept, and its UID encoding is
	 * lost with it.
	 */
	public static Map<String, Collection<StructurePlainTextUIDPair>> tree2XmlStructEncoding(Map<String, ? extends Collection<StructurePlainTextUIDPair>> encodingTrees) {
		Map<String, Collection<StructurePlainTextUIDPair>> result = new HashMap<String, Collection<StructurePlainTextUIDPair>>();
		for (Map.Entry<String, ? extends Collection<StructurePlainTextUIDPair>> e : encodingTrees.entrySet()) {
			List<StructurePlainTextUIDPair> resultList = new ArrayList<>();
			List<StructurePlainTextUIDPair> asList = new ArrayList<>(e.getValue());
			Set<String> filter = new HashSet<>();

			if (!asList.isEmpty()) {
				StructEncodingTree defaultTextTree = EncodingTreeUtil.parseStructTree(asList.get(0).getPlainTextEncoding());
				StructEncodingTree defaultUidTree = EncodingTreeUtil.parseStructTree(asList.get(0).getFullUidEncoding());
				// The filter stores the default's XML without the marker, so later entries equal
				// to the default compare as duplicates.
				String filterDefaultTextTreeXml = tree2Xml("struct", defaultTextTree);
				String defaultTextTreeXml = tree2Xml("struct", "<default>true</default>", defaultTextTree);
				String defaultUidTreeXml = tree2Xml("struct", defaultUidTree);
				resultList.add(new StructurePlainTextUIDPair(defaultTextTreeXml, defaultUidTreeXml));
				filter.add(filterDefaultTextTreeXml);

				for (int i = 1; i < asList.size(); i++) {
					StructEncodingTree textTree = EncodingTreeUtil.parseStructTree(asList.get(i).getPlainTextEncoding());
					StructEncodingTree uidTree = EncodingTreeUtil.parseStructTree(asList.get(i).getFullUidEncoding());
					String textTreeXml = tree2Xml("struct", textTree);
					String uidTreeXml = tree2Xml("struct", uidTree);
					if (!filter.contains(textTreeXml)) {
						resultList.add(new StructurePlainTextUIDPair(textTreeXml, uidTreeXml));
						filter.add(textTreeXml);
					}
				}
			}

			result.put(e.getKey(), resultList);
		}
		return result;
	}

	/**
	 * Each encoding is parsed, compacted and rendered as a node element; the set drops identical
	 * XML and keeps no order.
	 */
	public static Collection<String> tree2Xml(Iterable<String> encodings) {
		Collection<String> result = new HashSet<String>();
		for (String i : encodings) {
			EncodingTree parsed = EncodingTreeUtil.parseNodeTree(i);
			parsed = parsed.compact();
			result.add(tree2Xml("node", parsed));
		}
		return result;
	}

	/**
	 * Prints the XML of the first linked tree that asLinkedTree returns with argument 1, or prints
	 * nothing if none is produced or conversion fails.
	 */
	public static void printXml(Tree<Integer, EdgeData> tree) {
		try {
			List<LinkedTree> trees = LinkedTree.asLinkedTree(tree, 1);
			if (trees != null && trees.size() > 0) {
				LinkedTree lt = LinkedTree.asLinkedTree(tree, 1).get(0);
				System.out.println(tree2Xml(lt));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like printXml but prints the text form from tree2Text.
	 */
	public static void printText(Tree<Integer, EdgeData> tree) {
		try {
			List<LinkedTree> trees = LinkedTree.asLinkedTree(tree, 1);
			if (trees != null && trees.size() > 0) {
				LinkedTree lt = LinkedTree.asLinkedTree(tree, 1).get(0);
				System.out.println(tree2Text(lt));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
