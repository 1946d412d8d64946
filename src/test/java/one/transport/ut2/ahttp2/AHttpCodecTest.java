/*
 * Checks the AHttp binary format end to end. A request laid out by hand must parse into the
 * schema, host, method, URI, extra headers, body and one named part. A response built with
 * AHttpResponse must read back as a head part followed by an empty message. Every cut or altered
 * request must fail with IOException. Both tests build their input with request(), which lays out
 * each block with block().
 */
package one.transport.ut2.ahttp2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import one.transport.ut2.utils.io.MemoryInputStream;
import one.transport.ut2.utils.io.MemoryOutputStream;
import one.transport.ut2.utils.message.MessageBuf;
import one.transport.ut2.utils.message.MessageWriter;

class AHttpCodecTest {

	/**
	 * Each block is a varint length, then the MessageWriter bytes, then a varint content length,
	 * then the content bytes in the platform default charset.
	 */
	private static void block(MemoryOutputStream out, MessageWriter args, String content) {
		out.writeVUInt(args.size());
		args.writeTo(out);
		byte[] bytes = content.getBytes();
		out.writeVUInt(bytes.length);
		out.write(bytes);
	}

	/** Lays out a request as AHttpClient.Request.compileRequest does. */
	static byte[] request() {
		MemoryOutputStream out = new MemoryOutputStream();
		MessageWriter args = new MessageWriter().putString(AHttp.SCHEMA, "https").putString(AHttp.HOST, "h.one")
				.putString(AHttp.METHOD, "POST").putString(AHttp.URI, "/p?q=1");
		// These headers come after the four fixed keys; the Cyrillic value checks that non-ASCII
		// header values come back intact.
		args.putString("X-A", "1").putString("X-B", "два");
		block(out, args, "body");
		// The MORE_CHUNK byte makes the next block a part, and the trailing 0 ends the request, so
		// getParts() yields exactly one part.
		out.write(AHttp.MORE_CHUNK);
		block(out, new MessageWriter().putString(AHttp.PART_NAME, "f").putString(AHttp.PART_FILENAME, "a.txt"), "file");
		out.write(0);
		return out.toByteArray();
	}

	private static String text(DataBlock b) {
		return new String(b.data, b.dataOffset, b.dataLength);
	}

	@Test
	void requestParsesAndResponseReadsBack() throws Exception {
		AHttpRequest req = new AHttpRequest(request());
		assertEquals("https", req.getSchema());
		assertEquals("h.one", req.getHost());
		assertEquals("POST", req.getMethod());
		assertEquals("/p?q=1", req.getUri());
		StringBuilder headers = new StringBuilder();
		for (AHttpHeader h : req.getHeaders())
			headers.append(h.getName()).append('=').append(h.getValue()).append(';');
		assertEquals("X-A=1;X-B=два;", headers.toString());
		// A header that is absent gives an empty string, not null.
		assertEquals("", req.getHeaderValue("X-C"));
		assertEquals("body", text(req.getDataBlock()));
		AHttpRequest.Part part = req.getParts().iterator().next();
		assertEquals(1, req.getParts().size());
		assertEquals("f", part.getName());
		assertEquals("a.txt", part.getFilename());
		assertEquals("file", text(part.getDataBlock()));

		AHttpResponse resp = new AHttpResponse();
		resp.setCode(404);
		resp.setStatusLine("Not Found");
		resp.addHeader("h", "v");
		resp.setContent(new byte[]{1, 2, 3});
		byte[] bytes = resp.toByteArray();
		MemoryInputStream in = new MemoryInputStream(bytes, 0, bytes.length);
		AHttpPart head = new AHttpPart(in);
		// The head stores the code and status as message entries, and keys() lists them before the
		// added header in the order they were set.
		assertEquals(404, head.head.find(AHttp.CODE).asInt(0));
		assertEquals("Not Found", head.head.find(AHttp.STATUS).asString());
		assertEquals(Arrays.asList(AHttp.CODE, AHttp.STATUS, new MessageBuf("h")), head.head.keys());
		assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(head.body.buf, head.body.bufOff, head.body.bufOff + head.body.bufLen));
		// After the head part, the rest of the stream parses as a message with no parts, and it
		// must use up every remaining byte.
		assertTrue(new AHttpMsg(in).getParts().isEmpty());
		assertEquals(0, in.available());
	}

	@Test
	void truncatedOrCorruptedInputThrows() {
		byte[] req = request();
		// Every strict prefix, down to the empty array, must be rejected rather than parsed as a
		// shorter request.
		for (int len = 0; len < req.length; len++) {
			byte[] cut = Arrays.copyOf(req, len);
			assertThrows(IOException.class, () -> new AHttpRequest(cut));
		}
		byte[] corrupt = req.clone();
		// Changing the second byte must be reported with the message "corrupted" rather than as a
		// plain read past the end.
		corrupt[1]++;
		assertEquals("corrupted", assertThrows(IOException.class, () -> new AHttpRequest(corrupt)).getMessage());
		byte[] resp = new AHttpResponse().toByteArray();
		// Dropping the last two bytes of an empty response ends the stream inside the head part,
		// which must surface as EOFException in particular.
		assertThrows(EOFException.class, () -> new AHttpPart(new MemoryInputStream(resp, 0, resp.length - 2)));
	}
}
