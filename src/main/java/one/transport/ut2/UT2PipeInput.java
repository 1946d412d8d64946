/*
 * Receives a pipe's inbound chunks and then its close.
 */
package one.transport.ut2;

public interface UT2PipeInput {
    void onChunk(byte[] bytes);

    void onClose();
}
