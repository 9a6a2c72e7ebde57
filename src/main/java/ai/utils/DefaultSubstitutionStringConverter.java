/*
 * Converts between graph vertices and SubstitutionString values. Node ids are read from the values
 * of each string's substitution-position map. A vertex becomes a string by parsing its description
 * with a translator built only from that vertex.
 */
package ai.utils;

import ai.learning.text.SubstitutionString;
import ai.learning.text.SubstutionStrings;
import ai.vertex.BaseVertex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 
 * Implementation of converter in processing SubstitutionString
 * 
 * @see NodeConverter
 * @see SubstitutionString
 * 
 */
public class DefaultSubstitutionStringConverter implements NodeConverter<SubstitutionString> {

	@Override
	public Collection<Integer> extractNodes(SubstitutionString data) {
		// A set is used, so an id that fills several positions is returned once.
		return new HashSet<Integer>( data.getSubsitutionPositions().values() );
	}

	@Override
	public Collection<Integer> extractNodes(Collection<? extends SubstitutionString> data) {
		Collection<Integer> result = new HashSet<Integer>();
		for( SubstitutionString s : data ) {
			// Ids shared by several strings merge into one entry in the result set.
			result.addAll( this.extractNodes(s) );
		}
		return result;
	}

	@Override
	public SubstitutionString fromNode(BaseVertex node) {

		Map<String, Integer> trivialTranslator = new HashMap<>();
		trivialTranslator.put(node.getDesc(), node.getNid());

		// The translator has a single entry, keyed by the vertex's own description and mapped to
		// its id.
		return SubstutionStrings.parseTextWithSubstitution(node.getDesc(), trivialTranslator);
	}

	@Override
	public Collection<SubstitutionString> fromNodes(Collection<BaseVertex> node) {
		List<SubstitutionString> result = new ArrayList<>();
		for( BaseVertex b : node ) {
			result.add( fromNode(b) );
		}
		return result;
	}

}
