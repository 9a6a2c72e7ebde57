package ai.dao.asynchron;

import java.util.List;

/**
 * A stored structure found by its words: kid is its id (-1 marks a stub, -2 a random backup tree)
 * and words the uid sequence it was learned from.
 */
public class WordStructProbEntry extends StructProbEntry {

	private long kid;
	private List<Integer> words;

	public long getKid() {
		return kid;
	}

	public void setKid(long kid) {
		this.kid = kid;
	}

	public List<Integer> getWords() {
		return words;
	}

	public void setWords(List<Integer> words) {
		this.words = words;
	}

	@Override
	public String toString() {
		return String.format("%s [kid=%d, words=%s]", super.toString(), kid, words);
	}
}
