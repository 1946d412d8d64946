/*
 * A callback that receives a future's outcome as a Try, either success or failure.
 */
package one.transport.ut2.utils.concurrency;

import one.transport.ut2.utils.Try;

public interface FutureHandler<T> {

	void onFutureComplete(Try<T> value);

}
