/*
 * Exercises MessageCluster and MessageChannel over loopback TCP. Peer is the connection factory
 * handed to a cluster; it pushes each connection's Output, every received message and every close
 * into blocking queues, which the tests poll with timeouts to wait on the cluster's worker
 * threads. The first test drives two clusters through connect, echo, reconnect, address-list
 * changes and stop. The second sends hand-built length-prefixed frames from a plain socket. The
 * third drives two MessageChannels directly on one selector with small socket buffers.
 */
package one.transport.ut2.utils.message.channel;

import static java.nio.channels.SelectionKey.OP_READ;
import static java.nio.channels.SelectionKey.OP_WRITE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import one.transport.ut2.UTWorkers;
import one.transport.ut2.utils.concurrency.ChainExecutorBuilder;
import one.transport.ut2.utils.message.Message;
import one.transport.ut2.utils.message.MessageBuf;
import one.transport.ut2.utils.message.MessageReader;
import one.transport.ut2.utils.message.MessageWriter;

class MessageClusterTest {
	/**
	 * Key under which ask stores the question and reads the echoed answer.
	 */
	private static final MessageBuf Q = new MessageBuf("q");

	/** Records connections, messages and closes; when echo is set, answers each message with it. */
	private static final class Peer implements MessageCluster.Factory {
		final BlockingQueue<MessageCluster.Output> conns = new LinkedBlockingQueue<>();
		final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
		/**
		 * Holds the Output of each closed connection, so a test can check with assertSame which
		 * connection ended.
		 */
		final BlockingQueue<Object> closed = new LinkedBlockingQueue<>();
		final boolean echo;

		Peer(boolean echo) {
			this.echo = echo;
		}

		public MessageCluster.Input newConn(SocketAddress address, MessageCluster.Output output) {
			conns.add(output);
			return new MessageCluster.Input() {
				public void onRecv(Message msg) {
					received.add(msg);
					// The server-side Peer is built with echo set, so ask receives its own message
					// back on the same connection.
					if (echo)
						output.send(msg);
				}

				public void onClose() {
					closed.add(output);
				}
			};
		}
	}

	private static MessageCluster cluster() throws IOException {
		return new MessageCluster(ChainExecutorBuilder.create(UTWorkers.workers));
	}

	private static InetSocketAddress freeAddress() throws IOException {
		// Port 0 makes the OS choose a free port; the socket closes on return, leaving the port
		// for openServer.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return new InetSocketAddress("127.0.0.1", s.getLocalPort());
		}
	}

	/**
	 * Waits up to 5 s for the next message on the client queue and expects the echo to carry the
	 * same string under Q.
	 */
	private static String ask(Peer client, MessageCluster.Output out, String q) throws InterruptedException {
		out.send(new MessageWriter().putString(Q, q).build());
		Message reply = client.received.poll(5, SECONDS);
		assertNotNull(reply, "no answer to " + q);
		return reply.find(Q).asString();
	}

	@Test
	void clientTalksToServerReconnectsAndStopEndsCluster() throws Exception {
		InetSocketAddress address = freeAddress();
		MessageCluster serverSide = cluster();
		MessageCluster clientSide = cluster();
		Peer server = new Peer(true);
		Peer client = new Peer(false);
		serverSide.openServer(address, server);
		serverSide.start();
		clientSide.start();
		MessageCluster.Client c = clientSide.openClient(client);
		// The same address is listed twice; the empty conns check further down shows this still
		// yields one connection.
		c.update(Arrays.asList(address, address));

		MessageCluster.Output out = client.conns.poll(5, SECONDS);
		assertNotNull(out);
		assertEquals("1", ask(client, out, "1"));
		// The server closes its side of the first connection, which the client must see as
		// onClose.
		server.conns.poll(5, SECONDS).close();
		assertNotNull(client.closed.poll(5, SECONDS));

		// Longer wait, since a new connection is opened only after a retry period.
		MessageCluster.Output again = client.conns.poll(10, SECONDS);
		assertNotNull(again, "the client reconnects after the retry period");
		assertEquals("2", ask(client, again, "2"));
		assertTrue(client.conns.isEmpty());
		// Drains the server's record of the second connection so later polls see only new ones.
		assertNotNull(server.conns.poll(5, SECONDS));

		// An empty list drops the live connection, reported as the closed entry matching again.
		c.update(Collections.<SocketAddress>emptyList());
		assertSame(again, client.closed.poll(5, SECONDS));
		// Two server closes are expected: the first connection closed above and the one just
		// dropped.
		assertNotNull(server.closed.poll(5, SECONDS));
		assertNotNull(server.closed.poll(5, SECONDS));
		c.update(Collections.singletonList(address));
		assertNotNull(client.conns.poll(5, SECONDS), "a host added back connects at once");
		// The 7 s wait spans a retry period, so a reconnect from the removed entry would show up
		// here.
		assertNull(client.conns.poll(7, SECONDS), "the removed entry's retry opens no second connection");
		assertNotNull(server.conns.poll(5, SECONDS));

		assertTimeoutPreemptively(Duration.ofSeconds(3), () -> {
			serverSide.stop();
			clientSide.stop();
		});
		// Whether this late connect succeeds or fails does not matter; the 200 ms sleep gives any
		// accept time to reach the factory.
		try (Socket late = new Socket()) {
			late.connect(address, 500);
		} catch (IOException ignored) {
		}
		Thread.sleep(200);
		assertTrue(server.conns.isEmpty(), "a stopped cluster accepts nothing");
	}

	private static void frame(DataOutputStream out, byte[] body) throws IOException {
		out.writeInt(body.length);
		out.write(body);
	}

	@Test
	void serverReadsSplitEmptyAndOversizedFrames() throws Exception {
		InetSocketAddress address = freeAddress();
		MessageCluster serverSide = cluster();
		Peer server = new Peer(true);
		serverSide.openServer(address, server);
		serverSide.start();
		try (Socket raw = new Socket(address.getAddress(), address.getPort())) {
			raw.setSoTimeout(5000);
			DataOutputStream out = new DataOutputStream(raw.getOutputStream());
			DataInputStream in = new DataInputStream(raw.getInputStream());
			byte[] large = new byte[100_000];
			large[99_999] = 7;
			// Each frame is a 4-byte big-endian length then the body. The empty frame and the one
			// of 1 MiB plus one byte are not echoed, as the reads below and the final received
			// count of 2 show.
			frame(out, new byte[0]);
			frame(out, new byte[(1 << 20) + 1]);
			// Header for 3 bytes with only 'a' after it; the rest arrives 50 ms later, so the
			// server must join a frame split across reads.
			out.write(new byte[]{0, 0, 0, 3, 'a'});
			out.flush();
			Thread.sleep(50);
			out.write(new byte[]{'b', 'c'});
			frame(out, large);
			out.flush();

			assertEquals(3, in.readInt());
			byte[] abc = new byte[3];
			in.readFully(abc);
			assertEquals("abc", new String(abc));
			assertEquals(large.length, in.readInt());
			byte[] echoed = new byte[large.length];
			in.readFully(echoed);
			assertArrayEquals(large, echoed);

			// A negative length makes the server close the connection, seen here as EOF from
			// in.read.
			out.writeInt(-1);
			out.flush();
			assertNotNull(server.closed.poll(5, SECONDS), "a negative length closes the connection");
			assertEquals(-1, in.read());
			assertEquals(2, server.received.size());
		} finally {
			serverSide.stop();
		}
	}

	@Test
	void channelFramesMessagesAndSkipsOversizedChunks() throws Exception {
		try (ServerSocketChannel ss = ServerSocketChannel.open(); Selector sel = Selector.open()) {
			// Small buffers keep the large message from being written in one call, leaving a chunk
			// partly written.
			ss.socket().setReceiveBufferSize(4096);
			ss.bind(new InetSocketAddress("127.0.0.1", 0));
			SocketChannel a = SocketChannel.open();
			a.socket().setSendBufferSize(4096);
			a.connect(ss.getLocalAddress());
			SocketChannel b = ss.accept();
			a.configureBlocking(false);
			b.configureBlocking(false);
			SelectionKey ka = a.register(sel, OP_READ);
			MessageChannel ca = new MessageChannel(ka);
			MessageChannel cb = new MessageChannel(b.register(sel, OP_READ));

			ca.push(new MessageWriter().putString("k", "1"));
			ca.push(new MessageWriter());
			// Twice the maximum chunk length plus 10: the reader skips this message, so only three
			// results arrive.
			ca.push(new MessageWriter().put("big", new byte[MessageChannel.MAX_CHUNK_LENGTH * 2 + 10]));
			ca.push(new MessageWriter().putString("k", "2"));
			assertEquals(4, ca.getQueueLength());
			ca.writeChannel();
			assertEquals(OP_WRITE, ka.interestOps() & OP_WRITE, "a partly written chunk waits for OP_WRITE");

			List<String> got = new ArrayList<>();
			long deadline = System.nanoTime() + SECONDS.toNanos(5);
			// Flushes the writer whenever OP_WRITE is set and polls the reader, which returns null
			// until a whole message is in; the empty message yields null for "k".
			while (got.size() < 3 && System.nanoTime() < deadline) {
				if ((ka.interestOps() & OP_WRITE) != 0)
					ca.writeChannel();
				MessageReader r = cb.readChannel();
				if (r != null)
					got.add(r.getString("k"));
			}
			assertEquals(Arrays.asList("1", null, "2"), got);
			assertEquals(0, ca.getQueueLength());
			assertEquals(0, ka.interestOps() & OP_WRITE);
			assertNull(cb.readChannel());

			// Two bytes of a length prefix are not a full header, so nothing is returned.
			a.write(ByteBuffer.wrap(new byte[]{0, 0}));
			assertNull(cb.readChannel());
			ca.close();
			// Once ca is closed, reading cb reaches end of stream and throws; the loop is bounded
			// by the earlier deadline.
			assertThrows(IOException.class, () -> {
				while (System.nanoTime() < deadline)
					cb.readChannel();
			});
			cb.close();
		}
	}
}
