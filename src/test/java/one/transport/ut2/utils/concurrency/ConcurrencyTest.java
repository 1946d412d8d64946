/*
 * Tests three concurrency parts. ChainExecutor runs tasks one at a time in order, even after one
 * throws, and a KillAction aimed at the chain itself ends it. Promise hands the same Try to
 * handlers added before and after completion, and refuses a second completion. UTTimer spaces
 * fixed-delay runs from the end of each run and skips missed fixed-rate slots, and both can be
 * cancelled from inside a run.
 */
package one.transport.ut2.utils.concurrency;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import one.transport.ut2.UTTimer;
import one.transport.ut2.UTWorkers;
import one.transport.ut2.utils.Try;

class ConcurrencyTest {

	private static final class Kill implements Runnable, ChainExecutor.KillAction {
		final ChainExecutor target;
		final CountDownLatch ran = new CountDownLatch(1);

		Kill(ChainExecutor target) {
			this.target = target;
		}

		public ChainExecutor getKillTarget() {
			return target;
		}

		public void run() {
			ran.countDown();
		}
	}

	@Test
	void chainRunsInOrderAndKillActionEndsIt() throws Exception {
		// The wrapper swallows the IllegalStateException that task 50 throws, so the worker thread
		// does not report it. The chain must still go on to task 51.
		Executor quiet = r -> UTWorkers.workers.execute(() -> {
			try {
				r.run();
			} catch (IllegalStateException ignored) {
			}
		});
		ChainExecutor chain = ChainExecutorBuilder.create(quiet);
		List<Integer> seen = new CopyOnWriteArrayList<>();
		List<Integer> expected = new ArrayList<>();
		AtomicInteger active = new AtomicInteger();
		AtomicBoolean overlap = new AtomicBoolean();
		for (int i = 0; i < 100; i++) {
			int n = i;
			expected.add(n);
			chain.execute(() -> {
				// If two tasks ever ran at once, the counter would pass 1 and the overlap flag
				// would be set.
				if (active.incrementAndGet() != 1)
					overlap.set(true);
				// The yield widens the window in which a second task could start if the chain were
				// not serial.
				Thread.yield();
				seen.add(n);
				active.decrementAndGet();
				if (n == 50)
					throw new IllegalStateException("an action that throws does not stop the chain");
			});
		}
		// A KillAction whose target is another chain runs here as an ordinary task.
		Kill foreign = new Kill(ChainExecutorBuilder.create(quiet));
		chain.execute(foreign);
		assertTrue(foreign.ran.await(5, SECONDS));
		CountDownLatch idle = new CountDownLatch(1);
		chain.execute(idle::countDown);
		assertTrue(idle.await(5, SECONDS), "a kill aimed at another chain does not end this one");

		Kill kill = new Kill(chain);
		chain.execute(kill);
		chain.execute(() -> seen.add(-1));
		// The task queued behind the kill and the one submitted after it must never run, so seen
		// ends with 99 and holds neither -1 nor -2.
		assertTrue(kill.ran.await(5, SECONDS));
		chain.execute(() -> seen.add(-2));
		// The pause gives any task wrongly run after the kill time to add itself before the check.
		Thread.sleep(100);
		assertEquals(expected, seen);
		assertFalse(overlap.get());
	}

	@Test
	void promiseHandlersGetTheTry() throws Exception {
		Promise<String> p = Promises.create();
		List<Try<String>> got = new CopyOnWriteArrayList<>();
		// Runnable::run calls each handler on the completing thread, so both have run by the time
		// success() returns.
		p.addHandler(got::add, Runnable::run);
		p.addHandler(got::add, Runnable::run);
		assertTrue(got.isEmpty());
		p.success("v");
		assertEquals(2, got.size());
		CountDownLatch late = new CountDownLatch(1);
		// A handler added after completion is still called, here on the worker pool, so the latch
		// waits for it.
		p.addHandler(t -> {
			got.add(t);
			late.countDown();
		}, UTWorkers.workers);
		assertTrue(late.await(5, SECONDS));
		for (Try<String> t : got) {
			assertTrue(t.isSuccess());
			assertEquals("v", t.getValue());
		}
		// success and failure throw once the promise is done, while trySuccess and tryFailure
		// return false.
		assertThrows(IllegalStateException.class, () -> p.success("w"));
		assertFalse(p.tryFailure(new Exception()));
		assertFalse(p.trySuccess("twice"));
		AtomicReference<Try<String>> after = new AtomicReference<>();
		p.addHandler(after::set, Runnable::run);
		assertEquals("v", after.get().getValue());

		Promise<String> f = Promises.create();
		Exception error = new Exception("e");
		assertTrue(f.tryFailure(error));
		AtomicReference<Try<String>> failed = new AtomicReference<>();
		f.addHandler(failed::set, Runnable::run);
		assertFalse(failed.get().isSuccess());
		assertSame(error, failed.get().getError());
		assertThrows(IllegalStateException.class, () -> f.failure(error));
	}

	@Test
	void timerFixedDelayAndFixedRateUntilCancel() throws Exception {
		UTTimer delayTimer = new UTTimer(ChainExecutorBuilder.create(UTWorkers.workers));
		List<Long> delayRuns = new CopyOnWriteArrayList<>();
		AtomicReference<UTTimer.Task> task = new AtomicReference<>();
		CountDownLatch delayDone = new CountDownLatch(3);
		// Each run sleeps 20 ms and the timer waits 30 ms after a run ends, so consecutive starts
		// are at least 50 ms apart. The third run cancels its own task.
		task.set(delayTimer.scheduleWithFixedDelay(() -> {
			delayRuns.add(System.nanoTime());
			sleep(20);
			if (delayRuns.size() == 3)
				task.get().cancel();
			delayDone.countDown();
		}, 30, 0));

		UTTimer rateTimer = new UTTimer(ChainExecutorBuilder.create(UTWorkers.workers));
		List<Long> rateRuns = new CopyOnWriteArrayList<>();
		CountDownLatch rateDone = new CountDownLatch(3);
		long origin = System.currentTimeMillis();
		// The first run starts near 0 and sleeps 100 ms, missing the slots at 30, 60 and 90. The
		// next runs fall near 120 and 150, which the bounds below allow with 1 ms of slack.
		rateTimer.scheduleAtFixedRate(() -> {
			rateRuns.add(System.currentTimeMillis() - origin);
			if (rateRuns.size() == 1)
				sleep(100);
			if (rateRuns.size() == 3)
				rateTimer.cancel();
			rateDone.countDown();
		}, 30, 0);

		assertTrue(delayDone.await(5, SECONDS));
		assertTrue(rateDone.await(5, SECONDS));
		// The extra wait would let a fourth run show up in the lists if cancelling had not stopped
		// it.
		Thread.sleep(150);
		assertEquals(3, delayRuns.size());
		assertEquals(3, rateRuns.size());
		for (int i = 1; i < 3; i++)
			assertTrue(delayRuns.get(i) - delayRuns.get(i - 1) >= 50_000_000L, "delay counts from the end of a run");
		assertTrue(rateRuns.get(1) >= 119 && rateRuns.get(2) >= 149, "missed slots are skipped: " + rateRuns);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
