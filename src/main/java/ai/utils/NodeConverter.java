/*
 * Converts between graph vertices and a data type T, and pulls node ids out of T values.
 */
package ai.utils;

import ai.vertex.BaseVertex;

import java.util.Collection;

public interface NodeConverter<T> {

	Collection<Integer> extractNodes(T data);
	Collection<Integer> extractNodes(Collection<? extends T> data);

	T fromNode(BaseVertex node);
	Collection<T> fromNodes(Collection<BaseVertex> node);

}
