/*
 * Tests UT2NetReader bound to loopback. Datagrams come back one per read() in the order they were
 * sent. A read waiting in another thread returns null once close() is called. Binding to an
 * address the host does not own fails with the operating system's own message.
 */
package one.transport.ut2.ntv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import one.transport.ut2.Natives;

class UT2NetReaderTest {
    static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    @BeforeAll
    static void load() {
        Natives.load();
    }

    @Test
    void readsDatagramsInOrderAndCloseEndsARead() throws Exception {
        int port;
        // Binding a throwaway socket to port 0 makes the system pick a free port; the socket
        // closes before the reader binds it.
        try (DatagramSocket probe = new DatagramSocket(0, LOCAL)) {
            port = probe.getLocalPort();
        }
        UT2NetReader reader = new UT2NetReader(LOCAL, port);
        // The sends come after the reader is open, so both datagrams wait in its socket until
        // read() takes them.
        try (DatagramSocket udp = new DatagramSocket(0, LOCAL)) {
            for (String s : new String[]{"first", "second"}) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(b, b.length, LOCAL, port));
            }
        }
        assertEquals("first", new String(reader.read(), StandardCharsets.UTF_8));
        assertEquals("second", new String(reader.read(), StandardCharsets.UTF_8));

        // A read blocked in another thread returns null once the reader is closed.
        CompletableFuture<byte[]> blocked = CompletableFuture.supplyAsync(reader::read);
        // The pause lets the async read start waiting first, so the close tests a read already
        // blocked.
        Thread.sleep(200);
        reader.close();
        assertNull(blocked.get(5, TimeUnit.SECONDS));
    }

    @Test
    void openOnAForeignAddressGivesTheSystemsText() {
        IOException e = assertThrows(IOException.class,
                () -> new UT2NetReader(InetAddress.getByName("192.0.2.1"), 0));
        // The expected text is the operating system's wording for this error, passed through
        // unchanged rather than replaced.
        assertEquals("Cannot assign requested address", e.getMessage());
    }
}
