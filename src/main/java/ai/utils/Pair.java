package ai.utils;

/**
 * Two values, as the two parts LinkedTree splits a tree into.
 */
public class Pair<A, B> {

	private final A pa;
	private final B pb;

	public Pair(A pa, B pb) {
		this.pa = pa;
		this.pb = pb;
	}

	public A getPA() {
		return pa;
	}

	public B getPB() {
		return pb;
	}
}
