/*
 * Receives the payload bytes of one opt request.
 */
package one.transport.ut2;

public interface UT2OptInput {
    void handle(byte[] buf);
}
