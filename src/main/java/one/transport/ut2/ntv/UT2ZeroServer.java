package one.transport.ut2.ntv;

/**
 * Native zero server handle. It holds a key and a signing key, and process maps an option request
 * byte array to a result byte array.
 */
public class UT2ZeroServer extends UT2Obj {
    public UT2ZeroServer() {
        this.init();
    }

    private native void init();
    public native void close();

    public native boolean setKey(String key);
    public native boolean setSigningKey(String key);
    public native byte[] process(byte[] optReq);
}
