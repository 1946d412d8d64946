package one.transport.ut2.utils.concurrency;

/**
 * Immutable cell of StackT. ZERO, whose value is null, marks a closed stack.
 */
final class StackItem<T> {

	static final StackItem ZERO = new StackItem<Object>(null, null);

	private final T value;
	private final StackItem<T> next;

	StackItem(T value, StackItem<T> next) {
		this.value = value;
		this.next = next;
	}

	public T getValue() {
		return value;
	}

	public StackItem<T> getNext() {
		return next;
	}

}
