/*
 * Gives a peer's connection reference, remote IP and the executor that orders its tasks.
 */
package one.transport.ut2;

import one.transport.ut2.utils.concurrency.ChainExecutor;

public interface UT2PeerCtx {
    long getCRef();

    String getRemoteIp();

    ChainExecutor sequencer();
}
