package ai.mr;

import java.util.List;
import java.util.Map;

/**
 * Combines the outputs of a container's mappers: myReducing(List) gets one list per mapper.
 */
public interface IReducer {

	void setParameters(Map<String, Object> parameters);

	void myReducing(String key, List<?> values, int id);

	void myReducing(List<?> mapperOutputs);

	List<?> getResult();
}
