/*
 * Stream settings passed to the native init of requests and pipesets: handler name, priority,
 * cipher context and the input and output compression modes.
 */
package one.transport.ut2.ntv;

public class UT2StreamCfg {
    private final String handler;
    private int priority;
    private UT2CipherCtx cipherCtx;
    /**
     * Holds a Z ordinal, so the default 0 corresponds to none.
     */
    private int inpZ;
    private int outZ;

    public UT2StreamCfg(String handler) {
        this.handler = handler;
    }

    public UT2StreamCfg setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public UT2StreamCfg setCipherCtx(UT2CipherCtx cipherCtx) {
        this.cipherCtx = cipherCtx;
        return this;
    }

    /**
     * Stored as an ordinal, so none is 0 and deflate is 1; reordering Z changes the stored values.
     */
    public UT2StreamCfg setInpZ(Z inpZ) {
        this.inpZ = inpZ.ordinal();
        return this;
    }

    public UT2StreamCfg setOutZ(Z outZ) {
        this.outZ = outZ.ordinal();
        return this;
    }

    public enum Z {
        none,
        deflate
    }
}
