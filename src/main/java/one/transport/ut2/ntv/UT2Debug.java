/*
 * Exposes a single static native call, doLog.
 */
package one.transport.ut2.ntv;

public class UT2Debug {
    public native static void doLog();
}
