package one.transport.ut2.ntv;

/**
 * Native pipe set created from a cluster and a stream config. It registers with a monitor under a
 * cookie, and accept returns UT2Pipe instances.
 */
public class UT2Pipeset extends UT2Obj {
    public UT2Pipeset(UT2Cluster cluster, UT2StreamCfg cfg) {
        init(cluster, cfg);
    }

    private native void init(UT2Cluster cluster, UT2StreamCfg cfg);
    public native void setMon(UT2Mon mon, int cookie);
    public native UT2Pipe accept();
    public native void close();
}
