/*
 * Checks that the string and substitution-string converters turn text into node uids and turn
 * nodes back into text. The string converter returns uids as a list in the order of the text. The
 * substitution converter returns them as a set.
 */
package ai.utils;

import static org.junit.jupiter.api.Assertions.*;

import ai.dao.store.NodeRepository;
import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;
import ai.vertex.BaseVertex;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NodeConverterTest {

	@Test
	void convertsTextAndNodes() throws Exception {
		StringNodeConverter strings = new StringNodeConverter();
		// The list keeps both the repeat and the order, so "solar panel" yields 2 twice.
		assertEquals(List.of(2, 3, 2), strings.extractNodes("solar panel feeds energy storage, then solar panel"));
		// The longest text wins where two overlap: "solar energy" before "energy storage".
		assertEquals(List.of(1), strings.extractNodes("solar energy storage"));
		// Several texts are matched ignoring case, their uids joined in order.
		assertEquals(List.of(7, 9, 20), strings.extractNodes(List.of("Wind Turbine near the wind farm", "Electric car")));
		// Each matched phrase is replaced by its uid in braces.
		assertEquals("{2} feeds {3}", SubstitutionUtil.substituteNodeUID("solar panel feeds energy storage").toFullString());

		BaseVertex battery = new NodeRepository().getVertex(4);
		assertEquals("battery storage", strings.fromNode(battery));
		DefaultSubstitutionStringConverter subs = new DefaultSubstitutionStringConverter();
		SubstitutionString s = subs.fromNode(battery);
		assertEquals("battery storage", s.toString());
		// The substitution converter returns a Set, unlike the List from the string converter.
		assertEquals(Set.of(4), subs.extractNodes(s));
		// A string built from two vertices must yield both of their uids.
		assertEquals(Set.of(4, 5), subs.extractNodes(subs.fromNodes(List.of(battery, new NodeRepository().getVertex(5)))));
	}
}
