/*
 * Reads one part: a length-prefixed head message followed by a length-prefixed body.
 */
package one.transport.ut2.ahttp2;

import java.io.EOFException;
import java.io.IOException;

import one.transport.ut2.utils.io.MemoryInputStream;
import one.transport.ut2.utils.message.Message;

public class AHttpPart {
	protected final Message head;
	protected final AHttpBuf body;

	public AHttpPart(MemoryInputStream input) throws IOException {
		head = readHead(input);
		body = new AHttpBuf(input);

		// verify runs after the body is read, so the stream is past the whole part even when an
		// invalid head throws IOException.
		if (!head.verify())
			throw new IOException();
	}

	private static Message readHead(MemoryInputStream input) throws IOException {
		int len = input.readVUInt();
		int off = input.position();

		int skipped = input.skipBytes(len);
		if (skipped != len)
			throw new EOFException();

		return new Message(input.array(), off, len);
	}
}
