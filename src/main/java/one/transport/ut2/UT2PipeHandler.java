/*
 * Creates the input side of a pipe opened on a stream id.
 */
package one.transport.ut2;

public interface UT2PipeHandler {
    UT2PipeInput createPipe(short streamId, UT2PeerCtx ctx, UT2PipeOutput output);
}
