/*
 * A Future that can be completed with a Try, a value or an error. The try variants report whether
 * they took effect.
 */
package one.transport.ut2.utils.concurrency;

import one.transport.ut2.utils.Try;

public interface Promise<T> extends Future<T> {

	boolean tryComplete(Try<T> value);

	void complete(Try<T> value);

	void success(T value);

	void failure(Throwable error);

	boolean tryFailure(Throwable t);

	boolean trySuccess(T t);

}
