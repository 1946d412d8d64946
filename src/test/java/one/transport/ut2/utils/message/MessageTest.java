/*
 * Tests the key/value message format. MessageWriter builds entries, Message finds and verifies
 * them, and MessageReader reads typed values, falling back to defaults on a mismatch. MessageUtils
 * merges, filters, validates and counts entries. Any malformed or cut buffer must give empty
 * results rather than partial ones or an endless loop.
 */
package one.transport.ut2.utils.message;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class MessageTest {

	private static MessageBuf b(String s) {
		return new MessageBuf(s);
	}

	private static byte[] cut(byte[] a, int n) {
		return Arrays.copyOf(a, a.length - n);
	}

	@Test
	void writerBuildsMessageFindsAndVerifies() {
		// A null string value adds no entry, which is why "null" is missing from keys() below.
		Message m = new MessageWriter().putString("s", "знач").putInt(b("i"), 0x01020304).putLong(b("l"), -2L)
				.putBool(b("b"), true).put(b("n"), new MessageWriter().putString("x", "y")).putString("null", null)
				.putString(b("k"), "x").putString("x", "v").build();
		assertTrue(m.verify());
		assertEquals("знач", m.find(b("s")).asString());
		assertEquals(0x01020304, m.find(b("i")).asInt(0));
		assertEquals(-2L, m.find(b("l")).asLong(0));
		assertTrue(m.find(b("b")).asBool(false));
		assertEquals("y", new Message(m.find(b("n")).getBytes()).find(b("x")).asString());
		// "x" first appears as the value of "k", so finding it as a key must skip that value.
		assertEquals("v", m.find(b("x")).asString(), "values are never matched as keys");
		assertNull(m.find(b("null")));
		assertSame(MessageBuf.EMPTY, m.findOrEmpty(b("none")));
		// A value that does not decode as an int returns the given default.
		assertEquals(7, m.find(b("s")).asInt(7));
		assertEquals(Arrays.asList(b("s"), b("i"), b("l"), b("b"), b("n"), b("k"), b("x")), m.keys());
		assertEquals(b("v"), m.vals().get(6));

		byte[] bytes = m.getBytes();
		// Dropping the last byte makes every lookup empty rather than returning the entries read
		// before the cut.
		Message truncated = new Message(cut(bytes, 1));
		assertFalse(truncated.verify());
		assertNull(truncated.find(b("x")));
		assertEquals(Collections.emptyList(), truncated.keys());
		assertEquals(Collections.emptyList(), truncated.vals());
		// The first two bytes hold one short key with no value, so the pair count is odd and
		// invalid.
		Message oddCount = new Message(Arrays.copyOf(bytes, 2));
		assertFalse(oddCount.verify());
		assertEquals(Collections.emptyList(), oddCount.keys());
		assertTrue(Message.EMPTY.verify());

		// The value's length decodes to -5, then to 0x7FFFFFF0: both are malformed, not a step back.
		byte[] negative = {1, 'k', (byte) 0xFB, -1, -1, -1, 0x0F};
		// The preemptive timeout fails the test instead of hanging it if any parser loops on the
		// bad length.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			assertFalse(new Message(negative).verify());
			assertNull(new Message(negative).find(b("x")));
			assertEquals(Collections.emptyList(), new Message(negative).vals());
			assertFalse(MessageUtils.isValid(negative, 0, negative.length));
			assertEquals(0, MessageUtils.override(negative, 0, negative.length).length);
			assertEquals(0, MessageUtils.retainPrefix("k", negative, 0, negative.length).length);
			assertSame(MessageReader.EMPTY, MessageReader.parse(negative));
		});
		// The groups 0x70, 0x7F, 0x7F, 0x7F and 0x07 make 0x7FFFFFF0, far more than the bytes that
		// remain.
		assertFalse(new Message(new byte[]{1, 'k', (byte) 0xF0, -1, -1, -1, 0x07}).verify());
	}

	@Test
	void readerTypedValuesAndDefaults() {
		MessageWriter w = new MessageWriter().putByte("by", (byte) -3).putShort("sh", (short) -2).putInt("in", -1)
				.putLong("lo", Long.MIN_VALUE).putBool("bo", true).putLongs("ls", 1L, -1L)
				.putStrings("ss", Arrays.asList("a", null, "бв")).putString("st", "str")
				.put("m", new MessageWriter().putInt("x", 5)).put("e", new byte[0]).putString("st", "second");
		MessageReader r = MessageReader.parse(w.toByteArray());
		// The two "st" entries count separately, so the eleven puts give eleven entries.
		assertEquals(11, r.size());
		assertEquals(-3, r.getByte("by", (byte) 0));
		assertEquals(-2, r.getShort("sh", (short) 0));
		assertEquals(-1, r.getInt("in", 0));
		assertEquals(Long.MIN_VALUE, r.getLong("lo", 0));
		assertTrue(r.getBool("bo", false));
		assertArrayEquals(new long[]{1L, -1L}, r.getLongs("ls"));
		// The null element in the list is not returned.
		assertArrayEquals(new String[]{"a", "бв"}, r.getStrings("ss"));
		assertEquals("str", r.getString("st"), "first of repeated keys wins");
		assertEquals(5, r.getMessage("m").getInt("x", 0));

		// Reading an entry of the wrong size, such as the two-byte "sh" as an int, gives the
		// default.
		assertEquals(9, r.getInt("sh", 9));
		assertEquals(9, r.getLong("in", 9));
		assertEquals(9, r.getShort("in", (short) 9));
		assertEquals(9, r.getByte("sh", (byte) 9));
		assertTrue(r.getBool("in", true));
		assertEquals(0, r.getLongs("in").length);
		assertEquals(0, r.getLongs("e").length);
		assertEquals(0, r.getStrings("e").length);
		// The four bytes of "in" do not hold complete length-prefixed strings, so no strings are
		// returned.
		assertEquals(0, r.getStrings("in").length, "a cut inner string gives no strings");
		assertEquals(7, r.getInt("none", 7));
		assertNull(r.getString("none"));
		assertNull(r.getBytes("none"));
		assertNull(r.getMessage("none"));
		// A string value read as a message gives an empty reader, not null.
		assertEquals(0, r.getMessage("st").size());

		byte[] bytes = w.toByteArray();
		// A cut buffer, a range ending inside an entry, and a lone continuation byte all give the
		// shared EMPTY instance.
		assertSame(MessageReader.EMPTY, MessageReader.parse(cut(bytes, 1)));
		assertSame(MessageReader.EMPTY, MessageReader.parse(bytes, 0, 3));
		assertSame(MessageReader.EMPTY, MessageReader.parse(new byte[]{(byte) 0x80}));
	}

	@Test
	void overrideKeepsLaterValueAndSortsKeys() {
		byte[] base = new MessageWriter().putString("d", "1").putString("ab", "1").putString("b", "1")
				.putString("a", "1").toByteArray();
		byte[] delta = new MessageWriter().putString("b", "2").putString("c", "2").putString("a", "2")
				.putString("b", "3").toByteArray();
		// Keys come out sorted by bytes, so "ab" sorts between "a" and "b". The last value wins
		// even within delta, so b is 3, not 2.
		Message m = new Message(MessageUtils.override(base, delta));
		assertEquals(Arrays.asList(b("a"), b("ab"), b("b"), b("c"), b("d")), m.keys());
		assertEquals(Arrays.asList(b("2"), b("1"), b("3"), b("2"), b("1")), m.vals());
		// unify of the same two buffers must give the same bytes as override.
		assertArrayEquals(m.getBytes(), MessageUtils.unify(base, delta));
		assertEquals(m, MessageUtils.unify(new Message(base), new Message(delta)));
		// A malformed input makes the whole merge empty, not a partial merge.
		assertEquals(0, MessageUtils.override(cut(base, 1), delta).length);
		assertEquals(0, MessageUtils.unify(Arrays.copyOf(base, 2)).length);
	}

	@Test
	void retainPrefixAndValidate() {
		byte[] buf = new MessageWriter().putString("p.a", "1").putString("q.b", "2").putString("p", "3")
				.putLong("p.c", 4L).toByteArray();
		// "p" alone is shorter than the prefix and "q.b" does not match, so only "p.a" and "p.c"
		// remain, the long keeping its type.
		Message kept = new Message(MessageUtils.retainPrefix("p.", buf, 0, buf.length));
		assertEquals(Arrays.asList(b("p.a"), b("p.c")), kept.keys());
		assertEquals(4L, kept.find(b("p.c")).asLong(0));
		assertEquals(0, MessageUtils.retainPrefix("z", buf, 0, buf.length).length);
		assertEquals(0, MessageUtils.retainPrefix("p.", buf, 0, buf.length - 1).length);
		assertEquals(4L, MessageUtils.getLong(buf, 0, buf.length, "p.c", 0));

		assertTrue(MessageUtils.isValid(buf, 0, buf.length));
		assertTrue(MessageUtils.isValid(buf, 0, 0));
		assertFalse(MessageUtils.isValid(buf, 0, buf.length - 1));
		// The first four bytes hold the key "p.a" without its value, so the range is invalid.
		assertFalse(MessageUtils.isValid(buf, 0, 4));
		// Keys and values are counted separately, so four pairs give 8, and -1 marks a range that
		// ends inside an entry.
		assertEquals(8, MessageUtils.countEntries(buf, 0, buf.length));
		assertEquals(-1, MessageUtils.countEntries(buf, 0, 3));
		// A negative length throws IllegalArgumentException, while an offset of 1 with the full
		// length runs past the array.
		assertThrows(IllegalArgumentException.class, () -> MessageUtils.isValid(buf, 0, -1));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> MessageUtils.isValid(buf, 1, buf.length));
	}
}
