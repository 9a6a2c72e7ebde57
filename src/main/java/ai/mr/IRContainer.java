package ai.mr;

import java.util.List;
import java.util.Map;

/**
 * A container whose mappers' outputs go to one reducer; running() returns the reducer's result.
 */
public interface IRContainer<T> extends IContainer<T> {

	void registerReducer(IReducer reducer);

	void registReducer(String className, int count, Map<String, Object> parameters);

	IRContainer<T> Init();

	List<T> running();
}
