/*
 * Receives the request data of one RPC stream.
 */
package one.transport.ut2;

public interface UT2Rpc0Input {
    void handle(byte[] data);
}
