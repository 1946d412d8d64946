/*
 * Encodes unsigned values in 7-bit groups, lowest group first, and sets the high bit of every byte
 * except the last. For example, 300 encodes as 0xAC 0x02. The length methods give the byte count
 * that the writers emit.
 */
package one.transport.ut2.utils2;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Varint {

    public static void writeUInt(int value, DataOutput out) throws IOException {
        // Using >>> makes a negative value count as unsigned, so -1 takes five bytes.
        for (; (value & ~0x7F) != 0; value >>>= 7) {
            out.writeByte((value & 0x7F) | 0x80);
        }
        out.writeByte(value & 0x7F);
    }

    public static void writeULong(long value, DataOutput out) throws IOException {
        for (; (value & ~0x7FL) != 0; value >>>= 7) {
            out.writeByte(((int) value & 0x7F) | 0x80);
        }
        out.writeByte((int) value & 0x7F);
    }

    /**
     * The buffer needs getUIntLength(value) free bytes from offset, and that count is returned.
     */
    public static int writeUInt(byte[] buffer, int value, int offset) {
        int idx = 0;

        for (; (value & ~0x7F) != 0; value >>>= 7) {
            buffer[offset + idx++] = (byte) ((value & 0x7F) | 0x80);
        }

        buffer[offset + idx++] = (byte) (value & 0x7F);

        return idx;
    }

    /**
     * Reads a Variable Length Quantity value from a stream to
     * form an unsigned integer.
     *
     * @return the decoded value
     * @throws IllegalArgumentException If the Variable Length Quantity is longer than 35 bits.
     */
    public static int readUInt(DataInput in) throws IOException {
        int value = 0;
        int shift = 0;
        int b;
        // readByte is signed, so a continuation byte is negative and the final byte is not.
        while (((b = in.readByte()) & 0x80) != 0) {
            value |= (b & 0x7F) << shift;
            shift += 7;
            // A sixth byte that still has its continuation bit set throws.
            if (shift > 35) {
                throw new IllegalArgumentException("Variable length quantity is too long (must be <= 35)");
            }
        }
        return value | (b << shift);
    }

    public static int readUInt(byte[] bytes, int offset) {
        int value = 0;
        int shift = 0;
        int b;
        while (((b = bytes[offset++] & 0xFF) & 0x80) != 0) {
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalArgumentException("Variable length quantity is too long (must be <= 35)");
            }
        }
        return value | (b << shift);
    }

    public static int getULongLength(long value) {
        int bitSize = 64 - Long.numberOfLeadingZeros(value);
        // The bit count is rounded up to 7-bit groups: 300 has 9 bits, and (9+6)/7 = 2. Zero still
        // takes one byte, which is why the max is there.
        return Math.max((bitSize + 6) / 7, 1);
    }

    public static int getUIntLength(int value) {
        int bitSize = 32 - Integer.numberOfLeadingZeros(value);
        return Math.max((bitSize + 6) / 7, 1);
    }
}
