/*
 * Native mutator bound to a zero server. Chunks are pushed in through putInputChunk and
 * putOutputChunk, and subclasses implement the three abstract handle methods for info, input
 * chunks and output chunks.
 */
package one.transport.ut2.ntv;

public abstract class UT2PipeMutator extends UT2Obj {
    public UT2PipeMutator(UT2ZeroServer zeroServer) {
        init(zeroServer);
    }

    private native void init(UT2ZeroServer zeroServer);
    public native void close();

    public native boolean putInputChunk(byte[] chunk);
    public native boolean putOutputChunk(byte[] chunk);

    protected abstract boolean handleInfo(long cRef, String info);
    protected abstract boolean handleInputChunk(byte[] chunk);
    protected abstract boolean handleOutputChunk(byte[] chunk);
}
