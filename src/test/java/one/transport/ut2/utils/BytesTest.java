/*
 * Tests the byte-level helpers. MemoryOutputStream and MemoryInputStream must round-trip
 * fixed-size values, gaps, raw bytes and varints. Varint must agree with the streams on layout and
 * length. Utf8 encodes NUL without zero bytes and drops cut sequences. The test also covers
 * ByteUtils, StringUtils and the ranges of RandomUtils.
 */
package one.transport.ut2.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import one.transport.ut2.utils.io.MemoryInputStream;
import one.transport.ut2.utils.io.MemoryOutputStream;
import one.transport.ut2.utils2.ByteUtils;
import one.transport.ut2.utils2.Varint;
import one.transport.ut2.utils2.utf8.Utf8;

class BytesTest {

	private static MemoryInputStream in(byte[] b) {
		return new MemoryInputStream(b, 0, b.length);
	}

	@Test
	void memoryStreamsRoundTripAcrossBufferRotation() throws Exception {
		MemoryOutputStream out = new MemoryOutputStream();
		out.writeShort(-2);
		out.writeInt(0x80000001);
		out.writeLong(0x8000000000000001L);
		out.writeBoolean(true);
		// writeGap adds three bytes to the size, which the reader skips with skipBytes.
		out.writeGap(3);
		byte[] big = RandomUtils.nextBytes(200);
		out.write(big);
		out.writeBytes("AB");
		// The sizes add up as 2 + 4 + 8 + 1 + 3 + 200 + 2 = 220.
		assertEquals(2 + 4 + 8 + 1 + 3 + 200 + 2, out.size());

		MemoryInputStream in = in(out.toByteArray());
		assertEquals(-2, in.readShort());
		assertEquals(0x80000001, in.readInt());
		assertEquals(0x8000000000000001L, in.readLong());
		assertTrue(in.readBoolean());
		assertEquals(3, in.skipBytes(3));
		byte[] back = new byte[200];
		in.readFully(back);
		assertArrayEquals(big, back);
		assertEquals('A', in.read());
		// Only 'B' is left, so a read of nine returns 1. After that read() gives -1, while
		// readByte and readFully throw EOFException instead.
		assertEquals(1, in.read(new byte[9], 0, 9));
		assertEquals(-1, in.read());
		assertThrows(EOFException.class, in::readByte);
		assertThrows(EOFException.class, () -> in.readFully(new byte[1]));

		MemoryOutputStream that = new MemoryOutputStream();
		that.write(new byte[20]);
		// writeTo appends after the 20 zero bytes already in the target, so the expected array is
		// 20 zeros followed by the copy.
		out.writeTo(that);
		byte[] expected = new byte[20 + out.size()];
		System.arraycopy(out.toByteArray(), 0, expected, 20, out.size());
		assertArrayEquals(expected, that.toByteArray());
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		out.writeTo(plain);
		assertArrayEquals(out.toByteArray(), plain.toByteArray());
		// After reset() the old content is gone and only the new byte remains.
		out.reset();
		out.write(7);
		assertArrayEquals(new byte[]{7}, out.toByteArray());
	}

	@Test
	void varintsRoundTripAndCutOnesFail() throws Exception {
		int[] values = {0, 127, 128, 300, 1 << 21, Integer.MAX_VALUE, -1};
		MemoryOutputStream out = new MemoryOutputStream();
		for (int v : values)
			out.writeVUInt(v);
		byte[] bytes = out.toByteArray();
		// 0, 127 and the two-byte 128 take bytes 0–3, so 300 starts at byte 4. 300 is
		// 0b1_0010_1100: its low seven bits 0x2C plus the continuation bit give 0xAC, and 300 >> 7
		// = 2 gives 0x02.
		assertEquals((byte) 0xAC, bytes[4]);
		assertEquals(0x02, bytes[5]);
		MemoryInputStream in = in(bytes);
		int off = 0;
		for (int v : values) {
			assertEquals(v, Varint.readUInt(bytes, off));
			// Adding up getUIntLength for each value must land exactly at the end of the buffer,
			// which is checked below.
			off += Varint.getUIntLength(v);
			assertEquals(v, in.readVUInt());
			byte[] one = new byte[5];
			// A five-byte buffer is the most any int needs, and writeUInt returns how many bytes
			// it wrote.
			assertEquals(Varint.getUIntLength(v), Varint.writeUInt(one, v, 0));
		}
		assertEquals(bytes.length, off);
		// -1 is treated as unsigned, so all 32 bits need five seven-bit groups.
		assertEquals(5, Varint.getUIntLength(-1));
		// 0xAC has the continuation bit set but nothing follows, so this is a cut varint and
		// throws EOFException.
		assertThrows(EOFException.class, () -> in(new byte[]{(byte) 0xAC}).readVUInt());
		// Six bytes with continuation bits run past the five an int allows, so this is malformed
		// and throws IllegalArgumentException rather than reading on.
		byte[] tooLong = {-1, -1, -1, -1, -1, -1, 1};
		assertThrows(IllegalArgumentException.class, () -> in(tooLong).readVUInt());
		assertThrows(IllegalArgumentException.class, () -> Varint.readUInt(tooLong, 0));

		MemoryOutputStream longs = new MemoryOutputStream();
		Varint.writeULong(-1L, longs);
		Varint.writeULong(300L, longs);
		// An unsigned long -1 takes ten bytes and 300 takes two, giving 12.
		assertEquals(10 + 2, longs.size());
		assertEquals(10, Varint.getULongLength(-1L));
	}

	@Test
	void utf8RoundTrip() throws Exception {
		String text = "Grüße, мир, 世界 \0!";
		byte[] bytes = Utf8.toBytes(text);
		assertEquals(text, Utf8.toString(bytes));
		// The NUL is the one character that takes an extra byte, which is why no zero byte may
		// appear in the output.
		assertEquals(text.getBytes("UTF-8").length + 1, bytes.length, "NUL takes two bytes");
		for (byte x : bytes)
			assertNotEquals(0, x);
		// "G" and "r" take one byte each and "ü" takes two, so four bytes end exactly after "ü"
		// while three split it.
		assertEquals("Grü", Utf8.toString(bytes, 0, 4));
		assertEquals("Gr", Utf8.toString(bytes, 0, 3), "a cut sequence is dropped");

		char[] chars = new char[3000];
		Arrays.fill(chars, 'ж');
		String longText = new String(chars);
		MemoryOutputStream out = new MemoryOutputStream();
		Utf8.writeTo(text, out);
		Utf8.writeTo(longText, out);
		MemoryInputStream in = in(out.toByteArray());
		// writeTo puts a varint length in front of the text, which is read first and passed to
		// readFrom.
		assertEquals(text, Utf8.readFrom(in, in.readVUInt()));
		assertEquals(longText, Utf8.readFrom(in, in.readVUInt()));
		assertEquals(longText, Utf8.toString(Utf8.toBytes(longText)));
		assertEquals(0, in.available());

		// At most 1024 chars, but more than 1024 bytes: NUL and a surrogate pair still come back.
		String wide = new String(chars, 0, 600).replace('ж', '世') + "\0\uD83D\uDE00";
		assertEquals(wide, Utf8.toString(Utf8.toBytes(wide)));
		// A standard four-byte sequence must decode to a surrogate pair.
		assertEquals("a\uD83D\uDE00", Utf8.toString("a\uD83D\uDE00".getBytes("UTF-8")), "a four-byte sequence");
	}

	@Test
	void byteAndStringHelpers() {
		byte[] b = new byte[8];
		ByteUtils.writeShort(b, (short) -2, 0);
		assertEquals(-2, ByteUtils.readShort(b, 0));
		// readInt2 reads the same two bytes as unsigned, so -2 comes back as 0xFFFE.
		assertEquals(0xFFFE, ByteUtils.readInt2(b, 0));
		ByteUtils.writeInt(b, 0x80000001, 0);
		assertEquals(0x80000001, ByteUtils.readInt(b, 0));
		ByteUtils.writeLong(b, Long.MIN_VALUE + 1, 0);
		assertEquals(Long.MIN_VALUE + 1, ByteUtils.toLong(b));
		assertThrows(IllegalArgumentException.class, () -> ByteUtils.toLong(new byte[4]));
		// uintToBytes writes the low byte first and only as many bytes as needed: 0x1234 gives two
		// bytes and 0 gives none.
		assertArrayEquals(new byte[]{0x34, 0x12}, ByteUtils.uintToBytes(0x1234));
		assertEquals(0, ByteUtils.uintToBytes(0).length);
		assertArrayEquals(new byte[]{-2, -1, -1, -1}, ByteUtils.uintToBytes(-2));
		assertEquals(-2, ByteUtils.bytesToUInt(ByteUtils.uintToBytes(-2)));
		// The first character is the most significant byte: 'A' = 0x41.
		assertEquals(0x41424344, ByteUtils.toInt("ABCD"));

		// Unlike String.split, empty fields are kept, including the trailing one.
		assertArrayEquals(new String[]{"a", "", "b", ""}, StringUtils.split("a,,b,", ','));
		assertArrayEquals(new String[]{"a"}, StringUtils.split("a", ','));
		assertEquals(0, StringUtils.split("", ',').length);
		assertEquals(0, StringUtils.split(null, ',').length);
		assertEquals("b", StringUtils.stripPrefix("a:", "a:b"));
		// stripPrefix returns null when the text does not start with the prefix.
		assertNull(StringUtils.stripPrefix("a:", "b:a"));
	}

	@Test
	void randomValuesStayInRange() {
		String s = RandomUtils.nextString(500);
		assertTrue(s.matches("[0-9A-Za-z]{500}"), s);
		assertTrue(new HashSet<>(Arrays.asList(s.split(""))).size() > 40);
		for (int i = 0; i < 200; i++) {
			// The upper bound is exclusive, and nextInt(5, 5) throws because the range is empty.
			int n = RandomUtils.nextInt(5, 8);
			assertTrue(n >= 5 && n < 8);
			long l = RandomUtils.nextLong(3L << 40);
			assertTrue(l >= 0 && l < 3L << 40);
			assertTrue(RandomUtils.nextLongAbs() >= 0);
		}
		assertThrows(IllegalArgumentException.class, () -> RandomUtils.nextInt(5, 5));
		assertThrows(IllegalArgumentException.class, () -> RandomUtils.nextLong(0));
		Integer[] items = {1, 2, 3, 4};
		// Asking for more items than there are still yields every item, while asking for two gives
		// two distinct ones.
		List<Integer> picked = RandomUtils.selectRandom(items, 9);
		assertEquals(new HashSet<>(Arrays.asList(items)), new HashSet<>(picked));
		assertEquals(2, new HashSet<>(RandomUtils.selectRandom(items, 2)).size());
		assertTrue(Arrays.asList(items).contains(RandomUtils.nextItem(Arrays.asList(items))));
		// nextBits(24) returns 24 / 8 = 3 bytes.
		assertEquals(3, RandomUtils.nextBits(24).length);
	}
}
