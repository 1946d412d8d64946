/*
 * Sends chunks on a pipe, or resets the pipe.
 */
package one.transport.ut2;

public interface UT2PipeOutput {
    void writeChunk(byte[] chunk);

    void reset();
}
