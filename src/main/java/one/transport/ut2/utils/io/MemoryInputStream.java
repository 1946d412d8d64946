/*
 * Reads bytes, high-byte-first integers and varints from a slice of a byte array in place, moving
 * one cursor pos toward a fixed end index. The wider readers are built from readByte:
 * readUnsignedShort joins two bytes, readInt two shorts and readLong two ints, so readByte makes
 * the end check for all of them. The InputStream reads report the end as -1, while the DataInput
 * reads throw EOFException.
 */
package one.transport.ut2.utils.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import one.transport.ut2.utils2.Varint;

/**
 * Reading twin of MemoryOutputStream over array[offset, offset + length), with no copy. position()
 * is the absolute index in array(). Integers are read high byte first; char, float, double, UTF
 * and line reads throw UnsupportedOperationException.
 */
public class MemoryInputStream extends InputStream implements DataInput {

    private final byte[] array;
    private final int limit;
    private int pos;

    public MemoryInputStream(byte[] array, int offset, int length) {
        this.array = array;
        this.pos = offset;
        // limit is an absolute index, like pos, so available() is limit - pos whatever the offset.
        this.limit = offset + length;
    }

    public byte[] array() {
        return array;
    }

    public int position() {
        return pos;
    }

    @Override
    public int available() {
        return limit - pos;
    }

    @Override
    public int read() {
        // The mask turns a stored -1 into 255, keeping it apart from the -1 that marks the end.
        return pos < limit ? 0xff & array[pos++] : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A zero-length read returns 0 even at the end, as InputStream requires.
        if (len == 0)
            return 0;
        if (pos == limit)
            return -1;
        // With 3 bytes left and len 64, 3 bytes are copied and 3 is returned.
        int k = Math.min(len, limit - pos);
        System.arraycopy(array, pos, b, off, k);
        pos += k;
        return k;
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        // Checked before copying, so on EOFException neither pos nor b changes.
        if (len > limit - pos)
            throw new EOFException();
        System.arraycopy(array, pos, b, off, len);
        pos += len;
    }

    /**
     * Skips at most the bytes that remain and returns how many were skipped.
     */
    @Override
    public int skipBytes(int n) {
        // A negative n is clamped to 0, so pos never moves backward.
        int k = Math.max(0, Math.min(n, limit - pos));
        pos += k;
        return k;
    }

    @Override
    public boolean readBoolean() throws IOException {
        return readByte() != 0;
    }

    @Override
    public byte readByte() throws IOException {
        if (pos == limit)
            throw new EOFException();
        return array[pos++];
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return 0xff & readByte();
    }

    @Override
    public short readShort() throws IOException {
        // The cast keeps the low 16 bits: bytes FF FE give 65534, read as -2.
        return (short) readUnsignedShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        // The shifted operand is evaluated first, so the high byte is the one read first; an end
        // after it leaves that byte consumed.
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    @Override
    public char readChar() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int readInt() throws IOException {
        // Bytes 00 00 01 02 give 258.
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    /**
     * Reads MemoryOutputStream.writeVUInt's form; EOFException when the bytes end inside it.
     */
    public int readVUInt() throws IOException {
        return Varint.readUInt(this);
    }

    @Override
    public long readLong() throws IOException {
        // The low int is masked because otherwise a negative low half, such as -1, would set all
        // 32 high bits.
        return (long) readInt() << 32 | (0xffffffffL & readInt());
    }

    @Override
    public float readFloat() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public double readDouble() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String readLine() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String readUTF() throws IOException {
        throw new UnsupportedOperationException();
    }
}
