/*
 * Static native operations on an off-heap buffer identified by a long handle. create returns the
 * handle, every other call takes it, and destroy releases it.
 */
package one.transport.ut2.ntv;

public class UT2Buf {
    public native static long create();
    public native static void destroy(long buf);

    public native static int length(long buf);
    public native static void clear(long buf);
    public native static void put(long buf, byte[] bytes, int offset, int length);
    public native static int get(long buf, byte[] bytes, int offset, int length);
    public native static int move(long from, long to, int limit);
    public native static long copy(long buf);

    public native static byte[] readAll(long buf, int limit);
}
