/*
 * Parses a serialised request from one byte array: a primary part holding the reserved arguments,
 * headers and body, then secondary parts each preceded by a MORE_CHUNK flag byte, until a byte
 * without that bit. Parts record offsets into the shared buffer rather than copying bodies, and
 * the getters read reserved keys from the primary part's message.
 */
package one.transport.ut2.ahttp2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import one.transport.ut2.utils.io.MemoryInputStream;
import one.transport.ut2.utils.message.Message;
import one.transport.ut2.utils.message.MessageBuf;
import one.transport.ut2.utils2.Varint;

public class AHttpRequest {
	private final byte[] buffer;
	private final PrimaryPart primaryPart;
	private final List<Part> secondaryParts = new ArrayList<>();

	public AHttpRequest(byte[] buffer) throws Exception {
		this.buffer = buffer;

		MemoryInputStream stream = new MemoryInputStream(buffer, 0, buffer.length);

		primaryPart = new PrimaryPart(stream);

		while (true) {
			int flag = 0xff & stream.readByte();
			if ((flag & AHttp.MORE_CHUNK) == 0)
				break;

			Part part = new Part(stream);
			secondaryParts.add(part);
		}
	}

	public String getSchema() {
		return primaryPart.args.findOrEmpty(AHttp.SCHEMA).asString();
	}

	public String getHost() {
		return primaryPart.args.findOrEmpty(AHttp.HOST).asString();
	}

	public String getMethod() {
		return primaryPart.args.findOrEmpty(AHttp.METHOD).asString();
	}

	public String getUri() {
		return primaryPart.args.findOrEmpty(AHttp.URI).asString();
	}

	/**
	 * Keys and values are parallel lists; keys starting with # are reserved and left out.
	 */
	public Iterable<AHttpHeader> getHeaders() {
		List<AHttpHeader> list = new ArrayList<>();
		Message args = primaryPart.args;
		List<MessageBuf> keys = args.keys();
		List<MessageBuf> vals = args.vals();
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i).asString();
			if (key.startsWith("#"))
				continue;
			String value = vals.get(i).asString();
			AHttpHeader header = new AHttpHeader(key, value);
			list.add(header);
		}
		return list;
	}

	/**
	 * Looks up any argument by name, reserved ones included.
	 */
	public String getHeaderValue(String name) {
		return primaryPart.args.findOrEmpty(new MessageBuf(name)).asString();
	}

	public Collection<Part> getParts() {
		return Collections.unmodifiableCollection(secondaryParts);
	}

	public DataBlock getDataBlock() {
		return primaryPart.getDataBlock();
	}

	/**
	 * Builds the message over the bytes actually skipped, so truncated input yields a shorter
	 * message; one that fails verify raises IOException.
	 */
	private Message getArgs(MemoryInputStream stream) throws IOException {
		int length = Varint.readUInt(stream);
		int offset = stream.position();
		Message ret = new Message(buffer, offset, stream.skipBytes(length));
		if (ret.verify())
			return ret;
		throw new IOException("corrupted");
	}

	/**
	 * Inner classes so each part shares the outer buffer; offset and length locate the body in it.
	 */
	public class AbstractPart {
		final Message args;
		final int offset;
		final int length;

		private AbstractPart(MemoryInputStream stream) throws IOException {
			this.args = getArgs(stream);
			int bodyLength = Varint.readUInt(stream);
			offset = stream.position();
			// length is the count skipBytes actually skipped, which is below bodyLength if the
			// input ends early.
			length = stream.skipBytes(bodyLength);
		}

		public DataBlock getDataBlock() {
			DataBlock dataBlock = new DataBlock();
			dataBlock.data = buffer;
			dataBlock.dataOffset = offset;
			dataBlock.dataLength = length;
			return dataBlock;
		}
	}

	public class PrimaryPart extends AbstractPart {
		private PrimaryPart(MemoryInputStream stream) throws IOException {
			super(stream);
		}
	}

	public class Part extends AbstractPart {
		private Part(MemoryInputStream stream) throws IOException {
			super(stream);
		}

		public String getName() {
			return args.findOrEmpty(AHttp.PART_NAME).asString();
		}

		public String getFilename() {
			return args.findOrEmpty(AHttp.PART_FILENAME).asString();
		}
	}
}
