package one.transport.ut2.utils.concurrency;

import java.util.concurrent.Executor;

import one.transport.ut2.utils.Try;

class PromiseImpl<T> extends StackT<PromiseHandler<T>> implements Promise<T> {

	private Try<T> value;

	protected PromiseImpl() {
		super();
	}

	/**
	 * Closes the handler stack and runs every handler it held, the latest registered first. A null
	 * handler value ends the walk with false; an empty stack returns true. A promise already done
	 * returns false and keeps its value.
	 */
	public final boolean tryComplete(Try<T> value) {
		if (isDone()) {
			return false;
		}
		this.value = value;

		StackItem<PromiseHandler<T>> itemStack = done();
		while (itemStack != null) {
			PromiseHandler<T> item = itemStack.getValue();
			if (item == null) {
				return false;
			}
			else {
				item.execute(value);
				itemStack = itemStack.getNext();
			}
		}

		return true;
	}

	public final void complete(Try<T> value) {
		if (!this.tryComplete(value)) {
			throw new IllegalStateException();
		}
	}

	public final void success(T value) {
		complete(Try.success(value));
	}

	public final void failure(Throwable error) {
		complete(Try.<T>failure(error));
	}

	@Override
	public boolean trySuccess(T value) {
		return tryComplete(Try.success(value));
	}

	@Override
	public boolean tryFailure(Throwable error) {
		return tryComplete(Try.<T>failure(error));
	}

	/**
	 * Once the promise is closed, addItem returns null and the handler runs at once with the
	 * stored value.
	 */
	public final void addHandler(FutureHandler<T> handler, Executor executor) {
		PromiseHandler<T> item = new PromiseHandler<T>(executor, handler);
		StackItem<PromiseHandler<T>> stackItem = this.addItem(item);
		if (stackItem == null) {
			item.execute(this.value);
		}
	}

}
