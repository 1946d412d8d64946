/*
 * Creates daemon threads named with the given prefix plus a counter, such as "io-1" and "io-2";
 * the atomic counter keeps numbers distinct across concurrent calls.
 */
package one.transport.ut2.concurrency;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class BasicThreadFactory implements ThreadFactory {
    private final AtomicInteger counter = new AtomicInteger();
    private final String name;

    public BasicThreadFactory(String name) {
        this.name = name;
    }

    public Thread newThread(Runnable action) {
        final Thread thread = new Thread(action, name + '-' + counter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
