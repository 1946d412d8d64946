/*
 * Repeats actions on a given executor by rescheduling each task through UTScheduler after every
 * run, with no periodic scheduled job. Fixed-delay tasks wait the delay after each run ends;
 * fixed-rate tasks move a target time forward by the period and skip missed slots. Each returned
 * Task can be cancelled alone, and cancel() on the timer stops all of its tasks; both take effect
 * at the next check, so a run already queued finds the task inactive and does nothing.
 */
package one.transport.ut2;

import java.util.concurrent.Executor;

public final class UTTimer {

    public interface Task {
        void cancel();
    }

    private final Executor sequencer;

    /**
     * Shared by every task from this timer; clearing it stops each task at its next check.
     */
    private volatile boolean isSchedulerActive = true;

    public UTTimer(final Executor sequencer) {
        this.sequencer = sequencer;
    }

    public void cancel() {
        isSchedulerActive = false;
    }

    public Task scheduleWithFixedDelay(final Runnable action, final long delay) {
        // The first run waits the same delay as later ones, for example 500 ms.
        return scheduleWithFixedDelay(action, delay, delay);
    }

    public Task scheduleWithFixedDelay(final Runnable action,
                                       final long delay,
                                       final long initialDelay) {

        TaskFixedDelay task = new TaskFixedDelay(action, delay);
        UTScheduler.schedule(sequencer, task, initialDelay);
        return task;
    }

    public Task scheduleAtFixedRate(final Runnable action,
                                    final long period,
                                    final long initialDelay) {

        // nextRun holds the first target time; later targets are counted from it and not from when
        // each run finished.
        TaskFixedRate task = new TaskFixedRate(action, period, System.currentTimeMillis() + initialDelay);
        UTScheduler.schedule(sequencer, task, initialDelay);
        return task;
    }

    private class TaskFixedDelay implements Task, Runnable {
        final Runnable action;
        final long delay;
        volatile boolean isTaskActive = true;
        TaskFixedDelay(final Runnable action, final long delay) {
            this.action = action;
            this.delay = delay;
        }
        boolean active() {
            return isTaskActive && isSchedulerActive;
        }
        @Override
        public void cancel() {
            isTaskActive = false;
        }
        @Override
        public void run() {
            if (active()) {
                try {
                    action.run();
                } finally {
                    // Checked again after the action, so a cancel made during the run, even by the
                    // action itself, stops rescheduling; the finally block still reschedules when
                    // the action throws.
                    if (active()) {
                        UTScheduler.schedule(sequencer, this, delay);
                    }
                }
            }
        }
    }

    private class TaskFixedRate implements Task, Runnable {
        final Runnable action;
        final long rate;
        volatile boolean isTaskActive = true;
        long nextRun;
        TaskFixedRate(final Runnable action, final long rate, final long nextRun) {
            this.action = action;
            this.rate = rate;
            this.nextRun = nextRun;
        }
        boolean active() {
            return isTaskActive && isSchedulerActive;
        }
        void scheduleNextRun() {
            final long now = System.currentTimeMillis();
            while (true) {
                // Example: rate 1000, nextRun 5000, now 7300 gives delays of -1300 and then -300,
                // skipping those slots, and then 700 for target 8000; a delay of 0 is accepted.
                nextRun = nextRun + rate;
                long delay = nextRun - now;
                if (delay >= 0) {
                    UTScheduler.schedule(sequencer, this, delay);
                    break;
                }
            }
        }
        @Override
        public void cancel() {
            isTaskActive = false;
        }
        @Override
        public void run() {
            if (active()) {
                try {
                    action.run();
                } finally {
                    if (active()) {
                        scheduleNextRun();
                    }
                }
            }
        }
    }
}
