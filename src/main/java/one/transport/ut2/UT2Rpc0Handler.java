/*
 * Creates the input for an RPC stream, given its id, peer and output.
 */
package one.transport.ut2;

public interface UT2Rpc0Handler {
    UT2Rpc0Input handle(short streamId, UT2PeerCtx ctx, UT2Rpc0Output output);
}
