/*
 * Runs one NIO selector loop that carries length-prefixed messages over TCP: each frame is a
 * 4-byte big-endian length followed by that many bytes. A Server accepts connections, while a
 * Client keeps one connection per address it is given and reconnects after failures. The Select
 * task re-queues itself on innerSeq after each pass, so socket work runs between the tasks other
 * threads queue there; those callers then call selector.wakeup() so a blocked select returns and
 * their task gets its turn. User callbacks (Factory, Input) run on the outer executor passed in.
 * start() must be called before anything is selected.
 */
package one.transport.ut2.utils.message.channel;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import one.transport.ut2.UTScheduler;
import one.transport.ut2.UTWorkers;
import one.transport.ut2.utils.Try;
import one.transport.ut2.utils.concurrency.ChainExecutor;
import one.transport.ut2.utils.concurrency.ChainExecutorBuilder;
import one.transport.ut2.utils.concurrency.FutureHandler;
import one.transport.ut2.utils.concurrency.Promise;
import one.transport.ut2.utils.concurrency.Promises;
import one.transport.ut2.utils.message.Message;

public class MessageCluster {
    /**
     * 1 MiB, that is 1,048,576 bytes. send drops longer outgoing messages without notice. An
     * incoming frame that declares a longer length is read through a SkipBuf instead of a HeapBuf.
     */
    private static final long MESSAGE_LIMIT = 1 * 1024 * 1024;
    /**
     * 5000 ms. This is the minimum spacing between connect attempts of a client entry, and also
     * the time a new client connection has to reach DoInit before OnTimeout closes it.
     */
    private static final long RETRY_PERIOD = TimeUnit.SECONDS.toMillis(5);
    /**
     * Token used to complete onClose; only whether trySuccess wins matters, so the close work
     * starts once per connection.
     */
    private static final Object THE_KEY = new Object();

    private final Selector selector;
    private final Executor outerSeq;
    /**
     * innerSeq runs the select loop and the tasks that touch keys, interest sets and I/O buffers;
     * outerSeq runs the calls into Factory and Input.
     */
    private final ChainExecutor innerSeq;
    /**
     * A single instance, so the latch that stop waits on is the one that Killer.run counts down.
     */
    private final Killer killer = new Killer();

    public MessageCluster(ChainExecutor cex) throws IOException {
        this.selector = Selector.open();
        this.outerSeq = cex;
        this.innerSeq = ChainExecutorBuilder.create(UTWorkers.workers);
    }

    public void start() {
        innerSeq.execute(new Select());
    }

    /**
     * Queues the Killer, which closes the selector and ends the select loop, and waits for it. An
     * interrupt ends the wait silently.
     */
    public void stop() {
        try {
            innerSeq.execute(killer);
            // Without the wakeup, a Select pass blocked in select() would keep innerSeq busy and
            // the queued Killer could not run until some socket event arrived.
            selector.wakeup();
            killer.latch.await();
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Registers for OP_ACCEPT from the calling thread, with the Server as attachment; the accept
     * branch of Select casts that attachment to Keeper to build each Conn.
     */
    public Server openServer(SocketAddress localAddress, Factory factory)
            throws IOException {
        final ServerSocketChannel channel = ServerSocketChannel.open();
        channel.configureBlocking(false);
        channel.socket().bind(localAddress);
        final Server server = new Server(factory, channel);
        channel.register(selector, SelectionKey.OP_ACCEPT, server);
        return server;
    }

    /**
     * No socket is opened here; connections start only when update supplies addresses.
     */
    public Client openClient(Factory factory) {
        return new Client(factory);
    }

    /**
     * Holds the Factory shared by every Conn created under it; Conn is an inner class so each
     * connection reaches its keeper's factory.
     */
    private abstract class Keeper {
        final Factory factory;

        Keeper(Factory factory) {
            this.factory = factory;
        }

        /**
         * Wraps one socket. The key's attachment is this Conn while connecting or attaching, and
         * becomes the Ctx once DoInit runs; Select casts the attachment according to which
         * readiness it handles.
         */
        public class Conn implements Output {
            /**
             * Completing this promise queues DoTerm on innerSeq to close the socket, OnClose on
             * outerSeq to notify Input, and for client connections DoRetry.
             */
            final Promise<Object> onClose = Promises.create();
            final Writer writer = new Writer();
            final SelectionKey key;
            final SocketChannel channel;
            final SocketAddress address;
            /**
             * Set by DoInit on innerSeq and read by OnTimeout, also on innerSeq, to tell whether
             * the connection was taken up in time.
             */
            boolean assigned;

            public Conn(SelectionKey key, SocketChannel channel,
                        SocketAddress address) {
                this.key = key;
                this.channel = channel;
                this.address = address;
                this.onClose.addHandler(new DoTerm(), innerSeq);
            }

            /**
             * Callable from any thread: the message is wrapped in a HeapBuf and the actual
             * queueing and writing happen in DoSend on innerSeq; the wakeup lets that task run
             * promptly.
             */
            @Override
            public void send(Message msg) {
                if (msg.arrayLength() > MESSAGE_LIMIT) {
                    return;
                }

                Buf buf = new Buf.HeapBuf(msg.array(), msg.arrayOffset(),
                        msg.arrayLength());
                innerSeq.execute(writer.new DoSend(buf));
                selector.wakeup();
            }

            @Override
            public void close() {
                // Only the first call wins trySuccess, so repeated close calls wake the selector
                // once and close handlers fire once.
                if (onClose.trySuccess(THE_KEY)) {
                    selector.wakeup();
                }
            }

            /**
             * Runs on outerSeq once a socket is connected or accepted. A factory that throws or
             * returns null rejects the socket, which is then closed. Otherwise DoInit is queued on
             * innerSeq and OnClose is registered on outerSeq, so Input.onClose runs on the same
             * executor as onRecv.
             */
            class DoAttach implements Runnable {
                @Override
                public void run() {
                    Input input;
                    try {
                        input = factory.newConn(address, Conn.this);
                    } catch (Exception ex) {
                        input = null;
                    }
                    if (input == null) {
                        close();
                    } else {
                        final Ctx ctx = new Ctx(input);
                        innerSeq.execute(ctx.new DoInit());
                        onClose.addHandler(ctx.new OnClose(), outerSeq);
                        selector.wakeup();
                    }
                }
            }

            /**
             * Runs on innerSeq; a failure while closing is ignored because the connection is being
             * discarded anyway.
             */
            class DoTerm implements FutureHandler<Object> {
                @Override
                public void onFutureComplete(Try<Object> t) {
                    try {
                        channel.close();
                    } catch (IOException ex) {
                        // ignore
                    }
                }
            }

            /**
             * Outgoing side. buffer stays in read mode between calls, with position..limit holding
             * bytes not yet written; queue holds messages still to be framed; blocked records
             * whether OP_WRITE interest is on.
             */
            class Writer {
                final ByteBuffer buffer = ByteBuffer
                        .allocateDirect(32 * 1024);
                final Queue<Buf> queue = new LinkedList<Buf>();
                boolean blocked = false;

                public Writer() {
                    // no bytes in buffer for read
                    this.buffer.flip();
                }

                /**
                 * Alternates fill and drain. Fill copies queued messages into buffer, prefixing
                 * each new one with its length. Drain writes to the socket; if everything went out
                 * it loops to refill, and if the write was partial it enables OP_WRITE and
                 * returns, leaving the rest for Ctx.doWrite.
                 */
                void process() throws IOException {
                    for (; ; ) {
                        boolean compacted = false;
                        for (; !queue.isEmpty(); ) {

                            Buf next = queue.peek();

                            // check have enough room in buffer to write
                            int remaining =
                                    buffer.limit() - buffer.position();
                            // Free space counts the bytes before position too, since compact
                            // reclaims them. Example: capacity 32768, position 100, limit 300
                            // gives remaining 200 and room 32568.
                            int room = (buffer.capacity() - remaining);
                            if (next.isBegin()) {
                                // A new message needs 5 bytes: the 4-byte length written by putInt
                                // plus at least one payload byte.
                                if (room < 4 + 1) {
                                    break;
                                }
                            } else {
                                if (room == 0) {
                                    break;
                                }
                            }

                            // compact buffer to append data
                            if (!compacted) {
                                // Compact moves unsent bytes to the front and switches to write
                                // mode. It is done at most once per round because the buffer is
                                // then already in write mode, and a second compact would move the
                                // free region instead of the data.
                                buffer.compact();
                                compacted = true;
                            }

                            if (next.isBegin()) {
                                // remains() is read before get, so for a message just starting it
                                // gives the full payload length.
                                buffer.putInt(next.remains());
                            }

                            // read from next
                            next.get(buffer);

                            // A message not yet at its end means get stopped because buffer
                            // filled, so filling stops until some bytes are written.
                            if (next.isEnd()) {
                                queue.remove();
                                continue;
                            } else {
                                // buffer is full
                                break;
                            }
                        }

                        // flip data
                        if (compacted) {
                            // Only a compacted buffer is in write mode; otherwise it is still in
                            // read mode and must not be flipped.
                            buffer.flip();
                        }

                        // check nothing left to write
                        if (buffer.position() == buffer.limit()) {
                            // clear write interest
                            if (blocked) {
                                blocked = false;
                                key.interestOps(SelectionKey.OP_READ);
                            }
                            return;
                        }

                        // write to channel
                        channel.write(buffer);

                        // The non-blocking write took only part of the data; Select calls
                        // Ctx.doWrite when the socket becomes writable, which re-enters process.
                        if (buffer.position() < buffer.limit()) {
                            // not all written - wait until writable
                            if (!blocked) {
                                blocked = true;
                                key.interestOps(
                                        SelectionKey.OP_READ
                                        | SelectionKey.OP_WRITE);
                            }
                            break;
                        }
                    }
                }

                /**
                 * Runs on innerSeq. While blocked it only queues, because the pending OP_WRITE
                 * will drive process; otherwise it writes at once. An I/O error closes the
                 * connection.
                 */
                class DoSend implements Runnable {
                    final Buf buffer;

                    DoSend(Buf buffer) {
                        this.buffer = buffer;
                    }

                    @Override
                    public void run() {
                        queue.offer(buffer);
                        if (blocked) {
                            return;
                        }
                        try {
                            process();
                        } catch (IOException ex) {
                            close();
                        }
                    }
                }
            }

            /**
             * Per-connection state once the factory has supplied an Input. Any IOException from
             * reading or writing, including end of stream, closes the connection.
             */
            class Ctx {
                final Input input;
                final Reader reader = new Reader();

                public Ctx(Input input) {
                    this.input = input;
                }

                void doRead() {
                    try {
                        reader.process();
                    } catch (IOException ex) {
                        close();
                    }
                }

                void doWrite() {
                    try {
                        writer.process();
                    } catch (IOException ex) {
                        close();
                    }
                }

                /**
                 * Incoming side. buffer is kept in read mode, and buf is the message being
                 * assembled, or null between messages.
                 */
                class Reader {
                    final ByteBuffer buffer = ByteBuffer
                            .allocateDirect(32 * 1024);
                    Buf buf;

                    public Reader() {
                        // no bytes in buffer for read
                        this.buffer.flip();
                    }

                    /**
                     * Loops through length headers and payloads until the socket has no more data,
                     * handing each complete message to outerSeq in arrival order. It returns when
                     * a read brings too little for a header or no bytes at all, and throws on end
                     * of stream or a negative length.
                     */
                    void process() throws IOException {
                        for (; ; ) {

                            if (buf == null) {
                                // not enough data in buffer
                                if (buffer.limit()
                                        - buffer.position() < 4) {
                                    // Fewer than 4 unread bytes: compact keeps a partial header at
                                    // the front and the read appends to it.
                                    buffer.compact();
                                    int r = channel.read(buffer);
                                    if (r < 0) {
                                        throw new IOException("eof");
                                    }
                                    buffer.flip();
                                    // After the compact, limit equals the bytes available.
                                    // Example: 2 header bytes were left and the read brought 1, so
                                    // limit is 3 and the loop waits for the next OP_READ.
                                    if (buffer.limit() < 4) {
                                        // length not complete yet - wait
                                        // for more data
                                        return;
                                    }
                                }
                                int len = buffer.getInt();
                                if (len < 0) {
                                    throw new IOException();
                                }

                                // Zero-length frames create no Buf and deliver nothing; the loop
                                // moves straight on to the next header.
                                if (len > MESSAGE_LIMIT) {
                                    buf = new Buf.SkipBuf(len);
                                } else if (len > 0) {
                                    buf = new Buf.HeapBuf(len);
                                } else {
                                    continue;
                                }
                            }

                            // feed buf with data
                            if (buffer.limit() - buffer.position() == 0) {
                                // no data in buffer - fill
                                buffer.clear();
                                // clear is enough before this read because no unread bytes remain
                                // in buffer.
                                int r = channel.read(buffer);
                                if (r < 0) {
                                    throw new IOException("eof");
                                }
                                buffer.flip();
                                // A read of 0 bytes means the socket has nothing more for now; the
                                // next OP_READ resumes filling buf.
                                if (buffer.limit() == 0) {
                                    // message still not complete
                                    // return to read channel;
                                    return;
                                }
                            }

                            // feed buf
                            buf.put(buffer);

                            // check end of message
                            if (buf.isEnd()) {
                                // A null array is not delivered. In every case buf is reset so the
                                // next iteration reads a new header.
                                byte[] result = buf.array();
                                if (result != null) {
                                    OnRecv action = new OnRecv(result);
                                    outerSeq.execute(action);
                                }
                                buf = null;
                            }
                        }
                    }
                }

                /**
                 * Runs on innerSeq. It marks the connection assigned so OnTimeout leaves it open,
                 * swaps the attachment from Conn to Ctx for the read and write branches of Select,
                 * and turns on reading. Accepted keys were registered with no interest, so no
                 * readiness is reported for them before this point.
                 */
                class DoInit implements Runnable {
                    @Override
                    public void run() {
                        assigned = true;
                        key.attach(Ctx.this);
                        key.interestOps(SelectionKey.OP_READ);
                    }
                }

                /**
                 * Runs on outerSeq; exceptions from the handler are swallowed so they do not
                 * escape into that executor.
                 */
                class OnRecv implements Runnable {
                    final byte[] buf;

                    OnRecv(byte[] buf) {
                        this.buf = buf;
                    }

                    @Override
                    public void run() {
                        Message msg = new Message(buf);
                        try {
                            input.onRecv(msg);
                        } catch (Exception ex) {
                        }
                    }
                }

                /**
                 * Notifies Input once, on outerSeq, after onClose completes; exceptions are
                 * swallowed as in OnRecv.
                 */
                class OnClose implements FutureHandler<Object> {
                    @Override
                    public void onFutureComplete(Try<Object> t) {
                        try {
                            input.onClose();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    /**
     * map is read and changed only in UpdateHosts and DoConnect, both of which run on innerSeq.
     * Its insertion order follows the order in which addresses were first added.
     */
    public class Client {
        private final Map<SocketAddress, Entry> map = new LinkedHashMap<>();
        private final Factory factory;

        private Client(Factory factory) {
            this.factory = factory;
        }

        /**
         * The given collection replaces the previous set of addresses: missing ones are dropped
         * and new ones are connected.
         */
        public void update(Collection<? extends SocketAddress> hosts) {
            innerSeq.execute(new UpdateHosts(hosts));
            selector.wakeup();
        }

        private class UpdateHosts implements Runnable {
            final Set<SocketAddress> newSet;

            UpdateHosts(Collection<? extends SocketAddress> newHosts) {
                // The copy drops duplicates, keeps order, and is unaffected by later changes to
                // the caller's collection.
                this.newSet = new LinkedHashSet<SocketAddress>(newHosts);
            }

            @Override
            public void run() {
                // open connectors
                for (SocketAddress address : newSet) {
                    // Existing entries are left alone even while disconnected; their own retry
                    // cycle continues.
                    if (map.containsKey(address)) {
                        continue;
                    }
                    Entry entry = new Entry(address);
                    map.put(address, entry);
                    // The first attempt runs inline, already on innerSeq; later attempts go
                    // through DoRetry.
                    entry.new DoConnect().run();
                }

                // Iterates over a copy of the keys because entries are removed inside the loop.
                for (SocketAddress address : new ArrayList<>(
                        map.keySet())) {
                    if (newSet.contains(address)) {
                        continue;
                    }

                    // remove entry and close conn
                    Entry entry = map.remove(address);
                    if (entry != null) {
                        if (entry.conn != null) {
                            entry.conn.close();
                        }
                    }
                }
            }
        }

        /**
         * One target address. conn is the current connection or null, and latestAttempt is when
         * the last connect started; DoRetry uses it to space attempts.
         */
        class Entry extends Keeper {
            final SocketAddress address;
            Conn conn;
            long latestAttempt;

            Entry(SocketAddress address) {
                super(Client.this.factory);
                this.address = address;
            }

            class DoConnect implements Runnable {
                @Override
                public void run() {
                    conn = null;
                    // The address was dropped by update(), or added back under a new entry, so this
                    // entry makes no further attempts.
                    if (map.get(address) != Entry.this) {
                        return;
                    }

                    latestAttempt = System.currentTimeMillis();
                    try {
                        SocketChannel channel = SocketChannel.open();
                        SelectionKey key;
                        try {
                            channel.configureBlocking(false);
                            channel.socket().setSoLinger(false, 0);
                            // A non-blocking connect usually returns before completing; completion
                            // is reported as OP_CONNECT and finished by finishConnect in Select.
                            channel.connect(address);
                            key = channel.register(selector,
                                    SelectionKey.OP_CONNECT);
                        } catch (IOException ex) {
                            // Closes the channel on setup failure before rethrowing into the retry
                            // path below.
                            channel.close();
                            throw ex;
                        }
                        conn = new Conn(key, channel, address);
                        // The connectable branch of Select reads this attachment to finish the
                        // connect.
                        key.attach(conn);
                        // Any close of this conn, whether from a failed connect, a factory
                        // refusal, a timeout, an I/O error or removal, schedules the next attempt.
                        conn.onClose.addHandler(
                                new DoRetry(), UTWorkers.workers);
                        // After RETRY_PERIOD the Waker moves OnTimeout onto innerSeq, which closes
                        // the conn unless DoInit has run by then.
                        UTScheduler.schedule(UTWorkers.workers,
                                new OnTimeout(conn).new Waker(),
                                RETRY_PERIOD);
                    } catch (IOException ex) {
                        // do retry
                        UTScheduler.schedule(UTWorkers.workers,
                                new DoRetry(), RETRY_PERIOD);
                    }
                }

                /**
                 * Used both as a close handler and as a scheduled task. The delay keeps attempts
                 * at least RETRY_PERIOD apart. Example: an attempt at t=1000 that closes at t=3000
                 * gives delay 5000-2000=3000, so the next attempt comes around t=6000. A close at
                 * t=7000 gives a negative delay and an immediate retry.
                 */
                class DoRetry
                        implements FutureHandler<Object>, Runnable {
                    @Override
                    public void onFutureComplete(Try<Object> t) {
                        // delay retry
                        long delay =
                                RETRY_PERIOD - (System.currentTimeMillis()
                                - latestAttempt);
                        if (delay > 0) {
                            UTScheduler.schedule(UTWorkers.workers, this,
                                    delay);
                        } else {
                            run();
                        }
                    }

                    @Override
                    public void run() {
                        // DoConnect touches map and the selector, so it is sent to innerSeq; the
                        // wakeup lets it run without waiting for socket events.
                        innerSeq.execute(DoConnect.this);
                        selector.wakeup();
                    }
                }
            }

            /**
             * Keeps the conn it was made for rather than entry.conn, so an old timer cannot close
             * a newer connection.
             */
            class OnTimeout implements Runnable {
                final Conn conn;

                OnTimeout(Conn conn) {
                    this.conn = conn;
                }

                @Override
                public void run() {
                    if (conn.assigned) {
                        return;
                    }
                    conn.close();
                }

                class Waker implements Runnable {
                    @Override
                    public void run() {
                        innerSeq.execute(OnTimeout.this);
                        selector.wakeup();
                    }
                }
            }
        }
    }

    /**
     * Keeper for accepted connections; the accept branch of Select reaches the listening channel
     * through key.channel().
     */
    public class Server extends Keeper {
        private final ServerSocketChannel channel;

        private Server(Factory factory, ServerSocketChannel channel) {
            super(factory);
            this.channel = channel;
        }
    }

    /**
     * One pass: block in select, handle each ready key, clear the selected set, and re-queue
     * itself so tasks queued meanwhile on innerSeq run between passes. An IOException from select
     * returns before the try, so no next pass is queued.
     */
    private class Select implements Runnable {
        @Override
        public void run() {
            try {
                selector.select();
            } catch (IOException ex) {
                // stop selecting
                return;
            }
            try {
                Set<SelectionKey> keys = selector.selectedKeys();
                for (SelectionKey key : keys) {
                    // A cancelled key throws from the readiness tests, so validity is rechecked
                    // before each of them.
                    if (!key.isValid()) {
                        continue;
                    }

                    if (key.isReadable()) {
                        // Read and write readiness are handled through the Ctx that DoInit
                        // attached.
                        Keeper.Conn.Ctx ctx = (Keeper.Conn.Ctx) key.attachment();
                        ctx.doRead();
                    }

                    if (!key.isValid()) {
                        continue;
                    }

                    if (key.isWritable()) {
                        Keeper.Conn.Ctx ctx = (Keeper.Conn.Ctx) key.attachment();
                        ctx.doWrite();
                    }

                    if (!key.isValid()) {
                        continue;
                    }

                    if (key.isConnectable()) {
                        Keeper.Conn conn = (Keeper.Conn) key.attachment();
                        boolean success;
                        try {
                            // A false result is treated like a failure and closes the connection.
                            success = conn.channel.finishConnect();
                        } catch (IOException ex) {
                            success = false;
                        }
                        if (success) {
                            // DoAttach calls the user factory, so it runs on outerSeq.
                            outerSeq.execute(conn.new DoAttach());
                        } else {
                            conn.close();
                        }
                    }

                    if (!key.isValid()) {
                        continue;
                    }

                    if (key.isAcceptable()) {
                        Keeper keeper = (Keeper) key.attachment();
                        ServerSocketChannel channel =
                                (ServerSocketChannel) key.channel();
                        // Accepts until accept returns null, so every pending connection is taken
                        // in one pass.
                        for (; ; ) {
                            SocketChannel acceptedChannel;
                            try {
                                acceptedChannel = channel.accept();
                            } catch (IOException ex) {
                                // A failing accept ends this pass; the next select offers it again.
                                break;
                            }
                            if (acceptedChannel == null) {
                                break;
                            }
                            SocketAddress address =
                                    acceptedChannel.socket()
                                            .getRemoteSocketAddress();
                            try {
                                acceptedChannel.configureBlocking(false);
                                acceptedChannel.socket().setSoLinger(false,
                                        0);
                                SelectionKey acceptedKey =
                                        acceptedChannel.register(
                                                selector, 0);
                                Keeper.Conn conn = keeper.new Conn(
                                        acceptedKey,
                                        acceptedChannel, address);
                                outerSeq.execute(conn.new DoAttach());
                            } catch (IOException ex) {
                                try {
                                    acceptedChannel.close();
                                } catch (IOException closeEx) {
                                    // ignore
                                }
                            }
                        }
                    }
                }
                // The selector does not remove handled keys itself; without clearing, the next
                // pass would see them again.
                keys.clear();
            } finally {
                // In finally so the next pass is queued even when a handler throws.
                innerSeq.execute(this);
            }
        }
    }

    /**
     * Runs on innerSeq: closes the selector, which deregisters its keys but does not close their
     * channels, then releases stop. getKillTarget names innerSeq.
     */
    private class Killer implements Runnable, ChainExecutor.KillAction {
        final CountDownLatch latch = new CountDownLatch(1);

        @Override
        public ChainExecutor getKillTarget() {
            return innerSeq;
        }

        @Override
        public void run() {
            try {
                selector.close();
            } catch (IOException ex) {
            } finally {
                // In finally so stop returns even when closing the selector fails.
                latch.countDown();
            }
        }
    }

    /**
     * Called on outerSeq for each connected or accepted socket; returning null or throwing rejects
     * the socket and closes it.
     */
    public interface Factory {
        Input newConn(SocketAddress address, Output output);
    }

    /**
     * Handed to the factory for one connection; send and close may be called from any thread.
     */
    public interface Output {
        void send(Message msg);

        void close();
    }

    /**
     * Callbacks for one connection, invoked on outerSeq: onRecv once per complete message, onClose
     * once after the connection closes.
     */
    public interface Input {
        void onRecv(Message msg);

        void onClose();
    }
}
