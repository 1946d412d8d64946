/*
 * Callback base for native events. The final methods take raw ints and convert them to ConnStatus,
 * OutStreamStatus, InpStreamStatus or UT2Stats through each type's get or read. They then forward
 * to the abstract overloads that subclasses implement. optRequest and onAddrChange have no raw
 * form.
 */
package one.transport.ut2.ntv;

public abstract class UT2Handler {
    public final void connStatus(long pRef, int status) {
        this.connStatus(pRef, ConnStatus.get(status));
    }

    public final void outStreamStatus(long pRef, short streamId, int status, int cookie) {
        this.outStreamStatus(pRef, streamId, OutStreamStatus.get(status), cookie);
    }

    public final void inpStreamStatus(long pRef, short streamId, int status, long cookie) {
        this.inpStreamStatus(pRef, streamId, InpStreamStatus.get(status), cookie);
    }

    protected abstract void optRequest(UT2Addr addr, byte[] option);

    protected abstract void onAddrChange(long pRef, UT2Addr addr);

    /**
     * The array must follow UT2Stats.update's positional layout of 31 ints, or reading it throws.
     */
    protected final void onStats(final int[] s) {
        this.onStats(UT2Stats.read(s));
    }

    protected abstract void connStatus(long pRef, ConnStatus status);

    protected abstract void outStreamStatus(long pRef, short streamId, OutStreamStatus status, int cookie);

    protected abstract void inpStreamStatus(long pRef, short streamId, InpStreamStatus status, long cookie);

    protected abstract void onStats(final UT2Stats s);
}
