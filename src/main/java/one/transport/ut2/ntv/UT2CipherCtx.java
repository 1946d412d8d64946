/*
 * Native cipher context created in a pool and assignable to a cluster. Its state is exported as
 * bytes through store and restored through load.
 */
package one.transport.ut2.ntv;

public class UT2CipherCtx extends UT2Obj {
    public UT2CipherCtx(UT2Pool pool) {
        init(pool);
    }

    private native void init(UT2Pool pool);

    public native void close();

    public native void assignCluster(UT2Cluster cluster);

    public native void setVerifyingKey(String signKey);

    public synchronized native byte[] store();

    public native boolean load(byte[] chunk);
}
