package one.transport.ut2;

import one.transport.ut2.ntv.UT2Stats;

/**
 * Receives stats per shard. Exceptions from onStats are swallowed by the caller.
 */
public interface UT2StatsHandler {

    /**
     * Called on every stats
     *
     * @param shard    shard number
     * @param stats    stats entry
     */
    void onStats(final int shard, final UT2Stats stats);

}
