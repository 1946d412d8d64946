/*
 * Holds one program-wide cached thread pool built with a BasicThreadFactory labelled "ut-workers".
 */
package one.transport.ut2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import one.transport.ut2.concurrency.BasicThreadFactory;

public class UTWorkers {

    public static final ExecutorService workers =
            Executors.newCachedThreadPool(new BasicThreadFactory("ut-workers"));
}
