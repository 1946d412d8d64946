package one.transport.ut2.ntv;

/**
 * Static native call that deflates a whole byte array at once.
 */
public class UT2Deflate {
    public native static byte[] deflateFully(byte[] bytes);
}
