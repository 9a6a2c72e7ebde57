package ai.mr;

/**
 * Runs its mappers in parallel; run() returns when all have finished.
 */
public interface IContainer<T> extends AutoCloseable {

	void registerMapper(IMapper mapper);

	void run();

	@Override
	void close();
}
