/*
 * Keeps a reducer's parameters, empty at first; setParameters stores the given map itself, so the
 * caller shares it.
 */
package ai.mr.reduce;

import ai.mr.IReducer;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseReducer implements IReducer {

	private Map<String, Object> parameters = new HashMap<>();

	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}
}
