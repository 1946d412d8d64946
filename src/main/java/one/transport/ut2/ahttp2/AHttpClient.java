/*
 * Sends an HTTP-style request over a UT2 stream and exposes the reply as an InputStream. Request
 * gathers fields, headers, body and parts, and execute serialises them into one buffer that a new
 * Response writes to its UT2Request. Reads first parse the head from the incoming bytes, keep any
 * body bytes that came with it, then stream the rest, sleeping on a UT2Mon under head and body
 * timeouts. A lock serialises readers, and close wakes a sleeping reader before releasing the
 * native objects.
 */
package one.transport.ut2.ahttp2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import one.transport.ut2.ntv.UT2Cluster;
import one.transport.ut2.ntv.UT2Mon;
import one.transport.ut2.ntv.UT2Request;
import one.transport.ut2.ntv.UT2StreamCfg;
import one.transport.ut2.utils.io.MemoryInputStream;
import one.transport.ut2.utils.io.MemoryOutputStream;
import one.transport.ut2.utils.message.Message;
import one.transport.ut2.utils.message.MessageBuf;
import one.transport.ut2.utils.message.MessageWriter;

public class AHttpClient {
	private static final byte[] EMPTY_BYTES = new byte[0];
	private final UT2Cluster cluster;
	private final UT2StreamCfg streamCfg;
	/**
	 * Milliseconds, one hour by default; the body deadline restarts on each read call.
	 */
	private long headTimeout = TimeUnit.HOURS.toMillis(1);
	private long bodyTimeout = TimeUnit.HOURS.toMillis(1);

	public AHttpClient(UT2Cluster cluster, UT2StreamCfg streamCfg) {
		this.cluster = cluster;
		this.streamCfg = streamCfg;
	}

	public void setHeadTimeout(long headTimeout) {
		this.headTimeout = headTimeout;
	}

	public void setBodyTimeout(long bodyTimeout) {
		this.bodyTimeout = bodyTimeout;
	}

	public Request newRequest() {
		return new Request();
	}

	public class Request {
		private final MessageWriter headerArgs = new MessageWriter();
		private final List<Part> parts = new ArrayList<>();
		private String schema;
		private String host;
		private String method = "GET";
		private String uri;
		private byte[] content = EMPTY_BYTES;

		private Request() {
		}

		public Request setSchema(String schema) {
			this.schema = schema;
			return this;
		}

		public Request setHost(String host) {
			this.host = host;
			return this;
		}

		public Request setMethod(String method) {
			this.method = method;
			return this;
		}

		public Request setUri(String uri) {
			this.uri = uri;
			return this;
		}

		public Request setContent(byte[] bytes) {
			this.content = bytes != null ? bytes : EMPTY_BYTES;
			return this;
		}

		public Request setUrl(String url) {
			// Without "://" the url starts at the host; without a path after the host the uri is "/".
			int schemaEnd = url.indexOf("://");
			int hostStart = schemaEnd < 0 ? 0 : schemaEnd + 3;
			int uriStart = url.indexOf('/', hostStart);
			if (schemaEnd >= 0)
				setSchema(url.substring(0, schemaEnd));
			setHost(url.substring(hostStart, uriStart < 0 ? url.length() : uriStart));
			setUri(uriStart < 0 ? "/" : url.substring(uriStart));
			return this;
		}

		public Request addHeader(String name, String value) {
			headerArgs.putString(name, value);
			return this;
		}

		public Part addPart(String name) {
			Part p = new Part(name);
			parts.add(p);
			return p;
		}

		/**
		 * Layout: length-prefixed head message, length-prefixed body, then per part a MORE_CHUNK
		 * byte, a length-prefixed name and filename message and length-prefixed content, and a
		 * final 0 byte.
		 */
		private byte[] compileRequest() {
			MemoryOutputStream writer = new MemoryOutputStream();
			MessageWriter args = new MessageWriter();
			args.putString(AHttp.SCHEMA, this.schema);
			args.putString(AHttp.HOST, this.host);
			args.putString(AHttp.METHOD, this.method);
			args.putString(AHttp.URI, this.uri);
			headerArgs.writeTo(args);

			writer.writeVUInt(args.size());
			args.writeTo(writer);

			writer.writeVUInt(content.length);
			writer.write(this.content);

			for (Part p : parts) {
				writer.write(AHttp.MORE_CHUNK);

				// The writer is reused per part, so it is cleared first.
				args.reset();
				args.putString(AHttp.PART_NAME, p.name);
				args.putString(AHttp.PART_FILENAME, p.filename);

				writer.writeVUInt(args.size());
				args.writeTo(writer);

				writer.writeVUInt(p.content.length);
				writer.write(p.content);
			}

			writer.write(0);
			return writer.toByteArray();
		}

		public Response execute() {
			Response response = new Response();
			response.execute(compileRequest());
			return response;
		}
	}

	public class Part {
		private final String name;
		private String filename;
		private byte[] content = EMPTY_BYTES;

		private Part(String name) {
			this.name = name;
		}

		public Part setFilename(String filename) {
			this.filename = filename;
			return this;
		}

		public Part setContent(byte[] bytes) {
			this.content = bytes != null ? bytes : EMPTY_BYTES;
			return this;
		}
	}

	public class Response extends InputStream {
		private final UT2Request ut2Request = new UT2Request(cluster, streamCfg);
		private final UT2Mon ut2Mon = new UT2Mon(cluster.getPool());
		private final Lock lock = new ReentrantLock();
		private final AtomicBoolean closed = new AtomicBoolean();
		private Head head;
		/**
		 * Body bytes still to be read from ut2Request, not counting those held in cache.
		 */
		private int bodyRemain;
		/**
		 * Body bytes that arrived together with the head; null once drained or if none came.
		 */
		private MemoryInputStream cache;
		/**
		 * Doubles while the head is incomplete; dropped once it parses.
		 */
		private byte[] headBuf = new byte[128];
		private int headPos = 0;

		private Response() {
			ut2Request.setMon(ut2Mon, 0);
		}

		/**
		 * Returns once bytes are readable; otherwise throws Closed, an error-code exception if the
		 * stream ended, or Timeout.
		 */
		private void waitForData(long maxDelay, long threshold) throws AHttpException {
			UT2Request.Status status = new UT2Request.Status();
			while (true) {
				if (closed.get())
					throw new AHttpException.Closed();

				ut2Request.getStatus(status);
				if (status.bytesAvail > 0)
					break;

				if (status.closed) {
					// No error code means the stream just ended early; CRPT:: codes keep the full
					// code as the message and unknown codes become a plain AHttpException.
					if (status.error == null)
						throw new AHttpException.UnexpectedEndOfStream();
					else if (status.error.equals("NCNT"))
						throw new AHttpException.EmptyCluster();
					else if (status.error.equals("RSET"))
						throw new AHttpException.Reset();
					else if (status.error.equals("NCPR"))
						throw new AHttpException.Insecure();
					else if (status.error.equals("UNSF"))
						throw new AHttpException.Insecure();
					else if (status.error.startsWith("CRPT::"))
						throw new AHttpException.Corrupted(status.error);
					else
						throw new AHttpException("unknown:" + status.error);
				}

				// The wait is the larger of maxDelay minus status.connDelay and the time left
				// until threshold, so Timeout needs both spent: maxDelay 1000, connDelay 200 and
				// 500 ms left give 800 ms.
				long delay = Math.max(maxDelay - status.connDelay, threshold - System.currentTimeMillis());
				if (delay <= 0)
					throw new AHttpException.Timeout();

				ut2Mon.select(delay);
			}
		}

		private byte readByte(long maxDelay, long threshold) throws AHttpException {
			byte[] buf = new byte[1];

			while (true) {
				int k = ut2Request.read(buf, 0, 1);
				if (k == 0) {
					waitForData(maxDelay, threshold);
					continue;
				}
				return buf[0];
			}
		}

		void execute(byte[] req) {
			ut2Request.write(req, 0, req.length);
			ut2Request.execute();
		}

		/**
		 * threshold is fixed once, so headTimeout bounds the whole head wait across all reads.
		 */
		private Head obtainHead() throws AHttpException {
			if (head != null) {
				return head;
			}

			long threshold = System.currentTimeMillis() + headTimeout;
			while (true) {
				if (closed.get())
					throw new AHttpException.Closed();

				if (headPos == headBuf.length)
					headBuf = Arrays.copyOf(headBuf, headBuf.length * 2);

				int k = ut2Request.read(headBuf, headPos, headBuf.length - headPos);
				if (k == 0) {
					waitForData(headTimeout, threshold);
					continue;
				}

				headPos += k;

				// Each pass reparses from byte 0 because the data may end inside either varint or
				// the message; an EOFException from any step means more bytes are needed.
				cache = new MemoryInputStream(headBuf, 0, headPos);
				try {
					int len = cache.readVUInt();
					int off = cache.position();

					int skipped = cache.skipBytes(len);
					if (skipped != len)
						throw new EOFException();

					int bodyLen = cache.readVUInt();
					// Later reads go straight to ut2Request, so the buffer is released.
					headBuf = null;
					head = new Head();
					head.args = new Message(cache.array(), off, len);
					head.bodyLen = bodyLen;

					// Bytes past the head are body and the cache is cut to bodyLen: 57 leftover
					// bytes with bodyLen 30 leave a 30-byte cache and bodyRemain 0; with bodyLen
					// 500 all 57 stay and bodyRemain is 443.
					if (cache.available() > bodyLen)
						cache = new MemoryInputStream(cache.array(), cache.position(), bodyLen);

					bodyRemain = bodyLen - cache.available();

					if (cache.available() == 0)
						cache = null;

					return head;
				} catch (EOFException e) {
					// head not complete yet, read more
				} catch (IOException e) {
					throw new AHttpException.Corrupted(e);
				}
			}
		}

		/**
		 * tryLock means a call made while another read or close holds the lock fails with Closed
		 * instead of waiting.
		 */
		public Head head() throws AHttpException {
			if (!lock.tryLock())
				throw new AHttpException.Closed();
			try {
				return obtainHead();
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Serves cached body bytes first, then one byte at a time from ut2Request with a fresh
		 * bodyTimeout per call; returns -1 once bodyRemain reaches 0.
		 */
		@Override
		public int read() throws AHttpException {
			if (!lock.tryLock())
				throw new AHttpException.Closed();

			try {
				obtainHead();

				if (cache != null) {
					int i = cache.read();
					if (i != -1)
						return i;
					cache = null;
				}

				if (bodyRemain == 0)
					return -1;

				// Masking with 0xff maps the byte to 0..255, keeping -1 for end of body.
				int ch = 0xff & readByte(bodyTimeout, System.currentTimeMillis() + bodyTimeout);
				bodyRemain--;
				return ch;
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Returns only cached bytes while the cache has any, without topping up from the stream;
		 * otherwise reads at most bodyRemain bytes, so bytes after the body are never consumed.
		 */
		@Override
		public int read(byte[] buf, int off, int len) throws AHttpException {
			if (len < 0)
				throw new IllegalArgumentException();

			if (!lock.tryLock())
				throw new AHttpException.Closed();

			try {
				obtainHead();

				if (cache != null) {
					int i = cache.read(buf, off, len);
					if (i != -1)
						return i;
					cache = null;
				}

				if (bodyRemain == 0)
					return -1;

				if (len > bodyRemain)
					len = bodyRemain;

				if (len == 0)
					return 0;

				long threshold = System.currentTimeMillis() + bodyTimeout;
				while (true) {
					int k = ut2Request.read(buf, off, len);
					if (k > 0) {
						bodyRemain -= k;
						return k;
					}
					waitForData(bodyTimeout, threshold);
				}
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void close() {
			// Only the first close does the work; wake frees a reader blocked in select so it sees
			// closed and releases the lock, which lock() then waits for before the native objects
			// are closed.
			if (closed.getAndSet(true))
				return;

			ut2Mon.wake();

			lock.lock();
			try {
				ut2Request.close();
				ut2Mon.close();
			} finally {
				lock.unlock();
			}
		}

		public class Head {
			Message args;
			int bodyLen;

			public int getCode() {
				MessageBuf arg = args.find(AHttp.CODE);
				if (arg == null)
					return 0;
				return arg.asInt(0);
			}

			public String getReason() {
				MessageBuf arg = args.find(AHttp.STATUS);
				if (arg == null)
					return "";
				return arg.asString();
			}

			public int getBodyLength() {
				return bodyLen;
			}

			public List<AHttpHeader> getHeaders() {
				List<AHttpHeader> ret = new ArrayList<>();
				List<MessageBuf> keys = args.keys();
				List<MessageBuf> vals = args.vals();
				// keys and vals are parallel lists; reserved keys starting with # are skipped.
				for (int i = 0; i < keys.size(); i++) {
					String key = keys.get(i).asString();
					if (key.startsWith("#"))
						continue;
					String val = vals.get(i).asString();
					AHttpHeader header = new AHttpHeader(key, val);
					ret.add(header);
				}
				return ret;
			}
		}
	}
}
