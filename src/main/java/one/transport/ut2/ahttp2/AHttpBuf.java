/*
 * Reads one length-prefixed body from a stream: records the stream's array, the offset after the
 * varint length and the length, then skips past those bytes, throwing EOFException if fewer
 * remain.
 */
package one.transport.ut2.ahttp2;

import java.io.EOFException;
import java.io.IOException;

import one.transport.ut2.utils.io.MemoryInputStream;

public class AHttpBuf {
	public final byte[] buf;
	public final int bufOff;
	public final int bufLen;

	public AHttpBuf(MemoryInputStream input) throws IOException {
		buf = input.array();
		bufLen = input.readVUInt();
		bufOff = input.position();

		int skipped = input.skipBytes(bufLen);
		if (skipped != bufLen)
			throw new EOFException();
	}
}
