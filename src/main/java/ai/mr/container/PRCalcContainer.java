package ai.mr.container;

import ai.mr.IMapper;
import ai.mr.IRContainer;
import ai.mr.IReducer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the registered mappers in parallel on threads of its own, and hands the reducer one list
 * per mapper, in registration order. Containers can nest: a mapper may open a container itself.
 */
public class PRCalcContainer<T> implements IRContainer<T> {

	private final List<IMapper> mappers = new ArrayList<>();

	private IReducer reducer;

	public PRCalcContainer() {
	}

	@Override
	public void registerMapper(IMapper mapper) {
		mappers.add(mapper);
	}

	@Override
	public void registerReducer(IReducer reducer) {
		this.reducer = reducer;
	}

	/** Builds count mappers of the named class, each with the parameters. */
	public void registMapper(String className, int count, Map<String, Object> parameters) {
		for (int i = 0; i < count; i++) {
			IMapper mapper = (IMapper) newInstance(className);
			mapper.setParameters(parameters);
			registerMapper(mapper);
		}
	}

	@Override
	public void registReducer(String className, int count, Map<String, Object> parameters) {
		for (int i = 0; i < count; i++) {
			IReducer reducer = (IReducer) newInstance(className);
			reducer.setParameters(parameters);
			registerReducer(reducer);
		}
	}

	@Override
	public IRContainer<T> Init() {
		return this;
	}

	/** Runs the mappers, then the reducer on their outputs, and returns the reducer's result. */
	@SuppressWarnings("unchecked")
	@Override
	public List<T> running() {
		List<Object> outputs = new ArrayList<>();
		for (List<?> output : map()) {
			if (output != null)
				outputs.add(output);
		}
		reducer.myReducing(outputs);
		return (List<T>) reducer.getResult();
	}

	@Override
	public void run() {
		map();
	}

	/** Mappers are kept, so closing twice or without running is harmless. */
	@Override
	public void close() {
	}

	private List<List<?>> map() {
		ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Math.min(mappers.size(),
				Runtime.getRuntime().availableProcessors())));
		try {
			List<Callable<List<?>>> tasks = new ArrayList<>();
			for (IMapper mapper : mappers)
				tasks.add(mapper::myMapping);
			List<List<?>> outputs = new ArrayList<>();
			Throwable failure = null;
			for (Future<List<?>> future : executor.invokeAll(tasks)) {
				try {
					outputs.add(future.get());
				} catch (ExecutionException e) {
					if (failure == null)
						failure = e.getCause();
				}
			}
			if (failure instanceof RuntimeException)
				throw (RuntimeException) failure;
			if (failure instanceof Error)
				throw (Error) failure;
			if (failure != null)
				throw new RuntimeException(failure);
			return outputs;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} finally {
			executor.shutdownNow();
		}
	}

	private static Object newInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
