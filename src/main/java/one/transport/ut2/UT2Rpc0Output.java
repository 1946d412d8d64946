/*
 * Sends RPC reply data or resets the stream's output.
 */
package one.transport.ut2;

public interface UT2Rpc0Output {
    void send(byte[] data);
    void reset();
}
