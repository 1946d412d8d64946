/*
 * Native pipe handle that registers with a monitor under a cookie, sends and receives byte chunks,
 * and reports whether it is closed and its error text.
 */
package one.transport.ut2.ntv;

public class UT2Pipe extends UT2Obj {
    public native void setMon(UT2Mon mon, int cookie);
    public native void send(byte[] chunk);
    public native byte[] recv();
    public native boolean isClosed();
    public native String getError();
    public native void close();
}
