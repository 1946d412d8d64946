/*
 * Checks AHttpClient end to end against a live UT2Server on loopback. The server's basic-stream
 * handler parses every request, records it in the shared queue seen, and answers every URI not
 * starting with /silent with 200, reason "Fine", one header and the 300-byte BODY. A test sends
 * through a client built on the shared cluster, then uses awaitSeen to inspect what the server
 * parsed; requests from earlier tests can still be queued, so awaitSeen drops entries until the
 * URI matches.
 */
package one.transport.ut2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import one.transport.ut2.ahttp2.AHttpClient;
import one.transport.ut2.ahttp2.AHttpException;
import one.transport.ut2.ahttp2.AHttpHeader;
import one.transport.ut2.ahttp2.AHttpRequest;
import one.transport.ut2.ahttp2.AHttpResponse;
import one.transport.ut2.ahttp2.DataBlock;
import one.transport.ut2.ntv.UT2Addr2;
import one.transport.ut2.ntv.UT2Cluster;
import one.transport.ut2.ntv.UT2Pool;
import one.transport.ut2.ntv.UT2Server;
import one.transport.ut2.ntv.UT2StreamCfg;

/**
 * AHttpClient over the stand-in's client side, against a UT2Server whose basic-stream handler
 * parses the request with AHttpRequest and answers with AHttpResponse; "/silent" gets no answer.
 */
class ClientTest {
    static final byte[] BODY = new byte[300];

    static UT2Server server;
    static UT2ServerHandler handler;
    static UT2Cluster cluster;
    /**
     * Filled from handler worker threads and drained by the test thread, hence a blocking queue.
     */
    static final BlockingQueue<AHttpRequest> seen = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() {
        for (int i = 0; i < BODY.length; i++) {
            // The cast wraps i * 7 into a byte, so the body mixes values; at 300 bytes it takes
            // four full 64-byte reads and one of 44.
            BODY[i] = (byte) (i * 7);
        }
        server = Natives.start(new UT2Server());
        handler = new UT2ServerHandler(server, UTWorkers.workers, 0);
        handler.setRpc0Handler(new MultiUT2Rpc0Handler().addHandler(Streams.BASIC_STREAM,
                (id, ctx, out) -> buf -> answer(buf, out)));
        handler.start();
        cluster = new UT2Cluster(new UT2Pool());
        // The cluster's only host is the server's shard-0 port, shared by every client the tests
        // build.
        cluster.addHost(new UT2Addr2().setHost("127.0.0.1").setUdpPort(server.getBindUdpPort(0)));
    }

    @AfterAll
    static void stop() throws Exception {
        Natives.stop(handler, server);
    }

    static void answer(byte[] buf, UT2Rpc0Output out) {
        AHttpRequest req;
        try {
            req = new AHttpRequest(buf);
        } catch (Exception e) {
            // The request is rethrown before it is added to seen, so a malformed request shows up
            // as an awaitSeen timeout.
            throw new IllegalStateException(e);
        }
        seen.add(req);
        // Returns without sending anything, so the client's head() waits; the timeout and close
        // tests rely on this.
        if (req.getUri().startsWith("/silent")) {
            return;
        }
        AHttpResponse resp = new AHttpResponse();
        resp.setCode(200);
        resp.setStatusLine("Fine");
        resp.addHeader("X-Served", "yes");
        resp.setContent(BODY);
        out.send(resp.toByteArray());
    }

    static AHttpClient client(String stream) {
        return new AHttpClient(cluster, new UT2StreamCfg(stream));
    }

    @Test
    void requestAndAnswerCarryEverything() throws Exception {
        AHttpClient.Request req = client("0x0F00").newRequest()
                .setUrl("ut2://example.org/items/7")
                .setMethod("POST")
                .addHeader("X-Token", "t1")
                .setContent(bytes("content"));
        // Parts keep the order they were added in; the server sees "first" before "second".
        req.addPart("first").setFilename("a.txt").setContent(bytes("AAA"));
        req.addPart("second").setFilename("b.bin").setContent(bytes("BB"));
        try (AHttpClient.Response resp = req.execute()) {
            AHttpClient.Response.Head head = resp.head();
            assertEquals(200, head.getCode());
            assertEquals("Fine", head.getReason());
            List<String> headers = new ArrayList<>();
            for (AHttpHeader h : head.getHeaders()) {
                headers.add(h.getName() + "=" + h.getValue());
            }
            assertEquals(Arrays.asList("X-Served=yes"), headers);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[64];
            // Reads until -1, so the whole BODY must arrive across several 64-byte reads.
            for (int k; (k = resp.read(buf, 0, buf.length)) != -1; ) {
                body.write(buf, 0, k);
            }
            assertArrayEquals(BODY, body.toByteArray());
        }

        // The handler adds to seen before it sends, so by the time the response is read the
        // request is already queued.
        AHttpRequest got = awaitSeen("/items/7");
        assertEquals("ut2", got.getSchema());
        assertEquals("example.org", got.getHost());
        assertEquals("/items/7", got.getUri());
        assertEquals("POST", got.getMethod());
        assertEquals("t1", got.getHeaderValue("X-Token"));
        assertEquals("content", text(got.getDataBlock()));
        List<String> parts = new ArrayList<>();
        for (AHttpRequest.Part p : got.getParts()) {
            parts.add(p.getName() + ":" + p.getFilename() + ":" + text(p.getDataBlock()));
        }
        assertEquals(Arrays.asList("first:a.txt:AAA", "second:b.bin:BB"), parts);

        // A url with no scheme and no path: the host alone, and the uri "/".
        try (AHttpClient.Response resp = client("0x0F00").newRequest().setUrl("example.org").execute()) {
            assertEquals(200, resp.head().getCode());
        }
        got = awaitSeen("/");
        assertEquals("example.org", got.getHost());
        assertEquals("", got.getSchema());
    }

    @Test
    void noHostsAndNoHandlerFailAtOnce() {
        // A cluster with no hosts still lets execute return; the failure surfaces from head() as
        // EmptyCluster.
        AHttpClient empty = new AHttpClient(new UT2Cluster(new UT2Pool()), new UT2StreamCfg("0x0F00"));
        try (AHttpClient.Response resp = empty.newRequest().setUrl("ut2://h/x").execute()) {
            assertThrows(AHttpException.EmptyCluster.class, resp::head);
        }
        // 0x0F01 is a basic stream with no handler: the server resets the connection.
        try (AHttpClient.Response resp = client("0x0F01").newRequest().setUrl("ut2://h/x").execute()) {
            assertThrows(AHttpException.Reset.class, resp::head);
        }
    }

    @Test
    void unansweredRequestTimesOutOrIsClosed() throws Exception {
        AHttpClient timed = client("0x0F00");
        // With a 500 ms head timeout, the elapsed time is checked against 400 to 5000 ms, leaving
        // room for clock and scheduling slack.
        timed.setHeadTimeout(500);
        long t0 = System.nanoTime();
        try (AHttpClient.Response resp = timed.newRequest().setUrl("ut2://h/silent/1").execute()) {
            assertThrows(AHttpException.Timeout.class, resp::head);
        }
        long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0);
        assertTrue(ms >= 400 && ms < 5000, "took " + ms + " ms");

        // No timeout this time: only the close from this thread ends the reader's wait.
        AHttpClient.Response resp = client("0x0F00").newRequest().setUrl("ut2://h/silent/2").execute();
        // The reader returns the throwable instead of throwing it, so the test can check its type
        // from get.
        CompletableFuture<Throwable> reader = CompletableFuture.supplyAsync(() -> {
            try {
                resp.head();
                return null;
            } catch (Throwable e) {
                return e;
            }
        });
        awaitSeen("/silent/2");
        // Once the server has the request, this pause gives the reader time to block in head()
        // before close comes.
        Thread.sleep(100);
        resp.close();
        assertTrue(reader.get(5, TimeUnit.SECONDS) instanceof AHttpException.Closed);
    }

    static AHttpRequest awaitSeen(String uri) throws InterruptedException {
        while (true) {
            // After five seconds with nothing queued, poll returns null and assertNotNull fails
            // with the URI as message.
            AHttpRequest req = seen.poll(5, TimeUnit.SECONDS);
            assertNotNull(req, uri);
            if (req.getUri().equals(uri)) {
                return req;
            }
        }
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String text(DataBlock b) {
        // A DataBlock is a slice of data, so the text uses its offset and length, not the whole
        // array.
        return new String(b.data, b.dataOffset, b.dataLength, StandardCharsets.UTF_8);
    }
}
