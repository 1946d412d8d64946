/*
 * Native monitor bound to a pool. Pipes, pipesets and requests register with it through setMon and
 * an int cookie, and select takes a timeout and returns an int array.
 */
package one.transport.ut2.ntv;

public class UT2Mon extends UT2Obj {
    private final UT2Pool pool;

    public UT2Mon(UT2Pool pool) {
        this.pool = pool;
        init(pool);
    }

    private native void init(UT2Pool pool);

    public native int[] select(long timeout);
    public native void wake();
    public native void close();
}
