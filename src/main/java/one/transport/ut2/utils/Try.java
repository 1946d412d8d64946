package one.transport.ut2.utils;

/**
 * The outcome of a Promise: a value on success, an error on failure.
 */
public final class Try<T> {

	private final T value;
	private final Throwable error;

	private Try(T value, Throwable error) {
		this.value = value;
		this.error = error;
	}

	public static <T> Try<T> success(T value) {
		return new Try<T>(value, null);
	}

	public static <T> Try<T> failure(Throwable error) {
		return new Try<T>(null, error);
	}

	public boolean isSuccess() {
		return error == null;
	}

	/**
	 * Null on failure.
	 */
	public T getValue() {
		return value;
	}

	/**
	 * Null on success.
	 */
	public Throwable getError() {
		return error;
	}

}
