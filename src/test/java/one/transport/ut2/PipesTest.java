/*
 * Exercises secure pipes, UTPipes and connection release against a live UT2Server on loopback.
 * Each pipe that the server's "push" handler creates is wrapped in a ServerPipe, which queues
 * incoming chunks and counts down a latch on close, and is published on serverPipes so a test can
 * take the server end of the pipe it opened. A UT2Server subclass records each released cRef in
 * released, which ServerPipe.onClose reads to learn whether the release came first. Client-side
 * tests drive a UT2Mon themselves: accept and recv alternate polling with select for up to five
 * seconds.
 */
package one.transport.ut2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import one.transport.ut2.dict.UTPipesDict;
import one.transport.ut2.ntv.UT2Addr2;
import one.transport.ut2.ntv.UT2CipherCtx;
import one.transport.ut2.ntv.UT2Cluster;
import one.transport.ut2.ntv.UT2Mon;
import one.transport.ut2.ntv.UT2Pipe;
import one.transport.ut2.ntv.UT2Pipeset;
import one.transport.ut2.ntv.UT2Pool;
import one.transport.ut2.ntv.UT2Server;
import one.transport.ut2.ntv.UT2StreamCfg;
import one.transport.ut2.ntv.UT2ZeroServer;
import one.transport.ut2.pipes.UTPipes;
import one.transport.ut2.utils.message.Message;
import one.transport.ut2.utils.message.MessageBuf;
import one.transport.ut2.utils.message.MessageWriter;

/**
 * Secure pipes, UTPipes and the connection lifecycle against one UT2Server whose pipe handler is
 * a SecureUT2PipeHandler with the handler "push"; every pipe it creates lands in serverPipes.
 */
class PipesTest {
    static UT2Server server;
    static UT2ServerHandler handler;
    /**
     * One pool for the cluster, every monitor and every cipher context.
     */
    static final UT2Pool pool = new UT2Pool();
    static UT2Cluster cluster;
    static final BlockingQueue<ServerPipe> serverPipes = new LinkedBlockingQueue<>();
    /** The cRefs the handler released, through UT2Server.connRelease. */
    static final BlockingQueue<Long> released = new LinkedBlockingQueue<>();

    static class ServerPipe implements UT2PipeInput {
        final String name;
        final UT2PeerCtx ctx;
        final UT2PipeOutput out;
        final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        final CountDownLatch closed = new CountDownLatch(1);
        /**
         * Written by onClose on a handler thread and read by the test thread, hence volatile.
         */
        volatile boolean releasedBeforeClose;

        ServerPipe(String name, UT2PeerCtx ctx, UT2PipeOutput out) {
            this.name = name;
            this.ctx = ctx;
            this.out = out;
        }

        @Override
        public void onChunk(byte[] bytes) {
            chunks.add(bytes);
        }

        @Override
        public void onClose() {
            // True only if connRelease ran for this pipe's connection before onClose.
            releasedBeforeClose = released.contains(ctx.getCRef());
            closed.countDown();
        }

        byte[] next() throws InterruptedException {
            // Waits up to five seconds; a null means no chunk came, and assertNotNull fails.
            byte[] chunk = chunks.poll(5, TimeUnit.SECONDS);
            assertNotNull(chunk);
            return chunk;
        }
    }

    @BeforeAll
    static void start() {
        server = Natives.start(new UT2Server() {
            @Override
            public void connRelease(long cRef) {
                // Added before calling super, so whatever the release sets off already finds the
                // cRef in released.
                released.add(cRef);
                super.connRelease(cRef);
            }
        });
        handler = new UT2ServerHandler(server, UTWorkers.workers, 0);
        handler.setPipeHandler(new SecureUT2PipeHandler(new UT2ZeroServer()).addHandler("push", (name, ctx, out) -> {
            ServerPipe pipe = new ServerPipe(name, ctx, out);
            serverPipes.add(pipe);
            return pipe;
        }));
        handler.start();
        cluster = new UT2Cluster(pool);
        cluster.addHost(new UT2Addr2().setHost("127.0.0.1").setUdpPort(server.getBindUdpPort(0)));
    }

    @AfterAll
    static void stop() throws Exception {
        Natives.stop(handler, server);
    }

    static UT2Pipeset pipeset(String name) {
        // The stream name selects the server handler by name, and each pipeset gets its own cipher
        // context.
        return new UT2Pipeset(cluster, new UT2StreamCfg(name).setCipherCtx(new UT2CipherCtx(pool)));
    }

    static UT2Pipe accept(UT2Pipeset set, UT2Mon mon) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Waits up to 200 ms for events, then tries accept, which returns null while no pipe
            // is ready.
            mon.select(200);
            UT2Pipe pipe = set.accept();
            if (pipe != null) {
                return pipe;
            }
        }
        throw new AssertionError("no pipe");
    }

    /** The next whole chunk, or null once the pipe is closed. */
    static byte[] recv(UT2Pipe pipe, UT2Mon mon) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            byte[] chunk = pipe.recv();
            // recv is tried before select so a chunk already queued returns at once; null is
            // returned only for a closed pipe.
            if (chunk != null || pipe.isClosed()) {
                return chunk;
            }
            mon.select(200);
        }
        throw new AssertionError("no chunk");
    }

    @Test
    void securePipeCarriesChunksBothWays() throws Exception {
        UT2Mon mon = new UT2Mon(pool);
        UT2Pipeset set = pipeset("push");
        set.setMon(mon, 1);
        UT2Pipe pipe = accept(set, mon);
        pipe.setMon(mon, 2);
        ServerPipe sp = serverPipes.poll(5, TimeUnit.SECONDS);
        assertNotNull(sp);
        assertEquals("push", sp.name);
        assertEquals("127.0.0.1", sp.ctx.getRemoteIp());

        pipe.send(bytes("one"));
        // A 70000-byte chunk arrives at the server as one chunk, not split.
        pipe.send(new byte[70000]);
        // Chunks arrive in the order sent, in both directions.
        assertEquals("one", text(sp.next()));
        assertEquals(70000, sp.next().length);
        sp.out.writeChunk(bytes("two"));
        sp.out.writeChunk(bytes("three"));
        assertEquals("two", text(recv(pipe, mon)));
        assertEquals("three", text(recv(pipe, mon)));
        // Edge-like: what was reported once is not reported again.
        mon.select(0);
        assertEquals(0, mon.select(50).length);

        pipe.close();
        // Closing the client pipe reaches the server as onClose.
        assertTrue(sp.closed.await(5, TimeUnit.SECONDS));
        set.close();
        mon.close();
    }

    @Test
    void unknownNameGetsItsPipeReset() {
        UT2Mon mon = new UT2Mon(pool);
        UT2Pipeset set = pipeset("nobody");
        set.setMon(mon, 1);
        UT2Pipe pipe = accept(set, mon);
        pipe.setMon(mon, 2);
        // recv gives null because the server reset the pipe; getError then reports "RSET".
        assertNull(recv(pipe, mon));
        assertTrue(pipe.isClosed());
        assertEquals("RSET", pipe.getError());
        pipe.close();
        set.close();
        mon.close();
    }

    @Test
    void utPipesUpdatesPushesAcksAndReplacesALostPipe() throws Exception {
        UTPipes pipes = new UTPipes(cluster, new UT2StreamCfg("push").setCipherCtx(new UT2CipherCtx(pool)),
                UTWorkers.workers);
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Runnable::run delivers on the calling thread, so signal and body reach got in the order
        // the client processes them.
        pipes.addHandler("news", Runnable::run, new UTPipes.Handler() {
            @Override
            public void signal(String signal) {
                got.add("signal " + signal);
            }

            @Override
            public void receive(byte[] body) {
                got.add("body " + text(body));
            }
        });
        MessageBuf user = new MessageBuf("user");
        // Committed before start, so the first chunk the server sees is an update whose VOL
        // carries user=ann.
        pipes.edit().put(user, new MessageBuf("ann")).commit();
        pipes.start();

        ServerPipe sp = serverPipes.poll(5, TimeUnit.SECONDS);
        assertNotNull(sp);
        assertEquals("ann", updArgs(sp.next()).find(user).asString());
        MessageWriter vol = new MessageWriter()
                .put(UTPipesDict.Push.HANDLER, new MessageBuf("news"))
                .put(UTPipesDict.Push.SIGNAL, new MessageBuf("ring"))
                .put(UTPipesDict.Push.BODY, new MessageBuf("hello"));
        // One push with HANDLER, SIGNAL and BODY: the client calls signal, then receive, and
        // answers with OP_ACK and CNT 1.
        sp.out.writeChunk(new MessageWriter().put(UTPipesDict.OP, UTPipesDict.OP_PSH).put(UTPipesDict.VOL, vol)
                .toByteArray());
        assertEquals("signal ring", got.poll(5, TimeUnit.SECONDS));
        assertEquals("body hello", got.poll(5, TimeUnit.SECONDS));
        Message ack = new Message(sp.next());
        assertEquals(UTPipesDict.OP_ACK, ack.find(UTPipesDict.OP));
        assertEquals(1, ack.find(UTPipesDict.CNT).asInt(0));

        // After the server resets the pipe, UTPipes opens a new one and sends the same update args
        // again.
        sp.out.reset();
        ServerPipe again = serverPipes.poll(5, TimeUnit.SECONDS);
        assertNotNull(again);
        assertEquals("ann", updArgs(again.next()).find(user).asString());
        // Runs close on another thread and fails if it takes more than five seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(5), pipes::close);
        assertTrue(again.closed.await(5, TimeUnit.SECONDS), "close closes the current pipe");
    }

    /** A stream that closes on a partial frame has its outgoing stream cancelled, not closed. */
    @Test
    void closeOnPartialFrameCancelsTheStream() throws Exception {
        // A plain TCP socket on the number of the UDP port.
        try (Socket raw = new Socket("127.0.0.1", server.getBindUdpPort(0))) {
            raw.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(raw.getInputStream());
            in.readFully(new byte[7 + 8]); // the hello: a frame header and the cRef
            DataOutputStream out = new DataOutputStream(raw.getOutputStream());
            // A 7-byte header, stream id, STREAM_CLOSE flags and length 2, followed by two zero
            // bytes.
            out.writeShort(Streams.PIPE_STREAM);
            out.writeByte(UT2Server.STREAM_CLOSE);
            out.writeInt(2);
            out.write(new byte[2]);
            out.flush();
            // The server answers on the same stream with STREAM_CANCEL flags.
            assertEquals(Streams.PIPE_STREAM, in.readShort());
            assertEquals(UT2Server.STREAM_CANCEL, in.readByte());
        }
    }

    /**
     * The client goes away without closing its stream: the pipe's onClose can then come only from
     * CONN_RELEASED, after CONN_RESET made the handler release the connection.
     */
    @Test
    void lostClientIsResetReleasedAndClosesItsPipe() throws Exception {
        UT2Mon mon = new UT2Mon(pool);
        UT2Pipeset set = pipeset("push");
        set.setMon(mon, 1);
        // One event within five seconds is the new pipe; the client never accepts it and closes
        // set and monitor without closing a pipe.
        assertEquals(1, mon.select(5000).length);
        ServerPipe sp = serverPipes.poll(5, TimeUnit.SECONDS);
        assertNotNull(sp);
        assertEquals("127.0.0.1", sp.ctx.getRemoteIp());
        set.close();
        mon.close();
        assertTrue(sp.closed.await(5, TimeUnit.SECONDS));
        // The server pipe closed only after its connection had been released.
        assertTrue(sp.releasedBeforeClose);
    }

    static Message updArgs(byte[] chunk) {
        Message msg = new Message(chunk);
        // Every chunk parsed here must be an update; its VOL is returned as a nested message.
        assertEquals(UTPipesDict.OP_UPD, msg.find(UTPipesDict.OP));
        return new Message(msg.find(UTPipesDict.VOL));
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
