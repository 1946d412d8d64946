/*
 * Native request created on a cluster with a stream config. Chunks are written, execute is called,
 * and response bytes are read back. getStatus fills a caller-supplied Status with closure,
 * available bytes, error text and a connection delay.
 */
package one.transport.ut2.ntv;

public class UT2Request extends UT2Obj {
    private final UT2Cluster cluster;

    public UT2Request(UT2Cluster cluster, UT2StreamCfg cfg) {
        this.cluster = cluster;
        init(cluster, cfg);
    }

    public final UT2Cluster getCluster() {
        return cluster;
    }

    private native void init(UT2Cluster cluster, UT2StreamCfg cfg);
    public native void close();

    public native void setMon(UT2Mon mon, int cookie);
    public native void write(byte[] chunk, int off, int len);
    public native void execute();
    public native int read(byte[] chunk, int off, int len);
    public native void getStatus(Status status);

    /**
     * Filled in place by the native getStatus, so one instance can be reused across repeated
     * status checks.
     */
    public static class Status {
        public boolean closed;
        public int bytesAvail;
        public String error;
        public int connDelay;
    }
}
