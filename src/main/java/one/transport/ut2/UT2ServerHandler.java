/*
 * Connects one shard of a native UT2 server to application handlers for option requests, rpc0
 * requests, pipes and stats. A Selector thread keeps calling server.select with this handler, and
 * the overridden callbacks track peers by connection reference, read inbound stream bytes and hand
 * work to chain executors. Per-peer work goes to one of four processing executors chosen from the
 * connection reference. Every streamAlloc, streamWrite, connRelease and optRequest call goes
 * through writerSeq. Basic streams carry one rpc0 request read whole on close, and chunked streams
 * carry length-prefixed chunks that are bridged to a pipe, whose replies are framed the same way.
 * start launches the selector and a 30-second stats timer, and stop queues Term, which ends the
 * loop and releases waitForStop.
 */
package one.transport.ut2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import one.transport.ut2.ntv.ConnStatus;
import one.transport.ut2.ntv.InpStreamStatus;
import one.transport.ut2.ntv.OutStreamStatus;
import one.transport.ut2.ntv.UT2Addr;
import one.transport.ut2.ntv.UT2Buf;
import one.transport.ut2.ntv.UT2Debug;
import one.transport.ut2.ntv.UT2Handler;
import one.transport.ut2.ntv.UT2Server;
import one.transport.ut2.ntv.UT2Stats;
import one.transport.ut2.utils.concurrency.ChainExecutor;
import one.transport.ut2.utils.concurrency.ChainExecutorBuilder;
import one.transport.ut2.utils2.ByteUtils;

public class UT2ServerHandler extends UT2Handler {

    /**
     * Shared zero-length array delivered for chunks whose length header is 0.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Byte limit passed to UT2Buf.readAll for a basic-stream request; a null result closes the
     * peer.
     */
    private static final int MAX_RPC0_LENGTH = 32768;
    /**
     * Largest accepted inbound chunk, 12 MiB (12,582,912 bytes); a larger header closes the peer.
     */
    private static final int MAX_PIPE_CHUNK_LENGTH = 1024 * 1024 * 12;
    /**
     * Counter for selector thread names, starting at 0x1000 and shared by every handler, so each
     * thread gets its own hex suffix.
     */
    private static final AtomicInteger threadIncrement = new AtomicInteger(0x1000);

    /**
     * Peers by connection reference, added on an opened status and removed on a released one.
     */
    private final Map<Long, Peer> peers = new LinkedHashMap<>();

    /**
     * Runs the server write, allocate, release, optRequest, requestStats and selectWakeup calls
     * made by this handler.
     */
    private final ChainExecutor writerSeq;
    /**
     * The count must stay a power of two, because nextProc and getProc pick an entry with a bit
     * mask of length minus one.
     */
    private final ChainExecutor[] processSeqs;
    private final ChainExecutor statsSeq;

    /**
     * Timer whose actions are handed to writerSeq, so stats requests are queued with the other
     * writer tasks.
     */
    private final UTTimer writerTimer;

    private final UT2Server server;
    private final int shard;

    /**
     * 4-byte scratch buffers for chunk length headers: buf4read is used only by
     * ChunkedStream.onData, and buf4write only by DoWrite.
     */
    private final byte[] buf4read = new byte[4];
    private final byte[] buf4write = new byte[4];

    private final Selector selector = new Selector();
    private final Term term = new Term();

    /**
     * Cleared by Term; the Selector loop ends after its current select call returns.
     */
    private volatile boolean isActive = true;

    /**
     * Handlers may be set or replaced at any time; while one is null, the matching requests are
     * not passed on.
     */
    private volatile UT2OptHandler optHandler = null;
    private volatile UT2Rpc0Handler rpc0Handler = null;
    private volatile UT2PipeHandler pipeHandler = null;
    private volatile UT2StatsHandler statsHandler = null;

    private int procId = 0;

    public UT2ServerHandler(final UT2Server server, final Executor executor, final int shard) {
        this.server = server;
        this.writerSeq = ChainExecutorBuilder.create(executor);
        this.processSeqs = new ChainExecutor[]{
                ChainExecutorBuilder.create(executor),
                ChainExecutorBuilder.create(executor),
                ChainExecutorBuilder.create(executor),
                ChainExecutorBuilder.create(executor)
        };
        this.writerTimer = new UTTimer(writerSeq);
        this.statsSeq = ChainExecutorBuilder.create(executor);
        this.shard = shard;
    }

    public void setOptHandler(final UT2OptHandler optHandler) {
        this.optHandler = optHandler;
    }

    public void setRpc0Handler(final UT2Rpc0Handler handler) {
        this.rpc0Handler = handler;
    }

    public void setPipeHandler(final UT2PipeHandler pipeHandler) {
        this.pipeHandler = pipeHandler;
    }

    public void setStatsHandler(final UT2StatsHandler statsHandler) {
        this.statsHandler = statsHandler;
    }

    /**
     * Starts the selector thread and requests stats every 30 s (30,000 ms), the first time 30 s
     * after start.
     */
    public void start() {
        selector.start();
        writerTimer.scheduleAtFixedRate(new RequestStats(), TimeUnit.SECONDS.toMillis(30), TimeUnit.SECONDS.toMillis(30));
    }

    public void stop() {
        // Cancelling the timer stops further stats requests; Term runs as a writerSeq task and
        // does not run here.
        writerTimer.cancel();
        writerSeq.execute(term);
    }

    public void waitForStop() throws InterruptedException {
        // Returns once Term has counted down its latch.
        term.latch.await();
    }

    private ChainExecutor nextProc() {
        // The mask keeps the index in 0..3 even after procId overflows to negative values; for
        // example, procId 6 gives 6 & 3 = 2.
        return processSeqs[procId++ & (processSeqs.length - 1)];
    }

    private ChainExecutor getProc(final long cRef) {
        // Bits 8 and 9 of cRef choose the executor, so one peer always maps to the same one; for
        // example, cRef 0x1234 gives 0x12 & 3 = 2.
        return processSeqs[(int) ((cRef >>> 8) & (processSeqs.length - 1))];
    }

    @Override
    protected final void optRequest(final UT2Addr addr, final byte[] buf) {
        // Option requests go to the processing executors in turn; the task keeps addr.copy() and
        // not the argument.
        nextProc().execute(new HandleOptRequest(addr.copy(), buf));
    }

    @Override
    public final void connStatus(final long cRef, final ConnStatus status) {
        // An opened status registers a fresh Peer and replaces any peer kept under the same cRef.
        if (status.isOpened()) {
            peers.put(cRef, new Peer(cRef));

        } else if (status.isClosed()) {
            // A closed status only queues a release; the peer stays in the map until its released
            // status arrives.
            Peer peer = peers.get(cRef);
            assert peer != null;
            writerSeq.execute(peer.new Release());

        } else if (status.isReleased()) {
            // A released status drops the peer and resets each of its streams, so each attached
            // pipe input still gets its close callback.
            Peer peer = peers.remove(cRef);
            assert peer != null;
            for (Peer.Stream stream: peer.streams.values()) {
                stream.onReset();
            }
        }
    }

    @Override
    public final void outStreamStatus(final long cRef,
                                      final short streamId,
                                      final OutStreamStatus status,
                                      final int tag) {

    }

    @Override
    public final void inpStreamStatus(final long cRef,
                                      final short streamId,
                                      final InpStreamStatus status,
                                      final long streamRef) {

        Peer peer = peers.get(cRef);
        assert peer != null;

        final boolean isClosed = status.isClosed();
        final boolean isCancelled = status.isCancelled();

        // A basic stream is read only when its input closes without a cancel, as one whole
        // request; if it is cancelled, nothing is read.
        if (Streams.isBasicStream(streamId)) {
            if (isClosed && !isCancelled) {
                byte[] buf = UT2Buf.readAll(streamRef, MAX_RPC0_LENGTH);
                if (buf == null) {
                    // A null read closes the whole connection, not just the stream.
                    peer.closePeer();
                } else {
                    peer.sequencer().execute(peer.new HandleRpc0Request(streamId, buf));
                }
            }

        } else if (Streams.isChunkedStream(streamId)) {
            // The first notification for a chunked stream id creates its stream, queues pipe
            // creation on the peer's executor and queues allocation of the reply stream on
            // writerSeq.
            Peer.Stream stream = peer.streams.get(streamId);
            if (stream == null) {
                stream = peer.new Chunked2Stream(streamId, streamRef).init();
                peer.streams.put(streamId, stream);
                writerSeq.execute(stream.new AllocateOutgoingStream());
            }
            // Data is parsed before close is handled, so onClose sees the final standby state.
            stream.onData();
            if (isClosed) {
                stream.onClose(isCancelled);
                // Once the stream is removed, a later notification for the same id starts a new
                // stream.
                peer.streams.remove(streamId);
            }

        } else {
            // Any other kind of stream id releases the connection.
            writerSeq.execute(peer.new Release());
        }
    }

    @Override
    protected void onAddrChange(final long cRef, final UT2Addr addr) {
        Peer peer = peers.get(cRef);
        // Address changes for unknown or already released peers are ignored.
        if (peer == null) {
            return;
        }
        peer.remoteAddr = addr.copy();
    }

    @Override
    protected void onStats(final UT2Stats stats) {
        statsSeq.execute(new NotifyStats(stats));
    }

    private class HandleOptRequest implements Runnable, UT2OptOutput {
        UT2Addr addr;
        byte[] buf;

        HandleOptRequest(final UT2Addr addr, final byte[] buf) {
            this.addr = addr;
            this.buf = buf;
        }

        @Override
        public void run() {
            // Reads the volatile handler once, so the check and the call see the same instance.
            UT2OptHandler optHandler = UT2ServerHandler.this.optHandler;
            if (optHandler != null) {
                optHandler.handle(addr, this).handle(buf);
            }
        }

        @Override
        public void send(final byte[] buf, final boolean marked) {
            // Null or empty replies are dropped; every other reply becomes one server.optRequest
            // to the original address, run on writerSeq.
            if (buf != null && buf.length > 0) {
                writerSeq.execute(new DoComplete(buf, marked));
            }
        }

        class DoComplete implements Runnable {
            byte[] buf;
            boolean marked;

            DoComplete(final byte[] buf, final boolean marked) {
                this.buf = buf;
                this.marked = marked;
            }

            @Override
            public void run() {
                server.optRequest(addr, buf, 0, buf.length, marked);
            }
        }
    }

    /**
     * Per-connection context handed to the rpc0 and pipe handlers; its nested tasks reach the
     * server through cRef.
     */
    private class Peer implements UT2PeerCtx  {

        final Map<Short, Stream> streams = new LinkedHashMap<>();

        final long cRef;

        volatile UT2Addr remoteAddr;

        /**
         * Source of outgoing stream tags; each Stream and each HandleRpc0Request takes the next
         * value when it is constructed, so they get 0, 1, 2 in order.
         */
        int tagInc = 0;

        /**
         * Set by the first Release task that runs; later Release tasks for this peer return
         * without calling connRelease.
         */
        boolean releaseSent;

        Peer(final long cRef) {
            this.cRef = cRef;
        }

        @Override
        public long getCRef() {
            return cRef;
        }

        @Override
        public String getRemoteIp() {
            // Null until onAddrChange has recorded an address.
            UT2Addr addr = remoteAddr;
            if (addr == null) {
                return null;
            }
            return addr.getHostAsString();
        }

        @Override
        public ChainExecutor sequencer() {
            return getProc(cRef);
        }

        /**
         * Closing a peer queues a release of the whole connection on writerSeq.
         */
        void closePeer() {
            writerSeq.execute(new Release());
        }

        /**
         * Pairs one inbound stream with the reply stream that has the same id and this stream's
         * tag.
         */
        abstract class Stream {

            final short streamId;
            final int outStreamTag = tagInc++;
            final long inpStreamRef;

            /**
             * inputStopped is set by OnClose on the peer's executor; outputStopped is set on
             * writerSeq by a close or cancel and is checked by DoWrite.
             */
            boolean inputStopped = false;
            boolean outputStopped = false;

            Stream(final short streamId, final long streamRef) {
                this.streamId = streamId;
                this.inpStreamRef = streamRef;
            }

            void onData() {
            }

            void onClose(final boolean cancelled) {
            }

            void onReset() {
            }

            class AllocateOutgoingStream implements Runnable {
                @Override
                public void run() {
                    server.streamAlloc(cRef, streamId, (short) -1, outStreamTag);
                }
            }

            class CloseOutgoingStream implements Runnable {
                @Override
                public void run() {
                    outputStopped = true;
                    // An empty write carrying STREAM_CLOSE ends the reply stream; after it,
                    // DoWrite tasks write nothing.
                    server.streamWrite(cRef, streamId, outStreamTag, null, 0, 0, UT2Server.STREAM_CLOSE);
                }
            }

            class CancelOutgoingStream implements Runnable {
                @Override
                public void run() {
                    outputStopped = true;
                    server.streamWrite(cRef, streamId, outStreamTag, null, 0, 0, UT2Server.STREAM_CANCEL);
                }
            }
        }

        /**
         * Splits inbound bytes into frames made of a 4-byte length header and that many bytes, and
         * ends the reply stream according to how the input ended.
         */
        abstract class ChunkedStream extends Stream {

            /**
             * chunkLen keeps a header's length while its body is incomplete, so parsing resumes
             * mid-frame; standby is true only when the last parse stopped at a frame boundary with
             * nothing left over.
             */
            private int chunkLen = 0;
            private boolean standby = true;

            ChunkedStream(final short streamId, final long streamRef) {
                super(streamId, streamRef);
            }

            @Override
            final void onData() {
                super.onData();
                // Example: a header of 8 with 6 body bytes buffered leaves chunkLen 8 and standby
                // false; once 8 bytes are buffered, a later call delivers the chunk and resets
                // chunkLen to 0.
                int remains = UT2Buf.length(inpStreamRef);
                while (true) {
                    if (chunkLen > 0) {
                        if (remains < chunkLen) {
                            standby = false;
                            break;
                        }
                        byte[] chunk = new byte[chunkLen];
                        UT2Buf.get(inpStreamRef, chunk, 0, chunkLen);
                        remains -= chunkLen;
                        chunkLen = 0;
                        onChunk(chunk);

                    } else if (remains >= 4) {
                        UT2Buf.get(inpStreamRef, buf4read, 0, buf4read.length);
                        remains -= 4;
                        chunkLen = ByteUtils.readInt(buf4read, 0);
                        // A negative or over-limit length closes the peer and stops parsing for
                        // this call.
                        if (chunkLen < 0) {
                            closePeer();
                            return;

                        } else if (chunkLen == 0) {
                            // A zero length delivers an empty chunk at once and leaves chunkLen at
                            // 0, so the loop goes on to the next header.
                            onChunk(EMPTY_BYTES);

                        } else if (chunkLen > MAX_PIPE_CHUNK_LENGTH) {
                            closePeer();
                            return;
                        }

                    } else {
                        // With under 4 bytes, standby stays true only if none are left; 1 to 3
                        // bytes of a partial header clear it.
                        standby = remains == 0;
                        break;
                    }
                }
            }

            abstract void onChunk(final byte[] buf);

            @Override
            void onClose(final boolean cancelled) {
                super.onClose(cancelled);
                // Cancelled input, or input that ended mid-frame, cancels the reply stream; a
                // clean end at a frame boundary closes it.
                if (cancelled || !standby) {
                    writerSeq.execute(new CancelOutgoingStream());
                } else {
                    writerSeq.execute(new CloseOutgoingStream());
                }
            }

        }

        /**
         * Bridges a chunked stream to a pipe: handler calls run on the peer's executor, and
         * outbound chunks go through writerSeq.
         */
        class Chunked2Stream extends ChunkedStream {

            /**
             * Set by DoInit; it stays null if no pipe handler is set or createPipe fails, and then
             * chunks and close are not delivered.
             */
            UT2PipeInput input;

            Chunked2Stream(final short streamId, final long streamRef) {
                super(streamId, streamRef);
            }

            public Chunked2Stream init() {
                // DoInit is queued on this executor before any OnChunk of this stream.
                sequencer().execute(new DoInit());
                return this;
            }

            @Override
            final void onChunk(final byte[] chunk) {
                sequencer().execute(new OnChunk(chunk));
            }

            @Override
            void onClose(final boolean cancelled) {
                super.onClose(cancelled);
                sequencer().execute(new OnClose());
            }

            @Override
            void onReset() {
                super.onReset();
                // A reset only tells the pipe input that it closed; no close or cancel of the
                // reply stream is queued.
                sequencer().execute(new OnClose());
            }

            class DoInit implements Runnable {
                @Override
                public void run() {
                    try {
                        if (pipeHandler != null) {
                            input = pipeHandler.createPipe(streamId, Peer.this, new Writer());
                        }
                    } catch (Exception e) {
                        // A pipe handler failure closes the whole connection.
                        closePeer();
                    }
                }
            }

            class OnChunk implements Runnable {

                byte[] chunk;

                OnChunk(final byte[] chunk) {
                    this.chunk = chunk;
                }

                @Override
                public void run() {
                    // Chunks are dropped after OnClose or when there is no pipe; a failure inside
                    // the pipe closes the connection.
                    if (input != null && !inputStopped) {
                        try {
                            input.onChunk(chunk);
                        } catch (Exception e) {
                            closePeer();
                        }
                    }
                }
            }

            class OnClose implements Runnable {
                @Override
                public void run() {
                    // Set before onClose is called, so OnChunk tasks that run later are skipped.
                    inputStopped = true;
                    if (input != null) {
                        try {
                            input.onClose();
                        } catch (Exception e) {
                            closePeer();
                        }
                    }
                }
            }

            /**
             * Output handed to the pipe: writeChunk queues framed writes, and reset releases the
             * whole connection.
             */
            class Writer implements UT2PipeOutput {
                @Override
                public void writeChunk(final byte[] chunk) {
                    writerSeq.execute(new DoWrite(chunk));
                }

                @Override
                public void reset() {
                    closePeer();
                }

                class DoWrite implements Runnable {
                    final byte[] chunk;
                    DoWrite(final byte[] chunk) {
                        this.chunk = chunk;
                    }
                    @Override
                    public void run() {
                        // Each chunk goes out as a 4-byte length header followed by its bytes,
                        // matching the inbound framing; nothing is written once the reply stream
                        // has been closed or cancelled.
                        if (!outputStopped) {
                            ByteUtils.writeInt(buf4write, chunk.length, 0);
                            server.streamWrite(cRef, streamId, outStreamTag, buf4write, 0, buf4write.length, 0);
                            server.streamWrite(cRef, streamId, outStreamTag, chunk, 0, chunk.length, 0);
                        }
                    }
                }
            }
        }

        /**
         * Carries one rpc0 request from a basic stream and is also its reply channel; the reply
         * tag is taken when the request arrives.
         */
        class HandleRpc0Request implements Runnable, UT2Rpc0Output {

            final short streamId;
            final int outStreamTag = tagInc++;
            byte[] buf;

            HandleRpc0Request(final short streamId, final byte[] buf) {
                this.streamId = streamId;
                this.buf = buf;
            }

            @Override
            public void run() {
                // With no handler the request is dropped, and a null input gets no bytes; any
                // exception releases the connection.
                if (rpc0Handler != null) {
                    try {
                        UT2Rpc0Input input = rpc0Handler.handle(streamId, Peer.this, this);
                        if (input != null) {
                            input.handle(buf);
                        }
                    } catch (Exception e) {
                        writerSeq.execute(new Release());
                    }
                }
            }

            @Override
            public void send(final byte[] buf) {
                if (buf != null) {
                    writerSeq.execute(new DoSend(buf));
                }
            }

            @Override
            public void reset() {
                closePeer();
            }

            class DoSend implements Runnable {

                byte[] buf;

                DoSend(final byte[] buf) {
                    this.buf = buf;
                }

                @Override
                public void run() {
                    // Each send allocates the reply stream and writes the whole reply with
                    // STREAM_CLOSE, so a reply is one message.
                    server.streamAlloc(cRef, streamId, (short) -1, outStreamTag);
                    server.streamWrite(cRef, streamId, outStreamTag, buf, 0, buf.length, UT2Server.STREAM_CLOSE);
                }
            }
        }

        private class Release implements Runnable {
            @Override
            public void run() {
                if (releaseSent) {
                    return;
                }
                releaseSent = true;
                server.connRelease(cRef);
            }
        }
    }

    private class Selector extends Thread {

        public Selector() {
            // Name looks like ut2selector_0_1000 for the first selector created, if it serves
            // shard 0.
            super("ut2selector_" + shard + "_" + Long.toHexString(threadIncrement.getAndIncrement()));
            // Not a daemon, so the JVM keeps running until stop ends the loop.
            setDaemon(false);
        }

        @Override
        public void run() {
            while (isActive) {
                // isActive is checked again after each select call returns.
                server.select(shard, UT2ServerHandler.this);
            }
        }
    }

    private class RequestStats implements Runnable {

        @Override
        public void run() {
            // Only shard 0 writes the debug log; other shards only request stats.
            if (shard == 0) {
                UT2Debug.doLog();
            }
            server.requestStats(shard);
        }
    }

    private class NotifyStats implements Runnable {

        UT2Stats stats;

        NotifyStats(final UT2Stats stats) {
            this.stats = stats;
        }

        @Override
        public void run() {
            // Reads the volatile handler once; exceptions from the handler are discarded.
            UT2StatsHandler handler = statsHandler;
            if (handler != null) {
                try {
                    handler.onStats(shard, stats);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private class Term implements Runnable, ChainExecutor.KillAction {

        final CountDownLatch latch = new CountDownLatch(1);

        @Override
        public void run() {
            try {
                // Clears the flag and calls selectWakeup for this shard before joining the
                // selector thread.
                isActive = false;
                server.selectWakeup(shard);
                selector.join();
            } catch (InterruptedException ignored) {
            } finally {
                // Counted down in finally, so waitForStop returns even if the join is interrupted.
                latch.countDown();
            }
        }

        @Override
        public ChainExecutor getKillTarget() {
            // Names writerSeq as the ChainExecutor kill target.
            return writerSeq;
        }
    }
}
