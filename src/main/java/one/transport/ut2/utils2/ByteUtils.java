/*
 * Reads and writes fixed-width integers in byte arrays, most significant byte first, at a
 * caller-given offset, with read/write pairs for 1, 2, 4 and 8 bytes. uintToBytes and bytesToUInt
 * instead use a variable-length form with the lowest byte first. The string helpers read the
 * leading ASCII bytes of a string as a big-endian number. Offsets are not checked, so out-of-range
 * access throws ArrayIndexOutOfBoundsException.
 */
package one.transport.ut2.utils2;

import java.nio.charset.Charset;

public final class ByteUtils {
    private static final Charset ASCII = Charset.forName("ASCII");

    public static int readInt1(byte[] bytes, int offset) {
        return bytes[offset] & 0xff;
    }

    public static void writeInt1(byte[] bytes, int x, int offset) {
        bytes[offset] = (byte) x;
    }

    /**
     * Reads the pair as unsigned 0..65535 and then narrows it, so 0xFF 0xFE gives -2.
     */
    public static short readShort(byte[] bytes, int offset) {
        return (short) readInt2(bytes, offset);
    }

    public static void writeShort(byte[] bytes, short value, int offset) {
        writeInt2(bytes, value & 0xFFFF, offset);
    }

    public static int readInt2(byte[] bytes, int offset) {
        return
                ((bytes[offset] & 0xff) << 8) |
                        (bytes[offset + 1] & 0xff);
    }

    public static void writeInt2(byte[] bytes, int x, int offset) {
        bytes[offset] = (byte) ((x >> 8) & 0xFF);
        bytes[offset + 1] = (byte) (x & 0xFF);
    }

    /**
     * Each byte is widened to long before shifting, because an int shifted by 56 would move only
     * 24 places (int shift counts wrap at 32).
     */
    public static long readLong(byte[] bytes, int offset) {
        return
                ((long) (bytes[offset] & 0xff) << 56) |
                        ((long) (bytes[offset + 1] & 0xff) << 48) |
                        ((long) (bytes[offset + 2] & 0xff) << 40) |
                        ((long) (bytes[offset + 3] & 0xff) << 32) |
                        ((long) (bytes[offset + 4] & 0xff) << 24) |
                        ((long) (bytes[offset + 5] & 0xff) << 16) |
                        ((long) (bytes[offset + 6] & 0xff) << 8) |
                        (bytes[offset + 7] & 0xffL);
    }

    public static void writeLong(byte[] bytes, long x, int offset) {
        bytes[offset] = (byte) ((x >> 56) & 0xFF);
        bytes[offset + 1] = (byte) ((x >> 48) & 0xFF);
        bytes[offset + 2] = (byte) ((x >> 40) & 0xFF);
        bytes[offset + 3] = (byte) ((x >> 32) & 0xFF);
        bytes[offset + 4] = (byte) ((x >> 24) & 0xFF);
        bytes[offset + 5] = (byte) ((x >> 16) & 0xFF);
        bytes[offset + 6] = (byte) ((x >> 8) & 0xFF);
        bytes[offset + 7] = (byte) (x & 0xFF);
    }

    /**
     * Requires exactly eight bytes, otherwise throws IllegalArgumentException.
     */
    public static long toLong(byte[] bytes) {
        if (bytes.length != 8) {
            throw new IllegalArgumentException();
        }
        return readLong(bytes, 0);
    }

    public static int readInt(byte[] bytes, int offset) {
        return
                ((bytes[offset] & 0xff) << 24) |
                        ((bytes[offset + 1] & 0xff) << 16) |
                        ((bytes[offset + 2] & 0xff) << 8) |
                        (bytes[offset + 3] & 0xff);
    }

    public static void writeInt(byte[] bytes, int x, int offset) {
        bytes[offset] = (byte) ((x >> 24) & 0xFF);
        bytes[offset + 1] = (byte) ((x >> 16) & 0xFF);
        bytes[offset + 2] = (byte) ((x >> 8) & 0xFF);
        bytes[offset + 3] = (byte) (x & 0xFF);
    }

    /**
     * Writes only up to the highest nonzero byte, lowest first: 0x1234 gives {0x34, 0x12}, and 0
     * gives an empty array. A negative value takes four bytes, because the length comes from the
     * unsigned value and the loop shifts with >>>.
     */
    public static byte[] uintToBytes(int value) {
        final byte[] buf = new byte[getBytesLength(value & 0xFFFFFFFFL)];
        int idx = 0;

        for (int v = value; v != 0; v >>>= 8) {
            buf[idx++] = (byte) (v & 0xFF);
        }

        return buf;
    }

    // Little-endian counterpart of uintToBytes: the first byte is the lowest one.
    public static int bytesToUInt(byte[] b) {
        // Walks from the last byte down, shifting the result up each time, so {0x34, 0x12} gives
        // 0x1234 and an empty array gives 0.
        int ret = 0;
        int i = b.length;
        while (i > 0) {
            i--;
            ret <<= 8;
            ret |= b[i] & 0xFF;
        }
        return ret;
    }

    private static int getBytesLength(final long value) {
        int valueLength = 0;
        for (long ls = value; ls != 0; ls >>>= 8) {
            valueLength++;
        }
        return valueLength;
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /**
     * A string shorter than four chars throws ArrayIndexOutOfBoundsException.
     */
    public static int toInt(String val) {
        return readInt(val.getBytes(ASCII), 0);
    }

    public static int toInt2(String val) {
        return readInt2(val.getBytes(ASCII), 0);
    }

    public static short toShort(String val) {
        return readShort(val.getBytes(ASCII), 0);
    }
}
