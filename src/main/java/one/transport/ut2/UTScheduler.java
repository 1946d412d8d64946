/*
 * Runs delayed actions on an executor the caller chooses. One shared scheduled thread waits out
 * each delay in milliseconds, and DelayedAction then only passes the action to that executor and
 * does not run it on the scheduler thread.
 */
package one.transport.ut2;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import one.transport.ut2.concurrency.BasicThreadFactory;

public final class UTScheduler {

    /**
     * One thread serves every schedule call, so its work is kept to a single execute call per
     * action.
     */
    public static final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1, new BasicThreadFactory("ut-scheduler"));

    public static void schedule(final Executor executor, final Runnable action, final long delay) {
        scheduler.schedule(new DelayedAction(executor, action), delay, TimeUnit.MILLISECONDS);
    }

    private UTScheduler() {
    }

    private static class DelayedAction implements Runnable {

        private Executor executor;
        private Runnable action;

        public DelayedAction(final Executor executor, final Runnable action) {
            this.executor = executor;
            this.action = action;
        }

        @Override
        public void run() {
            executor.execute(action);
        }
    }
}
