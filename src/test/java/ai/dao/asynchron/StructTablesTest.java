package ai.dao.asynchron;

import static org.junit.jupiter.api.Assertions.*;

import ai.index.StructureDict;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StructTablesTest {

	@Test
	void looksUpSampleStructures() {
		StructWordProbTable words = new StructWordProbTable();
		// Kids 1 and 2 share the words [1,2] at freqs 4 and 1; kid 3 ([2,3]) has no true word.
		Map<Integer, Boolean> query = Map.of(1, true, 2, false, 3, false);
		Map<Long, Double> probs = new HashMap<>();
		for (StructProbEntry e : words.lookupByWords(query))
			probs.put(((WordStructProbEntry) e).getKid(), e.getConditionalProb());
		assertEquals(Map.of(1L, 0.8, 2L, 0.2), probs);
		// Entries are fresh, so a caller scaling one in place leaves the next lookup unchanged.
		words.lookupByWords(query).get(0).setConditionalProb(0);
		assertEquals(0.8, words.lookupByWords(query).get(0).getConditionalProb(), 1e-12);

		StructNodeFreqTable freqs = new StructNodeFreqTable();
		assertEquals(5.0, freqs.getFrequency("(3)((4))"));
		assertEquals(0.0, freqs.getFrequency("(4)((3))"));
		assertEquals(2.0, freqs.getFrequency(5L));
		assertNull(freqs.getFrequency(99L));
		assertEquals(Map.of(5L, "(3)((4)((5)))"), freqs.getByIdx(Set.of(5L, 99L)));
		assertEquals(5.0, freqs.getFreq(List.of(2, 1)));
		assertEquals(0.0, freqs.getFreq(List.of(10)));

		assertEquals(Set.of(Set.of(2, 3), Set.of(3, 4)), new StructureDict().findByNodes(List.of(2, 3, 3, 4)).keySet());
	}
}
