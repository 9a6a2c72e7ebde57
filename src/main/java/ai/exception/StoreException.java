package ai.exception;

/**
 * A store could not be written or read.
 */
public class StoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public StoreException(Throwable cause) {
		super(cause);
	}
}
