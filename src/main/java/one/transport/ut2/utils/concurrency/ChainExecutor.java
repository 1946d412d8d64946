/*
 * An Executor type, plus a marker for actions that name the chain they stop.
 */
package one.transport.ut2.utils.concurrency;

import java.util.concurrent.Executor;

public interface ChainExecutor extends Executor {

	interface KillAction {
		ChainExecutor getKillTarget();
	}

}
