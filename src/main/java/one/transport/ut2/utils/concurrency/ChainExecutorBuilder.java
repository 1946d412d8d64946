/*
 * Builds a serial executor over any Executor. Actions form a lock-free linked list and run one at
 * a time in submission order, at most 32 per task. A null link means a running drain will pick up
 * the next item; ZERO means the chain is idle.
 */
package one.transport.ut2.utils.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public final class ChainExecutorBuilder {

	private static final int FRAG = 32;

	private ChainExecutorBuilder() {
	}

	public static ChainExecutor create(Executor executor) {
		Item item = new Item(null);
		item.set(ZERO);
		return new Impl(executor, item);
	}

	private static final Item ZERO = new Item(null);

	private static final class Impl extends AtomicReference<Item> implements ChainExecutor, Runnable {
		final Executor executor;
		Item tail;

		Impl(Executor executor, Item item) {
			super(item);
			this.executor = executor;
			this.tail = item;
		}

		@Override
		public void execute(Runnable action) {
			Item nextItem = new Item(action);
			Item prevItem = getAndSet(nextItem);
			// A failed CAS means the link held ZERO, so no drain is running and one must be
			// scheduled.
			if (!prevItem.compareAndSet(null, nextItem)) {
				prevItem.lazySet(nextItem);
				executor.execute(this);
			}
		}

		private boolean isKiller(Runnable action) {
			if (action instanceof ChainExecutor.KillAction && ((KillAction)action).getKillTarget() == this) {
				return true;
			}
			return false;
		}

		@Override
		public void run() {
			Item item = tail;
			Runnable action = null;
			try {
				for (int i = FRAG; i > 0; --i) {
					Item nextItem = item.get();
					if (nextItem == null) {
						return;
					}
					item.lazySet(null);
					action = nextItem.action;
					nextItem.action = null;
					item = nextItem;
					action.run();
					if (isKiller(action)) {
						return;
					}
				}
			}
			finally {
				if (isKiller(action)) {
					tail = null;
				}
				else {
					tail = item;
					// A failed CAS means an item was linked meanwhile, so draining resumes in a
					// new task. An action that throws still lets the chain move past it.
					if (!item.compareAndSet(null, ZERO)) {
						executor.execute(this);
					}
				}
			}
		}
	}

	private static class Item extends AtomicReference<Item> {
		Runnable action;

		Item(Runnable action) {
			this.action = action;
		}
	}

}
