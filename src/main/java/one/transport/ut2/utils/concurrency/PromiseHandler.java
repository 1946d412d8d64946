/*
 * Ties a handler to its executor: execute stores the outcome, then submits this object so the
 * handler runs with that outcome.
 */
package one.transport.ut2.utils.concurrency;

import java.util.concurrent.Executor;

import one.transport.ut2.utils.Try;

final class PromiseHandler<T> implements Runnable {

	private Executor executor;
	private FutureHandler<T> handler;
	private Try<T> value;

	public PromiseHandler(Executor executor, FutureHandler<T> handler) {
		this.value = null;
		this.executor = executor;
		this.handler = handler;
	}

	public void run() {
		this.handler.onFutureComplete(this.value);
	}

	public void execute(Try<T> value) {
		this.value = value;
		this.executor.execute(this);
	}
}
