/*
 * A lock-free stack of handlers, where the StackItem.ZERO sentinel marks it done. addItem pushes
 * at the head, or returns null once done; done swaps in ZERO and returns the earlier items, latest
 * first.
 */
package one.transport.ut2.utils.concurrency;

import java.util.concurrent.atomic.AtomicReference;

class StackT<T> extends AtomicReference<StackItem<T>> {

	public final StackItem<T> addItem(T val) {
		StackItem<T> next;
		StackItem<T> prev;

		do {
			prev = this.get();
			if (prev == StackItem.ZERO) {
				return null;
			}

			next = new StackItem<T>(val, prev);
		}
		while (!this.compareAndSet(prev, next));

		return next;
	}

	public final StackItem<T> extractItems() {
		StackItem<T> ret = done();
		return ret == StackItem.ZERO ? null : ret;
	}

	public final StackItem<T> done() {
		return this.getAndSet(StackItem.ZERO);
	}

	public final boolean isDone() {
		return this.get() == StackItem.ZERO;
	}

}
