/*
 * A result that calls each registered handler on the executor given with it.
 */
package one.transport.ut2.utils.concurrency;

import java.util.concurrent.Executor;

public interface Future<T> {

	void addHandler(FutureHandler<T> action, Executor executor);

}
