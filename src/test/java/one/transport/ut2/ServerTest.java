package one.transport.ut2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import one.transport.ut2.ntv.UT2Server;
import one.transport.ut2.ntv.UT2Stats;

/**
 * One server for the class, as a user joins it: options, basic-stream rpc over a raw socket, and
 * last the stats, which the handler requests 30 s after its start and which count what the earlier
 * tests did.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTest {
    static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    static UT2Server server;
    static UT2ServerHandler handler;
    static long startedAt;
    static final CompletableFuture<UT2Stats> stats = new CompletableFuture<>();

    @BeforeAll
    static void start() {
        server = Natives.start(new UT2Server());
        handler = new UT2ServerHandler(server, UTWorkers.workers, 0);
        handler.setOptHandler(new MultiUT2OptHandler().addHandler("echo",
                (code, addr, out) -> buf -> out.send(reversed(buf), false)));
        handler.setRpc0Handler(new MultiUT2Rpc0Handler().addHandler(Streams.BASIC_STREAM,
                (id, ctx, out) -> out::send));
        handler.setStatsHandler((shard, s) -> {
            if (shard == 0) {
                stats.complete(s);
            }
        });
        startedAt = System.nanoTime();
        handler.start();
    }

    @AfterAll
    static void stop() throws Exception {
        Natives.stop(handler, server);
    }

    @Test
    @Order(1)
    void optionsAnswerOnlyKnownCodes() throws Exception {
        try (DatagramSocket udp = new DatagramSocket(0, LOCAL)) {
            udp.setSoTimeout(5000);
            send(udp, "echo\nhello");
            assertEquals("olleh", receive(udp));

            send(udp, "nope\nhello");
            send(udp, "ec\u0001ho\nhello");
            udp.setSoTimeout(400);
            assertThrows(SocketTimeoutException.class, () -> receive(udp));
        }
    }

    @Test
    @Order(2)
    void basicStreamRequestGetsOneClosedReply() throws Exception {
        try (Socket s = connect()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            long cRef = readHello(in);
            assertTrue(cRef > 0);

            writeFrame(s, Streams.BASIC_STREAM, 1, "ping");
            assertEquals(Streams.BASIC_STREAM, in.readShort());
            assertEquals(UT2Server.STREAM_CLOSE, in.readByte());
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            assertEquals("ping", new String(reply, StandardCharsets.UTF_8));
        }
    }

    @Test
    @Order(3)
    void requestWithNoHandlerReleasesTheConnection() throws Exception {
        try (Socket s = connect()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            readHello(in);
            // 0x1F00 is a basic stream that has no handler: the handler releases the connection.
            writeFrame(s, (short) 0x1F00, 1, "ping");
            assertEquals(-1, in.read());
        }
    }

    @Test
    @Order(4)
    void statsCountTheEarlierTraffic() throws Exception {
        long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt);
        UT2Stats s = stats.get(35_000 - waited, TimeUnit.MILLISECONDS);
        // Three option datagrams in, one answer out; two connections, both closed by now.
        assertEquals(3, s.udp.recv.overall);
        assertEquals(3, s.udp.recv._opt);
        assertEquals(1, s.udp.sent.overall);
        assertEquals(1, s.udp.sent._opt);
        assertEquals(2, s.peers.opened);
        assertEquals(2, s.peers.closed);
        assertEquals(2, s.tcp.recv.data);
        assertEquals(1, s.tcp.sent.data);
    }

    static Socket connect() throws Exception {
        Socket s = new Socket(LOCAL, server.getBindTcpPort(0));
        s.setSoTimeout(5000);
        return s;
    }

    static long readHello(DataInputStream in) throws Exception {
        assertEquals(0, in.readShort());
        assertEquals(0, in.readByte());
        assertEquals(8, in.readInt());
        return in.readLong();
    }

    static void writeFrame(Socket s, short stream, int flags, String data) throws Exception {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeShort(stream);
        out.writeByte(flags);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    static void send(DatagramSocket udp, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(bytes, bytes.length, LOCAL, server.getBindUdpPort(0)));
    }

    static String receive(DatagramSocket udp) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
        udp.receive(p);
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    }

    static byte[] reversed(byte[] buf) {
        byte[] r = new byte[buf.length];
        for (int i = 0; i < buf.length; i++) {
            r[i] = buf[buf.length - 1 - i];
        }
        return r;
    }
}
