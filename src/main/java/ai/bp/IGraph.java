package ai.bp;

/**
 * A graph of values of type T.
 */
public interface IGraph<T> {
}
