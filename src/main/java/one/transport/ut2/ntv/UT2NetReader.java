/*
 * Opens a native reader on an IPv4 address and port, which is then read and closed through native
 * calls.
 */
package one.transport.ut2.ntv;

import java.io.IOException;
import java.net.InetAddress;

public class UT2NetReader extends UT2Obj {
    private native String open(int addr, short port);

    public UT2NetReader(InetAddress addr, int port) throws IOException {
        byte[] a = addr.getAddress();
        int iAddr = (0xff & a[3]) | ((0xff & a[2]) << 8) | ((0xff & a[1]) << 16) | ((0xff & a[0]) << 24);
        // Ports above 32767 become negative shorts, but the low 16 bits passed through are
        // unchanged.
        short sPort = (short) port;
        // A non-null string from the native open is an error message and is rethrown as
        // IOException.
        String errorMsg = open(iAddr, sPort);
        if (errorMsg != null)
            throw new IOException(errorMsg);
    }

    public native byte[] read();
    public native void close();
}
