/*
 * Sends an opt response; the flag marks whether it is unique.
 */
package one.transport.ut2;

public interface UT2OptOutput {
    void send(byte[] response, boolean unique);
}
