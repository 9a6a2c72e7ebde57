/*
 * Converts between graph vertices and plain text: a vertex becomes its description, and node ids
 * are taken from text through SubstitutionUtil, which turns it into a SubstitutionString and then
 * lists that string's ids.
 */
package ai.utils;

import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;
import ai.vertex.BaseVertex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StringNodeConverter implements NodeConverter<String> {

	@Override
	public Collection<Integer> extractNodes(String data) {
		SubstitutionString substituted = SubstitutionUtil.substituteNodeUID(data);
		return SubstitutionUtil.substitutedStringtoUidList(substituted);
	}

	@Override
	public Collection<Integer> extractNodes(Collection<? extends String> data) {

		// Copied into a list because the batch call takes a List; the order follows the
		// collection's iteration.
		List<String> sequencedStrings = new ArrayList<>(data);

		// All strings are substituted in one batch call; ids from each result are appended in
		// order, and duplicates are kept.
		List<SubstitutionString> subed = SubstitutionUtil.parallelFuzzySubstitution(sequencedStrings);
		List<Integer> result = new ArrayList<>();
		for(SubstitutionString s : subed) {
			result.addAll(SubstitutionUtil.substitutedStringtoUidList(s));
		}

		return result;
	}

	@Override
	public String fromNode(BaseVertex node) {
		return node.getDesc();
	}

	@Override
	public Collection<String> fromNodes(Collection<BaseVertex> node) {
		List<String> result = new ArrayList<>();
		for( BaseVertex v : node ) {
			result.add(v.getDesc());
		}

		return result;
	}
}
