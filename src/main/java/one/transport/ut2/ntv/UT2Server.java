/*
 * Native server handle. It is configured from UT2ServerArgs, can report bound UDP and TCP ports by
 * index, and offers per-shard select that takes a UT2Handler. Connections are addressed by a long
 * pRef and streams by a short id with an int cookie.
 */
package one.transport.ut2.ntv;

public class UT2Server extends UT2Obj {
    /**
     * Bit flags that can be OR-ed into one int; their values match InpStreamStatus's closed (0x01)
     * and cancelled (0x02) bits.
     */
    public static final int STREAM_CLOSE = 0x01;
    public static final int STREAM_CANCEL = 0x02;

    public native void config(UT2ServerArgs args);
    public native boolean bind();
    public native int getBindUdpPort(int i);
    public native int getBindTcpPort(int i);
    public native void start();
    public native void stop();
    public native void optRequest(UT2Addr addr, byte[] option, int offset, int length, boolean unsafe);
    public native void select(int shard, UT2Handler h);
    public native void selectWakeup(int shard);
    public native void requestStats(int shard);
    public native void connAlloc(long pRef);
    public native void connAssignTo(long pRef, UT2Addr addr);
    public native void connRelease(long pRef);
    public native void streamAlloc(long pRef, short streamId, short priority, int cookie);
    public native void streamWrite(long pRef, short streamId, int cookie, byte[] src, int srcOffset, int srcLength, int opts);
}
