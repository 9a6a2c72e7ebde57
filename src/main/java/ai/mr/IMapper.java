package ai.mr;

import java.util.List;
import java.util.Map;

/**
 * One task of a container: it reads its parameters and returns its part of the result.
 */
public interface IMapper {

	void setParameters(Map<String, Object> parameters);

	List<?> myMapping();
}
