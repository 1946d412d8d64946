/*
 * Creates a pipe input for a handler name already matched.
 */
package one.transport.ut2;

public interface UT2Pipe2Handler {
    UT2PipeInput createPipe(String name, UT2PeerCtx ctx, UT2PipeOutput output);
}
